/*
 * Runs a hexagon colour-flood game: each side owns a region grown from its start cell, and picking
 * a colour recolours that region and absorbs touching cells of that colour. All state is static
 * and shared. The setup methods (startMode, setupStage, nextStage, nextLevel) build the board and
 * load images. The move methods and the three computer strategies change the board only through
 * the two-pass floodFill. drawBoard renders the board into an off-screen buffer, which paint
 * copies under the HUD and overlays. Mode 0 ends once the two sides own every cell, mode 1 floods
 * the whole board within a move budget, and mode 2 ends when a side takes the flag cell. A setup
 * must run before any move or paint, and the constructor before initTransition, because it loads
 * the curtain image.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.template.Mid;

/**
 * Everything is static except paint, remainingTimeText and getElapsedMillis, which share the
 * instance field elapsedSeconds, so the timer text needs an instance.
 */
public final class HexBoard {

    /** Board cells: a colour index, or the player/enemy marks, or 8 for the flag cell. */
    static int[][] board;

    /**
     * Shared arguments of floodFill: it writes fillColor into each visited cell and spreads only
     * into neighbours holding targetColor. Every move sets both before each pass, and the values a
     * move leaves behind decide what the next move's first pass matches.
     */
    public static int fillColor;
    public static int targetColor;
    /**
     * Current colour of each side's region. A move to either is refused, and drawBoard picks the
     * player and virus images by them. countSolveMoves borrows enemyColor as scratch, so the
     * setups reset both to 0 after it.
     */
    public static int playerColor;
    public static int enemyColor;
    /**
     * Start cells of the two sides; every fill for a side starts here, because that cell carries
     * the side's mark for the whole game.
     */
    public static int playerY;
    public static int playerX;
    public static int enemyY;
    public static int enemyX;

    /**
     * False only while a move is being applied, true again once it has been drawn.
     */
    public static boolean ready = true;
    public static int lives;
    public static int boardWidth;
    public static int boardHeight;
    /**
     * Points per gained cell in playMove, indexed by the player's new colour. A gain of 4 cells on
     * colour 2 adds 4 × 10 = 40.
     */
    private static final int[] colorScore = new int[]{0, 5, 10, 3, 6, 2, 7};

    /**
     * Indexed directly by colour, with slot 0 as padding. buildBoard sizes these arrays to 7.
     * buildPuzzleBoard sizes them to colorCount + 1 and leaves the virus set as it was.
     */
    private static Image[] playerHexImages;
    private static Image[] virusHexImages;
    private static Image[] hexImages;
    private static Image[] selectorImages;
    private static Image selectorColorImage;
    private static Image pauseIcon;

    /**
     * Loaded only while null and kept across boards; releaseResources clears only interfaceAnim
     * and avatarAnim, so only those two are loaded again.
     */
    public static AnimationPlayer interfaceAnim;
    public static AnimationPlayer hexAnim;
    public static AnimationPlayer avatarAnim;
    public static AnimationPlayer turnAnim;
    public static AnimationPlayer flagAnim;
    public static AnimationPlayer startAnim;

    private static Image scoreIcon;
    private static Image avatarPlayer;
    private static Image avatarVirus;
    private static Image heartIcon;
    private static Image curtainImage;

    /**
     * Off-screen 176 by 208 image that drawBoard fills and paint copies to the screen. Every setup
     * creates a new one, and graphics must be taken from it before drawBoard runs.
     */
    public static Image buffer;
    public static Graphics graphics;

    /**
     * Marks stored in owned cells. They lie outside the colour range 1 to 6 and differ from the
     * flag value 8, so an owned cell never matches a colour target in floodFill.
     */
    public static int playerMark = 0;
    public static int enemyMark = 9;
    /**
     * Side to move against the computer. floodFill tracks candidate positions only while this is
     * enemyMark, which playMove sets before the enemy strategy runs.
     */
    public static int currentSide;
    /**
     * Cell counts per side, refreshed by updateCounts. boardFull also overwrites enemyCount, and
     * chooseEnemyMoveSearch compares its result against that count.
     */
    public static int playerCount = 0;
    public static int enemyCount = 0;
    /**
     * Move budget. nextLevel adds to it rather than setting it, so moves left over carry into the
     * next level until resetProgress clears them.
     */
    public static int movesLeft = 0;
    /**
     * Result read by the overlays and drawResultText; whichever check ends the game last decides
     * it.
     */
    public static boolean won;
    /**
     * In a campaign this is the row of stageTable. In the puzzle run it counts boards built, one
     * ahead of the row of levelTable just used.
     */
    public static int level;
    public static int score;
    /**
     * 0 selects small hexagons, 1 big ones; nextLevel builds 12 by 12 for 0 and 9 by 9 for 1, and
     * buildPuzzleBoard loads images to match.
     */
    private static int hexSize = 0;
    /**
     * These must stay declared above levelTable: static initialisers run in textual order, so the
     * table would otherwise read them as 0.
     */
    public static int fourColors = 4;
    public static int fiveColors = 5;
    public static int sixColors = 6;
    /**
     * Colours on a puzzle board; buildPuzzleBoard draws cells from 1 to it and sizes the image
     * arrays to it plus one.
     */
    public static int colorCount;

    /** Per puzzle level: colour count, hexagon size, extra moves. */
    private static final int[][] levelTable = new int[][]{{fourColors, 1, 3},
            {fiveColors, 1, 1},
            {sixColors, 1, 1},
            {fourColors, 0, 0},
            {fiveColors, 0, 0},
            {sixColors, 0, 0},
            {sixColors, 0, 0},
            {sixColors, 0, 0},
            {sixColors, 0, 0},
            {sixColors, 0, -1},
            {sixColors, 0, -1}
    };
    public static int mode;
    /**
     * 0 to 2, from stageTable. It sets the enemy's start row in flag mode and the time and move
     * margin on timed boards.
     */
    private static int difficulty;
    private static int totalScore;
    /**
     * levelScore is computed by drawResultText; totalScore sums levels through addLevelScore until
     * the next setupStage clears it.
     */
    private static int levelScore;
    /**
     * One best total per stage, indexed by level / 4.
     */
    public static int[] bestScores = new int[]{0, 0, 0, 0, 0};

    /** Per stage: game mode, difficulty. */
    private static final int[][] stageTable = new int[][]{{0, 0}, {2, 0}, {2, 0}, {0, 0}, {2, 0}, {1, 0}, {0, 1}, {1, 1}, {0, 1}, {1, 1}, {2, 1}, {1, 1}, {2, 1}, {0, 1}, {1, 2}, {0, 2}, {2, 2}, {1, 2}, {2, 2}, {0, 2}};
    /**
     * Seconds for a timed board; drawResultText overwrites it with the seconds still left.
     */
    private static int timeLimit;

    private static String timeText;
    /**
     * Step of drawTurnBanner: 0 slides the banner in, 1 holds it, and 3 hands play back to
     * gameState 2.
     */
    public static int bannerState = 0;
    public static boolean levelEnded = false;
    public static boolean hasMoved = false;
    /**
     * Board cell picked by pointer input: pickX is set by the caller, pickY by pickHex.
     */
    public static int pickX = 0;
    public static int pickY = 0;
    /**
     * Side to move in the two-player mode, holding playerMark or enemyMark.
     */
    public static int turn = playerMark;
    /**
     * In mode 2, candidatePositions[c] is the cell that the enemy's trial with colour c reached,
     * and candidate selects the entry floodFill updates.
     */
    public static int candidate = 0;
    public static int[][] candidatePositions;

    /**
     * Frames of interfaceAnim, refreshed by each drawBoard and read by drawBoardFrame, paint and
     * pickHex.
     */
    private static Image[] interfaceImages;

    /**
     * -1 means idle: paint then draws the arrow at time 0 and resets its timer. Any other value is
     * the result of the last animated draw.
     */
    public static int rightArrowFrame = -1;
    public static int rightArrowTime = -1;
    public static int leftArrowFrame = -1;
    public static int leftArrowTime = -1;
    /**
     * hexAnimState -1 draws the cursor colour at rest. Values 0 to 2 preview the neighbouring
     * colour, and higher values animate the cursor colour.
     */
    public static int hexAnimTime = -1;
    public static int hexAnimState = -1;
    public static int captureAnimTime = -1;
    public static int animRow = 0;
    public static int animCol = 0;
    /**
     * Horizontal slide offsets of the two avatars while the turn banner enters.
     */
    public static int bannerPlayerX = 0;
    public static int bannerEnemyX = 0;
    public static Image[] avatarFrames;
    public static int bannerHeight = 0;
    public static int avatarFrame = 0;
    /**
     * Whole seconds elapsed on a timed board, kept by remainingTimeText for getElapsedMillis.
     */
    private int elapsedSeconds = 0;
    /**
     * Grid of curtain cells, true where covered; transitionCount holds how many are covered.
     */
    public static boolean[][] transitionCells;
    public static boolean transitionDone = false;
    public static int transitionCount = 0;
    public static int transitionSteps = 0;
    /**
     * Toggled at every transition step; a cell is added or removed only on steps where it is true.
     */
    public static boolean transitionTick = true;

    /**
     * Loads the curtain image that initTransition and drawTransition size and draw with, so an
     * instance must exist before either runs.
     */
    public HexBoard() {
        ResourceLoader.getInstance();
        curtainImage = ResourceLoader.loadImage("cortinilla.png");
        ResourceLoader.getInstance();
    }

    /**
     * Builds a fresh board for gameMode. Mode 1 gets a six-colour 12 by 12 flood puzzle whose
     * budget is the greedy solve count plus a margin; other modes get a 12 by 12 two-sided board.
     * It then marks the flag in mode 2, renders into a new buffer and gives the first move to the
     * player.
     */
    public static void startMode(int gameMode) {
        // Set before building, because buildBoard reads mode for the enemy's start cell and the
        // flag.
        mode = gameMode;
        hexSize = 0;
        levelEnded = false;
        hasMoved = false;
        if (gameMode == 1) {
            colorCount = sixColors;
            buildPuzzleBoard(12, 12);
            int a;
            int b;

            // Difficulty 0 allows 80 seconds and 5 moves over the greedy count; the harder levels
            // allow 60 or 50 seconds and 2. A greedy count of 18 at difficulty 1 gives a budget of
            // 20.
            if (difficulty == 0) {
                timeLimit = 80;
                a = countSolveMoves();
                b = 5;
            } else {
                timeLimit = difficulty == 1 ? 60 : 50;
                a = countSolveMoves();
                b = 2;
            }

            movesLeft = a + b;
            timeText = Integer.toString(timeLimit);
        } else {
            buildBoard(12, 12);
        }
        // Cleared after countSolveMoves, which leaves the last greedy colour in enemyColor.
        playerColor = 0;
        enemyColor = 0;
        if (mode == 2) {
            // Flag cell: middle column, top row, which is (6, 0) on a 12-wide board.
            board[board.length / 2][0] = 8;
        }
        buffer = Image.createImage(176, 208);
        graphics = buffer.getGraphics();
        drawBoard();
        currentSide = playerMark;
    }

    /** Setup Level */
    public static void setupStage(byte stage) {
        // Each stage spans four rows of stageTable, so stage 2 starts at level 8, which is mode 0,
        // difficulty 1.
        level = stage * 4;

        mode = stageTable[level][0];
        difficulty = stageTable[level][1];
        levelEnded = false;
        hasMoved = false;
        hexSize = 0;
        // Only a new stage clears the running total; nextStage keeps it, so the total covers every
        // level played in the stage.
        totalScore = 0;

        setupBoard();

        buffer = Image.createImage(176, 208);
        graphics = buffer.getGraphics();

        drawBoard();
        currentSide = playerMark;
    }

