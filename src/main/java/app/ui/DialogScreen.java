package app.ui;

import javax.microedition.lcdui.Graphics;

public final class DialogScreen {

    private boolean running;
    public int flags;
    public int result;
    public int mode;
    public static int variant;
    public TextFont textRenderer;
    public char[] text;
    public short[][] lines;
    public char[] title;
    public GameCanvas canvas;
    public int marginX;
    public int marginY;
    public int width;
    public int top;
    public int bottom;
    public int arcStart;
    public int arcSteps;
    public int textX;
    public int textY;
    public int textWidth;
    public int textHeight;
    public int boxY;
    public int pendingScroll;
    public boolean scrollable;
    public int scrollOffset;
    public int visibleLines;

    private DialogScreen(int mode, int variant, char[] text, char[] title, TextFont textRenderer, GameCanvas canvas, int displayType) {
        this.text = new char[0];
        this.marginX = 0;
        this.marginY = 0;
        this.width = 0;
        this.top = 0;
        this.bottom = 0;
        this.arcStart = 0;
        this.arcSteps = 0;
        this.textX = 0;
        this.textY = 0;
        this.textWidth = 0;
        this.textHeight = 0;
        this.boxY = 0;
        this.pendingScroll = -1;
        this.scrollable = false;
        this.result = 0;
        this.scrollOffset = 0;
        this.visibleLines = 0;
        this.mode = mode;
        DialogScreen.variant = variant;
        this.text = text;
        this.title = title;
        this.flags = displayType;
        this.textRenderer = textRenderer;
        this.canvas = canvas;
        switch (variant) {
            case 0: {
                this.marginX = 0;
                this.marginY = 0;
                break;
            }
            case 1:
            case 2:
            case 3: {
                this.marginX = 0;
                this.marginY = 20;
                break;
            }
        }
        this.width = 176 - this.marginX * 2;
        if (variant == 9 || variant == 10) {
            this.marginX = 0;
            this.width = 104;
        }
        this.top = this.marginY * 3;
        this.bottom = 208 - this.marginY * 2;
        this.arcSteps = 5;
        this.arcStart = this.arcSteps * 2;
        this.textX = this.marginX + 2;
        this.textY = this.top + this.arcSteps + 2;
        this.textWidth = this.width - 4;
        this.textHeight = 208 - this.top * 2 + 4;
        if (variant == 9) {
            this.textX = 8;
            this.textY = 166;
            this.textWidth = 104;
            this.textHeight = 34;
            this.top = 160;
            this.bottom -= 3;
        }
        else if (variant == 10) {
            this.textX = 44;
            this.textY = 166;
            this.textWidth = 104;
            this.textHeight = 34;
            this.top = 160;
            this.bottom -= 3;
        }
        else if (variant == 11) {
            this.textX = 0;
            this.textY = 81;
            this.textWidth = 176;
            this.textHeight = 52;
            this.top = 75;
            this.bottom = 138;
        }
        this.lines = textRenderer.wrapLines(this.text, this.textWidth);
        final int contentHeight = this.lines.length * (this.textRenderer.fontHeight + this.textRenderer.lineSpacing) - this.textRenderer.lineSpacing;
        this.pendingScroll = -1;
        // the cast variants keep 15 pixels of the text area free
        if (variant != 9 && variant != 10 ? contentHeight > this.textHeight : contentHeight > this.textHeight - 15) {
            this.scrollable = true;
        }
        this.visibleLines = this.textHeight / (this.textRenderer.fontHeight + this.textRenderer.lineSpacing);
        switch (variant) {
            case 2: {
                this.textY = this.textY + (this.textHeight - contentHeight - 16 - 8 >> 1);
                this.boxY = this.textY + contentHeight + 8;
                break;
            }
        }
    }

    private void update() {
        if (this.scrollable) {
            if (this.pendingScroll == 1) {
                this.scrollUp();
            }
            else if (this.pendingScroll == 2) {
                this.scrollDown();
            }
        }
        switch (this.mode) {
            case 3:
            case 8: {
                if (GameCanvas.input.buffer.length() == 0) {
                    this.flags = 4;
                    break;
                }
                if (GameCanvas.input.buffer.length() < 3) {
                    this.flags = 8;
                    break;
                }
                if (GameCanvas.input.buffer.length() >= 3) {
                    this.flags = 9;
                    break;
                }
                break;
            }
            case 9:
            case 10: {
                GameCanvas.gameTime += 80L;
                HexBoard.rightArrowTime += 80;
                HexBoard.leftArrowTime += 80;
                HexBoard.hexAnimTime += 80;
                HexBoard.captureAnimTime += 80;
                if (!this.scrollable && GameCanvas.gameTime > 3000L) {
                    this.running = false;
                    HexBoard.bannerState = 3;
                    GameCanvas.gameTime = 0L;
                    break;
                }
                break;
            }
        }
    }

