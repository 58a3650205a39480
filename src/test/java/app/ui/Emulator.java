package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.microemu.app.Headless;

import z.playw.template.Mid;

/** Runs the real MIDlet headless in MicroEmulator and drives it with keys. */
final class Emulator {

    /**
     * The codes that Mid.mapKeyChar maps to the soft keys, fire and arrows.
     */
    static final int SELECT = -6, BACK = -7, FIRE = -5, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet with the project's descriptor, the server address changed to the given one. */
    static void start(String serverUrl) throws IOException {
        String jad = new String(Files.readAllBytes(Paths.get("hexflood.jad")), "UTF-8");
        File file = File.createTempFile("hexflood", ".jad");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        // ".*" stops at the line end, so only the Server-URL line changes. A '$' or '\' in the
        // address would be read as a replacement pattern.
        out.write(jad.replaceAll("Server-URL: .*", "Server-URL: " + serverUrl).getBytes("UTF-8"));
        out.close();
        // The system class loader lets the tests read and set the same static fields the MIDlet
        // uses.
        Headless.main(new String[] {"--usesystemclassloader", "z.playw.template.Mid", "--propertiesjad", file.getPath()});
    }

    static void waitFor(String what, Condition condition) throws Exception {
        // 1200 checks at 50 ms each give a limit of 60 seconds.
        for (int i = 0; i < 1200; i++) {
            // canvas stays null until startApp has run.
            if (Mid.canvas != null && condition.holds()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            // Called straight on the test thread, not through the emulator's key queue.
            Mid.canvas.keyPressed(key);
            Mid.canvas.keyReleased(key);
            Thread.sleep(200);
        }
    }

    /** Waits for a dialog, returns its text and answers it with the key. */
    static String answer(int key) throws Exception {
        waitFor("a dialog", () -> {
            DialogScreen dialog = Mid.canvas.dialog;
            // Dialogs in mode 2 are not waited for.
            return dialog != null && dialog.mode != 2;
        });
        DialogScreen shown = Mid.canvas.dialog;
        Thread.sleep(200);
        press(key);
        // Done when the dialog closes or another one takes its place.
        waitFor("the dialog to close", () -> Mid.canvas.dialog != shown);
        return new String(shown.text);
    }

    /** A private field of the canvas. */
    static Object field(String name) throws Exception {
        // Finds only fields declared in GameCanvas itself, not in its superclasses.
        java.lang.reflect.Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(Mid.canvas);
    }

    /** From the first start to the main menu: English, sound off. */
    static void toMainMenu() throws Exception {
        // A first start shows the language menu (6), then the sound menu (7). DOWN, SELECT picks
        // the second row.
        waitFor("the language menu", () -> GameCanvas.screenState == 2 && GameCanvas.menuIndex == 6);
        press(SELECT);
        waitFor("the sound menu", () -> GameCanvas.menuIndex == 7);
        press(DOWN, SELECT);
        waitFor("the main menu", () -> GameCanvas.menuIndex == 0 && GameCanvas.screenState == 2);
    }

    /** Picks row of the menu shown, counted from its first row. */
    static void choose(int row) throws Exception {
        // One key per row from the current one. The target row must be reachable without wrapping.
        for (int i = (Integer) field("selectedRow"); i != row; i += i < row ? 1 : -1) {
            press(i < row ? DOWN : UP);
        }
        press(SELECT);
    }

    /** Picks an entry of the Play menu from the main menu: 0 campaign, 1 puzzle, 2 two players. */
    static void play(int entry) throws Exception {
        choose(0);
        waitFor("the play menu", () -> GameCanvas.menuIndex == 1);
        choose(entry);
    }

    /** Saves a record store of ints, as the game saves its scores. */
    static void saveInts(String name, int... values) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        for (int value : values) {
            out.writeInt(value);
        }
        Mid.saveRecord(name, baos);
    }

    /** Paints every free cell in one colour, so that the next move of that colour takes them all. */
    static int fillBoard(int value) {
        int color = 1;
        // Example: player colour 1 and enemy colour 2 give 3.
        while (color == HexBoard.playerColor || color == HexBoard.enemyColor) {
            color++;
        }
        for (int x = 0; x < HexBoard.board.length; x++) {
            for (int y = 0; y < HexBoard.board[0].length; y++) {
                int cell = HexBoard.board[x][y];
                // Cells held by either side, and cells of value 8, keep their value.
                if (cell != HexBoard.playerMark && cell != HexBoard.enemyMark && cell != 8) {
                    HexBoard.board[x][y] = value < 0 ? color : value;
                }
            }
        }
        // The cursor gets the spare colour even when value is a side's mark.
        GameCanvas.cursor = color;
        return color;
    }
}