    /**
     * Advances one row in stageTable, keeps totalScore and rebuilds the board for that row's mode
     * and difficulty. The table has 20 rows, so level may be at most 18 on entry.
     */
    public static void nextStage() {
        level++;
        mode = stageTable[level][0];
        difficulty = stageTable[level][1];
        hexSize = 0;
        levelEnded = false;
        hasMoved = false;
        setupBoard();

        buffer = Image.createImage(176, 208);
        graphics = buffer.getGraphics();

        drawBoard();
        currentSide = playerMark;
    }

    /**
     * Builds the next flood puzzle from row level of levelTable, then advances level. Colour count
     * and hexagon size are set before buildPuzzleBoard, which reads them for the random colours,
     * the image arrays and the images' size.
     */
    public static void nextLevel() {
        levelEnded = false;
        hasMoved = false;
        // Levels past the table reuse its last row: six colours, small hexagons and one move less.
        if (level < levelTable.length) {
            colorCount = levelTable[level][0];
            hexSize = levelTable[level][1];
            movesLeft += levelTable[level][2];
        } else {
            colorCount = levelTable[levelTable.length - 1][0];
            hexSize = levelTable[levelTable.length - 1][1];
            movesLeft += levelTable[levelTable.length - 1][2];
        }

        int width;
        int height;

        if (hexSize == 0) {
            width  = 12;
            height = 12;
        } else {
            width  = 9;
            height = 9;
        }

        buildPuzzleBoard(width, height);
        // The budget accumulates: moves left over, plus the row's extra, plus the greedy solve
        // count of the new board.
        movesLeft += countSolveMoves();

        // Beyond the table the budget shrinks by 2 per full pass over it. At level 22 the last
        // row's -1 plus 2 × (22 / 11) = 4 gives 5 fewer moves.
        if (level >= levelTable.length) {
            movesLeft -= 2 * (level / levelTable.length);
        }

        playerColor = 0;
        enemyColor = 0;
        buffer  = Image.createImage(176, 208);
        graphics = buffer.getGraphics();
        drawBoard();
        // Incremented after the board is built, so the level banner in paint shows 1 for the first
        // board.
        level++;
    }

    public static void resetProgress() {
        // the puzzle floods the whole board, as mode 1 does; a capture mode left from the campaign
        // would send countSolveMoves after the flag for ever
        mode = 1;
        // Starts the puzzle run at level 0 with no score and no moves carried over.
        level = 0;
        score = 0;
        movesLeft = 0;
    }

    /**
     * Clears the score and counts between games. playerColor goes back to 0, so drawBoard shows
     * slot 0 for owned cells until the first move.
     */
    public static void resetScore() {
        score = 0;
        playerColor = 0;
        playerCount = 0;
        enemyCount = 0;
    }

    /**
     * Same build as startMode for the mode and difficulty taken from stageTable, except that
     * difficulty 2 gets a margin of 1 move over the greedy count instead of 2.
     */
    private static void setupBoard() {
        if (mode == 1) {
            colorCount = sixColors;
            buildPuzzleBoard(12, 12);
            int a;
            int b;

            if (difficulty == 0) {
                timeLimit = 80;
                a = countSolveMoves();
                b = 5;
            } else if (difficulty == 1) {
                timeLimit = 60;
                a = countSolveMoves();
                b = 2;
            } else {
                timeLimit = 50;
                a = countSolveMoves();
                b = 1;
            }
            movesLeft = a + b;

            timeText = Integer.toString(timeLimit);

        } else {
            buildBoard(12, 12);
        }

        playerColor = 0;
        enemyColor = 0;
        if (mode == 2) {
            board[board.length / 2][0] = 8;
        }
    }

    public static int getMode() {
        return mode;
    }

    public static int getDifficulty() {
        return difficulty;
    }

    public static int getLevel() {
        return level;
    }

    /**
     * Fills a width by height board with RandomUtil.range(1, 6) colours, puts the player
     * bottom-left and the enemy on the right edge, then loads the seven-slot image sets and the
     * animations, stepping the loading screen between stages.
     */
    private static void buildBoard(int width, int height) {
        boardWidth = width;
        boardHeight = height;
        board = new int[boardWidth][boardHeight];
        // The loading flag stays set while images load and is cleared after the last step.
        GameCanvas.loading = true;
        GameCanvas.progressMax = 5;
        GameCanvas.progress = 0;
        Mid.canvas.stepLoading();

        for (int x = 0; x < board.length; x++)
            for (int y = 0; y < board[0].length; y++)
                board[x][y] = RandomUtil.range(1, 6);

        Mid.canvas.stepLoading();
        // The player starts in column 0, bottom row; that cell holds playerMark from the start.
        playerX = 0;
        playerY = boardHeight - 1;
        board[playerX][playerY] = playerMark;

        // In flag mode the enemy starts in the right column at the bottom, one or two rows higher
        // at difficulty 1 or 2 (rows 11, 10 or 9 of 12). Otherwise it starts at the top right.
        if (mode == 2) {
            enemyX = boardWidth - 1;
            enemyY = difficulty == 0 ? boardHeight - 1 : difficulty == 1 ? boardHeight - 2 : boardHeight - 3;
        } else {
            enemyX = boardWidth - 1;
            enemyY = 0;
        }

        Mid.canvas.stepLoading();
        board[enemyX][enemyY] = enemyMark;

        // The sets are loaded once and kept. The next branch loads them again when
        // releaseResources has emptied the slots or a puzzle left shorter arrays.
        if (hexImages == null) {
            hexImages      = new Image[7];
            selectorImages = new Image[7];
            playerHexImages = new Image[7];
            virusHexImages = new Image[7];

            for (int i = 0; i < hexImages.length; i++) {

                ResourceLoader.getInstance();
                hexImages[i] = ResourceLoader.loadImage(new StringBuffer().append("HexagonoSmall").append(i).append(".png").toString());
                ResourceLoader.getInstance();

                new StringBuffer().append("HexagonoSmall").append(i).append(".png").toString();

                ResourceLoader.getInstance();
                selectorImages[i] = ResourceLoader.loadImage(new StringBuffer().append("Selector").append(i).append(".png").toString());
                ResourceLoader.getInstance();

                new StringBuffer().append("Selector").append(i).append(".png").toString();

                ResourceLoader.getInstance();
                playerHexImages[i] = ResourceLoader.loadImage(new StringBuffer().append("HexagonoSmallPlayer").append(i).append(".png").toString());
                ResourceLoader.getInstance();

                new StringBuffer().append("HexagonoSmallPlayer").append(i).append(".png").toString();

                ResourceLoader.getInstance();
                virusHexImages[i] = ResourceLoader.loadImage(new StringBuffer().append("HexagonoSmallVirus").append(i).append(".png").toString());
                ResourceLoader.getInstance();

                new StringBuffer().append("HexagonoSmallVirus").append(i).append(".png").toString();
            }
        } else if (hexImages[0] == null || hexImages.length < 7) {
            // the puzzle builds its arrays without the virus images
            if (hexImages.length < 7 || virusHexImages == null) {
                hexImages      = new Image[7];
                selectorImages = new Image[7];
                playerHexImages = new Image[7];
                virusHexImages = new Image[7];
            }

            for (int i = 0; i < hexImages.length; i++) {

                ResourceLoader.getInstance();
                hexImages[i] = ResourceLoader.loadImage(new StringBuffer().append("HexagonoSmall").append(i).append(".png").toString());
                ResourceLoader.getInstance();

                new StringBuffer().append("HexagonoSmall").append(i).append(".png").toString();

                ResourceLoader.getInstance();
                selectorImages[i] = ResourceLoader.loadImage(new StringBuffer().append("Selector").append(i).append(".png").toString());
                ResourceLoader.getInstance();

                new StringBuffer().append("Selector").append(i).append(".png").toString();

                ResourceLoader.getInstance();
                playerHexImages[i] = ResourceLoader.loadImage(new StringBuffer().append("HexagonoSmallPlayer").append(i).append(".png").toString());
                ResourceLoader.getInstance();

                new StringBuffer().append("HexagonoSmallPlayer").append(i).append(".png").toString();

                ResourceLoader.getInstance();
                virusHexImages[i] = ResourceLoader.loadImage(new StringBuffer().append("HexagonoSmallVirus").append(i).append(".png").toString());
                ResourceLoader.getInstance();

                new StringBuffer().append("HexagonoSmallVirus").append(i).append(".png").toString();
            }
        }

        // The random fill may have covered the flag cell, so it is written again before the board
        // is drawn.
        Mid.canvas.stepLoading();
        if (mode == 2) {
            board[board.length / 2][0] = 8;
        }

        Mid.canvas.stepLoading();
        ResourceLoader.getInstance();
        selectorColorImage = ResourceLoader.loadImage("SelectorColor.png");
        ResourceLoader.getInstance();

        ResourceLoader.getInstance();
        pauseIcon = ResourceLoader.loadImage("iconoPausaMenu.png");
        ResourceLoader.getInstance();

        // Each animation loads only while its field is null; releaseResources clears interfaceAnim
        // and avatarAnim, so those two come back here.
        if (interfaceAnim == null) {
            interfaceAnim = new AnimationPlayer(ResourceLoader.getInstance().loadBytes("interface.ajo"), 0);
            ResourceLoader.getInstance();
        }

        if (hexAnim == null) {
            hexAnim = new AnimationPlayer(ResourceLoader.getInstance().loadBytes("animHexagono.ajo"), 0);
            ResourceLoader.getInstance();
        }

        if (flagAnim == null) {
            flagAnim = new AnimationPlayer(ResourceLoader.getInstance().loadBytes("animacionCorazonCaptureTheFlag.ajo"), 0);
            ResourceLoader.getInstance();
        }

        if (avatarAnim == null) {
            avatarAnim = new AnimationPlayer(ResourceLoader.getInstance().loadBytes("avatarAnimation.ajo"), 0);
            ResourceLoader.getInstance();
        }

        Mid.canvas.stepLoading();
        if (turnAnim == null) {
            turnAnim = new AnimationPlayer(ResourceLoader.getInstance().loadBytes("animacionComienzoPartidaBig.ajo"), 0);
            ResourceLoader.getInstance();
        }

        Mid.canvas.stepLoading();
        if (startAnim == null) {
            startAnim = new AnimationPlayer(ResourceLoader.getInstance().loadBytes("animacionComienzoPartidaBig.ajo"), 0);
            ResourceLoader.getInstance();
        }

        Mid.canvas.stepLoading();
        ResourceLoader.getInstance();
        scoreIcon = ResourceLoader.loadImage("iconoScore.png");
        ResourceLoader.getInstance();

        ResourceLoader.getInstance();
        avatarPlayer = ResourceLoader.loadImage("perfilPlayer.png");
        ResourceLoader.getInstance();

        ResourceLoader.getInstance();
        avatarVirus = ResourceLoader.loadImage("perfilVirus.png");
        ResourceLoader.getInstance();

        // A new board starts with no result.
        won = false;
        Mid.canvas.stepLoading();
        GameCanvas.loading = false;
    }

