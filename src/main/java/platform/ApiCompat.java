package platform;

import android.os.Build;

/**
 * Compares the raw SDK integer, so it works without the named version constant.
 */
public abstract class ApiCompat {

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= 21;
    }
}
