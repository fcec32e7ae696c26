package ads.consent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import omg.button.effect.god.button.MainActivity

/** Waits for the sound to end, then stops the GIF. */
class PlaybackCoroutine(private val activity: MainActivity, private val duration: Int) :
    suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Cancelling the job during this delay skips stop(), so a newer playback keeps the GIF
        // running.
        delay(duration.toLong())
        activity.gifDrawable.stop()
    }
}
