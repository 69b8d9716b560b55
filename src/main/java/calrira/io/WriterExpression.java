/*
 * Wraps a Writer as a language value whose methods come from one static FunctionTable shared by
 * all writers. Each entry casts its first argument back to WriterExpression and calls write or
 * finish, which return NOTHING and turn an IOException into a StreamException. A writer opened
 * from a file name passes through open, which checks write permission, then through an
 * OutputStreamWriter in the chosen encoding and a BufferedWriter. Its text is therefore held until
 * flush or close. Writers built from a Writer or OutputStream get no such buffer.
 */
package calrira.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import calrira.builtin.BinaryFunction;
import calrira.builtin.FunctionLibrary;
import calrira.builtin.FunctionTable;
import calrira.builtin.UnaryFunction;
import calrira.expr.BaseExpression;
import calrira.expr.Constants;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.FunctionException;
import calrira.method.MethodManager;

/**
 * A file or stream open for writing text, what "new Writer[...]" gives. Its methods:
 * w.print[x] and w.println[x] write x as the formatter shows it (println then ends the line),
 * w.println[] ends a line, w.flush[] and w.close[].
 */
public class WriterExpression extends BaseExpression implements MethodManager {
    /**
     * Filled once in the static block; getFunctionTable returns it for every environment.
     */
    private static final FunctionTable METHODS = new FunctionTable("Writer");

    static {
        METHODS.addFunction("print", new BinaryFunction(false) {
            @Override
            protected Expression doFunction(Environment env, Expression w, Expression x) throws EvaluationException {
                return ((WriterExpression) w).write(env.format(x), env);
            }
        });
        // println is added twice, once taking the writer and a value and once the writer alone, to
        // match w.println[x] and w.println[].
        METHODS.addFunction("println", new BinaryFunction(false) {
            @Override
            protected Expression doFunction(Environment env, Expression w, Expression x) throws EvaluationException {
                // The line always ends with "\n", whatever the platform.
                return ((WriterExpression) w).write(env.format(x) + "\n", env);
            }
        });
        METHODS.addFunction("println", new UnaryFunction(false) {
            @Override
            protected Expression doFunction(Environment env, Object w) throws EvaluationException {
                return ((WriterExpression) w).write("\n", env);
            }
        });
        METHODS.addFunction("flush", new UnaryFunction(false) {
            @Override
            protected Expression doFunction(Environment env, Object w) throws EvaluationException {
                return ((WriterExpression) w).finish(false);
            }
        });
        METHODS.addFunction("close", new UnaryFunction(false) {
            @Override
            protected Expression doFunction(Environment env, Object w) throws EvaluationException {
                return ((WriterExpression) w).finish(true);
            }
        });
    }

    private final Writer writer;

    public WriterExpression(Writer writer, Environment env) {
        this.writer = writer;
    }

    public WriterExpression(OutputStream out, Environment env) throws IOException {
        this(out, null, env);
    }

    /** A null encoding is the platform's default. */
    public WriterExpression(OutputStream out, String encoding, Environment env) throws IOException {
        // No BufferedWriter is added here, so every print goes straight to the OutputStreamWriter.
        this(encoding == null ? new OutputStreamWriter(out) : new OutputStreamWriter(out, encoding), env);
    }

    public WriterExpression(String filename, Environment env) throws IOException, FunctionException {
        this(filename, null, false, 0, env);
    }

    public WriterExpression(String filename, String encoding, Environment env) throws IOException, FunctionException {
        this(filename, encoding, false, 0, env);
    }

    public WriterExpression(String filename, String encoding, boolean append, Environment env)
            throws IOException, FunctionException {
        this(filename, encoding, append, 0, env);
    }

    /** Writes the file, after the end of what it holds when append is set; a bufferSize of 0 is the default. */
    public WriterExpression(String filename, String encoding, boolean append, int bufferSize, Environment env)
            throws IOException, FunctionException {
        // A temporary WriterExpression only builds the OutputStreamWriter for the encoding; its
        // writer is taken and wrapped by the private constructor.
        this(new WriterExpression(open(filename, append, env), encoding, env).writer, bufferSize);
    }

    private WriterExpression(Writer writer, int bufferSize) {
        // A bufferSize of 0 or below gives BufferedWriter its default size.
        this.writer = bufferSize > 0 ? new BufferedWriter(writer, bufferSize) : new BufferedWriter(writer);
    }

    /** The security helper must allow writing the file. */
    private static OutputStream open(String filename, boolean append, Environment env) throws IOException, FunctionException {
        File file = new File(filename);
        // The check comes before FileOutputStream, which creates the file or empties it unless
        // append is set.
        env.getSecurityHelper().checkWrite(file);
        return new FileOutputStream(file, append);
    }

    private Expression write(String text, Environment env) throws StreamException {
        try {
            writer.write(text);
        } catch (IOException e) {
            // The writer itself is passed along with the error.
            throw new StreamException("Writer: " + e, this);
        }
        return Constants.NOTHING;
    }

    /** Closes the writer, or flushes it. */
    private Expression finish(boolean close) throws StreamException {
        try {
            // Closing a BufferedWriter flushes it first, so text written before close reaches the
            // file.
            if (close)
                writer.close();
            else
                writer.flush();
        } catch (IOException e) {
            throw new StreamException("Writer: " + e, this);
        }
        return Constants.NOTHING;
    }

    @Override
    public FunctionLibrary getFunctionTable(Environment env) {
        return METHODS;
    }

    @Override
    public Expression evaluate(Environment env) {
        // A writer is already a value, so evaluation returns it unchanged.
        return this;
    }

    @Override
    public String getTypeName() {
        return "Writer";
    }
}
