/*
 * Registers the calculator's built-in math functions in a FunctionTable, with each function
 * written as an anonymous subclass of a function shape such as RealFunction, MapFunction,
 * BinaryFunction or TernaryFunction. Each subclass overrides one apply method that checks the
 * argument kinds and unpacks Units, exact numbers or lists. It then hands the work to helpers such
 * as NumericMath, UnitMath, PrimeMath, BitwiseMath, Factorials or UnitValue, and wraps the answer
 * back into an Expression. Every registration happens once, in the constructor, through
 * registerFunctions. Several names often share one function object, and some names are registered
 * more than once with objects that take different numbers of arguments. Bad input usually becomes
 * an ArgumentException that names the function, though some predicates answer false and some
 * functions answer undef instead.
 */
package calrira.builtin;

import calrira.date.DateMath;
import calrira.date.DateTime;
import calrira.encoding.Base64Codec;
import calrira.errors.ConformanceException;
import calrira.errors.NotIntegerException;
import calrira.errors.ValueException;
import calrira.expr.ArgumentException;
import calrira.expr.ArrayUtils;
import calrira.expr.BasicListExpression;
import calrira.expr.BooleanCoercion;
import calrira.expr.BooleanExpression;
import calrira.expr.Environment;
import calrira.expr.BooleanObjects;
import calrira.expr.DateExpression;
import calrira.expr.DateValue;
import calrira.expr.EvaluationException;
import calrira.expr.ExpressionConstants;
import calrira.expr.Expression;
import calrira.expr.ExpressionConstructionException;
import calrira.expr.ExpressionNode;
import calrira.expr.FractionParts;
import calrira.expr.InvalidChildException;
import calrira.expr.FunctionException;
import calrira.expr.ListExpression;
import calrira.expr.NullExpression;
import calrira.expr.NumericEvaluationException;
import calrira.expr.StringValue;
import calrira.expr.StringValue2;
import calrira.expr.UnitExpression;
import calrira.expr.UnitExpression2;
import calrira.expr.ExpressionHelper;
import calrira.numbers.BitwiseMath;
import calrira.interval.Constants;
import calrira.interval.ExactNumber;
import calrira.interval.IntervalValue;
import calrira.interval.NumberFormatter;
import calrira.interval.NumberValue;
import calrira.interval.Numeric;
import calrira.interval.NumericException;
import calrira.interval.NumericMath;
import calrira.interval.OverlapException;
import calrira.interval.RealMath;
import calrira.text.UnicodeScripts;
import calrira.units.DimensionList;
import calrira.units.DimensionLists;
import calrira.units.Unit;
import calrira.units.UnitMath;

import java.math.BigInteger;

/**
 * This class is a source for the math built-in functions for Calrira.
 */

public class MathFunctionSource extends FunctionTable {

	/**
	 * A Unit specifying "radian", which is the abstract unit which is used
	 * as the domain of the trig functions.  This is loaded only as needed.
	 */
	private Unit radianUnit = null;
	/**
	 * Unit name shared by two groups of functions. The forward trig functions and sinc pass it as
	 * their first RealFunction argument, and the inverse trig functions pass it as their second.
	 * loadRadianUnit looks up the same name.
	 */
	private static final String radianName = "radian";
	
	
	/**
	 * All functions are created and added while the object is built, so each MathFunctionSource
	 * instance owns its own set of function objects.
	 */
	public MathFunctionSource() 
	{
		super("MathFunctionSource");
		registerFunctions();
	}

