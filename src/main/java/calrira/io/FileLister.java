/*
 * Collects a directory listing once, at construction, into a list that the iterator then walks.
 * The read check runs before the directory is examined.
 */
package calrira.io;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import calrira.expr.Environment;
import calrira.expr.FunctionException;

/**
 * The entries of a directory, sorted by name; recursive, the entries of each subdirectory follow
 * the subdirectory itself.
 */
public class FileLister implements Iterable<File> {
    private final List<File> files = new ArrayList<>();

    /** The security helper must allow reading the directory. */
    public FileLister(String path, boolean recursive, Environment env) throws FunctionException, IOException {
        File dir = new File(path);
        env.getSecurityHelper().checkRead(dir.toURI().toURL());
        if (!dir.isDirectory())
            throw new IOException(path + " is not a directory");
        add(dir, recursive);
    }

    private void add(File dir, boolean recursive) {
        File[] entries = dir.listFiles();
        // listFiles gives null when the directory can not be read, and that subtree is then
        // skipped without an error.
        if (entries == null)
            return;
        // Entries go in the pathname order of File, and each subdirectory's contents follow it,
        // depth first.
        Arrays.sort(entries);
        for (File f : entries) {
            files.add(f);
            if (recursive && f.isDirectory())
                add(f, true);
        }
    }

    @Override
    public Iterator<File> iterator() {
        return files.iterator();
    }
}
