/*
 * Drives the DOWNLOAD action of AudioCacheService against a local SongServer and follows it
 * through the broadcasts the host records, the file on disk, the cache item's status and the
 * download notification. It covers a full download with autoplay, a repeat that finds the song in
 * the cache, a missing song and a page that both end in ERROR, cancelling by stopping
 * FileDownloader mid-download, and being offline, where nothing is started.
 */
package com.zendero.BTSnewsong;

import static com.zendero.BTSnewsong.AndroidHost.CACHE;
import static com.zendero.BTSnewsong.AndroidHost.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.zendero.BTSnewsong.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private SongServer server;
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        server = new SongServer();
        host = new AndroidHost(CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "ERROR", CACHE + "ALREADY_IN_CACHE");
    }

    @After
    public void tearDown() {
        host.close();
        server.close();
    }

    private Intent download(String url) {
        return new Intent("com.zendero.BTSnewsong.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url);
    }

    @Test
    public void aDownloadCachesTheSongAndASecondOneFindsItInTheCache() throws Exception {
        String url = server.url("/song.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // AUTOPLAY with a PendingIntent: once the download ends the service sends that intent,
        // seen below as the app's first broadcast intent
        host.app.startService(download(url).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        Intent downloaded = host.await(CACHE + "DOWNLOADED", CACHE + "ERROR");

        // Only DOWNLOADING then DOWNLOADED, with no ERROR, among the actions the host records
        assertEquals(Arrays.asList(CACHE + "DOWNLOADING", CACHE + "DOWNLOADED"), host.actions());
        AudioCacheService service = host.service(AudioCacheService.class);
        String path = service.getItemFilePath(url);
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(SongServer.SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheStatus.DOWNLOADED, service.getCacheItem(url).status);
        assertTrue(service.isItemCached(url));
        // The service leaves the foreground once the download is done
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        host.broadcasts.clear();
        // A second request for the same url finds the song in the cache; ALREADY_IN_CACHE carries
        // the same path
        host.app.startService(download(url));
        assertEquals(path, host.await(CACHE + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void aMissingSongOrAPageEndsInError() throws Exception {
        AudioCacheService service = host.service(AudioCacheService.class);
        // Both urls must fail the same way: the item ends in ERROR, uncached, and no file stays at
        // the path it was given
        for (String url : new String[]{server.url("/missing.mp3"), server.url("/page.html")}) {
            host.broadcasts.clear();
            host.app.startService(download(url));
            host.await(CACHE + "ERROR");
            assertEquals(CacheStatus.ERROR, service.getCacheItem(url).status);
            assertFalse(service.isItemCached(url));
            assertFalse(new File(service.getItemFilePath(url)).exists());
        }
    }

    @Test
    public void theNotificationShowsProgressAndAStoppedDownloaderCancels() throws Exception {
        // The slow song lets the test see progress above zero before the download ends;
        // server.release is counted down only after FileDownloader is stopped
        String url = server.url("/slow.mp3");
        host.app.startService(download(url));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        host.until(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        assertEquals(host.app.getString(R.string.status_downloading), notification.extras.getString(Notification.EXTRA_TITLE));
        // The progress maximum is the song's length in bytes
        assertEquals(SongServer.SONG.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // Stopping FileDownloader mid-download cancels it: the item ends CANCELLED and the partial
        // file is removed
        host.stop(FileDownloader.class);
        server.release.countDown();
        AudioCacheService service = host.service(AudioCacheService.class);
        host.until(() -> service.getCacheItem(url).status == CacheStatus.CANCELLED);
        assertFalse(new File(service.getItemFilePath(url)).exists());
    }

    @Test
    public void offlineNothingStarts() {
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, queueDownload returns false, starts no service and posts no
        // foreground notification
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AudioCacheService service = host.service(AudioCacheService.class);

        assertFalse(service.queueDownload(server.url("/song.mp3")));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
