/*
 * Loads a raw Android resource as a single String, passing the stream to StreamUtils.readStream
 * for decoding.
 */
package app.settings;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public abstract class RawResourceReader {
    public static String readRawResource(final Context context, int resourceId) throws IOException {
        // UTF8 is a Java alias for the UTF-8 charset.
        return readRawResource(context,"UTF8",resourceId);
    }

    public static String readRawResource(final Context context,final String encoding,int resourceId)
        throws IOException
    {
        InputStream         in       = context.getResources().openRawResource(resourceId);
        return StreamUtils.readStream(in,encoding);
    }  
}
