/*
 * Registers the date and time builtins of the expression language in this function table. They
 * cover time zone listing and the default zone, the current moment, Julian date conversions,
 * deltaT and TAI − UTC lookups, and date parsing. They also cover leap-second-aware date
 * arithmetic, lengths of calendar periods, and a family of beginning-of-period functions. Each
 * builtin is an anonymous function object that checks its argument types and turns an optional
 * zone name into a TimeZone, with undef meaning null. It then hands the work to DateMath,
 * LeapSecondUtil, LeapSeconds or UnitMath and wraps the result as a date or unit expression. The
 * day and second units are looked up once from the environment's UnitManager and cached in fields
 * shared by every function here. The helpers leapUnit and subtractLeap feed addLeap and the three
 * lengthOf*Leap methods.
 */
package calrira.date;

import calrira.builtin.BinaryFunction;
import calrira.builtin.BuiltinFunctions;
import calrira.builtin.FourArgFunction;
import calrira.builtin.FunctionCall;
import calrira.builtin.FunctionTable;
import calrira.builtin.MapFunction;
import calrira.builtin.NullaryFunction;
import calrira.builtin.TernaryFunction;
import calrira.errors.ConformanceException;
import calrira.errors.ErrorCategory;
import calrira.errors.ErrorReporter;
import calrira.errors.NotIntegerException;
import calrira.errors.Severity;
import calrira.errors.ValueException;
import calrira.expr.ArgumentException;
import calrira.expr.ArrayUtils;
import calrira.expr.Constants;
import calrira.expr.DateExpression;
import calrira.expr.DateValue;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.ExpressionConstants;
import calrira.expr.ExpressionConstructionException;
import calrira.expr.Expression;
import calrira.expr.FunctionException;
import calrira.expr.ListExpression;
import calrira.expr.ListType;
import calrira.expr.NullExpression;
import calrira.expr.StringValue;
import calrira.expr.StringValue2;
import calrira.expr.TimeZoneQuery;
import calrira.expr.UnitExpression;
import calrira.expr.UnitExpression2;
import calrira.expr.UnitNotFoundException;
import calrira.interval.EvalException;
import calrira.interval.IntervalValue;
import calrira.interval.NumberValue;
import calrira.interval.Numeric;
import calrira.interval.NumericException;
import calrira.interval.NumericMath;
import calrira.interval.DecimalNumber;
import calrira.units.Unit;
import calrira.units.UnitManager;
import calrira.units.UnitMath;

import java.util.Calendar;
import java.util.TimeZone;

public class DateFunctionSource extends FunctionTable {
    /**
     * Registration runs inside the constructor, after the field initializers, so the table holds
     * every builtin, including the beginning-of-period family, as soon as construction finishes.
     */
    public DateFunctionSource() {
        super("DateFunctionSource");
        defineFunctions();
    }

    /**
     * Cached unit named "day", filled lazily by loadDayUnit on the first call to JD, MJD or JDE
     * that needs it; null means not loaded yet. Because the cache lives on this table, the unit
     * comes from whichever environment's UnitManager first triggered the load, and later calls
     * reuse it whatever environment they pass.
     */
    private Unit dayUnit = null;
    /**
     * Cached unit named "s", filled lazily by loadSecondUnit from deltaTUnit and leapUnit, with
     * the same first-environment-wins caching as dayUnit.
     */
    private Unit secondUnit = null;

