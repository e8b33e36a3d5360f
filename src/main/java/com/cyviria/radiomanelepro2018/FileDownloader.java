/*
 * Takes download and cancel requests in onStartCommand, which records each URI's cancel flag at
 * once on the calling thread, while onHandleIntent works through the queue on the worker thread.
 * Each download checks that flag before connecting, before every read and after the read loop, so
 * a CANCEL stops it at the next buffer. Progress and outcome go out as local broadcasts through
 * AudioCacheSaver.answer, carrying the request's extras plus the byte counts.
 */
package com.cyviria.radiomanelepro2018;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The app's downloader: fetches FROM_URI over HTTP into TO_PATH, one request after another, off the
 * main thread. Each step is broadcast with the request's extras: DOWNLOADING, PROGRESS, then
 * DOWNLOADED, ERROR with an ERROR_MESSAGE, or CANCELLED. A refused or failed download leaves no
 * file.
 */
public class FileDownloader extends IntentService {
    /**
     * The URIs queued or downloading, each with whether a CANCEL asked to stop it.
     */
    private final ConcurrentMap<String, Boolean> requests = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL is taken here, as it arrives, and not behind a running download. It is queued too,
     * so that the service stops only after its last request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uri = intent.getStringExtra("com.cyviria.radiomanelepro2018.extra.FROM_URI");
        if ("com.cyviria.radiomanelepro2018.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // replace only touches a URI that is already queued or running, so a CANCEL for an
            // unknown URI is ignored. A new request for a URI resets its flag to false, even if a
            // CANCEL is pending.
            requests.replace(uri, true);
        } else requests.put(uri, false);
        // super hands the intent to the worker queue, CANCEL intents included.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri) {
        // A missing entry gives null, which counts as not cancelled.
        return Boolean.TRUE.equals(requests.get(uri));
    }

    private void broadcast(Intent request, String action, long progressBytes, long totalBytes, String message) {
        // Works on a copy, so adding the byte counts never changes the request; answer then takes
        // the copy's extras.
        Intent extras = new Intent(request);
        extras.putExtra("com.cyviria.radiomanelepro2018.extra.PROGRESS_BYTES", progressBytes);
        extras.putExtra("com.cyviria.radiomanelepro2018.extra.TOTAL_BYTES", totalBytes);
        if (message != null) extras.putExtra("com.cyviria.radiomanelepro2018.extra.ERROR_MESSAGE", message);
        AudioCacheSaver.answer(this, "com.cyviria.radiomanelepro2018.FileDownloader.broadcast." + action, extras);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // A CANCEL's work was already done in onStartCommand; here it only holds its place in the
        // queue.
        if ("com.cyviria.radiomanelepro2018.FileDownloader.action.CANCEL".equals(request.getAction())) return;
        String uri = request.getStringExtra("com.cyviria.radiomanelepro2018.extra.FROM_URI");
        File file = new File(request.getStringExtra("com.cyviria.radiomanelepro2018.extra.TO_PATH"));
        HttpURLConnection connection = null;
        long done = 0;
        // Stays -1 until the server's length is read, and getContentLength also gives -1 when the
        // length is unknown.
        long total = -1;
        try {
            // A download cancelled while still queued skips the connection and falls through to
            // CANCELLED with 0 bytes.
            if (!isCancelled(uri)) {
                broadcast(request, "DOWNLOADING", 0, total, null);
                connection = (HttpURLConnection) new URL(uri).openConnection();
                String accept = request.getStringExtra("com.cyviria.radiomanelepro2018.extra.ACCEPT_HEADER");
                if (accept != null) connection.setRequestProperty("Accept", accept);
                int code = connection.getResponseCode();
                // Any code other than 200, such as 204 or 206, ends as ERROR, with the code and
                // the message in ERROR_MESSAGE.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
                }
                String type = connection.getContentType();
                ArrayList<String> refused = request.getStringArrayListExtra("com.cyviria.radiomanelepro2018.extra.UNACCEPTABLE_MIME_TYPES");
                if (type != null && refused != null) {
                    for (String mimeType : refused) {
                        // This is a prefix match, so an entry of text/ refuses both text/html and
                        // text/plain; charset parameters after the type do not matter.
                        if (type.startsWith(mimeType)) throw new IOException("Refused content type " + type + ": " + uri);
                    }
                }
                total = connection.getContentLength();
                // The file is created only after the checks pass, so a refused response writes
                // nothing. Both streams are closed before the length check below.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[16384];
                    // Cancellation is checked before each read, so a CANCEL stops the loop once
                    // the current buffer has been written.
                    for (int n; !isCancelled(uri) && (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // Sends one PROGRESS per read, so consecutive broadcasts are at most 16384
                        // bytes apart.
                        broadcast(request, "PROGRESS", done, total, null);
                    }
                }
                // A short body counts as an error only when the length was known, for example 1000
                // of 4000 bytes; with total at -1, any length counts as complete. A cancelled
                // download skips this check.
                if (!isCancelled(uri) && total >= 0 && done != total) {
                    throw new IOException("Download ended after " + done + " of " + total + " bytes: " + uri);
                }
            }
            // Cancel also wins when the flag was set after the last read, and any file written is
            // deleted.
            if (isCancelled(uri)) {
                file.delete();
                broadcast(request, "CANCELLED", done, total, null);
            } else broadcast(request, "DOWNLOADED", done, total, null);
        } catch (IOException e) {
            // Deletes the file whether it was partly written or never created.
            file.delete();
            // getMessage can be null, so toString is used then, and ERROR_MESSAGE is always set.
            broadcast(request, "ERROR", done, total, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            // Removed in every case, so a later request for the same URI starts uncancelled and a
            // later CANCEL for it is ignored.
            requests.remove(uri);
            if (connection != null) connection.disconnect();
        }
    }
}