    /**
     * Fills a width by height board with colours 1 to colorCount and places only the player, with
     * no enemy. It sizes the image sets to colorCount + 1, reusing earlier images where it can,
     * and loads the HUD images missing so far.
     */
    private static void buildPuzzleBoard(int width, int height) {
        boardWidth  = width;
        boardHeight = height;

        board = new int[boardWidth][boardHeight];
        GameCanvas.loading = true;

        GameCanvas.progressMax = 4;
        GameCanvas.progress = 0;
        Mid.canvas.stepLoading();

        for (int x = 0; x < board.length; x++)
            for (int y = 0; y < board[0].length; y++)
                board[x][y] = RandomUtil.range(1, colorCount);

        // Same start cell as buildBoard: column 0, bottom row.
        playerX = 0;
        playerY = boardHeight - 1;
        board[playerX][playerY] = playerMark;

        Image[] oldHexImages = null;
        Image[] oldPlayerHexImages = null;
        Image[] oldSelectorImages = null;

        // Earlier sets are kept for reuse unless their length equals colorCount - 1.
        if (hexImages != null && hexImages.length != colorCount - 1) {
            oldHexImages = hexImages;
            oldPlayerHexImages = playerHexImages;
            oldSelectorImages = selectorImages;
        }

        // One slot per colour plus slot 0, so four colours give arrays of 5 images.
        hexImages       = new Image[colorCount + 1];
        selectorImages  = new Image[colorCount + 1];
        playerHexImages = new Image[colorCount + 1];

        Mid.canvas.stepLoading();

        // Without earlier sets every image is loaded, small or big according to hexSize.
        if (oldHexImages == null) {
            for (int i = 0; i < hexImages.length; i++) {

                if (hexSize == 0) {
                    ResourceLoader.getInstance();
                    hexImages[i] = ResourceLoader.loadImage(new StringBuffer().append("HexagonoSmall").append(i).append(".png").toString());
                    ResourceLoader.getInstance();

                    new StringBuffer().append("HexagonoSmall").append(i).append(".png").toString();

                    ResourceLoader.getInstance();
                    playerHexImages[i] = ResourceLoader.loadImage(new StringBuffer().append("HexagonoSmallPlayer").append(i).append(".png").toString());
                    ResourceLoader.getInstance();

                    new StringBuffer().append("HexagonoSmallPlayer").append(i).append(".png").toString();
                } else {
                    ResourceLoader.getInstance();
                    hexImages[i] = ResourceLoader.loadImage(new StringBuffer().append("HexagonoBig").append(i).append(".png").toString());
                    ResourceLoader.getInstance();

                    new StringBuffer().append("HexagonoBig").append(i).append(".png").toString();

                    ResourceLoader.getInstance();
                    playerHexImages[i] = ResourceLoader.loadImage(new StringBuffer().append("HexagonoBigPlayer").append(i).append(".png").toString());
                    ResourceLoader.getInstance();

                    new StringBuffer().append("HexagonoBigPlayer").append(i).append(".png").toString();
                }

                ResourceLoader.getInstance();
                selectorImages[i] = ResourceLoader.loadImage(new StringBuffer().append("Selector").append(i).append(".png").toString());
                ResourceLoader.getInstance();

                new StringBuffer().append("Selector").append(i).append(".png").toString();
            }
        } else if (oldHexImages[0] == null) {
            for (int i = 0; i < hexImages.length; i++) {
                if (hexSize == 0) {
                    ResourceLoader.getInstance();
                    hexImages[i] = ResourceLoader.loadImage(new StringBuffer().append("HexagonoSmall").append(i).append(".png").toString());
                    ResourceLoader.getInstance();

                    new StringBuffer().append("HexagonoSmall").append(i).append(".png").toString();

                    ResourceLoader.getInstance();
                    playerHexImages[i] = ResourceLoader.loadImage(new StringBuffer().append("HexagonoSmallPlayer").append(i).append(".png").toString());
                    ResourceLoader.getInstance();

                    new StringBuffer().append("HexagonoSmallPlayer").append(i).append(".png").toString();
                } else {
                    ResourceLoader.getInstance();
                    hexImages[i]  = ResourceLoader.loadImage(new StringBuffer().append("HexagonoBig").append(i).append(".png").toString());
                    ResourceLoader.getInstance();

                    new StringBuffer().append("HexagonoBig").append(i).append(".png").toString();

                    ResourceLoader.getInstance();
                    playerHexImages[i] = ResourceLoader.loadImage(new StringBuffer().append("HexagonoBigPlayer").append(i).append(".png").toString());
                    ResourceLoader.getInstance();

                    new StringBuffer().append("HexagonoBigPlayer").append(i).append(".png").toString();
                }

                ResourceLoader.getInstance();
                selectorImages[i] = ResourceLoader.loadImage(new StringBuffer().append("Selector").append(i).append(".png").toString());
                ResourceLoader.getInstance();

                new StringBuffer().append("Selector").append(i).append(".png").toString();
            }
        } else if (hexImages.length < oldHexImages.length) {
            for (int i = 0; i < hexImages.length; i++) {

                if (hexSize == 0) {
                    ResourceLoader.getInstance();
                    hexImages[i] = ResourceLoader.loadImage(new StringBuffer().append("HexagonoSmall").append(i).append(".png").toString());
                    ResourceLoader.getInstance();

                    new StringBuffer().append("HexagonoSmall").append(i).append(".png").toString();

                    ResourceLoader.getInstance();
                    playerHexImages[i] = ResourceLoader.loadImage(new StringBuffer().append("HexagonoSmallPlayer").append(i).append(".png").toString());
                    ResourceLoader.getInstance();

                    new StringBuffer().append("HexagonoSmallPlayer").append(i).append(".png").toString();
                } else {
                    ResourceLoader.getInstance();
                    hexImages[i] = ResourceLoader.loadImage(new StringBuffer().append("HexagonoBig").append(i).append(".png").toString());
                    ResourceLoader.getInstance();

                    new StringBuffer().append("HexagonoBig").append(i).append(".png").toString();

                    ResourceLoader.getInstance();
                    playerHexImages[i] = ResourceLoader.loadImage(new StringBuffer().append("HexagonoBigPlayer").append(i).append(".png").toString());
                    ResourceLoader.getInstance();

                    new StringBuffer().append("HexagonoBigPlayer").append(i).append(".png").toString();
                }

                ResourceLoader.getInstance();
                selectorImages[i] = ResourceLoader.loadImage(new StringBuffer().append("Selector").append(i).append(".png").toString());
                ResourceLoader.getInstance();

                new StringBuffer().append("Selector").append(i).append(".png").toString();
            }
        } else {
            // Otherwise the earlier images are copied and only the new colours are loaded; going
            // from 5 to 6 colours loads slot 6 only.
            for (int i = 0; i < oldHexImages.length; i++) {
                hexImages[i]       = oldHexImages[i];
                playerHexImages[i] = oldPlayerHexImages[i];
                selectorImages[i]  = oldSelectorImages[i];
            }

            if (hexImages.length > oldHexImages.length) {
                for (int i = oldHexImages.length; i < hexImages.length; i++) {
                    if (hexSize == 0) {
                        ResourceLoader.getInstance();
                        hexImages[i] = ResourceLoader.loadImage(new StringBuffer().append("HexagonoSmall").append(i).append(".png").toString());
                        ResourceLoader.getInstance();

                        new StringBuffer().append("HexagonoSmall").append(i).append(".png").toString();

                        ResourceLoader.getInstance();
                        playerHexImages[i] = ResourceLoader.loadImage(new StringBuffer().append("HexagonoSmallPlayer").append(i).append(".png").toString());
                        ResourceLoader.getInstance();

                        new StringBuffer().append("HexagonoSmallPlayer").append(i).append(".png").toString();
                    } else {
                        ResourceLoader.getInstance();
                        hexImages[i] = ResourceLoader.loadImage(new StringBuffer().append("HexagonoBig").append(i).append(".png").toString());
                        ResourceLoader.getInstance();

                        new StringBuffer().append("HexagonoBig").append(i).append(".png").toString();

                        ResourceLoader.getInstance();
                        playerHexImages[i]  = ResourceLoader.loadImage(new StringBuffer().append("HexagonoBigPlayer").append(i).append(".png").toString());
                        ResourceLoader.getInstance();

                        new StringBuffer().append("HexagonoBigPlayer").append(i).append(".png").toString();
                    }

                    ResourceLoader.getInstance();
                    selectorImages[i] = ResourceLoader.loadImage(new StringBuffer().append("Selector").append(i).append(".png").toString());
                    ResourceLoader.getInstance();

                    new StringBuffer().append("Selector").append(i).append(".png").toString();
                }
            }
        }

        Mid.canvas.stepLoading();
        // The pause icon and the selector highlight load together, keyed on the pause icon.
        if (pauseIcon == null) {
            ResourceLoader.getInstance();
            pauseIcon = ResourceLoader.loadImage("iconoPausaMenu.png");
            ResourceLoader.getInstance();

            ResourceLoader.getInstance();
            selectorColorImage = ResourceLoader.loadImage("SelectorColor.png");
            ResourceLoader.getInstance();
        }

        // interfaceAnim also decides for hexAnim and avatarAnim: all three load when it is null.
        if (interfaceAnim == null) {
            interfaceAnim = new AnimationPlayer(ResourceLoader.getInstance().loadBytes("interface.ajo"), 0);
            ResourceLoader.getInstance();

            hexAnim = new AnimationPlayer(ResourceLoader.getInstance().loadBytes("animHexagono.ajo"), 0);
            ResourceLoader.getInstance();

            avatarAnim = new AnimationPlayer(ResourceLoader.getInstance().loadBytes("avatarAnimation.ajo"), 0);
            ResourceLoader.getInstance();
        }

        // The start animation is loaded again on every puzzle board, to match the hexagon size.
        if (hexSize == 1) {
            startAnim = new AnimationPlayer(ResourceLoader.getInstance().loadBytes("animacionComienzoPartidaBig.ajo"), 0);
            ResourceLoader.getInstance();
        } else {
            startAnim = new AnimationPlayer(ResourceLoader.getInstance().loadBytes("animacionComienzoPartidaSmall.ajo"), 0);
            ResourceLoader.getInstance();
        }

        Mid.canvas.stepLoading();
        if (avatarPlayer == null) {
            ResourceLoader.getInstance();
            avatarPlayer = ResourceLoader.loadImage("perfilPlayer.png");
            ResourceLoader.getInstance();
        }
        if (scoreIcon == null) {
            ResourceLoader.getInstance();
            scoreIcon = ResourceLoader.loadImage("iconoScore.png");
            ResourceLoader.getInstance();
        }
        if (heartIcon == null) {
            ResourceLoader.getInstance();
            heartIcon = ResourceLoader.loadImage("corazoncorazon.png");
            ResourceLoader.getInstance();
        }

        // The loading screen is stepped twice to close the bar before the flag is cleared.
        Mid.canvas.stepLoading();
        Mid.canvas.stepLoading();
        GameCanvas.loading = false;
        won = false;
    }

    /**
     * Drops the board, the image slots, the animation cache and the buffer. The image arrays stay,
     * holding nulls that the builders detect through hexImages[0]. A builder and drawBoard must
     * run again before any paint.
     */
    public static void releaseResources() {
        board = null;

        if (hexImages != null) {
            for (int i = 0; i < hexImages.length; i++) {
                hexImages[i]       = null;
                selectorImages[i]  = null;
                playerHexImages[i] = null;
                // The puzzle never loads the virus set, so it may still be null here.
                if (virusHexImages != null)
                    virusHexImages[i] = null;
            }
        }
        AnimationPlayer.clearCache();

        graphics = null;
        buffer   = null;

        interfaceAnim   = null;
        interfaceImages = null;
        avatarAnim      = null;
        GameCanvas.gameOverImage = null;

        GameCanvas.winImage = null;

        avatarFrames = null;
    }

