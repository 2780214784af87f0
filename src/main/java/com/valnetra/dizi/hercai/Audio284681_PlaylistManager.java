/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-app receivers through LocalBroadcastManager. Each step writes a
 * PlaylistStatus both to a field and to SharedPreferences, so the static readStatus helpers can
 * check progress from any context. The latest loaded or expanded playlist is kept in a static
 * field, and an expand works on that playlist, so a load has to come first. A cancel intent is
 * handled in onStartCommand. It sets flags and marks the loader and expander cancelled so that the
 * worker-thread code sees them.
 */
package com.valnetra.dizi.hercai;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio284681_PlaylistManager extends IntentService
{
	/**
	 * The status starts as UNKNOWN only in memory; the stored preference is left as it is until
	 * the first updateStatus call.
	 */
	public Audio284681_PlaylistManager()
    {
        super("Audio284681_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

	/**
	 * The action string is the same as ACTION_LOAD. A max age of 0 makes loadPlaylist accept a
	 * saved file of any age.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(Audio284681_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio284681_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * The loader is kept in a field so that onDestroy and onStartCommand can cancel it. A playlist
	 * is returned only in the FRESH case; every other path returns null with the status already
	 * set, except a cancel.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
    {
		Playlist playlist = null;

    	loader = new Playlist.PlaylistIo();
    	try
    	{
    		// The time is read before loading, so the time spent reading the file does not count
    		// toward its age.
    		long now = System.currentTimeMillis();
    		loader.load(this, filename);
    			
    		// A cancel returns null without changing status, leaving it to the caller; a
    		// failure is ERROR_LOADING.
    		if (loader.isCancelled()) return null;
    		else if (loader.state == Playlist.PlaylistIo.LoadState.FAILED)
    		{
    			updateStatus(PlaylistStatus.ERROR_LOADING);
    			return null;
    		} else
    		{
    			// For example, with a file saved 3600000 ms ago and a maxAge of 86400000, age
    			// 3600000 lies within 0..maxAge, so the result is FRESH; a negative age, meaning a
    			// save time later than now, gives STALE.
    			long age = now - loader.savedTimeMillis;
    			if ((maxAge <= 0) ||
    				((age >= 0) && (age <= maxAge)))
    			{
    				playlist = new Playlist(loader, this);
    				updateStatus(PlaylistStatus.FRESH);
    				AudioService.onPlaylistLoaded(playlist);
    			} else
    			{
    				updateStatus(PlaylistStatus.STALE);
    			}
    		}
    	} catch (FileNotFoundException ex)
    	{
    		updateStatus(PlaylistStatus.NOT_FOUND);
    	} catch (IOException ex)
    	{
    		ex.printStackTrace();
    		updateStatus(PlaylistStatus.ERROR_LOADING);
    	}
    	
        return playlist;
    }
    
	/**
	 * Reads the stored status without needing a running service instance, and returns UNKNOWN when
	 * no status has been written yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The preferences name is the action prefix without its trailing dot. It must match the
		// name used in updateStatus.
		SharedPreferences prefs = context.getSharedPreferences(Audio284681_PlaylistManager.getActionPrefix().substring(0, Audio284681_PlaylistManager.getActionPrefix().length() - 1), MODE_PRIVATE);
    	if ((prefs != null) && prefs.contains("STATUS")) status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	return status;
	}
	
    public static String getActionPrefix()
    {
    	return "com.example.dizi.hercai.Audio284681.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	Audio284681_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * A null or empty filename, a null playlist, or any IOException ends in ERROR_SAVING plus an
     * error broadcast; only a full write returns early with SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
    	if ((playlist != null) && (filename != null) && !("".equals(filename)))
    	{
    		updateStatus(PlaylistStatus.SAVING);
    		
    		// We are saving to disk, so use the PlaylistIo loader to do it
    		loader = new Playlist.PlaylistIo(playlist);
    		try
    		{
    			// The loader state moves through RUNNING to FINISHED or FAILED, so the cancel code
    			// sees an active save.
    			loader.state = Playlist.PlaylistIo.LoadState.RUNNING;
    			DataOutputStream dout = null;
    			try
    			{
    				dout = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
    				loader.write(dout);
    				loader.state = Playlist.PlaylistIo.LoadState.FINISHED;
    			} catch (IOException ex)
    			{
    				loader.state = Playlist.PlaylistIo.LoadState.FAILED;
    				// The exception is rethrown so that the outer catch skips the success
    				// broadcast and falls through to the error path.
    				throw(ex);
    			} finally
    			{
    				if (dout != null)
    				{
    					// flush and close can throw too; the outer catch handles that. The stream is
    					// closed even when flush throws.
    					try { dout.flush(); } finally { dout.close(); }
    				}
    			}

    			// The playlist was written to disk - update the status and tell the clients
    			updateStatus(PlaylistStatus.SAVED);
    			Intent intent = new Intent();
    			intent.setAction(Audio284681_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    			intent.addCategory(Intent.CATEGORY_DEFAULT);
    			intent.putExtra(EXTRA_FILENAME, filename);
    			broadcastManager.sendBroadcast(intent);
    			return;
    		} catch (IOException ex)
    		{
    			ex.printStackTrace();
    		}
    	}
    	updateStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    /**
     * Uses commit, which writes synchronously, so a readStatus call made right after this returns
     * sees the new value.
     */
    private void updateStatus(final PlaylistStatus status)
    {
    	this.status = status;
    	
    	SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
    	if (prefs != null)
    	{
    		SharedPreferences.Editor e = prefs.edit();
    		if (e != null)
    		{
    			e.putString("STATUS", status.name());
    			e.commit();
    		}
    	}
    }
    
    /**
     * Carries the current status so receivers can tell which stage failed; the filename and id
     * extras are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String id)
    {
		Intent intent = new Intent();
		intent.setAction(Audio284681_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(Audio284681_PlaylistManager.EXTRA_FILENAME, filename);
		if (id != null) intent.putExtra(Audio284681_PlaylistManager.EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper context)
    {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
    	final PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
    	final PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
	@Override
	public void onCreate()
	{
		super.onCreate();
        // Created here, so it exists before any intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A load that is pending or running is marked cancelled, but not while saving, so a save
		// in progress keeps its own state.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.state == Playlist.PlaylistIo.LoadState.PENDING) || (loader.state == Playlist.PlaylistIo.LoadState.RUNNING))) loader.state = Playlist.PlaylistIo.LoadState.CANCELLED;
		if ((expander != null) && ((expander.state == Playlist.PlaylistExpander.ExpandState.PENDING) || (expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))) expander.cancel();
		super.onDestroy();
	}

	/**
	 * The IntentService delivers intents here one by one on its worker thread, so a load, an
	 * expand and a save never overlap.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
    {    	
    	if (intent != null)
    	{
    		final String action = intent.getAction();

    		if (ACTION_LOAD.equals(action))
    		{
    	    	updateStatus(PlaylistStatus.LOADING);
    	    	
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// When the extra is missing, 86400000 ms is one day; createLoadIntent always sets
    			// 0.
    			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
    			
    	    	if ((filename == null) || ("".equals(filename)))
    	    	{
    	    		updateStatus(PlaylistStatus.ERROR_LOADING);
    	    		broadcastError(filename, null);
    	    	} else
    	    	{
    	    		Playlist playlist = loadPlaylist(filename, maxAge);

    				// A cancel flag, a cancelled loader, or a cancelled expander left in the field
    				// from an earlier intent each turn any result into CANCELLED_LOADING.
    				if (!cancelRequested && !((loader != null) && loader.isCancelled()) && !((expander != null) && expander.isCancelled()))
    				{
    	    			if (playlist != null)
    	    			{
    	    				// It worked - broadcast a message to indicate success
        	    			Intent successIntent = new Intent();
    	    				successIntent.setAction(Audio284681_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
    	    				successIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	    				// The static playlist is set before the broadcast, so receivers can
    	    				// read it through getCurrentPlaylist.
    	    				currentPlaylist = playlist;
    	    				successIntent.putExtra(EXTRA_FILENAME, filename);
    	        			successIntent.putExtra(Audio284681_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
    	    				broadcastManager.sendBroadcast(successIntent);
    	    			} else
    	    			{
    	    				// It didn't work - broadcast an error
    	    				Intent errorIntent = new Intent();
    	    				errorIntent.setAction(Audio284681_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
    	    				errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	    				// The status tells receivers why no playlist came back, for example
    	    				// STALE, NOT_FOUND or ERROR_LOADING.
    	    				errorIntent.putExtra(EXTRA_STATUS, status.name());
    	    				errorIntent.putExtra(Audio284681_PlaylistManager.EXTRA_FILENAME, filename);
    	    				broadcastManager.sendBroadcast(errorIntent);
    	    			}
    				} else
    				{
    					updateStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(filename, null);
    				}
    			}
    		} else if (ACTION_EXPAND.equals(action))
    		{
    			updateStatus(PlaylistStatus.EXPANDING);
    			
    			// The expand works on the playlist from the last load or expand; without one it
    			// fails with ERROR_EXPANDING.
    			final Playlist playlist = currentPlaylist;
    			if (playlist == null)
    			{
    				updateStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			} else
    			{
    				String id = playlist.id;

        			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        			String filename = intent.getStringExtra(EXTRA_FILENAME);
        			// An empty filename turns off saving even when the save extra is true.
        			boolean save = ("".equals(filename)) ? false : intent.getBooleanExtra(Audio284681_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
        			
        			Playlist expandedPlaylist;
        			
        			if (cancelRequested)
        			{
        				expandedPlaylist = null;
        				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlist.id);
        			} else
    				{
        				Resources resources = getResources();

        				if (resources == null)
        				{
               				expandedPlaylist = null;
        				} else
        				{
        					// Stored in a field so that a cancel arriving on the main thread can
        					// reach it. The new playlist keeps the source's id, title and
        					// metadata.
        					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                			final String[] files = resources.getStringArray(filesResId);
                			final String[] titles = resources.getStringArray(titlesResId);
                			final String[] descriptions = resources.getStringArray(descriptionsResId);
                			final String[] tracktypes = resources.getStringArray(trackTypesResId);
                    				
                			expander.description = playlist.description;
                			expander.category = playlist.category;
                			expander.artwork = playlist.artwork;
                			expander.options = playlist.options;

            				// The PlaylistExpander returns the expanded playlist, or null if expanding failed
            				expandedPlaylist = expander.expand(files, titles, descriptions, tracktypes).build();
        				}
    				}

    				// A cancel, or a cancelled expander, wins over any result. One seen before
    				// expanding has been reported above.
    				if (cancelRequested || ((expander != null) && expander.isCancelled()))
    				{
    					if (status != PlaylistStatus.CANCELLED_EXPANDING)
    					{
        					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    					broadcastError(null, id);
    					}
    				} else
    				{
        				if (expandedPlaylist != null)
        				{
        					updateStatus(PlaylistStatus.EXPANDED);
        					AudioService.onPlaylistExpanded(expandedPlaylist);

        					Intent successIntent = new Intent();
        					successIntent.setAction(Audio284681_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        					successIntent.addCategory(Intent.CATEGORY_DEFAULT);
        					// The expanded playlist replaces the loaded one, so a later expand or
        					// save uses it.
        					currentPlaylist = expandedPlaylist;
        					successIntent.putExtra(Audio284681_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        					broadcastManager.sendBroadcast(successIntent);

        					// If requested, save the expanded playlist to disk
        					if (save) savePlaylist(expandedPlaylist, filename);
        				} else
        				{
            				updateStatus(PlaylistStatus.ERROR_EXPANDING);
    	    				broadcastError(null, id);
        				}
    				}
    			}
    		} else if (ACTION_SAVE.equals(action))
    		{
    			// SAVING is set here and again inside savePlaylist when the arguments are valid.
    			updateStatus(PlaylistStatus.SAVING);
    			
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			
    			savePlaylist(currentPlaylist, filename);
    		} else if (ACTION_CANCEL.equals(action))
    		{
    			// We handle this in onStartCommand
    		}
    	}
    }

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while the worker is still busy. The cancel intent is still passed on to
	 * onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if (intent != null)
    	{
    		final String action = intent.getAction();
    		
    		if (ACTION_CANCEL.equals(action))
    		{
    			cancelRequested = true;
    			
    			if (loader != null) loader.state = Playlist.PlaylistIo.LoadState.CANCELLED;
    			if (expander != null) expander.cancel();
    			stopSelf();
    		}
    	}

    	return super.onStartCommand(intent, flags, startId);
    }
	
	private LocalBroadcastManager broadcastManager;

	// Service actions
	private final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/**
	 * Each action is the shared prefix plus a suffix, so these strings match the ones used in
	 * createLoadIntent and the broadcasts.
	 */
	private final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	// Service intent extra identifiers
	private final static String EXTRA_FILENAME = "com.example.dizi.hercai.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.example.dizi.hercai.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example.dizi.hercai.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.dizi.hercai.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.dizi.hercai.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.dizi.hercai.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.example.dizi.hercai.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.dizi.hercai.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.example.dizi.hercai.PlaylistManager.extra.STATUS";
	
	// Playlist IO worker objects
	private volatile Playlist.PlaylistIo loader;
	/**
	 * These fields are volatile because the worker thread writes them and the main thread reads
	 * them to cancel.
	 */
	private volatile Playlist.PlaylistExpander expander; 

	// Most recently loaded or expanded playlist
	private static Playlist currentPlaylist;
	
	volatile private PlaylistStatus status;
    		
	/**
	 * Set when a cancel action arrives; stops further PlaylistIo or PlaylistExpander work
	 */
	private volatile boolean cancelRequested;
}
