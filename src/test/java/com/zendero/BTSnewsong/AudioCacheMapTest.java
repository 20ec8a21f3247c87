/*
 * Checks the song cache map both through the bound service and on its own. A client bound to
 * AudioCacheService sets an item's status, progress and flag and sees each status change
 * broadcast. AudioCacheMap alone is checked for dropping its eldest item once it holds more than
 * its size, for merging in newer items, and for writing and reading its file form. The bound test
 * idles the main looper after binding so the connection callback has run before the bound list is
 * read, and idles again before the broadcasts are checked.
 */
package com.zendero.BTSnewsong;

import static com.zendero.BTSnewsong.AndroidHost.CACHE;
import static com.zendero.BTSnewsong.AndroidHost.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.zendero.BTSnewsong.CacheItem.CacheStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    /**
     * Each test gets a fresh folder, so files made by linkedFile don't carry over between tests
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aBoundClientSetsAndReadsItemsAndEachStatusChangeIsBroadcast() throws Exception {
        AndroidHost host = new AndroidHost(CACHE + "STATUS_CHANGE");
        host.serveBinding(AudioCacheService.class);
        final List<AudioCacheInterface> bound = new ArrayList<>();
        // The connection comes in through the main looper, so bound stays empty until the idle
        // below, which is why the service is collected from the callback into a list
        host.app.bindService(new Intent(host.app, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is cast to ServiceBinder to reach the service object, which the test
                // then uses only through AudioCacheInterface
                bound.add(((ServiceBinder<AudioCacheService>) binder).getService());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        AudioCacheInterface cache = bound.get(0);

        String uri = "http://127.0.0.1/a.mp3";
        // Broadcasts 0 and 1 hold exactly QUEUED and DOWNLOADED, so the progress and flag calls in
        // between must send no status change broadcast
        cache.setItemStatus(uri, CacheStatus.QUEUED);
        cache.setItemProgress(uri, 40);
        assertEquals(40, cache.getCacheItem(uri).progress);
        cache.setItemFlag(uri, true);
        // setItemState sets progress and status in one call; the idle that follows runs what the
        // main looper holds, so the broadcast sent here is recorded before the checks
        cache.setItemState(uri, 100, CacheStatus.DOWNLOADED);
        shadowOf(Looper.getMainLooper()).idle();

        CacheItem item = cache.getCacheItem(uri);
        assertEquals(CacheStatus.DOWNLOADED, item.status);
        assertEquals(100, item.progress);
        assertTrue(cache.hasItem(uri));
        assertTrue(cache.isItemCached(uri));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADED"), Arrays.asList(
                host.broadcasts.get(0).getStringExtra(EXTRA + "STATUS"), host.broadcasts.get(1).getStringExtra(EXTRA + "STATUS")));
        assertEquals(uri, host.broadcasts.get(1).getStringExtra(EXTRA + "FILE"));
        host.close();
    }

    /**
     * Gives uri a real, empty file in the temporary folder and marks it linked, so dropping the
     * item has a file to delete
     */
    private File linkedFile(AudioCacheMap map, String uri) throws IOException {
        File file = folder.newFile();
        map.setFilePath(uri, file.getPath());
        map.setFileLinked(uri, true);
        return file;
    }

    @Test
    public void pastItsSizeTheMapDropsTheEldestItemAndDeletesItsFile() throws Exception {
        final List<String> told = new ArrayList<>();
        // Size 2, with a listener told the uri, path and whether the file was deleted each time an
        // item drops; it records uri and that result
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, deleted) -> told.add(uri + " " + deleted));
        File first = linkedFile(map, "a");
        linkedFile(map, "b");
        // A third item takes the map past 2, so the eldest, a, is dropped and its file deleted
        linkedFile(map, "c");

        assertFalse(map.contains("a"));
        assertFalse(first.exists());
        assertEquals(Arrays.asList("a true"), told);

        // A file that can't be deleted: a folder that holds a file
        File folderItem = folder.newFolder();
        new File(folderItem, "inside").createNewFile();
        // Repointing b at a folder that holds a file makes its delete fail, so dropping b reports
        // false; setting the path does not make b the newest, since adding d still drops b and
        // leaves c and d
        map.setFilePath("b", folderItem.getPath());
        map.setStatus("d", CacheStatus.QUEUED);
        assertEquals(Arrays.asList("a true", "b false"), told);
        assertEquals(Arrays.asList(true, true), Arrays.asList(map.contains("c"), map.contains("d")));
    }

    @Test
    public void mergedItemsAreTheNewer() {
        // A null listener is allowed: the third item below drops b with nobody told
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setStatus("a", CacheStatus.ERROR);
        map.setStatus("b", CacheStatus.QUEUED);
        AudioCacheMap newer = new AudioCacheMap(2, null);
        newer.setStatus("a", CacheStatus.DOWNLOADED);

        // For a uri in both maps the newer map's item wins, replacing ERROR with DOWNLOADED
        map.mergeFrom(newer);
        assertEquals(CacheStatus.DOWNLOADED, map.getItem("a").status);
        // "a" now counts as the newest, so "b" is the eldest that a third item drops
        map.setStatus("c", CacheStatus.QUEUED);
        assertFalse(map.contains("b"));
        assertTrue(map.contains("a"));
    }

    @Test
    public void theFileFormReadsBackAndRefusesOtherContent() throws Exception {
        // Two kinds of item go into the file: a downloaded, linked item with a path and progress
        // 75, and a queued item with only a status
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setState("http://127.0.0.1/a.mp3", 75, CacheStatus.DOWNLOADED);
        map.setFilePath("http://127.0.0.1/a.mp3", "/songs/a.mp3");
        map.setFileLinked("http://127.0.0.1/a.mp3", true);
        map.setStatus("http://127.0.0.1/b.mp3", CacheStatus.QUEUED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // write and read round-trip through a byte array, with no file on disk
        map.write(out);

        AudioCacheMap read = new AudioCacheMap(10, null);
        read.read(new ByteArrayInputStream(out.toByteArray()));
        CacheItem item = read.getItem("http://127.0.0.1/a.mp3");
        // For this uri getFileName gives a.mp3
        assertEquals(Arrays.asList(CacheStatus.DOWNLOADED, 75, true, "/songs/a.mp3", "a.mp3"),
                Arrays.asList(item.status, item.progress, item.fileLinked, item.filePath, read.getFileName(item.remoteUri)));
        assertEquals(CacheStatus.QUEUED, read.getItem("http://127.0.0.1/b.mp3").status);

        // read must throw IOException for both: a page that is not a cache file at all, and
        // content that starts like one but has an item line read refuses
        for (String content : new String[]{"<html></html>", "AudioCacheMap 1\nuri\tPLAYING\t0\tfalse\t\n"}) {
            try {
                new AudioCacheMap(10, null).read(new ByteArrayInputStream(content.getBytes("UTF-8")));
                // Reached only if read accepted the content, which fails the test
                throw new AssertionError("read " + content);
            } catch (IOException expected) {
                // not a cache file
            }
        }
    }
}
