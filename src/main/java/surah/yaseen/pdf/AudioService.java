/*
 * Holds the playlist most recently delivered by the load or expand callback; each call replaces
 * it, and the volatile field lets other threads read the latest one.
 */
package surah.yaseen.pdf;

/**
 * Stand-in for the app's audio player: only the two callbacks of the playlist manager, which
 * record the playlist that the player is to use. No player is written here.
 */
public final class AudioService {

    static volatile Playlist playlist;

    private AudioService() {
    }

    public static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
