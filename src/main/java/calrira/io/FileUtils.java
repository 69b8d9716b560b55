/*
 * Converts files and text to URLs and opens values as input streams. Reads are checked through the
 * environment's security helper before a file or URL is opened.
 */
package calrira.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import calrira.expr.ArgumentException;
import calrira.expr.Environment;
import calrira.expr.FunctionException;
import calrira.java.JavaObjectValue;

/**
 * Files and URLs: file names as file: URLs, and Java objects opened as streams.
 */
public class FileUtils {
    /** The file: URL of file, as text. */
    public static String toUrlString(File file) throws MalformedURLException {
        return file.toURI().toURL().toString();
    }

    /** The file: URL of the file at path, as text. */
    public static String pathToUrl(String path) {
        // Unlike toUrlString, this text comes from the URI, and File.toURI makes the path absolute
        // against the working directory.
        return new File(path).toURI().toString();
    }

    /**
     * The URL that text names: a URL with a protocol as it is, anything else as the name of a
     * file, relative to the working directory. The security helper must allow reading it.
     */
    public static URL resolveUrl(String text, Environment env) throws MalformedURLException, FunctionException {
        URL url;
        try {
            url = new URL(text);
        } catch (MalformedURLException e) {
            // Text that is not a URL with a known protocol, such as data.txt, becomes a file: URL
            // of an absolute path.
            url = new File(text).toURI().toURL();
        }
        env.getSecurityHelper().checkRead(url);
        return url;
    }

    /** An InputStream as it is, or a File or URL opened for reading; a Java value holding one of them. */
    public static InputStream openStream(Object o, Environment env) throws ArgumentException, FunctionException, StreamException {
        if (o instanceof JavaObjectValue)
            o = ((JavaObjectValue) o).getObject();
        try {
            if (o instanceof InputStream)
                return (InputStream) o;
            if (o instanceof File || o instanceof URL) {
                // A failure of File.toURL is an IOException, so it ends up as a StreamException,
                // just like a failed open.
                URL url = o instanceof File ? ((File) o).toURI().toURL() : (URL) o;
                env.getSecurityHelper().checkRead(url);
                return url.openStream();
            }
        } catch (IOException e) {
            throw new StreamException("Could not open " + o + ":\n  " + e, null);
        }
        // Reached for any other type, and for null, since instanceof is false for null.
        throw new ArgumentException("Not an InputStream, a File or a URL: " + o, null);
    }

    public static InputStream openStream(URL url) throws IOException {
        return url.openStream();
    }
}
