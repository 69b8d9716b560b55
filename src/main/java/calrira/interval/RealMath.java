package calrira.interval;

import calrira.errors.NotIntegerException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Static real arithmetic over three kinds of Numeric: exact integers (ExactNumber), rationals
 * (ExpressionList) and decimals (DecimalNumber). Exact-only operands give exact results. Any
 * decimal operand makes the result a decimal rounded to cx.
 */
public class RealMath
{
  /**
   * Stays null if ExpressionList.create throws FractionException in the static block.
   */
  public static ExpressionList UNIT_FRACTION;
  /**
   * Divides a natural log to give log base 2, as in approxLog2.
   */
  public static final double LN_2 = Math.log(2.0);
  /**
   * Bits per decimal digit, about 3.32. formatQuotient uses it to turn a log2 difference into
   * decimal digits.
   */
  public static final double LOG2_10 = Math.log(10.0) / Math.log(2.0);
  /**
   * Holds e only to double precision. The out-of-range path of exp inherits that precision.
   */
  public static final DecimalNumber E = new DecimalNumber(2.718281828459045);

  static
  {
    try
    {
      UNIT_FRACTION = (ExpressionList) ExpressionList.create(Constants.ONE, Constants.UNIT_DENOMINATOR);
    }
    catch (FractionException e)
    {
      // Leave UNIT_FRACTION unset.
    }
  }

  /**
   * Add two Numerics, returning another Numeric (of course!)
   *
   * @param op1 Any Numeric
   * @param op2 Any Numeric
   * @param cx the MathContext to use when doing the computation
   * @return A nonnull Numeric object which represents the result
   */
  public static Numeric add2(Numeric op1, Numeric op2, MathContext cx)
  throws NumericException
  {
    if (op1.isExactInteger())
    {
      if (op2.isExactInteger())
      {
        return addInts((ExactNumber) op1, (ExactNumber) op2);
      }
      else
      if (op2.isDecimal())
      {
        return new DecimalNumber(((ExactNumber) op1).toBigDecimal( cx).add(((DecimalNumber) op2).getBigDecimal(), cx));
      }
      else
      if (op2.isRational())
      {
        ExpressionList fraction2 = (ExpressionList) op2;
        // a + n/d = (a*d + n)/d. Example: 2 + 3/4 = 11/4.
        return ExpressionList.create(addInts(multiplyInts((ExactNumber) op1, fraction2.getDenominator()),
                fraction2.getNumerator()),
                                     fraction2.getDenominator());
      }
    }
    if (op1.isDecimal())
    {
      if (op2.isDecimal())
      {
        return new DecimalNumber(((DecimalNumber) op1).getBigDecimal().add(((DecimalNumber) op2).getBigDecimal(), cx));
      }
      else
      if (op2.isExactInteger())
      {
        return new DecimalNumber(((DecimalNumber) op1).getBigDecimal().add(((ExactNumber) op2).toBigDecimal( cx), cx));
      }
      else
      if (op2.isRational())
      {
        // If we're trying to add a decimal and a fraction, try
        // adding both as decimals.
        DecimalNumber do1 = (DecimalNumber) op1;
        ExpressionList fo2 = (ExpressionList) op2;
        // The fraction is divided out at cx before adding, so the sum is inexact even when the
        // fraction is exact.
        BigDecimal bd2 = divide3( fo2.getNumerator().toBigDecimal( cx ), fo2.getDenominator().toBigDecimal( cx ), cx);
        return new DecimalNumber(do1.getBigDecimal().add(bd2, cx));
      }
    }
    if (op1.isRational())
    {
      if (op2.isRational())
      {
        ExpressionList fraction1 = (ExpressionList) op1;
        ExpressionList fraction2 = (ExpressionList) op2;
        return ExpressionList.create(addInts(multiplyInts(fraction1.getNumerator(), fraction2.getDenominator()),
                                              multiplyInts(fraction2.getNumerator(), fraction1.getDenominator()) ),
                                     multiplyInts(fraction1.getDenominator(), fraction2.getDenominator()) );
      }
      else
      if (op2.isExactInteger())
      {
        ExpressionList fraction1 = (ExpressionList) op1;
        return ExpressionList.create(addInts(fraction1.getNumerator(),
                multiplyInts((ExactNumber) op2, fraction1.getDenominator())),
                                     fraction1.getDenominator());
      }
      else
      if (op2.isDecimal())
      {
        // If we're trying to add a decimal and a fraction, try
        // adding both as decimals.
        ExpressionList fo1 = (ExpressionList) op1;
        DecimalNumber do2 = (DecimalNumber) op2;
        BigDecimal bd1 = divide3( fo1.getNumerator().toBigDecimal( cx), fo1.getDenominator().toBigDecimal( cx ), cx);

        return new DecimalNumber(bd1.add(do2.getBigDecimal(), cx));
      }
    }

    // Reached for any pairing not handled above.
    throw new EvalException("Unknown types in RealMath.add: " +
                            op1.toString() + "+" + op2.toString(), true);
  }

  /**
   * Subtract two Numerics, returning another Numeric
   *
   * @param a Any Numeric
   * @param b Any Numeric
   * @return Their difference in Numeric format
   */
  public static Numeric subtract2(Numeric a, Numeric b)
  throws NumericException
  {
    // Uses NumericMath.defaultContext for any rounding.
    return subtract3(a, b, NumericMath.defaultContext);
  }

  public static Numeric subtract3(Numeric a, Numeric b, MathContext cx)
  throws NumericException
  {
    if (a.isExactInteger())
    {
      ExactNumber ea = (ExactNumber) a;
      if (b.isExactInteger())
      {
        return subtractInts(ea, (ExactNumber) b);
      }
      else
      if (b.isDecimal())
      {
        return new DecimalNumber(ea.toBigDecimal( cx).subtract(((DecimalNumber) b).getBigDecimal(), cx));
      }
      else
      if (b.isRational())
      {
        ExpressionList eb = (ExpressionList) b;
        return ExpressionList.create(subtractInts(multiplyInts(ea, eb.getDenominator()), eb.getNumerator()), eb.getDenominator());
      }
    }

    if (a.isDecimal())
    {
      if (b.isDecimal())
      {
        return new DecimalNumber(((DecimalNumber) a).getBigDecimal().subtract(((DecimalNumber) b).getBigDecimal(), cx));
      }
      else
      if (b.isExactInteger())
      {
        return new DecimalNumber(((DecimalNumber) a).getBigDecimal().subtract(((ExactNumber) b).toBigDecimal( cx), cx));
      }
      else
      if (b.isRational())
      {
        DecimalNumber da = (DecimalNumber) a;
        ExpressionList eb = (ExpressionList) b;
        BigDecimal bdb = divide3( eb.getNumerator().toBigDecimal( cx ), eb.getDenominator().toBigDecimal( cx), cx);
        return new DecimalNumber(da.getBigDecimal().subtract(bdb, cx));
      }
    }

    if (a.isRational())
    {
      if (b.isRational())
      {
        ExpressionList fraction1 = (ExpressionList) a;
        ExpressionList fraction2 = (ExpressionList) b;
        // n1/d1 - n2/d2 = (n1*d2 - n2*d1)/(d1*d2). Example: 1/2 - 1/3 = (3 - 2)/6 = 1/6.
        return ExpressionList.create( subtractInts(multiplyInts(fraction1.getNumerator(), fraction2.getDenominator() ),
                                               multiplyInts(fraction2.getNumerator(), fraction1.getDenominator() ) ),
                                      multiplyInts(fraction1.getDenominator(), fraction2.getDenominator() ) );
      }
      else
      if (b.isExactInteger())
      {
        ExpressionList fraction1 = (ExpressionList) a;
        return ExpressionList.create( subtractInts(fraction1.getNumerator(),
               multiplyInts((ExactNumber) b, fraction1.getDenominator())),
                                      fraction1.getDenominator());
      }
      else
      if (b.isDecimal())
      {
        // If we're trying to subtract a decimal and a fraction, try
        // subtracting both as decimals.
        ExpressionList fa = (ExpressionList) a;
        DecimalNumber db = (DecimalNumber) b;
        BigDecimal bda = divide3( fa.getNumerator().toBigDecimal( cx ), fa.getDenominator().toBigDecimal( cx ), cx);
        return new DecimalNumber(bda.subtract(db.getBigDecimal(), cx));
      }
    }

    throw new EvalException("Unknown types in RealMath.subtract: " +
                            a.toString() + "-" + b.toString(), true);
  }

