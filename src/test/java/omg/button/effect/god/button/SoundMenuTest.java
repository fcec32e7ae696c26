/*
 * Exercises the GIF button's sound and the four speed-dial actions of a launched MainActivity.
 * Taps go through the real views. Delayed steps, such as the interstitial, the chooser and the
 * coroutine that stops the GIF, are reached by moving the paused looper's clock with idleFor.
 * Actions that need an ad first store PERSONALIZED so that an interstitial is ready.
 */
package omg.button.effect.god.button;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import ads.consent.AlertManager;

import androidx.core.content.FileProvider;

import com.ironsource.mediationsdk.IronSource;
import com.leinardi.android.speeddial.FabWithLabelView;
import com.leinardi.android.speeddial.SpeedDialView;

import kotlinx.coroutines.Job;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import pl.droidsonroids.gif.GifDrawable;

public class SoundMenuTest extends AppHost {
    private SpeedDialView speedDial() {
        return activity.findViewById(R.id.speedDial);
    }

    private void tapAction(int id) {
        // Opens the dial first, as a user would, then clicks the FAB inside the action's labelled
        // view.
        speedDial().open();
        ((FabWithLabelView) activity.findViewById(id)).getFab().performClick();
        idle();
    }

    /** The chooser's SEND intent, started once the interstitial closed. */
    private Intent sentAfterInterstitial(int id) {
        store().setConsentStatus("PERSONALIZED");
        launch();
        tapAction(id);
        assertNotNull(activity.alertManager.getLoadingDialog());
        // By 1000 ms the interstitial has run the action and any chooser has started; 700 ms more
        // let the loading dialog close.
        idleFor(1000);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        idleFor(700);
        assertNull(activity.alertManager.getLoadingDialog());
        // The chooser wraps the SEND intent in EXTRA_INTENT. The result is null when no activity
        // was started.
        return chooser == null ? null : chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private byte[] rawSound() throws IOException {
        try (InputStream in = activity.getResources().openRawResource(R.raw.effect)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void tapPlaysSoundAndGifUntilTheClipEnds() {
        launch();
        View gif = activity.findViewById(R.id.gif);
        gif.performClick();
        assertTrue(activity.player.isPlaying());
        assertTrue(activity.gifDrawable.isRunning());
        assertEquals(0, activity.tapCount);

        Job first = activity.playJob;
        idleFor(1000);
        gif.performClick();
        // A new tap cancels the earlier playback job. Without that, the job's delay would stop the
        // GIF 1100 ms after this tap.
        assertTrue(first.isCancelled());
        idle();
        assertEquals(0, activity.player.getCurrentPosition());
        // The GIF runs until 2100 ms after the second tap, 100 ms beyond the 2000 ms clip.
        idleFor(2099);
        assertTrue(activity.gifDrawable.isRunning());
        idleFor(1);
        assertFalse(activity.gifDrawable.isRunning());
    }

    @Test
    public void secondTapWithAdReadyShowsInterstitialAlert() {
        launch();
        IronSource.loadInterstitial();
        View gif = activity.findViewById(R.id.gif);
        gif.performClick();
        assertTrue(activity.player.isPlaying());
        assertNull(activity.alertManager.getLoadingDialog());
        // With an ad ready, the second tap stops the sound and the GIF and shows the interstitial
        // alert instead of replaying.
        gif.performClick();
        assertFalse(activity.player.isPlaying());
        assertFalse(activity.gifDrawable.isRunning());
        assertNotNull(activity.alertManager.getLoadingDialog());
    }

    @Test
    public void shareAppSendsStoreLink() {
        launch();
        tapAction(R.id.fab_shared);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("https://play.google.com/store/apps/details?id=omg.button.effect.god.button"));
        assertFalse(speedDial().isOpen());
    }

    @Test
    public void shareSoundAfterInterstitialSendsCachedCopy() throws IOException {
        Intent send = sentAfterInterstitial(R.id.fab_share_sound);
        // The sound is copied to god_button in the cache folder before it is shared.
        File file = new File(activity.getCacheDir(), "god_button");
        assertEquals("audio/mp3", send.getType());
        assertArrayEquals(rawSound(), Files.readAllBytes(file.toPath()));
        // getUriForFile throws unless a FileProvider with this authority is declared, so this line
        // also checks the authority.
        assertEquals(FileProvider.getUriForFile(activity, "omg.button.effect.god.button.provide", file),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void downloadSoundAfterInterstitialSavesMusicFile() throws IOException {
        // Granted beforehand, so Dexter reports a grant and PermissionListener writes the file.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertNull(sentAfterInterstitial(R.id.fab_save));
        // The file name is app_name, God Button, plus .mp3.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "God Button.mp3");
        assertArrayEquals(rawSound(), Files.readAllBytes(file.toPath()));
        assertTrue(ShadowToast.showedToast("Sound saved in " + file.getAbsolutePath()));
    }

    @Test
    public void downloadSoundDeniedWarns() {
        store().setConsentStatus("PERSONALIZED");
        launch();
        tapAction(R.id.fab_save);
        // The interstitial runs the save action, which asks Dexter for the ungranted permission.
        idleFor(1000);
        denyInDexter(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(ShadowToast.showedToast("Permission denied: the sound was not saved"));
    }

    @Test
    public void openLibrariesShowsLibrariesText() {
        launch();
        tapAction(R.id.fab_readme);
        // The libraries dialog appears without an interstitial. Its custom view is a TextView.
        TextView text = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertTrue(text.getText().toString().contains("Retrofit"));
    }

    @Test
    public void backClosesSpeedDialThenFinishes() {
        launch();
        speedDial().open();
        // The first back press only closes the open dial.
        activity.onBackPressed();
        assertFalse(speedDial().isOpen());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stopRestartAndDestroyHandleMedia() {
        launch();
        activity.findViewById(R.id.gif).performClick();
        controller.pause().stop();
        assertFalse(activity.player.isPlaying());
        assertFalse(activity.gifDrawable.isRunning());

        MediaPlayer player = activity.player;
        GifDrawable gif = activity.gifDrawable;
        AlertManager alerts = activity.alertManager;
        Object data = activity.data;
        // Restart replaces the player, the GIF drawable, the AlertManager and the DataStore with
        // new objects.
        controller.restart();
        assertNotSame(player, activity.player);
        assertNotSame(gif, activity.gifDrawable);
        assertNotSame(alerts, activity.alertManager);
        assertNotSame(data, activity.data);

        activity.findViewById(R.id.gif).performClick();
        controller.destroy();
        assertFalse(activity.player.isPlaying());
        assertFalse(activity.gifDrawable.isRunning());
    }
}
