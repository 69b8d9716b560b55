/*
 * Wraps a Java string as a constant, childless expression that evaluates to itself; equality and
 * hashing use only the string's text.
 */
package calrira.expr;

/**
 * A string value, such as "abc".
 */
public class StringValue2 implements StringValue, HashableExpression {
    public static final StringValue2 EMPTY = new StringValue2("");

    private final String value;

    public StringValue2(String value) {
        this.value = value;
    }

    public static StringValue2 of(String value) {
        return new StringValue2(value);
    }

    @Override
    public String getString() {
        return value;
    }

    @Override
    public Expression evaluate(Environment env) {
        return this;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public Expression getChild(int index) throws InvalidChildException {
        // Always throws, since getChildCount is zero.
        throw new InvalidChildException("A string has no children, asked for child " + index, this);
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public String getTypeName() {
        return "string";
    }

    @Override
    public boolean equals(Object o) {
        // Equal to any StringValue with the same text, not only to StringValue2 objects.
        return o instanceof StringValue && value.equals(((StringValue) o).getString());
    }

    @Override
    public int hashCode() {
        // Hashes the text alone, which matches equals, so equal strings meet as the same set
        // member or dictionary key.
        return value.hashCode();
    }

    @Override
    public String toString() {
        // Gives the raw text, with no quotes added.
        return value;
    }
}