  /**
   * Multiply two Numerics, returning another Numeric
   *
   * @param a Any Numeric
   * @param b Any Numeric
   * @return Their product in Numeric format
   */
  public static Numeric multiply2(Numeric a, Numeric b, MathContext cx)
  throws NumericException
  {
    // A reference check against the shared ZERO only. It returns exact zero even when the other
    // operand is a decimal; other zero objects take the normal paths.
    if (a == Constants.ZERO || b == Constants.ZERO)
    {
      return Constants.ZERO;
    }
    else
    if (a.isExactInteger())
    {
      ExactNumber ea = (ExactNumber) a;
      if (b.isExactInteger())
      {
        return multiplyInts(ea, (ExactNumber) b);
      }
      else
      if (b.isDecimal())
      {
        return new DecimalNumber(ea.toBigDecimal( cx).multiply(((DecimalNumber) b).getBigDecimal(), cx));
      }
      else
      if (b.isRational())
      {
        ExpressionList eb = (ExpressionList) b;
        return ExpressionList.create( multiplyInts(ea, eb.getNumerator()), eb.getDenominator());
      }
    }

    if (a.isDecimal())
    {
      if (b.isDecimal())
      {
        return new DecimalNumber(((DecimalNumber) a).getBigDecimal().multiply(((DecimalNumber) b).getBigDecimal(), cx));
      }
      else if (b.isExactInteger())
      {
        // Watch for multiplication by 1.
        try
        {
          // getInt throws for values outside int range, and those cannot be 1. Returning a
          // unchanged keeps its original precision rather than rounding to cx.
          if ( ((ExactNumber) b).getInt() == 1)
          {
            return a;
          }
        }
        catch (NotIntegerException e)
        {
          // Do nothing -- cannot be 1.
        }
        return new DecimalNumber( ((DecimalNumber) a).getBigDecimal().multiply( ((ExactNumber) b).toBigDecimal( cx), cx));
      }
      else
      if (b.isRational())
      {
        DecimalNumber da = (DecimalNumber) a;
        ExpressionList eb = (ExpressionList) b;
        BigDecimal bdb = divide3( eb.getNumerator().toBigDecimal( cx ), eb.getDenominator().toBigDecimal( cx), cx);
        return new DecimalNumber(da.getBigDecimal().multiply(bdb, cx));
      }
    }

    if (a.isRational())
    {
      if (b.isRational())
      {
        ExpressionList fraction1 = (ExpressionList) a;
        ExpressionList fraction2 = (ExpressionList) b;
        return ExpressionList.create( multiplyInts(fraction1.getNumerator(), fraction2.getNumerator()),
            multiplyInts(fraction1.getDenominator(), fraction2.getDenominator()));
      }
      else if (b.isExactInteger())
      {
        // Watch for multiplication by 1.
        try
        {
          if ( ((ExactNumber) b).getInt() == 1)
          {
            return a;
          }
        }
        catch (NotIntegerException e)
        {
          // Do nothing -- cannot be 1.
        }
        ExpressionList fraction1 = (ExpressionList) a;
        return ExpressionList.create( multiplyInts(fraction1.getNumerator(), (ExactNumber) b),
                                      fraction1.getDenominator());
      }
      else
      if (b.isDecimal())
      {
        ExpressionList fa = (ExpressionList) a;
        DecimalNumber db = (DecimalNumber) b;
        BigDecimal bda = divide3( fa.getNumerator().toBigDecimal( cx ), fa.getDenominator().toBigDecimal( cx), cx);
        return new DecimalNumber(bda.multiply(db.getBigDecimal(), cx));
      }
    }

    throw new EvalException("Unknown types in RealMath.multiply: " +
                            a.toString() + "*" + b.toString(), true);
  }

  public static Numeric divide2(Numeric a, Numeric b, MathContext cx)
  throws NumericException
  {
    // A reference check only. Equal values held in different objects go through the normal
    // division.
    if (a == b)
    {
      return Constants.ONE;
    }
    else
    if (a.isExactInteger())
    {
      ExactNumber ea = (ExactNumber) a;
      if (b.isExactInteger())
      {
        // Watch for division by 1.
        try
        {
          if ( ((ExactNumber) b).getInt() == 1)
          {
            return a;
          }
        }
        catch (NotIntegerException e)
        {
          // Do nothing -- cannot be 1.
        }
        // Two integers give an exact fraction, never a rounded decimal.
        return ExpressionList.create(ea, (ExactNumber) b);
      }
      else
      if (b.isDecimal())
      {
        return new DecimalNumber(divide3( ((ExactNumber) a).toBigDecimal( cx ), ((DecimalNumber) b).getBigDecimal(), cx));
      }
      else
      if (b.isRational())
      {
        // a/(b/c) = (a*c)/b
        ExpressionList expb = (ExpressionList) b;
        // a/(n/d) = (a*d)/n. Example: 3/(2/5) = 15/2.
        ExactNumber numerator = multiplyInts( ea, expb.getDenominator());
        ExactNumber denominator = expb.getNumerator();
        return ExpressionList.create( numerator, denominator );
      }
    }

    if (a.isDecimal())
    {
      if (b.isDecimal())
      {
        return new DecimalNumber(divide3(((DecimalNumber) a).getBigDecimal(), ((DecimalNumber) b).getBigDecimal(), cx));
      }
      else
      if (b.isExactInteger())
      {
        // Watch for division by 1.
        try
        {
          if ( ((ExactNumber) b).getInt() == 1)
          {
            return a;
          }
        }
        catch (NotIntegerException e)
        {
          // Do nothing -- cannot be 1.
        }
        return new DecimalNumber( divide3( ((DecimalNumber) a).getBigDecimal(), ((ExactNumber) b).toBigDecimal( cx), cx));
      }
      else
      if (b.isRational())
      {
        // a/(b/c) = (a*c)/b
        DecimalNumber da = (DecimalNumber) a;
        ExpressionList expb = (ExpressionList) b;
        // Computed as a * (d/n), with d/n rounded at cx before the multiply.
        BigDecimal bdb = divide3( expb.getDenominator().toBigDecimal( cx ), expb.getNumerator().toBigDecimal( cx), cx);
        return new DecimalNumber(da.getBigDecimal().multiply(bdb, cx));
      }
    }

    if (a.isRational())
    {
      if (b.isRational())
      {
        ExpressionList fraction1 = (ExpressionList) a;
        ExpressionList fraction2 = (ExpressionList) b;
        return ExpressionList.create( multiplyInts(fraction1.getNumerator(), fraction2.getDenominator()),
            multiplyInts(fraction1.getDenominator(), fraction2.getNumerator()));
      }
      else if (b.isExactInteger())
      {
        // Watch for division by 1.
        try
        {
          if ( ((ExactNumber) b).getInt() == 1)
          {
            return a;
          }
        }
        catch (NotIntegerException e)
        {
          // Do nothing -- cannot be 1.
        }
        ExpressionList fraction1 = (ExpressionList) a;
        return ExpressionList.create( fraction1.getNumerator(), multiplyInts(fraction1.getDenominator(), (ExactNumber) b));
      }
      else
      if (b.isDecimal())
      {
        ExpressionList fa = (ExpressionList) a;
        DecimalNumber db = (DecimalNumber) b;
        // (n/d)/x = n/(d*x). d*x is rounded at cx before the division.
        return new DecimalNumber(divide3( fa.getNumerator().toBigDecimal( cx), fa.getDenominator().toBigDecimal( cx).multiply(db.getBigDecimal(), cx), cx));
      }
    }

    throw new EvalException("Unknown types in RealMath.divide: " +
                            a.toString() + "/" + b.toString(), true);
  }

