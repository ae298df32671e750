/*
 * Streams a URL into a sibling ".part" file and renames it over the target only when the copy
 * finishes. The HTTP status and Content-Type are checked before any byte is read, and the length
 * header is handed to the listener first. The listener can also stop the copy through its progress
 * callback. In every outcome the finally block removes the partial file and disconnects.
 */
package com.mivorio.dev455392.app968899;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/** Copies a URL's content to a file, reporting its progress to a listener. */
final class FileTransfer {

    interface ProgressListener {
        /** Bytes between two onProgress calls. */
        int getProgressStep();

        /** The content length, or -1 when the server does not give it. */
        void setTotalBytes(long bytes);

        /** Returns true to stop the transfer. */
        boolean onProgress(long progressBytes);
    }

    private FileTransfer() {
    }

    /**
     * Downloads fromUri into file. An HTTP error or a Content-Type in unacceptableMimeTypes throws
     * IOException; a transfer that the listener stops leaves no file behind.
     */
    static void download(String fromUri, File file, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        URLConnection connection = new URL(fromUri).openConnection();
        if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
        // Writing to a separate file leaves an existing target untouched until the new copy is
        // complete.
        File part = new File(file.getPath() + ".part");
        try {
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                // Only HTTP connections are status-checked; other URL schemes go straight to the
                // content-type check.
                if (http.getResponseCode() >= 400) {
                    throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage());
                }
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are dropped, so "audio/mpeg; charset=x" is compared as
                // "audio/mpeg", ignoring case.
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable content type " + mimeType);
                    }
                }
            }
            String length = connection.getHeaderField("Content-Length");
            listener.setTotalBytes(length != null ? Long.parseLong(length.trim()) : -1);
            // Kept at least 1, so a listener that returns 0 or less is called after every read.
            int step = Math.max(1, listener.getProgressStep());
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16 * 1024];
                long total = 0, reported = 0;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    total += n;
                    // With a step of 65536 and 16 KiB reads, onProgress fires at 65536 and 131072
                    // bytes; reported moves to the total at each call, so steps never accumulate
                    // drift.
                    if (total - reported >= step) {
                        reported = total;
                        if (listener.onProgress(total)) {
                            stopped = true;
                            break;
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A stopped transfer returns without renaming, and the finally block deletes the part
            // file, so neither a target nor a leftover is written.
            if (stopped) return;
            // && binds before ||, so this throws when an existing target cannot be deleted, or
            // otherwise when the rename fails.
            if (file.exists() && !file.delete() || !part.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
        } finally {
            // After a successful rename the part file no longer exists, so this delete does
            // nothing; on every other path it removes the partial copy.
            part.delete();
            if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
        }
    }
}
