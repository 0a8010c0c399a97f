/*
 * Factory that returns a new, empty raw ArrayList on each call.
 */
package droid.applock.lockpattern;

import java.util.ArrayList;

public class PatternLists {

    public PatternLists() {
    }

    public static ArrayList create() {

        return new ArrayList();
    }
}