  /**
   * Raise a Number to a power.
   *
   * @param a Any Numeric to be raised as a power.
   * @param b Any Numeric to be the power raised.
   * @return a^b.
   */
  public static NumberValue power2(Numeric a, Numeric b, MathContext cx)
  throws NumericException
  {
    // 1^(anything) is just 1.
    if (a.isSmallInt() && ((Constants) a).getInt() == 1)
    {
      // Checked only for small ints; a decimal 1.0 takes the general path.
      return Constants.ONE;  // 1 to any power is just 1
    }

    // Try doing the exact ExactNumber case, and return it if we can
    if (b.isExactInteger())
    {
      int power;
      try
      {
        // getInt throws when the exponent is outside int range. That is reported as an
        // EvalException.
        power = ((ExactNumber) b).getInt();
      }
      catch (NotIntegerException e)
      {
        throw new EvalException("RealMath:power: exponent " + b.toString() +
                                " is too large for my little head to handle.",
                                false);
      }

      // x ^ 1 = x
      if (power == 1)
      {
        // Returns a itself, of whatever kind.
        return a;
      }

      // x ^ 0 = 1
      if (power == 0)
      {
        // Exact 1 for every base, including decimals.
        return Constants.ONE;
      }

      if (a.isExactInteger())
      {
        ExactNumber ea = (ExactNumber) a;
        if (power < 0)
        {
          // x ^ -n = 1 / (x ^ n)
          return ExpressionList.create(Constants.ONE, (ExactNumber) power2(a, Constants.valueOf(-power), cx));
        }

        // Optimize for powers of two.
        BigInteger input = ea.getBigInteger();
        if (input.signum() > 0)   // For positive numbers only.
        {
          int offset = input.getLowestSetBit();
          if (offset > 0)
          {
            // Extract the power of 2 out of the number.
            input = input.shiftRight(offset);
            BigInteger result2 = BigIntegerConstants.ONE.shiftLeft(offset * power);
            // If the remaining part is 1, just return the power of 2.
            if (input.equals(BigIntegerConstants.ONE))
            {
              return ExactNumber.fromBigInteger(result2);
            }
            else
            {
              return ExactNumber.fromBigInteger(input.pow(power).multiply(result2));
            }
          }
        }

        // Negative and odd bases reach here.
        return ExactNumber.fromBigInteger(input.pow(power));
      }

      // (a/b)^c = a^c / b^c
      if (a.isRational())
      {
        ExpressionList efa = (ExpressionList) a;

        ExactNumber ena = efa.getNumerator();
        ExactNumber dena = efa.getDenominator();

        // A negative exponent swaps numerator and denominator. Example: (2/3)^-2 becomes (3/2)^2 =
        // 9/4.
        if (power < 0)
        {
          power = -power;
          ExactNumber temp = ena;
          ena = dena;
          dena = temp;
        }

        return ExpressionList.create(ExactNumber.fromBigInteger(ena.getBigInteger().pow(power)),
                                     ExactNumber.fromBigInteger(dena.getBigInteger().pow(power)));
      }

      // a^b, where a is decimal and b is integral
      // watch out for numeric overflow exception.
      if ( a.isDecimal() )
      {
        try
        {
          int exp = ((ExactNumber) b).getInt();
          // An ArithmeticException from BigDecimal.pow falls through to the fractional and
          // double-based approaches below.
          return new DecimalNumber( ((DecimalNumber) a).getBigDecimal().pow(exp, cx));
        }
        catch (ArithmeticException e)
        {
          // Do nothing here -- catch the exception just so we can fall through
          // to the next steps.
        }
        catch ( NotIntegerException e)
        {
        // Do nothing here -- catch the exception just so we can fall through
        // to the next steps.
        }
      }

    }

    // If b is not an ExactNumber, or a is not either an ExactNumber or a
    // fraction of ExactNumbers, we'll have to do rough calculations.

    // Next, try allowing fractional powers

    if ( b.isRational() )
    {
      ExpressionList efb = (ExpressionList) b;
      if (a.isExactInteger())
      {
        // a^(b/c), where a is an integer and b/c is a fraction.
        try
        {
          // Try to do the take-nth-root method when we can.
          int powerNumerator = efb.getNumerator().getInt();

          int powerDenominator = efb.getDenominator().getInt();

          // Try the case of just taking the simple root first
          if (powerNumerator == 1)
          {
            return exactNthRoot((ExactNumber) a, powerDenominator);
          }
          NumberValue n = power2(a, efb.getNumerator(), cx);
          // A negative numerator gives a fraction here, not an exact integer, so the root step is
          // skipped. Example: 8^(-2/3) gives 1/64.
          if (n.isExactInteger())
          {
            return exactNthRoot((ExactNumber) n, powerDenominator);
          }
        }
        catch (NotIntegerException e)
        {
          // If either numerator or denominator are too large for an int, then fail
          // this step and move on.
        }
      }

      // (a/b)^c = a^c / b^c
      if (a.isRational())
      {
        ExpressionList efa = (ExpressionList) a;
        // Each part is raised separately, so the result can stay exact. Example: (4/9)^(1/2) =
        // 2/3.
        return NumericMath.divide(power2( efa.getNumerator(), b, cx), power2( efa.getDenominator(), b, cx), cx);
      }
      else
      {
        // Try find the power by doing two steps.
        ExactNumber numerator = efb.getNumerator();
        ExactNumber denominator = efb.getDenominator();

        try
        {
          if ( (numerator.getInt() != 1) )
          {
            // If numerator is 1, then the two steps are redundant.
            // First raise a to the numerator, then take the denominator-th root.
            NumberValue iPower = power2( a, numerator, cx );

            if ( iPower.isReal() )
            {
              try
              {
                // A zero intermediate returns nothing here and falls through to the odd-root step.
                // A NumberFormatException from doubleValue switches the order: root first, then
                // the numerator power.
                if ( ((Numeric) iPower).doubleValue() != 0.0 )
                {
                  // Raise a^numerator to the power 1/denominator.
                  return power2( (Numeric) iPower, ExpressionList.fromInts( 1, denominator.getInt()), cx );
                }
              }
              catch (NumberFormatException e)
              {
                // Otherwise take the denominator-th root first, then raise that
                // to the numerator.
                NumberValue iPower2 = power2( a, ExpressionList.fromInts( 1, denominator.getInt()), cx );
                if ( iPower2.isReal() )
                {
                  return power2( (Numeric) iPower2, numerator, cx);
                }
              }
            }
          }

        }
        catch (NotIntegerException e)
        {
          // If numerator is not integral, then we can't do this step.
          // Go on to the next.
        }

        try
        {
          // An odd denominator allows taking the root of a negative number.
          if ( (efb.getDenominator().getInt() & 0x01) == 1)
          {
            // Try to take the odd root.
            double value = a.signum() < 0 ? -Math.pow(-a.doubleValue(), b.doubleValue())
                                          : Math.pow(a.doubleValue(), b.doubleValue());
            // NaN results go to the complex power code.
            if (Double.isNaN(value))
            {
              return ComplexMath.power( a, b, cx);
            }
            return new DecimalNumber( new BigDecimal( value, cx ));
          }
        }
        catch (NotIntegerException e)
        {
          // The denominator is too large for an int; keep going.
        }


      }
    }


    // Just use a reduced-precision approach:  use doubles
    // to calculate things the best we can.
    double ca = a.doubleValue();
    double pcb = Math.pow(ca, b.doubleValue());
    // Math.pow gives NaN for a negative base with a non-integral exponent. Those cases are
    // complex, so they go to ComplexMath.power.
    if (Double.isNaN(pcb))
    {
      return ComplexMath.power( a, b, cx);
    }

    // An infinite or zero double result means the answer is out of double range. The exponent is
    // split as x^(n+f) = x^n * x^f. Example: b = 1000.5 gives an exact-context a^1000 times the
    // double a^0.5.
    if (Double.isInfinite(pcb) || pcb == 0.0)
    {
      // The value is too extreme for the double to handle, so do
      // our own, much slower, version.

      // (x^n.d) = (x^n) * (x^d)
      BigDecimal bdb = b.toDecimal(cx).getBigDecimal();
      int bPower;
      BigDecimal bPowerTemp;
      try
      {
        // divideToIntegralValue truncates toward zero, so for a negative exponent both parts are
        // negative. Example: -3.25 splits into -3 and -0.25.
        bPowerTemp = bdb.divideToIntegralValue(BigDecimal.ONE, cx);
        bPower = bPowerTemp.intValueExact();
      }
      catch (ArithmeticException e)
      {
        // If the power is too large (> 2147483647)
        // then we're dealing with a really big number.

        throw new EvalException("RealMath:power(BigDecimal): exponent " + bdb.toString() +
                                " is too large for my little head to handle.",
                                false);
      }
      BigDecimal fraction = bdb.subtract(bPowerTemp, cx);
      double fractionValue = fraction.doubleValue();
      
      BigDecimal t2 = a.toDecimal(cx).getBigDecimal().pow(bPower, cx);
      // The fractional factor has only double precision, which limits the precision of the
      // product.
      BigDecimal t1 = new BigDecimal(Math.pow(ca, fractionValue), cx);

      return new DecimalNumber(t2.multiply(t1, cx));
    }

    // new BigDecimal(double, cx) rounds the exact binary value of the double to cx.
    return new DecimalNumber(new BigDecimal(pcb, cx));
  }

