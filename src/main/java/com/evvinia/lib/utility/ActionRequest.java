/*
 * Wraps one request as a mutable object that travels through Android Handler messages. The
 * constructor fixes id, action and text; the answer and job fields are public and are filled in by
 * whoever handles the request. execute, or one of its many aliases, then delivers the same object
 * back. A callback replaces delivery to the handler, onFinished replaces it for finish() only, and
 * recycle clears the handler and callback so later sends are dropped.
 */
package com.evvinia.lib.utility;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * A message that screens, dialogs and background jobs hand to one another: the request (id,
 * action code, text), the answer (selection, value) and job data. Every send method delivers the
 * request itself as Message.obj (what = action) to its handler; when a callback is set, that runs
 * instead and forwards the request where it wants.
 */
public class ActionRequest implements Cloneable {

    public long id;
    public int action;
    public String text;
    private Handler handler;

    /** Runs in place of the delivery to the handler. */
    public Runnable callback;
    /** Runs in place of the delivery when the job finishes (finish()). */
    public Runnable onFinished;

    /** The answer: chosen row, 1/0 for OK/cancel, or a job's outcome code. */
    public int selection;
    /** The typed answer, or "1"/"0" for OK/cancel. */
    public String value;
    /**
     * Keeps the constructor's text, while text itself may be changed by handlers.
     */
    public String initialText;

    public String title, message, key, name, code, fileName, resultPath;
    public String error, errorMessage, errorText, resultErrorMessage;
    public Object data, extras, choices, values, options, object, drawer;
    public List<Integer> choiceValues;
    public Object primaryData, secondaryData, request;
    public Object payload, resolver, cursor;
    public Drawable drawable;
    @SuppressWarnings("rawtypes")
    public WeakReference viewRef;
    public WeakReference<Handler> handlerRef;
    public long mode, callerId, requestId, requestSeq, extraId, shelfId, targetId, longArg;
    public int status, scope, intArg, linkType, generation, level, position;
    public int progress, step, total, max, count;

    public ActionRequest(long id, int action, String text, Handler handler) {
        this.id = id;
        this.action = action;
        this.text = text;
        this.initialText = text;
        this.handler = handler;
    }

    public void attach(Handler handler) {
        this.handler = handler;
    }

    /**
     * Checks the handler only, so a request that has just a callback still reports not ready.
     */
    public boolean isReady() {
        return handler != null;
    }

    /** Drops the handler, so later sends go nowhere. */
    public void recycle() {
        handler = null;
        callback = null;
    }

    /** Delivers this request: runs the callback if set, else sends it to the handler. */
    public void execute() {
        // With a callback set, the handler gets no message at all; the callback must forward the
        // request itself if a reply is needed.
        if (callback != null) callback.run();
        else finish(handler);
    }

    /** Sends this request to the given handler, bypassing the callback. */
    public void finish(Handler target) {
        // A null target drops the request without a message; what carries the action code, so
        // receivers can switch on msg.what or on action.
        if (target != null) Message.obtain(target, action, this).sendToTarget();
    }

    /** Delivers another request through this one's handler. */
    public void process(ActionRequest other) {
        // Sends other under its own action code through this request's handler, ignoring both
        // requests' callbacks; with no handler nothing is sent.
        if (handler != null) Message.obtain(handler, other.action, other).sendToTarget();
    }

    /**
     * These aliases all do the same as execute; only finish() adds the onFinished check.
     */
    public void dispatch() { execute(); }
    public void send() { execute(); }
    public void post() { execute(); }
    public void publish() { execute(); }
    public void complete() { execute(); }
    public void finish() {
        if (onFinished != null) onFinished.run();
        else execute();
    }
    public void invokeCallback() { execute(); }
    public void reportProgress() { execute(); }
    public void start() { execute(); }

    /** A shallow copy with the same handler and callback (progress reports). */
    @Override
    public ActionRequest clone() {
        try {
            // Fields are shared, not copied, so a clone's cursor, data and lists are the same
            // objects as the original's.
            return (ActionRequest) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
