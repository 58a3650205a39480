/*
 * Keeps each MIDI resource as a byte array in load order and plays one tune at a time through a
 * single MMAPI Player. The index that loadMidi returns is the id that play takes.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Plays the MIDI resources through MMAPI; without a sound device it stays silent. */
public final class MidiPlayer {

    private static MidiPlayer instance;
    private static final Vector tunes = new Vector();
    private Player player;

    public static MidiPlayer getInstance() {
        if (instance == null) {
            instance = new MidiPlayer();
        }
        return instance;
    }

    public static int loadMidi(String name) {
        tunes.addElement(ResourceLoader.loadBytes(name));
        // Ids count up from 0 in load order, so the third tune loaded gets id 2.
        return tunes.size() - 1;
    }

    public void play(int id) {
        // Closing the old player first keeps at most one tune sounding. A failed create or start
        // leaves player null, so the next stop does nothing.
        stop();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream((byte[]) tunes.elementAt(id)), "audio/midi");
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