    /* ****************************************
     * Puzzle move of the player.
     * -----------
     * Color also as index cursor.
     */
    public static void playPuzzleMove(int color) {
        ready = false;
        // Area before the move, counted as cells holding playerMark.
        int oldSpan = 0;
        for (int x = 0; x < board.length; x++)
            for (int y = 0; y < board[0].length; y++)
                if (board[x][y] == playerMark)
                    oldSpan++;

        // Picking the current colour changes nothing and costs no move.
        if (color != playerColor) {
            // Two passes: the first paints the owned cells (targetColor is playerMark here) in the
            // new colour. The second turns that colour back into playerMark from the same cell, so
            // touching cells of the new colour join in. The re-marked region is the new area.
            fillColor = color;
            floodFill(playerX, playerY);
            targetColor = fillColor;
            fillColor = 0;
            floodFill(playerX, playerY);
            fillColor = targetColor;
            playerColor = targetColor;
            // Reads playerMark back, so the next move's first pass again matches the owned cells.
            targetColor = board[playerX][playerY];
            --movesLeft;

            // Running out of moves ends the game as lost after a 2000 ms hold. A board filled on
            // the same move is checked afterwards and wins instead.
            if (movesLeft == 0) {
                GameCanvas.gameState = 3;
                GameCanvas.gameTime = 2000L;
                won = false;
            }
            int newSpan = 0;
            for (int x = 0; x < board.length; x++)
                for (int y = 0; y < board[0].length; y++)
                    if (board[x][y] == playerMark)
                        newSpan++;

            // A win needs every cell marked: 144 on a 12 by 12 board.
            if (newSpan == boardWidth * boardHeight) {
                GameCanvas.gameState = 3;
                GameCanvas.gameTime = 0L;
                won = true;
            }
            // The score rises by one per cell gained.
            if (newSpan - oldSpan > 0)
                score += newSpan - oldSpan;
        }

        drawBoard();
        ready = true;
        hasMoved = true;
    }

    /**
     * Turns a pointer y coordinate into a board row in column pickX and plays that cell's colour.
     * The offset is the top frame height plus a third of a hexagon, as in drawBoard. With a
     * 30-pixel frame and 12-pixel hexagons, y = 70 gives (70 - 34) / 12 = 3, and y = 30 gives 0,
     * because integer division truncates toward zero.
     */
    public static void pickHex(int y) {
        if (GameCanvas.gameState == 2) {
            int hexHeight = hexImages[0].getHeight();
            pickY = (y - (interfaceImages[0].getHeight() + hexHeight / 3)) / hexHeight;

            // Cells outside the board read as 0, which is treated like an owned cell.
            int color = pickX < board.length &&
                    pickY >= 0 && pickY < board[0].length ?
                    board[pickX][pickY] : 0;

            // Only colour cells play. A player mark, the enemy mark, the flag or an outside touch
            // sets screenState to 5 instead.
            if (color > 0 && color < 7) {
                GameCanvas.cursor = color;
                playPuzzleMove(color);
                return;
            }
            GameCanvas.screenState = 5;
        }
    }

    /** Move of whichever side has the turn in the two player mode. */
    public static void playVersusMove(int color) {
        ready = false;
        // Area of the side to move before the move, counted by its mark.
        int oldSpan = 0;
        for (int x = 0; x < board.length; x++)
            for (int y = 0; y < board[0].length; y++)
                if (board[x][y] == turn)
                    oldSpan++;
        // A colour held by either side is refused: nothing changes and the turn stays.
        if (color != playerColor && color != enemyColor) {
            int nextTarget;
            // Same two-pass fill as the puzzle, from the mover's start cell. The first pass relies
            // on targetColor holding the mover's mark, which the previous move left through
            // nextTarget.
            if (turn == playerMark) {
                fillColor = color;
                floodFill(playerX, playerY);

                targetColor = fillColor;
                fillColor = 0;
                floodFill(playerX, playerY);

                fillColor = targetColor;
                playerColor = targetColor;
                targetColor = board[playerX][playerY];
                // After a player move the next first pass must match the enemy's 9, and after an
                // enemy move the player's 0.
                nextTarget = 9;
            } else {
                fillColor = color;
                floodFill(enemyX, enemyY);
                targetColor = fillColor;
                fillColor = 9;
                floodFill(enemyX, enemyY);

                fillColor = targetColor;
                enemyColor = targetColor;
                targetColor = board[enemyX][enemyY];
                nextTarget = 0;
            }
            targetColor = nextTarget;

            // Both sides draw on one shared budget.
            --movesLeft;

            if (movesLeft == 0) {
                GameCanvas.gameState = 3;
                GameCanvas.gameTime = 2000L;
                won = false;
            }
            int newSpan = 0;

            for (int x = 0; x < board.length; x++)
                for (int y = 0; y < board[0].length; y++)
                    if (board[x][y] == turn)
                        newSpan++;

            if (newSpan == boardWidth * boardHeight) {
                GameCanvas.gameState = 3;
                GameCanvas.gameTime = 0L;
                won = true;
            }
            if (newSpan - oldSpan > 0)
                score += newSpan - oldSpan;

            drawBoard();
            // The turn flips only after drawing. State 8 makes paint run drawTurnBanner, and
            // gameTime resets so the banner can time itself.
            turn = turn == playerMark ? enemyMark : playerMark;
            GameCanvas.gameState = 8;

            int a;
            int b;

            // The avatar frame is drawn with RandomUtil.range(4, 7) for the player's turn and
            // range(0, 3) for the enemy's. drawTurnBanner indexes avatarFrames with it and also
            // reads frame 6.
            if (turn == playerMark) {
                a = 4;
                b = 7;
            } else {
                a = 0;
                b = 3;
            }
            avatarFrame = RandomUtil.range(a, b);

            // Refreshes both counts; in mode 0 this can also end the game.
            updateCounts();
            GameCanvas.gameTime = 0L;
        }
        ready = true;
    }

    /** Move of the player against the computer. */
    public static void playMove(int color) {
        ready = false;
        int oldSpan = 0;
        for (int x = 0; x < board.length; x++)
            for (int y = 0; y < board[0].length; y++)
                if (board[x][y] == playerMark)
                    oldSpan++;
        // The player cannot take either side's current colour. A refused colour still redraws and
        // sets hasMoved but keeps the turn.
        if (color != enemyColor && color != playerColor) {
            fillColor = color;

            // In flag mode the flag cell takes the chosen colour first, so the fill absorbs it
            // like any cell touching the region; checkFlag writes 8 back if it was not taken.
            if (mode == 2)
                board[board.length / 2][0] = fillColor;

            floodFill(playerX, playerY);
            targetColor = fillColor;
            fillColor = 0;
            floodFill(playerX, playerY);
            fillColor = targetColor;
            playerColor = targetColor;
            // Leaves 9 for the enemy strategy's first pass, which must match the enemy's region.
            targetColor = 9;

            if (mode == 2) {
                checkFlag(playerMark);
                updateCounts();
            }

            // Hands the move to the enemy; from here floodFill tracks candidate cells.
            currentSide = enemyMark;
        }

        int newSpan = 0;

        for (int x = 0; x < board.length; x++)
            for (int y = 0; y < board[0].length; y++)
                if (board[x][y] == playerMark)
                    newSpan++;

        // The gain is weighted by colorScore of the colour taken.
        if (newSpan - oldSpan > 0)
            score += (newSpan - oldSpan) * colorScore[playerColor];

        drawBoard();
        ready = true;
        hasMoved = true;
    }

    /** Enemy tries random untried colours until one grows its area. */
    public static void chooseEnemyMoveSearch() {

        // A failed colour stays on the board and is not undone. The loop ends when a colour grows
        // the area beyond enemyCount, the count from the last recount, or when every colour has
        // been tried.
        boolean done = false;
        // One flag per colour slot; slot 0 and both sides' current colours start as tried.
        boolean[] tried = new boolean[hexImages.length];
        tried[0] = true;
        int attempts = 0;
        for (int i = 1; i < tried.length; i++)
            tried[i] = false;

        tried[playerColor] = true;
        tried[enemyColor] = true;

        while (!done) {
            // The enemyMark test forces a new pick after every pass, since each pass leaves
            // fillColor at 9.
            while (fillColor == enemyMark || tried[fillColor]) {
                // Picks come from RandomUtil.range(1, 5). On the 20th attempt the highest untried
                // slot is taken instead, which can be slot 6.
                fillColor = RandomUtil.range(1, 5);
                if (++attempts == 20)
                    for (int i = 1; i < tried.length; i++)
                        if (!tried[i])
                            fillColor = i;
            }

            if (mode == 2)
                board[board.length / 2][0] = fillColor;

            tried[fillColor] = true;

            // Same two-pass fill as the player's, from the enemy's cell and re-marked with 9.
            floodFill(enemyX, enemyY);
            targetColor = fillColor;
            fillColor = 9;
            floodFill(enemyX, enemyY);

            enemyColor = targetColor;
            targetColor = 9;
            if (mode == 2)
                checkFlag(enemyMark);

            int newSpan = 0;

            for (int x = 0; x < board.length; x++)
                for (int y = 0; y < board[0].length; y++)
                    if (board[x][y] == enemyMark)
                        newSpan++;

            done = newSpan > enemyCount;
            if (!done) {
                done = true;
                for (int i = 1; i < tried.length; i++)
                    if (!tried[i]) {
                        done = false;
                    }
            }
        }
        // targetColor ends at 0 so the player's next first pass matches the player's region.
        fillColor = targetColor;
        targetColor = 0;
        drawBoard();
        currentSide = playerMark;
        updateCounts();
    }

