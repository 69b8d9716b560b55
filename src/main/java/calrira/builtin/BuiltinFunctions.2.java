package calrira.builtin;

import calrira.errors.ConformanceException;
import calrira.errors.NotIntegerException;
import calrira.errors.ValueException;
import calrira.expr.ArgumentException;
import calrira.expr.BasicListExpression;
import calrira.expr.BasicStringValue;
import calrira.expr.EnumerableExpression;
import calrira.expr.Enumeration;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.ExpressionConstructionException;
import calrira.expr.InvalidChildException;
import calrira.expr.ListExpression;
import calrira.expr.NumericEvaluationException;
import calrira.expr.StringValue;
import calrira.expr.UnitExpression;
import calrira.java.JavaObjectValue;
import calrira.interval.Constants;
import calrira.interval.DomainException;
import calrira.interval.ExactNumber;
import calrira.interval.Fraction;
import calrira.interval.NumberValue;
import calrira.interval.Numeric;
import calrira.interval.NumericException;
import calrira.interval.NumericMath;
import calrira.security.SecurityHelper;
import calrira.units.Unit;
import calrira.units.UnitMath;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Random;

/**
 * Static argument converters plus four formatters that differ only in the mode code and the second
 * numeric argument passed to NumericMath.formatPair, and in the order of their argument checks.
 */
public class BuiltinFunctions extends FunctionTable {

    /**
     * Each converter accepts only a UnitExpression and otherwise throws the shared exception
     * instance. Range and integer checks come from the UnitMath call.
     */
    public static long toLong(Expression arg) throws NotIntegerException {
	if (arg instanceof UnitExpression) {
	    return UnitMath.getLong(((UnitExpression) arg).getUnit());
	} else
	    throw NotIntegerException.INSTANCE;
    }

    public static int toInt(Expression arg) throws NotIntegerException {
	if (arg instanceof UnitExpression) {
	    return UnitMath.getInt(((UnitExpression) arg).getUnit());
	} else
	    throw NotIntegerException.INSTANCE;
    }

    public static Fraction toNumber(Expression arg)
	throws NotIntegerException {
	if (arg instanceof UnitExpression) {
	    return UnitMath.getFraction(((UnitExpression) arg).getUnit());
	} else
	    throw NotIntegerException.INSTANCE;
    }

    public static short toShort(Expression arg) throws NotIntegerException {
	if (arg instanceof UnitExpression) {
	    return UnitMath.getShort(((UnitExpression) arg).getUnit());
	} else
	    throw NotIntegerException.INSTANCE;
    }

    public static byte toByte(Expression arg) throws NotIntegerException {
	if (arg instanceof UnitExpression) {
	    return UnitMath.getByte(((UnitExpression) arg).getUnit());
	} else
	    throw NotIntegerException.INSTANCE;
    }

    public static BigInteger toBigInteger(Expression arg)
	throws NotIntegerException {
	if (arg instanceof UnitExpression) {
	    return UnitMath.getBigInteger(((UnitExpression) arg).getUnit());
	} else
	    throw NotIntegerException.INSTANCE;
    }

    /**
     * Non-integers are accepted here, so a non-unit is reported as ValueException rather than
     * NotIntegerException. toReal and toScale follow the same rule.
     */
    public static BigDecimal toBigDecimal(Expression arg)
	throws ValueException {
	if (arg instanceof UnitExpression) {
	    return UnitMath.getBigDecimal(((UnitExpression) arg).getUnit());
	} else
	    throw ValueException.INSTANCE;
    }

    public static ExactNumber toRational(Expression arg)
	throws NotIntegerException {
	if (arg instanceof UnitExpression) {
	    return UnitMath.getExactNumber(((UnitExpression) arg).getUnit());
	} else
	    throw NotIntegerException.INSTANCE;
    }

