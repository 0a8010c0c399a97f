/*
 * Checks RandomPicker by sampling and sorting: 500 draws of randomInt(9) must hit every value 0 to
 * 8, randomOrder(4) and randomRange(1, 3) must hold each expected number once, and an empty or
 * reversed range gives a zero-length array.
 */
package util.random;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Issue 11, job 2: the random numbers PatternUtils.generate draws its patterns from. */
public class RandomPickerTest {

	@Test
	public void rangesHoldEachNumberOnce() {
		boolean[] seen = new boolean[9];
		for (int i = 0; i < 500; i++) seen[RandomPicker.randomInt(9)] = true;
		for (boolean b : seen) assertTrue(b);
		int[] order = RandomPicker.randomOrder(4);
		Arrays.sort(order);
		assertArrayEquals(new int[]{0, 1, 2, 3}, order);
		int[] range = RandomPicker.randomRange(1, 3);
		Arrays.sort(range);
		assertArrayEquals(new int[]{1, 2}, range);
		assertEquals(0, RandomPicker.randomRange(2, 2).length);
		assertEquals(0, RandomPicker.randomRange(3, 1).length);
	}
}