    /**
     * Each block registers one builtin under a name; "timezones" is registered twice, once as a
     * NullaryFunction and once as a MapFunction. Functions with optional arguments are built into
     * a local first so their defaults can be set before registration.
     */
    private void defineFunctions() {
        // Set up all functions.

        //======= timezones =======

        addFunction("timezones", new NullaryFunction(true) {
            // With no arguments, returns every zone ID known to TimeZoneLookup, wrapped in a
            // TimeZoneQuery and turned into a sorted list.
            @Override
            protected Expression evaluateNullary(Environment env)
                    throws EvaluationException {
                // Pass in the names of all time zones
                TimeZoneQuery q = new TimeZoneQuery(
                        TimeZoneLookup.getZoneIds(),
                        ListType.DEFAULT);

                // The query is turned into a ListExpression first because ArrayUtils.sort works on
                // that list, not on the query itself.
                ListExpression l = ArrayUtils.toList(q, env);
                ArrayUtils.sort(l, env);
                return l;
            }
        }
        ); //timezones


        //======= timezones[] =======

        addFunction("timezones", new MapFunction(true) {
            @Override
            protected Expression applyToElement(Environment env, Expression element)
                    throws EvaluationException {
                // The element is handed to FunctionCall.select together with the full zone query.
                // Whatever comes back is converted to a list and sorted the same way as in the
                // no-argument form.
                boolean mapped = true;
                TimeZoneQuery q = new TimeZoneQuery(TimeZoneLookup.getZoneIds(), ListType.DEFAULT);
                Expression o = FunctionCall.select(q, element, null, env, mapped);
                ListExpression l = ArrayUtils.toList(o, env);
                ArrayUtils.sort(l, env);
                return l;
            }
        }
        ); //timezones[]

        //======= timezone =======

        addFunction("timezone", new NullaryFunction(false) {
            // Reports the ID of the environment's default zone, which setDefaultTimezone changes.
            // It is not the JVM's default zone.
            @Override
            protected Expression evaluateNullary(Environment env)
                    throws EvaluationException {
                // Name of the default time zone
                return new StringValue2(env.getDefaultTimeZone().getID());
            }
        }
        ); //timezone

        //======= setDefaultTimezone[] =======

        addFunction("setDefaultTimezone", new MapFunction(false) {
            @Override
            protected Expression applyToElement(Environment env, Expression element)
                    throws EvaluationException, FunctionException {
                // Only string arguments get through. The security check runs before the
                // environment is changed, so if checkSecurity throws, setDefaultTimeZone is never
                // reached and the old zone stays. A successful call yields VOID rather than a
                // value.
                if (element instanceof StringValue) {
                    env.getSecurityHelper().checkSecurity();
                    env.setDefaultTimeZone(((StringValue) element).getString());
                    return Constants.VOID;
                }

                // Any non-string argument, including undef, ends here without touching the
                // security helper.
                throw new ArgumentException(
                        "Argument to setDefaultTimezone must be a string.", element);
            }
        }
        ); //setDefaultTimezone

        //======= now =======

        addFunction("now", new NullaryFunction(false) {
            // Calendar.getInstance() captures the current instant using the JVM default time zone
            // and locale. The environment's default zone set through setDefaultTimezone is not
            // consulted here.
            @Override
            protected Expression evaluateNullary(Environment env)
                    throws EvaluationException {
                // Set to current date and time
                return new DateExpression(new DateTime(Calendar.getInstance()));
            }
        }
        ); //now

        //======= JD[x] =======

        addFunction("JD", new MapFunction(true) {
            @Override
            protected Expression applyToElement(Environment env, Expression element)
                    throws EvaluationException, NumericException {
                // A date becomes a quantity by attaching its raw NumberValue to the day unit. For
                // example, a date whose value is 2451545.5 yields 2451545.5 day; an interval value
                // stays an interval.
                if (element instanceof DateValue) {
                    // The unit is loaded on the first call that needs it; loadDayUnit throws
                    // UnitNotFoundException, blaming this function, if the unit manager has no
                    // "day".
                    if (dayUnit == null)
                        loadDayUnit(env, this);

                    return UnitExpression2.of(UnitMath.scaled(
                            ExpressionConstants.construct(((DateValue) element).getDate().getValue()),
                            dayUnit));

                } else if (element instanceof UnitExpression) {
                    if (dayUnit == null)
                        loadDayUnit(env, this);

                    // If it's convertable to units of days, and has a scale, convert to
                    // a julian date where it originally had a scale.
                    Unit u = UnitMath.unitIn(((UnitExpression) element).getUnit(), dayUnit);

                    // This is the reverse direction: the quantity is re-expressed in days, and if
                    // that leaves a scale factor, the scale becomes the date's value. For example,
                    // a quantity equal to 3 days becomes DateTime(3). Quantities without a scale,
                    // or whose scale is not numeric, fall through to the argument error below.
                    if (UnitMath.hasScale(u)) {
                        NumberValue result = u.getScale();
                        if (result.isNumeric())
                            return new DateExpression(new DateTime((Numeric) result));
                    }
                }

                // Reached for any other argument type, and for unit arguments that do not give a
                // numeric day scale.
                throw new ArgumentException(
                        "Argument to JD[x] must be a date or a unit with dimensions of time.",
                        element);
            }
        }
        ); //JD[x]

        //======= MJD[x] =======

        addFunction("MJD", new MapFunction(true) {
            @Override
            protected Expression applyToElement(Environment env, Expression element)
                    throws EvaluationException, NumericException {
                if (element instanceof DateValue) {
                    if (dayUnit == null)
                        loadDayUnit(env, this);

                    // The MJD offset is taken from the date's value before it is scaled into
                    // days.
                    return UnitExpression2.of(UnitMath.scaled(
                            ExpressionConstants.construct(NumericMath.subtract(
                                    ((DateValue) element).getDate().getValue(), DateTime.MJD_OFFSET)),
                            dayUnit));

                } else if (element instanceof UnitExpression) {
                    if (dayUnit == null)
                        loadDayUnit(env, this);

                    // If it's convertable to units of days, and has a scale,
                    // apply the MJD offset and convert to a julian date where
                    // it originally had a scale.
                    Unit u = UnitMath.unitIn(((UnitExpression) element).getUnit(),
                            dayUnit);

                    if (UnitMath.hasScale(u)) {
                        // Adds MJD_OFFSET back onto the day count, undoing the date branch above.
                        // A date of value v maps to v − MJD_OFFSET days, and a quantity of that
                        // many days maps back to value v. A non-numeric sum drops through to the
                        // argument error.
                        NumberValue result = NumericMath.add(u.getScale(), DateTime.MJD_OFFSET);
                        if (result.isNumeric())
                            return new DateExpression(new DateTime((Numeric) result));
                    }
                }

                throw new ArgumentException(
                        "Argument to MJD[x] must be a date or unit with dimensions of time.",
                        element);
            }
        }
        ); //MJD[x]

        //======= JDE[x] =======

        addFunction("JDE", new MapFunction(true) {
            @Override
            protected Expression applyToElement(Environment env, Expression element)
                    throws EvaluationException, NumericException {
                // The date's value in days is joined by UnitMath.combine with deltaT in seconds
                // into one quantity. Combining needs the two units to share dimensions, so unit
                // data in which day and s disagree surfaces as the ConformanceException caught
                // below.
                if (element instanceof DateValue) {
                    if (dayUnit == null)
                        loadDayUnit(env, this);

                    // deltaTUnit loads the second unit itself when needed and evaluates deltaT at
                    // each bound of an interval date.
                    DateTime dt = ((DateValue) element).getDate();

                    // deltaT for this date, in seconds
                    Unit seconds = deltaTUnit(dt, env, this);

                    try {
                        return UnitExpression2.of(UnitMath.combine(
                                UnitMath.scaled(ExpressionConstants.construct(dt.getValue()), dayUnit),
                                seconds));
                    } catch (ConformanceException ce) {
                        // The conformance failure is rethrown as an expression-construction error
                        // naming this function and environment, since it comes from the unit data
                        // rather than from the caller's argument.
                        throw new ExpressionConstructionException(
                                "JDE[x]: Data error: 'day' and 's' (indicating second) don't " +
                                        "have the same dimensions in the data file.", ce, this, env);
                    }

                } else if (element instanceof UnitExpression) {
                    try {

                        // The argument must reduce to a plain number, read as a JDE in days. If
                        // dimensionlessValue throws ValueException, the catch below swallows it
                        // and the argument error at the end is thrown.
                        Numeric dimensionlessValue = UnitMath.dimensionlessValue(((UnitExpression) element).getUnit());

                        // From here on the work is done in double, so the resulting date is built
                        // only from doubleValue() of the input.
                        double jd = dimensionlessValue.doubleValue();

                        // deltaT is evaluated at the given JDE value itself, not at the JD being
                        // computed.
                        double secs = LeapSecondUtil.deltaTSeconds(dimensionlessValue);

                        // Converts seconds to days at 86400 seconds per day. For example, 64.8 s
                        // of deltaT gives 64.8 / 86400 = 0.00075 day.
                        double offset = secs / 86400;

                        // Continuing the example, a JDE of 100.0 becomes a JD of 100.0 − 0.00075 =
                        // 99.99925, which is the date returned.
                        double jde = jd - offset;

                        return new DateExpression(new DateTime(jde));

                    } catch (ValueException ve) {
                        // This is the test to see if the unit is convertable to
                        // a dimensionless quantity. Fall through to exception.
                    }
                }

                // Reached for non-date, non-unit arguments and for units that are not
                // dimensionless.
                throw new ArgumentException(
                        "Argument to JDE[x] must be a date or a dimensionless number.",
                        element);
            }
        }
        ); //JDE[x]

        //======= deltaT[x] =======

        addFunction("deltaT", new MapFunction(true) {
            @Override
            protected Expression applyToElement(Environment env, Expression element)
                    throws EvaluationException, NumericException {
                // Returns deltaT for the date as a quantity of seconds; interval dates give an
                // interval of seconds.
                if (element instanceof DateValue) {
                    return
                            UnitExpression2.of(deltaTUnit(((DateValue) element).getDate(), env, this));
                }

                // Only dates are accepted; numbers and quantities are rejected here, unlike JD and
                // JDE.
                throw new ArgumentException(
                        "Argument to deltaT[x] must be a date.",
                        element);
            }
        }
        ); //deltaT[x]


        //======= TAIMinusUTC[x] =======

        addFunction("TAIMinusUTC", new MapFunction(true) {
            @Override
            protected Expression applyToElement(Environment env, Expression element)
                    throws EvaluationException, NumericException {
                // TAI − UTC comes from leapUnit, which handles interval dates bound by bound the
                // same way deltaTUnit does.
                if (element instanceof DateValue) {
                    return
                            UnitExpression2.of(
                                    leapUnit(((DateValue) element).getDate(), env, this));
                }

                throw new ArgumentException(
                        "Argument to TAIMinusUTC[x] must be a date.",
                        element);
            }
        }
        ); //TAIMinusUTC[x]

        //======= parseDate[str] =======

        addFunction("parseDate", new MapFunction(true) {
            @Override
            protected Expression applyToElement(Environment env, Expression element)
                    throws EvaluationException {
                // Leading and trailing whitespace is stripped before the text reaches the
                // environment's date parser manager.
                if (element instanceof StringValue) {
                    DateTime dt =
                            env.getDateParserManager().parse(((StringValue) element).getString().trim());

                    // An unparseable string gives undef rather than an error, so only a non-string
                    // argument raises ArgumentException.
                    if (dt == null)
                        return NullExpression.UNDEF;

                    return new DateExpression(dt);
                }

                throw new ArgumentException(
                        "Argument to parseDate[str] must be a string with a valid date format.",
                        element);
            }
        }
        ); //parseDate[str]


        //======= subtractLeap[date1, date2] =======

        addFunction("subtractLeap", new BinaryFunction(true) {
            @Override
            protected Expression evaluateArgs(Environment env, Expression a, Expression b)
                    throws EvaluationException, NumericException {
                // Both arguments must be dates, and the error carries no source expression. The
                // result is built by subtractLeap(a, b), whose leap correction is TAI − UTC at a
                // minus TAI − UTC at b.
                if (!(a instanceof DateValue) || !(b instanceof DateValue))
                    throw new ArgumentException(
                            "Arguments to subtractLeap[d2, d1] must be dates.", null);
                // A ConformanceException from combining the day-based difference with the
                // second-based correction is converted into an ExpressionConstructionException
                // naming this function.
                try {
                    return UnitExpression2.of(subtractLeap(((DateValue) a).getDate(),
                            ((DateValue) b).getDate(), env));
                } catch (ConformanceException ce) {
                    // Should never happen.
                    throw new ExpressionConstructionException("subtractLeap: Unexpected ConformanceException",
                            ce, this, env);
                }
            }
        }
        ); //subtractLeap[date1, date2]

        //======= addLeap[date, offset] =======

        addFunction("addLeap", new BinaryFunction(true) {
            @Override
            protected Expression evaluateArgs(Environment env, Expression a, Expression b)
                    throws EvaluationException, NumericException {
                // The offset must be a unit expression; its Unit is passed to addLeap as is, and
                // DateMath.addUnit does the actual adding.
                if (!(a instanceof DateValue) || !(b instanceof UnitExpression))
                    throw new ArgumentException(
                            "Arguments to addLeap[date, offset] must be date and offset.", null);
                // As in subtractLeap, a ConformanceException is rewrapped with this function and
                // the environment attached.
                try {
                    return new DateExpression(addLeap(((DateValue) a).getDate(),
                            ((UnitExpression) b).getUnit(), env));
                } catch (ConformanceException ce) {
                    // Should never happen.
                    throw new ExpressionConstructionException("addLeap: Unexpected ConformanceException",
                            ce, this, env);
                }
            }
        }
        ); //addLeap[date, offset]

        //======= beginPlusOffset[date, field, offset=0, timezone=undef] =======

        {
            // field is a java.util.Calendar field number such as Calendar.DATE. offset counts
            // whole periods from the start of the period that holds the date: the
            // beginning-of-period functions below pass 0, 1 and −1 to the same DateMath call. The
            // time zone is optional.
            FourArgFunction fn = new FourArgFunction(true) {
                @Override
                protected Expression evaluateArgs(Environment env, Expression a, Expression b,
                                             Expression c, Expression d)
                        throws EvaluationException {
                    // Only the date is type-checked here; field and offset are checked by toInt
                    // and the timezone below.
                    if (!(a instanceof DateValue))
                        throw new ArgumentException(
                                "Arguments to beginPlusOffset[date, field, offset=0, timezone=undef] must be date and (optional) timezone name.", null);

                    DateTime dt = ((DateValue) a).getDate();

                    int field;
                    try {
                        // toInt rejects non-integers with NotIntegerException, which is reported
                        // as an argument error against this function.
                        field = BuiltinFunctions.toInt(b);
                    } catch (NotIntegerException nie) {
                        throw new ArgumentException(
                                "beginPlusOffset[date, field, offset=0, timezone=undef]: field is not an integer.",
                                this);
                    }

                    int offset;
                    try {
                        offset = BuiltinFunctions.toInt(c);
                    } catch (NotIntegerException nie) {
                        throw new ArgumentException(
                                "beginPlusOffset[date, field, offset=0, timezone=undef]: offset is not an integer.",
                                this);
                    }


                    TimeZone tz;
                    // A string must name a zone TimeZoneLookup knows, undef becomes a null
                    // TimeZone for DateMath, and anything else is rejected. Every timezone-taking
                    // function below follows this same rule.
                    if (d instanceof StringValue) {
                        String timezoneName = ((StringValue) d).getString();
                        tz = TimeZoneLookup.lookup(timezoneName);
                        if (tz == null)
                            throw new ArgumentException("beginPlusOffset:  Unknown timezone '" +
                                    timezoneName + "'", this);
                    } else if (d == NullExpression.UNDEF)
                        tz = null;
                    else
                        throw new ArgumentException(
                                "beginPlusOffset:  Timezone was not a string or undef", this);

                    // Numeric failures from DateMath are turned into argument errors that carry
                    // the exception's text.
                    try {
                        return new DateExpression(DateMath.beginningOfUnit(dt, tz, field, offset));
                    } catch (NumericException x) {
                        throw new ArgumentException( "beginPlusOffset: nueric exception:\n  " +
                                x, null);
                    }
                }
            };
            // Defaults fill the optional trailing arguments: index 2 (offset) becomes zero and
            // index 3 (timezone) becomes undef. So beginPlusOffset[date, field] returns the start
            // of the current period with no explicit zone.
            fn.setDefault(2, ExpressionConstants.ZERO);
            fn.setDefault(3, NullExpression.UNDEF);

            addFunction("beginPlusOffset", fn);
        }
        //======= lengthOfDay[date, timezone] =======

        {
            // The length comes from DateMath.lengthOfDay with the environment's UnitManager.
            // Unlike lengthOfDayLeap, no TAI − UTC correction is applied here.
            BinaryFunction fn = new BinaryFunction(true) {
                @Override
                protected Expression evaluateArgs(Environment env, Expression a, Expression b)
                        throws EvaluationException, NumericException {
                    if (!(a instanceof DateValue))
                        throw new ArgumentException(
                                "Arguments to lengthOfDay[date, timezone] must be date and (optional) timezone name.", null);

                    DateTime dt = ((DateValue) a).getDate();
                    // Same timezone rule as beginPlusOffset: a known zone name, or undef for null;
                    // any other value falls to the final else.
                    if (b instanceof StringValue) {
                        String timezoneName = ((StringValue) b).getString();
                        TimeZone tz = TimeZoneLookup.lookup(timezoneName);
                        if (tz == null)
                            throw new ArgumentException("lengthOfDay:  Unknown timezone '" +
                                    timezoneName + "'", this);

                        return UnitExpression2.of(DateMath.lengthOfDay(dt, tz, env.getUnitManager()));
                    } else if (b == NullExpression.UNDEF) {
                        return UnitExpression2.of(DateMath.lengthOfDay(dt, null, env.getUnitManager()));
                    } else
                        throw new ArgumentException(
                                "Arguments to lengthOfDay[date, timezone] must be date and (optional) timezone name.", null);
                }
            };
            // The timezone at index 1 defaults to undef, so lengthOfDay[date] works with one
            // argument.
            fn.setDefault(1, NullExpression.UNDEF);

            addFunction("lengthOfDay", fn);
        }
        //======= lengthOfMonth[date, timezone] =======

        {
            // Same shape as lengthOfDay, delegating to DateMath.lengthOfMonth with the same
            // timezone rule and default.
            BinaryFunction fn = new BinaryFunction(true) {
                @Override
                protected Expression evaluateArgs(Environment env, Expression a, Expression b)
                        throws EvaluationException, NumericException {
                    if (!(a instanceof DateValue))
                        throw new ArgumentException(
                                "Arguments to lengthOfMonth[date, timezone] must be date and (optional) timezone name.", null);

                    DateTime dt = ((DateValue) a).getDate();
                    if (b instanceof StringValue) {
                        String timezoneName = ((StringValue) b).getString();
                        TimeZone tz = TimeZoneLookup.lookup(timezoneName);
                        if (tz == null)
                            throw new ArgumentException("lengthOfMonth:  Unknown timezone '" +
                                    timezoneName + "'", this);

                        return UnitExpression2.of(DateMath.lengthOfMonth(dt, tz,
                                env.getUnitManager()));
                    } else if (b == NullExpression.UNDEF) {
                        return UnitExpression2.of(DateMath.lengthOfMonth(dt,
                                null, env.getUnitManager()));
                    } else
                        throw new ArgumentException(
                                "Arguments to lengthOfMonth[date, timezone] must be date and (optional) timezone name.", null);
                }
            };
            fn.setDefault(1, NullExpression.UNDEF);

            addFunction("lengthOfMonth", fn);
        }
        //======= lengthOfYear[date, timezone] =======

        {
            // Same shape again, delegating to DateMath.lengthOfYear.
            BinaryFunction fn = new BinaryFunction(true) {
                @Override
                protected Expression evaluateArgs(Environment env, Expression a, Expression b)
                        throws EvaluationException, NumericException {
                    if (!(a instanceof DateValue))
                        throw new ArgumentException(
                                "Arguments to lengthOfYear[date, timezone] must be date and (optional) timezone name.", null);

                    DateTime dt = ((DateValue) a).getDate();
                    if (b instanceof StringValue) {
                        String timezoneName = ((StringValue) b).getString();
                        TimeZone tz = TimeZoneLookup.lookup(timezoneName);
                        if (tz == null)
                            throw new ArgumentException("lengthOfYear:  Unknown timezone '" +
                                    timezoneName + "'", this);

                        return UnitExpression2.of(DateMath.lengthOfYear(dt, tz, env.getUnitManager()));
                    } else if (b == NullExpression.UNDEF) {
                        return UnitExpression2.of(DateMath.lengthOfYear(dt, null, env.getUnitManager()));
                    } else
                        throw new ArgumentException(
                                "Arguments to lengthOfYear[date, timezone] must be date and (optional) timezone name.", null);
                }
            };
            fn.setDefault(1, NullExpression.UNDEF);

            addFunction("lengthOfYear", fn);
        }
        //======= lengthOfDayLeap[date, timezone] =======

        {
            // Leap-aware variant, computed in this class by lengthOfDayLeap as the leap-corrected
            // difference between the start of the day and the start of the next.
            BinaryFunction fn = new BinaryFunction(true) {
                @Override
                protected Expression evaluateArgs(Environment env, Expression a, Expression b)
                        throws EvaluationException, NumericException {
                    if (!(a instanceof DateValue))
                        throw new ArgumentException(
                                "Arguments to lengthOfDayLeap[date, timezone] must be date and (optional) timezone name.", null);

                    DateTime dt = ((DateValue) a).getDate();

                    // The try wraps both branches because lengthOfDayLeap reaches subtractLeap,
                    // whose unit arithmetic can throw ConformanceException.
                    try {
                        if (b instanceof StringValue) {
                            String timezoneName = ((StringValue) b).getString();
                            TimeZone tz = TimeZoneLookup.lookup(timezoneName);
                            if (tz == null)
                                throw new ArgumentException("lengthOfDayLeap:  Unknown timezone '" +
                                        timezoneName + "'", this);

                            return UnitExpression2.of(lengthOfDayLeap(dt, tz, env));
                        } else if (b == NullExpression.UNDEF) {
                            return UnitExpression2.of(lengthOfDayLeap(dt, null, env));
                        }
                    } catch (ConformanceException ce) {
                        // Internal error
                        throw new ExpressionConstructionException(
                                "lengthOfDayLeap[date, timezone]:  Conformance Exception", ce, this, env);
                    }
                    // Reached only when b is neither a string nor undef, since both valid branches
                    // return inside the try.
                    throw new ArgumentException(
                            "Arguments to lengthOfDayLeap[date, timezone] must be date and (optional) timezone name.", null);
                }
            };
            // The timezone defaults to undef, so the one-argument form uses a null zone.
            fn.setDefault(1, NullExpression.UNDEF);

            addFunction("lengthOfDayLeap", fn);
        }

        //======= lengthOfMonthLeap[date, timezone] =======

        {
            // Month version of lengthOfDayLeap, with the same try and timezone handling.
            BinaryFunction fn = new BinaryFunction(true) {
                @Override
                protected Expression evaluateArgs(Environment env, Expression a, Expression b)
                        throws EvaluationException, NumericException {
                    if (!(a instanceof DateValue))
                        throw new ArgumentException(
                                "Arguments to lengthOfMonthLeap[date, timezone] must be date and (optional) timezone name.", null);

                    DateTime dt = ((DateValue) a).getDate();
                    try {
                        if (b instanceof StringValue) {
                            String timezoneName = ((StringValue) b).getString();
                            TimeZone tz = TimeZoneLookup.lookup(timezoneName);
                            if (tz == null)
                                throw new ArgumentException("lengthOfMonthLeap:  Unknown timezone '" +
                                        timezoneName + "'", this);

                            return UnitExpression2.of(lengthOfMonthLeap(dt, tz, env));
                        } else if (b == NullExpression.UNDEF) {
                            return UnitExpression2.of(lengthOfMonthLeap(dt, null, env));
                        }
                    } catch (ConformanceException ce) {
                        // Internal error
                        throw new ExpressionConstructionException(
                                "lengthOfMonthLeap[date, timezone]:  Conformance Exception", ce, this, env);
                    }
                    throw new ArgumentException(
                            "Arguments to lengthOfMonthLeap[date, timezone] must be date and (optional) timezone name.", null);
                }
            };
            fn.setDefault(1, NullExpression.UNDEF);

            addFunction("lengthOfMonthLeap", fn);
        }

        //======= lengthOfYearLeap[date, timezone] =======

        {
            // Year version of lengthOfDayLeap, with the same try and timezone handling.
            BinaryFunction fn = new BinaryFunction(true) {
                @Override
                protected Expression evaluateArgs(Environment env, Expression a, Expression b)
                        throws EvaluationException, NumericException {
                    if (!(a instanceof DateValue))
                        throw new ArgumentException(
                                "Arguments to lengthOfYearLeap[date, timezone] must be date and (optional) timezone name.", null);

                    DateTime dt = ((DateValue) a).getDate();

                    try {
                        if (b instanceof StringValue) {
                            String timezoneName = ((StringValue) b).getString();
                            TimeZone tz = TimeZoneLookup.lookup(timezoneName);
                            if (tz == null)
                                throw new ArgumentException("lengthOfYearLeap:  Unknown timezone '" +
                                        timezoneName + "'", this);

                            return UnitExpression2.of(lengthOfYearLeap(dt, tz, env));
                        } else if (b == NullExpression.UNDEF) {
                            return UnitExpression2.of(lengthOfYearLeap(dt, null, env));
                        }
                    } catch (ConformanceException ce) {
                        // Internal error
                        throw new ExpressionConstructionException(
                                "lengthOfYearLeap[date, timezone]:  Conformance Exception", ce, this, env);
                    }
                    throw new ArgumentException(
                            "Arguments to lengthOfYearLeap[date, timezone] must be date and (optional) timezone name.", null);
                }
            };
            fn.setDefault(1, NullExpression.UNDEF);

            addFunction("lengthOfYearLeap", fn);
        }

        // Adds the beginning-of-period family after all the functions above: four functions for
        // each of seven Calendar fields.
        defineBeginningOfUnits();
    }