    public static Numeric toReal(Expression arg) throws ValueException {
	if (arg instanceof UnitExpression) {
	    return UnitMath.getNumeric(((UnitExpression) arg).getUnit());
	} else
	    throw ValueException.INSTANCE;
    }

    /**
     * Follows toReal's rules; precision beyond a double is lost.
     */
    public static double toDouble(Expression arg) throws ValueException {
	return toReal(arg).doubleValue();
    }

    public static NumberValue toScale(Expression arg)
	throws ValueException {
	if (arg instanceof UnitExpression) {
	    return UnitMath.getNumberValue(((UnitExpression) arg).getUnit());
	} else
	    throw ValueException.INSTANCE;
    }

    /**
     * Unlike the numeric converters, this reports the offending argument in a new
     * ArgumentException.
     */
    public static Unit toUnit(Expression arg) throws ArgumentException {
	if (arg instanceof UnitExpression) {
	    return ((UnitExpression) arg).getUnit();
	} else
	    throw new ArgumentException("Argument is not a unit.", arg);
    }

    public static byte[] toBytes(Expression arg)
	throws ArgumentException, UnsupportedEncodingException,
	       NotIntegerException, InvalidChildException {
	// Strings are checked first and encoded with charsetName. A JavaObjectValue returns early only
	// when it holds a byte array; otherwise it falls through to the list check.
	if (arg instanceof StringValue) {
	    return ((StringValue) arg).getString().getBytes(charsetName);
	} else if (arg instanceof JavaObjectValue) {
	    JavaObjectValue jov = (JavaObjectValue) arg;
	    if (jov.getComponentType() == byte.class)
		return (byte[]) jov.getObject();
	}

	if (arg instanceof ListExpression) {
	    ListExpression list = (ListExpression) arg;
	    int size = list.getChildCount();
	    byte[] result = new byte[size];

	    // Every element must pass toByte. The first non-unit element aborts with
	    // NotIntegerException, and no partial array is returned.
	    for (int i = 0; i < size; i++)
		result[i] = toByte(list.getChild(i));

	    return result;
	}

	throw new ArgumentException("Argument " + arg + " cannot be turned into a byte array.", arg);
    }

    /**
     * Same as toUnit, but the unit must also pass UnitMath.getCheckedUnit, which can raise
     * ValueException or DomainException.
     */
    public static Unit toUnitChecked(Expression arg)
	throws ArgumentException, ValueException, DomainException {
	if (arg instanceof UnitExpression) {
	    return UnitMath.getCheckedUnit(((UnitExpression) arg).getUnit());
	} else
	    throw new ArgumentException("Argument is not a unit.", arg);
    }

    /**
     * Non-units answer false instead of throwing, so these work as plain tests.
     */
    public static boolean isExactScale(Expression arg) {
	if (arg instanceof UnitExpression) {
	    return (((UnitExpression) arg).getUnit().getScale().isExact());
	} else
	    return false;
    }

    public static boolean isDimensioned(Expression arg) {
	if (arg instanceof UnitExpression) {
	    Unit u = ((UnitExpression) arg).getUnit();
	    return !UnitMath.isDimensionless(u);
	} else
	    return false;
    }

    /**
     * Java accepts "UTF8" as a name for UTF-8. toBytes relies on it, and an unknown name would
     * surface as UnsupportedEncodingException.
     */
    private static final String charsetName = "UTF8";

    private static final StringValue utf8Constant =
	new BasicStringValue(charsetName);

    // Random number generator
    static final Random random = new Random();

    // external interface

    public static final FunctionTable INSTANCE = new BuiltinFunctions();

    /**
     * Canonicalizes the reduced form when that path succeeds. If it throws NotIntegerException,
     * the simplified form is wrapped by ExactNumber.valueOf instead and is not canonicalized.
     */
    public static ExactNumber normalize(ExactNumber in) {
	try {
	    return Constants.canonicalize(normalize(in.reduce()));
	} catch (NotIntegerException nie) {
	}
	return ExactNumber.valueOf(normalize(in.simplify()));
    }

