package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import z.playw.template.Mid;

public final class GameCanvas extends Canvas {

    public DialogScreen dialog = null;
    public static byte screenState = 0;
    public static byte menuIndex = 0;
    public static byte gameMenuIndex = 0;
    public static byte gameState = 0;
    public static Image zedImage;
    public static int zedX;
    public static int zedY;
    public static int zedHeight;
    public static int zedWidth = 85;
    public static long stateStartTime;
    public static int introStep = 0;
    private int[] ringSize = new int[2];
    private int[] ringSize2 = new int[2];
    public static int[][] introCircles = new int[2][];
    public static int[] introPixels;
    public static int backgroundColor = -16777216;
    public static int arcColor = -6951677;
    public static int centerX = 43;
    public static int centerY = 23;
    public static int highlightColor = -16711936;
    public static String[] langStrings;
    public static MultiTapKeys input = new MultiTapKeys("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    public static TextFont fontBig;
    public static TextFont fontSmall;
    public static Image backgroundImage;
    public static Image coverImage;
    public static Image gameOverImage;
    public static Image winImage;
    public static Image logoImage;
    public static AnimationPlayer menuAnimation;
    public static AnimationPlayer menuBodyAnimation = null;
    public static int menuMusic;
    public static boolean musicLoaded = false;
    public static int winMusic;
    public static int gameOverMusic;
    public static int progress = 0;
    public static int progressMax = 0;
    public static boolean loading = false;
    public static byte menuFlags = 0;
    public static short[][] menuLinks = { { 12, 13, 15, 17, 18, 20 }, { 24, 25, 26 }, { 27, 28, 29 },
            { 31, 32, 33 }, { 35, 34 }, { 37, 38 }, Mid.langLinks, { 39, 40 }, { 46, 48 }, { 41, 42, 44 } };
    public static short[][] gameMenuLinks = { { 35, 18, 23 }, new short[0], { 39, 40 }, { 46, 48 } };
    public short[] currentLinks;
    // undo stack: 10 entries of 10 bytes (menu index, flags, selected row, scroll offset)
    public byte[] undoBuffer = new byte[100];
    public int undoPointer = -1;
    public int[] menuBounds = new int[4];
    public static int difficulty;
    public int highscoreStatus = -1;
    public static HexBoard hexBoard;
    public static int gameMode;
    private static int score = 0;
    private static byte[] levelUnlocked = { 1, 0, 0, 0, 0 };
    private static byte selectedLevel = 0;
    public boolean menuLoaded = false;
    private static int[] campaignRecords;
    private static int[] puzzleRecords;
    public boolean drawReady = false;
    private int rowPadding = 8;
    private int borderWidth = 2;
    private int innerPadding = rowPadding - (borderWidth << 1);
    private int iconPadding = 16 - 4;
    private int listMode;
    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;
    private int[] rowHeights;
    private int contentHeight;
    private int rowSpacing;
    private short[] rowLinks;
    private int scrollMode;
    private int pendingRow = -1;
    private long lastScrollTime;
    private boolean wrap;
    private int selectedRow;
    private int firstVisible;
    private int lastVisible;
    private int listScroll = -1;
    public TextFont currentFont;
    public int tickOffset = 0;
    public static long gameTime = 0L;
    public static long frameTime = 0L;
    public static int touchX = 0;
    public static int touchY = 0;
    public static int cursor = 1;
    public boolean cursorFound;
    public static boolean active = false;
    public static boolean repaintPending = false;
    public static long lastMusicTime = 0L;
    public static long frameTotal = 0L;
    public static long lastFrameTime;
    public static int accumulator;
    public static HighscoreEntry[] statsEntries;
    public static int entryCount;
    public static String[] strings;
    public static HighscoreEntry[] highscoreEntries;
    public static int rank;
    public static OnlineEntry[] onlineEntries;
    public static int selectedOnline;
    public static Message[] messages;

    public GameCanvas() {
        char[] chars = { '9', '7', '1', '0', '3' };
        setFullScreen(true);
        introStep = 0;
        gameState = 0;
        screenState = 0;
        menuIndex = 0;
        highscoreStatus = -1;
        hexBoard = new HexBoard();
    }

    private void setFullScreen(boolean full) {
        super.setFullScreenMode(full);
    }

    public final void stepLoading() {
        if (loading) {
            repaint();
            serviceRepaints();
            progress++;
        }
    }

    private void loadIntro() {
        loading = true;
        progressMax = 3;
        progress = 0;
        stepLoading();
        ResourceLoader.getInstance();
        zedImage = ResourceLoader.loadImage("zed.png");
        zedHeight = zedImage.getHeight();
        zedX = 88 - (zedWidth >> 1);
        zedY = 104 - (zedHeight >> 1);
        stepLoading();
        loading = false;
    }

    private static void releaseZedImage() {
        zedImage = null;
        System.gc();
    }

    private void loadFonts() {
        loading = true;
        progressMax = 2;
        progress = 0;
        stepLoading();
        String[] resourceNames = { "fontBig.ajofont", "fontSmall.ajofont" };
        ResourceLoader.getInstance();
        stepLoading();
        fontBig = TextFont.fromBytes(ResourceLoader.getInstance().loadBytes(resourceNames[0]));
        ResourceLoader.getInstance();
        fontSmall = TextFont.fromBytes(ResourceLoader.getInstance().loadBytes(resourceNames[1]));
        ResourceLoader.getInstance();
        stepLoading();
        progress = progressMax;
        stepLoading();
        loading = false;
    }

    public static void releaseFontBig() {
        fontBig = null;
        System.gc();
    }

    private static void loadMenuResources() {
        if (!musicLoaded) {
            MidiPlayer.getInstance();
            menuMusic = MidiPlayer.loadMidi("menu.mid");
            ResourceLoader.getInstance();
            MidiPlayer.getInstance();
            winMusic = MidiPlayer.loadMidi("Win.mid");
            ResourceLoader.getInstance();
            MidiPlayer.getInstance();
            gameOverMusic = MidiPlayer.loadMidi("GameOver.mid");
            ResourceLoader.getInstance();
        }
        musicLoaded = true;
    }

    private void loadMenuBackground() {
        loading = true;
        progress = 0;
        progressMax = 2;
        stepLoading();
        ResourceLoader.getInstance();
        coverImage = ResourceLoader.loadImage("portada.png");
        ResourceLoader.getInstance();
        ResourceLoader.getInstance();
        backgroundImage = ResourceLoader.loadImage("m_bg.png");
        ResourceLoader.getInstance();
        stepLoading();
        fontBig = TextFont.fromBytes(ResourceLoader.getInstance().loadBytes("fontBig.ajofont"));
        ResourceLoader.getInstance();
        fontSmall = TextFont.fromBytes(ResourceLoader.getInstance().loadBytes("fontSmall.ajofont"));
        ResourceLoader.getInstance();
        stepLoading();
        loading = false;
    }

    private void loadMenu() {
        if (menuLoaded) {
            return;
        }
        loading = true;
        progressMax = 5;
        progress = 0;
        stepLoading();
        ResourceLoader.getInstance();
        stepLoading();
        ResourceLoader.getInstance();
        backgroundImage = ResourceLoader.loadImage("m_bg.png");
        ResourceLoader.getInstance();
        ResourceLoader.getInstance();
        logoImage = ResourceLoader.loadImage("logo.png");
        ResourceLoader.getInstance();
        stepLoading();
        loadMenuResources();
        stepLoading();
        progress = progressMax;
        menuAnimation = new AnimationPlayer(ResourceLoader.getInstance().loadBytes("AnimacionHexagonoSelectorMenu.ajo"), 0);
        ResourceLoader.getInstance();
        loadMenuBody();
        stepLoading();
        menuLoaded = true;
        loading = false;
    }

    private static void loadMenuBody() {
        if (menuBodyAnimation == null) {
            menuBodyAnimation = new AnimationPlayer(ResourceLoader.getInstance().loadBytes("menuBody.ajo"), 0);
            ResourceLoader.getInstance();
        }
    }

    public final void releaseMenu() {
        backgroundImage = null;
        menuBodyAnimation = null;
        System.gc();
        menuLoaded = false;
    }

    public final void releaseGameState() {
        HexBoard.releaseResources();
        System.gc();
    }

    private void setLanguage(int lang) {
        progress = 0;
        progressMax = 3;
        loading = true;
        stepLoading();
        Mid.langIndex = lang;
        Mid.saveSettings();
        stepLoading();
        langStrings = loadStringTable(new StringBuffer().append("lang").append(Mid.langCodes[Mid.langIndex]).append(".dat").toString());
        stepLoading();
        strings = loadStringTable(new StringBuffer().append("highscores").append(Mid.langCodes[Mid.langIndex]).append(".dat").toString());
        stepLoading();
        loading = false;
        input.clearQueue();
    }

    private static String[] loadStringTable(String resourceName) {
        String[] result = null;
        try {
            byte[] data = ResourceLoader.getInstance().loadBytes(resourceName);
            Vector vec = new Vector();
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            for (int b = bais.read(); b != -1; b = bais.read()) {
                if (b != '\n') {
                    baos.write(b);
                }
                if (b == '\n') {
                    byte[] bytes = baos.toByteArray();
                    String str = new String(bytes, "UTF-8");
                    vec.addElement(str);
                    baos.reset();
                }
            }
            if (baos.size() > 0) {
                vec.addElement(new String(baos.toByteArray(), "UTF-8"));
            }
            result = new String[vec.size()];
            for (int i = 0; i < vec.size(); i++) {
                result[i] = (String) vec.elementAt(i);
                result[i] = replaceAll(result[i], "^", "\n");
                if (result[i].endsWith("\r")) {
                    result[i] = result[i].substring(0, result[i].length() - 1);
                }
            }
            return result;
        } catch (Exception exception) {
            return null;
        }
    }

    private void loadHighscores() {
        DataInputStream in = Mid.openRecord("sg");
        try {
            for (int i = 0; i < HexBoard.bestScores.length; i++) {
                HexBoard.bestScores[i] = in.readInt();
            }
            highscoreStatus = 0;
        } catch (Exception exception) {
            highscoreStatus = -1;
            for (int i = 0; i < HexBoard.bestScores.length; i++) {
                HexBoard.bestScores[i] = 0;
            }
            saveHighscores();
        }
    }

    private static void saveHighscores() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(baos);
            for (int i = 0; i < HexBoard.bestScores.length; i++) {
                stream.writeInt(HexBoard.bestScores[i]);
            }
            Mid.saveRecord("sg", baos);
            stream.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadLocalRecords() {
        DataInputStream stream = Mid.openRecord("sr");
        campaignRecords = new int[3];
        puzzleRecords = new int[3];
        try {
            for (int i = 0; i < campaignRecords.length; i++) {
                campaignRecords[i] = stream.readInt();
            }
            for (int i = 0; i < puzzleRecords.length; i++) {
                puzzleRecords[i] = stream.readInt();
            }
            if (screenState == 5) {
                int val = HexBoard.score;
                for (int i = 0; i < puzzleRecords.length; i++) {
                    if (val > puzzleRecords[i]) {
                        int temp = puzzleRecords[i];
                        puzzleRecords[i] = val;
                        val = temp;
                    }
                }
            } else if (screenState == 7) {
                int val = score;
                for (int i = 0; i < campaignRecords.length; i++) {
                    if (val > campaignRecords[i]) {
                        int temp = campaignRecords[i];
                        campaignRecords[i] = val;
                        val = temp;
                    }
                }
            }
        } catch (Exception exception) {
            for (int i = 0; i < campaignRecords.length; i++) {
                campaignRecords[i] = 0;
            }
            for (int i = 0; i < puzzleRecords.length; i++) {
                puzzleRecords[i] = 0;
            }
            if (screenState == 5) {
                puzzleRecords[0] = HexBoard.score;
            } else if (screenState == 7) {
                campaignRecords[0] = score;
            }
        }
        saveLocalRecords();
    }

    private static void saveLocalRecords() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(baos);
            for (int i = 0; i < campaignRecords.length; i++) {
                stream.writeInt(campaignRecords[i]);
            }
            for (int i = 0; i < puzzleRecords.length; i++) {
                stream.writeInt(puzzleRecords[i]);
            }
            Mid.saveRecord("sr", baos);
            stream.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
        input.clearQueue();
    }

    public final void paint(Graphics g) {
        paintFrame(g);
    }

    private void paintFrame(Graphics g) {
        if (!active) {
            g.setColor(-16777216);
            g.fillRect(0, 0, 176, 208);
            return;
        }
        if (loading) {
            paintProgress(g);
            return;
        }
        if (dialog != null) {
            if (dialog.mode == 4 || dialog.mode == 5 || dialog.mode == 7 || dialog.mode == 12) {
                paintList(g);
            }
            dialog.paint(g);
            return;
        }
        switch (screenState) {
            case 0:
                paintIntro(g);
                break;
            case 1:
                paintSplash(g);
                break;
            case 2:
                paintTitle(g);
                break;
            case 3:
                paintLevelSelect(g);
                break;
            case 4:
            case 5:
            case 6:
                if (gameState == 0 || gameState == 9) {
                    g.setClip(0, 0, 176, 208);
                    HexBoard.drawTransition(g, true);
                } else if (gameState == 1) {
                    hexBoard.paint(g);
                    HexBoard.drawTransition(g, false);
                } else if (gameState == 5) {
                    g.setClip(0, 0, 176, 208);
                    HexBoard.drawTransition(g, true);
                } else if (gameState == 6) {
                    g.setClip(0, 0, 176, 208);
                    HexBoard.drawScoreScreen(g);
                    if (screenState == 5) {
                        HexBoard.drawResultText(g);
                    }
                } else if (gameState == 7) {
                    hexBoard.paint(g);
                    paintMessage(g);
                } else if (gameState == 10) {
                    HexBoard.drawResultText(g);
                } else if (gameState == 11) {
                    HexBoard.drawTotalScreen(g);
                } else {
                    hexBoard.paint(g);
                }
                break;
            case 7:
                paintTitle(g);
                break;
            default:
                break;
        }
    }