  /**
   * sin - Use doubles to calculate the sine, and return the result in a DecimalNumber.
   *
   * @param theta A Numeric to be taken the sine of.
   * @return A Numeric which holds the approximate sine of theta
   */
  public static Numeric sin(Numeric theta, MathContext cx)
  {
    // cx is not used. The result has double precision, as do the other double-based functions
    // below.
    return new DecimalNumber(Math.sin(theta.doubleValue()));
  }

  /**
   * asin - Use doubles to calculate the arcsine, and return the result in a DecimalNumber.
   *
   * @param value A Numeric to be taken the arcsine of.
   * @return A Numeric which holds the approximate arcsine of value
   */
  public static Numeric asin(Numeric value, MathContext cx)
  {
    return new DecimalNumber(Math.asin(value.doubleValue()));
  }

  /**
   * Return the sine cardinal function of the passed angle.
   * <p>
   * sinc(x) = sin(x)/x.  By this definition, sinc(0) = sin(0)/0 -> 1
   *
   * @param theta The angle to get the sine cardinal function of.
   * @return A Numeric object representing the sinc function of the passed angle.
   */
  public static Numeric sinc(Numeric theta, MathContext cx)
  throws NumericException
  {
    // Zero is handled before dividing, since sin(0)/0 would divide by zero.
    if ( compare( theta, Constants.ZERO, cx ) == 0 )
    {
      return Constants.ONE;
    }
    else
    {
      try
      {
        // An ArithmeticException from the division still yields 1, the limit at 0.
        return divide2(sin(theta, cx), theta, cx);
      }
      catch (ArithmeticException e)
      {
        // Based on the series expansion of sin(x), sinc(x) -> 1 when x -> 0.
        return Constants.ONE;
      }
    }
  }

  /**
   * cos - Use doubles to calculate the cosine, and return the result in a DecimalNumber.
   *
   * @param theta A Numeric to be taken the cosine of.
   * @return A Numeric which holds the approximate cosine of theta
   */
  public static Numeric cos(Numeric theta, MathContext cx)
  {
    return new DecimalNumber(Math.cos(theta.doubleValue()));
  }

  /**
   * acos - Use doubles to calculate the arccosine, and return the result in a DecimalNumber.
   *
   * @param value A Numeric to be taken the arccosine of.
   * @return A Numeric which holds the approximate arccosine of value
   */
  public static Numeric acos(Numeric value, MathContext cx)
  {
    return new DecimalNumber(Math.acos(value.doubleValue()));
  }

  /**
   * tan - Use doubles to calculate the tangent, and return the result in a DecimalNumber.
   *
   * @param theta A Numeric to be taken the tangent of.
   * @return A Numeric which holds the approximate tangent of theta
   */
  public static Numeric tan(Numeric theta, MathContext cx)
  {
    return new DecimalNumber(Math.tan(theta.doubleValue()));
  }

  /**
   * atan - Use doubles to calculate the arctangent, and return the result in a DecimalNumber.
   *
   * @param value A Numeric to be taken the arctangent of.
   * @return A Numeric which holds the approximate arctangent of value
   */
  public static Numeric atan(Numeric value, MathContext cx)
  {
    return new DecimalNumber(Math.atan(value.doubleValue()));
  }

  /**
   * atan2 - Use doubles to calculate the arctangent of y, x, and
   * return the result in a DecimalNumber.
   *
   * @param y A Numeric to be taken the arctangent of.
   * @param x A Numeric to be taken the arctangent of.
   * @return A Numeric which holds the approximate arctangent of y, x
   */
  public static Numeric atan2(Numeric y, Numeric x, MathContext cx)
  {
    return new DecimalNumber(Math.atan2(y.doubleValue(), x.doubleValue()));
  }

  /**
   * asec - Use doubles to calculate the arcsecant of value, and
   * return the result in a DecimalNumber.
   *
   * @param value A Numeric to be taken the arcsecant of.
   * @return A Numeric which holds the approximate arcsecant of value
   */
  public static Numeric asec(Numeric value, MathContext cx)
  {
    return new DecimalNumber(Math.acos(1.0 / value.doubleValue()));
  }

  /**
   * acsc - Use doubles to calculate the arccosecant of value, and
   * return the result in a DecimalNumber.
   *
   * @param value A Numeric to be taken the arccosecant of.
   * @return A Numeric which holds the approximate arccosecant of value
   */
  public static Numeric acsc(Numeric value, MathContext cx)
  {
    return new DecimalNumber(Math.asin(1.0 / value.doubleValue()));
  }

  /**
   * acot - Use doubles to calculate the arccotangent of value, and
   * return the result in a DecimalNumber.
   *
   * @param value A Numeric to be taken the arccotangent of.
   * @return A Numeric which holds the approximate arccotangent of value
   */
  public static Numeric acot(Numeric value, MathContext cx)
  {
    return new DecimalNumber(Math.atan(1.0 / value.doubleValue()));
  }

  /**
   * sinh - Use doubles to calculate the hyperbolic sine, and
   * return the result in a DecimalNumber.
   *
   * @param value A Numeric to be taken the hyperbolic sine of.
   * @return A Numeric which holds the approximate hyperbolic sine of value
   */
  public static Numeric sinh(Numeric value, MathContext cx)
  {
    double x = value.doubleValue();
    // Math.exp overflows to infinity once |x| exceeds about 709.
    return new DecimalNumber((Math.exp(x) - Math.exp(-x)) / 2.0);
  }

  /**
   * csch - Use doubles to calculate the hyperbolic cosecant, and
   * return the result in a DecimalNumber.
   *
   * @param value A Numeric to be taken the hyperbolic cosecant of.
   * @return A Numeric which holds the approximate hyperbolic cosecant of value
   */
  public static Numeric csch(Numeric value, MathContext cx)
  {
    double x = value.doubleValue();
    return new DecimalNumber(2.0 / (Math.exp(x) - Math.exp(-x)));
  }

  /**
   * cosh - Use doubles to calculate the hyperbolic cosine, and
   * return the result in a DecimalNumber.
   *
   * @param value A Numeric to be taken the hyperbolic cosine of.
   * @return A Numeric which holds the approximate hyperbolic cosine of value
   */
  public static Numeric cosh(Numeric value, MathContext cx)
  {
    double x = value.doubleValue();
    return new DecimalNumber((Math.exp(x) + Math.exp(-x)) / 2.0);
  }

  /**
   * sech - Use doubles to calculate the hyperbolic secant, and
   * return the result in a DecimalNumber.
   *
   * @param value A Numeric to be taken the hyperbolic secant of.
   * @return A Numeric which holds the approximate hyperbolic secant of value
   */
  public static Numeric sech(Numeric value, MathContext cx)
  {
    double x = value.doubleValue();
    return new DecimalNumber(2.0 / (Math.exp(x) + Math.exp(-x)));
  }


  /**
   * Divide one BigDecimal by another.
   *
   * @param a A BigDecimal.
   * @param b A BigDecimal.
   * @return A BigDecimal which is the result of dividing a by b.
   */
  public static BigDecimal divide3(BigDecimal a, BigDecimal b, MathContext cx)
  {
    // Rounds to cx. BigDecimal.divide throws ArithmeticException for a zero divisor, and for a
    // non-terminating quotient when cx has zero precision.
    return a.divide(b, cx);
  }

