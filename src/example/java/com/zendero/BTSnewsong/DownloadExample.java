package com.zendero.BTSnewsong;

import static com.zendero.BTSnewsong.AndroidHost.CACHE;
import static com.zendero.BTSnewsong.AndroidHost.EXTRA;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start: the app has no activity, and Android starts its services. Under Robolectric this
 * starts AudioCacheService with a DOWNLOAD of the song at -Dsong.url, lets AndroidHost hand each
 * service intent that the app starts to its service class, and prints the broadcasts that come
 * back and the file that the song was saved to.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    @Test
    public void download() throws Exception {
        String url = System.getProperty("song.url", "");
        if (url.isEmpty()) {
            throw new IllegalArgumentException("Give the song's URL: -Dsong.url=http://127.0.0.1:8000/song.mp3");
        }
        AndroidHost host = new AndroidHost(CACHE + "STATUS_CHANGE", CACHE + "DOWNLOADING", CACHE + "DOWNLOADED",
                CACHE + "ALREADY_IN_CACHE", CACHE + "ERROR");
        host.app.startService(new Intent("com.zendero.BTSnewsong.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url));
        host.await(CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE", CACHE + "ERROR");
        for (Intent broadcast : host.broadcasts) {
            StringBuilder line = new StringBuilder(broadcast.getAction());
            Bundle extras = broadcast.getExtras();
            for (String key : extras.keySet()) {
                line.append("  ").append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
            }
            System.out.println(line);
        }
        File song = new File(host.service(AudioCacheService.class).getItemFilePath(url));
        System.out.println("Saved to " + song + " (" + song.length() + " bytes)");
        host.close();
    }
}