    /** Enemy picks the colour that gives it the largest area. */
    public static void chooseEnemyMoveByGain() {

        // Each colour is tried on the live board and then undone from this copy, so the board is
        // unchanged until the chosen move is applied.
        int[][] oldBoard = new int[boardWidth][boardHeight];
        for (int x = 0; x < board.length; x++)
            for (int y = 0; y < board[0].length; y++)
                oldBoard[x][y] = board[x][y];

        // gainColor[c] is the enemy's area after taking colour c; skipped colours stay 0.
        int[] gainColor = new int[hexImages.length];

        // Every candidate starts at the enemy's cell, and a skipped colour keeps that position.
        if (mode == 2) {
            candidatePositions = new int[gainColor.length][2];
            for (int i = 1; i < gainColor.length; i++) {
                candidatePositions[i][0] = enemyX;
                candidatePositions[i][1] = enemyY;
            }
        }

        int oldColor = enemyColor;
        // a trial that reaches the flag ends the game in checkFlag; only the move made may end it
        byte oldState = GameCanvas.gameState;
        long oldTime = GameCanvas.gameTime;

        // Slot 0 is never tried; it only pads the array.
        for (int i = 1; i < gainColor.length; i++) {

            fillColor = i;
            if (mode == 2)
                candidate = i; // to know which candidate we are working on

            // Colours held by the player, or by the enemy before the trials, are skipped.
            if (fillColor != playerColor && fillColor != oldColor) {
                if (mode == 2)
                    board[board.length / 2][0] = fillColor;

                floodFill(enemyX, enemyY);
                targetColor = fillColor;
                fillColor = 9;
                floodFill(enemyX, enemyY);

                enemyColor = targetColor;
                targetColor = 9;
                if (mode == 2)
                    checkFlag(enemyMark);

                int span = 0;
                for (int x = 0; x < board.length; x++)
                    for (int y = 0; y < board[0].length; y++)
                        if (board[x][y] == enemyMark)
                            span++;
                // enemyColor equals i here, so this records the area of colour i.
                gainColor[enemyColor] = span;
            }

            // The board is restored after every colour, whether tried or skipped.
            for (int x = 0; x < board.length; x++)
                for (int y = 0; y < board[0].length; y++)
                    board[x][y] = oldBoard[x][y];
        }
        GameCanvas.gameState = oldState;
        GameCanvas.gameTime = oldTime;

        int colour = 0;
        int max = 0;

        // Flag mode picks by position, not area: the candidate with the smallest x + y wins and
        // ties keep the lower colour. The first candidate always passes the outer test against 99,
        // so max becomes 1 and a move is made.
        if (mode == 2) {
            int maxY = 99;
            int maxX = 99;
            for (int i = 1; i < candidatePositions.length; i++) {
                if (candidatePositions[i][0] - board.length / 2 < maxX || candidatePositions[i][1] < maxY) {
                    if (maxY < 0) {
                        maxY *= -1;
                    }
                    // prefer the candidate that reaches closest to the flag
                    if (candidatePositions[i][0] + candidatePositions[i][1] < maxX + maxY) {
                        maxX = candidatePositions[i][0];
                        maxY = candidatePositions[i][1];
                        colour = i;
                        max = 1;
                    }
                }
            }
        } else {
            // Otherwise the largest area wins and ties keep the lower colour; if every area is 0,
            // max stays 0 and no move is made.
            for (int i = 0; i < gainColor.length; i++) {
                if (gainColor[i] > max) {
                    colour = i;
                    max = gainColor[i];
                }
            }
        }
        if (max != 0) {
            if (mode == 2) {
                board[board.length / 2][0] = colour;
            }
            fillColor = colour;

            // The first pass relies on targetColor still being 9 from the last trial that ran.
            floodFill(enemyX, enemyY);

            targetColor = colour;
            fillColor = 9;
            floodFill(enemyX, enemyY);

            fillColor = targetColor;
            enemyColor = colour;
            targetColor = 0;
            if (mode == 2)
                checkFlag(enemyMark);
        }

        // targetColor ends at 0 for the player's next first pass.
        fillColor = targetColor;
        targetColor = 0;

        drawBoard();
        currentSide = playerMark;
        updateCounts();
    }

    /** Enemy weighs its own gain against the area the player could take with the same colour. */
    public static void chooseEnemyMoveLookahead() {

        // oldSpan is the enemy's area before the move, used to reject a choice that would not grow
        // it.
        int oldSpan = 0;
        int[][] savedBoard = new int[boardWidth][boardHeight];

        for (int x = 0; x < board.length; x++) {
            for (int y = 0; y < board[0].length; y++) {
                savedBoard[x][y] = board[x][y];
                if (board[x][y] == enemyMark)
                    oldSpan++;
            }
        }

        // enemyAreas[c] is the enemy's area if it took colour c, and playerAreas[c] is the player's
        // area if the player took c. Skipped colours keep 0 in both.
        int[] enemyAreas = new int[hexImages.length];
        int[] playerAreas = new int[hexImages.length];
        int oldColor = enemyColor;
        // a trial that reaches the flag ends the game in checkFlag; only the move made may end it
        byte oldState = GameCanvas.gameState;
        long oldTime = GameCanvas.gameTime;

        // First pass of trials: the enemy's area for each colour, undone after each.
        for (int i = 1; i < enemyAreas.length; i++)
        {
            fillColor = i;

            if (fillColor != playerColor && fillColor != oldColor) {
                if (mode == 2)
                    board[board.length / 2][0] = fillColor;

                floodFill(enemyX, enemyY);
                targetColor = fillColor;
                fillColor = 9;
                floodFill(enemyX, enemyY);

                enemyColor = targetColor;
                targetColor = 9;
                if (mode == 2)
                    checkFlag(enemyMark);

                int span = 0;
                for (int x = 0; x < board.length; x++) {
                    for (int y = 0; y < board[0].length; y++) {
                        if (board[x][y] == enemyMark)
                            span++;
                    }
                }

                enemyAreas[enemyColor] = span;
            }

            for (int x = 0; x < board.length; x++) {
                for (int y = 0; y < board[0].length; y++) {
                    board[x][y] = savedBoard[x][y];
                }
            }
        }
        GameCanvas.gameState = oldState;
        GameCanvas.gameTime = oldTime;
        // Second pass: the player's area if the player took each colour, filled from the player's
        // cell and re-marked with 0. enemyColor only serves as scratch here; the move applied
        // below sets it properly.
        for (int i = 1; i < playerAreas.length; i++) {
            fillColor = i;
            if (fillColor != playerColor && fillColor != oldColor) {
                if (mode == 2)
                    board[board.length / 2][0] = fillColor;

                floodFill(playerX, playerY);
                targetColor = fillColor;
                fillColor = 0;
                floodFill(playerX, playerY);

                enemyColor = targetColor;
                targetColor = 0;
                if (mode == 2)
                    checkFlag(enemyMark);

                int span = 0;
                for (int x = 0; x < board.length; x++) {
                    for (int y = 0; y < board[0].length; y++) {
                        if (board[x][y] == playerMark)
                            span++;
                    }
                }

                playerAreas[enemyColor] = span;
            }

            for (int x = 0; x < board.length; x++) {
                for (int y = 0; y < board[0].length; y++) {
                    board[x][y] = savedBoard[x][y];
                }
            }
        }

        int[] biggest         = new int[]{0, 0}; // Index of the two biggest
        int[] biggestValue    = new int[]{0, 0}; // Value of the two biggest
        // Sum the two arrays to find the two highest collective values
        for (int i = 0; i < enemyAreas.length; i++) {
            // Strictly greater, so ties keep the lower colour; a new leader pushes the old one
            // into second place.
            if (enemyAreas[i] + playerAreas[i] > biggestValue[0]) {
                biggest[1]      = biggest[0];
                biggestValue[1] = biggestValue[0];
                biggest[0]      = i;
                biggestValue[0] = enemyAreas[i] + playerAreas[i];
            } else {
                if (enemyAreas[i] + playerAreas[i] > biggestValue[1]) {
                    biggest[1]      = i;
                    biggestValue[1] = enemyAreas[i] + playerAreas[i];
                }
            }
        }
        int choice;
        int choiceArea;

        // A lead of more than 3 cells takes the leader outright. Otherwise the runner-up is taken
        // when the player would gain less from the leader than the enemy gains from the runner-up,
        // and the runner-up has a player area. Example: colour 2 sums 20 + 15 = 35 and colour 4
        // sums 25 + 8 = 33. The lead is 2, 15 < 25 and 8 ≠ 0, so colour 4 is chosen.
        if ((biggestValue[0] - biggestValue[1]) > 3) {
            choice = biggest[0];
            choiceArea = biggestValue[0];
        } else if (playerAreas[biggest[0]] < enemyAreas[biggest[1]] && playerAreas[biggest[1]] != 0) {
            choice = biggest[1];
            choiceArea = biggestValue[1];
        } else {
            choice = biggest[0];
            choiceArea = biggestValue[0];
        }

        if (choiceArea < enemyAreas[choice]) {
            choiceArea = 0;
            for (int i = 0; i < enemyAreas.length; i++) {
                if (enemyAreas[i] > choiceArea) {
                    choice = i;
                    choiceArea = enemyAreas[i];
                }
            }
        }

        // the chosen move would not grow the enemy area
        if (enemyAreas[choice] == oldSpan) {
            choiceArea = 0;
            // The fallback takes the colour with the largest enemy area, ties to the lower slot.
            for (int i = 0; i < enemyAreas.length; i++) {
                if (enemyAreas[i] > choiceArea) {
                    choice = i;
                    choiceArea = enemyAreas[i];
                }
            }
        }

        // choiceArea is 0 only when no colour produced any area, and then no move is made.
        if (choiceArea != 0) {
            if (mode == 2) {
                board[board.length / 2][0] = choice;
            }
            fillColor = choice;

            // The first pass needs target 9, so the enemy's region is the part recoloured to choice.
            targetColor = 9;
            floodFill(enemyX, enemyY);

            targetColor = choice;
            fillColor = 9;
            floodFill(enemyX, enemyY);

            fillColor = targetColor;
            enemyColor = choice;
            targetColor = 0;
            if (mode == 2)
                checkFlag(enemyMark);
        }

        fillColor = targetColor;
        targetColor = 0;

        drawBoard();
        currentSide = playerMark;
        updateCounts();
    }

    // counts the greedy moves needed to flood the whole board from the player's corner
    private static int countSolveMoves() {
        // Works on the live board and restores it from tempBoard at the end, so callers see the
        // board unchanged. The simulated region is re-marked with 9 rather than playerMark,
        // because boardFull counts 9.
        int moveCount                     = 0;
        int[][] tempBoard                 = new int[boardWidth][boardHeight];

        for (int x = 0; x < board.length; x++) {
            for (int y = 0; y < board[0].length; y++) {
                tempBoard[x][y] = board[x][y];
            }
        }

        // Each round makes one greedy move: every colour except the previous one is tried and
        // undone, then the one with the biggest area is applied.
        while (!boardFull()) {
            moveCount++;

            int[][] saved = new int[boardWidth][boardHeight]; // the current board state to revert back to after each potential move

            for (int x = 0; x < board.length; x++)
                for (int y = 0; y < board[0].length; y++)
                    saved[x][y] = board[x][y];

            int[] areas = new int[hexImages.length];
            // enemyColor holds the colour taken in the previous round, so that colour is not tried
            // again. The setups reset it to 0 afterwards.
            int oldColor  = enemyColor;
            for (int i = 1; i < areas.length; i++) {
                fillColor = i;
                if (mode == 2)
                    candidate = i; // to know which candidate we are working on
                if (fillColor != oldColor) {
                    if (mode == 2)
                        board[board.length / 2][0] = fillColor;

                    floodFill(playerX, playerY);
                    targetColor = fillColor;
                    fillColor = 9;
                    floodFill(playerX, playerY);

                    enemyColor = targetColor;
                    targetColor = 9;

                    int span = 0;
                    for (int x = 0; x < board.length; x++)
                        for (int y = 0; y < board[0].length; y++)
                            if (board[x][y] == enemyMark)
                                span++;

                    areas[enemyColor] = span;
                }

                for (int x = 0; x < board.length; x++)
                    for (int y = 0; y < board[0].length; y++)
                        board[x][y] = saved[x][y];
            }

            int colour = 0;
            int max = 0;

            if (mode == 2)
            {
                int maxY = 99;
                int maxX = 99;
                for (int i = 1; i < candidatePositions.length; i++) {
                    if (candidatePositions[i][0] - board.length / 2 < maxX || candidatePositions[i][1] < maxY) {
                        if (maxY < 0) {
                            maxY *= -1;
                        }
                        if (candidatePositions[i][0] + candidatePositions[i][1] < maxX + maxY) {
                            maxX   = candidatePositions[i][0];
                            maxY   = candidatePositions[i][1];
                            colour = i;
                            max    = 1;
                        }
                    }
                }
            } else {
                // The largest area wins, ties to the lower colour.
                for (int i = 0; i < areas.length; i++) {
                    if (areas[i] > max) {
                        colour = i;
                        max    = areas[i];
                    }
                }
            }

            if (max != 0) {
                if (mode == 2) {
                    board[board.length / 2][0] = colour;
                }
                fillColor = colour;
                floodFill(playerX, playerY);
                targetColor = colour;
                fillColor = 9;
                floodFill(playerX, playerY);

                fillColor = targetColor;
                enemyColor = colour;
                targetColor = 9;
            }

            fillColor = targetColor;
            targetColor = 9;
        }

        for (int x = 0; x < board.length; x++)
            for (int y = 0; y < board[0].length; y++)
                board[x][y] = tempBoard[x][y];

        return moveCount;
    }