  /**
   * Find the floor of dividing ExactNumber num by ExactNumber denom.
   * I.e.  200/14 = 14, -7/2 = -4, etc
   *
   * <p>Very fast for small numbers, somewhat slower for big numbers.
   *
   * @param num The dividend.
   * @param denom The divisor.
   * @return The floor ExactNumber of the quantity num/denom
   */
  public static ExactNumber floorDivide(ExactNumber num, ExactNumber denom)
  {
    if (num.isSmallInt() && denom.isSmallInt())
    {
      int dividend = ((Constants) num).getInt();

      // Handle the fast int case here, and fall through to the
      // BigInteger code for other problems.

      if ( dividend == Integer.MIN_VALUE )
      {
        // Do nothing here.  This way, we'll fall down to the BigInteger code.
      }
      else
      {
        int divisor = ((Constants) denom).getInt();

        if ( dividend >= 0 )
        {
          // dividend is positive

          if ( divisor >= 0 )
          {
            // dividend is positive, divisor is positive.  The simple case.

            return Constants.valueOf(dividend / divisor);
          }
          else
          {
            // dividend is positive, divisor is negative.
            if ( dividend % divisor == 0 )
            {
              // Exact division.
              return Constants.valueOf( dividend / divisor );
            }
            else
            {
              // If the remainder isn't zero, then the floor is one below the
              // truncated quotient.  E.g. 17 // -3 = -5 - 1 = -6
              return Constants.valueOf( dividend / divisor - 1 );
            }
          }
        }

        // dividend must be negative at this point.
        if ( divisor < 0 )
        {
          // dividend is negative, divisor is negative.  The simple case.
          return Constants.valueOf(dividend / divisor);
        }

        // dividend is negative, divisor is positive.
        if ( dividend % divisor == 0 )
        {
          // Exact division.
          return Constants.valueOf(dividend / divisor);
        }
        else
        {
          // If the remainder isn't zero, then the floor is one below the
          // truncated quotient.  E.g. -17 // 3 = -5 - 1 = -6
          return Constants.valueOf( dividend / divisor - 1 );
        }
      }
    }

    // We won't be doing the int/int case, so take two BigIntegers and divide
    BigInteger a = num.getBigInteger();
    BigInteger b = denom.getBigInteger();

    // divideAndRemainder truncates toward zero. Example: -7 / 2 gives q = -3 and r = -1. The signs
    // differ, so the floor is -4.
    BigInteger[] dar = a.divideAndRemainder(b);
    if ( dar[1].equals( BigInteger.ZERO ))
    {
      // If a % b == 0, then floor(a/b) = a/b
      return ExactNumber.fromBigInteger(dar[0]);
    }
    else
    {
      // If a and b have different signs, the truncated quotient is one
      // above the floor.
      if ( a.signum() != b.signum() )
      {
        // Only a nonzero remainder with opposite signs puts the truncated quotient one above the
        // floor.
        return ExactNumber.fromBigInteger(dar[0].subtract( BigInteger.ONE ));
      }
      else
      {
        // Same signs:  the truncated quotient is the floor.
        return ExactNumber.fromBigInteger(dar[0]);
      }
    }
  }

  /**
   * Take the absolute value of a given Numeric.
   *
   * @param x a Numeric
   * @return A Numeric that represents |x|
   */
  public static Numeric absValue(Numeric x)
  {
    if (x.signum() < 0)
    {
      return x.negate();
    }
    else
    {
      return x;
    }
  }

  public static Numeric abs(Numeric x, MathContext mc)
  {
    if (x.signum() < 0)
    {
      return x.negate();
    }
    else
    {
      return x;
    }
  }

  /**
   * A convenience method:  Convert a Numeric to an int, or throw a
   * NotIntegerException if x is not sufficiently integral.
   */
  public static int toInt(Numeric x)
  throws NotIntegerException
  {
    if (x.isExactInteger())
    {
      return ((ExactNumber) x).getInt();
    }
    else
    {
      // Shared exception instance. getInt also throws it for integers outside int range.
      throw NotIntegerException.INSTANCE;
    }
  }

  /**
   * A convenience method:  Convert a Numeric to a long, or throw a
   * NotIntegerException if x is not sufficiently integral.
   */
  public static long toLong(Numeric x)
  throws NotIntegerException
  {
    if (x.isExactInteger())
    {
      return ((ExactNumber) x).longValue();
    }
    else
    {
      throw NotIntegerException.INSTANCE;
    }
  }

  /**
   * A convenience method:  Convert a Numeric to a BigInteger, or throw a
   * NotIntegerException if x is not sufficiently integral.
   */
  public static BigInteger toBigInteger(Numeric x)
  throws NotIntegerException
  {
    if (x.isExactInteger())
    {
      return ((ExactNumber) x).getBigInteger();
    }
    else
    {
      throw NotIntegerException.INSTANCE;
    }
  }


  public static ExactNumber addInts(ExactNumber n1, ExactNumber n2)
  {
    try
    {
      // Widening to long keeps an int sum from overflowing. Example: 2147483647 + 1 = 2147483648
      // goes through fromLong. Operands that do not fit an int make getInt throw, so the
      // BigInteger path is used instead.
      return ExactNumber.fromLong(((long) n1.getInt()) + ((long) n2.getInt()));
    }
    catch (NotIntegerException e)
    {
      return ExactNumber.fromBigInteger(n1.getBigInteger().add(n2.getBigInteger()));
    }
  }

  public static ExactNumber subtractInts(ExactNumber n1, ExactNumber n2)
  {
    try
    {
      // Widened to long for the same reason as addInts. Example: -2147483648 - 1 stays exact.
      return ExactNumber.fromLong(((long) n1.getInt()) - ((long) n2.getInt()));
    }
    catch (NotIntegerException e)
    {
      return ExactNumber.fromBigInteger(n1.getBigInteger().subtract(n2.getBigInteger()));
    }
  }

  public static int compareInts( ExactNumber i, ExactNumber j )
  {
    try
    {
      int ii = i.getInt();
      int ji = j.getInt();
      // Same -1, 0 or 1 convention as BigInteger.compareTo in the fallback.
      return ii < ji ? -1 : ii==ji ? 0 : 1;
    }
    catch ( NotIntegerException e )
    {
      // If one or both of the arguments are bignums, just do it the hard way.
      return i.getBigInteger().compareTo(j.getBigInteger());
    }
  }

  public static ExactNumber multiplyInts(ExactNumber n1, ExactNumber n2)
  {
    try
    {
      // Make sure that if one or other is a one, just return the other.
      int i1 = n1.getInt();
      int i2 = n2.getInt();

      // When either factor is one, the other operand object is returned as is, with no new
      // allocation.
      if (i1 == 1)
      {
        return n2;
      }
      else
      {
        if (i2 == 1)
        {
          return n1;
        }
      }
      // The product of two ints always fits in a long; the largest magnitude is (-2^31) * (-2^31)
      // = 2^62.
      return ExactNumber.fromLong( (long) i1 * i2);
    }
    catch (NotIntegerException e)
    {
      return ExactNumber.fromBigInteger(n1.getBigInteger().multiply(n2.getBigInteger()));
    }

  }

  public static ExactNumber multiplyInts3( ExactNumber n1, ExactNumber n2, ExactNumber n3 )
  {
    return multiplyInts( multiplyInts( n1, n2 ), n3 );
  }

  public static double approxLog2(Numeric z)
  throws NumericException
  {
    if (z.isSmallInt())
    {
      int z2 = ((Constants) z).getInt();
      if (z2 == 0)
      {
        // Zero gives 0.0 rather than negative infinity. A negative value gives NaN from Math.log.
        return 0.0;
      }
      else
      {
        return Math.log(z2) / LN_2;
      }
    }
    else if (z.isExactInteger())
    {
      double zd = ((ExactNumber) z).getBigInteger().doubleValue();
      // BigInteger.doubleValue overflows to infinity above about 2^1024. bitLength()-1 is then
      // floor(log2). Example: 2^2000 gives 2000.
      if (Double.isInfinite(zd))
      {
        return ((ExactNumber) z).getBigInteger().bitLength() - 1;
      }
      else
      {
        return Math.log(zd) / LN_2;
      }
    }
    else
    if (z.isDecimal())
    {
      return RealFormat.approxLog2(((DecimalNumber) z).getBigDecimal());
    }
    else
    if (z.isRational())
    {
      ExpressionList fz = (ExpressionList) z;
      ExactNumber nfz = fz.getNumerator();
      ExactNumber dfz = fz.getDenominator();

      // log2(n/d) = log2 n - log2 d.
      return approxLog2(nfz) - approxLog2(dfz);
    }
    else
    {
      throw new EvalException("RealMath.approxLog2 passed invalid argument " +
                              z.toString(), true);
    }
  }

