/*
 * Static helpers around FirebaseAuth and FirebaseUI sign-in for the rest of the app. The getters
 * read the current FirebaseUser and turn a missing user, an empty value or a thrown exception into
 * an empty string, and isSignedIn builds on getLoggedInUid. The account actions (email, name,
 * password, reset, reload, delete) start a call whose listener passes the result to
 * onTaskComplete, which fills the shared ActionRequest's selection and message and then calls
 * complete. showLoginPrompt uses AppSettings.loginState to choose between showing a dialog,
 * reporting through the request, or telling the caller to start the intent from
 * createSignInIntent.
 */
package com.evvinia.lib.shelfapps;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.evvinia.lib.centraldata.CloudSync;
import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.ResourceText;
import com.evvinia.lib.utility.UiHelper;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;

import java.util.Arrays;
import java.util.List;

import app.drawer.ThemeManager;
import b.c.b.b.f.c;
import b.c.b.b.f.h;

public class AuthHelper {
    /**
     * Returns the value from the current user's m(). It returns an empty string when there is no
     * user, when the value is null or empty, or when the lookup throws, so callers never receive
     * null.
     */
    public static String getLoggedInEmail() {
        try {
            FirebaseUser loggedInUser = FirebaseAuth.getInstance().getCurrentUser();
            if (loggedInUser == null) {
                return "";
            } else {
                String email = loggedInUser.m();
                return (email != null && email.length() > 0) ? email : "";
            }
        } catch (Exception e) {
            AppLog.error("Auth", "get logged in email error: " + e.getMessage());
            return "";
        }
    }

    /**
     * Prefers v() and falls back to m() when v() is null or empty. An empty result means no user,
     * no usable value, or an exception, and isSignedIn treats all three as signed out.
     */
    public static String getLoggedInUid() {
        try {
            FirebaseUser loggedInUser = FirebaseAuth.getInstance().getCurrentUser();
            if (loggedInUser == null) {
                return "";
            } else {
                String uid = loggedInUser.v();
                if (uid == null || uid.length() == 0) {
                    uid = loggedInUser.m();
                }
                return (uid != null && uid.length() > 0) ? uid : "";
            }
        } catch (Exception e) {
            AppLog.error("Auth", "get logged in UID error: " + e.getMessage());
            return "";
        }
    }

    /**
     * Uses the same fallback pattern as getLoggedInUid, starting from l(). A user with no l()
     * value still yields the m() value, so showLoginPrompt's {user} text is filled whenever either
     * value is set.
     */
    public static String getLoggedInUser() {
        try {
            FirebaseUser loggedInUser = FirebaseAuth.getInstance().getCurrentUser();
            if (loggedInUser == null) {
                return "";
            } else {
                String name = loggedInUser.l();
                if (name == null || name.length() == 0) {
                    name = loggedInUser.m();
                }
                return (name != null && name.length() > 0) ? name : "";
            }
        } catch (Exception e) {
            AppLog.error("Auth", "get logged in user error: " + e.getMessage());
            return "";
        }
    }

    /**
     * Builds the FirebaseUI sign-in intent from the providers in getIdpProviders, the launcher
     * icon id and the theme style from ThemeManager. One URL is passed for both the terms of
     * service and the privacy policy.
     */
    public static Intent createSignInIntent() {
        String privacyPolicyUrl = CloudSync.buildCloudUrl(0, "{u:root}privacypolicy.{u:type}?app={app}&mobile=1");
        AuthUI.SignInIntentBuilder builder = AuthUI.getInstance().createSignInIntentBuilder();
        builder.setAvailableProviders(getIdpProviders());
        builder = builder.a(LauncherIconIds.ic_launcher);
        builder = builder.setTosAndPrivacyPolicyUrls(privacyPolicyUrl, privacyPolicyUrl);
        builder = builder.b(ThemeManager.getAuthThemeStyle());
        return builder.build();
    }

    /**
     * Returns a fixed-size list from Arrays.asList holding two IdpConfig values built by the
     * nested c and d builders, so callers cannot add to it or remove from it.
     */
    protected static List<AuthUI.IdpConfig> getIdpProviders() {
        List<AuthUI.IdpConfig> providers = Arrays.asList(
            new AuthUI.IdpConfig.c().build(),
            new AuthUI.IdpConfig.d().build()
        );
        return providers;
    }

    /**
     * Returns true if the user is currently logged in.
     * @return true if the user is logged in.
     */
    public static boolean isSignedIn() {
        // Relies on getLoggedInUid, so a user with only an m() value counts as signed in, and any
        // exception there counts as signed out.
        return !CommonUtils.isNullOrBlank(getLoggedInUid());
    }

