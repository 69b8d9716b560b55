/*
 * Wraps script values in gzip compression streams. makeGunzipStream accepts a string ("-" for
 * standard input, otherwise a name resolved to a URL and read-checked) or a wrapped InputStream,
 * and returns a GZIPInputStream. makeGzipStream accepts a filename (write-checked) or a wrapped
 * OutputStream, and returns a GZIPOutputStream. Both share BUFFER_SIZE, report open failures as
 * StreamException and reject any other argument type with ArgumentException.
 */
package calrira.io;

import calrira.expr.ArgumentException;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.expr.FunctionException;
import calrira.expr.StringValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 *  Utility functions to handle "gzipped" data.  Reading works on String URLs
 *  and InputStreams, writing on filenames and OutputStreams.
 */
public class GZipUtils {

   /**
    * Buffer size in bytes handed to every gzip stream constructor here.
    */
   private final static int BUFFER_SIZE = 8096;

   public static GZIPInputStream makeGunzipStream(Expression arg, Environment env)
              throws ArgumentException, FunctionException, StreamException {
      if (arg instanceof StringValue) {
         String filename = ((StringValue) arg).getString();

         if (filename.equals("-")) {
            // If they specified "-" as the argument, treat that as STDIN.
            try {
               // Constructing a GZIPInputStream reads the gzip header immediately, so non-gzip or
               // empty input fails at this point with an IOException, which is reported as a
               // StreamException.
               return new GZIPInputStream(System.in, BUFFER_SIZE);
            } catch (IOException e) {
               throw new StreamException("gunzip: could not read from stdin:\n  " + e.toString(), arg);
            }
         } else {
               URL url = null;
               try {
                  // Names go through FileUtils.resolveUrl, so the text is treated as a URL rather
                  // than only a local path; the security check runs before any connection is
                  // opened.
                  url = FileUtils.resolveUrl(filename, env);
                  env.getSecurityHelper().checkRead(url);

                  URLConnection conn = url.openConnection();
                  return new GZIPInputStream(conn.getInputStream(), BUFFER_SIZE);
               } catch (MalformedURLException e) {
                  throw new ArgumentException("GZipUtils.makeGunzipStream:  Malformed URL " + filename, arg);
               } catch (IOException e) {
                  throw new StreamException("gunzip: could not open " + url + ":\n  " + e.toString(), arg);
               }
           }
      } else if (arg instanceof calrira.java.JavaObjectValue) {
         Object obj1 = ((calrira.java.JavaObjectValue)arg).getObject();
         // A wrapped object that is not an InputStream falls through to the ArgumentException
         // below.
         if (obj1 instanceof InputStream) {
            try {
               return new GZIPInputStream((InputStream) obj1, BUFFER_SIZE);
            } catch (IOException e) {
              throw new StreamException("gunzip: could not open "+ obj1.toString() +":\n  " + e.toString(), arg);
            }
          }
      }

      throw new ArgumentException("Argument to gunzip must be a string that evaluates to a URL" +
        " or a java.io.InputStream.  Argument was "
         + env.format(arg), arg);
   }

   public static GZIPOutputStream makeGzipStream(Expression arg, Environment env)
               throws ArgumentException, FunctionException, StreamException {
      if (arg instanceof StringValue) {

         String filename = ((StringValue) arg).getString();

         // Unlike reading, the name is used as a local file path with no URL resolution; the write
         // check comes first because FileOutputStream creates or truncates the file.
         File f = new File(filename);

         env.getSecurityHelper().checkWrite(f);
         try {
            // GZIPOutputStream writes its header on construction, so a failure to create the file
            // or to write that header both end in the StreamException below.
            return new GZIPOutputStream(new FileOutputStream(f), BUFFER_SIZE);
         } catch (IOException e) {
            throw new StreamException("gzip: could not open " + filename + ":\n  " + e.toString(), arg);
         }

       } else if (arg instanceof calrira.java.JavaObjectValue) {
           Object obj1 = ((calrira.java.JavaObjectValue)arg).getObject();
           if (obj1 instanceof OutputStream) {
              try {
                 return new GZIPOutputStream((OutputStream) obj1, BUFFER_SIZE);
              } catch (IOException e) {
                 throw new StreamException("gzip: could not open "+ obj1.toString() +":\n  " + e.toString(), arg);
              }
           }

         }

      throw new ArgumentException("Argument to gzip must be a filename" +
        " or a java.io.OutputStream.  Argument was "
         + env.format(arg), arg);


   }


}
