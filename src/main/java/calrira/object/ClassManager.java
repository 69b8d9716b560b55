/*
 * Keeps class registries in the order they were added. findClass searches them from the last back,
 * so a class in a later registry hides one of the same name in an earlier one; getClassSource
 * returns the first registry whose own name matches.
 */
package calrira.object;

import java.util.Vector;

/**
 * The class sources of an environment, where "new Name" finds a user's class.
 */
public class ClassManager {
    private final Vector<ClassRegistry> sources = new Vector<>();

    public void addClassSource(ClassRegistry source) {
        sources.add(source);
    }

    /** The source with this name, or null. */
    public ClassRegistry getClassSource(String name) {
        for (ClassRegistry source : sources)
            if (source.getName().equals(name))
                return source;
        return null;
    }

    /** The class of that name, from the source added last that has one; null when none has. */
    public ClassDefinition findClass(String name) {
        for (int i = sources.size() - 1; i >= 0; i--) {
            ClassDefinition definition = sources.get(i).findClass(name);
            if (definition != null)
                return definition;
        }
        return null;
    }
}
