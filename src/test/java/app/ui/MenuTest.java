/*
 * Walks the main menu's entries in one headless emulator, started once. Each test returns to the
 * main menu so that the next can pick rows by index: 1 options, 2 online, 3 buy, 4 help, 5 about.
 * Tests run in name order, so t6 runs last, since it ends the MIDlet.
 */
package app.ui;

import static app.ui.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.template.Mid;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start("http://localhost:1/");
        toMainMenu();
    }

    private static void toMain() throws Exception {
        // Also waits until no dialog is open, so the next choose acts on the menu itself.
        waitFor("the main menu", () -> GameCanvas.menuIndex == 0 && Mid.canvas.dialog == null);
    }

    @Test
    public void t1OptionsTurnTheSoundOnAndOff() throws Exception {
        choose(1);
        waitFor("options", () -> GameCanvas.menuIndex == 5);
        choose(0);
        waitFor("the sound menu", () -> GameCanvas.menuIndex == 7);
        // In the sound menu, row 0 turns sound on and row 1 turns it off, as the asserts after
        // each choice check.
        choose(0);
        waitFor("options again", () -> GameCanvas.menuIndex == 5);
        assertTrue(Mid.soundOn);
        choose(0);
        waitFor("the sound menu", () -> GameCanvas.menuIndex == 7);
        choose(1);
        waitFor("options again", () -> GameCanvas.menuIndex == 5);
        assertFalse(Mid.soundOn);
        press(BACK);
        toMain();
    }

    @Test
    public void t2HelpShowsItsTwoPagesAndScrollsTheLongOne() throws Exception {
        choose(4);
        waitFor("help", () -> GameCanvas.menuIndex == 8);
        choose(0);
        waitFor("the first page", () -> Mid.canvas.dialog != null);
        DialogScreen page = Mid.canvas.dialog;
        assertTrue(page.scrollable);
        press(DOWN);
        // One DOWN on the long page must move its scroll offset above 0.
        assertTrue(page.scrollOffset > 0);
        assertEquals(GameCanvas.langStrings[49], answer(BACK));
        choose(1);
        assertEquals(GameCanvas.langStrings[50], answer(BACK));
        press(BACK);
        toMain();
    }

    @Test
    public void t3AboutShowsTheDescriptorsVersion() throws Exception {
        choose(5);
        // The version text comes from the descriptor's MIDlet-Version, which Mid reads at start.
        assertTrue(answer(BACK).contains("V.1.0.0"));
        toMain();
    }

    @Test
    public void t4BuyInformsWhenPurchaseIsOffAndNeedsALicenceWhenOn() throws Exception {
        choose(3);
        assertEquals(GameCanvas.langStrings[61], answer(BACK));
        toMain();
        // Setting the static flag directly switches Buy to its purchase path without restarting
        // the MIDlet.
        Mid.purchaseEnabled = true;
        choose(3);
        assertEquals(GameCanvas.langStrings[60], answer(SELECT));
        toMain();
        assertTrue(GameCanvas.active);
    }

    @Test
    public void t5LocalRecordsShowTheSavedScores() throws Exception {
        // The asserts check where the game reads these ints: the first as campaignRecords[0] and
        // the fourth as puzzleRecords[0].
        saveInts("sr", 5820, 1440, 0, 212, 80, 0);
        choose(2);
        waitFor("the online menu", () -> GameCanvas.menuIndex == 9);
        choose(2);
        waitFor("the local records", () -> (Integer) field("listMode") == 3);
        assertEquals(5820, ((int[]) field("campaignRecords"))[0]);
        assertEquals(212, ((int[]) field("puzzleRecords"))[0]);
        press(BACK);
        waitFor("the online menu", () -> (Integer) field("listMode") == 0);
        press(BACK);
        toMain();
    }

    @Test
    public void t6ExitAsksFirstThenEndsTheMidletAndSavesTheSettings() throws Exception {
        press(BACK);
        // BACK answers the exit question with no, so the game stays active.
        assertEquals(GameCanvas.langStrings[62], answer(BACK));
        assertTrue(GameCanvas.active);
        press(BACK);
        assertEquals(GameCanvas.langStrings[62], answer(SELECT));
        waitFor("the end", () -> !GameCanvas.active);
        // the language choice saved sound on; leaving saves it off, as chosen in the options
        waitFor("the saved sound setting", () -> {
            // The settings record starts with the language byte, 0 for English, followed by the
            // sound flag.
            DataInputStream saved = Mid.openRecord("settings");
            return saved.readByte() == 0 && !saved.readBoolean();
        });
    }
}
