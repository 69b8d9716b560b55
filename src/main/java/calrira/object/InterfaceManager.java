/*
 * Keeps interface sources in the order added. findInterface searches from the last source back, so
 * an interface in a later source hides one of the same name in an earlier one, while
 * getInterfaceSource returns the first source whose name matches. ClassDefinition.verifyInterfaces
 * takes a null from findInterface as an undefined interface.
 */
package calrira.object;

import java.util.Vector;

/**
 * The interface sources of an environment, where classes find the interfaces they implement.
 */
public class InterfaceManager {
    private final Vector<BasicInterfaceSource> sources = new Vector<>();

    public void addInterfaceSource(BasicInterfaceSource source) {
        sources.add(source);
    }

    /** The source with this name, or null. */
    public BasicInterfaceSource getInterfaceSource(String name) {
        for (BasicInterfaceSource source : sources)
            if (source.getName().equals(name))
                return source;
        return null;
    }

    /** The interface of that name, from the source added last that has one; null when none has. */
    public InterfaceDefinition findInterface(String name) {
        for (int i = sources.size() - 1; i >= 0; i--) {
            InterfaceDefinition definition = sources.get(i).getInterface(name);
            if (definition != null)
                return definition;
        }
        return null;
    }
}