    public static int randomInt(int range) {
	// x & -x isolates the lowest set bit, so this holds exactly when range has a single bit set: 8
	// & -8 == 8, but 12 & -12 == 4. For range 8, 31 random bits times 8 stay below 2^34, and >> 31
	// keeps the top three bits, giving 0..7. A range of 0 also passes and yields 0.
	if ((range & -range) == range) {
	    // Power of two: scale the non-negative random bits directly.
	    return (int) ((range * (long) (random.nextInt() >>> 1)) >> 31);
	}

	// Reject values that would bias the distribution.
	int bits;
	int val;
	// bits is a non-negative 31-bit value, and bits - val is the start of its block of range
	// values. Adding range - 1 overflows only when that block is cut short at 2^31, and such draws
	// are redrawn. For range 3, 2^31 leaves remainder 2, so 2147483646 and 2147483647 are rejected
	// and 0, 1 and 2 stay equally likely.
	do {
	    bits = random.nextInt() >>> 1;
	    val = bits % range;
	} while (bits - val + (range - 1) < 0);

	return val;
    }

    /**
     * Returns a value in [0, range), where range must be positive. Since range is at least
     * 2^(bitLength-1), each draw is accepted at least half the time. For range 10, bitLength is 4,
     * draws cover 0..15, and 10..15 are redrawn.
     */
    public static BigInteger randomBigInteger(BigInteger range) {
	final int numBits = range.bitLength();
	BigInteger result;
	do {
	    result = new BigInteger(numBits, random);
	} while (result.compareTo(range) >= 0);
	return result;
    }

    /**
     * Each byte becomes exactly two hex digits, first byte first. The zero pad keeps positions
     * aligned: {0x01, 0x0a} gives "010a", not "1a".
     */
    private static String bytesToHex(byte [] in) {
	StringBuffer result = new StringBuffer(in.length * 2);
	for (int i = 0; i < in.length; i++) {
	    // Masking maps the signed byte to 0..255; without it (byte) 0xff would print as
	    // "ffffffff".
	    int x = in[i] & 0xff;
	    if (x < 16)
		result.append("0");
	    result.append(Integer.toHexString(x));
	}
	return result.toString();
    }

    /**
     * Reads the bytes as one unsigned big-endian integer, so {0x01, 0x00} becomes 256.
     */
    private static ExactNumber bytesToRational(byte [] input) {
	return ExactNumber.parse(bytesToHex(input), 16);
    }

