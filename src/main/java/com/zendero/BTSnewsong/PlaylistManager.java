package com.zendero.BTSnewsong;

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

/**
 * An {@link IntentService} subclass for handling asynchronous playlist requests in
 * a service on a separate handler thread.
 * <p/>
 * This background service provides the following async tasks:
 * - Load: Loads a playlist with the given filename.
 * - Expand: Expands the current playlist using track metadata from the app's string-array
 * resources, returning the expanded playlist.
 * - Save: Saves the currently-loaded playlist under the given filename.
 * - Cancel: Cancels any load or expansion operations that are currently in-process.
 * <p/>
 * The Intent for loading is obtained by the caller via createLoadIntent(), populated with
 * Extras containing the input parameters, and started with a call to Context.startService(Intent).
 * <p/>
 * This service broadcasts the status updates below for each async task when it finishes and
 * if it encounters an error.
 * <p/>
 * - Load Playlist:
 * * PLAYLIST_LOADED: Returns the Id and filename of the loaded playlist,
 * * PLAYLIST_NOT_LOADED: Returns the status and filename.
 * * ERROR: Error loading the playlist, returns the error status and filename.
 * <p/>
 * - Playlist Expanded:
 * * PLAYLIST_EXPANDED: Returns the Id of the expanded playlist,
 * * ERROR: Error expanding the playlist, returns the error status and, if known, the playlist Id.
 * <p/>
 * - Playlist Saved:
 * * PLAYLIST_SAVED: Returns the filename of the saved playlist,
 * * ERROR: Error saving a playlist, returns the error status and the filename.
 * <p/>
 * The latest status is kept in this manager's shared prefs.
 * Clients can use the LocalBroadcastManager to register and receive these updates which are relayed from this service.
 */
public class PlaylistManager extends IntentService {

    /**
     * Volatile because cancel requests and onDestroy touch these on the main thread while the
     * worker thread is using them.
     */
    private volatile Playlist.Expander expander;
    private volatile Playlist.FileHandler playlistLoader;

    private static final String ACTION_LOAD = "com.zendero.BTSnewsong.Audioplayer_1605041616_2475cc71b3.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.zendero.BTSnewsong.Audioplayer_1605041616_2475cc71b3.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.zendero.BTSnewsong.Audioplayer_1605041616_2475cc71b3.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.zendero.BTSnewsong.Audioplayer_1605041616_2475cc71b3.PlaylistManager.action.CANCEL";

