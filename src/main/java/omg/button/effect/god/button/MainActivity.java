/*
 * Runs a one-screen soundboard. Tapping the GIF button restarts an animation and the effect clip,
 * and a speed-dial menu offers sharing the app, sharing or saving the sound, and a libraries
 * dialog. initMedia builds the media objects and is called from both onCreate and onRestart. The
 * padded clip duration it records is passed to a coroutine on each tap. Tap counts trigger
 * interstitial alerts through AlertManager only while IronSource reports an interstitial ready,
 * and views are fetched through a per-activity id cache.
 */
package omg.button.effect.god.button;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ironsource.mediationsdk.IronSource;
import com.karumi.dexter.Dexter;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.Job;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import ads.consent.ActionSelectedListener;
import ads.consent.AdsManager;
import ads.consent.AlertManager;
import ads.consent.AppsCallback;
import ads.consent.DataStore;
import ads.consent.DimensionUtils;
import ads.consent.DimensionUtils.MenuItem;
import ads.consent.PermissionErrorListener;
import ads.consent.PermissionListener;
import ads.consent.PlaybackCoroutine;

import pl.droidsonroids.gif.GifDrawable;

import pl.droidsonroids.gif.GifImageView;

public final class MainActivity extends AppCompatActivity {
    /**
     * Created inside initMedia, so it stays null until the first initMedia call.
     */
    public Rest rest;
    /**
     * Built in the constructor; its order becomes the order of the speed-dial buttons.
     */
    public List<MenuItem> menuItems;

    public AdsManager adsManager;
    public DataStore data;
    public AlertManager alertManager;


    /**
     * Raw map from Integer view id to View, created lazily by findCachedView.
     */
    public HashMap viewCache;
    public MediaPlayer player;
    public GifDrawable gifDrawable;
    public Job playJob;
    /**
     * Clip length in milliseconds plus 100, set by initMedia; for a 2000 ms clip it holds 2100.
     */
    public int duration;
    /**
     * Counts only taps made while an interstitial was ready, because playUapo undoes the increment
     * otherwise.
     */
    public int tapCount;

    public Function0<Unit> featureFunction;
    public static final int DEFAULT_FLAG = 0;
    
    /**
     * Creates a fresh backend client and GIF drawable, leaves the GIF stopped on screen, and swaps
     * the media player for a new one built from the effect clip.
     */
    public final void initMedia() {
        rest = new Rest();
        gifDrawable = new GifDrawable(getResources(), R.drawable.marciano);
        GifImageView gifButton = (GifImageView) findCachedView(R.id.gif);
        gifButton.setImageDrawable(gifDrawable);
        gifDrawable.stop();

        // On the first call player is null, so release() throws NullPointerException, which is
        // caught; the finally block runs either way and always assigns a newly created player.
        try {
            player.release();
        } catch (NullPointerException e) {
            // no player created yet
        } finally {
            player = null;
            player = MediaPlayer.create(MainActivity.this, R.raw.effect);
        }

        duration = player.getDuration() + 100;
    }
    
    public void onCreate(Bundle savedInstanceState) {

        // init main
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


        data = new DataStore(this);
        adsManager = new AdsManager(this);
        alertManager = new AlertManager(this, data);

        // Must run before the apps request below, because initMedia is where rest is created; that
        // request is enqueued asynchronously with AppsCallback.
        initMedia();

        // Get the apps list from the backend
        rest.getApps().enqueue(new AppsCallback(this));

        SpeedDialView speedDialView = (SpeedDialView) this.findCachedView(R.id.speedDial);
        speedDialView.setMainFabClosedBackgroundColor(this.getResources().getColor(R.color.butMenu));
        speedDialView.setMainFabOpenedBackgroundColor(this.getResources().getColor(R.color.butMenu));

        Iterator iterator = this.menuItems.iterator();
        while(iterator.hasNext()) {
            MenuItem menuItem = (MenuItem)iterator.next();
            String label = menuItem.label;
            int icon = menuItem.icon;
            int id = menuItem.id;

            SpeedDialActionItem.Builder actionBuilder = new SpeedDialActionItem.Builder(id, icon);
            actionBuilder.setFabSize(FloatingActionButton.SIZE_NORMAL);
            actionBuilder.setLabel(label);
            actionBuilder.setLabelColor(Color.BLACK);
            actionBuilder.setFabBackgroundColor(this.getResources().getColor(R.color.butMenuInside));
            actionBuilder.setLabelBackgroundColor(Color.WHITE);
            // Inserting at the current item count appends, so the buttons keep the menuItems
            // order.
            speedDialView.addActionItem(actionBuilder.create(), speedDialView.getActionItems().size(), true);
        }

        speedDialView.setOnActionSelectedListener(new ActionSelectedListener(this));
    }

