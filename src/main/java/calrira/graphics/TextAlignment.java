/*
 * Maps alignment names, ignoring case, to the integer codes TextExpression and the renderers
 * compare against; e.g. "Right" gives 2 and "middle" gives 0.
 */
package calrira.graphics;

/**
 * The alignment codes that renderers take for text, from their names.
 */
public class TextAlignment {
    /** "left" or "start" is 1, "right" or "end" 2, anything else (such as "center") 0. */
    public static int parseHorizontal(String name) {
        // A null name throws NullPointerException from toLowerCase; there is no null default.
        switch (name.toLowerCase()) {
            case "left": case "start": return 1;
            case "right": case "end": return 2;
            default: return 0;
        }
    }

    /** "top" is 1, "bottom" 2, "baseline" 3, anything else (such as "center") 0. */
    public static int parseVertical(String name) {
        switch (name.toLowerCase()) {
            case "top": return 1;
            case "bottom": return 2;
            case "baseline": return 3;
            default: return 0;
        }
    }
}