	/**
	 * Binds names to function objects with addFunction. When one object is passed under two names,
	 * such as "sin" and "sine", both names share that single instance and behave the same. Some
	 * names, such as "log", "floor", "ceil", "round", "gcd", "lcm", "sum", "product",
	 * "integerDigits" and "primes", are registered more than once with objects that take different
	 * numbers of arguments.
	 */
	private void registerFunctions()
	{
		// Trig functions
		
		// The trig functions take their argument in radians; the inverse
		// trig functions return their result in radians.
		
		RealFunction sinFunction = new RealFunction(radianName,null,true) {
			// Only the bare numeric value reaches computeReal; the radian handling chosen by the
			// constructor arguments is done by RealFunction around this call.
			@Override protected NumberValue computeReal(final Environment env, final NumberValue a) 
				throws NumericException
			{
				return NumericMath.sin(a);
			}
		};
		// The same object is stored under both names, so sin[x] and sine[x] cannot drift apart.
		addFunction("sin", sinFunction);
		addFunction("sine", sinFunction);

		// Uses the same unit settings as sin: a radian argument and nothing on the result side.
		// NumericMath.reciprocalSin is called directly instead of building 1/sin here.
		RealFunction cscFunction = new RealFunction(radianName,null,true) {
			@Override protected NumberValue computeReal(final Environment env, final NumberValue a) 
				throws NumericException
			{
				return NumericMath.reciprocalSin(a);
			};
		};
		addFunction("csc", cscFunction);
		addFunction("cosecant", cscFunction);

		// Cosine follows the sine pattern, with a radian argument and the object shared by "cos"
		// and "cosine".
		RealFunction cosFunction = new RealFunction(radianName,null,true) {
			@Override protected NumberValue computeReal(final Environment env, final NumberValue a) 
					throws NumericException
			{
				return NumericMath.cos(a);
			};
		};
		addFunction("cos", cosFunction);
		addFunction("cosine", cosFunction);

		// Secant, computed by NumericMath.reciprocalCos, with the same radian argument setting as
		// cos.
		RealFunction secFunction = new RealFunction(radianName,null,true) {
			@Override protected NumberValue computeReal(final Environment env, final NumberValue a) 
					throws NumericException
			{
				return NumericMath.reciprocalCos(a);
			};
		};
		addFunction("sec", secFunction);
		addFunction("secant", secFunction);

		// Tangent, again a radian argument; any NumericException from NumericMath.tan passes out
		// through computeReal's throws clause.
		RealFunction tanFunction = new RealFunction(radianName,null,true) {
			@Override protected NumberValue computeReal(final Environment env, final NumberValue a) 
					throws NumericException
			{
				return NumericMath.tan(a);
			};
		};
		addFunction("tan", tanFunction);
		addFunction("tangent", tanFunction);

		// Cotangent through NumericMath.reciprocalTan, registered under both "cot" and
		// "cotangent".
		RealFunction cotFunction = new RealFunction(radianName,null,true) {
			@Override protected NumberValue computeReal(final Environment env, final NumberValue a) 
					throws NumericException
			{
				return NumericMath.reciprocalTan(a);
			};
		};
		addFunction("cot", cotFunction);
		addFunction("cotangent", cotFunction);


		// The two unit slots are swapped compared with the forward functions: the argument has no
		// radian setting and the result carries the radian name.
		RealFunction asinFunction = new RealFunction(null,radianName,true) {
			@Override protected NumberValue computeReal(final Environment env, final NumberValue a) 
					throws NumericException
			{
				return NumericMath.arcsin(a);
			};
		};
		addFunction("asin", asinFunction);
		addFunction("arcsin", asinFunction);
		
		// arccsc, and below arcsec and arccot, are each registered under a single name, unlike
		// asin, acos and atan, which also have short names.
		addFunction("arccsc", new RealFunction(null,radianName,true) {
			@Override protected NumberValue computeReal(final Environment env, final NumberValue a) 
					throws NumericException
			{
				return NumericMath.arccsc(a);
			};
		});
		
		// Arccosine, with the same swapped unit slots as asin, shared by "acos" and "arccos".
		RealFunction acosFunction = new RealFunction(null,radianName,true) {
			@Override protected NumberValue computeReal(final Environment env, final NumberValue a) 
					throws NumericException
			{
				return NumericMath.arccos(a);
			};
		};
		addFunction("acos", acosFunction);
		addFunction("arccos", acosFunction);
		
		// Inverse secant through NumericMath.arcsec, with the result in radians.
		addFunction("arcsec", new RealFunction(null,radianName,true) {
			@Override protected NumberValue computeReal(final Environment env, final NumberValue a) 
					throws NumericException
			{
				return NumericMath.arcsec(a);
			};
		});
		
		// One-argument arctangent. A second object for the same names is added after log.
		RealFunction atanFunction = new RealFunction(null,radianName,true) {
			@Override protected NumberValue computeReal(final Environment env, final NumberValue a) 
					throws NumericException
			{
				return NumericMath.arctan(a);
			};
		};
		addFunction("atan", atanFunction);
		addFunction("arctan", atanFunction);
		
		// Inverse cotangent, with the result in radians like the other inverse trig functions.
		addFunction("arccot", new RealFunction(null,radianName,true) {
			@Override protected NumberValue computeReal(final Environment env, final NumberValue a) 
					throws NumericException
			{
				return NumericMath.arccot(a);
			};
		});
		
		// Null in both unit slots: ln and exp neither expect nor produce radians.
		addFunction("ln", new RealFunction(null,null,true) {
			@Override protected NumberValue computeReal(final Environment env, final NumberValue a) 
					throws NumericException
			{
				return NumericMath.ln(a);
			};
		});

		// Natural exponential through NumericMath.exp, with no unit handling.
		addFunction("exp", new RealFunction(null,null,true) {
			@Override protected NumberValue computeReal(final Environment env, final NumberValue a) 
					throws NumericException
			{
				return NumericMath.exp(a);
			};
		});
		
		// With one argument, log calls logBase with Constants.e as the base. So log[x] and ln[x]
		// aim at the same value through different NumericMath calls.
		addFunction("log", new RealFunction(null,null,true) {
			@Override protected NumberValue computeReal(final Environment env, final NumberValue a) 
					throws NumericException
			{
				return NumericMath.logBase(a, Constants.e);
			};
			@Override public boolean hasSpecialHandling() {
				return true;
			}
		});
		
		// Registers "log" again, this time as log[x, base] with two arguments. A NumericException
		// from logBase is turned into a NumericEvaluationException whose message prints both
		// arguments.
		addFunction("log", new TwoArgumentFunction(true) {
			@Override protected Expression 
				applyNumbers(final Environment env, final NumberValue x, 
				  final NumberValue base) throws EvaluationException
			{
				try {
					return ExpressionConstants.construct(NumericMath.logBase(x, base));
				} catch (NumericException e) {
					throw new NumericEvaluationException("Error in log["+x+","+base+"]:\n  " + e, this);
				}
			};
		});
		
		// This object is registered as a second entry for "atan" and "arctan", next to the
		// one-argument objects added above.
		ScaledUnitExpression atan2Function = new ScaledUnitExpression();
		addFunction("atan", atan2Function);
		addFunction("arctan", atan2Function);


		// The argument is raised to the power -1 with ExpressionHelper.power and evaluated at
		// once. The returned value is whatever that power gives, dimensions included. Anything
		// that is not a UnitExpression is rejected.
		MapFunction reciprocalFunction = new MapFunction(true) {

			@Override
			protected Expression applyUnary(Environment environment, Expression a)
					throws EvaluationException, NumericException {

				if (a instanceof UnitExpression) {
					
					return ExpressionHelper.power(a, ExpressionConstants.NEGATIVE_ONE, environment).evaluate(environment);
				}
				else
					throw new ArgumentException("Argument to reciprocal should be Unit.", a);
			}
		};
		// One object is shared by three names: inv, recip and reciprocal.
		addFunction("inv", reciprocalFunction);
		addFunction("recip", reciprocalFunction);
		addFunction("reciprocal", reciprocalFunction);
		
		// One-argument floor. A ConformanceException from UnitMath.floor is reported as an
		// ArgumentException that reuses the exception's own message.
		addFunction("floor", new MapFunction(true) {
			@Override
			protected Expression applyUnary(Environment env, Expression a)
					throws EvaluationException, NumericException {

				if (a instanceof UnitExpression) {
					final Unit unit = ((UnitExpression)a).getUnit();

					try {
						return UnitExpression2.fromUnit(UnitMath.floor(unit));
					} catch (ConformanceException e) {
						throw new ArgumentException(e.getMessage(), a);
					}
				}
				else
					throw new ArgumentException("Argument to floor should be a Unit.", a);
			}
		});
		
		
		// Two-argument floor. The ConformanceException is swallowed on purpose, so non-unit
		// arguments and non-conformal units both reach the same message. That message prints both
		// formatted arguments.
		addFunction("floor", new BinaryFunction(true) {
			@Override
			protected Expression applyBinary(Environment env, Expression a, Expression b) 
					throws EvaluationException, NumericException {

				if (a instanceof UnitExpression && b instanceof UnitExpression) {
					final Unit unit = ((UnitExpression)a).getUnit();
					final Unit modulus = ((UnitExpression)b).getUnit();

					try {
						return UnitExpression2.fromUnit(UnitMath.floorTo(unit, modulus));
					} catch (ConformanceException e) {
					}
				}

				throw new ArgumentException("Arguments to floor[x,y] should be conformal units.  Arguments were floor[" +
						env.format(a) + "," +  env.format(b) + "]", a);
			}
		});
		
		// One-argument ceiling via UnitMath.ceil, shared by "ceil" and "ceiling". Only "ceil" gets
		// the two-argument form below.
		MapFunction ceilFunction = new MapFunction(true) {
			@Override
			protected Expression applyUnary(Environment env, Expression a)
					throws EvaluationException, NumericException {

				if (a instanceof UnitExpression) {
					final Unit unit = ((UnitExpression)a).getUnit();

					try {
						return UnitExpression2.fromUnit(UnitMath.ceil(unit));
					} catch (ConformanceException e) {
						throw new ArgumentException(e.getMessage(), a);
					}
				}
				else
					throw new ArgumentException("Argument to ceil should be Unit.", a);
			}
		};
		addFunction("ceil", ceilFunction);
		addFunction("ceiling", ceilFunction);
		
		// Two-argument ceil. It falls through to the shared message exactly like floor[x,y] when
		// the units do not conform.
		addFunction("ceil", new BinaryFunction(true) {
			@Override
			protected Expression applyBinary(Environment env, Expression a, Expression b) 
					throws EvaluationException, NumericException {

				if (a instanceof UnitExpression && b instanceof UnitExpression) {
					final Unit unit = ((UnitExpression)a).getUnit();
					final Unit modulus = ((UnitExpression)b).getUnit();

					try {
						return UnitExpression2.fromUnit(UnitMath.ceilTo(unit, modulus));
					} catch (ConformanceException e) {
					}
				}

				throw new ArgumentException("Arguments to ceil[x,y] should be conformal units.  Arguments were ceil[" +
						env.format(a) + "," +  env.format(b) + "]", a);
			}
		});

		// One-argument round, with the same pattern as floor and ceil: the ConformanceException
		// message becomes the ArgumentException message.
		addFunction("round", new MapFunction(true) {
			@Override
			protected Expression applyUnary(Environment env, Expression a)
					throws EvaluationException, NumericException {

				if (a instanceof UnitExpression) {
					final Unit unit = ((UnitExpression)a).getUnit();

					try {
						return UnitExpression2.fromUnit(UnitMath.round(unit));
					} catch (ConformanceException e) {
						throw new ArgumentException(e.getMessage(), a);
					}
				}
				else
					throw new ArgumentException("Argument to round should be Unit.", a);
			}
		});
		
		// Two-argument round handles non-conformal units differently from floor and ceil. It
		// throws an ExpressionConstructionException that keeps the cause and the environment,
		// instead of the generic message.
		addFunction("round", new BinaryFunction(true) {
			@Override
			protected Expression applyBinary(Environment env, Expression a, Expression b) 
					throws NumericException, EvaluationException {
				
				if (a instanceof UnitExpression && b instanceof UnitExpression) {
					final Unit unit = ((UnitExpression)a).getUnit();
					final Unit modulus = ((UnitExpression)b).getUnit();

					try {
						return UnitExpression2.fromUnit(UnitMath.roundTo(unit, modulus));
					} catch (ConformanceException e) {
						throw new ExpressionConstructionException("Arguments to round[x,y] must be conformal.", e, a, env);
					}
				}
				else
					throw new ArgumentException("Arguments to round[x,y] should be Unit.", a);
			}
		});

		// NumericMath.gcd signals non-integer input with NotIntegerException, which is mapped to a
		// single message about dimensionless integers.
		addFunction("gcd", new TwoArgumentFunction(true) {
			@Override
			protected Expression applyNumbers(final Environment env, final NumberValue a, 
				final NumberValue b) throws EvaluationException
			{
				try {
					return ExpressionConstants.construct(NumericMath.gcd(a, b));
				} catch (NotIntegerException e) {
					throw new ArgumentException(
						"Arguments to gcd must all be dimensionless integers.", this);
				}
			}
		});

		// gcd of a list. The argument is flattened by ArrayUtils.toList and then converted to
		// integers. Any EvaluationException during conversion becomes one fixed message, and the
		// original cause is not kept.
		addFunction("gcd", new MapFunction(true) {
			@Override
			protected Expression applyUnary(final Environment env, final Expression a)
					throws EvaluationException
			{
				try {
					return ExpressionConstants.construct(ExactNumber.gcdOf(
						ArrayUtils.toCalriraIntegerArray(ArrayUtils.toList(a, env), env)));
				} catch (EvaluationException e) {
					throw new ArgumentException(
						"Arguments to gcd[array] must be integers.", this);
				}
			}
		});

		addFunction("lcm", new TwoArgumentFunction(true) {
			@Override
			protected Expression applyNumbers(final Environment env, final NumberValue a, 
				final NumberValue b) throws EvaluationException
			{
				// Both values are tested with isInteger before the casts to ExactNumber, so an
				// inexact value gets the argument error instead of a cast failure.
				if (a.isInteger() && b.isInteger()) {					
					return ExpressionConstants.construct(
						ExactNumber.lcm((ExactNumber) a, (ExactNumber) b));
				} else {
					throw new ArgumentException(
						"Arguments to lcm[x,y] must both be integers.", this);
				}
			}
		});

		// lcm of a list, converted the same way as gcd[array] and reported with the same kind of
		// message.
		addFunction("lcm", new MapFunction(true) {
			@Override
			protected Expression applyUnary(final Environment env, final Expression a)
					throws EvaluationException
			{
				try {
					return ExpressionConstants.construct(ExactNumber.lcmOf(
						ArrayUtils.toCalriraIntegerArray(ArrayUtils.toList(a, env), env)));
				} catch (EvaluationException e) {
					throw new ArgumentException(
						"Arguments to lcm[array] must be integers.", this);
				}
			}
		});

		// Truncation through UnitMath.truncate. ConformanceException messages are passed on as
		// argument errors.
		MapFunction intFunction = new MapFunction(true) 
		{
			@Override protected Expression applyUnary(final Environment env, final Expression a)
					throws EvaluationException, NumericException 
			{
				if (a instanceof UnitExpression) {
					final Unit unit = ((UnitExpression)a).getUnit();

					try {
						return UnitExpression2.fromUnit(UnitMath.truncate(unit));
					} catch (ConformanceException e) {
						throw new ArgumentException(e.getMessage(), a);
					}
				}
				else
					throw new ArgumentException("Argument to int should be Unit.", a);
			}
		};
		
		// The truncating object is shared by three names: int, truncate and trunc.
		addFunction("int", intFunction);
		addFunction("truncate", intFunction);
		addFunction("trunc", intFunction);
		// Square root is built as a power with exponent ONE_HALF and evaluated immediately, so it
		// follows the general power rules for units.
		addFunction("sqrt", new MapFunction(true) {
			@Override
			protected Expression applyUnary(final Environment env, final Expression a) 
				throws EvaluationException, NumericException 
			{
				if (a instanceof UnitExpression) {
					return ExpressionHelper.power(a, ExpressionConstants.ONE_HALF, env).evaluate(env);
				}
				else
					throw new ArgumentException("Argument to sqrt should be Unit.", a);
			}
		});

		addFunction("base", new BinaryFunction(true) {
			@Override
			protected Expression applyBinary(Environment env, Expression a, Expression b) 
					throws ArgumentException 
			{
				// The try covers only the numeric-base branch. A NotIntegerException thrown there
				// skips to the alphabet form below instead of failing the call.
				try {
					if (a instanceof UnitExpression && b instanceof UnitExpression) {
						final Unit unit = ((UnitExpression)a).getUnit();
						final Unit baseUnit = ((UnitExpression)b).getUnit();

						// All four conditions must hold: both values dimensionless, the number an
						// integer, and the base a small integer. Otherwise this whole block is
						// skipped and the alphabet check is tried next.
						if (UnitMath.isDimensionless(unit) && UnitMath.isDimensionless(baseUnit) &&
							unit.getScale().isInteger() && baseUnit.getScale().isSmallInteger())
						{
							final int base = ((Constants) baseUnit.getScale()).intValue();
							// Base 64 is tested before the 2 to 36 range check, so base[n, 64]
							// reaches Base64Codec instead of the range error.
							if (base == 64) {
								return new StringValue2(Base64Codec.encode(
									NumericMath.toBigInteger(unit.getScale())));
							}
							
							final ExactNumber n = (ExactNumber) unit.getScale();
							// A base outside 2 to 36 throws here. The surrounding catch only
							// handles NotIntegerException, so this ArgumentException leaves the
							// method directly. For example, base[10, 2] gives "1010".
							if (base >= 2 && base <= 36) {
								return new StringValue2(n.toString(base));
							} else {
								throw new ArgumentException(
									"Arguments for base base[num,base] must be 2 <= base <= 36", a);
							}
						}
					}
				} catch (NotIntegerException e) {
					// Ah, exception based control flow.
				}

				// Alphabet form: the second argument is a string used as the digit alphabet. The
				// number still has to be a dimensionless integer; otherwise control reaches the
				// combined error at the end.
				if (a instanceof UnitExpression && b instanceof StringValue) {
					final Unit unit = ((UnitExpression)a).getUnit();
					String alphabet = ((StringValue)b).getString();

					if (UnitMath.isDimensionless(unit)) {

						final NumberValue val = unit.getScale();

						if (val.isInteger()) {
							return new StringValue2(NumberFormatter.formatWithAlphabet(
									(ExactNumber)val, alphabet, "-"));
						}
					}
				}

				throw new ArgumentException("Arguments to base[num,base] must be dimensionless" +
				                            " integers, or the second argument must be a string" +
				                            " containing an alphabet.", a);
			}
		});

		// Two separate errors: one when either argument is not a unit at all, another when a unit
		// is dimensioned or not an integer. The integer result comes back through fromInt.
		addFunction("JacobiSymbol", new BinaryFunction(true) {

			@Override
			protected Expression applyBinary(Environment environment, Expression a, Expression b) 
					throws EvaluationException
			{
				if (a instanceof UnitExpression && b instanceof UnitExpression) {
					final Unit u1 = ((UnitExpression)a).getUnit();
					final Unit u2 = ((UnitExpression)b).getUnit();
					
					if (UnitMath.isDimensionless(u1) && UnitMath.isDimensionless(u2) &&
						u1.getScale().isInteger() && u2.getScale().isInteger())
					{
						return ExpressionConstants.fromInt(JacobiSymbols.jacobiSymbol(
							(ExactNumber) u1.getScale(),
							(ExactNumber) u2.getScale()));
					} else {
						throw new ArgumentException("Arguments to JacobiSymbol[a,n] must " +
						                            "be dimensionless integers.", a);
					}					
				} else {
					throw new ArgumentException("Arguments to JacobiSymbol[a, n] " + 
					                            "should be integers.", a);
				}
			}
		});

		addFunction("abs", new MapFunction(true) {
			@Override
			public boolean isElementwise() {
				return true;
			}
			@Override protected Expression applyUnary(final Environment env, final Expression a)
					throws EvaluationException, NumericException 
			{
				if (a instanceof UnitExpression) {
					final Unit unit = ((UnitExpression)a).getUnit();
					// The == test checks identity, not equality. When UnitMath.abs hands back its
					// own argument, the caller's expression object is reused; a new but equal Unit
					// still gets wrapped in a new expression.
					final Unit returnValue = UnitMath.abs(unit);
					
					// If the value is the same unit as passed in, return the original expression
					if (returnValue == unit)
						return a;
					else
						return UnitExpression2.fromUnit(returnValue);
				}
				else
					throw new ArgumentException("Argument to abs should be Unit.", a);
			}
		});

		// Same identity shortcut as abs, using UnitMath.magnitude.
		addFunction("magnitude", new MapFunction(true) {
			@Override
			public boolean isElementwise() {
				return true;
			}
			@Override protected Expression applyUnary(final Environment env, final Expression a)
					throws EvaluationException, NumericException
			{
				if (a instanceof UnitExpression) {
					final Unit unit = ((UnitExpression)a).getUnit();
					final Unit returnValue = UnitMath.magnitude(unit);
					
					// If the value is the same unit as passed in, return the original expression
					if (returnValue == unit)
						return a;
					else
						return UnitExpression2.fromUnit(returnValue);
				}
				else
					throw new ArgumentException("Argument to magnitude should be Unit.", a);
			}
		});

		// Unlike abs and magnitude there is no identity check here: the result of UnitMath.arg is
		// always wrapped in a new expression.
		addFunction("arg", new MapFunction(true) {
			@Override
			public boolean isElementwise() {
				return true;
			}

			@Override protected Expression applyUnary(final Environment env, final Expression a)
					throws EvaluationException, NumericException
			{
				if (a instanceof UnitExpression) {
					// Convert to Unit
					final Unit unit = ((UnitExpression)a).getUnit();
					return UnitExpression2.fromUnit(UnitMath.arg(unit));
				}
				else
					throw new ArgumentException("Argument to arg[x] should be Unit.", a);
			}
		});
		
		// Same flow as magnitude, with UnitMath.mignitude supplying the value.
		addFunction("mignitude", new MapFunction(true) {
			@Override
			public boolean isElementwise() {
				return true;
			}

			@Override protected Expression applyUnary(final Environment env, final Expression a)
					throws EvaluationException, NumericException
			{
				if (a instanceof UnitExpression) {
					// Convert to Unit
					final Unit unit = ((UnitExpression)a).getUnit();
					final Unit returnValue = UnitMath.mignitude(unit);
					
					// If the value is the same unit as passed in, return the original expression
					if (returnValue == unit)
						return a;
					else
						return UnitExpression2.fromUnit(returnValue);
				}
				else
					throw new ArgumentException("Argument to mignitude should be Unit.", a);
			}
		});
		
		// Accepts dates as well as units. A DateValue goes through DateMath.infimum with the same
		// identity shortcut, and any other kind is an argument error.
		addFunction("infimum", new MapFunction(true) {
			@Override
			public boolean isElementwise() {
				return true;
			}

			@Override protected Expression applyUnary(final Environment env, final Expression a)
					throws EvaluationException, NumericException
			{
				if (a instanceof UnitExpression) {
					// Convert to Unit
					final Unit unit = ((UnitExpression)a).getUnit();
					final Unit returnValue = UnitMath.infimum(unit);

					// If the value is the same unit as passed in, return the original expression
					if (returnValue == unit)
						return a;
					else
						return UnitExpression2.fromUnit(returnValue);

				} else if (a instanceof DateValue) {
					final DateTime date = ((DateValue)a).getDate();

					final DateTime returnValue = DateMath.infimum(date);

					if (returnValue == date)
						return a;
					else
						return new DateExpression(returnValue);
				} else
					throw new ArgumentException("Argument to infimum should be Unit or Date.", a);
			}
		});

		// Mirror of infimum, using UnitMath.supremum and DateMath.supremum.
		addFunction("supremum", new MapFunction(true) {
			@Override
			public boolean isElementwise() {
				return true;
			}

			@Override protected Expression applyUnary(final Environment env, final Expression a)
					throws EvaluationException, NumericException
			{
				if (a instanceof UnitExpression) {
					// Convert to Unit
					final Unit unit = ((UnitExpression)a).getUnit();
					final Unit returnValue = UnitMath.supremum(unit);

					// If the value is the same unit as passed in, return the original expression
					if (returnValue == unit)
						return a;
					else
						return UnitExpression2.fromUnit(returnValue);

				} else if (a instanceof DateValue) {
					final DateTime date = ((DateValue)a).getDate();

					final DateTime returnValue = DateMath.supremum(date);

					if (returnValue == date)
						return a;
					else
						return new DateExpression(returnValue);
				} else
					throw new ArgumentException("Argument to supremum should be Unit or Date.", a);
			}
		});

		// Like infimum, but a null from UnitMath.mainValue becomes NullExpression.UNDEF. The null
		// test comes first, so a null result is never compared with the input or wrapped. The date
		// branch has no null test.
		addFunction("mainValue", new MapFunction(true) {
			@Override
			public boolean isElementwise() {
				return true;
			}

			@Override protected Expression applyUnary(final Environment env, final Expression a)
					throws EvaluationException, NumericException
			{
				if (a instanceof UnitExpression) {
					// Convert to Unit
					final Unit unit = ((UnitExpression)a).getUnit();
					final Unit returnValue = UnitMath.mainValue(unit);

					// If the return value is the same unit as passed in, return the original expression
					if (returnValue == null)
						return NullExpression.UNDEF;
					else if (returnValue == unit)
						return a;
					else
						return UnitExpression2.fromUnit(returnValue);

				} else if (a instanceof DateValue) {
					final DateTime date = ((DateValue)a).getDate();

					final DateTime returnValue = DateMath.mainValue(date);

					if (returnValue == date)
						return a;
					else
						return new DateExpression(returnValue);
				} else
					throw new ArgumentException("Argument to main should be Unit or Date.", a);
			}
		});

		// Tri-function for extracting numerator or denominator
		TernaryFunction numFunction = new TernaryFunction(true)
		{
			// Both flags must already be boolean expressions. FractionParts.split returns a node,
			// and child 0 of that node is taken as the numerator.
			@Override protected Expression applyTernary(final Environment env, final Expression a, 
				final Expression b, final Expression c) throws ArgumentException
			{
				try {
					if (!(b instanceof BooleanExpression) ||
					    !(c instanceof BooleanExpression))
					{
						throw new ArgumentException(
							"numerator[expr, splitRationals=false, splitDimensions=false] " +
								"passed non-boolean arguments.", this);
					}
					
					return FractionParts.split(a, ((BooleanExpression) b).getBoolean(), ((BooleanExpression) c).getBoolean(), env).getChild(0);
				} catch (InvalidChildException e) {
					// On InvalidChildException a note is written to the environment's output, and
					// the method returns null instead of throwing.
					env.outputln("numerator[" + env.format(a) + "] got invalid child");
				}
				
				return null;
			}
		};
		
		// Argument positions 1 and 2 default to false, so numerator[x] behaves as numerator[x,
		// false, false].
		numFunction.setDefault(1, BooleanObjects.FALSE_DEFAULT);
		numFunction.setDefault(2, BooleanObjects.FALSE_DEFAULT);
		addFunction("numerator", numFunction);

		
		TernaryFunction denFunction = new TernaryFunction(true)
		{
			@Override protected Expression applyTernary(final Environment env, final Expression a, 
				final Expression b, final Expression c) throws ArgumentException
			{
				try {
					if (!(b instanceof BooleanExpression) ||
					    !(c instanceof BooleanExpression))
					{
						throw new ArgumentException(
							"denominator[expr, splitRationals=false, splitDimensions=false] " +
								"passed non-boolean arguments.", this);
					}
					
					// Same flow as numerator, except that child 1 of the split node is returned.
					return FractionParts.split(a, ((BooleanExpression) b).getBoolean(), ((BooleanExpression) c).getBoolean(), env).getChild(1);
				} catch (InvalidChildException e) {
					env.outputln("denominator[" + env.format(a) + "] got invalid child");
				}
				
				return null;
			}
		};
		
		// Same defaults as numerator, so denominator[x] means denominator[x, false, false].
		denFunction.setDefault(1, BooleanObjects.FALSE_DEFAULT);
		denFunction.setDefault(2, BooleanObjects.FALSE_DEFAULT);
		addFunction("denominator", denFunction);
		

		// Utility function for splitting both numerator and denominator

		TernaryFunction numDenFunction = new TernaryFunction(true) {
			@Override protected Expression applyTernary(final Environment env, final Expression a, 
				final Expression b, final Expression c) throws ArgumentException
			{
				if (!(b instanceof BooleanExpression) ||
				    !(c instanceof BooleanExpression))
				{
					throw new ArgumentException(
						"numeratorDenominator[expr, splitRationals=false, splitDimensions=false] " +
							"passed non-boolean arguments.", this);
				}
				
				// Returns the whole split node instead of one child. No getChild call is made, so
				// there is no InvalidChildException handling here.
				return FractionParts.split(a, ((BooleanExpression) b).getBoolean(), ((BooleanExpression) c).getBoolean(), env);
			}
		};
		
		// Defaults match numerator and denominator, which keeps the three functions consistent
		// when flags are left out.
		numDenFunction.setDefault(1, BooleanObjects.FALSE_DEFAULT);
		numDenFunction.setDefault(2, BooleanObjects.FALSE_DEFAULT);
		addFunction("numeratorDenominator", numDenFunction);


		addFunction("toUnicodeSuperscript", new MapFunction(true) {
			@Override protected Expression applyUnary(final Environment env,
					final Expression a) throws ArgumentException {
				try {
					// BuiltinFunctions.toRational throws NotIntegerException for values it cannot
					// take, and that becomes the error with the formatted argument.
					ExactNumber result = BuiltinFunctions.toRational(a);
					
					return new StringValue2(UnicodeScripts.toUnicodeSuperscript(result));
				} catch (NotIntegerException e) {
					throw new ArgumentException(
							"toUnicodeSuperscript[num] requires an integer argument." +
							"  Argument was " + env.format(a),
							this);
				}
			}
		});

		addFunction("toUnicodeSubscript", new MapFunction(true) {
			@Override protected Expression applyUnary(final Environment env,
					final Expression a) throws ArgumentException {
				try {
					ExactNumber result = BuiltinFunctions.toRational(a);
					
					// Same conversion and error handling as toUnicodeSuperscript, with the digits
					// rendered as subscripts instead.
					return new StringValue2(UnicodeScripts.toUnicodeSubscript(result));
				} catch (NotIntegerException e) {
					throw new ArgumentException(
							"toUnicodeSubscript[num] requires an integer argument." +
							"  Argument was " + env.format(a),
							this);
				}
			}
		});

		// Base conversion functions registration

		for (char c=2; c<=36; c++)
			new BaseFunction(c);

		// And ones for special names.
		new BaseFunction(2, "binary");
		// Each BaseFunction constructor calls addFunction on this table itself, so the new
		// expressions here need no further call. The loop above registers base2 to base36, and
		// these lines add word names; both "ternary" and "trinary" map to radix 3, for example.
		new BaseFunction(3, "ternary");
		new BaseFunction(3, "trinary");
		new BaseFunction(4, "quaternary");
		new BaseFunction(5, "quinary");
		new BaseFunction(6, "senary");
		new BaseFunction(6, "sexenary");
		new BaseFunction(7, "septenary");
		new BaseFunction(8, "octal");
		new BaseFunction(8, "oct");
		new BaseFunction(8, "octonary");
		new BaseFunction(9, "nonary");
		new BaseFunction(10, "decimal");
		new BaseFunction(10, "denary");
		new BaseFunction(11, "undenary");
		new BaseFunction(12, "duodecimal");
		new BaseFunction(12, "duodenary");
		new BaseFunction(13, "tridecimal");
		new BaseFunction(14, "quattuordecimal");
		new BaseFunction(15, "quindecimal");
		new BaseFunction(16, "hexadecimal");
		new BaseFunction(16, "sexadecimal");
		new BaseFunction(16, "hex");
		new BaseFunction(17, "septendecimal");
		new BaseFunction(18, "octodecimal");
		new BaseFunction(19, "nonadecimal");
		new BaseFunction(20, "vigesimal");
		
		
		addFunction("base64", new MapFunction(true) {
			@Override protected Expression applyUnary(final Environment env,
					final Expression a) throws EvaluationException, ArgumentException {
				
				try {
					// The integer form is tried first. On NotIntegerException the catch does
					// nothing and control moves on to the string check.
					final BigInteger val = BuiltinFunctions.toBigInteger(a);
					
					return new StringValue2(Base64Codec.encode(val));
				} catch (NotIntegerException e) {
				}
				
				// A string argument is decoded by Base64Codec back into a number. Any other kind
				// of value is an argument error.
				if (a instanceof StringValue) {
					return ExpressionConstants.construct(Base64Codec.decode(((StringValue)a).getString()));
				} else {
					throw new ArgumentException("Argument to base64[x] must be a " + 
					                            "dimensionless integer or a string.", a);
				}
			}
		});

		// Factorial function
		addFunction("factorial", new MapFunction(true) {
			@Override protected Expression applyUnary(final Environment env,
					final Expression a) throws EvaluationException {
				try {
					// The argument is narrowed to an int before Factorials.get is called. A
					// NotIntegerException is caught, and control continues to the argument error
					// below.
					final int args0 = BuiltinFunctions.toInt(a);

					return ExpressionConstants.construct(Factorials.get(args0));
				} catch (NotIntegerException e) {
				}
				
				throw new ArgumentException("Argument to factorial[x] must be a " + 
					"dimensionless integer", a);
			}
		});
		
		addFunction("factorialRatio", new BinaryFunction(true) {
			@Override protected Expression applyBinary(final Environment env, 
				final Expression a, final Expression b) throws EvaluationException
			{
				try {
					final int arg1 = BuiltinFunctions.toInt(a);
					final int divisor = BuiltinFunctions.toInt(b);

					// m!/n! as computed by Factorials.getRange; both arguments are narrowed
					// to int first.
					return ExpressionConstants.construct(Factorials.getRange(arg1, divisor));
				} catch (NotIntegerException e) {
				}
				
				// Reached only after NotIntegerException from either conversion; the message
				// prints both formatted arguments.
				throw new ArgumentException("Arguments to factorialRatio[m, n] must " +
					"be dimensionless integers.  Arguments were [" + env.format(a) + ", " +
					env.format(b) + "]", this);
			}
		});
			
		// Factor function
		addFunction("factor", new MapFunction(true) {
			// The checks run in order: unit, dimensionless, integer, positive. Each failure has
			// its own message before PrimeMath.factor is called.
			@Override protected Expression applyUnary(final Environment env, final Expression a)
					throws EvaluationException {

				final Unit unit;

				if (a instanceof UnitExpression)
					unit = ((UnitExpression)a).getUnit();
				else
					throw new ArgumentException("Argument to factor[num] should be a positive integer.", a);

				if (!UnitMath.isDimensionless(unit))
					throw new ArgumentException("Argument to factor[num] must be a positive, dimensionless integer.", a);

				NumberValue nval = unit.getScale();

				// isInteger is tested before the cast to ExactNumber, and signum <= 0 rejects zero
				// and negatives, so both factor[0] and factor[-6] are argument errors.
				if (!nval.isInteger() || ((ExactNumber)nval).signum() <= 0)
					throw new ArgumentException("Argument to factor[num] must be a positive, dimensionless integer.", a);

				return PrimeMath.factor((ExactNumber)nval);
			}
		});

		// factorFlat function
		addFunction("factorFlat", new MapFunction(true) {
			// Uses the same argument checks as factor; only the final call differs, going to
			// PrimeMath.factorFlat.
			@Override protected Expression applyUnary(final Environment env, final Expression a)
					throws EvaluationException {

				final Unit unit;

				if (a instanceof UnitExpression)
					unit = ((UnitExpression)a).getUnit();
				else
					throw new ArgumentException("Argument to factorFlat[num] should be a positive integer.", a);

				if (!UnitMath.isDimensionless(unit))
					throw new ArgumentException("Argument to factorFlat[num] must be a positive, dimensionless integer.", a);

				NumberValue nval = unit.getScale();

				if (!nval.isInteger() || ((ExactNumber)nval).signum() <= 0)
					throw new ArgumentException("Argument to factorFlat[num] must be a positive, dimensionless integer.", a);

				return PrimeMath.factorFlat((ExactNumber)nval);
			}
		});

		addFunction("modPow", new TernaryFunction(true) {
			@Override protected Expression 
				applyTernary(final Environment env, final Expression a, 
				  final Expression b, final Expression c) throws EvaluationException
			{
				try {
					// All three values are converted to BigInteger, and BigInteger.modPow does the
					// work. Example: modPow[2, 10, 1000] gives 1024 mod 1000 = 24.
					return ExpressionConstants.construct(
						BuiltinFunctions.toBigInteger(a).modPow(
							BuiltinFunctions.toBigInteger(b), 
							BuiltinFunctions.toBigInteger(c)));
				} catch (NotIntegerException e) {
					throw new ArgumentException(
						"Arguments to modPow must all be dimensionless integers.", 
						this);
				}
			}
		});

		addFunction("modDiv", new TernaryFunction(true) {
			@Override protected Expression 
				applyTernary(final Environment env, final Expression a, 
				  final Expression b, final Expression c) throws EvaluationException
			{
				try {
					final BigInteger aInt =
						BuiltinFunctions.toBigInteger(a);
					final BigInteger bInt =
						BuiltinFunctions.toBigInteger(b);
					final BigInteger cInt =
						BuiltinFunctions.toBigInteger(c);
					// Division modulo c multiplies a by the inverse of b. Example: modDiv[3, 2, 7]
					// finds 4 as the inverse of 2, and 3*4 = 12 mod 7 = 5; check: 5*2 = 10 ≡ 3.
					final BigInteger inverse =
						bInt.modInverse(cInt);
					return ExpressionConstants.construct(
						aInt.multiply(inverse).mod(cInt));
				} catch (NotIntegerException e) {
					throw new ArgumentException(
						"Arguments to modDiv must all be dimensionless integers.", 
						this);
				} catch (ArithmeticException e) {
					// BigInteger.modInverse throws ArithmeticException when b has no inverse or
					// the modulus is not positive. Both cases give undef instead of an error.
					return NullExpression.UNDEF;
				}
			}
		});

		addFunction("modInverse", new BinaryFunction(true) {
			@Override protected Expression 
				applyBinary(final Environment env, final Expression a, 
				  final Expression b) throws EvaluationException
			{
				try {
					// Example: modInverse[3, 7] = 5, since 15 mod 7 = 1. modInverse[2, 4] has no
					// inverse because gcd is 2, and the ArithmeticException below turns it into
					// undef.
					return ExpressionConstants.construct(
						BuiltinFunctions.toBigInteger(a).modInverse(
							BuiltinFunctions.toBigInteger(b)));
				} catch (NotIntegerException e) {
					throw new ArgumentException(
						"Arguments to modInverse must be dimensionless integers.", 
						this);
				} catch (ArithmeticException e) {
					return NullExpression.UNDEF;
				}
			}
		});

		// Rejects non-units and dimensioned units with the same message. The result is built from
		// a double, so it is approximate by construction.
		addFunction("approxLog2", new MapFunction(true) {
			@Override protected Expression applyUnary(final Environment env, final Expression a)
					throws EvaluationException, NumericException {

				final Unit unit;

				if (a instanceof UnitExpression)
					unit = ((UnitExpression)a).getUnit();
				else
					throw new ArgumentException("Argument to approxLog2 should be a dimensionless number.", a);

				if (!UnitMath.isDimensionless(unit))
					throw new ArgumentException("Argument to approxLog2 should be a dimensionless number.", a);

				return ExpressionConstants.fromDouble(
					NumericMath.approxLog2(unit.getScale()));
			}
		});

		// The instanceof test comes before BuiltinFunctions.toUnit, so non-units get this
		// function's own message.
		addFunction("Re", new MapFunction(true) {
			@Override
			public boolean isElementwise() {
				return true;
			}
			@Override protected Expression applyUnary(final Environment env, final Expression a)
					throws NumericException, ArgumentException {

				if (a instanceof UnitExpression) {
					final Unit unit = BuiltinFunctions.toUnit(a);

					return UnitExpression2.fromUnit(UnitMath.re(unit));

				} else {
					throw new ArgumentException("Re[x] requires unit to be a unit.  Value was " + 
									env.format(a), a);
				}
			}
		});

		// Imaginary part, with the same guard and message pattern as Re.
		addFunction("Im", new MapFunction(true) {
			@Override
			public boolean isElementwise() {
				return true;
			}
			@Override
			protected Expression applyUnary(final Environment env, final Expression a) throws NumericException, ArgumentException {
				if (a instanceof UnitExpression) {
					final Unit unit = BuiltinFunctions.toUnit(a);
					return UnitExpression2.fromUnit(UnitMath.im(unit));
				} else {
					throw new ArgumentException("Im[x] requires unit to be a unit.  Value was " + 
													env.format(a), a);
				}
			}
		});

		// ComplexArray and RealArray are tested before UnitExpression, so whole arrays use their
		// own conjugate methods instead of the element-by-element mapping.
		addFunction("conjugate", new MapFunction(true) {
			@Override protected Expression applyUnary(final Environment env, final Expression a)
					throws NumericException, ArgumentException, EvaluationException 
			{
				if (a instanceof ComplexArray) {
					return ((ComplexArray)a).conjugate();
				} else if (a instanceof RealArray) {
					return ((RealArray) a).conjugate();
				} else if (a instanceof UnitExpression) {
					final Unit unit = BuiltinFunctions.toUnit(a);

					return UnitExpression2.fromUnit(UnitMath.conjugate(unit));

				} else {
					// Anything else, such as a plain list, is conjugated element by element. Null
					// from mapElements means the input could not be handled.
					final Expression result = mapElements(a, env);
					if (result != null) {
						return result;
					} else {
						throw new ArgumentException(
							"conjugate[x] requires unit to be a unit or an array of " +
							"units.  Value was " + env.format(a), a);
					}
				}
			}
		});

		// The hyperbolic functions pass null in both unit slots, so no radian handling applies to
		// them.
		addFunction("sinh", new RealFunction(null,null,true) {
			@Override protected NumberValue computeReal(final Environment env, final NumberValue a) 
				throws NumericException
			{
				return NumericMath.sinh(a);
			}
		});

		// Inverse hyperbolic sine, with one object shared by "arcsinh" and "asinh". The other
		// inverse hyperbolic functions below follow the same pairing.
		RealFunction arcsinhFunction = new RealFunction(null,null,true) {
			@Override protected NumberValue computeReal(final Environment env, final NumberValue a) 
				throws NumericException
			{
				return NumericMath.arcsinh(a);
			}
		};
		addFunction("arcsinh", arcsinhFunction);
		addFunction("asinh", arcsinhFunction);

		// Hyperbolic cosecant through NumericMath.csch, registered under one name only.
		addFunction("csch", new RealFunction(null,null,true) {
			@Override protected NumberValue computeReal(final Environment env, final NumberValue a) 
				throws NumericException
			{
				return NumericMath.csch(a);
			}
		});

		RealFunction arccschFunction = new RealFunction(null,null,true) {
			@Override protected NumberValue computeReal(final Environment env, final NumberValue a) 
				throws NumericException
			{
				return NumericMath.arccsch(a);
			}
		};
		addFunction("arccsch", arccschFunction);
		addFunction("acsch", arccschFunction);

		// Hyperbolic cosine, with no unit handling, like sinh.
		addFunction("cosh", new RealFunction(null,null,true) {
			@Override protected NumberValue computeReal(final Environment env, final NumberValue a) 
				throws NumericException
			{
				return NumericMath.cosh(a);
			}
		});

		RealFunction arccoshFunction = new RealFunction(null,null,true) {
			@Override protected NumberValue computeReal(final Environment env, final NumberValue a) 
				throws NumericException
			{
				return NumericMath.arccosh(a);
			}
		};
		addFunction("arccosh", arccoshFunction);
		addFunction("acosh", arccoshFunction);

		// Hyperbolic secant through NumericMath.sech.
		addFunction("sech", new RealFunction(null,null,true) {
			@Override protected NumberValue computeReal(final Environment env, final NumberValue a) 
				throws NumericException
			{
				return NumericMath.sech(a);
			}
		});

		RealFunction arcsechFunction = new RealFunction(null,null,true) {
			@Override protected NumberValue computeReal(final Environment env, final NumberValue a) 
				throws NumericException
			{
				return NumericMath.arcsech(a);
			}
		};
		addFunction("arcsech", arcsechFunction);
		addFunction("asech", arcsechFunction);

		// Hyperbolic tangent through NumericMath.tanh.
		addFunction("tanh", new RealFunction(null,null,true) {
			@Override protected NumberValue computeReal(final Environment env, final NumberValue a) 
				throws NumericException
			{
				return NumericMath.tanh(a);
			}
		});

		RealFunction arctanhFunction = new RealFunction(null,null,true) {
			@Override protected NumberValue computeReal(final Environment env, final NumberValue a) 
				throws NumericException
			{
				return NumericMath.arctanh(a);
			}
		};
		addFunction("arctanh", arctanhFunction);
		addFunction("atanh", arctanhFunction);

		// Hyperbolic cotangent through NumericMath.coth; its inverse follows with two names.
		addFunction("coth", new RealFunction(null,null,true) {
			@Override protected NumberValue computeReal(final Environment env, final NumberValue a) 
				throws NumericException
			{
				return NumericMath.coth(a);
			}
		});

		RealFunction arccothFunction = new RealFunction(null,null,true) {
			@Override protected NumberValue computeReal(final Environment env, final NumberValue a) 
				throws NumericException
			{
				return NumericMath.arccoth(a);
			}
		};
		addFunction("arccoth", arccothFunction);
		addFunction("acoth", arccothFunction);

		addFunction("isPrime", new MapFunction(true) {
			@Override protected Expression applyUnary(final Environment env, final Expression a) throws EvaluationException {
				if (a instanceof UnitExpression) {
					final Unit unit = ((UnitExpression)a).getUnit();
					if (UnitMath.isDimensionless(unit)) { // Insist there are no units
						final NumberValue val = unit.getScale();
						// Zero and negative integers fail signum() > 0 and end in the argument
						// error, not a false result. The isInteger test guards the cast.
						if (val.isInteger() && ((ExactNumber)val).signum() > 0) {
							return BooleanObjects.fromBoolean(PrimeMath.isPrime((ExactNumber)val));
						}
					}
				}

				throw new ArgumentException("Argument to isPrime[x] must be a dimensionless positive integer", a);
			}
		});

		addFunction("isPositive", new MapFunction(true) {
			@Override protected Expression applyUnary(final Environment env, final Expression a) throws EvaluationException {
				if (a instanceof UnitExpression) {
					final Unit unit = ((UnitExpression)a).getUnit();
					if (UnitMath.isDimensionless(unit)) { // Insist there are no units
						NumberValue val = unit.getScale();
						if (val.isReal()) {
							// A unit that is not dimensionless, or a value that is not real, gives
							// FALSE instead of an error. So isPositive[0] is false, and so is a
							// dimensioned value.
							return BooleanObjects.fromBoolean(((Numeric)val).signum() >  0);
						}
					}
				}
				
				return BooleanObjects.FALSE;
			}
		});

		addFunction("isNegative", new MapFunction(true) {
			@Override protected Expression applyUnary(final Environment env, final Expression a) throws EvaluationException {
				if (a instanceof UnitExpression) {
					final Unit unit = ((UnitExpression)a).getUnit();
					if (UnitMath.isDimensionless(unit)) { // Insist there are no units
						NumberValue val = unit.getScale();
						if (val.isReal()) {
							// Zero gives false here as well as in isPositive, because the
							// comparison is strict.
							return BooleanObjects.fromBoolean(((Numeric)val).signum() < 0);
						}
					}
				}
				
				return BooleanObjects.FALSE;
			}
		});

		addFunction("isNegativeUnit", new MapFunction(true) {
			@Override protected Expression applyUnary(final Environment env, final Expression a) throws EvaluationException {
				// Delegates entirely to FractionParts.isNegativeUnit, which accepts any expression
				// kind.
				return BooleanObjects.fromBoolean(FractionParts.isNegativeUnit(a));
			}
		});

		addFunction("isReal", new MapFunction(true) {
			@Override protected Expression applyUnary(final Environment env, final Expression a) throws EvaluationException {
				// Any non-unit argument, such as a string or list, answers FALSE instead of
				// raising an error.
				if (a instanceof UnitExpression)
					return BooleanObjects.fromBoolean(UnitMath.isReal(((UnitExpression)a).getUnit()));

				return BooleanObjects.FALSE;
			}
		});

		addFunction("isComplex", new MapFunction(true) {
			@Override protected Expression applyUnary(final Environment env, final Expression a) throws EvaluationException {
				// Same shape as isReal, using UnitMath.isComplex.
				if (a instanceof UnitExpression)
					return BooleanObjects.fromBoolean(UnitMath.isComplex(((UnitExpression)a).getUnit()));

				return BooleanObjects.FALSE;
			}
		});

		addFunction("isStrongPseudoprime", new BinaryFunction(true) {
			@Override
			protected Expression applyBinary(Environment env, Expression a, Expression b) throws EvaluationException {
				try {
					final ExactNumber n = BuiltinFunctions.toRational(a);
					
					// A single base uses the exact path. A list of bases goes through two tiers:
					// int bases first, then BigInteger bases.
					if (!(b instanceof ListExpression)) {
						final ExactNumber base = BuiltinFunctions.toRational(b);
						return BooleanObjects.fromBoolean(PrimeMath.isStrongPseudoprime(n, base));
					}

					try {
						// Failure to build an int array, of either exception kind, is swallowed so
						// the BigInteger tier below can try the same list.
						final int[] basesInt = ArrayUtils.toIntArray((ListExpression)b, env);

						return BooleanObjects.fromBoolean(PrimeMath.isStrongPseudoprimeInt(n.intValue(), basesInt));
					} catch (ArgumentException nix) {
					} catch (NotIntegerException nix) {
					}
					
					try {
						final BigInteger[] basesBig =
							ArrayUtils.toBigIntegerArray((ListExpression)b, env);
						
						// Only an ArgumentException from the BigInteger conversion is turned into
						// the non-integer-bases message.
						return BooleanObjects.fromBoolean(PrimeMath.isStrongPseudoprimeBig(n.bigIntegerValue(), basesBig));
					} catch (ArgumentException nix) {
						throw new ArgumentException(
							"isStrongPseudoprime was passed an array of bases that " +
							"are not integers.", this);
					}

				} catch (NotIntegerException e) {
					// Catches NotIntegerException from converting n or a single scalar base.
					throw new ArgumentException("Arguments to isStrongPseudoprime[num, base] must be integers.", a);
				}
			}
		});

		// Global setting; the security helper must allow it.
		addFunction("collapseIntervals", new MapFunction(false)
		{
			@Override protected Expression applyUnary(final Environment env, final Expression expr)
				throws EvaluationException, FunctionException
			{
				// The security check is called before the argument is read or the interval setting
				// is changed.
				env.getSecurityHelper().checkSecurity();

				try {
					// Any value that BooleanCoercion cannot read as true or false ends in the
					// argument error below.
					IntervalValue.setCollapseIntervals(BooleanCoercion.toBoolean(env, expr));
					
					// The setter changes state held by IntervalValue, not by this environment, and
					// the call returns NOTHING instead of a value.
					return calrira.expr.Constants.NOTHING;
				} catch (EvaluationException e) {
					throw new ArgumentException(
						"Argument to collapseIntervals[x] should be boolean.", expr);
				}
			}
		});

		/**
		 * This returns the number of partitions of the argument.
		 */
		addFunction("partitionCount", new MapFunction(true) 
		{
			@Override protected Expression applyUnary(final Environment env, final Expression a)
				throws EvaluationException, FunctionException
			{
				try {
					final int arg = BuiltinFunctions.toInt(a);
					// The argument is narrowed to int before Partitions computes the count.
					// Non-integers fall through to the error below.
					return ExpressionConstants.construct(Partitions.getPartitionCount(arg));
				} catch (NotIntegerException e) {
					// fall through
				}
				
				throw new ArgumentException(
					"Argument to partitionCount[x] must be a dimensionless integer", a);
			}
		});

		/**
		 * This gives a sequence of all the partitions of the argument
		 */
		addFunction("partitions", new MapFunction(true) 
		{
			@Override protected Expression applyUnary(final Environment env, final Expression a)
				throws EvaluationException, FunctionException
			{
				try {
					final int arg = BuiltinFunctions.toInt(a);
					// The two false flags select the plain, non-compacted enumeration. The
					// enumerator itself is returned as the result.
					return new Partitions.PartitionEnumerator(arg, false, false);
				} catch (NotIntegerException e) {
					// fall through
				}
				
				throw new ArgumentException(
					"Argument to partitions must be a dimensionless positive integer", a);
			}
		});

		/**
		 * This gives a sequence of all the partitions of the argument
		 * in a "compacted" form.
		 */
		TwoArgumentNumericFunction compactFunction = new TwoArgumentNumericFunction(true) 
		{
			@Override protected Expression applyPair(final Environment env, 
				final Expression a, final Expression b) throws EvaluationException, FunctionException
			{
				try {
					final int arg = BuiltinFunctions.toInt(a);
					final boolean withProduct =
						BooleanCoercion.toBoolean(env, b);
					// true selects the compacted form, and withProduct is passed through as the
					// third flag.
					return new Partitions.PartitionEnumerator(arg, true, withProduct);
				} catch (NotIntegerException e) {
					// fall through
				}
				
				throw new ArgumentException(
					"First argument to partitionsCompact must be a dimensionless positive integer", a);
			}
		};
		// Position 1 defaults to FALSE, so partitionsCompact[n] equals partitionsCompact[n,
		// false]. An EvaluationException from BooleanCoercion is not caught here and passes out
		// unchanged.
		compactFunction.setDefault(1, BooleanObjects.FALSE);
		addFunction("partitionsCompact", compactFunction);


		addFunction("isInteger", new MapFunction(true) {
			@Override protected Expression applyUnary(final Environment env, final Expression a) throws EvaluationException {
				// All integer testing is left to FractionParts.isInteger, so any expression kind
				// is accepted.
				return BooleanObjects.fromBoolean(FractionParts.isInteger(a));
			}
		});

		addFunction("isRational", new MapFunction(true) {
			@Override protected Expression applyUnary(final Environment env, final Expression a) throws EvaluationException {
				if (a instanceof UnitExpression) {
					final Unit unit = ((UnitExpression)a).getUnit();

					if (UnitMath.isDimensionless(unit)) {
						// A dimensioned unit or a non-unit answers FALSE; only a dimensionless
						// scale is asked isRational.
						return BooleanObjects.fromBoolean(unit.getScale().isRational());
					}
				}

				return BooleanObjects.FALSE;
			}
		});

		addFunction("isUnit", new MapFunction(true) {
			@Override protected Expression applyUnary(final Environment env, final Expression a) throws EvaluationException {
				return BooleanObjects.fromBoolean(a instanceof UnitExpression);
			}
		});

		addFunction("isInterval", new MapFunction(true) {
			@Override protected Expression applyUnary(final Environment env, final Expression a) throws EvaluationException {
				if (a instanceof UnitExpression) {
					final Unit unit = ((UnitExpression)a).getUnit();
					// Unlike isRational, dimensions are not checked, so an interval with units
					// still answers true.
					return BooleanObjects.fromBoolean(unit.getScale().isInterval());
				}

				return BooleanObjects.FALSE;
			}
		});

		addFunction("isOperator", new MapFunction(true) {
			@Override protected Expression applyUnary(final Environment env, final Expression a) throws EvaluationException {
				// true exactly when the value is an ExpressionNode; the precedence and symbol
				// functions below use the same test.
				return BooleanObjects.fromBoolean(MathFunctionSource.isOperator(a));
			}
		});

		addFunction("getOperatorPrecedence", new MapFunction(true) {
			@Override protected Expression applyUnary(final Environment env, final Expression a) throws EvaluationException {
				// Non-node arguments give undef instead of an error.
				return MathFunctionSource.operatorPrecedence(a);
			}
		});

		addFunction("getOperatorSymbol", new MapFunction(true) {
			@Override protected Expression applyUnary(final Environment env, final Expression a) throws EvaluationException {
				return MathFunctionSource.operatorSymbol(a);
			}
		});

		addFunction("sum", new MapFunction(true) {
			@Override protected Expression applyUnary(final Environment env, final Expression a)
				throws EvaluationException, FunctionException
			{
				// The one-argument form passes UNDEF as the second argument to Sums.sum.
				return Sums.sum(a, NullExpression.UNDEF, env);
			}
		});

		addFunction("sum", new TwoArgumentNumericFunction(true) {
			@Override protected Expression applyPair(final Environment env, final Expression a, final Expression b) 
				throws EvaluationException, FunctionException
			{
				// The two-argument form passes its second argument straight to Sums.sum.
				return Sums.sum(a, b, env);
			}
		});

		addFunction("product", new MapFunction(true) {
			@Override protected Expression applyUnary(final Environment env, final Expression a)
				throws EvaluationException, FunctionException
			{
				// The one-argument product passes ONE as its second argument, where sum passes
				// UNDEF.
				return Products.product(a, ExpressionConstants.ONE, env);
			}
		});

		addFunction("product", new TwoArgumentNumericFunction(true) {
			@Override protected Expression applyPair(final Environment env, final Expression a, final Expression b) 
				throws EvaluationException, FunctionException
			{
				return Products.product(a, b, env);
			}
		});

		addFunction("binomial", new BinaryFunction(true) {
			@Override protected Expression applyBinary(final Environment env, final Expression a, final Expression b)
				throws EvaluationException
			{
				try {
					// Both arguments go through toRational, and Binomials.binomial takes the exact
					// values. NotIntegerException falls through to the error with both arguments
					// printed.
					return ExpressionConstants.construct(
						Binomials.binomial(BuiltinFunctions.toRational(a), BuiltinFunctions.toRational(b)));
				} catch (NotIntegerException e) {
				}

				throw new ArgumentException(
					"Arguments to binomial[n,m] must be integers.  Arguments were binomial[" + 
					env.format(a) + ", " + env.format(b) + "]", this);
			}
		});

		addFunction("permutationCount", new BinaryFunction(true) {
			@Override protected Expression applyBinary(final Environment env, final Expression a, final Expression b)
				throws EvaluationException
			{
				try {
					final int arg1 = BuiltinFunctions.toInt(a);
					final int arg2 = BuiltinFunctions.toInt(b);

					// Counts ordered selections as the factorial range from n down to n - m.
					// Example: permutationCount[5, 2] calls getRange(5, 3), which is 5!/3! = 20 by
					// the factorialRatio rule.
					return ExpressionConstants.construct(Factorials.getRange(arg1, arg1 - arg2));
				} catch (NotIntegerException e) {
				}

				throw new ArgumentException(
					"Arguments to permutationCount[n,m] must be integers.  Arguments were permutationCount[" + 
					env.format(a) + ", " + env.format(b) + "]", this);
			}
		});
		
		addFunction("nextPrime", new MapFunction(true) {
			@Override protected Expression applyUnary(final Environment env, final Expression a)
				throws EvaluationException
			{
				try {
					final ExactNumber arg = BuiltinFunctions.toRational(a);
					
					// Exact input goes straight to PrimeMath.nextPrime; a NotIntegerException
					// sends control to the real-valued path below.
					return ExpressionConstants.construct(PrimeMath.nextPrime(arg));
				} catch (NotIntegerException e) {
				}
				
				try {
					// A real argument is first rounded up with RealMath.ceil. A ValueException
					// falls to the final error, while a NumericException gets its own message.
					return ExpressionConstants.construct(PrimeMath.nextPrime(
						RealMath.ceil(BuiltinFunctions.toReal(a))));
				} catch (ValueException e) {
				} catch (NumericException e) {
					throw new ArgumentException("Numeric exception in nextPrime:\n  " + e, a);
				}

				throw new ArgumentException(
					"Argument to nextPrime[x] must be a real number", a);
			}
		});

		addFunction("previousPrime", new MapFunction(true) {
			@Override protected Expression applyUnary(final Environment env, final Expression a)
				throws EvaluationException
			{
				try {
					final ExactNumber arg = BuiltinFunctions.toRational(a);
					
					// PrimeMath.previousPrime already returns an Expression here, so no construct
					// call wraps it.
					return PrimeMath.previousPrime(arg);
				} catch (NotIntegerException e) {
				}
				
				try {
					// Mirror of nextPrime, except that the real argument is rounded down with
					// floor before the search.
					return PrimeMath.previousPrime(
						RealMath.floor(BuiltinFunctions.toReal(a)));
				} catch (ValueException e) {
				} catch (NumericException e) {
					throw new ArgumentException("Numeric exception in previousPrime:\n  " + e, a);
				}

				throw new ArgumentException(
					"Argument to previousPrime[x] must be a real number", a);
			}
		});

		MapFunction eulerFunc = new MapFunction(true) {
			@Override protected Expression applyUnary(final Environment env, final Expression a)
				throws EvaluationException
			{
				try {
					final ExactNumber arg = BuiltinFunctions.toRational(a);
					// ExpressionSimplifier.eulerTotient receives the exact value. Both failure
					// kinds become argument errors with different messages.
					return ExpressionConstants.construct(ExpressionSimplifier.eulerTotient(arg));
				} catch (NotIntegerException e) {
					throw new ArgumentException("Argument to eulerPhi[x] must be a real number", a);
				} catch (NumericException e) {
					throw new ArgumentException("Numeric exception in eulerPhi:\n  " + e, a);
				}
			}
		};
		addFunction("eulerPhi", eulerFunc);
		addFunction("eulerTotient", eulerFunc);
			
		TernaryFunction dftFunc = new TernaryFunction(true) {
			@Override protected Expression applyTernary(final Environment env, final Expression a, final Expression b, final Expression c)
				throws EvaluationException
			{
				try {
					// The list test comes first, so the ComplexArray and RealArray tests below can
					// only be reached by values that are also ListExpressions.
					if (!(a instanceof ListExpression)) {
						throw new ArgumentException("First argument to DFT[x] must be an array of numbers.", this);						
					}
					final int divFactor = BuiltinFunctions.toInt(b);
					final int direction = BuiltinFunctions.toInt(c);

					// Dispatch order: ComplexArray, then RealArray, then a plain list of all-real
					// values, then the general UnitValue.dft.
					if (a instanceof ComplexArray) {
						return UnitValue.dftComplexArray(
							(ComplexArray)a, divFactor, direction, env);
					}
					
					if (a instanceof RealArray) {
						return UnitValue.dftRealArray(
							(RealArray)a, divFactor, direction, env);
					}

					final ListExpression list = (ListExpression) a;
					if (ArrayUtils.allReal(list)) {
						return UnitValue.dftReal(list, divFactor, direction, env);
					}

					return UnitValue.dft(list, divFactor, direction, env);

				} catch (NotIntegerException e) {
					throw new ArgumentException("Arguments 2 and 3 to DFT[x, divFactor, direction] must be integers.", this);						
				} catch (NumericException e) {
					throw new ArgumentException("Numeric exception in DFT:\n  " + e, this);
				}
			}
		};
		// divFactor defaults to -1 and direction to 1, so DFT[x] means DFT[x, -1, 1].
		dftFunc.setDefault(1, ExpressionConstants.NEGATIVE_ONE);
		dftFunc.setDefault(2, ExpressionConstants.ONE);
		addFunction("DFT", dftFunc);

		TernaryFunction idftFunc = new TernaryFunction(true) {
			@Override protected Expression applyTernary(final Environment env, final Expression a, final Expression b, final Expression c)
				throws EvaluationException
			{
				try {
					if (!(a instanceof ListExpression)) {
						throw new ArgumentException("First argument to inverseDFT[x] must be an array of numbers.", this);						
					}
					final int divFactor = BuiltinFunctions.toInt(b);
					final int direction = BuiltinFunctions.toInt(c);

					// Same dispatch order as DFT, using the inverse routines.
					if (a instanceof ComplexArray) {
					 	return UnitValue.inverseDftComplexArray(
							(ComplexArray)a, divFactor, direction, env);
					}

					if (a instanceof RealArray) {
						return UnitValue.inverseDftRealArray(
							(RealArray)a, divFactor, direction, env);
					}

					final ListExpression list = (ListExpression) a;
					if (ArrayUtils.allReal(list)) {
						return UnitValue.inverseDftReal(list, divFactor, direction, env);
					}
					
					return UnitValue.inverseDft(list, divFactor, direction, env);

				} catch (NotIntegerException e) {
					throw new ArgumentException("Arguments 2 and 3 to DFT[x, divFactor, direction] must be integers.", this);						
				} catch (NumericException e) {
					throw new ArgumentException("Numeric exception in inverseDFT:\n  " + e, this);
				}
			}
		};
		// Same defaults as DFT; the object is registered as both "InverseDFT" and "inverseDFT".
		idftFunc.setDefault(1, ExpressionConstants.NEGATIVE_ONE);
		idftFunc.setDefault(2, ExpressionConstants.ONE);
		addFunction("InverseDFT", idftFunc);
		addFunction("inverseDFT", idftFunc);

		TernaryFunction fftFunc = new TernaryFunction(true) {
			@Override protected Expression applyTernary(final Environment env, final Expression a, final Expression b, final Expression c)
				throws EvaluationException
			{
				try {
					if (!(a instanceof ListExpression)) {
						throw new ArgumentException("First argument to FFT[x] must be an array of numbers.", this);						
					}
					final int divFactor = BuiltinFunctions.toInt(b);
					final int direction = BuiltinFunctions.toInt(c);

					// FFT uses the same dispatch order as DFT, with fft routines in place of dft
					// ones.
					if (a instanceof ComplexArray) {
						return UnitValue.fftComplexArray(
							(ComplexArray)a, divFactor, direction, env);
					}

					if (a instanceof RealArray) {
						return UnitValue.fftRealArray(
							(RealArray)a, divFactor, direction, env);
					}

					final ListExpression list = (ListExpression) a;
					if (ArrayUtils.allReal(list)) {
						return UnitValue.fftReal(list, divFactor, direction, env);
					}

					return UnitValue.fft(list, divFactor, direction, env);

				} catch (NotIntegerException e) {
					throw new ArgumentException("Arguments 2 and 3 to FFT[x, divFactor, direction] must be integers.", this);						
				} catch (NumericException e) {
					throw new ArgumentException("Numeric exception in FFT:\n  " + e, this);
				}
			}
		};
		// Defaults match DFT: divFactor -1, direction 1.
		fftFunc.setDefault(1, ExpressionConstants.NEGATIVE_ONE);
		fftFunc.setDefault(2, ExpressionConstants.ONE);
		addFunction("FFT", fftFunc);

		TernaryFunction ifftFunc = new TernaryFunction(true) {
			@Override protected Expression applyTernary(final Environment env, final Expression a, final Expression b, final Expression c)
				throws EvaluationException
			{
				try {
					if (!(a instanceof ListExpression)) {
						throw new ArgumentException("First argument to inverseFFT[x] must be an array of numbers.", this);						
					}
					final int divFactor = BuiltinFunctions.toInt(b);
					final int direction = BuiltinFunctions.toInt(c);

					// Inverse FFT, with the same dispatch as the forward FFT and the same
					// defaults. It is registered as both "InverseFFT" and "inverseFFT".
					if (a instanceof ComplexArray) {
						return UnitValue.inverseFftComplexArray(
							(ComplexArray)a, divFactor, direction, env);
					}

					if (a instanceof RealArray) {
						return UnitValue.inverseFftRealArray(
							(RealArray)a, divFactor, direction, env);
					}

					final ListExpression list = (ListExpression) a;
					if (ArrayUtils.allReal(list)) {
						return UnitValue.inverseFftReal(list, divFactor, direction, env);
					}

					return UnitValue.inverseFft(list, divFactor, direction, env);

				} catch (NotIntegerException e) {
					throw new ArgumentException("Arguments 2 and 3 to FFT[x, divFactor, direction] must be integers.", this);						
				} catch (NumericException e) {
					throw new ArgumentException("Numeric exception in inverseFFT:\n  " + e, this);
				}
			}
		};
		ifftFunc.setDefault(1, ExpressionConstants.NEGATIVE_ONE);
		ifftFunc.setDefault(2, ExpressionConstants.ONE);
		addFunction("InverseFFT", ifftFunc);
		addFunction("inverseFFT", ifftFunc);

		addFunction("autocorrelationFFT", new MapFunction(true) {
			@Override protected Expression applyUnary(final Environment env, final Expression a)
				throws EvaluationException
			{
				try {
					if (!(a instanceof ListExpression)) {
						throw new ArgumentException("First argument to autocorrelationFFT[x] must be an array of numbers.", this);						
					}

					// Any non-list argument is rejected before UnitValue.autocorrelation is
					// called.
					return UnitValue.autocorrelation((ListExpression) a, env);

				} catch (NumericException e) {
					throw new ArgumentException("Numeric exception in autocorrelationFFT:\n  " + e, this);
				}
			}
		});
		
		addFunction("cyclicAutocorrelationFFT", new MapFunction(true) {
			@Override protected Expression applyUnary(final Environment env, final Expression a)
				throws EvaluationException
			{
				try {
					if (!(a instanceof ListExpression)) {
						throw new ArgumentException("First argument to autocorrelationFFT[x] must be an array of numbers.", this);						
					}

					// A plain list is first converted into a ComplexArray, so the FFT path can be
					// used for any list.
					final ComplexArray z;
					if (a instanceof ComplexArray) {
						z = (ComplexArray) a;
					} else {
						z = new ComplexArray((ListExpression) a);
					}
					
					final ComplexArray afft = UnitValue.fftComplexArray(z, -1, 1, env);
					
					// The forward transform is multiplied by its own conjugate, giving squared
					// magnitudes, and transformed back. Both calls use the default -1 and 1
					// settings of FFT.
					return UnitValue.inverseFftComplexArray(afft.multiply(afft.conjugate()), -1, 1, env);

				} catch (NumericException e) {
					throw new ArgumentException("Numeric exception in autocorrelationFFT:\n  " + e, this);
				}
			}
		});
		
		addFunction("signum", new MapFunction(true) {
			@Override protected Expression applyUnary(final Environment env, final Expression a)
					throws EvaluationException, NumericException {

				// Unlike realSignum, an ArgumentException from toUnit is not caught and passes out
				// to the caller.
				final Unit unit = BuiltinFunctions.toUnit(a);

				return UnitExpression2.fromUnit(UnitMath.signum(unit));
			}
		});

		addFunction("realSignum", new MapFunction(true) {
			@Override protected Expression applyUnary(final Environment env, final Expression a)
				throws EvaluationException, NumericException
			{
				// Answers undef when toUnit fails or when NumericMath.signum gives anything other
				// than a small integer, instead of raising an error.
				try {
					final Unit unit = BuiltinFunctions.toUnit(a);
					final NumberValue val = NumericMath.signum(unit.getScale());

					if (val.isSmallInteger()) {
						return ExpressionConstants.construct(val);
					}
				} catch (ArgumentException e) {
				}
				
				return NullExpression.UNDEF;
			}
		});
		
		// Bitwise functions
		addFunction("bitOr", new BinaryFunction(true) {

			@Override
			protected Expression applyBinary(final Environment env, final Expression a, final Expression b) throws EvaluationException {
				// Every binary bitwise function below follows this shape: both arguments go
				// through toRational, BitwiseMath does the operation, and NotIntegerException
				// becomes an error that prints both arguments.
				try {
					return ExpressionConstants.construct(
							BitwiseMath.bitOr(
								BuiltinFunctions.toRational(a),
								BuiltinFunctions.toRational(b))
							);
				} catch (NotIntegerException e) {
					throw new ArgumentException("Arguments to bitOr[n,m] must be integers." + 
							"  Arguments were bitOr[" + env.format(a) + ", " + env.format(b) + "]", this);
				}
			}
		});

		addFunction("bitAnd", new BinaryFunction(true) {

			@Override
			protected Expression applyBinary(final Environment env, final Expression a, final Expression b) throws EvaluationException {
				try {
					return ExpressionConstants.construct(
							BitwiseMath.bitAnd(
								BuiltinFunctions.toRational(a),
								BuiltinFunctions.toRational(b))
							);
				} catch (NotIntegerException e) {
					throw new ArgumentException("Arguments to bitAnd[n,m] must be integers." + 
							"  Arguments were bitAnd[" + env.format(a) + ", " + env.format(b) + "]", this);
				}
			}
		});

		addFunction("bitXor", new BinaryFunction(true) {

			@Override
			protected Expression applyBinary(final Environment env, final Expression a, final Expression b) throws EvaluationException {
				try {
					return ExpressionConstants.construct(
							BitwiseMath.bitXor(
								BuiltinFunctions.toRational(a),
								BuiltinFunctions.toRational(b))
							);
				} catch (NotIntegerException e) {
					throw new ArgumentException("Arguments to bitXor[n,m] must be integers." + 
							"  Arguments were bitXor[" + env.format(a) + ", " + env.format(b) + "]", this);
				}
			}
		});

		// Single-argument form of the same pattern, calling BitwiseMath.bitNot.
		addFunction("bitNot", new MapFunction(true) {

			@Override
			protected Expression applyUnary(final Environment env, final Expression a) throws EvaluationException {
				try {
					return ExpressionConstants.construct(
							BitwiseMath.bitNot(
								BuiltinFunctions.toRational(a))
							);
				} catch (NotIntegerException e) {
					throw new ArgumentException("Arguments to bitNot[n] must be an integer." + 
							"  Argument was bitNot[" + env.format(a) + "]", this);
				}
			}
		});

		// bitNor, and bitNand after it, repeat the bitOr shape with a different BitwiseMath call.
		addFunction("bitNor", new BinaryFunction(true) {

			@Override
			protected Expression applyBinary(final Environment env, final Expression a, final Expression b) throws EvaluationException {
				try {
					return ExpressionConstants.construct(
							BitwiseMath.bitNor(
								BuiltinFunctions.toRational(a),
								BuiltinFunctions.toRational(b))
							);
				} catch (NotIntegerException e) {
					throw new ArgumentException("Arguments to bitNor[n,m] must be integers." + 
							"  Arguments were bitNor[" + env.format(a) + ", " + env.format(b) + "]", this);
				}
			}
		});

		addFunction("bitNand", new BinaryFunction(true) {

			@Override
			protected Expression applyBinary(final Environment env, final Expression a, final Expression b) throws EvaluationException {
				try {
					return ExpressionConstants.construct(
							BitwiseMath.bitNand(
								BuiltinFunctions.toRational(a),
								BuiltinFunctions.toRational(b))
							);
				} catch (NotIntegerException e) {
					throw new ArgumentException("Arguments to bitNand[n,m] must be integers." + 
							"  Arguments were bitNand[" + env.format(a) + ", " + env.format(b) + "]", this);
				}
			}
		});

		// Gray code functions
		addFunction("binaryToGray", new MapFunction(true) {

			@Override
			protected Expression applyUnary(final Environment env, final Expression a) throws EvaluationException {
				// The integer is converted with toRational and passed to GrayCode.binaryToGray; a
				// non-integer gives the argument error.
				try {
					return ExpressionConstants.construct(GrayCode.binaryToGray(
							BuiltinFunctions.toRational(a)));

				} catch (NotIntegerException e) {
					throw new ArgumentException("Argument to binaryToGray[n] must be an integer." + 
							"  Argument was binaryToGray[" + env.format(a) + "]", this);
				}
			}
		});

		addFunction("grayToBinary", new MapFunction(true) {

			@Override
			protected Expression applyUnary(final Environment env, final Expression a) throws EvaluationException {
				// Inverse of binaryToGray, with the same conversion and error shape.
				try {
					return ExpressionConstants.construct(GrayCode.grayToBinary(
							BuiltinFunctions.toRational(a)));

				} catch (NotIntegerException e) {
					throw new ArgumentException("Argument to grayToBinary[n] must be an integer." + 
							"  Argument was grayToBinary[" + env.format(a) + "]", this);
				}
			}
		});

		addFunction("divideAndRemainder", new BinaryFunction(true) {

			@Override
			protected Expression applyBinary(final Environment env, final Expression a, final Expression b) 
					throws NumericException, EvaluationException {
				
				final Unit u1 = BuiltinFunctions.toUnit(a);
				final Unit u2 = BuiltinFunctions.toUnit(b);
				
				final NumberValue v1 = u1.getScale();
				final NumberValue v2 = u2.getScale();
				
				// A zero divisor is an argument error; each tier below would raise Java's
				// ArithmeticException.
				if (v2 instanceof Numeric && ((Numeric) v2).signum() == 0)
					throw new ArgumentException("Second argument to divideAndRemainder[a,b] must not be zero.", this);

				// The quotient and the remainder both carry this same divided dimension list.
				final DimensionList returnDims = DimensionLists.divide(
					u1.getDimensionList(), u2.getDimensionList());

				try {
					final int i1 = UnitMath.toInt(u1);
					final int i2 = UnitMath.toInt(u2);

					final BasicListExpression result = new BasicListExpression(2);
					// Java int division truncates toward zero, and % takes the dividend's sign.
					// Example: divideAndRemainder[-7, 2] gives [-3, -1];
					// BigInteger.divideAndRemainder below follows the same rule.
					final int div = i1 / i2;
					final int rem = i1 % i2;

					result.append(UnitExpression2.fromScale(Constants.fromInt(div), returnDims));
					result.append(UnitExpression2.fromScale(Constants.fromInt(rem), returnDims));
					return result;

				} catch (NotIntegerException e) {
					// Fall through
				}
				
				// Second tier for integers that do not fit in an int.
				try {
					final BigInteger bi1 = UnitMath.toBigInteger(u1);
					final BigInteger bi2 = UnitMath.toBigInteger(u2);
										
					final BigInteger[] results = bi1.divideAndRemainder(bi2);
					
					final BasicListExpression result = new BasicListExpression(2);
					result.append(UnitExpression2.fromScale(Constants.fromBigInteger(results[0]), returnDims));
					result.append(UnitExpression2.fromScale(Constants.fromBigInteger(results[1]), returnDims));
					return result;

				} catch (NotIntegerException e) {
					// Fall through
				}
				
				// Last tier, for values that are not integers. It uses NumericMath.divide and
				// NumericMath.modulo, so the rounding is whatever those methods define, not Java's
				// integer operators.
				final BasicListExpression result = new BasicListExpression(2);
				result.append(UnitExpression2.fromScale(NumericMath.divide(v1, v2), returnDims));
				result.append(UnitExpression2.fromScale(NumericMath.modulo(v1, v2), returnDims));
				return result;
			}
		});

		addFunction("shiftLeft", new TwoArgumentNumericFunction(true) {
			@Override protected Expression 
				applyPair(final Environment env, final Expression a, final Expression b) throws EvaluationException
			{
				try {
					final int val2 = BuiltinFunctions.toInt(b);

					// A zero shift returns the first argument as it is, before toRational is
					// called on it.
					if (val2 == 0)
						return a;
					else
						return ExpressionConstants.construct(
								BitwiseMath.shiftLeft(
										BuiltinFunctions.toRational(a), val2));
				} catch (NotIntegerException e) {
					throw new ArgumentException("Arguments to shiftLeft[n,bits] must both be integers." + 
							"  Arguments were [" + env.format(a) + "," + env.format(b) + "]", this);
				}
			}
		});

		addFunction("shiftRight", new TwoArgumentNumericFunction(true) {
			@Override protected Expression 
				applyPair(final Environment env, final Expression a, final Expression b) throws EvaluationException
			{
				try {
					final int val2 = BuiltinFunctions.toInt(b);
					
					// Same zero shortcut as shiftLeft; other counts go through
					// BitwiseMath.shiftRight.
					if (val2 == 0)
						return a;
					else
						return ExpressionConstants.construct(
								BitwiseMath.shiftRight(
										BuiltinFunctions.toRational(a), val2));
				} catch (NotIntegerException e) {
					throw new ArgumentException("Arguments to shiftRight[n,bits] must both be integers." + 
							"  Arguments were [" + env.format(a) + "," + env.format(b) + "]", this);
				}
			}
		});

		addFunction("setBit", new TwoArgumentNumericFunction(true) {
			@Override protected Expression 
				applyPair(final Environment env, final Expression a, final Expression b) throws EvaluationException
			{
				try {
					// The bit index is narrowed to int, and the number is kept exact through
					// toRational.
					final int bit = BuiltinFunctions.toInt(b);
					
					return ExpressionConstants.construct(
							BitwiseMath.setBit(
								BuiltinFunctions.toRational(a), bit));
				} catch (NotIntegerException e) {
					throw new ArgumentException("Arguments to setBit[n, bit] must both be integers." + 
							"  Arguments were [" + env.format(a) + "," + env.format(b) + "]", this);
				}
			}					
		});

		addFunction("clearBit", new TwoArgumentNumericFunction(true) {
			@Override protected Expression 
				applyPair(final Environment env, final Expression a, final Expression b) throws EvaluationException
			{
				try {
					// Same conversion as setBit, calling BitwiseMath.clearBit.
					final int bit = BuiltinFunctions.toInt(b);
					
					return ExpressionConstants.construct(
							BitwiseMath.clearBit(
								BuiltinFunctions.toRational(a), bit));
				} catch (NotIntegerException e) {
					throw new ArgumentException("Arguments to clearBit[n, bit] must both be integers." + 
							"  Arguments were [" + env.format(a) + "," + env.format(b) + "]", this);
				}
			}					
		});

		addFunction("flipBit", new TwoArgumentNumericFunction(true) {
			@Override protected Expression 
				applyPair(final Environment env, final Expression a, final Expression b) throws EvaluationException
			{
				try {
					// Same conversion as setBit, calling BitwiseMath.flipBit.
					final int bit = BuiltinFunctions.toInt(b);
					
					return ExpressionConstants.construct(
							BitwiseMath.flipBit(
								BuiltinFunctions.toRational(a), bit));
				} catch (NotIntegerException e) {
					throw new ArgumentException("Arguments to flipBit[n, bit] must both be integers." + 
							"  Arguments were [" + env.format(a) + "," + env.format(b) + "]", this);
				}
			}					
		});

		addFunction("rotateLeft", new TernaryFunction(true) {
			@Override protected Expression applyTernary(final Environment env, final Expression a, final Expression b, final Expression c) throws EvaluationException
			{
				try {
					// The value stays exact, while the second and third arguments are narrowed to
					// int before BitwiseMath.rotateLeft is called.
					return ExpressionConstants.construct(
							BitwiseMath.rotateLeft(
									BuiltinFunctions.toRational(a), 
									BuiltinFunctions.toInt(b),
									BuiltinFunctions.toInt(c)));
				} catch (NotIntegerException e) {
					throw new ArgumentException("Arguments to rotateLeft must be integers.", this);
				}

			}					
		});

		addFunction("rotateRight", new TernaryFunction(true) {
			@Override protected Expression applyTernary(final Environment env, final Expression a, final Expression b, final Expression c) throws EvaluationException
			{
				try {
					// Same argument handling as rotateLeft, with the opposite rotation call.
					return ExpressionConstants.construct(
							BitwiseMath.rotateRight(
									BuiltinFunctions.toRational(a), 
									BuiltinFunctions.toInt(b),
									BuiltinFunctions.toInt(c)));
				} catch (NotIntegerException e) {
					throw new ArgumentException("Arguments to rotateRight must be integers.", this);
				}

			}					
		});

		addFunction("getLowestSetBit", new MapFunction(true) {
			@Override protected Expression 
				applyUnary(final Environment env, final Expression a) throws EvaluationException
			{
				try {
					final BigInteger bi =
						BuiltinFunctions.toBigInteger(a);					
					// BigInteger.getLowestSetBit gives the index of the lowest one bit, so 12
					// (binary 1100) gives 2; for zero it gives -1.
					return ExpressionConstants.fromInt(bi.getLowestSetBit()); 
				} catch (NotIntegerException e) {
					throw new ArgumentException("Argument to getLowestSetBit[n] must be an integer." + 
							"  Argument was getLowestSetBit[" + env.format(a) + "]", this);
				}
			}
		});
		
		addFunction("integerDigits", new MapFunction(true) {
			@Override protected Expression 
				applyUnary(final Environment env, final Expression a) throws EvaluationException
			{
				try {
					final ExactNumber arg0 =
						BuiltinFunctions.toRational(a);					
					// The one-argument form fixes the base at 10. The three exceptions listed
					// below all lead to the same error, while an ArgumentException from
					// integerDigits itself passes out unchanged.
					return MathFunctionSource.integerDigits(arg0, 10); 
				} catch (NotIntegerException e) {
					// Fall through
				} catch (NumericException e) {
					// Fall through
				} catch (OverlapException e) {
					// Fall through
				}
				
				throw new ArgumentException("Argument to integerDigits[x] must be a " + 
						"non-negative, dimensionless integer.", a);
			}
		});

		addFunction("integerDigits", new BinaryFunction(true) {
			@Override protected Expression 
				applyBinary(final Environment env, final Expression a, final Expression b) 
					throws EvaluationException
			{
				try {
					final ExactNumber arg0 =
						BuiltinFunctions.toRational(a);					

					final int base = BuiltinFunctions.toInt(b);
					// The base is narrowed to int and passed straight to integerDigits, which
					// relies on Java's toString for the radix.
					return MathFunctionSource.integerDigits(arg0, base); 
				} catch (NotIntegerException e) {
					// Fall through
				} catch (NumericException e) {
					// Fall through
				} catch (OverlapException e) {
					// Fall through
				}
				
				throw new ArgumentException("Arguments to integerDigits[x, base] must " + 
						"be non-negative, dimensionless integers.", a);
			}
		});

		addFunction("toRational", new MapFunction(true) {
			@Override protected Expression 
				applyUnary(final Environment env, final Expression a) throws EvaluationException
			{
				try {
					// toUnitChecked does the real work; a NumericException becomes the error
					// asking for a real, dimensionless number.
					final Unit unit = BuiltinFunctions.toUnitChecked(a);
					
					return UnitExpression2.fromUnit(unit);

				} catch (NumericException e) {
					// Fall through
				}
				
				throw new ArgumentException("Argument to toRational[x] must be real, " + 
						"dimensionless number.", a);
			}
		});

		addFunction("clamp", new TernaryFunction(true) {
			@Override 
			protected Expression applyTernary(final Environment env, final Expression a, final Expression b, final Expression c) throws EvaluationException
			{
				try {
					// An ArgumentException from any of the three conversions is caught by the
					// outer handler and replaced with one message.
					final Unit value = BuiltinFunctions.toUnit(a);
					final Unit minVal = BuiltinFunctions.toUnit(b);
					final Unit maxVal = BuiltinFunctions.toUnit(c);
					
					try {
						// A ConformanceException becomes an ExpressionConstructionException and a
						// NumericException becomes a NumericEvaluationException. Both carry this
						// function object.
						return UnitExpression2.fromUnit(UnitMath.clamp(value, minVal, maxVal));
					} catch (ConformanceException e) {
						throw new ExpressionConstructionException(
								"Arguments to clamp must be conformal.", e, this, env);
					} catch (NumericException e) {
						throw new NumericEvaluationException("clamp[num, min, max]:  numeric exception " + e,
								this);
					}
					
				} catch (ArgumentException e) {
					throw new ArgumentException("Arguments to clamp must all be conformal units.", this);
				}
			}
		});

		/*
		 * 
		 * User-visible calls to PrimeSequence functions
		 * 
		 */
		addFunction("primes", new NullaryFunction(true) {
			@Override 
			protected Expression applyNullary(final Environment env) throws EvaluationException {
				// Every call with no arguments returns the same shared ALL_PRIMES object.
				return PrimeSequence.ALL_PRIMES;
			}
		});

		addFunction("primes", new MapFunction(true) {
			@Override 
			protected Expression applyUnary(final Environment env, final Expression a) 
				throws EvaluationException 
			{
				final ExactNumber arg;
				try {
					arg = BuiltinFunctions.toRational(a);
					// A single bound becomes the first PrimeSequence argument, with null for the
					// second.
					return new PrimeSequence(arg, null);
				} catch (NotIntegerException e) {
					throw new ArgumentException("primes[ " + env.format(a) + 
							"] was not passed an integer argument.",
							this);
				}
			}
		});
		
		addFunction("primes", new BinaryFunction(true) {
			@Override 
			protected Expression applyBinary(final Environment env, final Expression a, 
				final Expression b) throws EvaluationException 
			{
				ExactNumber arg1 = null;
				ExactNumber arg2 = null;

				try {
					// Either bound may be UNDEF, which leaves it null in the new PrimeSequence. So
					// primes[undef, b] passes only a second bound.
					if (a != NullExpression.UNDEF)
						arg1 = BuiltinFunctions.toRational(a);
					if (b != NullExpression.UNDEF)
						arg2 = BuiltinFunctions.toRational(b);
				} catch (NotIntegerException e) {
					throw new ArgumentException("primes[ " + env.format(a) + ", " + 
							env.format(b) + "] was not passed integer arguments.",
							this);
				}
				
				return new PrimeSequence(arg1, arg2);
			}
			
		});
		
		/*
		 * The sinc function
		 */
		addFunction("sinc", new RealFunction(radianName,null,true) {
			// sinc takes a radian argument like sin, and the value comes from NumericMath.sinc.
			@Override protected NumberValue computeReal(final Environment env, final NumberValue a) 
				throws NumericException
			{
				return NumericMath.sinc(a);
			}
		});


		addFunction("digitLength", new MapFunction(true) {
			@Override
			protected Expression applyUnary(final Environment env, final Expression a)
					throws EvaluationException {
				try {
					if (a instanceof UnitExpression) {
						// Catches every Exception, so any failure inside UnitMath.digitLength is
						// reported as the same argument error as a non-unit argument.
						return ExpressionConstants.fromInt(UnitMath.digitLength(((UnitExpression)a).getUnit()));
					}
				} catch (Exception e) { /* Fall Through */ }

				throw new ArgumentException("digitLength[ " + env.format(a) + "] was not passed real arguments.",
						this);
			}
		});

	}