    private static Expression formatSignificant(Environment env,
	Expression numberExpr, Expression unitExpr, Expression digitsExpr)
	throws EvaluationException {

	// handle enumerables
	if (numberExpr instanceof EnumerableExpression) {
	    // An enumerable is formatted element by element with the same divisor and digit count,
	    // giving a list of strings. A null enumeration gives an empty list.
	    Enumeration e = ((EnumerableExpression) numberExpr).getEnumeration(env);
	    try {
		Expression element;
		BasicListExpression result = new BasicListExpression(0);
		if (e == null)
		    return result;

		while ((element = e.getNext(env)) != null) {
		    result.appendChild(formatSignificant(env, element, unitExpr,
			digitsExpr));
		}

		return result;
	    } finally {
		// The enumeration is disposed even when formatting an element throws.
		if (e != null)
		    e.dispose();
	    }
	}

	// This check follows the enumerable branch, so lists reach the recursion instead of failing
	// here.
	if (!(numberExpr instanceof UnitExpression))
	    throw new ArgumentException("First argument to formatSig[num, divideBy, dec]" +
		" should be a unit.", numberExpr);

	// get the number of decimals
	int decimals;
	if (!(digitsExpr instanceof UnitExpression))
	    throw new ArgumentException("Third argument to formatSig[num, divideBy, dec] should be an integer.",
		numberExpr);
	try {
	    decimals = UnitMath.getInt(((UnitExpression) digitsExpr).getUnit());
	} catch (NotIntegerException nie) {
	    throw new ArgumentException("Third argument to formatSig[num, divideBy, dec] should be an integer.",
		digitsExpr);
	}

	Unit divideUnit = null;
	boolean isString = false;
	String divideUnitString = null;

	// Get the divisor
	if (unitExpr instanceof StringValue) {
	    isString = true;
	    divideUnitString = ((StringValue) unitExpr).getString();

	    // A plain unit name is tried first; the string is parsed as an expression only when the
	    // name is unknown.
	    divideUnit = env.getUnitManager().getUnit(divideUnitString);
	    if (divideUnit == null) {
		// See if we can parse a unit expression out of this.
		SecurityHelper oldSecurity = env.getSecurityHelper();
		try {
		    // The string is evaluated under restrictive security, and finally restores the
		    // caller's helper whether or not evaluation succeeds. Any failure becomes an
		    // ArgumentException carrying the cause text.
		    env.setRestrictiveSecurity(true);
		    unitExpr = env.parse(divideUnitString).evaluate(env);
		} catch (Exception e) {
		    throw new ArgumentException("Second argument to " +
			"formatSig[num, divideBy, dec] should be a unit or a string " +
			"containing a unit expression:\n " + e, numberExpr);
		} finally {
		    env.setSecurityHelper(oldSecurity);
		}
	    }
	}

	// Reached both for a unit argument and for a string that evaluated to a unit. A string that
	// evaluated to anything else leaves divideUnit null and fails below.
	if (divideUnit == null && unitExpr instanceof UnitExpression)
	    divideUnit = ((UnitExpression) unitExpr).getUnit();

	if (divideUnit == null)
	    throw new ArgumentException("Second argument to formatSig[num, divideBy, dec]" +
		" should be a unit or a string containing a unit expression.", numberExpr);


	Unit inputUnit = ((UnitExpression) numberExpr).getUnit();
	// Number and divisor must have the same dimensions, since only their two scales are passed on
	// below.
	if (!UnitMath.isConformal(inputUnit, divideUnit))
	    throw new ExpressionConstructionException(
		"First two arguments to formatSig[num, divideBy, dec] must be conformal.",
		new ConformanceException("Conformance Exception",
		    inputUnit.getDimensionList(),
		    divideUnit.getDimensionList()), numberExpr, env);

	NumberValue numberScale = inputUnit.getScale();
	NumberValue divisorScale = divideUnit.getScale();
	String result;
	try {
	    result = NumericMath.formatPair(numberScale, divisorScale, decimals, -1,
		4, // SIG_FIGS
		RoundingMode.HALF_UP,
		env.getExpressionFormatterManager().getDefaultFormatter().getDefaultOptions());
	} catch (NumericException ne) {
	    // unitExpr may now hold the evaluated form of a string divisor, so the message shows that
	    // form, not the original string.
	    throw new NumericEvaluationException("NumericException in formatSig[" + env.format(numberExpr) + ", "
		+ env.format(unitExpr) + ", " + env.format(digitsExpr) + "]\n  " + ne,
		numberExpr);
	}

	// A string divisor is echoed after the number, so a divisor of "feet" yields result + " feet".
	// A unit divisor yields the bare number.
	if (isString)
	    return new BasicStringValue(result + " " + divideUnitString);
	else
	    return new BasicStringValue(result);
    }

