package z.playw.template;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import app.ui.GameCanvas;
import app.ui.MidiPlayer;

/** The MIDlet: reads the descriptor's settings and the saved ones, shows the canvas and runs its loop. */
public final class Mid extends MIDlet implements Runnable {

    public static Mid instance;
    public static GameCanvas canvas;
    public static final String[] langCodes = { "en", "de" };
    public static final String[] langNames = { "English", "Deutsch" };
    public static final String[] langTitles = { "Language", "Sprache" };
    public static final short[] langLinks = { 0, 1 };
    public static int langIndex = -1;
    public static boolean soundOn = true;
    public static boolean onlineEnabled;
    public static boolean purchaseEnabled;
    public static String purchaseUrl;
    public static String serverUrl;
    public static String gameId;
    public static String version;
    public static String licenseCode = "";
    public static String userCode = "";
    public static String password = "";
    public static String pendingCode = "";

    protected void startApp() {
        if (instance == this) {
            return;
        }
        instance = this;
        serverUrl = getAppProperty("Server-URL");
        onlineEnabled = "true".equals(getAppProperty("Online-Enabled"));
        purchaseEnabled = "true".equals(getAppProperty("Purchase-Enabled"));
        purchaseUrl = getAppProperty("Purchase-URL");
        gameId = getAppProperty("Game-Id");
        version = getAppProperty("MIDlet-Version");
        loadSettings();
        canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(this).start();
    }

    public void run() {
        canvas.gameLoop();
        destroyApp(true);
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        MidiPlayer.getInstance().stop();
        saveSettings();
    }

    private static void loadSettings() {
        DataInputStream in = openRecord("settings");
        try {
            langIndex = in.readByte();
            soundOn = in.readBoolean();
            userCode = in.readUTF();
            password = in.readUTF();
        } catch (Exception e) {
            // first start: the defaults stand
        }
    }

    public static void saveSettings() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.writeByte(langIndex);
            out.writeBoolean(soundOn);
            out.writeUTF(userCode);
            out.writeUTF(password);
            saveRecord("settings", baos);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The data of a record store, or null when there is none. */
    public static DataInputStream openRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveRecord(String name, ByteArrayOutputStream data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] bytes = data.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The game's key chars for the soft keys, fire, the arrows and clear; '\b' for any other key. */
    public static char mapKeyChar(int keyCode) {
        switch (keyCode) {
            case -6:
                return '\0';
            case -7:
                return '\u0001';
            case -5:
                return '\u0002';
            case -3:
                return '\u0003';
            case -4:
                return '\u0004';
            case -1:
                return '\u0005';
            case -2:
                return '\u0006';
            case -8:
                return '\t';
            default:
                return '\b';
        }
    }

    public static String readString(InputStream in) throws IOException {
        return new DataInputStream(in).readUTF();
    }

    public static byte[] encodeString(String s) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        new DataOutputStream(baos).writeUTF(s);
        return baos.toByteArray();
    }

    /** The purchase payload, scrambled with the game id. */
    public static byte[] encrypt(byte[] data) {
        byte[] key = gameId.getBytes();
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return result;
    }

    /** Hexadecimal digits of the data, in upper or lower case. */
    public static String encode(byte[] data, boolean upperCase) {
        String digits = upperCase ? "0123456789ABCDEF" : "0123456789abcdef";
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            out.append(digits.charAt((data[i] >> 4) & 15)).append(digits.charAt(data[i] & 15));
        }
        return out.toString();
    }
}
