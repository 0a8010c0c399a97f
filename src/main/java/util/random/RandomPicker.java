package util.random;

import java.util.Random;

/**
 * Random numbers for pattern generation.
 */
public class RandomPicker {

    private static final Random random = new Random();

    private RandomPicker() {
    }

    // A number in [0, max).
    public static int randomInt(int max) {
        return random.nextInt(max);
    }

    // The numbers 0 .. count - 1 in random order.
    public static int[] randomOrder(int count) {
        return randomRange(0, count);
    }

    // The numbers start .. end - 1 in random order; empty when end <= start.
    public static int[] randomRange(int start, int end) {
        int size = Math.max(0, end - start);
        int result[] = new int[size];
        for (int i = 0; i < size; i++)
            result[i] = start + i;
        for (int i = size - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = result[i];
            result[i] = result[j];
            result[j] = t;
        }
        return result;
    }
}
