/*
 * Drives a list screen that shows one playlist of audio tracks and controls playback through a
 * bound AudioService, while a bound AudioCacheService downloads, resets and deletes local copies.
 * The playlist is either built at once from string-array resources or, when Playlist.isExpandable
 * says so, loaded, expanded and saved by Audio23806_PlaylistManager through intents, whose
 * broadcasts reach receivers registered in onStart and removed in onStop. Commands to the service
 * go out as startService intents built from the service's own action strings. isPlayingPlaylist
 * compares this activity's playlist with the service's to decide whether prev, next, the
 * play/pause buttons and the seek bar drive the service or only the list. Shuffle and repeat modes
 * live in a shared preferences file and are pushed to both playlists, while list position, the
 * refresh spinner and the track-info dialog survive restarts through preferences and the
 * instance-state bundle.
 */
package fr.evdaro.sourateyassen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.io.File;
import java.io.IOException;

/**
 * One onClick serves the play, pause, prev, next, shuffle and repeat controls that onCreate wires
 * to this listener.
 */
public class Audio23806 extends SherlockListActivity implements
		View.OnClickListener {
	// ------------------------------------------------------------------------
	static boolean continuePlaying = true;
	/**
	 * Shared by every instance; onCreate asks it whether the action bar shows home-as-up.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	// ---- The broadcast receivers ----
	private Audio23806_PlaylistManagerReceiver playlistManagerReceiver;
	private Audio23806_AudioServiceReceiver audioServiceReceiver;
	private Audio23806_SetRingtoneReceiver setRingtoneReceiver;

	// ---- Track info ----
	private Audio23806_CacheSyncTask cacheSyncTask;
	/**
	 * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog; null until that
	 * dialog is first created.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog, captured in onSaveInstanceState only while the
	 * dialog shows and read back in onCreate with a default of 0.
	 */
	int trackInfoScrollY;
	/**
	 * Track-info texts shown by onPrepareDialog for dialog 2; a null or empty value hides that
	 * field's heading, divider and text. Each is saved and restored through the instance-state
	 * bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; saved under GettingTrackInfo, so a recreate during a fetch
	 * counts as restoring track info in onCreate.
	 */
	AudioItem trackInfoItem;
	/**
	 * Metadata task started by onPrepareDialog for dialog 3; onDestroy cancels it.
	 */
	InfoTask trackInfoTask;
	boolean showingTrackInfo;

	/**
	 * True when the playlist goes through the playlist manager instead of being built from
	 * resources; it gates loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * onCreate clears it; while set, refreshList may restart playback at track 0, and it is
	 * cleared there only once both a playlist and the service exist.
	 */
	boolean needsPlaylistSync;
	/**
	 * Set by onRetainNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Refresh action item that showProgress turns into a spinner; null before the menu is built or
	 * when the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a showProgress call made before refreshMenuItem existed, so onCreateOptionsMenu can
	 * replay it; it is also carried across recreation in the bundle.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate derives it from
	 * playlistExpandable.
	 */
	private boolean needRefreshAction;

	// ---- The audio list ----
	Playlist playlist;
	/**
	 * Added to list positions to get playlist indices in the click and context-menu handlers, and
	 * in the context-menu builder.
	 */
	private int listOffset;
	/**
	 * ListView state taken from the bundle in onRestoreInstanceState and applied once in onResume,
	 * then dropped.
	 */
	private Parcelable listState;
	AudioCache audioCache;

	// ---- The audio controls ----
	SeekBar seekBar;
	/**
	 * These views are looked up lazily and cached; each setter finds the view again whenever its
	 * field is null, for example after onStop clears them.
	 */
	TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageView backgroundImageView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last title passed to setTrackTitle, saved under StatusText so the title reappears after
	 * recreation.
	 */
	String statusText;

	// ---- PlaybackService stuff ----
	AudioService audioService;
	/**
	 * Checked in onStart before binding the cache service and reset when onStop unbinds it.
	 */
	boolean audioCacheBound;
	AudioCacheService audioCacheService;

	/**
	 * -1 means not yet read. onCreate fetches it from ActionBarHelper only then.
	 */
	int themeStyle = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Together with bindRequested, decides in onStart, playTrack and onStop whether to bind or
	 * unbind the audio service.
	 */
	boolean serviceBound = false;
	/**
	 * True from the moment bindService is called until onStop unbinds, so onStart does not bind a
	 * second time while the connection is still pending.
	 */
	private boolean bindRequested = false;
	/**
	 * Feature switches read when building and handling the context menu; all start true and
	 * nothing in this class changes them. shareProviderEnabled decides whether the menu keeps the
	 * share action provider.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareProviderEnabled = true;
	boolean showCurrentTime = false;
	/**
	 * Created with the activity, so runnables posted from onPrepareDialog run on the thread that
	 * built it, after the current call returns.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, read once at the end of onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	// ------------------------------------------------------------------------
	private ServiceConnection audioServiceConnection = new Audio23806_AudioServiceConnection(
			this);

	// ------------------------------------------------------------------------
	private ServiceConnection cacheServiceConnection = new Audio23806_CacheServiceConnection(
			this);

	// ------------------------------------------------------------------------
	Blinker blinker = new Blinker(new Audio23806_BlinkRunnable(
			this));
	/**
	 * updateSeekBar posts this on the seek bar 1000 ms later whenever the service is playing.
	 */
	Runnable progressUpdater = new Audio23806_ProgressUpdater(this);

	// ------------------------------------------------------------------------
	private String describeTrack(AudioItem item) {
		// Builds "title (album, artist, year)" from only the parts present; for example title T,
		// no album, artist B and year Y gives "T (B, Y)", and title T with only year Y gives "T
		// (Y)".
		String description = "";
		if (item != null) {
			description = item.getTitle();
			if ((description != null) && (description.length() > 0)) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));
				if (haveAlbum || haveArtist || haveYear) {
					description = description + " (";
					if (haveAlbum) {
						description = description + album;
						if (haveArtist) {
							description = description + ", " + artist;
						}
						if (haveYear) {
							description = description + ", " + year;
						}
					} else if (haveArtist) {
						description = description + artist;
						if (haveYear) {
							description = description + ", " + year;
						}
					} else if (haveYear) {
						description = description + year;
					}
					description = description + ")";
				}
				// Shoutcast items also get their URI after a space, but only when a title was
				// present, since this sits inside the title branch.
				if (item.isShoutcast()) {
					if (description.length() > 0) {
						description = description + " ";
					}
					description = description + item.getUri();
				}
			} else {
				// Without a title the URI alone is used, or an empty string when the URI is null
				// or empty.
				description = item.getUri();
				if ((description == null) || (description.length() <= 0)) {
					description = "";
				} else {
					description = item.getUri();
				}
			}
		}
		// A non-empty description is wrapped in the listening_to format; an empty one is returned
		// as is, which callers treat as nothing to describe.
		return (description.length() > 0) ? getString(R.string.listening_to, description) : description;
	}

	// ------------------------------------------------------------------------
	private String ringtoneTypeName(final int type) {
		// Maps a RingtoneManager type to its display string; any other type throws
		// IllegalArgumentException, so callers must pass one of the three constants.
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				typeName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				typeName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				typeName = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return typeName;
	}

	// ------------------------------------------------------------------------
	private void setAsRingtone(int trackIndex, int type) {
		// Checks run in order: external storage mounted, playlist present, index valid and item
		// found, item not a live stream, and telephony present when the target is the phone
		// ringtone. The first failing check shows a long toast and stops.
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.getType().isLiveStream()) {
						// Can't set a stream as a ringtone
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										ringtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony()
							&& (type == RingtoneManager.TYPE_RINGTONE)) {
						// Notification and alarm sounds are still allowed without telephony; only
						// the ringtone type is refused here.
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The work itself is handed to SetRingtoneService with the item, the
						// playlist folder and the ringtone type as extras.
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"fr.evdaro.sourateyassen.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra(
								"fr.evdaro.sourateyassen.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						intent.putExtra(
								"fr.evdaro.sourateyassen.SetRingtoneService.RINGTONE_TYPE",
								type);
						// The outcome comes back as a RINGTONE_SET or ERROR broadcast, which
						// setRingtoneReceiver hears only while the activity is started.
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}

			} else {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	// ------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	// ------------------------------------------------------------------------
	@Override
	public void onBackPressed() {
		// The helper is told before super.onBackPressed, which by default finishes the activity.
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	// ------------------------------------------------------------------------
	private void loadPlaylist(long maxAge) {
		// Asks the playlist manager service to load the saved JSON playlist, passing maxAge as the
		// MAX_AGE_MILLISECS extra; callers pass 0 or 86,400,000 (24 × 60 × 60 × 1000, one day).
		// Nothing changes here synchronously; the result arrives later as a broadcast to
		// playlistManagerReceiver.
		Intent intent = new Intent(
				"fr.evdaro.sourateyassen.Audio23806.PlaylistManager.action.LOAD",
				null, this, Audio23806_PlaylistManager.class);
		intent.putExtra(
				"fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME",
				"Audio23806_playlist.json");
		intent.putExtra(
				"fr.evdaro.sourateyassen.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	// ------------------------------------------------------------------------
	// Whether the cache service holds a local copy of the given track
	boolean isCachedLocally(String uri) {
		// Checks the URI first because getPath is only called with a non-empty URI and a live
		// cache service.
		return (audioCacheService != null) && (uri != null)
				&& (uri.length() > 0)
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	// ------------------------------------------------------------------------
	@Override
	public void onClick(View v) {
		// play, pause and stop do nothing until audioService is set, because every command is an
		// intent aimed at the service's class.
		if (v != null) {
			final int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// The service gets this activity's playlist and updates it before the play
					// intent goes out, so the intent's track index refers to that list.
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					// Index 0 is sent when there is no playlist.
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra(
							"fr.evdaro.sourateyassen.extra.TRACK_INDEX",
							trackIndex);
					intent.putExtra(
							"fr.evdaro.sourateyassen.extra.PLAYER_TYPE",
							0);
					startService(intent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService
									.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService
									.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// When the service plays this same playlist, prev and next are sent to the
				// service; otherwise only the list's current index moves and the adapter redraws,
				// without starting playback.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService
									.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService
									.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToNext(AdvanceMode.MANUAL);
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				// Any mode other than SEQUENTIAL counts as on, so a tap switches it back to
				// SEQUENTIAL.
				if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setShuffleMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				// Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, persisting the
				// new mode and toasting its resource string.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF: {
						setRepeatMode(RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	// ------------------------------------------------------------------------
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Each context item carries the row's list position as its id and the action as its group,
		// so adding listOffset gives the playlist index; position 2 with offset 0 is track 2. An
		// id of -1 goes straight to super.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			trackIndex += listOffset;
			int groupId = item.getGroupId();
			Intent intent;
			// processed stays true for every known group even when a flag or check stops the
			// action, so those events are never passed on to super.
			boolean processed = true;
			switch (groupId) {
				// Groups 1 to 3 share setAsRingtone and differ only in the RingtoneManager type;
				// each is gated by its own flag.
				case 1: {
					// Ringtone
					if (ringtoneAllowed) {
						setAsRingtone(trackIndex,
								RingtoneManager.TYPE_RINGTONE);
					}
					break;
				}
				case 2: {
					// Notification
					if (notificationAllowed) {
						setAsRingtone(trackIndex,
								RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				}
				case 3: {
					// Alarm
					if (alarmAllowed) {
						setAsRingtone(trackIndex,
								RingtoneManager.TYPE_ALARM);
					}
					break;
				}
				// Shares the row as plain text through ACTION_SEND; when describeTrack gives an
				// empty string, listening_to with the app name is sent instead.
				case 4: {
					// Share
					if (shareAllowed) {
						intent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(trackIndex);
							if (selectedItem != null) {
								String status = describeTrack(selectedItem);
								if (status.length() == 0) {
									status = getString(
											R.string.listening_to,
											ActionBarHelper.getAppName(this, themeStyle));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT",
										status);
							} else {
								Toast.makeText(
										this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				// Remembers the row and opens progress dialog 3; onPrepareDialog then starts the
				// metadata task for trackInfoItem.
				case 6: {
					// Get track info
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
							selectedItem.getType().isLiveStream();
							trackInfoItem = selectedItem;
							showDialog(3);
						}
					}
					break;
				}
				// Only cacheable, non-live items are downloaded. With the cache service bound it
				// is called directly; otherwise a DOWNLOAD intent to AudioCacheService carries the
				// URI and an AUTOPLAY extra, true here and false for group 12, and the third
				// startDownload argument follows the same flag.
				case 11: {
					// Download and listen
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
							if (selectedItem.isCacheable()) {
								PlayerType itemType = selectedItem
										.getType();
								if (!itemType.isLiveStream()) {
									if (audioCacheService != null) {
										audioCacheService.startDownload(selectedItem.getUri(), false, true);
									} else {
										intent = new Intent(
												"fr.evdaro.sourateyassen.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
										intent.putExtra(
												"fr.evdaro.sourateyassen.extra.FROM_URI",
												selectedItem.getUri());
										intent.putExtra(
												"fr.evdaro.sourateyassen.extra.AUTOPLAY",
												true);
										startService(intent);
									}
								}
							}
						}
					}
					break;
				}
				case 12: {
					// Download only
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
							if (selectedItem.isCacheable()) {
								PlayerType itemType = selectedItem
										.getType();
								if (!itemType.isLiveStream()) {
									if (audioCacheService != null) {
										audioCacheService.startDownload(selectedItem.getUri(), false, false);
									} else {
										intent = new Intent(
												"fr.evdaro.sourateyassen.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
										intent.putExtra(
												"fr.evdaro.sourateyassen.extra.FROM_URI",
												selectedItem.getUri());
										intent.putExtra(
												"fr.evdaro.sourateyassen.extra.AUTOPLAY",
												false);
										startService(intent);
									}
								}
							}
						}

					}
					break;
				}
				// Cancelling needs the bound cache service; while it is unbound the request is
				// dropped.
				case 13: {
					// Cancel download
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem selectedItem = playlist.getItem(trackIndex);
							if (selectedItem != null) {
								audioCacheService
										.cancelDownload(selectedItem.getUri());
							}
						}
					}
					break;
				}
				// Groups 14 and 15 both go through playTrack.
				case 14: {
					// Play
					playTrack(trackIndex);
					break;
				}
				case 15: {
					// Autoplay
					playTrack(trackIndex);
					break;
				}
				// Pause and stop act only when this row is the current track of the same playlist
				// the service holds; the service's playlist is updated and continuePlaying
				// switched off before the intent is sent.
				case 16: {
					// Pause
					if ((audioService != null) && (playlist != null)) {
						boolean pauseIt = ((playlist
								.isSamePlaylist(audioService.getPlaylist())) && (playlist
								.isCurrentIndex(trackIndex)));
						if (pauseIt) {
							audioService.updatePlaylist();
							audioService.setContinuePlaying(false);
							startService(new Intent(audioService
									.getPauseAction(), null,
									this, audioService
											.getClass()));
						}
					}
					break;
				}
				case 17: {
					// Stop
					if ((audioService != null) && (playlist != null)) {
						boolean stopIt = ((playlist
								.isSamePlaylist(audioService.getPlaylist())) && (playlist
								.isCurrentIndex(trackIndex)));
						if (stopIt) {
							audioService.updatePlaylist();
							audioService.setContinuePlaying(false);
							startService(new Intent(audioService
									.getStopAction(), null,
									this, audioService
											.getClass()));
						}
					}
					break;
				}
				// Resets the cached progress of the row's URI to 0. If the row is the service's
				// current track, the service also seeks to 0. The list redraws when the row is
				// current or when the cache service is bound.
				case 18: {
					// Clear cached file(s)
					if ((audioService != null) && (playlist != null)) {
						boolean haveChanged = false;
						boolean stopIt = ((playlist
								.isSamePlaylist(audioService.getPlaylist())) && (playlist
								.isCurrentIndex(trackIndex)));
						if (stopIt) {
							audioService.updatePlaylist();
							audioService.setContinuePlaying(false);
							audioService
									.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
							}
							haveChanged = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
								haveChanged = true;
							}
						}
						if (haveChanged) {
							BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
							if (listAdapter != null) {
								listAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Deletes the row's audio through the bound cache service, or through a DELETE
				// intent with the URI when it is not bound.
				case 19: {
					// Delete
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
							if (audioCacheService != null) {
								audioCacheService
										.deleteAudio(selectedItem.getUri());
							} else {
								intent = new Intent(
										"fr.evdaro.sourateyassen.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"fr.evdaro.sourateyassen.extra.FROM_URI",
										selectedItem.getUri());
								startService(intent);
							}
						}
					}
					break;
				}
				// Unknown groups are left to the superclass, whose answer is returned.
				default: {
					processed = super.onContextItemSelected(item);
					break;
				}
			}
			return processed;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	// ------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Everything below looks up views in this layout and in the controls layout inflated into
		// its stub.
		setContentView(R.layout.audio_list);

		// The music controls are inflated into the stub; NO_ID lets the inflated root keep its own
		// id instead of taking one from the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View audioView = stub.inflate();
			if (audioView == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView trackText = (TextView) audioView
						.findViewById(R.id.track_title);
				if (trackText != null) {
					// An unparseable color leaves the title's default color; the exception is
					// swallowed.
					try {
						trackText
								.setTextColor(ColorParser
										.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}

		// Play and pause are cached in fields because updatePlayPauseButtons toggles them later;
		// prev and next are only wired.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		View clickableBox = findViewById(R.id.indicator_shuffle_box);
		if (clickableBox != null) {
			clickableBox.setOnClickListener(this);
		}
		clickableBox = findViewById(R.id.indicator_repeat_box);
		if (clickableBox != null) {
			clickableBox.setOnClickListener(this);
		}

		// The theme is read from ActionBarHelper only on the first pass, while themeStyle still
		// holds -1.
		if (themeStyle == -1) {
			themeStyle = ActionBarHelper.getThemeId(this);
		}
		ActionBar aBar = getSupportActionBar();
		if (aBar != null) {
			ActionBarHelper.setupActionBar(aBar, false,
					homeAsUpHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, aBar, themeStyle);
		}
		ListView listView = getListView();
		registerForContextMenu(listView);
		backgroundImageView = (ImageView) findViewById(R.id.background_image);
		if (backgroundImageView != null) {
			ImageLoader
					.loadImage(backgroundImageView, getResources(),
							R.drawable.audio23806_background_image);
		}
		// True when the bundle says the track-info dialog was showing or a track-info fetch was in
		// progress.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			trackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is pushed back into the controls, which also sets statusText again.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		needsPlaylistSync = false;
		// When the playlist manager is idle, this decides now where the playlist comes from; when
		// it is busy, the activity waits for its broadcast and only restores the flags.
		if (!Audio23806_PlaylistManager
				.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist
					.isExpandable(
							this,
							R.array.Audio23806_track_types,
							R.array.Audio23806_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Reload at once when restoring track info, otherwise accept a playlist up to a day old
				if ((showingTrackInfo) || (restoringTrackInfo)) {
					loadPlaylist(0);
				} else {
					loadPlaylist(24 * 60 * 60 * 1000);
				}
			} else {
				// A non-expandable playlist is built synchronously from the four string-array
				// resources with the stored shuffle and repeat modes, then shown at once by
				// refreshList.
				playlist = new PlaylistBuilder(this)
						.setFolder("Audio23806/playlist_233633_62321_23806")
						.setTracks(this, R.array.Audio23806_track_files,
								R.array.Audio23806_track_titles,
								R.array.Audio23806_track_descriptions,
								R.array.Audio23806_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlaylistMode(getShuffleMode()).setRepeatMode(getRepeatMode())
						.setOwnerClassName(getClass().getName())
						.build();
				refreshList(listView);
			}
		} else {
			// On a fresh start expandability is computed here; after recreation the values
			// restored from the bundle are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist
						.isExpandable(
								this,
								R.array.Audio23806_track_types,
								R.array.Audio23806_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio23806_PlaylistManager
					.isExpanding(this)) {
				// The options menu does not exist yet at this point, so showProgress only sets
				// progressPending for onCreateOptionsMenu to apply.
				showProgress();
			}
		}

		// Volume keys adjust the music stream while this screen has focus.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityLifecycleHelper.onCreate(this);
		ActivityHelper.init(this);
		WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	// ------------------------------------------------------------------------
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Only groups 1 to 4 and 6 are added here, each with the row position as its id, which
		// onContextItemSelected turns back into a playlist index. A null playlist or an invalid
		// index leaves the menu empty.
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo aMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int trackIndex = aMenuInfo.position + listOffset;
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null) {
					menu.setHeaderTitle(selectedItem.getTitle());
					menu.add(6, aMenuInfo.position, Menu.NONE,
							R.string.audio_context_menu_track_info);
				} else {
					// With no item at a valid index the generic header is used and the track-info
					// entry is left out, but the remaining entries are still added.
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry also needs telephony; notification, alarm and share depend
				// only on their flags.
				if (ringtoneAllowed && hasTelephony()) {
					menu.add(1, aMenuInfo.position, Menu.NONE,
							R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					menu.add(2, aMenuInfo.position, Menu.NONE,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(3, aMenuInfo.position, Menu.NONE,
							R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(4, aMenuInfo.position, Menu.NONE,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	// ------------------------------------------------------------------------
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog ids: 0 is the about box, 2 the track-info view and 3 the indeterminate
		// fetching-progress dialog. Dialog 2 inflates trackInfoView here; onPrepareDialog fills it
		// on every show.
		Dialog dialog;
		switch (id) {
			case 0: {
				dialog = AboutDialogFactory.createAboutDialog(this);
				break;
			}
			case 2: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info,
						null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new Audio23806_TrackInfoOkListener(this))
						.setOnCancelListener(
								new Audio23806_TrackInfoCancelListener(this)).create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(
						R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new Audio23806_LoadTaskCancelListener(
						this));
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	// ------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share provider gets its intent when the menu is built, so the shared text reflects
		// playback at that moment.
		if (shareProviderEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				ShareActionProvider provider = (ShareActionProvider) share
						.getActionProvider();
				provider.setShareHistoryFileName("share_history.xml");
				provider.setShareIntent(createShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}
		menuInflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item is kept only when needRefreshAction is set; a spinner requested earlier
		// through progressPending is applied as soon as the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	// ------------------------------------------------------------------------
	@Override
	protected void onDestroy() {
		// Cancels any running metadata task and drops the references to the item, the service and
		// the background image's drawables.
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (backgroundImageView != null) {
			backgroundImageView.setImageDrawable(null);
			backgroundImageView.setBackgroundDrawable(null);
			backgroundImageView = null;
		}
	}

	// ------------------------------------------------------------------------
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Negative indices are ignored; position 3 with listOffset 0 plays track 3.
		int trackIndex = position + listOffset;
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Makes trackIndex current in this activity's playlist and, when the row exists and
	 * audioService is set, hands the playlist to the service and sends a play intent for that
	 * index. The adapter is read at the playlist index, so that index must also be valid for the
	 * adapter. If the service is not yet bound, the same intent is used to bind; otherwise the
	 * seek bar is refreshed at once.
	 */
	void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.updatePlaylist();
			audioService.setContinuePlaying(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService
					.getClass());
			intent.putExtra(
					"fr.evdaro.sourateyassen.extra.TRACK_INDEX",
					trackIndex);
			startService(intent);
			// Clearing the cached title view makes the next updateSeekBar find it again and reload
			// the title from the service's now-playing text.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	// ------------------------------------------------------------------------
	// Hands a freshly loaded playlist to the service, keeping the track it is on
	void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.ensureInitialized();
				// If the service still holds this activity's current playlist object, only its
				// state is copied before the handover. If it holds another list that is not the
				// same playlist, the method returns and the service keeps it.
				if (!audioPlaylist.equals(playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept if it still points at the track the service
					// reports as current; otherwise that item is looked up in the new list, first
					// as an item and then by URI, giving -1 when nothing is playing or nothing
					// matches.
					int currentTrack = audioPlaylist.getCurrentIndex();
					if ((currentTrack == -1)
							|| (!AudioItem.isSameTrack(
									audioPlaylist.getItem(currentTrack),
									audioService.getCurrentItem()))) {
						AudioItem currentTrackItem = audioService
								.getCurrentItem();
						if (currentTrackItem != null) {
							currentTrack = newPlaylist
									.indexOf(currentTrackItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist
										.indexOfUri(currentTrackItem.getUri());
							}
						} else {
							currentTrack = -1;
						}
					}
					// An index that is not valid in the new list leaves the new list's current
					// index as it was.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The service's player state is copied into the new list before the list is handed
				// over.
				newPlaylist.setState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.updatePlaylist();
		}
	}

	// ------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int mediaMenuItemId = item.getItemId();
		boolean handled = false;
		switch (mediaMenuItemId) {
			case R.id.stop: {
				handled = true;
				if (audioService != null) {
					startService(new Intent(audioService
							.getStopAction(), null, this,
							audioService.getClass()));
				}
				break;
			}
			// List position is saved before the manager is asked to expand the playlist.
			case R.id.refresh: {
				handled = true;
				savePreferences();
				expandPlaylist();
				break;
			}
			case R.id.share: {
				handled = true;
				startActivity(createShareIntent());
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(PlaylistMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(PlaylistMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					handled = true;
					setRepeatMode(RepeatMode.OFF, null);
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					handled = true;
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					handled = true;
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				break;
			}
			// This item only ever shows the no_current_track toast.
			case R.id.goto_current_track: {
				handled = true;
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;
			}
			default:
				break;
		}
		// Unhandled items fall through to ActionBarHelper and then the superclass.
		return handled || (ActionBarHelper.handleOptionsItem(this, item))
				|| (super.onOptionsItemSelected(item));
	}

	// ------------------------------------------------------------------------
	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);
		super.onPause();
		// List position and playlist state are written on every pause, so refreshList can restore
		// them on the next visit.
		savePreferences();
		retainingConfig = false;
	}

	// ------------------------------------------------------------------------
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled from the trackInfo fields only while showingTrackInfo is set and the
		// view exists.
		if (id == 2) {
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView trackTitle = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (trackTitle != null) {
					// A null or empty title shows the track_has_no_title string instead of leaving
					// the field blank.
					if ((trackInfoTitle == null)
							|| (trackInfoTitle.length() == 0)) {
						trackTitle.setText(getString(R.string.track_has_no_title));
					} else {
						trackTitle.setText(trackInfoTitle);
					}
				}
				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistTopLine = trackInfoView
						.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				// Each optional field (artist, album, year, shoutcast, description) has a heading,
				// a divider and a text; all three are hidden for a null or empty value and made
				// visible otherwise, since the same dialog view is reused across shows.
				if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistTopLine != null) {
						artistTopLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistTopLine != null) {
						artistTopLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumTopLine = trackInfoView
						.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumTopLine != null) {
						albumTopLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumTopLine != null) {
						albumTopLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				View yearTopLine = trackInfoView
						.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearTopLine != null) {
						yearTopLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearTopLine != null) {
						yearTopLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastTopLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast == null)
						|| (trackInfoShoutcast.length() == 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastTopLine != null) {
						shoutcastTopLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastTopLine != null) {
						shoutcastTopLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionTopLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if ((trackInfoDescription == null)
						|| (trackInfoDescription.length() == 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionTopLine != null) {
						descriptionTopLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionTopLine != null) {
						descriptionTopLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll restore is posted, so it runs from the message queue after
						// this method returns and the new text is set.
						ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView
									.post(new Audio23806_ScrollToPositionRunnable(this,
											scrollView));
						}
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts a fetch each time it is shown: live streams read stream metadata
			// from the URI, assets are opened as a file descriptor under the playlist folder, and
			// anything else goes to FileInfoTask with the URI. The running task is kept in
			// trackInfoTask so onDestroy can cancel it.
			AudioItem item = trackInfoItem;
			if (item != null) {
				PlayerType playerType = item.getType();
				if (playerType.isLiveStream()) {
					trackInfoItem = item;
					Audio23806_StreamMetadataCallback streamCallback = new Audio23806_StreamMetadataCallback(
							this, item);
					StreamMetadataTask streamLoader = new StreamMetadataTask(
							streamCallback);
					trackInfoTask = streamLoader;
					streamLoader.execute(new String[] { item.getUri() });
				} else {
					trackInfoItem = item;
					Audio23806_TrackInfoCallback callback = new Audio23806_TrackInfoCallback(this, item);
					if (item.isAsset()) {
						MetadataLoader assetLoader = new MetadataLoader(callback);
						trackInfoTask = assetLoader;
						try {
							String path = item.getUri();
							// Asset paths are relative to the folder: folder F and URI x.mp3 open
							// F/x.mp3, while a null or empty folder leaves the URI as it is.
							String folder = (playlist != null) ? playlist.getFolder() : "Audio23806/playlist_233633_62321_23806";
							if ((folder != null) && (!"".equals(folder))) {
								path = folder + "/" + path;
							}
							AssetFileDescriptor afd;
							afd = getAssets().openFd(path);
							assetLoader.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio23806_ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						FileInfoTask fileLoader = new FileInfoTask(callback);
						trackInfoTask = fileLoader;
						fileLoader.execute(new String[] { item.getUri() });
					}
				}
			} else {
				// With no item to describe, an error runnable is posted.
				if (handler != null) {
					handler.post(new Audio23806_TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	// ------------------------------------------------------------------------
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry matching the stored mode each time the menu opens; SEQUENTIAL
		// maps to shuffle_mode_off and any other mode to shuffle_mode_on.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				PlaylistMode mode = getShuffleMode();
				int shuffleMode = R.id.shuffle_mode_on;
				if (mode == PlaylistMode.SEQUENTIAL) {
					shuffleMode = R.id.shuffle_mode_off;
				}
				menuItem = subMenu.findItem(shuffleMode);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = getRepeatMode();
				// Repeat starts on the off entry, and the switch moves it to the entry for the
				// stored mode.
				int repeatMode = R.id.repeat_mode_off;
				switch (mode) {
					case ALL_TRACKS: {
						repeatMode = R.id.repeat_mode_all;
						break;
					}
					case ONE_TRACK: {
						repeatMode = R.id.repeat_mode_single;
						break;
					}
					case OFF: {
						repeatMode = R.id.repeat_mode_off;
						break;
					}
				}
				menuItem = subMenu.findItem(repeatMode);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// ------------------------------------------------------------------------
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is refreshed on restart: EXPANDED status triggers another
		// expand, SAVED a load with a one-day max age, and any other status does nothing.
		if (playlistExpandable) {
			ActivityLifecycleHelper.onRestart();
			PlaylistStatus playlistStatus = Audio23806_PlaylistManager
					.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// Regular check for expansion, as needed
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Kept in a field because the list is restored only in onResume.
		listState = savedInstanceState
				.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The saved list state is applied once and then dropped, so later resumes keep the user's
		// scrolling.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityLifecycleHelper.onResume(this);
	}

	// ------------------------------------------------------------------------
	@Override
	public Object onRetainNonConfigurationInstance() {
		// The superclass result is returned unchanged; only the flag is recorded.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	// ------------------------------------------------------------------------
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The list state is taken now and stored under listState for onRestoreInstanceState.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		// The item is saved only while a fetch is pending or shown, which makes onCreate treat the
		// recreate as restoring track info.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll is captured only while it shows; otherwise the key is absent and
		// onCreate reads 0.
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	// ------------------------------------------------------------------------
	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycleHelper.onStart(this);
		// The theme chosen in onCreate is reapplied to the action bar on every start.
		ActionBarHelper.applyActionBarTheme(getSupportActionBar(), themeStyle);
		// Player type is read again from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		// A bind is started only when the service is neither bound nor already requested.
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent intent = new Intent(
						"fr.evdaro.sourateyassen.audio.action.START", null,
						this, AudioService.class);
				intent.putExtra(
						"fr.evdaro.sourateyassen.extra.PLAYER_TYPE",
						0);
				bindService(intent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
		// The cache service is bound whenever audioCacheBound is false, and onStop unbinds it only
		// while that flag is true.
		if (!audioCacheBound) {
			bindService(new Intent(this, AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Listens for the service's state, now-playing text, position, track and error broadcasts.
		if ((audioServiceReceiver == null)) {
			IntentFilter stateFilter = new IntentFilter(
					"fr.evdaro.sourateyassen.broadcast.STATE_CHANGED");
			stateFilter
					.addAction("fr.evdaro.sourateyassen.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter
					.addAction("fr.evdaro.sourateyassen.broadcast.POSITION_CHANGED");
			stateFilter
					.addAction("fr.evdaro.sourateyassen.broadcast.TRACK_CHANGED");
			stateFilter.addAction("fr.evdaro.sourateyassen.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio23806_AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, stateFilter);
			}
		}
		if ((setRingtoneReceiver == null)) {
			IntentFilter setRingtoneFilter = new IntentFilter(
					"fr.evdaro.sourateyassen.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter
					.addAction("fr.evdaro.sourateyassen.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio23806_SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}
		if ((playlistManagerReceiver == null)) {
			IntentFilter playlistFilter = new IntentFilter(
					"fr.evdaro.sourateyassen.Audio23806.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter
					.addAction("fr.evdaro.sourateyassen.Audio23806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter
					.addAction("fr.evdaro.sourateyassen.Audio23806.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter
					.addAction("fr.evdaro.sourateyassen.Audio23806.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter
					.addAction("fr.evdaro.sourateyassen.Audio23806.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio23806_PlaylistManagerReceiver(
					this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}
		// Refreshes the controls from whatever the service state is when the start completes.
		updateSeekBar();
	}

	// ------------------------------------------------------------------------
	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on every stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable) {
			if (!Audio23806_PlaylistManager
					.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// A running cache sync is cancelled and forgotten on stop.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds whenever bindService was called, whether or not the connection finished, then
		// resets both flags so onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioCacheBound) {
			unbindService(cacheServiceConnection);
			audioCacheBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clearing these views makes the next setTrackTitle and updateSeekBar find them again.
		trackTitleView = null;
		seekBar = null;
		// Any spinner or pending spinner request is dropped when the screen stops.
		hideProgress();
		ActivityLifecycleHelper.onStop(this);
	}

	// ------------------------------------------------------------------------
	@Override
	protected void onUserLeaveHint() {
	}

	// ----------------Helper Code for the Options Menu-----------------------
	void refreshList(ListView listView) {
		if (listView != null) {
			// The adapter is created once and afterwards only given the new playlist.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio23806));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Restores the scroll position that savePreferences stored, defaulting to the top row
			// with offset 0.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			// needsPlaylistSync is cleared only once both the playlist and the service exist, so a
			// later call tries again when either was missing.
			if (needsPlaylistSync) {
				if (playlist != null) {
					if (audioService != null) {
						boolean samePlaylist = playlist.isSamePlaylist(audioService
								.getPlaylist());
						// After a fresh load, restarts from track 0 if the service is stopped,
						// or active on a different list.
						if ((audioService
								.isStopped())
								|| ((audioService
								.isActive()) && (!samePlaylist))) {
							playTrack(0);
						}
						needsPlaylistSync = false;
					}
				}
			}
		}
	}

	/**
	 * Shows pause instead of play only when showPause is true and the service plays this
	 * activity's playlist; in every other case play is visible and pause is gone.
	 */
	void updatePlayPauseButtons(boolean showPause) {

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if ((showPause) && (isPlayingPlaylist())) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if ((showPause) && (isPlayingPlaylist())) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// ------------------------------------------------------------------------
	void updateRepeatIndicator(RepeatMode mode) {
		// Picks the icon for the repeat mode; an unmatched mode gets the repeat-off icon.
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF: {
					indicator
							.setImageDrawable(getResources().getDrawable(
									R.drawable.ic_indicator_repeat_off));
					break;
				}
				case ONE_TRACK: {
					indicator
							.setImageDrawable(getResources().getDrawable(
									R.drawable.ic_indicator_repeat_one));
					break;
				}
				case ALL_TRACKS: {
					indicator
							.setImageDrawable(getResources().getDrawable(
									R.drawable.ic_indicator_repeat_all));
					break;
				}
				default: {
					indicator
							.setImageDrawable(getResources().getDrawable(
									R.drawable.ic_indicator_repeat_off));
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and to this playlist, updates the indicator, and stores the
	 * mode's name under REPEAT_MODE in the shared AudioActivity preferences file, which
	 * getRepeatMode reads back. commit writes synchronously before the optional toast is shown.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(
				"fr.evdaro.sourateyassen.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	// ------------------------------------------------------------------------
	private void showToast(String message) {
		// Reuses a single Toast, so a new message replaces the text of the one on screen instead
		// of queueing another; null or empty messages are ignored.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "",
						Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// ------------------------------------------------------------------------
	final RepeatMode getRepeatMode() {
		// The stored name wins whenever the preferences object is available, defaulting to OFF;
		// valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
		// constant. The playlist and then the service are consulted only when no preferences
		// object was returned, and OFF is the last fallback.
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(
				"fr.evdaro.sourateyassen.AudioActivity",
				MODE_PRIVATE);

		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	// ------------------------------------------------------------------------
	void updateShuffleIndicator(PlaylistMode mode) {
		// Picks the icon for the shuffle mode; an unmatched mode gets the shuffle-off icon.
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL: {
					indicator
							.setImageDrawable(getResources().getDrawable(
									R.drawable.ic_indicator_shuffle_off));
					break;
				}
				case SHUFFLE: {
					indicator
							.setImageDrawable(getResources().getDrawable(
									R.drawable.ic_indicator_shuffle_on));
					break;
				}
				default: {
					indicator
							.setImageDrawable(getResources().getDrawable(
									R.drawable.ic_indicator_shuffle_off));
					break;
				}
			}
		}
	}

	// -----------------------------------------------------------------------
	private void setShuffleMode(PlaylistMode mode, String message) {
		// The activity's playlist is reshuffled on every switch to SHUFFLE. The service's playlist
		// gets the mode too, but is shuffled only when there is no activity playlist or when
		// isSamePlaylist says the two differ.
		Playlist audioPlaylist;
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		} else {
			audioPlaylist = null;
		}
		if (audioPlaylist != null) {
			audioPlaylist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				boolean differentLists;
				if (playlist != null) {
					differentLists = !audioPlaylist.isSamePlaylist(playlist);
				} else {
					differentLists = true;
				}
				if (differentLists) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// The mode's name is stored under PLAYLIST_MODE, which getShuffleMode reads back.
		SharedPreferences prefs = getSharedPreferences(
				"fr.evdaro.sourateyassen.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	// ------------------------------------------------------------------------
	final PlaylistMode getShuffleMode() {
		// Same lookup as getRepeatMode: the stored name wins with SEQUENTIAL as its default, an
		// unknown name makes valueOf throw, and the playlist and then the service are asked only
		// when no preferences object was returned.
		PlaylistMode mode = null;
		SharedPreferences prefs = getSharedPreferences(
				"fr.evdaro.sourateyassen.AudioActivity",
				MODE_PRIVATE);

		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE",
					PlaylistMode.SEQUENTIAL.name());
			mode = PlaylistMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	// ------------------------------------------------------------------------
	private void savePreferences() {
		// Stores the first visible row and that row's pixel offset from the top, which refreshList
		// feeds to setSelectionFromTop; with no child views the offset is 0. Playlist state and
		// current index are added only when a playlist exists. All of this goes to this activity's
		// own preferences, not the shared AudioActivity file.
		ListView listView = getListView();
		int firstVisiblePosition = listView.getFirstVisiblePosition();
		int top = 0;
		View child = getListView().getChildAt(0);
		if (child != null) {
			top = child.getTop();
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisiblePosition);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True when audioService is set and its playlist is the same playlist as this activity's
	 * according to isSamePlaylist.
	 */
	final boolean isPlayingPlaylist() {
		return ((audioService != null)
				&& (playlist != null) && (playlist
				.isSamePlaylist(audioService.getPlaylist())));
	}

	// -----------------------------------------------------------------------
	private void setTotalTime(String time) {
		// The total-time view is found lazily and cached; a missing view leaves the call with no
		// effect.
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	// -----------------------------------------------------------------------
	void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	// -----------------------------------------------------------------------
	final void setTrackTitle(String title) {
		// statusText is updated even when the view can't be found, so onSaveInstanceState still
		// keeps the latest title.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	// ------------------------------------------------------------------------
	private boolean hasTelephony() {
		// A missing TelephonyManager counts as telephony present; only a reported PHONE_TYPE_NONE
		// returns false.
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return ((telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	// -----------------------------------------------------------------------
	private Intent createShareIntent() {
		// Once playback has started, the service's now-playing text is used unless it is empty or
		// equals the no_track string, and a shoutcast item adds its URI. Without started playback
		// the playlist's current item is described. If all of that yields nothing, the text
		// becomes listening_to with the app name.
		String status = "";
		if ((audioService != null) && (audioService.hasStarted())) {
			String title = audioService.getNowPlayingText();
			if ((title != null) && (title.length() > 0)
					&& (!title.equals(getString(R.string.no_track)))) {
				status = getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (item.isShoutcast()) {
					if (status.length() > 0) {
						status = status + " ";
					}
					status = status + item.getUri();
				}
			}
		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			status = describeTrack(playlist.getCurrentItem());
		}
		if (status.length() == 0) {
			status = getString(R.string.listening_to,
					ActionBarHelper.getAppName(this, themeStyle));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra("android.intent.extra.TEXT", status);
		return intent;
	}

	// ------------------------------------------------------------------------
	private void showProgress() {
		// Turns the refresh item into an indeterminate spinner; before the menu exists it only
		// sets progressPending, so onCreateOptionsMenu can apply it later.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Restores the refresh item and drops any pending request, so a spinner asked for before the
	 * menu existed will not appear afterwards.
	 */
	final void hideProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Re-finds the seek bar each call because onStop clears it. While playing, it schedules
	 * progressUpdater after 1000 ms. Positions of -1 show "0:00".
	 */
	final void updateSeekBar() {
		int currentPosition;
		int duration;
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// With no service or a different playlist playing, the bar is only disabled and the
			// buttons are left as they are.
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				// Before the service has started only the progress is reset; the title, both times
				// and the max stay as they were.
				if (audioService.hasStarted()) {
					seekBar.setMax(audioService.getDuration());
					// The title is reloaded only when its view was cleared, as playTrack and
					// onStop do.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter
								.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter
								.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on every call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new Audio23806_SeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Publishes the playlist through the manager's static setCurrentPlaylist before the SAVE
	 * intent is started; the intent itself carries only the file name.
	 */
	final void savePlaylist() {
		Intent saveIntent = new Intent(
				"fr.evdaro.sourateyassen.Audio23806.PlaylistManager.action.SAVE",
				null, this, Audio23806_PlaylistManager.class);
		saveIntent.putExtra(
				"fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME",
				"Audio23806_playlist.json");
		Audio23806_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	// ------------------------------------------------------------------------
	final void expandPlaylist() {
		// Builds a playlist with no tracks, holding only the folder and current modes, hands it to
		// the manager through setCurrentPlaylist, and sends EXPAND with the resource ids of the
		// track arrays, the JSON file name and a save-after-expanding flag. The local playlist
		// shadows the field, which this method leaves untouched.
		Intent intent = new Intent(
				"fr.evdaro.sourateyassen.Audio23806.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio23806_PlaylistManager.class);
		Playlist playlist = new PlaylistBuilder(
				this).setFolder("Audio23806/playlist_233633_62321_23806")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlaylistMode(getShuffleMode()).setRepeatMode(getRepeatMode())
				.setOwnerClassName(getClass().getName()).build();
		if (playlist != null) {
			Audio23806_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra(
					"fr.evdaro.sourateyassen.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio23806_track_files);
			intent.putExtra(
					"fr.evdaro.sourateyassen.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio23806_track_titles);
			intent.putExtra(
					"fr.evdaro.sourateyassen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio23806_track_descriptions);
			intent.putExtra(
					"fr.evdaro.sourateyassen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio23806_track_types);
			intent.putExtra(
					"fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME",
					"Audio23806_playlist.json");
			intent.putExtra(
					"fr.evdaro.sourateyassen.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			// The spinner stays until hideProgress is called; onStop is one place that calls it.
			showProgress();
		} else {
			// If no playlist could be built, a toast reports it and the list is redrawn with the
			// current playlist.
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

}
