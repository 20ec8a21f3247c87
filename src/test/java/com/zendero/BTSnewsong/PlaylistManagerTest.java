/*
 * Drives PlaylistManager through its intent actions, SAVE, load, EXPAND and CANCEL, and checks the
 * broadcasts it sends, the current playlist it holds, shared with AudioService.playlist, and the
 * status it keeps in shared preferences. playlist builds test data through Playlist.Expander,
 * while save and load pair a start with the wait for its closing broadcast. Each load clears the
 * recorded broadcasts first, so the await sees only that load's result. The status checks read the
 * STATUS string stored under the manager's preference name.
 */
package com.zendero.BTSnewsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action and broadcast names are built on this prefix, while extras use a different one
     */
    private static final String MANAGER = "com.zendero.BTSnewsong.Audioplayer_1605041616_2475cc71b3.PlaylistManager";
    private static final String BROADCAST = MANAGER + ".broadcast.";
    private static final String EXTRA = "com.zendero.BTSnewsong.PlaylistManager.extra.";

    private AndroidHost host;

    @Before
    public void setUp() {
        host = new AndroidHost(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
                BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Intent action(String name) {
        return new Intent(MANAGER + ".action." + name, null, host.app, PlaylistManager.class);
    }

    /**
     * Builds a playlist with id mix, name My mix, source radio and the given number of tracks; the
     * four arrays passed are the same, so every field given for track i is ti
     */
    private static Playlist playlist(int tracks) {
        String[] entries = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            entries[i] = "t" + i;
        }
        Playlist.Expander expander = new Playlist.Expander("mix", "My mix");
        expander.source = "radio";
        return expander.addTracks(entries, entries, entries, entries).build();
    }

    /**
     * The playlist is set as current before SAVE, and the wait is for a PLAYLIST_SAVED broadcast
     * naming the file
     */
    private void save(Playlist playlist, String filename) throws Exception {
        PlaylistManager.setCurrentPlaylist(playlist);
        host.app.startService(action("SAVE").putExtra(EXTRA + "FILENAME", filename));
        assertEquals(filename, host.await(BROADCAST + "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        host.broadcasts.clear();
    }

    // Loads the playlist and returns the broadcast that ends the load
    private Intent load(Intent load) throws Exception {
        host.broadcasts.clear();
        host.app.startService(load);
        return host.await(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "ERROR");
    }

    @Test
    public void aSavedPlaylistLoadsAsTheCurrentOne() throws Exception {
        save(playlist(2), "mix.playlist");
        // Clearing the current playlist leaves the load as the only source of the values checked
        PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = load(PlaylistManager.createLoadIntent(host.app, "mix.playlist"));
        assertEquals(BROADCAST + "PLAYLIST_LOADED", loaded.getAction());
        assertEquals("mix", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = PlaylistManager.getCurrentPlaylist();
        assertEquals("My mix", current.name);
        assertEquals("radio", current.source);
        assertEquals("t1", current.tracks.get(1).title);
        assertSame(current, AudioService.playlist);
        // A successful load leaves the persisted status FRESH
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(host.app));
    }

    @Test
    public void loadsThatFindNoPlaylistLeaveTheCurrentOne() throws Exception {
        save(playlist(1), "old.playlist");
        Playlist current = PlaylistManager.getCurrentPlaylist();
        try (OutputStream out = host.app.openFileOutput("text.playlist", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // The pause makes the saved file older than the 1 millisecond MAX_AGE_MILLISECS given
        // below, so that load reports STALE
        Thread.sleep(5);

        Intent stale = load(PlaylistManager.createLoadIntent(host.app, "old.playlist")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        assertEquals("NOT_FOUND", load(PlaylistManager
                .createLoadIntent(host.app, "missing.playlist")).getStringExtra(EXTRA + "STATUS"));
        // A file that holds no playlist leaves the status at LOADING
        assertEquals("LOADING", load(PlaylistManager
                .createLoadIntent(host.app, "text.playlist")).getStringExtra(EXTRA + "STATUS"));
        // An empty filename ends in the ERROR broadcast with ERROR_LOADING rather than in
        // PLAYLIST_NOT_LOADED
        Intent error = load(PlaylistManager.createLoadIntent(host.app, ""));
        assertEquals(BROADCAST + "ERROR", error.getAction());
        assertEquals("ERROR_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        // None of these loads replaced the playlist saved first
        assertSame(current, PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandingAddsTheTracksOfTheArraysAndSavesWhenAsked() throws Exception {
        PlaylistManager.setCurrentPlaylist(playlist(0));
        // EXPAND adds the tracks from the four array resources to the current, empty playlist,
        // keeps its id and source, then saves it because SAVE_AFTER_EXPANDING is set
        host.app.startService(action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", "expanded.playlist"));

        assertEquals("mix", host.await(BROADCAST + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        // The arrays give three tracks; the second has file track02.mp3 and title Track 2
        assertEquals(3, expanded.tracks.size());
        assertEquals("track02.mp3", expanded.tracks.get(1).file);
        assertEquals("Track 2", expanded.tracks.get(1).title);
        assertEquals("radio", expanded.source);
        assertSame(expanded, AudioService.playlist);

        host.await(BROADCAST + "PLAYLIST_SAVED");
        PlaylistManager.setCurrentPlaylist(null);
        load(PlaylistManager.createLoadIntent(host.app, "expanded.playlist"));
        // Reloading the saved file shows the descriptions were written too
        assertEquals("The second track", PlaylistManager.getCurrentPlaylist().tracks.get(1).description);
    }

    @Test
    public void cancelEndsALoadOrAnExpand() throws Exception {
        // 20000 tracks make the load long enough for CANCEL, started right after, to end it before
        // PLAYLIST_LOADED
        save(playlist(20000), "long.playlist");
        host.app.startService(PlaylistManager.createLoadIntent(host.app, "long.playlist"));
        host.app.startService(action("CANCEL"));
        assertEquals("CANCELLED_LOADING", host.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertFalse(host.actions().contains(BROADCAST + "PLAYLIST_LOADED"));

        // Android destroys the service that stopped itself; a new one takes the next requests
        host.stop(PlaylistManager.class);
        host.broadcasts.clear();
        host.app.startService(action("CANCEL"));
        // On a fresh service, CANCEL started before EXPAND still ends the expand, and that ERROR
        // is the only broadcast that follows
        host.app.startService(action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files));
        assertEquals("CANCELLED_EXPANDING", host.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));
        host.settle();
        assertEquals(1, host.broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.readStatus(host.app));
    }

    @Test
    public void theStatusChecksReadThePersistedStatus() {
        // With nothing stored the status reads UNKNOWN
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(host.app));
        // EXPANDING satisfies all three checks; LOADING below satisfies only isLoadingOrExpanding
        host.app.getSharedPreferences(MANAGER, Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(PlaylistManager.isExpanding(host.app));
        assertTrue(PlaylistManager.isLoadingOrExpanding(host.app));
        assertTrue(PlaylistManager.isSavingOrExpanding(host.app));
        host.app.getSharedPreferences(MANAGER, Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
        assertFalse(PlaylistManager.isExpanding(host.app));
        assertTrue(PlaylistManager.isLoadingOrExpanding(host.app));
        assertFalse(PlaylistManager.isSavingOrExpanding(host.app));
    }
}