	/**
	 * Lazy lookup through the environment's unit manager. The name is looked up again on the next
	 * call whenever the cached value is still null.
	 */
	private void loadRadianUnit(Environment env)
	{
		if (radianUnit != null)
			return;
		
		radianUnit = env.getUnitManager().getUnit(radianName);
	}

	public static ListExpression integerDigits(ExactNumber n, int base) 
		throws NumericException, OverlapException, ArgumentException 
	{
		// Negative values skip to the ArgumentException at the end; zero is accepted and produces
		// the single digit list [0].
		if (NumericMath.compare(n, Constants.ZERO) >= 0) {

			final String result;
			// Values that fit in an int use Integer.toString, and larger ones use
			// BigInteger.toString. For a radix outside 2 to 36, both Java methods fall back to
			// radix 10.
			if (n.fitsInInt()) {
				result = Integer.toString(n.intValue(), base);
			} else {
				result = n.bigIntegerValue().toString(base);
			}
			
			final int len = result.length();
			
			final BasicListExpression list = new BasicListExpression(len);
			
			for (int i=0; i<len; i++) {
				char digit = result.charAt(i);
				
				// Java renders digits above 9 as lower-case letters, so 'a' maps to 10. Example:
				// 255 in base 16 is "ff", giving [15, 15], and 5 in base 2 is "101", giving [1, 0,
				// 1].
				if (digit > '9') {
					list.append(ExpressionConstants.fromInt(digit - 'a' + 10));
				} else {
					list.append(ExpressionConstants.fromInt(digit - '0'));
				}
			}
			
			return list;
		}

		// The exception is built with a null expression, because this static method has no
		// argument expression to attach.
		throw new ArgumentException("Argument to integerDigits[x] must be a non-negative," + 
							" dimensionless integer.", null);
	}

