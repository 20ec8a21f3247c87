package com.zendero.BTSnewsong;

/**
 * Stand-in for the app's player, which is not part of this code: the files call only these two
 * hooks of it. It keeps the playlist handed to it as the one to play, and plays nothing.
 */
public class AudioService {

    // The playlist to play
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