    /**
     * Returns deltaT for the given date, as a quantity of seconds.
     */
    private Unit deltaTUnit(DateTime dt, Environment env, Expression ref)
            throws EvaluationException, NumericException {
        // As with the JD functions, the second unit is loaded on first use; ref is the expression
        // blamed if "s" cannot be found.
        if (secondUnit == null)
            loadSecondUnit(env, ref);

        NumberValue nv = dt.getValue();

        // An interval date gets deltaT evaluated separately at its start, its end and, when
        // present, its middle. The values are converted to DecimalNumber and assembled into an
        // interval of the same shape.
        if (nv.isInterval()) {
            IntervalValue iv = (IntervalValue) nv;
            NumberValue result;

            Numeric mid = iv.getMiddle();
            // getMiddle returns null for intervals without a middle point, which selects the
            // two-point constructor.
            if (mid == null)
                result = IntervalValue.makeInterval(
                        new DecimalNumber(LeapSecondUtil.deltaTSeconds(iv.getStart())),
                        new DecimalNumber(LeapSecondUtil.deltaTSeconds(iv.getEnd()))
                );
            else
                result = IntervalValue.makeIntervalWithMiddle(
                        new DecimalNumber(LeapSecondUtil.deltaTSeconds(iv.getStart())),
                        new DecimalNumber(LeapSecondUtil.deltaTSeconds(mid)),
                        new DecimalNumber(LeapSecondUtil.deltaTSeconds(iv.getEnd()))
                );

            // The interval of seconds is attached to the second unit, just as a single value is
            // below.
            return UnitMath.scaled(ExpressionConstants.construct(result), secondUnit);

        } else if (nv.isNumeric()) {
            // A single numeric date gives one deltaT value, passed through fromDouble. Any other
            // kind of value prints a message to standard error and makes the method return null.
            return UnitMath.scaled(
                    ExpressionConstants.fromDouble(LeapSecondUtil.deltaTSeconds((Numeric) nv)), secondUnit);

        } else
            System.err.println("DateFunctionSource:  Passed unexpected date.");

        // Fall through to non-implemented case.
        return null;
    }


