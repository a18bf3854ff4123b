import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Wraps MMAPI Manager/Player interaction. Two parallel arrays: raw bytes and
 * declared mime types (populated by loadTrack).
 */
final class MusicPlayer {
  /**
   * trackData and trackTypes are parallel arrays indexed by track id; a slot is usable only when
   * both are filled by loadTrack.
   */
  private static byte[][] trackData = null;
  private static Player player = null;
  private static String[] trackTypes = null;
  /**
   * Starts at -2 so no real track id matches before the first play; releasePlayer resets it to -1.
   */
  private static int currentTrack = -2;
  
  /**
   * numTracks is ignored: both arrays are always sized for 27 tracks, so ids must stay in 0..26.
   */
  static void initTracks(int numTracks) {
    trackTypes = new String[27];
    trackData = new byte[27][];
  }
  
  /**
   * Determine if the track is playing
   */
  static boolean isPlaying() {
    if (!GameState.soundEnabled) {
      return false;
    }
    if (player == null) {
      return false;
    }
    // Reports true only while the Player is in the STARTED state; a prefetched or paused player
    // counts as not playing.
    if (player.getState() != Player.STARTED) {
      return false;
    }
    else {
      return true;
    }
  }
  
  /**
   * Negative ids are ignored, so callers can pass -1 to skip loading. The arrays must already
   * exist from initTracks.
   */
  static void loadTrack(String name, int id) {
    if (id < 0) {
      return;
    }
    
    // open up the asset
    GameState.loadResource(name);
    
    // read the track data and its type
    trackData[id] = GameState.readEntry(id);
    trackTypes[id] = trackTypeOf(GameState.entryHeader);
    GameState.closeStream();
  }
  
  /**
   * MIME type of a track from the type code in its "/19" header byte: 0 MIDI, 1 WAV, 2 MP3.
   * Any other code gives "", which playTrack skips.
   */
  static String trackTypeOf(int code) {
    switch (code) {
      case 0:
        return "audio/midi";
      case 1:
        return "audio/x-wav";
      case 2:
        return "audio/mpeg";
      default:
        return "";
    }
  }
  
  /**
   * Play the specified track.
   */
  static void playTrack(int channel, int track, int volume) {
    if (!GameState.soundEnabled) {
      return;
    }
    
    try {
      if (track < 0) {
        return;
      }      
      // A track that was never loaded has a null data slot and is silently skipped.
      if (trackData == null || trackData[track] == null) {
        return;
      }
      if (trackTypes[track].compareTo("") == 0) {
        return;
      }
      
      // While track 0, 1 or 2 is playing, this only returns when the new track is also outside
      // that set.
      if (player != null && isValidTrack(currentTrack) && (player.getState() == Player.STARTED)) {
        if (!isValidTrack(track)) {
          return;
        }
      }    
      // Asking for the track already playing leaves it running instead of restarting it from the
      // start.
      if (player != null && (currentTrack == track) && (player.getState() == Player.STARTED)) {
        return;
      }
            
      // Any previous player is stopped and closed before a new one is created, so only one Player
      // is held at a time.
      releasePlayer();
      
      // create the player
      InputStream stream = new ByteArrayInputStream(trackData[track]);
      player = Manager.createPlayer(stream, trackTypes[track]);
      if (player != null) {
        player.start();
      }
      // Set even if createPlayer returned null, so the repeat check above compares against the
      // last requested track.
      currentTrack = track;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Only track ids 0, 1 and 2 pass this check.
   */
  private static boolean isValidTrack(int currentTrack) {
    if (currentTrack != 0 && 
        currentTrack != 1 && 
        currentTrack != 2) {
      return false;
    }
    else {
      return true;
    }
  }
  
  static void stopTrack() {
    // tear down the player
    releasePlayer();
  }
  
  /**
   * Clearing currentTrack here means the next playTrack of the same id creates a fresh player.
   */
  private static void releasePlayer() {
    try {
      if (player == null) return;
      player.stop();
      player.close();
      player = null;
      currentTrack = -1;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
