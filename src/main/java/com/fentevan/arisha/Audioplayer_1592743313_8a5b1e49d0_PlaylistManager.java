package com.fentevan.arisha;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time. Each step's status is kept in a field and mirrored to shared preferences so other
 * components can query it through readStatus, and each outcome goes out as a local broadcast.
 */
public class Audioplayer_1592743313_8a5b1e49d0_PlaylistManager extends IntentService {

	// Control
	private volatile PlaylistStatus status;
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
	 * Once set it stays set for this service instance, so later LOAD and EXPAND intents handled by
	 * it report cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	// Playlist loader
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Replaced after a successful load and after a successful expansion; SAVE writes whatever it
	 * holds at that moment.
	 */
	private static Playlist currentPlaylist;
	/*
	 * Shared with broadcast receivers; the broadcast intents only carry the
	 * playlist ID.
	 */

	// Playlist expander
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so the file is used whatever
	 * its age. Without this extra, onHandleIntent would fall back to one day.
	 */
	static Intent createLoadIntent(Context callingContext, String filename) {
		Intent intent;

		intent = new Intent("com.fentevan.arisha.Audioplayer_1592743313_8a5b1e49d0.PlaylistManager.action.LOAD", null,
				callingContext, Audioplayer_1592743313_8a5b1e49d0_PlaylistManager.class);

		intent.putExtra("com.fentevan.arisha.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.fentevan.arisha.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns null when the load is cancelled or paused, or when the file is stale, missing or
	 * unreadable. Cancelled or paused loads leave the status untouched, so it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result;

		// Have we been instantiated?
		result = null;
		// Kept in the field so that onDestroy and a CANCEL intent can mark this loader cancelled
		// while it runs.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				long now;

				// Remember the "current" time
				now = System.currentTimeMillis();

				// Load the playlist descriptor
				this.loader.load(this, filename);

				// Was the load cancelled or paused?
				if (!this.loader.isCancelled() && !this.loader.isPaused()) {
					// Age of the playlist file in milliseconds
					long age;

					// The time is taken before loading, so load time does not count toward age.
					// With maxAge 86400000 (one day), a file modified 90000000 ms before now is
					// STALE. A negative age, from a modification time after now, is also stale
					// unless maxAge is 0 or less.
					age = (now - this.loader.lastModified);

					// Is it too old? Zero is never too old.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						result = this.loader.getPlaylist(this);

						this.updateStatus(PlaylistStatus.FRESH);

						// Share playlist object
						AudioService.setLoadedPlaylist(result);
					}

					else
						this.updateStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e) {
				this.updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();

				this.updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * A null playlist, or a null or empty filename, reports ERROR_SAVING without touching the
	 * loader. Otherwise the loader is replaced, and onDestroy leaves it running while the status
	 * is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			// Error saving playlist
			this.updateStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}

		else {
			this.updateStatus(PlaylistStatus.SAVING);
			this.loader =
					new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) try {
				this.loader.save(this, filename);

				// Playlist was saved
				this.updateStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(filename);
			}
			catch (IOException e) {
				e.printStackTrace();

				// Error saving playlist
				this.updateStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return "com.fentevan.arisha.Audioplayer_1592743313_8a5b1e49d0.PlaylistManager.";
	}

	/**
	 * Every change is committed synchronously, so a readStatus call from another component sees it
	 * as soon as this returns.
	 */
	private void updateStatus(PlaylistStatus status) {
		// Remember the status
		this.status = status;

		// Save status to shared preferences
		this.saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences;

		// The preferences file name is the action prefix without its trailing dot; readStatus must
		// use the same name.
		sharedPreferences =
				this.getSharedPreferences(getActionPrefix().substring(0,
						getActionPrefix().length() - 1),
						MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor prefsEditor;

			prefsEditor = sharedPreferences.edit();
			if (prefsEditor != null) {
				// Save status as string
				prefsEditor.putString(key, status.name());

				// Commit changes
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. The stored string must be a
	 * PlaylistStatus constant name, because valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status;
		SharedPreferences sharedPreferences;

		status = PlaylistStatus.UNKNOWN;
		sharedPreferences =
				context.getSharedPreferences(getActionPrefix().substring(0,
										getActionPrefix().length() - 1),
						MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) 
			status =
					PlaylistStatus.valueOf(sharedPreferences.getString(
							"STATUS",
							PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	public Audioplayer_1592743313_8a5b1e49d0_PlaylistManager() {
		super("Audioplayer_1592743313_8a5b1e49d0_PlaylistManager");

		this.status = PlaylistStatus.UNKNOWN;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent;

		// Create intent
		intent = new Intent();

		// Set intent properties
		intent.setAction("com.fentevan.arisha.Audioplayer_1592743313_8a5b1e49d0.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fentevan.arisha.PlaylistManager.extra.FILENAME", filename);

		this.localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistID) {
		Intent intent;

		// Create intent
		intent = new Intent();

		// Set intent properties
		intent.setAction("com.fentevan.arisha.Audioplayer_1592743313_8a5b1e49d0.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fentevan.arisha.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) intent.putExtra("com.fentevan.arisha.PlaylistManager.extra.FILENAME", filename);
		if (playlistID != null) intent.putExtra(
				"com.fentevan.arisha.PlaylistManager.extra.PLAYLIST_ID",
				playlistID);

		// Broadcast message
		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status;

		// Get last status
		status = readStatus(context);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status;

		// Get last status
		status = readStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status;

		// Get last status
		status = readStatus(context);

		// EXPANDING also counts as saving here.
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/*
	 * 
	 * Methods overridden for inherited classes
	 * 
	 */

	@Override
	public void onCreate() {
		// Call superclass implementation
		super.onCreate();

		// Get local broadcast manager
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader is not cancelled while saving, so a running save can finish. A running or pending
	 * expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		// Cancel loading
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isRunning()
					|| this.loader.isPending())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Cancel expanding
		if (this.expander != null && (this.expander.isRunning()
				|| this.expander.isPending())) {
			this.expander.cancel();
		}

		// Call superclass implementation
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread. Each branch sets its in-progress status first, so readStatus
	 * reports it while the work runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;

		if (intent != null) {
			// Determine the action
			action = intent.getAction();
			if ("com.fentevan.arisha.Audioplayer_1592743313_8a5b1e49d0.PlaylistManager.action.LOAD".equals(action)) {
				Playlist playlist;
				long maxAge;
				String filename;

				// We'll report loading status
				this.updateStatus(PlaylistStatus.LOADING);

				// Retrieve filename of playlist to load
				filename =
						intent.getStringExtra("com.fentevan.arisha.PlaylistManager.extra.FILENAME");

				// Retrieve maximum age for playlist file (read), one day by default
				maxAge =
						intent.getLongExtra("com.fentevan.arisha.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);

				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = this.loadPlaylist(filename, maxAge);
					// A CANCEL can arrive during loadPlaylist, so the service flag, the loader and
					// the expander are all checked before anything is reported as a result.
					if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
						if (playlist == null) {
							Intent resultIntent;

							// Create intent
							resultIntent = new Intent();

							// Set intent properties
							resultIntent.setAction("com.fentevan.arisha.Audioplayer_1592743313_8a5b1e49d0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							resultIntent.putExtra(
									"com.fentevan.arisha.PlaylistManager.extra.STATUS",
									this.status.name());
							resultIntent.putExtra(
									"com.fentevan.arisha.PlaylistManager.extra.FILENAME",
									filename);

							/*
							 * Broadcast message, indicating that the playlist could
							 * not be loaded.
							 */
							this.localBroadcastManager.sendBroadcast(resultIntent);
						}

						// We received a playlist object?
						else if (playlist != null) {
							Intent resultIntent;

							// Create intent
							resultIntent = new Intent();

							// Set intent properties
							resultIntent.setAction("com.fentevan.arisha.Audioplayer_1592743313_8a5b1e49d0.PlaylistManager.broadcast.PLAYLIST_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so that receivers calling
							// getCurrentPlaylist get this playlist.
							currentPlaylist = playlist;
							resultIntent.putExtra(
									"com.fentevan.arisha.PlaylistManager.extra.FILENAME",
									filename);
							resultIntent.putExtra(
									"com.fentevan.arisha.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);

							/*
							 * Broadcast message, indicating that a playlist has
							 * been loaded. The playlist itself is handed over
							 * via the 'static' Playlist class variable.
							 */
							this.localBroadcastManager.sendBroadcast(resultIntent);
						}
					}

					// Processing of message was cancelled
					else {
						// Report cancellation
						this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				}
				else {
					this.updateStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}

			// EXPAND playlist
			else if ("com.fentevan.arisha.Audioplayer_1592743313_8a5b1e49d0.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist result;
				String playlistID;
				Playlist playlist;
				int resFilesID;
				boolean saveAfterExpandingValid;
				int resTitlesID;
				int resDescriptionsID;
				int resTrackTypesID;

				// We'll report expanding status
				this.updateStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the playlist left by an earlier LOAD. If there is none,
				// ERROR_EXPANDING is broadcast with neither a filename nor an ID.
				playlist = currentPlaylist;
				if (playlist != null) {
					result = null;
					playlistID = playlist.id;

					// Get extras
					resFilesID =
							intent.getIntExtra("com.fentevan.arisha.PlaylistManager.extra.FILES_RES_ID", 0);

					resTitlesID =
							intent.getIntExtra("com.fentevan.arisha.PlaylistManager.extra.TITLES_RES_ID", 0);
					resDescriptionsID =
							intent.getIntExtra(
									"com.fentevan.arisha.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					resTrackTypesID =
							intent.getIntExtra(
									"com.fentevan.arisha.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);

					String filename =
							intent.getStringExtra("com.fentevan.arisha.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra("com.fentevan.arisha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
					// Save playlist, if option is set and filename has valid value
						saveAfterExpandingValid = true;
					else saveAfterExpandingValid = false;

					if (this.cancelled) {
						// Report cancellation
						this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
					}

					else if (playlist != null)
					// Expand playlist
					{
						Resources resources =
								this.getResources();
						if (resources != null) {
							// Expand playlist data
							this.expander =
									new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (this.expander != null) {
								String[] fileNames;
								String[] titleList;
								String[] descriptions;
								String[] trackTypes;

								// Retrieve resources
								fileNames =
										resources.getStringArray(resFilesID);
								titleList =
										resources.getStringArray(resTitlesID);
								descriptions =
										resources.getStringArray(resDescriptionsID);
								trackTypes =
										resources.getStringArray(resTrackTypesID);

								// Transfer custom properties
								this.expander.author = playlist.author;
								this.expander.album = playlist.album;
								this.expander.genre = playlist.genre;
								this.expander.artwork = playlist.artwork;

								// @formatter:off
								// Expand playlist data
								result =
										this.expander.expand(
												fileNames,
												titleList,
												descriptions,
												trackTypes).toPlaylist();
								//@formatter:on
							}
						}
					}

					// Cancellation takes precedence over any result.
					if (this.expander != null && this.expander.isCancelled()) {
						// Report cancellation
						this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistID);
					}

					// No result?
					else if (result == null) {
						// Report error
						this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistID);
					}

					else {
						// Report status
						this.updateStatus(PlaylistStatus.EXPANDED);

						// Share expanded playlist data
						AudioService.setExpandedPlaylist(result);

						if (result != null) {
							Intent resultIntent;

							// Create intent
							resultIntent = new Intent();

							// Set intent properties
							resultIntent.setAction("com.fentevan.arisha.Audioplayer_1592743313_8a5b1e49d0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded result replaces the current playlist before the
							// broadcast.
							currentPlaylist = result;
							resultIntent.putExtra(
									"com.fentevan.arisha.PlaylistManager.extra.PLAYLIST_ID",
									result.id);

							/*
							 * Broadcast message, indicating that a playlist has
							 * been expanded. The playlist itself is handed over
							 * via the 'static' Playlist class variable.
							 */
							this.localBroadcastManager.sendBroadcast(resultIntent);
						}

						/*
						 * Save playlist data
						 */
						if (saveAfterExpandingValid) this.savePlaylist(result, filename);
					}
				}

				else {
					// Report error
					this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}

			// SAVE playlist
			else if ("com.fentevan.arisha.Audioplayer_1592743313_8a5b1e49d0.PlaylistManager.action.SAVE".equals(action)) {
				String filename;

				// Report status
				this.updateStatus(PlaylistStatus.SAVING);

				// Retrieve filename to use to save playlist to
				filename =
						intent.getStringExtra("com.fentevan.arisha.PlaylistManager.extra.FILENAME");

				// Saves the current playlist as it stands; if there is none, ERROR_SAVING is
				// broadcast.
				this.savePlaylist(currentPlaylist, filename);
			}

			// CANCEL is handled in onStartCommand()
			else if ("com.fentevan.arisha.Audioplayer_1592743313_8a5b1e49d0.PlaylistManager.action.CANCEL".equals(action)) {
			}
		
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while another
	 * intent is still being handled. The CANCEL intent itself still reaches onHandleIntent, where
	 * it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		String action;

		if (intent != null) {
			// Determine the action
			action = intent.getAction();

			// CANCEL
			if ("com.fentevan.arisha.Audioplayer_1592743313_8a5b1e49d0.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;

				// Cancel loading playlist
				if (this.loader != null)
					this.loader.state =
							Playlist.PlaylistLoader.LoaderState.CANCELLED;

				// Cancel expanding playlist
				if (this.expander != null) this.expander.cancel();

				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still pending or running.
				this.stopSelf();
			}
		}

		// Call superclass implementation
		return super.onStartCommand(intent, flags, startID);
	}
}
