/*
 * Loads one image in the background and delivers it on the UI thread. doInBackground reads the
 * target view's tag to decide whether to load at all, calls FileHelper.loadImage, and returns the
 * request's listener carrying the drawable. onPostExecute sets the drawable only if the view's tag
 * still matches, then dispatches the listener. Tags follow a convention: the url itself, ">" plus
 * an id while pending, or "<" plus an id once loaded. ImageLoader.onTaskComplete is called at the
 * end of every run.
 */
package com.evvinia.lib.utility;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

public class ImageLoadTask extends AsyncTask<ImageRequest, Void, ActionRequest> {

    /**
     * Written in doInBackground and read in onPostExecute; if the parameter is null it stays null,
     * and onPostExecute goes straight to onTaskComplete(null).
     */
    private ImageRequest request;

    public ImageLoadTask() {
        request = null;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected ActionRequest doInBackground(ImageRequest... params) {

        ImageRequest requestParam = params[0];
        request = requestParam;
        if (request == null) return null;

        // "??" marks that no id or tag has been read yet, both for the skip checks and for the
        // error message.
        String sid = "??";
        String sTagType = "??";

        try {

            ActionRequest actionResult = requestParam.listener;
            // Without a listener, a fresh ActionRequest carries the drawable, and dispatching it
            // later reaches only that new object.
            if (actionResult == null) actionResult = new ActionRequest(0L, 0, null, null);
            sid = "" + actionResult.id;

            ImageView imageView = null;
            if (request.imageView != null) imageView = request.imageView.get();

            if ((imageView != null) ? (imageView.getTag() != null) : false)
                sTagType = imageView.getTag().toString();

            // With no view to show the image in and no listener to receive it, loading is skipped.
            if ((imageView == null) && (request.listener == null)) return actionResult;
            // A "<" tag means the image is already loaded, so the task skips it; ">" goes on to
            // load. Any other tag that differs from the request url, when there is no listener,
            // means the view now expects a different image, so the task skips loading.
            if (!sTagType.equalsIgnoreCase("??")) {

                // a '<' tag marks an image that is already loaded for its id
                if (((sTagType.startsWith("<")) || (sTagType.startsWith(">")))) {
                    if (sTagType.startsWith("<")) {
                        AppLog.verbose("image", "queue - not loading - image " + actionResult.id + ", loaded as " + sTagType);
                        return actionResult;
                    }
                } else if ((!sTagType.equals(request.url)) && (request.listener == null)) {
                    return actionResult;
                }
            }

            //load image
            if (request.cacheKey == null) request.cacheKey = FileHelper.getBaseName(request.url);
            actionResult.request = null;

            actionResult.drawable = FileHelper.loadImage(
                    request.url, request.cacheKey,
                    request.retainAspect, request.showPlaceholder,
                    request.resolver,
                    request.width, request.height
            );

            return actionResult;

        } catch (Exception ex1) {

            // On error the task returns null, so onPostExecute sets nothing, dispatches nothing
            // and only calls onTaskComplete.
            try {AppLog.error("image", "queue - load error " + sid + ", " + sTagType + ", " + ex1.getMessage());} catch (Exception exlog1) {}

        }

        return null;
    }

    @Override
    protected void onPostExecute(ActionRequest actionResult) {
        //After the async task is executed, the resultant
        //drawable is set to the image view

        if ((request != null) && (actionResult != null)) {

            try {

                Drawable dr = (Drawable) actionResult.drawable;
                if (dr != null) {
                    ImageView imageView = request.imageView.get();
                    if (imageView != null) {
                        // A null tag throws here, and the catch below then skips the dispatch as
                        // well.
                        String stag = imageView.getTag().toString();
                        // A url tag takes the drawable directly. A tag such as ">42" for id 42
                        // takes it and becomes "<42", so later tasks for that id stop at the "<"
                        // check.
                        if (imageView.getTag().equals(request.url)) {
                            imageView.setImageDrawable(dr);
                        } else if (stag.equals(">" + actionResult.id)) {
                            // replace > with <
                            AppLog.verbose("image", "queue - loaded - image " + stag);
                            imageView.setImageDrawable(dr);
                            imageView.setTag(stag.replace(">", "<"));
                        } else {
                            AppLog.verbose("image", "queue - not setting " + stag + " vs " + actionResult.id + "/" + request.url);
                        }

                    }
                }

                // Dispatch listener
                actionResult.dispatch();

            } catch (Exception e) {}
        }

        // Reached on every path, including null results and errors.
        ImageLoader.onTaskComplete(request);
    }

}
