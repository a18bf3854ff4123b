/*
 * Plays short audio clips through a single MMAPI Player. loadClips reads 11 clips, each with its
 * MIME type, from a resource pack into shared arrays that initBuffers must allocate first. play
 * stops and closes any current player before starting a new one, and records the track in
 * currentTrack. While track 0, 1 or 2 is playing, only one of those three may replace it. Every
 * entry point except loadClips does nothing, or reports not ready, while GameState.soundEnabled is
 * false.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Simple wrapper around MIDP media playback.
 */
final class SoundPlayer {
    private static byte[][] clips = null;
    private static Player player = null;
    private static String[] mimeTypes = null;
    /**
     * -2 before anything has played, -1 after a player is released, otherwise the last track
     * started.
     */
    private static int currentTrack = -2;

    static void initBuffers(int count) {
        // Always sizes 11 slots, matching the fixed count read by loadClips.
        mimeTypes = new String[11];
        clips = new byte[11][];
    }

    static boolean isReady() {
        if (!GameState.soundEnabled) {
            return false;
        }
        if (player == null) {
            return false;
        }
        // 400 is Player.STARTED, so the player counts as ready only while it is playing.
        if (player.getState() != 400) {
            return false;
        }
        return true;
    }

    static void loadClips(String baseName) {
        GameState.openResourcePack(baseName);
        for (int i = 0; i < 11; i++) {
            clips[i] = GameState.readResource(i);
            mimeTypes[i] = GameState.readString(GameState.resourceInput);
        }
        GameState.closeResourcePack();
    }

    static void play(int channel, int track, int loops) {
        if (!GameState.soundEnabled) {
            return;
        }
        // A negative track does nothing, including leaving any current sound playing.
        if (track >= 0) {
            try {
                // An empty MIME type marks a slot that has no playable clip.
                if (clips == null || clips[track] == null || mimeTypes[track].compareTo("") == 0) {
                    return;
                }
                // while one of the first three tracks is playing, only those tracks may replace it
                if (player != null && isValidTrack(currentTrack) && player.getState() == Player.STARTED) {
                    if (!isValidTrack(track)) {
                        return;
                    }
                }
                // The same track still playing is not restarted.
                if (player != null && currentTrack == track && player.getState() == Player.STARTED) {
                    return;
                }
                releasePlayer();
                if ((player = Manager.createPlayer(new ByteArrayInputStream(clips[track]), mimeTypes[track])) != null) {
                    player.start();
                }
                // currentTrack is set even if createPlayer returns null; failures are printed and
                // the old player stays released.
                currentTrack = track;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static boolean isValidTrack(int track) {
        if (track != 0 && track != 1 && track != 2) {
            return false;
        }
        return true;
    }

    static void stop() {
        releasePlayer();
    }

    private static void releasePlayer() {
        try {
            if (player == null) {
                return;
            }
            player.stop();
            player.close();
            player = null;
            currentTrack = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 when sound is off or no player exists, even if a track was started earlier.
     */
    static int getCurrentTrack() {
        if (!GameState.soundEnabled) {
            return -1;
        }
        if (player == null) {
            return -1;
        }
        return currentTrack;
    }
}
