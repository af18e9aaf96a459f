/*
 * Exercises the billing, premium limits and advert display on Robolectric by driving the real
 * start-up store load, screens and advert timers, then checking licence state, list limits,
 * dialogs and views. Each test may first call grantForTest, then loadStore, whose waitFor polling
 * idles the main looper until products and the expected number of receipts have arrived. Billing
 * and advert state sits in static fields, so setUp rewrites them through reflection before every
 * test, and tests must not depend on run order. Timers are never waited out: a test writes a past
 * deadline into the timer field so that the next call acts at once.
 */
package com.evvinia.lib.shelfapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import app.billing.AdManager;
import app.billing.BillingFacade;
import app.billing.Product2;

import com.android.billingclient.api.b_2;
import com.evvinia.lib.centraldata.CloudSync;
import com.evvinia.lib.centraldata.PreferenceStore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Store, premium limits and adverts, run against the store stand-ins (which sell nothing; only a
 * test's own grant makes an item owned).
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /** The remote advert config: the catalogue of this app's Play products, and a banner provider. */
    private static final String CONFIG = "V:V:7::I:S:GG##ADVERTS!com.shelf.noadverts##gg"
            + "::I:S:GG##C0500!com.shelf.cloud.c0500##gg::D:D:AA##app1!place1##gg";

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Grants from an earlier test would otherwise make the free-limit assertions start out
        // true.
        b_2.revokeTestGrants();
        // billing and advert state lives in statics, which outlive one test
        for (String name : new String[] {"initialised", "fullLoaded", "active"}) setStatic(BillingFacade.class, name, false);
        // With currentStore cleared and helpers emptied, the next loadStore starts from no store
        // and no registered helpers.
        setStatic(BillingFacade.class, "currentStore", null);
        setStatic(BillingFacade.class, "helpers", new ArrayList<>());
        // A next time of 0 leaves each timer unarmed, so the first call in a test arms it, which
        // the interstitial test counts on.
        setStatic(CloudSync.class, "nextAdvertTime", 0L);
        setStatic(AdManager.class, "interActivityCount", 0L);
        setStatic(AdManager.class, "interNextTime", 0L);
        // Adverts are switched on, not paused and without consent, so a user who owns nothing gets
        // the banner placeholder.
        AdManager.adsPaused = false;
        AdManager.adsEnabled = true;
        AdManager.gdprConsent = false;
        PreferenceStore.advancedKey = "";
        PreferenceStore.version = "";
        // CONFIG is stored here, and loadStore reads it back through getAdIds, so both the product
        // catalogue and the banner provider come from it.
        PreferenceStore.saveAdIds(app, prefs, CONFIG);
    }

    @Test
    public void freeLimitsHoldUntilATestGrant() throws Exception {
        // A receipt count of 0 means the wait ends as soon as every product has a source.
        loadStore(0);
        // After each load, the limit assertions read state only after this call.
        CloudSync.scheduleAdvertRefresh();
        assertFalse(PreferenceStore.isLicensed());
        assertFalse(PreferenceStore.hasFullLicense());
        assertEquals(500, PreferenceStore.maxListSize);

        b_2.grantForTest("com.shelf.noadverts");
        b_2.grantForTest("com.shelf.cloud.c0500");
        // Two granted products mean the load is complete only once two receipts have arrived.
        loadStore(2);
        CloudSync.scheduleAdvertRefresh();
        assertTrue(PreferenceStore.isLicensed());
        assertTrue(PreferenceStore.hasFullLicense());
        // Owning both products raises the free limit of 500 by 5000, for 5500 in total.
        assertEquals(5000 + 500, PreferenceStore.maxListSize);
    }

    @Test
    public void bannerPlaceholderOnlyForNonEntitledUsers() throws Exception {
        loadStore(0);
        Activity screen = screen();
        CloudSync.refreshAdverts(screen);
        CloudSync.updateAdverts(screen, false, false, null);
        // Idling lets the posted view updates land before visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.adverts).getVisibility());
        assertEquals(app.getString(R.string.msg_advert_prompt),
                ((TextView) screen.findViewById(R.id.advert_prompt)).getText().toString());

        b_2.grantForTest("com.shelf.noadverts");
        loadStore(1);
        // A new screen is used because the old one already shows the placeholder from the first
        // half of the test.
        screen = screen();
        CloudSync.refreshAdverts(screen);
        CloudSync.updateAdverts(screen, false, false, null);
        assertTrue(PreferenceStore.isEntitled());
        assertEquals(View.GONE, screen.findViewById(R.id.adverts).getVisibility());
    }

    @Test
    public void interstitialAndRemoveAdsPromptFollowTheirTimers() throws Exception {
        loadStore(0);
        Activity screen = screen();
        CloudSync.refreshAdverts(screen);
        StringBuilder log = new StringBuilder();
        // Putting a StringBuilder in place of logBuffer lets the test see whether an interstitial
        // request was ever logged.
        setStatic(AdManager.class, "logBuffer", log);
        // 20 screens pass, the 21st arms the 5-minute timer, and before it runs out nothing is asked for
        for (int i = 0; i < 22; i++) assertFalse(AdManager.maybeShowInterstitial(screen, true));
        assertFalse(log.toString().contains("incoming request for inter"));
        // A deadline of 1 ms after the epoch is already past, so the next call goes on to the
        // request.
        setStatic(AdManager.class, "interNextTime", 1L);
        AdManager.maybeShowInterstitial(screen, true);
        assertTrue(log.toString().contains("incoming request for inter"));

        // A one-element array lets the anonymous Runnable report back that it ran.
        final boolean[] storeOpened = {false};
        Runnable openStore = new Runnable() {
            public void run() { storeOpened[0] = true; }
        };
        // the first call arms the prompt's 5-minute timer
        for (int i = 0; i < 100; i++) CloudSync.updateAdverts(screen, false, false, openStore);
        // None of the 100 calls falls after the timer armed by the first one, so no dialog
        // appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Setting nextAdvertTime to 1 makes the prompt's timer already elapsed.
        setStatic(CloudSync.class, "nextAdvertTime", 1L);
        // The loop stops at the first dialog and is capped at 3000 calls, so a prompt that never
        // appears makes the next lines fail rather than hang.
        for (int i = 0; i < 3000 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            CloudSync.updateAdverts(screen, false, false, openStore);
        }
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dlg_prompt_noads_msg), shadowOf(prompt).getMessage().toString());
        // The positive button is expected to run the openStore callback that was passed to
        // updateAdverts.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(storeOpened[0]);
        // once per process
        ShadowAlertDialog.reset();
        // Even with the timer still elapsed, 300 further calls after the reset show no second
        // prompt.
        for (int i = 0; i < 300; i++) CloudSync.updateAdverts(screen, false, false, openStore);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void consentAnswerReachesTheAdProviders() throws Exception {
        Activity screen = screen();
        // The dialog is built with a null callback, and the click is on the yes view inside it.
        GdprConsent.showConsentDialog(screen, null, true, true).findViewById(R.id.btn_gdpr_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The consent answer reaches the provider preference only after refreshAdverts, so the
        // check follows that call.
        CloudSync.refreshAdverts(screen);
        assertEquals("1", prefs.getString("aps_gdpr_pub_pref_li", ""));

        // A refused dialog must turn the same preference from "1" to "0", which proves the value
        // is rewritten and not only set once.
        GdprConsent.showConsentDialog(screen, null, true, true).findViewById(R.id.btn_gdpr_no).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CloudSync.refreshAdverts(screen);
        assertEquals("0", prefs.getString("aps_gdpr_pub_pref_li", ""));
    }

    @Test
    public void storeScreenListsReceiptsAndTheStoreDeclinesAPurchase() throws Exception {
        b_2.grantForTest("com.shelf.cloud.c0500");
        // One grant, so waiting for one receipt is enough.
        loadStore(1);
        ShelfPreferencesIAP screen = Robolectric.buildActivity(ShelfPreferencesIAP.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceGroup history = (PreferenceGroup) screen.findPreference("pref_cat_store_history");
        assertEquals(1, history.getPreferenceCount());
        // The receipt row's summary carries the product id with a "test-" prefix, which ties the
        // row to the grant above.
        assertTrue(history.getPreference(0).getSummary().toString().contains("test-com.shelf.cloud.c0500"));
        // the products reached the store; the stand-in gives them no price, and the screen offers only
        // priced products, so the tap goes to a row as the screen builds it
        assertEquals(2, BillingFacade.getProducts().size());
        // The key ends in the catalogue's product name ADVERTS, so the click resolves to that
        // product.
        Preference row = new Preference(screen);
        row.setKey("pref_iap_purchase_now_ADVERTS");
        screen.onPreferenceClick(row);
        // The positive button confirms the purchase, and the store then declines it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The decline is reported asynchronously, so the wait lasts until any toast exists.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(app.getString(R.string.iap_purchase_failed), ShadowToast.getTextOfLatestToast());
        // After a declined purchase nothing is owned: no entitlement, and hasSku is false for the
        // product.
        assertFalse(PreferenceStore.isEntitled());
        assertFalse(BillingFacade.hasSku("ADVERTS"));
    }

    private Activity screen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The list_shelves layout supplies the adverts container and the advert_prompt text that
        // the advert calls fill in.
        activity.setContentView(R.layout.list_shelves);
        return activity;
    }

    /** The start-up's store load, waited for until products and receipts have come in. */
    private void loadStore(final int receipts) throws Exception {
        // The advert config has to be loaded from the stored ids before the load task runs.
        AdManager.updateConfig(app, PreferenceStore.getAdIds(app));
        // run is called on the test thread, but products and receipts still arrive later, hence
        // the wait.
        new IapLoadTask(app, null).run();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A product that has no source yet means the store has not answered for it.
                for (Product2 p : BillingFacade.getProducts()) {
                    if (p.source == null) return false;
                }
                // An empty product list never counts as loaded, even when receipts is 0.
                return !BillingFacade.getProducts().isEmpty() && BillingFacade.getReceipts().size() >= receipts;
            }
        });
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // The loop polls up to 300 times with 10 ms sleeps, about 3 seconds in all; it does not
        // fail on timeout, so the caller's assertions report it.
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A final idle, a 50 ms sleep and another idle let work queued just as the condition
        // turned true finish as well.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        // setAccessible lets private statics be written, and passing null as the target works only
        // because every field set here is static.
        f.setAccessible(true);
        f.set(null, value);
    }
}
