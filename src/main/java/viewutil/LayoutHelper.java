/*
 * Holds one static helper, prepare, that takes a ViewGroup container.
 */
package viewutil;

import android.view.ViewGroup;

public abstract class LayoutHelper {

    public static void prepare(ViewGroup container) {
        // Empty
    }

}
