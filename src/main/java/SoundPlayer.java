/*
 * Plays up to five sound clips through one Mobile Media API player slot. loadSound keeps a copy of
 * each clip's bytes as a stream, and preparePlayer builds and prefetches a MIDI player for a clip,
 * reusing the existing one when the same clip is asked for again. playSound stops whatever is
 * active, prepares the clip, sets its loop count and starts it. stopCurrent records the
 * interrupted clip in resumeSound, and setEnabled(false) stops playback and makes later playSound
 * calls return at once.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer
{
    private static boolean soundEnabled;
    /**
     * Slot 0 serves clips 0 to 4; playSound maps index 5 and above to the slots from 1 on.
     */
    private static Player[] playerSlots = new Player[1];
    private static String[] soundNames = new String[5];
    private static Player activePlayer;
    /**
     * Clip whose player occupies slot 0, set by preparePlayer.
     */
    public static int currentSound;
    public static int resumeSound;
    public static VolumeControl volumeControl = null;
    public static String[] mimeTypes = {
        "audio/x-tone-seq", "audio/x-wav", "audio/midi"
    };
    public static byte toneType = 0;
    public static byte waveType = 1;
    public static byte midiType = 2;
    public static ByteArrayInputStream[] soundData = new ByteArrayInputStream[5];
    public static Sound[] sounds = new Sound[2];

    /**
     * Stops the active player and records the clip in slot 0 as resumeSound, or -1 when
     * currentSound is negative. The player is stopped but not closed, so slot 0 can replay the
     * same clip. The reference is dropped even when stopping throws.
     */
    public static void stopCurrent()
    {
        if(activePlayer != null)
        {
            resumeSound = -1;
            if(currentSound > -1)
            {
                resumeSound = currentSound;
            }
            try
            {
                activePlayer.stop();
                activePlayer.realize();
                activePlayer = null;
            }
            catch(Exception ex)
            {
                activePlayer = null;
                System.out.println("soundStopCurrentPlayer()");
            }
        }
    }

    public static void setEnabled(boolean value)
    {
        soundEnabled = value;
        if(!value)
        {
            stopCurrent();
        }
    }

    /**
     * Stores a copy of length bytes of data from offset as clip index, so the caller may reuse its
     * buffer. An index of 5 or more is returned without being stored, and a failed copy returns
     * -1.
     */
    public static int loadSound(int index, byte[] data, int offset, int length)
    {
        String name = Game2.soundClipNames[index];
        if(index >= 5)
            return index;
        try
        {
            byte[] copy = new byte[length];
            System.arraycopy(data, offset, copy, 0, length);
            soundData[index] = new ByteArrayInputStream(copy);
        }
        catch(Exception ex)
        {
            Game.logMessage("soundCreate() error: " + name);
            return -1;
        }
        return index;
    }

    public static void preparePlayer(int index)
    {
        try
        {
            if(playerSlots[0] != null && currentSound != index)
            {
                playerSlots[0].stop();
                playerSlots[0].close();
                playerSlots[0] = null;
            }
            currentSound = index;
            if(playerSlots[0] == null)
            {
                // Rewinds the clip's stream to its start before a new player reads it.
                soundData[index].reset();
                playerSlots[0] = Manager.createPlayer(soundData[index], mimeTypes[midiType]);
                playerSlots[0].prefetch();
            }
        }
        catch(Exception ex) { }
    }

    public static void playSound(int index, int loops)
    {
        // Clip 3 uses slot 0 and clip 6 uses slot 2; a clip outside slot 0 plays only when its
        // slot exists and holds a player.
        int slot = index < 5 ? 0 : index - 5 + 1;
        if(index < 0 || !soundEnabled || slot > 0 && (slot >= playerSlots.length || playerSlots[slot] == null))
            return;
        stopCurrent();
        preparePlayer(index);
        if(playerSlots[slot] == null)
            return;
        Player player = playerSlots[slot];
        try
        {
            player.setLoopCount(loops);
        }
        catch(Exception ex)
        {
            return;
        }
        try
        {
            player.start();
            activePlayer = player;
        }
        catch(Exception ex)
        {
            Game.logMessage(" Sounds :soundPlay() error");
        }
    }

    /**
     * Reports whether a clip's player is started; for slot 0 the clip must also be the one loaded
     * there, because clips 0 to 4 share that slot.
     */
    public static boolean isSoundPlaying(int index)
    {
        int slot = 0;
        boolean result = false;
        try
        {
            slot = index < 5 ? 0 : index - 5 + 1;
            if(slot == 0)
            {
                // A missing player throws, which is caught, so the method returns false.
                result = index == currentSound && playerSlots[slot].getState() == Player.STARTED;
            } else
            {
                result = playerSlots[slot].getState() == Player.STARTED;
            }
        }
        catch(Exception ex) { }
        return result;
    }

}
