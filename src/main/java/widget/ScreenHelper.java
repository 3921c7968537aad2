/*
 * Wraps a Context to answer screen questions: half the display width in pixels, an integer
 * resource value, and whether an on-screen overflow menu button is needed.
 */
package widget;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewConfigurationCompat;
import android.view.ViewConfiguration;

import res.IntegerResources;

public class ScreenHelper {

    private Context context;

    /**
     * Private, so instances are only made through create.
     */
    private ScreenHelper(Context context) {
        this.context = context;
    }

    public static ScreenHelper create(Context context) {
        return new ScreenHelper(context);
    }

    public int getHalfScreenWidth() {
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Integer division rounds down, so a width of 1081 pixels gives 540.
        return screenWidth / 2;
    }

    public int getConfigInteger() {
        // Reads the integer resource configValue from the wrapped context's resources.
        return context.getResources().getInteger(IntegerResources.configValue);
    }

    /**
     * @return true from KitKat on; before that, true only if the device has no
     * permanent hardware menu key.
     */
    public boolean needsOverflowButton() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return true;
        }

        boolean hasHardwareMenuButton =
                ViewConfigurationCompat.hasPermanentMenuKey(ViewConfiguration.get(context));
        return !hasHardwareMenuButton;
    }

}
