/*
 * Runs image loads one at a time: load puts an ImageRequest on a shared pending list and posts a
 * drain message to a Handler, which takes the head request and submits it. submit starts an
 * ImageLoadTask on the AsyncTask thread pool and sets busy, appending further requests to the list
 * while busy holds. onTaskComplete clears busy and posts another drain message, so tasks follow
 * one another. While enabled is false no drain message is sent and requests only accumulate.
 */
package com.evvinia.lib.utility;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ImageLoader {         

    /**
     * True from a task's start until onTaskComplete; drain messages arriving meanwhile are
     * ignored.
     */
    private static boolean busy = false;
    /**
     * Tag put in arg1 so the handler ignores messages that are not drain requests.
     */
    private static int drainMessageId = 19999;  
    public static boolean enabled = false;
    /**
     * The head is served first; addToFront puts a request at the head, so the newest such request
     * runs next.
     */
    private static ArrayList<ImageRequest> pending = new ArrayList<ImageRequest>();
    /**
     * Constructing this instance creates its Handler with the no-argument constructor, which binds
     * to the Looper of the thread loading the class, so that thread needs one.
     */
    private static ImageLoader instance = new ImageLoader();

    public static void load(ImageView imageView, long listId, String imageUrl, String cacheKey, boolean showPlaceholder, boolean retainAspect, ActionRequest listener, ContentResolver resolver,Boolean addToFront, int width, int height) {
    	queueRequest(imageView, listId, imageUrl, cacheKey, showPlaceholder, retainAspect, listener, resolver, addToFront.booleanValue(), width, height);
    	sendDrainMessage();
    }

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 != drainMessageId || busy) {
				return;
			}
			//---try to start now
			try {
				// takePending removes the head; if submit then finds busy set, the request goes to
				// the tail and loses its place. Any exception here is dropped.
				ImageLoader.submit(takePending());
			} catch( Exception e) {} 
		}
	};

    public static void sendDrainMessage() {
    	if (!enabled) return;
		Message m = new Message();
	    m.arg1 = drainMessageId;
	    try {instance.handler.sendMessage(m); } catch( Exception e) {}    	
    }
    
    /**
     * Drops queued requests only; a task already running continues.
     */
    public static void clear() {
    	pending.clear();
    }
    
    private static void executeTask(ImageRequest task) {
		try {
			new ImageLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,task);
		} catch (Exception e) {
			AppLog.warn("Image Task","unable to start image task");
		}    	
    }
    
    /**
     * Must be called when each task ends, or busy stays true and the queue stalls.
     */
    public static void onTaskComplete(ImageRequest task) {
		busy = false;
		instance.sendDrainMessage();
    }
    
	private static synchronized ImageRequest takePending() {
		ImageRequest response = null;
		//thread safe access pending list, check if ready to continue
		if (pending.size()>0) {
			try {
				response = pending.remove(0);
			} catch( Exception e) {
			}
		}
		return response;
	}
    
    private static synchronized void submit(ImageRequest task) {
    	// An empty queue gives null, which ends the drain.
    	if (task == null) return;
    	if (busy) {
			pending.add(task);
    	} else {
			busy = true;
			executeTask(task);
		}
    }
    
    private static synchronized void queueRequest(ImageView imageView, long listId, String imageUrl, String cacheKey, boolean showPlaceholder, boolean retainAspect, ActionRequest listener, ContentResolver resolver, boolean addToFront, int width, int height) {
        ImageRequest request = new ImageRequest();
        // The weak reference keeps a queued request from holding its view alive.
        request.imageView = new WeakReference<ImageView>(imageView);;
        request.url = imageUrl;
        request.cacheKey = cacheKey;
        request.showPlaceholder = showPlaceholder;
        request.retainAspect = retainAspect;
        request.listener = listener;
        request.resolver = resolver;
        request.width = width;
        request.height = height;
        if (addToFront) {
			pending.add(0,request);
        } else {
			pending.add(request);
        }
    }    
}
