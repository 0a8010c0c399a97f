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
        if (list != null) {
            String s = "";
            try {
                int i = list.size();
                byte abyte0[] = new byte[i];
                for (int j = 0; j < i; j++) {
                    TimeLockPatternView.PatternCell patterncell = (TimeLockPatternView.PatternCell) list.get(j);
                    abyte0[j] = (byte) (patterncell.column + patterncell.row * 3);
                }

                s = new String(abyte0, "UTF-8");
            } catch (UnsupportedEncodingException unsupportedencodingexception) {
            }
            return s;
        } else {
            return "";
        }
    }

    // Builds a random pattern by repeatedly picking a free cell on the nearest ring around the last cell.
    public static ArrayList generate(int i) {
        if (i <= 0 || i > 9)
            throw new IndexOutOfBoundsException("`size` must be in range [1, `LockPatternView.MATRIX_SIZE`]");
        List list = PatternLists.create();
        int k = RandomPicker.randomInt(9);
        list.add(Integer.valueOf(k));
        while (list.size() < i) {
            int l = k / 3;
            int i1 = k % 3;
            int j1 = Math.max(Math.max(l, 3 - l), Math.max(i1, 3 - i1));
            k = -1;
            for (int k1 = 1; k1 <= j1; k1++) {
                int l1 = l - k1;
                int i2 = i1 - k1;
                int j2 = l + k1;
                int k2 = i1 + k1;
                int ai[] = RandomPicker.randomOrder(4);
                int l2 = ai.length;
                int i3 = 0;
                while (i3 < l2) {
                    switch (ai[i3]) {
                        default:
                            break;

                        case 0:
                            if (l1 >= 0) {
                                int ai1[] = RandomPicker.randomRange(Math.max(0, i2), Math.min(3, 1 + k2));
                                int k3 = ai1.length;
                                int j4 = 0;
                                while (j4 < k3) {
                                    k = ai1[j4] + l1 * 3;
                                    if (!list.contains(Integer.valueOf(k)))
                                        break;
                                    j4++;
                                    k = -1;
                                }
                            }
                            break;

                        case 1:
                            if (k2 < 3) {
                                int ai2[] = RandomPicker.randomRange(Math.max(0, 1 + l1), Math.min(3, 1 + j2));
                                int j3 = ai2.length;
                                int k4 = 0;
                                while (k4 < j3) {
                                    k = k2 + ai2[k4] * 3;
                                    if (!list.contains(Integer.valueOf(k)))
                                        break;
                                    k4++;
                                    k = -1;
                                }
                            }
                            break;

                        case 2:
                            if (j2 < 3) {
                                int ai3[] = RandomPicker.randomRange(Math.max(0, i2), Math.min(3, k2));
                                int l4 = ai3.length;
                                int i5 = 0;
                                while (i5 < l4) {
                                    k = ai3[i5] + j2 * 3;
                                    if (!list.contains(Integer.valueOf(k)))
                                        break;
                                    i5++;
                                    k = -1;
                                }
                            }
                            break;

                        case 3:
                            if (i2 >= 0) {
                                int ai4[] = RandomPicker.randomRange(Math.max(0, 1 + l1), Math.min(3, j2));
                                int l3 = ai4.length;
                                int j5 = 0;
                                while (j5 < l3) {
                                    k = ai4[j5] * 3 + i2;
                                    if (!list.contains(Integer.valueOf(k)))
                                        break;
                                    j5++;
                                    k = -1;
                                }
                            }
                            break;
                    }
                    if (k >= 0)
                        break;
                    i3++;
                }
                if (k >= 0)
                    break;
            }

            list.add(Integer.valueOf(k));
        }
        ArrayList arraylist = PatternLists.create();
        for (Iterator iterator = list.iterator(); iterator.hasNext(); arraylist.add(TimeLockPatternView.PatternCell.fromIndex(((Integer) iterator.next()).intValue()))) ;
        return arraylist;
    }

    public static List decode(String s) {
        List list = PatternLists.create();
        try {
            byte abyte0[];
            int i;
            int j;
            abyte0 = s.getBytes("UTF-8");
            i = abyte0.length;
            j = 0;
            while (j < i) {
                byte byte0 = abyte0[j];
                list.add(TimeLockPatternView.PatternCell.of(byte0 / 3, byte0 % 3));
                j++;
            }

        } catch (UnsupportedEncodingException unsupportedencodingexception) {
        }
        return list;
    }

    public static String hash(List list) {
        String s = "";
        try {
            MessageDigest messagedigest = MessageDigest.getInstance("SHA-1");
            messagedigest.update(encode(list).getBytes("UTF-8"));
            byte abyte0[] = messagedigest.digest();
            BigInteger biginteger = new BigInteger(1, abyte0);
            s = String.format(null, (new StringBuilder("%0")).append(2 * abyte0.length).append("x").toString(), new Object[]{
                    biginteger
            }).toLowerCase();
        } catch (NoSuchAlgorithmException nosuchalgorithmexception) {
        } catch (UnsupportedEncodingException unsupportedencodingexception) {
        }
        return s;
    }

    private static final String TAG = PatternUtils.class.getName();

}
