/*
 * Shows the progress of moving image folders or other files to a new storage location, and closes
 * itself when the move ends. onCreate takes its settings from restart state or from the launching
 * intent, draws the status, then either starts one of three FileMover jobs through startMoveTask
 * or, when canFinish is already set, only marks the task finished. The job reports back through an
 * ActionRequest whose callback posts it to callbackHandler. handleCallback then turns progress
 * codes into updateProgress calls and end codes into onMoveFinished, which does the clean-up and
 * calls finish. onSaveInstanceData saves the fields so that a recreated activity picks up the same
 * move state.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import app.drawer.RestartState;
import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.ResourceText;
import com.evvinia.lib.utility.UiHelper;

public class MoveImagesProgress extends ShelfBaseActivity 
{

	/**
	 * Alias of this, passed as the Context to the preference, settings and toast helpers in
	 * onMoveFinished.
	 */
	protected MoveImagesProgress activity2 = this;

	/**
	 * When set, startMoveTask runs moveFiles instead of moveImages, the stop button is hidden and
	 * the back key is ignored.
	 */
	protected boolean movingFiles =false;
	
	/**
	 * Read from the intent and only forwarded to FileMover.moveFiles.
	 */
	protected int moveFlag=0;

	/**
	 * Never read from the intent; onCreate sets it only together with movingFiles, in the storage
	 * mode 5 case with no fromPath given.
	 */
	protected boolean moveScoped =false;//moving to scoped storage
	
	/**
	 * fromPath and toPath may be null when the intent lacks the extras; onCreate turns a null mask
	 * into an empty string.
	 */
	protected String fromPath="";
	protected String toPath="";
	protected String mask="";

	
	/**
	 * prgMax starts at 1 so the first updateStatusText draws 0% without dividing by zero.
	 */
	protected int prgValue=0;
	protected int prgMax=1;

	/**
	 * True once the move has ended or been stopped; a recreated activity that restores it as true
	 * starts no new task.
	 */
	private boolean canFinish=false;  
	
	/* move task callback handling section */
	
	private void startMoveTask()
	{

		// The request starts with action 10155, which handleCallback treats as the failure code.
		ActionRequest request =new ActionRequest(0L, 10155, "",callbackHandler);
		
		//forward the task result to the callback handler
		request.callback = new Runnable()
		{
			public void run() 
			{
				try
				{
					Message msg=new Message();
					msg.obj =request;
					// posted, so the result is handled on the UI thread
					callbackHandler.sendMessage(msg);
				}
				catch(Exception ex) {}
			}
		};

		// moveScoped is checked first because a scoped move also has movingFiles set.
		if (moveScoped) {
			FileMover.moveScoped(MoveImagesProgress.this, request, fromPath);
		}
		else if (movingFiles)
			FileMover.moveFiles(MoveImagesProgress.this,request,fromPath,toPath,mask, moveFlag);
			else 
				FileMover.moveImages(MoveImagesProgress.this,request);

	}

	/**
	 * Each call raises FileMover.moveSequence by one; stop_clicked calls this and then finishes,
	 * so onDestroy raises it a second time.
	 */
	private void markTaskFinished()
	{
		canFinish=true;
		FileMover.moveSequence++;
	}

	
	private void updateStatusText()
	{
		//decide on text based on storage mode
		UiHelper.setProgressVisible(this, true);

        TextView tv=(TextView)findViewById(ViewIds.txt_move_images);

		// For file moves the stop button is hidden, so stop_clicked can only be reached during
		// image moves.
		if (movingFiles)
		{
			tv.setText(ResourceText.getString(this,StringResourceIds.dlg_pref_move_sdcard_updating));
            //no stop button for this
            findViewById(ViewIds.btn_move_images_stop).setVisibility(View.INVISIBLE);
			this.setTitle(ResourceText.getString(this,StringResourceIds.dlg_pref_move_sdcard_title));
		}
		else 
        switch (FileHelper.storageMode)
        {
            // Modes 0, 1 and 4 report success at once: onMoveFinished sets canFinish and calls
            // finish, so onCreate then takes the markTaskFinished branch and no FileMover job
            // starts. Modes 2, 3 and 5 only set the text and wait for the job.
            case 0:
                tv.setText(ResourceText.getString(this,StringResourceIds.dlg_pref_move_images_going_on_phone));
                onMoveFinished(true);
                break;
            case 1: 
                tv.setText(ResourceText.getString(this,StringResourceIds.dlg_pref_move_images_going_on_sd));
                onMoveFinished(true);
                break;
            case 2:
                tv.setText(ResourceText.getString(this,StringResourceIds.dlg_pref_move_images_going_on_phone));
                break;
            case 3:
                tv.setText(ResourceText.getString(this,StringResourceIds.dlg_pref_move_images_going_on_sd));
                break;
            case 4:
                tv.setText(ResourceText.getString(this,StringResourceIds.dlg_pref_move_images_going_on_scoped));
                onMoveFinished(true);
                break;
            case 5:
                tv.setText(ResourceText.getString(this,StringResourceIds.dlg_pref_move_images_going_on_scoped));
                break;
            default:
                break;
        }

		// Redraws the bar from the stored values, which after a restart are the restored ones.
		updateProgress(prgValue,prgMax);
	}
	
	private void updateProgress(int value, int max)
	{
    	// Example: value 5 with max 0 gives max 1 and then max 6, so per = 500/6 = 83 and the
    	// label reads "83%   5/6"; value 3 of 12 gives "25%   3/12". Integer division truncates.
    	if (max<=0) max=1;
    	if (max<value) max=value+1; //just in case
    	int per=(value*100)/max;
    	if (per<0) per=0;
    	if (per>100) per=100;
		prgMax=max;
		prgValue=value;

		((ProgressBar)findViewById(ViewIds.prg_move_images)).setProgress(per);
        ((TextView)findViewById(ViewIds.prg_move_pc)).setText(""+per+"%   "+value+"/"+max);
	}
	
	private void onMoveFinished(boolean ok)
	{
		// Set here as well, so a move ended through a callback counts as finished even though
		// markTaskFinished was not called.
		canFinish=true;

		AppLog.warn("MOVE IMAGES","finished: "+((ok)?"true":"false"));
		// The scoped move clears the source tree only when the move succeeded. The folder mode is
		// switched to 4 only when the move succeeded.
		if (moveScoped) {
			//clear files dir
            if (ok) {
                FileHelper.deleteRecursive(fromPath,"");
                ShelfPreferences.setFolderMode(activity2, 4);
                // a backup path inside the emptied folder follows its backups
                if (FileHelper.backupOverride.startsWith(fromPath))
                    AppSettings.setAltBackupPath(activity2, FileHelper.storageRoot + FileHelper.backupOverride.substring(fromPath.length()));

                FileHelper.hasDeviceXferFile();

                AppSettings.refreshStorage(activity2,true);
                FileHelper.writeAllNomedia();
            }
		}
		else
		if (movingFiles)
       	{
			// The files were copied; the source goes only when all of them arrived.
			if (ok) FileHelper.deleteRecursive(fromPath,"");
			else UiHelper.showShortToast(activity2, StringResourceIds.dlg_pref_move_images_failed);
			// a backup path inside the moved folder moves with it
			String from = FileHelper.withSeparator(fromPath);
			if (ok && FileHelper.backupOverride.startsWith(from))
				AppSettings.setAltBackupPath(activity2, FileHelper.withSeparator(toPath) + FileHelper.backupOverride.substring(from.length()));
       		
       		// Storage is refreshed and writeAllNomedia runs after success and failure alike.
       		AppSettings.refreshStorage(activity2,true);
            FileHelper.writeAllNomedia();

        }
       	else
       	{
       		if (ok) 
       		{
       			// On success the image location preference is reset; on failure only a toast is
       			// shown.
       			ShelfPreferences.resetImagesLocation(this);
       		}
       		else UiHelper.showShortToast(activity2, StringResourceIds.dlg_pref_move_images_failed);
    	    
       	}

		// Every branch ends here, so the activity closes after success or failure; because it is
		// finishing, onDestroy then calls markTaskFinished.
		finish();
	}

    @Override
    protected boolean isExtraBackHandled() {
        // While files move, the extra back is reported as handled, in line with onBackPressed,
        // which ignores back in that case.
        if (movingFiles) return true;
        return super.isExtraBackHandled();
    }

    @Override
	protected boolean handleCallback(ActionRequest actionRequest) 
	{
		try
		{
			// 10154 and 10219 end the move as successful, 10155 ends it as failed and logs
			// errorMessage, and 10156 carries position and total for the bar. Any other action, or
			// an exception while handling, goes to the superclass.
			switch(actionRequest.action)
			{
			case 10154:
				AppLog.verbose("move","move finished, ok");
				canFinish=true;
				onMoveFinished(true);
                return true;
			case 10155:
				AppLog.verbose("move","move finished, error "+actionRequest.errorMessage);
				canFinish=true;
				onMoveFinished(false);
                return true;
            case 10219:
                AppLog.verbose("move","move finished, ok");
                canFinish=true;
                onMoveFinished(true);
                return true;
			case 10156:
				updateProgress(actionRequest.position,actionRequest.total);
                return true;
			}
		}
		catch(Exception ex)
		{
			AppLog.error("move","MOVE IMAGES callback error:"+ex.getMessage());
		}

		return super.handleCallback(actionRequest);
	}
	
	
	@Override
	public Object onSaveInstanceData()
	{
		//save data across instances
		try
		{
			RestartState data=new RestartState();
			data.extras.put("prgValue",prgValue);
			data.extras.put("prgMax" , prgMax);
			data.extras.put("canFinish" , canFinish);
			data.extras.put("movingFiles" ,movingFiles);
			data.extras.put("moveFlag" ,moveFlag);
			data.extras.put("moveScoped" ,moveScoped);
			data.extras.put("fromPath" ,fromPath);
			data.extras.put("toPath" ,toPath);
			data.extras.put("mask" ,mask);
			
			return data;
		}
		catch (Exception ex)
		{
			// On failure the error is logged and null is returned in place of the state.
			AppLog.error("InstanceData",ex.getMessage());
			return null;
		}
	}


	@Override
	public void onBackPressed()
	{
		//prevent back during move
        if (movingFiles) return;
            
        // Outside file moves, back only calls finish; onDestroy then marks the task finished.
        finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.move_images);

		UiHelper.hideKeyboard(this);
		
		RestartState data=getRestartState();
		
		if (data!=null)
		{
			// The unboxing casts assume every key written by onSaveInstanceData is present. A
			// missing key throws here.
			prgValue=(Integer)data.extras.get("prgValue");
			prgMax=(Integer)data.extras.get("prgMax");
			canFinish=(Boolean)data.extras.get("canFinish");
			movingFiles=(Boolean)data.extras.get("movingFiles");
			moveFlag=(Integer)data.extras.get("moveFlag");
			moveScoped=(Boolean)data.extras.get("moveScoped");
			fromPath=(String)data.extras.get("fromPath");
			toPath=(String)data.extras.get("toPath");
			mask=(String)data.extras.get("mask");
			if (mask==null) mask="";
		}
		else
		{
			// A fresh launch reads its settings from the intent; moveScoped keeps its default
			// false unless the storage mode 5 case below applies.
			Intent i=getIntent();
			movingFiles=i.getBooleanExtra("movingFiles",false);
			canFinish=i.getBooleanExtra("canFinish",false);
			moveFlag=i.getIntExtra("moveFlag", 0);
			fromPath=i.getStringExtra("fromPath");
			toPath=i.getStringExtra("toPath");
			mask=i.getStringExtra("mask");
			if (mask==null) mask="";

            // With no source path and storage mode 5, the activity sets up a scoped move from the
            // root dir to the files dir by itself.
            if (CommonUtils.isNullOrBlank(fromPath))
                if (FileHelper.storageMode == 5) {
                    movingFiles =true;
                    moveScoped =true;
                    fromPath = FileHelper.getRootDir();
                    toPath = FileHelper.getFilesDir();
                    mask = "";
                    AppLog.verbose("move","going to scoped");
                }

			AppLog.verbose("move","from "+fromPath+" to "+toPath);
		}
		
		// Must run before the canFinish check, since in modes 0, 1 and 4 it ends the move and sets
		// canFinish.
		updateStatusText();

		if (canFinish)
		{
            markTaskFinished();
		}
		else
			startMoveTask();
		
	}


	@Override
	protected void onDestroy() 
	{
		// Only a real finish counts; a destroy for recreation leaves canFinish and moveSequence as
		// they are.
		if (this.isFinishing()) markTaskFinished();
		super.onDestroy();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	}

	@Override
	protected void onRestart() 
	{
		super.onRestart();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Redraws the text and the progress each time the activity comes back to the front.
		updateStatusText();
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
	}

	
	public void stop_clicked(View button) 
	{
        // Marks the task finished first, then reports failure, which shows the failure toast and
        // closes the activity.
        markTaskFinished();
		onMoveFinished(false);
		
	}
	
	
	

}