    /**
     * Stops the animation and stops and releases the player, since the activity will not use them
     * again.
     */
    public void onDestroy() {
        super.onDestroy();
        gifDrawable.stop();
        if(player != null) {
            player.stop();
            player.release();
        }
        AdsManager manager = adsManager;
        Objects.requireNonNull(manager);
        System.out.println("Me destruyo");
    }

    public void onPause() {
        super.onPause();
        IronSource.onPause(adsManager.activity);
    }

    public void onResume() {
        super.onResume();

        IronSource.onResume(adsManager.activity);
    }

    public void onStart() {
        super.onStart();

        AdsManager manager = adsManager;
        Objects.requireNonNull(manager);
    }

    /**
     * Stops but does not release the player; if the activity comes back, onRestart replaces it
     * through initMedia, whose release call frees this one.
     */
    public void onStop() {
        super.onStop();
        gifDrawable.stop();
        if(player != null) {
            player.stop();
        }
        AdsManager manager = adsManager;
        Objects.requireNonNull(manager);

    }

    /**
     * Recreates the data store and alert manager, then rebuilds the media so a player stopped in
     * onStop is not reused.
     */
    public void onRestart() {
        super.onRestart();
        data = new DataStore(this);
        alertManager = new AlertManager(this, data);
        initMedia();
    }

