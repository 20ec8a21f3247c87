/*
 * Each request moves through onHandleIntent on the IntentService worker thread: the kept-file
 * check, then the HTTP status and content-type checks, then streaming into the part file, then a
 * rename or cleanup. The broadcast helpers build every reply from the request, so receivers can
 * match replies by the extras they sent. The only state shared across threads is the stopped flag,
 * which onDestroy sets on the main thread and the read loop polls.
 */
package com.zendero.BTSnewsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP into TO_PATH on its worker thread, one request at a time, and reports
 * through LocalBroadcastManager: DOWNLOADING when it starts, PROGRESS as bytes arrive, then
 * DOWNLOADED, ERROR (with ERROR_MESSAGE) or CANCELLED when the service is stopped first. Every
 * broadcast carries the request's extras. The bytes go to a ".part" file beside TO_PATH that is
 * renamed when complete, so no file is left at TO_PATH unless the download finished.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA_PREFIX = "com.zendero.BTSnewsong.extra.";
    private static final String BROADCAST_PREFIX = "com.zendero.BTSnewsong.FileDownloader.broadcast.";
    /**
     * PROGRESS goes out at most once per this interval, plus once when the byte count reaches the
     * reported length.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    // Set when the service is stopped, so that a download still running ends as CANCELLED
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // onDestroy runs on the main thread while the worker may still be reading, and volatile
        // makes this write visible to the loop.
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        File target = new File(request.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        broadcast(request, "DOWNLOADING");
        // DOWNLOADING is already sent, so a kept file yields DOWNLOADING then DOWNLOADED with no
        // PROGRESS.
        if (target.exists() && !request.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
            // The file already there is kept as the download
            broadcast(request, "DOWNLOADED");
            return;
        }
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_PREFIX + "FROM_URI")).openConnection();
            String accept = request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Integer division keeps only the class: 200 and 206 give 2 and go on, while 304 gives
            // 3 and 404 gives 4, which end in ERROR.
            if (code / 100 != 2) {
                broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Parameters are cut and case folded, so "Audio/MPEG; charset=x" becomes
                // "audio/mpeg"; list entries match only in that lower-case, parameter-free form.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    broadcastError(request, "Unacceptable content type " + mimeType);
                    return;
                }
            }
            // getContentLength gives -1 when the length is unknown, so bytes never equals total,
            // only the interval triggers PROGRESS, and TOTAL_BYTES carries -1.
            long total = connection.getContentLength();
            long bytes = 0;
            // Starting at 0 makes the first chunk always broadcast, since the current time is far
            // more than 250 ms past zero.
            long lastProgress = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The flag is read only after a read returns, so a stop takes effect when the
                    // next chunk arrives, and that chunk is not written.
                    if (stopped) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    long now = System.currentTimeMillis();
                    if (bytes == total || now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        Intent progress = broadcastIntent(request, "PROGRESS");
                        progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", bytes);
                        progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            // The part file is removed in every outcome but a successful rename, so TO_PATH only
            // ever appears complete.
            if (stopped) {
                part.delete();
                broadcast(request, "CANCELLED");
            } else if (part.renameTo(target)) {
                broadcast(request, "DOWNLOADED");
            } else {
                part.delete();
                broadcastError(request, "Unable to write " + target.getPath());
            }
        } catch (IOException e) {
            // This also covers failures before the part file exists; delete then simply returns
            // false.
            part.delete();
            broadcastError(request, e.toString());
        } finally {
            // The finally block also runs on the early returns for a bad status or content type,
            // so the connection is released on those paths too.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent broadcastIntent(Intent request, String event) {
        Intent intent = new Intent(BROADCAST_PREFIX + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets receivers tell concurrent downloads apart by FROM_URI
        // or TO_PATH.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent request, String event) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(request, event));
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = broadcastIntent(request, "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
