/*
 * Walks every file in a folder through MediaScannerConnection one at a time and shows progress.
 * syncStage drives the flow: 0 lists the files and connects, 1 waits for the connection, 2 scans
 * the next file, and 3 or higher finishes. sendStage sets the stage and posts a message, and
 * handleCallback passes it to dispatchStage. onResume, onMediaScannerConnected and onScanCompleted
 * each send a stage, so the queue moves forward one file per callback. In a folder containing
 * .nomedia, each scanned content row is also updated with scanValues. Stage, folder, count and
 * pending list survive a restart through RestartState.
 */
package com.evvinia.lib.shelfapps;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.drawer.RestartState;

import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class SyncMediaFiles
	extends ShelfBaseActivity 
	implements MediaScannerConnection.MediaScannerConnectionClient
{	
	private MediaScannerConnection scanner = null;
	private boolean deleting = false;
	private int syncStage = 0;
	private int totalCount = 0;
	private int errorCount = 0;
	private String syncLocation = "";
	/**
	 * Names are relative to syncLocation, and each scan removes the head of the list.
	 */
	private List<String> pendingFiles = new ArrayList<String>();
	private ContentValues scanValues = null;

	private void disconnectScanner()
	{
		if (scanner != null) {
			AppLog.verbose("MEDIA SCANNER", "disconnected");
			try {
				scanner.disconnect();
			} catch (Exception e) {}
			scanner = null;
		}
		scanValues = null;
		pendingFiles.clear();
	}
	/**
	 * Stage 3 routes any later dispatch back here, through the default case.
	 */
	private void finishSync()
	{
		syncStage = 3;
		disconnectScanner();
		try {
			runOnUiThread(new Runnable() {
				public void run() {
					try {activity.finish();} catch (Exception e) {}
				}});
		}catch (Exception e) {}
	}

	private void scanNextFile() {
		// An empty queue or a missing connection ends the sync.
		if (pendingFiles == null || pendingFiles.size() == 0 || scanner == null) {
			sendStage(3, 0);
			return;
		}
		String file = pendingFiles.get(0);
		pendingFiles.remove(0);
		// Example: with 4 files, after the first is removed 3 remain, giving (4-3)*100/4 = 25; the
		// last file gives 100.
		int pos = (totalCount-pendingFiles.size())*100 / totalCount;
		TextView txt = (TextView) findViewById(ViewIds.txt_sync);
		txt.setText(file);
		ProgressBar pb = (ProgressBar) findViewById(ViewIds.prg_sync);
		pb.setProgress(pos);
		try {
			// A null MIME type lets the scanner infer the type from the file extension.
			scanner.scanFile(syncLocation + file, null);
		}
		catch (Exception e) {
			AppLog.warn("MEDIA SCANNER", "scan error: "+e.getMessage());
		}
	}
	/**
	 * The error count covers the whole run, not each file. At 5 the sync stops; below that the
	 * current stage, normally 2, is sent again and scanning moves on to the next file.
	 */
	protected void onScanError() {
		errorCount++;
		if (errorCount >= 5) {
			sendStage(3,0);
		}
		else {
			sendStage(syncStage,0);
		}
	}

	/**
	 * This does not start the scan. onResume later sends the current stage, which is 0 on a fresh
	 * start.
	 */
	protected void initSync()
	{
		scanValues = new ContentValues();
		scanValues.put("mime_type", ""); 
		boolean parsed = true;
		try {
			RestartState inst = this.getRestartState();
			if (inst != null) {
				parsed = false;
				restoreInstanceData(inst);
			}
			if (parsed) readSearchText();
		} catch (Exception e) {
			AppLog.error("INIT SYNC MEDIA", e.getMessage());
			UiHelper.showToast((Context) this, e.getMessage());
		}
		AppLog.warn("SYNC MEDIA", "ready");
	}
	protected void showLayout() {
		setContentView(LayoutIds.sync_media_files);
	}
	protected void readSearchText() {
		syncLocation = this.getIntent().getStringExtra("search_text");
	}
	public void startScan() {
		try {
			syncStage=1;
			if (syncLocation == null || syncLocation.length() < 0) return;
			// The trailing separator lets syncLocation + file form a full path.
			syncLocation = FileHelper.addTrailingSeparator(syncLocation);
			String[] fls = FileHelper.listRelativeNames(syncLocation);
			for (int i=0; i<fls.length; i++) pendingFiles.add(fls[i]);
			totalCount = pendingFiles.size();
			// Clamping to 1 keeps the progress division in scanNextFile from dividing by zero.
			if (totalCount == 0) totalCount = 1;
			deleting = FileHelper.fileExists(syncLocation, ".nomedia");
			if (scanner == null) {
				scanner = new MediaScannerConnection(this, this);
				// The connection is made asynchronously, and onMediaScannerConnected moves the
				// flow to stage 2.
				scanner.connect();
			}
		}
		catch (Exception e) {
			AppLog.warn("SYNC MEDIA", "Start Error: "+e.getMessage());
			sendStage(3, 0);
		}
	}

	protected void dispatchStage()
	{
		switch (syncStage) {
		case 0: startScan(); break;
		// Stage 1 does nothing and waits for the connection callback.
		case 1: break;
		case 2: scanNextFile(); break;
		default: finishSync(); break; 
		}
	}
	@SuppressWarnings("unchecked")
	protected void restoreInstanceData(RestartState inst)
	{
		syncStage = (Integer)inst.extras.get("syncStage");
		syncLocation = (String)inst.extras.get("syncLocation");
		totalCount = (Integer)inst.extras.get("cnt");
		pendingFiles = (List<String>)inst.data;
		// The new instance has no connection, so one is opened again and the stage drops to 1
		// until it connects.
		if ((syncStage == 1 || syncStage == 2) && scanner == null) {
			deleting = FileHelper.fileExists(syncLocation, ".nomedia");
			syncStage = 1;
			scanner = new MediaScannerConnection(this, this);
			scanner.connect();
		}
	}
	/**
	 * The stage changes at once, but dispatch happens later on the handler after delay
	 * milliseconds. handleCallback sends only action 10151 to dispatchStage.
	 */
	protected void sendStage(int stage, int delay)
	{
		syncStage = stage;
		Message msg = new Message();
		msg.obj = new ActionRequest(syncStage, 10151, "", callbackHandler);
		callbackHandler.sendMessageDelayed(msg, delay);
	}

	@Override
	public Object onSaveInstanceData()
	{
		try {
			AppLog.warn("SYNC MEDIA", "SAVE DATA");
			RestartState inst = new RestartState();
			inst.extras.put("syncStage", syncStage);
			inst.extras.put("syncLocation", syncLocation);
		    inst.extras.put("cnt", totalCount);
			inst.data = pendingFiles;
			return inst;
		}
		catch (Exception e) {AppLog.error("InstanceData", e.getMessage());}
		return null;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Result code 0 is set up front, with the launching intent.
		setResult(0, this.getIntent());
		showLayout();
		initSync();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onMediaScannerConnected() {
		AppLog.verbose("MEDIA SCANNER", "connected");
		sendStage(2, 0);
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Resuming re-runs the current stage, so a fresh start (stage 0) begins the scan here.
		sendStage(syncStage, 0);
	}
	@Override
	public void onScanCompleted(String path, Uri uri) {
		AppLog.verbose("MEDIA SCANNER",  (deleting ? "removed " : "added ") + path + " @ " + ((uri == null) ? "failed" : uri.toString()));
		// The content row is updated only in .nomedia mode and only when the scan produced a uri.
		if (deleting && uri != null) {
			try {
				getContentResolver().update(uri, scanValues, null, null);
			} catch (Exception e) {}
		}
		// A null uri means the scan failed. That is counted, and onScanError queues the next step
		// so the queue keeps moving.
		if (uri == null) onScanError ();
		else sendStage(2, 0);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	public void stop_clicked(View v) {
		sendStage(3, 0);
	}
	@Override
	protected boolean handleCallback(ActionRequest res)
	{
		// The base actions are checked first, and anything other than 10151 is left unhandled.
		if (super.handleCallback(res)) return true;
		int id = res.action;
		if(id!=10151) return false;
		dispatchStage();
		return true;
	}
}