    /**
     * Sets the sign-in SDK up, then reloads the signed-in user. reloadUser is passed null, so no
     * completion is reported.
     */
    public static void setUpAndReloadUser(Context activity) {
        b.c.c.c.a(activity);
        reloadUser(null);
    }

    /**
     * Unlike getLoggedInUser, there is no fallback here: a user whose l() value is null or empty
     * gives an empty string.
     */
    public static String getLoggedInName() {
        try {
            FirebaseUser loggedInUser = FirebaseAuth.getInstance().getCurrentUser();
            if (loggedInUser == null) {
                return "";
            } else {
                String name = loggedInUser.l();
                return (name != null && name.length() > 0) ? name : "";
            }
        } catch (Exception e) {
            AppLog.error("Auth", "get logged in name error: " + e.getMessage());
            return "";
        }
    }

    /**
     * When a user exists, this calls c() on the FirebaseAuth instance and lets reloadUser report
     * through request. Without a user it reports selection 0 with the message Not Signed In,
     * whereas reportNotSignedIn uses -1.
     */
    public static void signOutAndReload(final ActionRequest request) {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            FirebaseAuth.getInstance().c();
            reloadUser(request);
        } else {
            request.selection = 0;
            request.message = "Not Signed In";
            request.complete();
        }
    }

    /**
     * Passes newEmail to the current user's a() and reports the outcome through onTaskComplete.
     * With no user, reportNotSignedIn sets selection -1 instead.
     */
    public static void updateEmail(String newEmail, final ActionRequest request) {
        FirebaseUser loggedInUser = FirebaseAuth.getInstance().getCurrentUser();
        if (loggedInUser != null) {
            loggedInUser.a(newEmail)
                .a(new c<Void>() {
                    public void a(h<Void> task) {
                        onTaskComplete(task, request);
                    }
                });
        } else {
            reportNotSignedIn(request);
        }
    }

    public static void reloadUser(final ActionRequest request) {
        try {
            FirebaseUser loggedInUser = FirebaseAuth.getInstance().getCurrentUser();
            if (loggedInUser != null) {
                loggedInUser.A()
                    .a(new c<Void>() {
                        public void a(h<Void> task) {
                            onTaskComplete(task, request);
                        }
                    });
                // Skips the fallback below, so the listener alone completes the request, and only
                // once.
                return;
            }
        } catch (Exception e) {
            AppLog.error("Auth", "reload error: " + e.getMessage());
        }
        // Reached when there is no current user or after a logged exception. A non-null request
        // then completes with selection 1; a null request, as passed by setUpAndReloadUser, gets
        // nothing.
        if (request != null) {
            request.selection = 1;
            request.complete();
        }
    }

    /**
     * Shows a login prompt depending on the login state setting.
     * Returns true when the caller should go on to sign in itself.
     */
    public static boolean showLoginPrompt(final Context context, final ActionRequest request, int loginState) {
        // The icon resource id is resolved through ThemeManager from a theme attribute and a
        // default drawable id, and both dialogs below share it.
        int msgIcon = ThemeManager.getThemeResourceId(context, AttrIds.myDrawableIconPersonLarge, DrawableIds.baseline_person_large_black_18);
        // Cancel only dismisses the dialog. request.complete is not called, so a caller waiting on
        // the request hears nothing.
        DialogInterface.OnClickListener doNothing = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        // Each remaining listener dismisses the dialog and completes the request with its own
        // code: sign in 1, privacy policy 2, backup 4, settings 3.
        DialogInterface.OnClickListener doSignIn = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                request.selection = 1;
                request.complete();
            }
        };
        DialogInterface.OnClickListener doShowPrivacy = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                request.selection = 2;
                request.complete();
            }
        };
        DialogInterface.OnClickListener doRequestBackup = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                request.selection = 4;
                request.complete();
            }
        };
        DialogInterface.OnClickListener doShowSettings = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                request.selection = 3;
                request.complete();
            }
        };

        // The saved setting replaces the argument when -1 is passed or when the saved state is 0.
        // Example: loginState 3 with saved state 0 becomes 0 and shows the first-time dialog;
        // loginState -1 with saved state 2 becomes 2.
        int savedState = AppSettings.loginState;
        if (loginState == -1 || savedState == 0)
            loginState = savedState;
        switch (loginState) {
            // First-time state: the dialog offers continue (1), privacy policy (2) or cancel. It
            // returns false because any follow-up arrives through the request.
            case 0:
                UiHelper.showAlertDialog(context, ResourceText.getString(context, StringResourceIds.user_login_msg_title),
                        ResourceText.getString(context, StringResourceIds.user_login_msg_first_time),
                        msgIcon,
                        ResourceText.getString(context, StringResourceIds.txt_continue),
                        ResourceText.getString(context, StringResourceIds.pref_privacy_policy_title_short),
                        ResourceText.getString(context, StringResourceIds.cancel),
                        doSignIn, doShowPrivacy, doNothing);
                return false;
            // The caller signs in directly, with no dialog.
            case 1:
                return true;
            // If signed in, the dialog offers continue (4) or settings (3), with {user} replaced
            // by getLoggedInUser. If not signed in, the caller signs in.
            case 2:
                if (AuthHelper.isSignedIn()) {
                    UiHelper.showAlertDialog(context, ResourceText.getString(context, StringResourceIds.user_login_msg_title),
                            ResourceText.getString(context, StringResourceIds.user_login_msg_continue).replace("{user}", getLoggedInUser()),
                            msgIcon,
                            ResourceText.getString(context, StringResourceIds.txt_continue),
                            ResourceText.getString(context, StringResourceIds.user_settings_short),
                            ResourceText.getString(context, StringResourceIds.cancel),
                            doRequestBackup, doShowSettings, doNothing);
                    return false;
                }
                return true;
            // If signed in, the request completes at once with 4 and no dialog is shown; otherwise
            // the caller signs in.
            case 3:
                if (!AuthHelper.isSignedIn())
                    return true;
                request.selection = 4;
                request.complete();
                return false;
            // Any other state neither shows a dialog nor completes the request.
            default:
                return false;
        }
    }

    /**
     * Shared by updateEmail, updateDisplayName, updatePassword and deleteAccount: it sets
     * selection -1 and the message Not Signed In. A null request is ignored.
     */
    private static void reportNotSignedIn(ActionRequest request) {
        if (request == null)
            return;
        request.selection = -1;
        request.message = "Not Signed In";
        request.complete();
    }

    /**
     * Builds a profile change that sets only the display name, then reports the outcome through
     * onTaskComplete.
     */
    public static void updateDisplayName(String name, final ActionRequest request) {
        FirebaseUser loggedInUser = FirebaseAuth.getInstance().getCurrentUser();
        if (loggedInUser != null) {
            UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                .setDisplayName(name)
                .build();
            loggedInUser.updateProfile(profileUpdates)
                    .a(new c<Void>() {
                        public void a(h<Void> task) {
                            onTaskComplete(task, request);
                        }
                    });
        } else {
            reportNotSignedIn(request);
        }
    }

    /**
     * Passes newPassword to the current user's b(). The outcome is reported as in updateEmail.
     */
    public static void updatePassword(String newPassword, final ActionRequest request) {
        FirebaseUser loggedInUser = FirebaseAuth.getInstance().getCurrentUser();
        if (loggedInUser != null) {
            loggedInUser.b(newPassword)
                    .a(new c<Void>() {
                        public void a(h<Void> task) {
                            onTaskComplete(task, request);
                        }
                    });
        } else {
            reportNotSignedIn(request);
        }
    }

    /**
     * Only a failure that carries an exception changes message. Otherwise any message already on
     * the request is kept.
     */
    private static void setErrorMessage(ActionRequest request, boolean success, Exception exception) {
        if (!success && exception != null && request != null)
            request.message = exception.getMessage();
    }

    /**
     * Shared listener body: selection is 1 when e() is true and 0 otherwise, and on false a
     * non-null exception from a() supplies the message before complete. A null request or task
     * drops the result without completing anything.
     */
    private static void onTaskComplete(h<Void> task, ActionRequest request) {
        if (request == null || task == null)
            return;
        request.selection = (task.e()) ? 1 : 0;
        setErrorMessage(request, task.e(), task.a());
        request.complete();
    }

    /**
     * RESULT_OK gives the fixed text Signed in. Any other code reads an IdpResponse from data and
     * returns its error message, or an empty string when no response can be read.
     */
    public static String getSignInResultMessage(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            return "Signed in";
        } else {
            IdpResponse response = IdpResponse.fromResultIntent(data);
            return (response == null) ? "" : response.getError().getMessage();
        }
    }

    /**
     * Needs no signed-in user: email goes straight to d() on the FirebaseAuth instance, and the
     * result passes through onTaskComplete.
     */
    public static void sendPasswordReset(String email, final ActionRequest request) {
        FirebaseAuth.getInstance().d(email).a(new c<Void>() {
                    public void a(h<Void> task) {
                        onTaskComplete(task, request);
                    }
                });
    }

    /**
     * Calls k() on the current user and reports through onTaskComplete. With no user,
     * reportNotSignedIn gives -1.
     */
    public static void deleteAccount(final ActionRequest request) {
        FirebaseUser loggedInUser = FirebaseAuth.getInstance().getCurrentUser();
        if (loggedInUser != null) {
            loggedInUser.k().a(new c<Void>() {
                        public void a(h<Void> task) {
                            onTaskComplete(task, request);
                        }
                    });
        } else {
            reportNotSignedIn(request);
        }
    }
}
