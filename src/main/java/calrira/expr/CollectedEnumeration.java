/*
 * Chains enumerations in the order they were added, dropping each from the front once it is
 * exhausted, so parts added while enumerating still follow.
 */
package calrira.expr;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * The elements of several enumerations, one after the other.
 */
public class CollectedEnumeration implements Enumeration {
    private final Vector<Enumeration> parts = new Vector<>();

    public void add(Enumeration part) {
        parts.add(part);
    }

    @Override
    public boolean hasMoreElements() {
        while (!parts.isEmpty()) {
            if (parts.firstElement().hasMoreElements())
                return true;
            // Exhausted parts, including ones added empty, are removed so the next part is tried.
            parts.remove(0);
        }
        return false;
    }

    @Override
    public Object nextElement() {
        if (!hasMoreElements())
            throw new NoSuchElementException();
        // hasMoreElements has left a part with elements at the front.
        return parts.firstElement().nextElement();
    }
}