  /**
   * Take the exact square root of an ExactNumber.  Negative numbers give an
   * imaginary result.
   *
   * @param number The number to take the square root of.
   * @return A NumberValue containing the root of the number.
   * @exception NotIntegerException Thrown when the root is not exact.
   */
  private static NumberValue exactRoot(ExactNumber number)
  throws NotIntegerException, NumericException
  {
    // Handle the small int case first, as those are comparatively simple to do.
    if (number.isSmallInt())
    {
      int number2 = number.getInt();

      if (number2 >= 0)
      {
        // For a negative value the result is 0 + i * sqrt(-n). Example: -9 gives 3i. A value that
        // is not a perfect square throws NotIntegerException.
        return exactIntSqrt(number2);
      }

      // The root of a negative number is purely imaginary.
      return ComplexValue.construct(Constants.ZERO, exactIntSqrt(-number2) );
    }

    BigInteger big_number = number.getBigInteger();

    if (big_number.compareTo(BigIntegerConstants.ZERO) >= 0)
    {
      return exactSqrt(big_number);
    }
    return ComplexValue.construct(Constants.ZERO, exactSqrt(big_number.negate()));
  }

  /**
   * Take an exact square root of number, or throw an exception if the number
   * is irrational.
   */
  private static ExactNumber exactSqrt(BigInteger number)
  throws NotIntegerException
  {
    // Try to take the exact root
    BigInteger root = isqrtFloor(number);
    // The floor root is squared and checked. Example: 50 gives 7, and 49 != 50, so it throws.
    BigInteger product = root.multiply(root);
    if (product.compareTo(number) == 0)
    {
      return ExactNumber.fromBigInteger(root);
    }
    throw NotIntegerException.INSTANCE;
  }
  
  /**
   * Integer square root (floor) by Newton's method.
   */
  private static BigInteger isqrtFloor(BigInteger x)
  {
        
        // Newton's method for the integer square root. The start value 2^ceil(bitLength/2) is
        // never below the root, and the loop stops once an iterate fails to shrink. Example: x =
        // 10 starts at 4, steps to 3, then repeats 3, so 3 is returned.
        BigInteger x0 = BigIntegerConstants.ONE.shiftLeft((x.bitLength() + 1) / 2);
        BigInteger x1 = x0.subtract( BigIntegerConstants.ONE );
        while (x1.compareTo(x0) < 0)
        {
            x0 = x1;
            x1 = x0.multiply(x0).add(x).divide(x0.shiftLeft(1));
        }
        return x0;
  }
  
  private static int intSqrt( int x )
  {
    // Done in long so that x0*x0 cannot overflow int. Example: x = 10 goes 10, 5, 3, 3 and returns
    // 3. For 0 and 1 the loop never runs, so the input is returned.
    long x0 = x;
    long x1 = (x + 1L)/2;
    while ( x1 < x0 )
    {
      x0 = x1;
      x1 = (x0*x0+x)/(x0+x0);
    }
    return (int) x0;
  }

  /**
   * An optimized alternative to exactSqrt for ints
   */
  public static ExactNumber exactIntSqrt(int number)
  throws NotIntegerException
  {
    // Try to take the exact root
    int root = intSqrt( number );
    // Cannot overflow, because the root of an int is at most 46340.
    int product = root * root;
    if (product == number )
    {
      return ExactNumber.fromInt(root);
    }
    throw NotIntegerException.INSTANCE;
  }

  /**
   * Take the nth-root of a given ExactNumber, when the root is some integer.
   *
   * <p>E.g., rootTo( 2^10, 5) = 4;
   *
   * @param number The number to take the root of.
   * @param root The root to take.  Must be positive for our purposes.
   * @return the root of number, if it is exact, throw an exception if not.
   * @exception NotIntegerException Throw when a perfect root is not found.
   */
  private static NumberValue exactNthRoot(ExactNumber number,
          int root)
  throws NotIntegerException, NumericException
  {
    if ( root == 2 )
    {
      // Square roots have their own optimized path.
      return exactRoot( number );
    }
    BigInteger big_number = number.getBigInteger();

    if (big_number.compareTo(BigIntegerConstants.ZERO ) >= 0)
    {
      return exactBigNthRoot(big_number, root);
    }

    // Only odd roots of negatives have a real root. Example: the cube root of -27 is -3. This
    // relies on root being positive; a negative odd root has remainder -1.
    if ((root % 2) == 1)
    {
      // A negative number only has an exact real root when the root is odd.
      return exactBigNthRoot(big_number.negate(), root).negate();
    }
    throw NotIntegerException.INSTANCE;
  }

  /**
   * Take an exact nth root of number, or throw an exception if the number
   * is irrational.
   */
  private static ExactNumber exactBigNthRoot( BigInteger number, int root)
  throws NotIntegerException
  {
    BigInteger n = nthRootFloor(number, root);
    // Try to take the exact root
    BigInteger answer = n.pow(root);
    if (answer.compareTo(number) == 0)
    {
      return ExactNumber.fromBigInteger(n);
    }
    throw NotIntegerException.INSTANCE;
  }

  /**
   * Integer nth root (floor) of x0 by Newton's method.
   */
  private static BigInteger nthRootFloor(BigInteger x0, int n)
  {
        final BigInteger n1 = BigInteger.valueOf(n);
        if (x0.signum() == 0)
        {
          return x0;
        }

        // Newton's method for the floor of the n-th root. The start value 2^ceil(bitLength/n) is
        // never below the true root. The loop runs only while the estimate keeps shrinking. The
        // step-down loop below is still needed. Example: 1024 with n = 5 starts at 8 and stops at
        // 5, and the step-down then gives 4.
        BigInteger x1 = BigInteger.ONE.shiftLeft((x0.bitLength()+(n-1))/n);
        BigInteger x = x1.subtract( BigIntegerConstants.ONE );
        while (x.compareTo(x1) < 0)
        {
            x1=x;
            x=x1.subtract( x1.pow(n).subtract(x0).divide( x1.pow(n-1).multiply(n1) ) );
        }
        // Step down until x1^n no longer exceeds x0.
        while ( x1.pow(n).compareTo(x0) > 0)
        {
          x1 = x1.subtract( BigInteger.ONE );
        }

        return x1;
  }


  public static int compare( Numeric a, Numeric b )
  {
    return compare( a, b, NumericMath.defaultContext );
  }

  public static int compare( Numeric a, Numeric b, MathContext cx )
  {
    // Try a comparison of two ExactNumbers, if we can
    if (a.isExactInteger())
    {
      ExactNumber ea = (ExactNumber) a;
      if (b.isExactInteger())
      {
        return ExactNumber.compare(((ExactNumber) a), ((ExactNumber) b));
      }
      else
      if (b.isRational())
      {
        ExpressionList fb = (ExpressionList) b;
        ExactNumber n = multiplyInts(ea, fb.getDenominator());

        return ExactNumber.compare(n, fb.getNumerator());
      }
    }
    else if (a.isRational())
    {
      ExpressionList fa = (ExpressionList) a;
      ExactNumber left;
      ExactNumber right;
      if (b.isExactInteger())
      {
        ExactNumber eb = (ExactNumber) b;

        left = fa.getNumerator();
        right =  multiplyInts(fa.getDenominator(), eb);
        return ExactNumber.compare(left, right);
      }
      else
      if (b.isRational())
      {
        ExpressionList fb = (ExpressionList) b;
        // Compares n1*d2 with n2*d1. Example: 1/3 vs 2/5 compares 5 with 6, giving -1.
        left = multiplyInts(fa.getNumerator(), fb.getDenominator());
        right =  multiplyInts(fb.getNumerator(), fa.getDenominator());

        return ExactNumber.compare(left, right);
      }
    }
    else if (a.isDecimal() && b.isDecimal())
    {
      // BigDecimal.compareTo ignores scale, so 2.0 and 2.00 compare equal.
      return ((DecimalNumber) a).getBigDecimal().compareTo(((DecimalNumber) b).getBigDecimal());
    }

    // Every other mix is compared as decimals at cx. toDecimal returns DecimalNumbers, so the
    // recursion ends in the decimal branch.
    return compare( a.toDecimal( cx ), b.toDecimal( cx ), cx );
  }

  public static Numeric min(Numeric a, Numeric b, MathContext mc)
  {
    // On a tie, min returns a.
    if (compare( a, b, mc ) <= 0)
    {
      return a;
    }
    return b;
  }

