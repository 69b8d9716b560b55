/*
 * Represents a readable line source that a foreach/for loop can walk. construct chooses among a
 * URL built from a name ("-" meaning standard input), a wrapped Reader, or an InputStream obtained
 * through FileUtils.openStream, and keeps that source plus an optional encoding. Each
 * getEnumeration call builds a private LineEnumerator over a BufferedReader; URL-based instances
 * open a fresh connection each time, while stream- and reader-based instances wrap the same stored
 * object. The enumerator yields one StringValue2 per line and closes its reader at end of input or
 * on dispose. Read access to a URL is checked when the expression is built and again before each
 * open.
 */
package calrira.io;

import calrira.symbolic.ComparisonContext;
import calrira.expr.ArrayUtils;
import calrira.expr.ArgumentException;
import calrira.expr.Enumeration2;
import calrira.expr.EnumerableExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.FunctionException;
import calrira.expr.ListExpression;
import calrira.expr.StringValue;
import calrira.expr.StringValue2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * This class represents the equivalent of an open filehandle for reading that
 * we can use a foreach/for over.
 *
 */

public class LineEnumeration extends calrira.expr.ChildrenExpression

             implements EnumerableExpression {
  public final static String TYPE_NAME = "LineEnumeration";

  // Either one of these "url" or "{inputStream,reader}" exist.
  private URL url = null;
  private InputStream inputStream = null;
  private Reader reader = null;
  /**
   * Set only for the "-" name; getEnumeration then reads through SystemInput.getReader instead of
   * wrapping inputStream.
   */
  private boolean fromStdin = false;
  /**
   * Null means no explicit encoding: URL reads then take the charset from the Content-Type header,
   * streams use the platform default, and a Reader ignores it.
   */
  private String encoding = null;

  private LineEnumeration(URL url, String encoding, Environment env) throws FunctionException, StreamException {
    super(1);

    this.url = url;

    // Checks security
    env.getSecurityHelper().checkRead(this.url);

    // The URL text and any encoding are stored as string children of this expression.
    appendChild(new StringValue2(this.url.toString()));

    if (encoding != null) {
      this.encoding = encoding;
      appendChild(new StringValue2(encoding));
    }
  }

  private LineEnumeration(InputStream inputStream, boolean fromStdin, String encoding) {
    super(0);
    this.inputStream = inputStream;
    this.fromStdin = fromStdin;
    if (encoding != null) {
      this.encoding = encoding;
      appendChild(new StringValue2(encoding));
    }
  }

  private LineEnumeration(Reader reader) {
    super(0);
    this.reader = reader;
  }


  public static LineEnumeration construct(Expression arg, Expression enc, Environment env)
              throws ArgumentException, FunctionException, StreamException {
      String encoding = null;

      // A null enc means no encoding was given; any non-string value is rejected before the source
      // is examined.
      if (enc != null) {
         if (enc instanceof StringValue)
            encoding = ((StringValue)enc).getString();
         else throw new ArgumentException("LineEnumeration.construct:  Second argument must be null or a string indicating an encoding.",
                enc);
      }

      if (arg instanceof StringValue) {
         String filename = ((StringValue)arg).getString();
         if (filename.equals("-"))  {
            return new LineEnumeration(System.in, true, encoding);
         }

         try {
            URL url = FileUtils.resolveUrl(filename, env);
            return new LineEnumeration(url, encoding, env);
         } catch (MalformedURLException e) {
            throw new ArgumentException("LineEnumeration:  Malformed URL " + filename, arg);
         }
      }

      if (arg instanceof calrira.java.JavaObjectValue) {
         Object obj1 = ((calrira.java.JavaObjectValue)arg).getObject();
         // A Reader is used as is, so any encoding argument has no effect on it.
         if (obj1 instanceof Reader) {
            return new LineEnumeration((Reader) obj1);
         } else {
           // Let FileUtils convert the object to an InputStream.
           InputStream inputStream = FileUtils.openStream(obj1, env);
           return new LineEnumeration(inputStream, false, encoding);
         }
      }
      throw new ArgumentException("Argument to LineEnumeration constructor must be a string that evaluates to a URL" +
        " or a java.io.InputStream or a java.io.Reader, or a java.io.File.", arg);
   }

   /**
    * Builds the enumeration with construct and hands it to ArrayUtils.toList, so argument and
    * security errors are raised before the list is built.
    */
   public static ListExpression constructExpression(Expression arg, Expression enc, Environment env)
                 throws FunctionException, EvaluationException, StreamException {
      return ArrayUtils.toList(construct(arg, enc, env), env);
   }


   @Override
   public Expression evaluate(Environment env) {
      // Evaluating returns the same object; reading happens only when a loop asks for an
      // enumeration.
      return this;
   }

   @Override
   public boolean isConstant() {
      // Reported as non-constant, since each enumeration reads from an external source.
      return false;
   }

   @Override
   public boolean structureEquals(Expression other, ComparisonContext context, Environment env, boolean matchSymbolNames) {
      // Two line enumerations compare equal only when they are the same object; the source
      // contents are never compared.
      return this == other;
   }


   @Override
   public Enumeration2 getEnumeration(Environment env)
              throws EvaluationException {
      if (url != null) {
              env.getSecurityHelper().checkRead(url);

              return LineEnumerator.openUrl(this, url, encoding, env);
      } else {
         try {

            if (fromStdin)
               return new LineEnumerator(this, SystemInput.getReader(encoding), env);
            else if (inputStream != null)
               return LineEnumerator.fromStream(this, inputStream, encoding, env);
            else
               return LineEnumerator.fromReader(this, reader, env);
         } catch (UnsupportedEncodingException e) {
            // An unknown encoding name on a stream makes InputStreamReader throw
            // UnsupportedEncodingException, which is reported here as an argument error on this
            // expression.
            throw new ArgumentException("LineEnumeration:  Unsupported encoding:  " + encoding, this);
     }
  }
    }

   /** Return the type of this object. */
   @Override
   public String getExpressionType() {
      return TYPE_NAME;
   }

  // Reads lines from a BufferedReader; sourceExpr is reported with read errors.
  private static class LineEnumerator implements Enumeration2 {
        private Expression sourceExpr;
        private BufferedReader bufferedReader;  // null if close()'d

        private static LineEnumerator openUrl(Expression sourceExpr, URL url, String encoding, Environment env)
           throws FunctionException, StreamException {
           // Checks security
           env.getSecurityHelper().checkRead(url);

           try {
              URLConnection url_c = url.openConnection();

              // A fixed User-Agent request header is sent with every URL connection opened here.
              url_c.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Fedora; Linux x86_64; rv:72.0) Gecko/20100101 Firefox/72.0");

              if (encoding == null) {
                 // Take the encoding from the charset in the Content-Type header, if any.
                 String contentType = url_c.getHeaderField("Content-Type");
                 if (contentType != null) {
                    int loc = contentType.indexOf("charset=");
                    if (loc != -1) {
                       // Example: a header of "text/html; charset=UTF-8" gives loc at the start of
                       // "charset=" and the encoding "UTF-8"; an empty value after trimming falls
                       // back to null.
                       encoding = contentType.substring(loc + "charset=".length()).trim();
                       if (encoding.length() == 0)
                              encoding = null;
                    }
                 }
             }

			 // An unknown encoding, from either the argument or the header, throws
			 // UnsupportedEncodingException, which is an IOException, so it is reported as a
			 // StreamException by the catch below.
			 return LineEnumerator.fromStream(sourceExpr, url_c.getInputStream(), encoding, env);

           } catch (IOException e) {
              throw new StreamException("LineEnumeration: could not open " + url +":\n  "
                + e.toString(), sourceExpr);
           }
        }

	    private static LineEnumerator fromStream(Expression sourceExpr, InputStream inputStream, String encoding, Environment env)
                   throws UnsupportedEncodingException {
          Reader reader;
          if (encoding == null)
                reader = new InputStreamReader(inputStream);
          else
                reader = new InputStreamReader(inputStream, encoding);

          return fromReader(sourceExpr, reader, env);
       }

       private static LineEnumerator fromReader(Expression sourceExpr, Reader reader, Environment env) {
         BufferedReader bufferedReader;
         // An existing BufferedReader is reused; anything else is wrapped with a 32768-character
         // buffer.
         if ( reader instanceof  BufferedReader)
               bufferedReader = (BufferedReader)reader;
         else
               bufferedReader = new BufferedReader(reader, 32768);

         return new LineEnumerator(sourceExpr, bufferedReader, env);
       }


      private LineEnumerator(Expression sourceExpr, BufferedReader bufferedReader, Environment env) {
         this.sourceExpr = sourceExpr;
         this.bufferedReader = bufferedReader;
      }

      /**
       * Returns the next line, or null (closing the reader) at the end.
       */
      @Override
      public Expression getNext(Environment env) throws StreamException {
         if (bufferedReader == null)
            return null;

         try {
            String line = bufferedReader.readLine();
            // At end of input the reader is closed and dropped, so every later call returns null
            // without touching the stream.
            if (line == null) {
               bufferedReader.close();
               bufferedReader = null;
               return null;
            }
            return new StringValue2(line);
         } catch (IOException e) {
            throw new StreamException("LineEnumeration: error in read: "
                  + e.toString(), sourceExpr);
         }
      }

      @Override
      public void dispose() {
          // Closes the reader only if getNext has not already done so; errors from close are
          // ignored, and later getNext calls return null.
          try {
             if (bufferedReader != null) {
                 bufferedReader.close();
                 bufferedReader = null;
             }
          } catch (IOException e){}
          sourceExpr = null;
       }
   }//class LineEnumerator
}