    /**
     * Returns TAI - UTC for the given date, as a quantity of seconds.
     */
    Unit leapUnit(DateTime dt, Environment env, Expression ref)
            throws EvaluationException, NumericException {
        // Mirrors deltaTUnit, but uses LeapSeconds.getTAIMinusUTC, whose results go into the
        // interval directly without DecimalNumber wrapping. It is package-private and is also
        // called with a null ref from subtractLeap and addLeap.
        if (secondUnit == null)
            loadSecondUnit(env, ref);

        NumberValue nv = dt.getValue();

        // Interval dates are handled bound by bound, with the middle included only when getMiddle
        // is non-null.
        if (nv.isInterval()) {
            IntervalValue iv = (IntervalValue) nv;
            NumberValue result;

            Numeric mid = iv.getMiddle();
            if (mid == null)
                result = IntervalValue.makeInterval(
                        LeapSeconds.getTAIMinusUTC(iv.getStart()),
                        LeapSeconds.getTAIMinusUTC(iv.getEnd())
                );
            else
                result = IntervalValue.makeIntervalWithMiddle(
                        LeapSeconds.getTAIMinusUTC(iv.getStart()),
                        LeapSeconds.getTAIMinusUTC(mid),
                        LeapSeconds.getTAIMinusUTC(iv.getEnd())
                );

            return UnitMath.scaled(ExpressionConstants.construct(result), secondUnit);

        } else if (nv.isNumeric()) {
            // A numeric date gives its single TAI − UTC value in seconds. Other values print to
            // standard error and return null, as in deltaTUnit.
            return UnitMath.scaled(
                    ExpressionConstants.construct(
                            LeapSeconds.getTAIMinusUTC((Numeric) nv)), secondUnit);

        } else
            System.err.println("DateFunctionSource:  Passed unexpected date.");

        // Fall through to non-implemented case.
        return null;
    }


