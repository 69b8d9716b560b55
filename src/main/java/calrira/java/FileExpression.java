/*
 * Shows a File value by its path. It is a JavaObjectValue that holds the File and has one child,
 * the path as a string.
 */
package calrira.java;

import java.io.File;

import calrira.expr.Expression;
import calrira.expr.InvalidChildException;
import calrira.expr.StringValue2;

/**
 * A java.io.File as a value, as the directory listings return them. Built-ins that read a Java
 * object take it as the file it names.
 */
public class FileExpression extends JavaObjectValue {
    public FileExpression(File file) {
        super(file);
    }

    @Override
    public String getTypeName() {
        return "File";
    }

    /** Child 0 is the file's path, so a file shows as File[path]. */
    @Override
    public int getChildCount() {
        return 1;
    }

    @Override
    public Expression getChild(int index) throws InvalidChildException {
        // Any other index goes to JavaObjectValue.getChild.
        if (index != 0)
            return super.getChild(index);
        // The cast holds because the only constructor takes a File.
        return new StringValue2(((File) getObject()).getPath());
    }
}
