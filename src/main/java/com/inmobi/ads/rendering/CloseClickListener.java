/*
 * Handles a tap on the ad's close control: it passes the activity to onCloseRequested, then asks
 * the activity's ad container to close, logging rather than rethrowing any exception.
 */
package com.inmobi.ads.rendering;

import android.view.View;

import com.inmobi.media.Logger;

final class CloseClickListener
		implements View.OnClickListener
{
	final InMobiAdActivity activity;

	CloseClickListener(InMobiAdActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View view)
	{
		// This runs before the container request, so it takes effect even when requestClose
		// throws.
		InMobiAdActivity.onCloseRequested(this.activity);
		try
		{
			this.activity.adContainer.requestClose();
			return;
		}
		catch (Exception e)
		{
			String tag = InMobiAdActivity.TAG;
			Logger.log(2, "InMobi", "SDK encountered unexpected error in processing close request");
		}
	}
}
