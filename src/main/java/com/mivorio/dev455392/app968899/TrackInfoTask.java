/*
 * Reads artist, album and year from a file path or URL on AsyncTask's background thread, then
 * passes the result, or null, to the listener on the main thread. Only the first path argument is
 * used.
 */
package com.mivorio.dev455392.app968899;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;

/** Reads a track's tags with MediaMetadataRetriever off the main thread. */
final class TrackInfoTask extends AsyncTask<String, Void, TrackInfo> {
    private final TrackInfoListener listener;

    TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String path = paths[0];
            // The single-argument setDataSource takes a file path, so http and https go through
            // the form that takes a URI and headers, here an empty map.
            if (path.startsWith("http://") || path.startsWith("https://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // No tags at all gives null, as the listener's contract says; any one tag gives a
            // TrackInfo with "" for the others.
            if (artist == null && album == null && year == null) return null;
            return new TrackInfo(artist != null ? artist : "", album != null ? album : "", year != null ? year : "");
        } catch (RuntimeException e) {
            Log.w("TrackInfoTask", "No tags read from " + paths[0], e);
            return null;
        } finally {
            // Any failure while releasing is swallowed so it cannot replace the result already
            // chosen.
            try {
                retriever.release();
            } catch (Exception e) {
                // Nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Runs on the main thread and is called with null too, so the listener always hears back.
        listener.onTrackInfo(trackInfo);
    }
}
