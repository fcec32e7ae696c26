/*
 * Wraps the IronSource SDK for MainActivity: it passes the stored consent choice to the SDK,
 * starts it with offerwall, interstitial, rewarded video and banner units, and reacts to ad
 * callbacks. initialize must run before showInterstitial, because it sets this object as the
 * interstitial and rewarded listener. Each interstitial close or show failure reloads the next ad.
 * The shared pendingShow flag ties a requested interstitial to the activity's featureFunction,
 * which runs once that ad closes; a granted reward runs the same function.
 */
package ads.consent

import android.content.Context
import android.widget.LinearLayout
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement
import com.ironsource.mediationsdk.sdk.InterstitialListener
import com.ironsource.mediationsdk.sdk.RewardedVideoListener
import omg.button.effect.god.button.MainActivity
import omg.button.effect.god.button.R

class AdsManager(context: Context) : InterstitialListener, RewardedVideoListener {

    /**
     * When true, closing an interstitial runs the activity's featureFunction and initMedia and
     * then clears the flag, and showInterstitial shows a toast if no ad is ready.
     */
    var pendingShow = false
    /**
     * The context passed in must be a MainActivity; any other Context makes this cast throw
     * ClassCastException during construction.
     */
    @JvmField var activity = context as MainActivity
    /**
     * activity.data is read once here, at construction, and kept for the consent checks in
     * initialize.
     */
    val data = activity.data

    /**
     * Initializes the ads.
     * Manages GDPR consent decisions, sets up banner ads, and loads interstitial and rewarded video ads.
     */
    fun initialize() {

        IronSource.setUserId(IronSource.getAdvertiserId(activity.baseContext))
        // Consent is granted only when the status is not NON_PERSONALIZED and hasAnswered is
        // false; e.g. PERSONALIZED with no stored answer gives setConsent(true), while
        // NON_PERSONALIZED gives false.
        if (data.consentStatus() != "NON_PERSONALIZED" && !data.hasAnswered()) {
            // A stored status value of 2 (default 1 when unset) swaps setConsent for the
            // do_not_sell metadata with the opposite sense: consent true becomes do_not_sell
            // "false".
            if (data.prefs!!.getInt(data.statusKey, 1) != 2) IronSource.setConsent(true)
            else IronSource.setMetaData("do_not_sell", "false")
        } else {
            if (data.prefs!!.getInt(data.statusKey, 1) != 2) IronSource.setConsent(false)
            else IronSource.setMetaData("do_not_sell", "true")
        }


        // User id and consent are set before init so the SDK starts with them; the app key comes
        // from the iron string resource.
        IronSource.init(
            activity,
            activity.getString(R.string.iron),
            IronSource.AD_UNIT.OFFERWALL,
            IronSource.AD_UNIT.INTERSTITIAL,
            IronSource.AD_UNIT.REWARDED_VIDEO,
            IronSource.AD_UNIT.BANNER
        )

        // Configuring the banner
        val mIronSourceBannerLayout = IronSource.createBanner(activity, ISBannerSize.SMART)
        // The activity's current layout must contain ad_view; the banner view is added there
        // before loadBanner is called.
        val bannerContainer = activity.findViewById<LinearLayout>(R.id.ad_view)
        bannerContainer.addView(mIronSourceBannerLayout)
        mIronSourceBannerLayout.bannerListener = BannerListener(mIronSourceBannerLayout)
        IronSource.loadBanner(mIronSourceBannerLayout)

        IronSource.setRewardedVideoListener(this)
        IronSource.loadInterstitial()
        IronSource.setInterstitialListener(this)
    }

    /**
     * Displays an interstitial ad if it's available.
     * Loads the interstitial ad if it's not ready and handles pending ad display.
     */
    fun showInterstitial() {
        // Shows only an ad that has already loaded; otherwise it starts a load and returns, so the
        // caller has to try again later to show one.
        if (IronSource.isInterstitialReady()) {
            IronSource.showInterstitial()
        } else {
            if (pendingShow)
                activity.alertManager.showInfoToast("Not Ads Loaded now:S")
            IronSource.loadInterstitial()
            IronSource.setInterstitialListener(this)
        }
    }

    override fun onInterstitialAdReady() {
    }

    override fun onInterstitialAdShowFailed(error: IronSourceError?) {
        IronSource.loadInterstitial()
        IronSource.setInterstitialListener(this)

    }

    override fun onInterstitialAdClicked() {

    }

    /**
     * Reloads right after close so the next showInterstitial can find a ready ad; the pendingShow
     * work runs only once the ad is gone.
     */
    override fun onInterstitialAdClosed() {
        IronSource.loadInterstitial()
        IronSource.setInterstitialListener(this)
        if (pendingShow) {
            activity.featureFunction.invoke()
            activity.initMedia()
            pendingShow = false
        }
    }

    override fun onInterstitialAdOpened() {

    }

    override fun onInterstitialAdShowSucceeded() {

    }

    override fun onInterstitialAdLoadFailed(error: IronSourceError?) {
    }

    override fun onRewardedVideoAdOpened() {
    }

    /**
     * Media is set up again after every rewarded close, whether or not a reward was granted.
     */
    override fun onRewardedVideoAdClosed() {
        activity.initMedia()
        IronSource.setRewardedVideoListener(this)
    }

    override fun onRewardedVideoAvailabilityChanged(available: Boolean) {

    }

    override fun onRewardedVideoAdStarted() {

    }

    override fun onRewardedVideoAdEnded() {

    }

    /**
     * The feature is unlocked here, on reward, not when the video closes.
     */
    override fun onRewardedVideoAdRewarded(placement: Placement?) {
        activity.featureFunction.invoke()
    }

    override fun onRewardedVideoAdShowFailed(error: IronSourceError?) {
        IronSource.setRewardedVideoListener(this)
    }

    override fun onRewardedVideoAdClicked(placement: Placement?) {
    }

}