    /**
     * Synchronized so concurrent first calls do the lookup once. The null test inside the lock
     * lets a thread that was waiting return early, and the unsynchronized null checks at the call
     * sites only skip taking the lock.
     */
    private synchronized void loadDayUnit(Environment env, Expression ref)
        throws EvaluationException {
        if (dayUnit != null)
            // Another thread loaded it while we were waiting.
            return;

        UnitManager manager = env.getUnitManager();

        // The unit is looked up by the name "day". If it is missing, the problem is reported
        // through ErrorReporter as an internal, missing-data error and then thrown as
        // UnitNotFoundException. dayUnit stays null, so the next call looks it up again.
        dayUnit = manager.findUnit("day");
        if (dayUnit == null) {
            ErrorReporter.report("DateFunctionSource.dayNotFound",
                    Severity.INTERNAL,
                    ErrorCategory.MISSING,
                    "DateFunctionSource could not find a needed unit called 'day'.");
            throw new UnitNotFoundException(
                    "DateFunctionSource could not find a needed unit called 'day'.",
                    ref);
        }
    } //loadDayUnit


    /**
     * Same locking and retry behaviour as loadDayUnit, but for the unit named "s" and the
     * secondUnit field.
     */
    private synchronized void loadSecondUnit(Environment env, Expression ref)
        throws EvaluationException {
        if (secondUnit != null)
            // Another thread loaded it while we were waiting.
            return;

        UnitManager manager = env.getUnitManager();

        secondUnit = manager.findUnit("s");
        if (secondUnit == null) {
            ErrorReporter.report("DateFunctionSource.secondNotFound",
                    Severity.INTERNAL,
                    ErrorCategory.MISSING,
                    "DateFunctionSource could not find a needed unit called 'second'.");
            throw new UnitNotFoundException(
                    "DateFunctionSource could not find a needed unit called 's' (for second.)",
                    ref);
        }
    }

