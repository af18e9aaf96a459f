/*
 * Asks the user for ad personalization consent and records the answer in two places: the consent
 * SDK's ConsentInformation and ShelfPreferences, together with the date of the decision.
 * showConsentDialog decides whether to ask at all. It then builds a non-cancelable dialog whose
 * two buttons each save a status, dismiss the dialog and finish an ActionRequest that reports back
 * to the given handler. hasConsentDecision reads the status stored in the SDK.
 */
package com.evvinia.lib.shelfapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.billing.AdManager;
import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.DateUtils;
import com.evvinia.lib.utility.ResourceText;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.util.Calendar;

public class GdprConsent {

    private static ConsentInformation getConsentInformation(Context context) {
        return ConsentInformation.getInstance(context);
    }

    /**
     * The date is stored empty for UNKNOWN, so a reset consent carries no decision date; the
     * preference flag is true only for PERSONALIZED.
     */
    private static void saveConsent(Context context, ConsentStatus status) {
        getConsentInformation(context).setConsentStatus(status);
        AppLog.info("gdpr", "Consent: "+status.toString());
        String today = DateUtils.formatDate(Calendar.getInstance());
        if(status== ConsentStatus.UNKNOWN) {
            today = "";
        }
        ShelfPreferences.saveGdprConsent(context, status== ConsentStatus.PERSONALIZED, today);
    }

    /**
     * Returns null without showing anything when a decision exists and force is false; otherwise
     * returns the dialog it has shown.
     */
    public static AlertDialog showConsentDialog(final Activity activity, Handler act, boolean force, boolean cancelable) {
        AppSettings.loadGdprConsent(AppSettings.getPreferences(activity));
        boolean hasDecision = hasConsentDecision(activity);
        // A blank AdManager.debugInfo counts as no decision, so the dialog then shows even when
        // the SDK holds a status.
        if(CommonUtils.isNullOrBlank(AdManager.debugInfo)) {
            hasDecision = false;
        }
        if(hasDecision&&!force) {
            AppLog.verbose("Ads", "not asking for consent: "+getConsentInformation(activity).getConsentStatus().toString()+" "+AdManager.debugInfo+" "+AdManager.gdprConsent);
            return null;
        }

        final ActionRequest req = new ActionRequest(1,10293, "1", act);
        LayoutInflater factory = activity.getLayoutInflater();
        View v = factory.inflate(R.layout.gdpr_consent, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(ResourceText.getString(activity, R.string.dlg_gdpr_consent_title));
        alertDialogBuilder.setView(v);
        // Not cancelable, so the dialog closes only through the yes or no button; the policy link
        // leaves it open.
        alertDialogBuilder.setCancelable(false);

        final AlertDialog dialog = alertDialogBuilder.create();

        Button yesAd = (Button)v.findViewById(R.id.btn_gdpr_yes);
        yesAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons set status 1 before finish, so the request is finished with the
                // status already in place.
                req.status = 1;
                saveConsent(activity, ConsentStatus.PERSONALIZED);
                dialog.dismiss();
                req.finish();
            }
        });

        Button noAd = (Button)v.findViewById(R.id.btn_gdpr_no);
        noAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                req.status = 1;
                saveConsent(activity, ConsentStatus.NON_PERSONALIZED);
                dialog.dismiss();
                req.finish();
            }
        });

        TextView policy = (TextView)v.findViewById(R.id.btn_gdpr_policy);
        policy.setClickable(true);
        policy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                com.evvinia.lib.centraldata.CloudSync.openPrivacyPolicy(activity);
            }
        });

        TextView message = (TextView)v.findViewById(R.id.dlg_gdpr_main);
        message.setText(CommonUtils.expandPlaceholders(ResourceText.getString(activity,R.string.dlg_gdpr_consent_main)));

        dialog.show();
        return dialog;
    }

    /**
     * True for PERSONALIZED or NON_PERSONALIZED; false only while the SDK status is UNKNOWN.
     */
    public static boolean hasConsentDecision(Context context){
        return getConsentInformation(context).getConsentStatus()!= ConsentStatus.UNKNOWN;
    }


}
