/*
 * Drives the consent and age-gate flow at startup, and shows the loading dialog and toasts used
 * around interstitials. Construction does the work: a stored PERSONALIZED status starts ads at
 * once; otherwise the network state, an online lookup and the stored answers choose between the
 * age gate, the consent dialog and starting ads directly. Each choice that ends the dialogs writes
 * a consent status into the DataStore and then calls requestPermissions, whose callback calls
 * AdsManager.initialize. MainActivity must already hold its adsManager when this object is built.
 */
package ads.consent

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Build
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.karumi.dexter.Dexter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import omg.button.effect.god.button.MainActivity
import omg.button.effect.god.button.R
import org.json.JSONObject

class AlertManager(
        var activity: Activity,
        var adsData: DataStore
) {
    @JvmField val context: Context = activity
    /**
     * The activity must be a MainActivity, and its adsManager is captured once here, so that
     * manager has to exist before this object is created.
     */
    var mainActivity = activity as MainActivity
    var adsManager = mainActivity.adsManager
    /**
     * Non-null while the loading dialog is on screen; showInterstitialAlert uses it as a guard so
     * that only one is shown at a time.
     */
    var loadingDialog: AlertDialog? = null
    var interstitialJob: Job? = null

    init {
        // A stored PERSONALIZED choice skips every dialog and the network check.
        if ("PERSONALIZED" == adsData.consentStatus()) {
            adsManager.initialize()
        } else {
            try {
                val cm = mainActivity.getSystemService(
                        Context.CONNECTIVITY_SERVICE
                ) as ConnectivityManager
                val activeNetwork = cm.activeNetworkInfo
                // activeNetworkInfo can be null when there is no network; the ?. call makes that
                // case count as not connected and leads to the offline branch.
                if (activeNetwork?.isConnected == true) {
                    try {
                        // The response body is parsed as JSON and its ip field is compared with a
                        // fixed string. A missing body yields null, whose toString is "null", so
                        // it counts as different and takes the first branch.
                        buildClient(activity.getString(R.string.web_ip), null).execute { response ->
                            val isVE = response.body()?.string()?.let {
                                JSONObject(it).getString("ip")
                            }.toString() != "branco"
                            // When the value differs, age mode becomes 0. A stored answer then
                            // shows the age gate, an UNKNOWN or NON_PERSONALIZED status shows the
                            // consent dialog, and anything else starts ads directly; in each case,
                            // choiceKey true adds a "Limited ads!" toast.
                            if (isVE) {
                                adsData.setAgeMode(0)
                                if (adsData.hasAnswered()) {
                                    showAgeGate(PrivateKey.COPPA)
                                    if (adsData.choiceKey)
                                        showInfoToast("Limited ads!")
                                } else if (
                                        "UNKNOWN" == adsData.consentStatus() ||
                                        "NON_PERSONALIZED" == adsData.consentStatus()
                                ) {
                                    showConsentDialog()
                                    if (adsData.choiceKey)
                                        showInfoToast("Limited ads!")
                                } else {
                                    adsManager.initialize()
                                    if (adsData.choiceKey)
                                        showInfoToast("Limited ads!")
                                }
                            } else {
                                // A matching value sets the NOAD age mode, clears the failed mark
                                // and starts ads without any dialog.
                                adsData.setAgeMode(PrivateKey.NOAD)
                                adsData.markFailed(false)
                                showInfoToast("Personalized ads!")
                                adsManager.initialize()
                            }
                        }
                    } catch (error: Exception) {
                        // Reached only if building or starting the request throws. The same
                        // three-way choice runs with the failed mark set and age gate type 2, and
                        // its direct branch asks for permissions before starting ads.
                        adsData.setAgeMode(0)
                        adsData.markFailed(true)
                        if (adsData.hasAnswered()) {
                            showAgeGate(2)
                        } else if (
                                "UNKNOWN" == adsData.consentStatus() ||
                                "NON_PERSONALIZED" == adsData.consentStatus()
                        ) {
                            showConsentDialog()
                        } else {
                            requestPermissions {
                                adsManager.initialize()
                                if (adsData.choiceKey)
                                    showInfoToast("Limited ads!")
                            }
                        }
                    }
                } else {
                    // Offline: permissions are requested first, and the callback records age mode
                    // 2 and the failed mark before the same three-way choice.
                    requestPermissions {
                        adsData.setAgeMode(2)
                        adsData.markFailed(true)

                        if (adsData.hasAnswered()) {
                            showAgeGate(2)
                            if (adsData.choiceKey)
                                showInfoToast("Limited ads!")
                        } else if (
                                "UNKNOWN" == adsData.consentStatus() || "NON_PERSONALIZED" == adsData.consentStatus()
                        ) {
                            showConsentDialog()
                            if (adsData.choiceKey)
                                showInfoToast("Limited ads!")
                        } else {
                            adsManager.initialize()
                            if (adsData.choiceKey)
                                showInfoToast("Limited ads!")
                        }
                    }
                }
            } catch (error: Exception) {
            }
        }
    }

    /**
     * Shows a non-cancelable loading image for about 1.7 seconds around an interstitial: after
     * 1000 ms it asks AdsManager to show one, and 700 ms later it dismisses the dialog, clears
     * loadingDialog and reinitializes media. A call made while loadingDialog is set does nothing.
     */
    fun showInterstitialAlert() {
        val imageView = ImageView(mainActivity)
        imageView.setImageResource(R.drawable.load)
        val alertDialogBuilder = AlertDialog.Builder(mainActivity)
        alertDialogBuilder.setView(imageView)
        if (loadingDialog == null) {
            val alertDialog = alertDialogBuilder.show()
            loadingDialog = alertDialog
            alertDialog.setCancelable(false)
            loadingDialog!!.window!!.setBackgroundDrawableResource(android.R.color.transparent)
            val layoutParams: ViewGroup.LayoutParams = imageView.layoutParams
            val displayMetrics = DisplayMetrics()
            mainActivity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            // 200 dp is converted to pixels with the display density; e.g. at density 2.0 the
            // image is 400 px tall.
            layoutParams.height = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    200f, displayMetrics
            ).toInt()
            // Any earlier pending job is cancelled before a new one starts, and both delayed steps
            // run on the main thread because they touch views.
            interstitialJob?.cancel()
            interstitialJob = GlobalScope.launch(Dispatchers.Main) {
                delay(1000L)
                adsManager.showInterstitial()
                GlobalScope.launch(Dispatchers.Main) {
                    delay(700L)
                    // The dismissal comes 700 ms after showInterstitial is called, whether or not
                    // an ad actually appeared.
                    loadingDialog!!.dismiss()
                    loadingDialog = null
                    mainActivity.initMedia()
                }
            }
        }
    }

    /**
     * AdsManager also uses this through the activity's alertManager, to report that no ad is
     * loaded.
     */
    fun showInfoToast(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

    fun showWarningToast(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Stores type as the age mode, then asks an age question in a non-cancelable dialog. Types 0
     * and 2 ask about 13 and every other type asks about 16; e.g. showAgeGate(1) reads "Are you
     * 16+ ?".
     */
    fun showAgeGate(type: Int) {
        adsData.setAgeMode(type)
        val ageLimited = if (type != 0 && type != 2) 16 else 13
        val dialog = Dialog(activity, R.style.PopTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.consentlayout)
        val titleTextView = dialog.findViewById<TextView>(R.id.title)
        val messageTextView = dialog.findViewById<TextView>(R.id.message)
        val imageView = dialog.findViewById<ImageView>(R.id.icon)
        val negativeButton = dialog.findViewById<Button>(R.id.negativeBtn)
        val positiveButton = dialog.findViewById<Button>(R.id.positiveBtn)
        imageView.setImageResource(R.drawable.i)
        titleTextView.text = "Are you ${ageLimited}+ ?"
        messageTextView.text = "Are you at least ${ageLimited}+ years old?"
        negativeButton.text = "No, I'm under $ageLimited"
        positiveButton.text = "Yes, I'm over $ageLimited"
        // Over the age: choiceKey is cleared and PERSONALIZED is stored. Type 0 goes straight to
        // permissions and ads, while any other type still has to pass the consent dialog.
        positiveButton.setOnClickListener {
            adsData.choiceKey = false
            adsData.setConsentStatus("PERSONALIZED")
            if (type == 0) {
                requestPermissions { adsManager.initialize() }
            } else {
                showConsentDialog()
            }
            dialog.dismiss()
        }
        // Under the age: choiceKey is set and NON_PERSONALIZED is stored, then permissions and ads
        // follow without the consent dialog.
        negativeButton.setOnClickListener {
            adsData.choiceKey = true
            adsData.setConsentStatus("NON_PERSONALIZED")
            requestPermissions { adsManager.initialize() }
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * On Android M and later, Dexter requests the listed permissions at runtime and reports
     * whether all were granted; earlier versions call back at once with true. The callers in this
     * class ignore the flag, so ads start whether or not the permissions were granted.
     */
    fun requestPermissions(onPermissionsGranted: (Boolean) -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Dexter.withActivity(activity)
                    .withPermissions(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_NETWORK_STATE,
                            Manifest.permission.VIBRATE,
                            Manifest.permission.ACCESS_WIFI_STATE,
                            Manifest.permission.CHANGE_WIFI_STATE,
                            Manifest.permission.BLUETOOTH,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.BLUETOOTH
                    ).withListener(PermissionsListener(onPermissionsGranted))
                    .withErrorListener(PermissionErrorListener)
                    .check()
        } else onPermissionsGranted(true) // Return permissions granted for lower versions
    }

    /**
     * Shows a non-cancelable consent notice whose HTML text ends with the consent_link string;
     * LinkMovementMethod lets links in that text be tapped. Yes stores PERSONALIZED and starts
     * ads; No opens a second confirmation dialog.
     */
    fun showConsentDialog() {
        val dialog = Dialog(activity, R.style.PopTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.consentlayout)
        val titleTextView = dialog.findViewById<TextView>(R.id.title)
        val messageTextView = dialog.findViewById<TextView>(R.id.message)
        val imageView = dialog.findViewById<ImageView>(R.id.icon)
        val negativeButton = dialog.findViewById<Button>(R.id.negativeBtn)
        val positiveButton = dialog.findViewById<Button>(R.id.positiveBtn)
        imageView.setImageResource(R.drawable.i)
        messageTextView.movementMethod = LinkMovementMethod.getInstance()
        titleTextView.visibility = View.GONE
        messageTextView.text = Html.fromHtml(
                "<h1>CONSENT NOTICE</h1>\n" +
                        "<h2>Could we keep fetching your data to customize ads for you?</h2>\n" +
                        "We are concerned about your data security and privacy. This app is free because of showing ads.\n" +
                        "Do you give us your consent to tailor ads for you?\n" +
                        "You will be able to switch your selection anytime in the app set. Our associates will gather data using a unique identifier on your device to implement personalized ads. Check how we and our partners collect your data " +
                        activity.getString(R.string.consent_link)
        )
        positiveButton.text = "Yes, continue relevant ads"
        negativeButton.text = "No, continue less relevant ads"
        // The status is written before permissions are requested, so initialize reads the new
        // choice.
        positiveButton.setOnClickListener {
            adsData.setConsentStatus("PERSONALIZED")
            dialog.dismiss()
            requestPermissions { adsManager.initialize() }
        }
        // The first dialog is dismissed before the confirmation is built. Agree sets choiceKey and
        // stores NON_PERSONALIZED before starting ads; Back calls this method again to build a
        // fresh consent dialog, so the user can go back and forth as often as they like.
        negativeButton.setOnClickListener {
            dialog.dismiss()
            val nestedDialog = Dialog(activity, R.style.PopTheme)
            nestedDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            nestedDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            nestedDialog.setCancelable(false)
            nestedDialog.setContentView(R.layout.consentlayout)
            val nestedTitleTextView = nestedDialog.findViewById<TextView>(R.id.title)
            val nestedMessageTextView = nestedDialog.findViewById<TextView>(R.id.message)
            val nestedImageView = nestedDialog.findViewById<ImageView>(R.id.icon)
            val nestedNegativeButton = nestedDialog.findViewById<Button>(R.id.negativeBtn)
            val nestedPositiveButton = nestedDialog.findViewById<Button>(R.id.positiveBtn)
            nestedImageView.setImageResource(R.drawable.i)
            nestedMessageTextView.movementMethod = LinkMovementMethod.getInstance()
            nestedTitleTextView.visibility = View.GONE
            nestedMessageTextView.isClickable = true
            nestedMessageTextView.setLinksClickable(true)
            nestedMessageTextView.text = (
                    Html.fromHtml("We’ll work with IronSource, using a unique identifier on your device to respect your data usage choice. You can modify your decision at any time." )
            )
            nestedPositiveButton.text = "Agree"
            nestedNegativeButton.text = "Back"
            nestedPositiveButton.setOnClickListener {
                adsData.choiceKey = true
                adsData.setConsentStatus("NON_PERSONALIZED")
                nestedDialog.dismiss()
                requestPermissions { adsManager.initialize() }
            }
            nestedNegativeButton.setOnClickListener {
                nestedDialog.dismiss()
                showConsentDialog()
            }
            nestedDialog.show()
        }
        dialog.show()
    }
}
