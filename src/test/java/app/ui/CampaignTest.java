/*
 * Plays the campaign in one headless emulator, started once, by pressing keys and reading the
 * game's static state. winStage wins a stage in one move by flooding the board. The tests check
 * the score records that finished groups write: "sg" for group totals and "sr" for the local
 * records.
 */
package app.ui;

import static app.ui.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.template.Mid;

/**
 * NAME_ASCENDING runs t1, t2 and t3 in that order, which they need because t2 continues from the
 * group that t1 unlocked and saved.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start("http://localhost:1/");
        toMainMenu();
    }

    /** Floods the board on the player's turn and goes on from the stage's score screen. */
    private static void winStage() throws Exception {
        waitFor("the player's turn", () -> GameCanvas.gameState == 2 && Mid.canvas.dialog == null
                && HexBoard.currentSide == HexBoard.playerMark);
        // fillBoard(-1) paints every free cell in a colour that neither side holds and puts the
        // cursor on it, so the SELECT below takes the whole board in one move.
        fillBoard(-1);
        press(SELECT);
        waitFor("the stage's score", () -> GameCanvas.gameState == 10);
        Thread.sleep(500);
        press('5');
    }

    @Test
    public void t1WonStagesGoOnAndAFinishedGroupSavesItsScoreAndUnlocksTheNext() throws Exception {
        play(0);
        waitFor("the level select", () -> GameCanvas.screenState == 3);
        press(SELECT);
        // stages 0 to 3: territory, capture the flag twice, territory; tutorials on 0 and 1
        int[] tutorials = { 91, 94, -1, -1 };
        for (int stage = 0; stage < 4; stage++) {
            final int level = stage;
            // The level is copied into a final local because the lambda can only capture
            // effectively final variables. A stage counts as begun in game state 2 or 8.
            waitFor("stage " + stage, () -> HexBoard.level == level && (GameCanvas.gameState == 2 || GameCanvas.gameState == 8));
            assertEquals(stage == 1 || stage == 2 ? 2 : 0, GameCanvas.gameMode);
            if (tutorials[stage] != -1) {
                assertEquals(GameCanvas.langStrings[tutorials[stage]], answer(SELECT));
            }
            // Only stages 0 and 1 have a tutorial dialog; the -1 entries skip the check for stages
            // 2 and 3.
            winStage();
        }
        waitFor("the win screen", () -> GameCanvas.gameState == 11);
        // every stage flooded 143 of 144 cells: 1430 points and 10 a level number
        assertEquals(1440 + 1450 + 1460 + 1470, HexBoard.bestScores[0]);
        // The group's total is the first int of the "sg" record store.
        assertEquals(5820, Mid.openRecord("sg").readInt());
        press(SELECT);
        waitFor("the level select", () -> GameCanvas.screenState == 3);
    }

    @Test
    public void t2ContinueOffersTheUnlockedGroupAndALostStageEndsTheGame() throws Exception {
        press(BACK);
        waitFor("the main menu", () -> GameCanvas.screenState == 2 && GameCanvas.menuIndex == 0);
        play(0);
        waitFor("continue or new game", () -> GameCanvas.menuIndex == 4);
        choose(0);
        waitFor("the level select", () -> GameCanvas.screenState == 3);
        press(UP, SELECT);
        // Level 4 is the first stage of the second group, since the first group held stages 0 to
        // 3.
        waitFor("the first stage of group 2", () -> HexBoard.level == 4 && GameCanvas.gameState == 2);
        waitFor("the player's turn", () -> HexBoard.currentSide == HexBoard.playerMark);
        // Handing every free cell to the enemy makes the next move end the stage lost.
        fillBoard(HexBoard.enemyMark);
        press(SELECT);
        waitFor("game over", () -> GameCanvas.gameState == 6);
        assertFalse(HexBoard.won);
        press(SELECT);
        waitFor("the main menu", () -> GameCanvas.screenState == 2 && GameCanvas.menuIndex == 0);
    }

    @Test
    public void t3WinningTheLastGroupSavesTheCampaignTotalInTheLocalRecords() throws Exception {
        try {
            // Deleting "sr" means the final assertion reads only what this run writes. When no
            // store exists, the RecordStoreException is ignored.
            RecordStore.deleteRecordStore("sr");
        } catch (RecordStoreException none) {
        }
        // The saved group totals reach the fifth group, whose stages are 16 to 19, and four UPs
        // from the first group select it.
        saveInts("sg", 5820, 5900, 5980, 6060, 0);
        play(0);
        waitFor("continue or new game", () -> GameCanvas.menuIndex == 4);
        choose(0);
        waitFor("the level select", () -> GameCanvas.screenState == 3);
        press(UP, UP, UP, UP, SELECT);
        for (int stage = 16; stage < 20; stage++) {
            final int level = stage;
            waitFor("stage " + stage, () -> HexBoard.level == level && GameCanvas.gameState == 2);
            winStage();
        }
        waitFor("the win screen", () -> GameCanvas.gameState == 11);
        press(SELECT);
        assertEquals(GameCanvas.strings[0], answer(BACK));
        waitFor("the main menu", () -> GameCanvas.screenState == 2 && GameCanvas.menuIndex == 0);
        int total = 0;
        for (int score : HexBoard.bestScores) {
            total += score;
        }
        assertTrue(HexBoard.bestScores[4] > 0);
        // The first int of "sr" must equal the sum of every group's best score, including the
        // fifth group's, which is checked above to be positive.
        assertEquals(total, Mid.openRecord("sr").readInt());
    }
}