    private void handleKeys() {
        if (GameCanvas.input == null) {
            return;
        }
        while (GameCanvas.input.hasChar) {
            this.pendingScroll = -1;
            final char read = GameCanvas.input.readChar();
            switch (GameCanvas.input.keyMode) {
                case 0: {
                    switch (read) {
                        case '\u0001': {
                            switch (this.mode) {
                                case 0:
                                case 11: {
                                    if ((this.flags & 0x4) == 0x4) {
                                        this.running = false;
                                    }
                                    continue;
                                }
                                case 1: {
                                    this.result = 2;
                                    this.running = false;
                                    continue;
                                }
                                case 3:
                                case 8: {
                                    this.deleteChar();
                                    continue;
                                }
                                case 9:
                                case 10: {
                                    HexBoard.bannerState = 3;
                                    this.running = false;
                                    continue;
                                }
                                default:
                                    continue;
                            }
                        }
                        case '8':
                        case '\u0006': {
                            if (this.scrollable) {
                                this.pendingScroll = 2;
                                this.scrollDown();
                                continue;
                            }
                            continue;
                        }
                        case '2':
                        case '\u0005': {
                            if (this.scrollable) {
                                this.pendingScroll = 1;
                                this.scrollUp();
                                continue;
                            }
                            continue;
                        }
                        case '5':
                        case '\u0000':
                        case '\u0002': {
                            switch (this.mode) {
                                case 0:
                                case 3:
                                case 8: {
                                    if ((this.flags & 0x1) != 0x1) {
                                        continue;
                                    }
                                    break;
                                }
                                case 1: {
                                    this.result = 1;
                                    break;
                                }
                                case 9:
                                case 10: {
                                    HexBoard.bannerState = 3;
                                    break;
                                }
                                default: {
                                    continue;
                                }
                            }
                            this.running = false;
                            continue;
                        }
                        case '\t': {
                            this.deleteChar();
                            continue;
                        }
                    }
                    break;
                }
                case 1: {
                    this.pendingScroll = -1;
                    continue;
                }
            }
        }
        GameCanvas.input.keyMode = -100;
    }

    private void deleteChar() {
        if (GameCanvas.input.buffer != null) {
            if (GameCanvas.input.buffer.length() > 0) {
                GameCanvas.input.buffer.deleteCharAt(GameCanvas.input.buffer.length() - 1);
            }
            else {
                this.running = false;
            }
        }
    }

    private void scrollDown() {
        this.scrollOffset += 8;
        if (this.scrollOffset >= (this.lines.length - this.visibleLines) * (this.textRenderer.fontHeight + this.textRenderer.lineSpacing)) {
            this.scrollOffset = (this.lines.length - this.visibleLines) * (this.textRenderer.fontHeight + this.textRenderer.lineSpacing);
        }
    }

    private void scrollUp() {
        this.scrollOffset -= 8;
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
    }

