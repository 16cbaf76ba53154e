/*
 * Relays events of a playlist request made for one audio item to the activity. Results go to
 * handlePlaylistResult together with that item.
 */
package com.fentevan.arisha;

final class Audioplayer_1592743318_7545e7790b_AudioPlaylistListener implements PlaylistRequest.PlaylistListener {

	// Define local members
	private final Audioplayer_1592743318_7545e7790b activity;
	private final AudioItem item;

	Audioplayer_1592743318_7545e7790b_AudioPlaylistListener(final Audioplayer_1592743318_7545e7790b activity, final AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	/*
	 * 
	 * Implementation of PlaylistListener
	 */

	@Override
	public final void onResult(final PlaylistResult result) {
		activity.handlePlaylistResult(item, result);
	}

	// Keeps the message of the error statuses -3 and -1
	@Override
	public final void onMessage(final String message, final int status) {
		// Messages with any other status are dropped and leave the previous lastErrorMessage in
		// place.
		if (status == -3
				|| status == -1) {
			activity.lastErrorMessage = message;
		}
	}

}
