/*
 * Tests the board's rules directly by calling HexBoard's static methods. The rules covered are
 * flood fill, the three computer levels, flag capture, puzzle move counting and the end of a full
 * board. Each test rebuilds the shared board with board() or one of its variants. Paused state 7
 * is the baseline: a test that sees state 7 afterwards knows the game went on, and state 3 means
 * it ended. @After restores state 7 and mode 0 for the next test.
 */
package app.ui;

import static app.ui.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The board's rules, run on a two-player board built by the game and held by the pause menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start("http://localhost:1/");
        toMainMenu();
        play(2);
        waitFor("the board", () -> GameCanvas.screenState == 6 && GameCanvas.gameState == 2);
        press(BACK);
        waitFor("the pause menu", () -> GameCanvas.gameState == 7);
    }

    @After
    public void backToPause() {
        // t3 and t6 set mode 2, and some rules end the game in state 3. Resetting both keeps the
        // next test's checks meaningful.
        GameCanvas.gameState = 7;
        HexBoard.mode = 0;
    }

    /** Colour 1 everywhere, the player (colour 1) bottom left, the enemy (colour 2) top right. */
    private static int[][] board() {
        // This writes into the game's own array, so every HexBoard method sees the layout. It
        // assumes a 12 x 12 board.
        int[][] board = HexBoard.board;
        for (int x = 0; x < 12; x++) {
            for (int y = 0; y < 12; y++) {
                board[x][y] = 1;
            }
        }
        // The marks replace colours in owned cells, so each side starts with just its corner cell.
        board[0][11] = HexBoard.playerMark;
        board[11][0] = HexBoard.enemyMark;
        HexBoard.playerColor = 1;
        HexBoard.enemyColor = 2;
        // The player moves next, and floods grow from the cells holding playerMark.
        HexBoard.currentSide = HexBoard.playerMark;
        HexBoard.targetColor = HexBoard.playerMark;
        return board;
    }

    @Test
    public void t1FloodReachesTheSixHexagonNeighboursByColumnParity() {
        int[][] board = board();
        board[1][10] = 3; // up right of an even column
        board[2][11] = 3; // down right of the odd column 1
        board[2][9] = 3; // touches neither
        // The flood chains through hexagon neighbours. From even column 0 it reaches (1,10) up
        // right, and from odd column 1 it reaches (2,11) down right. (2,9) is adjacent to neither,
        // so it keeps colour 3.
        HexBoard.playMove(3);
        assertEquals(HexBoard.playerMark, board[1][10]);
        assertEquals(HexBoard.playerMark, board[2][11]);
        assertEquals(3, board[2][9]);
        // After a move, the turn passes to the other side.
        assertEquals(HexBoard.enemyMark, HexBoard.currentSide);
    }

    /** Colour 4 would give the player 15 cells and the enemy one; colour 5 gives the enemy three. */
    private static int[][] choiceBoard() {
        int[][] board = board();
        for (int x = 0; x < 3; x++) {
            for (int y = 6; y < 11; y++) {
                board[x][y] = 4;
            }
        }
        // This single cell is the only colour 4 cell touching the enemy's corner.
        board[10][0] = 4;
        board[11][1] = 5;
        board[11][2] = 5;
        board[11][3] = 5;
        // The enemy moves next, and its flood grows from enemyMark.
        HexBoard.targetColor = HexBoard.enemyMark;
        HexBoard.currentSide = HexBoard.enemyMark;
        // The counts must be current before the choice methods read them.
        HexBoard.updateCounts();
        return board;
    }

    @Test
    public void t2EachComputerLevelPicksItsColour() {
        int[][] board = choiceBoard();
        // Gain alone prefers colour 5, which takes three cells: the corner plus 3 gives 4.
        HexBoard.chooseEnemyMoveByGain();
        assertEquals(5, HexBoard.enemyColor);
        assertEquals(4, HexBoard.enemyCount);

        board = choiceBoard();
        // The lookahead level picks colour 4 instead, the colour worth 15 cells to the player. It
        // gains only (10,0), for a count of 2.
        HexBoard.chooseEnemyMoveLookahead();
        assertEquals(4, HexBoard.enemyColor);
        assertEquals(HexBoard.enemyMark, board[10][0]);
        assertEquals(2, HexBoard.enemyCount);

        choiceBoard();
        // The search level is run with fillColor set to the enemy's mark.
        HexBoard.fillColor = HexBoard.enemyMark;
        HexBoard.chooseEnemyMoveSearch();
        assertTrue(HexBoard.enemyCount > 1);
        // After the search, the turn is the player's, and the player still has only its corner.
        assertEquals(HexBoard.playerMark, HexBoard.currentSide);
        assertEquals(1, HexBoard.playerCount);
    }

    @Test
    public void t3TheFlagIsCapturedOnlyWhenTheFloodReachesIt() {
        // Mode 2 turns on the flag rule. The flag is the cell value 8.
        HexBoard.mode = 2;
        int[][] board = board();
        board[6][0] = 8;
        // The flood takes only (0,10), far from the flag at (6,0). The flag stays and the game
        // stays paused.
        board[0][10] = 3;
        HexBoard.playMove(3);
        assertEquals(8, board[6][0]);
        assertEquals(7, GameCanvas.gameState);

        board = board();
        // Colour 3 covers rows 0 to 10 except the enemy corner. Row 11 keeps board()'s colour 1
        // and the player's corner, so playing 3 floods up to the flag.
        for (int x = 0; x < 12; x++) {
            for (int y = 0; y < 11; y++) {
                board[x][y] = x == 11 && y == 0 ? HexBoard.enemyMark : 3;
            }
        }
        board[6][0] = 8;
        HexBoard.playMove(3);
        assertEquals(3, GameCanvas.gameState);
        assertTrue(HexBoard.won);

        // the computer's trial of colour 3 reaches the flag, but it plays 4, which does not
        flagBoard();
        HexBoard.chooseEnemyMoveByGain();
        // (0,2) lies only on the colour 4 path, so its mark shows that 4 was played.
        assertEquals(HexBoard.enemyMark, board[0][2]);
        assertEquals(8, board[6][0]);
        assertEquals(7, GameCanvas.gameState);
        flagBoard();
        HexBoard.chooseEnemyMoveLookahead();
        assertEquals(HexBoard.enemyMark, board[0][2]);
        assertEquals(7, GameCanvas.gameState);
        // This puts enemyY back from flagBoard's 11 to 0, the corner row that board() uses.
        HexBoard.enemyY = 0;
    }

    /** The enemy bottom right: colour 3 leads to the flag; colour 4 goes up, along row 2 and down the left edge to the player. */
    private static void flagBoard() {
        int[][] board = board();
        for (int y = 0; y < 11; y++) {
            // Column 11 and row 0 from x 7 to 10 in colour 3 lead from the enemy corner to the
            // flag at (6,0).
            board[11][y] = 3;
        }
        for (int x = 7; x < 11; x++) {
            board[x][0] = 3;
        }
        // Colour 4 fills column 10 from row 2 down, and row 2 from x 0 to 9.
        for (int i = 2; i < 12; i++) {
            board[10][i] = 4;
            board[i - 2][2] = 4;
        }
        for (int y = 3; y < 11; y++) {
            board[0][y] = 4;
        }
        board[6][0] = 8;
        // The enemy corner moves to (11,11), and enemyY follows it.
        board[11][11] = HexBoard.enemyMark;
        HexBoard.enemyY = 11;
        HexBoard.currentSide = HexBoard.enemyMark;
        HexBoard.targetColor = HexBoard.enemyMark;
        GameCanvas.gameState = 7;
    }

    @Test
    public void t4PuzzleMovesAreSpentOnNewColoursAndAFullBoardWinsOnTheLast() {
        int[][] board = board();
        // With the enemy corner turned to colour 1, every cell can become the player's.
        board[11][0] = 1;
        HexBoard.movesLeft = 2;
        // Colour 1 is already the player's colour, so playing it costs no move.
        HexBoard.playPuzzleMove(1);
        assertEquals(2, HexBoard.movesLeft);
        board[0][10] = 3;
        // A new colour costs one move. Cells are still left, so the game goes on in state 7.
        HexBoard.playPuzzleMove(3);
        assertEquals(1, HexBoard.movesLeft);
        assertEquals(7, GameCanvas.gameState);

        // The last move leaves the board full, which ends the game as a win with 0 moves left.
        HexBoard.playPuzzleMove(1);
        assertEquals(0, HexBoard.movesLeft);
        assertEquals(3, GameCanvas.gameState);
        assertTrue(HexBoard.won);
    }

    @Test
    public void t5ATieOnTheFullBoardIsLost() {
        int[][] board = board();
        for (int x = 0; x < 12; x++) {
            for (int y = 0; y < 12; y++) {
                // Columns 0 to 5 go to the player and 6 to 11 to the enemy, 72 cells each.
                board[x][y] = x < 6 ? HexBoard.playerMark : HexBoard.enemyMark;
            }
        }
        // updateCounts alone detects the full board and ends the game. The 72 to 72 tie counts as
        // a loss.
        HexBoard.updateCounts();
        assertEquals(3, GameCanvas.gameState);
        assertFalse(HexBoard.won);
    }

    /**
     * JUnit fails the test if it runs longer than 20 seconds.
     */
    @Test(timeout = 20000)
    public void t6APuzzleAfterCaptureTheFlagStillCountsItsMoves() {
        HexBoard.mode = 2;
        // Progress is reset and the next level built while mode 2 is still set.
        HexBoard.resetProgress();
        HexBoard.nextLevel();
        assertTrue(HexBoard.movesLeft > 3);
    }
}
