package app.settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Utility methods to handle i/o stream
 */
public abstract class StreamUtils {
    /**  
     * Copy chars from a {@link Reader } to a  {@link Writer }.
     *  
     * @param in  the {@link Reader } to read from
     * @param out  the {@link Writer } to write to
     * @param bufferSize  the size to use for the buffer
     *  
     * @throws IOException  In case of an I/O error
     */  
    public static void copy(final Reader in, final Writer out, final int bufferSize) throws IOException {
        // bufferSize must be at least 1; a zero-length buffer reads 0 chars on each pass and never
        // reaches -1. Neither stream is closed here.
        char[] buffer = new char[bufferSize];
        int charCount;  
        while ((charCount = in.read(buffer)) != -1) {
            out.write(buffer,0,charCount);
        }
    }
    
    /**
     * Loads the whole stream into memory as one string, decoded with the named charset.
     */
    public static String readStream(final InputStream inputStream, final String encoding) throws IOException {
        InputStreamReader reader          = new InputStreamReader(inputStream,encoding);
        StringWriter      writer          = new StringWriter();
        int               bufferSize      = 2048;
        copy(reader,writer,bufferSize);
        return writer.getBuffer().toString();
    }
}
