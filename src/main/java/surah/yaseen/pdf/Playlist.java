/*
 * Describes a playlist and its tracks, with two ways to build one: PlaylistLoader restores it from
 * a private file it also writes, and PlaylistExpander assembles it from parallel string arrays.
 * Both keep their own Playlist and hand out copies that hold the same Track objects in a new list,
 * so later additions to the source do not show in a copy. Their state fields are volatile, so
 * another thread can set CANCELLED and stop a running load or expansion between tracks.
 */
package surah.yaseen.pdf;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it in the app's private files, and
 * PlaylistExpander builds its tracks from the app's string arrays.
 */
public class Playlist {

    public String id;
    public String name;
    public String songwriter;
    public String type;
    public String artist;
    public String date;
    public final List<Track> tracks = new ArrayList<>();

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    private Playlist() {
    }

    /**
     * The playlist that loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Copies the loader's playlist as it stands, so load must have finished first or the copy
        // misses tracks.
        copy(loader.playlist, this);
    }

    private static void copy(Playlist from, Playlist to) {
        to.id = from.id;
        to.name = from.name;
        to.songwriter = from.songwriter;
        to.type = from.type;
        to.artist = from.artist;
        to.date = from.date;
        // Adds the same Track objects to the target's own list; every Track field is final.
        to.tracks.addAll(from.tracks);
    }

    /**
     * Reads a playlist from, or writes one to, the app's private file of a name. The file holds the
     * time it was saved, the playlist's fields and its tracks.
     */
    public static class PlaylistLoader {

        public enum State {
            WAITING, LOADING, LOADED, CANCELLED, FAILED
        }

        private static final int FORMAT_VERSION = 1;

        /**
         * Another thread sets this to CANCELLED to stop load; the loader itself never sets
         * CANCELLED.
         */
        public volatile State state = State.WAITING;
        /**
         * When the playlist was saved.
         */
        public long dateTimeMillisecs;
        private final Playlist playlist;

        public PlaylistLoader() {
            playlist = new Playlist();
        }

        /**
         * A loader that saves playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file, and stops early once the state turns CANCELLED. Throws
         * FileNotFoundException when there is no such file.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before load starts stays CANCELLED and returns at the first
            // track.
            if (!isCancelled()) state = State.LOADING;
            try {
                // openFileInput throws FileNotFoundException, which is an IOException, so a
                // missing file also sets FAILED.
                DataInputStream in = new DataInputStream(context.openFileInput(filename));
                try {
                    if (in.readInt() != FORMAT_VERSION) {
                        throw new IOException("Unknown playlist format");
                    }
                    dateTimeMillisecs = in.readLong();
                    playlist.id = readString(in);
                    playlist.name = readString(in);
                    playlist.songwriter = readString(in);
                    playlist.type = readString(in);
                    playlist.artist = readString(in);
                    playlist.date = readString(in);
                    // Tracks are appended, so calling load twice on one loader duplicates them.
                    for (int count = in.readInt(); count > 0; count--) {
                        if (isCancelled()) {
                            // Returns from inside the try, so the stream is closed and the LOADED
                            // step below is skipped, leaving CANCELLED with the tracks read so
                            // far.
                            return;
                        }
                        // Java evaluates arguments left to right, so the four strings arrive in
                        // the order save wrote them: file, title, description, track type.
                        playlist.tracks.add(new Track(readString(in), readString(in), readString(in), readString(in)));
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // FAILED replaces even CANCELLED, and the exception still reaches the caller.
                state = State.FAILED;
                throw e;
            }
            if (!isCancelled()) {
                state = State.LOADED;
            }
        }

        /**
         * Writes the playlist, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            // The stamp is set before the file opens, so it changes even when the write then
            // fails.
            dateTimeMillisecs = System.currentTimeMillis();
            DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
            try {
                out.writeInt(FORMAT_VERSION);
                out.writeLong(dateTimeMillisecs);
                writeString(out, playlist.id);
                writeString(out, playlist.name);
                writeString(out, playlist.songwriter);
                writeString(out, playlist.type);
                writeString(out, playlist.artist);
                writeString(out, playlist.date);
                out.writeInt(playlist.tracks.size());
                for (Track track : playlist.tracks) {
                    writeString(out, track.file);
                    writeString(out, track.title);
                    writeString(out, track.description);
                    writeString(out, track.trackType);
                }
            } finally {
                out.close();
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            // Each string is a presence flag followed by the UTF text only when present, so a null
            // survives the round trip.
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                // writeUTF throws UTFDataFormatException for strings longer than 65535 encoded
                // bytes.
                out.writeUTF(value);
            }
        }
    }

    /**
     * Builds a playlist with one track for each file of parallel string arrays.
     */
    public static class PlaylistExpander {

        public enum State {
            WAITING, EXPANDING, EXPANDED, CANCELLED
        }

        public volatile State state = State.WAITING;
        public String songWriter;
        public String type;
        public String artist;
        public String date;
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String id, String name) {
            playlist.id = id;
            playlist.name = name;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Adds a track for each file, with the title, description and track type at the same index
         * (empty where an array is shorter). Stops once cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel before expand keeps CANCELLED and adds no tracks.
            if (!isCancelled()) state = State.EXPANDING;
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                // With three files and two titles, the third track gets an empty title; titles
                // beyond the last file are ignored.
                playlist.tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            if (!isCancelled()) {
                state = State.EXPANDED;
            }
            return this;
        }

        private static String at(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }

        public Playlist toPlaylist() {
            Playlist expanded = new Playlist();
            copy(playlist, expanded);
            // The expander's own fields replace what copy set; id and name come from the
            // constructor.
            expanded.songwriter = songWriter;
            expanded.type = type;
            expanded.artist = artist;
            expanded.date = date;
            return expanded;
        }
    }
}