    /**
     * Computes the difference between two dates, corrected by the difference
     * in (TAI - UTC) seconds between them.
     *
     * @throws NumericException
     * @throws EvaluationException
     * @throws ConformanceException
     */
    public Unit subtractLeap(DateTime date1, DateTime date2, Environment env)
            throws NumericException, EvaluationException, ConformanceException {
        // Example: if the date difference is 1 day and TAI − UTC is 37 s at date1 and 36 s at
        // date2, the result combines 1 day with 37 s − 36 s = 1 s. The null ref means a missing
        // "s" unit is raised without a source expression.
        return UnitMath.combine(
                DateMath.dateDifference(date1, date2, env.getUnitManager()),
                UnitMath.difference(
                        leapUnit(date1, env, null),
                        leapUnit(date2, env, null))
        );
    }

    /**
     * Adds the offset to the date, corrected by the change in (TAI - UTC)
     * seconds between the original and the resulting date.
     *
     * @throws NumericException
     * @throws EvaluationException
     * @throws ConformanceException
     */
    public DateTime addLeap(DateTime date, Unit offset, Environment env)
            throws NumericException, EvaluationException, ConformanceException {
        // Compute the date if we add w/o taking leap seconds into account
        UnitManager manager = env.getUnitManager();
        // First the plain sum is computed, then TAI − UTC at the original date minus TAI − UTC at
        // that sum is added on top. Example: with 36 s at date and 37 s at noleap, the second
        // addUnit adds −1 s, so the result lands one second before noleap.
        DateTime noleap = DateMath.addUnit(date, offset, manager);

        // Compute the date difference between the leap'd and !leap'd
        return DateMath.addUnit(noleap,
            UnitMath.difference(
                leapUnit(date, env, null),
                leapUnit(noleap, env, null)),
            manager);
    }