    private static Expression formatFixed(Environment env,
	Expression numberExpr, Expression unitExpr, Expression digitsExpr)
	throws EvaluationException {

	// handle enumerables
	if (numberExpr instanceof EnumerableExpression) {
	    // Same element-wise handling as formatSignificant, including disposal in finally.
	    Enumeration e = ((EnumerableExpression) numberExpr).getEnumeration(env);
	    try {
		Expression element;
		BasicListExpression result = new BasicListExpression(0);
		if (e == null)
		    return result;

		while ((element = e.getNext(env)) != null) {
		    result.appendChild(formatFixed(env, element, unitExpr, digitsExpr));
		}

		return result;
	    } finally {
		if (e != null)
		    e.dispose();
	    }
	}

	// get the number of decimals
	int decimals;
	// Here the digit count is checked before the number's type, so a bad digit count is reported
	// first even when the number is not a unit.
	if (!(digitsExpr instanceof UnitExpression))
	    throw new ArgumentException("Third argument to formatFix[num, divideBy, dec] should be an integer.",
		numberExpr);
	try {
	    decimals = UnitMath.getInt(((UnitExpression) digitsExpr).getUnit());
	} catch (NotIntegerException nie) {
	    throw new ArgumentException("Third argument to formatFix[num, divideBy, dec] should be an integer.",
		digitsExpr);
	}


	if (!(numberExpr instanceof UnitExpression))
	    throw new ArgumentException("First argument to formatFix[num, divideBy, dec]" +
		" should be a unit.", numberExpr);

	Unit divideUnit = null;
	boolean isString = false;
	String divideUnitString = null;

	// Get the divisor
	if (unitExpr instanceof StringValue) {
	    isString = true;
	    divideUnitString = ((StringValue) unitExpr).getString();

	    divideUnit = env.getUnitManager().getUnit(divideUnitString);
	    if (divideUnit == null) {
		// See if we can parse a unit expression out of this.
		SecurityHelper oldSecurity = env.getSecurityHelper();
		try {
		    // Restrictive security applies only while parsing, as in formatSignificant.
		    env.setRestrictiveSecurity(true);
		    unitExpr = env.parse(divideUnitString).evaluate(env);
		} catch (Exception e) {
		    throw new ArgumentException("Second argument to " +
			"formatFix[num, divideBy, dec] should be a unit or a string " +
			"containing a unit expression:\n " + e, numberExpr);
		} finally {
		    env.setSecurityHelper(oldSecurity);
		}
	    }
	}

	if (divideUnit == null && unitExpr instanceof UnitExpression)
	    divideUnit = ((UnitExpression) unitExpr).getUnit();

	if (divideUnit == null)
	    throw new ArgumentException("Second argument to formatFix[num, divideBy, dec]" +
		" should be a unit or a string containing a unit expression.", numberExpr);

	Unit inputUnit = ((UnitExpression) numberExpr).getUnit();
	if (!UnitMath.isConformal(inputUnit, divideUnit))
	    throw new ExpressionConstructionException(
		"First two arguments to formatFix[x,y,digits] must be conformal.",
		new ConformanceException("Conformance Exception",
		    inputUnit.getDimensionList(), divideUnit.getDimensionList()),
		numberExpr, env);

	NumberValue numberScale = inputUnit.getScale();
	NumberValue divisorScale = divideUnit.getScale();
	String result;
	try {
	    result = NumericMath.formatPair(numberScale, divisorScale, decimals, -1,
		3, // FIXED
		RoundingMode.HALF_UP,
		env.getExpressionFormatterManager().getDefaultFormatter().getDefaultOptions());
	} catch (NumericException ne) {
	    // As in formatSignificant, unitExpr may be the evaluated divisor here.
	    throw new NumericEvaluationException("NumericException in formatFix[" + env.format(numberExpr) + ", "
		+ env.format(unitExpr) + ", " + env.format(digitsExpr) + "]\n  " + ne,
		numberExpr);
	}

	if (isString)
	    return new BasicStringValue(result + " " + divideUnitString);
	else
	    return new BasicStringValue(result);
    }

