/*
 * Runs playlist work on one background worker thread: each queued intent loads a playlist file,
 * expands the current playlist with track details read from string-array resources, or saves it to
 * a file, and local broadcasts inside the process announce the outcome. Each step records a
 * PlaylistStatus in a volatile field and also in private shared preferences, so other components
 * can query progress through the static getters without a service instance. A static field holds
 * the loaded or expanded playlist, and later expand and save requests read it. Cancel requests
 * skip the queue in onStartCommand and flag the running loader and expander, which the worker
 * checks after each step.
 */
package surah.yaseen.pdf;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1622296517_ad5f8f460e_PlaylistManager extends IntentService {
	private static final String PREFIX = "surah.yaseen.pdf.Audioplayer_1622296517_ad5f8f460e.PlaylistManager.";
	private static final String EXTRA_PREFIX = "surah.yaseen.pdf.PlaylistManager.extra.";
	private static final String PREFS_NAME = "surah.yaseen.pdf.Audioplayer_1622296517_ad5f8f460e.PlaylistManager";

	/**
	 * All action and broadcast names start with PREFIX, which getActionPrefix exposes so receivers
	 * can match them; extra keys use the separate EXTRA_PREFIX.
	 */
	private static final String ACTION_LOAD = PREFIX + "action.LOAD", ACTION_EXPAND = PREFIX + "action.EXPAND", ACTION_SAVE = PREFIX + "action.SAVE", ACTION_CANCEL = PREFIX + "action.CANCEL", BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED", BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED", BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED", BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED", BROADCAST_ERROR = PREFIX + "broadcast.ERROR", EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME", EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID", EXTRA_STATUS = EXTRA_PREFIX + "STATUS", EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS", EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID", EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID", EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID", EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String STATUS = "STATUS";
	private LocalBroadcastManager broadcaster;

	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and change the state of
	 * the loader and expander that the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only in onStartCommand and never cleared in this class, so it stays set for every later
	 * request this instance handles.
	 */
	private volatile boolean cancelled;

	/**
	 * Creates an intent that makes this service load the specified playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1622296517_ad5f8f460e_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
		// through this intent is never reported STALE.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		SharedPreferences sharedPref = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// With no stored status, for example before the service has ever run, the result is
		// UNKNOWN.
		if (sharedPref == null || !sharedPref.contains(STATUS)) {
			return status;
		}
		String s = sharedPref.getString(STATUS, PlaylistStatus.UNKNOWN.name());
		// valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
		// constant.
		status = PlaylistStatus.valueOf(s);
		return status;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor prefEditor = sharedPref.edit();
			if (prefEditor != null) {
				prefEditor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// reads the new value.
				prefEditor.commit();
			}
		}
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts here as well as LOADING, the same case that isSavingOrExpanding also
		// accepts.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {
		return PREFIX;
	}

	public Audioplayer_1622296517_ad5f8f460e_PlaylistManager() {
		super("Audioplayer_1622296517_ad5f8f460e_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving because savePlaylist reuses the playlistLoader
		// field for the save. Otherwise a load still LOADING or WAITING is marked CANCELLED, which
		// loadPlaylist and onHandleIntent then treat as a cancel.
		if ((status != PlaylistStatus.SAVING) && playlistLoader != null && (playlistLoader.state == Playlist.PlaylistLoader.State.LOADING || playlistLoader.state == Playlist.PlaylistLoader.State.WAITING)) {
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.State.EXPANDING || playlistExpander.state == Playlist.PlaylistExpander.State.WAITING)) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Intent loadedBroadcast;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// The status must be set before any broadcast, because broadcastError and the
			// NOT_LOADED broadcast copy the current status field into the intent.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, the maximum age defaults to one day.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Checked after the load returns, so a cancel that arrived on the main thread during
			// the load overrides any result.
			if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				loadedBroadcast = new Intent();
				loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				setCurrentPlaylist(playlist);
				loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
				loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(loadedBroadcast);
			} else {
				loadedBroadcast = new Intent();
				loadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Here loadPlaylist has left the status at STALE, NOT_FOUND or ERROR_LOADING,
				// which tells receivers why no playlist came back.
				loadedBroadcast.putExtra(EXTRA_STATUS, status.name());
				loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(loadedBroadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion works on the static current playlist, so a load or setCurrentPlaylist must
			// come first; without one the request fails with ERROR_EXPANDING.
			Playlist playlist = getCurrentPlaylist();
			Playlist expandedPlaylist = null;
			String playlistId = null;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistId = playlist.id;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving after expansion needs the flag and a filename other than the empty string; a
			// null filename passes this test and then ends in ERROR_SAVING inside savePlaylist.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (!cancelled && playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Add the track details from the resource arrays to the playlist
					expandedPlaylist = expandPlaylist(resources, playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			// Checked again after expanding because onStartCommand may cancel the expander while
			// expandPlaylist runs.
			if (playlistExpander != null) {
				if (playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				Intent expandedBroadcast = new Intent();
				expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist replaces the current one, so a later save writes the
				// version with track details.
				setCurrentPlaylist(expandedPlaylist);
				expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcaster.sendBroadcast(expandedBroadcast);
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If there is no current playlist, or the filename is null or empty, savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancel requests are handled in onStartCommand
		}
	}

	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillisecs) {
		Playlist loadedPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		try {
			long loadTimeMillisecs = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (playlistLoader.isCancelled() || playlistLoader.state == Playlist.PlaylistLoader.State.FAILED) {
				// Loading was cancelled or failed. A cancel is reported by the caller, and a
				// failure as ERROR_LOADING.
				if (playlistLoader.state == Playlist.PlaylistLoader.State.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// Example: a load at 90,000,000 ms of a playlist stamped 10,000,000 ms gives an age of
			// 80,000,000 ms, below one day's 86,400,000 ms, so it is FRESH. A stamp later than the
			// load time gives a negative age and counts as too old, and a maximum of 0 or less
			// skips the test.
			long playlistAgeMillisecs = loadTimeMillisecs - playlistLoader.dateTimeMillisecs;
			boolean playlistTooOld = maxPlaylistAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxPlaylistAgeMillisecs);
			// A stale playlist is not built, so the method returns null and the caller sends
			// NOT_LOADED with status STALE.
			if (playlistTooOld) {
				// Playlist is too old.
				setStatus(PlaylistStatus.STALE);
			} else {
				loadedPlaylist = new Playlist(playlistLoader, this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(loadedPlaylist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
	}

	private Playlist expandPlaylist(Resources resources, Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist expandedPlaylist = null;
		// Create a new PlaylistExpander to do the actual expansion
		if (playlist != null) {
			// Kept in the field so onStartCommand and onDestroy can cancel it while expand runs.
			playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
			// Read the files, titles, descriptions and track types of each track
			// from resources
			String[] files = resources.getStringArray(filesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descriptions = resources.getStringArray(descriptionsResId);
			String[] trackTypes = resources.getStringArray(trackTypesResId);

			// Playlist-level details are copied onto the expander so the rebuilt playlist keeps
			// them.
			playlistExpander.songWriter = playlist.songwriter;
			playlistExpander.type = playlist.type;
			playlistExpander.artist = playlist.artist;
			playlistExpander.date = playlist.date;

			// Add the tracks into the playlist.
			expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
		}
		return expandedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// If any condition fails, or the write throws IOException, control falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Create the playlistLoader to do the actual saving
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			try {
				playlistLoader.save(this, filename);
				// Done saving the playlist
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Receivers get the status name current at the call, and get the filename and playlist id only
	 * when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(BROADCAST_ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorBroadcast);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent savedBroadcast = new Intent();
		savedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		savedBroadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(savedBroadcast);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled immediately instead of being queued
		String action = (intent != null) ? intent.getAction() : null;
		// This runs on the main thread before IntentService queues the intent, so a cancel takes
		// effect while the worker is still busy with an earlier request.
		if (intent != null && ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// onDestroy, which follows stopSelf, cancels any loader or expander that is still
			// active.
			stopSelf();
		}
		// The cancel intent is still queued by the superclass, and onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
