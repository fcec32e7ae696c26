/*
 * Handles Dexter's answer to the storage permission request. On a grant it copies the raw effect
 * sound into the public Music folder and reports the file's path in a toast. On a denial it only
 * shows a warning.
 */
package ads.consent

import android.os.Environment
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import omg.button.effect.god.button.MainActivity
import omg.button.effect.god.button.R
import java.io.File

/** Saves the sound into the public music folder once storage may be written. */
class PermissionListener(private val activity: MainActivity) :
    com.karumi.dexter.listener.single.PermissionListener {

    override fun onPermissionGranted(response: PermissionGrantedResponse?) {
        val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
        folder.mkdirs()
        // The file is named after app_name plus .mp3, so "God Button" gives "God Button.mp3". An
        // existing file of that name is overwritten.
        val file = File(folder, activity.getString(R.string.app_name) + ".mp3")
        // use closes both the resource stream and the file stream, even when the copy throws.
        activity.resources.openRawResource(R.raw.effect).use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
        activity.alertManager.showInfoToast("Sound saved in " + file.absolutePath)
    }

    override fun onPermissionDenied(response: PermissionDeniedResponse?) {
        activity.alertManager.showWarningToast("Permission denied: the sound was not saved")
    }

    override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {
        // Lets the request go ahead without showing a rationale. The !! throws if Dexter passes a
        // null token.
        token!!.continuePermissionRequest()
    }
}