    private static Expression formatScientific(Environment env,
	Expression numberExpr, Expression unitExpr, Expression digitsExpr)
	throws EvaluationException {

	// handle enumerables
	if (numberExpr instanceof EnumerableExpression) {
	    // Same element-wise handling as formatSignificant.
	    Enumeration e = ((EnumerableExpression) numberExpr).getEnumeration(env);
	    try {
		Expression element;
		BasicListExpression result = new BasicListExpression(0);
		if (e == null)
		    return result;

		while ((element = e.getNext(env)) != null) {
		    result.appendChild(formatScientific(env, element, unitExpr,
			digitsExpr));
		}

		return result;
	    } finally {
		if (e != null)
		    e.dispose();
	    }
	}

	if (!(numberExpr instanceof UnitExpression))
	    throw new ArgumentException("First argument to formatSci[num, divideBy, dec]" +
		" should be a unit.", numberExpr);

	// get the number of decimals
	int decimals;
	if (!(digitsExpr instanceof UnitExpression))
	    throw new ArgumentException("Third argument to formatSci[num, divideBy, dec] should be an integer.",
		numberExpr);
	try {
	    decimals = UnitMath.getInt(((UnitExpression) digitsExpr).getUnit());
	} catch (NotIntegerException nie) {
	    throw new ArgumentException("Third argument to formatSci[num, divideBy, dec] should be an integer.",
		digitsExpr);
	}

	Unit divideUnit = null;
	boolean isString = false;
	String divideUnitString = null;

	// Get the divisor
	if (unitExpr instanceof StringValue) {
	    isString = true;
	    divideUnitString = ((StringValue) unitExpr).getString();

	    divideUnit = env.getUnitManager().getUnit(divideUnitString);
	    if (divideUnit == null) {
		// See if we can parse a unit expression out of this.
		SecurityHelper oldSecurity = env.getSecurityHelper();
		try {
		    // Restrictive security applies only while parsing, and the caller's helper is restored
		    // in finally.
		    env.setRestrictiveSecurity(true);
		    unitExpr = env.parse(divideUnitString).evaluate(env);
		} catch (Exception e) {
		    throw new ArgumentException("Second argument to " +
			"formatSci[num, divideBy, dec] should be a unit or a string " +
			"containing a unit expression:\n " + e, numberExpr);
		} finally {
		    env.setSecurityHelper(oldSecurity);
		}
	    }
	}

	if (divideUnit == null && unitExpr instanceof UnitExpression)
	    divideUnit = ((UnitExpression) unitExpr).getUnit();

	if (divideUnit == null)
	    throw new ArgumentException("Second argument to formatSci[num, divideBy, dec]" +
		" should be a unit or a string containing a unit expression.", numberExpr);


	Unit inputUnit = ((UnitExpression) numberExpr).getUnit();
	if (!UnitMath.isConformal(inputUnit, divideUnit))
	    throw new ExpressionConstructionException(
		"First two arguments to formatSci[x,y,digits] must be conformal.",
		new ConformanceException("Conformance Exception",
		    inputUnit.getDimensionList(), divideUnit.getDimensionList()),
		numberExpr, env);

	NumberValue numberScale = inputUnit.getScale();
	NumberValue divisorScale = divideUnit.getScale();
	String result;
	try {
	    result = NumericMath.formatPair(numberScale, divisorScale, decimals, 0,
		1, // SCIENTIFIC
		RoundingMode.HALF_UP,
		env.getExpressionFormatterManager().getDefaultFormatter().getDefaultOptions());
	} catch (NumericException ne) {
	    throw new NumericEvaluationException("NumericException in formatSci[" + env.format(numberExpr) + ", "
		+ env.format(unitExpr) + ", " + env.format(digitsExpr) + "]\n  " + ne,
		numberExpr);
	}

	if (isString)
	    return new BasicStringValue(result + " " + divideUnitString);
	else
	    return new BasicStringValue(result);
    }

