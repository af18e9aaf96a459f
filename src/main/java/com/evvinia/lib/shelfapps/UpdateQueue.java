/*
 * Runs queued update requests one at a time in the background and refreshes listeners as each one
 * finishes. Callers add a request to the head or tail of a synchronized list, then call
 * scheduleNext, which posts a message to a Handler. When no task is running, the handler takes the
 * head request and starts an AsyncTask on the serial executor. The task either builds a lookup
 * cursor or saves an item from a URI. On completion it may notify the content provider and show
 * the tag as a toast, then clears running and schedules the next request, so the chain continues
 * until the list is empty.
 */
package com.evvinia.lib.shelfapps;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.ActivityCallback;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.UiHelper;

import java.util.ArrayList;

//queue tasks for updating and eventual refresh
public class UpdateQueue
{
	/**
	 * Marker placed in arg1 to tell queue messages apart from others.
	 */
	private static int UPDATE_MESSAGE = 19998;
	private boolean running = false;
	public ActivityCallback callback = null;

	private ArrayList<UpdateRequest> queue = new ArrayList<UpdateRequest>();

	/**
	 * The no-argument Handler binds to the looper of the thread that creates this queue, so
	 * handleMessage and startTask run there. An empty list yields a null request; startTask then
	 * returns, and the chain stops until the next scheduleNext.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.arg1 == UPDATE_MESSAGE)
			{
				if (!running) try
				{
					startTask(pollRequest());
				} catch (Exception e)
				{ /* catch does nothing */
				}
			}
		}
	};

	/**
	 * One queued unit of work; a set source means a lookup cursor request, otherwise a
	 * saveItemFromUri call.
	 */
	class UpdateRequest
	{
		Context context;
		ContentResolver resolver = null;
		ImageLoader job = null;
		SearchCriteria source = null;
		long sequence = 0;
		String name = null;
		String path = null;
		Uri uri = null;
		boolean replaceExisting = false;
		String label = null;
		String tag = null;
		ActionRequest updateJob = null;
		boolean updated = false;
		boolean notify = true;

	}

	/**
	 * Takes the oldest request from the head of the list, or null when the list is empty.
	 */
	private synchronized UpdateRequest pollRequest()
	{
		if (queue.size() > 0)
			try
			{
				return queue.remove(0);
			} catch (Exception e)
			{
			}
		return null;
	}

	private synchronized void addJob(Context context,
			ImageLoader job, long sequence, String name, String path, Uri uri, boolean replaceExisting, String label,
			String tag, ActionRequest updateJob,
			boolean notify, boolean addAtStart)
	{
		UpdateRequest ur = new UpdateRequest();
		ur.name = name;
		ur.path = path;
		ur.updateJob = updateJob;
		ur.context = context;
		ur.resolver = context.getContentResolver();
		ur.job = job;
		ur.uri = uri;
		ur.label = label;
		ur.tag = tag;
		ur.replaceExisting = replaceExisting;
		ur.notify = notify;
		ur.sequence = sequence;

		// addAtStart puts the request first, so it runs before everything already queued.
		if (addAtStart)
			queue.add(0, ur);
		else
			queue.add(ur);

	}

	public void queueUpdateJob(Context context,
			ImageLoader job, long sequence, String name, String path, Uri uri, boolean replaceExisting, String label,
			String tag, ActionRequest updateJob, boolean notify, boolean addAtStart)
	{
		addJob(context, job, sequence, name, path, uri, replaceExisting, label, tag, updateJob, notify, addAtStart);
		scheduleNext();
	}

	public void queueUpdate(Context context, SearchCriteria src,
			boolean addAtStart)
	{
		addItem(context, src, addAtStart);
		scheduleNext();
	}

	public void scheduleNext()
	{
		Message msg = new Message();
		msg.arg1 = UPDATE_MESSAGE;
		try
		{
			handler.sendMessage(msg);
		} catch (Exception e)
		{
		}// ignore
	}

	private synchronized void startTask(UpdateRequest updateRequest)
	{
		if (updateRequest == null)
			return;
		running = true;
		new UpdateTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, updateRequest);
	}

	public synchronized void clearQueue()
	{
		try
		{
			queue.clear();
		} catch (Exception e)
		{
		}
	}

	private synchronized void addItem(Context context,
			SearchCriteria src, boolean addAtStart)
	{
		UpdateRequest ur = new UpdateRequest();
		ur.name = src.name;
		ur.path = src.path;
		ur.source = src;
		// Criteria without a sortOrder get this queue's callback. The criteria's matcher becomes
		// the job, and its ready flag decides notify.
		if (src != null && src.sortOrder == null) src.sortOrder = callback;
		ur.updateJob = src.matcher;
		ur.context = context;
		ur.notify = src.ready;
		ur.resolver = context.getContentResolver();

		if (addAtStart)
			queue.add(0, ur);
		else
			queue.add(ur);
	}

	class UpdateTask extends AsyncTask<UpdateRequest, Void, UpdateRequest>
	{
		private UpdateRequest currentRequest = null;

		@Override
		protected void onPreExecute()
		{

		}

		@Override
		protected UpdateRequest doInBackground(UpdateRequest... updateRequestList)
		{
			UpdateRequest updateRequest = updateRequestList[0];
			currentRequest = updateRequest;
			if (updateRequest == null)
				return null;
			try
			{
				// A request with neither a name nor a path does nothing and returns null.
				if (currentRequest.name == null && currentRequest.path == null)
					return null;
				try
				{
					// When offline, nothing runs and null is returned.
					if (UiHelper.isOnline(currentRequest.context))
					{
						ActionRequest updateJob = currentRequest.updateJob;
						// Without a caller job, a fresh ActionRequest named after the request is
						// used.
						if (updateJob == null)
							updateJob = new ActionRequest(0L, 0, currentRequest.name, null);
						if (currentRequest.source != null)
						{
							// Lookup requests only store the cursor on the job and report
							// progress; updated stays false, so no provider notification follows.
							updateJob.cursor = BookInfoLookup.lookupCursor(currentRequest.source);
							updateJob.reportProgress();
						} else
						{
							currentRequest.updated = ShelfUiHelper.saveItemFromUri(
									currentRequest.context,
									currentRequest.job, currentRequest.name,
									currentRequest.path, currentRequest.uri,
									currentRequest.replaceExisting,
									updateJob, false, currentRequest.sequence,
									currentRequest.notify, callback);

							// The save path releases the job's lookup cursor once saving is done.
							BookInfoLookup.releaseLookupCursor(updateJob);
						}
						return currentRequest;
					}
				} catch (Exception e)
				{
					AppLog.verbose("ASYNC UPDATE", "queue - update error " +
							currentRequest.name + ", " + e.toString());
				}
			} catch (Exception e)
			{ /* catch does nothing */
			}
			return null;

		}

		@Override
		protected void onPostExecute(UpdateRequest updateRequest)
		{

			// A null result (skipped, offline or failed) skips the notification and the toast, but
			// running is still cleared and the next request is still scheduled.
			if (currentRequest != null)
			{
				if (updateRequest != null) try
				{
					if (currentRequest.updated)
					{
						AppLog.verbose("ASYNC UPDATE",
								"Update " + currentRequest.label);
						ShelfContentProvider
								.notifyAllChanged(currentRequest.resolver);
					}
					if (currentRequest.tag != null)
						UiHelper
								.showShortToast(currentRequest.context, currentRequest.tag);
				} catch (Exception e)
				{ /* catch does nothing */
				}
			}

			running = false;
			scheduleNext();
		}
	}

}
