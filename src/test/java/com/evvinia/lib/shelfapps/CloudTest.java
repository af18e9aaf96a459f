/*
 * Drives the cloud account, the cloud sync screen, the media rescan and the background cloud work
 * through screens built with Robolectric, and checks toasts, view states and stored preferences.
 * Before each test, setUp grants network and storage permissions, prepares the sign-in SDK through
 * AuthHelper and resets the saved login state to 0. The dialog, preference and sign-in helpers
 * idle the main looper after each click, so work posted by a listener has run before the next
 * assertion. waitFor polls for results of work on other threads. The rescan tests register
 * MediaStoreProvider under the "media" authority, so scanner calls land in its static lists, which
 * rescan clears first.
 */
package com.evvinia.lib.shelfapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evvinia.lib.utility.FileHelper;
import com.firebase.ui.auth.SignInActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The cloud account, the cloud sync screen, the media rescan and the background cloud work, used
 * through the screens. The cloud server calls stop where the code's own blanked literals are
 * (centraldata.CloudSync), so a sync ends in its error state.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    /**
     * The Robolectric application, shared by the helpers and tests for strings, preferences and
     * started activities.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted on the shadow application so permission checks in the sign-in, sync and rescan
        // code pass under Robolectric.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // what the start-up does before any screen (sets the sign-in SDK up)
        AuthHelper.setUpAndReloadUser(app);
        // never signed in on this device: the first sign-in asks first
        ShelfPreferences.saveLoginState(app, 0);
    }

    // HELPERS -------------------------------------------------------------------------------------//

    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // Polls the callable through CatalogueFixture with a limit of 10 until it returns true,
        // failing with the given description otherwise.
        CatalogueFixture.waitFor(what, done, 10);
    }

    /**
     * Idles first so a dialog shown by a posted message exists before it is fetched; the cast
     * expects the latest dialog to be an AlertDialog.
     */
    private static AlertDialog latestDialog() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        // Idling after the click lets the button's listener and anything it posts finish before
        // the caller looks at the result.
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Walks the tree depth first and adds matches in layout order, so get(0) is the first view of
     * that type, e.g. the email field before the name field on the sign-in screen.
     */
    private static <V extends View> List<V> findAll(View view, Class<V> type, List<V> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) findAll(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    /** Fills in the stand-in sign-in screen started by intent and hands its result to the caller. */
    private void signIn(Activity caller, Intent intent, String email, String name) {
        // Only a SignInActivity intent is accepted, so a change in which screen the caller starts
        // fails here rather than later.
        assertEquals(SignInActivity.class.getName(), intent.getComponent().getClassName());
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
        View root = screen.getWindow().getDecorView();
        List<EditText> fields = findAll(root, EditText.class, new ArrayList<EditText>());
        fields.get(0).setText(email);
        fields.get(1).setText(name);
        findAll(root, Button.class, new ArrayList<Button>()).get(0).performClick();
        // The sign-in screen must finish with RESULT_OK before its result is handed on.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result goes back with null data, so the caller has to read the signed-in account
        // from the SDK rather than from the result intent.
        shadowOf(caller).receiveResult(intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
    }

    private ShelfPreferencesUser openUserSettings() {
        // Built and brought through setup, then idled so the preference summaries filled in by
        // posted work are in place.
        ShelfPreferencesUser prefs = Robolectric.buildActivity(ShelfPreferencesUser.class).setup().get();
        ShadowLooper.idleMainLooper();
        return prefs;
    }

    private void click(ShelfPreferences prefs, String key) {
        // onPreferenceClick is called directly rather than tapped; assertNotNull names the missing
        // key when the preference is absent.
        Preference pref = prefs.findPreference(key);
        assertNotNull(key, pref);
        prefs.onPreferenceClick(pref);
        ShadowLooper.idleMainLooper();
    }

    /** Types text into the input dialog that is open and presses OK; the answer comes back on the main thread. */
    private void type(String text) throws Exception {
        AlertDialog dialog = latestDialog();
        // The first EditText of the dialog is taken as its single input field.
        findAll(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>()).get(0).setText(text);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Waits until the latest toast differs from before and returns it; null accepts any toast,
     * while the previous toast's text waits for a new one, as the second step of
     * changeEmailAndDisplayName needs.
     */
    private String toastAfter(final String before) throws Exception {
        waitFor("a toast", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(before);
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }

    private ShelfPreferencesUser signedInUserSettings() {
        // Signs in directly on the FirebaseAuth instance with an email and a name, skipping the
        // sign-in screen.
        com.google.firebase.auth.FirebaseAuth.getInstance().signIn("reader@shelf.example", "Reader");
        return openUserSettings();
    }

    // SIGN-IN AND ACCOUNT -------------------------------------------------------------------------//

    @Test
    public void signInFromTheShareScreenOpensTheCloudScreenWithTheName() {
        ShelfShare share = Robolectric.buildActivity(ShelfShare.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Position 2 is the third entry of the share list, the one that leads to the cloud screen.
        share.getListView().performItemClick(null, 2, 2);
        // first time: the sign-in prompt; continue
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The continue button starts the sign-in screen next.
        Intent signIn = shadowOf(share).getNextStartedActivity();
        assertNotNull(signIn);
        signIn(share, signIn, "reader@shelf.example", "Reader");
        assertTrue(AuthHelper.isSignedIn());
        assertEquals("reader@shelf.example", AuthHelper.getLoggedInEmail());

        // After a successful sign-in the share screen starts ConnectCloud next; the test builds it
        // from that same intent.
        Intent cloud = shadowOf(share).getNextStartedActivity();
        assertEquals(ConnectCloud.class.getName(), cloud.getComponent().getClassName());
        ConnectCloud screen = Robolectric.buildActivity(ConnectCloud.class, cloud).setup().get();
        ShadowLooper.idleMainLooper();
        // The cloud info text is expected to carry the display name given at sign-in.
        String info = ((TextView) screen.findViewById(ViewIds.txt_cloud_info)).getText().toString();
        assertTrue(info, info.contains("Reader"));
    }

    @Test
    public void signInFromTheUserSettingsShowsTheAccount() {
        ShelfPreferencesUser prefs = openUserSettings();
        click(prefs, "pref_signin");
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        signIn(prefs, shadowOf(prefs).getNextStartedActivity(), "reader@shelf.example", "Reader");
        assertEquals("Reader", AuthHelper.getLoggedInName());
        // After sign-in the sign-in preference's summary shows the account's email.
        assertEquals("reader@shelf.example", prefs.findPreference("pref_signin").getSummary().toString());
    }

    @Test
    public void signOut() throws Exception {
        ShelfPreferencesUser prefs = signedInUserSettings();
        click(prefs, "pref_signout");
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The sign-out toast must appear and the SDK must no longer report a signed-in user.
        assertEquals(app.getString(R.string.pref_sign_signout_done), toastAfter(null));
        assertFalse(AuthHelper.isSignedIn());
    }

    @Test
    public void changeEmailAndDisplayName() throws Exception {
        ShelfPreferencesUser prefs = signedInUserSettings();
        click(prefs, "pref_sign_email");
        type("new@shelf.example");
        assertEquals(app.getString(R.string.pref_sign_email_done), toastAfter(null));
        assertEquals("new@shelf.example", AuthHelper.getLoggedInEmail());

        click(prefs, "pref_sign_name");
        type("New Name");
        // Waits for a toast other than the email one, since both steps toast and the email toast
        // would otherwise satisfy the wait.
        assertEquals(app.getString(R.string.pref_sign_name_done), toastAfter(app.getString(R.string.pref_sign_email_done)));
        assertEquals("New Name", AuthHelper.getLoggedInUser());
    }

    @Test
    public void passwordChangeAndResetGiveTheSignInServiceAnswer() throws Exception {
        ShelfPreferencesUser prefs = signedInUserSettings();
        click(prefs, "pref_sign_password");
        type("secret99");
        String failed = toastAfter(null);
        // Only the end of the toast is checked: the sign-in service's message is appended to the
        // app's own text.
        assertTrue(failed, failed.endsWith("The local sign-in keeps no password"));

        click(prefs, "pref_sign_reset");
        type("reader@shelf.example");
        String reset = toastAfter(failed);
        assertTrue(reset, reset.endsWith("Password reset is not available with the local sign-in"));
        // Neither the failed password change nor the failed reset signs the user out.
        assertTrue(AuthHelper.isSignedIn());
    }

    // CLOUD SYNC SCREEN ---------------------------------------------------------------------------//

    private ConnectCloud openCloudScreen() {
        // Signs in before the screen is created, so ConnectCloud opens with sync enabled for that
        // account.
        com.google.firebase.auth.FirebaseAuth.getInstance().signIn("reader@shelf.example", "Reader");
        ConnectCloud screen = Robolectric.buildActivity(ConnectCloud.class).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aSyncRunsUntilTheCloudCallAndEnds() throws Exception {
        final ConnectCloud screen = openCloudScreen();
        // The sync button is enabled before the run; the click starts the run on another thread.
        assertTrue(screen.findViewById(ViewIds.copy_sync_cloud).isEnabled());
        screen.findViewById(ViewIds.copy_sync_cloud).performClick();
        // While a sync runs, the stop button shows and the other sync direction is disabled.
        assertEquals(View.VISIBLE, screen.findViewById(ViewIds.btn_conn_stop).getVisibility());
        assertFalse(screen.findViewById(ViewIds.copy_sync_to_cloud).isEnabled());
        // The stop button going GONE marks the end of the run, whatever its outcome.
        waitFor("the end of the sync", new Callable<Boolean>() {
            public Boolean call() {
                return screen.findViewById(ViewIds.btn_conn_stop).getVisibility() == View.GONE;
            }
        });
        // the first cloud call fails at the blanked checksum alphabet: the run ends in its error state
        assertTrue(text(screen, ViewIds.status_view), text(screen, ViewIds.status_view).startsWith("Cloud call failed"));
        // Once the run has ended the sync button is enabled again and the capacity line starts
        // with its label.
        assertTrue(screen.findViewById(ViewIds.copy_sync_cloud).isEnabled());
        assertTrue(text(screen, ViewIds.txt_cloud_capacity).startsWith(app.getString(R.string.txt_cloud_capacity)));
    }

    @Test
    public void aRunningSyncIsStopped() throws Exception {
        final ConnectCloud screen = openCloudScreen();
        screen.findViewById(ViewIds.copy_sync_from_cloud).performClick();
        // The stop is pressed right after the start, before the first cloud call can end the run.
        screen.findViewById(ViewIds.btn_conn_stop).performClick();
        waitFor("the end of the sync", new Callable<Boolean>() {
            public Boolean call() {
                return screen.findViewById(ViewIds.btn_conn_stop).getVisibility() == View.GONE;
            }
        });
        // A stopped run reports the stop label's text in its status line.
        assertTrue(text(screen, ViewIds.status_view), text(screen, ViewIds.status_view).contains(app.getString(R.string.btn_stop_sync)));
    }

    @Test
    public void theStartUpRestoreFetchesFromTheCloudAndCloses() throws Exception {
        com.google.firebase.auth.FirebaseAuth.getInstance().signIn("reader@shelf.example", "Reader");
        // The AutoRestoreLatest extra makes the screen start a restore from the cloud as it is
        // created, so the stop button is visible right after setup.
        Intent intent = new Intent(app, ConnectCloud.class).putExtra("AutoRestoreLatest", "1");
        final ConnectCloud screen = Robolectric.buildActivity(ConnectCloud.class, intent).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(ViewIds.btn_conn_stop).getVisibility());
        waitFor("the restore to end", new Callable<Boolean>() {
            public Boolean call() { return screen.isFinishing(); }
        });
        // The screen finishes by itself with RESULT_OK once the restore has ended.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    // MEDIA RESCAN --------------------------------------------------------------------------------//

    /** The media store: records each file handed to the scanner and each update of a scanned entry. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static so the provider instance Robolectric creates and the test share the lists; calls
         * may come from the rescan's worker thread, so both lists are guarded by locking scanned.
         */
        static final List<String> scanned = new ArrayList<String>();
        static final List<ContentValues> updates = new ArrayList<ContentValues>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            synchronized (scanned) {
                scanned.add(arg);
                Bundle out = new Bundle();
                // Each scan answers with a distinct content uri numbered by the count so far: the
                // first scan gets .../file/1, the second .../file/2.
                out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + scanned.size()));
                return out;
            }
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            synchronized (scanned) {
                updates.add(values);
            }
            // Reports one row changed for each update, so the caller sees every update succeed.
            return 1;
        }

        @Override
        public boolean onCreate() { return true; }
        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override
        public String getType(Uri uri) { return null; }
        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override
        public int delete(Uri uri, String s, String[] a) { return 0; }
    }

    private List<String> rescan(boolean hidden) throws Exception {
        // Cleared before registering so calls from an earlier test do not count.
        MediaStoreProvider.scanned.clear();
        MediaStoreProvider.updates.clear();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShelfPreferencesReset prefs = Robolectric.buildActivity(ShelfPreferencesReset.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Files go into the app's image folder, the folder the rescan walks.
        File dir = new File(FileHelper.imageDir);
        dir.mkdirs();
        // A .nomedia left by an earlier hidden run is removed; the hidden case creates it again
        // after the two images.
        new File(dir, ".nomedia").delete();
        new File(dir, "1.jpg").createNewFile();
        new File(dir, "2.jpg").createNewFile();
        if (hidden) new File(dir, ".nomedia").createNewFile();
        click(prefs, "pref_sync_media");
        // The media preference starts SyncMediaFiles, built here from that intent.
        Intent intent = shadowOf(prefs).getNextStartedActivity();
        assertEquals(SyncMediaFiles.class.getName(), intent.getComponent().getClassName());
        final SyncMediaFiles screen = Robolectric.buildActivity(SyncMediaFiles.class, intent).setup().get();
        // The rescan screen finishes by itself when every file has been handed on.
        waitFor("the rescan to finish", new Callable<Boolean>() {
            public Boolean call() { return screen.isFinishing(); }
        });
        List<String> names = new ArrayList<String>();
        // Only file names are returned, so the assertions do not depend on where imageDir lies.
        for (String path : MediaStoreProvider.scanned) names.add(new File(path).getName());
        return names;
    }

    @Test
    public void rescanHandsEachFileToTheMediaScanner() throws Exception {
        List<String> names = rescan(false);
        assertTrue(names.toString(), names.contains("1.jpg") && names.contains("2.jpg"));
        // A visible folder only has its files scanned; no entry is updated.
        assertTrue(MediaStoreProvider.updates.isEmpty());
    }

    @Test
    public void rescanOfAHiddenFolderClearsTheMimeTypes() throws Exception {
        List<String> names = rescan(true);
        assertTrue(names.toString(), names.contains("1.jpg") && names.contains("2.jpg"));
        // In a folder with .nomedia each scanned file gets exactly one update, which sets
        // mime_type to an empty string.
        assertEquals(names.size(), MediaStoreProvider.updates.size());
        assertEquals("", MediaStoreProvider.updates.get(0).getAsString("mime_type"));
    }

    // BACKGROUND WORK -----------------------------------------------------------------------------//

    @Test
    public void startUpCloudWorkRunsInTheBackground() {
        // Login state 2 lets the start-up cloud work run without first asking to sign in.
        ShelfPreferences.saveLoginState(app, 2);
        long start = System.currentTimeMillis();
        CloudSync.startCloudCheckInBackground(Robolectric.buildActivity(ShelfShare.class).get());
        CloudSync.syncCloudInBackground(app, new com.evvinia.lib.utility.ActivityCallback(app), null);
        CloudSync.syncCentralSettings(AppSettings.getPreferences(app), app);
        // The three calls together must return within 2000 ms, so each hands its work to the
        // background rather than blocking the caller.
        assertTrue(System.currentTimeMillis() - start < 2000);
        // the central settings sync is stamped, so it waits 12 hours for the next run
        assertFalse(AppSettings.getPreferences(app).getString("pref_sync_date", "").isEmpty());
    }

    @Test
    public void theAlarmWorkRunsTheCloudStepsOfASignedInUser() throws Exception {
        com.google.firebase.auth.FirebaseAuth.getInstance().signIn("reader@shelf.example", "Reader");
        // Settings are reloaded so the alarm setup reads the signed-in state.
        AppSettings.reinitSettings(app);
        AppSettings.updateAlarms(app);
        // Setting the alarms installs StartupTask as the alarm action handler.
        assertTrue(com.evvinia.lib.centraldata.AppActionService.actionHandler instanceof StartupTask);
        assertTrue(AppSettings.isCloudSyncAllowed(app));
        // Emptied so the later assertion shows that the alarm work set shelfName to the user's
        // uid.
        com.evvinia.lib.centraldata.PreferenceStore.shelfName = "";
        // no image time in the database: the newest image file's time stands for the images
        AppSettings.initStorageAndScanner(app);
        File image = new File(FileHelper.imageDir, "3.jpg");
        image.getParentFile().mkdirs();
        image.createNewFile();
        // The image's time is set to 1600000000000 ms; the alarm work is then expected to store
        // that time, formatted, as lastSyncTime.
        assertTrue(image.setLastModified(1600000000000L));
        com.evvinia.lib.centraldata.AppActionService.checkAlarmActions(app);
        assertEquals(com.evvinia.lib.utility.DateUtils.formatTimestampMillis(1600000000000L), com.evvinia.lib.centraldata.PreferenceStore.lastSyncTime);
        // central settings stamped, auto-sync run for the account (it stops at the first cloud call),
        // and the start of the work did not sign the user out
        assertFalse(AppSettings.getPreferences(app).getString("pref_sync_date", "").isEmpty());
        // shelfName now holds the signed-in user's uid, showing the auto-sync ran for that
        // account.
        assertEquals(AuthHelper.getLoggedInUid(), com.evvinia.lib.centraldata.PreferenceStore.shelfName);
        assertTrue(AuthHelper.isSignedIn());
    }
}