	/**
	 * The same ExpressionNode test drives operatorPrecedence and operatorSymbol.
	 */
	public static boolean isOperator(Expression a) {
		if (a instanceof ExpressionNode)
			return true;
		else
			return false;
	}

	/**
	 * Non-operators give undef instead of an error.
	 */
	public static Expression operatorPrecedence(Expression a) {
		if (a instanceof ExpressionNode)
			return ExpressionConstants.fromInt(((ExpressionNode)a).getPrecedence());
		else
			return NullExpression.UNDEF;
	}

	public static Expression operatorSymbol(Expression a) {
		if (a instanceof ExpressionNode)
			return new StringValue2(((ExpressionNode)a).getSymbol());
		else
			return NullExpression.UNDEF;
	}

	/**
	 * Formats a dimensionless integer in a fixed radix using ExactNumber.toString. Each instance
	 * adds itself to the enclosing table when built.
	 */
	private class BaseFunction extends MapFunction {
		private int radix;
		private String functionName;

		/**
		 * The name is built as "base" followed by the radix as a number: the registration loop
		 * passes a char, but it is widened to int here, so the names read base2 to base36.
		 */
		public BaseFunction(int radix) {
			super(true);
			this.radix = radix;
			functionName = "base" + radix;
			MathFunctionSource.this.addFunction(functionName, this);
		}

		/**
		 * Registers under the given word, such as "hex", without the numeric "base" name.
		 */
		public BaseFunction(int radix, String name) {
			super(true);
			this.radix = radix;
			functionName = name;
			MathFunctionSource.this.addFunction(functionName, this);
		}

		@Override
		public boolean isElementwise() {
			return true;
		}

		/**
		 * A unit with dimensions or a non-integer value gets the dimensionless-integer message,
		 * and a non-unit gets a separate one.
		 */
		@Override protected Expression applyUnary(final Environment env, final Expression a)
				throws EvaluationException {
			if (a instanceof UnitExpression) {
				final Unit unit = ((UnitExpression)a).getUnit();
				if (UnitMath.isDimensionless(unit)) { // Insist there are no units
					NumberValue val = unit.getScale();
					
					if (val.isInteger()) {
						return new StringValue2(((ExactNumber)val).toString(radix));
					}
				}

				// tells user why their argument was bad.
				throw new ArgumentException("Argument to " + functionName +
						"[num] must be a dimensionless integer.", a);
			}
			else
				throw new ArgumentException("Argument to " + functionName +
											"[num] should be integer.", a);

		}
	}
}