    /**
     * Returns the length of the given day, considering leap seconds.
     * @param date
     * @param tz
     * @return result, a Unit of the same dimensions as "s" or "seconds"
     * @throws ConformanceException
     * @throws ArgumentException
     * @throws NumericException
     */
    public Unit lengthOfDayLeap(DateTime date, TimeZone tz, Environment env)
        throws ConformanceException, ArgumentException, NumericException, EvaluationException {
    	// Interval dates are rejected up front with an EvalException before any boundaries are
    	// computed.
    	if(DateMath.isInterval(date))
    		throw new EvalException("DateMath: lengthOfDayLeap not currently implemented for interval arguments.",false);
        // The starts of this day and the next day in tz (null when the caller passed undef) bound
        // the day, and subtractLeap gives their leap-corrected difference. A day across which TAI
        // − UTC rises by 1 s comes out one second longer than the plain difference.
        DateTime beginDay = DateMath.beginningOfUnit(date, tz, Calendar.DATE, 0);
        DateTime endDay = DateMath.beginningOfUnit(date, tz, Calendar.DATE, 1);

        return subtractLeap(endDay, beginDay, env);
    }

    /**
     * Returns the length of the given month, considering leap seconds.
     * @param date
     * @param tz
     * @return result, a Unit of the same dimensions as "s" or "seconds"
     * @throws ConformanceException
     * @throws ArgumentException
     * @throws NumericException
     */
    public Unit lengthOfMonthLeap(DateTime date, TimeZone tz, Environment env)
        throws ConformanceException, ArgumentException, NumericException, EvaluationException {
    	// Same pattern as lengthOfDayLeap, but using the Calendar.MONTH boundaries at offsets 0
    	// and 1 around the date.
    	if(DateMath.isInterval(date))
    		throw new EvalException("DateMath: lengthOfMonthLeap not currently implemented for interval arguments.",false);
        DateTime begin = DateMath.beginningOfUnit(date, tz, Calendar.MONTH, 0);
        DateTime end = DateMath.beginningOfUnit(date, tz, Calendar.MONTH, 1);

        return subtractLeap(end, begin, env);
    }

    /**
     * Returns the length of the given year, considering leap seconds.
     * @param date
     * @param tz
     * @return result, a Unit of the same dimensions as "s" or "seconds"
     * @throws ConformanceException
     * @throws ArgumentException
     * @throws NumericException
     */
    public Unit lengthOfYearLeap(DateTime date, TimeZone tz, Environment env)
        throws ConformanceException, ArgumentException, NumericException, EvaluationException {
    	// Same pattern again, using the Calendar.YEAR boundaries, so a year spanning several TAI −
    	// UTC steps collects all of them.
    	if(DateMath.isInterval(date))
    		throw new EvalException("DateMath: lengthOfYearLeap not currently implemented for interval arguments.",false);
        DateTime begin = DateMath.beginningOfUnit(date, tz, Calendar.YEAR, 0);
        DateTime end = DateMath.beginningOfUnit(date, tz, Calendar.YEAR, 1);

        return subtractLeap(end, begin, env);
    }

    /**
     * Defines all functions like beginningOfDay[date, timezone] and
     * beginningOfNextMonth[date, timezone]
     */
    private void defineBeginningOfUnits() {
        // Each call registers four functions named from the suffix. For example, Calendar.DATE
        // with "Day" gives beginningOfDay, beginningOfNextDay, beginningOfPreviousDay and
        // beginningOfDayPlus.
        defineBeginningOf(Calendar.YEAR, "Year");
        defineBeginningOf(Calendar.MONTH, "Month");
        defineBeginningOf(Calendar.DATE, "Day");
        defineBeginningOf(Calendar.HOUR_OF_DAY, "Hour");
        defineBeginningOf(Calendar.MINUTE, "Minute");
        defineBeginningOf(Calendar.SECOND, "Second");
        defineBeginningOf(Calendar.MILLISECOND, "Millisecond");
    }

