/*
 * Checks the first start, from the splash through language choice to the main menu, and that the
 * chosen language is applied and saved. The tests run in name order; t2 starts from the main menu
 * t1 reaches.
 */
package app.ui;

import static app.ui.Emulator.*;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.template.Mid;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start("http://localhost:1/");
    }

    @Test
    public void t1FirstStartGoesFromIntroThroughLanguageAndSplashToMainMenu() throws Exception {
        waitFor("the splash", () -> GameCanvas.screenState == 1);
        // The splash comes with menu index 6, the language menu, as t2's wait for index 6 shows.
        assertEquals(6, GameCanvas.menuIndex);
        toMainMenu();
        assertEquals("Play", GameCanvas.langStrings[12]);
    }

    @Test
    public void t2ChosenLanguageChangesTheTextsAndIsSaved() throws Exception {
        choose(1);
        waitFor("options", () -> GameCanvas.menuIndex == 5);
        choose(1);
        waitFor("the language menu", () -> GameCanvas.menuIndex == 6);
        choose(1);
        waitFor("options again", () -> GameCanvas.menuIndex == 5);
        // Language 1 replaces the texts at once: string 12 now reads "Spielen" instead of "Play".
        assertEquals("Spielen", GameCanvas.langStrings[12]);
        DataInputStream saved = Mid.openRecord("settings");
        // The language index is the first byte of the "settings" record.
        assertEquals(1, saved.readByte());
        press(BACK);
        waitFor("the main menu", () -> GameCanvas.menuIndex == 0);
    }
}
