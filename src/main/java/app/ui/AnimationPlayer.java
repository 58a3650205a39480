package app.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays a .ajo animation. The file holds flat frames and the animations' steps:
 * short frameCount, per frame short width, short height, int argb; short animCount, per animation
 * short stepCount, per step short frame, short milliseconds, short dx, short dy. A step's frame is
 * drawn centred on (x + dx, y + dy).
 */
public final class AnimationPlayer {

    /** Frame images shared by all animations, one per size and colour. */
    private static Hashtable cache = new Hashtable();

    public Image[] frames;
    private short[][][] steps;

    public AnimationPlayer(byte[] ajo, int offset) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(ajo, offset, ajo.length - offset));
        try {
            frames = new Image[in.readShort()];
            for (int i = 0; i < frames.length; i++) {
                // Java evaluates arguments left to right, so width, height and argb are read in
                // file order.
                frames[i] = frame(in.readShort(), in.readShort(), in.readInt());
            }
            steps = new short[in.readShort()][][];
            for (int a = 0; a < steps.length; a++) {
                // Each step holds frame, milliseconds, dx and dy, in that order.
                steps[a] = new short[in.readShort()][4];
                for (int s = 0; s < steps[a].length; s++) {
                    for (int k = 0; k < 4; k++) {
                        steps[a][s][k] = in.readShort();
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("bad animation");
        }
    }

    private static Image frame(int width, int height, int argb) {
        // Size and colour form the key, so equal frames share one Image across all players until
        // clearCache.
        String key = width + "x" + height + "x" + argb;
        Image image = (Image) cache.get(key);
        if (image == null) {
            int[] pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = argb;
            }
            image = Image.createRGBImage(pixels, width, height, true);
            cache.put(key, image);
        }
        return image;
    }

    public static void clearCache() {
        cache.clear();
    }

    /**
     * Draws the step of the animation that shows at ms and returns its index. A non-looping
     * animation past its end draws its last step and returns -1.
     */
    public int draw(Graphics g, int anim, long ms, int x, int y, byte transform, boolean loop) {
        short[][] animSteps = steps[anim];
        long total = 0;
        for (int s = 0; s < animSteps.length; s++) {
            total += animSteps[s][1];
        }
        int result = -1;
        // Stays on the last step when a non-looping animation has run past its end.
        int step = animSteps.length - 1;
        if (loop || ms < total) {
            long t = loop ? ms % total : ms;
            // Walks the steps subtracting each duration from t. With durations 100 and 200 and ms
            // 250 while looping, t is 250 % 300 = 250, step 0 leaves t at 150, and step 1 is
            // drawn. A looping animation needs a nonzero total, or the modulo throws
            // ArithmeticException.
            for (step = 0; t >= animSteps[step][1]; step++) {
                t -= animSteps[step][1];
            }
            result = step;
        }
        drawStep(g, animSteps[step], x, y);
        return result;
    }

    public void drawFrame(Graphics g, int anim, int x, int y, byte transform) {
        drawStep(g, steps[anim][0], x, y);
    }

    private void drawStep(Graphics g, short[] step, int x, int y) {
        g.drawImage(frames[step[0]], x + step[2], y + step[3], Graphics.HCENTER | Graphics.VCENTER);
    }
}