    private void paintIntro(Graphics g) {
        drawReady = false;
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        switch (introStep) {
            case 1:
            case 5:
                g.drawImage(zedImage, zedX, zedY, 20);
                g.drawRGB(introPixels, 0, zedWidth, zedX, zedY, zedWidth, zedHeight, true);
                break;
            case 2:
                g.drawImage(zedImage, zedX, zedY, 20);
                break;
            case 3:
                g.drawImage(zedImage, zedX, zedY, 20);
                paintCircles(g, 0, gameTime, 0);
                if (gameTime - stateStartTime < 150L) {
                    g.drawRGB(introCircles[0], 0, 70, zedX + centerX - 35, zedY + centerY - 35, 70, 70, true);
                }
                if (gameTime - stateStartTime > 150L) {
                    paintCircles(g, 1, gameTime - 150L, -10);
                    if (gameTime - 150L - stateStartTime < 100L) {
                        g.drawRGB(introCircles[1], 0, 70, zedX + centerX - 35, zedY + centerY - 35, 70, 70, true);
                    }
                }
                break;
            case 4:
                g.drawImage(zedImage, zedX, zedY, 20);
                break;
            default:
                break;
        }
        drawReady = true;
    }

    private static void paintSplash(Graphics g) {
        g.drawImage(coverImage, 0, 0, 20);
        fontBig.drawString(g, langStrings[79], 88, 195, 3);
    }

    private void paintCircles(Graphics g, int i, long time, int modifier) {
        int color = (int) (320L * (time - stateStartTime) / 400L) + 10 + modifier;
        g.setColor(shadeColor(arcColor, -color));
        for (int t = 0; t < 1; t++) {
            g.drawArc(zedX + centerX - (ringSize[i] >> 1) - (1 - t), zedY + centerY - (ringSize[i] >> 1) - (1 - t),
                    ringSize[i] + (1 - t << 1), ringSize[i] + (1 - t << 1), 0, 360);
        }
        if (ringSize2[i] > 0) {
            color = (int) (350L * (time - stateStartTime - 150L) / 200L) + 50 + modifier;
            g.setColor(shadeColor(arcColor, -color));
            for (int t = 0; t < 1; t++) {
                g.drawArc(zedX + centerX - (ringSize2[i] >> 1) - (1 - t), zedY + centerY - (ringSize2[i] >> 1) - (1 - t),
                        ringSize2[i] + (1 - t << 1), ringSize2[i] + (1 - t << 1), 0, 360);
            }
        }
    }

    private static int shadeColor(int color, int delta) {
        int blue = (0xFF & color) + delta;
        int green = ((0xFF00 & color) >> 8) + delta;
        int red = ((0xFF0000 & color) >> 16) + delta;
        int alpha = (~0xFFFFFF & color) >> 24;
        if (blue > 255) {
            blue = 255;
        }
        if (blue < 0) {
            blue = 0;
        }
        if (green > 255) {
            green = 255;
        }
        if (green < 0) {
            green = 0;
        }
        if (red > 255) {
            red = 255;
        }
        if (red < 0) {
            red = 0;
        }

        return (0xFF & alpha) << 24 | (0xFF & red) << 16 | (0xFF & green) << 8 | (0xFF & blue);
    }

    private void paintTitle(Graphics g) {
        drawBackground(g);
        g.setClip(0, 0, 176, 208);
        if (menuIndex == 6) {
            fontBig.drawStringInBox(g, Mid.langTitles[Mid.langIndex], 0, 0, 176, 20, 3);
        } else if (menuIndex == 0) {
            g.drawImage(logoImage, 0, 0, 20);
        } else if (listMode == 3) {
            fontBig.drawStringInBox(g, langStrings[43], 0, 0, 176, 20, 3);
        } else {
            fontBig.drawStringInBox(g, langStrings[menuIndex], 0, 0, 176, 20, 3);
        }
        paintList(g);
        drawSoftkeys(g, menuFlags);
    }

    private void paintMessage(Graphics g) {
        g.setClip(0, 0, 176, 208);
        if (menuIndex == 6) {
            fontBig.drawStringInBox(g, Mid.langTitles[Mid.langIndex], 0, 0, 176, 20, 3);
        } else {
            fontBig.drawStringInBox(g, langStrings[69], 0, 0, 176, 20, 3);
        }
        paintList(g);
        drawSoftkeys(g, menuFlags);
    }

