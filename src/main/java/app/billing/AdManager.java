/*
 * Picks which ad network adapters serve banners and interstitials, driven by a remote
 * configuration string. updateConfig turns "::"-separated rules into an ordered activeProviders
 * list. The same rules also set place ids, interstitial pacing and message texts. Banner requests
 * walk activeProviders from mainState.requestCount until one adapter yields a bannerView.
 * Interstitials do the same with interState, gated first by an activity count and then by a time
 * delay. All state is static, shared by every caller, and onPause/onCreate switch adsEnabled off
 * and back on across a pause.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

public class AdManager {

    /**
     * Shared by formatDate; it uses the default locale and time zone.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Returns an empty string both for null and for the epoch (getTime 0), so an unset date shows
     * as blank text.
     */
    public static String formatDate(Date date){
        String ts = "";
        if(date == null)return ts;
        if(date.getTime() == 0)return ts;
        ts = dateFormat.format(date);
        return ts;
    }

    // Providers are created statically; nothing to do here.
    public static void init(){
    }

    /**
     * Set from a "V:V:" rule, lowercased.
     */
    public static String remoteVersion = "";
    /**
     * When false, AdMob requests carry npa=1 and the Amazon preference aps_gdpr_pub_pref_li is
     * written as "0".
     */
    public static boolean gdprConsent = false;
    public static String debugInfo = "";

    public static boolean testMode = false;
    /**
     * Lets a rule whose target list names "unity" match whatever the current network tag is.
     */
    public static boolean unityEnabled = false;
    /**
     * Gates only the Log.d output; logBuffer appends are independent of it.
     */
    public static boolean loggingEnabled = false;


    /**
     * Clears the initialised flag on all adapters in providers, not just the active ones.
     */
    public static void resetState(Context context){
        log("reset initialised state");
        if(providers == null){
            setupProviders(context);
        }
        for(int i = 0;i < providers.length;i++){
            providers[i].resetInitialised();
        }
    }

    /**
     * Fixed pool of adapters. addProvider finds entries by networkTag and takes the first match,
     * so tags must stay unique; the serving order comes from activeProviders, not from this array.
     */
    private static BaseAdAdapter[] providers = {
            new AdMobAdProvider(), new AmazonAdProvider(), new StartAppAdapter(),new InMobiAdapter(),new NullAdAdapter()
    };

    /**
     * Ordered by config rules; each AdState.requestCount is an index into it, so clearing or
     * shuffling this list changes which adapter is tried next.
     */
    private static List<BaseAdAdapter> activeProviders = new ArrayList<>();

    /**
     * Called from most entry points so the identity and both states are rebound to the caller's
     * context before any work.
     */
    private static void setupProviders(Context context){
        AdIdentity.resetIdentity(context);
        mainState.resetContext(context);
        interState.resetContext(context);
    }

    /**
     * Tries the adapter at interState.requestCount. Past the end, the state is reset with true and
     * onDestroy asks each initialised active adapter to prepare a new interstitial, then false is
     * returned. A failed show goes to moveToNextInterProvider, which bumps the index and calls
     * back here until one adapter shows or the list runs out.
     */
    static boolean showInterstitial(Activity target){
        interState.resetState(false);
        boolean withDelay = false;
        if(interState.requestCount >= activeProviders.size()){
            interState.resetState(true);
            onDestroy(target);
            return false;
        } else {
            BaseAdAdapter nextAdapter = activeProviders.get(interState.requestCount);
            AdManager.log("attempt inter provider: " + nextAdapter.networkTag + "/" + interState.requestCount);
            if(!nextAdapter.showInterstitial(target)){
                withDelay = true;
            } else {
                interState.currentAd = nextAdapter;
                AdManager.log("used inter provider: " + nextAdapter.networkTag + "/" + interState.requestCount);
                return true;
            }
        }
        return moveToNextInterProvider(target,withDelay);
    }

    /**
     * Restores the enabled flag that onPause saved, then resets and initialises every adapter in
     * providers.
     */
    public static void onCreate(Activity activity){
        if(adsPaused){
            adsEnabled = enabledBeforePause;
        }
        adsPaused = false;
        resetState(activity);
        setup(activity);
        for(int i = 0;i < providers.length;i++){
            providers[i].initialise(activity);
        }
    }

    /**
     * Only adapters that finished initialising are asked to prepare an interstitial; the rest are
     * skipped.
     */
    public static void onDestroy(Activity activity){
        for(int i = 0;i < activeProviders.size();i++) {
            if(!activeProviders.get(i).initialised)continue;
                activeProviders.get(i).prepareInterstitial(activity);

        }

    }

    /**
     * adsEnabled is saved only on the first of repeated pauses, so a second pause does not
     * overwrite the saved value with false. Adapters get null when the context is not an Activity.
     */
    public static void onPause(Context context){
        if(!adsPaused){
            enabledBeforePause = adsEnabled;
        }
        adsEnabled = false;
        adsPaused = true;
        setup(context);
        for(int i = 0;i < providers.length;i++){
            providers[i].onDestroy(context instanceof Activity ? (Activity) context : null);
        }
    }

    public static void setup(Context context){
        setupProviders(context);
        log("ads setup");
    }

    /**
     * mainState tracks banner rotation and interState tracks interstitial rotation; each holds its
     * own index into activeProviders.
     */
    static AdState mainState = new AdState();
    static AdState interState = new AdState();
    /**
     * Zero means the first interstitial time has not been scheduled yet.
     */
    private static long interNextTime = 0;
    private static long interActivityCount = 0;
    private static String lastActivityName = "";

    public static boolean adsEnabled = true;
    public static boolean adsPaused = false;
    private static boolean enabledBeforePause = true;

    /**
     * Seconds between shown interstitials, activity opens needed before any attempt, and seconds
     * before the first one. Rules ISEC, IACT and IDEL override them with positive integers.
     */
    public static int interDelaySeconds = 5 * 60;
    public static long interActivityThreshold = 20;
    public static int interInitialDelay = 5 * 60;

    /**
     * Filled by WAG, MSG and NEW rules; updateConfig clears msgText and newText before parsing.
     */
    public static String wagText = "";
    public static String msgText = "";
    public static String newText = "";


    /**
     * Mutually recursive with loadMainProvider: each failed adapter bumps the index and retries
     * with the next one.
     */
    static boolean moveToNextProvider(Activity activity,ViewGroup container){
        mainState.requestCount += 1;
        log("moving to next provider >> " + mainState.requestCount + " / " + activeProviders.size());
        return loadMainProvider(activity,container);
    }

    /**
     * Returns the selected adapter's banner view, or null when mainState holds no current adapter.
     */
    public static View requestAd(Activity activity,ViewGroup container){
        log("incoming request for ad");
        setupProviders(activity);
        log("created: " + loadMainProvider(activity,container));
        if(mainState.currentAd == null){
            return null;
        }
        return mainState.currentAd.bannerView;
    }

    /**
     * Only calls with intent true can show anything. With the defaults (threshold 20, initial
     * delay 300 s), the 21st call only schedules interNextTime to now plus 300000 ms and returns
     * false. Later calls show once that time has passed. After a show the counter drops to -1, so
     * 22 more calls plus interDelaySeconds must pass before the next attempt.
     */
    public static boolean maybeShowInterstitial(Activity activity,boolean intent){
        if(!adsEnabled || adsPaused){
            // While disabled or paused, an interState that holds an ad is only rebound to the new
            // activity.
            if(interState.currentAd != null){
                interState.resetContext(activity);
            }
            return false;
        }
        if(intent){
            String acn = activity.getClass().getName();
            if(acn.equalsIgnoreCase(lastActivityName)){
            }
            lastActivityName = acn;
            interActivityCount += 1;
            log("inter activity count " + interActivityCount + "/" + interActivityThreshold);
            if(interActivityCount<= interActivityThreshold){
                return false;
            }
            Calendar cal = Calendar.getInstance();
            long ts = cal.getTimeInMillis();
            log("inter activity ts " + ts + "/" + interNextTime);
            // The first eligible call just schedules the first show time and never shows.
            if(interNextTime == 0){
                interNextTime = ts + (1000 * interInitialDelay);
                return false;
            } else {
                if(ts>=interNextTime) {
                    log("incoming request for inter");
                    setupProviders(activity);
                    boolean r = showInterstitial(activity);
                    log("interstitial shown " + r + "," + (interState.currentAd != null));
                    // Without a current adapter the result is forced false, so the pacing counters
                    // are not reset.
                    if(interState.currentAd == null){
                        r = false;
                    }
                    if(r){
                        interActivityCount = -1;
                        interNextTime = ts + (1000 * interDelaySeconds);
                    }
                    return r;
                }
            }
        }
        return false;
    }

    /**
     * With delay false nothing is retried and false is returned.
     */
    static boolean moveToNextInterProvider(Activity activity,boolean delay){
        interState.requestCount += 1;
        log("moving to next inter provider >> " + interState.requestCount + " / " + activeProviders.size());
        if(delay){
            return showInterstitial(activity);
        }
        return false;
    }

    /**
     * Toggles only the child with id ViewIds.advert_prompt; a missing container or child is a
     * no-op.
     */
    public static void setPromptVisible(ViewGroup container,boolean visible){
        if(container == null)return;
        View promptView = container.findViewById(ViewIds.advert_prompt);
        if(promptView == null)return;
        promptView.setVisibility(visible?View.VISIBLE:View.GONE);
    }

    /**
     * The cache load and setup run even for a null or empty config; only a non-empty one clears
     * activeProviders and the texts. Each rule is a four-character condition plus data. For
     * example, "D:D:AM##abc##x,y" gives the AM adapter banner id "abc" and activates it when the
     * identity is x or y. Adapters enter activeProviders in rule order.
     */
    public static void updateConfig(Context ctx,String config){
        CacheLoader.loadCache(ctx);
        setup(ctx);
        if(config == null)return;
        if(config.length() == 0)return;
        activeProviders.clear();
        mainState.resetContext(ctx);
        mainState.resetState(true);
        msgText = "";
        newText = "";

        String netTag = AdIdentity.getIdentity(ctx,true);
        String[] rules = config.split(Pattern.quote("::"));
        for(int i = 0;i < rules.length;i++){
            String rule = rules[i];
            // A rule needs at least one data character after its four-character prefix.
            if(rule.length()<5)continue;
            String condition = rule.substring(0,4);
            String data = rule.substring(4).trim();
            if(data.length()<=0)continue;

            // The condition prefixes are distinct, so each rule matches at most one branch even
            // though these are separate ifs.
            if(condition.equalsIgnoreCase("V:V:")){
                remoteVersion = data.toLowerCase();
            }
            if(condition.equalsIgnoreCase("D:D:")){
                applyProviderRule(data,netTag,false);
            }
            if(condition.equalsIgnoreCase("D:A:")){
                applyProviderRule(data,netTag,true);
            }
            if(condition.equalsIgnoreCase("I:S:")){
                CacheLoader.addCacheEntry(data,netTag);
            }
            if(condition.equalsIgnoreCase("D:I:")){
                applyRule(data,netTag);
            }
        }
        // Lets already initialised active adapters resume with their new ids.
        refreshProviders();
        CacheLoader.saveCache(ctx);
        AdManager.log("ads Updated");
    }

    /**
     * Clears banners from all active adapters and empties the container except for the prompt
     * view. It then asks the adapter at mainState.requestCount for a banner. A null bannerView
     * after loadBanner counts as failure and moves on to the next adapter.
     */
    static boolean loadMainProvider(Activity activity,ViewGroup container){
        for(int i = 0;i < activeProviders.size();i++){
            activeProviders.get(i).removeBanner();
        }
        if(container==null){
            AdManager.log("holder is null, not able to move to next ad");
            return false;
        }
        // Iterates backwards so removing a child does not shift the indexes still to be visited.
        for(int i = container.getChildCount() - 1;i >= 0;i--){
            View child = container.getChildAt(i);
            if(child.getId() == ViewIds.advert_prompt)continue;
            container.removeView(child);
        }
        setPromptVisible(container,true);
        mainState.resetState(false);
        boolean withDelay = false;
        if(mainState.requestCount >= activeProviders.size()){
            mainState.resetState(true);
            return false;
        } else {
            BaseAdAdapter nextAdapter = activeProviders.get(mainState.requestCount);
            AdManager.log("attempt provider: " + nextAdapter.networkTag + "/" + mainState.requestCount);
            nextAdapter.loadBanner(activity,container);
            if(nextAdapter.bannerView == null){
                withDelay = true;
            } else {
                mainState.currentAd = nextAdapter;
                AdManager.log("selected provider: " + nextAdapter.networkTag + "/" + mainState.requestCount);
                return true;
            }
        }
        return moveToNextProvider(activity,container);
    }


    /**
     * Format is "key##value##targets"; for example "ISEC##600##*" sets interDelaySeconds to 600
     * for every network.
     */
    private static boolean applyRule(String rule,String network){
        String[] parts = rule.split("##");
        if(parts.length<3)return false;
        if(parts[0].length()<=0)return false;
        if(parts[1].length()<=0)return false;
        if(parts[2].length()<=0)return false;
        return applyRuleValue(parts[2],parts[1],parts[0],network);
    }

    /**
     * The target list and network are both wrapped in commas, so "am" matches ",am," but not
     * ",amx,". A "*" anywhere matches every network. The flag is true for values starting with "T"
     * or equal to "1", or for G/A/N when AdIdentity.audience is 2/1/0. Only INT uses this flag;
     * the numeric keys parse the raw value and ignore unparsable or non-positive input.
     */
    private static boolean applyRuleValue(String rule,String value,String keyName,String network){
        String target = "," + rule.toLowerCase() + ",";
        String currentNet = "," + network + ",";
        currentNet = currentNet.toLowerCase();
        if(!target.contains("*") && !target.contains(currentNet) && !(target.contains(",unity,") && unityEnabled))return false;
        String preVal = value.toUpperCase();
        boolean addTag = false;
        if(preVal.startsWith("T"))addTag = true;
        if(preVal.equals("1"))addTag = true;
        if(preVal.startsWith("G") && AdIdentity.audience == 2)addTag = true;
        if(preVal.startsWith("A") && AdIdentity.audience == 1)addTag = true;
        if(preVal.startsWith("N") && AdIdentity.audience == 0)addTag = true;

        if(keyName.equalsIgnoreCase("INT")){
            adsEnabled = addTag;
            enabledBeforePause = addTag;
        }
        if(keyName.equalsIgnoreCase("ISEC")) {
            try {
                int v = Integer.parseInt(value);
                if(v>0){
                    interDelaySeconds = v;
                }
            } catch (Exception ignored){}
        }
        if(keyName.equalsIgnoreCase("IACT")) {
            try {
                int v = Integer.parseInt(value);
                if(v>0){
                    interActivityThreshold = v;
                }
            } catch (Exception ignored){}
        }
        if(keyName.equalsIgnoreCase("IDEL")) {
            try {
                int v = Integer.parseInt(value);
                if(v>0){
                    interInitialDelay = v;
                }
            } catch (Exception ignored){}
        }
        if(keyName.equalsIgnoreCase("EDEL")) {
            try {
                int v = Integer.parseInt(value);
            } catch (Exception ignored){}
        }
        if(keyName.equalsIgnoreCase("WAG")){
            wagText = value;
        }
        // "prefix!text" applies the text only when the prefix passes the same flag test, and an
        // empty prefix always passes. For example, "N!hello" sets msgText to "hello" only when
        // audience is 0. Without "!" the whole value is used.
        if(keyName.equalsIgnoreCase("MSG")){
            int scmp = value.indexOf("!");
            if(scmp<0){
                msgText = value;
            } else {
                String preFix = value.substring(0,scmp).toUpperCase();
                addTag = false;
                if(preFix.startsWith("T"))addTag = true;
                if(preFix.equals("1"))addTag = true;
                if(preFix.isEmpty())addTag = true;
                if(preFix.startsWith("G") && AdIdentity.audience == 2)addTag = true;
                if(preFix.startsWith("A") && AdIdentity.audience == 1)addTag = true;
                if(preFix.startsWith("N") && AdIdentity.audience == 0)addTag = true;
                if(addTag){
                    msgText = value.substring(scmp+1);
                }
            }
        }
        // newText is first set to the prefix and replaced by the text only when the prefix passes.
        // So "G!x" with audience 1 leaves newText as "G".
        if(keyName.equalsIgnoreCase("NEW")){
            int scmp = value.indexOf("!");
            if(scmp<0){
                newText = value;
            } else {
                newText = value.substring(0,scmp);
                String preFix = value.substring(0,scmp).toUpperCase();
                addTag = false;
                if(preFix.startsWith("T"))addTag = true;
                if(preFix.equals("1"))addTag = true;
                if(preFix.isEmpty())addTag = true;
                if(preFix.startsWith("G") && AdIdentity.audience == 2)addTag = true;
                if(preFix.startsWith("A") && AdIdentity.audience == 1)addTag = true;
                if(preFix.startsWith("N") && AdIdentity.audience == 0)addTag = true;
                if(addTag){
                    newText = value.substring(scmp+1);
                }
            }
        }


        return true;
    }

    private static void refreshProviders() {
        for(int i = 0;i < activeProviders.size();i++){
            if(activeProviders.get(i).initialised){
                activeProviders.get(i).onResume();
            }
        }
    }

    /**
     * The rule is "low-high" (1-based, inclusive) or "n" for 1..n, with both ends clamped to the
     * list size; anything but 0 < low < high fails. Example "2-4" with five providers: indexes 3,
     * 2 and 1 are pulled out, then each randomly chosen one is inserted at index 1. That shuffles
     * positions 2 to 4 and leaves the others in place. Parse errors are caught and return false.
     */
    private static boolean randomizeOrder(String rule){
        try {
            int refLow = 0;
            int refHigh = 0;
            int scmp = rule.indexOf("-");
            if (scmp > 0) {
                refLow = Integer.parseInt(rule.substring(0, scmp));
                refHigh = Integer.parseInt(rule.substring(scmp + 1));
            } else {
                refHigh = Integer.parseInt(rule);
                refLow = 1;
            }
            if (refLow > activeProviders.size()) refLow = activeProviders.size();
            if (refHigh > activeProviders.size()) refHigh = activeProviders.size();

            if (refHigh <= 0 || refLow <= 0 || refHigh <= refLow) {
                return false;
            }
            int indx = refHigh;
            log("Randomize removing  " + refLow + " to " + refHigh);
            List<BaseAdAdapter> rolling = new ArrayList<>();
            for (int i = indx; i >= refLow; i--) {
                log("Randomize removing @ " + (i-1));
                BaseAdAdapter image = activeProviders.remove(i-1);
                rolling.add(image);
            }
            Random rnd = new Random();
            int startPos = refLow - 1;
            int ect = rolling.size();
            while (ect > 0) {
                int indx2 = rnd.nextInt(ect);
                BaseAdAdapter prov = rolling.remove(indx2);
                activeProviders.add(startPos, prov);
                log("randomized moved " + prov.networkTag + " to " + refHigh);
                refHigh -= 1;
                ect -= 1;
            }
            for (int i = 0; i < activeProviders.size(); i++) {
                log("randomize # " + i + " - " + activeProviders.get(i).networkTag);
            }
        } catch (Exception ee){
            log("randomize failed: " + ee.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Format is "tag##id##targets"; the tag "RND" makes the id a range for randomizeOrder instead.
     */
    private static boolean applyProviderRule(String rule,String network,boolean interstitial){
        String[] parts = rule.split("##");
        if(parts.length<3)return false;
        if(parts[0].length()<=0)return false;
        if(parts[1].length()<=0)return false;
        if(parts[2].length()<=0)return false;
        return addProvider(parts[2],parts[1],parts[0],network,interstitial);
    }

    /**
     * Unlike applyRuleValue there is no "*" wildcard here: the network must be listed, or "unity"
     * with unityEnabled. An adapter already in the list only gets its id updated and keeps its
     * position, so a D:A: rule after a D:D: rule for the same tag does not add it twice.
     */
    private static boolean addProvider(String rule,String replacement,String networkTag,String network,boolean interstitial){
        if(providers == null)return false;
        String target = "," + rule.toLowerCase() + ",";
        String currentNet = "," + network + ",";
        currentNet = currentNet.toLowerCase();
        if(!target.contains(currentNet) && !(target.contains(",unity,") && unityEnabled))return false;
        if(networkTag.equalsIgnoreCase("RND")){
            return randomizeOrder(replacement);
        }
        BaseAdAdapter provider = null;
        for(int i = 0;i < providers.length;i++){
            if(networkTag.equalsIgnoreCase(providers[i].networkTag)){
                provider = providers[i];
                break;
            }
        }
        if(provider == null){
            return false;
        }
        if(interstitial){
            provider.interstitialId = replacement;
        } else {
            provider.bannerId = replacement;
        }
        boolean skip = false;
        if(activeProviders.contains(provider)){
            skip = true;
        }
        if(!skip){
            activeProviders.add(provider);
            log("added provider " + provider.networkTag + " at " + activeProviders.size());
        } else {
            log("updated provider " + provider.networkTag + " " + (interstitial?"inter":"main") + " " + replacement);
        }

        return true;
    }

    /**
     * Lines are appended with an "Ads - " prefix only while this is non-null.
     */
    private static StringBuilder logBuffer = null;

    public static void log(String data){
        if(AdManager.loggingEnabled) {
            Log.d("ads", data);
        }
        if(logBuffer != null) {
            logBuffer.append("Ads - " + data + "\n");
        }
    }

    /**
     * The float result of the dp conversion is truncated toward zero by the cast.
     */
    public static int dpToPx(Context ctx,int n){
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, n, ctx.getResources().getDisplayMetrics());
    }

}
