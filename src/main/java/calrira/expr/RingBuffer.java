/*
 * Keeps the last capacity expressions in a circular array: first marks the oldest slot and size
 * the count, so element i sits at (first + i) modulo capacity. getChildCount, getChild and set are
 * synchronized, and append is called only from set, so it always runs under that lock.
 */
package calrira.expr;

/**
 * A list of fixed capacity: once it is full, adding an element at the end drops the oldest one,
 * the first. Elements can be read and replaced by index, 0 being the oldest.
 */
public class RingBuffer implements ListExpression {
    private final Expression[] buffer;
    /** The place in buffer of element 0. */
    private int first = 0;
    private int size = 0;

    public RingBuffer(int capacity) {
        buffer = new Expression[capacity];
    }

    @Override
    public synchronized int getChildCount() {
        return size;
    }

    @Override
    public synchronized Expression getChild(int index) throws InvalidChildException {
        if (index < 0 || index >= size)
            throw new InvalidChildException("RingBuffer: no element " + index + ", size is " + size, this);
        return buffer[(first + index) % buffer.length];
    }

    /**
     * Replaces element index, or adds value at the end when index is the size; an index past the
     * end is reached by adding undef first, as with arrays. Adding to a full buffer drops the
     * oldest element.
     */
    @Override
    public synchronized void set(int index, Expression value, Environment env) throws CannotAssignException {
        if (index < 0)
            throw new CannotAssignException("Cannot assign to negative index " + index, this);
        if (index < size) {
            buffer[(first + index) % buffer.length] = value;
            return;
        }
        // Past a full buffer's worth, more undefs change nothing.
        for (int i = Math.min(index - size, buffer.length); i > 0; i--)
            append(NullExpression.INSTANCE);
        append(value);
    }

    private void append(Expression value) {
        // Without this, the modulo below would divide by zero for capacity 0.
        if (buffer.length == 0)
            return;
        if (size < buffer.length) {
            buffer[(first + size) % buffer.length] = value;
            size++;
        } else {
            // When full, buffer[first] holds the oldest element, so it is overwritten and first
            // moves on; [a, b, c] plus d reads as [b, c, d].
            buffer[first] = value;
            first = (first + 1) % buffer.length;
        }
    }

    @Override
    public Enumeration2 getEnumeration(Environment env) {
        return new ListEnumeration(this);
    }

    @Override
    public Expression evaluate(Environment env) {
        return this;
    }

    @Override
    public String getTypeName() {
        return "RingBuffer";
    }
}