  public static Numeric max(Numeric a, Numeric b, MathContext mc)
  {
    // On a tie, max returns a.
    if (compare( a, b, mc )>= 0 )
    {
      return a;
    }
    return b;
  }

  public static Numeric reciprocal(Numeric n, MathContext mc)
  throws NumericException
  {
    if ( n.isRational() )
    {
      // Rationals flip exactly. Other kinds divide 1 by n through divide2.
      return ((ExpressionList) n).getReciprocal();
    }
    return divide2(Constants.ONE, n, mc);
  }

  public static NumberValue log(Numeric b, MathContext mc)
  {
    // The real logarithm is computed in double precision; negative inputs go to the complex
    // logarithm.
    if ( b.signum() >= 0 )
    {
      return new DecimalNumber( Math.log( b.doubleValue() ) );
    }

    return ComplexMath.ln( b, mc );
  }

  public static Numeric exp(Numeric power, MathContext mc)
  throws NumericException
  {
    double c_power = Math.exp( power.doubleValue() );
    // A double result of 0.0 means underflow and an infinite one means overflow. Both are
    // recomputed through power2 with E.
    if ( c_power != 0.0 && !Double.isInfinite(c_power) )
    {
      return new DecimalNumber( c_power );
    }

    // The double result underflowed or overflowed, so compute e^power
    // with the general power code.
    return (Numeric) power2(E, power, mc);
  }

  public static ExactNumber floor(Numeric x)
  throws NumericException
  {
    return floor( x, NumericMath.defaultContext );
  }

  /**
   * Round a Numeric down to its immediate lesser neighbor ExactNumber.
   *
   * @param x A Numeric to round.
   * @return An ExactNumber representing the immediate lesser exact integral value
   * of x.  E.g., x = 5.6 -> 5, x = 8 -> 8, x = -5.6 -> -6.
   */
  public static ExactNumber floor( Numeric x, MathContext cx)
  throws NumericException
  {
    if ( x.isExactInteger() )
    {
      return (ExactNumber) x;
    }
    else if ( x.isRational())
    {
      int n = 0;
      int d = 0;

      try
      {
        n = ((ExpressionList) x).getNumerator().getInt();
        d = ((ExpressionList) x).getDenominator().getInt();

        // Java integer division always truncates, so compensate for negatives.
        if ( n < 0 )
        {
          return ExactNumber.fromInt(n/d - 1);
        }
        else
        {
          return ExactNumber.fromInt(n/d);
        }
      }
      catch ( NotIntegerException e )
      {
        BigInteger nb = ((ExpressionList) x).getNumerator().getBigInteger();
        BigInteger db = ((ExpressionList) x).getDenominator().getBigInteger();

        if ( nb.signum() == -1 )
        {
          return ExactNumber.fromBigInteger((nb.divide( db )).subtract( BigInteger.ONE ));
        }
        else
        {
          return ExactNumber.fromBigInteger(nb.divide( db) );
        }
      }
    }
    else if ( x.isDecimal() )
    {
      BigDecimal bx = ((DecimalNumber) x).getBigDecimal();

      try
      {
        // Decimals with integral value, such as 5.00 whose stripped scale is 0, convert exactly.
        // They never reach the adjustment below.
        if (bx.signum() == 0 || bx.scale() <= 0 ||
            bx.stripTrailingZeros().scale() <= 0)
        {
          return ExactNumber.fromBigInteger(bx.toBigIntegerExact());
        }
      }
      catch ( ArithmeticException e )
      {

        // Should never happen.
        System.err.println( "RealMath.floor  Unexpected exception in converting "+bx);
      }

      // toBigInteger truncates toward zero. Example: -5.6 gives -5, and then -6.
      BigInteger bignum = bx.toBigInteger();

      // Negative numbers are a little tricky:
      //  2.2.toBigInteger() -> 2 (floor)
      //  (-2.2).toBigInteger() -> -2 (ceil)
      if ( bx.signum() == -1 )
      {
        return ExactNumber.fromBigInteger(bignum.subtract( BigInteger.ONE ));
      }
      else
      {
        return ExactNumber.fromBigInteger( bignum );
      }
    }
    else
    {
      throw new EvalException( "Unsupported type in RealMath.floor():"
          +x.getClass().getName(),
          false);
    }
  }

  public static ExactNumber ceil( Numeric x )
  throws NumericException
  {
    return ceil( x, NumericMath.defaultContext );
  }

  /**
   * Round a Numeric up to its immediate greater neighbor ExactNumber.
   *
   * @param x A Numeric to round.
   * @return An ExactNumber representing the immediate greater exact integral value
   * of x.  E.g., x = 5.6 -> 6, x = 8 -> 8, x = -5.6 -> -5.
   */
  public static ExactNumber ceil( Numeric x, MathContext mc)
  throws NumericException
  {
    if ( x.isExactInteger() )
    {
      return (ExactNumber) x;
    }
    else if ( x.isRational() )
    {
      int n = 0;
      int d = 0;

      try
      {
        n = ((ExpressionList) x).getNumerator().getInt();
        d = ((ExpressionList) x).getDenominator().getInt();

        // Truncation already rounds a negative value up. Example: 7/2 gives 3 + 1 = 4, and -7/2
        // gives -3. This requires a positive denominator and a numerator not divisible by it.
        if ( n < 0 )
        {
          return ExactNumber.fromInt(n/d);
        }
        else
        {
          return ExactNumber.fromInt(n/d +1);
        }

      }
      catch ( NotIntegerException e )
      {
        BigInteger nb = ((ExpressionList) x).getNumerator().getBigInteger();
        BigInteger db = ((ExpressionList) x).getDenominator().getBigInteger();

        if (nb.signum() == -1)
        {
          return ExactNumber.fromBigInteger(nb.divide( db));
        }
        else
        {
          return ExactNumber.fromBigInteger(nb.divide( db).add( BigInteger.ONE ));
        }
      }
    }
    else if (x.isDecimal() )
    {

      BigDecimal bx = ((DecimalNumber) x).getBigDecimal();

      try
      {
        if (bx.signum() == 0 || bx.scale() <= 0 ||
            bx.stripTrailingZeros().scale() <= 0)
        {
          return ExactNumber.fromBigInteger(bx.toBigIntegerExact());
        }
      }
      catch ( ArithmeticException e )
      {

        // Should never happen.
        System.err.println( "RealMath.ceil  Unexpected exception in converting "+bx);
      }

      BigInteger bignum = bx.toBigInteger();

      // Negative numbers are a little tricky:
      //  2.2.toBigInteger() -> 2 (floor)
      //  (-2.2).toBigInteger() -> -2 (ceil)
      if ( bx.signum() == -1 )
      {
        return ExactNumber.fromBigInteger( bignum );
      }
      else
      {
        return ExactNumber.fromBigInteger(bignum.add( BigInteger.ONE ));
      }
    }
    else
    {
      throw new EvalException( "Unsupported type in RealMath.ceil(): "+x.getClass().getName(),
              false);
    }
  }

  /**
   * Truncate a Numeric to an integral value, dropping the fractional part.
   * Equivalent to Math.floor if number is positive and Math.ceil if number
   * is negative.
   *
   * @param x A Numeric to truncate.
   * @return An ExactNumber representing the truncated value.
   * E.g., number = pi -> 3, number = -pi -> -3, number = 2 -> 2, etc.
   */
  public static ExactNumber truncate( Numeric x, MathContext mc)
  throws NumericException
  {
    if ( x.isExactInteger() )
    {
      return (ExactNumber) x;
    }
    else if ( x.isRational() )
    {
      int n = 0;
      int d = 0;

      try
      {
        n = ((ExpressionList) x).getNumerator().getInt();
        d = ((ExpressionList) x).getDenominator().getInt();

        // Java int division truncates toward zero. Example: -7/2 gives -3.
        return ExactNumber.fromInt(n/d);

      }
      catch ( NotIntegerException e )
      {
        BigInteger nb = ((ExpressionList) x).getNumerator().getBigInteger();
        BigInteger db = ((ExpressionList) x).getDenominator().getBigInteger();

        return ExactNumber.fromBigInteger(nb.divide( db));
      }
    }
    else if (x.isDecimal() )
    {
      BigDecimal bx = ((DecimalNumber) x).getBigDecimal();

      try
      {
        if (bx.signum() == 0 || bx.scale() <= 0 ||
            bx.stripTrailingZeros().scale() <= 0)
        {
          return ExactNumber.fromBigInteger(bx.toBigIntegerExact());
        }
      }
      catch ( ArithmeticException e )
      {

        // Should never happen.
        System.err.println( "RealMath.truncate  Unexpected exception in converting "+bx);
      }

      BigInteger bignum = bx.toBigInteger();

      // toBigInteger truncates.
      return ExactNumber.fromBigInteger( bignum );
    }
    else
    {
      throw new EvalException( "Unsupported type in RealMath.truncate():"+x.getClass().getName(),
              true);
    }
  }

