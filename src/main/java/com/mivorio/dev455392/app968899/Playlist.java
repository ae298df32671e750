/*
 * Holds a playlist's identity, metadata and read-only track list, and moves it between three
 * forms. PlaylistBuilder turns parallel string arrays into tracks and, on build, copies its own
 * metadata into a new Playlist. PlaylistLoader writes a Playlist to a private app file and reads
 * it back into a new one. Both go through copyFields, getFields and setFields, which pass the
 * thirteen string fields as one array whose order is also their order in the file. Builder and
 * loader each keep a volatile state, so another thread can cancel them while they work.
 */
package com.mivorio.dev455392.app968899;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A playlist of an audio screen: its tracks and the metadata that the managers carry. */
public class Playlist {
    /**
     * id and title are fixed at construction; every other field stays mutable and starts as null.
     */
    public final String id;
    public final String title;
    /**
     * These thirteen fields travel as one array in getFields and setFields, so adding one means
     * changing both methods and the array size in readFromFile, and so changes the file layout.
     */
    public String subtitle, description, author, link, imageUrl, artworkUrl, imagePath, thumbPath,
            dataPath, artist, coverArt, album, genre;
    /**
     * Kept outside the string array because it is an int, so copyFields and the file handle it as
     * a separate step.
     */
    public int sortOrder;
    /**
     * Always an unmodifiable view, and within this class the private constructor is only handed
     * fresh lists, so nothing here keeps a writable reference to them.
     */
    public final List<AudioItem> tracks;

    public Playlist(String id, String title) {
        // Gives no tracks; only the builder and the loader can reach the constructor that takes a
        // list.
        this(id, title, Collections.<AudioItem>emptyList());
    }