    // These are the Intent extras that must be sent to configure this IntentService.
    private static final String EXTRA_PREFIX = "com.zendero.BTSnewsong.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String BROADCAST_PREFIX = "com.zendero.BTSnewsong.Audioplayer_1605041616_2475cc71b3.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String KEY_PREFIX = "com.zendero.BTSnewsong.Audioplayer_1605041616_2475cc71b3.PlaylistManager.";
    private static final String PREFS_NAME = "com.zendero.BTSnewsong.Audioplayer_1605041616_2475cc71b3.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    // These are the Intent extras that are used to return data in the broadcast it sends.
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand, and only ever to true. A new service instance starts with false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so the loaded or expanded playlist outlives this service instance and is shared
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an Intent to load the playlist with the specified filename.
     *
     * @param context         The current context for the Intent.
     * @param playlistName    The filename for the playlist.
     * @return An Intent that can be launched to load the playlist.
     */
    static Intent createLoadIntent(Context context, String playlistName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistName);
        // An age of 0 disables the staleness check. Without this extra, onHandleIntent falls back
        // to DateUtils.DAY_IN_MILLIS, which is 24 h.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;

    }

    /**
     * Loads the specified playlist file and returns it, if it exists.
     *
     * @param playlistName             The filename of the playlist to load.
     * @param maxAgeInMillis                  The maximum age, as a long # of millis, that a loaded playlist can be.
     *                                 Set this to 0 to always return the loaded playlist.
     * @return The loaded Playlist object
     */
    private Playlist loadPlaylist(String playlistName, long maxAgeInMillis) {
        Playlist loadedPlaylist=null;
        playlistLoader = new Playlist.FileHandler();
        if(playlistLoader!=null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                long millis=System.currentTimeMillis();
                playlistLoader.load(this, playlistName);
                // Only build a playlist if the load wasn't cancelled and didn't end in the failed state.
                if(!playlistLoader.isCancelled() && playlistLoader.state != Playlist.FileHandler.State.FAILED){
                    // Example: with a timestamp 90,000 ms before millis and a max age of 60,000,
                    // the age is 90,000 and the playlist is STALE. A negative age means the saved
                    // timestamp is later than now, and that is also treated as stale.
                    long age=millis-playlistLoader.timestamp;
                    if(maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)){
                        setStatus(PlaylistStatus.STALE);
                        // Returns null, so the caller broadcasts PLAYLIST_NOT_LOADED carrying the
                        // STALE status.
                        return loadedPlaylist;
                    }
                    // When the load is cancelled or FAILED, no status is set here and it stays as
                    // the caller left it (LOADING).
                    loadedPlaylist=new Playlist(playlistLoader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            }catch(FileNotFoundException fnf){
                setStatus(PlaylistStatus.NOT_FOUND);
            }catch(IOException e){
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Reads the latest status persisted by this manager.
     *
     * @param context The context whose shared prefs are read.
     * @return The persisted status, or UNKNOWN if none was saved.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(pref!=null && pref.contains(KEY_STATUS)){
            // valueOf throws IllegalArgumentException for a string that isn't a constant name.
            // Renaming a PlaylistStatus constant therefore breaks reading a status persisted under
            // the old name.
            readStatus = PlaylistStatus.valueOf(pref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return readStatus;
    }

    public static String getKeyPrefix(){
        return KEY_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist=playlist;
    }

    /**
     * Saves the specified playlist to a file.
     * @param playlist
     * @param playlistName
     */
    private void savePlaylist(Playlist playlist, String playlistName) {
        // A null or empty name, or a null playlist, skips straight to ERROR_SAVING and an error
        // broadcast.
        if(playlist!=null && playlistName!=null && !"".equals(playlistName)){
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.FileHandler(playlist);
            if(playlistLoader!=null){
                try {
                    playlistLoader.save(this, playlistName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistName);
                    return;
                }catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached on invalid input or on an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistName, null);
    }

    /**
     * Keeps the in-memory and persisted status in step. The static is* checks read only the
     * persisted copy.
     */
    private void setStatus(PlaylistStatus savedStatus) {
        status=savedStatus;
        persistStatus(KEY_STATUS, savedStatus);
    }

    private void broadcastPlaylistSaved(String playlistName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void persistStatus(String prefKey, PlaylistStatus newPlaylistStatus) {
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(pref!=null){
            SharedPreferences.Editor editor = pref.edit();
            if(editor!=null){
                editor.putString(prefKey, newPlaylistStatus.name());
                // commit writes synchronously on the worker thread, so the new status is readable
                // through readStatus once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Convenience helper for sending error data back to a client since we do it at multiple steps.
     *
     * @param playlistName The Playlist name that failed, if applicable.
     * @param playlistId   The Playlist ID that failed, if applicable.
     */
    private void broadcastError(String playlistName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(playlistName!=null)
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
        if(playlistId!=null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context){
        return readStatus(context)==PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus readStatus = readStatus(context);
        return readStatus==PlaylistStatus.LOADING || readStatus==PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus readStatus = readStatus(context);
        return readStatus==PlaylistStatus.SAVING || readStatus==PlaylistStatus.EXPANDING;
    }

    /**
     * The service's default constructor
     */
    public PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("PlaylistManager");
    }

    /**
     * Expands the given playlist using the track metadata held in the app's string-array resources.
     *
     * @param currentPlaylist   The playlist that will be expanded.
     * @param filesResId        The resource id of the files array.
     * @param titlesResId       The resource id of the titles array.
     * @param descriptionsResId The resource id of the descriptions array.
     * @param trackTypesResId   The resource id of the track types array.
     * @return newPlaylist       The resulting playlist, or null if it couldn't be expanded.
     */
    private Playlist expandPlaylist(Playlist currentPlaylist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist newPlaylist =null;

        if(currentPlaylist==null)
            return newPlaylist;

        final Resources res = getResources();
        if(res==null)
            return newPlaylist;

        expander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.name);
        if(expander!=null){
            // Copy settings from the playlist
            expander.source = currentPlaylist.source;
            expander.options = currentPlaylist.options;
            expander.order = currentPlaylist.order;
            expander.metadata = currentPlaylist.metadata;

            // Each id must name an existing string-array. getStringArray throws
            // Resources.NotFoundException otherwise, including for 0, the default when an extra is
            // absent.
            final String[] files = res.getStringArray(filesResId);
            final String[] titles = res.getStringArray(titlesResId);
            final String[] descriptions = res.getStringArray(descriptionsResId);
            final String[] trackTypes = res.getStringArray(trackTypesResId);
            newPlaylist=expander.addTracks(files, titles, descriptions, trackTypes).build();
        }


        return newPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onStartCommand or onHandleIntent, so broadcaster is set before
        // any code below uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the file handler is not marked cancelled. The expander is
        // handled regardless of status.
        if(status!=PlaylistStatus.SAVING){
            if(playlistLoader!=null && ((playlistLoader.state==Playlist.FileHandler.State.STARTED)||(playlistLoader.state==Playlist.FileHandler.State.RUNNING))){
                // Cancel the current loader
                playlistLoader.state=Playlist.FileHandler.State.CANCELLED;
            }
        }
        if(expander!=null && ((expander.state==Playlist.Expander.State.STARTED) || (expander.state==Playlist.Expander.State.RUNNING))){
            // Cancel the current expander if it is still running
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistName = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always sets 0 here. The 24 h default applies only to intents
                // built some other way.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if(playlistName!=null && !"".equals(playlistName)){
                    Playlist loadedPlaylist = loadPlaylist(playlistName, maxAgeMillis);

                    // Bail if the load or an expansion was cancelled.
                    if(cancelled||(playlistLoader!=null&&playlistLoader.isCancelled())||expander!=null&&expander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistName, null);
                        return;
                    }

                    if(loadedPlaylist!=null){
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on a successful load. A failed or
                        // stale load leaves the previous one in place.
                        currentPlaylist=loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }else{
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
                        // file handler ended in FAILED or was cancelled.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }else{
                    // Reached for a missing or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistName,null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static currentPlaylist, so a load or setCurrentPlaylist
                // must have supplied one first.
                Playlist inputPlaylist = currentPlaylist;
                Playlist expanded=null;
                if(inputPlaylist!=null){
                    String inputPlaylistId = inputPlaylist.id;
                    int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check. With the flag set, savePlaylist then
                    // rejects it and broadcasts ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(playlistName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // When a cancel was already seen, expandPlaylist is skipped.
                    if(cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,inputPlaylist.id);
                        return;
                    }
                    expanded=expandPlaylist(inputPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);

                    // Bail if the expander was cancelled.
                    if(expander!=null&&expander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,inputPlaylistId);
                        return;
                    }

                    if(expanded==null){
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,inputPlaylistId);
                        return;
                    }
                    setStatus(PlaylistStatus.EXPANDED);
                    // currentPlaylist is switched to the expanded one only below.
                    AudioService.onPlaylistExpanded(expanded);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist=expanded;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                    // Runs after the EXPANDED broadcast, so the status moves EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING.
                    if(saveAfterExpanding){
                        savePlaylist(expanded, playlistName);
                    }
                }else{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            } else if(ACTION_SAVE.equals(action)){
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued. This lets a
            // cancel reach a load or expansion already running on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled=true;
                if(playlistLoader!=null){
                    // Cancel the current loader
                    playlistLoader.state=Playlist.FileHandler.State.CANCELLED;
                }
                if(expander!=null){
                    expander.cancel();
                }
                // stopSelf without a start id stops the service even if more requests are queued.
                stopSelf();
            }
        }
        // Still queues the intent for onHandleIntent, CANCEL included, where it is ignored.
        return super.onStartCommand(intent, flags, startId);
    }
}