    public static void drawBackground(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 20);
    }

    public static void drawSoftkeys(Graphics g, int flags) {
        fontBig.setStyle(0);
        if ((flags & 1) == 1) {
            fontBig.drawString(g, langStrings[55], 2, 198, 6);
        }
        if ((flags & 2) == 2) {
            fontBig.drawString(g, langStrings[56], 174, 198, 10);
        } else if ((flags & 4) == 4) {
            fontBig.drawString(g, langStrings[57], 174, 198, 10);
        } else if ((flags & 8) == 8) {
            fontBig.drawString(g, langStrings[58], 174, 198, 10);
        } else if ((flags & 16) == 16) {
            fontBig.drawString(g, langStrings[22], 174, 198, 10);
        } else if ((flags & 32) == 32) {
            fontSmall.drawString(g, langStrings[59], 174, 195, 10);
        }
    }

    private static void paintLevelSelect(Graphics g) {
        drawBackground(g);
        g.setClip(0, 0, 176, 208);
        menuBodyAnimation.draw(g, 0, gameTime, 88, 104, (byte) 0, true);
        for (int s = 0; s < levelUnlocked.length; s++) {
            if (levelUnlocked[s] != 0) {
                if (s == selectedLevel) {
                    menuBodyAnimation.draw(g, s + 1, gameTime, 88, 104, (byte) 0, true);
                } else {
                    menuBodyAnimation.drawFrame(g, s + 1, 88, 104, (byte) 0);
                }
            }
        }

        fontBig.drawStringInBox(g, langStrings[2], 0, 0, 176, 20, 3);
        if (HexBoard.bestScores[selectedLevel] > 0) {
            fontBig.drawString(g, new StringBuffer().append(Integer.toString(HexBoard.bestScores[selectedLevel])).append(" ")
                    .append(langStrings[71]).toString(), 88, 184, 3);
        }

        drawSoftkeys(g, menuFlags);
    }

    private static void paintProgress(Graphics g) {
        if (gameState == 9 || gameState == 10 || gameState == 1 || (gameState == 0 && (screenState == 5 || screenState == 4))) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 173, 176, 41);
        }

        g.setColor(-65475);
        g.fillRect(4, 202, 168, 4);
        g.setColor(-16777216);
        g.fillRect(5, 203, 166, 2);
        g.setColor(-3014142);
        g.fillRect(5, 203, progress * 166 / progressMax, 2);
        if (gameState == 9 || gameState == 10 || gameState == 1 || (gameState == 0 && (screenState == 5 || screenState == 4))) {
            fontSmall.drawString(g, langStrings[106], 88, 183, 3);
        }
    }

    private void setupList(int mode, int[] bounds, int rowCount, int rowHeight, int rowSpacing, boolean wrapFlag,
            int scrollMode, short[] rowLinks) {
        setupListSpacing(mode, bounds, rowCount, rowHeight, rowSpacing, wrapFlag, scrollMode, 0, -1, rowLinks);
    }

    private void setupListSpacing(int mode, int[] bounds, int rowCount, int rowHeight, int rowSpacing, boolean wrapFlag,
            int scrollMode, int selected, int scrollOffset, short[] rowLinks) {
        int[] heights = new int[rowCount];
        for (int i = 0; i < heights.length; i++) {
            heights[i] = rowHeight;
        }
        setupListRows(mode, bounds, heights, rowSpacing, wrapFlag, scrollMode, selected, scrollOffset, rowLinks);
    }

    private void setupListRows(int mode, int[] bounds, int[] rowHeights, int rowSpacing, boolean wrapFlag, int scrollMode,
            int selected, int scrollOffset, short[] rowLinks) {

        listMode = mode;
        listX = bounds[0];
        listY = bounds[1] + rowPadding;
        listWidth = bounds[2];
        listHeight = bounds[3] - (rowPadding << 1);
        this.rowLinks = rowLinks;
        if (this.rowLinks != null) {
            listY += iconPadding;
            listHeight -= iconPadding << 1;
        }

        this.rowHeights = rowHeights;
        this.rowSpacing = rowSpacing;
        this.scrollMode = scrollMode;
        wrap = true;
        if (this.scrollMode == 1) {
            wrap = false;
        }

        selectedRow = selected;
        firstVisible = 0;
        listScroll = scrollOffset;
        contentHeight = rowsHeight(rowHeights.length - 1, true);

        boolean uniform = true;
        int baseHeight = rowHeights[0];
        for (int i = 1; i < rowHeights.length && uniform; i++) {
            if (baseHeight != rowHeights[i]) {
                uniform = false;
            }
        }

        if (contentHeight <= listHeight) {
            listScroll = listY + (listHeight - contentHeight >> 1);
        } else {
            if (wrapFlag && uniform) {
                // shrink the viewport to a whole number of rows and center it
                int visibleRows = listHeight / (rowHeights[0] + rowSpacing);
                int visibleHeight = visibleRows * (rowHeights[0] + rowSpacing);
                if (visibleHeight + rowHeights[0] <= listHeight) {
                    visibleHeight += rowHeights[0];
                } else {
                    visibleHeight -= rowSpacing;
                }
                listY += listHeight - visibleHeight >> 1;
                listHeight = visibleHeight;
            }

            if (listScroll == -1) {
                listScroll = listY - rowsHeight(firstVisible - 1, true);
            }
        }

        computeVisible();
    }

    private void computeVisible() {
        firstVisible = -1;
        lastVisible = rowHeights.length - 1;
        int pos = listScroll;

        for (int i = 0; i < rowHeights.length; i++) {
            if (firstVisible == -1 && pos + rowHeights[i] > listY) {
                firstVisible = i;
            }

            if (pos >= listY + listHeight) {
                lastVisible = i - 1;
                return;
            }

            pos += rowHeights[i] + rowSpacing;
        }
    }

    private int rowsHeight(int count, boolean includeSpacing) {
        int height = 0;

        for (int i = 0; i <= count && i < rowHeights.length; i++) {
            height += rowHeights[i];
            if (i < rowHeights.length - 1 && (i < count || includeSpacing)) {
                height += rowSpacing;
            }
        }

        return height;
    }

    private void updateScroll() {
        if (pendingRow == -1) {
            return;
        }

        if (scrollMode == 0 && gameTime - lastScrollTime > 400L || scrollMode == 1) {
            scrollBy(pendingRow);
        }
    }

    private void scrollBy(int direction) {
        lastScrollTime = gameTime;
        pendingRow = direction;

        if (scrollMode == 0) {
            int offset;

            if (pendingRow == 0) {

                if (selectedRow < rowHeights.length - 1) {
                    selectedRow++;
                }
                if (contentHeight > listHeight && selectedRow >= lastVisible) {
                    lastVisible = selectedRow + 1;
                    if (lastVisible > rowHeights.length - 1) {
                        lastVisible = rowHeights.length - 1;
                    }
                } else if (selectedRow < lastVisible - 1
                        || listScroll + rowsHeight(lastVisible, false) <= listY + listHeight) {
                    return;
                }

                listScroll = listY + (listHeight - rowsHeight(lastVisible, false));
                offset = rowsHeight(selectedRow - 1, true);
                if (listScroll + offset < listY) {
                    listScroll = listY - offset;
                }
                if (listScroll > listY) {
                    listScroll = listY;
                }
            } else if (pendingRow == 1) {
                if (selectedRow > 0) {
                    selectedRow--;
                }
                if (contentHeight > listHeight && selectedRow <= firstVisible) {
                    firstVisible = selectedRow - 1;
                    if (firstVisible < 0) {
                        firstVisible = 0;
                    }
                } else if (selectedRow != firstVisible + 1
                        || listScroll + rowsHeight(firstVisible - 1, false) >= listY) {
                    return;
                }

                listScroll = listY - rowsHeight(firstVisible - 1, true);
                offset = rowsHeight(selectedRow, false);
                if (listScroll + offset > listY + listHeight) {
                    listScroll = listY + listHeight - offset;
                }
                if (listScroll + contentHeight < listY + listHeight) {
                    listScroll = listY;
                }
            }

        } else if (scrollMode == 1 && contentHeight > listHeight) {
            if (pendingRow == 0) {
                listScroll -= 2;
                if (listScroll + contentHeight < listY + listHeight) {
                    listScroll = listY + listHeight - contentHeight;
                }
            } else if (pendingRow == 1) {
                listScroll += 2;
                if (listScroll > listY) {
                    listScroll = listY;
                }
            }
        }
        computeVisible();
    }

    private void paintList(Graphics g) {
        int currentY = listScroll;
        if (listMode == 1) {
            currentY = 29;
        } else if (listMode == 3) {
            currentY = 41;
        } else if (listMode == 7) {
            currentY = 34;
        }

        for (int i = 0; i < firstVisible; i++) {
            currentY += rowHeights[i] + rowSpacing;
        }

        if (listMode == 1) {
            if (statsEntries.length != 0) {
                for (int i = 0; i < statsEntries.length; i++) {
                    boolean selected = false;
                    if (wrap) {
                        if (i == selectedRow) {
                            selected = true;
                        } else {
                            selected = false;
                        }
                    }

                    paintRow(g, i, currentY, selected);
                    currentY += rowHeights[0] + 7;
                }
            } else {
                fontBig.drawCharsInBox(g, langStrings[107].toCharArray(), 0, 0, 176, 208, 3);
            }
        } else if (listMode == 2) {

            for (int i = 0; i < onlineEntries.length; i++) {
                g.setClip(listX, listY, listWidth, listHeight);
                boolean selected = false;
                if (wrap) {
                    if (i == selectedRow) {
                        selected = true;
                    } else {
                        selected = false;
                    }
                }

                paintRow(g, i, currentY, selected);
                currentY += rowHeights[0];
            }
        } else if (listMode == 7) {
            for (int i = firstVisible; i <= highscoreEntries.length - 1; i++) {
                g.setClip(listX, listY, listWidth, listHeight);
                boolean selected = false;
                if (wrap) {
                    if (i == selectedRow) {
                        selected = true;
                    } else {
                        selected = false;
                    }
                }

                paintRow(g, i, currentY, selected);
                currentY += rowHeights[0] - rowHeights[0] / 3;
            }
        } else if (listMode == 3) {

            for (int i = firstVisible; i <= 5; i++) {
                boolean selected = false;
                if (wrap) {
                    if (i == selectedRow) {
                        selected = true;
                    } else {
                        selected = false;
                    }
                }

                paintRow(g, i, currentY, selected);
                currentY += rowHeights[0];
                if (i == 2) {
                    currentY += rowHeights[0] + 5;
                }
            }
        } else {

            g.setClip(listX, listY, listWidth, listHeight + 6);
            for (int i = firstVisible; i <= lastVisible; i++) {
                boolean selected = false;
                if (wrap) {
                    if (i == selectedRow) {
                        selected = true;
                    } else {
                        selected = false;
                    }
                }

                paintRow(g, i, currentY, selected);
                currentY += rowHeights[i] + rowSpacing;
            }
        }

        g.setClip(0, 0, 176, 208);
        if (firstVisible > 0) {
            drawArrow(g, listX + (listWidth >> 1), listY - rowPadding + borderWidth, innerPadding, true, -16777216);
            if (rowLinks != null && firstVisible > 0) {
                fontBig.drawString(g, langStrings[rowLinks[firstVisible - 1]], listX + (listWidth >> 1),
                        listY - rowPadding - (iconPadding >> 1), 3);
            }
        }

        if (lastVisible < rowHeights.length - 1) {
            drawArrow(g, listX + (listWidth >> 1), listY + listHeight + borderWidth, innerPadding, false, -16777216);
            if (rowLinks != null && lastVisible < rowLinks.length - 1) {
                fontBig.drawString(g, langStrings[rowLinks[lastVisible + 1]], listX + (listWidth >> 1),
                        listY + listHeight + rowPadding + (iconPadding >> 1), 3);
            }
        }

        g.setColor(-16777216);
    }

    private void paintRow(Graphics g, int index, int y, boolean selected) {
        switch (listMode) {
            case 0:
                paintCenteredRow(g, index, y, selected);
                return;
            case 1:
                if (index == entryCount - 1) {
                    g.setColor(-8100297);
                    g.fillRect(listX, y + index * 5, listWidth - 1, rowHeights[0] + 5);
                }
                if (index == 5 && entryCount > 6) {
                    g.setColor(-8100297);
                    g.fillRect(listX, y, listWidth - 1, rowHeights[0] + 5);
                }
                currentFont = fontSmall;
                if (rowHeights.length == 7 && index == 5) {
                    g.setColor(-16777216);
                    g.drawRect(listX, y, listWidth - 2, rowHeights[index]);
                    g.setColor(-1521393);
                    g.drawRect(listX + 1, y + 1, listWidth - 3, rowHeights[index] - 2);
                    currentFont.drawString(g, "...", 88, y + (currentFont.lineHeight >> 2), 3);
                    return;
                }
                if (rowHeights.length == 7 && index == 6) {
                    g.setColor(-8100297);
                    g.fillRect(listX, y, listWidth - 1, rowHeights[index] - 1);
                    g.setColor(-16777216);
                    g.drawRect(listX, y, listWidth - 2, rowHeights[index]);
                    g.setColor(-1521393);
                    g.drawRect(listX + 1, y + 1, listWidth - 3, rowHeights[index] - 2);
                    index--;
                    y += 3;
                    currentFont.drawString(g, new StringBuffer().append(Integer.toString(statsEntries[index].number))
                            .append(".").toString(), 5, y + (currentFont.lineHeight >> 2), 20);
                    currentFont.drawString(g, statsEntries[index].name, 171, y + (currentFont.lineHeight >> 2), 24);
                    currentFont.drawString(g, new StringBuffer().append("(").append(statsEntries[index].code).append(")")
                            .toString(), 5, y + currentFont.lineHeight + (currentFont.lineHeight >> 1), 20);
                    currentFont.drawString(g, Integer.toString((int) statsEntries[index].score), 171,
                            y + currentFont.lineHeight + (currentFont.lineHeight >> 1), 24);
                    return;
                }
                g.setColor(-16777216);
                g.drawRect(listX, y, listWidth - 2, rowHeights[0] + 5);
                g.setColor(-1521393);
                g.drawRect(listX + 1, y + 1, listWidth - 3, rowHeights[0] + 5);
                currentFont.drawString(g, new StringBuffer().append(Integer.toString(statsEntries[index].number))
                        .append(".").toString(), 5, y + (currentFont.lineHeight >> 2) + 1, 20);
                currentFont.drawString(g, statsEntries[index].name, 171, y + (currentFont.lineHeight >> 2) + 1, 24);
                currentFont.drawString(g, new StringBuffer().append("(").append(statsEntries[index].code).append(")")
                        .toString(), 5, y + currentFont.lineHeight + (currentFont.lineHeight >> 1) / 2, 20);
                currentFont.drawString(g, Integer.toString((int) statsEntries[index].score), 171,
                        y + currentFont.lineHeight + (currentFont.lineHeight >> 1) / 2, 24);
                return;
            case 2: {
                currentFont = fontSmall;
                g.setColor(-16777216);
                g.drawRect(listX, y, listWidth - 2, rowHeights[index]);
                g.setColor(-1521393);
                g.drawRect(listX + 1, y + 1, listWidth - 3, rowHeights[index] - 2);
                int textY = y + currentFont.lineHeight / 2;

                if (selected) {
                    g.setColor(-8100297);
                    g.fillRect(listX + 2, y + 2, listWidth - 4, rowHeights[index] - 3);
                    selectedOnline = index;
                } else {
                    drawGrid(g, listX, y, listWidth, rowHeights[index]);
                }

                if (onlineEntries[index].number != -1) {
                    int top = y + currentFont.lineHeight / 6;
                    int lineStep = currentFont.lineHeight + 3;
                    currentFont.drawString(g, onlineEntries[index].code, 88, top + (currentFont.lineHeight >> 2), 17);
                    currentFont.drawString(g, onlineEntries[index].name, 88, top + lineStep, 17);
                    currentFont.drawString(g, onlineEntries[index].detail, 88, top + lineStep * 2, 17);
                    break;
                }
                short[][] lineBreaks = currentFont.wrapLines(onlineEntries[index].code.toCharArray(), listWidth);
                currentFont.drawWrapped(g, onlineEntries[index].code.toCharArray(), lineBreaks, 0, textY, listWidth, 1, 0,
                        lineBreaks.length);
                return;
            }
            case 3:
                currentFont = fontSmall;
                if (rowHeights.length == 7 && index == 5) {
                    g.setColor(-16777216);
                    g.drawRect(listX, y, listWidth - 2, rowHeights[index] / 2);
                    g.setColor(-1521393);
                    g.drawRect(listX + 1, y + 1, listWidth - 3, rowHeights[index] / 2 - 2);
                    currentFont.drawString(g, "...", 88, y + (currentFont.lineHeight >> 2), 3);
                    return;
                }
                if (rowHeights.length == 7 && index == 6) {
                    g.setColor(-8100297);
                    g.fillRect(listX, y, listWidth - 1, rowHeights[index] - 1);
                    g.setColor(-16777216);
                    g.drawRect(listX, y, listWidth - 2, rowHeights[index]);
                    g.setColor(-1521393);
                    g.drawRect(listX + 1, y + 1, listWidth - 3, rowHeights[index] - 2);
                    index--;
                    y += 3;
                    currentFont.drawString(g, new StringBuffer().append(Integer.toString(statsEntries[index].number))
                            .append(".").toString(), 5, y + (currentFont.lineHeight >> 2), 20);
                    currentFont.drawString(g, statsEntries[index].name, 171, y + (currentFont.lineHeight >> 2), 24);
                    currentFont.drawString(g, new StringBuffer().append("(").append(statsEntries[index].code).append(")")
                            .toString(), 5, y + currentFont.lineHeight + (currentFont.lineHeight >> 1), 20);
                    currentFont.drawString(g, Integer.toString((int) statsEntries[index].score), 171,
                            y + currentFont.lineHeight + (currentFont.lineHeight >> 1), 24);
                    return;
                }
                g.setColor(-16777216);
                g.drawRect(listX, y, listWidth - 2, rowHeights[0]);
                g.setColor(-1521393);
                g.drawRect(listX + 1, y + 1, listWidth - 3, rowHeights[0]);
                if (index == 0) {
                    fontBig.drawString(g, langStrings[24], 0, 25 + (currentFont.lineHeight >> 2), 6);
                } else if (index == 3) {
                    fontBig.drawString(g, langStrings[25], 0, 104 - (currentFont.lineHeight >> 2) - 6, 18);
                }

                if (index < 3) {
                    currentFont.drawString(g, new StringBuffer().append(Integer.toString(index + 1)).append(".")
                            .toString(), 5, y + (currentFont.lineHeight >> 2) + 1, 20);
                    if (campaignRecords[index] != 0) {
                        currentFont.drawString(g, new StringBuffer().append(Integer.toString(campaignRecords[index]))
                                .append(" ").append(langStrings[71]).toString(), 171,
                                y + (currentFont.lineHeight >> 2) + 1, 24);
                        return;
                    }
                    currentFont.drawChars(g, "------------------------".toCharArray(), 171,
                            y + (currentFont.lineHeight >> 2) + 1, 24);
                    return;
                }
                currentFont.drawString(g, new StringBuffer().append(Integer.toString(index + 1 - 3))
                        .append(".").toString(), 5, y + (currentFont.lineHeight >> 2) + 1, 20);
                if (puzzleRecords[index - 3] != 0) {
                    currentFont.drawString(g, new StringBuffer().append(Integer.toString(puzzleRecords[index - 3]))
                            .append(" ").append(langStrings[71]).toString(), 171,
                            y + (currentFont.lineHeight >> 2) + 1, 24);
                    return;
                }
                currentFont.drawChars(g, "------------------------".toCharArray(), 171,
                        y + (currentFont.lineHeight >> 2) + 1, 24);
                return;
            case 7:
                currentFont = fontSmall;
                if (index == -1) {
                    g.setColor(-794212);
                    g.fillRect(0, y, listWidth, 14);
                    g.setColor(-16777216);
                    g.drawRect(listX, y, listWidth - 2, 14);
                    g.setColor(-1521393);
                    g.drawRect(listX + 1, y + 1, listWidth - 3, 12);
                    g.setColor(-794212);
                    currentFont.drawString(g, "...", 88, y + (currentFont.lineHeight >> 1), 3);
                } else if (index == -2) {
                    g.setColor(-16777216);
                    g.drawRect(listX, y, listWidth - 2, rowHeights[0]);
                    g.setColor(-1521393);
                    g.drawRect(listX + 1, y + 1, listWidth - 3, rowHeights[0] - 2);
                    g.setColor(16750848);
                    g.fillRect(listX + 2, y + 2, listWidth - 4, rowHeights[0] - 3);

                    if (rank != 0) {
                        int entry = rank - 1;
                        currentFont.drawString(g, new StringBuffer().append(rank).append(".").toString(), 5,
                                y + (currentFont.lineHeight >> 2), 20);
                        currentFont.drawString(g, highscoreEntries[entry].name, 171, y + (currentFont.lineHeight >> 2), 24);
                        currentFont.drawString(g, new StringBuffer().append("(").append(highscoreEntries[entry].code)
                                .append(")").toString(), 5, y + currentFont.lineHeight + (currentFont.lineHeight >> 1), 20);
                        currentFont.drawString(g, Integer.toString((int) highscoreEntries[entry].score), 171,
                                y + currentFont.lineHeight + (currentFont.lineHeight >> 1), 24);
                    } else {
                        short[][] lineBreaks = currentFont.wrapLines(strings[26].toCharArray(), listWidth);
                        currentFont.drawWrapped(g, strings[26].toCharArray(), lineBreaks, 0,
                                y + (currentFont.lineHeight >> 1), listWidth, 1, 0, lineBreaks.length);
                    }
                } else {
                    g.setColor(-16777216);
                    g.drawRect(listX, y, listWidth - 2, rowHeights[0]);
                    g.setColor(-1521393);
                    g.drawRect(listX + 1, y + 1, listWidth - 3, rowHeights[0] - rowHeights[0] / 3 - 2);

                    if (highscoreEntries != null && highscoreEntries[index] != null) {
                        y += 3;
                        currentFont.drawString(g, new StringBuffer().append(highscoreEntries[index].number).append(".")
                                .toString(), 5, y + (currentFont.lineHeight >> 2), 20);
                        currentFont.drawString(g, highscoreEntries[index].name, 171, y + (currentFont.lineHeight >> 2), 24);
                        currentFont.drawString(g, new StringBuffer().append("(").append(highscoreEntries[index].code)
                                .append(")").toString(), 5, y + currentFont.lineHeight + (currentFont.lineHeight >> 1), 20);
                        currentFont.drawString(g, Integer.toString((int) highscoreEntries[index].score), 171,
                                y + currentFont.lineHeight + (currentFont.lineHeight >> 1), 24);
                    }
                    y -= 3;
                }

                if (index == -1) {
                    g.setColor(-794212);
                    g.fillRect(0, y, listWidth, 14);
                    g.setColor(-16777216);
                    g.drawRect(listX, y, listWidth - 2, 14);
                    g.setColor(-1521393);
                    g.drawRect(listX + 1, y + 1, listWidth - 3, 12);
                    g.setColor(-794212);
                    currentFont.drawString(g, "...", 88, y + (currentFont.lineHeight >> 1), 3);
                    return;
                }
                if (index == -2) {
                    g.setColor(-16777216);
                    g.drawRect(listX, y, listWidth - 2, rowHeights[0]);
                    g.setColor(-1521393);
                    g.drawRect(listX + 1, y + 1, listWidth - 3, rowHeights[0] - 2);
                    g.setColor(16750848);
                    g.fillRect(listX + 2, y + 2, listWidth - 4, rowHeights[0] - 3);

                    if (rank != 0) {
                        int entry = rank - 1;
                        currentFont.drawString(g, new StringBuffer().append(rank).append(".").toString(), 5,
                                y + (currentFont.lineHeight >> 2), 20);
                        currentFont.drawString(g, highscoreEntries[entry].name, 171, y + (currentFont.lineHeight >> 2), 24);
                        currentFont.drawString(g, new StringBuffer().append("(").append(highscoreEntries[entry].code)
                                .append(")").toString(), 5, y + currentFont.lineHeight + (currentFont.lineHeight >> 1), 20);
                        currentFont.drawString(g, Integer.toString((int) highscoreEntries[entry].score), 171,
                                y + currentFont.lineHeight + (currentFont.lineHeight >> 1), 24);
                        return;
                    }
                    short[][] lineBreaks = currentFont.wrapLines(strings[26].toCharArray(), listWidth);
                    currentFont.drawWrapped(g, strings[26].toCharArray(), lineBreaks, 0,
                            y + (currentFont.lineHeight >> 1), listWidth, 1, 0, lineBreaks.length);
                    return;
                }
                g.setColor(-16777216);
                g.drawRect(listX, y, listWidth - 2, rowHeights[index]);
                g.setColor(-1521393);
                g.drawRect(listX + 1, y + 1, listWidth - 3, rowHeights[index] - 2);

                if (highscoreEntries != null && highscoreEntries[index] != null) {
                    y += 3;
                    currentFont.drawString(g, new StringBuffer().append(highscoreEntries[index].number).append(".")
                            .toString(), 5, y + (currentFont.lineHeight >> 2), 20);
                    currentFont.drawString(g, highscoreEntries[index].name, 171, y + (currentFont.lineHeight >> 2), 24);
                    currentFont.drawString(g, new StringBuffer().append("(").append(highscoreEntries[index].code)
                            .append(")").toString(), 5, y + currentFont.lineHeight + (currentFont.lineHeight >> 1), 20);
                    currentFont.drawString(g, Integer.toString((int) highscoreEntries[index].score), 171,
                            y + currentFont.lineHeight + (currentFont.lineHeight >> 1), 24);
                    currentFont.drawChars(g, "holaholita".toCharArray(), 100, 100, 24);
                }
                break;
            default:
                break;
        }
    }

    private static void drawGrid(Graphics g, int x, int y, int w, int h) {
        g.setColor(-16184048);
        for (int i = y; i < h + y; i += 2) {
            for (int j = x; j < w; j += 2) {
                g.fillRect(j, i, 1, 1);
            }
        }
    }

    private void paintCenteredRow(Graphics g, int index, int y, boolean selected) {
        if (selected) {
            int lineHeight = fontBig.lineHeight;
            int halfLength = (menuIndex == 6 ? Mid.langNames : langStrings)[currentLinks[index]].length() / 2;
            if (halfLength > 3) {
                halfLength = 3;
            } else if (halfLength == 1) {
                halfLength = 2;
            }

            int offset = lineHeight * halfLength + lineHeight;
            menuAnimation.draw(g, 0, tickOffset, 88 + offset, y + 10, (byte) 0, true);
            menuAnimation.draw(g, 0, tickOffset, 88 - offset, y + 10, (byte) 0, true);
        }

        fontBig.setStyle(1);
        if (menuIndex == 6) {
            fontBig.drawString(g, Mid.langNames[currentLinks[index]], 88, y, 17);
        } else {
            fontBig.drawString(g, langStrings[currentLinks[index]], 88, y, 17);
        }
    }

    private static void drawArrow(Graphics g, int x, int y, int size, boolean up, int color) {
        g.setColor(color);
        int d = 0;
        if (!up) {
            d = size - 1;
        }

        for (int i = 0; i < size; i++) {
            g.drawLine(x - (d - i), y + i, x + (d - i), y + i);
        }
    }

    private void updateTick() {
        gameTime += 80L;
        frameTime += 80L;
        processKeys();
        switch (screenState) {
            case 0:
                animationTick();
                return;
            case 1:
                if (gameTime > 3000L) {
                    loadFonts();
                    loadMenu();
                    input.clearQueue();
                    screenState = 2;
                    coverImage = null;
                    return;
                }
                break;
            case 2:
                processRepaint();
                tickOffset += 80;
                playMusic(menuMusic, 32000);
                return;
            case 3:
                MidiPlayer.getInstance().stop();
                return;
            case 4:
                tickOffset += 80;
                switch (gameState) {
                    case 0:
                        if (HexBoard.isTransitionDone()) {
                            HexBoard.resetScore();
                            HexBoard.setupStage(selectedLevel);
                            difficulty = HexBoard.getDifficulty();
                            gameMode = HexBoard.getMode();
                            cursor = 1;
                            gameState = 1;
                            HexBoard.initTransition(false);
                        }
                        return;
                    case 1:
                        if (HexBoard.isTransitionDone()) {
                            gameState = 2;
                            HexBoard.initTransition(true);
                            gameTime = 0L;
                        }
                        return;
                    case 2:
                        HexBoard.rightArrowTime += 80;
                        HexBoard.leftArrowTime += 80;
                        HexBoard.hexAnimTime += 80;
                        HexBoard.captureAnimTime += 80;
                        if (!HexBoard.levelEnded && (HexBoard.level == 0 || HexBoard.level == 1 || HexBoard.level == 5)) {
                            gameState = 8;
                            HexBoard.avatarFrame = HexBoard.turn == HexBoard.playerMark ? 6 : 0;
                            gameTime = 0L;
                            return;
                        }
                        if (HexBoard.currentSide == HexBoard.enemyMark) {
                            if (gameMode == 2) {
                                HexBoard.chooseEnemyMoveByGain();
                            } else if (gameMode == 1) {
                                HexBoard.currentSide = HexBoard.playerMark;
                            } else if (difficulty == 0) {
                                HexBoard.chooseEnemyMoveSearch();
                            } else if (difficulty == 1) {
                                HexBoard.chooseEnemyMoveLookahead();
                            } else if (difficulty == 2) {
                                HexBoard.chooseEnemyMoveByGain();
                            }
                        }
                        return;
                    case 3:
                        if (drawReady && gameTime - stateStartTime > 1000L) {
                            if (HexBoard.won) {
                                gameState = 9;
                                HexBoard.initTransition(true);
                                return;
                            }
                            gameState = 5;
                            HexBoard.initTransition(true);
                        }
                        return;
                    case 5:
                        if (HexBoard.isTransitionDone()) {
                            gameState = 6;
                            HexBoard.releaseResources();
                            ResourceLoader.getInstance();
                            gameOverImage = ResourceLoader.loadImage("splashGameOver.png");
                            ResourceLoader.getInstance();
                            playMusic(gameOverMusic, 0);
                            lastMusicTime = System.currentTimeMillis();
                        }
                        return;
                    case 6:
                        playMusic(gameOverMusic, 32000);
                        return;
                    case 8: {
                        TextFont font = fontSmall;
                        if (HexBoard.bannerState == 1) {
                            if (HexBoard.turn == HexBoard.playerMark) {
                                HexBoard.levelEnded = true;
                                if (HexBoard.level == 0) {
                                    DialogScreen.runDialog(10, 10, langStrings[91].toCharArray(), "".toCharArray(), font, this, 32);
                                } else if (HexBoard.level == 1) {
                                    DialogScreen.runDialog(10, 10, langStrings[94].toCharArray(), "".toCharArray(), font, this, 32);
                                } else if (HexBoard.level == 5) {
                                    DialogScreen.runDialog(10, 10, langStrings[92].toCharArray(), "".toCharArray(), font, this, 32);
                                }
                                return;
                            }
                            HexBoard.levelEnded = true;
                            if (HexBoard.level == 0) {
                                DialogScreen.runDialog(9, 9, langStrings[91].toCharArray(), "".toCharArray(), font, this, 32);
                            } else if (HexBoard.level == 1) {
                                DialogScreen.runDialog(9, 9, langStrings[94].toCharArray(), "".toCharArray(), font, this, 32);
                            } else if (HexBoard.level == 5) {
                                DialogScreen.runDialog(9, 9, langStrings[92].toCharArray(), "".toCharArray(), font, this, 32);
                            }
                            return;
                        }
                        if (HexBoard.bannerState == 3) {
                            gameTime = 0L;
                        }
                        return;
                    }
                    case 9:
                        if (HexBoard.isTransitionDone()) {
                            gameTime = 0L;
                            gameState = 10;
                        }
                        return;
                    case 10:
                        if (drawReady && gameTime - stateStartTime > 3000L) {
                            int nextLevel = HexBoard.getLevel() + 1;
                            if (nextLevel % 4 == 0 && nextLevel != 0) {
                                // last level of a group: unlock the next group
                                HexBoard.addLevelScore();
                                if (HexBoard.recordBestScore()) {
                                    saveHighscores();
                                }
                                int group = HexBoard.level / 4;
                                levelUnlocked[group] = 2;
                                if (group < levelUnlocked.length - 1) {
                                    levelUnlocked[group + 1] = 1;
                                }
                                cursor = 1;
                                gameState = 11;
                                HexBoard.board = null;
                                HexBoard.buffer = null;
                                ResourceLoader.getInstance();
                                winImage = ResourceLoader.loadImage("YouWin.png");
                                ResourceLoader.getInstance();
                                playMusic(winMusic, 0);
                                lastMusicTime = System.currentTimeMillis();
                                if (selectedLevel < levelUnlocked.length - 1 && levelUnlocked[selectedLevel + 1] != 0) {
                                    selectedLevel++;
                                }
                                return;
                            }
                            HexBoard.addLevelScore();
                            NetworkTask.trackEvent(frameTime, 0, 0, 0);
                            HexBoard.resetScore();
                            HexBoard.nextStage();
                            difficulty = HexBoard.getDifficulty();
                            gameMode = HexBoard.getMode();
                            cursor = 1;
                            gameState = 1;
                            HexBoard.initTransition(false);
                        }
                        return;
                    case 11:
                        playMusic(winMusic, 32000);
                        return;
                    default:
                        return;
                }
            case 5:
                tickOffset += 80;
                switch (gameState) {
                    case 0:
                        if (HexBoard.isTransitionDone()) {
                            NetworkTask.trackEvent(frameTime, 0, 0, 0);
                            HexBoard.lives = 3;
                            HexBoard.nextLevel();
                            stepLoading();
                            cursor = 1;
                            gameState = 1;
                            HexBoard.initTransition(false);
                            MidiPlayer.getInstance().stop();
                        }
                        return;
                    case 1:
                        if (HexBoard.isTransitionDone()) {
                            gameState = 4;
                            gameTime = 0L;
                            HexBoard.initTransition(false);
                        }
                        return;
                    case 2:
                        HexBoard.rightArrowTime += 80;
                        HexBoard.leftArrowTime += 80;
                        HexBoard.hexAnimTime += 80;
                        HexBoard.captureAnimTime += 80;
                        if (!HexBoard.levelEnded && HexBoard.level == 1) {
                            gameState = 8;
                            HexBoard.avatarFrame = HexBoard.turn == HexBoard.playerMark ? 6 : 0;
                            gameTime = 0L;
                        }
                        return;
                    case 3:
                        if (drawReady && gameTime - stateStartTime > 1000L) {
                            if (HexBoard.won) {
                                gameState = 9;
                                HexBoard.initTransition(true);
                                return;
                            }
                            gameState = 5;
                            HexBoard.initTransition(true);
                        }
                        return;
                    case 4:
                        if (drawReady && gameTime - stateStartTime > 1000L) {
                            gameState = 2;
                        }
                        return;
                    case 5:
                        if (HexBoard.isTransitionDone()) {
                            HexBoard.addLevelScore();
                            gameState = 6;
                            HexBoard.releaseResources();
                            ResourceLoader.getInstance();
                            gameOverImage = ResourceLoader.loadImage("splashGameOver.png");
                            ResourceLoader.getInstance();
                            loadLocalRecords();
                            playMusic(gameOverMusic, 0);
                            lastMusicTime = System.currentTimeMillis();
                        }
                        return;
                    case 6:
                        playMusic(gameOverMusic, 32000);
                        return;
                    case 8: {
                        TextFont font = fontSmall;
                        if (HexBoard.bannerState == 1) {
                            if (HexBoard.turn == HexBoard.playerMark) {
                                HexBoard.levelEnded = true;
                                DialogScreen.runDialog(10, 10, langStrings[93].toCharArray(), "".toCharArray(), font, this, 32);
                                return;
                            }
                            HexBoard.levelEnded = true;
                            DialogScreen.runDialog(9, 9, langStrings[93].toCharArray(), "".toCharArray(), font, this, 32);
                            return;
                        }
                        if (HexBoard.bannerState == 3) {
                            gameTime = 0L;
                        }
                        return;
                    }
                    case 9:
                        if (HexBoard.isTransitionDone()) {
                            gameTime = 0L;
                            gameState = 10;
                        }
                        return;
                    case 10:
                        if (gameTime > 2000L) {
                            NetworkTask.trackEvent(frameTime, 0, 0, 0);
                            HexBoard.nextLevel();
                            cursor = 1;
                            gameState = 1;
                            HexBoard.initTransition(false);
                        }
                        return;
                    default:
                        return;
                }
            case 6:
                tickOffset += 80;
                switch (gameState) {
                    case 0:
                        if (HexBoard.isTransitionDone()) {
                            HexBoard.resetScore();
                            HexBoard.startMode(gameMode);
                            cursor = 1;
                            gameState = 1;
                            HexBoard.initTransition(false);
                        }
                        return;
                    case 1:
                        if (HexBoard.isTransitionDone()) {
                            gameState = 2;
                            HexBoard.initTransition(true);
                        }
                        return;
                    case 2:
                        HexBoard.rightArrowTime += 80;
                        HexBoard.leftArrowTime += 80;
                        HexBoard.hexAnimTime += 80;
                        HexBoard.captureAnimTime += 80;
                        return;
                    case 3:
                        if (drawReady && gameTime - stateStartTime > 1000L) {
                            gameState = 0;
                        }
                        return;
                    case 4:
                        if (drawReady && gameTime - stateStartTime > 1000L) {
                            gameState = 2;
                        }
                        return;
                    case 5:
                        if (HexBoard.isTransitionDone()) {
                            gameState = 6;
                        }
                        return;
                    case 8: {
                        TextFont font = fontSmall;
                        if (HexBoard.bannerState == 1) {
                            if (HexBoard.turn == HexBoard.playerMark) {
                                int message = RandomUtil.range(96, 99);
                                DialogScreen.runDialog(10, 10, langStrings[message].toCharArray(), "".toCharArray(), font, this, 32);
                                return;
                            }
                            int message = RandomUtil.range(100, 102);
                            DialogScreen.runDialog(9, 9, langStrings[message].toCharArray(), "".toCharArray(), font, this, 32);
                        }
                        return;
                    }
                    default:
                        return;
                }
            default:
                break;
        }
    }

    private static void nextIntroStep(int step) {
        stateStartTime = gameTime;
        introStep += step;
    }

    private void animationTick() {
        switch (introStep) {
            case 0:
                loadIntro();
                allocPixels();
                allocCircles();
                ringSize[0] = 4;
                ringSize[1] = 4;
                nextIntroStep(1);
                return;
            case 1:
                if (drawReady && gameTime - stateStartTime < 1000L) {
                    int alpha = (int) (255L * (gameTime - stateStartTime) / 1000L);
                    if (alpha > 255) {
                        alpha = 255;
                    }
                    fillPixels(255 - alpha << 24 | backgroundColor & 0xffffff);
                    return;
                }
                if (drawReady && gameTime - stateStartTime > 1000L) {
                    nextIntroStep(1);
                    return;
                }
                break;
            case 2:
                if (drawReady && gameTime - stateStartTime > 100L) {
                    nextIntroStep(1);
                    return;
                }
                break;
            case 3:
                if (drawReady && gameTime - stateStartTime < 550L) {
                    if (drawReady && gameTime - stateStartTime < 400L) {
                        ringSize[0] = 4 + (int) (166L * (gameTime - stateStartTime) / 400L);
                        if (gameTime - stateStartTime > 150L) {
                            ringSize2[0] = 4 + (int) (176L * (gameTime - stateStartTime - 150L) / 250L);
                        } else {
                            buildCircle(0, gameTime);
                        }
                    }
                    if (drawReady && gameTime - stateStartTime > 150L) {
                        ringSize[1] = 4 + (int) (166L * (gameTime - stateStartTime - 150L) / 400L);
                        if (gameTime - 150L - stateStartTime > 150L) {
                            ringSize2[1] = 4 + (int) (176L * (gameTime - stateStartTime - 150L - 150L) / 250L);
                            return;
                        }
                        buildCircle(1, gameTime - 150L);
                        return;
                    }
                    break;
                }
                if (drawReady && gameTime - stateStartTime > 400L) {
                    nextIntroStep(1);
                    return;
                }
                break;
            case 4:
                if (drawReady && gameTime - stateStartTime > 1000L) {
                    nextIntroStep(1);
                    return;
                }
                break;
            case 5:
                if (drawReady && gameTime - stateStartTime < 100L) {
                    int alpha = (int) (255L * (gameTime - stateStartTime) / 100L);
                    if (alpha > 255) {
                        alpha = 255;
                    }
                    fillPixels(alpha << 24 | backgroundColor & 0xffffff);
                    return;
                }
                if (drawReady && gameTime - stateStartTime > 100L) {
                    nextIntroStep(1);
                    return;
                }
                break;
            case 6:
                nextIntroStep(1);
                return;
            case 7:
                releaseZedImage();
                loadMenuBackground();
                input.clearQueue();
                if (Mid.langIndex != -1) {
                    setLanguage(Mid.langIndex);
                    setMenu((byte) 7, (byte) 1);
                } else {
                    Mid.langIndex = 0;
                    setLanguage(Mid.langIndex);
                    setMenu((byte) 6, (byte) 1);
                }
                screenState = 1;
                gameTime = 0L;
                break;
            default:
                break;
        }
    }

    private static void buildCircle(int circle, long time) {
        int brightness = (int) (150L * (time - stateStartTime) / 150L);
        int radius = (int) (35L * (time - stateStartTime) / 150L);
        if (brightness > 255) {
            brightness = 255;
        }

        int color = shadeColor(highlightColor, brightness);
        int fade = 200 - brightness;
        for (int row = 0; row < 70; ++row) {
            for (int col = 0; col < 70; ++col) {
                int distance = (col - 35) * (col - 35) + (row - 35) * (row - 35);
                if (distance < radius * radius) {
                    int alpha = (255 - 255 * distance / (radius * radius) + fade) / 2;
                    if (alpha > 255) {
                        alpha = 255;
                    }

                    introCircles[circle][row * 70 + col] = alpha << 24 | color & 16777215;
                }
            }
        }
    }

    private static void allocCircles() {
        introCircles[0] = new int[70 * 70];
        introCircles[1] = new int[70 * 70];
    }

    private void allocPixels() {
        introPixels = new int[zedHeight * zedWidth];
        fillPixels(backgroundColor);
    }

    private static void fillPixels(int color) {
        int i;
        for (i = 0; i < zedWidth; ++i) {
            introPixels[i] = color;
        }

        for (i = 1; i < zedHeight; ++i) {
            System.arraycopy(introPixels, 0, introPixels, i * zedWidth, zedWidth);
        }
    }

    private void processRepaint() {
        updateScroll();
    }

    private static void setScreenState(byte newState) {
        screenState = newState;
    }

    private void setGameState(byte newState, long time) {
        gameState = newState;
    }

    private void setMenu(byte newIndex, byte flags) {
        if (newIndex == 0) {
            undoPointer = -1;
        }

        if (newIndex != menuIndex && (flags & 4) == 4) {
            pushUndo();
        }

        menuIndex = newIndex;
        menuFlags = flags;
        updateLayout();
        if (newIndex == 10) {
            setupList(0, menuBounds, currentLinks.length, fontBig.lineHeight * 4, 8, true, 0, null);
        } else {
            setupList(0, menuBounds, currentLinks.length, fontBig.lineHeight, 8, true, 0, null);
        }

    }

    private void setMenuDirect(byte newIndex, byte flags) {
        if (newIndex == 0) {
            undoPointer = -1;
        }

        if (newIndex != menuIndex && (flags & 4) == 4) {
            pushUndo();
        }

        gameMenuIndex = newIndex;
        menuFlags = flags;
        updateLayout();
        setupList(0, menuBounds, currentLinks.length, fontBig.lineHeight, 0, true, 0, null);
    }

    private void restoreUndo() {
        int offset = undoPointer * 10;
        menuIndex = undoBuffer[offset];
        menuFlags = undoBuffer[offset + 1];
        selectedRow = readInt(undoBuffer, offset + 2);
        listScroll = readInt(undoBuffer, offset + 2 + 4);
        --undoPointer;
        updateLayout();
        setupListSpacing(0, menuBounds, currentLinks.length, fontBig.lineHeight, 8, true, 0, selectedRow, listScroll, null);
    }

    private void updateLayout() {
        switch (menuIndex) {
            case 6: {
                currentLinks = Mid.langLinks;
                break;
            }
            case 10: {
                currentLinks = new short[3];
                break;
            }
            default: {
                if (screenState != 4 && screenState != 5) {
                    if (screenState != 6) {
                        currentLinks = menuLinks[menuIndex];
                        break;
                    }
                }

                currentLinks = gameMenuLinks[gameMenuIndex];
                break;
            }
        }

        switch (menuIndex) {
            case 0: {
                menuBounds[0] = 0;
                menuBounds[1] = 44;
                menuBounds[2] = 176;
                menuBounds[3] = 140;
                return;
            }
            default: {
                menuBounds[0] = 0;
                menuBounds[1] = 20;
                menuBounds[2] = 176;
                menuBounds[3] = 168;
                return;
            }
        }
    }

    private void pushUndo() {
        if (undoPointer >= 10 - 1) {
            return;
        }

        ++undoPointer;
        int offset = undoPointer * 10;
        undoBuffer[offset] = menuIndex;
        undoBuffer[offset + 1] = menuFlags;
        writeInt(undoBuffer, offset + 2, selectedRow);
        writeInt(undoBuffer, offset + 2 + 4, listScroll);
    }

    private static void writeInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) ((value & -16777216) >> 24);
        buffer[offset + 1] = (byte) ((value & 16711680) >> 16);
        buffer[offset + 2] = (byte) ((value & '\uff00') >> 8);
        buffer[offset + 3] = (byte) (value & 255);
    }

    private static int readInt(byte[] buffer, int offset) {
        return (buffer[offset] & 255) << 24 | (buffer[offset + 1] & 255) << 16 | (buffer[offset + 2] & 255) << 8 | buffer[offset + 3] & 255;
    }

    private static void playMusic(int midiId, int delay) {
        if (Mid.soundOn && System.currentTimeMillis() - lastMusicTime > delay) {
            MidiPlayer.getInstance().play(midiId);
            lastMusicTime = System.currentTimeMillis();
        }
    }

    private void startCampaign() {
        releaseMenu();
        HexBoard.resetScore();
        cursor = 1;
        HexBoard.initTransition(true);
        setScreenState((byte) 4);
        setGameState((byte) 0, gameTime);
    }

    private void startPuzzle() {
        releaseMenu();
        HexBoard.resetProgress();
        HexBoard.initTransition(true);
        setScreenState((byte) 5);
        setGameState((byte) 0, gameTime);
    }

    private void startTwoPlayers() {
        gameMode = 0;
        releaseMenu();
        HexBoard.resetScore();
        cursor = 1;
        HexBoard.initTransition(true);
        setScreenState((byte) 6);
        setGameState((byte) 0, gameTime);
    }

    public final void keyPressed(int keyCode) {
        input.pressKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
        input.pressNumericKey(keyCode);
    }

    public final void pointerPressed(int x, int y) {
        touchX = x;
        touchY = y;
        HexBoard.pickHex(touchY);
        keyPressed(x <= 176 ? -6 : -7);
    }

    public final void pointerReleased(int x, int y) {
        keyReleased(x <= 176 ? -6 : -7);
    }

    public final void pointerDragged(int x, int y) {
        super.pointerDragged(x, y);
    }

    private void processKeys() {
        if (input == null) {
            return;
        }

        while (input.hasChar) {
            char keyChar = input.readChar();
            switch (input.keyMode) {
                case 0: {
                    onKeyPress(keyChar);
                    input.keyMode = -100;
                    break;
                }
                case 1: {
                    onKeyRelease(keyChar);
                    input.keyMode = -100;
                    break;
                }
            }
        }
    }

    private void onKeyRelease(char key) {
        switch (screenState) {
            case 2: {
                clearPending();
                break;
            }
        }
    }

    private void clearPending() {
        pendingRow = -1;
    }

    private void onKeyPress(char key) {
        switch (screenState) {
            case 1:
                onIntroKey(key);
                return;
            case 2:
                pendingRow = -1;
                onMenuKey(key);
                return;
            case 3:
                onLevelSelectKey(key);
                return;
            case 4:
                if (HexBoard.ready && HexBoard.currentSide == HexBoard.playerMark && gameState == 2
                        || gameState == 6 || gameState == 7 || gameState == 11 || gameState == 10) {
                    if (gameMode == 1) {
                        break;
                    }
                    onGameKey(key);
                    return;
                }
                return;
            case 5:
            case 6:
                if (HexBoard.ready && gameState == 2 || gameState == 6 || gameState == 7) {
                    break;
                }
                return;
            default:
                return;
        }

        onPlayKey(key);
    }

    private void onIntroKey(char key) {
        if (key == '5') {
            loadFonts();
            loadMenu();
            input.clearQueue();
            screenState = 2;
            coverImage = null;
        }
    }

    private void onMenuKey(char key) {
        switch (key) {
            case '\0':
            case '\u0002':
            case '5':
                if (menuIndex == 10) {
                    submitScore();
                    return;
                }

                if (listMode == 1) {
                    if ((menuFlags & 1) == 1) {
                        setMenu((byte) 0, (byte) 5);
                        return;
                    }
                    break;
                }
                onMenuAction(currentLinks[selectedRow]);
                break;
            case '\u0001':
                switch (screenState) {
                    case 2:
                        if (undoPointer >= 0) {
                            if ((menuFlags & 4) != 4 && (menuFlags & 2) != 2) {
                                break;
                            }
                            if (listMode != 1 && listMode != 2 && listMode != 3 || (menuFlags & 4) != 4) {
                                restoreUndo();
                                return;
                            }
                            if (Mid.onlineEnabled) {
                                setMenu((byte) 9, (byte) 5);
                                return;
                            }
                            setMenu((byte) 0, (byte) 17);
                            return;
                        }
                        onMenuAction(22);
                        break;
                    default:
                        break;
                }
                return;
            case '\u0003':
            case '4':
                return;
            case '\u0004':
            case '6':
                return;
            case '\u0005':
            case '2':
                scrollBy(1);
                return;
            case '\u0006':
            case '8':
                scrollBy(0);
                return;
            default:
                break;
        }
    }

    private void onMenuAction(int action) {
        if (menuIndex == 6) {
            setLanguage(selectedRow);
            if (undoPointer < 0) {
                setMenu((byte) 7, (byte) 1);
                return;
            }
            restoreUndo();
            return;
        }

        switch (action) {
            case 12:
                setMenu((byte) 1, (byte) 5);
                return;
            case 13:
                setMenu((byte) 5, (byte) 5);
                return;
            case 15:
                setMenu((byte) 9, (byte) 5);
                return;
            case 17: {
                if (Mid.purchaseEnabled) {
                    try {
                        if (DialogScreen.runDialog(1, 1, langStrings[60].toCharArray(), langStrings[16].toCharArray(),
                                fontBig, this, 3) == 1) {
                            openBrowser();
                            return;
                        }
                        setMenu((byte) 0, (byte) 17);
                        return;
                    } catch (Exception e) {
                        break;
                    }
                }

                DialogScreen.runDialog(0, 1, langStrings[61].toCharArray(), langStrings[20].toCharArray(), fontBig, this, 4);
                break;
            }
            case 18:
                setMenu((byte) 8, (byte) 5);
                return;
            case 20:
                DialogScreen.runDialog(0, 3,
                        new StringBuffer().append(langStrings[51]).append("\nV.").append(Mid.version)
                                .append(langStrings[52]).toString().toCharArray(),
                        langStrings[19].toCharArray(), fontBig, this, 4);
                return;
            case 22:
                if (DialogScreen.runDialog(1, 1, langStrings[62].toCharArray(), langStrings[21].toCharArray(), fontBig,
                        this, 3) == 1) {
                    active = false;
                    return;
                }
                break;
            case 24:
                loadHighscores();
                if (highscoreStatus == -1) {
                    screenState = 3;
                    return;
                }
                setMenu((byte) 4, (byte) 5);
                return;
            case 25:
                startPuzzle();
                NetworkTask.trackEvent(0L, 0, 1, 0);
                return;
            case 26:
                startTwoPlayers();
                return;
            case 27:
                difficulty = 0;
                setMenu((byte) 3, (byte) 5);
                return;
            case 28:
                difficulty = 1;
                setMenu((byte) 3, (byte) 5);
                return;
            case 29:
                difficulty = 2;
                setMenu((byte) 3, (byte) 5);
                return;
            case 34:
                if (DialogScreen.runDialog(1, 1, langStrings[36].toCharArray(), langStrings[53].toCharArray(), fontBig,
                        this, 3) == 1) {
                    resetProgress();
                    NetworkTask.trackEvent(0L, 0, 1, 0);
                    selectedLevel = 0;
                    screenState = 3;
                    return;
                }
                setMenu((byte) 0, (byte) 17);
                return;
            case 35: {
                // played levels are completed, the first unplayed one is unlocked
                boolean unlockedOne = false;
                for (int i = 0; i < HexBoard.bestScores.length; ++i) {
                    if (HexBoard.bestScores[i] != 0) {
                        levelUnlocked[i] = 2;
                    } else if (!unlockedOne) {
                        levelUnlocked[i] = 1;
                        unlockedOne = true;
                    } else {
                        levelUnlocked[i] = 0;
                    }
                }

                screenState = 3;
                NetworkTask.trackEvent(0L, 0, 1, 0);
                return;
            }
            case 37:
                setMenu((byte) 7, (byte) 5);
                return;
            case 38:
                setMenu((byte) 6, (byte) 5);
                return;
            case 39:
                Mid.soundOn = true;
                if (screenState != 4 && screenState != 5 && screenState != 6) {
                    playMusic(menuMusic, 0);
                }

                lastMusicTime = System.currentTimeMillis();
                if (undoPointer >= 0) {
                    restoreUndo();
                    return;
                }

                setMenu((byte) 0, (byte) 17);
                return;
            case 40:
                Mid.soundOn = false;
                MidiPlayer.getInstance().stop();
                if (undoPointer >= 0) {
                    restoreUndo();
                    return;
                }

                setMenu((byte) 0, (byte) 17);
                return;
            case 41:
                if (listMode != 3) {
                    score = 0;
                    if (submitRequest((byte) 1, false)) {
                        setMenu((byte) 9, (byte) 4);
                        if (ensureConnected(0) && submitOnline((byte) 5, false)) {
                            if (messages.length > 0) {
                                for (int i = 0; i < messages.length; ++i) {
                                    DialogScreen.runDialog(0, 1, messages[i].text.toCharArray(), " ".toCharArray(),
                                            fontBig, this, 1);
                                }
                            }
                            if (submitRequest((byte) 1, false)) {
                                listMode = 1;
                                return;
                            }
                        }
                        return;
                    }
                    return;
                }
                return;
            case 42:
                if (ensureConnected(0) && submitOnline((byte) 5, false)) {
                    if (messages.length > 0) {
                        for (int i = 0; i < messages.length; ++i) {
                            DialogScreen.runDialog(0, 1, messages[i].text.toCharArray(), " ".toCharArray(),
                                    fontBig, this, 1);
                        }
                    }
                    if (submitRequest((byte) 2, false)) {
                        setMenu((byte) 9, (byte) 4);
                        listMode = 1;
                        return;
                    }
                }
                return;
            case 44:
                loadLocalRecords();
                setMenu((byte) 9, (byte) 4);
                listMode = 3;
                return;
            case 46:
                DialogScreen.runDialog(0, 1, langStrings[49].toCharArray(), langStrings[45].toCharArray(), fontBig, this, 4);
                return;
            case 48:
                DialogScreen.runDialog(0, 1, langStrings[50].toCharArray(), langStrings[47].toCharArray(), fontBig, this, 4);
                return;
            case 53:
                return;
            case 54:
                releaseGameState();
                loadMenu();
                screenState = 2;
                setMenu((byte) 0, (byte) 17);
                return;
            case 80:
                score = 0;
                if (ensureConnected(1) && submitOnline((byte) 5, true)) {
                    if (messages.length > 0) {
                        for (int i = 0; i < messages.length; ++i) {
                            DialogScreen.runDialog(0, 1, messages[i].text.toCharArray(), " ".toCharArray(),
                                    fontSmall, this, 1);
                        }
                    }
                    if (submitRequest((byte) 3, true)) {
                        setMenu((byte) 10, (byte) 5);
                        listMode = 2;
                        return;
                    }
                }
                return;
            case 108:
                DialogScreen.runDialog(0, 1, strings[19].toCharArray(), langStrings[109].toCharArray(), fontSmall, this, 4);
                return;
            default:
                return;
        }

        setMenu((byte) 0, (byte) 17);
    }

    private boolean submitScore() {
        TextFont font = fontSmall;
        if (onlineEntries[selectedOnline].number != -1 && ensureConnected(1) && submitOnline((byte) 5, true)) {
            if (messages.length > 0) {
                for (int i = 0; i < messages.length; ++i) {
                    DialogScreen.runDialog(0, 1, messages[i].text.toCharArray(), " ".toCharArray(), font, this, 1);
                }
            }

            if (sendOnlineScore() && highscoreEntries != null && highscoreEntries.length > 0) {
                DialogScreen.runDialog(7, 1, " ".toCharArray(), onlineEntries[selectedOnline].code.toCharArray(),
                        font, this, 4);
                DialogScreen.runDialog(7, 1, " ".toCharArray(), onlineEntries[selectedOnline].code.toCharArray(),
                        font, this, 4);
                return true;
            }
        }

        return false;
    }

    private void onLevelSelectKey(char key) {
        switch (key) {
            case '\0':
            case '\u0002':
            case '5':
                startCampaign();
                break;
            case '\u0001':
                screenState = 2;
                setMenu((byte) 0, (byte) 17);
                return;
            case '\u0005':
            case '2':
                if (selectedLevel < levelUnlocked.length - 1 && levelUnlocked[selectedLevel + 1] != 0) {
                    ++selectedLevel;
                    return;
                }
                break;
            case '\u0006':
            case '8':
                if (selectedLevel > 0) {
                    --selectedLevel;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void onGameKey(char key) {
        switch (key) {
            case '\0':
                if (gameState == 6) {
                    screenState = 2;
                    releaseGameState();
                    loadMenu();
                    setMenu((byte) 0, (byte) 17);
                    return;
                }
                if (gameState == 11) {
                    int group = HexBoard.level / 4;
                    if (group < levelUnlocked.length - 1) {
                        HexBoard.releaseResources();
                        loadMenu();
                        screenState = 3;
                        break;
                    }
                    HexBoard.releaseResources();
                    loadMenu();
                    screenState = 7;
                    score = 0;
                    for (int i = 0; i < HexBoard.bestScores.length; ++i) {
                        score += HexBoard.bestScores[i];
                    }
                    loadLocalRecords();
                    int answer = 2;
                    if (Mid.onlineEnabled) {
                        answer = DialogScreen.runDialog(1, 1, strings[0].toCharArray(), langStrings[14].toCharArray(),
                                fontBig, this, 3);
                    }
                    if (answer == 1) {
                        if (!submitRequest((byte) 1, false)) {
                            menuIndex = 0;
                            screenState = 2;
                            setMenu((byte) 0, (byte) 17);
                            break;
                        }
                        setMenu((byte) 9, (byte) 1);
                        screenState = 2;
                        listMode = 1;
                        resetProgress();
                    } else {
                        screenState = 2;
                        setMenu((byte) 0, (byte) 17);
                    }
                    selectedRow = 0;
                    return;
                }
                if (gameState == 7) {
                    onAction(currentLinks[selectedRow]);
                    return;
                }
                HexBoard.playMove(cursor);
                return;
            case '\u0001':
                if (gameState == 7) {
                    onAction(35);
                    return;
                }
                if (gameState != 6 && gameState != 11 && gameState != 9 && gameState != 10) {
                    gameState = 7;
                    HexBoard.drawBoardFrame();
                    setMenuDirect((byte) 0, (byte) 5);
                }
                break;
            case '\u0002':
            case '5':
                if (gameState != 7 && gameState != 6 && gameState != 11 && gameState != 10) {
                    HexBoard.playMove(cursor);
                    return;
                }
                if (gameState == 6) {
                    screenState = 2;
                    releaseGameState();
                    loadMenu();
                    setMenu((byte) 0, (byte) 17);
                    return;
                }
                if (gameState == 11) {
                    int group = HexBoard.level / 4;
                    if (group < levelUnlocked.length - 1) {
                        HexBoard.releaseResources();
                        loadMenu();
                        screenState = 3;
                        break;
                    }
                    HexBoard.releaseResources();
                    loadMenu();
                    screenState = 7;
                    score = 0;
                    for (int i = 0; i < HexBoard.bestScores.length; ++i) {
                        score += HexBoard.bestScores[i];
                    }
                    loadLocalRecords();
                    int answer = 2;
                    if (Mid.onlineEnabled) {
                        answer = DialogScreen.runDialog(1, 1, strings[0].toCharArray(), langStrings[14].toCharArray(),
                                fontBig, this, 3);
                    }
                    if (answer == 1) {
                        if (!submitRequest((byte) 1, false)) {
                            menuIndex = 0;
                            screenState = 2;
                            setMenu((byte) 0, (byte) 17);
                            break;
                        }
                        setMenu((byte) 9, (byte) 1);
                        screenState = 2;
                        listMode = 1;
                        resetProgress();
                    } else {
                        screenState = 2;
                        setMenu((byte) 0, (byte) 17);
                    }
                    selectedRow = 0;
                    return;
                }
                if (gameState == 10) {
                    gameTime = 9000L;
                    return;
                }
                onAction(currentLinks[selectedRow]);
                return;
            case '\u0003':
            case '4':
                if (gameState != 7) {
                    this.cursorFound = false;
                    while (!this.cursorFound) {
                        --cursor;
                        if (cursor < 1) {
                            cursor = HexBoard.getHexCount();
                        }

                        if (cursor != HexBoard.getLastMove() && cursor != HexBoard.getCurrentColor()) {
                            this.cursorFound = true;
                        }
                    }
                    HexBoard.leftArrowFrame++;
                    HexBoard.hexAnimState++;
                    return;
                }
                break;
            case '\u0004':
            case '6':
                if (gameState != 7) {
                    this.cursorFound = false;
                    while (!this.cursorFound) {
                        ++cursor;
                        if (cursor > HexBoard.getHexCount()) {
                            cursor = 1;
                        }

                        if (cursor != HexBoard.getLastMove() && cursor != HexBoard.getCurrentColor()) {
                            this.cursorFound = true;
                        }
                    }
                    HexBoard.rightArrowFrame++;
                    HexBoard.hexAnimState++;
                    return;
                }
                break;
            case '\u0005':
            case '2':
                if (gameState == 7) {
                    scrollBy(1);
                    return;
                }
                break;
            case '\u0006':
            case '8':
                if (gameState == 7) {
                    scrollBy(0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void onAction(int action) {
        if (menuIndex == 6) {
            setLanguage(selectedRow);
            if (undoPointer >= 0) {
                restoreUndo();
                return;
            }
            setMenu((byte) 7, (byte) 1);
            return;
        }
        switch (action) {
            case 18:
                setMenuDirect((byte) 3, (byte) 5);
                return;
            case 22:
                if (screenState == 5) {
                    gameState = 5;
                    return;
                }
                screenState = 2;
                gameState = 0;
                releaseGameState();
                loadMenu();
                break;
            case 23:
                if (screenState == 5) {
                    gameState = 5;
                    return;
                }
                releaseGameState();
                loadMenu();
                screenState = 2;
                gameState = 0;
                break;
            case 35:
                HexBoard.drawBoard();
                gameState = 2;
                gameTime = hexBoard.getElapsedMillis();
                return;
            case 37:
                setMenuDirect((byte) 2, (byte) 5);
                return;
            case 39:
                Mid.soundOn = true;
                setMenuDirect((byte) 0, (byte) 1);
                return;
            case 40:
                Mid.soundOn = false;
                MidiPlayer.getInstance().stop();
                setMenuDirect((byte) 0, (byte) 1);
                return;
            case 46:
                if (screenState == 4) {
                    if (gameMode == 0) {
                        DialogScreen.runDialog(11, 11, langStrings[91].toCharArray(), langStrings[46].toCharArray(), fontBig, this, 4);
                        return;
                    }
                    if (gameMode == 2) {
                        DialogScreen.runDialog(11, 11, langStrings[94].toCharArray(), langStrings[46].toCharArray(), fontBig, this, 4);
                        return;
                    }
                    if (gameMode == 1) {
                        DialogScreen.runDialog(11, 11, langStrings[92].toCharArray(), langStrings[46].toCharArray(), fontBig, this, 4);
                        return;
                    }
                    return;
                }
                if (screenState == 5) {
                    DialogScreen.runDialog(11, 11, langStrings[93].toCharArray(), langStrings[46].toCharArray(), fontBig, this, 4);
                    return;
                }
                DialogScreen.runDialog(11, 11, langStrings[91].toCharArray(), langStrings[46].toCharArray(), fontBig, this, 4);
                return;
            case 48:
                DialogScreen.runDialog(0, 1, langStrings[50].toCharArray(), langStrings[48].toCharArray(), fontBig, this, 4);
                return;
            default:
                return;
        }
        setMenu((byte) 0, (byte) 17);
    }

    private void onPlayKey(char key) {
        switch (key) {
            case '\0':
                if (gameState == 6) {
                    if (screenState == 5) {
                        HexBoard.releaseResources();
                        loadMenu();
                        screenState = 7;
                        int answer = 2;
                        if (Mid.onlineEnabled) {
                            answer = DialogScreen.runDialog(1, 1, strings[0].toCharArray(), langStrings[14].toCharArray(),
                                    fontBig, this, 3);
                        }
                        if (answer == 1) {
                            score = HexBoard.score;
                            if (!submitRequest((byte) 1, false)) {
                                menuIndex = 0;
                                screenState = 2;
                                setMenu((byte) 0, (byte) 17);
                                break;
                            }
                            setMenu((byte) 9, (byte) 1);
                            screenState = 2;
                            listMode = 1;
                        } else {
                            screenState = 2;
                            releaseGameState();
                            loadMenu();
                            setMenu((byte) 0, (byte) 17);
                        }
                        selectedRow = 0;
                        return;
                    }
                    screenState = 2;
                    releaseGameState();
                    loadMenu();
                    setMenu((byte) 0, (byte) 17);
                    return;
                }
                if (gameState == 11) {
                    HexBoard.releaseResources();
                    loadMenu();
                    screenState = 3;
                    return;
                }
                if (gameState == 7) {
                    onAction(currentLinks[selectedRow]);
                    return;
                }
                if (screenState != 5 && gameMode != 1) {
                    if (gameState != 11) {
                        HexBoard.playVersusMove(cursor);
                        return;
                    }
                    break;
                }
                if (gameState != 11) {
                    HexBoard.playPuzzleMove(cursor);
                    return;
                }
                break;
            case '\u0001':
                if (gameState == 7) {
                    onAction(35);
                    return;
                }
                if (gameState != 6 && gameState != 11 && gameState != 9 && gameState != 10) {
                    gameState = 7;
                    HexBoard.drawBoardFrame();
                    setMenuDirect((byte) 0, (byte) 5);
                }
                break;
            case '\u0002':
            case '5':
                if (gameState != 7 && gameState != 6 && gameState != 11) {
                    if (screenState != 5 && gameMode != 1) {
                        if (gameState != 11) {
                            HexBoard.playVersusMove(cursor);
                            return;
                        }
                        break;
                    }
                    if (gameState != 11) {
                        HexBoard.playPuzzleMove(cursor);
                        return;
                    }
                    break;
                }
                if (gameState == 6) {
                    if (screenState == 5) {
                        HexBoard.releaseResources();
                        loadMenu();
                        screenState = 7;
                        int answer = 2;
                        if (Mid.onlineEnabled) {
                            answer = DialogScreen.runDialog(1, 1, strings[0].toCharArray(), langStrings[14].toCharArray(),
                                    fontBig, this, 3);
                        }
                        if (answer == 1) {
                            score = HexBoard.score;
                            if (!submitRequest((byte) 1, false)) {
                                menuIndex = 0;
                                screenState = 2;
                                setMenu((byte) 0, (byte) 17);
                                break;
                            }
                            setMenu((byte) 9, (byte) 1);
                            screenState = 2;
                            listMode = 1;
                        } else {
                            screenState = 2;
                            releaseGameState();
                            loadMenu();
                            setMenu((byte) 0, (byte) 17);
                        }
                        selectedRow = 0;
                        return;
                    }
                    break;
                }
                if (gameState == 11) {
                    HexBoard.releaseResources();
                    loadMenu();
                    screenState = 3;
                    return;
                }
                onAction(currentLinks[selectedRow]);
                return;
            case '\u0003':
            case '4':
                if (gameState != 7) {
                    this.cursorFound = false;
                    while (!this.cursorFound) {
                        --cursor;
                        if (cursor < 1) {
                            cursor = HexBoard.getHexCount();
                        }

                        if (cursor != HexBoard.getLastMove() && cursor != HexBoard.getCurrentColor()) {
                            this.cursorFound = true;
                        }
                    }
                    HexBoard.leftArrowFrame++;
                    HexBoard.hexAnimState++;
                    return;
                }
                break;
            case '\u0004':
            case '6':
                if (gameState != 7) {
                    this.cursorFound = false;
                    while (!this.cursorFound) {
                        ++cursor;
                        if (cursor > HexBoard.getHexCount()) {
                            cursor = 1;
                        }

                        if (cursor != HexBoard.getLastMove() && cursor != HexBoard.getCurrentColor()) {
                            this.cursorFound = true;
                        }
                    }
                    HexBoard.rightArrowFrame++;
                    HexBoard.hexAnimState++;
                    return;
                }
                break;
            case '\u0005':
            case '2':
                if (gameState == 7) {
                    scrollBy(1);
                    return;
                }
                break;
            case '\u0006':
            case '8':
                if (gameState == 7) {
                    scrollBy(0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void resetProgress() {
        for (int i = 0; i < HexBoard.bestScores.length; ++i) {
            HexBoard.bestScores[i] = 0;
            levelUnlocked[i] = 0;
        }

        levelUnlocked[0] = 1;
        saveHighscores();
    }

    public final void gameLoop() {
        input.clearQueue();
        lastFrameTime = System.currentTimeMillis();
        accumulator = 0;
        active = true;
        while (active) {
            repaintPending = false;
            // run fixed 80 ms ticks for the elapsed time
            for (accumulator = (int) (accumulator + takeElapsed()); accumulator >= 80 && active; accumulator -= 80) {
                repaintPending = true;
                updateTick();
            }
            if (repaintPending) {
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        input.clearQueue();
    }

    public static long takeElapsed() {
        long now = System.currentTimeMillis();
        long delta = now - lastFrameTime;
        lastFrameTime = now;
        frameTotal += delta;

        if (delta < 80 * 2) {
            return delta;
        }

        return 80 * 2;
    }

    private static String replaceAll(String in, String pattern, String replacement) {
        if (in.length() == 0) {
            return in;
        }

        int plen = pattern.length();
        if (plen == 0) {
            return in;
        }

        StringBuffer out = new StringBuffer();
        int i;
        for (; (i = in.indexOf(pattern)) != -1; in = in.substring(i + plen)) {
            if (i != 0) {
                out.append(new StringBuffer().append(in.substring(0, i - plen + pattern.length())).append(replacement).toString());
            } else {
                out.append(replacement);
            }
        }

        out.append(in);
        return out.toString();
    }

    public static String[] splitLines(String text, char delimiter) {
        Vector result = new Vector();
        String found;
        int end;
        int start = 0;
        end = text.indexOf(delimiter);
        while (end >= 0) {
            found = text.substring(start, end);
            if (found.equals("")) {
                found = null;
            }

            result.addElement(found);
            start = end + 1;
            end = text.indexOf(delimiter, start);
        }

        found = text.substring(start, text.length());
        if (found.equals("")) {
            found = null;
        }

        result.addElement(found);
        String[] returned = new String[result.size()];
        for (int i = 0; i < returned.length; ++i) {
            returned[i] = (String) result.elementAt(i);
        }

        return returned;
    }

    private static void writeRequest(byte action, DataOutputStream dataOut, boolean online) throws IOException {
        dataOut.writeByte(action);
        if (action == 5) {
            dataOut.writeByte(1);
            dataOut.writeByte(10);
            return;
        } else if (action == 4) {
            dataOut.writeInt(onlineEntries[selectedOnline].number);
        }

        NetworkTask.refreshHeader();
        NetworkTask.writeHeader(dataOut);
        if (!online) {
            dataOut.writeByte(5);
        }

        dataOut.write(Mid.encodeString(Mid.gameId));
        dataOut.write(Mid.encodeString(Mid.version));

        if (!online) {
            dataOut.writeInt(score > 999999 || score <= 0 ? 0 : score);
        }
    }

    private boolean readStats(ByteArrayInputStream stream) throws IOException {
        DataInputStream dataIn = new DataInputStream(stream);
        byte count = dataIn.readByte();
        if (count <= 0) {
            statsEntries = new HighscoreEntry[0];
        }

        if (count > 0) {
            entryCount = dataIn.readInt();
            statsEntries = new HighscoreEntry[count];
            for (int i = 0; i < statsEntries.length; ++i) {
                statsEntries[i] = new HighscoreEntry();
                statsEntries[i].number = dataIn.readInt();
                statsEntries[i].name = Mid.readString(stream);
                byte[] code = new byte[3];
                dataIn.read(code);
                statsEntries[i].code = new String(code);
                statsEntries[i].score = dataIn.readInt();
            }
        }

        return true;
    }

    private boolean readHighscores(ByteArrayInputStream stream) throws IOException {
        DataInputStream dataIn = new DataInputStream(stream);
        byte count = dataIn.readByte();
        if (count > 0) {
            rank = dataIn.readInt();
            if (rank < 0 || rank > count) {
                rank = 0;
            }
            highscoreEntries = new HighscoreEntry[count];
            for (int i = 0; i < highscoreEntries.length; ++i) {
                highscoreEntries[i] = new HighscoreEntry();
                highscoreEntries[i].number = dataIn.readInt();
                highscoreEntries[i].name = Mid.readString(stream);
                byte[] code = new byte[3];
                dataIn.read(code);
                highscoreEntries[i].code = new String(code);
                highscoreEntries[i].score = dataIn.readLong();
            }

            return true;
        }

        return false;
    }

    private int promptCode(String text, int mode) {
        if (mode == 0) {
            return DialogScreen.runDialog(1, 1, text.toCharArray(), langStrings[14].toCharArray(), fontBig, this, 3);
        }
        return DialogScreen.runDialog(1, 1, text.toCharArray(), langStrings[10].toCharArray(), fontBig, this, 3);
    }

    private void runTask(String text, int mode, Thread thread) throws Exception {
        char[] message;
        char[] title;
        if (mode == 0) {
            message = text.toCharArray();
            title = langStrings[14].toCharArray();
        } else {
            message = text.toCharArray();
            title = langStrings[10].toCharArray();
        }
        DialogScreen.showAndWait(message, title, fontBig, thread, this);
    }

    private void showMsg(String text) {
        DialogScreen.runDialog(0, 1, text.toCharArray(), langStrings[15].toCharArray(), fontSmall, this, 1);
    }

    private void showMsgMode(String text, int mode) {
        if (mode == 0) {
            DialogScreen.runDialog(0, 1, text.toCharArray(), langStrings[15].toCharArray(), fontSmall, this, 1);
        } else {
            DialogScreen.runDialog(0, 1, text.toCharArray(), langStrings[10].toCharArray(), fontBig, this, 1);
        }
    }

    private String promptText(String text, int minLength, int maxLength) {
        return DialogScreen.inputText(text.toCharArray(), langStrings[15].toCharArray(), fontSmall, this, minLength, maxLength);
    }

    private String promptDigits(String text, int minLength, int maxLength, boolean full) {
        TextFont font = fontSmall;
        if (full) {
            return DialogScreen.inputDigits(text.toCharArray(), langStrings[15].toCharArray(), font, this, minLength, maxLength);
        } else {
            return DialogScreen.inputText(text.toCharArray(), langStrings[15].toCharArray(), font, this, minLength, maxLength);
        }
    }

    private static void closeConnection(NetworkTask task) {
        if (task != null && task.response != null) {
            try {
                task.response.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (task != null && task.connection != null) {
            try {
                task.connection.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        System.gc();
    }

    private boolean ensureConnected(int mode) {
        boolean newAccount = false;
        if (!Mid.userCode.equals("")) {
            return true;
        }
        if (promptCode(strings[2], mode) == 2) {
            return false;
        }
        if ((Mid.licenseCode == null || Mid.licenseCode.length() == 0) && Mid.userCode.length() == 0
                && Mid.userCode.length() == 0) {
            newAccount = true;
            if (promptCode(strings[20], mode) == 2) {
                return false;
            }
            String code = promptDigits(strings[24], 3, 14, false);
            if (code.equals("")) {
                return false;
            }
            Mid.userCode = code;
            String password = promptDigits(strings[25], 3, 14, true);
            if (password.equals("")) {
                return false;
            }
            Mid.password = password;
            Mid.licenseCode = "";
        }

        NetworkTask task = null;
        try {
            boolean done = false;
            do {
                if (done) {
                    closeConnection(task);
                    if (newAccount) {
                        Mid.userCode = "";
                        Mid.password = "";
                    }
                    return false;
                }
                task = new NetworkTask(3, new ByteArrayOutputStream());
                Thread thread = new Thread(task);
                thread.start();
                runTask(strings[8], mode, thread);
                if (task.status == 0) {
                    closeConnection(task);
                    return connectFallback(mode);
                }
                done = handleError(task, mode);
                if (newAccount && task.status != 4) {
                    Mid.userCode = "";
                    Mid.password = "";
                }
                closeConnection(task);
            } while (Mid.userCode.equals(""));
            Mid.saveSettings();
            return true;
        } catch (Exception e) {
            showMsgMode(new StringBuffer().append("-1: ").append(strings[7]).toString(), mode);
            closeConnection(task);
            if (newAccount) {
                Mid.userCode = "";
                Mid.password = "";
            }
            return false;
        }
    }

    private boolean connectFallback(int mode) {
        Mid.pendingCode = promptText(strings[5], 3, 14);
        if (!Mid.pendingCode.equals("")) {
            return connectRetry(mode);
        }

        return false;
    }

    private boolean connectRetry(int mode) {
        NetworkTask task = null;
        try {
            boolean done = false;
            while (!done) {
                task = new NetworkTask(2, new ByteArrayOutputStream());
                Thread thread = new Thread(task);
                task.request.write(Mid.pendingCode.getBytes());
                thread.start();
                runTask(strings[6], mode, thread);
                if (task.status == 0) {
                    Mid.userCode = Mid.pendingCode;
                    Mid.saveSettings();
                    closeConnection(task);
                    return true;
                }

                done = handleError(task, mode);
                closeConnection(task);
            }
        } catch (Exception e) {
            showMsg(new StringBuffer().append("-2: ").append(strings[7]).toString());
            closeConnection(task);
            return false;
        }
        closeConnection(task);
        return false;
    }

    private boolean submitRequest(byte action, boolean online) {
        if (!ensureConnected(0)) {
            return false;
        }

        NetworkTask task = null;
        try {
            boolean done = false;
            while (!done) {
                task = new NetworkTask(0, new ByteArrayOutputStream());
                Thread thread = new Thread(task);
                DataOutputStream dataOut = new DataOutputStream(task.request);
                if (online) {
                    writeRequest(action, dataOut, true);
                    thread.start();
                    runTask(strings[6], 1, thread);
                } else {
                    writeRequest(action, dataOut, false);
                    thread.start();
                    runTask(strings[6], 0, thread);
                }

                dataOut.close();
                if (task.status == 0) {
                    boolean result = online ? readOnlineEntries(task.response) : readStats(task.response);
                    closeConnection(task);
                    return result;
                }

                done = handleError(task, online ? 1 : 0);
                closeConnection(task);
            }
        } catch (Exception e) {
            showMsgMode(new StringBuffer().append("-3: ").append(strings[7]).toString(), online ? 1 : 0);
            closeConnection(task);
            return false;
        }
        closeConnection(task);
        return false;
    }

    private boolean handleError(NetworkTask task, int mode) throws Exception {
        switch (task.status) {
            case 1:
                showMsgMode(strings[9], mode);
                return true;
            case 2:
                showMsgMode(strings[10], mode);
                connectFallback(mode);
                return true;
            case 3:
                Mid.pendingCode = Mid.readString(task.response).toUpperCase();
                if (promptCode(new StringBuffer().append(strings[11]).append(" ").append(Mid.pendingCode).toString(), mode) == 2) {
                    connectFallback(mode);
                    return true;
                }
                break;
            case 4:
                Mid.userCode = Mid.readString(task.response).toUpperCase();
                Mid.saveSettings();
                showMsgMode(new StringBuffer().append(strings[13]).append(" ").append(Mid.userCode).toString(), mode);
                return true;
            case 5:
                showMsgMode(strings[12], mode);
                Mid.pendingCode = "";
                return true;
            case 6:
                if (promptCode(new StringBuffer().append(String.valueOf((byte) task.response.read())).append(": ")
                        .append(strings[7]).append(". ").append(strings[14]).toString(), mode) == 2) {
                    return true;
                }
                break;
            case 13:
                if (promptCode(new StringBuffer().append(strings[21]).append(". ").append(strings[14]).toString(), mode) == 2) {
                    Mid.userCode = "";
                    Mid.password = "";
                    return true;
                }
                break;
            default:
                if (promptCode(new StringBuffer().append(strings[7]).append(". ").append(strings[14]).toString(), mode) == 2) {
                    return true;
                }
                break;
        }

        return false;
    }

    private boolean submitOnline(byte action, boolean pacify) {
        NetworkTask task = null;
        try {
            boolean fail = false;
            while (!fail) {
                task = new NetworkTask(4, new ByteArrayOutputStream());
                Thread thread = new Thread(task);
                DataOutputStream dataOut = new DataOutputStream(task.request);
                writeRequest(action, dataOut, true);
                thread.start();
                runTask(strings[6], pacify ? 1 : 0, thread);
                dataOut.close();
                if (task.status == 0) {
                    boolean result = readMessages(task.response);
                    closeConnection(task);
                    return result;
                }
                fail = handleError(task, pacify ? 1 : 0);
                closeConnection(task);
            }
        } catch (Exception e) {
            showMsgMode(new StringBuffer().append("-3: ").append(strings[7]).toString(), pacify ? 1 : 0);
            closeConnection(task);
            return false;
        }
        closeConnection(task);
        return false;
    }

    private boolean sendOnlineScore() {
        if (onlineEntries[selectedOnline].number != -1) {
            NetworkTask task = null;
            try {
                boolean fail = false;
                while (!fail) {
                    task = new NetworkTask(0, new ByteArrayOutputStream());
                    Thread thread = new Thread(task);
                    DataOutputStream dataOut = new DataOutputStream(task.request);
                    writeRequest((byte) 4, dataOut, false);
                    thread.start();
                    runTask(strings[6], 1, thread);
                    dataOut.close();
                    if (task.status == 0) {
                        boolean result = readHighscores(task.response);
                        closeConnection(task);
                        return result;
                    }
                    fail = handleError(task, 1);
                    closeConnection(task);
                }
            } catch (Exception e) {
                showMsg(new StringBuffer().append("-3: ").append(strings[7]).toString());
                closeConnection(task);
                return false;
            }
            closeConnection(task);
            return false;
        }

        return false;
    }

    private static void openBrowser() throws Exception {
        int prefix = Integer.parseInt(Mid.licenseCode.substring(0, 3));
        byte[] data = hexToBytes(Mid.licenseCode.substring(3));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream outStream = new DataOutputStream(baos);
        outStream.writeShort(prefix);
        outStream.write(data);
        outStream.write(143);
        outStream.write(1);
        outStream.writeInt(1001);

        String encoded = Mid.encode(Mid.encrypt(baos.toByteArray()), false);
        ((MIDlet) Mid.instance).platformRequest(new StringBuffer().append(Mid.purchaseUrl)
                .append("?dat=").append(encoded).toString());
        active = false;
    }

    private static byte[] hexToBytes(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; ++i) {
            result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }

        return result;
    }

    private boolean readOnlineEntries(ByteArrayInputStream stream) throws IOException {
        onlineEntries = new OnlineEntry[3];
        onlineEntries[0] = new OnlineEntry();
        onlineEntries[0].code = langStrings[81];
        onlineEntries[1] = new OnlineEntry();
        onlineEntries[1].code = langStrings[82];
        onlineEntries[2] = new OnlineEntry();
        onlineEntries[2].code = langStrings[83];
        selectedOnline = 1;
        String separator = " - ";
        DataInputStream inputStream = new DataInputStream(stream);
        inputStream.readByte();
        for (int i = 2; i >= 0; i--) {
            int id = inputStream.readInt();
            String from = "";
            String to = "";
            if (id != -1) {
                onlineEntries[i].number = id;
                long start = inputStream.readLong();
                long end = inputStream.readLong();
                from = formatDate(start);
                to = formatDate(end);
                String leader = Mid.readString(stream);
                int position = inputStream.readInt();
                if (i == 2) {
                    onlineEntries[i].detail = "";
                } else {
                    new StringBuffer().append(langStrings[84]).append(leader).toString();
                    if (position != -1) {
                        onlineEntries[i].detail = new StringBuffer().append(langStrings[86]).append(" ").append(position).toString();
                    } else {
                        onlineEntries[i].detail = langStrings[87];
                    }
                }
            }

            if (from != null && !from.equals("") || to != null && !to.equals("")) {
                onlineEntries[i].name = new StringBuffer().append(from).append(separator).append(to).toString();
            } else {
                if (i == 0) {
                    onlineEntries[i].code = langStrings[88];
                } else if (i == 1) {
                    onlineEntries[i].code = langStrings[89];
                } else {
                    onlineEntries[i].code = langStrings[90];
                }

                onlineEntries[i].number = -1;
                onlineEntries[i].name = "";
                onlineEntries[i].detail = "";
            }
        }

        return true;
    }

    private boolean readMessages(ByteArrayInputStream stream) throws IOException {
        DataInputStream dataIn = new DataInputStream(stream);
        byte count = dataIn.readByte();
        if (count <= 0) {
            messages = new Message[0];
        }

        if (count > 0) {
            if (count > 10) {
                count = 10;
            }

            messages = new Message[count];
            for (int i = 0; i < count; ++i) {
                messages[i] = new Message();
                short length = dataIn.readShort();
                byte[] bytes = new byte[length];
                for (int j = 0; j < length; ++j) {
                    bytes[j] = dataIn.readByte();
                }

                messages[i].text = new String(bytes);
                messages[i].text = replaceAll(messages[i].text, "^", "\n");
            }
        }

        return true;
    }

    private static String formatDate(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        return new StringBuffer().append(day).append("/").append(month).append("/").append(year).toString();
    }

    public static class HighscoreEntry {
        public int number;
        public String code;
        public String name;
        public long score;
    }

    public static class OnlineEntry {
        public int number;
        public String code;
        public String name;
        public String detail;
    }

    public static class Message {
        public String text;
    }
}