    private Playlist(String id, String title, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /** Copies the metadata fields from one playlist or builder to another. */
    private static void copyFields(Playlist from, Playlist to) {
        // Metadata only: id, title and tracks are final and come from the target's constructor, so
        // they are never touched here.
        setFields(to, getFields(from));
        to.sortOrder = from.sortOrder;
    }

    private static String[] getFields(Playlist p) {
        // Index 0 is subtitle and index 12 is genre; setFields must read the same order back.
        return new String[]{p.subtitle, p.description, p.author, p.link, p.imageUrl, p.artworkUrl,
                p.imagePath, p.thumbPath, p.dataPath, p.artist, p.coverArt, p.album, p.genre};
    }

    /**
     * Needs at least thirteen entries, or array indexing throws.
     */
    private static void setFields(Playlist p, String[] f) {
        p.subtitle = f[0];
        p.description = f[1];
        p.author = f[2];
        p.link = f[3];
        p.imageUrl = f[4];
        p.artworkUrl = f[5];
        p.imagePath = f[6];
        p.thumbPath = f[7];
        p.dataPath = f[8];
        p.artist = f[9];
        p.coverArt = f[10];
        p.album = f[11];
        p.genre = f[12];
    }

    /** Builds a playlist from the string arrays of its tracks; a cancel stops it. */
    public static class PlaylistBuilder extends Playlist {
        /**
         * PENDING until the first addTracks, RUNNING while adding, DONE after build and CANCELLED
         * after cancel; CANCELLED is never left.
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Volatile so that a cancel from another thread is seen by the check in the addTracks
         * loop.
         */
        private volatile State state = State.PENDING;
        /**
         * Collects the tracks; the builder's own inherited tracks stay empty because it was built
         * through the public constructor.
         */
        private final List<AudioItem> added = new ArrayList<>();

        public PlaylistBuilder(String id, String title) {
            super(id, title);
        }

        /** Adds a track for each file, with the title, description and type at its index. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only the first call moves PENDING to RUNNING; after build (DONE) or cancel the loop
            // condition fails at once, so later calls add nothing.
            if (state == State.PENDING) state = State.RUNNING;
            // State is checked before each track, so a cancel mid-way keeps the tracks added
            // before it. Example: three files and two titles give the third track the title "".
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                added.add(new AudioItem(at(titles, i), files[i], at(descriptions, i), at(types, i)));
            }
            return this;
        }

        private static String at(String[] values, int index) {
            // A null or short array gives "" rather than null; files itself has no such guard.
            return values != null && index < values.length ? values[index] : "";
        }

        /** The playlist, or null when the builder was cancelled. */
        public Playlist build() {
            // Returns null even when tracks were added before the cancel.
            if (state == State.CANCELLED) return null;
            state = State.DONE;
            // The list is copied, and a second build call makes a second, equal playlist.
            Playlist playlist = new Playlist(id, title, new ArrayList<>(added));
            // Metadata set on the builder (it extends Playlist) moves across here.
            copyFields(this, playlist);
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist file in the app's files, with the time it was written. A
     * cancel, through state, stops a read between tracks.
     */
    public static class PlaylistLoader {
        /**
         * No cancel method exists: a caller cancels by setting the public state to CANCELLED.
         */
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        /** When the file was written, in milliseconds. */
        public long timestamp;
        /**
         * Null after the no-argument constructor until a readFromFile completes.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void readFromFile(Context context, String filename) throws IOException {
            // Set to RUNNING whatever the earlier state was.
            state = State.RUNNING;
            // Opened before the try, so a missing file throws from here without reaching the catch
            // or finally.
            DataInputStream in = new DataInputStream(context.openFileInput(filename));
            try {
                // File layout: timestamp, id, title, thirteen fields, sortOrder, track count, then
                // four strings per track.
                timestamp = in.readLong();
                // Java evaluates arguments left to right, so id is read before title, matching the
                // write order.
                Playlist read = new Playlist(readString(in), readString(in));
                // Size thirteen matches the array getFields produces.
                String[] fields = new String[13];
                for (int i = 0; i < fields.length; i++) fields[i] = readString(in);
                setFields(read, fields);
                read.sortOrder = in.readInt();
                List<AudioItem> tracks = new ArrayList<>();
                // A cancel is noticed between tracks, never within one.
                for (int count = in.readInt(); count > 0 && state == State.RUNNING; count--) {
                    // Left-to-right evaluation reads title, path, description and type, the order
                    // writeToFile writes them.
                    tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                }
                // When cancelled, playlist and state are left as they are and the rest of the file
                // is unread; finally still closes the stream.
                if (state != State.RUNNING) return;
                // tracks is final, so the metadata read into the temporary playlist is copied onto
                // a second one built with the list.
                playlist = new Playlist(read.id, read.title, tracks);
                copyFields(read, playlist);
                state = State.DONE;
            } catch (IOException e) {
                // A failure after a cancel keeps CANCELLED; the exception is rethrown either way.
                if (state == State.RUNNING) state = State.FAILED;
                throw e;
            } finally {
                in.close();
            }
        }

        /** The playlist that readFromFile read. */
        public Playlist createPlaylist(Context context) {
            // Ignores context and returns null until a read has completed, unless the loader was
            // given a playlist.
            return playlist;
        }

        public void writeToFile(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // MODE_PRIVATE replaces any existing file of that name.
            DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
            try {
                // Set before writing, so the field equals the stored value.
                timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                writeString(out, playlist.id);
                writeString(out, playlist.title);
                for (String field : getFields(playlist)) writeString(out, field);
                out.writeInt(playlist.sortOrder);
                // The count comes first so the reader knows how many four-string groups follow.
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    writeString(out, track.title);
                    writeString(out, track.path);
                    writeString(out, track.description);
                    writeString(out, track.type);
                }
                state = State.DONE;
            } catch (IOException e) {
                // Always FAILED here, since writing has no cancel check.
                state = State.FAILED;
                throw e;
            } finally {
                out.close();
            }
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            // A flag byte first lets null round-trip. Example: null writes one false byte; "ab"
            // writes true, a two-byte length of 2, then two bytes, five in all. writeUTF throws
            // UTFDataFormatException, an IOException, when the encoded string passes 65535 bytes.
            out.writeBoolean(value != null);
            if (value != null) out.writeUTF(value);
        }

        private static String readString(DataInputStream in) throws IOException {
            // Mirrors writeString, so a stored null comes back as null, unlike the builder's "".
            return in.readBoolean() ? in.readUTF() : null;
        }
    }
}
