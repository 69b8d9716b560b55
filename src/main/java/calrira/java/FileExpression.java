package calrira.java;

import java.io.File;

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
}
