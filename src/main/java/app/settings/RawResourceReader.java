package app.settings;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public abstract class RawResourceReader {
    /**
     * Reads a whole raw resource as UTF-8 text, such as the SQL scripts run by SettingsDatabase.
     */
    public static String readRawResource(final Context caller, int resourceId) throws IOException {
        return readRawResource(caller,"UTF8",resourceId);
    }

    public static String readRawResource(final Context caller,final String encoding,int resourceId)
        throws IOException
    {
        InputStream         in       = caller.getResources().openRawResource(resourceId);
        String              result   = StreamUtils.readStream(in,encoding);
        return result;
    }  
}