    /**
     * Back first closes an open speed dial, and only leaves the screen when the dial is already
     * closed.
     */
    public void onBackPressed() {
        SpeedDialView speedDialView = (SpeedDialView)this.findCachedView(R.id.speedDial);
        if(speedDialView.isOpen()) {
            speedDialView.close();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Counts the tap and may divert it to an interstitial alert; otherwise restarts the GIF and
     * the clip together.
     */
    public final void playUapo(View v) {
        tapCount++;
        if (IronSource.isInterstitialReady()) {
            // The second counted tap always shows the alert instead of playing; the third counted
            // tap always plays.
            if (tapCount == 2) {
                stopPlayback();
                alertManager.showInterstitialAlert();
                return;
            }

            // From the fourth counted tap on, each tap gets a random chance of showing the alert
            // before playing.
            if (tapCount > 3) {
                // Shuffle 1..8 and show the alert when the last one is 4 (one chance in eight)
                List<Integer> numbers = new ArrayList<>();
                for (int number = 1; number <= 8; number++) {
                    numbers.add(number);
                }
                Collections.shuffle(numbers);
                if (numbers.isEmpty()) {
                    throw new NoSuchElementException("List is empty.");
                }

                if(numbers.get(numbers.size() - 1) == 4) {
                    stopPlayback();
                    alertManager.showInterstitialAlert();
                    return;
                }
            }
        } else {
            // Undoes the increment, so taps while no interstitial is ready never move toward the
            // alert thresholds.
            tapCount--;
        }

        if(player != null) {
            // The padded duration set by initMedia is handed to PlaybackCoroutine together with
            // this activity.
            final int playDuration = duration;
            gifDrawable.seekTo(0);
            gifDrawable.start();
            // Cancels the coroutine from the previous tap so only the newest one is left running.
            if(playJob != null) {
                playJob.cancel(null);
            }
            playJob = BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getMain(), CoroutineStart.DEFAULT, new PlaybackCoroutine(this, playDuration));
            // A tap during playback rewinds the clip so it restarts from the beginning.
            if(player.isPlaying()) {
                player.seekTo(0);
            }

            player.start();
        }

    }

    /**
     * Button handler that opens the consent dialog through the alert manager.
     */
    public final void consentTocoOus(View V) {
        alertManager.showConsentDialog();
    }
    
    // Shows a text view with the libraries used.
    private Function0<Unit> readmeLibrary = new Function0<Unit>() {
        public Unit invoke() {
            AlertManager manager = MainActivity.this.alertManager;
            TextView textView = new TextView(manager.context);

            // Passes 10 to DimensionUtils.dpToPx for the left and right padding and 8 for the top
            // and bottom.
            textView.setPadding(DimensionUtils.dpToPx(10, manager.context), DimensionUtils.dpToPx(8, manager.context), DimensionUtils.dpToPx(10, manager.context), DimensionUtils.dpToPx(8, manager.context));
            textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            // The libraries string resource is parsed as HTML, and LinkMovementMethod makes its
            // links tappable.
            textView.setText(Html.fromHtml(manager.context.getString(R.string.libraries)));
            textView.setBackgroundColor(Color.WHITE);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setClickable(true);
            textView.setLinksClickable(true);

            AlertDialog.Builder builder = new AlertDialog.Builder(manager.context);
            builder.setView(textView);
            AlertDialog dialog = builder.show();
            Window window = dialog.getWindow();
            // With a transparent window background only the white TextView shows inside the
            // dialog.
            window.setBackgroundDrawableResource(android.R.color.transparent);

            return Unit.INSTANCE;
        }
    };

    // Ask permission for the write external storage to later store an audio
    private Function0<Unit> saveSound = new Function0<Unit>() {
        public Unit invoke() {
            this.saveSound();

            return Unit.INSTANCE;
        }

        public final void saveSound() {
            // Dexter checks WRITE_EXTERNAL_STORAGE; the outcome goes to a PermissionListener built
            // with this activity, and request errors go to PermissionErrorListener.
            Dexter.withActivity(MainActivity.this).withPermission("android.permission.WRITE_EXTERNAL_STORAGE").withListener(new PermissionListener(MainActivity.this)).withErrorListener(PermissionErrorListener.INSTANCE).check();
        }
    };

    // Share sound
    private Function0<Unit> shareSound = new Function0<Unit>() {
        public Unit invoke() {
            this.shareSound();
            return Unit.INSTANCE;
        }

        public final void shareSound() {
            try {
                MainActivity activity = MainActivity.this;
                String string = activity.getString(R.string.app_name);
                // The app name becomes the cache file name; for example "My App" turns into
                // "my_app".
                String nameEffect = string.replace(" ", "_").toLowerCase();

                File file = new File(activity.getCacheDir(), nameEffect);
                FileOutputStream outputFile = new FileOutputStream(file);

                InputStream mp3Stream = activity.getResources().openRawResource(R.raw.effect);

                try {
                    // Copies the raw clip in 1024-byte chunks until read returns -1, writing only
                    // the bytes actually read each time.
                    byte[] buffer = new byte[1024];

                    int length;
                    while((length = mp3Stream.read(buffer, 0, 1024)) != -1) {
                        outputFile.write(buffer, 0, length);
                    }

                    mp3Stream.close();
                    outputFile.flush();
                    outputFile.close();
                } catch (IOException e) {
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("audio/mp3");
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // getUriForFile throws IllegalArgumentException unless this authority matches a
                // FileProvider the app declares.
                String authority = activity.getPackageName() + ".provide";
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, authority, file));
                // The read grant lets the app chosen in the chooser open the content URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(Intent.createChooser(shareIntent, "Share sound"));
            } catch (Throwable thrown) {
                // Any Throwable, checked ones included, leaves invoke unchanged and undeclared.
                throw rethrow(thrown);
            }
        }

        // Rethrows checked exceptions without declaring them
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The cast to T is unchecked, so the compiler accepts throwing any Throwable without a
            // throws clause at the call site.
            throw (T) thrown;
        }
    };

    // Share app
    private Function0<Unit> shareApp = new Function0<Unit>() {
        public Unit invoke() {
            this.shareApp();

            return Unit.INSTANCE;
        }

        public final void shareApp() {
            MainActivity activity = MainActivity.this;
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            // The shared text ends with a Play Store link built from this app's package name.
            shareIntent.putExtra("android.intent.extra.TEXT", "Download the " + activity.getString(R.string.app_name) + " in Google play Apps. https://play.google.com/store/apps/details?id=" + activity.getPackageName());
            activity.startActivity(Intent.createChooser(shareIntent, "Share app"));
        }
    };

    public final void abrirMenuDesplegable(View v) {
        DrawerLayout drawerLayout = (DrawerLayout)this.findCachedView(R.id.drawer_layout);
        // This opens the start-side drawer and throws if the layout
        // has none.
        drawerLayout.openDrawer(GravityCompat.START, true);
    }

    /**
     * Halts the animation and the sound; playUapo calls it before each interstitial alert.
     */
    public final void stopPlayback() {
        gifDrawable.stop();
        if(player != null) {
            player.stop();
        }

    }

    public final AlertManager getAlertManager() {
        return alertManager;
    }

    public final Function0<Unit> getFeatureFunction() {
        return featureFunction;
    }

    /**
     * The four Function0 field initializers run after super() and before this body, so the actions
     * passed to MenuItem here are already set.
     */
    public MainActivity() {
        super();
        List items = Arrays.asList(new MenuItem[]{new MenuItem("SHARE THE APP", R.drawable.shared, R.id.fab_shared, false, this.shareApp), new MenuItem("SHARE THE SOUND", R.drawable.share_sound, R.id.fab_share_sound, true, this.shareSound), new MenuItem("DOWNLAOD SOUND", R.drawable.download, R.id.fab_save, true, this.saveSound), new MenuItem("OPEN LIBRARIES", R.drawable.book, R.id.fab_readme, false, this.readmeLibrary)});
        this.menuItems = items;
    }

    /**
     * Looks views up by id once and reuses them for later calls.
     */
    public View findCachedView(int viewId) {
        if(this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View)this.viewCache.get(Integer.valueOf(viewId));
        // A missing view is stored as null, so it is looked up again on the next call.
        if(view == null) {
            view = this.findViewById(viewId);
            this.viewCache.put(Integer.valueOf(viewId), view);
        }

        return view;
    }

}
