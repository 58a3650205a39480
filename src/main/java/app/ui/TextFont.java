package app.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text with MIDP's Font. A .ajofont names the face, style, size, colour (RGB) and the
 * spacing between lines: byte face, byte style, byte size, int colour, byte spacing.
 */
public final class TextFont {

    public int lineHeight;
    public int fontHeight;
    public int lineSpacing;
    private int face;
    private int size;
    private int color;
    private Font font;

    public static TextFont fromBytes(byte[] data) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        TextFont result = new TextFont();
        try {
            result.face = in.readByte();
            int style = in.readByte();
            // The file takes 8 bytes: five single bytes and one int. Fewer bytes end in "bad
            // font".
            result.size = in.readByte();
            result.color = in.readInt();
            // Read before setStyle, because lineHeight adds the spacing.
            result.lineSpacing = in.readByte();
            result.setStyle(style);
        } catch (IOException e) {
            throw new RuntimeException("bad font");
        }
        return result;
    }

    public void setStyle(int style) {
        font = Font.getFont(face, style, size);
        fontHeight = font.getHeight();
        // Example: a font 12 high with spacing 2 gives lineHeight 14.
        lineHeight = fontHeight + lineSpacing;
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        drawChars(g, text.toCharArray(), x, y, anchor);
    }

    public void drawChars(Graphics g, char[] text, int x, int y, int anchor) {
        drawRange(g, text, 0, text.length, x, y, anchor);
    }

    /** Draws text[start..end) at a Graphics anchor; VCENTER and BOTTOM are placed by the font's height. */
    private void drawRange(Graphics g, char[] text, int start, int end, int x, int y, int anchor) {
        // Text cannot take VCENTER or BOTTOM as its anchor, so y is moved and TOP is drawn
        // instead. For a font 13 high, VCENTER lifts y by 6.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= fontHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= fontHeight;
        }
        int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        g.setFont(font);
        g.setColor(color);
        // TOP alone is not a valid text anchor, so LEFT fills in when no horizontal bit is set.
        g.drawChars(text, start, end - start, x, y, (horizontal == 0 ? Graphics.LEFT : horizontal) | Graphics.TOP);
    }

    public void drawStringInBox(Graphics g, String text, int x, int y, int width, int height, int anchor) {
        drawCharsInBox(g, text.toCharArray(), x, y, width, height, anchor);
    }

    /** Wraps the text to the box's width and places the block of lines in the box by the anchor. */
    public void drawCharsInBox(Graphics g, char[] text, int x, int y, int width, int height, int anchor) {
        short[][] lines = wrapLines(text, width);
        // There is no spacing after the last line. Three lines at lineHeight 14 with spacing 2
        // take 40 pixels.
        int blockHeight = lines.length * lineHeight - lineSpacing;
        if ((anchor & Graphics.VCENTER) != 0) {
            // When the block is taller than the box, this goes negative and the text starts above
            // y.
            y += (height - blockHeight) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += height - blockHeight;
        }
        drawWrapped(g, text, lines, x, y, width, anchor, 0, lines.length);
    }

    /** Each line's first and end index, broken at spaces and '\n' to fit the width. */
    public short[][] wrapLines(char[] text, int width) {
        Vector lines = new Vector();
        int start = 0;
        // "<=" makes empty text yield one empty line, and a trailing '\n' yields an empty last
        // line.
        while (start <= text.length) {
            int end = start;
            int lastSpace = -1;
            while (end < text.length && text[end] != '\n') {
                if (text[end] == ' ') {
                    lastSpace = end;
                }
                // "end > start" keeps at least one character per line, even when that character is
                // wider than the box, so the loop always advances.
                if (font.charsWidth(text, start, end + 1 - start) > width && end > start) {
                    break;
                }
                end++;
            }
            // Moves back to the last space only when the width stopped the line, not at '\n' or
            // the end of the text. A space at start is not used, since it would leave an empty
            // line.
            if (end < text.length && text[end] != '\n' && lastSpace > start) {
                end = lastSpace;
            }
            // Indices are shorts, so the text must stay within 32767 characters.
            lines.addElement(new short[] { (short) start, (short) end });
            if (end == text.length) {
                break;
            }
            // Skips the space or '\n' the line broke at. A line broken mid-word resumes at that
            // same character.
            start = text[end] == ' ' || text[end] == '\n' ? end + 1 : end;
        }
        short[][] result = new short[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    /** Draws lineCount lines from firstLine down from y, each placed in the width by the anchor. */
    public void drawWrapped(Graphics g, char[] text, short[][] lines, int x, int y, int width, int anchor,
            int firstLine, int lineCount) {
        int lineX = x;
        if ((anchor & Graphics.HCENTER) != 0) {
            // lineX is the anchor point inside the width, which drawRange then aligns each line
            // to.
            lineX = x + width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            lineX = x + width;
        }
        int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        // Stops at the last line, so lineCount may ask for more lines than remain.
        for (int i = firstLine; i < firstLine + lineCount && i < lines.length; i++) {
            // Only the horizontal bits pass on; each line is drawn from its top at y.
            drawRange(g, text, lines[i][0], lines[i][1], lineX, y, horizontal | Graphics.TOP);
            y += lineHeight;
        }
    }
}
