package com.zendero.BTSnewsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zendero.BTSnewsong.CacheItem.CacheStatus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the current one. With the action
 * SET_DOWNLOADED it marks KEY downloaded at PATH in the cache AUDIO_CACHE_FILENAME and writes that
 * file back on its worker thread, then broadcasts
 * com.zendero.BTSnewsong.AudioCacheUpdater.broadcast.SAVED, or ERROR, with the request's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them). It is started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.zendero.BTSnewsong.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.zendero.BTSnewsong.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zendero.BTSnewsong.extra.KEY");
        String event = "ERROR";
        try {
            // A map still registered for the file is the newest copy of it, and is updated too
            AudioCacheMap audioCache = AudioCacheService.getCacheMap(filename);
            if (audioCache == null) {
                audioCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try (InputStream in = openFileInput(filename)) {
                    audioCache.read(in);
                } catch (FileNotFoundException e) {
                    // Not saved yet: the file starts with this song
                }
            }
            audioCache.setFilePath(key, intent.getStringExtra("com.zendero.BTSnewsong.extra.PATH"));
            audioCache.setFileLinked(key, true);
            audioCache.setStatus(key, CacheStatus.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                audioCache.write(out);
            }
            event = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent("com.zendero.BTSnewsong.AudioCacheUpdater.broadcast." + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
