/*
 * Wraps one existing Enumeration2 and converts each StringValue it yields, with the given
 * NormalizationMethod, into a new StringValue2; other elements and the final null pass through
 * unchanged.
 */
package calrira.expr;

import calrira.text.NormalizationMethod;

/**
 * The strings of an enumeration in a Unicode normal form; elements that are not strings pass
 * unchanged. It steps through its source once.
 */
public class NormalizingEnumeration extends BaseExpression implements EnumerableExpression {
    private final Enumeration2 source;
    private final NormalizationMethod method;

    public NormalizingEnumeration(Enumeration2 source, NormalizationMethod method) {
        this.source = source;
        this.method = method;
    }

    @Override
    public Enumeration2 getEnumeration(Environment env) {
        // Each call wraps the same source, so two enumerations share its position, and disposing
        // either one disposes the source.
        return new Enumeration2() {
            @Override
            public Expression getNext(Environment env) throws EvaluationException {
                Expression next = source.getNext(env);
                if (next instanceof StringValue)
                    return new StringValue2(method.normalize(((StringValue) next).getValue()));
                return next;
            }

            @Override
            public void dispose() {
                source.dispose();
            }
        };
    }

    @Override
    public Expression evaluate(Environment env) {
        // Evaluates to itself, so evaluating does not step the source.
        return this;
    }
}
