package ads.consent

import android.view.View
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.logger.IronSourceError

/** Shows the banner when it loads and hides it when loading fails. */
class BannerListener(private val banner: IronSourceBannerLayout) :
    com.ironsource.mediationsdk.sdk.BannerListener {

    override fun onBannerAdLoaded() {
        banner.visibility = View.VISIBLE
    }

    /**
     * A null error is accepted too; GONE also frees the banner's space.
     */
    override fun onBannerAdLoadFailed(error: IronSourceError?) {
        banner.visibility = View.GONE
    }
}
