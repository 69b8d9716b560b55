/*
 * Registers the scripting language's I/O built-ins in one function table. They cover reading text
 * and byte streams from URLs, files, streams and readers, taking URL strings apart, opening a
 * browser, Base64 encoding and decoding, listing directories, gzip wrapping and copying streams.
 * The constructor names the table and calls defineFunctions, which adds each function by name. The
 * names lines, read and base64Encode are added twice, with one-argument and with two- or
 * three-argument bodies. Most bodies check their argument types themselves and turn library
 * exceptions into ArgumentException, ArgumentTypeException or StreamException, while some read
 * failures are only printed to standard error and yield the null value.
 */
package calrira.io;

import calrira.builtin.BinaryFunction;
import calrira.builtin.BuiltinFunctions;
import calrira.builtin.FunctionTable;
import calrira.builtin.MapFunction;
import calrira.builtin.TernaryFunction;
import calrira.encoding.Base64Codec;
import calrira.expr.ArgumentException;
import calrira.expr.ArgumentTypeException;
import calrira.expr.Constants;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.FunctionException;
import calrira.expr.NullExpression;
import calrira.expr.StringValue;
import calrira.expr.StringValue2;
import calrira.expr.TimeZoneQuery;
import calrira.java.JavaObjectValue;
import calrira.java.JavaObjectValue;
import calrira.java.JavaObjectFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;

/** This function table generates functions that deal with reading,
 * URLs, base64 encoding and the file system. */
public class IoFunctionSource extends FunctionTable {
        /**
         * Every function is registered during construction, so a new IoFunctionSource is complete
         * once it is built.
         */
        public IoFunctionSource() {
                super("IOFunctionSource");
                defineFunctions();
        }

