/*
 * Opens the stream with ICY metadata requested and reads one metadata block on a background
 * thread. HTTP errors, HTML pages, a missing metaint header and I/O failures come back as a String
 * result, with errorCode set by fail(). A parsed title comes back as a TrackMetadata.
 * onPostExecute tells the two apart by type and calls the matching listener method on the main
 * thread.
 */
package com.mivorio.dev455392.app968899;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a stream's server for the stream's current title, from the ICY metadata inside the
 * stream, and answers on the main thread.
 */
final class MetadataTask extends AsyncTask<String, Void, Object> {
    /** The server answered with an HTML page instead of the stream. */
    static final int ERROR_HTML = -1;
    /** The stream carries no ICY metadata. */
    static final int ERROR_NO_METADATA = -2;
    /** The server answered with an HTTP error page. */
    static final int ERROR_HTTP = -3;
    /** The stream could not be read. */
    static final int ERROR_IO = -4;

    interface LoadListener {
        void onMetadataLoaded(TrackMetadata metadata);

        /** text is what the server answered, or the error's message. */
        void onMetadataError(String text, int code);
    }

    /**
     * Non-greedy, so "StreamTitle='Song';StreamUrl='';" yields Song and stops at the first "';".
     */
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");
    private final LoadListener listener;
    /**
     * Written in doInBackground through fail() and read only in onPostExecute, so it is set before
     * the listener sees an error.
     */
    private int errorCode;

    MetadataTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // Without this header an ICY server sends the audio bytes with no metadata blocks.
            connection.setRequestProperty("Icy-MetaData", "1");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int status = connection.getResponseCode();
            // The error body is read so the listener can show what the server answered, capped at
            // about 64 KiB.
            if (status >= 400) return fail(ERROR_HTTP, read(connection.getErrorStream(), 64 * 1024));
            String type = connection.getContentType();
            if (type != null && type.toLowerCase().startsWith("text/html")) {
                return fail(ERROR_HTML, read(connection.getInputStream(), 64 * 1024));
            }
            String interval = connection.getHeaderField("icy-metaint");
            // The header gives the number of audio bytes before each metadata block; without it no
            // block can be found.
            if (interval == null) return fail(ERROR_NO_METADATA, "");
            DataInputStream in = new DataInputStream(connection.getInputStream());
            // Skips the first audio chunk so the next byte is the metadata length.
            in.skipBytes(Integer.parseInt(interval.trim()));
            // The length byte counts 16-byte units, so a byte of 2 means a 32-byte block and 0
            // means an empty block.
            byte[] block = new byte[in.readUnsignedByte() * 16];
            in.readFully(block);
            Matcher title = STREAM_TITLE.matcher(new String(block, "UTF-8"));
            // A block with no StreamTitle still counts as a success with an empty title.
            return new TrackMetadata(title.find() ? title.group(1) : "");
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so a malformed metaint number or a non-HTTP URL
            // failing the cast ends as ERROR_IO with its message; a null message becomes "null".
            return fail(ERROR_IO, String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private String fail(int code, String text) {
        errorCode = code;
        return text;
    }

    private static String read(InputStream in, int limit) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while (out.size() < limit && (n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    @Override
    protected void onPostExecute(Object result) {
        // Any non-TrackMetadata result is an error String, paired with the code that fail()
        // stored.
        if (result instanceof TrackMetadata) listener.onMetadataLoaded((TrackMetadata) result);
        else listener.onMetadataError((String) result, errorCode);
    }
}
