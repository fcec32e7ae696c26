/*
 * Base for the app's Robolectric tests. Before each test it resets the shared IronSource fields,
 * gives every media source a 2000 ms duration, points rest.url at the local port and grants the
 * permissions that the consent flow requests. A test may then start StubServer and launch
 * MainActivity. It drives the paused main looper with idle, idleFor or await, and reads dialogs
 * and the DataStore through the helpers. The server is stopped after each test so the fixed port
 * is free for the next one.
 */
package omg.button.effect.god.button;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ads.consent.DataStore;

import com.ironsource.mediationsdk.IronSource;
import com.karumi.dexter.DexterActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.StubServer;

/** Starts the app as the host does: the sound's media known, the consent permissions granted. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    /**
     * One fixed port is shared by rest.url and StubServer, so only one server can hold it at a
     * time.
     */
    static final int PORT = 8089;

    Application app;
    HttpServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void prepareHost() {
        app = RuntimeEnvironment.getApplication();
        // MediaInfo(2000, 0) reports a 2000 ms clip with no preparation delay for any source,
        // which fixes the playback timing that the tests check.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        System.setProperty("rest.url", "http://localhost:" + PORT + "/");
        // IronSource keeps its state in static fields, which outlive a test in the same JVM.
        // Clearing them stops an earlier test's app key, consent or ready interstitial from
        // reaching the next test.
        IronSource.appKey = null;
        IronSource.consent = null;
        IronSource.metaKey = null;
        IronSource.metaValue = null;
        IronSource.interstitialReady = false;
        IronSource.interstitialListener = null;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.VIBRATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.BLUETOOTH,
                Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void stopServer() {
        if (server != null) {
            // stop(0) waits for no open exchanges, so the port is released before the next test
            // binds it.
            server.stop(0);
        }
    }

    void startServer() throws IOException {
        server = StubServer.start(PORT);
    }

    /** Launches the activity that the manifest declares as the launcher. */
    MainActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails the test if the manifest's launcher is not MainActivity.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Launches with the stub server up and waits until the drawer lists its apps. */
    ListView launchWithApps() throws IOException, InterruptedException {
        startServer();
        launch();
        ListView apps = activity.findViewById(R.id.apps);
        // The adapter is set only after the backend's reply is posted to the main looper from
        // another thread, so this may take several polls.
        await(() -> apps.getAdapter() != null);
        return apps;
    }

    /** Answers the permission request that Dexter started with a denial of the permission. */
    void denyInDexter(String permission) {
        // Takes the oldest started activity not yet read. That must be Dexter's request; an
        // earlier unread start would be taken instead.
        Intent request = shadowOf(activity).getNextStartedActivity();
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, request).setup().get();
        // Delivers the denial straight to DexterActivity, as the system would, then idles so that
        // Dexter's listener runs.
        dexter.onRequestPermissionsResult(42, new String[] {permission},
                new int[] {PackageManager.PERMISSION_DENIED});
        idle();
    }

    DataStore store() {
        // Each call makes a new DataStore, but all of them share the app's ads_consent
        // preferences.
        return new DataStore(app);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        // Moves the paused looper's clock forward, which runs delayed tasks, such as coroutine
        // delays, that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds; replies from the network come on other threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 200 times with 25 ms sleeps, so about 5 s plus the time spent idling.
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("condition not met in 5 s");
    }

    static Dialog dialog() {
        // Gives the latest dialog shown even if it was dismissed since, so callers check isShowing
        // where that matters.
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    void assertConsentDialogShows() {
        assertTrue(dialog().isShowing());
        assertTrue(text(dialog(), R.id.message).contains("CONSENT NOTICE"));
    }

    void assertAdsInitialised() {
        // Checks four signs of ad initialisation: the iron key was passed to init, ad_view holds
        // exactly one banner, an interstitial is loaded, and adsManager is the interstitial
        // listener.
        assertEquals(activity.getString(R.string.iron), IronSource.appKey);
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.ad_view)).getChildCount());
        assertTrue(IronSource.isInterstitialReady());
        assertEquals(activity.adsManager, IronSource.interstitialListener);
    }
}