    private void runLoop() {
        GameCanvas.input.clearQueue();
        GameCanvas.lastFrameTime = System.currentTimeMillis();
        GameCanvas.accumulator = 0;
        this.running = true;
        while (this.running && GameCanvas.active) {
            GameCanvas.repaintPending = false;
            // run one update per 80 ms of elapsed time
            for (GameCanvas.accumulator += GameCanvas.takeElapsed(); GameCanvas.accumulator > 80L && this.running; GameCanvas.accumulator -= 80L) {
                GameCanvas.repaintPending = true;
                this.update();
            }
            if (GameCanvas.repaintPending) {
                this.canvas.repaint();
                this.canvas.serviceRepaints();
            }
            try {
                Thread.sleep(5L);
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            this.handleKeys();
        }
        GameCanvas.input.clearQueue();
    }

    public static int runDialog(final int mode, final int variant, final char[] text, final char[] title, final TextFont textRenderer, final GameCanvas canvas, final int displayType) {
        canvas.dialog = new DialogScreen(mode, variant, text, title, textRenderer, canvas, displayType);
        canvas.dialog.runLoop();
        final int result = canvas.dialog.result;
        canvas.dialog = null;
        System.gc();
        return result;
    }

    public static String inputText(final char[] text, final char[] title, final TextFont textRenderer, final GameCanvas canvas, final int unused, final int maxLength) {
        GameCanvas.input.setMode(true, maxLength);
        if (GameCanvas.input.buffer.length() > 0) {
            GameCanvas.input.buffer.delete(0, GameCanvas.input.buffer.length());
        }
        canvas.dialog = new DialogScreen(3, 2, text, title, textRenderer, canvas, 4);
        canvas.dialog.runLoop();
        GameCanvas.input.setMode(false, 0);
        canvas.dialog = null;
        System.gc();
        return GameCanvas.input.buffer.toString();
    }

    public static String inputDigits(final char[] text, final char[] title, final TextFont textRenderer, final GameCanvas canvas, final int unused, final int maxLength) {
        GameCanvas.input.setMode(true, maxLength);
        if (GameCanvas.input.buffer.length() > 0) {
            GameCanvas.input.buffer.delete(0, GameCanvas.input.buffer.length());
        }
        canvas.dialog = new DialogScreen(8, 2, text, title, textRenderer, canvas, 4);
        canvas.dialog.runLoop();
        GameCanvas.input.setMode(false, 0);
        canvas.dialog = null;
        System.gc();
        return GameCanvas.input.buffer.toString();
    }

    public static void showAndWait(final char[] text, final char[] title, final TextFont textRenderer, final Thread thread, final GameCanvas canvas) throws Exception {
        canvas.dialog = new DialogScreen(2, 1, text, title, textRenderer, canvas, -1);
        canvas.repaint();
        canvas.serviceRepaints();
        thread.join();
        canvas.dialog = null;
        System.gc();
    }

    public final void paint(final Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        if (this.mode == 9) {
            GameCanvas.hexBoard.paint(graphics);
        }
        if (DialogScreen.variant == 0) {
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, 176, 208);
        }
        else if (GameCanvas.screenState == 4 || GameCanvas.screenState == 5 || GameCanvas.screenState == 6) {
            GameCanvas.hexBoard.paint(graphics);
        }
        else {
            GameCanvas.drawBackground(graphics);
        }
        if (this.title != null && this.title.length > 0) {
            this.textRenderer.drawCharsInBox(graphics, this.title, 0, 0, 176, 20, 3);
        }
        graphics.setClip(this.textX, this.textY, this.textWidth, this.textHeight);
        switch (this.mode) {
            case 0:
            case 1:
            case 2:
            case 11: {
                if (this.scrollable) {
                    this.textRenderer.drawWrapped(graphics, this.text, this.lines, this.textX, this.textY - this.scrollOffset % (this.textRenderer.fontHeight + this.textRenderer.lineSpacing), this.textWidth, 1, this.scrollOffset / (this.textRenderer.fontHeight + this.textRenderer.lineSpacing), this.visibleLines + 1);
                    break;
                }
                if (GameCanvas.gameState != 7) {
                    this.textRenderer.drawCharsInBox(graphics, this.text, this.textX, this.textY, this.textWidth, this.textHeight, 3);
                    break;
                }
                this.textRenderer.drawCharsInBox(graphics, this.text, this.textX, this.textY - this.textY / 10, this.textWidth, this.textHeight, 3);
                break;
            }
            case 3:
            case 8: {
                this.textRenderer.drawCharsInBox(graphics, this.text, this.textX, this.textY, this.textWidth, this.textHeight, 17);
                break;
            }
            case 9:
            case 10: {
                if (this.scrollable) {
                    this.textRenderer.drawWrapped(graphics, this.text, this.lines, this.textX, this.textY - this.scrollOffset % (this.textRenderer.fontHeight + this.textRenderer.lineSpacing), this.textWidth, 4, this.scrollOffset / (this.textRenderer.fontHeight + this.textRenderer.lineSpacing), this.visibleLines + 1);
                    break;
                }
                this.textRenderer.drawCharsInBox(graphics, this.text, this.textX, this.textY, this.textWidth, this.textHeight, 6);
                break;
            }
        }
        graphics.setClip(0, 0, 176, 208);
        switch (this.mode) {
            case 3: {
                graphics.drawRect(4, this.boxY, 167, 15);
                this.textRenderer.drawString(graphics, GameCanvas.input.buffer.toString(), 88, this.boxY + 8, 3);
                break;
            }
            case 8: {
                graphics.drawRect(4, this.boxY, 167, 15);
                this.textRenderer.drawString(graphics, GameCanvas.input.buffer.toString(), 88, this.boxY + 8, 3);
                break;
            }
        }
        if (this.scrollable) {
            if (this.mode == 9 || this.mode == 10) {
                graphics.setColor(255, 255, 255);
            }
            else {
                graphics.setColor(-16777216);
            }
            // scroll arrows: narrowing lines above and below the text area
            for (int i = 0; i < this.arcSteps; ++i) {
                final int lineWidth = this.arcStart - 2 * i;
                final int lineX = 176 - lineWidth >> 1;
                graphics.drawLine(lineX, this.top + this.arcSteps - i - 1, lineX + lineWidth - 1, this.top + this.arcSteps - i - 1);
                graphics.drawLine(lineX, this.bottom - this.arcSteps + i, lineX + lineWidth - 1, this.bottom - this.arcSteps + i);
            }
        }
        if (this.mode == 2) {
            return;
        }
        GameCanvas.drawSoftkeys(graphics, this.flags);
    }
}