    /**
     * Defines functions beginningOfXXX, beginningOfNextXXX, beginningOfPreviousXXX, and
     * beginningOfXXXPlus
     */
    private void defineBeginningOf(final int field, String functionSuffix) {
        // The four anonymous functions copy the field and their name into fields of their own.
        // They differ only in the offset passed to DateMath.beginningOfUnit: 0, 1, −1 or the
        // caller's value.
        final String beginningName = "beginningOf" + functionSuffix;
        BinaryFunction beginningFn = new BinaryFunction(true) {
            // fieldIndex holds the Calendar field this instance was built for; functionName is
            // used only in error messages.
            private int fieldIndex = field;
            private String functionName = beginningName;

            @Override
            protected Expression evaluateArgs(Environment env, Expression a, Expression b)
                    throws EvaluationException, NumericException {
                if (!(a instanceof DateValue))
                    throw new ArgumentException(
                            "Arguments to " + functionName + "[date, timezone] must be date and (optional) timezone name.", null);

                DateTime dt = ((DateValue) a).getDate();
                // Same timezone rule as elsewhere: a known zone name, or undef for a null zone.
                if (b instanceof StringValue) {
                    String timezoneName = ((StringValue) b).getString();
                    TimeZone tz = TimeZoneLookup.lookup(timezoneName);
                    if (tz == null)
                        throw new ArgumentException(functionName + ":  Unknown timezone '" +
                                timezoneName + "'", this);

                    // Offset 0 gives the start of the period that contains dt.
                    return new DateExpression(
                            DateMath.beginningOfUnit(dt, tz, fieldIndex, 0));
                } else if (b == NullExpression.UNDEF) {
                    return new DateExpression(
                            DateMath.beginningOfUnit(dt, null, fieldIndex, 0));
                } else
                    throw new ArgumentException(
                            "Arguments to " + functionName + "[date, timezone] must be date and (optional) timezone name.", null);

            }
        };
        // The timezone at index 1 defaults to undef, so beginningOfDay[date] works with one
        // argument.
        beginningFn.setDefault(1, NullExpression.UNDEF);
        addFunction(beginningName, beginningFn);

        //---------------- BeginningOfNextXXX

        final String nextBeginningName = "beginningOfNext" + functionSuffix;
        // Next-period variant, built like beginningFn; its name field is rebuilt from
        // functionSuffix rather than taken from nextBeginningName.
        BinaryFunction nextBeginningFn = new BinaryFunction(true) {
            private int fieldIndex = field;
            final String functionName = "beginningOfNext" + functionSuffix;

            @Override
            protected Expression evaluateArgs(Environment env, Expression a, Expression b)
                    throws EvaluationException, NumericException {
                if (!(a instanceof DateValue))
                    throw new ArgumentException(
                            "Arguments to " + functionName + "[date, timezone] must be date and (optional) timezone name.", null);

                DateTime dt = ((DateValue) a).getDate();
                if (b instanceof StringValue) {
                    String timezoneName = ((StringValue) b).getString();
                    TimeZone tz = TimeZoneLookup.lookup(timezoneName);
                    if (tz == null)
                        throw new ArgumentException(functionName + ":  Unknown timezone '" +
                                timezoneName + "'", this);

                    // Offset 1 gives the start of the period after the one containing dt.
                    return new DateExpression(
                            DateMath.beginningOfUnit(dt, tz, fieldIndex, 1));
                } else if (b == NullExpression.UNDEF) {
                    return new DateExpression(
                            DateMath.beginningOfUnit(dt, null, fieldIndex, 1));
                } else
                    throw new ArgumentException(
                            "Arguments to " + functionName + "[date, timezone] must be date and (optional) timezone name.", null);

            }
        };
        nextBeginningFn.setDefault(1, NullExpression.UNDEF);
        addFunction(nextBeginningName, nextBeginningFn);

        //---------------- BeginningOfPreviousXXX

        final String prevBeginningName = "beginningOfPrevious" + functionSuffix;
        // Previous-period variant, with the same checks and timezone handling.
        BinaryFunction prevBeginningFn = new BinaryFunction(true) {
            private int fieldIndex = field;
            final String functionName = "beginningOfPrevious" + functionSuffix;

            @Override
            protected Expression evaluateArgs(Environment env, Expression a, Expression b)
                    throws EvaluationException, NumericException {
                if (!(a instanceof DateValue))
                    throw new ArgumentException(
                            "Arguments to " + functionName + "[date, timezone] must be date and (optional) timezone name.", null);

                DateTime dt = ((DateValue) a).getDate();
                if (b instanceof StringValue) {
                    String timezoneName = ((StringValue) b).getString();
                    TimeZone tz = TimeZoneLookup.lookup(timezoneName);
                    if (tz == null)
                        throw new ArgumentException(functionName + ":  Unknown timezone '" +
                                timezoneName + "'", this);

                    // Offset −1 gives the start of the period before the one containing dt.
                    return new DateExpression(
                            DateMath.beginningOfUnit(dt, tz, fieldIndex, -1));
                } else if (b == NullExpression.UNDEF) {
                    return new DateExpression(
                            DateMath.beginningOfUnit(dt, null, fieldIndex, -1));
                } else
                    throw new ArgumentException(
                            "Arguments to " + functionName + "[date, timezone] must be date and (optional) timezone name.", null);

            }
        };
        prevBeginningFn.setDefault(1, NullExpression.UNDEF);
        addFunction(prevBeginningName, prevBeginningFn);


        final String plusBeginningName = "beginningOf" + functionSuffix + "Plus";
        // Plus variant taking [date, offset, timezone]. The offset is read with toInt, and numeric
        // failures from DateMath become argument errors, as in beginPlusOffset.
        TernaryFunction plusBeginningFn = new TernaryFunction(true) {
            private int fieldIndex = field;
            final String functionName = "beginningOf" + functionSuffix + "Plus";


            @Override
            protected Expression evaluateArgs(Environment env, Expression a, Expression b,
                                         Expression c)
                    throws EvaluationException {
                if (!(a instanceof DateValue))
                    throw new ArgumentException(
                            "Arguments to " + functionName + "[date, offset=0, timezone=undef] must be date and (optional) timezone name.", null);

                DateTime dt = ((DateValue) a).getDate();

                int offset;
                try {
                    // A non-integer offset, such as 1.5 or a string, is reported as an argument
                    // error against this function.
                    offset = BuiltinFunctions.toInt(b);
                } catch (NotIntegerException nie) {
                    throw new ArgumentException(
                            functionName + "[date, offset, timezone=undef]: offset is not an integer.",
                            this);
                }

                TimeZone tz;
                // A known zone name becomes a TimeZone, undef becomes null, and anything else is
                // rejected.
                if (c instanceof StringValue) {
                    String timezoneName = ((StringValue) c).getString();
                    tz = TimeZoneLookup.lookup(timezoneName);
                    if (tz == null)
                        throw new ArgumentException(functionName + ":  Unknown timezone '" +
                                timezoneName + "'", this);
                } else if (c == NullExpression.UNDEF) {
                    tz = null;
                } else
                    throw new ArgumentException(
                            functionName + ":  Timezone was not a string or undef", this);

                // Any whole-number offset is accepted, so, for example, an offset of 3 with the
                // Day field lands at the start of the third day after the one holding dt.
                try {
                    return new DateExpression(
                            DateMath.beginningOfUnit(dt, tz, fieldIndex, offset));
                } catch (NumericException x) {
                    throw new ArgumentException(functionName +
                            ": numeric exception:\n  " + x, null);
                }
            }
        };
        // The timezone at index 2 defaults to undef, so the two-argument form [date, offset] uses
        // no explicit zone.
        plusBeginningFn.setDefault(2, NullExpression.UNDEF);
        addFunction(plusBeginningName, plusBeginningFn);

    } //defineBeginningOf
}
