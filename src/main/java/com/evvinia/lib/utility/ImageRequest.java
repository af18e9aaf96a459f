/*
 * Holds one queued image load: URL, cache key, display flags, target size, resolver, listener and
 * a weak reference to the view.
 */
package com.evvinia.lib.utility;

import android.content.ContentResolver;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class ImageRequest {
	String url;
	String cacheKey = null;
	boolean retainAspect = false;
	boolean showPlaceholder = false;
	ContentResolver resolver = null;
	WeakReference<ImageView> imageView;
	ActionRequest listener = null;
	int width = 0;
	int height = 0;
}
