/*
 * Plays two-player mode through the emulator: turns that alternate with their banners, a new round
 * after a split board, and the pause menu's help and quit. The tests run in name order on one
 * game, each starting where the previous one stopped.
 */
package app.ui;

import static app.ui.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VersusTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start("http://localhost:1/");
        toMainMenu();
    }

    /**
     * subList's upper bound is exclusive, hence last + 1. For example, 100 to 102 checks the
     * strings at 100, 101 and 102.
     */
    private static boolean oneOf(String text, int first, int last) {
        return Arrays.asList(GameCanvas.langStrings).subList(first, last + 1).contains(text);
    }

    @Test
    public void t1TurnsAlternateEachWithItsBanner() throws Exception {
        play(2);
        waitFor("the first turn", () -> GameCanvas.screenState == 6 && GameCanvas.gameState == 2);
        press(SELECT);
        // The player's move shows one of strings 100 to 102 and hands the turn to the enemy mark.
        assertTrue(oneOf(answer(SELECT), 100, 102));
        assertEquals(HexBoard.enemyMark, HexBoard.turn);
        waitFor("the second turn", () -> GameCanvas.gameState == 2);
        press(RIGHT, SELECT);
        // The second side's move shows one of strings 96 to 99 and hands the turn back to the
        // player mark.
        assertTrue(oneOf(answer(SELECT), 96, 99));
        assertEquals(HexBoard.playerMark, HexBoard.turn);
    }

    @Test
    public void t2ASplitBoardStartsANewRound() throws Exception {
        waitFor("the player's turn", () -> GameCanvas.gameState == 2);
        fillBoard(-1);
        press(SELECT);
        // Filling the board ends the round in state 3, then state 0 starts a new one.
        waitFor("the round's end", () -> GameCanvas.gameState == 3);
        waitFor("a new round", () -> GameCanvas.gameState == 0);
        waitFor("the new board", () -> GameCanvas.gameState == 2);
        // The new board's player count starts again from 0.
        assertEquals(0, HexBoard.playerCount);
    }

    @Test
    public void t3PauseHidesTheBoardOffersHelpAndQuits() throws Exception {
        press(BACK);
        waitFor("the pause menu", () -> GameCanvas.gameState == 7);
        // Help is option 1 of the pause menu, then item 0. Its text must be string 91.
        choose(1);
        choose(0);
        assertEquals(GameCanvas.langStrings[91], answer(BACK));
        press(BACK);
        waitFor("the game again", () -> GameCanvas.gameState == 2);
        press(BACK);
        waitFor("the pause menu", () -> GameCanvas.gameState == 7);
        // Option 2 quits straight to the main menu.
        choose(2);
        waitFor("the main menu", () -> GameCanvas.screenState == 2 && GameCanvas.menuIndex == 0);
    }
}