    // checks whether every cell carries the enemy mark
    private static boolean boardFull() {
        // Recounts enemyCount as a side effect, overwriting the value updateCounts left.
        enemyCount = 0;

        for (int x = 0; x < board.length; x++)
            for (int y = 0; y < board[0].length; y++)
                if (board[x][y] == enemyMark)
                    enemyCount++;

        if (enemyCount == boardHeight * boardWidth)
            return true;
        else
            return false;
    }

    /** Ends the game when the given side paints the flag cell, else puts the flag back. */
    private static void checkFlag(int side) {
        // The flag sits in the middle column of the top row. Callers write the move's colour there
        // before filling, so afterwards it holds the side's mark only if the region reached it.
        if (board[board.length / 2][0] == side) {
            GameCanvas.gameState = 3;
            GameCanvas.gameTime = 0L;
            // A player capture wins and an enemy capture loses, both with no hold time.
            if (side == playerMark) {
                won = true;
                return;
            }
            won = false;
            return;
        }
        board[board.length / 2][0] = 8;
    }

    /**
     * Counts the cells carrying each mark. In mode 0, a board split wholly between the two sides
     * ends the game after 1500 ms, won only with strictly more cells: 72 each on 144 cells is a
     * loss.
     */
    public static void updateCounts() {
        playerCount = 0;
        enemyCount = 0;
        for (int x = 0; x < board.length; x++) {
            for (int y = 0; y < board[0].length; y++) {
                if (board[x][y] == playerMark) {
                    playerCount++;
                } else if (board[x][y] == enemyMark) {
                    enemyCount++;
                }
            }
        }
        if (playerCount + enemyCount == boardHeight * boardWidth && mode == 0) {
            GameCanvas.gameState = 3;
            GameCanvas.gameTime = 1500L;
            won = playerCount > enemyCount;
        }
    }

    /** Recursive fill over hexagon neighbours; the diagonal neighbours depend on the column parity. */
    private static void floodFill(int x, int y) {
        // Precondition: fillColor differs from targetColor, otherwise a painted cell still matches
        // and the recursion never ends. The recursion depth can reach the size of the region
        // filled, up to every cell of the board.
        board[x][y] = fillColor;

        // In flag mode, while the enemy moves, entry [candidate] moves to any visited cell that is
        // at or left of it and at or above it. The array must already be allocated, which
        // chooseEnemyMoveByGain does.
        if (mode == 2 && currentSide == enemyMark
                && x <= candidatePositions[candidate][0] && y <= candidatePositions[candidate][1]) {
            candidatePositions[candidate][0] = x;
            candidatePositions[candidate][1] = y;
        }
        // Four neighbours share the row or the column: left, right, up and down.
        if (x - 1 >= 0 && x - 1 < boardWidth && y >= 0 && y < boardHeight)
            if (board[x - 1][y] == targetColor)
                floodFill(x - 1, y);

        if (x + 1 >= 0 && x + 1 < boardWidth && y >= 0 && y < boardHeight)
            if (board[x + 1][y] == targetColor) {
                floodFill(x + 1, y);
            }

        if (x >= 0 && x < boardWidth && y - 1 >= 0 && y - 1 < boardHeight)
            if (board[x][y - 1] == targetColor)
                floodFill(x, y - 1);

        if (x >= 0 && x < boardWidth && y + 1 >= 0 && y + 1 < boardHeight)
            if (board[x][y + 1] == targetColor)
                floodFill(x, y + 1);

        // Odd columns are drawn half a hexagon lower, so their diagonal neighbours lie in row y +
        // 1, while even columns reach row y - 1. Cell (3, 4) thus touches (2, 5) and (4, 5), and
        // cell (2, 4) touches (1, 3) and (3, 3).
        if (x - 1 >= 0 && x - 1 < boardWidth && y + 1 >= 0 && y + 1 < boardHeight)
            if (board[x - 1][y + 1] == targetColor && x % 2 != 0)
                floodFill(x - 1, y + 1);

        if (x + 1 >= 0 && x + 1 < boardWidth && y + 1 >= 0 && y + 1 < boardHeight)
            if (board[x + 1][y + 1] == targetColor && x % 2 != 0)
                floodFill(x + 1, y + 1);

        if (x - 1 >= 0 && x - 1 < boardWidth && y - 1 >= 0 && y - 1 < boardHeight)
            if (board[x - 1][y - 1] == targetColor && x % 2 == 0)
                floodFill(x - 1, y - 1);

        if (x + 1 >= 0 && x + 1 < boardWidth && y - 1 >= 0 && y - 1 < boardHeight)
            if (board[x + 1][y - 1] == targetColor && x % 2 == 0)
                floodFill(x + 1, y - 1);
    }

    public static int getHexCount() {
        // Number of colours, since the arrays hold one slot per colour plus slot 0: 6 on a full
        // board.
        return hexImages.length - 1;
    }

    public static int getLastMove() {
        // The enemy's current colour, which countSolveMoves also uses for its greedy colour.
        return enemyColor;
    }

    public static int getCurrentColor() {
        return playerColor;
    }

