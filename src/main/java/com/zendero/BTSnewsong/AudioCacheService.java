/*
 * Keeps the in-memory audio cache map for the currently selected cache filename, and runs
 * downloads, saves and loads of it by starting the FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services and listening for their local broadcasts.
 * Requests come in as onStartCommand actions or through the AudioCacheInterface methods, and
 * results go back out as AudioCache.broadcast.* local broadcasts. A static registry keyed by
 * filename holds the map objects, because the saver and loader intents carry only a filename. The
 * receivers share the download bookkeeping: activeDownloads counts shown notifications,
 * pendingDownloads holds URIs in flight, and when the count reaches zero the cache is saved if
 * changed and the foreground notification is dropped.
 */
package com.zendero.BTSnewsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.zendero.BTSnewsong.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Its public methods serve AudioCacheInterface callers, bound through onBind, and each one works
 * on whichever map audioCache holds at the time of the call.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {

    /**
     * Passed as the first constructor argument every time a fresh AudioCacheMap is built: in the
     * field initializer, in onCreate and in selectCache.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    // Shows a foreground notification for download progress
    private void showForegroundNotification(Notification notification) {
        // Each call adds one to the count that the terminal download events later subtract from,
        // so the notification stays up until every started download has reported back.
        activeDownloads++;
        // The same resource id is used by notify in the progress handler, so progress updates
        // replace this foreground notification in place instead of adding new ones.
        startForeground(R.id.audio_download_notification, notification);
    }

    // Global registry of cache maps by filename
    private static Map<String, AudioCacheMap> cacheMaps = null;

    // Registers the cache map for a filename in the global registry (removes it when map is null)
    public static void registerCache(String filename, AudioCacheMap map) {
        // An empty or null filename is never stored, so a cache with no name can't be looked up
        // later.
        if (filename == null || filename.length() == 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                // Passing a null map is the way to drop a filename's entry.
                cacheMaps.remove(filename);
            }
        }
    }

    // Marks a file as not found in SharedPreferences
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        // Writes the flag under the key "notfound_" plus the filename, for example
        // "notfound_a.cache" for "a.cache", in the private preferences file "AudioCacheService".
        // apply() commits in the background and returns at once.
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Non-null only while registered with the local broadcast manager; onCreate sets it and
     * onDestroy clears it.
     */
    private AudioCacheSaverReceiver saverReceiver;

    // Starts the AudioCacheSaver service for the given filename and cache map, unless already saving this file
    private void startSaver(String filename, AudioCacheMap audioCache) {
        if (filename == null || filename.length() == 0 || audioCache == null) {
            return;
        }
        // Skip if this file is already being saved
        if (!filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver intent carries only the filename, so the map must already be in the static
            // registry under that name when the saver service starts.
            registerCache(filename, audioCache); // Register before starting service
            intent.putExtra("com.zendero.BTSnewsong.extra.FILENAME", filename);
            savingFilename = filename;
            // Stamped before the service starts; when SAVED arrives it becomes lastSavedTime, so
            // any change stamped after this moment still counts as unsaved.
            savingStartTime = System.currentTimeMillis();
            // ContextCompat uses startForegroundService on Android O and later, which allows a
            // start from the background, and plain startService on older versions.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // String to store the name of the file currently being saved
    private String savingFilename;

    // When the save of savingFilename started; changes after it may not be in the saved file
    private long savingStartTime;

    /**
     * Non-null only while registered; onCreate sets it and onDestroy clears it.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    // String to store the name of the file currently being loaded
    private String loadingFilename;

    // Requests the loading of a cache file, unless already loading
    final void requestLoad(String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        // A repeat request for the file already being loaded is dropped. This also stops
        // selectCache from starting a second load while the loaded reply is still being handled.
        if (filename.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.zendero.BTSnewsong.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        // A load that covers the queued file also empties the queue, so the saver receiver won't
        // request it again after the next save.
        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    // BroadcastReceiver for handling audio cache updater events
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isSavedAction = "com.zendero.BTSnewsong.AudioCacheUpdater.broadcast.SAVED".equals(action);
            boolean isCancelAction = "com.zendero.BTSnewsong.AudioCacheUpdater.broadcast.CANCELLED".equals(action);
            boolean isErrorAction = "com.zendero.BTSnewsong.AudioCacheUpdater.broadcast.ERROR".equals(action);

            // Handle saved action
            if (isSavedAction) {
                String remoteUri = intent.getStringExtra("com.zendero.BTSnewsong.extra.KEY");
                if (remoteUri != null && remoteUri.length() > 0) {
                    String filePath = intent.getStringExtra("com.zendero.BTSnewsong.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.zendero.BTSnewsong.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent travels inside the extras copied into the updater
                    // intent. A cancelled PendingIntent is ignored, so the save result still goes
                    // out.
                    if (autoplay) {
                        PendingIntent pi = intent.getParcelableExtra("com.zendero.BTSnewsong.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }
                    }
                    // Only URIs still tracked as pending change the download count; a reply for
                    // any other URI is just rebroadcast as DOWNLOADED.
                    if (isPending(remoteUri)) {
                        // Remove from pending downloads if applicable
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(remoteUri);
                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped once empty; isPending treats null as "nothing
                                // pending" and addPendingDownload creates it again on demand.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(remoteUri, filePath);
                        activeDownloads--;
                        // The count is clamped at zero so extra terminal events can't push it
                        // negative. When the last download ends, a changed cache is saved and
                        // stopForeground(true) removes the notification.
                        if (activeDownloads <= 0) {
                            // Reset activeDownload count and hide notification
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(remoteUri, filePath);
                    }
                }
            } else if (isCancelAction) {
                // Handle cancel action
                String remoteUri = intent.getStringExtra("com.zendero.BTSnewsong.extra.KEY");
                if (remoteUri != null && remoteUri.length() > 0) {
                    if (isPending(remoteUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(remoteUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // Reset activeDownload count and hide notification
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if (isErrorAction) {
                // Handle error action
                String remoteUri = intent.getStringExtra("com.zendero.BTSnewsong.extra.KEY");
                if (remoteUri != null && remoteUri.length() > 0) {
                    if (isPending(remoteUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(remoteUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // Reset activeDownload count and hide notification
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // BroadcastReceiver for handling file downloader events and updating the audio cache
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.zendero.BTSnewsong.extra.AUDIO_CACHE_FILENAME");
            // download() stamps each request with the current cache filename, so this is true only
            // for downloads started while the same cache file is still selected.
            boolean currentFilename = filename != null && filename.equals(AudioCacheService.this.currentFilename);

            boolean isDownloading = "com.zendero.BTSnewsong.FileDownloader.broadcast.DOWNLOADING".equals(action);
            boolean isDownloaded = "com.zendero.BTSnewsong.FileDownloader.broadcast.DOWNLOADED".equals(action);
            boolean isCancelled = "com.zendero.BTSnewsong.FileDownloader.broadcast.CANCELLED".equals(action);
            boolean isProgress = "com.zendero.BTSnewsong.FileDownloader.broadcast.PROGRESS".equals(action);
            boolean isError = "com.zendero.BTSnewsong.FileDownloader.broadcast.ERROR".equals(action);

            if (isDownloading) {
                String remoteUri = intent.getStringExtra("com.zendero.BTSnewsong.extra.FROM_URI");
                if (remoteUri != null && remoteUri.length() > 0) {
                    // An event is applied to the current map when it belongs to the current file
                    // or when the URI is already known to the map, even if the download started
                    // under another file.
                    if (currentFilename || audioCache.contains(remoteUri)) {
                        String filePath = intent.getStringExtra("com.zendero.BTSnewsong.extra.TO_PATH");
                        audioCache.setStatus(remoteUri, CacheStatus.DOWNLOADING);
                        // download() has usually added the URI already; the set ignores
                        // duplicates, so this only matters for downloads this service didn't
                        // start.
                        addPendingDownload(remoteUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.zendero.BTSnewsong.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.zendero.BTSnewsong.extra.FROM_URI", remoteUri);
                        downloadingIntent.putExtra("com.zendero.BTSnewsong.extra.TO_PATH", filePath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if (isDownloaded) {
                String remoteUri = intent.getStringExtra("com.zendero.BTSnewsong.extra.FROM_URI");
                if (remoteUri != null && remoteUri.length() > 0) {
                    if (currentFilename || audioCache.contains(remoteUri)) {
                        String filePath = intent.getStringExtra("com.zendero.BTSnewsong.extra.TO_PATH");
                        // The file is linked before the status is set to DOWNLOADED, so a listener
                        // reacting to the status change already sees the item as backed by a file.
                        audioCache.setFileLinked(remoteUri, true);
                        audioCache.setStatus(remoteUri, CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.zendero.BTSnewsong.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pi = intent.getParcelableExtra("com.zendero.BTSnewsong.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignored
                                }
                            }
                        }
                        // Computed before the URI is removed from the set below; evaluated after
                        // removal it would always be false. Downloads for the current file always
                        // count as pending, even when not in the set.
                        boolean isPending = currentFilename || isPending(remoteUri);
                        // Remove from pending downloads if applicable
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(remoteUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(remoteUri, filePath);
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                // Reset activeDownload count and hide notification
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started under another cache file can't be written into this map,
                    // so AudioCacheUpdater is asked to record it in that file, and its reply comes
                    // back through AudioCacheUpdaterReceiver.
                    if (!currentFilename) {
                        // Handle the event to update the audio cache
                        String filePath = intent.getStringExtra("com.zendero.BTSnewsong.extra.TO_PATH");
                        // If any of the filename, URI or path is missing or empty, nothing is
                        // forwarded and the other file is never updated.
                        if (filename != null && !filename.isEmpty() && remoteUri != null && !remoteUri.isEmpty() && filePath != null && !filePath.isEmpty()) {
                            Intent cacheUpdaterIntent = new Intent("com.zendero.BTSnewsong.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copying every original extra carries AUTOPLAY and AUTOPLAY_INTENT
                            // along; the puts below then restate the filename, and add the key and
                            // path under the names the updater reply handler reads.
                            cacheUpdaterIntent.putExtras(intent.getExtras());
                            // Override or add specific extras
                            cacheUpdaterIntent.putExtra("com.zendero.BTSnewsong.extra.AUDIO_CACHE_FILENAME", filename);
                            cacheUpdaterIntent.putExtra("com.zendero.BTSnewsong.extra.KEY", remoteUri);
                            cacheUpdaterIntent.putExtra("com.zendero.BTSnewsong.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, cacheUpdaterIntent);
                        }
                    }
                }
            } else if (isProgress) {
                // Handle the event to update UI with progress
                String remoteUri = intent.getStringExtra("com.zendero.BTSnewsong.extra.FROM_URI");
                if (remoteUri != null && remoteUri.length() > 0) {
                    if (currentFilename || audioCache.contains(remoteUri)) {
                        // Both values default to 0 when the downloader leaves them out.
                        long progress = intent.getLongExtra("com.zendero.BTSnewsong.extra.PROGRESS_BYTES", 0);
                        long fileSize = intent.getLongExtra("com.zendero.BTSnewsong.extra.TOTAL_BYTES", 0);

                        String toPath = intent.getStringExtra("com.zendero.BTSnewsong.extra.TO_PATH");
                        String fileName = "";
                        if (toPath != null) {
                            // Keeps only the last path segment for display. For example
                            // "/files/audio/abc.mp3" gives "abc.mp3", a path with only backslashes
                            // is split on the last one, and a path with no separator is shown
                            // whole.
                            fileName = toPath;
                            int lastSeparatorIndex = fileName.lastIndexOf('/');
                            if (lastSeparatorIndex < 0) {
                                lastSeparatorIndex = fileName.lastIndexOf('\\');
                            }
                            if (lastSeparatorIndex >= 0) {
                                fileName = fileName.substring(lastSeparatorIndex + 1);
                            }
                        }
                        // The builder is shared and keeps its settings between builds, so this
                        // content text stays until download() resets it to an empty string.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) fileSize, (int) progress, false)
                                .build();
                        // Reuses the foreground notification id, so the running notification is
                        // updated rather than a new one posted.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if (isCancelled) {
                // Handle cancellation of the download
                String remoteUri = intent.getStringExtra("com.zendero.BTSnewsong.extra.FROM_URI");
                if (remoteUri != null && remoteUri.length() > 0) {
                    if (currentFilename || audioCache.contains(remoteUri)) {
                        audioCache.setStatus(remoteUri, CacheStatus.CANCELLED);
                    }
                    // Unlike the downloaded case, the pending bookkeeping here runs even when the
                    // URI is unknown to the current map, as long as it is tracked as pending.
                    boolean isPending = currentFilename || isPending(remoteUri);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(remoteUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // Reset activeDownload count and hide notification
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if (isError) {
                // Handle errors during the download process
                String remoteUri = intent.getStringExtra("com.zendero.BTSnewsong.extra.FROM_URI");
                if (remoteUri != null && remoteUri.length() > 0) {
                    if (currentFilename || audioCache.contains(remoteUri)) {
                        audioCache.setStatus(remoteUri, CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.zendero.BTSnewsong.extra.ERROR_MESSAGE");
                        // A message from the downloader is passed on with the URI; without one, a
                        // generic error with an empty FILE extra is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(remoteUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                    }
                    boolean isPending = currentFilename || isPending(remoteUri);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(remoteUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // Reset activeDownload count and hide notification
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // BroadcastReceiver to handle AudioCache saving events
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isSaved = "com.zendero.BTSnewsong.AudioCacheSaver.broadcast.SAVED".equals(action);
            boolean isCancelled = "com.zendero.BTSnewsong.AudioCacheSaver.broadcast.CANCELLED".equals(action);
            boolean isError = "com.zendero.BTSnewsong.AudioCacheSaver.broadcast.ERROR".equals(action);

            // Handle saved cache event
            if (isSaved) {
                String filename = intent.getStringExtra("com.zendero.BTSnewsong.extra.FILENAME");
                // Replies for any file other than the one being saved are ignored. lastSavedTime
                // is stamped only here, with the time the save started, so a cancelled or failed
                // save, or a change made while saving, leaves isChangedSinceSave true.
                if (filename != null && filename.equals(savingFilename)) {
                    lastSavedTime = savingStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.zendero.BTSnewsong.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.zendero.BTSnewsong.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // Freeing the slot lets the next startSaver for this same filename go ahead.
                    savingFilename = "";
                    // If another file is queued for loading, request its load now
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // Load requests queued behind a save are started only once that save has
                        // ended. The queue is then cleared whether or not requestLoad accepted the
                        // name.
                        requestLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            // Handle canceled cache event
            else if (isCancelled) {
                String filename = intent.getStringExtra("com.zendero.BTSnewsong.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // No lastSavedTime update here, so the next saveCurrentIfChanged still sees
                    // the cache as changed and saves again.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    // If another file is queued for loading, request its load now
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        requestLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            // Handle error during caching process
            else if (isError) {
                String filename = intent.getStringExtra("com.zendero.BTSnewsong.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The generic error carries no filename, so listeners can't tell which save
                    // failed.
                    broadcastError();
                    savingFilename = "";
                    // If another file is queued for loading, request its load now
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        requestLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    // BroadcastReceiver for handling loaded cache events
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isLoaded = "com.zendero.BTSnewsong.AudioCacheLoader.broadcast.LOADED".equals(action);
            boolean isCancelled = "com.zendero.BTSnewsong.AudioCacheLoader.broadcast.CANCELLED".equals(action);
            boolean isError = "com.zendero.BTSnewsong.AudioCacheLoader.broadcast.ERROR".equals(action);
            boolean isFileNotFound = "com.zendero.BTSnewsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action);

            // Handle file not found loaded cache event
            if (isFileNotFound) {
                String filename = intent.getStringExtra("com.zendero.BTSnewsong.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.zendero.BTSnewsong.extra.MERGE_AND_DELETE", false);
                // For a merge load a missing file is only recorded in preferences; loadingFilename
                // and the listeners are left alone.
                if (mergeAndDelete) {
                    // Mark the file as not found
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            // Handle loaded cache event
            else if (isLoaded) {
                String filename = intent.getStringExtra("com.zendero.BTSnewsong.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.zendero.BTSnewsong.extra.MERGE_AND_DELETE", false);
                if (filename != null && filename.length() > 0) {
                    if (mergeAndDelete) {
                        boolean merged = false;
                        // A merge of the current file into itself is skipped, and merged stays
                        // false, so nothing is broadcast.
                        if (!filename.equals(currentFilename)) {
                            // The loaded map is taken from the static registry under the loaded
                            // filename; if nothing is registered there, the merge is skipped.
                            AudioCacheMap loadedCache = getCacheMap(filename);
                            if (loadedCache != null) {
                                // Use loaded audioCache
                                // Set the delete and status listeners
                                loadedCache.deleteListener = deleteListener;
                                loadedCache.statusListener = statusListener;
                                // Merge the current cache into the loaded cache
                                if (loadedCache != audioCache && audioCache != null) {
                                    // The direction is current-into-loaded: the loaded map
                                    // receives the current map's items and then becomes the
                                    // current cache.
                                    loadedCache.mergeFrom(audioCache);
                                }
                                audioCache = loadedCache;
                                // Also register the updated audioCache for the current filename
                                registerCache(currentFilename, audioCache);
                                File file = getFileStreamPath(filename);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // Delete the file asynchronously using FileDeleteTask
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onComplete(boolean deleted) {
                                            // The result is not used
                                        }
                                    }).execute(filePath);
                                }
                                // After a merge the source file counts as not found, matching the
                                // file deletion started just above.
                                markNotFound(AudioCacheService.this, filename);
                                // Remove filename from global cacheMaps
                                cacheMaps.remove(filename);
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping the change time makes isChangedSinceSave true, so the
                            // merged result is written out on the next save check.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // loadingFilename still equals filename during this call, so if
                        // selectCache finds no registered map it builds an empty one and its
                        // requestLoad returns early instead of starting another load.
                        selectCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            }
            // Handle canceled cache event
            else if (isCancelled) {
                String filename = intent.getStringExtra("com.zendero.BTSnewsong.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            // Handle error during caching process
            else if (isError) {
                String filename = intent.getStringExtra("com.zendero.BTSnewsong.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.zendero.BTSnewsong.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are not reported, and they don't touch loadingFilename.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    // The currently active audio cache filename
    String currentFilename = "";

    // Filename queued to load after a pending save
    private String queuedFilename = "";

    // Set of remote URIs with active downloads
    private Set<String> pendingDownloads;

    // Number of active downloads
    private int activeDownloads;

    /**
     * Used both to register the receivers and to send every outgoing AudioCache broadcast.
     */
    LocalBroadcastManager localBroadcastManager;

    // Timestamp of the last change to the cache
    private long lastChangeTime;

    // Timestamp of the last successful save
    private long lastSavedTime;

    // Notification manager for showing download progress
    private NotificationManager notificationManager;

    // Notification builder for updating download progress
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Non-null only while registered; onCreate sets it and onDestroy clears it.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Non-null only while registered; onCreate sets it and onDestroy clears it.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Returns (and lazily creates) the notification builder for the foreground service
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built on first use and kept, so callers only change the content text and progress. Its
        // "audio_cache" channel id matches the channel that onCreate creates on Android O and
        // later.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Adds a remote URI to the set of pending downloads
    private void addPendingDownload(String filename) {
        // The parameter receives a remote URI, despite its name. ArraySet keeps one copy per URI,
        // so adding an already pending URI has no effect.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(filename);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Low importance and disabled lights and
        // vibration keep the ongoing download notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has normally built the map already, so a new one is made here only
        // if the field was nulled or holds the shared empty map.
        if (audioCache == null || audioCache == AudioCacheMap.EMPTY_MAP) {
            audioCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // audioCache is built in its field initializer before statusListener, which is declared
        // later, is assigned, so the listener can only be attached here.
        audioCache.statusListener = statusListener;
        // Register the broadcast receiver for download events
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zendero.BTSnewsong.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zendero.BTSnewsong.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zendero.BTSnewsong.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zendero.BTSnewsong.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zendero.BTSnewsong.FileDownloader.broadcast.ERROR");
            // The service's own outgoing broadcasts also carry CATEGORY_DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Register the broadcast for handling the saved cache
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zendero.BTSnewsong.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zendero.BTSnewsong.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zendero.BTSnewsong.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clears any stale save marker so the first startSaver isn't blocked.
                savingFilename = "";
            }
        }
        // Register the broadcast for handling the loaded cache
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zendero.BTSnewsong.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zendero.BTSnewsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.zendero.BTSnewsong.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zendero.BTSnewsong.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Clears any stale load marker so the first requestLoad isn't blocked.
                loadingFilename = "";
            }
        }
        // Register the broadcast receiver for the audio cache updater
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zendero.BTSnewsong.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zendero.BTSnewsong.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zendero.BTSnewsong.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregister the broadcast receiver
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // Unregister the broadcast receiver for cache saved events
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        // Unregister the broadcast receiver for cache loaded events
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        // Unregister the broadcast receiver for the audio cache updater
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save current cache if changed before destroying the service
        saveCurrentIfChanged();
        if (audioCache != null) {
            // Detaching both listeners stops the map, which may still be held in the registry,
            // from calling back into this destroyed service.
            audioCache.statusListener = null;
            audioCache.deleteListener = null;
        }
        // From here on the interface methods return their empty defaults.
        audioCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action string is read with no null check, so each start intent must carry an action.
        String action = intent.getAction();
        if (action.equals("com.zendero.BTSnewsong.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.zendero.BTSnewsong.AudioCache.action.SAVE_CACHE")) {
            // Get the filename for the cache to save (current filename if not specified)
            String filename = intent.getStringExtra("com.zendero.BTSnewsong.extra.FILENAME");
            // An empty FILENAME falls back to the current file. If both are empty, startSaver
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.zendero.BTSnewsong.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED defaults to false, which makes the save unconditional; with it set,
            // the save only starts when a change is newer than the last save.
            if (!onlyIfChanged || isChangedSinceSave()) {
                requestSave(filename);
            }
        } else if (action.equals("com.zendero.BTSnewsong.AudioCache.action.LOAD_CACHE")) {
            // Get the filename for the cache to load (current filename if not specified)
            String filename = intent.getStringExtra("com.zendero.BTSnewsong.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            requestLoad(filename);
        } else if (action.equals("com.zendero.BTSnewsong.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.zendero.BTSnewsong.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.zendero.BTSnewsong.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.zendero.BTSnewsong.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.zendero.BTSnewsong.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zendero.BTSnewsong.extra.AUTOPLAY_INTENT");
            // The OVERWRITE extra only controls whether the cache check in download() is skipped.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.zendero.BTSnewsong.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.zendero.BTSnewsong.extra.FROM_URI");
            // The boolean result is dropped; the outcome reaches listeners only through the
            // DELETED or ERROR broadcasts.
            deleteCachedFile(fromUri);
        }
        // With START_NOT_STICKY, Android doesn't restart the service after its process is killed
        // unless more start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, not onBind, when clients bind again after
        // all of them have unbound.
        return true;
    }

    @Override
    public final boolean queueDownload(String remoteUri) {
        // Same as download() with no overwrite, no autoplay and no autoplay intent.
        return download(remoteUri, false, false, null);
    }

    @Override
    public final boolean download(String remoteUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // A URI already in flight reports success without starting a second download or showing
        // another notification.
        if (isPending(remoteUri)) {
            return true;
        }
        if (audioCache == null || remoteUri == null || remoteUri.length() == 0) {
            return false;
        }
        // Cached items are re-downloaded only when overwrite is set or the local file has
        // disappeared; an item marked cached whose file is missing falls through to a fresh
        // download.
        if (!overwrite && audioCache.isItemCached(remoteUri)) {
            String filePath = audioCache.getFilePath(remoteUri);
            File localFileAudio = new File(filePath);
            if (localFileAudio.exists()) {
                // Already in cache: update status to READY
                audioCache.setStatus(remoteUri, CacheStatus.READY);
                // Notify that the file was already downloaded
                broadcastAlreadyInCache(remoteUri, filePath);
                return true;
            }
        }
        // When offline nothing changes and false is returned, so the item's status is left as it
        // was.
        if (NetworkUtils.isConnected()) {
            audioCache.setStatus(remoteUri, CacheStatus.QUEUED);
            File dir = new File(audioCache.getDirectory());
            dir.mkdirs();
            // The path is stored in the map first, and the TO_PATH extra below reads it back from
            // the map.
            String filePath = audioCache.createFileName(remoteUri);
            audioCache.setFilePath(remoteUri, filePath);

            // Download the file in the background using the service
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.zendero.BTSnewsong.extra.FROM_URI", remoteUri);
            intent.putExtra("com.zendero.BTSnewsong.extra.TO_PATH", audioCache.getFilePath(remoteUri));
            intent.putExtra("com.zendero.BTSnewsong.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.zendero.BTSnewsong.extra.AUTOPLAY", autoplay);
            // Ties the download to the file that is current now; if the current file changes
            // before the download finishes, the result goes through AudioCacheUpdater instead.
            intent.putExtra("com.zendero.BTSnewsong.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.zendero.BTSnewsong.extra.TIMESTAMP", System.currentTimeMillis());
            if (pendingIntent != null) {
                intent.putExtra("com.zendero.BTSnewsong.extra.AUTOPLAY_INTENT", pendingIntent);
            }
            // The caller's overwrite flag has already been applied by the cache check above; the
            // downloader itself is always sent false.
            intent.putExtra("com.zendero.BTSnewsong.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            // Listing text/html as unacceptable tells the downloader to reject HTML responses.
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.zendero.BTSnewsong.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            // Showing the notification also adds one to activeDownloads, which the matching
            // terminal event takes back off.
            showForegroundNotification(getNotificationBuilder()
                    .setContentText("")
                    .build());
            startService(intent);
            // The URI is tracked only once the download has been started, which is what makes a
            // repeat call return early at the isPending check.
            addPendingDownload(remoteUri);
            return true;
        }
        return false;
    }

    /**
     * Attached to every map this service uses, so deletions the map carries out itself are
     * reported as DELETED or as an ERROR with the file path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String remoteUri, String filePath, boolean deleted) {
            if (deleted) {
                // Broadcast Deleted
                broadcastDeleted(remoteUri, filePath);
            } else {
                // Broadcast Error
                String errorMsg = getString(R.string.unable_to_delete_file, filePath);
                broadcastErrorMessage(remoteUri, errorMsg);
            }
        }
    };

    @Override
    public final String getCacheDirectory() {
        // With no map, for example after onDestroy, an empty string is returned.
        if (audioCache != null) {
            return audioCache.getDirectory();
        }
        return "";
    }

    @Override
    public final boolean deleteCachedFile(String remoteUri) {
        // A delete is refused when there is no map, no URI or no network connection.
        if (audioCache == null || remoteUri == null || remoteUri.length() == 0 || !NetworkUtils.isConnected()) {
            return false;
        }
        if (!audioCache.isItemCached(remoteUri)) {
            return false;
        }
        String filePath = audioCache.getFilePath(remoteUri);
        // An item with an empty path returns true without any change to the map.
        if (filePath != null && filePath.length() > 0) {
            File localFileAudio = new File(filePath);
            if (localFileAudio.exists()) {
                // Delete the file asynchronously using FileDeleteTask
                new FileDeleteTask(new FileDeleteTask.Callback() {
                    @Override
                    public void onComplete(boolean deleted) {
                        if (deleted) {
                            // Runs in the task's callback, after the file is gone; the item stays
                            // in the map, unlinked and marked READY so it can be downloaded again.
                            audioCache.setFileLinked(remoteUri, false);
                            audioCache.setStatus(remoteUri, CacheStatus.READY);
                            broadcastDeleted(remoteUri, filePath);
                        } else {
                            broadcastErrorMessage(remoteUri, getString(R.string.unable_to_delete_file, filePath));
                        }
                    }
                }).execute(filePath);
            } else {
                // The file is already missing, so the item is unlinked at once and no DELETED
                // broadcast is sent.
                audioCache.setFileLinked(remoteUri, false);
                audioCache.setStatus(remoteUri, CacheStatus.READY);
            }
        }
        return true;
    }

    // Set the status of an item with the given remote URI
    @Override
    public final void setItemStatus(String remoteUri, CacheStatus status) {
        // Calls made while no map is held are ignored.
        if (audioCache != null) {
            audioCache.setStatus(remoteUri, status);
        }
    }

    // Set the progress of an item with the given remote URI
    @Override
    public final void setItemProgress(String remoteUri, int progress) {
        if (audioCache != null) {
            audioCache.setProgress(remoteUri, progress);
        }
    }

    // Set the state of an item with the given remote URI
    @Override
    public final void setItemState(String remoteUri, int progress, CacheStatus status) {
        if (audioCache != null) {
            audioCache.setState(remoteUri, progress, status);
        }
    }

    // Set the fileExists flag of an item with the given remote URI
    @Override
    public final void setItemFlag(String remoteUri, boolean fileExists) {
        if (audioCache != null) {
            audioCache.setFileLinked(remoteUri, fileExists);
        }
    }

    // Method to get a cached item by remote URI
    @Override
    public final CacheItem getCacheItem(String remoteUri) {
        if (audioCache != null) {
            // With no map, CacheItem.Empty() is returned rather than null.
            return audioCache.getItem(remoteUri);
        }
        // Return an empty CacheItem if not found
        return CacheItem.Empty();
    }

    // Method to verify if an item with the given remote URI exists in the cache
    @Override
    public final boolean hasItem(String remoteUri) {
        if (audioCache != null) {
            return audioCache.contains(remoteUri);
        }
        return false;
    }

    // Method to verify if an item with the given remote URI is cached
    @Override
    public final boolean isItemCached(String remoteUri) {
        if (audioCache != null) {
            return audioCache.isItemCached(remoteUri);
        }
        return false;
    }

    // Method to get the file name for a cached item
    @Override
    public final String getItemFileName(String remoteUri) {
        if (audioCache != null) {
            return audioCache.getFileName(remoteUri);
        }
        // Return an empty String if item not found
        return "";
    }

    // Method to get the file path for a cached item
    @Override
    public final String getItemFilePath(String remoteUri) {
        if (audioCache != null) {
            return audioCache.getFilePath(remoteUri);
        }
        // Return an empty String if item not found
        return "";
    }

    // AudioCache for managing cached audio files
    AudioCacheMap audioCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    // Optional external listener notified of status changes
    private CacheStatusListener clientListener;

    // Listener for status changes of cache items (passed to AudioCacheMap)
    private CacheStatusListener statusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String remoteUri, CacheStatus status) {
            // Each status change marks the cache as changed, so the next saveCurrentIfChanged
            // writes it.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.zendero.BTSnewsong.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status goes out as its enum constant name, and the URI under the FILE extra.
            intent.putExtra("com.zendero.BTSnewsong.extra.STATUS", status.name());
            intent.putExtra("com.zendero.BTSnewsong.extra.FILE", remoteUri);
            localBroadcastManager.sendBroadcast(intent);
            // Call the external clientListener if set
            if (clientListener != null) {
                clientListener.onStatusChanged(remoteUri, status);
            }
        }
    };

    /**
     * Always saves the current map, even under a different filename; startSaver then registers
     * that map under the given name.
     */
    final void requestSave(String filename) {
        startSaver(filename, audioCache);
    }

    // Method to save the current cache if it has changed since the last save
    private void saveCurrentIfChanged() {
        // When currentFilename is empty, startSaver ignores the call, so nothing is saved.
        if (isChangedSinceSave()) {
            startSaver(currentFilename, audioCache);
        }
    }

    // Method to check if the cache has changed since the last save
    private boolean isChangedSinceSave() {
        // Both times start at 0, so nothing counts as changed until a status change or merge. A
        // change stamped in the same millisecond as the last save's start counts as already saved.
        return lastChangeTime > lastSavedTime;
    }

    // Method to switch the audio cache memory when the current file for listening changes
    final void selectCache(String filename, boolean loaded) {
        // Switches audioCache to the registry's map for the filename, or to a fresh empty map that
        // is registered and then loaded.
        AudioCacheMap newAudioCache = null;
        if (filename != null && filename.length() > 0) {
            newAudioCache = getCacheMap(filename);
        }
        if (newAudioCache == null) {
            // No cache registered for this file: start with an empty one and load it
            audioCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            audioCache.statusListener = statusListener;
            registerCache(filename, audioCache);
            // The load is requested before currentFilename changes below; the loader's reply is
            // only applied once it matches currentFilename.
            requestLoad(filename);

        } else {
            // newAudioCache obtained from getCacheMap
            newAudioCache.deleteListener = deleteListener;
            newAudioCache.statusListener = statusListener;
            // With loaded set, items in the previous map are merged into the selected map so they
            // aren't lost in the switch. Without it, the previous map is simply replaced.
            if (loaded && audioCache != null && newAudioCache != audioCache) {
                newAudioCache.mergeFrom(audioCache);
            }
            audioCache = newAudioCache;
        }
        // Set after the map is chosen; downloader events compare against this name to decide
        // whether an event belongs to the current map.
        currentFilename = filename;
    }

    // Helper function to get the audio cache map for a given filename
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        // Returns null for an empty name or before anything has been registered.
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(filename);
        }
        return result;
    }

    // Broadcast methods to notify status changes

    // Broadcast the audio cache loaded for a given filename
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zendero.BTSnewsong.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zendero.BTSnewsong.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcast downloaded for a given key and file path
    final void broadcastDownloaded(String remoteUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.zendero.BTSnewsong.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zendero.BTSnewsong.extra.FROM_URI", remoteUri);
        intent.putExtra("com.zendero.BTSnewsong.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcast a generic error
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.zendero.BTSnewsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is an empty string, so listeners get no URI for this error.
        intent.putExtra("com.zendero.BTSnewsong.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcast an error message for a given key
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.zendero.BTSnewsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zendero.BTSnewsong.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.zendero.BTSnewsong.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcast file already in cache for a given key and file path
    private void broadcastAlreadyInCache(String remoteUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.zendero.BTSnewsong.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zendero.BTSnewsong.extra.FROM_URI", remoteUri);
        intent.putExtra("com.zendero.BTSnewsong.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcast file deleted for a given key and file path
    final void broadcastDeleted(String remoteUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.zendero.BTSnewsong.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zendero.BTSnewsong.extra.FROM_URI", remoteUri);
        intent.putExtra("com.zendero.BTSnewsong.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcast cancellation for a given cache filename
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zendero.BTSnewsong.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zendero.BTSnewsong.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Methods to control the lifecycle of downloads

    // Check if a download is pending for the given key
    final boolean isPending(String remoteUri) {
        // Null-safe for both the set and the URI, so it can run before any download has been
        // tracked.
        return pendingDownloads != null && remoteUri != null && pendingDownloads.contains(remoteUri);
    }

}
