/*
 * Fills the drawer's apps ListView from the backend's Retrofit reply, one row per app name, and
 * opens a tapped row's link with a VIEW intent. A failed call shows a warning toast and sets no
 * adapter.
 */
package ads.consent

import android.content.Intent
import android.net.Uri
import android.widget.ArrayAdapter
import android.widget.ListView
import omg.button.effect.god.button.AppJSONResponse
import omg.button.effect.god.button.MainActivity
import omg.button.effect.god.button.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Lists the backend's apps in the drawer; a tap opens the app's link. */
class AppsCallback(private val activity: MainActivity) : Callback<AppJSONResponse> {

    override fun onResponse(call: Call<AppJSONResponse>, response: Response<AppJSONResponse>) {
        // A null body gives an empty list, and so does a null apps field, so the adapter is still
        // set. Retrofit leaves the body null for an error status.
        val apps = response.body()?.apps.orEmpty()
        activity.runOnUiThread {
            val list = activity.findViewById<ListView>(R.id.apps)
            list.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, apps.map { it.name })
            // position indexes apps directly, because the adapter's names were mapped from apps in
            // the same order.
            list.setOnItemClickListener { _, _, position, _ ->
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(apps[position].link)))
            }
        }
    }

    override fun onFailure(call: Call<AppJSONResponse>, error: Throwable) {
        activity.runOnUiThread { activity.alertManager.showWarningToast("The apps could not be loaded") }
    }
}
