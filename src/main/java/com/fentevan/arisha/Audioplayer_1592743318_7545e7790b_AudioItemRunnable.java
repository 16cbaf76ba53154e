package com.fentevan.arisha;

/**
 * Shows track info built from the item alone, with every other field empty.
 */
final class Audioplayer_1592743318_7545e7790b_AudioItemRunnable implements Runnable 
{
	// Define members
	final AudioItem item;
	final Audioplayer_1592743318_7545e7790b activity;

	/**
	 * @param activity
	 * @param audioItem
	 */
	Audioplayer_1592743318_7545e7790b_AudioItemRunnable(final Audioplayer_1592743318_7545e7790b activity, final AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
		
	}
	
	/**
	 * Like the dialog callback, this refreshes the controls once trackInfoAvailable is set.
	 */
	@Override
	public final void run() 
	{
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoDescription = "";
		activity.trackInfoComment = "";
		activity.trackInfoSource = item.source;
		activity.updateTrackInfo();
		activity.trackInfoAvailable = true;
		activity.refreshControls();
		activity.showDialog(2);
	}
}