        private void defineFunctions() {

                // One-argument lines[source] passes null in the second slot of
                // LineEnumeration.construct, the slot the two-argument form below fills with its
                // own second argument.
                addFunction("lines", new MapFunction(false) {
                        @Override
                        protected Expression applyToElement(Environment env,
                                Expression a) throws EvaluationException {
                                return LineEnumeration.construct(a, null, env);
                        }
                });

                // Both arguments go to LineEnumeration.construct unchecked; any validation of
                // either one happens in that method.
                addFunction("lines", new BinaryFunction(false) {
                        @Override
                        protected Expression apply(Environment env, Expression a1,
                                Expression a2)
                                throws EvaluationException {
                                return LineEnumeration.construct(a1, a2, env);
                        }
                });

                // read[source] returns the whole text of a string URL, a Reader, or a wrapped
                // object that FileUtils.openStream accepts, as a string value. IO errors are
                // printed to standard error, and the null value is returned instead of throwing.
                addFunction("read", new MapFunction(false) {
                        @Override
                        protected Expression applyToElement(Environment env,
                                Expression a) throws EvaluationException {

                                // ret stays null unless a read produces text; the checks below use
                                // that to choose between a string result and an error or the null
                                // value.
                                String ret = null;


                                try {

                                        if (a instanceof JavaObjectValue) {
                                                Object o = ((JavaObjectValue) a).getObject();

                                                // A Reader is read directly. The object is then
                                                // offered to FileUtils.openStream and read with a
                                                // null encoding, and an ArgumentException from that
                                                // conversion is swallowed so that the null check
                                                // below decides the outcome.
                                                if (o instanceof Reader)
                                                        ret = TextReader.readText((Reader) o, env);
                                                                try {
                                                        ret = TextReader.readText(FileUtils.openStream(o, env), null, env);
                                                                }
                                                                catch (ArgumentException aex) {
                                                                        // Not convertible to a stream; ignored.
                                                                }

                                                // ret is null here only when neither path produced
                                                // text, and that case is reported as a type error
                                                // that lists the accepted kinds.
                                                if (ret != null)
                                                        return new StringValue2(ret);

                                                throw new ArgumentTypeException("Argument to read[] must be a string containing a URL, a java.io.InputStream, a java.io.Reader, or the special value \"-\"", a);
                                        }
                                        else
                                        if (a instanceof StringValue) {
                                                // Strings are treated as URLs and read with a null
                                                // encoding. If readUrl returns null, control leaves
                                                // the try and the function yields the null value.
                                                String url = ((StringValue) a).getValue();
                                                ret = TextReader.readUrl(url, null, env);
                                                if (ret != null)
                                                        return new StringValue2(ret);
                                        }
                                        else
                                                throw new
                                                        ArgumentTypeException("Argument to read[] must be a string containing a URL, a java.io.InputStream, a java.io.Reader, or the special value \"-\"", a);

                                }
                                catch (java.io.UnsupportedEncodingException uee) {
                                        // In the one-argument form an encoding failure is only
                                        // printed, and the function still returns the null value
                                        // rather than failing.
                                        System.err.println("read[" + env.format(a) +
                                                "] : Unexpected UnsupportedEncodingException:\n  " + uee);
                                }
                                catch (IOException ioe) {
                                        System.err.println("Error reading from " + env.format(a) +
                                                ":\n  " + ioe);
                                }

                                // Reached after a printed IO error or when readUrl gave null, so
                                // callers must test for the null value rather than expect an
                                // exception.
                                return NullExpression.NULL;
                        }
                });

                // read[source, encoding] decodes with a named character encoding. The second
                // argument must be a string, and it is checked before any stream is opened.
                addFunction("read", new BinaryFunction(false) {
                        @Override
                        protected Expression apply(Environment env, Expression a1,
                                Expression a2)
                                throws EvaluationException {

                                if (! (a2 instanceof StringValue))
                                        throw new ArgumentTypeException("Second argument to read[url, enc] must be a string indicating a file encoding.", a2);


                                String ret = null;

                                try {

                                        if (a1 instanceof JavaObjectValue) {
                                                InputStream in = null;
                                                // For wrapped objects the stream is opened and
                                                // decoded here, and the function returns or throws
                                                // from inside this block, so the URL code below runs
                                                // only for strings.
                                                try {
                                                        in = FileUtils.openStream((JavaObjectValue) a1, env);
                                                        ret = TextReader.readText(in, ((StringValue) a2).getValue(), env);
                                                        if (ret != null)
                                                                return new StringValue2(ret);
                                                        return NullExpression.NULL;
                                                }
                                                catch (ArgumentException aex) {
                                                        // An object that openStream cannot convert becomes a
                                                        // type error that names the first argument.
                                                        throw new ArgumentTypeException("Argument to read[] must be a string containing a URL, a java.io.InputStream, a java.io.File, or the special value \"-\"", a1);
                                                }
                                        } else if (! (a1 instanceof StringValue))
                                                throw new
                                                        ArgumentTypeException("Argument to read[] must be a string containing a URL, a java.io.InputStream, or the special value \"-\"", a1);

                                        // Only string first arguments reach this point, because
                                        // every other kind has already returned or thrown above.
                                        String url = ((StringValue) a1).getValue();
                                        ret = TextReader.readUrl(url, ((StringValue) a2).getValue(), env);
                                        if (ret != null)
                                                return new StringValue2(ret);


                                }
                                catch (java.io.UnsupportedEncodingException uee) {
                                        // Unlike the one-argument form, an unsupported encoding is
                                        // thrown as an ArgumentException naming both arguments;
                                        // other IO errors are still only printed.
                                        throw new
                                                ArgumentException("read[" + env.format(a1) +
                                                ", " + env.format(a2) + "] : passed unsupported encoding.\n  " + uee, this);
                                }
                                catch (IOException ioe) {
                                        System.err.println("Error reading from " + env.format(a1) +
                                                ":\n  " + ioe);
                                }

                                return NullExpression.NULL;
                        }
                });

                // readLines[source] calls LineEnumeration.constructExpression rather than
                // construct, again with null for the second argument.
                addFunction("readLines", new MapFunction(false) {
                        @Override
                        protected Expression applyToElement(Environment env,
                                                                 Expression a) throws EvaluationException {
                                return LineEnumeration.constructExpression(a, null, env);
                        }
                });

                addFunction("url", new BinaryFunction(true) {
                        @Override
                        protected Expression apply(Environment env, Expression a1,
                                                        Expression a2) throws EvaluationException {

                                if (!(a2 instanceof StringValue) || !(a1 instanceof StringValue))
                                        throw new ArgumentTypeException("Arguments to url[base,expr] must be strings.", this);

                                String urlString = ((StringValue) a1).getValue();

                                try {
                                        URL u = new URL(urlString);
                                        URL ret = new URL(u, ((StringValue) a2).getValue());

                                        return new StringValue2(ret.toString());
                                }
                                catch (MalformedURLException murle) {
                                        throw new ArgumentException("Malformed URL: " + murle, this);
                                }
                        }
                });

                addFunction("urlProtocol", new MapFunction(true) {
                        @Override
                        protected Expression applyToElement(Environment env,
                                                                 Expression a) throws EvaluationException {
                                if (!(a instanceof StringValue))
                                        throw new ArgumentTypeException("Argument to urlProtocol[] must be a string.", a);

                                String urlString = ((StringValue) a).getValue();

                                try {
                                        URL u = new URL(urlString);

                                        return new StringValue2(u.getProtocol());
                                }
                                catch (MalformedURLException murle) {
                                        throw new ArgumentException("Malformed URL: " + murle, this);
                                }
                        }
                });

                addFunction("urlFile", new MapFunction(true) {
                        @Override
                        protected Expression applyToElement(Environment env,
                                                                 Expression a) throws EvaluationException {
                                if (!(a instanceof StringValue))
                                        throw new ArgumentTypeException("Argument to urlFile[] must be a string.", a);

                                String urlString = ((StringValue) a).getValue();

                                try {
                                        URL u = new URL(urlString);
                                        File file = new File(u.getPath());

                                        return new StringValue2(file.getName());
                                }
                                catch (MalformedURLException murle) {
                                        throw new ArgumentException("Malformed URL: " + murle, this);
                                }
                        }
                });

                addFunction("urlPath", new MapFunction(true) {
                        @Override
                        protected Expression applyToElement(Environment env,
                                                                 Expression a) throws EvaluationException {
                                if (!(a instanceof StringValue))
                                        throw new ArgumentTypeException("Argument to urlPath[] must be a string.", a);

                                String urlString = ((StringValue) a).getValue();

                                try {
                                        URL u = new URL(urlString);

                                        return new StringValue2(u.getPath());
                                }
                                catch (MalformedURLException murle) {
                                        throw new ArgumentException("Malformed URL: " + murle, this);
                                }
                        }
                });

                // browse[url] passes false as the bypass flag. An installed handler receives that
                // flag, and on the desktop route Browser applies the environment's read check
                // before opening the URL.
                addFunction("browse", new MapFunction(false) {
                        @Override
                        protected Expression applyToElement(Environment env,
                                                                 Expression a) throws EvaluationException {
                                if (!(a instanceof StringValue))
                                        throw new ArgumentTypeException("Argument to browse[] must be a string.", a);

                                String urlString = ((StringValue) a).getValue();

                                Browser.browse(urlString, env, false);

                                return Constants.NOTHING;
                        }
                });

                addFunction("urlHost", new MapFunction(true) {
                        @Override
                        protected Expression applyToElement(Environment env,
                                                                 Expression a) throws EvaluationException {
                                if (!(a instanceof StringValue))
                                        throw new ArgumentTypeException("Argument to urlHost[] must be a string.", a);

                                String urlString = ((StringValue) a).getValue();

                                try {
                                        URL u = new URL(urlString);
                                        return new StringValue2(u.getHost());
                                }
                                catch (MalformedURLException murle) {
                                        throw new ArgumentException("Malformed URL: " + murle, this);
                                }
                        }
                });


                // base64Encode[data, encoding]: a wrapped byte array with an empty or null
                // encoding is encoded as raw bytes. Anything else is formatted to text by
                // env.format and encoded with the named character encoding.
                BinaryFunction base64Encode = new BinaryFunction(true) {
                        @Override
                        protected Expression apply(Environment env, Expression a,
                                                   Expression enc) throws EvaluationException {

                                if (a instanceof JavaObjectValue) {
                                        JavaObjectValue jo = (JavaObjectValue) a;
                                        try {
                                                // Only values whose component type is byte take the
                                                // raw path; other wrapped objects go on to the text
                                                // path.
                                                if (jo.getComponentType() == byte.class) {
                                                        byte[] b = (byte[]) jo.getObject();



                                                        // Null and an empty formatted encoding both mean raw
                                                        // bytes; e.g. base64Encode[bytes] gets the empty
                                                        // default and returns here.
                                                        if ((enc == NullExpression.NULL) ||
                                                                        (env.format(enc).equals("")))
                                                                return new StringValue2(Base64Codec.encode(b));

                                                        // No return follows this warning, so control leaves
                                                        // the byte branch and continues to the text path
                                                        // below with the same arguments.
                                                        env.outputln("Warning:  base64Encode is passed an array of bytes " +
                                                                        "and a byte encoding.  Byte encoding will be ignored.  Set the encoding to undef" +
                                                                        " or" +
                                                                        " the empty string to remove this warning.");
                                                }
                                        }
                                        catch (java.io.UnsupportedEncodingException uee) {
                                                throw new ArgumentException("Argument to to base64Encode must be a byte array or string " +
                                                        "with a supported encoding type.  Encoding was " + env.format(enc), this);
                                        }
                                }

                                // On the text path the argument is rendered with env.format first,
                                // so non-string values are encoded as their formatted text.
                                String original = env.format(a);

                                // Only a string encoding reaches Base64Codec here. A null encoding
                                // with non-byte data, or an encoding of any other kind, ends in
                                // the ArgumentException below.
                                if (enc instanceof StringValue) {
                                        try {
                                                return new StringValue2(Base64Codec.encode(original, ((StringValue) enc).getValue()));
                                        }
                                        catch (java.io.UnsupportedEncodingException uee) {
                                                throw new ArgumentException("Argument to to base64Encode must be a string " +
                                                        "with a supported encoding type.  Encoding was " + env.format(enc), this);
                                        }
                                }

                                throw new ArgumentException("Argument to to base64Encode must be a string " +
                                        "with a supported encoding type.  Encoding was " + env.format(enc), this);
                        }
                };
                // base64Encode[x] has the empty encoding: UTF-8 for text, none for bytes.
                base64Encode.setDefault(1, new StringValue2(""));
                addFunction("base64Encode", base64Encode);

                // Three-argument form adds a line length that is passed on to Base64Codec.encode
                // for breaking the output. The encoding is validated first, then the line length,
                // and both before any encoding work.
                addFunction("base64Encode", new TernaryFunction(true) {
                        @Override
                        protected Expression apply(Environment env, Expression a,
                                                   Expression enc, Expression lineLengthExp) throws EvaluationException {
                                String original = env.format(a);
                                // lineLength goes to Base64Codec.encode unchanged, with no range
                                // check in this method.
                                int lineLength = 0;

                                // Null passes this check along with strings, because null is one
                                // of the ways the byte path selects raw encoding. Any other type
                                // is rejected before the line length is read.
                                if (!(enc instanceof StringValue) && (enc != NullExpression.NULL)) {
                                        throw new ArgumentException("Argument to to base64Encode must be a string " +
                                                "with a supported encoding type.  Encoding was " + env.format(enc), this);
                                }

                                try {
                                        // A non-integer line length surfaces from
                                        // BuiltinFunctions.toInt as NotIntegerException, which is
                                        // rethrown as an ArgumentException that shows the
                                        // formatted value.
                                        lineLength = BuiltinFunctions.toInt(lineLengthExp);
                                }
                                catch (calrira.errors.NotIntegerException nie) {
                                        throw new ArgumentException("Argument 3 to Base64Encode should be an integer indicating" +
                                                " line length to break.  Argument was " + env.format(lineLengthExp), this);
                                }

                                if (a instanceof JavaObjectValue) {
                                        JavaObjectValue jo = (JavaObjectValue) a;
                                        try {
                                                if (jo.getComponentType() == byte.class) {
                                                        byte[] b = (byte[]) jo.getObject();


                                                        // The byte rule is the same as in the two-argument
                                                        // form, now with line breaking, and the warning case
                                                        // again falls through to the text path.
                                                        if ((enc == NullExpression.NULL) ||
                                                                        (env.format(enc).equals("")))
                                                                return new StringValue2(Base64Codec.encode(b, lineLength));

                                                        env.outputln("Warning:  base64Encode is passed an array of bytes " +
                                                                        "and a byte encoding.  Byte encoding will be ignored.  Set the encoding to undef" +
                                                                        " or" +
                                                                        " the empty string to remove this warning.");
                                                }
                                        }
                                        catch (java.io.UnsupportedEncodingException uee) {
                                                throw new ArgumentException("Argument to to base64Encode must be a byte array or string " +
                                                        "with a supported encoding type.  Encoding was " + env.format(enc), this);
                                        }
                                }

                                // A null encoding with non-byte data skips this branch and reaches
                                // the ArgumentException at the end, so text needs an explicit
                                // string encoding in this form.
                                try {
                                        if (enc instanceof StringValue) {
                                                return new StringValue2(Base64Codec.encode(original, ((StringValue) enc).getValue(), lineLength));
                                        }
                                }
                                catch (java.io.UnsupportedEncodingException uee) {
                                        throw new ArgumentException("Argument to to base64Encode must be a string " +
                                                "with a supported encoding type.  Encoding was " + env.format(enc), this);
                                }

                                throw new ArgumentException("Argument to to base64Encode must be a string " +
                                        "with a supported encoding type.  Encoding was " + env.format(enc), this);
                        }
                });


                // base64Decode[text, encoding] passes the formatted input and the encoding name to
                // Base64Codec.decode and wraps the string it returns. An encoding that is not a
                // string is an ArgumentException.
                BinaryFunction base64Decode = new BinaryFunction(true) {
                        @Override
                        protected Expression apply(Environment env, Expression a,
                                                   Expression enc) throws EvaluationException {
                                String original = env.format(a);

                                if (enc instanceof StringValue) {
                                        try {
                                                return new StringValue2(Base64Codec.decode(original, ((StringValue) enc).getValue()));
                                        }
                                        catch (java.io.UnsupportedEncodingException uee) {
                                                throw new ArgumentException("Argument to to base64Decode must be a string " +
                                                        "with a supported encoding type.  Encoding was " + env.format(enc), this);
                                        }
                                }

                                throw new ArgumentException("Argument to to base64Decode must be a string " +
                                        "with a supported encoding type.  Encoding was " + env.format(enc), this);
                        }
                };
                // With the empty string as the default second argument, base64Decode[x] takes the
                // string branch and passes "" as the encoding name.
                base64Decode.setDefault(1, new StringValue2(""));
                addFunction("base64Decode", base64Decode);


                // base64DecodeToBytes returns the decoded bytes wrapped as a Java object rather
                // than as text, so no character encoding is involved.
                addFunction("base64DecodeToBytes", new MapFunction(true) {
                        @Override
                        protected Expression applyToElement(Environment env,
                                                            Expression a) throws EvaluationException {
                                String original = env.format(a);

                                try {
                                        return new JavaObjectValue(Base64Codec.decodeToBytes(original));
                                }
                                catch (java.io.UnsupportedEncodingException uee) {
                                        throw new ArgumentException("Argument to to base64DecodeToString must be a string:\n  " + uee, this);
                                }
                        }
                });


                // Return a list of the URLs in a directory.
                addFunction("fileURLs", new MapFunction(true) {
                    @Override
                    protected Expression applyToElement(Environment env,
                                                        Expression a) throws EvaluationException {
                    // A non-recursive FileLister over the path is paired with
                    // FileToUrlFactory.instance, whose create turns a File into a read-checked URL
                    // string. The TimeZoneQuery built from the two is the result.
                    try {
                        if (a instanceof StringValue) {
                            FileLister l = new FileLister(((StringValue) a).getValue(), false, env);

                            TimeZoneQuery query = new TimeZoneQuery(
                                    l, FileToUrlFactory.instance);

                            return query;
                        }
                    }
                    catch (FunctionException fe) {
                        // A FunctionException is reported with a fixed security message that drops
                        // the original text, and an IOException becomes a StreamException.
                        throw new FunctionException("SecurityException:  Not allowed to read filesystem.", null);
                    }
                    catch (java.io.IOException ioe) {
                            throw new StreamException("fileURLs: got Exception\n   " + ioe, this);
                    }
                    // Only non-string arguments get here, because the string branch always returns
                    // or throws.
                    throw new ArgumentException("Argument 1 to fileURLs must be a string indicating a path.",
                                                this);
                    }
                });

                // Return a list of the URLs in a directory, recursing through
                // subdirectories.
                addFunction("fileURLsRecursive", new MapFunction(true) {
                    @Override
                    protected Expression applyToElement(Environment env,
                                                        Expression a) throws EvaluationException {
                    // The only difference from fileURLs is the second FileLister argument, true
                    // here and false there.
                    try {
                        if (a instanceof StringValue) {
                            FileLister l = new FileLister(((StringValue) a).getValue(), true, env);

                            TimeZoneQuery query = new TimeZoneQuery(
                                    l, FileToUrlFactory.instance);


                            return query;
                        }
                    }
                    catch (FunctionException fe) {
                        throw new FunctionException("SecurityException:  Not allowed to read filesystem.", null);
                    }
                    catch (java.io.IOException ioe) {
                            throw new StreamException("fileURLsRecursive: got Exception\n   " + ioe, this);
                    }
                    throw new ArgumentException("Argument 1 to fileURLsRecursive must be a string indicating a path.",
                                                this);
                    }
                });


                // Return a list of the java.io.File objects in a directory.
                addFunction("files", new MapFunction(true) {
                    @Override
                    protected Expression applyToElement(Environment env,
                                                        Expression a) throws EvaluationException {
                    // The only difference from fileURLs is the factory,
                    // FileToFileExpressionFactory.INSTANCE in place of FileToUrlFactory.instance.
                    try {
                        if (a instanceof StringValue) {
                            FileLister l = new FileLister(((StringValue) a).getValue(), false, env);

                            return new TimeZoneQuery(l, FileToFileExpressionFactory.INSTANCE);
                        }
                    }
                    catch (FunctionException fe) {
                        throw new FunctionException("SecurityException:  Not allowed to read filesystem.", null);
                    }
                    catch (java.io.IOException ioe) {
                            throw new StreamException("files: got Exception\n   " + ioe, this);
                    }
                    throw new ArgumentException("Argument 1 to files must be a string indicating a path.",
                                                this);
                    }
                });

                // Return a list of the java.io.File objects in a directory,
                // recursing through
                // subdirectories.
                addFunction("filesRecursive", new MapFunction(true) {
                    @Override
                    protected Expression applyToElement(Environment env,
                                                        Expression a) throws EvaluationException {
                    // Uses the true lister flag of fileURLsRecursive with the factory of files;
                    // its error handling matches the other three listing functions.
                    try {
                        if (a instanceof StringValue) {
                            FileLister l = new FileLister(((StringValue) a).getValue(), true, env);

                            return new TimeZoneQuery(l, FileToFileExpressionFactory.INSTANCE);
                        }
                    }
                    catch (FunctionException fe) {
                        throw new FunctionException("SecurityException:  Not allowed to read filesystem.", null);
                    }
                    catch (java.io.IOException ioe) {
                            throw new StreamException("filesRecursive: got Exception\n   " + ioe, this);
                    }
                    throw new ArgumentException("Argument 1 to filesRecursive must be a string indicating a path.",
                                                this);
                    }
                });

                // Convert a filename to a file: URL.
                addFunction("filenameToURL", new MapFunction(true) {
                    @Override
                    protected Expression applyToElement(Environment env,
                                                        Expression a) throws EvaluationException {
                        // The path text goes straight to FileUtils.pathToUrl, and the string it
                        // returns is wrapped as the result.
                        if (a instanceof StringValue) {
                                return new StringValue2(FileUtils.pathToUrl(((StringValue) a).getValue()));
                        }
                        else {
                                throw new ArgumentException("Argument 1 to filenameToURL must be a string indicating a path.",
                                                            this);
                        }
                    }
                });


                // gunzip leaves all argument checking to GZipUtils.makeGunzipStream and wraps the
                // stream it returns as a Java value for the caller to read from.
                addFunction("gunzip", new MapFunction(false) {
                    @Override
                    protected Expression applyToElement(Environment env,
                            Expression a) throws EvaluationException {

                            InputStream g = GZipUtils.makeGunzipStream(a, env);
                            return JavaObjectFactory.wrap(g);
                    }
                });

                addFunction("gzip", new MapFunction(false) {
                    @Override
                    protected Expression applyToElement(Environment env,
                            Expression a) throws EvaluationException {

                            // Returns the stream wrapped as a Java value for the caller to write
                            // into, as new Writer[...] or copyStream do.
                            OutputStream g = GZipUtils.makeGzipStream(a, env);
                            return JavaObjectFactory.wrap(g);
                    }
                });

                // copyStream[in, out] opens the first argument with FileUtils.openStream, requires
                // the second to wrap an OutputStream, and copies with StreamUtils.copy. An IO
                // failure becomes a StreamException, and success returns the empty value.
                addFunction("copyStream", new BinaryFunction(true) {
                    @Override
                    protected Expression apply(Environment env, Expression a1,
                            Expression a2)
                            throws EvaluationException {
                        InputStream in = null;
                        OutputStream out = null;

                        if (a1 instanceof JavaObjectValue) {
                                try {
                                        in = FileUtils.openStream((JavaObjectValue) a1, env);
                                }
                                catch (ArgumentException ae) {
                                        // The conversion error is rethrown so that the message
                                        // names copyStream and shows the formatted argument.
                                        throw new ArgumentException("First argument to copyStream[inStream, outStream] could not be converted to a java.io.InputStream.  Argument was " + env.format(a1),
                                                        this);
                                }
                        }

                        if (a2 instanceof JavaObjectValue) {
                                Object o = ((JavaObjectValue) a2).getObject();
                                // No conversion is tried for the output: the wrapped object must
                                // already be an OutputStream, such as the one gzip returns.
                                if (!(o instanceof OutputStream)) {
                                        throw new ArgumentException("Second argument to copyStream[inStream, outStream] must be a java.io.OutputStream.  Argument was " + env.format(a2),
                                                        this);
                                }
                                out = (OutputStream) o;
                        }

                        try {
                                StreamUtils.copy(in, out);
                        }
                        catch (IOException e) {
                                throw new StreamException("copyStream:  exception:\n  " + e.getMessage(), this);
                        }

                        return Constants.NOTHING;
                    }
                });


                // readBytes[source] returns the opened InputStream wrapped as a Java value. It
                // opens a wrapped object through openStream, or a string URL after
                // FileUtils.resolveUrl resolves it.
                addFunction("readBytes", new MapFunction(false) {
                        @Override
                        protected Expression applyToElement(Environment env,
                                Expression a) throws FunctionException, EvaluationException {

                                try {

                                        if (a instanceof JavaObjectValue) {
                                                // Convert the wrapped object into an InputStream first.
                                                try {
                                                        InputStream in = FileUtils.openStream(
                                                                (JavaObjectValue) a, env);

                                                        return JavaObjectFactory.wrap(in);
                                                }
                                                catch (ArgumentException aex) {
                                                        throw new ArgumentException("readBytes: argument " + env.format(a) + " could not be turned into an InputStream.", this);
                                                }
                                        }
                                        else
                                        if (a instanceof StringValue) {
                                                String url = ((StringValue) a).getValue();
                                                // String sources are resolved with the environment
                                                // before opening, and a malformed URL is reported as
                                                // an ArgumentException naming the argument.
                                                URL u = FileUtils.resolveUrl(url, env);
                                                InputStream i = FileUtils.openStream(u);

                                                return JavaObjectFactory.wrap(i);

                                        }
                                        else
                                                throw new
                                                        ArgumentTypeException("Argument to readBytes[] must be a string containing a URL or an InputStream", a);

                                }
                                catch (MalformedURLException murle) {
                                        throw new ArgumentException("readBytes:  Invalid URL " +
                                                        env.format(a) + "\n " + murle, this);
                                }
                                catch (IOException ioe) {
                                        // Other IO errors are only printed, and the null value is
                                        // returned below.
                                        System.err.println("readBytes: Error reading from " + env.format(a) +
                                                ":\n  " + ioe);
                                }

                                return NullExpression.NULL;
                        }
                });
        }

}
