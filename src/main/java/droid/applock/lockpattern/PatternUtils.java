/*
 * Static helpers for lock patterns on a 3x3 grid, where each cell maps to the index row * 3 +
 * column. encode turns a list of pattern cells into a string with one byte per cell, decode
 * reverses it, and hash takes the SHA-1 of the encoded string as lowercase hex. generate builds a
 * random pattern of a given length by searching outward from the last chosen cell. Lists built
 * here come from PatternLists and are raw, so elements are cast when read.
 */
package droid.applock.lockpattern;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import util.random.RandomPicker;

public class PatternUtils {

    private PatternUtils() {
    }

    // Each cell is stored as one byte: row * 3 + column.
    public static String encode(List list) {
        // A null list encodes to the empty string.
        if (list != null) {
            String encoded = "";
            try {
                int size = list.size();
                byte bytes[] = new byte[size];
                for (int j = 0; j < size; j++) {
                    TimeLockPatternView.PatternCell cell = (TimeLockPatternView.PatternCell) list.get(j);
                    // Example: row 1, column 2 gives 2 + 1 * 3 = 5, stored as byte 5.
                    bytes[j] = (byte) (cell.column + cell.row * 3);
                }

                // If the UTF-8 charset lookup throws, the exception is swallowed and the empty
                // string is returned.
                encoded = new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            return encoded;
        } else {
            return "";
        }
    }

    // Builds a random pattern by repeatedly picking a free cell on the nearest ring around the last cell.
    public static ArrayList generate(int size) {
        // A pattern has between 1 and 9 cells, since a cell already in the list is never picked
        // again.
        if (size <= 0 || size > 9)
            throw new IndexOutOfBoundsException("`size` must be in range [1, `LockPatternView.MATRIX_SIZE`]");
        List list = PatternLists.create();
        // Cells are tracked as integer indices while building and only turned into PatternCell
        // objects at the end.
        int cell = RandomPicker.randomInt(9);
        list.add(Integer.valueOf(cell));
        while (list.size() < size) {
            int row = cell / 3;
            int column = cell % 3;
            // The farthest ring to search around the current cell; for the centre cell 4 (row 1,
            // column 1) this is max(1, 2, 1, 2) = 2.
            int maxDistance = Math.max(Math.max(row, 3 - row), Math.max(column, 3 - column));
            // -1 means no free cell found yet; each side resets it after a taken candidate so an
            // occupied index never leaves the search.
            cell = -1;
            // Rings are tried from nearest to farthest, so the next cell is a neighbour whenever a
            // neighbour is free.
            for (int distance = 1; distance <= maxDistance; distance++) {
                int top = row - distance;
                int left = column - distance;
                int bottom = row + distance;
                int right = column + distance;
                // Sides are visited in random order: 0 is the top row of the ring, 1 the right
                // column, 2 the bottom row, 3 the left column.
                int sides[] = RandomPicker.randomOrder(4);
                int sideCount = sides.length;
                int i = 0;
                while (i < sideCount) {
                    switch (sides[i]) {
                        default:
                            break;

                        case 0:
                            // A side that falls outside the grid is skipped; from cell 1 (row 0),
                            // the top side at distance 1 would be row -1.
                            if (top >= 0) {
                                // Candidate columns along the top edge are clamped to the grid and
                                // ordered by RandomPicker, and the first one not already in the
                                // list wins.
                                int columns[] = RandomPicker.randomRange(Math.max(0, left), Math.min(3, 1 + right));
                                int columnCount = columns.length;
                                int j = 0;
                                while (j < columnCount) {
                                    cell = columns[j] + top * 3;
                                    if (!list.contains(Integer.valueOf(cell)))
                                        break;
                                    j++;
                                    cell = -1;
                                }
                            }
                            break;

                        case 1:
                            if (right < 3) {
                                // The row range for the right column starts at top + 1, one row
                                // below the top edge.
                                int rows[] = RandomPicker.randomRange(Math.max(0, 1 + top), Math.min(3, 1 + bottom));
                                int rowCount = rows.length;
                                int j = 0;
                                while (j < rowCount) {
                                    cell = right + rows[j] * 3;
                                    if (!list.contains(Integer.valueOf(cell)))
                                        break;
                                    j++;
                                    cell = -1;
                                }
                            }
                            break;

                        case 2:
                            if (bottom < 3) {
                                int columns[] = RandomPicker.randomRange(Math.max(0, left), Math.min(3, right));
                                int columnCount = columns.length;
                                int j = 0;
                                while (j < columnCount) {
                                    cell = columns[j] + bottom * 3;
                                    if (!list.contains(Integer.valueOf(cell)))
                                        break;
                                    j++;
                                    cell = -1;
                                }
                            }
                            break;

                        case 3:
                            if (left >= 0) {
                                int rows[] = RandomPicker.randomRange(Math.max(0, 1 + top), Math.min(3, bottom));
                                int rowCount = rows.length;
                                int j = 0;
                                while (j < rowCount) {
                                    cell = rows[j] * 3 + left;
                                    if (!list.contains(Integer.valueOf(cell)))
                                        break;
                                    j++;
                                    cell = -1;
                                }
                            }
                            break;
                    }
                    // Stop at the first side that yields a free cell.
                    if (cell >= 0)
                        break;
                    i++;
                }
                // A found cell also ends the ring loop, so a farther ring is searched only when no
                // side of the nearer ring gave a free cell.
                if (cell >= 0)
                    break;
            }

            list.add(Integer.valueOf(cell));
        }
        ArrayList pattern = PatternLists.create();
        // Converts each index to a PatternCell with fromIndex; the loop body is empty and the work
        // happens in the update clause.
        for (Iterator iterator = list.iterator(); iterator.hasNext(); pattern.add(TimeLockPatternView.PatternCell.fromIndex(((Integer) iterator.next()).intValue()))) ;
        return pattern;
    }

    /**
     * Reverses encode: each UTF-8 byte b becomes the cell at row b / 3, column b % 3, so byte 5
     * gives row 1, column 2. If the charset lookup throws, an empty list is returned.
     */
    public static List decode(String encoded) {
        List list = PatternLists.create();
        try {
            byte bytes[];
            int length;
            int j;
            bytes = encoded.getBytes("UTF-8");
            length = bytes.length;
            j = 0;
            while (j < length) {
                byte index = bytes[j];
                list.add(TimeLockPatternView.PatternCell.of(index / 3, index % 3));
                j++;
            }

        } catch (UnsupportedEncodingException e) {
        }
        return list;
    }

    /**
     * Hashes the encoded pattern with SHA-1 and formats the digest as zero-padded lowercase hex.
     */
    public static String hash(List list) {
        String hex = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(encode(list).getBytes("UTF-8"));
            byte bytes[] = digest.digest();
            // Signum 1 reads the digest as unsigned, so a high first bit cannot make the number
            // negative.
            BigInteger number = new BigInteger(1, bytes);
            // The format is built as %0, twice the digest length, then x; SHA-1 gives 20 bytes, so
            // %040x pads to 40 hex digits and keeps leading zeros that BigInteger drops. The null
            // Locale applies no localization.
            hex = String.format(null, (new StringBuilder("%0")).append(2 * bytes.length).append("x").toString(), new Object[]{
                    number
            }).toLowerCase();
        } catch (NoSuchAlgorithmException e) {
        } catch (UnsupportedEncodingException e) {
        }
        // On either exception the empty string is returned.
        return hex;
    }

    private static final String TAG = PatternUtils.class.getName();

}
