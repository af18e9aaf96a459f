/*
 * Static helpers that connect the app to its remote control service. They expand URL templates,
 * sign and send service calls, parse replies into a SettingsBundle, and apply the results to
 * PreferenceStore, BillingFacade and AdManager. buildCloudUrl fills the placeholders;
 * callCloudService adds the checksum and sends through sendCloudRequest, which falls back from GET
 * to POST to a WebView. Receipt sync, cloud counts and dates, and data deletion all use that call
 * path, and the Async variants run them on new threads. The advert helpers decide which ad views
 * are visible and offer a no-ads prompt at most once per process, tracked in nextAdvertTime.
 */
package com.evvinia.lib.centraldata;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.billing.AdManager;
import app.billing.BillingFacade;
import app.saf.StorageFile;

import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.ActivityCallback;
import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.DateUtils;
import com.evvinia.lib.utility.HexCodec;
import com.evvinia.lib.utility.NetworkUtil;
import com.evvinia.lib.utility.UiHelper;
import com.evvinia.lib.utility.WebClient;
import com.evvinia.lib.utility.ResourceText;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudSync {

    /**
     * Shared generator for the {rnd} value that buildCloudUrl puts into every URL, so two
     * otherwise identical requests still differ.
     */
    private static Random random = new Random();

	/**
	 * Puts AppInfo.appLabel in place of {shelf} in both the subject and the body from resources,
	 * then hands them to UiHelper.sendEmail with an empty recipient, a chooser title and an error
	 * text for when no app can send.
	 */
	public static void emailDeveloper(final Activity activity) {
		
		final String title = ResourceText.getString(activity, R.string.dlg_email_dev_subject);
		final String text = ResourceText.getString(activity, R.string.dlg_email_dev_text);
		UiHelper.sendEmail(activity,"",title.replace("{shelf}", AppInfo.appLabel),text.replace("{shelf}", AppInfo.appLabel),ResourceText.getString(activity, R.string.dlg_email_select_app),ResourceText.getString(activity, R.string.error_no_launch));
	}

	public static void openHelpIndex(Activity activity) {
		// Index 0 selects the first entry of each UrlConstants URL array when the template is
		// expanded.
		openUrl(activity, buildCloudUrl(0,UrlConstants.helpUrlTemplate));
	}
	
	public static void openPrivacyPolicy(Activity activity) {
		openUrl(activity, buildCloudUrl(0,"{u:root}privacypolicy.{u:type}?app={app}&mobile=1"));
	}

	/**
	 * Returns "" for null or empty input, and returns the input unchanged when SHA-1 is
	 * unavailable or yields no bytes; otherwise it returns the hex text from HexCodec.
	 * activateAdvancedKey stores this result as pref_v.
	 */
	public static String hashSha1(String clearText) {
		if(clearText == null || clearText.length() == 0)
			return "";
		MessageDigest sha;
		try {
			sha = MessageDigest.getInstance("SHA-1");
		}
		catch(NoSuchAlgorithmException e) {
			return clearText;
		}
		sha.digest(clearText.getBytes());
		byte[] b = sha.digest();
		if(b.length == 0)
			return clearText;
		return new String (HexCodec.encode(b));
	}

	public static void openHelpPage(Activity activity, String topic, int shelfType) {
		// Delegates to the two-argument overload, which picks either the help index or a topic
		// page.
		openHelpPage(activity, topic);
	}

	public static void openUrl(Activity activity, String url) {
		// Any {shelf} left in the URL becomes the numeric PreferenceStore.shelfType before
		// UiHelper launches it; the error_no_launch text is passed in for when nothing can open
		// the URL.
		UiHelper.openUrl(activity, url.replace("{shelf}",PreferenceStore.shelfType + ""), ResourceText.getString(activity, R.string.error_no_launch));
	}

	/**
	 * Returns the current time, formatted with DATE_TIME_FORMAT, when the last sync plus
	 * syncMinGapHours lies before now (sync due), otherwise null. For example, with a last sync at
	 * 10:00 and a gap of 6 hours, a call at 15:00 gives null and a call at 17:00 gives the current
	 * time.
	 */
	public static String shiftSyncDate(String isoTimestamp, final int syncMinGapHours) {

		Calendar c = Calendar.getInstance();
		// Starting one second in the past makes a null, empty or unparseable timestamp count as
		// due. A failed parse leaves c untouched because parse throws before setTime runs.
		c.add(Calendar.SECOND,-1);
		
		Calendar now = Calendar.getInstance();

		try {
			if(isoTimestamp != null && isoTimestamp.length() > 0) {						
				try {
					c.setTime(DateUtils.DATE_TIME_FORMAT.parse(isoTimestamp));
					c.add(Calendar.HOUR,syncMinGapHours);
				}
				catch(Exception err) {}
			}

			if(c.before(now))
				return DateUtils.DATE_TIME_FORMAT.format(now.getTime());

		} catch(Exception err) {
			AppLog.error("Sync","COMPARE SYNC DATE error: " + err.getMessage());
		}
		return null;
	}


	/**
	 * topic must not be null. An empty topic opens the help index; any other value replaces {page}
	 * before the usual placeholders are expanded.
	 */
	public static void openHelpPage(Activity activity, String topic) {
		if(topic.length() == 0)
			openHelpIndex(activity);
		else
			openUrl(activity, buildCloudUrl(0,"{u:help}{page}.{u:type}?app={app}&mobile=1&ver={ver}".replace("{page}",topic)));
	}

    /**
     * With no shelfName, both counters are zeroed and no request is made. Otherwise the regux
     * call's first line is split with the [!] separator into pendingCount and maxRetries. A failed
     * call, a short reply or a non-numeric part is only logged, so the fields keep their earlier
     * values, except that pendingCount may already be updated when the second part fails to parse.
     */
    public static void fetchCloudCounts(final ActivityCallback callback) {
        try {
            if (CommonUtils.isNullOrEmpty(PreferenceStore.shelfName)) {
                PreferenceStore.pendingCount = 0;
                PreferenceStore.maxRetries = 0;
                return;
            }
            SettingsBundle response = callCloudService("{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=CLOUD_KEY_PLACEHOLDER&c=CLOUD_CODE_PLACEHOLDER&date={date}&z={checksum}&action=regux&id=0"
                    , null
                    , null
                    , callback, null);

            if(!response.success || response.lines.length == 0) { throw new Exception("Cloud count connection failed");}
            String[] countPart = CommonUtils.split(response.lines[0], "[!]");
            if(countPart.length < 2 || countPart[1].length() == 0) { throw new Exception("Cloud count no response");}

            if(countPart[0].length() > 0)
                PreferenceStore.pendingCount = Integer.parseInt(countPart[0]);
            else
                PreferenceStore.pendingCount = 0;

            if(countPart[1].length() > 0)
                PreferenceStore.maxRetries = Integer.parseInt(countPart[1]);
            else
                PreferenceStore.maxRetries = PreferenceStore.pendingCount;
        }
        catch (Exception err) {
            AppLog.error("cloud", "cloud used failed:" + err.getMessage());
        }
    }

    /**
     * No result comes back to the caller; the fetched counts appear in PreferenceStore once the
     * thread finishes.
     */
    public static void fetchCloudCountsAsync(final ActivityCallback callback) {
        new Thread(new Runnable(){ public void run() {
            fetchCloudCounts(callback);
        }}).start();
    }

	/**
	 * value must not be null. Restores newlines and tabs from both marker styles before the final
	 * substitution.
	 */
	public static String unescapeText(String value) {
		return value.replace("||-13--||", "\n")
				.replace("||-9--||", "\t")
				.replace("[[-13--]]", "\n")
				.replace("[[-9--]]", "\t")
				.replace("", "|");
	}
	
	/**
	 * The stored timestamp reads as "" when missing or unreadable, which shiftSyncDate treats as
	 * due. When a sync is due, the new timestamp is returned, and it is written back with a
	 * synchronous commit only if forceSync is set. Returns null when no sync is due or on error.
	 */
	public static String syncPrefDate(SharedPreferences prefs, Context context, String prefName, int syncMinGapHours, boolean forceSync) {
		String syncDate = null;
		try { 
			syncDate = prefs.getString(prefName, "");
		} catch(Exception err) {
		}

		try {
			syncDate = shiftSyncDate(syncDate, syncMinGapHours);

			if(syncDate != null) {
				if(forceSync) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString(prefName, syncDate);
					editor.commit();
				}
				return syncDate;
			}
		} catch(Exception err) {
			AppLog.error("sync","COMPARE SYNC PREF error: " + err.getMessage());
		}
		return null;
	}


	/**
	 * Set after the first successful receipt download; later loadIapReceipts calls skip the
	 * network unless setup is true.
	 */
	private static boolean receiptsLoaded = false;
	/**
	 * Guards the receipt download and upload calls so that only one of them talks to the service
	 * at a time.
	 */
	private static final Object syncLock = new Object();
	
	/**
	 * Needs active billing, a connection and at least one of the device or store ids. It uploads
	 * the serialized receipts (action regrs), URL-encoded together with both ids. Only a
	 * successful reply reaches the lines that set BillingFacade.ready and recompute the list
	 * limit.
	 */
	private static void saveIapReceipts(Context context) {
		try {
			if(!BillingFacade.isActive())
				return;			
			if(!NetworkUtil.isConnected(context))
				return;
			
			synchronized(syncLock) {
				String serialReceipts = BillingFacade.serializeReceipts();
				serialReceipts = WebClient.urlEncode(serialReceipts);

				String id = AppInfo.deviceId;
				String id2 = BillingFacade.getStoreId();
				AppLog.verbose("","save cloud iap receipts " + id + "," + id2);
				if(id.isEmpty() && id2.isEmpty())
					return;
				
				id = WebClient.urlEncode(id);
				if( !id2.isEmpty())
					id2 = WebClient.urlEncode(id2);
					
				String[] a = new String[] { "", "", "", "" };
				// Values line up by index with the macro array; callCloudService replaces each
				// macro with the value at the same position.
				String[] b = new String[] { id, serialReceipts, "", id2 };

				ActivityCallback callback = new ActivityCallback(context);
				SettingsBundle response = callCloudService("{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=CLOUD_KEY_PLACEHOLDER&c=CLOUD_CODE_PLACEHOLDER&date={date}&z={checksum}&action=regrs&id={id}&sh={id2}&va={value}"
						, a
						, b
						, callback, null);
				AppLog.verbose("","save cloud iap receipts response " + response.success + " " + response.resultCount);
				if(!response.success || response.lines.length == 0) { 
					AppLog.verbose("","save cloud iap receipts failed: " + response.errorMessage);
					return;				
				}
			}
			
			// Reached only when the upload succeeded, since every failure inside the lock returns
			// early.
			BillingFacade.ready = true;
			scheduleAdvertRefresh();
		} catch(Exception err) {
			AppLog.error("","error saving cloud receipts: " + err.getMessage());
		}		
	}
	
	
	/**
	 * When setup is true or no receipts have been loaded yet, it downloads the stored receipts
	 * (action regrg), restores and saves them in BillingFacade, then uploads the current set
	 * through saveIapReceipts. The callback runs after the try block, so an early return (billing
	 * inactive, offline, no ids, failed reply) skips it. It still runs after success, after an
	 * exception, or when the load is skipped because receipts were already loaded.
	 */
	private static void loadIapReceipts(Context context, Runnable callback, boolean setup) {
		try {
			if(!BillingFacade.isActive())
				return;
			
			if(!NetworkUtil.isConnected(context))
				return;
			
			if(setup || !receiptsLoaded) {
				String id = AppInfo.deviceId;
				String id2 = BillingFacade.getStoreId();
				AppLog.verbose("","load iap receipts: " + id + "," + id2);
				if(id.isEmpty() && id2.isEmpty())
					return;
				
				id = WebClient.urlEncode(id);
				if( !id2.isEmpty())
					id2 = WebClient.urlEncode(id2);

				synchronized(syncLock) {
					ActivityCallback cloudCallback = new ActivityCallback(context);
					SettingsBundle response = callCloudService("{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=CLOUD_KEY_PLACEHOLDER&c=CLOUD_CODE_PLACEHOLDER&date={date}&z={checksum}&action=regrg&id={id}&sh={id2}"
						, new String[] { "", "", "" }
						, new String[] { id, "", id2 } 
						, cloudCallback, null
					);
					if(!response.success) {
						AppLog.verbose("cloud","load iap receipts failed: " + response.errorMessage);		
						return;
					}
					AppLog.verbose("cloud","loaded iap receipts * " + response.lines.length);			

					if(response.lines.length > 0) {
						// Reassembles the reply lines that callCloudService split apart, so
						// BillingFacade receives one string.
						String joined = CommonUtils.joinArray(response.lines, "");
						BillingFacade.restoreReceiptsFrom(joined);
				        BillingFacade.saveReceipts();
				        scheduleAdvertRefresh();
					}
									
					receiptsLoaded = true;
					// Cleared here and set again by saveIapReceipts only if the upload that
					// follows succeeds.
					BillingFacade.ready = false;
				}

				// Called after syncLock is released; saveIapReceipts takes the lock itself for its
				// own request.
				saveIapReceipts(context);
			}
		} catch(Exception err) {
			AppLog.error("","error loading receipts: " + err.getMessage());
		}		
		try {
			if(callback != null)
				callback.run();
		} catch(Exception err) {}
	}

	
	/**
	 * Returns true only when a new ad configuration was downloaded and applied. A version token
	 * read from the first reply that equals AdManager.remoteVersion stops the download; an empty
	 * token does not.
	 */
	public static boolean checkAdsUpdate(final Context context, final SharedPreferences prefs) {
		if(!NetworkUtil.isConnected(context)) {
			return false;
		}
		

		String checkUrl = buildCloudUrl(0,"");

		String result = WebClient.loadWebString(checkUrl, true, "ISO8859-1");
		AppLog.verbose("","start ad version check");
		if(result == null)
			return false;

		int p = result.indexOf("");
		if( p < 0) 
			return false;
		
		// Skips six characters past the found position, lower-cases the rest and cuts at the first
		// colon. substring(0,p-1) also drops the character before the colon, so "abc :x" becomes
		// "abc".
		String version = result.substring(p + 6).trim().toLowerCase(); 
		p = version.indexOf(":");
		if(p > 0)
			version = version.substring(0,p-1);
		AppLog.verbose("","web ads version:" + version + ":");
		if(!CommonUtils.isNullOrEmpty(version)) {
			if(version.equalsIgnoreCase(AdManager.remoteVersion)){
				AppLog.verbose("","not downloading ads:" + version );
				return false;
			}
		}			
		
		
		String checkUrl2 = buildCloudUrl(0,"{u:root}ads.{u:type}");
		
		String result2 = WebClient.loadWebString(checkUrl2, true, "ISO8859-1");
		if(result2 == null)
			return false;
		
		// A reply without "::" is treated as invalid, and the stored ad ids are left untouched.
		if(!result2.contains("::"))
			return false;
		
		PreferenceStore.saveAdIds(context, prefs, result2);
		AdManager.updateConfig(context,PreferenceStore.getAdIds(context));
		// The pause after updateConfig means ads stay stopped for a non-Activity context; only an
		// Activity goes through refreshAdverts, which restarts them for users who are not
		// entitled.
		AdManager.onPause(context);
		if (context instanceof Activity) {
	        Activity activity = (Activity)context;
	        refreshAdverts(activity);
	    }		
    	AppLog.verbose("","updated ads:" + AdManager.remoteVersion + ":");
		
		return true;
	}

	public static void saveIapReceiptsAsync(final Context context) {
        new Thread(new Runnable(){ public void run() {
        	saveIapReceipts(context);
        }}).start();
	}

	public static void loadIapReceiptsAsync(final Context context, final Runnable runnable, final boolean setup) {
        new Thread(new Runnable(){ public void run() {
        	loadIapReceipts(context, runnable, setup);
        }}).start();
	}

	/**
	 * A null or empty key clears pref_advanced_key and pref_v, reloads settings and reports
	 * error_no_key. Otherwise the key is checked online, and only a reply that confirms it stores
	 * the key together with its SHA-1 hash. Every outcome shows a toast.
	 */
	public static boolean activateAdvancedKey(final Context context, final SharedPreferences prefs, String advancedKey) {
		if(advancedKey == null || advancedKey.length()==0) {
			SharedPreferences.Editor editor = prefs.edit();
	        editor.putString("pref_advanced_key", "");
	        editor.putString("pref_v", "");
			editor.commit();
	        PreferenceStore.loadSettings(prefs);
			UiHelper.showToast(context,ResourceText.getString(context, R.string.error_no_key));
			return false;
		}
		
		if(!NetworkUtil.isConnected(context)) {
			UiHelper.showToast(context,ResourceText.getString(context, R.string.error_no_connection));
			return false;
		}
		
		String checkUrl = buildCloudUrl(0,"{u:call}?action=key&k={u-key}");
		checkUrl = checkUrl.replace("{u-key}", advancedKey);
		
		String result = WebClient.loadWebString(checkUrl, true, "ISO8859-1");
		if(result == null || result.length() == 0) {
			UiHelper.showToast(context,ResourceText.getString(context, R.string.error_data));
			return false;
		}
		// Carriage returns and newlines become spaces so the single-line regex below can match
		// across a multi-line reply.
		result = result.replace('\r', ' ')
		.replace('\n',' ')
		.trim();
		// Hyphens in the key are wrapped as [-] before the key is placed in the regex. Key AB-12
		// matches a reply containing <key k='AB-12' r='true'></key>, with optional spaces and an
		// optional ">".
		if(!result.matches(".*?[<]key\\s*k[=][']{u-key}[']\\s*r[=][']true[']\\s*[>]?\\s*[<][/]key[>].*".replace("{u-key}", advancedKey.replace("-", "[-]"))))
		{
			UiHelper.showToast(context,ResourceText.getString(context, R.string.error_invalid_key));
			return false;
		}

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_advanced_key", advancedKey);
        editor.putString("pref_v", hashSha1(advancedKey));
		editor.commit();
        PreferenceStore.loadSettings(prefs);
		
		UiHelper.showToast(context,ResourceText.getString(context, R.string.msg_advanced_key_ok));
		return true;
	}

	/**
	 * Status 0 with the error text means failure, and status 1 with an empty message means
	 * success. qreq.complete() is called on the worker thread.
	 */
	public static void deleteCloudDataAsync(final ActionRequest qreq, final int id, final ActivityCallback callback) {
	    new Thread(new Runnable(){ public void run() {
	        String result = deleteCloudData(id, callback);
		        if(!result.isEmpty()) {
		        	qreq.status = 0;
		        	qreq.message = result;
		        }
		        else {
		        	qreq.status = 1;
		        	qreq.message = "";
		        }
		        qreq.complete();
	    }}).start();
    }

	/**
	 * Sends action regdx with {value} set to id combined with AppInfo.logThreshold. Returns "" on
	 * success, otherwise a short error text.
	 */
	public static String deleteCloudData(int id, ActivityCallback callback) {
	    SettingsBundle response = callCloudService("{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=CLOUD_KEY_PLACEHOLDER&c=CLOUD_CODE_PLACEHOLDER&date={date}&z={checksum}&action=regdx&id=0&va={value}"
	    	, new String[] { "{value}" }
	        , new String[] { (id + AppInfo.logThreshold) + "" } 
	        , callback, null);
	    
	    // Runs before the result is checked, so the counts are refreshed even when the delete
	    // failed.
	    fetchCloudCounts(callback); //after delete
	    if(!response.success) { return "Delete cloud data error"; }
	    
	    // A reply without a result count is reported as a connection failure even though the call
	    // itself succeeded.
	    if(response.resultCount.isEmpty()) { return "Connection failed"; }
		         
		return "";		 
	}

	/**
	 * Makes three requests in sequence (regut, regua, reguu) and stores the first [!] field of
	 * each into versionMessage, cachedAdIds and lastUserToken. A failure aborts the remaining
	 * requests but keeps the fields already updated. Without a shelfName, all three are cleared
	 * and nothing is sent.
	 */
	public static void fetchCloudDates(final ActivityCallback callback) {
		try {
			if(CommonUtils.isNullOrEmpty(PreferenceStore.shelfName)) {
				PreferenceStore.versionMessage = "";
				PreferenceStore.cachedAdIds = "";
				PreferenceStore.lastUserToken = "";
				return;
			}
			
			SettingsBundle response = callCloudService("{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=CLOUD_KEY_PLACEHOLDER&c=CLOUD_CODE_PLACEHOLDER&date={date}&z={checksum}&action=regut&id=0"
		    	, null
		        , null
		        , callback, null);

		    if(!response.success || response.lines.length == 0) { throw new Exception("Cloud last ts connection failed");}
		    String[] amountPart = CommonUtils.split(response.lines[0],"[!]");
			if(amountPart == null || amountPart.length == 0)
				PreferenceStore.versionMessage = "";
			else
				PreferenceStore.versionMessage = amountPart[0];
		    
            SettingsBundle response2 = callCloudService("{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=CLOUD_KEY_PLACEHOLDER&c=CLOUD_CODE_PLACEHOLDER&date={date}&z={checksum}&action=regua&id=0"
	            , null
	            , null
	            , callback, null);

            if(!response2.success || response2.lines.length == 0) { throw new Exception("Cloud last active ts connection failed");}
            String[] amountPart2 = CommonUtils.split(response2.lines[0],"[!]");
			if(amountPart2 == null || amountPart2.length == 0 || amountPart2[0].isEmpty())
				PreferenceStore.cachedAdIds = "";
			else
				PreferenceStore.cachedAdIds = amountPart2[0];
            
            SettingsBundle response3 = callCloudService("{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=CLOUD_KEY_PLACEHOLDER&c=CLOUD_CODE_PLACEHOLDER&date={date}&z={checksum}&action=reguu&id=0"
                , null
                , null
                , callback, null);

            if(!response3.success || response3.lines.length == 0) { throw new Exception("Cloud last image ts connection failed");}
            String[] amountPart3 = CommonUtils.split(response3.lines[0],"[!]");
			if(amountPart3 == null || amountPart3.length == 0 || amountPart3[0].isEmpty())
				PreferenceStore.lastUserToken = "";
			else
				PreferenceStore.lastUserToken = DateUtils.convertTimestamp(amountPart3[0]);
		} 
		catch (Exception err) {
			AppLog.error("cloud", "cloud dates failed:" + err.getMessage());
			err.printStackTrace();
		}			
	}
	
	/**
	 * Only recomputes PreferenceStore.maxListSize: 5000 for licensed users or 500 otherwise, plus
	 * BillingFacade.checkFeature(2). For example, an unlicensed user with a feature value of 100
	 * gets 600.
	 */
	public static void scheduleAdvertRefresh() {		
	    int limit = PreferenceStore.isLicensed() ? 5000 : 500;
	    int skusLimit = BillingFacade.checkFeature(2);
	    int maxLimit = limit + skusLimit;
	    PreferenceStore.maxListSize = maxLimit;
	}
	

	/**
	 * Never returns null. Caller macros are applied in order after the base expansion; a null
	 * macro or value is skipped, as is any macro with no value at its index. An upload is used
	 * when xferFile is given. An empty reply or one matching the error pattern yields
	 * success=false; otherwise the optional result count is stripped and the rest is split into
	 * lines.
	 */
	public static SettingsBundle callCloudService(String serviceUrlTemplate, String[] macros, String[] macroValues, ActivityCallback callback, StorageFile xferFile) {
	    SettingsBundle bundle = new SettingsBundle();
		
	    String checkUrl = buildCloudUrl(0, serviceUrlTemplate);        
        if(macros != null && macroValues != null) {
	        for(int i = 0; i < macros.length;i++) {
	            if(macros[i] != null && macroValues.length > i)
	            	if (macroValues[i] != null)
	            		checkUrl = checkUrl.replace(macros[i], macroValues[i]);			        
    	    }
        }

		// checksum: random start character plus character sums of the combined url values, written as three base-61 digits
		final String i2="",i3="",i4="",i5="",i6="",i7="",i8="",i9="";
	    // Picks a start index from 0 to 60 for the leading checksum character.
	    int ci = new Random().nextInt(61);
	   
	    String x = "".substring(ci, ci+1);
	    int checksum = (int)x.charAt(0);
	    
	    String[] ua = new String[] { "", i2, i3, i4, i5, i6, i7, i8, i9 };
	    // Adds the code of every character of the fully expanded URL, which already holds date,
	    // rnd and the macro values, onto the start character's code. The {checksum} placeholder
	    // itself is still literal here.
	    for(int i = 0; i < 9; i++) {
	        String v = checkUrl + ua[i];
	        for(int j = 0; j < v.length(); j++)
	            checksum += (int)v.charAt(j);
		}
	    
	    // Writes three base-61 digits, lowest first, from the alphabet A-Z, a-z, 1-9. A sum of
	    // 5000 gives 59 ('8'), then 81 gives 20 ('U'), then 1 gives 'B', so "8UB" follows the
	    // start character. Anything from 61^3 upward is dropped.
	    int offset = checksum % 61;
	    x += "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz123456789".substring(offset, offset+1);
	    checksum = (checksum - offset) / 61;
	    offset = checksum % 61;
	    x += "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz123456789".substring(offset, offset+1);
	    checksum = (checksum - offset) / 61;
	    offset = checksum % 61;
	    x += "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz123456789".substring(offset, offset+1);
	    
        checkUrl = checkUrl.replace("{checksum}", WebClient.urlEncode(x));		        
	    AppLog.verbose("Cloud","call " + (callback == null ? "" : "") + (xferFile == null ? "" : " file") + " *" + checkUrl.length());
	    String result = null;
	    if(xferFile != null) {
	    	result = WebClient.uploadFile(checkUrl,"ISO8859-1", null, "image", xferFile, null);
		} else {  
			result = sendCloudRequest(checkUrl, callback);
		}

		if(CommonUtils.isNullOrEmpty(result)) {
	        bundle.errorMessage = "";
	        bundle.lines = null;
	        bundle.success = false;
	        AppLog.verbose("cloud","empty response");
	        return bundle;
	    }		    
	    
	    Matcher m = UrlConstants.errorMessagePattern.matcher(result);
	    if(m.find()) {
	        // Uses the last capture group of the error pattern as the message.
	        bundle.errorMessage = m.group(m.groupCount());
	        bundle.lines = null;
	        bundle.success = false;
	        AppLog.verbose("cloud", "error response: " + bundle.errorMessage);
	        return bundle;
	    }
	    
	    m = UrlConstants.resultCountPattern.matcher(result);
	    if(m.find()) {
	        // Text up to the end of the count match is removed so it does not show up as data
	        // lines.
	        bundle.resultCount = m.group(m.groupCount()); //optional result
	        result = result.substring(m.end());
	    }		    
	    
	    String del = "";
	    // Pattern.quote makes the delimiter literal, and the limit of -1 keeps trailing empty
	    // entries.
	    bundle.lines = result.split(Pattern.quote(del), -1);
	    AppLog.verbose("cloud","cloud response *" + bundle.lines.length);		    
	    bundle.success = true;

        return bundle;
	}

	/**
	 * URLs of 8000 characters or more start with POST, shorter ones with GET. Each of the two
	 * attempts switches method, then the callback's WebView fetch is tried and its body text
	 * extracted. Returns "" when both attempts fail and there is no callback.
	 */
	private static String sendCloudRequest(String checkUrl, final ActivityCallback callback) {
		String result;

		boolean usePost = false;

		if (checkUrl.length() >= 8000)
			usePost = true;

		result = "";
		for (int i=0; i < 2; i++) {
			if (usePost) {
				AppLog.verbose("Cloud", "call using post #" + ((i == 0) ? "first" : "second") + ", length=" + checkUrl.length() + "");
				result = WebClient.uploadFile(checkUrl,"ISO8859-1", null, null, null, null);
			}
			else {
				result = WebClient.loadWebString(checkUrl, true, "ISO8859-1");
			}

			if (!CommonUtils.isNullOrEmpty(result))
				return result;
            usePost = !usePost; //try other method
        }

		if (callback != null) {
			AppLog.verbose("Cloud", "query/post failed, call via webview");
			result = callback.fetchViaWebView(checkUrl, true, "ISO8859-1");
			result = WebClient.extractBodyText(result);
		}

		return result;
	}

	/**
	 * code is only checked for presence in the reply and is not sent. Returns null for an empty
	 * reply or when the code is absent, otherwise the unescaped reply.
	 */
	public static String fetchTransactionStatus(String code) {
		String checkUrl = buildCloudUrl(0, "{u:call}?action=transtatus&a={app}");
		String result = WebClient.loadWebString(checkUrl, false, "ISO8859-1");
		if(result == null || result.length() == 0) {
			return null;
		}
		if(!result.contains(code))
			return null;
		
        return unescapeText(result);
	}

	public static String fetchTransactionPayload(String code, String acknowledge) {
		// The code is lower-cased into {code}. The reply must contain acknowledge before it is
		// trimmed and unescaped.
		String checkUrl = buildCloudUrl(0, "{u:call}?action=tranload&g={code}&a={app}&f=t").replace("{code}", code.toLowerCase());
		String result = WebClient.loadWebString(checkUrl, false, "ISO8859-1");
		if(result == null || result.length() == 0) { 
			return null;
		}
		if(!result.contains(acknowledge))
			return null;
		
        return unescapeText(result.trim());
	}

	/**
	 * Order matters: {u:call} expands into text containing {u:control} and {u:type}, so it must be
	 * replaced before those two. urlIndex selects the same position in each UrlConstants array.
	 * Placeholders missing from the template are left unchanged.
	 */
	public static String buildCloudUrl(int urlIndex, String serviceUrlTemplate) {
		String p = serviceUrlTemplate;
		p = p.replace("{u:call}", "{u:control}shelfremotecall.{u:type}");
		p = p.replace("{u:help}", UrlConstants.rootUrlTemplates[urlIndex]);
		p = p.replace("{u:control}", UrlConstants.controlPanelUrls[urlIndex]);
		p = p.replace("{u:folder}", PreferenceStore.onlineHelpFolder);
		p = p.replace("{u:root}", UrlConstants.siteBaseUrls[urlIndex]);
		p = p.replace("{u:connect}", UrlConstants.connectBaseUrls[urlIndex]);
		p = p.replace("{u:type}",UrlConstants.phpExtensions[urlIndex]);
		String versionCode = "" + AppInfo.appVersionCode; 		
		while(versionCode.length() < 4)
			versionCode = "" + versionCode;
		// In debug mode, _TEST is appended to the service script name.
		p = p.replace("{testpoint}", AppInfo.debugMode ? "_TEST" : "");
		p = p.replace("{shelf}", "" + PreferenceStore.shelfType);
		// {shelf} and {app} both receive the numeric shelfType, while {appD} gets it combined with
		// AppInfo.logThreshold.
		p = p.replace("{app}", "" + PreferenceStore.shelfType);
		
		p = p.replace("{appD}", "" + (PreferenceStore.shelfType+AppInfo.logThreshold));
		p = p.replace("{key}", PreferenceStore.advancedKey);
		p = p.replace("{instance}", PreferenceStore.instanceId);
		p = p.replace("{cloud}", PreferenceStore.shelfName);
		// A fresh random long is drawn on every call.
		p = p.replace("{rnd}", "" + random.nextLong());
		p = p.replace("", versionCode);
		// The current time is URL-encoded because the formatted date may contain spaces or colons.
		p = p.replace("{date}", WebClient.urlEncode(DateUtils.DATE_TIME_FORMAT.format(new Date())));
		return p;
	}

	private static int advertChance = 50; //1 in 50 chance or 2%
	private static int advertDelaySeconds = 5 * 60; //wait at least 5 min
	/**
	 * 0 means the prompt timer is not armed yet, -1 means the prompt has been decided and never
	 * comes again, and any other value is the epoch time in milliseconds after which draws may
	 * start.
	 */
	private static long nextAdvertTime = 0;

	public static void refreshAdverts(Activity activity) {
		AdManager.updateConfig(activity, PreferenceStore.getAdIds(activity));
		// Entitled users get ads paused; everyone else gets AdManager.onCreate after the ids are
		// reapplied.
		if(PreferenceStore.isEntitled()) { //ad-free user
			AdManager.onPause(activity);
		}
		else {
			AdManager.onCreate(activity);
		}
	}

	/**
	 * Ad views are shown only when the user is not entitled and ads are not paused. The adverts
	 * container, the prompt text and each child of advert_holder follow that flag. With hideAds,
	 * or when ads are excluded, it stops after setting visibility. Otherwise it requests a banner
	 * and then shows either the no-ads prompt or, only when retry is set, an interstitial. Any
	 * exception is discarded.
	 */
	public static void updateAdverts(final Activity activity, boolean hideAds, boolean retry, Runnable afterDismiss) {
		try {
			boolean isProUser = PreferenceStore.isEntitled();
			if(isProUser && !AdManager.adsPaused)
				AdManager.onPause(activity);

			boolean includeAds = !isProUser && !AdManager.adsPaused;
			AppLog.verbose("home","update advert state: " + includeAds + " " + !hideAds);
			View adsContainer = activity.findViewById(R.id.adverts);
			if(adsContainer != null)
				adsContainer.setVisibility(includeAds ? View.VISIBLE : View.GONE);		

			String text = ResourceText.getString(activity, R.string.msg_advert_prompt);
			View advertPrompt = activity.findViewById(R.id.advert_prompt);
			if(advertPrompt != null) {
				((TextView)advertPrompt).setText(text);
				advertPrompt.setVisibility(includeAds ? View.VISIBLE : View.GONE);		
			}
			
			ViewGroup viewContainer = (ViewGroup)activity.findViewById(R.id.advert_holder);
			if(viewContainer != null) {
				int count = viewContainer.getChildCount();
				for(int i = 0; i < count; i++) {
					viewContainer.getChildAt(i).setVisibility(includeAds?View.VISIBLE:View.GONE);
				}
			}
				
			if(!includeAds || hideAds)
				return;

			AdManager.requestAd(activity, viewContainer);				

			if (!maybeShowAdPrompt(activity, afterDismiss)) { //either prompt or load interstitial but not both
	            if (retry)
	                AdManager.maybeShowInterstitial(activity,retry);				
			}
		}
		catch(Exception err) {
		}
	}

	/**
	 * Returns true only when the dialog is shown. The first call that passes every gate only arms
	 * the timer advertDelaySeconds ahead. Later calls past that time each have a
	 * one-in-advertChance draw. Yes runs afterDismiss, the neutral button stores the opt-out, and
	 * No just dismisses.
	 */
	private static boolean maybeShowAdPrompt(final Activity activity, final Runnable afterDismiss ) {
		if(nextAdvertTime == -1) //no more
			return false;

		if(activity==null || afterDismiss==null)
			return false;

		if(PreferenceStore.isLicensed())
			return false;
		
		if(!BillingFacade.isActive()) //no iap
			return false;

		if(!BillingFacade.isPurchased("ADVERTS"))
			return false;
			
		if(BillingFacade.hasSku("ADVERTS")) //ads-free purchase
			return false;
		
		if(BillingFacade.hasSku("PROMODE")) //pro purchase
			return false;
		
		Calendar now = Calendar.getInstance();
		if(nextAdvertTime == 0) { //calc after first time
			now.add(Calendar.SECOND, advertDelaySeconds);
			nextAdvertTime = now.getTimeInMillis();
			return false;
		}
		
		if(now.getTimeInMillis() < nextAdvertTime)
			return false;
		
		int i = new Random().nextInt(advertChance);
		if(i != 0)
			return false;
		
		// Set before the opt-out check, so an opted-out user also stops further draws for this
		// process.
		nextAdvertTime = -1; //never again
		
		if(PreferenceStore.getIntPref(activity,"pref_not_ask_adverts_iap") == 1)
			return false;

		DialogInterface.OnClickListener negativeCancelListener = new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	            dialog.dismiss();
	        }
	    };
	    
		DialogInterface.OnClickListener negativeNoThanksListener = new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	            dialog.dismiss();
	            PreferenceStore.putIntPref(activity,"pref_not_ask_adverts_iap",1); //don't ask again
	        }
	    };

	    DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	            dialog.dismiss();
	            afterDismiss.run();
	        }
	    };

	    String title = ResourceText.getString(activity, R.string.dlg_prompt_noads);
		String text = ResourceText.getString(activity, R.string.dlg_prompt_noads_msg);
		String positiveButton = ResourceText.getString(activity,R.string.yes);
		String neutralButton = ResourceText.getString(activity,R.string.dlg_prompt_not_ask);
		String negativeButton = ResourceText.getString(activity,R.string.no);

		UiHelper.showAlertDialog(activity,title,text,0,positiveButton,neutralButton,negativeButton, positiveButtonListener,negativeNoThanksListener,negativeCancelListener);

		return true;
	}

    /**
     * Queues an AppActionService job with action "alarm". If queueing throws, the error is logged
     * and checkAlarmActions runs directly on the calling thread instead.
     */
    public static void scheduleAlarm(Context context, boolean reset) {
		try {
            Intent alarmIntent = new Intent(context, AppActionService.class);
            alarmIntent.putExtra("action","alarm");
            AppActionService.enqueueWork(context, alarmIntent);

        } catch (Exception err) {
			AppLog.error("Alarm", ResourceText.getString(context, R.string.error_no_launch) + ": " + err.getMessage());
			AppActionService.checkAlarmActions(context);
			return;
        }
    }

}
