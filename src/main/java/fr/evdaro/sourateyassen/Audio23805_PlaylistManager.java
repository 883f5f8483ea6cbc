package fr.evdaro.sourateyassen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread. Each
 * step's status is written to SharedPreferences so other components can poll it with readStatus,
 * and results are announced by broadcasts.
 */
public class Audio23805_PlaylistManager extends IntentService {
	
	// Dernière playlist ayant été chargée
	private static Playlist currentPlaylist;
	
	// Storage de la playlist
	private volatile PlaylistFile storage;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these fields on the worker thread.
	 */
	private volatile PlaylistBuilder expander;
	
	// Etat d'avancement du chargement/expansion de playlist
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL request and read by the worker between steps. It is never
	 * reset, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public Audio23805_PlaylistManager() {
		super("Audio23805_PlaylistManager");
	}
	
	/**
	 * Accède à la dernière playlist ayant été chargée
	 * @return Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return Audio23805_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Charge une playlist
	 * @param filename : String - Le nom de fichier du fichier de stockage de la playlist
	 * @param maxAgePlaylist : long - L'âge maximum de la playlist, en millisecondes
	 * @return Playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgePlaylist) {
		Playlist playlist = null;
		
		// Stockage de la playlist
		storage = new PlaylistFile();
		
		if (storage != null) {
			try {	
				// Chargement de la playlist dans le récipient storage
				long maintenant = System.currentTimeMillis();
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				storage.open(this, filename);
				
				// Vérifications
				if (!storage.isCancelled() && !storage.isFailed()) {
					// L'âge de la playlist correspond à l'interval de temps entre la
					// création de la playlist et maintenant
					long ageRecip = maintenant-storage.timestamp;
					
					// Si la playlist est trop vieille alors elle n'est pas utilisée
					if ( (maxAgePlaylist > 0) && ((ageRecip < 0) || (ageRecip > maxAgePlaylist)) ) { // "maxAgePlaylist": en millisecondes
						// An age limit of zero or less turns the check off. A timestamp in the
						// future gives a negative age and is also treated as stale. Example: with
						// a limit of 86400000 ms (one day), a playlist saved 25 hours ago has an
						// age of 90000000 ms, so it is marked STALE and null is returned.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (storage.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Accède au statut d'avancement du chargement/expansion de playlist
	 * @param self : ContextWrapper
	 * @return PlaylistStatus
	 */
	static PlaylistStatus readStatus(final ContextWrapper self) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// This preferences file name belongs to this class alone, so its status never mixes with
		// another manager's.
		final SharedPreferences prefs = self.getSharedPreferences("fr.evdaro.sourateyassen.Audio23805.PlaylistManager", Context.MODE_PRIVATE);
		if ( (prefs != null) && (prefs.contains("STATUS")) ) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	/**
	 * Définit la dernière playlist ayant été chargée
	 * @param playlist : Playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio23805_PlaylistManager.currentPlaylist = playlist; 
	}
	
	/**
	 * Enregistre une playlist
	 * @param playlist : Playlist - La playlist
	 * @param filename : String - Le nom de fichier du fichier de stockage de la playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Reaching the end of this method means either an invalid argument or an IOException. Both
		// report ERROR_SAVING.
		if ( (playlist != null) && (filename != null) && (!"".equals(filename)) ) {
			setStatus(PlaylistStatus.SAVING);
			
			// Stockage de la playlist
			storage = new PlaylistFile(playlist);
			
			if(storage == null) {
				return;
			}
			
			try {
				storage.write(this, filename); // Enregistrement de la playlist depuis le récipient storage
				
				setStatus(PlaylistStatus.SAVED);
				
				// Diffusion du message
				Intent intent = new Intent();
				intent.setAction("fr.evdaro.sourateyassen.Audio23805.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				
				return;
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
		
	/**
	 * Définit le statut d'avancement du chargement/expansion de playlist
	 * @param status : PlaylistStatus
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("fr.evdaro.sourateyassen.Audio23805.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows is sent.
				editor.commit();
			}
		}
	}
	
	/**
	 * Diffuse une erreur d'opération
	 * @param filename : String
	 * @param idPlaylist : String
	 */
	private void broadcastError(String filename, String idPlaylist) {
		// Diffusion du message
		Intent intent = new Intent();
		intent.setAction("fr.evdaro.sourateyassen.Audio23805.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the status field as it is now, so setStatus must be called before
		// broadcastError.
		intent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME", filename);
		}
		if (idPlaylist != null) {
			intent.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.PLAYLIST_ID", idPlaylist);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * Permet de savoir si une expansion de playlist est en cours
	 * @param self : ContextWrapper
	 * @return boolean
	 */
	static boolean isExpanding(final ContextWrapper self) {
		return (readStatus(self) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Permet de savoir si un chargement ou une expansion de playlist est en cours
	 * @param self : ContextWrapper
	 * @return boolean
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper self) {
		final PlaylistStatus status =  readStatus(self);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) ;
	}
	
	/**
	 * Permet de savoir si un enregistrement ou une expansion de playlist est en cours
	 * @param self : ContextWrapper
	 * @return boolean
	 */
	 static boolean isSavingOrExpanding(final ContextWrapper self) {
		final PlaylistStatus status =  readStatus(self);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) ;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Storage is not cancelled during SAVING, so a write that has started is allowed to
		// finish.
		if( (status != PlaylistStatus.SAVING) &&
				(storage != null) && ( (storage.isPending() || storage.isRunning()) )) {
			storage.cancelReason = CancelReason.CANCELLED;
		}
		
		if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {		
		if(intent != null) {
			final String action = intent.getAction();
			if ("fr.evdaro.sourateyassen.Audio23805.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);			
				
				final String filename = intent.getStringExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME");
				// If no age is given, the default limit is one day (86400000 ms).
				final long maxAgePlaylist = intent.getLongExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if( (filename != null) && (!"".equals(filename)) ) {
					// Charger la playlist
					final Playlist playlist = loadPlaylist(filename, maxAgePlaylist);
					
					// Cancellation is checked after loading finishes. A playlist loaded in the
					// meantime is dropped and not made current.
					if (cancelled || 
							( (storage != null) && storage.isCancelled() ) || ( (expander != null) && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// Broadcast des données à l'activité
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction("fr.evdaro.sourateyassen.Audio23805.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is set before the broadcast, so receivers
								// that call getCurrentPlaylist get the new one.
								Audio23805_PlaylistManager.currentPlaylist = playlist;
								i.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(i);
							}
						} else {
							// Broadcast de l'erreur à l'activité
							Intent i = new Intent();
							i.setAction("fr.evdaro.sourateyassen.Audio23805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(i);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("fr.evdaro.sourateyassen.Audio23805.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);	
				
				// Récupérer la playlist courante
				final Playlist playlist = Audio23805_PlaylistManager.getCurrentPlaylist();				
				
				if (playlist != null) {
					// Récupérer les données
					final String id = playlist.getId();
					// If an extra is missing, its id is 0. No resource has id 0, so getStringArray
					// would throw Resources.NotFoundException.
					final int filesRes = intent.getIntExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesRes = intent.getIntExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsRes = intent.getIntExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesTracksRes = intent.getIntExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME");
					// A missing (null) filename passes this test. savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = (intent.getBooleanExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) && (!"".equals(filename)));
		
					Playlist nextPlaylist = null;
					
					// Charger les données en ressources et expander la playlist
					// Si la task a été annulée, envoyer un signal de fin d'opération
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						return;
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Créer l'expanseur
							expander = new PlaylistBuilder(playlist.getId(), playlist.getFolder());
							if (expander != null) {
								// Expansion de la playlist
								nextPlaylist = expander.
										addTracks(playlist.getTracks()).
										setPosition(playlist.getCurrentIndex()).
										setState(playlist.getState()).
										setOptions(playlist.getOptions()).
										addResourceTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes), res.getStringArray(descriptionsRes), res.getStringArray(typesTracksRes)).
										build();
							}
						}
					}
					
					// A cancellation during expansion takes priority over any result that was
					// built.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (nextPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Broadcast de la playlist à l'activité
						if (nextPlaylist != null) {
							Intent i = new Intent();
							i.setAction("fr.evdaro.sourateyassen.Audio23805.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							Audio23805_PlaylistManager.currentPlaylist = nextPlaylist;
							i.putExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.PLAYLIST_ID", nextPlaylist.getId());
							sendBroadcast(i);
						}
						
						// Saving happens only after the EXPANDED broadcast, so the status then
						// moves on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(nextPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("fr.evdaro.sourateyassen.Audio23805.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);			
				savePlaylist(Audio23805_PlaylistManager.currentPlaylist, intent.getStringExtra("fr.evdaro.sourateyassen.PlaylistManager.extra.FILENAME"));				
			} else if ("fr.evdaro.sourateyassen.Audio23805.PlaylistManager.action.CANCEL".equals(action)) {
				// Rien à faire : l'annulation est traitée dans onStartCommand
			}
		}
	}	
	
	/**
	 * Traite l'annulation : arrête les tâches en cours ; le service s'arrête une fois sa file traitée
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so a cancel reaches tasks the worker is still running. The
		// intent is still passed to super and is later handled as a no-op.
		if ((intent != null) && 
				("fr.evdaro.sourateyassen.Audio23805.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			
			cancelled = true;
			
			if (storage != null) {
				storage.cancelReason = CancelReason.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
		}
		
		// Passing every intent to super is what queues it for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
