/*
 * Drives the game through its online menu against a ranking server started in this JVM, checking
 * account creation, sending scores and the server's messages. The tests run in name order and each
 * one builds on the state the earlier ones leave. t1 creates the account ANA. t2 records that
 * account's first score, and t3 sends a lower one. t4 reads the message that t2's score caused,
 * then stops the server to see the connection error.
 */
package app.ui;

import static app.ui.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import ranking.RankingServer;
import z.playw.template.Mid;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {

    /**
     * This is static so that t4 can stop the same server the earlier tests talked to.
     */
    private static HttpServer server;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system choose a free port. The real port is read back from the server's
        // address to build the URL the game uses.
        server = RankingServer.start(0);
        Emulator.start("http://localhost:" + server.getAddress().getPort() + "/");
        toMainMenu();
    }

    /** Types with the multi-tap keys into the text dialog shown, then confirms. */
    private static void type(String keys, String expected) throws Exception {
        // Keys are pressed only once both the dialog and its input buffer exist.
        waitFor("a text dialog", () -> Mid.canvas.dialog != null && GameCanvas.input.buffer != null);
        for (char key : keys.toCharArray()) {
            press(key);
        }
        // The buffer holds the decoded text. In t1, the taps 2, 66, 2 must read ANA, while digits
        // typed for the password stay "111".
        assertEquals(expected, GameCanvas.input.buffer.toString());
        press(SELECT);
    }

    @Test
    public void t1ANewAccountIsCreatedAndTheRankingShown() throws Exception {
        choose(2);
        // Menu index 9 is the online menu, as every online test waits for it.
        waitFor("the online menu", () -> GameCanvas.menuIndex == 9);
        choose(0);
        assertEquals(GameCanvas.strings[2], answer(SELECT));
        assertEquals(GameCanvas.strings[20], answer(SELECT));
        // The nickname comes first, then the password, each confirmed by SELECT inside type.
        type("2662", "ANA");
        type("111", "111");
        // The greeting ends with the nickname the server accepted.
        assertEquals(GameCanvas.strings[13] + " ANA", answer(SELECT));
        // Here listMode 1 marks the ranking list and 0 the online menu, the two values this class
        // waits for.
        waitFor("the ranking", () -> (Integer) field("listMode") == 1);
        assertEquals("ANA", Mid.userCode);
        // The new account has sent no score yet, so the ranking has no entries.
        assertEquals(0, GameCanvas.statsEntries.length);
        press(BACK);
        waitFor("the online menu", () -> (Integer) field("listMode") == 0);
        press(BACK);
        waitFor("the main menu", () -> GameCanvas.menuIndex == 0);
    }

    /** Plays a puzzle to its game over screen, which offers to send the score. */
    private static void playPuzzleToGameOver() throws Exception {
        play(1);
        answer(SELECT);
        waitFor("the player's turn", () -> GameCanvas.gameState == 2);
        // With one move left, the next move ends the puzzle on its game over screen.
        HexBoard.movesLeft = 1;
        // This picks a colour other than the player's own: 2 when the player has 1, otherwise 1.
        GameCanvas.cursor = HexBoard.playerColor == 1 ? 2 : 1;
        // the last move takes at least the cell above the corner, so the score is above 0
        HexBoard.board[0][HexBoard.boardHeight - 2] = GameCanvas.cursor;
        press(SELECT);
        waitFor("game over", () -> GameCanvas.gameState == 6);
    }

    @Test
    public void t2AfterAGameTheScoreIsSentAndRanked() throws Exception {
        playPuzzleToGameOver();
        // SELECT on the game over screen sends the score.
        press(SELECT);
        assertEquals(GameCanvas.strings[0], answer(SELECT));
        waitFor("the ranking", () -> GameCanvas.screenState == 2 && (Integer) field("listMode") == 1);
        // Only ANA has scored so far, so the ranking holds exactly one entry, with ANA's score
        // from this game.
        assertEquals(1, GameCanvas.statsEntries.length);
        assertEquals("ANA", GameCanvas.statsEntries[0].name);
        assertTrue(HexBoard.score > 0);
        assertEquals(HexBoard.score, GameCanvas.statsEntries[0].score);
        press(SELECT);
        waitFor("the main menu", () -> GameCanvas.menuIndex == 0);
    }

    @Test
    public void t3FireSendsTheScoreToTheSameRankingMenu() throws Exception {
        playPuzzleToGameOver();
        // no better than t2's score, so the server adds no message for t4
        HexBoard.score = 1;
        // FIRE is the second way to send the score, and it must end in the same place as SELECT.
        press(FIRE);
        assertEquals(GameCanvas.strings[0], answer(SELECT));
        waitFor("the ranking", () -> GameCanvas.screenState == 2 && (Integer) field("listMode") == 1);
        // After a FIRE send, the shown links must be menu 9's own, the same ranking menu t2
        // reached.
        assertEquals(1, GameCanvas.menuFlags);
        assertSame(GameCanvas.menuLinks[9], Mid.canvas.currentLinks);
        press(SELECT);
        waitFor("the main menu", () -> GameCanvas.menuIndex == 0);
    }

    @Test
    public void t4TheServersMessagesComeBeforeTheRankingAndItsAbsenceIsAConnectionError() throws Exception {
        choose(2);
        waitFor("the online menu", () -> GameCanvas.menuIndex == 9);
        choose(1);
        // t3 sent a lower score and added no message, so the first message is the one t2's leading
        // score produced.
        assertTrue(answer(SELECT).startsWith("ANA leads the ranking\n"));
        waitFor("the ranking", () -> (Integer) field("listMode") == 1);
        press(BACK);
        waitFor("the online menu", () -> (Integer) field("listMode") == 0);
        // A delay of 0 stops the server at once, so the next request from the online menu gets no
        // answer.
        server.stop(0);
        choose(0);
        // The dialog's text must begin with the string at index 7 of the game's strings.
        assertTrue(answer(BACK).startsWith(GameCanvas.strings[7]));
        // The error dialog must close and leave the online menu in place.
        waitFor("the online menu", () -> Mid.canvas.dialog == null && GameCanvas.menuIndex == 9);
    }
}
