package calrira.expr;

import calrira.builtin.UndefinedFunctionException;
import calrira.date.DateFormatter;
import calrira.date.TimeZoneLookup;
import calrira.errors.ConformanceException;
import calrira.errors.NotIntegerException;
import calrira.interval.DomainException;
import calrira.interval.IntervalValue;
import calrira.interval.NumericException;
import calrira.symbolic.ComparisonContext;
import calrira.units.DimensionListMath;
import calrira.units.DimensionLists;
import calrira.units.Unit;
import calrira.units.UnitMath;

import java.util.TimeZone;

/**
 * Represents the conversion of a value into other units (the -> operator).
 */
public class ConvertExpression  extends BaseExpression2 implements ExpressionNode  {

    public static final String CONVERT_NAME = "convert";


    public ConvertExpression(Expression a, Expression b) {
        super(2);
        appendChild(a);
        appendChild(b);
    }


    /**
     * Converts one expression into another.  The first arg is the
     * expression which must have units (or be unitless),
     * and the second expression indicates what we want to convert to,
     *  It may be a unit, list of
     *  units, or an expression supporting a toString() method.
     * It may also be that the second expression will not be used, but
     * is only passed around to provide context for error messages.
     */

    public static String convertValue(Expression a, Expression b,
        Environment env) throws NumericException, EvaluationException {
        // a is never reassigned in this method, so ta and a name the same value; only b is
        // replaced by its evaluated form below.
        Expression ta   = a;
        Expression outp = null;

        StringBuffer answer = new StringBuffer();

        // The unevaluated target, used for symbol names and error context.
        Expression to = b;

        // The right side is evaluated here, while to keeps the unevaluated form so a symbol's name
        // stays available for date-formatter lookup, function calls and error messages.
        b = b.evaluate(env);

        // A unit converted to a list of units is broken into mixed units: every element but the
        // last gets the truncated whole count, and the last gets whatever remains.
        if (ta instanceof UnitExpression && b instanceof ListExpression)
        {
            int numelem = b.getChildCount();

            Unit remainderunit = ((UnitExpression) a).getUnit();

            boolean suppressfirstcomma = false;

            // An interval is split: each endpoint goes through the same list by a recursive call,
            // and the two results are returned as a bracketed pair.
            if (remainderunit.getScale().isInterval()) {
                IntervalValue iv = (IntervalValue) remainderunit.getScale();

                // Convert the two endpoints individually
                String outp1str = convertValue(
                    new ScaledUnitExpression(iv.getStart(),
                                         remainderunit.getDimensionList()),
                    b, env);

                String outp2str = convertValue(
                    new ScaledUnitExpression(iv.getEnd(),
                                         remainderunit.getDimensionList()),
                    b, env);

                return "[(" + outp1str + "), (" + outp2str + ")]";
            }

            for (int i = 0; i < numelem; i++)
            {

                Expression te = b.getChild(i);

                String ident = null;

                // A string element is looked up as a symbol; its text is kept in ident and printed
                // after that element's value as a label.
                if (te instanceof StringValue)
                {
                    ident = ((StringValue) te).getString();
                    SymbolDefinition sd = env.getSymbolDefinition(ident, false);
                    if (sd == null)
                    {
                        throw new ExpressionException(
                          "ConverterExpression: Error: unknown string \"" +
                          ident + "\" in conversion.", te);
                    }
                    te = sd.getValue();
                }

                // Any element that is still not a unit after lookup abandons the whole breakdown,
                // discarding text already built; the caller treats null as unconvertible.
                if (! (te instanceof UnitExpression))
                {
                    return null;
                }

                Unit ntu = ((UnitExpression) te).getUnit();

                try {
                    // If the first unit's integer value is zero, skip it and
                    // write no comma before the next result.
                    if (i == 0) {
                        try {
                            // A zero-valued first element is a placeholder: it produces no output,
                            // and the flag keeps the next result from being preceded by a comma.
                            if (UnitMath.toInt(ntu) == 0) {
                                suppressfirstcomma = true;
                                continue;
                            }
                        } catch (NotIntegerException ni) {
                            // Not an integer value; convert it normally.
                        }
                    }

                    // For 70 inches against [feet, inches]: 70/12 is 5.83, truncated to 5; 5 feet
                    // is 60 inches, so 10 inches is carried to the last element.
                    if (i < numelem - 1)
                    {
                        // We're not at the end of the list yet, so take the
                        // whole number of this unit out of the remainder.

                        Unit wholeCount = UnitMath.truncate(UnitMath.divide(remainderunit, ntu));

                        // What is left over is converted in the next round.
                        remainderunit = UnitMath.subtract(remainderunit,
                                    UnitMath.multiply(wholeCount, ntu));

                        // As long as this isn't the first one, output a comma and space
                        // to separate the results
                        if (suppressfirstcomma == false && i > 0)
                            answer.append(", ");

                        // After a skipped first unit, don't show a zero value
                        if (suppressfirstcomma) {
                            // While the flag is still set, zero counts are dropped as well, so
                            // leading zero fields never appear.
                            try {
                                if (UnitMath.toInt(wholeCount) == 0) {
                                    continue;
                                }
                            } catch (NotIntegerException ni) {
                                // Not an integer value; show it.
                            }
                        }

                        // Cleared once a value is printed, so every later element gets a comma
                        // separator.
                        suppressfirstcomma = false;

                        Expression outu = UnitExpression2.of(wholeCount);

                        String ot = env.format(outu);
                        answer.append(ot);
                    }
                    else
                    {

                        // Check for case handled above
                        try {
                            // A zero-valued last element ends the breakdown with what has been
                            // built so far, and the remainder is not shown.
                            if (UnitMath.toInt(ntu) == 0) {
                                return new String(answer);
                            }
                        } catch (NotIntegerException ni) {
                            // Not an integer value; convert it normally.
                        }

                        // As long as this isn't the first one, output a comma and space
                        // to separate the results
                        if (suppressfirstcomma == false && i > 0)
                            answer.append(", ");

                        // OK, we're at the end of the list, so convert the
                        // whole remainder into the last unit.

                        Expression outu = UnitExpression2.of(remainderunit);

                        // The last element goes back through convertValue with a single unit as
                        // target, so the remainder keeps its fraction instead of being truncated.
                        String ot = convertValue(outu, te, env);
                        answer.append(ot);
                    }

                    if (ident != null)
                    {
                        answer.append(" ");
                        answer.append(ident);
                    }
                } catch (ConformanceException e) {
                    // Reported against the unevaluated target so the message shows what the user
                    // wrote.
                    throw new ExpressionConstructionException(
                        "Arguments not conformal in conversion.", e, to, env);
                }
            } // for

            return new String(answer);

        }


		// First, see if a is some sort of UnitExpression.  If so,
		// try to do the conversion as a simple multiplication
		if (a instanceof UnitExpression)
		{
			// A conversion divides a by the evaluated target; it conforms only when the quotient
			// is dimensionless, and that number is the answer.
			Expression conv;
			String correctoutputname = null;

			// A string target is parsed as an expression, and its text is kept so it can be
			// printed after the number.
			if (b instanceof StringValue)
			{
				correctoutputname = ((StringValue) b).getString();

				// We've got a string value.  Let's try to evaluate
				// it as an Expression by parsing it.
				try {
					b = env.parse(correctoutputname).evaluate(env);
                } catch (FunctionException e) {
                    // Function errors pass through unchanged; every other failure is wrapped with
                    // the offending string.
                    throw e;
				} catch (Exception e) {
					throw new ExpressionException(
						"ConverterExpression:  error in parsing string: " +
						correctoutputname + ":\n " + e, b);
				}
			}

            // b must have units.  Let's try to divide by it.
			if (b instanceof UnitExpression)
			{
				try {
                    conv = MultiplyExpression.divide(a, b, env);
					conv = conv.evaluate(env);
				} catch (DomainException e) {
					throw new ExpressionException("Divide by zero", b);
				} catch (ConformanceException e) {
					throw new ExpressionConstructionException(
						"Conformance exception:", e, b, env);
				} catch (NumericEvaluationException nee) {
					// Any numeric failure in the product is reported as division by zero against
					// the target.
					throw new NumericEvaluationException(
						"Conversion would require dividing by zero: ", b);
				}

				if (conv instanceof UnitExpression)
				{
					Unit cu = ((UnitExpression) conv).getUnit();

					// A dimensionless result is printed, followed by the target's text when it
					// came from a string.
					if (UnitMath.isDimensionless(cu) )
					{
						// The conversion had no units remaining.
						String cs = env.format(conv);

						answer.append(cs);

						if (correctoutputname != null)
							answer.append(" " + correctoutputname);

						return new String(answer);
					}
					else
					{
						// Check the reciprocal for maybe the user
						// mistakenly inverted the expression.
						try {
                            // If the reciprocal of a times the target is dimensionless, that value
                            // is returned with a warning line in front of it.
                            Expression ra = MultiplyExpression.divide(
                                MultiplyExpression.reciprocal(a, env), b, env);
							ra = ra.evaluate(env);

							if ( UnitMath.isDimensionless(
								((UnitExpression) ra).getUnit()))
							{
								answer.append(
								" Warning: reciprocal conversion\n"
								);
								String cs = env.format(ra);

								answer.append(cs);

								if (correctoutputname != null)
									answer.append(" " + correctoutputname);

								return new String(answer);
							}
						} catch (ConformanceException e) {
							throw new ExpressionConstructionException(
								"Conformance error:", e, b, env);
						} catch (ExpressionException | DomainException | NumericEvaluationException e) {
							// The reciprocal can't be converted either;
							// report the conformance error below.
						}


						// Neither the straight conversion nor the reciprocal
						// conversion worked

						answer.append(" Conformance error\n");

						// No return follows this report: the text stays in answer and is returned
						// by the non-empty check near the end, unless a later branch returns
						// first.
						Unit ua = ((UnitExpression) a).getUnit();

						answer.append("   " +  "Left side is: " +
							 UnitMath.formatUnit(ua, env.getDimensionManager()));

						answer.append(
							" (" +
								env.getDimensionListManager().describe(
									ua.getDimensionList()) + ")\n");

						Unit ub = ((UnitExpression) b).getUnit();

						answer.append(
						"  Right side is: " +
							 UnitMath.formatUnit(ub, env.getDimensionManager()));
						answer.append(
							" (" +
								env.getDimensionListManager().describe(
										ub.getDimensionList()) + ")\n");


						// Suggestions are built from the dimensions of the failed quotient cu, not
						// from either side alone.
						String s = conversionSuggestions(env, cu);

						if (s != null)
							answer.append(s);

					}
				}

			} // if b instanceof UnitExpression
		} // if a instanceof UnitExpression


		// If a is a date expression, then see if b is a text
		// specification for a date to convert to.
		if (ta instanceof DateValue) {

			// A date's formatter can come from a formatter value, a named format string, a
			// [formatter, time zone name] pair, or the name of an unevaluated symbol. Only a found
			// formatter ends the conversion here; otherwise later checks run.
			DateFormatter dateformatter = null;

			TimeZone outtz = null;

			// First, see if b is a date formatter.
			if (b instanceof DateFormatterExpression) {
				DateFormatterExpression dv = (DateFormatterExpression) b;
				dateformatter = dv.getFormatter();
			} else if (b instanceof StringValue) {
				// See if it's a string we recognize as a date format
				String dateformatstring = ((StringValue) b).getString();

				dateformatter = env.getDateFormatterManager().getFormatter(dateformatstring);
			} else if (b instanceof ListExpression && b.getChildCount() == 2) {
				// See if we have things that look like [date formatter, time zone name]
				ListExpression list = (ListExpression) b;

				Expression firstexpr = list.getChild(0);

				if ( firstexpr instanceof DateFormatterExpression) {
					dateformatter = 
						((DateFormatterExpression) firstexpr).getFormatter();

					// Now see if the second expression is a String
					// referring to a time zone.

					Expression secondexpr = list.getChild(1);

					if (secondexpr instanceof StringValue) {

						String timezonename = ((StringValue) secondexpr).getString();

						outtz = TimeZoneLookup.lookup(timezonename);

						// An unknown time zone prints a warning and clears the formatter, so the
						// date falls through to the remaining checks instead of being formatted.
						if (outtz == null) {
							env.outputln("Warning: Converting time " + 
								env.format(a) + 
								" failed.  No timezone named '" + 
								env.format(secondexpr) + "' found.");
							dateformatter = null;
						}
					} else {
						// A pair whose second element is not a string is not treated as a date
						// format.
						dateformatter = null;
					}
				}
			} else if (to instanceof SymbolExpression) {
				// See if the text is a symbol naming a date-formatter
				dateformatter = env.getDateFormatterManager().getFormatter(((SymbolExpression) to).getSymbolName());
			}

			if (dateformatter != null) {
				String out = dateformatter.format(
							 ((DateValue) a).getDate(), outtz,
							 env);

				return out;
			} 
		} // if a instanceof DateValue

		// If a is not being converted to a date expression, and a is a
		// ListExpression, then assume that we want to convert each element
		// individually.
		if (ta instanceof ListExpression) {
			// Each list element is converted against the same target, and the results are joined
			// in brackets with each one after the first on a new line.
			ListExpression list = (ListExpression) ta;
			int listsize = ta.getChildCount();

			answer.append ("[");

			for (int i=0; i<listsize; i++) {
				if (i > 0) {
					answer.append (", \n ");
				}

				boolean printedLabel = false;

				// If it's a string that happens to name a unit, be sure to print
				// the label
				Expression child = list.getChild(i);

				if (child instanceof StringValue) {
					String labelname = ((StringValue) child).getString();
					// A string element that names a known unit is converted as that unit and
					// printed as "name = result", or as the bare name when it cannot be converted.
					Unit knownunit = env.getUnitManager().getUnit(labelname);
					if (knownunit != null) {
						// It's a known unit.  Use the label on the output
						Expression convexpr = UnitExpression2.of(knownunit);
						String partialconv = convertValue(convexpr, b, env);

						if (partialconv == null) {
							answer.append (labelname);
						} else {
							answer.append (labelname + " = " + partialconv);
						}
						printedLabel = true;
					}
				}

				if (!printedLabel) {
					// Convert the current element without extra label
					String partialconv = convertValue(list.getChild(i), b, env);
					if (partialconv != null) {
						answer.append (partialconv);
					} else {
						// An element that cannot be converted is printed as it stands.
						answer.append(env.format(list.getChild(i)));
					}
				}
			}

			answer.append ("]");
			return new String(answer);
		}

		// Try to call a function named by the target with a as its argument.
		String nametocall = null;

		// First, try to get the name of the object we want to convert to
		if (b instanceof SymbolExpression) {
			// An undefined symbol evaluates to itself, so b may still be a symbol; otherwise the
			// unevaluated to supplies the name of a defined symbol.
			nametocall = ((SymbolExpression) b).getSymbolName();
		} else if (to instanceof SymbolExpression) {
			nametocall = ((SymbolExpression) to).getSymbolName();
		}

		if (nametocall != null) {
			// OK, we have a name, let's try to call it with just one
			// argument
			ArgumentList args = new ArgumentList(1);
			args.append(ta);

			try {
				// The target's name is tried as a one-argument function applied to ta, and its
				// formatted result is the answer.
				outp = env.getFunctionManager().
					callFunction(nametocall, env, args, null, true, null);

				return env.format(outp);
			} catch (UndefinedFunctionException e) {
				// Do nothing
			} catch (EvaluationException ee) {
				// Other evaluation errors print a warning and the error, then fall through to the
				// remaining checks; an undefined function is passed over silently.
				env.outputln("Warning: Tried to call " + nametocall + "[] but it didn't work.");
				env.outputln(ee.toString());
			}
		}


        // If we've output anything in our answer at all, we're done.
        if (answer.length() > 0)
            return new String(answer);

        // If b is just a symbol for unknown value, let's tell the user about it
        if ((b instanceof SymbolExpression) && !env.getSymbolicMode())
            env.outputln("Unknown symbol \"" +
                ((SymbolExpression) b).getSymbolName() + "\"");

        // Maybe it's not a normally-convertible expression as defined above,
        // but it might still work with multiplication.
        try {
            // As a last resort, the product of ta and the target is returned only if ValueChecks
            // accepts it as convertible; a conformance failure yields null.
            Expression conv = MultiplyExpression.divide(ta, b, env).evaluate(env);

            if (!ValueChecks.isConvertible(conv))
                return null;

            return env.format(conv);
        } catch (ConformanceException e) {
            // Do nothing;  we'll fall through below.
        }

		   // null means unconvertible; doEvaluate turns it into a message or, in symbolic mode,
		   // into a deferred conversion.
		   return null;
    }




