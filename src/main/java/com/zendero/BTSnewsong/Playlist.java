/*
 * Holds a playlist's fields and tracks, with two builders for it. FileHandler.load parses a JSON
 * app file into its private playlist, which the public constructor then copies out, and
 * FileHandler.save writes a playlist back with a fresh timestamp. Expander assembles a playlist in
 * place from parallel track arrays. Both builders keep a volatile state that the main thread can
 * set to CANCELLED while a worker runs; once cancelled, neither builder moves its state again.
 */
package com.zendero.BTSnewsong;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. FileHandler reads and writes it as a JSON file of the app; Expander
 * builds one from track metadata.
 */
public class Playlist {

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Fields start empty, and load fills them with optString, so a key missing from the file also
     * leaves "".
     */
    public String id = "";
    public String name = "";
    public String source = "";
    public String options = "";
    public String order = "";
    public String metadata = "";
    public final List<Track> tracks = new ArrayList<>();

    private Playlist() {
    }

    // The playlist that the file handler loaded
    public Playlist(FileHandler loader, Context context) {
        // The loader must already hold a playlist, from a finished load or from
        // FileHandler(Playlist); otherwise this dereference throws.
        Playlist loaded = loader.playlist;
        id = loaded.id;
        name = loaded.name;
        source = loaded.source;
        options = loaded.options;
        order = loaded.order;
        metadata = loaded.metadata;
        // Track fields are final, so sharing the same Track objects with the loader is harmless.
        tracks.addAll(loaded.tracks);
    }

    public static class FileHandler {

        public enum State {
            STARTED, RUNNING, CANCELLED, FAILED, FINISHED
        }

        // Set to CANCELLED from the main thread while the worker thread loads
        public volatile State state = State.STARTED;
        // When the playlist was saved, in milliseconds since the epoch
        public long timestamp;
        private Playlist playlist;

        public FileHandler() {
        }

        public FileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        private void moveTo(State next) {
            // Keeps CANCELLED sticky: a later RUNNING, FINISHED or FAILED is ignored.
            if (!isCancelled()) {
                state = next;
            }
        }

        /**
         * An IOException from opening or reading propagates and leaves the state at RUNNING.
         */
        public void load(Context context, String name) throws IOException {
            moveTo(State.RUNNING);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(name)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    text.write(buffer, 0, count);
                }
            }
            try {
                JSONObject json = new JSONObject(text.toString("UTF-8"));
                Playlist loaded = new Playlist();
                loaded.id = json.optString("id");
                loaded.name = json.optString("name");
                loaded.source = json.optString("source");
                loaded.options = json.optString("options");
                loaded.order = json.optString("order");
                loaded.metadata = json.optString("metadata");
                // Unlike the optString fields, a missing "tracks" or "timestamp" throws
                // JSONException and ends in FAILED.
                JSONArray tracks = json.getJSONArray("tracks");
                // A cancel ends the loop early; the partial playlist is still stored below, and
                // the state stays CANCELLED.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.optString("file"), track.optString("title"),
                            track.optString("description"), track.optString("type")));
                }
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                moveTo(State.FINISHED);
            } catch (JSONException e) {
                // The file holds no playlist
                moveTo(State.FAILED);
            }
        }

        /**
         * Needs a playlist, from the constructor or an earlier load.
         */
        public void save(Context context, String name) throws IOException {
            moveTo(State.RUNNING);
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // The timestamp changes before the write, so it holds the new value even if the
                // write then fails.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("source", playlist.source).put("options", playlist.options)
                        .put("order", playlist.order).put("metadata", playlist.metadata)
                        .put("tracks", tracks).put("timestamp", timestamp);
                try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // Reached only after the file is written; a JSON or I/O failure throws past it,
            // leaving RUNNING.
            moveTo(State.FINISHED);
        }
    }

    /**
     * Builds the expanded playlist: the given id and name, the settings copied into its fields, and
     * one track for each entry of the metadata. A cancel stops it between tracks.
     */
    public static class Expander {

        public enum State {
            STARTED, RUNNING, CANCELLED, FINISHED
        }

        public volatile State state = State.STARTED;
        public String source;
        public String options;
        public String order;
        public String metadata;
        /**
         * Built in place, so every build call returns this same object.
         */
        private final Playlist playlist = new Playlist();

        public Expander(String id, String name) {
            playlist.id = id;
            playlist.name = name;
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only STARTED advances, so a cancel before addTracks stays CANCELLED.
            if (state == State.STARTED) {
                state = State.RUNNING;
            }
            // The four arrays are parallel; each must be at least as long as files, or indexing
            // throws.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * The settings are copied as they stand, so any that were never set make the matching
         * playlist field null.
         */
        public Playlist build() {
            playlist.source = source;
            playlist.options = options;
            playlist.order = order;
            playlist.metadata = metadata;
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
