/*
 * Reports whether the device runs Android Lollipop or a later version.
 */
package platform;

import android.os.Build;

public abstract class ApiCompat {

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
