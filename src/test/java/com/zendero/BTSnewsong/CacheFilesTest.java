/*
 * Checks how AudioCacheService saves its cache map to app-private files, loads one back, and
 * merges in what was gathered while it loaded. It also checks that a download is written into the
 * cache file that was current when it was queued, even after another file is selected. Work is
 * started through intents or service calls and followed through the broadcasts the host records
 * and through the files themselves, read back with readCacheFile. The tests use host.await, until
 * and settle to wait for work that ends after the call that started it.
 */
package com.zendero.BTSnewsong;

import static com.zendero.BTSnewsong.AndroidHost.CACHE;
import static com.zendero.BTSnewsong.AndroidHost.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.zendero.BTSnewsong.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {

    /**
     * SONG is only ever written into prepared cache files and GATHERED only ever set on the
     * running service, so each check shows where an item came from
     */
    private static final String SONG = "http://127.0.0.1/saved.mp3";
    private static final String GATHERED = "http://127.0.0.1/gathered.mp3";

    private AndroidHost host;
    private AudioCacheService service;

    @Before
    public void setUp() {
        host = new AndroidHost(CACHE + "SAVED", CACHE + "LOADED", CACHE + "ERROR", CACHE + "DOWNLOADED");
        service = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    // A cache file as an earlier run of the app left it, holding SONG downloaded
    private void writeCacheFile(String filename) throws Exception {
        // Size 10 leaves room for every item these tests use, so none is dropped
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus(SONG, CacheStatus.DOWNLOADED);
        try (OutputStream out = host.app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    private AudioCacheMap readCacheFile(String filename) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        try (InputStream in = host.app.openFileInput(filename)) {
            map.read(in);
        }
        return map;
    }

    /**
     * SAVE_CACHE with the file to write; tests add ONLY_IF_CHANGED to it as needed
     */
    private Intent saveCache(String filename) {
        return new Intent("com.zendero.BTSnewsong.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    @Test
    public void saveCacheWritesTheMapAndOnlyIfChangedSkipsAnUnchangedOne() throws Exception {
        service.setItemStatus(GATHERED, CacheStatus.QUEUED);
        host.app.startService(saveCache("saved.cache"));
        // The SAVED broadcast names the file that was written
        assertEquals("saved.cache", host.await(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheStatus.QUEUED, readCacheFile("saved.cache").getItem(GATHERED).status);
        // The save runs in AudioCacheSaver as a foreground service, which leaves its notification
        // behind
        assertNotNull(shadowOf(host.service(AudioCacheSaver.class)).getLastForegroundNotification());

        File file = host.app.getFileStreamPath("saved.cache");
        // Deleting the file and clearing broadcasts lets the next request show whether anything
        // was written: with ONLY_IF_CHANGED and no change since the save, the file stays absent
        file.delete();
        host.broadcasts.clear();
        host.app.startService(saveCache("saved.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.settle();
        assertFalse(file.exists());

        Thread.sleep(5);
        // A change after the last save makes the next ONLY_IF_CHANGED request write the file again
        service.setItemStatus(GATHERED, CacheStatus.DOWNLOADING);
        host.app.startService(saveCache("saved.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.await(CACHE + "SAVED");
        assertEquals(CacheStatus.DOWNLOADING, readCacheFile("saved.cache").getItem(GATHERED).status);
    }

    @Test
    public void selectingACacheFileLoadsItAndMergesWhatWasGatheredMeanwhile() throws Exception {
        writeCacheFile("songs.cache");
        // selectCache loads in the background, so GATHERED, set right after, is in the map before
        // the load ends and must survive the merge
        service.selectCache("songs.cache", false);
        service.setItemStatus(GATHERED, CacheStatus.QUEUED);

        assertEquals("songs.cache", host.await(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheStatus.DOWNLOADED, service.getCacheItem(SONG).status);
        assertEquals(CacheStatus.QUEUED, service.getCacheItem(GATHERED).status);
    }

    @Test
    public void aCacheFileThatIsNotThereIsAnErrorUntilLoadCacheFindsIt() throws Exception {
        // With no later.cache yet, the select ends in ERROR and the map stays without SONG;
        // LOAD_CACHE without a filename later loads the selected file once it exists
        service.selectCache("later.cache", false);
        host.await(CACHE + "ERROR");
        assertFalse(service.hasItem(SONG));

        writeCacheFile("later.cache");
        host.app.startService(new Intent("com.zendero.BTSnewsong.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class));
        host.await(CACHE + "LOADED");
        assertTrue(service.hasItem(SONG));
    }

    @Test
    public void aCacheFileThatIsNotCurrentCanBeLoadedAgain() throws Exception {
        writeCacheFile("other.cache");
        // Loading a file other than the selected one registers its map under that filename, where
        // getCacheMap finds it
        Intent load = new Intent("com.zendero.BTSnewsong.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "other.cache");
        host.app.startService(load);
        host.until(() -> AudioCacheService.getCacheMap("other.cache") != null);
        host.settle();
        AudioCacheMap first = AudioCacheService.getCacheMap("other.cache");
        // Starting the same intent again is not skipped
        host.app.startService(load);
        // The loader runs again, and registers a map of its own
        host.until(() -> AudioCacheService.getCacheMap("other.cache") != first);
        host.settle();
        // Loading a file that is not current sends none of SAVED, LOADED, ERROR or DOWNLOADED
        assertEquals(0, host.broadcasts.size());
    }

    @Test
    public void aLoaderRunWithMergeAndDeleteMergesAnotherFileAndDeletesIt() throws Exception {
        service.setItemStatus(GATHERED, CacheStatus.QUEUED);
        writeCacheFile("old.cache");
        // Started directly on AudioCacheLoader, MERGE_AND_DELETE folds old.cache into the current
        // map, keeps GATHERED, deletes the file and leaves no map registered under its name
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));

        host.await(CACHE + "LOADED");
        assertTrue(service.hasItem(SONG));
        assertTrue(service.hasItem(GATHERED));
        host.until(() -> !host.app.getFileStreamPath("old.cache").exists());
        assertNull(AudioCacheService.getCacheMap("old.cache"));
    }

    @Test
    public void aDownloadForACacheFileNoLongerCurrentIsWrittenIntoThatFile() throws Exception {
        try (SongServer server = new SongServer()) {
            String url = server.url("/song.mp3");
            // first.cache does not exist, so selecting it ends in ERROR, yet it is the current
            // file when the download is queued
            service.selectCache("first.cache", false);
            host.await(CACHE + "ERROR");
            service.queueDownload(url);
            // second.cache is selected while the download runs; the result still goes into
            // first.cache and not into the map now current
            service.selectCache("second.cache", false);

            String path = host.await(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
            AudioCacheMap first = readCacheFile("first.cache");
            assertTrue(first.isItemCached(url));
            assertEquals(CacheStatus.DOWNLOADED, first.getItem(url).status);
            assertEquals(path, first.getFilePath(url));
            assertTrue(new File(path).exists());
            assertFalse(service.hasItem(url));
            // Writing into a file that is no longer current is done by AudioCacheUpdater in the
            // foreground
            assertNotNull(shadowOf(host.service(AudioCacheUpdater.class)).getLastForegroundNotification());
        }
    }

    @Test
    public void aFailedDownloadForACacheFileNoLongerCurrentEndsTheForeground() throws Exception {
        try (SongServer server = new SongServer()) {
            service.selectCache("previous.cache", false);
            host.await(CACHE + "ERROR");
            // The missing song fails after next.cache is selected; the service must still leave
            // the foreground and drop the url from pending
            service.queueDownload(server.url("/missing.mp3"));
            service.selectCache("next.cache", false);
            host.until(() -> shadowOf(service).isForegroundStopped());
            assertFalse(service.isPending(server.url("/missing.mp3")));
        }
    }
}
