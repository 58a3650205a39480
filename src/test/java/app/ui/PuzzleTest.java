/*
 * Plays puzzle mode through the emulator and checks board changes, a tap outside the board, game
 * over and local records. The tests run in name order on one game. t1 and t2 play the first
 * boards, t3 reaches the third board and ends the game there, and t4 starts two-player mode
 * afterwards.
 */
package app.ui;

import static app.ui.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.template.Mid;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PuzzleTest {

    @BeforeClass
    public static void start() throws Exception {
        // No test in this class goes online.
        Emulator.start("http://localhost:1/");
        toMainMenu();
    }

    @Test
    public void t1AFloodedBoardLeadsToTheNextWithTheMovesCarriedOver() throws Exception {
        play(1);
        waitFor("the first board", () -> GameCanvas.screenState == 5 && GameCanvas.gameState == 8);
        // The first board opens with a message that must be language string 93.
        assertEquals(GameCanvas.langStrings[93], answer(SELECT));
        waitFor("the player's turn", () -> GameCanvas.gameState == 2);
        int movesLeft = HexBoard.movesLeft;
        fillBoard(-1);
        press(SELECT);
        waitFor("the next board", () -> HexBoard.level == 2 && GameCanvas.gameState == 2);
        // the first boards are 9 x 9: the flood took the 80 cells around the corner
        assertEquals(80, HexBoard.score);
        // The new board's moves are added to what was left. The flooding move spent one, so more
        // than movesLeft - 1 must remain.
        assertTrue(HexBoard.movesLeft > movesLeft - 1);
    }

    @Test
    public void t2ATapAboveTheBoardLeavesTheGameRunning() throws Exception {
        waitFor("the player's turn", () -> GameCanvas.gameState == 2);
        // A tap at y 0 lands above the board. The wait then checks that the game is still on
        // screen 5 in the player's turn.
        Mid.canvas.pointerPressed(20, 0);
        Mid.canvas.pointerReleased(20, 0);
        waitFor("the player's turn", () -> GameCanvas.screenState == 5 && GameCanvas.gameState == 2);
    }

    @Test
    public void t3OutOfMovesEndsTheGameAndKeepsTheScoreInTheLocalRecords() throws Exception {
        // the third board has six colours, as t4 needs
        fillBoard(-1);
        press(SELECT);
        waitFor("the third board", () -> HexBoard.level == 3 && GameCanvas.gameState == 2);
        // One move left, spent on a colour other than the player's own, forces game over.
        HexBoard.movesLeft = 1;
        GameCanvas.cursor = HexBoard.playerColor == 1 ? 2 : 1;
        press(SELECT);
        waitFor("game over", () -> GameCanvas.gameState == 6);
        // The records appear only after game over, so the test waits until "sr" can be opened.
        waitFor("the local records", () -> Mid.openRecord("sr") != null);
        DataInputStream records = Mid.openRecord("sr");
        // The score is expected right after the record's first 12 bytes.
        records.skip(12);
        assertEquals(HexBoard.score, records.readInt());
        press(SELECT);
        // Leaving the game over screen asks a question whose text is string 0, answered with BACK.
        assertEquals(GameCanvas.strings[0], answer(BACK));
        waitFor("the main menu", () -> GameCanvas.screenState == 2 && GameCanvas.menuIndex == 0);
    }

    @Test
    public void t4TwoPlayersStartAfterASixColourPuzzle() throws Exception {
        play(2);
        waitFor("the two players' board", () -> GameCanvas.screenState == 6 && GameCanvas.gameState == 2);
    }
}
