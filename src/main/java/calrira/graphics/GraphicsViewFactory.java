package calrira.graphics;

/**
 * Makes the views that show graphics; the type of view made when none is named is set by the
 * program that hosts the interpreter.
 */
public class GraphicsViewFactory {
    private String defaultViewType;

    public void setDefaultViewType(String type) {
        defaultViewType = type;
    }

    public String getDefaultViewType() {
        return defaultViewType;
    }
}
