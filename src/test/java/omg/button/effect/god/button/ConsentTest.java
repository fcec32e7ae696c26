/*
 * Drives the consent flow through MainActivity launches. Tests run with or without StubServer, and
 * some store answers in the DataStore beforehand. Each test checks the stored status and choice,
 * the consent and metadata that IronSource received, and whether ads were initialised. Two tests
 * call AdsManager and AlertManager directly to pin down how consent is mapped and how a pending
 * feature runs after an interstitial.
 */
package omg.button.effect.god.button;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.view.ViewGroup;

import ads.consent.AdsManager;
import ads.consent.DataStore;

import com.ironsource.mediationsdk.IronSource;

import kotlin.Unit;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ConsentTest extends AppHost {
    @Test
    public void firstStartAsksConsentAndPersonalizedStartInitialisesAds() throws Exception {
        startServer();
        launch();
        assertConsentDialogShows();
        // No app key means init has not been called while consent is unanswered.
        assertNull(IronSource.appKey);

        store().setConsentStatus("PERSONALIZED");
        // A second launch in the same test reads the stored PERSONALIZED answer and initialises
        // ads.
        launch();
        assertAdsInitialised();
    }

    @Test
    public void ipServiceDownShowsAgeGateWhoseYesLeadsToConsent() {
        // Nothing answers on the port without startServer, and the age gate is shown.
        launch();
        assertEquals("Are you 13+ ?", text(dialog(), R.id.title));
        click(dialog(), R.id.positiveBtn);
        assertEquals("PERSONALIZED", store().consentStatus());
        assertConsentDialogShows();
    }

    @Test
    public void ageGateNoLimitsAdsAndInitialisesThem() {
        launch();
        click(dialog(), R.id.negativeBtn);
        assertEquals("NON_PERSONALIZED", store().consentStatus());
        assertTrue(store().getChoiceKey());
        assertAdsInitialised();
    }

    @Test
    public void noNetworkShowsAgeGateOncePermissionsAreGranted() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        launch();
        assertEquals("Are you 13+ ?", text(dialog(), R.id.title));
        // Reads with default 1, so an unset key fails the check; the flow stores age mode 2.
        assertEquals(2, store().getPrefs().getInt(store().getStatusKey(), 1));
    }

    @Test
    public void consentYesStoresPersonalizedAndInitialisesAds() throws Exception {
        startServer();
        launch();
        click(dialog(), R.id.positiveBtn);
        assertEquals("PERSONALIZED", store().consentStatus());
        assertEquals(Boolean.TRUE, IronSource.consent);
        assertAdsInitialised();
    }

    @Test
    public void drawerButtonConsentNoAgreeAndBack() throws Exception {
        startServer();
        launch();
        Dialog atStart = dialog();
        click(atStart, R.id.negativeBtn);
        // Declining the notice leads to a screen whose positive button reads Agree. Declining
        // there brings back a new consent notice.
        assertEquals("Agree", text(dialog(), R.id.positiveBtn));
        click(dialog(), R.id.negativeBtn);
        assertNotSame(atStart, dialog());
        assertConsentDialogShows();
        // Dismissed so that the next latest dialog must come from the drawer's consent button, the
        // first child beside the apps list.
        dialog().dismiss();

        ((ViewGroup) activity.findViewById(R.id.apps).getParent()).getChildAt(0).performClick();
        idle();
        assertConsentDialogShows();
        click(dialog(), R.id.negativeBtn);
        // No and then Agree leads to limited ads: NON_PERSONALIZED with choiceKey set.
        click(dialog(), R.id.positiveBtn);
        assertFalse(dialog().isShowing());
        assertEquals("NON_PERSONALIZED", store().consentStatus());
        assertTrue(store().getChoiceKey());
        assertAdsInitialised();
    }

    @Test
    public void adsManagerHandsConsentByModeAndStatus() {
        store().setConsentStatus("PERSONALIZED");
        store().setAgeMode(2);
        launch();
        // PERSONALIZED with age mode 2 gives do_not_sell set to false and no consent value.
        assertEquals("do_not_sell", IronSource.metaKey);
        assertEquals("false", IronSource.metaValue);
        assertNull(IronSource.consent);

        DataStore data = activity.data;
        data.setConsentStatus("NON_PERSONALIZED");
        // initialize can run again on the same activity and picks up each DataStore change made
        // below.
        activity.adsManager.initialize();
        assertEquals("true", IronSource.metaValue);
        data.setAgeMode(0);
        activity.adsManager.initialize();
        assertEquals(Boolean.FALSE, IronSource.consent);
        data.setConsentStatus("PERSONALIZED");
        data.markFailed(true);
        activity.adsManager.initialize();
        // With age mode 0, consent is still FALSE even with a PERSONALIZED status and the failed
        // flag set.
        assertEquals(Boolean.FALSE, IronSource.consent);
    }

    @Test
    public void adsManagerShowsLoadsAndRunsPendingFeature() {
        launch();
        AdsManager ads = activity.adsManager;
        ads.setPendingShow(true);
        // The first show finds no ad and shows the toast; afterwards an interstitial is ready.
        ads.showInterstitial();
        assertTrue(ShadowToast.showedToast("Not Ads Loaded now:S"));
        assertTrue(IronSource.isInterstitialReady());

        // A one-element array acts as a counter that the lambda can change.
        int[] runs = {0};
        activity.featureFunction = () -> {
            runs[0]++;
            // A Kotlin () -> Unit called from Java must return Unit.INSTANCE.
            return Unit.INSTANCE;
        };
        MediaPlayer before = activity.player;
        // The ready interstitial opens and closes inside this call, so the feature runs once, the
        // player is replaced and pendingShow is cleared.
        ads.showInterstitial();
        assertEquals(1, runs[0]);
        assertNotSame(before, activity.player);
        assertFalse(ads.getPendingShow());
        ads.onRewardedVideoAdClosed();
        assertEquals(1, runs[0]);
        // A rewarded video runs the feature only on its reward callback, not when it closes.
        ads.onRewardedVideoAdRewarded(null);
        assertEquals(2, runs[0]);

        controller.pause();
        assertTrue(IronSource.paused);
        controller.resume();
        assertFalse(IronSource.paused);
    }

    @Test
    public void deniedPermissionIsReportedAsNotGranted() {
        store().setConsentStatus("PERSONALIZED");
        launch();
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // null marks that no callback has come yet, so FALSE below proves that the callback ran.
        Boolean[] granted = {null};
        activity.alertManager.requestPermissions(allGranted -> {
            granted[0] = allGranted;
            return Unit.INSTANCE;
        });
        denyInDexter(Manifest.permission.READ_PHONE_STATE);
        assertEquals(Boolean.FALSE, granted[0]);
    }

    @Test
    public void ipAnswerAfterFailedCheckShowsCoppaGateWhoseYesInitialisesAds() throws Exception {
        store().markFailed(true);
        startServer();
        launch();
        Dialog gate = dialog();
        assertEquals("Are you 13+ ?", text(gate, R.id.title));
        click(gate, R.id.positiveBtn);
        // Yes on this gate leaves no newer dialog, and ads are initialised.
        assertEquals(gate, dialog());
        assertAdsInitialised();
    }

    @Test
    public void ipAnswerWithLimitedAdsAsksConsentAgain() throws Exception {
        store().setConsentStatus("NON_PERSONALIZED");
        store().setChoiceKey(true);
        startServer();
        launch();
        assertConsentDialogShows();
        assertTrue(ShadowToast.showedToast("Limited ads!"));
    }
}