    /**
     * Make some suggestions about what expression the user might have
     * wished to employ.  This can be called if the units don't
     * conform.
     */

    private static String conversionSuggestions(Environment env, Unit fu)
    {
        // With fu the quotient's dimensions, the six candidates are 1/fu, 1/fu^(1/2) and 1/fu^2 to
        // multiply by, and fu, fu^(1/2) and fu^2 to divide by. Each is shown with the power that
        // brings it back to 1/fu or fu.
        StringBuffer longoutput = new StringBuffer();
        StringBuffer shortoutput = new StringBuffer();

        // Just multiply the left side by one value
        appendSuggestion(
            env.getDimensionListManager().getName( DimensionListMath.divide(DimensionLists.DIMENSIONLESS, fu.getDimensionList())),
                                          "multiply", "", longoutput,
                                          shortoutput);

        appendSuggestion(
        env.getDimensionListManager().getName( DimensionListMath.divide(DimensionLists.DIMENSIONLESS,
            DimensionListMath.power(fu.getDimensionList(), 1, 2))),
                                          "multiply", "^2", longoutput,
                                          shortoutput);

        appendSuggestion(
            env.getDimensionListManager().getName( DimensionListMath.divide(DimensionLists.DIMENSIONLESS, DimensionListMath.power(fu.getDimensionList(), 2))),
                                          "multiply", "^(1/2)", longoutput,
                                          shortoutput);


        appendSuggestion(
        env.getDimensionListManager().getName( fu.getDimensionList()),
                                          "divide", "", longoutput,
                                          shortoutput);

        appendSuggestion(
        env.getDimensionListManager().getName( DimensionListMath.power(fu.getDimensionList(), 1, 2)),
                                          "divide", "^2", longoutput,
                                          shortoutput);

        appendSuggestion(
        env.getDimensionListManager().getName( DimensionListMath.power(fu.getDimensionList(), 2)),
                                          "divide", "^(1/2)", longoutput,
                                          shortoutput);


        // The closing help text is added only when some candidate had a name, and the units[...]
        // commands are then placed after the suggestion lines.
        if (shortoutput.length() != 0)
        {
            shortoutput.append(
                "\n                   to list known units with these " +
                "dimensions.");
            longoutput.append(shortoutput);

        }




        // null when none of the candidate dimension lists has a name.
        if (longoutput.length() != 0)
            return new String(longoutput);

        return null;
    }



