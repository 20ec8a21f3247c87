package com.zendero.BTSnewsong;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under FILENAME (AudioCacheService.getCacheMap) to the app's
 * file of that name on its worker thread, then broadcasts
 * com.zendero.BTSnewsong.AudioCacheSaver.broadcast.SAVED, or ERROR when there is no such map or the
 * write fails, each with FILENAME. It is started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // A service started with startForegroundService calls this at once
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.app_name))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.zendero.BTSnewsong.extra.FILENAME");
        AudioCacheMap audioCache = AudioCacheService.getCacheMap(filename);
        String event = "ERROR";
        if (audioCache != null) {
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                audioCache.write(out);
                event = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.zendero.BTSnewsong.AudioCacheSaver.broadcast." + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.zendero.BTSnewsong.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
