/*
 * Receives Dexter permission-request errors and does nothing with them.
 */
package ads.consent

import com.karumi.dexter.listener.DexterError
import com.karumi.dexter.listener.PermissionRequestErrorListener

object PermissionErrorListener: PermissionRequestErrorListener{
    override fun onError(error: DexterError?) {
    }
}
