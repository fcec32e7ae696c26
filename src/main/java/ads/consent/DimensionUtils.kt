/*
 * Converts dp to pixels for the current display, and holds MenuItem, the record of one speed-dial
 * action.
 */
package ads.consent

import android.content.Context
import android.util.TypedValue

object DimensionUtils {

    /**
     * applyDimension multiplies dp by the display density and toInt truncates: 3 dp at density 1.5
     * gives 4.5, so 4 px.
     */
    @JvmStatic
    fun dpToPx(dp: Int, context: Context): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics
    ).toInt()

    /** A speed-dial action; [withAd] actions run only after an interstitial. */
    class MenuItem(
        @JvmField val label: String,
        @JvmField val icon: Int,
        @JvmField val id: Int,
        @JvmField val withAd: Boolean,
        @JvmField val action: () -> Unit
    )
}