  /**
   * Return the modulus portion of (a/b), intended to mimic Python-style
   * modulus arguments:  the result will have the sign of b.
   */
  public static Numeric mod(Numeric a, Numeric b, MathContext cx)
  throws NumericException
  {
    int na, nb;
    // Fast path:  if both a and b are small ints, then we will just
    // use Java's % operator.
    if (a.isSmallInt() && b.isSmallInt())
    {
      na = ((Constants) a).getInt();
      nb = ((Constants) b).getInt();
      if (na >= 0)
      {
        if ( nb > 0 )
        {
          // First case is easy -- java % will just work.
          return Constants.valueOf(na % nb);
        }
        int rem = na % nb;
        if ( rem != 0 )
        {
          rem += nb;
        }
        return Constants.valueOf(rem);
      }

      if ( nb < 0 )
      {
        return Constants.valueOf(na % nb);
      }

      int rem = na % nb;
      if ( rem != 0 )
      {
        rem += nb;
      }
      return Constants.valueOf(rem);
    }

    // If a and b are both exact integers, then we will just use a cheaper
    // BigInteger modulus.
    if (a.isExactInteger() && b.isExactInteger())
    {
      BigInteger ba = ((ExactNumber) a).getBigInteger();
      BigInteger bb = ((ExactNumber) b).getBigInteger();

      // BigInteger.mod accepts only a positive modulus. Other signs use remainder, which takes the
      // sign of a, and then correct it.
      if ( bb.signum()> 0 )
      {
        // Simple case.
        return ExactNumber.fromBigInteger( ba.mod( bb ));
      }

      BigInteger result = ba.remainder( bb );

      // Make sure result has the same sign as b (for this function at least),
      // don't use the underlying abs rules of BigInteger.remainder().
      if ( result.signum() != 0 && result.signum() != bb.signum() )
      {
        result = result.add( bb );
      }

      return ExactNumber.fromBigInteger( result );
    }

    // General case:  a - b * floor(a/b)
    Numeric result = subtract3(a, multiply2(b, floor(divide2(a, b, cx), cx), cx), cx);

    // Enforce that either the result is 0, or it has the same sign as b.
    int resultSign = result.signum();
    int bSign = b.signum();

    if (resultSign != 0 && resultSign != bSign)
    {
      result = add2(b, result, cx);
    }

    // Rounding in divide2 and floor can leave a decimal result with the wrong sign or outside the
    // range from 0 to b. Any such value becomes zero.
    if ( result.isDecimal() )
    {
      resultSign = result.signum();
      if ( resultSign == 0 || (resultSign != 0 && resultSign != bSign))
      {
        return DecimalNumber.ZERO;
      }

      // Guard against round-off errors.
      if ( bSign == 1 )
      {
        if ( compare(DecimalNumber.ZERO, result, cx) > 0 || compare(result, b, cx) > 0 )
        {
          return DecimalNumber.ZERO;
        }
      }
      else if ( compare(DecimalNumber.ZERO, result, cx) < 0 || compare (result, b, cx) < 0 )
      {
        return DecimalNumber.ZERO;
      }
    }


    return result;
  }

  /**
   * Format the Real argument into a string.  mode selects the formatting
   * style.
   */
  public static String format( Numeric x, int digits, int exponentPrecision, int mode, RoundingMode rm )
  {
    //we show a fixed number of digits all the time let's try to insure that there are at least
    //two so we are not so rounded we lose all information
    if ( x.isDecimal() )
    {
      // If it's a decimal number, then format it directly.
      return formatDecimal( (DecimalNumber) x, digits, exponentPrecision, mode, rm );
    }
    else
    {
      // The context keeps at least two significant digits. Example: 1 digit still converts with 2.
      return format( x, digits, exponentPrecision, mode, rm, new MathContext( Math.max( digits, 2), rm ) );
    }
  }

  public static String format( Numeric x, int digits, int exponentPrecision,
          int mode, RoundingMode rm, MathContext cx )
  {
    if ( x.isDecimal() )
    {
      // If it's a decimal number, then format it directly.
      return formatDecimal( (DecimalNumber) x, digits, exponentPrecision, mode, rm );
    }

    // Convert to a decimal and format that.
    return formatDecimal( x.toDecimal( cx ), digits, exponentPrecision, mode, rm );
  }

  public static String formatQuotient( Numeric a, Numeric b,
          int digits, int exponentPrecision,
          int mode, RoundingMode rm)
  throws NumericException
  {
    // Same logic as in RealMath.format
    int cx_prec = Math.max( digits, 2);

    // Only the numbers-after-decimal mode needs extra precision.
    if (mode == 3)
    {
      // Adds one digit per power of ten in |a/b| to the digit count, plus 2 spare. Example: a
      // = 1024 and b = 1 give ceil(10 / 3.32) = 4, so with 10 digits the precision is 16.
      int l_scale = (int) Math.ceil((approxLog2( absValue( a ))
                     - approxLog2( absValue( b )))
                    /LOG2_10) + digits + 2;
      if ( l_scale > cx_prec )
      {
        cx_prec = l_scale;
      }
    }

    return formatQuotient( a, b, digits, exponentPrecision, mode, rm,
                             new MathContext( cx_prec, rm ) );
  }

  private static String formatQuotient( Numeric a, Numeric b,
          int digits, int exponentPrecision,
          int mode, RoundingMode rm, MathContext cx )
  throws NumericException
  {
    // Since this procedure does only one operation and then calls
    // formatDecimal, we'll put that calculation into a common block
    return formatDecimal( divide2(a, b, cx).toDecimal( cx ), digits, exponentPrecision, mode, rm );
  }

  private static String formatDecimal(DecimalNumber ndbl, int digits,
          int exponentPrecision, int mode, RoundingMode rm )
  {
    BigDecimal ndecimal = ndbl.getBigDecimal();

    // Check for range limits.
    RealFormat.checkRange(ndecimal);

    // mode codes, as the format built-ins pass them: 0 is plain, 3 is decimal places, 1 is
    // scientific, 2 is engineering, and any other value (4) is significant digits.
    if ( mode == 0 )
    {
      return RealFormat.formatPlain( ndecimal );
    }
    else if ( mode == 3 )
    {
      return RealFormat.formatDecimalPlaces(ndecimal, digits);
    }
    else if ( mode == 1 )
    {
      return RealFormat.formatScientific(ndecimal, digits);
    }
    else if ( mode == 2 )
    {
      return RealFormat.formatEngineering(ndecimal, digits);
    }
    else  // any other mode
    {
      return RealFormat.formatSignificant(ndecimal, digits);
    }
  }


  public static ExactNumber quotient(ExactNumber op1, ExactNumber op2)
  {
    // Calculate the truncation of op1/op2 (ala division in languages
    // such as C++)
    try
    {
      // Done in long because MIN_VALUE / -1 overflows int but fits a long. Java division truncates
      // toward zero, so -7 / 2 gives -3.
      return ExactNumber.fromLong(
              ((long) op1.getInt()) / ((long) op2.getInt()));
    }
    catch (NotIntegerException e)
    {
      return ExactNumber.fromBigInteger(op1.getBigInteger().divide(op2.getBigInteger()));
    }
  }

  public static Numeric clamp(Numeric n, Numeric min, Numeric max)
  {
    // Reversed bounds are swapped. Example: clamp(5, 10, 0) uses the range 0 to 10 and gives 5.
    // Comparisons use the default context.
    if ( compare( min, max ) > 0 )
    {
      Numeric temp = min;
      min = max;
      max = temp;
    }
    
    if ( compare( n, min ) < 0 )
    {
      n = min;
    }
    
    if ( compare( n, max ) > 0 )
    {
      n = max;
    }
    
    return n;
  }
}
