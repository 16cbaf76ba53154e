/*
 * Closes dialog 3 on the activity and shows a long toast saying track info could not be obtained.
 */
package com.fentevan.arisha;

import android.widget.Toast;

final class Audioplayer_1592743318_7545e7790b_TrackInfoErrorRunnable implements Runnable 
{
	// Define members
	final Audioplayer_1592743318_7545e7790b activity;

	/**
	 * @param activity
	 */
	Audioplayer_1592743318_7545e7790b_TrackInfoErrorRunnable(final Audioplayer_1592743318_7545e7790b activity) 
	{
		// The activity is held so run() can close its dialog and serve as the toast's context.
		this.activity = activity;
	}
	
	@Override
	public final void run() 
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