    /** Renders the frame and the whole board into the buffer. */
    public static void drawBoard() {
        graphics.setColor(0x0000ff);
        graphics.fillRect(0, 0, 176, 208);

        // interfaceImages is refreshed here from interfaceAnim, so drawBoard must run before
        // drawBoardFrame or paint reads it.
        interfaceImages = interfaceAnim.frames;

        graphics.drawImage(interfaceImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(interfaceImages[1], 0, interfaceImages[0].getHeight(), Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(interfaceImages[2], 176 - interfaceImages[2].getWidth(), interfaceImages[0].getHeight(), Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(interfaceImages[3], interfaceImages[2].getWidth() - 1, interfaceImages[0].getHeight(), Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(interfaceImages[4], 0, 208 - interfaceImages[4].getHeight(), Graphics.LEFT | Graphics.TOP);

        // Hexagons overlap by a quarter of their width: a 16-pixel image gives a 12-pixel column
        // step.
        int columnStep = hexImages[0].getWidth() - hexImages[0].getWidth() / 4;
        int hexHeight = hexImages[0].getHeight();
        int halfHeight = hexHeight / 2;
        // Big hexagons are shifted right by a quarter of a column step.
        int startX = hexSize == 0 ? interfaceImages[1].getWidth() : interfaceImages[1].getWidth() + columnStep / 4;
        int startY = interfaceImages[0].getHeight() + hexHeight / 3;

        for (int x = 0; x < board.length; x++) {
            for (int y = 0; y < board[0].length; y++) {
                int cell = board[x][y];
                // Even columns sit on the row grid and odd ones half a hexagon lower, matching the
                // neighbour rule in floodFill.
                if (x % 2 == 0) {
                    if (x != 0) {
                        // Owned cells are drawn in the owner's current colour, not by their stored
                        // mark. The flag shows as virus image 2 in even columns other than 0, and
                        // as hexagon 1 elsewhere.
                        graphics.drawImage(cell == playerMark ?
                                playerHexImages[playerColor] :
                                cell == enemyMark ?
                                        virusHexImages[enemyColor] :
                                        cell == 8 ?
                                                virusHexImages[2] :
                                                hexImages[cell],
                                x * columnStep + startX,
                                y * hexHeight + startY, Graphics.LEFT | Graphics.TOP);
                    } else {
                        graphics.drawImage(cell == playerMark ?
                                playerHexImages[playerColor] :
                                cell == enemyMark ?
                                        virusHexImages[enemyColor] :
                                        cell == 8 ?
                                                hexImages[1] :
                                                hexImages[cell],
                                x * columnStep + startX,
                                y * hexHeight + startY, Graphics.LEFT | Graphics.TOP);
                    }
                } else {
                    if (x != 0) {
                        graphics.drawImage(cell == playerMark ?
                                playerHexImages[playerColor] :
                                cell == enemyMark ?
                                        virusHexImages[enemyColor] :
                                        cell == 8 ?
                                                hexImages[1] :
                                                hexImages[cell],
                                x * columnStep + startX,
                                y * hexHeight + halfHeight + startY, Graphics.LEFT | Graphics.TOP);
                    } else {
                        if (cell == playerMark) {
                            graphics.drawImage(playerHexImages[playerColor], x * columnStep + startX, y * hexHeight + halfHeight + startY, Graphics.LEFT | Graphics.TOP);
                        }
                        graphics.drawImage(cell == enemyMark ? virusHexImages[enemyColor] : hexImages[cell], x * columnStep + startX, y * hexHeight + halfHeight + startY, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
        }
    }

    /** Renders only the frame into the buffer. */
    public static void drawBoardFrame() {
        // Uses the interfaceImages that the last drawBoard stored.
        graphics.setColor(0x0000ff);
        graphics.fillRect(0, 0, 176, 208);
        graphics.drawImage(interfaceImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(interfaceImages[1], 0, interfaceImages[0].getHeight(), Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(interfaceImages[2], 176 - interfaceImages[2].getWidth(), interfaceImages[0].getHeight(), Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(interfaceImages[3], interfaceImages[2].getWidth() - 1, interfaceImages[0].getHeight(), Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(interfaceImages[4], 0, 208 - interfaceImages[4].getHeight(), Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Copies the buffer to the screen. Unless gameState is 7, it then draws the start and flag
     * effects, the colour strip with the cursor, the arrow and hexagon animations, and a HUD
     * chosen by screenState and GameCanvas.gameMode. The overlays for the current gameState come
     * last.
     */
    public final void paint(Graphics g) {
        TextFont smallFont = GameCanvas.fontSmall;

        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (GameCanvas.gameState != 7) {
            drawStartEffect(g);

            if (mode == 2) {
                drawCaptureEffect(g);
            }

            // The strip is centred on x = 88, half the 176-pixel width. With 7 selectors 16 pixels
            // wide, startX is 88 - (8 × 16) / 2 = 24 and colour i sits at 24 + 16i. colorX centres
            // the wider highlight over a selector.
            int colorX  = (selectorColorImage.getWidth() - selectorImages[0].getWidth()) / 2;
            int itemW   = selectorImages[0].getWidth();
            int startX  = 88 - ((selectorImages.length + 1) * itemW) / 2;
            int middleY = interfaceImages[0].getHeight() / 2;

            // Draw colour selectors
            g.drawImage(pauseIcon, 176 - pauseIcon.getWidth(), 208 - pauseIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
            for (int i = 1; i < selectorImages.length; i++) {
                g.drawImage(selectorImages[i], i * itemW + startX, middleY, Graphics.LEFT | Graphics.TOP);
            }

            // Highlight the selected colour
            int pos = GameCanvas.cursor;
            g.drawImage(selectorColorImage, pos * itemW - colorX + startX, middleY + 1, Graphics.LEFT | Graphics.TOP);
            g.drawImage(selectorImages[pos], pos * itemW + startX, middleY, Graphics.LEFT | Graphics.TOP);

            // The value returned by the animated draw is kept; once it is -1, the next paint goes
            // back to the idle frame and resets the arrow's timer.
            if (rightArrowFrame == -1) {
                interfaceAnim.draw(g, 1, 0L, 88 + interfaceImages[6].getWidth() * 2, interfaceImages[6].getHeight(), (byte) 0, false);
                rightArrowTime = 0;
            } else {
                rightArrowFrame = interfaceAnim.draw(g, 1, rightArrowTime, 88 + interfaceImages[6].getWidth() * 2, interfaceImages[6].getHeight(), (byte) 0, false);
            }

            if (leftArrowFrame == -1) {
                interfaceAnim.draw(g, 2, 0L, 88 - interfaceImages[6].getWidth() * 2, interfaceImages[6].getHeight(), (byte) 0, false);
                leftArrowTime = 0;
            } else {
                leftArrowFrame = interfaceAnim.draw(g, 2, leftArrowTime, 88 - interfaceImages[6].getWidth() * 2, interfaceImages[6].getHeight(), (byte) 0, false);
            }

            if (GameCanvas.screenState == 5) {
                g.drawImage(avatarPlayer, avatarPlayer.getWidth() / 2, avatarPlayer.getHeight() / 4, Graphics.TOP | Graphics.LEFT);
                GameCanvas.fontSmall.drawString(g, Integer.toString(movesLeft), avatarPlayer.getWidth() * 2, avatarPlayer.getHeight() - avatarPlayer.getHeight() / 4, 6);
                g.drawImage(scoreIcon, 123, scoreIcon.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                GameCanvas.fontSmall.drawString(g, Integer.toString(score), 176 - scoreIcon.getWidth() * 3 + 5, avatarPlayer.getHeight() - avatarPlayer.getHeight() / 4, 6);
            } else if (GameCanvas.gameMode == 1 && GameCanvas.gameState != 7) {
                g.drawImage(avatarPlayer, avatarPlayer.getWidth() / 2, avatarPlayer.getHeight() / 4, Graphics.TOP | Graphics.LEFT);
                GameCanvas.fontBig.drawString(g, Integer.toString(movesLeft), avatarPlayer.getWidth() * 2, avatarPlayer.getHeight() / 2, 6);
                g.drawImage(heartIcon, 88 + heartIcon.getWidth() * 2, heartIcon.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);

                // The time text is recomputed only during play (gameState 2), so it freezes in
                // other states; remainingTimeText may end the game here.
                if (GameCanvas.gameState == 2) {
                    timeText = remainingTimeText();
                }

                GameCanvas.fontBig.drawString(g, timeText, 88 + heartIcon.getWidth() * 2 + heartIcon.getWidth() / 2 + 4,
                        avatarPlayer.getHeight() / 2, 6);
            } else {
                g.drawImage(avatarPlayer, avatarPlayer.getWidth() / 2, avatarPlayer.getHeight() / 4, Graphics.TOP | Graphics.LEFT);
                GameCanvas.fontBig.drawString(g, Integer.toString(playerCount), avatarPlayer.getWidth() * 2, avatarPlayer.getHeight() / 2, 6);

                g.drawImage(avatarVirus, 176 - avatarVirus.getWidth() / 2, avatarVirus.getHeight() / 4, Graphics.TOP | Graphics.RIGHT);
                GameCanvas.fontBig.drawString(g, Integer.toString(enemyCount), 176 - avatarVirus.getWidth() * 2,
                        avatarVirus.getHeight() / 2, 10);

                if (GameCanvas.screenState == 6) {
                    if (turn == playerMark) {
                        turnAnim.draw(g, 0, GameCanvas.gameTime, avatarPlayer.getWidth() - avatarPlayer.getWidth() / 13,
                                avatarPlayer.getHeight() / 2 + avatarPlayer.getHeight() / 5, (byte) 0, true);
                    } else {
                        turnAnim.draw(g, 0, GameCanvas.gameTime, 176 - avatarPlayer.getWidth(),
                                avatarPlayer.getHeight() / 2 + avatarPlayer.getHeight() / 5, (byte) 0, true);
                    }
                }
            }

            if (hexAnimState == -1) {
                hexAnim.draw(g, GameCanvas.cursor, 0L, 88, interfaceImages[0].getHeight() / 4 + 2, (byte) 0, true);
                hexAnimTime = 0;
            } else {
                // Below state 3 the preview shows the neighbouring colour: one less while the
                // right arrow plays, otherwise one more, wrapped to 1 to getHexCount. Cursor 1
                // with the right arrow gives 0, which wraps to 6 on a six-colour board.
                if (hexAnimState < 3) {
                    int previewColor = GameCanvas.cursor;
                    if (rightArrowFrame != -1) {
                        previewColor--;
                    } else {
                        previewColor++;
                    }

                    if (previewColor < 1) {
                        previewColor = getHexCount();
                    } else if (previewColor > getHexCount()) {
                        previewColor = 1;
                    }

                    hexAnimState = hexAnim.draw(g, previewColor, hexAnimTime, 88,
                            interfaceImages[0].getHeight() / 4 + 2, (byte) 0, false);
                } else {
                    hexAnimState = hexAnim.draw(g, GameCanvas.cursor, hexAnimTime, 88,
                            interfaceImages[0].getHeight() / 4 + 2, (byte) 0, false);
                }
            }
        }

        // Level banner: a black strip from y = 78 to 130 with the level number between two rounded
        // bars.
        if ((GameCanvas.gameState == 4 || GameCanvas.gameState == 1) && GameCanvas.screenState == 5) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 78, 176, 52);
            g.setColor(149, 63, 80);
            g.fillRoundRect(0, 78, 176, 2, 5, 5);
            g.fillRoundRect(0, 130, 176, 2, 5, 5);
            GameCanvas.fontBig.drawString(g, new StringBuffer().append(GameCanvas.langStrings[30]).append(" ").append(level).toString(), 88, 104, 3);

        } else if (GameCanvas.gameState == 3) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 78, 176, 52);
            g.setColor(149, 63, 80);
            g.fillRoundRect(0, 78, 176, 2, 5, 5);
            g.fillRoundRect(0, 130, 176, 2, 5, 5);
            // In screenState 6 the two-player result texts are used, otherwise the single-player
            // ones; German is drawn in the small font.
            if (GameCanvas.screenState == 6) {
                if (won) {
                    if (Mid.langCodes[Mid.langIndex] == "de") {
                        smallFont.drawString(g, GameCanvas.langStrings[110], 88, 104, 3);
                    } else {
                        GameCanvas.fontBig.drawString(g, GameCanvas.langStrings[110], 88, 104, 3);
                    }
                } else {
                    if (Mid.langCodes[Mid.langIndex] == "de") {
                        GameCanvas.fontSmall.drawString(g, GameCanvas.langStrings[111], 88, 104, 3);
                    } else {
                        GameCanvas.fontBig.drawString(g, GameCanvas.langStrings[111], 88, 104, 3);
                    }
                }
            } else {
                if (won) {
                    if (Mid.langCodes[Mid.langIndex] == "de") {
                        smallFont.drawString(g, GameCanvas.langStrings[66], 88, 104, 3);
                    } else {
                        GameCanvas.fontBig.drawString(g, GameCanvas.langStrings[66], 88, 104, 3);
                    }
                } else {
                    if (Mid.langCodes[Mid.langIndex] == "de") {
                        GameCanvas.fontSmall.drawString(g, GameCanvas.langStrings[67], 88, 104, 3);
                    } else {
                        GameCanvas.fontBig.drawString(g, GameCanvas.langStrings[67], 88, 104, 3);
                    }
                }
            }
        } else if (GameCanvas.gameState == 5) {
            // State 5 shows the loss text on a plain strip.
            g.setColor(0, 0, 0);
            g.fillRect(0, 78, 176, 52);
            GameCanvas.fontBig.drawString(g, GameCanvas.langStrings[67], 88, 104, 3);
        }

        // State 8 is set by playVersusMove after every accepted move.
        if (GameCanvas.gameState == 8)
            drawTurnBanner(g);
    }

    /**
     * Plays the start animation over the player's corner while screenState is 4 or 5, until the
     * first move sets hasMoved. The anchor row is board height - 2, with the start y one and
     * three-quarter hexagons below the frame.
     */
    private static void drawStartEffect(Graphics g) {
        int columnStep = hexImages[0].getWidth() - hexImages[0].getWidth() / 4;
        int hexHeight = hexImages[0].getHeight();
        int startY = interfaceImages[0].getHeight() + hexHeight - hexHeight / 4 + hexHeight;
        int startX = hexSize == 1 ?
                interfaceImages[1].getWidth() + columnStep - columnStep / 6 :
                interfaceImages[1].getWidth() + columnStep / 2 + columnStep / columnStep;

        animCol = 0;
        animRow = board[0].length - 2;

        if ((GameCanvas.screenState == 4 || GameCanvas.screenState == 5) && !hasMoved) {
            startAnim.draw(g, 0, GameCanvas.gameTime, animCol * columnStep + startX,
                    animRow * hexHeight + startY, (byte) 0, true);
        }
    }

    /**
     * Draws the flag animation at the flag's column, one row above the board (row -1), half a
     * hexagon lower when the column is odd, timed by captureAnimTime.
     */
    private static void drawCaptureEffect(Graphics g) {
        int columnStep = hexImages[0].getWidth() - hexImages[0].getWidth() / 4;
        int hexHeight = hexImages[0].getHeight();
        int halfHeight = hexHeight / 2;
        int startY = interfaceImages[0].getHeight() + hexHeight - hexHeight / 4 + hexHeight;
        int startX = interfaceImages[1].getWidth() + columnStep / 2 + columnStep / columnStep;

        animRow = -1;
        animCol = board.length / 2;

        if (animCol % 2 == 0) {
            flagAnim.draw(g, 0, captureAnimTime, animCol * columnStep + startX,
                    animRow * hexHeight + startY, (byte) 0, true);
            return;
        }
        flagAnim.draw(g, 0, captureAnimTime, animCol * columnStep + startX,
                animRow * hexHeight + startY + halfHeight, (byte) 0, true);
    }

    // used for turn animation
    private static void drawTurnBanner(Graphics g) {
        // avatarFrames is taken once from avatarAnim and kept until releaseResources clears it.
        if (avatarFrames == null) {
            avatarFrames = avatarAnim.frames;
        }
        switch (bannerState) {
            case 0: {
                // On the banner's first frame the slide start is set: for the player from twice
                // the frame width plus 10, for the enemy from twice the width gap to frame 6.
                if (GameCanvas.gameTime == 0L) {
                    if (turn == playerMark) {
                        bannerPlayerX = avatarFrames[avatarFrame].getWidth() * 2 + 10;
                    } else {
                        bannerEnemyX = (avatarFrames[6].getWidth() - avatarFrames[avatarFrame].getWidth()) * 2;
                    }
                }

                // The strip grows 6 pixels per paint from the bottom edge.
                bannerHeight += 6;
                g.setColor(0, 0, 0);
                g.fillRect(0, 208 - bannerHeight, 176, bannerHeight);
                g.setColor(149, 63, 80);
                g.fillRoundRect(0, 208 - bannerHeight, 176, 2, 5, 5);
                g.fillRoundRect(0, 208 - 2, 176, 2, 5, 5);

                // The player's avatar slides right but never further than x = -10; with a 40-pixel
                // frame and bannerPlayerX at 90, it starts at x = -50.
                int px = avatarFrames[avatarFrame].getWidth() - bannerPlayerX;
                if (px > -10) {
                    px = -10;
                }
                // The enemy's avatar shows at most its full width from the right edge.
                if (bannerEnemyX > avatarFrames[avatarFrame].getWidth()) {
                    bannerEnemyX = avatarFrames[avatarFrame].getWidth();
                }

                g.drawImage(avatarFrames[avatarFrame],
                        turn == playerMark ? px : 176 - bannerEnemyX, 208 - avatarFrames[avatarFrame].getHeight() - 15, Graphics.TOP | Graphics.LEFT);

                bannerPlayerX -= avatarFrames[6].getWidth() / 6;
                bannerEnemyX += avatarFrames[avatarFrame].getWidth() / 6;

                // After 500 ms the strip is fixed at 52 pixels, and the banner moves to its
                // holding state with gameTime restarted.
                if (GameCanvas.gameTime > 500L) {
                    bannerHeight = 52;
                    bannerState = 1;
                    GameCanvas.gameTime = 0L;
                    bannerEnemyX = 0;
                    return;
                }
                break;
            }
            case 1:
                if (turn == playerMark) {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 208 - bannerHeight, 176, bannerHeight);
                    g.setColor(149, 63, 80);
                    g.fillRoundRect(0, 208 - bannerHeight, 176, 2, 5, 5);
                    g.fillRoundRect(0, 208 - 2, 176, 2, 5, 5);
                    g.drawImage(avatarFrames[avatarFrame], -avatarFrames[avatarFrame].getWidth() / 4,
                            208 - avatarFrames[avatarFrame].getHeight() - 15, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                g.setColor(0, 0, 0);
                g.fillRect(0, 208 - bannerHeight, 176, bannerHeight);
                g.setColor(149, 63, 80);
                g.fillRoundRect(0, 208 - bannerHeight, 176, 2, 5, 5);
                g.fillRoundRect(0, 208 - 2, 176, 2, 5, 5);
                g.drawImage(avatarFrames[avatarFrame],
                        176 - avatarFrames[avatarFrame].getWidth() + 10,
                        208 - avatarFrames[avatarFrame].getHeight() - 15, Graphics.TOP | Graphics.LEFT);
                return;
            // State 3 hands play back (gameState 2) and resets the banner for the next turn; every
            // other state draws nothing.
            case 3:
                GameCanvas.gameState = 2;
                bannerState = 0;
                bannerHeight = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Draw score screen.
     */
    public static void drawScoreScreen(Graphics g) {
        g.drawImage(GameCanvas.gameOverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        GameCanvas.drawSoftkeys(g, 1);
    }

    /**
     * Besides drawing, this computes levelScore, so addLevelScore must run after the won screen
     * has been drawn once.
     */
    public static void drawResultText(Graphics g) {
        TextFont smallFont = GameCanvas.fontSmall;

        // screenState 5 is the puzzle run: a win shows the moves left and a loss shows the score.
        if (GameCanvas.screenState == 5) {
            if (won) {
                GameCanvas.fontBig.drawString(g, GameCanvas.langStrings[72], 88, 69, 3);
                GameCanvas.fontBig.drawString(g, Integer.toString(movesLeft), 88, 104, 3);
                return;
            }
            g.setColor(0, 0, 0);
            g.fillRect(0, 179, 176, 13);
            GameCanvas.fontBig.drawString(g, GameCanvas.langStrings[78] + " " + Integer.toString(score) + " " + GameCanvas.langStrings[71],
                    88, 182, 3);
            return;
        }
        if (won) {
            GameCanvas.fontBig.drawStringInBox(g, GameCanvas.langStrings[73], 0, 0, 176, 20, 3);

            if (mode == 0) {
                // Modes 0 and 2 score 10 per owned cell plus 10 per level counted from 1: 80 cells
                // at level 3 give 800 + 40 = 840.
                levelScore = playerCount * 10 + (level + 1) * 10;
                smallFont.drawString(g, GameCanvas.langStrings[74], 17, 69, 6);
                smallFont.drawString(g, Integer.toString(playerCount) + " X " + Integer.toString(10), 176 - 17, 69, 10);

                smallFont.drawString(g, GameCanvas.langStrings[77], 17, 104, 6);
                smallFont.drawString(g, Integer.toString(level + 1) + " X " + Integer.toString(10), 176 - 17, 104, 10);

                GameCanvas.fontBig.drawChars(g, "-----------------".toCharArray(), 17, 124, 6);

                smallFont.drawString(g, GameCanvas.langStrings[78], 17, 156, 6);
                smallFont.drawString(g, Integer.toString(levelScore) + " " + GameCanvas.langStrings[71], 176 - 17, 156, 10);
            } else if (mode == 1) {
                // Mode 1 reads the seconds left from timeText into timeLimit and scores 10 per
                // second and per move left: 25 seconds and 3 moves give 280.
                timeLimit = Integer.parseInt(timeText);
                levelScore = timeLimit * 10 + movesLeft * 10;

                smallFont.drawString(g, GameCanvas.langStrings[75], 17, 69, 6);
                smallFont.drawString(g, Integer.toString(movesLeft) + " X " + Integer.toString(10), 176 - 17, 69, 10);

                smallFont.drawString(g, GameCanvas.langStrings[76], 17, 104, 6);
                smallFont.drawString(g, Integer.toString(timeLimit) + " X " + Integer.toString(10), 176 - 17, 104, 10);

                GameCanvas.fontBig.drawChars(g, "-----------------".toCharArray(), 17, 124, 6);

                smallFont.drawString(g, GameCanvas.langStrings[78], 17, 156, 6);
                smallFont.drawString(g, Integer.toString(levelScore) + " " + GameCanvas.langStrings[71], 176 - 17, 156, 10);
            } else if (mode == 2) {
                levelScore = playerCount * 10 + (level + 1) * 10;

                smallFont.drawString(g, GameCanvas.langStrings[74], 17, 69, 6);
                smallFont.drawString(g, Integer.toString(playerCount) + " X " + Integer.toString(10), 176 - 17, 69, 10);

                smallFont.drawString(g, GameCanvas.langStrings[77], 17, 104, 6);
                smallFont.drawString(g, Integer.toString(level + 1) + " X " + Integer.toString(10), 176 - 17, 104, 10);

                GameCanvas.fontBig.drawChars(g, "-----------------".toCharArray(), 17, 124, 6);

                smallFont.drawString(g, GameCanvas.langStrings[78], 17, 156, 6);
                smallFont.drawString(g, Integer.toString(levelScore) + " " + GameCanvas.langStrings[71], 176 - 17, 156, 10);
            }

            GameCanvas.fontBig.drawString(g, GameCanvas.langStrings[79], 88, 195, 3);
        }
    }

    public static void addLevelScore() {
        // Adds the last computed level score; calling it twice for one level counts that level
        // twice.
        totalScore += levelScore;
    }

    // keeps the best total per group of four stages
    public static boolean recordBestScore() {
        // Replaces only a strictly higher total; level 7 writes slot 1.
        if (bestScores[level / 4] < totalScore) {
            bestScores[level / 4] = totalScore;
            return true;
        }
        return false;
    }

    public static void drawTotalScreen(Graphics g) {
        g.drawImage(GameCanvas.winImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0, 0, 0);
        g.fillRect(0, 179, 176, 13);
        GameCanvas.fontBig.drawString(g, GameCanvas.langStrings[78] + " " + Integer.toString(totalScore) + " " + GameCanvas.langStrings[71],
                88, 182, 3);
        GameCanvas.drawSoftkeys(g, 1);
    }

    private String remainingTimeText() {
        // Seconds left, in whole seconds of gameTime: a limit of 60 and 45 500 ms give 15. At zero
        // or below the game ends as lost with a 2000 ms hold, and 0 is shown.
        elapsedSeconds = (int) (GameCanvas.gameTime / 1000L);
        int n = timeLimit - elapsedSeconds;
        if (n <= 0) {
            GameCanvas.gameState = 3;
            GameCanvas.gameTime  = 2000L;
            won = false;
            n = 0;
        }

        return Integer.toString(n);
    }

    public final int getElapsedMillis() {
        // Whole seconds only, so 45 500 ms elapsed reads back as 45 000.
        return elapsedSeconds * 1000;
    }

    public static void initTransition(boolean transOut) {
        // Sizes the curtain grid to the screen plus a margin: a 20 by 20 curtain gives (176 / 20 +
        // 4) by (208 / 20 + 2) = 12 by 12 cells. Covering starts empty with a count of 0, and
        // uncovering starts full with the count at the cell total.
        transitionCells = new boolean[176 / curtainImage.getWidth() + 4][208 / curtainImage.getHeight() + 2];

        for (int i = 0; i < transitionCells.length; i++) {
            for (int y = 0; y < transitionCells[0].length; y++) {
                transitionCells[i][y] = !transOut;
            }
        }
        if (transOut) {
            transitionSteps = 0;
            transitionCount = 0;
        } else {
            transitionCount = transitionCells[0].length * transitionCells.length;
        }
        transitionDone = false;
    }

    public static boolean isTransitionDone() {
        return transitionDone;
    }

    /** Covers (transOut) or uncovers the screen with curtain hexagons at random cells. */
    public static void drawTransition(Graphics g, boolean transOut) {
        // Each call runs four steps while transitionTick alternates, so two cells change per call
        // when the tick is set on entry.
        g.setClip(0, 0, 176, 208);
        int found;

        for (int i = 0; i < 4; i++) {
            int columnStep = curtainImage.getWidth() - curtainImage.getWidth() / 4;
            int rowHeight = curtainImage.getHeight();

            if (transOut) {
                found = 0;
                if (transitionTick) {
                    // Random cells are tried until a free one is found; the fullness check inside
                    // the loop ends the search once every cell is covered.
                    while (found == 0) {
                        int y = RandomUtil.range(0, transitionCells[0].length - 1);
                        int x = RandomUtil.range(0, transitionCells.length - 1);

                        if (!transitionCells[x][y]) {
                            transitionCount++;
                            transitionCells[x][y] = true;
                            found = 1;

                            // Only the newly covered cell is drawn. Odd columns sit half a row
                            // lower, and each curtain is centred on its cell's corner.
                            if (x % 2 == 0) {
                                g.drawImage(curtainImage, x * columnStep - curtainImage.getWidth() / 2, y * rowHeight - curtainImage.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
                            } else {
                                g.drawImage(curtainImage, x * columnStep - curtainImage.getWidth() / 2, y * rowHeight + rowHeight / 2 - curtainImage.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
                            }
                        }

                        if (transitionCount >= transitionCells[0].length * transitionCells.length) {
                            transitionDone = true;
                            found = 1;
                        }
                    }
                }
                transitionSteps++;
                transitionTick = !transitionTick;
            } else {
                // Uncovering redraws every covered cell on each step, then removes one random
                // covered cell on tick steps until the count reaches 0.
                for (int x = 0; x < transitionCells.length; x++) {
                    for (int y = 0; y < transitionCells[0].length; y++) {

                        if (x % 2 == 0) {
                            if (!transitionCells[x][y]) {
                                continue;
                            }
                            g.drawImage(curtainImage, x * columnStep - curtainImage.getWidth() / 2, y * rowHeight - curtainImage.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
                        } else {
                            if (!transitionCells[x][y]) {
                                continue;
                            }
                            g.drawImage(curtainImage, x * columnStep - curtainImage.getWidth() / 2, y * rowHeight + rowHeight / 2 - curtainImage.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }

                if (transitionTick) {
                    found = 0;
                    while (found == 0) {
                        int y = RandomUtil.range(0, transitionCells[0].length - 1);
                        int x = RandomUtil.range(0, transitionCells.length - 1);

                        if (transitionCells[x][y]) {
                            transitionCount--;
                            transitionCells[x][y] = false;
                            found = 1;
                        }

                        if (transitionCount <= 0) {
                            transitionDone = true;
                            found = 1;
                        }
                    }
                }
                transitionSteps++;
                transitionTick = !transitionTick;
            }
        }
    }
}
