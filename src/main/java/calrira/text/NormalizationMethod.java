/*
 * Picks a java.text.Normalizer form by matching the given name against the form names, ignoring
 * case and surrounding spaces, then normalizes strings with it. An unknown name therefore fails
 * once, at construction, rather than on each string.
 */
package calrira.text;

import calrira.expr.ArgumentException;

import java.text.Normalizer;

/**
 * A Unicode normalization form chosen by name ("NFC", "NFD", "NFKC" or "NFKD", in any case),
 * which can then be applied to any number of strings.
 */
public class NormalizationMethod {
    private final Normalizer.Form form;

    /** The form named name; an unknown name is an ArgumentException. */
    public NormalizationMethod(String name) throws ArgumentException {
        Normalizer.Form found = null;
        for (Normalizer.Form f : Normalizer.Form.values())
            if (f.name().equalsIgnoreCase(name.trim()))
                found = f;
        if (found == null)
            throw new ArgumentException("Unknown Unicode normalization form \"" + name
                    + "\": use NFC, NFD, NFKC or NFKD.", null);
        form = found;
    }

    /** s in this normalization form. */
    public String normalize(String s) {
        return Normalizer.normalize(s, form);
    }
}
