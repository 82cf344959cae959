package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/** Static sound manager that wraps MMAPI Player instances for MIDI playback. */
public class SoundManager {

    /** Master enable flag; false means sound is globally suppressed. */
    public static boolean enabled = false;

    // ---- Playback state ----
    private static int requestedIndex = -1;  // last play-requested sound index
    private static int activeIndex = -1;     // last started sound index

    // ---- Registry ----
    /** -1 = not yet allocated; otherwise the max sound count. */
    private static int maxSounds = -1;

    private static Object[] midiPlayers = null;   // javax.microedition.media.Player instances
    private static String[] soundNames = null;    // resource base names
    private static byte[][] audioData = null;     // unused
    private static int[] loopCounts = null;       // per-sound loop count
    private static int[] soundFormats = null;     // 0 = MIDI (only format supported)
    private static boolean[] useBuffered = null;  // stored, not used for playback

    /** Enables sound playback. */
    public static void enable() {
        enabled = true;
    }

    /** Disables sound playback globally. */
    public static void disable() {
        enabled = false;
    }

    /**
     * Allocates the sound registry arrays.
     *
     * @param count maximum number of sound slots
     */
    public static void allocate(int count) {
        // Only the first call allocates; later calls keep the existing arrays and count.
        if (maxSounds != -1) return;
        maxSounds = count;
        midiPlayers = new Object[count];
        soundNames = new String[count];
        loopCounts = new int[count];
        soundFormats = new int[count];
        useBuffered = new boolean[count];
        audioData = new byte[count][];
    }

    /**
     * Registers a sound resource at the next free slot.
     *
     * @param resName  base resource name
     * @param fmtType  0 = MIDI (only format currently supported)
     * @param loops    loop count passed to the Player
     * @param buffered stored only (always loads via Player)
     * @return the allocated slot index, or -1 if registration failed
     */
    public static int register(String resName, int fmtType, int loops, boolean buffered) {
        int slot = -1;

        // Only format 0 is loaded. Any other format leaves slot at -1, and nothing is recorded.
        if (fmtType == 0) slot = loadMidi(resName);

        if (slot == -1) return slot;

        soundNames[slot] = resName;
        soundFormats[slot] = fmtType;
        loopCounts[slot] = loops;
        useBuffered[slot] = buffered;
        return slot;
    }

    /** Loads MIDI audio data and creates a Player instance for the given resource. */
    private static int loadMidi(String resName) {
        String path = resName + ".mid";

        // The first slot whose Player entry is null is used, so slots fill in registration order
        // while loads succeed.
        int slot = findFreeSlot();

        Player player = null;

        // Load into the free slot
        if (slot != -1 && midiPlayers[slot] == null) {
            try {
                // The lookup goes through String's class, so a name without a leading '/' resolves
                // relative to that class's package.
                InputStream is = path.getClass().getResourceAsStream(path);
                player = Manager.createPlayer(is, "audio/midi");
                // Realizing at load time leaves only prefetching for start() to do.
                player.realize();
                midiPlayers[slot] = player;
            } catch (IOException e) {
                // load failure: the slot stays empty
            } catch (MediaException e) {
                // load failure: the slot stays empty
                if (player != null) player.close();
            } catch (IllegalArgumentException e) {
                // no such resource: the slot stays empty
            }
        }

        // A failed load returns -1, so the slot stays free for the next registration.
        return (slot != -1 && midiPlayers[slot] == null) ? -1 : slot;
    }

    /** Finds the first free slot in the Player array. */
    private static int findFreeSlot() {
        for (int i = 0; i < maxSounds; i++) {
            if (midiPlayers[i] == null) return i;
        }
        return -1;
    }

    /**
     * Starts playback of the given sound.
     *
     * @param index sound registry index, or -1 (no-op)
     * @param keepPlaying 1 = do not restart if this sound is already playing
     * @return true if playback started
     */
    public static boolean play(int index, int keepPlaying) {
        if (index == -1) return false;
        requestedIndex = index;

        if (soundFormats[index] == 0) return startPlayer(index, keepPlaying);

        return false;
    }

    /** Releases a single slot's Player resources. */
    public static int releaseSlot(int index) {
        int count = 0;
        Player pl = ((Player) midiPlayers[index]);

        // Try to deallocate cleanly
        if (pl != null) {
            if (pl.getState() == Player.STARTED) {
                // Deallocating a STARTED player stops it and leaves it REALIZED, so the check
                // below counts only players that were PREFETCHED beforehand.
                pl.deallocate();
            }

            if (pl.getState() == Player.PREFETCHED) {
                pl.deallocate();
                count++;
            }
        }

        return count;
    }

    /** Releases all registered sound slots; returns the last slot's count. */
    public static int releaseAll() {
        int count = 0;
        for (int i = 0; i < maxSounds; i++) {
            count = releaseSlot(i);
        }
        return count;
    }

    /**
     * Stops playback for the given slot.
     *
     * @param index sound registry index, or -1 (no-op)
     * @return true if stopped
     */
    public static boolean stop(int index) {
        if (index == -1) return false;

        if (soundFormats[index] == 0) return stopPlayer(index);

        return false;
    }

    /** Stops the Player if it is in STARTED state. */
    private static boolean stopPlayer(int index) {
        Player pl = (Player) midiPlayers[index];
        if (pl != null) {
            try {
                if (pl.getState() == Player.STARTED) {
                    pl.stop();
                }
                // Returns true whenever the player exists, including when it was not playing.
                return true;
            } catch (MediaException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Starts the Player of the given slot.
     *
     * @param index   sound slot
     * @param keepPlaying 1 = do not restart if the same slot is already playing
     * @return true if playback started
     */
    private static boolean startPlayer(int index, int keepPlaying) {
        // Pre-condition: Player must be loaded (retry load if needed)
        if (midiPlayers[index] == null) {
            loadMidi(soundNames[index]);
        }

        Player pl = (Player) midiPlayers[index];
        Player currentPl = null;

        if (activeIndex != -1) {
            currentPl = (Player) midiPlayers[activeIndex];
        }

        // The enabled check comes after the reload, so a disabled manager still loads the player.
        if (!enabled) return false;
        if (pl == null) return false;

        // Already playing this sound and not to be restarted?
        if (index == activeIndex && keepPlaying == 1 && pl.getState() == Player.STARTED) {
            // With keepPlaying 1, a request for the sound already playing returns false without
            // touching the player.
            return false;
        }

        try {
            // The sound playing now is stopped first: one plays at a time, and the loop count
            // can only be set on a stopped player.
            if (currentPl != null && currentPl.getState() == Player.STARTED) currentPl.stop();
            // The loop count is applied before every start.
            pl.setLoopCount(loopCounts[index]);
            pl.start();
            // activeIndex changes only on a successful start.
            activeIndex = index;
            return true;
        } catch (MediaException e) {
            return false;
        }
    }
}
