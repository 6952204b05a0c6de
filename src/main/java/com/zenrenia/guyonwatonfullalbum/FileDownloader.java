/*
 * Runs queued HTTP downloads on one worker thread in arrival order, while cancels are also caught
 * at once on the main thread. download checks the status and MIME type, copies the body in chunks
 * with progress broadcasts and returns how it ended. onHandleIntent turns an IOException into
 * ERROR, deletes the file unless it finished, and sends the final broadcast. The concurrent
 * cancelled set is the only state shared between the two threads.
 */
package com.zenrenia.guyonwatonfullalbum;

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
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads EXTRA_FROM_URI over HTTP to EXTRA_TO_PATH, one request at a time, and broadcasts
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the request's extras.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.zenrenia.guyonwatonfullalbum.FileDownloader.action.CANCEL";
    public static final String PREFIX_BROADCAST = "com.zenrenia.guyonwatonfullalbum.FileDownloader.broadcast.";
    public static final String PREFIX_EXTRA = "com.zenrenia.guyonwatonfullalbum.extra.";

    /**
     * URIs whose downloads are cancelled, until the cancel request itself is handled: by then
     * every download requested before it has ended.
     */
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A cancel is taken here, on the main thread, so that it reaches the download that is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Adding the URI here, rather than in onHandleIntent, lets the worker see it at its
            // next chunk check while the earlier download is still running.
            cancelledUris.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Reached only after every intent queued before the cancel has been handled, so
            // clearing the URI now leaves later requests for it free to download.
            cancelledUris.remove(fromUri);
            return;
        }
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        String event;
        String errorMessage = null;
        try {
            event = download(intent, fromUri, file);
        } catch (IOException e) {
            e.printStackTrace();
            event = "ERROR";
            errorMessage = e.toString();
        }
        // CANCELLED and ERROR both delete the target, so a partial or refused body never stays at
        // the path.
        if (!"DOWNLOADED".equals(event)) {
            file.delete();
        }
        broadcastManager.sendBroadcast(broadcast(event, intent)
                .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage));
    }

    /**
     * @return  How the download ended: DOWNLOADED or CANCELLED.
     */
    private String download(Intent intent, String fromUri, File file) throws IOException {
        if (cancelledUris.contains(fromUri)) {
            return "CANCELLED";
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setRequestProperty("Accept", intent.getStringExtra(PREFIX_EXTRA + "ACCEPT_HEADER"));
            // Integer division accepts exactly 200 to 299: 204 / 100 is 2, while 304 / 100 is 3
            // and throws.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            // Drops parameters and case, so "Text/HTML; charset=UTF-8" becomes "text/html"; a
            // missing content type becomes the string "null".
            String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX_EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType + " from " + fromUri);
            }
            broadcastManager.sendBroadcast(broadcast("DOWNLOADING", intent));

            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long reportedBytes = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked after each read and before the write, so a cancel takes effect
                    // within one chunk; the finally blocks still close the streams and the
                    // connection.
                    if (cancelledUris.contains(fromUri)) {
                        return "CANCELLED";
                    }
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    // At most about a hundred progress broadcasts a download.
                    if ((progressBytes - reportedBytes) * 100 >= totalBytes) {
                        // Measured from the last report: with a 1,000,000-byte body a report goes
                        // out once 10,000 new bytes have arrived, so every second 8192-byte chunk.
                        // When the length is unknown, getContentLength gives -1 and every chunk is
                        // reported.
                        reportedBytes = progressBytes;
                        broadcastManager.sendBroadcast(broadcast("PROGRESS", intent)
                                .putExtra(PREFIX_EXTRA + "PROGRESS_BYTES", progressBytes)
                                .putExtra(PREFIX_EXTRA + "TOTAL_BYTES", totalBytes));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            return "DOWNLOADED";
        } finally {
            connection.disconnect();
        }
    }

    private static Intent broadcast(String event, Intent request) {
        // The action is the prefix plus the event name, and every extra of the request is copied
        // so receivers can tell which download it is about.
        return new Intent(PREFIX_BROADCAST + event).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }
}
