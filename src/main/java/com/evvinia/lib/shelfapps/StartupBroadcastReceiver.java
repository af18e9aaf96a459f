package com.evvinia.lib.shelfapps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartupBroadcastReceiver
	extends BroadcastReceiver
{ 
	@Override
	public void onReceive(Context context, Intent parms)
	{
		// getAction() is dereferenced directly, so a broadcast with no action throws here.
		String action = parms.getAction();
		if (action.length() > 0) {
			AppSettings.reinitSettings(context);
			AppSettings.updateAlarms(context);
			// runs the alarm actions now, so a backup that fell due while the device was off is made
			com.evvinia.lib.centraldata.CloudSync.scheduleAlarm(context, false);
		}
	}
}
