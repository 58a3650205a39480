package app.ui;

import java.util.Random;

public final class RandomUtil {

    private static final Random random = new Random();

    /** A random number from min to max, both included. */
    public static int range(int min, int max) {
        // max must be at least min, or nextInt throws. For range(3, 5), nextInt(3) gives 0 to 2,
        // and the result is 3 to 5.
        return min + random.nextInt(max - min + 1);
    }
}