    private static Expression formatEngineering(Environment env,
	Expression numberExpr, Expression unitExpr, Expression digitsExpr)
	throws EvaluationException {

	// handle enumerables
	if (numberExpr instanceof EnumerableExpression) {
	    // Same element-wise handling as formatSignificant.
	    Enumeration e = ((EnumerableExpression) numberExpr).getEnumeration(env);
	    try {
		Expression element;
		BasicListExpression result = new BasicListExpression(0);
		if (e == null)
		    return result;

		while ((element = e.getNext(env)) != null) {
		    result.appendChild(formatEngineering(env, element, unitExpr,
			digitsExpr));
		}

		return result;
	    } finally {
		if (e != null)
		    e.dispose();
	    }
	}

	// get the number of decimals
	int decimals;
	// As in formatFixed, the digit count is validated before the number's type.
	if (!(digitsExpr instanceof UnitExpression))
	    throw new ArgumentException("Third argument to formatEng[num, divideBy, dec] should be an integer.",
		numberExpr);
	try {
	    decimals = UnitMath.getInt(((UnitExpression) digitsExpr).getUnit());
	} catch (NotIntegerException nie) {
	    throw new ArgumentException("Third argument to formatEng[num, divideBy, dec] should be an integer.",
		digitsExpr);
	}


	if (!(numberExpr instanceof UnitExpression))
	    throw new ArgumentException("First argument to formatEng[num, divideBy, dec]" +
		" should be a unit.", numberExpr);

	Unit divideUnit = null;
	boolean isString = false;
	String divideUnitString = null;

	// Get the divisor
	if (unitExpr instanceof StringValue) {
	    isString = true;
	    divideUnitString = ((StringValue) unitExpr).getString();

	    divideUnit = env.getUnitManager().getUnit(divideUnitString);
	    if (divideUnit == null) {
		// See if we can parse a unit expression out of this.
		SecurityHelper oldSecurity = env.getSecurityHelper();
		try {
		    // Restrictive security applies only while parsing, and the caller's helper is restored
		    // in finally.
		    env.setRestrictiveSecurity(true);
		    unitExpr = env.parse(divideUnitString).evaluate(env);
		} catch (Exception e) {
		    throw new ArgumentException("Second argument to " +
			"formatEng[num, divideBy, dec] should be a unit or a string " +
			"containing a unit expression:\n " + e, numberExpr);
		} finally {
		    env.setSecurityHelper(oldSecurity);
		}
	    }
	}

	if (divideUnit == null && unitExpr instanceof UnitExpression)
	    divideUnit = ((UnitExpression) unitExpr).getUnit();

	if (divideUnit == null)
	    throw new ArgumentException("Second argument to formatEng[num, divideBy, dec]" +
		" should be a unit or a string containing a unit expression.", numberExpr);

	Unit inputUnit = ((UnitExpression) numberExpr).getUnit();
	if (!UnitMath.isConformal(inputUnit, divideUnit))
	    throw new ExpressionConstructionException(
		"First two arguments to formatEng[x,y,digits] must be conformal.",
		new ConformanceException("Conformance Exception",
		    inputUnit.getDimensionList(), divideUnit.getDimensionList()),
		numberExpr, env);

	NumberValue numberScale = inputUnit.getScale();
	NumberValue divisorScale = divideUnit.getScale();
	String result;
	try {
	    result = NumericMath.formatPair(numberScale, divisorScale, decimals, 0,
		2, // ENGINEERING
		RoundingMode.HALF_UP,
		env.getExpressionFormatterManager().getDefaultFormatter().getDefaultOptions());
	} catch (NumericException ne) {
	    throw new NumericEvaluationException("NumericException in formatEng[" + env.format(numberExpr) + ", "
		+ env.format(unitExpr) + ", " + env.format(digitsExpr) + "]\n  " + ne,
		numberExpr);
	}

	if (isString)
	    return new BasicStringValue(result + " " + divideUnitString);
	else
	    return new BasicStringValue(result);
    }

}
