/*
 * Runs a Java ME MIDlet that restores four saved integers from a record store, shows the menu
 * canvas and prepares looping MIDI music, all inside the constructor. Each saved value is stored
 * as a 4-byte big-endian record; encodeInt and decodeInt convert between int and bytes. Shared
 * state sits in public static fields, so exitGame can close the player and end the MIDlet once the
 * constructor has set midlet.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class MyMidlet extends MIDlet {
    public static MenuCanvas screen;

    public static GameScreen session;

    public static MyMidlet midlet;

    public static Display display;

    public static boolean initialized = false;

    public static Player player;

    public static int roleIndex = 0;

    // Persistent storage holding four int records
    public static RecordStore recordStore = null;

    public static int levelReached;
    public static int secondRecord = 0;
    public static int thirdRecord = 0;
    public static int fourthRecord = 0;

    /**
     * Steps run in order: open or create the store, seed it when empty, read the records, build
     * the display, then load the music.
     */
    public MyMidlet() {
        try {
            // The true flag creates the store when it does not yet exist.
            recordStore = RecordStore.openRecordStore("1441youou121", true);
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

        int recordNum = 0;
        try {
            recordNum = recordStore.getNumRecords();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        }

        // Only an empty store is seeded with four zero records, so saved values survive restarts.
        if (recordNum == 0) {
            byte[] defByte = encodeInt(0);

            try {
                // On a fresh store RMS assigns IDs from 1, so these four calls create records 1 to
                // 4, which are read back below.
                recordStore.addRecord(defByte, 0, defByte.length);
                recordStore.addRecord(defByte, 0, defByte.length);
                recordStore.addRecord(defByte, 0, defByte.length);
                recordStore.addRecord(defByte, 0, defByte.length);
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (InvalidRecordIDException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }

        try {
            // Record IDs in RMS start at 1, not 0; each field keeps its default if the read
            // throws.
            levelReached = decodeInt(recordStore.getRecord(1));
            secondRecord = decodeInt(recordStore.getRecord(2));
            thirdRecord = decodeInt(recordStore.getRecord(3));
            fourthRecord = decodeInt(recordStore.getRecord(4));
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }


        Runtime.getRuntime().gc();
        display = Display.getDisplay(this);
        midlet = this;

        screen = new MenuCanvas();
        // The screen state is set before loadAndStart is called.
        screen.screenState = -1;
        screen.loadAndStart();
        display.setCurrent(screen);

        InputStream is = getClass().getResourceAsStream("kok.mid");

        try {
            // The player is built from the MIDI resource and prefetched but not started here.
            player = Manager.createPlayer(is, "audio/midi");
            player.prefetch();
            // A loop count of -1 repeats the music indefinitely once it plays.
            player.setLoopCount(-1);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (MediaException e) {
            e.printStackTrace();
        }

        Runtime.getRuntime().gc();
    }

    /**
     * Called when MIDlet is started. Nothing to do here; setup happens in the constructor.
     */
    public final void startApp()
            throws MIDletStateChangeException {
    }

    /**
     * Releases the player and drops the screen references; unlike exitGame it does not call
     * notifyDestroyed.
     */
    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (player != null) player.close();

        screen = null;

        session = null;
        Runtime.getRuntime().gc();
    }

    public final void pauseApp() {
    }

    //PACK BYTE
    public static final byte[] encodeInt(int value) {
        byte[] result = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(baos);
            dataOut.writeInt(value);
            result = baos.toByteArray();
            dataOut.close();
            baos.close();
        } catch (Exception ex) {
        }
        return result;
    }

    // UNPACK BYTE
    public final int decodeInt(byte[] data) {
        int result = 0;
        ByteArrayInputStream bais = null;
        DataInputStream dstream = null;
        try {
            bais = new ByteArrayInputStream(data);
            dstream = new DataInputStream(bais);
            result = dstream.readInt();
            dstream.close();
            bais.close();
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Needs midlet to have been set by the constructor; notifyDestroyed tells the platform the
     * MIDlet has ended, so destroyApp is not called for this exit.
     */
    public static final void exitGame() {
        if (player != null) player.close();

        screen = null;

        session = null;

        Runtime.getRuntime().gc();
        midlet.notifyDestroyed();
    }
}
