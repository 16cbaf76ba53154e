/*
 * Copies the audio item's title and source, plus artist, album and description from an optional
 * ExpandInfo, into the activity's track-info fields, then refreshes the controls and shows dialog
 * 2.
 */
package com.fentevan.arisha;

final class Audioplayer_1592743318_7545e7790b_AudioDialogCallback implements DialogCallback {

	private final AudioItem item;
	private final Audioplayer_1592743318_7545e7790b activity;

	Audioplayer_1592743318_7545e7790b_AudioDialogCallback(final Audioplayer_1592743318_7545e7790b activity, final AudioItem audioItem) {
		super();
		
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final ExpandInfo expandInfo) {
		// Dialog 3 is removed and the old track info reset before any field is refilled.
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null expandInfo leaves artist, album and description as empty strings, never null.
		if (expandInfo != null) {
			activity.trackInfoArtist = expandInfo.artist;
			activity.trackInfoAlbum = expandInfo.album;
			activity.trackInfoDescription = expandInfo.description;
		}

		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoDescription = "";
		}
		activity.trackInfoComment = "";
		activity.trackInfoSource = item.source;
		activity.updateTrackInfo();
		
		// The availability flag is set after updateTrackInfo and before refreshControls and
		// showDialog(2) run.
		activity.trackInfoAvailable = true;
		activity.refreshControls();
		activity.showDialog(2);
	}
	
}