    /**
     * Candidates whose dimension list has no name are skipped. The first accepted one opens each
     * buffer with its heading, and later ones are joined with "or".
     */
    private static void appendSuggestion(String dimstring,
        String op, String power, StringBuffer longout, StringBuffer shortout)
    {

        if (dimstring == null)
            return;

        if (longout.length() != 0)
            longout.append("              or ");
        else
            longout.append("     Suggestion: ");

        longout.append(op + " left side by " + dimstring + power + "\n");

        if (shortout.length() == 0)
            shortout.append("\n For help, type: ");
        else
            shortout.append("\n                   or\n                 ");

        shortout.append("units[" + dimstring + "]");

    }




    /**
     * Evaluates the expression.  Returns the expression this instruction
     * turns into.
     */

    @Override
    protected Expression doEvaluate(Environment env) throws EvaluationException
    {
        if (getChildCount() != 2)
        {
            throw new ExpressionException(
              "ConverterExpression requires exactly two arguments.", this);
        }

        Expression a, b;

        try {
            a = getChild(0).evaluate(env);
            // The target is left unevaluated so convertValue can still see a symbol's name.
            b = getChild(1);
        } catch (InvalidChildException e) {
            // Should never happen.
            env.outputln(e.toString());
            return this;
        }


        try {
            String convstring = convertValue(a, b, env);

            if (convstring == null) {
                // In symbolic mode the conversion is rebuilt from the evaluated parts so it can be
                // retried later.
                if (env.getSymbolicMode()) {
                    // In symbolic mode, return the conversion expression
                    // and try again later.
                    return new ConvertExpression(a, b.evaluate(env));
                } else {
                    return new StringValue2("Unconvertable expression:\n  " +
                        env.format(
                        new ConvertExpression(a, b.evaluate(env))));
                }
            }

            return new StringValue2(convstring);
        } catch (NumericException e) {
            // A NumericException is rethrown as an evaluation error tied to this expression.
            throw new NumericEvaluationException(e.toString(), this);
        }
    }

    @Override
    public String getOperatorSymbol()
    {
        return " -> ";
    }


    @Override
    public int getPrecedence() {
        return 50;
    }


    @Override
    public int getAssociativity()
    {
        return -1;
    }

    @Override
    public boolean matches(Expression oexpr,
                           ComparisonContext state,
                           Environment env,
                           boolean matchSymbolNames)
    {
        if (this == oexpr)
            return true;

        if (oexpr instanceof ConvertExpression)
        {
            return childrenMatch(oexpr, state, env, matchSymbolNames);
        }

        return false;
    }

    @Override
    public String getName()
    {
        return CONVERT_NAME;
    }
}
