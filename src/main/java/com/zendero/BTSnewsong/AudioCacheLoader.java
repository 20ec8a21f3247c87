package com.zendero.BTSnewsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's file FILENAME into a new AudioCacheMap on its worker thread and registers it
 * with AudioCacheService.registerCache, then broadcasts
 * com.zendero.BTSnewsong.AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND when there is no such
 * file, or ERROR when it can't be read, each with FILENAME and the MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.zendero.BTSnewsong.extra.FILENAME");
        AudioCacheMap audioCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        String event;
        try (InputStream in = openFileInput(filename)) {
            audioCache.read(in);
            AudioCacheService.registerCache(filename, audioCache);
            event = "LOADED";
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            event = "ERROR";
        }
        Intent reply = new Intent("com.zendero.BTSnewsong.AudioCacheLoader.broadcast." + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.zendero.BTSnewsong.extra.FILENAME", filename);
        reply.putExtra("com.zendero.BTSnewsong.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.zendero.BTSnewsong.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
