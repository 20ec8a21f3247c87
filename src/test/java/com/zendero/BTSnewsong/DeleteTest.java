/*
 * Checks the DELETE path of AudioCacheService against a local SongServer: a downloaded song's file
 * is removed, the item goes back to READY and uncached, and DELETED reports both the uri and the
 * path. It also checks that a file that can't be deleted sends ERROR with the path in its message
 * and leaves the item cached, and that an uncached item is refused and keeps its status.
 */
package com.zendero.BTSnewsong;

import static com.zendero.BTSnewsong.AndroidHost.CACHE;
import static com.zendero.BTSnewsong.AndroidHost.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zendero.BTSnewsong.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeleteTest {

    private SongServer server;
    private AndroidHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        server = new SongServer();
        host = new AndroidHost(CACHE + "DOWNLOADED", CACHE + "DELETED", CACHE + "ERROR");
        service = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        host.close();
        server.close();
    }

    private Intent delete(String url) {
        return new Intent("com.zendero.BTSnewsong.AudioCache.action.DELETE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url);
    }

    @Test
    public void deleteRemovesACachedSongsFile() throws Exception {
        String url = server.url("/song.mp3");
        service.queueDownload(url);
        host.await(CACHE + "DOWNLOADED");
        String path = service.getItemFilePath(url);
        // Clearing leaves only the delete's own broadcasts for the await below
        host.broadcasts.clear();

        host.app.startService(delete(url));
        Intent deleted = host.await(CACHE + "DELETED", CACHE + "ERROR");
        assertEquals(CACHE + "DELETED", deleted.getAction());
        assertEquals(url, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(url));
        assertEquals(CacheStatus.READY, service.getCacheItem(url).status);
    }

    @Test
    public void aFileThatCantBeDeletedIsAnErrorAndAnUncachedSongChangesNothing() throws Exception {
        // A folder with a file inside can't be removed by a plain file delete, so the item points
        // at a path whose deletion fails
        File folder = new File(service.getCacheDirectory(), "undeletable");
        new File(folder, "inside").mkdirs();
        String uri = "http://127.0.0.1/undeletable.mp3";
        // The path is set on audioCache directly; state and flag then make the item count as
        // cached
        service.audioCache.setFilePath(uri, folder.getPath());
        service.setItemState(uri, 100, CacheStatus.DOWNLOADED);
        service.setItemFlag(uri, true);

        // true here for a cached item, even though the delete fails afterwards and reports ERROR
        assertTrue(service.deleteCachedFile(uri));
        Intent error = host.await(CACHE + "ERROR");
        assertEquals(service.getString(R.string.unable_to_delete_file, folder.getPath()), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isItemCached(uri));

        service.setItemStatus("http://127.0.0.1/other.mp3", CacheStatus.ERROR);
        // An item that was never cached is refused with false and keeps its ERROR status
        assertFalse(service.deleteCachedFile("http://127.0.0.1/other.mp3"));
        assertEquals(CacheStatus.ERROR, service.getCacheItem("http://127.0.0.1/other.mp3").status);
    }
}
