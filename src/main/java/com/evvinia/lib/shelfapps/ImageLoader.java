/*
 * Shows row images in ImageViews and tracks each view's request state in its tag: ">id" means
 * requested, "<id" means shown, and a bare id means nothing is requested. loadImage and
 * loadImageFromTag mark the view, show a placeholder and hand the request to the shared
 * com.evvinia.lib.utility.ImageLoader. The result comes back as an ActionRequest inside a Message
 * sent to a handler. deliverResult puts a returned drawable on the view only if the view's tag
 * still names the request's id. resolveTag compares image file timestamps so that a changed file
 * is fetched again.
 */
package com.evvinia.lib.shelfapps;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import app.drawer.ThemeManager;
import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.FileHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ImageLoader {
    /**
     * Held weakly so the loader does not keep a handler alive; when it is cleared, requests fall
     * back to ShelfBaseActivity.activeHandler.
     */
    private WeakReference<Handler> handlerRef = null;
    /**
     * viewType 2 makes applyDrawable reveal the sibling title view when an image is hidden.
     */
    private int viewType = 0;
    public boolean centerCrop = false;
    public boolean showPlaceholder = true;
    public boolean alwaysLoad = false;
    public boolean forceLoad;
    public boolean useTempFiles = false;
    public int minWidth = 0;
    public int minHeight = 0;
    public boolean ordered = false;

    private boolean debugLog = false;
    /**
     * Last seen modification time per image file name, used by resolveTag to notice a replaced
     * file; each loader instance keeps its own map.
     */
    private HashMap<String, Long> loadedTimestamps = new HashMap<String, Long>();

    /**
     * Clears the shared static cache and sets the shared enabled flag, so creating a loader also
     * affects state every other loader uses.
     */
    public ImageLoader(int viewType, Handler activityHandler) {
        this.viewType = viewType;
        setHandler(activityHandler);
        initCache();
        com.evvinia.lib.utility.ImageLoader.enabled = true;
    }


    /**
     * alwaysLoad wins outright. Otherwise list-style loaders (centerCrop) also need
     * AppSettings.showListImages, and every loader needs column 5 enabled.
     */
    private boolean canLoadImages() {
        if(alwaysLoad) return true;
        boolean ok = true;
        //centercrop means list
        if(centerCrop) {
            ok = AppSettings.showListImages;
        }

        //show images
        ok = ok&&AppSettings.getColumn(5).enabled;

        return ok;
    }

    public void lockCache() {
        com.evvinia.lib.utility.ImageLoader.enabled = true;
        com.evvinia.lib.utility.ImageLoader.sendDrainMessage();
    }

    public void unlockCache() { com.evvinia.lib.utility.ImageLoader.enabled = false; }

    public void setHandler(Handler handler) {
        if(handler == null) {
            handlerRef = null;
        } else {
            this.handlerRef = new WeakReference<Handler>(handler);
        }
    }


    /**
     * Strips both markers and parses the id, so ">42", "<42" and "42" all give 42; a null view, a
     * null tag or a non-numeric tag gives -1.
     */
    private long parseViewTag(ImageView view) {
        if(view==null){
            return -1L;
        }
        String tagStr = "";
        if(view.getTag()!=null) {
            tagStr = view.getTag().toString();
        }
        tagStr = tagStr.replace(">","");
        tagStr = tagStr.replace("<","");
        try {
            long tagId = Long.parseLong(tagStr);
            return tagId;
        } catch (Exception ex) {
            return -1;
        }
    }

    public void initCache(){
        try{
            com.evvinia.lib.utility.ImageLoader.clear();
        } catch (Exception ex ){
        }

    }

    public static Drawable getMissingDrawable(Context context) {
        return ThemeManager.getThemeDrawable(context, AttrIds.myDrawableIconMissingImage, R.drawable.baseline_clear_black_18);
    }


    /**
     * Returns false without touching the view when the resolved tag already names sourceId with a
     * marker. Otherwise it tags the view ">sourceId", shows the placeholder and returns true.
     * resolveTag turns the tag into "" when its file has changed, so "<42" with a newer 42 image
     * on disk no longer matches and is requested again.
     */
    public boolean markRequested(ImageView imgView, long sourceId){
        Object tag = imgView.getTag();
        String tagStr = tag==null?"":tag.toString();
        tagStr = resolveTag(tagStr, sourceId);

        //already set
        if( (tagStr.startsWith("<")||tagStr.startsWith(">")) && tagStr.substring(1).equalsIgnoreCase(""+sourceId)){
            if(debugLog) AppLog.verbose("IMAGE", "already requested "+sourceId);
            return false;
        }

        //check if source id is different
        if(debugLog) AppLog.verbose("IMAGE", "changing "+tagStr+" to >"+sourceId);
        imgView.setTag(">"+sourceId);

        //show loading image
        showLoadingPlaceholder(imgView);

        imgView.setVisibility(View.VISIBLE);
        imgView.invalidate();
        return true;
    }

    public void hideView(ImageView imgView, long sourceId, String loadUrl) {
        //hide image view
        if(debugLog) AppLog.verbose("IMAGE", "not visible "+sourceId+", "+(loadUrl==null||loadUrl.length()==0?"no uri":"by settings"));
        // the id without a marker: nothing is requested, so a later image for it loads
        imgView.setTag("" + sourceId);

        imgView.setImageResource(0);
        imgView.setVisibility(View.GONE);
    }

    /**
     * Returns false only when nothing will show (no URL or images off), after hiding the view.
     * Returns true both when a request is sent and when one was already pending or shown for this
     * id.
     */
    public boolean loadImage(Context context, ImageView imgView, String loadUrl, long sourceId, boolean forceLoad) {
        //load image
        if(loadUrl == null||loadUrl.length()==0||!canLoadImages()) {
            if(debugLog) AppLog.verbose("IMAGE", "not loading "+sourceId);
            hideView(imgView,sourceId,loadUrl);
            return false;
        } else {
            //check if this image was requested already
            if(!markRequested(imgView,sourceId)) {
                if(debugLog) AppLog.verbose("IMAGE", "not loaded, already set "+sourceId);
                return true;
            } else {
                if(debugLog) AppLog.verbose("IMAGE", "request image "+sourceId);
                loadImageFromTag(context, imgView, loadUrl, false, forceLoad);
            }
            return true;
        }
    }

    /**
     * Loads only if the view is still alive and its tag is empty, is one character long or names
     * sourceId, so a view recycled for another row in the meantime is left alone.
     */
    public void loadImageIfCurrent(Context context, WeakReference<View> imgViewRef, final String imageUri, final long sourceId, final boolean retry, boolean forceLoad) {
        //check if image reference hasnt been recycled in the meantime

        View imgView = null;
        if(imgViewRef!=null){
            imgView = imgViewRef.get();
        }

        if(imgView!=null) {
            Object viewTag = imgView.getTag();
            String tagText = viewTag==null?"":viewTag.toString();
            if(tagText.length() <= 1 || tagText.substring(1).equalsIgnoreCase("" + sourceId)) {
                loadImageFromTag(context, (ImageView) imgView, imageUri, retry, forceLoad);
            }
        }
    }

    /**
     * Returns the tag unchanged when it is one character or shorter, or when sourceId is positive
     * and the tag names a different id. Otherwise it reads the file's modification time. The first
     * time a file is seen, it records the time and turns "<" into ">" so the image is loaded. When
     * the time differs from the recorded one, it records the new time and returns ">id" for
     * sourceId 0 or "" for any other sourceId. A time of 0 leaves the tag as it is.
     */
    private String resolveTag(String tagStr, long sourceId) {
        if (tagStr.length() > 1) {
            //check cache timestamps to see if image has been redrawn or not
            if (tagStr.equals("0")) return tagStr;
            if (sourceId > 0 && !tagStr.substring(1).equalsIgnoreCase("" + sourceId)) {
                //tag is different
                return tagStr;
            }
            String fileNameKey = fileNameForKey(tagStr.substring(1));
            long lastNewImageTs = FileHelper.getLastModifiedImage(fileNameKey);
            long lastCachedImageTs = 0;
            if (lastNewImageTs > 0) {
                if (loadedTimestamps.containsKey(fileNameKey)) {
                    lastCachedImageTs = loadedTimestamps.get(fileNameKey);
                    if (lastCachedImageTs != lastNewImageTs) {
                        //new file, load new
                        if(debugLog) AppLog.verbose("IMAGE", "newer image detected " + tagStr);
                        loadedTimestamps.put(fileNameKey, lastNewImageTs);

                        // Example: tag "<42", recorded 1000, file now 2000. sourceId 0 yields
                        // ">42", so loadImageFromTag proceeds; sourceId 42 yields "", so
                        // markRequested no longer treats the view as set.
                        if (sourceId == 0) {
                            tagStr = tagStr.replace("<",">");
                        } else {
                            tagStr = "";
                        }
                    }
                } else {
                    //not in list, load new
                    if(debugLog) AppLog.verbose("IMAGE", "first load detected " + tagStr+" "+lastNewImageTs);
                    loadedTimestamps.put(fileNameKey, lastNewImageTs);

                    tagStr = tagStr.replace("<",">");
                }

            }
        }
        return tagStr;
    }

    /**
     * Resolves the tag with sourceId 0 and stops when the result still starts with "<" (already
     * shown) or does not parse to a non-negative id. Otherwise it shows the placeholder and
     * requests that id. A null tag reads as "0", which requests id 0.
     */
    public void loadImageFromTag(Context context, ImageView imgView, String imageUri, boolean retry, boolean forceLoad) {
        if(imgView==null){
            return;
        }
        if(!canLoadImages()) {
            imgView.setVisibility(View.GONE);
            applyDrawable(imgView, null);
            return;
        }

        final Object tag =  imgView.getTag();
        String tagStr = tag==null?"0":tag.toString();
        //check cache timestamps to see if image has been redrawn or not
        tagStr = resolveTag(tagStr, 0);

        if(tagStr.startsWith("<")) {
            //only set if image already loaded for this bookId
            if(debugLog) AppLog.verbose("IMAGE", "already loaded"+tagStr);
            return;
        }

        //parse view book id
        long cursorId = CommonUtils.parseLongOrDefault(tagStr.replace("<","").replace(">",""), -1L);
        if(cursorId < 0) {
            if(debugLog) AppLog.verbose("IMAGE", "invalid id "+tagStr);
            return;
        }
        if(debugLog) AppLog.verbose("IMAGE", "set image direct "+cursorId);

        //show loading image
        showLoadingPlaceholder(imgView);

        ContentResolver resolver = context.getContentResolver();

        requestImage(resolver, imgView, imageUri, retry, forceLoad, cursorId);
    }

    /**
     * Builds one ActionRequest carried as the obj of one Message. The request's callback sends
     * that Message to the handler found when the callback runs, not when the request was made, and
     * logs an error if there is none.
     */
    public void requestImage(ContentResolver resolver, ImageView imgView, String imageUri, boolean retry, boolean forceLoad, long sourceId) {
        String fileName = fileNameForId(sourceId);

        //load new image
        if(debugLog) AppLog.verbose("IMAGE", "request image direct "+sourceId);
        final Message msg = new Message();
        Handler handler = null;
        if(this.handlerRef!=null) {
            handler = (Handler)this.handlerRef.get();
        }
        //fall back to the active activity handler
        if(handler==null){
            handler = ShelfBaseActivity.activeHandler;
        }
        final ActionRequest request = new ActionRequest(sourceId, 10130, fileName, handler);
        request.callback = new Runnable() {
            @Override
            public void run() {
                Handler handler = null;
                try {
                    if(ImageLoader.this.handlerRef!=null) {
                        handler = (Handler)ImageLoader.this.handlerRef.get();
                    }
                    //fall back to the active activity handler
                    if(handler==null){
                        handler = ShelfBaseActivity.activeHandler;
                    }
                    if(handler!=null) {
                        handler.sendMessage(msg);
                        return;
                    }
                } catch (Exception ex) {
                }
                AppLog.error("set image", "source activity not set");

            }
        };
        msg.obj = request;

        // Ordered loaders and first tries use the current lookupSeq. An unordered retry first
        // increments the shared counter: 7 becomes 8, and the request gets 8.
        if(ordered||!retry){
            request.requestSeq = BookInfoLookup.lookupSeq;
        } else {
            request.requestSeq = ++BookInfoLookup.lookupSeq;
        }

        int hght=0;
        int wdth=0;
        if(imgView!=null) {
            wdth = imgView.getWidth();
            hght = imgView.getHeight();
        }
        // A view not laid out yet reports 0 by 0, so the minimums become the size sent to the
        // loader; a null view does the same.
        if(wdth< minWidth) wdth = minWidth;
        if(hght< minHeight) hght = minHeight;

        // Held weakly so a pending load does not keep the view alive; deliverResult reads it back.
        request.viewRef = new WeakReference<ImageView>(imgView);
        com.evvinia.lib.utility.ImageLoader.load(imgView, sourceId, CommonUtils.expandPlaceholders(imageUri), fileName, retry, forceLoad, request, resolver, false, wdth, hght);
    }

    /**
     * Any error while setting the missing-image drawable, including OutOfMemoryError, is swallowed
     * so the caller goes on.
     */
    public void showLoadingPlaceholder(ImageView imgView) {
        imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        try{
            if(debugLog) AppLog.verbose("set image loading", ""+imgView.getTag());
            imgView.setImageDrawable(getMissingDrawable(imgView.getContext()));
        } catch (OutOfMemoryError ex) {
            //take this gracefully
        } catch (Exception ex) {
            //take this gracefully
        }
    }

    public boolean deliverResult(ActionRequest req) {
        return deliverResult(req, null);
    }

    /**
     * Picks the view to update: the weak-referenced view from the request wins when its tag parses
     * to req.id; otherwise the passed view is used, which is null from the one-argument form.
     * Returns false when no view is found or its id differs from req.id (an old result for a
     * recycled view). A null drawable on a view already tagged "<id" keeps the shown image and
     * returns true. Exceptions are logged and also return true.
     */
    public boolean deliverResult(ActionRequest req, ImageView imgView){

        try {
            if(debugLog) AppLog.verbose("set image", "" + req.id);
            ImageView refImgView = null;
            if(req.viewRef==null){
                if(debugLog) AppLog.verbose("image", "no ref img object");
            } else {
                refImgView = ((WeakReference<ImageView>) req.viewRef).get();
                if (refImgView == null) {
                    if(debugLog) AppLog.verbose("image", "no img object from weak ref");
                }
            }

            long imgViewId = parseViewTag(imgView);
            long refId = parseViewTag(refImgView);
            if(refId==req.id){
                imgView = refImgView;
                imgViewId = refId;
            }

            if(imgView == null){
                if(debugLog) AppLog.warn("Image Load Error", "no image view found");
                return false;
            }


            // An error puts the empty-image state on the view before the id check below.
            if(req.error!=null){
                //image has error
                applyDrawable(imgView,null);
                if(debugLog) AppLog.warn("Image Load Error", req.error);
            }
            String tagStr= imgView.getTag().toString();

            if(debugLog) AppLog.verbose("display image", ""+imgViewId+" / "+tagStr);

            //check source id against imgView
            if(req.id !=imgViewId){
                //not showing content of result. might be wrong id or old image
                if(debugLog) AppLog.verbose("image", "not showing - image "+req.id+", expecting "+tagStr);
                return false;
            }


            if(req.drawable==null&&tagStr.equalsIgnoreCase("<"+imgViewId)) {
                if(debugLog) AppLog.verbose("image", "null image " + tagStr+ " but already loaded, so skipping");
                return true;
            }

            // centerCrop loaders keep their scale type here, though applyDrawable sets FIT_CENTER
            // for any non-null drawable.
            if(!centerCrop) {
                imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            if(debugLog) AppLog.verbose("image", "showing - image " + req.id);
            applyDrawable(imgView,(Drawable)req.drawable);
        } catch (Exception ex){
            AppLog.warn("image set error", ex.getMessage());
        }

        return true;
    }

    /**
     * With no drawable, the view is hidden when images are off. It is also hidden when
     * showPlaceholder is false, and for viewType 2 the sibling listitem_title is then shown.
     * Otherwise the view shows the missing-image icon. In every case a second invalidate is posted
     * 100 ms later.
     */
    private void applyDrawable(ImageView imgView, Drawable drawable) {
        if(drawable==null){
            //no image
            if(!canLoadImages()) {
                imgView.setImageResource(0);
                imgView.setVisibility(View.GONE);
            } else {
                if (!showPlaceholder) {
                    imgView.setVisibility(View.GONE);
                    if (viewType == 2) {
                        View titleView = (View) imgView.getParent();
                        titleView = titleView.findViewById(R.id.listitem_title);
                        titleView.setVisibility(View.VISIBLE);
                    }
                } else {
                    imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    imgView.setImageDrawable(getMissingDrawable(imgView.getContext()));
                    imgView.setVisibility(View.VISIBLE);
                    if (debugLog) AppLog.verbose("image", "no loaded image for " + imgView.getTag());
                }
            }
        } else {
            //draw it
            if (debugLog) AppLog.verbose("image", "displaying image " + imgView.getTag());
            imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imgView.setImageDrawable(drawable);
            imgView.setVisibility(View.VISIBLE);
            View parrent = (View)imgView.getParent();
            parrent.invalidate();
        }
        imgView.postDelayed(new Runnable() {
            @Override
            public void run() {
                imgView.invalidate();
            }
        }, 100);
    }

    /**
     * 0 gives "temp.jpg" and 42 gives "42.jpg"; with useTempFiles they become "temp_0.jpg" and
     * "temp_42.jpg". fileNameForKey applies the same rule to a string id, so resolveTag's keys
     * match the names requested here.
     */
    public String fileNameForId(long rowId) {

        String fileName = rowId==0?"temp":""+rowId;
        if(useTempFiles) fileName = "temp_"+rowId;
        fileName = fileName+".jpg";
        return fileName;
    }

    public String fileNameForKey(String sourceId) {
        String fileName = sourceId.equals("0")?"temp":""+sourceId;
        if(useTempFiles) fileName = "temp_"+sourceId;
        fileName = fileName+".jpg";
        return fileName;
    }

    /** Empties a view that is not to load now; a later loadImage requests it again. */
    public void clear(ImageView imgView) {
        // An empty tag is shorter than two characters, so resolveTag passes it through and
        // markRequested treats the next id as new.
        imgView.setTag("");
        imgView.setImageDrawable(null);
    }

    /** Fetches a view's image again, even when it shows as loaded ("<id"). */
    public void reloadImage(Context context, ImageView imgView, String imageUri, boolean retry, boolean forceLoad) {
        Object tag = imgView.getTag();
        // Turning "<" into ">" gets past loadImageFromTag's already-shown check; a null tag is
        // left for loadImageFromTag to read as "0".
        if (tag != null) imgView.setTag(tag.toString().replace("<", ">"));
        loadImageFromTag(context, imgView, imageUri, retry, forceLoad);
    }

    public static Drawable getDropdownIcon(Context context) {
        return ThemeManager.getThemeDrawable(context, AttrIds.myDrawableIconDropdown, R.drawable.baseline_expand_more_black_18);
    }

}
