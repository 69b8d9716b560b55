/*
 * Each constant implements create, turning one Java object into an expression. DEFAULT passes
 * every object to convert, while WITH_VALUES and SIGNATURE first handle strings and function
 * entries themselves and hand everything else to convert. convert tries the types in a fixed order
 * and wraps whatever is left with JavaObjectFactory.
 */
package calrira.expr;

import java.math.BigInteger;
import java.util.Map;

import calrira.builtin.FunctionEntry;
import calrira.interval.ExactNumber;
import calrira.java.JavaObjectFactory;
import calrira.units.Unit;

/**
 * How a TimeZoneQuery turns each Java object of its source into an expression.
 * DEFAULT: a String becomes a string, a number a number, a Unit a quantity, a Map.Entry a
 * [key, value] pair, an expression (such as a function entry) stays as it is, and anything else
 * is wrapped as a Java object. WITH_VALUES: a unit name becomes [name, the unit's value].
 * SIGNATURE: a function entry becomes its call form as a string, such as "max[a, b]".
 */
public enum ListType implements ObjectExpressionFactory {
    DEFAULT {
        @Override
        public Expression create(Object o, Environment env) throws EvaluationException {
            return convert(o, env);
        }
    },

    WITH_VALUES {
        @Override
        public Expression create(Object o, Environment env) throws EvaluationException {
            if (o instanceof String) {
                // A name the unit manager does not know still gives a pair, with
                // NullExpression.INSTANCE as its value.
                Unit u = env.getUnitManager().getUnit((String) o);
                return SequenceOps.pair(new StringValue2((String) o), u == null ? NullExpression.INSTANCE : UnitExpression2.of(u));
            }
            return convert(o, env);
        }
    },

    SIGNATURE {
        @Override
        public Expression create(Object o, Environment env) throws EvaluationException {
            if (!(o instanceof FunctionEntry))
                return convert(o, env);
            FunctionEntry f = (FunctionEntry) o;
            StringBuilder s = new StringBuilder(f.getName()).append('[');
            // A parameter without a name is written argN, counting from 1, and a variadic function
            // adds an ellipsis: arity 2 with an unnamed second parameter gives f[a, arg2, ...],
            // and arity 0 gives f[...].
            for (int i = 0; i < f.getArity(); i++) {
                if (i > 0)
                    s.append(", ");
                var p = f.getParam(i);
                s.append(p != null && p.getName() != null ? p.getName() : "arg" + (i + 1));
            }
            if (f.isVariadic())
                s.append(f.getArity() > 0 ? ", ..." : "...");
            return new StringValue2(s.append(']').toString());
        }
    };

    static Expression convert(Object o, Environment env) throws EvaluationException {
        if (o == null)
            return NullExpression.INSTANCE;
        // Expressions are checked first, so they are returned as they are rather than wrapped.
        if (o instanceof Expression)
            return (Expression) o;
        if (o instanceof Unit)
            return UnitExpression2.of((Unit) o);
        if (o instanceof CharSequence || o instanceof Character)
            return new StringValue2(o.toString());
        if (o instanceof Boolean)
            return BooleanObjects.of((Boolean) o);
        if (o instanceof Integer || o instanceof Short || o instanceof Byte)
            return ExpressionConstants.fromInt(((Number) o).intValue());
        // Long and BigInteger are built through ExactNumber rather than fromInt, which takes an
        // int; Number types not listed here, such as BigDecimal, fall through to the wrapper.
        if (o instanceof Long)
            return ExpressionConstants.construct(ExactNumber.fromLong((Long) o));
        if (o instanceof BigInteger)
            return ExpressionConstants.construct(ExactNumber.fromBigInteger((BigInteger) o));
        if (o instanceof Double || o instanceof Float)
            return ExpressionConstants.fromDouble(((Number) o).doubleValue());
        if (o instanceof Map.Entry) {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
            // Key and value follow the same rules recursively, so an entry whose value is itself
            // an entry becomes a nested pair.
            return SequenceOps.pair(convert(e.getKey(), env), convert(e.getValue(), env));
        }
        return JavaObjectFactory.wrap(o);
    }
}
