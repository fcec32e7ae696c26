/*
 * Reads and writes the consent answers in the private ads_consent SharedPreferences. Writes use
 * apply, which updates the in-memory values at once, so a new DataStore on the same context sees
 * them straight away.
 */
package ads.consent

import android.content.Context
import android.content.SharedPreferences

/** Keeps the ad consent answers in SharedPreferences. */
class DataStore(context: Context) {

    val prefs: SharedPreferences = context.getSharedPreferences("ads_consent", Context.MODE_PRIVATE)
    val statusKey = "age_mode"
    private val consentKey = "consent_status"
    private val failedKey = "ip_check_failed"

    var choiceKey: Boolean
        get() = prefs.getBoolean("limited_ads", false)
        set(value) = prefs.edit().putBoolean("limited_ads", value).apply()

    fun setConsentStatus(status: String) = prefs.edit().putString(consentKey, status).apply()

    /**
     * Gives UNKNOWN when no status has been stored.
     */
    fun consentStatus(): String = prefs.getString(consentKey, "UNKNOWN")!!

    fun setAgeMode(mode: Int) = prefs.edit().putInt(statusKey, mode).apply()

    fun markFailed(failed: Boolean) = prefs.edit().putBoolean(failedKey, failed).apply()

    /**
     * Reads the same flag that markFailed writes.
     */
    fun hasAnswered(): Boolean = prefs.getBoolean(failedKey, false)
}
