/*
 * Finds the MainActivity menu item whose id matches the tapped action. A plain item runs at once.
 * A withAd item is parked in featureFunction with pendingShow set, and the interstitial alert is
 * shown, so the item runs after the ad.
 */
package ads.consent

import com.leinardi.android.speeddial.SpeedDialActionItem
import com.leinardi.android.speeddial.SpeedDialView
import omg.button.effect.god.button.MainActivity
import omg.button.effect.god.button.R

/** Runs the tapped menu action, through an interstitial when the item asks for one. */
class ActionSelectedListener(private val activity: MainActivity) : SpeedDialView.OnActionSelectedListener {

    override fun onActionSelected(actionItem: SpeedDialActionItem): Boolean {
        // first throws if no menu item has this id.
        val item = activity.menuItems.first { it.id == actionItem.id }
        if (item.withAd) {
            activity.featureFunction = item.action
            activity.adsManager.pendingShow = true
            activity.alertManager.showInterstitialAlert()
        } else {
            item.action()
        }
        // The dial is closed on both paths, so a tapped action never leaves it open.
        activity.findViewById<SpeedDialView>(R.id.speedDial).close()
        return true
    }
}
