/*
 * Adapts Dexter's multi-permission callbacks to a single Boolean callback that is true only when
 * every requested permission was granted.
 */
package ads.consent

import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

class PermissionsListener(val onPermissionsGranted: (Boolean) -> Unit):
    MultiplePermissionsListener {
    override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>, token: PermissionToken?) {
        // Continues the request at once with no rationale screen; token must not be null.
        token!!.continuePermissionRequest()
    }

    override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
        onPermissionsGranted(report!!.areAllPermissionsGranted())
    }
}
