/*
 * Registers the language's built-in functions into one shared function table, created once as
 * INSTANCE, whose private constructor calls registerBuiltins. Each registration pairs a name with
 * an anonymous function object. Its base class (MapFunction, BinaryFunction, TernaryFunction,
 * NullaryFunction and others) fixes how many arguments it takes. A name is often added several
 * times with different arities, and one object is sometimes added under two names. Most bodies
 * check argument types, convert numbers through the static toInt, toBigInteger and toReal
 * converters at the end, and hand the work to helper classes, rethrowing failures as
 * ArgumentException. The static helpers also provide random numbers from one shared Random, hex
 * output for message digests, and four number formatters that share one layout.
 */
package calrira.builtin;

import calrira.date.DateMath;
import calrira.errors.ConformanceException;
import calrira.errors.NotComparableException;
import calrira.errors.NotIntegerException;
import calrira.errors.ValueException;
import calrira.expr.Environment;
import calrira.expr.ArgumentException;
import calrira.expr.ArrayUtils;
import calrira.expr.BasicListExpression;
import calrira.expr.BooleanCoercion;
import calrira.expr.BooleanObjects;
import calrira.expr.CannotAssignException;
import calrira.expr.AssignmentException;
import calrira.expr.Constants;
import calrira.expr.CopyableExpression;
import calrira.expr.CountFactory;
import calrira.expr.Counting;
import calrira.expr.MapEvaluator;
import calrira.expr.DateExpression;
import calrira.expr.DateValue;
import calrira.expr.DictionaryExpression;
import calrira.expr.DictionaryFactory;
import calrira.expr.EnumerableExpression;
import calrira.expr.EvaluationException;
import calrira.expr.Enumeration2;
import calrira.expr.ExitException;
import calrira.expr.Expression;
import calrira.expr.ExpressionConstants;
import calrira.expr.FunctionException;
import calrira.expr.GraphicsExpression;
import calrira.expr.HashableExpression;
import calrira.expr.InvalidChildException;
import calrira.expr.ExpressionException;
import calrira.expr.IndexException;
import calrira.expr.ListExpression;
import calrira.expr.ListType;
import calrira.expr.MatchableExpression;
import calrira.expr.NormalizingEnumeration;
import calrira.expr.NullExpression;
import calrira.expr.NumericEvaluationException;
import calrira.expr.ScaledUnitExpression;
import calrira.expr.SequenceOps;
import calrira.expr.SetFactory;
import calrira.expr.StringValue;
import calrira.expr.StringValue2;
import calrira.expr.SymbolExpression;
import calrira.expr.TimeZoneQuery;
import calrira.expr.UnitExpression;
import calrira.expr.UnitExpression2;
import calrira.expr.ListType;
import calrira.format.BasicExpressionFormatter;
import calrira.format.InputFormStyle;
import calrira.format.OutputFormStyle;
import calrira.format.UnicodeInputFormStyle;
import calrira.graphics.BoundingBox;
import calrira.io.ArgumentStrings;
import calrira.io.SystemInput;
import calrira.java.JavaObjectValue;
import calrira.java.JavaObjectFactory;
import calrira.java.JavaObjectValue;
import calrira.interval.DecimalNumber;
import calrira.interval.ExactNumber;
import calrira.interval.NumberValue;
import calrira.interval.Numeric;
import calrira.interval.NumericException;
import calrira.interval.NumericMath;
import calrira.interval.OverlapException;
import calrira.objects.ObjectValue;
import calrira.symbolic.ComparisonContext;
import calrira.symbolic.ExpressionConstructors;
import calrira.symbolic.ExpressionSimplifier;
import calrira.symbolic.PatternBindings;
import calrira.text.EditDistances;
import calrira.text.NormalizationMethod;
import calrira.text.RegexExpression;
import calrira.text.StringUtils;
import calrira.text.SubstitutionExpression;
import calrira.text.TableFormatter;
import calrira.text.TextBreaks;
import calrira.text.UnicodeNormalization;
import calrira.units.DimensionList;
import calrira.units.Unit;
import calrira.units.UnitCollections;
import calrira.units.UnitMath;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Random;
import calrira.expr.ExpressionConstructionException;
import calrira.interval.DomainException;
import calrira.interval.Fraction;
import calrira.security.SandboxSecurityHelper;
import calrira.security.SecurityHelper;
import java.math.BigDecimal;
import java.math.RoundingMode;

/** This class collects the functions in the built-in function table, the main
 *  functions defined by the language.  The single shared instance is INSTANCE.
 */

public class BuiltinFunctions extends FunctionTable {

  /** Shared source of randomness for the random functions. */
  static final Random random = new Random();

  /**
   * Encoding name used by toBytes when turning a string into bytes. It is also wrapped as
   * utf8Constant so the same name can serve as a default argument value.
   */
  private static final String charsetName = "UTF8";
  /**
   * Installed with setDefault(1, ...) on URLEncode, URLDecode, stringToBytes and bytesToString, so
   * the second argument of each, the encoding name, takes this value when a caller leaves it out.
   */
  private static final StringValue utf8Constant = new StringValue2(charsetName);

  /** The shared built-in function table. */
  public static final FunctionTable INSTANCE = new BuiltinFunctions();

  /** Private constructor; the shared instance is INSTANCE. */
  private BuiltinFunctions() {
    // The superclass is built first and registerBuiltins runs after it, so every built-in is in
    // the table by the time the static initializer has assigned INSTANCE.
    super("BuiltinFunctionSource");
    registerBuiltins();
  }

  /**
   * Called once, from the private constructor. Names are routinely added more than once with
   * different base classes: for example, input is added as a MapFunction and as a BinaryFunction,
   * giving a one-argument and a two-argument form. A maintainer adding an overload should add a
   * new entry rather than change an existing one.
   */
  private void registerBuiltins() {
    // Printing, etc.
    addFunction("input", new MapFunction(false) {
      @Override
      protected Expression applyToElement(Environment env, Expression elem) {
        // The cast on the null second argument selects the String overload of env.input rather
        // than the ArgumentStrings[] overload used by the two-argument form, so this call asks a
        // single question with the formatted element as its text.
        String s = env.input(env.format(elem), (String) null);

        // A null reply from env.input becomes NullExpression.NULL, so a caller can tell no reply
        // apart from an empty line, which comes back as an empty string.
        if (s == null)
          return NullExpression.NULL;

        return new StringValue2(s);
      }
    });

    // The second argument is either one prompt or a list of prompts. A single prompt asks one
    // question and returns one string. A list asks all of them in a single env.input call and
    // returns a list of answers.
    addFunction("input", new BinaryFunction(false) {
      @Override
      protected Expression evaluateBinary(Environment env, Expression e, Expression prompt) {
        ArgumentStrings[] restrictedArgs;
        String[] result;

        // If we get just one string prompt, do that.
        if (!(prompt instanceof ListExpression)) {
          // Both the element and the prompt are formatted into text before env.input sees them, so
          // a non-string prompt is shown in its formatted form.
          String s = env.input(env.format(e), env.format(prompt));
          if (s != null) {
            return new StringValue2(s);
          } else {
            return NullExpression.NULL;
          }
        }

        // If we get a list of string prompts, ask for each of them.

        int nPrompts = ((ListExpression) prompt).getChildCount();
        // An empty prompt list returns an empty list at once, without calling env.input.
        if (nPrompts == 0) {
          return new BasicListExpression(0);
        }
        // Each prompt is wrapped in an ArgumentStrings built from that child and env. If getChild
        // throws InvalidChildException, the loop stops, the remaining slots stay null, and
        // env.input is still called with the array.
        restrictedArgs = new ArgumentStrings[nPrompts];
        try {
          for (int i=0; i<nPrompts; i++) {
            restrictedArgs[i] = new ArgumentStrings(prompt.getChild(i), env);
          }
        } catch (InvalidChildException ice) {}
        // A null array from env.input means no answers at all and becomes a single NULL. Otherwise
        // each slot maps to a string, or to NULL when that slot is null, giving one output element
        // per result slot in the same order.
        result = env.input(env.format(e), restrictedArgs);
        if (result == null) {
          return NullExpression.NULL;
        } else {
          int sz = result.length;
          BasicListExpression outValue = new BasicListExpression(sz);
          for (int i=0; i<sz; i++) {
            String s = result[i];
            if (s != null) {
              outValue.add(new StringValue2(s));
            } else {
              outValue.add(NullExpression.NULL);
            }
          }

          return outValue;
        }
      }
    });

    // Reads one line from SystemInput with no prompt strings. A null line (nothing to read)
    // becomes NullExpression.NULL rather than an empty string.
    addFunction("readStdin", new NullaryFunction(false) {
      @Override
      protected Expression evaluateNullary(Environment env) {
        String s = SystemInput.instance.readLineWithPrompt((String) null, (String) null, env);

        if (s == null)
          return NullExpression.NULL;

        return new StringValue2(s);
      }
    });

    // MapFunction calls applyToElement once per element. Each element is written with env.output
    // without a line break, and the function returns Constants.NOTHING rather than the printed
    // value.
    addFunction("print", new MapFunction(false) {
      @Override
      protected Expression applyToElement(Environment env, Expression expr) {
        env.output(expr);
        return Constants.NOTHING;
      }
    });

    // Like print, but env.outputln ends each element with a line break.
    addFunction("println", new MapFunction(false) {
      @Override
      protected Expression applyToElement(Environment env, Expression expr) {
        env.outputln(expr);
        return Constants.NOTHING;
      }
    });
    
    // With no arguments, println writes just a line break by passing an empty string to
    // env.outputln.
    addFunction("println", new NullaryFunction(false) {
      @Override
      protected Expression evaluateNullary(Environment env) {
        env.outputln("");
        return Constants.NOTHING;
      }
    });


    // General functions on sequences

    addFunction("length", new MapFunction(true) {
      @Override
      protected Expression applyToElement(Environment env,
          Expression elem)
              throws EvaluationException {
        // count is set in exactly one branch of the type tests below and then converted with
        // ExpressionConstants.fromInt.
        int count;
        
        // The branches run in order, so a value that is both a ListExpression and an
        // EnumerableExpression takes getChildCount and is never enumerated. Dictionaries report
        // their own size through env, and set-like MatchableExpressions report getCount.
        if (elem instanceof ListExpression) {
          ListExpression e = (ListExpression) elem;
          count = e.getChildCount();
        } else if (elem instanceof StringValue) {
          StringValue e = (StringValue) elem;
          // Uses StringUtils.length, not String.length. lengthRaw below uses the raw UTF-16
          // length, so the two functions can give different answers for the same string.
          count = StringUtils.length(e.getValue());
        } else if (elem instanceof DictionaryExpression) {
          DictionaryExpression e = (DictionaryExpression) elem;
          count = e.getSize(env);
        } else if (elem instanceof MatchableExpression) {
          MatchableExpression e = (MatchableExpression) elem;
          count = e.getCount();
        } else if (elem instanceof EnumerableExpression) {
          EnumerableExpression e = (EnumerableExpression) elem;
          // For other enumerating values the count is found by calling getNext until it returns
          // null, one call per element.
          Enumeration2 enum1 = e.getEnumeration(env);
          count = 0;

          while(enum1.getNext(env) != null)
            count++;
        } else {
          // For simplicity, the length of anything else is the number
          // of children
          count = elem.getChildCount();
        }

        // Anything not caught above falls back to the number of children, so length works on any
        // expression, not only on collections.
        return ExpressionConstants.fromInt(count);
      }
    });

    // Only strings are accepted. The result is String.length, the count of UTF-16 code units, so a
    // character outside the Basic Multilingual Plane, stored as a surrogate pair, counts as 2
    // here.
    addFunction("lengthRaw", new MapFunction(true) {
      @Override
      protected Expression applyToElement(Environment env, Expression elem)
          throws EvaluationException {
        if (!(elem instanceof StringValue)) {
          throw new ArgumentException("Argument to lengthRaw should be a string.", this);
        }

        // The value comes straight from String.length with no call to StringUtils.
        return ExpressionConstants.fromInt(
          ((StringValue)elem).getValue().length());
      }
    });

    // One MapFunction object is registered under both array and toArray, so the two names always
    // behave the same. The conversion itself is done by ArrayUtils.toList.
    MapFunction toArrayFn = new MapFunction(true) {
      @Override
      protected Expression applyToElement(Environment env,
          Expression elem) throws EvaluationException {
        return ArrayUtils.toList(elem, env);
      }
    };

    addFunction("array", toArrayFn);
    addFunction("toArray", toArrayFn);

    // Coerces its argument into a set through SetFactory.toSet. Applied per element by
    // MapFunction.
    addFunction("toSet", new MapFunction(true) {
      @Override
      protected Expression applyToElement(Environment env,
          Expression elem) throws EvaluationException {
        return SetFactory.toSet(elem, env);
      }
    });

    // Builds a dictionary from its argument through DictionaryFactory.fromExpression.
    addFunction("toDict", new MapFunction(true) {
      @Override
      protected Expression applyToElement(Environment env,
          Expression elem) throws EvaluationException {
        return DictionaryFactory.fromExpression(elem, env);
      }
    });

    // String functions
    addFunction("regex", new MapFunction(true) {
      // The one-argument form takes only the pattern text and builds a RegexExpression with no
      // options. Any non-string argument is rejected with the element itself attached to the
      // error.
      @Override
      protected Expression applyToElement(Environment env,
          Expression elem) throws EvaluationException {

        // Convert the argument to a RegexExpression.
        if (!(elem instanceof StringValue)) {
          throw new ArgumentException("Argument to regex must be a string.", elem);
        }

        // The pattern text is handed over as it is; any syntax check happens in RegexExpression.
        return new RegexExpression( ((StringValue)elem).getValue());
      }
    });

    // The two-argument form adds an options string. Both arguments must be strings, and each is
    // checked on its own so the error points at the offending value.
    addFunction("regex", new BinaryFunction(true) {
      @Override
      protected Expression evaluateBinary(Environment env,
      Expression regex, Expression flags) throws EvaluationException {
        // Convert the arguments to a RegexExpression.
        if (!(regex instanceof StringValue)) {
          throw new ArgumentException("Argument to regex must be a string.", regex);
        }

        if (!(flags instanceof StringValue)) {
          throw new ArgumentException("Options to regex must be a string.", flags);
        }

        // The options string is passed through unchanged; interpreting it is left to RegexExpression.
        return new RegexExpression(
          ((StringValue)regex).getValue(),
          ((StringValue)flags).getValue());
      }
    });

    // Substitution expression
    addFunction("subst", new BinaryFunction(true) {
      // Builds a SubstitutionExpression from a match pattern and a replacement format, both
      // required to be strings. Nothing is applied to any text here; the result is a value to be
      // used later.
      @Override
      protected Expression evaluateBinary(Environment env,
      Expression regex, Expression fmt) throws EvaluationException {
        // Convert the argument to a SubstitutionExpression.
        if (!(regex instanceof StringValue)) {
          throw new ArgumentException(
            "First argument to subst[from, to] must be a string.", regex);
        }

        if (!(fmt instanceof StringValue)) {
          throw new ArgumentException(
            "Second argument to subst[from, to] must be a string.", fmt);
        }

        // The two-argument form passes no options and no env to the SubstitutionExpression
        // constructor.
        return new SubstitutionExpression(
          ((StringValue)regex).getValue(),
          ((StringValue)fmt).getValue());
      }
    });

    // The three-argument form adds an options string and passes env to the constructor.
    addFunction("subst", new TernaryFunction(true) {
      @Override
      protected Expression evaluateTernary(Environment env,
      Expression regex, Expression fmt, Expression flags)
        throws EvaluationException {
        // Convert the argument to a SubstitutionExpression.
        if (!(regex instanceof StringValue)) {
          throw new ArgumentException(
            "First argument to subst[from, to, options] must be a string.", regex);
        }

        if (!(fmt instanceof StringValue)) {
          throw new ArgumentException(
            "Second argument to subst[from, to, options] must be a string.", fmt);
        }

        if (!(flags instanceof StringValue)) {
          throw new ArgumentException(
            "Second argument to subst[from, to, options] must be a string.", flags);
        }

        // Any Exception raised while building the substitution is caught and rethrown as an
        // ArgumentException that carries the original exception's text and points at the options
        // argument.
        try {
          return new SubstitutionExpression(
            ((StringValue)regex).getValue(),
            ((StringValue)fmt).getValue(),
            ((StringValue)flags).getValue(),
            env);
        } catch (Exception exp) {
          throw new ArgumentException(
            "subst[from, to, options] threw an exception when creating " +
            "substitution:\n   " + exp, flags);
        }
      }
    });

    // The roles of the two arguments depend on the type of the first. When e1 is a plain string,
    // e1 is the text and e2 is the separator pattern. When e1 is a RegexExpression, e1 supplies
    // the pattern and e2 is the text.
    addFunction("split", new BinaryFunction(true) {
      @Override
      protected Expression evaluateBinary(Environment env,
      Expression e1, Expression e2) throws EvaluationException {
        // The second argument must be a string in both branches, because it is either the
        // separator or the text.
        if (!(e2 instanceof StringValue)) {
          throw new ArgumentException("Second argument to split must be a string.", e2);
        }
        // The test is for StringValue2 specifically. A StringValue of any other class that is not
        // a RegexExpression reaches the error at the end.
        if (e1 instanceof StringValue2) {
          // String.split reads the separator as a Java regular expression. A limit of -1 keeps
          // trailing empty pieces, so splitting "a,b,," by "," gives ["a","b","",""], not
          // ["a","b"].
          String[] x = ((StringValue2)e1).getValue().split(((StringValue)e2).getValue(), -1);
          BasicListExpression bleRes = new BasicListExpression(x.length);
          for (int i=0; i<x.length; i++) {
            bleRes.add(new StringValue2(x[i]));
          }
          return bleRes;
        } else if (e1 instanceof RegexExpression) {
          // In this branch the compiled pattern of e1 splits the text held in e2, and
          // StringUtils.split builds the result.
          return StringUtils.split(((RegexExpression) e1).getPattern(), ((StringValue) e2).getValue());
        } else {
          throw new ArgumentException("First argument to split must be a pattern or a string.", e1);
        }
      }
    });

    // Splits one string into its lines and returns them as a list of strings. Non-strings are
    // rejected.
    addFunction("splitLines", new MapFunction(true) {
      @Override
      protected Expression applyToElement(Environment env,
          Expression elem) throws EvaluationException {
        if (!(elem instanceof StringValue)) {
          throw new ArgumentException("Argument to splitLines must be a string.", elem);
        }

        String s = ((StringValue)elem).getValue();
        // StringUtils.splitLines does the splitting. The list below is pre-sized to nLines and
        // filled by index with set rather than add.
        String[] lines = StringUtils.splitLines(s);

        // nLines is both the starting capacity and the loop bound, so every slot from 0 to
        // nLines-1 is filled.
        int nLines = lines.length;

        BasicListExpression list = new BasicListExpression(nLines);

        for (int i=0; i< nLines; i++)
          list.set(i, new StringValue2(lines[i]), env);

        return list;
      }
    });

    // join[sep, collection]: the separator comes first and must be a string. ListJoiner walks the
    // second argument and puts sep between its items.
    addFunction("join", new BinaryFunction(true) {
      @Override
      protected Expression evaluateBinary(Environment env,
      Expression e1, Expression e2)
        throws EvaluationException {
        if (!(e1 instanceof StringValue)) {
          throw new ArgumentException("First argument to join must be a string.", e1);
        }

        String sep = ((StringValue)e1).getValue();
        // The joined text is wrapped as a new string value.
        return new StringValue2(ListJoiner.joinWithSeparator(e2, sep, env));
      }
    } );

    // Joins the items of its argument with line separators through
    // ListJoiner.joinWithLineSeparator.
    addFunction("joinln", new MapFunction(true) {
      @Override
      protected Expression applyToElement(Environment env,
          Expression elem) throws EvaluationException {
        return new StringValue2(ListJoiner.joinWithLineSeparator(elem, env));
      }
    } );


    // The "select" and "remove" functions, which delegate to FunctionCall

    addFunction("select", new BinaryFunction(false) {
      @Override
      protected Expression evaluateBinary(Environment env,
      Expression list, Expression selector)
          throws EvaluationException {
        // select and remove share FunctionCall.select. The last argument is true here and false in
        // remove, its opposite. The two-argument form passes null for arg.
        return FunctionCall.select(list, selector, null, env, true);
      }
    });

    addFunction("select", new TernaryFunction(false) {
      @Override
      protected Expression evaluateTernary(Environment env,
      Expression list, Expression selector, Expression arg)
        throws EvaluationException {
        // The three-argument select passes its third argument as arg; the two-argument form passes
        // null in that slot.
        return FunctionCall.select(list, selector, arg, env, true);
      }
    });

    // Wraps an enumerating expression in an EnumerationWrapper bound to env. Anything that cannot
    // be enumerated is rejected.
    addFunction("enumerate", new MapFunction(false) {
      @Override
      protected Expression
      applyToElement(Environment env, Expression elem)
        throws EvaluationException {
        if (!(elem instanceof EnumerableExpression)) {
          throw new ArgumentException(
            "Argument to enumerate must be an enumerating expression.", elem);
        }

        // env is passed in so the wrapper can drive the enumeration in this environment.
        return new EnumerationWrapper((EnumerableExpression)elem, env);
      }
    });

    // Returns the keys of a dictionary through keys(env). Any other type raises an
    // ArgumentException.
    addFunction("keys", new MapFunction(false) {
      @Override
      protected Expression
      applyToElement(Environment env, Expression elem)
        throws ArgumentException {
        if (elem instanceof DictionaryExpression) {
          // The list of keys is built by the dictionary itself.
          return ((DictionaryExpression) elem).keys(env);
        }

        throw new ArgumentException(
          "Argument to keys must be a dictionary.", elem);
      }
    });

    // The one-argument sort orders with NaturalComparator.INSTANCE and no extra argument. The list
    // it returns is the one it sorted.
    addFunction("sort", new MapFunction(false) {
      @Override
      protected Expression applyToElement(Environment env,
          Expression elem) throws EvaluationException {
        ListExpression e;

        // Lists are sorted in place.

        if (elem instanceof ListExpression) {
          e = (ListExpression) elem;
        } else {
          // A non-list value is first passed through ArrayUtils.toList, and that list is what gets
          // sorted and returned.
          e = ArrayUtils.toList(elem, env);
        }

        ListSorter.sort(e, NaturalComparator.INSTANCE, env, null);
        return e;
      }
    });

    // The second argument may be a proc (FunctionValue) or a JavaObjectValue holding a
    // ComparisonFunction. The extra argument passed to ListSorter.sort is null.
    addFunction("sort", new BinaryFunction(false) {
      @Override
      protected Expression evaluateBinary(Environment env,
      Expression list, Expression comparator) throws EvaluationException {
        ListExpression e;

        if (list instanceof ListExpression) {
          e = (ListExpression) list;
        } else {
          e = ArrayUtils.toList(list, env);
        }

        ComparisonFunction order = null;

        // A proc is wrapped in UserComparisonFunction. A Java object is used only if it already
        // implements ComparisonFunction. Anything else leaves order null and ends in the error
        // below.
        if (comparator instanceof FunctionValue) {
          // The user's proc is adapted to the ComparisonFunction interface that ListSorter.sort
          // expects.
          order = new UserComparisonFunction((FunctionValue) comparator);
        }

        if (comparator instanceof JavaObjectValue) {
          Object o = ((JavaObjectValue)comparator).getObject();
          if (o instanceof ComparisonFunction) {
            order = (ComparisonFunction) o;
          }
        }

        if (order != null) {
          ListSorter.sort(e, order, env, null);
          return e;
        }

        throw new ArgumentException(
          "Second argument to sort must be a proc.", comparator);
      }
    });

    // Same choice of comparator as the two-argument form. The third argument obj is passed to
    // ListSorter.sort in place of null, and the error text also allows an Orderer.
    addFunction("sort", new TernaryFunction(false) {
      @Override
      protected Expression evaluateTernary(Environment env,
      Expression list, Expression comparator, Expression obj)
            throws EvaluationException {
        ListExpression e;

        if (list instanceof ListExpression) {
          e = (ListExpression) list;
        } else {
          e = ArrayUtils.toList(list, env);
        }

        ComparisonFunction order = null;

        if (comparator instanceof FunctionValue) {
          order = new UserComparisonFunction((FunctionValue) comparator);
        }

        if (comparator instanceof JavaObjectValue) {
          Object o = ((JavaObjectValue)comparator).getObject();
          if (o instanceof ComparisonFunction) {
            order = (ComparisonFunction) o;
          }
        }
        
        if (order != null) {
          // Sorting uses the chosen order and obj, and the sorted list is returned.
          ListSorter.sort(e, order, env, obj);
          return e;
        }

        throw new ArgumentException(
          "Second argument to sort must be a three-argument function " +
          "or an Orderer.", comparator);
      }
    });

    // Strings and lists are reversed in different ways. A string becomes a new reversed string. A
    // list is reversed in place and returned.
    addFunction("reverse", new MapFunction(false) {
      @Override
      protected Expression applyToElement(Environment env,
          Expression elem)
            throws EvaluationException {

        // TextBreaks.reverseCharacters does the string reversal; this function does not reverse
        // UTF-16 chars itself.
        if (elem instanceof StringValue) {
          return new StringValue2(
            TextBreaks.reverseCharacters(((StringValue)elem).getValue()));
        }

        ListExpression l;

        if (elem instanceof ListExpression) {
          l = (ListExpression) elem;
        } else {
          // A non-list value is converted with ArrayUtils.toList, and the converted list is the
          // one reversed and returned.
          l = ArrayUtils.toList(elem, env);
        }

        // Reverse a list in place.

        int sz = l.getChildCount();
        // Swaps pairs from both ends toward the middle. For sz = 5, midPoint is 2, so index 0
        // swaps with 4 and index 1 with 3, while index 2 stays. For sz = 4, pairs (0,3) and (1,2)
        // swap. Sizes 0 and 1 do no swaps.
        int midPoint = sz / 2;
        int lastPos = sz;
        for (int i=0; i<midPoint; i++) {
          // lastPos starts at sz and is decremented before use, so at each swap it equals sz - 1 -
          // i.
          lastPos--;

          // temp keeps the element at i, because the first set overwrites that slot before the
          // second set needs its old value.
          Expression temp = l.getChild(i);
          l.set(i, l.getChild(lastPos), env);
          l.set(lastPos, temp, env);
        }

        return l;
      }
    });

    // Randomness and hashing functions

    addFunction("byColumn", new MapFunction(false) {
      // byColumn[n] returns the selector object from ColumnSelector.byColumn for column n. Only
      // non-negative integers are allowed.
      @Override
      protected Expression applyToElement(Environment env,
          Expression elem) throws EvaluationException {
        try {
          // toInt accepts only a UnitExpression holding an integer. Any other value raises
          // NotIntegerException, which is reported with the same message as a negative column.
          int col = BuiltinFunctions.toInt(elem);
          if (col < 0) {
            throw new ArgumentException("Argument to byColumn[x] must " +
                                        "be a non-negative integer.", elem);
          }

          // The selector is built by ColumnSelector.byColumn.
          return ColumnSelector.byColumn(col);
        } catch (NotIntegerException nie) {
          throw new ArgumentException("Argument to byColumn[x] must " +
                                      "be a non-negative integer.", elem);
        }
      }
    });

    // random[x] and rand[x] share this object. A number x goes through toRational and
    // randomExactNumber, which rejects x <= 0. A value toRational cannot convert lands in the
    // catch, where a list gives one of its elements.
    MapFunction randFn = new MapFunction(false) {
      @Override
      protected Expression applyToElement(Environment env,
          Expression elem) throws EvaluationException {
        try {
          // toRational throws NotIntegerException for anything that is not a UnitExpression, and
          // that is the signal to try the list case below.
          ExactNumber n = BuiltinFunctions.toRational(elem);

          return ExpressionConstants.construct(BuiltinFunctions.randomExactNumber(n));
        } catch (NotIntegerException nie) {
          // Only lists get the random-element behaviour. Every other non-numeric value raises the
          // final ArgumentException.
          if (elem instanceof ListExpression) {
            // If it's an array, return a random element

            ListExpression list = (ListExpression) elem;

            // randomInt(count) returns an index in [0, count) for a positive count, so each
            // element of a non-empty list is equally likely.
            return list.getChild(BuiltinFunctions.randomInt(list.getChildCount()));
          }

          throw new ArgumentException(
            "Argument to random[x] must be an integer or an array.", elem);

        }
      }
    };

    // The same MapFunction object is added under both names, so random[x] and rand[x] cannot drift
    // apart.
    addFunction("random", randFn);
    addFunction("rand", randFn);
    
    // randomBits[n] returns a uniformly random non-negative integer with at most n bits, so the
    // result lies in [0, 2^n). n must be a positive integer.
    addFunction("randomBits", new MapFunction(false) {
      @Override
      protected Expression applyToElement(Environment env,
          Expression elem) throws EvaluationException {
        try {
          int numBits = BuiltinFunctions.toInt(elem);
          if (numBits <= 0) {
            throw new ArgumentException("Argument to randomBits[x] must be a positive integer, argument was " + numBits, elem);
          }
          // Below 31 bits, 1 << numBits is a power of two that still fits in a positive int:
          // numBits = 8 gives d = 256 and a result from 0 to 255. At 31 bits, 1 << 31 would be
          // negative, so that case and larger ones go to BigInteger.
          if (numBits < 31) {
            int d = 1 << numBits;
            return ExpressionConstants.fromInt(BuiltinFunctions.randomInt(d));
          } else {
            // new BigInteger(numBits, random) draws numBits uniform random bits from the shared
            // Random, giving a value in [0, 2^numBits).
            BigInteger b = new BigInteger(numBits, BuiltinFunctions.random);
            return ExpressionConstants.construct(ExactNumber.fromBigInteger(b));
          }
        } catch (NotIntegerException nie) {
          throw new ArgumentException("Argument to randomBits[x] must be a positive integer", elem);
        }
      }
    });

    // randomBytes[n] fills a new array of n bytes from the shared Random and returns it wrapped as
    // a Java object rather than as a list of numbers.
    addFunction("randomBytes", new MapFunction(false) {
      @Override
      protected Expression applyToElement(Environment env,
          Expression elem) throws EvaluationException {
        try {
          int numBytes = BuiltinFunctions.toInt(elem);
          if (numBytes <= 0) {
            throw new ArgumentException("Argument to randomBytes[x] must be a positive integer, argument was " + numBytes, elem);
          }
          byte[] answer = new byte[numBytes];
          // nextBytes fills every element of the array, so all n bytes are random.
          BuiltinFunctions.random.nextBytes(answer);
          // JavaObjectFactory.wrap makes the byte[] usable as a value. toBytes accepts such a byte
          // array directly, so the result can be fed to messageDigest or bytesToString.
          return JavaObjectFactory.wrap(answer);
        } catch (NotIntegerException nie) {
          throw new ArgumentException("Argument to randomBytes[x] must be a positive integer", elem);
        }
      }
    });

    // random[from, to] and rand[from, to] return a uniform integer in the inclusive range. It
    // tries int arithmetic first and then BigInteger arithmetic.
    BinaryFunction randRangeFn = new BinaryFunction(false) {
      @Override
      protected Expression evaluateBinary(Environment env,
      Expression elem1, Expression elem2) throws EvaluationException {
        try {
          int from = BuiltinFunctions.toInt(elem1);
          int to = BuiltinFunctions.toInt(elem2);

          // Inclusive range: random[3, 5] computes randomInt(5 - 3 + 1) + 3, which is randomInt(3)
          // + 3 and so 3, 4 or 5.
          return ExpressionConstants.fromInt(BuiltinFunctions.randomInt(to - from + 1) + from);
        } catch (NotIntegerException nie) {}

        // Reached when toInt rejected either end, for example a value too large for an int. The
        // exception is swallowed above, and both ends are retried here as BigIntegers.
        try {
          BigInteger from = BuiltinFunctions.toBigInteger(elem1);
          BigInteger to = BuiltinFunctions.toBigInteger(elem2);

          // The same inclusive formula in BigInteger: randomBigInteger(to - from + 1) + from.
          return ExpressionConstants.construct(
            ExactNumber.fromBigInteger(BuiltinFunctions.randomBigInteger(to.subtract(from).add(BigInteger.ONE)).add(from)));
        } catch (NotIntegerException nie) {
          throw new ArgumentException(
            "Arguments to random[from, to] must be integers.", elem1);
        }
      }
    };

    addFunction("random", randRangeFn);
    addFunction("rand", randRangeFn);

    // Maps nextDouble, which lies in [0, 1), linearly onto the interval: result = from + u * (to -
    // from). For randomFloat[2, 4] with u = 0.25 this gives 2 + 0.25 * 2 = 2.5.
    addFunction("randomFloat", new BinaryFunction(false) {
      @Override
      protected Expression evaluateBinary(Environment env,
      Expression elem1, Expression elem2) throws EvaluationException {
        try {
          Numeric from = BuiltinFunctions.toReal(elem1);
          Numeric to = BuiltinFunctions.toReal(elem2);

          // The random double is wrapped as a DecimalNumber so NumericMath can combine it with the
          // Numeric ends.
          return ExpressionConstants.construct(
            NumericMath.add(NumericMath.multiply(new DecimalNumber(BuiltinFunctions.random.nextDouble()),
                       NumericMath.subtract(to, from)), from));
        } catch (ValueException ve) {
          throw new ArgumentException(
            "Arguments to randomFloat[from, to] must be dimensionless real "+
            "numbers", elem1);
        } catch (NumericException ne) {
          throw new NumericEvaluationException(
            "Unexpected numeric exception when calling " +
            "randomFloat[" + env.format(elem1) + "," + env.format(elem2)  + "]:\n " + ne,
            elem1);
        }
      }
    });

    // Computes from + g * to, where g comes from nextGaussian, which has mean 0 and standard
    // deviation 1. The first argument therefore acts as the mean and the second as the scale of
    // the spread: with [10, 2] and g = -1.5 the result is 10 - 3 = 7.
    addFunction("randomGaussian", new BinaryFunction(false) {
      @Override
      protected Expression evaluateBinary(Environment env,
      Expression elem1, Expression elem2) throws EvaluationException {
        try {
          Numeric from = BuiltinFunctions.toReal(elem1);
          Numeric to = BuiltinFunctions.toReal(elem2);

          // There is no subtraction here, unlike randomFloat; the second argument multiplies g
          // directly.
          return ExpressionConstants.construct(
            NumericMath.add(NumericMath.multiply(new DecimalNumber(BuiltinFunctions.random.nextGaussian()),
                       to), from));
        } catch (ValueException ve) {
          throw new ArgumentException(
            "Arguments to randomGaussian[from, to] must be dimensionless " +
            "real numbers", elem1);
        } catch (NumericException ne) {
          throw new NumericEvaluationException(
            "Unexpected numeric exception when calling " +
            "randomGaussian[" + env.format(elem1) + "," + env.format(elem2)  + "]:\n " + ne,
            elem1);
        }
      }
    });


    // randomSeed[x] reseeds the shared Random that every random built-in here draws from. After
    // the same seed, the same sequence of calls gives the same results.
    addFunction("randomSeed", new MapFunction(false) {
      @Override
      protected Expression applyToElement(Environment env,
          Expression elem) throws EvaluationException {
        try {
          // The security check runs before the seed is read, so a refused call leaves the
          // generator untouched.
          env.getSecurityHelper().checkSecurity();
          long seed = BuiltinFunctions.toLong(elem);
          // The Random object is static, so the new seed affects all later random draws in this
          // class, not only those made in this env.
          BuiltinFunctions.random.setSeed(seed);
          return Constants.NOTHING;
        } catch (NotIntegerException nie) {
          throw new ArgumentException(
            "Argument to randomSeed[x] must be a positive integer", elem);
        }
      }
    });

    // Functions for manipulating integers
    addFunction("bitLength", new MapFunction(true) {
      // bitLength[x] returns BigInteger.bitLength, which does not count a sign bit: 255 gives 8,
      // 256 gives 9, 0 gives 0, -1 gives 0 and -256 gives 8.
      @Override
      protected Expression applyToElement(Environment env,
          Expression elem) throws EvaluationException {
        try {
          BigInteger n = BuiltinFunctions.toBigInteger(elem);

          // The integer result is small enough to go through fromInt.
          return ExpressionConstants.fromInt(n.bitLength());
        } catch (NotIntegerException nie) {
          throw new ArgumentException(
            "Argument to bitLength[x] must be an integer", elem);
        }
      }
    });

    // getBit[num, bit] tests one bit. The bit index must be a small int. A small-int number is
    // tested with an int mask; a larger exact integer uses BigInteger.testBit, which treats
    // negative numbers as two's complement.
    addFunction("getBit", new TwoArgumentFunction(true) {
        @Override
        protected Expression evaluateNumeric(Environment env, NumberValue num,
                                             NumberValue bitNum)
            throws EvaluationException {
        // Both branches below need the bit index as an int; anything else goes to the error at the
        // end.
        if (bitNum.isSmallInt()) {
          int bit = ((calrira.interval.Constants)bitNum).intValue();
          if (num.isSmallInt()) {
            int n = ((calrira.interval.Constants)num).intValue();
            // Bits above 31 of a small integer equal its sign bit.
            if (bit > 31) {
              bit = 31;
            }
            // For n = 6 (binary 110) and bit = 1, mask is 2 and 6 & 2 is non-zero, so the result
            // is TRUE. With bit = 0 the mask is 1 and the result is FALSE.
            int mask = (1 << bit);
            if ((n & mask) != 0) {
              return BooleanObjects.TRUE;
            } else {
              return BooleanObjects.FALSE;
            }
          } else if (num.isExact()) {
            BigInteger n = ((ExactNumber)num).getBigInteger();
            if (n.testBit(bit)) {
              return BooleanObjects.TRUE;
            } else {
              return BooleanObjects.FALSE;
            }
          }
        }
        throw new ArgumentException("Arguments to getBit[num, bit] " +
                                    "must both be integers.", this);
      }
    });

    // Same test as getBit, but the result comes from BooleanObjects.of instead of choosing TRUE or
    // FALSE in separate branches.
    addFunction("getBitBool", new TwoArgumentFunction(true) {
        @Override
        protected Expression evaluateNumeric(Environment env, NumberValue num,
                                             NumberValue bitNum)
            throws EvaluationException {
        if (bitNum.isSmallInt()) {
          int bit = ((calrira.interval.Constants)bitNum).intValue();
          if (num.isSmallInt()) {
            int n = ((calrira.interval.Constants)num).intValue();
            // Bits above 31 of a small integer equal its sign bit.
            if (bit > 31) {
              bit = 31;
            }
            int mask = (1 << bit);
            return BooleanObjects.of((n & mask) != 0);
          } else if (num.isExact()) {
            BigInteger n = ((ExactNumber)num).getBigInteger();
            return BooleanObjects.of(n.testBit(bit));
          }
        }
        throw new ArgumentException("Arguments to getBitBool[num, bit] " +
                                    "must both be integers.", this);
      }
    });

    // oldToString[x] returns the decimal digits of an integer through BigInteger.toString.
    // Non-integers are rejected.
    addFunction("oldToString", new MapFunction(false) {
      @Override
      protected Expression applyToElement(Environment env,
                                                    Expression elem) 
            throws EvaluationException {
        try {
          BigInteger n = BuiltinFunctions.toBigInteger(elem);
          return new StringValue2(n.toString());
        } catch (NotIntegerException nie) {
          throw new ArgumentException("Argument to oldToString[x] must " +
                                      "be an integer.", elem);
        }
      }
    });

    // oldToString[x, radix] uses BigInteger.toString(radix). Digits above 9 are lowercase letters,
    // so 255 in radix 16 is "ff". A radix outside Character.MIN_RADIX..MAX_RADIX (2..36) makes
    // BigInteger use base 10.
    addFunction("oldToString", new TwoArgumentNumericFunction(false) {

      @Override
      protected Expression evaluatePair(Environment env,
                                                  Expression elem,
                                                  Expression elem2)
            throws EvaluationException {
        try {
          BigInteger n = BuiltinFunctions.toBigInteger(elem);
          int radix = BuiltinFunctions.toInt(elem2);
          // n and radix are both converted before this call, so a failure in either ends in the
          // same catch below.
          return new StringValue2(n.toString(radix));
        } catch (NotIntegerException nie) {
          throw new ArgumentException("Arguments to oldToString[x, radix] " +
                                      "must be integers.",
                                      this);
        }
      }
    });

    // This is newToString[n, b], which uses BigInteger.toString for the conversion.
    addFunction("newToString", new MapFunction(false) {
      // newToString[x] always formats in base 10 by passing 10 explicitly to BigInteger.toString.
      @Override
      protected Expression applyToElement(Environment env,
                                                    Expression elem) 
            throws EvaluationException {
        try {
          BigInteger n = BuiltinFunctions.toBigInteger(elem);
          // toString(10) gives the same digits as the plain toString() used by oldToString.
          return new StringValue2(n.toString(10));
        } catch (NotIntegerException nie) {
          throw new ArgumentException("Argument to newToString[x] must " +
                                      "be an integer", elem);
        }
      }
    });

    // Two-argument newToString converts the number and radix the same way as oldToString[x,
    // radix].
    addFunction("newToString", new TwoArgumentNumericFunction(false) {

      @Override
      protected Expression evaluatePair(Environment env,
                                                  Expression elem,
                                                  Expression elem2)
            throws EvaluationException {
        try {
          BigInteger n = BuiltinFunctions.toBigInteger(elem);
          int radix = BuiltinFunctions.toInt(elem2);
          // The radix is passed to BigInteger.toString unchanged, with no range check here.
          return new StringValue2(n.toString(radix));
        } catch (NotIntegerException nie) {
          throw new ArgumentException("Arguments to oldToString[x, radix] " +
                                      "must be integers.",
                                      this);
        }
      }
    });


    // Miscellaneous pieces
    addFunction("flatten", new MapFunction(false) {
      // flatten[list] returns a new list in which nested lists are replaced by their items, in
      // order. The argument itself is not modified.
      @Override
      protected Expression applyToElement(Environment env, Expression elem)
            throws EvaluationException {
        // A non-list is converted with ArrayUtils.toList first, which makes the cast to
        // ListExpression below valid.
        if (!(elem instanceof ListExpression)) {
          elem = ArrayUtils.toList(elem, env);
        }

        // The capacity is only a starting size; the flattened list may hold more items than the
        // top-level count.
        BasicListExpression res = new BasicListExpression(elem.getChildCount());
        flattenInto((ListExpression) elem, res);
        return res;
      }

      // Depth-first recursion: [1, [2, [3]], 4] becomes [1, 2, 3, 4]. Only ListExpression children
      // are opened up; every other value, including sets and dictionaries, is added as a single
      // item.
      private void flattenInto(ListExpression list, BasicListExpression res)
  throws EvaluationException {
        int count = list.getChildCount();

        for (int i=0; i<count; i++) {
    Expression item = list.getChild(i);
          if (item instanceof ListExpression)
            flattenInto( (ListExpression) item, res);
          else
            res.add(item);
        }
      }
    });

    // units[] lists every unit known to the unit manager, wrapped in a TimeZoneQuery with
    // ListType.DEFAULT.
    addFunction("units", new NullaryFunction(false) {
      @Override
      protected Expression evaluateNullary(Environment env) throws EvaluationException {
        return new TimeZoneQuery(env.getUnitManager().getAllUnits(),
                                 ListType.DEFAULT);
      }
    });

    // units[x] is not eager (isEager below returns false), so elem arrives unevaluated. That lets
    // a bare symbol be tried as a dimension name before it is evaluated as a variable.
    addFunction("units", new MapFunction(false) {
      @Override
      protected Expression applyToElement(Environment env, Expression elem)
                                                                   throws EvaluationException {
     String unitName = null;
        DimensionList dim = null;

     // If elem is a symbol, check to see if it's a dimension name, and
     // if so, return units of that dimension.
        if (elem instanceof SymbolExpression) {
          unitName = ((SymbolExpression) elem).getName();
    // A dimension with the symbol's name takes priority over any variable with the same name; the
    // symbol is evaluated only when no dimension matches.
    dim = env.getDimensionListManager().getDimensionList(unitName);

    // No dimension by that name, let's try evaluating it
              if (dim == null)  {
              // After this evaluation, elem may be a string, a unit or something else, and the
              // checks below handle each case.
              elem = elem.evaluate(env);
    }
        } else {
            // Evaluate elem
        elem = elem.evaluate(env);
     }

        // Now check to see if elem is a string.  If so, look for a dimension
        // name by that name.
        if (elem instanceof StringValue) {
          // After evaluation, a string is also looked up as a dimension name. This overwrites
          // unitName, so units["length"] and a symbol that evaluates to "length" follow the same
          // path.
          unitName = ((StringValue) elem).getValue();
          dim = env.getDimensionListManager().getDimensionList(unitName);
     }

        // Now, if we have a dimension, use it!
        if (dim != null) {
          // A dimension becomes a ScaledUnitExpression with scale ONE, so the shared
          // UnitExpression branch below can filter by it.
          elem = new ScaledUnitExpression(
            calrira.interval.Constants.ONE, dim);

        // Not a dimension, look for a unit
        } else {
          // unitName is set only for symbols and strings. The name is tried as a unit first;
          // otherwise elem is evaluated again in case a variable holds a unit.
          if (unitName != null) {
            Unit u = env.getUnitManager().getUnit(unitName);

            if (u != null)
        elem = UnitExpression2.of(u);

      // Evaluate in case we have a unit assigned to that variable
            else
        elem = elem.evaluate(env);
    }
}

    // Every route that produced a unit ends here. The unit manager's units are filtered against u
    // by UnitCollections.filter.
    if (elem instanceof UnitExpression) {
          Unit u = ((UnitExpression) elem).getUnit();

                return new TimeZoneQuery(UnitCollections.filter(u, env.getUnitManager()), ListType.DEFAULT);
        }

     throw new ArgumentException("Argument to units[x] must be a unit, a " +
           "symbol or a string.  Actual argument was " + env.format(elem),
           elem);
      }

        // false stops the argument from being evaluated before applyToElement runs, which the
        // symbol handling above depends on.
        @Override
        public boolean isEager() {
          return false;
        }
    });


    // unitsWithValues[] gives the same list of all units as units[], but with
    // ListType.WITH_VALUES.
    addFunction("unitsWithValues", new NullaryFunction(false) {
      @Override
      protected Expression evaluateNullary(Environment env) throws EvaluationException {
          // The catch rethrows whatever it catches unchanged, so the method behaves as if the try
          // were absent.
          try {
            return new TimeZoneQuery(env.getUnitManager().getAllUnits(), ListType.WITH_VALUES);
          } catch (Throwable t) {
            throw t;
          }
      }
      
        @Override
        public boolean isEager() {
          return false;
        }
    });

    // Resolves its argument with the same steps as units[x]; only the ListType and the error text
    // differ. A change to one of the two resolvers should be made in the other as well.
    addFunction("unitsWithValues", new MapFunction(false) {
      @Override
      protected Expression applyToElement(Environment env, Expression elem)
                                                                   throws EvaluationException {
     String unitName = null;
        DimensionList dim = null;

     // If elem is a symbol, check to see if it's a dimension name, and
     // if so, return units of that dimension.
        if (elem instanceof SymbolExpression) {
          unitName = ((SymbolExpression) elem).getName();
    dim = env.getDimensionListManager().getDimensionList(unitName);

    // No dimension by that name, let's try evaluating it
              if (dim == null)
              elem = elem.evaluate(env);
        } else {
            // Evaluate elem
        elem = elem.evaluate(env);
     }

        // Now check to see if elem is a string.  If so, look for a dimension
        // name by that name.
        if (elem instanceof StringValue) {
          unitName = ((StringValue) elem).getValue();
          dim = env.getDimensionListManager().getDimensionList(unitName);
     }

        // Now, if we have a dimension, use it!
        if (dim != null) {
          elem = new ScaledUnitExpression(
            calrira.interval.Constants.ONE, dim);

        // Not a dimension, look for a unit
        } else {
          if (unitName != null) {
            Unit u = env.getUnitManager().getUnit(unitName);

            if (u != null)
        elem = UnitExpression2.of(u);

      // Evaluate in case we have a unit assigned to that variable
            else
        elem = elem.evaluate(env);
    }
}

    if (elem instanceof UnitExpression) {
          Unit u = ((UnitExpression) elem).getUnit();

                return new TimeZoneQuery(UnitCollections.filter(u, env.getUnitManager()), ListType.WITH_VALUES);
        }

     throw new ArgumentException("Argument to unitsWithValues[x] must be a unit, a " +
           "symbol or a string.  Actual argument was " + env.format(elem),
           elem);
      }

        @Override
        public boolean isEager() {
          return false;
        }
    });

    // dimensions[] lists the names of all dimension lists from the dimension list manager.
    addFunction("dimensions", new NullaryFunction(false) {
      @Override
      protected Expression evaluateNullary(Environment env) throws EvaluationException {
             return new TimeZoneQuery(env.getDimensionListManager().getNames(), ListType.DEFAULT);
        }
    });

    // unit[x] turns a unit, or the name of one, into a unit value. A name that matches no unit
    // gives NULL rather than an error.
    addFunction("unit", new MapFunction(false) {
      @Override
      protected Expression applyToElement(Environment env, Expression elem)
                  throws EvaluationException {
        // A unit value is returned as it is, without any lookup.
        if (elem instanceof UnitExpression) {
          return elem;
        }

        // For symbols and strings, look up the unit name in the
        // unit table.
        String str = null;
        if (elem instanceof SymbolExpression) {
          str = ((SymbolExpression) elem).getName();
        } else if (elem instanceof StringValue) {
          str = ((StringValue)elem).getValue();
        }

        if (str != null) {
          Unit u = env.getUnitManager().getUnit(str);

          // A missing unit name is not an error; NULL lets the caller test for it.
          if (u == null)  // No unit by this name
                    return NullExpression.NULL;

          return UnitExpression2.of(u);
        }

        throw new ArgumentException("Argument to unit[x] must be a string.", elem);
      }
    });

    // char converts in both directions. A string gives its code point or code points, an integer
    // gives a one-character string, and a list of integers gives the string made of those code
    // points.
    addFunction("char", new MapFunction(true) {
      @Override
      protected Expression applyToElement(Environment env, Expression elem) throws EvaluationException {

        // Given a one-character string, return its Unicode value.
        if (elem instanceof StringValue) {
          String str = ((StringValue) elem).getValue();
          int len = str.length();
          
          // Often the ASCII case...
          if ((len <= 2) && (StringUtils.length(str) == 1)) {
            return ExpressionConstants.fromInt(StringUtils.codePointAt(str, 0));
          }
          
          // Convert multi-codepoint characters...
          BasicListExpression list = new BasicListExpression(len);
          int offset = 0;
          while (offset < len) {
            list.add(ExpressionConstants.fromInt(StringUtils.codePointAt(str, offset)));
            offset = StringUtils.offsetByCodePoints(str, offset, 1);
          }          
          return list;

        }

        // Otherwise, given a single Unicode codepoint return a
        // one-character string.

        try {
          // A single integer becomes a one-character string through codePointToString: char[65]
          // gives "A".
          int code = BuiltinFunctions.toInt(elem);

          return new StringValue2(StringUtils.codePointToString(code));
          
        } catch (NotIntegerException nie) {
          
          // Anything that is not a single int is converted to a list. Each element must be an int
          // code point, or the whole call fails with the message below.
          Expression inList = ArrayUtils.toList(elem, env);

          // Given an array of Unicode codepoints, return a string.

          int listSize = inList.getChildCount();
          // The buffer is sized by element count; supplementary code points take two chars each
          // and make it grow.
          StringBuffer output = new StringBuffer(listSize);
          
              for (int i=0; i<listSize; i++) {
                Expression child = inList.getChild(i);
                
            try {
              int code = BuiltinFunctions.toInt(child);
              
              StringUtils.appendCodePoint(output, code);
                  
            } catch (NotIntegerException nie2) {
                throw new ArgumentException("Invalid argument to char--must be a string, an integer, or an array of integers.", inList);
            }
          }
          
          return new StringValue2(output.toString());
        }
      }
    });

    // chars always returns a list, even for one character: chars["A"] gives [65], while char["A"]
    // gives 65. Code points are read the same way as in char.
    addFunction("chars", new MapFunction(true) {
      @Override
      protected Expression applyToElement(Environment env, Expression elem) throws EvaluationException {

        if (elem instanceof StringValue) {
          String str = ((StringValue) elem).getValue();
          int len = str.length();
          BasicListExpression list = new BasicListExpression(len);
          int offset = 0;
          while (offset < len) {
            list.add(ExpressionConstants.fromInt(StringUtils.codePointAt(str, offset)));
            offset = StringUtils.offsetByCodePoints(str, offset, 1);
          }
          return list;
        }
        throw new ArgumentException("Argument to chars[x] must be a string or array of strings.", elem);
      }

      @Override
      public boolean isElementwise() { return true; }
    });

    // charsRaw returns UTF-16 code units, so a surrogate pair gives two numbers where chars gives
    // one.
    addFunction("charsRaw", new MapFunction(true) {
      @Override
      protected Expression applyToElement(Environment env, Expression elem) throws EvaluationException {

        if (elem instanceof StringValue) {
          String str = ((StringValue) elem).getValue();
          int len = str.length();
          BasicListExpression list = new BasicListExpression(len);
          for (int i=0; i<len; i++) {
            // charAt returns a char, which is widened to int for fromInt.
            list.add(ExpressionConstants.fromInt(str.charAt(i)));
          }
          return list;
        }
        throw new ArgumentException("Argument to charsRaw[x] must be a string or array of strings.", elem);
      }

      @Override
      public boolean isElementwise() { return true; }
    });

    // charList splits a string into one-code-point strings: "ab" gives ["a", "b"].
    addFunction("charList", new MapFunction(true) {
      @Override
      protected Expression applyToElement(Environment env, Expression elem) throws EvaluationException {

        if (elem instanceof StringValue) {
          String str = ((StringValue) elem).getValue();
          int len = str.length();
          // The list's capacity is the code point count, which equals the number of strings the
          // loop adds.
          int outputLen = StringUtils.length(str);
          BasicListExpression list = new BasicListExpression(outputLen);
          int offset = 0;
          while (offset < len) {
            list.add(new StringValue2(StringUtils.codePointToString(StringUtils.codePointAt(str, offset))));
            offset = StringUtils.offsetByCodePoints(str, offset, 1);
          }
          return list;
        }
        throw new ArgumentException("Argument to charList[x] must be a string.", elem);
      }

      @Override
      public boolean isElementwise() { return true; }
    });

    // String.toUpperCase with no Locale uses the JVM's default locale, so results can depend on
    // it; under a Turkish locale, for example, "i" maps to a dotted capital I. The same object is
    // registered as uc and uppercase.
    MapFunction toUpperCase = new MapFunction(true) {
      @Override
      protected Expression applyToElement(Environment env, Expression elem) throws EvaluationException {
        if (elem instanceof StringValue) {
          String str = ((StringValue) elem).getValue();
          // Java upper-casing can change the length of a string: "ß" becomes "SS".
          return new StringValue2(str.toUpperCase());
        }

        throw new ArgumentException("Argument to uppercase must be a string or array of strings.", elem);
      }

      @Override
      public boolean isElementwise() { return true; }
    };

    // The same object is added under two names.
    addFunction("uc", toUpperCase);
    addFunction("uppercase", toUpperCase);

    // Lower-case counterpart of toUpperCase, also using the default locale, registered as lc and
    // lowercase.
    MapFunction toLowerCase = new MapFunction(true) {
      @Override
      protected Expression applyToElement(Environment env, Expression elem) throws EvaluationException {
        if (elem instanceof StringValue) {
          String str = ((StringValue) elem).getValue();
          return new StringValue2(str.toLowerCase());
        }

        throw new ArgumentException("Argument to lowercase must be a string or array of strings.", elem);
      }

      @Override
      public boolean isElementwise() { return true; }
    };

    addFunction("lc", toLowerCase);
    addFunction("lowercase", toLowerCase);

    // charName takes a unit value as a code point, or a string. A one-code-point string gives one
    // name; a longer string gives the list from codePointNames. A null name becomes "".
    addFunction("charName", new MapFunction(true) {
      @Override
      protected Expression applyToElement(Environment env, Expression elem) throws EvaluationException {
        // A numeric argument reaches this function as a UnitExpression, which is why code points
        // are detected by that type.
        if (elem instanceof UnitExpression) {
          // Assume it's a unicode codepoint
          try {
            int codepoint = BuiltinFunctions.toInt(elem);
            String out = StringUtils.codePointName(codepoint);
            if (out == null) out="";

            return new StringValue2(out);
          } catch (NotIntegerException nie) {
            throw new ArgumentException("Argument to charName[x] must be a dimensionless integer.", elem);
          }
        } else if (elem instanceof StringValue) {
          // Strings of any other length, including the empty string, go to codePointNames and
          // return a list.
          String str = ((StringValue) elem).getValue();
          if (StringUtils.length(str) == 1) {
            String out = StringUtils.codePointName(StringUtils.codePointAt(str,0));
            if (out == null) out="";
            return new StringValue2(out);
          }

          return StringUtils.codePointNames(str);
        }
        
        throw new ArgumentException("Argument to charName[x] must be a dimensionless integer or a string..", elem);
      }
    });

    // charNames passes a string straight to codePointNames. Any other value is converted to a list
    // and then to an int array; an ArgumentException from that step is swallowed and replaced by
    // the general error below.
    addFunction("charNames", new MapFunction(true) {
      @Override
      protected Expression applyToElement(Environment env, Expression elem) throws EvaluationException {
        if (elem instanceof StringValue) {
          String str = ((StringValue) elem).getValue();
          return StringUtils.codePointNames(str);
        } 
        
        // toList is called outside the try, so a failure to convert at all is not replaced by the
        // general message.
        ListExpression list = ArrayUtils.toList(elem, env);

        try {
          return StringUtils.codePointNames(ArrayUtils.toIntArray(list, env));
        } catch (ArgumentException ae) {}
        
        throw new ArgumentException("Argument to charNames[x] must be a string, array of strings, or an array of positive integers.", elem);
      }

      @Override
      public boolean isElementwise() { return true; }
    });

    // charBlock works like charName but returns Unicode block names through unicodeBlockName and
    // unicodeBlockNames, with null mapped to "".
    addFunction("charBlock", new MapFunction(true) {
      @Override
      protected Expression applyToElement(Environment env, Expression elem) throws EvaluationException {
        if (elem instanceof UnitExpression) {
          // Assume it's a unicode codepoint
          try {
            int codepoint = BuiltinFunctions.toInt(elem);
            String out = StringUtils.unicodeBlockName(codepoint);
            if (out == null) out="";

            return new StringValue2(out);
          } catch (NotIntegerException nie) {
            throw new ArgumentException("Argument to charBlock[x] must be a dimensionless integer.", elem);
          }
        } else if (elem instanceof StringValue) {
          String str = ((StringValue) elem).getValue();
          if (StringUtils.length(str) == 1) {
            String out = StringUtils.unicodeBlockName(StringUtils.codePointAt(str,0));
            if (out == null) out="";
            return new StringValue2(out);
          }

          return StringUtils.unicodeBlockNames(str);
        }
        
        throw new ArgumentException("Argument to charBlock[x] must be a dimensionless integer or a string..", elem);
      }
    });

    // charBlocks works like charNames but returns block names.
    addFunction("charBlocks", new MapFunction(true) {
      @Override
      protected Expression applyToElement(Environment env, Expression elem) throws EvaluationException {
        if (elem instanceof StringValue) {
          String str = ((StringValue) elem).getValue();
          return StringUtils.unicodeBlockNames(str);
        } 
        
        ListExpression list = ArrayUtils.toList(elem, env);

        try {
          return StringUtils.unicodeBlockNames(ArrayUtils.toIntArray(list, env));
        } catch (ArgumentException ae) {}
        
        throw new ArgumentException("Argument to charBlocks[x] must be a string, array of strings, or an array of positive integers.", elem);
      }

      @Override
      public boolean isElementwise() { return true; }
    });

    // charCategoryShort works like charName but returns short general-category names, with null
    // mapped to "".
    addFunction("charCategoryShort", new MapFunction(true) {
      @Override
      protected Expression applyToElement(Environment env, Expression elem) throws EvaluationException {
        if (elem instanceof UnitExpression) {
          // Assume it's a unicode codepoint
          try {
            int codepoint = BuiltinFunctions.toInt(elem);
            String out = StringUtils.categoryShortName(codepoint);
            if (out == null) out="";

            return new StringValue2(out);
          } catch (NotIntegerException nie) {
            throw new ArgumentException("Argument to charCategoryShort[x] must be a dimensionless integer or string.", elem);
          }
        } else if (elem instanceof StringValue) {
          String str = ((StringValue) elem).getValue();
          if (StringUtils.length(str) == 1) {
            String out = StringUtils.categoryShortName(StringUtils.codePointAt(str,0));
            if (out == null) out="";
            return new StringValue2(out);
          }

          return StringUtils.categoryShortNames(str);
        }
        
        throw new ArgumentException("Argument to charCategoryShort[x] must be a dimensionless integer or a string.", elem);
      }

      @Override
      public boolean isElementwise() { return true; }
    });

    // charCategoriesShort sends a string to categoryShortNames and an int array to categoryNames
    // with true; charCategoriesLong passes false in the same place.
    addFunction("charCategoriesShort", new MapFunction(true) {
      @Override
      protected Expression applyToElement(Environment env, Expression elem) throws EvaluationException {
        if (elem instanceof StringValue) {
          String str = ((StringValue) elem).getValue();
          return StringUtils.categoryShortNames(str);
        } 
        
        ListExpression list = ArrayUtils.toList(elem, env);

        try {
          // An ArgumentException from the int-array conversion is swallowed so the general error
          // below is raised instead.
          return StringUtils.categoryNames(ArrayUtils.toIntArray(list, env), true);
        } catch (ArgumentException ae) {}
        
        throw new ArgumentException("Argument to charCategoriesShort[x] must be an array of integers or a string.", elem);
      }

      @Override
      public boolean isElementwise() { return true; }
    });

    // charCategoryLong works like charCategoryShort but returns long category names.
    addFunction("charCategoryLong", new MapFunction(true) {
      @Override
      protected Expression applyToElement(Environment env, Expression elem) throws EvaluationException {
        if (elem instanceof UnitExpression) {
          // Assume it's a unicode codepoint
          try {
            int codepoint = BuiltinFunctions.toInt(elem);
            String out = StringUtils.categoryLongName(codepoint);
            if (out == null) out="";

            return new StringValue2(out);
          } catch (NotIntegerException nie) {
            throw new ArgumentException("Argument to charCategoryLong[x] must be a dimensionless integer or string.", elem);
          }
        } else if (elem instanceof StringValue) {
          String str = ((StringValue) elem).getValue();
          if (StringUtils.length(str) == 1) {
            String out = StringUtils.categoryLongName(StringUtils.codePointAt(str,0));
            if (out == null) out="";
            return new StringValue2(out);
          }

          return StringUtils.categoryLongNames(str);
        }
        
        throw new ArgumentException("Argument to charCategoryLong[x] must be a dimensionless integer or a string.", elem);
      }

      @Override
      public boolean isElementwise() { return true; }
    });

    // charCategoriesLong sends a string to categoryLongNames and an int array to categoryNames
    // with false.
    addFunction("charCategoriesLong", new MapFunction(true) {
      @Override
      protected Expression applyToElement(Environment env, Expression elem) throws EvaluationException {
        if (elem instanceof StringValue) {
          String str = ((StringValue) elem).getValue();
          return StringUtils.categoryLongNames(str);
        } 
        
        ListExpression list = ArrayUtils.toList(elem, env);

        try {
          return StringUtils.categoryNames(ArrayUtils.toIntArray(list, env), false);
        } catch (ArgumentException ae) {}
        
        throw new ArgumentException("Argument to charCategoriesLong[x] must be an array of integers or a string.", elem);
      }

      @Override
      public boolean isElementwise() { return true; }
    });


    // Miscellaneous configuration
    addFunction("setPrecision", new MapFunction(false) {
      // setPrecision[n] changes the numeric precision. The security check runs before the argument
      // is examined, so a refused call changes nothing.
      @Override
      protected Expression applyToElement(Environment env,
          Expression elem) throws ArgumentException, FunctionException {
        // checkSecurity guards this and the other setters below, because they change settings
        // beyond the current expression.
        env.getSecurityHelper().checkSecurity();
        if (!(elem instanceof UnitExpression))
          throw new ArgumentException("Argument to setPrecision[num] should be integer.", elem);

        try {
          // precisionOf reads the integer out of the unit. NumericMath.setPrecision is a static
          // call, so the new precision is not tied to env.
          NumericMath.setPrecision(
            UnitMath.precisionOf(((UnitExpression)elem).getUnit()));

          return Constants.NOTHING;
        } catch (NotIntegerException nie) {
          throw new ArgumentException("Argument to setPrecision[num] should be an integer.", elem);
        }
      }
    });

    // getPrecision[] reads back the value that setPrecision stored in NumericMath.
    addFunction("getPrecision", new NullaryFunction(false) {
      @Override
      protected Expression evaluateNullary(Environment env)
          throws EvaluationException {
        return ExpressionConstants.fromInt(
          NumericMath.getPrecision());
      }
    });

    // format[num, divideBy, decimals] does the same as formatFix. A two-argument format registered
    // further down takes a formatter name instead.
    addFunction("format", new TernaryFunction(true) {
      @Override
      protected Expression evaluateTernary(Environment env, Expression
          num, Expression divideBy, Expression decimals) throws EvaluationException {
        return BuiltinFunctions.formatFixed(env, num, divideBy, decimals);
      }
    });

    // formatSig[num, divideBy, digits] formats with significant figures through formatSignificant.
    addFunction("formatSig", new TernaryFunction(true) {
      @Override
      protected Expression evaluateTernary(Environment env, Expression
          num, Expression divideBy, Expression decimals)
                               throws EvaluationException {
        return BuiltinFunctions.formatSignificant(env, num, divideBy, decimals);
      }
    });

    // formatSci[num, divideBy, digits] formats in scientific notation through formatScientific.
    addFunction("formatSci", new TernaryFunction(true) {
      @Override
      protected Expression evaluateTernary(Environment env, Expression
          num, Expression divideBy, Expression decimals)
            throws EvaluationException {
        return BuiltinFunctions.formatScientific(env, num, divideBy, decimals);
      }
    });
   
    // formatEng[num, divideBy, digits] formats in engineering notation through formatEngineering.
    addFunction("formatEng", new TernaryFunction(true) {
      @Override
      protected Expression evaluateTernary(Environment env, Expression
          num, Expression divideBy, Expression decimals) throws EvaluationException {
        return BuiltinFunctions.formatEngineering(env, num, divideBy, decimals);
      }
    });

    // One object is registered as both formatFix and formatFixed, each calling formatFixed.
    TernaryFunction formatFix = new TernaryFunction(true) {
      @Override
      protected Expression evaluateTernary(Environment env, Expression
          num, Expression divideBy, Expression decimals) throws EvaluationException {
        return BuiltinFunctions.formatFixed(env, num, divideBy, decimals);
      }
    };

    addFunction("formatFix", formatFix);
    addFunction("formatFixed", formatFix);
    
    // substrLenRaw[str, begin, length] works on UTF-16 indices and returns at most length chars
    // from begin. For "hello", begin 1 and length 3 give endPos 4 and "ell"; with length 10,
    // endPos is clipped to 5 and the result is "ello".
    TernaryFunction substrLenRaw = new TernaryFunction(true) {
      @Override
      protected Expression evaluateTernary(Environment env, Expression str,
                                             Expression begin,
                                             Expression number)
            throws EvaluationException {

        int bStart, lengthVal;
        try {
      bStart = BuiltinFunctions.toInt(begin);
      lengthVal = BuiltinFunctions.toInt(number);
    } catch (NotIntegerException nie) {
      throw new ArgumentException(
        "Second and third arguments to substrLenRaw must be integers.",
        begin);
    }
    
        if (str instanceof StringValue) {
          String s = ((StringValue)str).getValue();
          
          // endPos is the exclusive end index handed to String.substring.
          int endPos = bStart + lengthVal;
          int sLen = s.length();
          
          // A start at or past the end gives the shared empty string; String.substring would throw
          // for a start beyond the length.
          if (bStart >= sLen) {   // Handle empty-string case...
            return StringValue2.EMPTY;
          }

          // Clipping lets a length that runs past the end return the rest of the string instead of
          // throwing.
          if (endPos > sLen)  // Clip to end of string...
            endPos = sLen;

          return new StringValue2(s.substring(bStart, endPos));
        } else {
          throw new ArgumentException("First argument to substrLenRaw must be a string.", str);
      }
      }
      };

    addFunction("substrLenRaw", substrLenRaw);

    addFunction("substringLenRaw", substrLenRaw);

    // substrLen[str, begin, length] counts in code points through StringUtils.substringLength. The
    // integers are checked before the string, so a call wrong in both places reports the integer
    // error.
    TernaryFunction substrLen = new TernaryFunction(true) {
      @Override
      protected Expression evaluateTernary(Environment env,
                     Expression str,
                     Expression begin,
                     Expression number)
                             throws EvaluationException {

        int bStart, lengthVal;
        try {
          bStart = BuiltinFunctions.toInt(begin);
          lengthVal = BuiltinFunctions.toInt(number);
        } catch (NotIntegerException nie) {
          throw new ArgumentException(
                      "Second and third arguments to substrLen must be integers.",
                            begin);
        }

        if (!(str instanceof StringValue)) {
          throw new ArgumentException("First argument to substrLen must be a string.", str);
        }
          
          String s = ((StringValue)str).getValue();
          
          // A zero length returns the shared empty string without calling StringUtils.
          if (lengthVal == 0)
            return StringValue2.EMPTY;

      return new StringValue2(StringUtils.substringLength(s, bStart,
                                                          lengthVal));

      }
      };

    addFunction("substrLen", substrLen);

    addFunction("substringLen", substrLen);

    // substr[str, begin, end] takes an exclusive end and counts in code points through
    // StringUtils.substringRange. The same object is registered as substr and substring.
    TernaryFunction substrFn = new TernaryFunction(true) {
      @Override
      protected Expression evaluateTernary(Environment env,
          Expression str,
          Expression begin,
          Expression end)
            throws EvaluationException {

        int bStart, bEnd;
        try {
          bStart = BuiltinFunctions.toInt(begin);
          bEnd = BuiltinFunctions.toInt(end);
        } catch (NotIntegerException nie) {
          throw new ArgumentException(
                      "Second and third arguments to substr must be integers.",
                      begin);
        }

        if (!(str instanceof StringValue)) {
          throw new ArgumentException("First argument to substr must be a string.", str);
        }

        String s = ((StringValue)str).getValue();

        // Clamping happens before the equality test, so substr[s, -2, 0] is empty: bStart becomes
        // 0 and then equals bEnd.
        if (bStart < 0) bStart = 0;

        // Equal bounds return the shared empty string without calling StringUtils.
        if (bStart == bEnd)
      return StringValue2.EMPTY;

        return new StringValue2(StringUtils.substringRange(s, bStart,
                                                           bEnd));
      }
      };

    addFunction("substr", substrFn);
    addFunction("substring", substrFn);

    // substrRaw[str, begin, end] works on UTF-16 indices with an exclusive end: substrRaw["hello",
    // 1, 99] clips end to 5 and returns substring(1, 5) = "ello".
    TernaryFunction substrRaw = new TernaryFunction(true) {
      @Override
      protected Expression evaluateTernary(Environment env,
          Expression str,
          Expression begin,
          Expression end)
                      throws EvaluationException {

        int bStart, bEnd;
        try {
          bStart = BuiltinFunctions.toInt(begin);
          bEnd = BuiltinFunctions.toInt(end);
        } catch (NotIntegerException nie) {
          throw new ArgumentException(
                      "Second and third arguments to substrRaw must be integers.",
                      begin);
        }

        if (!(str instanceof StringValue)) {
          throw new ArgumentException("First argument to substrRaw must be a string.", str);
        }

        String s = ((StringValue)str).getValue();
        int sLen = s.length();

        // A negative start is treated as 0, as in substr.
        if (bStart < 0) bStart = 0;

        if (bStart >= sLen)   // Handle empty-string case...
          return StringValue2.EMPTY;

        // Clipping lets an end past the string return everything from begin onward.
        if (bEnd > sLen)  // Clip to end of string...
          bEnd = sLen;

        return new StringValue2(s.substring(bStart, bEnd));
      }      
         };

    addFunction("substrRaw", substrRaw);
    addFunction("substringRaw", substrRaw);

    // dict[] returns a new empty dictionary on each call, so two calls never share state.
    addFunction("dict", new NullaryFunction(false) {
      @Override
      protected Expression evaluateNullary(Environment frame) throws EvaluationException {
        return new DictionaryExpression();
      }
    });  

    // exit[] does not return a value; it throws ExitException carrying this function.
    addFunction("exit", new NullaryFunction(false) {
      @Override
      protected Expression evaluateNullary(Environment frame)
                  throws ExitException
          {
        throw new ExitException(this);
      }
    });

    // String.trim removes leading and trailing characters with codes up to U+0020, which includes
    // ASCII control characters but not other Unicode spaces such as U+00A0.
    addFunction("trim", new MapFunction(true) {
      @Override
      protected Expression applyToElement(Environment env, Expression elem)     throws EvaluationException {

        if (!(elem instanceof StringValue))
          throw new ArgumentException("Argument to trim must be a string or array of strings.", elem);

                  StringValue s = (StringValue) elem;

        // The trimmed text becomes a new string value, which is returned.
        s = new StringValue2(s.getValue().trim());

                  return s;
              }

        @Override
        public boolean isElementwise() { return true; }
            });

    // parseInt[str] parses a base-10 integer. On a malformed string it writes a message to
    // standard output and returns NULL, so evaluation continues.
    addFunction("parseInt", new MapFunction(true) {
      @Override
      protected Expression applyToElement(Environment env, Expression elem)
                                               throws EvaluationException {
        // Enumerating expressions are converted element by element; the
        // converted list is not returned and the argument is still checked
        // as a string below.
        if (elem instanceof EnumerableExpression) {
          BasicListExpression list = new BasicListExpression(0);
          Enumeration2 enum1 = ((EnumerableExpression)elem).getEnumeration(env);  
          try {
            Expression obj;

            while ((obj = enum1.getNext(env)) != null) {
              if (!(obj instanceof StringValue)) {
                throw new ArgumentException("Argument to parseInt must be a string or array of strings.", obj);
              }
              list.add(ExpressionConstants.construct(
                ExactNumber.of(((StringValue)obj).getValue(), 10)));
            }
          } finally {
            // dispose runs in finally, so the enumeration is released even when a non-string
            // element throws.
            enum1.dispose();
          }
        }

        if (!(elem instanceof StringValue)) {
          throw new ArgumentException("Argument to parseInt must be a string or array of strings.", elem);
        }

        // ExactNumber.of with radix 10 handles integers of any size. The NumberFormatException is
        // turned into NULL instead of an evaluation error.
        try {
          return ExpressionConstants.construct(
            ExactNumber.of(((StringValue)elem).getValue(), 10));
        } catch (NumberFormatException nfe) {
          // Return null, probably signaling an error in the data.
          System.out.println("parseInt[x] passed non-integer argument " + 
                             env.format(elem));
          return NullExpression.NULL;
        }
      }

      @Override
      public boolean isElementwise() { return true; }
    });

    // parseInt[str, base]: the second argument is tried first as an integer base. If it is not an
    // integer, a string is taken as a custom digit alphabet, and anything else is an error whose
    // value is shown in Input format.
    addFunction("parseInt", new BinaryFunction(true) {
      @Override
      protected Expression evaluateBinary(
      Environment env,
      Expression str,
      Expression arg) throws EvaluationException {

        try {
          int x = BuiltinFunctions.toInt(arg);

          // SequenceOps.parseIntWithBase receives the unconverted str and checks it itself.
          return SequenceOps.parseIntWithBase(str, x, env);
        } catch (NotIntegerException nie) {
          // Reached only after toInt has rejected arg, so a numeric base never gets here.
          if (arg instanceof StringValue) {
            return SequenceOps.parseIntWithAlphabet(
              str, ((StringValue)arg).getValue(), env);
          } else {
            throw new ArgumentException(
              "Second argument to parseInt[num, base] must be an integer " +
              "or a string indicating the alphabet.  Argument was " +
              env.format(arg, "Input"), arg);
          }
        }
      }
    });

    // editDistance[a, b] returns the Levenshtein distance computed by EditDistances.levenshtein
    // for two strings.
    addFunction("editDistance", new BinaryFunction(true) {
      @Override
      protected Expression evaluateBinary(
      Environment env, Expression arg1, Expression arg2)
          throws ArgumentException {

        // Each argument is checked separately so the error names the one that is not a string.
        if (!(arg1 instanceof StringValue)) {
          throw new ArgumentException("Arguments to editDistance must be strings.", arg1);
        }

        if (!(arg2 instanceof StringValue)) {
          throw new ArgumentException("Arguments to editDistance must be strings.", arg2);
        }

        int result =
          EditDistances.levenshtein(((StringValue)arg1).getValue(),
                           ((StringValue)arg2).getValue());

        return ExpressionConstants.fromInt(result);
      }
    });

    // editDistanceDamerau[a, b] returns the distance computed by EditDistances.damerau.
    addFunction("editDistanceDamerau", new BinaryFunction(true) {
      @Override
      protected Expression evaluateBinary(
         Environment env, Expression arg1, Expression arg2)
          throws ArgumentException {

        if (!(arg1 instanceof StringValue)) {
            throw new ArgumentException("Arguments to editDistanceDamerau must be strings.", arg1);
         }

        if (!(arg2 instanceof StringValue)) {
          throw new ArgumentException("Arguments to editDistanceDamerau must be strings.", arg2);
         }

        int result =
          EditDistances.damerau(((StringValue)arg1).getValue(),
                       ((StringValue)arg2).getValue());

        return ExpressionConstants.fromInt(result);
        }
    });

    // editDistanceDamerau with six arguments takes two strings and four integer costs, which are
    // passed in order to EditDistances.weighted.
    addFunction("editDistanceDamerau", new SixArgFunction(true) {
        @Override
        protected Expression evaluateSix(Environment env,
      Expression args1, Expression args2, Expression args3, Expression args4,
      Expression args5, Expression args6) throws ArgumentException {
        if (!(args1 instanceof StringValue)) {
          throw new ArgumentException("Arguments to editDistanceDamerau must be strings.", args1);
        }
        if (!(args2 instanceof StringValue)) {
          throw new ArgumentException("Arguments to editDistanceDamerau must be strings.", args2);
        }

        // All four costs are converted before the call, so one bad cost ends in the shared catch,
        // which reports the problem against the second string argument.
        try {
          int cost1 = BuiltinFunctions.toInt(args3);
          int cost2 = BuiltinFunctions.toInt(args4);
          int cost3 = BuiltinFunctions.toInt(args5);
          int cost4 = BuiltinFunctions.toInt(args6);

          int result =
            EditDistances.weighted(((StringValue)args1).getValue(),
                          ((StringValue)args2).getValue(), cost1, cost2, cost3, cost4);

          return ExpressionConstants.fromInt(result);
        } catch (NotIntegerException ex) {
          throw new ArgumentException("Costs to editDistanceDamerau must be integers.", args2);
        }
      } });

    // min[a, b] delegates to SequenceOps.minimum. Each failure type it can raise is rewrapped as
    // ArgumentException, with both operands formatted into the message.
    addFunction("min", new BinaryFunction(false) {
      @Override
      protected Expression evaluateBinary(Environment env,
      Expression elem1, Expression elem2) throws ArgumentException {
        try {
          return SequenceOps.minimum(elem1, elem2, env);
        } catch (NotComparableException nce) {
          throw new ArgumentException(
      "Arguments not comparable in min[" +
      env.format(elem1) + "," + env.format(elem2) + "]\n " + nce, this);
        } catch (NumericException ne) {
          throw new ArgumentException(
      "Numeric exception in min[" +
      env.format(elem1) + "," + env.format(elem2) + "]\n " + ne, this);
        } catch (OverlapException oe) {
          throw new ArgumentException(
      "Unexpected overlap exception in min[" +
      env.format(elem1) + "," + env.format(elem2) + "]\n " + oe, this);
        } catch (ConformanceException ce) {
          throw new ArgumentException(
      "Arguments to min are not conformal.  Arguments were: [" +
      env.format(elem1) + ", " + env.format(elem2) + "]\n " + ce, this);
        }
      }
    });

    // min[x] with one argument finds the smallest item of a collection through
    // SequenceOps.minimumOf, with the same kind of rewrapping.
    addFunction("min", new MapFunction(false) {
      @Override
      protected Expression applyToElement(Environment env,
          Expression arg) throws ArgumentException, EvaluationException {
        try {
          return SequenceOps.minimumOf(arg, env);
        } catch (NotComparableException nce) {
          throw new ArgumentException(
            "Arguments not comparable in min[" + env.format(arg) + "]\n " 
            + nce, this);
        } catch (OverlapException oe) {
          throw new ArgumentException(
                     "Arguments not comparable in min[" + env.format(arg) + "]\n " 
                     + oe, this);
        } catch (ConformanceException nce) {
          throw new ArgumentException(
                     "Arguments not conformal in min[" + env.format(arg) + "]\n " 
                     + nce, this);
        } catch (NumericException nce) {
          throw new ArgumentException(
                     "Numeric exception in min[" + env.format(arg) + "]\n " 
                     + nce, this);
        }
      }
    });


    // max[a, b] mirrors min[a, b] with SequenceOps.maximum.
    addFunction("max", new BinaryFunction(false) {
      @Override
      protected Expression evaluateBinary(Environment env,
      Expression elem1, Expression elem2) throws ArgumentException {

        try {
          return SequenceOps.maximum(elem1, elem2, env);
        } catch (NotComparableException nce) {
          throw new ArgumentException(
            "Arguments not comparable in max[" +
            env.format(elem1) + "," + env.format(elem2)
            + "]\n " + nce, this);
        } catch (NumericException ne) {
          throw new ArgumentException(
            "Numeric exception in max[" +
            env.format(elem1) + "," + env.format(elem2)
            + "]\n " + ne, this);
        } catch (OverlapException oe) {
          throw new ArgumentException(
            "Unexpected overlap exception in max[" +
            env.format(elem1) + "," + env.format(elem2)
            + "]\n " + oe, this);
        } catch (ConformanceException ce) {
          throw new ArgumentException(
            "Arguments to max are not conformal.  Arguments were: [" +
            env.format(elem1) + ", " + env.format(elem2)
            + "]\n " + ce, this);
        }
      }
    });

    // max[x] mirrors min[x] with SequenceOps.maximumOf.
    addFunction("max", new MapFunction(false) {
      @Override
      protected Expression applyToElement(Environment env,
          Expression arg) throws ArgumentException, EvaluationException {
        try {
          return SequenceOps.maximumOf(arg, env);
        } catch (NotComparableException nce) {
          throw new ArgumentException(
            "Arguments not comparable in max[" + env.format(arg) + "]\n "
            + nce, this);
        } catch (OverlapException oe) {
          throw new ArgumentException(
            "Arguments not comparable in max[" + env.format(arg) + "]\n "
            + oe, this);
        } catch (ConformanceException nce) {
          throw new ArgumentException(
            "Arguments not conformal in max[" + env.format(arg) + "]\n "
            + nce, this);
        } catch (NumericException nce) {
          throw new ArgumentException(
            "Numeric exception in max[" + env.format(arg) + "]\n "
            + nce, this);
        }
      }
    });

    // minmax[x] gets both extremes of a collection from SequenceOps.minMax in one call.
    addFunction("minmax", new MapFunction(false) {
      @Override
      protected Expression applyToElement(Environment env,
          Expression arg) throws ArgumentException, EvaluationException {
        try {
          return SequenceOps.minMax(arg, env);
        } catch (NotComparableException nce) {
          throw new ArgumentException(
            "Arguments not comparable in minmax[" + env.format(arg) + "]\n "
            + nce, this);
        } catch (OverlapException oe) {
          throw new ArgumentException(
            "Arguments not comparable in minmax[" + env.format(arg) + "]\n "
            + oe, this);
        } catch (ConformanceException nce) {
          throw new ArgumentException(
            "Arguments not conformal in minmax[" + env.format(arg) + "]\n "
            + nce, this);
        } catch (NumericException nce) {
          throw new ArgumentException(
            "Numeric exception in minmax[" + env.format(arg) + "]\n "
            + nce, this);
        }
      }
    });


    // messageDigest[data, algorithm] hashes the data and returns lowercase hex, two digits per
    // byte. Data may be a string (encoded with charsetName), a Java byte array, or a list of
    // byte-sized integers, as accepted by toBytes.
    addFunction("messageDigest", new BinaryFunction(true) {
      @Override
      protected Expression evaluateBinary(Environment env, Expression first,
           Expression second) throws ArgumentException {
        byte[] data;

        try {
          // The data is converted before the algorithm is checked, so bad data is reported even
          // when the algorithm name is also wrong.
          data = BuiltinFunctions.toBytes(first);
          // When the second argument is not a string, the try ends without returning and control
          // falls to the generic error after the catch clauses.
          if (second instanceof StringValue) {

            byte[] result = MessageDigest.getInstance(((StringValue)second).getValue()).digest(data);
            // bytesToHex keeps leading zero bytes as "00", so the string length is always twice
            // the digest length: 32 characters for MD5 and 40 for SHA-1.
            String resultStr = BuiltinFunctions.bytesToHex(result);

            return new StringValue2(resultStr);
          }
        } catch (NoSuchAlgorithmException ex) {
          throw new ArgumentException(
            "messageDigest: no digest algorithm called \"" +
            env.format(second) + "\" is available.", this);
        } catch (UnsupportedEncodingException e) {
          throw new ArgumentException(
            "messageDigest: no UTF-8 encoding detected?", this);
        } catch (NotIntegerException nie) {
          throw new ArgumentException(
            "messageDigest: data did not fit into a byte.", this);
        } catch (InvalidChildException ice) {
          throw new ArgumentException(
            "messageDigest: unexpected InvalidChildException.", this);
        }

        throw new ArgumentException(
          "messageDigest: Passed invalid arguments.  First argument should be a "+
          "string or Java byte array to hash and second argument should be a "+
          "string indicating a hashing algorithm like \"MD5\" or \"SHA-1\".",
          this);
      }
    });

    // messageDigestInt returns the same digest as an integer, by reading its hex text in base 16:
    // bytes {0x01, 0x00} give "0100" and 256.
    addFunction("messageDigestInt", new BinaryFunction(true) {
      @Override
      protected Expression evaluateBinary(Environment env,
           Expression first,
           Expression second)
          throws ArgumentException {
        byte[] data;

        try {
          data = BuiltinFunctions.toBytes(first);
          if (second instanceof StringValue) {
            byte[] result = MessageDigest.getInstance(((StringValue)second).getValue()).digest(data);
            // The conversion goes through hex text rather than new BigInteger(byte[]), which would
            // read a first byte of 0x80 or more as a negative number.
            ExactNumber resultRational = BuiltinFunctions.bytesToRational(result);

            return ExpressionConstants.construct(resultRational);
          }
        } catch (NoSuchAlgorithmException ex) {
          throw new ArgumentException("messageDigestInt: no digest algorithm called \""
                         + env.format(second) + "\" is available.", this);
        } catch (UnsupportedEncodingException e) {
          throw new ArgumentException("messageDigestInt: no UTF-8 encoding detected?", this);
        } catch (NotIntegerException nie) {
          throw new ArgumentException("messageDigestInt: Data did not fit into a byte.", this);
        } catch (InvalidChildException ice) {
          throw new ArgumentException("messageDigestInt: unexpected InvalidChildException.", this);
        }

        throw new ArgumentException("messageDigestInt: Passed invalid arguments.  First argument should be a "+
               "string or Java byte array to hash and second argument should be a "+
               "string indicating a hashing algorithm like \"MD5\" or \"SHA-1\".",
                 this);
      }
    });

    // messageDigestBytes returns the raw digest bytes wrapped in a JavaObjectValue, ready for
    // bytesToString or toBytes.
    addFunction("messageDigestBytes", new BinaryFunction(true) {
      @Override
      protected Expression evaluateBinary(Environment env,
           Expression first,
           Expression second)
          throws ArgumentException {
        byte[] data;
        byte[] result;

        try {
          data = BuiltinFunctions.toBytes(first);
          if (second instanceof StringValue) {
            result = MessageDigest.getInstance(((StringValue)second).getValue()).digest(data);

            // The byte array from digest becomes the wrapped object.
            return new JavaObjectValue(result);
          }
        } catch (NoSuchAlgorithmException ex) {
          throw new ArgumentException("messageDigestBytes: no digest algorithm called \""
                         + env.format(second) + "\" is available.", this);
        } catch (UnsupportedEncodingException e) {
          throw new ArgumentException("messageDigestBytes: no UTF-8 encoding detected?", this);
        } catch (NotIntegerException nie) {
          throw new ArgumentException("messageDigestBytes: data did not fit into a byte.", this);
        } catch (InvalidChildException ice) {
          throw new ArgumentException("messageDigestBytes: unexpected InvalidChildException.", this);
        }

        throw new ArgumentException("messageDigestBytes: Passed invalid arguments.  First argument should be a "+
               "string or Java byte array to hash and second argument should be a "+
               "string indicating a hashing algorithm like \"MD5\" or \"SHA-1\".",
                 this);
      }
    });


    // Environment setting functions

    addFunction("setEngineering", new MapFunction(false) {
      // setEngineering[bool] switches the ENGINEERING option on the current formatter's default
      // options.
      @Override
      protected Expression applyToElement(Environment env,
          Expression elem) throws ArgumentException, FunctionException {
        // The security check runs before the argument is read.
        env.getSecurityHelper().checkSecurity();
        try {
          boolean bool = BooleanCoercion.toBoolean(env, elem);

          // The boolean is stored as option value 2 for true and 1 for false, not as a boolean.
          int mode =  (bool ? 2 : 1);

          env.getExpressionFormatterManager().getFormatter()
             .getDefaultOptions().setOption("ENGINEERING", mode);
          return Constants.NOTHING;
        } catch (EvaluationException ee) {
          throw new ArgumentException("Argument to setEngineering[x] should be boolean.", elem);
        }
      }
    });

    // setImaginarySymbol[str] stores the suffix text under IMAGINARY_NUMBER_SUFFIX in the current
    // formatter's default options, after a security check.
    addFunction("setImaginarySymbol", new MapFunction(false) {

      @Override
      protected Expression applyToElement(Environment env,
          Expression elem) throws ArgumentException, FunctionException {

        env.getSecurityHelper().checkSecurity();
        if (!(elem instanceof StringValue)) {
          throw new ArgumentException("Argument to setImaginarySymbol[str] should be a string.", elem);
        }
        env.getExpressionFormatterManager().getFormatter()
           .getDefaultOptions().setOption("IMAGINARY_NUMBER_SUFFIX",
                                          ((StringValue) elem).getValue());
        return Constants.NOTHING;
      }
    });

    // showApproximations[bool] stores a boolean option after a security check. A value
    // BooleanCoercion cannot convert is reported as an ArgumentException.
    addFunction("showApproximations", new MapFunction(false) {
      @Override
      protected Expression applyToElement(Environment env,
          Expression elem) throws ArgumentException, FunctionException {

        env.getSecurityHelper().checkSecurity();
        try {
          env.getExpressionFormatterManager().getFormatter()
             .getDefaultOptions().setOption("SHOW_APPROXIMATIONS",
                                              BooleanCoercion.toBoolean(env, elem));
          return Constants.NOTHING;
        } catch (EvaluationException ee) {
          throw new ArgumentException("Argument to showApproximations[x] should be boolean.", elem);
        }
      }
    });

    // rationalAsFloat[bool] stores the RATIONAL_AS_FLOAT option in the same way.
    addFunction("rationalAsFloat", new MapFunction(false) {
      @Override
      protected Expression applyToElement(Environment env,
          Expression elem) throws ArgumentException, FunctionException {

        env.getSecurityHelper().checkSecurity();
        try {
          env.getExpressionFormatterManager().getFormatter()
             .getDefaultOptions().setOption("RATIONAL_AS_FLOAT",
                                            BooleanCoercion.toBoolean(env, elem));
          return Constants.NOTHING;
        } catch (EvaluationException ee) {
          throw new ArgumentException("Argument to rationalAsFloat[x] should be boolean.", elem);
        }
      }
    });

    // structureEquals[a, b] asks a.matches(b) using a fresh PatternBindings and returns the answer
    // as a boolean value.
    addFunction("structureEquals", new BinaryFunction(false) {
      @Override
      protected Expression evaluateBinary(Environment env, Expression a, Expression b) throws EvaluationException {
        ComparisonContext pb = new PatternBindings();
        // The mark taken before matching is passed to restore in finally, so bindings made during
        // the match are rolled back even when matches throws.
        int mark = pb.mark();
        try {
          boolean result = a.matches(b, pb, env, true);
          return BooleanObjects.of(result);
        } finally {
          pb.restore(mark);
        }
                  }
    });
    
    // type[x] returns the expression's own type name as a string.
    addFunction("type", new MapFunction(true) {
      @Override
      protected Expression applyToElement(Environment env, Expression elem)
                  throws ArgumentException {
        return new StringValue2(elem.getTypeName());
      }
    });

    // Returns getChildCount for any expression; registered as childCount and getChildCount.
    MapFunction getChildCountFn = new MapFunction(true) {
      @Override
      protected Expression applyToElement(Environment env, Expression elem)
                  throws ArgumentException {
        return ExpressionConstants.fromInt(elem.getChildCount());
      }
    };

    addFunction("childCount", getChildCountFn);
    addFunction("getChildCount", getChildCountFn);

    // child[expr, i] returns child i of expr. An index outside the range is reported with the
    // valid range: for three children the message ends "children with indices 0 to 2."
    BinaryFunction getTheChild = new BinaryFunction(true) {
      @Override
      protected Expression evaluateBinary(Environment env, Expression elem,
              Expression index)
        throws ArgumentException, EvaluationException {
        // i is declared outside the try so the InvalidChildException handler can include it in the
        // message.
        int i = 0;
        try {
          // The index is evaluated here before conversion, so a symbol that holds a number works
          // as the index.
          i = BuiltinFunctions.toInt(index.evaluate(env));

          return elem.getChild(i);
        } catch (NotIntegerException nie) {
          throw new ArgumentException("Second argument to child must be integer.", elem);
        } catch (InvalidChildException ice) {
          int c = elem.getChildCount();
          String details;

          // A childless expression gets its own wording instead of a meaningless range such as "0
          // to -1".
          if (c == 0)
            details = "no children.";
          else
            details = "children with indices 0 to " + (c - 1) + ".";

          throw new ArgumentException("Attempted to get child " + i +
                         " of expression " + env.format(elem) + " which has " + details, elem);
        }
      }
    };

    addFunction("child", getTheChild);
    addFunction("getChild", getTheChild);

    // children[x] returns the children of an expression as built by SequenceOps.getChildren.
    MapFunction getChildren = new MapFunction(true) {
      @Override
      protected Expression applyToElement(Environment env, Expression elem)
        throws ArgumentException {

        return SequenceOps.getChildren(elem);
      }
    };

    addFunction("children", getChildren);
    addFunction("getChildren", getChildren);

    // childTypes[x] returns the type names of the children through SequenceOps.getChildTypes.
    MapFunction getChildTypes = new MapFunction(true) {
      @Override
      protected Expression applyToElement(Environment env, Expression elem)
        throws ArgumentException {

        return SequenceOps.getChildTypes(elem);
      }
    };

    addFunction("childTypes", getChildTypes);
    addFunction("getChildTypes", getChildTypes);

    // childrenWithTypes[x] returns children paired with their types through
    // SequenceOps.getChildrenWithTypes.
    MapFunction getChildrenWithTypes = new MapFunction(true) {
      @Override
      protected Expression applyToElement(Environment env, Expression elem)
        throws ArgumentException {

        return SequenceOps.getChildrenWithTypes(elem);
      }
    };

    addFunction("childrenWithTypes", getChildrenWithTypes);
    addFunction("getChildrenWithTypes", getChildrenWithTypes);

    // constructExpression[className, args]
    addFunction("constructExpression", new BinaryFunction(true) {
      // constructExpression[className, args] builds an expression of the named class through
      // ExpressionConstructors.
      @Override
      protected Expression evaluateBinary(Environment env,
      Expression nameExpr, Expression argsExpr)
          throws ArgumentException, EvaluationException, FunctionException {

        ListExpression args;

        // A single non-list argument is wrapped in a one-element list, so ExpressionConstructors
        // always receives a list.
        if (argsExpr instanceof ListExpression) {
          args = (ListExpression) argsExpr;
        } else {
          BasicListExpression list = new BasicListExpression(1);
          list.set(0, argsExpr, env);
          args = list;
        }

        if (!(nameExpr instanceof StringValue)) {
          throw new ArgumentException(
            "First argument to constructExpression must be a string.", nameExpr);
        }

        String className = ((StringValue) nameExpr).getValue();

        // The security helper is consulted with the class name before any construction takes
        // place.
        env.getSecurityHelper().checkConstructor(className);

        return ExpressionConstructors.construct(className, args, env);
      }
    });

    // left[str, n] returns the leading part of a string through StringUtils.takeLeft. The count is
    // converted first, so a bad count is reported even when str is also wrong.
    addFunction("left", new BinaryFunction(true) {
      @Override
      protected Expression evaluateBinary(Environment env,
        Expression str, Expression count)
        throws EvaluationException {

        int i;

        try {
          i = BuiltinFunctions.toInt(count);
        } catch (NotIntegerException nie) {
          throw new ArgumentException("Second argument to left[str, len] must be integer.  Value was " +
                                      env.format(count), count);
        }

        if (str instanceof StringValue) {
      return new StringValue2(StringUtils.takeLeft(((StringValue)str).getValue(), i));
        }

      throw new ArgumentException("First argument to left[str,len] must be a string.", str);
      }
    });

    // right[str, n] returns the trailing part through StringUtils.takeRight, with the same
    // argument checks as left.
    addFunction("right", new BinaryFunction(true) {
      @Override
      protected Expression evaluateBinary(Environment env,
        Expression str, Expression count)
        throws EvaluationException {

        int i;

        try {
          i = BuiltinFunctions.toInt(count);
        } catch (NotIntegerException nie) {
          throw new ArgumentException("Second argument to right[str, len] must be integer.  Value was " +
                                      env.format(count), count);
        }

        if (str instanceof StringValue) {
      return new StringValue2(StringUtils.takeRight(((StringValue)str).getValue(), i));
        }

      throw new ArgumentException("First argument to right[str,len] must be a string.", str);
      }
    });

    // indexOf[str, sub] searches from position 0 through StringUtils.indexOfFrom; indexOfRaw below
    // uses String.indexOf on UTF-16 positions instead.
    addFunction("indexOf", new BinaryFunction(true) {
      @Override
      protected Expression evaluateBinary(Environment env,
        Expression str, Expression substr) throws EvaluationException {

        if (str instanceof StringValue && substr instanceof StringValue) {
          String s = ((StringValue) str).getValue();
          String s2 = ((StringValue) substr).getValue();

          return ExpressionConstants.fromInt(StringUtils.indexOfFrom(s, s2, 0));
        }

        throw new ArgumentException("Both arguments to indexOf[str, substr] must be strings.", str);
      }
    });

    // indexOf[str, sub, start] checks both strings first and then converts the start position.
    addFunction("indexOf", new TernaryFunction(true) {
      @Override
      protected Expression evaluateTernary(Environment env,
                                                       Expression str,
                                                       Expression substr,
                                                       Expression startPos)
        throws EvaluationException {

        if (str instanceof StringValue && substr instanceof StringValue) {
          String s = ((StringValue) str).getValue();
          String s2 = ((StringValue) substr).getValue();
          int startPosition;
          try {
            startPosition = BuiltinFunctions.toInt(startPos);
          } catch (NotIntegerException nie) {
            throw new ArgumentException("Argument 3 to indexOf[str, substr, len] must be an integer.  Value was " +
                                        env.format(startPos), startPos);
          }

          return ExpressionConstants.fromInt(StringUtils.indexOfFrom(s, s2, startPosition));
        }

        throw new ArgumentException("First two arguments to indexOf[str, substr, startPos] must be strings.", str);
      }
    });

    // lastIndexOf[str, sub] uses StringUtils.lastIndexOf.
    addFunction("lastIndexOf", new BinaryFunction(true) {
        @Override
        protected Expression evaluateBinary(Environment env,
                                            Expression str, Expression substr)
                throws EvaluationException {
        if (str instanceof StringValue && substr instanceof StringValue) {
          String s = ((StringValue) str).getValue();
          String s2 = ((StringValue) substr).getValue();

          return ExpressionConstants.fromInt(StringUtils.lastIndexOf(s, s2));
        }
        
        throw new ArgumentException("Both arguments to lastIndexOf[str, substr] must be strings.", str);
      }
    });

    // lastIndexOf[str, sub, start] converts the start and calls StringUtils.lastIndexOfFrom.
    addFunction("lastIndexOf", new TernaryFunction(true) {
      @Override
      protected Expression evaluateTernary(Environment env,
                                           Expression str,
                                           Expression substr,
                                           Expression startPos)
        throws EvaluationException {
        
        if (str instanceof StringValue && substr instanceof StringValue) {
          String s = ((StringValue) str).getValue();
          String s2 = ((StringValue) substr).getValue();
          int startPosition;
          try {
            startPosition = BuiltinFunctions.toInt(startPos);
          } catch (NotIntegerException nie) {
            throw new ArgumentException("Argument 3 to indexOf[str, substr, len] must be an integer.  Value was " +
                                        env.format(startPos), startPos);
          }
          
          return ExpressionConstants.fromInt(StringUtils.lastIndexOfFrom(s, s2, startPosition));
        }
              
        throw new ArgumentException("First two arguments to indexOf[str, substr, startPos] must be strings.", str);
      }
    });

    // indexOfRaw uses String.indexOf, which counts UTF-16 units and returns -1 when sub is absent:
    // indexOfRaw["abcabc", "c"] is 2.
    addFunction("indexOfRaw", new BinaryFunction(true) {
        @Override
        protected Expression evaluateBinary(Environment env,
                                            Expression str, Expression substr)
                throws EvaluationException {
        if (str instanceof StringValue && substr instanceof StringValue) {
      String s = ((StringValue) str).getValue();
      String s2 = ((StringValue) substr).getValue();
      return ExpressionConstants.fromInt(s.indexOf(s2));
        }
        throw new ArgumentException("Both arguments to indexOfRaw[str, substr] must be strings.",
                                                  str);
      }
    });

    // String.indexOf with a start index treats a negative start as 0 and returns -1 for a start
    // past the end, so neither case throws.
    addFunction("indexOfRaw", new TernaryFunction(true) {
      @Override
      protected Expression evaluateTernary(Environment env,
                                           Expression str,
                                           Expression substr,
                                           Expression startPos)
        throws EvaluationException {
      if (str instanceof StringValue && substr instanceof StringValue) {
        String s = ((StringValue) str).getValue();
        String s2 = ((StringValue) substr).getValue();
        int startPosition;
        try {
          startPosition = BuiltinFunctions.toInt(startPos);
        } catch (NotIntegerException nie) {
          throw new ArgumentException("Argument 3 to indexOfRaw[str, substr, startPos] must be an integer.",
                                      str);
        }
        // indexOfRaw["abcabc", "c", 3] starts at index 3 and returns 5.
        return ExpressionConstants.fromInt(s.indexOf(s2, startPosition));
      }

      throw new ArgumentException("Arguments 1 and 2 to indexOfRaw[str, substr, pos] must be strings.",
                                  str);
      }
    });

    // expressionContains is not eager, so both arguments arrive unevaluated and are compared as
    // expression trees through ExpressionSimplifier.containsExpression with fresh bindings.
    addFunction("expressionContains", new BinaryFunction(true) {
        @Override
        public boolean isEager() { return false; }

        @Override
        protected Expression evaluateBinary(Environment env,
                                            Expression containingExpr,
                                            Expression searchExpr)
                throws EvaluationException {
      try {
        boolean result = ExpressionSimplifier.containsExpression(containingExpr, searchExpr,
                                                                new PatternBindings(), env);
        return BooleanObjects.of(result);
      } catch (InvalidChildException ice) {
        throw new ArgumentException("Invalid child in expressionContains: " +
                                    ice, containingExpr);
      }
      }
    });

    // freeOf is also not eager and asks ExpressionSimplifier.freeOf with fresh bindings.
    addFunction("freeOf", new BinaryFunction(true) {
        @Override
        public boolean isEager() { return false; }

        @Override
        protected Expression evaluateBinary(Environment env,
                                            Expression containingExpr,
                                            Expression searchExpr)
                throws EvaluationException {
      try {
        boolean result =
          ExpressionSimplifier.freeOf(containingExpr, searchExpr,
                                      new PatternBindings(), env);
        return BooleanObjects.of(result);
      } catch (InvalidChildException ice) {
        throw new ArgumentException("Invalid child in expressionContains: " +
                                    ice, containingExpr);
      }
      }
    });
     
    // substituteExpression[expr, find, replace] delegates to ExpressionSimplifier.substitute,
    // passing null for its fourth parameter and a fresh PatternBindings.
    addFunction("substituteExpression", new TernaryFunction(true) {
      @Override
      protected Expression evaluateTernary(Environment env,
                                           Expression expression,
                                           Expression find,
                                           Expression replace)
        throws EvaluationException {
        
        return ExpressionSimplifier.substitute(expression, find, replace, null,
                                               env, new PatternBindings());
      }
      
    });

    // showUndefinedSymbols[bool] stores the SHOW_UNDEFINED_SYMBOLS option after a security check.
    addFunction("showUndefinedSymbols", new MapFunction(false) {
      @Override
      protected Expression applyToElement(Environment env,
          Expression elem) throws ArgumentException, FunctionException {

        env.getSecurityHelper().checkSecurity();
        try {
          env.getExpressionFormatterManager().getFormatter()
             .getDefaultOptions().setOption("SHOW_UNDEFINED_SYMBOLS",
                                              BooleanCoercion.toBoolean(env, elem));
          return Constants.NOTHING;
        } catch (EvaluationException ee) {
          throw new ArgumentException("Argument to showUndefinedSymbols[x] should be boolean.", elem);
        }
      }
    });

    // transformExpression[expr] runs the transformation rule manager on its argument. The two
    // boolean flags are (false, false) here, (true, false) for the Trace form and (true, true) for
    // the Debug form.
    addFunction("transformExpression", new MapFunction(false) {
      @Override
      protected Expression
      applyToElement(Environment env, Expression elem)
                              throws EvaluationException, FunctionException  {

        // The transform functions are guarded by checkAccess rather than the checkSecurity used by
        // the option setters.
        env.getSecurityHelper().checkAccess();
        try {
          return env.getTransformationRuleManager().
                                     transform(elem, false, false, env);
        } catch (InvalidChildException ice) {
          throw new ArgumentException("transformExpression: Unexpected InvalidChildException:\n  + ice", elem);
        }
      }
    });

    // Trace form: sets the first transform flag.
    addFunction("transformExpressionTrace", new MapFunction(false) {
      @Override
      protected Expression
      applyToElement(Environment env, Expression elem)
           throws EvaluationException, FunctionException  {

        env.getSecurityHelper().checkAccess();
        try {
          return env.getTransformationRuleManager().
                                     transform(elem, true, false, env);
        } catch (InvalidChildException ice) {
          throw new ArgumentException("transformExpressionTrace: Unexpected InvalidChildException:\n  + ice", elem);
        }
      }
    });

    // Debug form: sets both transform flags.
    addFunction("transformExpressionDebug", new MapFunction(false) {
      @Override
      protected Expression
      applyToElement(Environment env, Expression elem)
              throws EvaluationException, FunctionException  {

        env.getSecurityHelper().checkAccess();
        try {
          return env.getTransformationRuleManager().
                                     transform(elem, true, true, env);
        } catch (InvalidChildException ice) {
          throw new ArgumentException("transformExpressionDebug: Unexpected InvalidChildException:\n  + ice", elem);
        }
      }
    });

   // transformExpression[rules, expr] takes a rule set name as a string, or a list, in front of
   // the expression.
   addFunction("transformExpression", new BinaryFunction(false) {
      @Override
      protected Expression
      evaluateBinary(Environment env, Expression ruleBook, Expression expr)
              throws EvaluationException, FunctionException {

        env.getSecurityHelper().checkAccess();
        try {
          // A string names a rule set; a ListExpression is passed as it is. Any other type skips
          // both branches and reaches the error after the try.
          if (ruleBook instanceof StringValue) {
            String rulesName = ((StringValue)ruleBook).getValue();
            return env.getTransformationRuleManager().
                                  transform(expr, rulesName, false, false, env);
          } else if (ruleBook instanceof ListExpression) {
            ListExpression list = (ListExpression) ruleBook;

            return env.getTransformationRuleManager().
                                      transform(expr, list, false, false, env);
          }
        } catch (InvalidChildException ice) {
          throw new ArgumentException("transformExpression: Unexpected InvalidChildException:\n  + ice", expr);
        }

        // The error is raised only when ruleBook was neither a string nor a list.
        throw new ArgumentException("The first argument to transformExpression" +
          "[rulesetName, expr] must be a string or array of strings.", this);
      }
    });

   // Trace form with rules: the same dispatch as transformExpression[rules, expr], with flags
   // (true, false).
   addFunction("transformExpressionTrace", new BinaryFunction(false) {
      @Override
      protected Expression
      evaluateBinary(Environment env, Expression ruleBook, Expression expr)
              throws EvaluationException, FunctionException {

        env.getSecurityHelper().checkAccess();
        try {
          if (ruleBook instanceof StringValue) {
            String rulesName = ((StringValue)ruleBook).getValue();
            return env.getTransformationRuleManager().
                                  transform(expr, rulesName, true, false, env);
          } else if (ruleBook instanceof ListExpression) {
            ListExpression list = (ListExpression) ruleBook;

            return env.getTransformationRuleManager().
                                      transform(expr, list, true, false, env);
          }
        } catch (InvalidChildException ice) {
          throw new ArgumentException("transformExpressionTrace: Unexpected InvalidChildException:\n  + ice", expr);
        }

        throw new ArgumentException("The first argument to transformExpression" +
          "Trace[rulesetName, expr] must be a string or array of strings.", this);
      }
    });

   // Debug form with rules: the same dispatch, with flags (true, true).
   addFunction("transformExpressionDebug", new BinaryFunction(false) {
      @Override
      protected Expression
      evaluateBinary(Environment env, Expression ruleBook, Expression expr)
              throws EvaluationException, FunctionException {

        env.getSecurityHelper().checkAccess();
        try {
          if (ruleBook instanceof StringValue) {
            String rulesName = ((StringValue)ruleBook).getValue();
            return env.getTransformationRuleManager().
                                  transform(expr, rulesName, true, true, env);
          } else if (ruleBook instanceof ListExpression) {
            ListExpression list = (ListExpression) ruleBook;

            return env.getTransformationRuleManager().
                                      transform(expr, list, true, true, env);
          }
        } catch (InvalidChildException ice) {
          throw new ArgumentException("transformExpressionDebug: Unexpected InvalidChildException:\n  + ice", expr);
        }

        throw new ArgumentException("The first argument to transformExpression" +
          "Debug[rulesetName, expr] must be a string or array of strings.", this);
      }
    });

    // symbolicMode[bool] sets the mode on env and stores the opposite value under
    // SHOW_UNDEFINED_SYMBOLS.
    addFunction("symbolicMode", new MapFunction(false) {
      @Override
      protected Expression applyToElement(Environment env,
          Expression elem) throws ArgumentException, FunctionException {

        env.getSecurityHelper().checkSecurity();
        try {
          boolean b = BooleanCoercion.toBoolean(env, elem);

          env.setSymbolicMode(b);
          // Turning symbolic mode on sets SHOW_UNDEFINED_SYMBOLS to false, and turning it off sets
          // it to true.
          env.getExpressionFormatterManager().getFormatter()
             .getDefaultOptions().setOption("SHOW_UNDEFINED_SYMBOLS", !b);
          return Constants.NOTHING;
        } catch (EvaluationException ee) {
          throw new ArgumentException("Argument to symbolicMode[x] should be boolean.", elem);
        }
      }
    });

    // isConstant[x] evaluates elem first and then asks elem itself, not the evaluated result,
    // whether it is constant.
    addFunction("isConstant", new MapFunction(false) {
      @Override
      protected Expression applyToElement(Environment env, Expression elem)
          throws EvaluationException {

        // The value returned by evaluate is discarded.
        elem.evaluate(env);  // Force evaluation

        return BooleanObjects.of(elem.isConstant());
      }
    });

    // parseToExpression[str] parses text into an expression without evaluating it. The argument
    // must be a string.
    addFunction("parseToExpression", new MapFunction(false) {
      @Override
      protected Expression applyToElement(Environment env,
          Expression elem) throws FunctionException, EvaluationException {

        if (elem instanceof StringValue) {
          // checkParse runs only for strings and before parsing, so a refused call never reaches
          // env.parse.
          env.getSecurityHelper().checkParse();
          try {
            return env.parse(((StringValue)elem).getValue());
          } catch (Throwable e) {
            // Any Throwable raised while parsing, errors included, gives NULL instead of
            // propagating.
            return NullExpression.NULL;
          }
        }

        throw new ArgumentException("Argument to parseToExpression must be a string.", elem);
      }
    });

    // CalriraVersion[] reads a static VERSION field by reflection, so the version class is needed
    // only at run time.
    addFunction("CalriraVersion", new NullaryFunction(false) {
      @Override
      protected Expression evaluateNullary(Environment env) {
        try {
          // If the class, the field or access is missing, a message goes to standard output and
          // the fixed text at the end is returned.
          Class calriraVersionClass = Class.forName("calrira.parser.CalriraVersion");
          Field f = calriraVersionClass.getField("VERSION");
          return new StringValue2((String) f.get(null));
        } catch (ClassNotFoundException cnfe) {
          System.out.println("Could not find version " + cnfe);
        } catch (NoSuchFieldException nsfe) {
          System.out.println("Could not find version " + nsfe);
        } catch (IllegalAccessException iae) {
          System.out.println("Could not find version " + iae);
        }
        // This fallback is returned after any of the three failures.
        return new StringValue2("No version number compiled in.");
      }
    });

    // CalriraGeneration[] always returns 1.
    addFunction("CalriraGeneration", new NullaryFunction(false) {
      @Override
      protected Expression evaluateNullary(Environment env) {
        return ExpressionConstants.fromInt(1);
      }
    });
 
    // deepCopy[x] copies a CopyableExpression and returns any other value as it is.
    addFunction("deepCopy", new MapFunction(false) {
      @Override
      protected Expression applyToElement(Environment env, Expression elem)
        throws EvaluationException {
        if (elem instanceof CopyableExpression) {
          // Integer.MAX_VALUE is the argument passed to copy.
          return ((CopyableExpression)elem).copy(Integer.MAX_VALUE);
        }
        return elem;
      }
    });
 
    // showDimensionName[bool] stores the SHOW_DIMENSION_NAME option after a security check.
    addFunction("showDimensionName", new MapFunction(false) {
      @Override
      protected Expression applyToElement(Environment env,
          Expression elem) throws ArgumentException, FunctionException {

        env.getSecurityHelper().checkSecurity();
        try {
          env.getExpressionFormatterManager().getFormatter()
             .getDefaultOptions().setOption("SHOW_DIMENSION_NAME",
                                              BooleanCoercion.toBoolean(env, elem));
          return Constants.NOTHING;
        } catch (EvaluationException ee) {
          throw new ArgumentException("Argument to showDimensionName[x] should be boolean.", elem);
        }
      }
    });
 
    // setDimensionNameDelimiters[left, right] sets the two delimiter strings after a security
    // check.
    addFunction("setDimensionNameDelimiters", new BinaryFunction(true) {
      @Override
      protected Expression evaluateBinary(
        Environment env, Expression left, Expression right)
                                                        throws EvaluationException {
        env.getSecurityHelper().checkSecurity();

        if ((left instanceof StringValue) && (right instanceof StringValue)) {
          // setParentheses is a static call on BasicExpressionFormatter, so the change is not
          // limited to env's formatter.
          BasicExpressionFormatter.setParentheses(
           ((StringValue)left).getValue(), ((StringValue)right).getValue());
        return Constants.NOTHING;
        }

        throw new ArgumentException("Arguments to setDimensionNameDelimiters must be strings.", left);
      }
    });

    // functions[] lists the function manager's names with ListType.SIGNATURE; rawFunctions[] below
    // uses ListType.DEFAULT.
    addFunction("functions", new NullaryFunction(false) {
      @Override
      protected Expression evaluateNullary(Environment env)
          throws EvaluationException {
      return new TimeZoneQuery(env.getFunctionManager().getFunctionNames(), ListType.SIGNATURE);
      }
    });


    // The same names as functions[], with the DEFAULT list type.
    addFunction("rawFunctions", new NullaryFunction(false) {
      @Override
      protected Expression evaluateNullary(Environment env) throws EvaluationException {
        return new TimeZoneQuery(env.getFunctionManager().getFunctionNames(), ListType.DEFAULT);
      }
    });
 
    // isDefined[x] is not eager. A bare symbol is checked by its own name without being evaluated;
    // any other argument is evaluated and must give a string.
    addFunction("isDefined", new MapFunction(false) {
        @Override
        protected Expression applyToElement(Environment env, Expression elem)
                throws EvaluationException {
      String name;
      // Checking the name directly avoids evaluating the very symbol whose definition is being
      // asked about.
      if (elem instanceof SymbolExpression) {
        name = ((SymbolExpression)elem).getName();
      } else {
        // A string computed at run time, such as a variable that holds a name, is evaluated here.
        Expression e = elem.evaluate(env);
        if (e instanceof StringValue) {
          name = ((StringValue)e).getValue();
        } else {
            throw new ArgumentException("Argument to isDefined[x] should be a variable name or string.", e);
        }
      }
      return BooleanObjects.of(env.isSymbolDefined(name));
    }

    @Override
    public boolean isEager() { return false; }

    });
 
    // isVariableDefined[x] resolves its argument the same way as isDefined but asks
    // env.isVariableDefined.
    addFunction("isVariableDefined", new MapFunction(false) {
        @Override
        protected Expression applyToElement(Environment env, Expression elem)
                throws EvaluationException {
      String name;
      if (elem instanceof SymbolExpression) {
        name = ((SymbolExpression)elem).getName();
      } else {
        Expression e = elem.evaluate(env);
        if (e instanceof StringValue) {
          name = ((StringValue)e).getValue();
        } else {
            throw new ArgumentException("Argument to isDefined[x] should be a variable name or string.", e);
        }
      }
      return BooleanObjects.of(env.isVariableDefined(name));
    }

          @Override
          public boolean isEager() { return false; }

    });
 
    // sleep[t] pauses the current thread for a time given as a quantity with time dimensions. It
    // divides by the unit ns to get a whole number of nanoseconds and splits that for
    // Thread.sleep(millis, nanos).
    addFunction("sleep", new MapFunction(false) {
      @Override
      protected Expression applyToElement(Environment env, Expression elem)
                                            throws EvaluationException {
        Unit ns = env.getUnitManager().getUnit("ns");
        if (ns == null)
          env.outputln("In sleep[] function:  Could not get unit 'ns' (for nanoseconds.)  Unable to sleep.");
              
        // toUnit rejects anything that is not a unit value.
        Unit u = BuiltinFunctions.toUnit(elem);
        long ms = 0, ns2 = 0;
        try {
          // Dividing by ns gives a dimensionless result only for a time; other dimensions reach
          // the else branch and its error.
          Unit u2 = UnitMath.divideUnits(u, ns);
          if (UnitMath.isDimensionless(u2)) {
            try {
              // A count that is not a whole number of nanoseconds raises NotIntegerException,
              // leaving ms and ns2 at zero so the call returns at once.
              long n = UnitMath.toLongValue(UnitMath.getScaleValue(u2));
              // For 2.5 ms, n is 2500000, ms becomes 2 and ns2 becomes 500000. ns2 is always less
              // than 1000000, as Thread.sleep requires for its nanos argument.
              ms = n / 1000000;
              ns2 = n - ms * 1000000;
            } catch (NotIntegerException nie) {
                // Do nothing--leave ms, ns2 values at zero.
            } catch (ConformanceException ce) {}
          } else {
            throw new ArgumentException("Argument to sleep[time] must have " +
                                        "dimensions of time.  Value was " +
                                        env.format(elem), elem);
          }
        } catch (NumericException ne) {
          throw new ArgumentException("Argument to sleep[time] must be a real number " +
                                        "with dimensions of time.  Value was " +
                                        env.format(elem), elem);
        }
              
        try {
          // An interrupt ends the sleep early and is swallowed; the function still returns
          // NOTHING.
          Thread.sleep(ms, (int)ns2);
        } catch (InterruptedException ie) {}
        return Constants.NOTHING;
              }
    });
 
    // methods[obj] lists an object's method entries as formatted strings, each starting with a
    // newline, sorted with NaturalComparator.
    addFunction("methods", new MapFunction(false) {
    
        @Override
        protected Expression applyToElement(Environment env, Expression obj)
                                          throws EvaluationException {
          if (!(obj instanceof ObjectValue)) {
            throw new ArgumentException("Argument to methods is not an object.  Object was " +
                                        env.format(obj), this);
          }
        
          BasicListExpression result = new BasicListExpression(0);
          
      // A null library, or a null name enumeration, gives an empty list instead of an error.
      FunctionLibrary library = ((ObjectValue) obj).getMethodLibrary(env);

            if (library != null) {
              Enumeration e = library.getFunctionNames();
              if (e != null) {

                while (e.hasMoreElements()) {
                  FunctionEntry ref = (FunctionEntry) e.nextElement();
                  // Each entry is formatted by env and given a leading newline.
                  result.add(new StringValue2("\n" + env.format(ref)));
                }
              }
            }
            
            // The list is sorted in place before it is returned.
            ListSorter.sort(result, NaturalComparator.INSTANCE, env, null);
            
            return result;
      }
 });

    // getSymbols[x] returns the symbols found in x by ExpressionSimplifier.getSymbols.
    addFunction("getSymbols", new MapFunction(false) {
        @Override
        protected Expression applyToElement(Environment env, Expression elem)
            throws EvaluationException {
        return ExpressionSimplifier.getSymbols(elem);
      }
    });

    // getSymbolsAsSymbols[x] returns them as symbol expressions.
    addFunction("getSymbolsAsSymbols", new MapFunction(false) {
        @Override
        protected Expression applyToElement(Environment env, Expression elem)
            throws EvaluationException {
        return ExpressionSimplifier.getSymbolsAsSymbols(elem);
      }
    });

    // getSymbolsByComplexity[x] uses env as well as x.
    addFunction("getSymbolsByComplexity", new MapFunction(false) {
        @Override
        protected Expression applyToElement(Environment env, Expression elem)
            throws EvaluationException {
        return ExpressionSimplifier.getSymbolsByComplexity(elem, env);
      }
    });

    // getFunctionCalls[x] lists the function calls found in x.
    addFunction("getFunctionCalls", new MapFunction(false) {
        @Override
        protected Expression applyToElement(Environment env, Expression elem)
            throws EvaluationException {
        return ExpressionSimplifier.getFunctionCalls(elem);
      }
    });

    // union[a, b] is chosen by the operand types: two set-like values use SetFactory.union, two
    // units use UnitMath.unionUnits, and two dates use DateMath.union. Mixed types reach the
    // error.
    addFunction("union", new BinaryFunction(true) {
        @Override
        protected Expression evaluateBinary(
        Environment env, Expression elem1, Expression elem2)
                    throws EvaluationException {

        // If these are matchable (set-like) expressions...
        if ((elem1 instanceof MatchableExpression) &&
        (elem2 instanceof MatchableExpression)) {
          // The set case is outside the try, so its exceptions are not rewrapped.
          return SetFactory.union((MatchableExpression) elem1,
                (MatchableExpression) elem2, env);
        }

        try {
          // If they're units or dimensions...
          if (elem1 instanceof UnitExpression && elem2 instanceof UnitExpression) {
            // Unit and date union can raise NumericException or ConformanceException; both are
            // rewrapped with the formatted operands.
            return UnitExpression2.of(UnitMath.unionUnits(
          ((UnitExpression) elem1).getUnit(),
          ((UnitExpression) elem2).getUnit()));
          }

          // If they're dates...
          if (elem1 instanceof DateValue && elem2 instanceof DateValue) {
            // Dates are combined with DateMath.union and wrapped in a new DateExpression.
            return new DateExpression(DateMath.union(
          ((DateValue) elem1).getDate(),
          ((DateValue) elem2).getDate()));
          }
        } catch (NumericException ne) {
          throw new ArgumentException("Arguments to union[" +
          env.format(elem1) + ", " + env.format(elem2) +
          "] caused NumericException:\n  " + ne, this);
        } catch (ConformanceException ce) {
          throw new ArgumentException("Arguments to union[" +
          env.format(elem1) + ", " + env.format(elem2) +
          "] were not conformal:\n  " + ce, this);
        }

        // Reached when no pair of types matched.
        throw new ArgumentException("Arguments to union[a,b] must both be sets " +
        "or both conformal units.  Arguments were " + env.format(elem1) + " and " +
        env.format(elem2) + ".", this);
      }
    });

    // intersection[a, b] uses the same type dispatch as union, except that a NumericException
    // gives NULL instead of an error.
    addFunction("intersection", new BinaryFunction(true) {
        @Override
        protected Expression evaluateBinary(
        Environment env, Expression elem1, Expression elem2)
                    throws EvaluationException {

        // If these are matchable (set-like) expressions...
        if ((elem1 instanceof MatchableExpression) &&
        (elem2 instanceof MatchableExpression)) {
          return SetFactory.intersection((MatchableExpression) elem1,
                (MatchableExpression) elem2, env);
        }

        try {
          // If they're units or dimensions...
          if (elem1 instanceof UnitExpression && elem2 instanceof UnitExpression) {
            return UnitExpression2.of(UnitMath.intersectUnits(
          ((UnitExpression) elem1).getUnit(),
          ((UnitExpression) elem2).getUnit()));
          }

          // If they're dates...
          if (elem1 instanceof DateValue && elem2 instanceof DateValue) {
            return new DateExpression(DateMath.intersection(
          ((DateValue) elem1).getDate(),
          ((DateValue) elem2).getDate()));
          }
        } catch (NumericException ne) {
                // Return null 
          return NullExpression.NULL;
        } catch (ConformanceException ce) {
          throw new ArgumentException("Arguments to intersection[a,b] were not conformal.  "+
                                      "Arguments were ["+
          env.format(elem1) + "," + env.format(elem2) + "]", this);
        }

        throw new ArgumentException("Arguments to intersection[a,b] must both be sets " +
        "or both conformal units.  Arguments were ["+
        env.format(elem1) + "," + env.format(elem2) + "]", this);
      }
    });

    // setsIntersect[a, b] accepts only set-like values and returns a boolean from
    // SetFactory.intersects.
    addFunction("setsIntersect", new BinaryFunction(true) {
        @Override
        protected Expression evaluateBinary(
        Environment env, Expression elem1, Expression elem2)
                    throws EvaluationException {

        // If these are matchable (set-like) expressions...
        if ((elem1 instanceof MatchableExpression) &&
        (elem2 instanceof MatchableExpression)) {
          boolean result =
        SetFactory.intersects((MatchableExpression) elem1,
                            (MatchableExpression) elem2, env);
          return BooleanObjects.of(result);
        }

        throw new ArgumentException("Arguments to setsIntersect[a,b] must both be sets.",
                                    this);
      }
    });

    // Unlike union, setDifference coerces both arguments with SetFactory.toSet, so lists are
    // accepted. A coercion failure is replaced by a message naming both arguments.
    addFunction("setDifference", new BinaryFunction(true) {
        @Override
        protected Expression evaluateBinary(
        Environment env, Expression a, Expression b)
                    throws EvaluationException {

          try {
            // Both conversions run before the difference is computed, so a bad second argument is
            // caught before any work on the first.
            MatchableExpression set1 = SetFactory.toSet(a, env);
            MatchableExpression set2 = SetFactory.toSet(b, env);

            return  SetFactory.difference(set1, set2, env);
          } catch (ArgumentException e) {
            throw new ArgumentException("Arguments to setDifference[a,b] must both be sets, " +
        "or must be coercible into sets.  Arguments " +
        "were " +
        env.format(a) + ", " +
        env.format(b), this);
          }
        }
      });

    // symmetricDifference[a, b] coerces both arguments with SetFactory.toSet, as setDifference
    // does.
    addFunction("symmetricDifference", new BinaryFunction(true) {
           @Override
           protected Expression evaluateBinary(
          Environment env, Expression a, Expression b)
                             throws EvaluationException {

          try {
        MatchableExpression set1 = SetFactory.toSet(a, env);
        MatchableExpression set2 = SetFactory.toSet(b, env);
            return  SetFactory.symmetricDifference(set1, set2, env);
      } catch (ArgumentException e) {
        throw new ArgumentException("Arguments to symmetricDifference[a,b] must both be sets, " +
             "or must be coercible into sets.  Arguments " +
             "were " +
             env.format(a) + ", " +
             env.format(b), this);
      }
       }
     }); 

    // isSubset[a, b] requires two set-like values. The false passed to SetFactory.isSubset allows
    // equal sets; isProperSubset passes true.
    addFunction("isSubset", new BinaryFunction(true) {
        @Override
        protected Expression evaluateBinary(
        Environment env, Expression elem1, Expression elem2)
                    throws EvaluationException {

        // If these are matchable (set-like) expressions...
        if ((elem1 instanceof MatchableExpression) &&
        (elem2 instanceof MatchableExpression)) {
          // Equal sets count as subsets here.
          boolean result =
        SetFactory.isSubset((MatchableExpression) elem1,
                            (MatchableExpression) elem2, false,
                            env);
          return BooleanObjects.of(result);
        }

        throw new ArgumentException("Arguments to isSubset[a,b] must both be sets.",
                                    this);
      }
    });

    // isProperSubset passes true, the strict form.
    addFunction("isProperSubset", new BinaryFunction(true) {
        @Override
        protected Expression evaluateBinary(
        Environment env, Expression elem1, Expression elem2)
                    throws EvaluationException {

        // If these are matchable (set-like) expressions...
        if ((elem1 instanceof MatchableExpression) &&
        (elem2 instanceof MatchableExpression)) {
          boolean result =
        SetFactory.isSubset((MatchableExpression) elem1,
                            (MatchableExpression) elem2, true,
                            env);
          return BooleanObjects.of(result);
        }

        throw new ArgumentException("Arguments to isProperSubset[a,b] must both be sets.",
                                    this);
      }
    });

    // URLEncoder.encode follows application/x-www-form-urlencoded rules: a space becomes "+" and
    // "&" becomes "%26", so "a b&c" becomes "a+b%26c".
    BinaryFunction urlEncode = new BinaryFunction(true) {
      @Override
      protected Expression evaluateBinary(
        Environment env, Expression first, Expression second)
                                   throws EvaluationException {
        if ((first instanceof StringValue) &&
            (second instanceof StringValue)) {
          String str = ((StringValue) first).getValue();
          String encodingType = ((StringValue) second).getValue();

          try {
              // An unknown encoding name raises UnsupportedEncodingException, which is rewrapped
              // below.
              return new StringValue2(URLEncoder.encode(str, encodingType));
          } catch (UnsupportedEncodingException uee) {
    	    throw new ArgumentException("Unsupported encoding in call to URLEncode:\n  "+uee, this);
          }
        }

       throw new ArgumentException("Arguments to URLEncode must both be strings, with the second being a valid encoding type.", this);
      }
    };

    // Argument index 1, the encoding, defaults to charsetName, so URLEncode[str] can be called
    // with one argument.
    urlEncode.setDefault(1, utf8Constant);
 
    addFunction("URLEncode", urlEncode);

    // URLDecoder.decode turns "+" back into a space and decodes %XX escapes as bytes in the given
    // encoding.
    BinaryFunction urlDecode = new BinaryFunction(true) {
      @Override
      protected Expression evaluateBinary(
        Environment env, Expression first, Expression second)
                                   throws EvaluationException {
        if ((first instanceof StringValue) &&
            (second instanceof StringValue)) {
          String str = ((StringValue) first).getValue();
          String encodingType = ((StringValue) second).getValue();

          try {
           // "a+b%26c" decodes to "a b&c".
           return new StringValue2(URLDecoder.decode(str, encodingType));
          } catch (UnsupportedEncodingException uee) {
              throw new ArgumentException("Unsupported encoding in call to URLDecode:\n  "+uee, this);
      }
        }

        throw new ArgumentException("Arguments to URLDecode must both be strings, with the second being a valid encoding type.", this);
      }
    };

    urlDecode.setDefault(1, utf8Constant);

    addFunction("URLDecode", urlDecode);

    // repeat[str, n] repeats a string n times through StringUtils.repeat. A negative n is
    // rejected; a non-integer n falls through to the generic error.
    addFunction("repeat", new BinaryFunction(true) {
      @Override
      protected Expression evaluateBinary(
        Environment env, Expression first, Expression second)
                            throws EvaluationException {
        if (first instanceof StringValue) {
          try {
        int count = BuiltinFunctions.toInt(second);

        // Zero passes this check, so repeat[s, 0] is allowed.
        if (count < 0) {
            throw new ArgumentException(
            "Second argument to repeat[str, times] must be a positive " +
            "integer.  Value was " + count + ".", this);
              }

        String str = ((StringValue) first).getValue();

        return new StringValue2(StringUtils.repeat(str, count));
          } catch (NotIntegerException nie) {
            // Pass through to bottom
          }
        }

        throw new ArgumentException(
                "Arguments to repeat[str, times] must be [string, int].", this);

      }
    });

    // padLeft[x, width, pad] formats a non-string first argument with env.format before padding,
    // so numbers can be padded. The pad must be exactly one code point and is passed as an int.
    addFunction("padLeft", new TernaryFunction(true) {
      @Override
      protected Expression evaluateTernary(Environment env,
        Expression first, Expression second, Expression third)
          throws EvaluationException {
        String strValue;

        // Convert the first value to a string
        if (first instanceof StringValue) {
          strValue = ((StringValue) first).getValue();
        } else {
          // env.format produces the value's display text, which is what gets padded.
          strValue = env.format(first);
        }

        // Handle third argument
        if (third instanceof StringValue) {
          try {
        int count = BuiltinFunctions.toInt(second);

        if (count < 0) {
            throw new ArgumentException(
            "Second argument to padLeft[str, width, padChar] must be a " +
            "positive " +
            "integer.  Value was " + count + ".", this);
              }

          String padChar = ((StringValue) third).getValue();

          // StringUtils.length counts code points, so a pad given as a surrogate pair is accepted
          // as one character.
          if (StringUtils.length(padChar) != 1)
            throw new ArgumentException("Third argument to padLeft[str, width, padChar] " +
               "must be a single-character string.  Value was \"" + padChar + "\".", this);

          // The pad's code point and the width go to StringUtils.padLeft.
          return new StringValue2(StringUtils.padLeft(strValue, count, StringUtils.codePointAt(padChar, 0)));
          } catch (NotIntegerException nie) {
            // Pass through to bottom
          }
        }

        throw new ArgumentException(
                "Arguments to padLeft[str, width, padChar] must be [string, int, string].", this);

      }
    });


    // padRight[x, width, pad] checks its arguments like padLeft and pads through
    // StringUtils.padRight.
    addFunction("padRight", new TernaryFunction(true) {
      @Override
      protected Expression evaluateTernary(Environment env,
        Expression first, Expression second, Expression third)
          throws EvaluationException {
        String strValue;

        // Convert the first value to a string
        if (first instanceof StringValue) {
          strValue = ((StringValue) first).getValue();
        } else {
          strValue = env.format(first);
        }

        // Handle third argument
        if (third instanceof StringValue) {
          try {
            int count = BuiltinFunctions.toInt(second);

          if (count < 0) {
              throw new ArgumentException(
              "Second argument to padRight[str, width, padChar] must be a " +
              "positive " +
              "integer.  Value was " + count + ".", this);
                }

          String padChar = ((StringValue) third).getValue();

          if (StringUtils.length(padChar) != 1)
            throw new ArgumentException("Third argument to padRight[str, width, padChar] " +
                 "must be a single-character string.  Value was \"" + padChar + "\".", this);

          return new StringValue2(StringUtils.padRight(strValue, count, StringUtils.codePointAt(padChar, 0)));
        } catch (NotIntegerException nie) {
            // Pass through to bottom
        }
        }

        throw new ArgumentException(
                "Arguments to padRight[str, width, padChar] must be [string, int, string].", this);

      }
    });


    // makeArray[dims, a, b] requires a list of dimensions. An ArgumentException from
    // ArrayUtils.makeArray is swallowed and replaced by the standard message about dimensions.
    addFunction("makeArray", new TernaryFunction(false) {
          @Override
          protected Expression evaluateTernary(Environment env, Expression elem1,
                                              Expression elem2, Expression elem3)
                                         throws ArgumentException,
                                                EvaluationException {
            if (elem1 instanceof ListExpression) {
              try {
                return ArrayUtils.makeArray((ListExpression) elem1, elem2, elem3, env);
              } catch (ArgumentException ae) { /* pass on to error */ }
            }
            throw new ArgumentException("First argument to makeArray must be an array " +
                                      "of integers indicating the dimensions of the array, " +
            "such as [2,3].  Value was " + env.format(elem1), elem1);
      }
    });

    // makeArray[dims, a] passes null for the third value.
    addFunction("makeArray", new BinaryFunction(false) {
          @Override
          protected Expression evaluateBinary(Environment env, Expression elem1,
                                              Expression elem2)
                                         throws ArgumentException,
                                                EvaluationException {
            if (elem1 instanceof ListExpression) {
              try {
                return ArrayUtils.makeArray((ListExpression) elem1, elem2, null, env);
              } catch (ArgumentException ae) { /* pass on to error */ }
            }
            throw new ArgumentException("First argument to makeArray must be an array " +
                                      "of integers indicating the dimensions of the array, " +
            "such as [2,3].  Value was " + env.format(elem1), elem1);
      }
    });

    // makeArray[dims] passes null for both values. It also swallows EvaluationException, because
    // its signature may only throw ArgumentException.
    addFunction("makeArray", new MapFunction(false) {
          @Override
          protected Expression applyToElement(Environment env, Expression elem)
        throws ArgumentException {
            if (elem instanceof ListExpression) {
              try {
                return ArrayUtils.makeArray((ListExpression) elem, null, null, env);
              } catch (ArgumentException ae) { /* pass on to error */
              } catch (EvaluationException ee) { /* pass on to error */
              }
            }
            throw new ArgumentException("First argument to makeArray must be an array " +
                                      "of integers indicating the dimensions of the array, " +
            "such as [2,3].  Value was " + env.format(elem), elem);
      }
    });



    // "toString" is applied elementwise to make it easy to do "toString[list]".
    addFunction("toString", new MapFunction(true) {
      // toString[x] returns a string as it is; any other value becomes env.format's text.
      @Override
      protected Expression applyToElement(Environment env, Expression elem) {
        // An existing string is returned without going through env.format.
        if (elem instanceof StringValue)
          return elem;

        return new StringValue2(env.format(elem));
      }
      });

    // getBoundingBox[g] returns [minX, minY, maxX, maxY] as unit values, or NULL when the graphics
    // report no bounds.
    addFunction("getBoundingBox", new MapFunction(false) {
        @Override
        protected Expression applyToElement(Environment env, Expression elem)
      throws ArgumentException {
          if (elem instanceof GraphicsExpression) {
                BoundingBox bb = ((GraphicsExpression)elem).getGraphics().getBounds();
                // A null box means the graphics have no bounds, for example when they are empty.
                if (bb == null) {
                return NullExpression.NULL;
        }
        // The order of the four add calls fixes the layout of the result.
        BasicListExpression result = new BasicListExpression(4);
        result.add(UnitExpression2.of(bb.getMinX()));
        result.add(UnitExpression2.of(bb.getMinY()));
        result.add(UnitExpression2.of(bb.getMaxX()));
        result.add(UnitExpression2.of(bb.getMaxY()));
        return result;
          }

          throw new ArgumentException("Argument to getBoundingBox() should be a " +
                              "GraphicsExpression.  Value was " + env.format(elem), elem);
      }
    });

    // slice[x, start, end] delegates to SequenceOps.slice.
    addFunction("slice", new TernaryFunction(true) {
      @Override
      protected Expression evaluateTernary(Environment env, Expression expr, Expression start, Expression sizeOrEnd) throws EvaluationException {
        return SequenceOps.slice(expr, start, sizeOrEnd, env);
      }
        });

    // sliceLength[x, start, n] delegates to SequenceOps.sliceLength.
    addFunction("sliceLength", new TernaryFunction(true) {
      @Override
      protected Expression evaluateTernary(Environment env, Expression expr, Expression start, Expression sizeOrEnd) throws EvaluationException {
        return SequenceOps.sliceLength(expr, start, sizeOrEnd, env);
      }
        });

  
    // removeSlice[x, start, end] converts x to a list and passes it to ArrayUtils.remove.
    addFunction("removeSlice", new TernaryFunction(true) {
      @Override
      protected Expression evaluateTernary(Environment env, Expression expr, Expression start, Expression sizeOrEnd) throws EvaluationException {
        return ArrayUtils.remove(ArrayUtils.toList(expr, env), start, sizeOrEnd, env);
      }
        });

    // removeSliceLength[x, start, n] converts x to a list and passes it to
    // ArrayUtils.removeLength.
    addFunction("removeSliceLength", new TernaryFunction(true) {
      @Override
      protected Expression evaluateTernary(Environment env, Expression expr, Expression start, Expression len) throws EvaluationException {
        return ArrayUtils.removeLength(ArrayUtils.toList(expr, env), start, len, env);
      }
        });

    // hashCode[x] gives a number only for a HashableExpression; any other value gives NULL.
    addFunction("hashCode", new MapFunction(true) {
      @Override
      protected Expression applyToElement(Environment env, Expression expr) 
                         throws ArgumentException {

        // Only HashableExpressions are given a number.
        if (expr instanceof HashableExpression) {
          return ExpressionConstants.fromInt(((HashableExpression)expr).hashCode());
        }
        
      return NullExpression.NULL;
      }
         });
  
  // map and both forms of mapList share MapEvaluator.map. The flag is false for map and true for
  // mapList, and the three-argument mapList passes g where the others pass null.
  addFunction("map", new BinaryFunction(true) {
      @Override
      protected  Expression evaluateBinary(Environment env, Expression a, Expression f) throws EvaluationException {
        return MapEvaluator.map(a, f, false, null, env);
      }
  });

  // mapList[a, f] passes true for the flag.
  addFunction("mapList", new BinaryFunction(true) {
      @Override
      protected  Expression evaluateBinary(Environment env, Expression a, Expression f) throws EvaluationException {
        return MapEvaluator.map(a, f, true, null, env);
      }
  });
  
  // mapList[a, f, g] also passes g.
  addFunction("mapList", new TernaryFunction(true) {
      @Override
      protected Expression evaluateTernary(Environment env, Expression a, Expression f, Expression g) throws EvaluationException {
        return MapEvaluator.map(a, f, true, g, env);
      }
  });
  
  // getFunction[name, nArgs] looks a function up by name and arity and wraps it in a
  // FunctionEntry. A non-string name or a non-integer arity ends in the final error.
  addFunction("getFunction", new BinaryFunction(true) {
      @Override
      protected Expression evaluateBinary(Environment env, Expression a, Expression b) throws EvaluationException {
        int numArgs = -1;
        String s = null;
        try {
          if (a instanceof StringValue) {
            s = ((StringValue)a).getValue();
            // numArgs starts at -1 so the messages below still have a value to print if conversion
            // fails.
            numArgs = BuiltinFunctions.toInt(b);
            
            // A null lookup result means no match and gives NULL below.
            FunctionValue fv = (FunctionValue) env.getFunctionManager().lookupFunction(s, numArgs, env);
            if (fv instanceof FunctionValue) {
              return new FunctionEntry(s, fv);
            } else if (fv != null) {
              env.outputln("Hmmm... getFunction["+s+","+numArgs+"] returned " + fv.getClass().getName());
            }
            return NullExpression.NULL;
          }
        } catch (FunctionNotFoundException fnfe) {
          // When the name and arity are not enough to pick one function, a note is printed and the
          // final error follows.
          env.outputln("Hmmm... getFunction["+s+","+numArgs+"] requires arguments to disambiguate " +
                       "which function you want.  This is not yet implemented.");
        } catch (NotIntegerException nie) {
        }
        
        // Reached for a non-string name, a non-integer arity, or an ambiguous lookup.
        throw new ArgumentException("Arguments to getFunction should be [funcname, numArgs]", this);
      }
  });
  
  // zip[a, b] calls ArrayUtils.zip with NULL for the two values that the four-argument form takes
  // from its caller.
  addFunction("zip", new BinaryFunction(false) {
      @Override
      protected  Expression evaluateBinary(Environment env, Expression a, Expression b) throws EvaluationException {
        return ArrayUtils.zip(a, b, true, NullExpression.NULL, NullExpression.NULL, env);
      }
  });
  
  // zip[a, b, c, d] passes c and d in those two positions.
  addFunction("zip", new FourArgFunction(false) {
      @Override
      protected  Expression evaluateArgs(Environment env, Expression a, Expression b, Expression c, Expression d) throws EvaluationException {
        return ArrayUtils.zip(a, b, true, c, d, env);
      }
  }); 
    
  // unzip[x] returns ArrayUtils.asList of its argument.
  addFunction("unzip", new MapFunction(false) {
    @Override
    protected Expression applyToElement(Environment env, Expression a) 
      throws EvaluationException {
        return ArrayUtils.asList(a, env);
    }  
  }); 


  // Type predicates

   addFunction("isArray", new MapFunction(true) {
    // isArray and the predicates after it each wrap one SequenceOps test in a boolean value.
    @Override
    protected Expression applyToElement(Environment env, Expression a)
                       throws ArgumentException {
     return BooleanObjects.of(SequenceOps.isArray(a));
    }
   });

  addFunction("isDict", new MapFunction(true) {
    @Override
    protected Expression applyToElement(Environment env, Expression a)
                       throws ArgumentException {
     return BooleanObjects.of(SequenceOps.isDict(a));
    }
   });

  addFunction("isSet", new MapFunction(true) {
    @Override
    protected Expression applyToElement(Environment env, Expression a)
                       throws ArgumentException {
     return BooleanObjects.of(SequenceOps.isSet(a));
    }
   });
  
   addFunction("isDate", new MapFunction(true) {
    @Override
    protected Expression applyToElement(Environment env, Expression a)
                       throws ArgumentException {
     return BooleanObjects.of(SequenceOps.isDate(a));
    }
   });
  
  addFunction("isString", new MapFunction(true) {
    @Override
    protected Expression applyToElement(Environment env, Expression a)
                       throws ArgumentException {
     return BooleanObjects.of(SequenceOps.isString(a));
    }
   });
  
  addFunction("isFunction", new MapFunction(true) {
    @Override
    protected Expression applyToElement(Environment env, Expression a)
                       throws ArgumentException {
     return BooleanObjects.of(SequenceOps.isFunction(a));
    }
   });

  addFunction("isEnumerating", new MapFunction(true) {
    @Override
    protected Expression applyToElement(Environment env, Expression a)
                       throws ArgumentException {
     return BooleanObjects.of(SequenceOps.isEnumerating(a));
    }
   });


  // parseJSON[str] parses JSON text into an expression through JsonParser.parse.
  addFunction("parseJSON", new MapFunction(true) {
    @Override
    protected Expression applyToElement(Environment env, Expression a)
                         throws ArgumentException {
      if (a instanceof StringValue) {
        String t = ((StringValue)a).getValue();

        return calrira.parser.JsonParser.parse(t, env);
        
      } 
      
      throw new ArgumentException("Argument to parseJSON should be a string.", a);
    }
  });


  // toASCII[str] escapes characters through StringUtils.escapeUnicodeChars.
  addFunction("toASCII", new MapFunction(true) {
  
  @Override
  protected Expression applyToElement(Environment env, Expression a)
                       throws ArgumentException {
  if (a instanceof StringValue) {
    String t = ((StringValue)a).getValue();
    String r = StringUtils.escapeUnicodeChars(t);
    // Reference comparison: if the escaper returned the same String object, the original value is
    // returned and no new string value is made.
    if (t == r) return a;
    
    return new StringValue2(r);
  } 
  
  throw new ArgumentException("Argument to toASCII should be a string.", a);
  }
  });

  // toASCIIHigh[str] uses StringUtils.escapeCodepoints, with the same reuse of the original value
  // when nothing changed.
  addFunction("toASCIIHigh", new MapFunction(true) {
  
  @Override
  protected Expression applyToElement(Environment env, Expression a)
                       throws ArgumentException {
  if (a instanceof StringValue) {
    String t = ((StringValue)a).getValue();
    String r = StringUtils.escapeCodepoints(t);
    if (t == r) return a;
    
    return new StringValue2(r);
  } 
  
  throw new ArgumentException("Argument to toASCIIHigh should be a string.", a);
  }
  });



  // format[expr, fmt]
  addFunction("format", new TwoArgumentNumericFunction(true) {
  
    // format[expr, name] formats with the named formatter through env.format. It shares the name
    // format with the three-argument number formatter and differs from it by arity.
    @Override
    protected Expression evaluatePair(Environment env, Expression a, Expression b)
                                    throws ArgumentException  
    {
      if (b instanceof StringValue) {
        return new StringValue2(env.format(a, ((StringValue)b).getValue()));
      } else {
        throw new ArgumentException("Second argument to format[expr, format] should be a string.", b);
      }
    }
  });

  
  // formatters[] returns a list of [name, description] pairs, one for each formatter name.
  addFunction("formatters", new NullaryFunction(true) {
      @Override
      protected Expression evaluateNullary(Environment env) throws EvaluationException {
    // Each name is used to look up its formatter, whose description becomes the second item of the
    // pair.
    Enumeration e = env.getExpressionFormatterManager().getFormatterNames();
    BasicListExpression result = new BasicListExpression(2);
    
    while (e.hasMoreElements()) {
      BasicListExpression curr = new BasicListExpression(2);
      
      String s = (String) e.nextElement();
      curr.add(StringValue2.of(s));
      
      // Look up the description of this formatter
      String d = env.getExpressionFormatterManager().getFormatter(s).getDescription();
      curr.add(new StringValue2(d));
      
      result.add(curr);
    }
    return result;
      }
    });

    // expressionConstructors[] lists the names known to ExpressionConstructors, which
    // constructExpression accepts.
    addFunction("expressionConstructors", new NullaryFunction(true) {
      @Override
      protected Expression evaluateNullary(Environment env) throws EvaluationException {
        Enumeration constructors = ExpressionConstructors.names();
        BasicListExpression result = new BasicListExpression(0);
        while (constructors.hasMoreElements()) {
          result.add(StringValue2.of((String)constructors.nextElement()));
        }
        return result;
      }
    });
    

    // inputForm[x] formats with the INPUT style's formatter.
    addFunction("inputForm", new MapFunction(true) {
        @Override
        protected Expression applyToElement(Environment env,
            Expression elem) throws ArgumentException {
      return new StringValue2(env.format(elem, InputFormStyle.INPUT.getFormatter()));
      }
    });
    
    // inputFormUnicode[x] uses UnicodeInputFormStyle.
    addFunction("inputFormUnicode", new MapFunction(true) {
        @Override
        protected Expression applyToElement(Environment env,
            Expression elem) throws ArgumentException {
        return new StringValue2(env.format(elem, UnicodeInputFormStyle.INSTANCE.getFormatter()));
      }
    });

    // outputForm[x] uses OutputFormStyle.
    addFunction("outputForm", new MapFunction(true) {
        @Override
        protected Expression applyToElement(Environment env, 
            Expression elem) throws ArgumentException {
      return new StringValue2(env.format(elem, OutputFormStyle.INSTANCE.getFormatter()));
      }
    });

    // This is the opposite of select[]:  remove[array, fn]
    addFunction("remove", new BinaryFunction(false) {
      // remove passes false as the last argument of FunctionCall.select, where select passes true.
      @Override
      protected Expression evaluateBinary(Environment env, Expression list, Expression selector) 
        throws EvaluationException {
        return FunctionCall.select(list, selector, null, env, false);
      }  
    });
        
    // The three-argument remove passes arg, as the three-argument select does.
    addFunction("remove", new TernaryFunction(false) {
      @Override
      protected Expression evaluateTernary(Environment env, Expression list, Expression selector, Expression arg) 
        throws EvaluationException {
        return FunctionCall.select(list, selector, arg, env, false);
      }  
    });


    // getExponent[x, b] wraps the number returned by SequenceOps.exponentOf.
    addFunction("getExponent", new BinaryFunction(true) {
      @Override
      protected Expression evaluateBinary(Environment env,  Expression expr, Expression b) throws EvaluationException {
        return ExpressionConstants.construct(
        SequenceOps.exponentOf(expr, b, env));
      }
    });
    
    // dimensionsToArray[x] delegates to SequenceOps.dimensionsToArray.
    addFunction("dimensionsToArray", new MapFunction(true) {
        @Override
        protected Expression applyToElement(Environment env, Expression expr) throws EvaluationException {
        return SequenceOps.dimensionsToArray(expr, env);
      }
    });
    
    

    // For a UnitExpression, get the scale value as a number.
    addFunction("getScale", new MapFunction(true) {
      // getScale returns NULL for a value that is not a unit.
      @Override
      protected Expression applyToElement(Environment env, Expression a) 
              throws EvaluationException {
        if (a instanceof UnitExpression) {
          Unit u = ((UnitExpression)a).getUnit();
          return ExpressionConstants.construct(u.getScale());
        }
        return NullExpression.NULL;
      }   
    });

    // graphemeList[str] splits text into grapheme clusters with TextBreaks.forCharacters.
    addFunction("graphemeList", new MapFunction(true) {
    
      @Override
      protected Expression applyToElement(Environment env,  Expression a)
                         throws EvaluationException {
      if (a instanceof StringValue) {
        String s = ((StringValue)a).getValue();
        
        return TextBreaks.forCharacters(s);
      }
      
      throw new ArgumentException("Arguments to graphemeList[str] must be a string.  " +
                                  "Argument was: " + env.format(a), this);
      }
    });

    // graphemeLength[str] counts them with TextBreaks.countCharacters.
    addFunction("graphemeLength", new MapFunction(true) {
    
      @Override
      protected Expression applyToElement(Environment env,  Expression a)
                         throws EvaluationException {
      if (a instanceof StringValue) {
        String s = ((StringValue)a).getValue();
        
        return ExpressionConstants.fromInt(TextBreaks.countCharacters(s, env));
      }
      
      throw new ArgumentException("Arguments to graphemeLength[str] must be a string.  " +
                                  "Argument was: " + env.format(a), this);
      }
    });


    // wordList[str] uses TextBreaks.forWords with no locale.
    addFunction("wordList", new MapFunction(true) {
    
      @Override
      protected Expression applyToElement(Environment env,  Expression a)
                         throws EvaluationException {
      if (a instanceof StringValue) {
        String s = ((StringValue)a).getValue();
        
        return TextBreaks.forWords(s);
      }
      
      throw new ArgumentException("Arguments to wordList[str] must be a string.  " +
                                  "Argument was: " + env.format(a), this);
      }
    });

    // wordList[str, lang] accepts a language tag string or a wrapped Locale.
    addFunction("wordList", new BinaryFunction(true) {
    
      @Override
      protected Expression evaluateBinary(Environment env, 
                           Expression a,  Expression b)
                         throws EvaluationException {
      if (a instanceof StringValue) {
        String s = ((StringValue)a).getValue();

        if (b instanceof StringValue) {
          // The locale string is read as a language tag. A Locale object is used directly.
          return TextBreaks.forWords(s,
              Locale.forLanguageTag(((StringValue)b).getValue()));
        }
        
        // A JavaObjectValue counts only when it wraps a Locale; other objects fall through to the
        // error.
        if (b instanceof JavaObjectValue) {
      Object o = ((JavaObjectValue)b).getObject();
      if (o instanceof Locale) {
            return TextBreaks.forWords(s, (Locale)o);
      }
          
        }
        
        throw new ArgumentException("Second argument to wordList[str, language] must be a string indicating a locale or a java.util.Locale object.  " +
                                  "Argument was: " + env.format(b), this);
      }
      
      throw new ArgumentException("First argument to wordList[str, language] must be a string.  " +
                                  "Argument was: " + env.format(a), this);
    }
  });

    // sentenceList[str] uses TextBreaks.forSentences.
    addFunction("sentenceList", new MapFunction(true) {
    
      @Override
      protected Expression applyToElement(Environment env,  Expression a)
                         throws EvaluationException {
      if (a instanceof StringValue) {
        String s = ((StringValue)a).getValue();
        
        return TextBreaks.forSentences(s);
      }
      
      throw new ArgumentException("Arguments to sentenceList[str] must be a string.  " +
                                  "Argument was: " + env.format(a), this);
      }
    });

    // sentenceList[str, lang] reads the language the same way as wordList[str, lang].
    addFunction("sentenceList", new BinaryFunction(true) {
    
      @Override
      protected Expression evaluateBinary(Environment env, 
                           Expression a,  Expression b)
                         throws EvaluationException {
      if (a instanceof StringValue) {
        String s = ((StringValue)a).getValue();

        if (b instanceof StringValue) {
          return TextBreaks.forSentences(s,
              Locale.forLanguageTag(((StringValue)b).getValue()));
        }
        
        if (b instanceof JavaObjectValue) {
      Object o = ((JavaObjectValue)b).getObject();
      if (o instanceof Locale) {
        return TextBreaks.forSentences(s, (Locale)o);
      }
         }
        
        throw new ArgumentException("Second argument to sentenceList[str, language] must be a string indicating a locale or a java.util.Locale object.  " +
                                  "Argument was: " + env.format(b), this);
      }
      
      throw new ArgumentException("First argument to sentenceList[str, language] must be a string.  " +
                                  "Argument was: " + env.format(a), this);
    }
  });


  // lineBreakList[str] uses TextBreaks.forLines.
  addFunction("lineBreakList", new MapFunction(true) {
    
      @Override
      protected Expression applyToElement(Environment env,  Expression a)
                         throws EvaluationException {
      if (a instanceof StringValue) {
        String s = ((StringValue)a).getValue();
        
        return TextBreaks.forLines(s);
      }
      
      throw new ArgumentException("Arguments to lineBreakList[str] must be a string.  " +
                                  "Argument was: " + env.format(a), this);
      }
    });

    // lineBreakList[str, lang] reads the language the same way as wordList[str, lang].
    addFunction("lineBreakList", new BinaryFunction(true) {
    
      @Override
      protected Expression evaluateBinary(Environment env, 
                           Expression a,  Expression b)
                         throws EvaluationException {
      if (a instanceof StringValue) {
        String s = ((StringValue)a).getValue();

        if (b instanceof StringValue) {
          return TextBreaks.forLines(s,
              Locale.forLanguageTag(((StringValue)b).getValue()));
        }
        
        if (b instanceof JavaObjectValue) {
      Object o = ((JavaObjectValue)b).getObject();
      if (o instanceof Locale) {
            return TextBreaks.forLines(s, (Locale)o);
      }
          
        }
        
        throw new ArgumentException("Second argument to lineBreakList[str, language] must be a string indicating a locale or a java.util.Locale object.  " +
                                  "Argument was: " + env.format(b), this);
      }
      
      throw new ArgumentException("First argument to lineBreakList[str, language] must be a string.  " +
                                  "Argument was: " + env.format(a), this);
    }
  });



    // reverseWords[str] builds its result with TextBreaks.reverseWords.
    addFunction("reverseWords", new MapFunction(true) {
      @Override
      protected Expression applyToElement(Environment env,  Expression a)
                         throws EvaluationException {
      if (a instanceof StringValue) {
        String s = ((StringValue)a).getValue();
        
        String r = TextBreaks.reverseWords(s);
        return new StringValue2(r);
      }
      
      throw new ArgumentException("Arguments to reverseWords[str] must be a string.  " +
                                  "Argument was: " + env.format(a), this);
      }
    });
    

    // stringToBytes[str, enc] encodes with String.getBytes under the named charset and wraps the
    // byte array as a Java object.
    BinaryFunction stringToBytes = new BinaryFunction(true) {
      @Override
      protected Expression evaluateBinary(
        Environment env, Expression first, Expression second)
                                   throws EvaluationException {
        if ((first instanceof StringValue) &&
            (second instanceof StringValue)) {
          String str = ((StringValue) first).getValue();
          String encodingType = ((StringValue) second).getValue();

          try {
              // An unknown charset name raises UnsupportedEncodingException, which is rewrapped
              // below.
              return new JavaObjectValue(str.getBytes(encodingType));
          } catch (UnsupportedEncodingException uee) {
        throw new ArgumentException("Unsupported encoding in call to stringToBytes:\n  "+uee, this);
          }
        }

       throw new ArgumentException("Arguments to stringToBytes[str, encoding] must be strings.  The first argument is the string to encode and the second argument is the encoding, such as \"UTF-8\".", this);
      }
    };

    // The encoding defaults to charsetName.
    stringToBytes.setDefault(1, utf8Constant);
                               
    addFunction("stringToBytes", stringToBytes);
    
    
    // bytesToString[bytes, enc] decodes with new String(data, enc).
    BinaryFunction bytesToString = new BinaryFunction(true) {
      @Override
      protected Expression evaluateBinary(
             Environment env, Expression objExpr, Expression second)
                             throws EvaluationException {
      // The encoding is checked for type first; a non-string encoding goes straight to the generic
      // error.
      if (second instanceof StringValue) {
          byte[] data;
          try {
            // toBytes accepts a Java byte array, a string or a list of byte-sized integers.
            data = BuiltinFunctions.toBytes(objExpr);
            
            String encodingType = ((StringValue) second).getValue();

            return new StringValue2(new String(data, encodingType));
  
          } catch (UnsupportedEncodingException uee) {
          throw new ArgumentException("Unsupported encoding in call to bytesToString:\n  "+uee, this);
        } catch (NotIntegerException nie) {
          throw new ArgumentException("Data did not fit into a byte in bytesToString:\n  "+nie, this);
          }
      }
        
        throw new ArgumentException("Invalid arguments to bytesToString[bytes, encoding]. "+
      "The first argument is an array of bytes to encode and the second argument is the encoding, " + 
      "such as \"UTF-8\".", this);

      }
    };
    
    bytesToString.setDefault(1, utf8Constant);

    addFunction("bytesToString", bytesToString);
    
  
    // normalizeUnicode[x, form] normalizes a string directly. An enumerating value is normalized
    // element by element through NormalizingEnumeration, and the results are collected with
    // ArrayUtils.toList.
    BinaryFunction normalizeUnicode = new BinaryFunction(true) {
        @Override
        protected Expression evaluateBinary(
             Environment env, Expression str, Expression form)
                             throws ArgumentException, EvaluationException {

        if (form instanceof StringValue) {
          if (str instanceof StringValue) {
            return new StringValue2(
              UnicodeNormalization.normalize(
                ((StringValue) str).getValue(),
                ((StringValue) form).getValue()));
          } else if (str instanceof EnumerableExpression) {
            EnumerableExpression e = (EnumerableExpression) str;
            // The NormalizationMethod is built from the same form string.
            return ArrayUtils.toList(new NormalizingEnumeration(
                e.getEnumeration(env),
                new NormalizationMethod(
                    ((StringValue) form).getValue())), env);
          }
        }
        
        throw new ArgumentException("Invalid arguments to normalizeUnicode" +
          "[string, method].   The first argument should be a string or an " +
                                    "enumerating array of strings and the second " +
                                    "argument should be a string.", this);
      }
    };
    
    // The form argument defaults to NFC.
    normalizeUnicode.setDefault(1, new StringValue2("NFC"));

    addFunction("normalizeUnicode", normalizeUnicode);
        
    
    // lexicalSort[x] converts x to a list and sorts it with ArrayUtils.sort.
    addFunction("lexicalSort", new MapFunction(false) {
      @Override
      protected Expression applyToElement(Environment env, Expression a) 
          throws EvaluationException 
      {
        ListExpression list = ArrayUtils.toList(a, env);
        ArrayUtils.sort(list, env);
        return list;
      }
    });

    // lexicalSort[x, lang] accepts a language string, a wrapped Locale or a wrapped Collator.
    addFunction("lexicalSort", new BinaryFunction(false) {
      @Override
      protected Expression evaluateBinary(
            Environment env, Expression expr, Expression lang)
                       throws EvaluationException {

      // A list argument is sorted in place; anything else is converted first.
      if (!(expr instanceof ListExpression)) {
        expr = ArrayUtils.toList(expr, env);
      }
      
      // If it's a string, appeal to the ArrayUtils method to figure it out 
      if (lang instanceof StringValue) {
          // With a string, ArrayUtils.sortBy works out the language itself.
          ArrayUtils.sortBy((ListExpression)expr, 
                                       ((StringValue) lang).getValue(), env);
        return expr;
      }
      
      // It's a Java object...
      if (lang instanceof JavaObjectValue) {
      Object o = ((JavaObjectValue)lang).getObject();
      // A Locale is turned into a comparator by CollatorComparator.forLocale.
      if (o instanceof Locale) {
        ListSorter.sort((ListExpression) expr, 
                        CollatorComparator.forLocale((Locale)o), env, null);
          return expr;
      } else if (o instanceof Collator) {
                      ListSorter.sort((ListExpression) expr, 
                                      new CollatorComparator((Collator)o), env, null);
            return expr;
      }
    }

    
      throw new ArgumentException("lexicalSort[array, lang]:  argument 2 must "+
                                  "be either a ISO-639 2-letter alphabetic code, "+
                                  "a java.util.Locale, or a java.text.Collator.",
                                  lang);
    }
    });

    // lexicalCompare[a, b] returns the int from SequenceOps.lexicalCompare.
    addFunction("lexicalCompare", new BinaryFunction(false) {
      @Override
      protected Expression evaluateBinary(
            Environment env, Expression firstExpression, Expression secondExpression)
                             throws EvaluationException {
        return ExpressionConstants.fromInt(
            SequenceOps.lexicalCompare(firstExpression, secondExpression, env));
      }
    });

    // lexicalCompare[a, b, lang] accepts the same three kinds of language argument as lexicalSort.
    addFunction("lexicalCompare", new TernaryFunction(false) {
      @Override
      protected Expression evaluateTernary(
      Environment env, Expression firstExpression, Expression secondExpression, Expression lang)
                       throws EvaluationException {
      
      // If it's a string, appeal to the SequenceOps method to figure it out 
      if (lang instanceof StringValue) {
        return ExpressionConstants.fromInt(
                SequenceOps.lexicalCompareWith(
                firstExpression, secondExpression, 
                ((StringValue) lang).getValue(), env));
      }
      
      // It's a Java object...
      if (lang instanceof JavaObjectValue) {
      Object o = ((JavaObjectValue)lang).getObject();
      if (o instanceof Locale) {
        return ExpressionConstants.fromInt(
            CollatorComparator.forLocale((Locale)o).compare(
                firstExpression, secondExpression, env, null));
        } else if (o instanceof Collator) {
              return ExpressionConstants.fromInt( (new CollatorComparator((Collator)o)).compare(
            firstExpression, secondExpression, env, null));
      }
    }

    
      throw new ArgumentException("lexicalCompare[a, b, lang]:  argument 3 must "+
                                  "be either a ISO-639 2-letter alphabetic code, "+
                                  "a java.util.Locale, or a java.text.Collator.",
                                  lang);
      
    }
    });

    // rangeOf[list] returns ArrayUtils.indices of a list.
    addFunction("rangeOf", new MapFunction(false) {
    
      @Override
      protected Expression applyToElement(Environment env,  Expression a)
                         throws EvaluationException {
        if (a instanceof ListExpression) {
          return ArrayUtils.indices((ListExpression)a, env);
        }
        
        throw new ArgumentException("Argument to rangeOf[x] must be an array.  Argument "
                                    + "was of type " + a.getTypeName(), a);
      }
    });

    // first[x, n] wraps an enumerating x and a rational n in a FirstEnumeration.
    addFunction("first", new BinaryFunction(false) {
    
      @Override
      protected Expression evaluateBinary(Environment env,  Expression a,
                                                         Expression b)
                         throws EvaluationException {
        try {
          if (a instanceof EnumerableExpression) {
            // A NotIntegerException from toRational is swallowed, and the error below is raised.
            return new FirstEnumeration((EnumerableExpression)a, BuiltinFunctions.toRational(b));
          }
        } catch (NotIntegerException ne) {}
        
        throw new ArgumentException("Arguments to first[expr, num] must be [enumerating expression, int]", this);
      }
    });

    // last[x, n] delegates to SequenceOps.lastN.
    addFunction("last", new BinaryFunction(false) {
    
      @Override
      protected Expression evaluateBinary(Environment env,  Expression expr,
                                                         Expression n)
                         throws EvaluationException {
        try {
          return SequenceOps.lastN(expr, n, env);
        } catch (NotIntegerException ne) {}
        
        throw new ArgumentException("Second argument to last[expr, num] must " +
                "be an integer.  Value was " + env.format(n), this);
      }
    });


    // rest[x] delegates to SequenceOps.rest.
    addFunction("rest", new MapFunction(false) {
    
      @Override
      protected Expression applyToElement(Environment env,  Expression a)
                         throws EvaluationException {
        return SequenceOps.rest(a, env);
      }
    });


    // rest[x, n] delegates to SequenceOps.restFrom.
    addFunction("rest", new BinaryFunction(false) {
    
      @Override
      protected Expression evaluateBinary(Environment env,  Expression expr,
                                                         Expression n)
                         throws EvaluationException {
        return SequenceOps.restFrom(expr, n, env);
      }
    });

    // grayCode[x] builds a GrayCodeEnumeration from the raw argument.
    addFunction("grayCode", new MapFunction(false) {
      @Override
      protected Expression applyToElement(Environment env,  Expression a)
                         throws EvaluationException {
        return new GrayCodeEnumeration(a);
      }
    });

    // grayCode[n, k] converts both arguments to ints first.
    addFunction("grayCode", new BinaryFunction(false) {
      @Override
      protected Expression evaluateBinary(Environment env,  Expression n,
                                          Expression k)
                         throws EvaluationException {
        try {
          int nVal = BuiltinFunctions.toInt(n);
          int kVal = BuiltinFunctions.toInt(k);
          return new GrayCodeEnumeration(nVal, kVal);
        } catch (NotIntegerException ne) {}
        
        throw new ArgumentException("Arguments to grayCode[N, K] must both be integers.", this);
      }
    });


    // first[x] uses SequenceOps.firstElement.
    addFunction("first", new MapFunction(false) {
      @Override
      protected Expression applyToElement(Environment env,  Expression a)
                         throws EvaluationException {
        return SequenceOps.firstElement(a, env);
      }
    });

    // last[x] uses SequenceOps.lastElement.
    addFunction("last", new MapFunction(false) {
      @Override
      protected Expression applyToElement(Environment env,  Expression a)
                         throws EvaluationException {
        return SequenceOps.lastElement(a, env);
      }
    });

    

    // nth[x, n] uses SequenceOps.nth.
    addFunction("nth", new BinaryFunction(false) {
      @Override
      protected Expression evaluateBinary(Environment env,  Expression expr,
                Expression n)
                         throws EvaluationException {
        return SequenceOps.nth(expr, n, env);
      }
    });
    
    // concat[a, b] uses ArrayUtils.concat.
    addFunction("concat", new BinaryFunction(false) {
      @Override
      protected Expression evaluateBinary(Environment env,  Expression expr,
                                          Expression b)
                         throws EvaluationException {
        return ArrayUtils.concat(expr, b, env);
      }
    });


    // formatTable[x] passes alignments 0 and 0, horizontal separator -1 and a single space as the
    // column separator, and joins the resulting lines into one string.
    addFunction("formatTable", new MapFunction(false) {
    
      @Override
      protected Expression applyToElement(Environment env,  Expression a)
                         throws EvaluationException {
        ListExpression e = ArrayUtils.toList(a, env);
        
        if (e instanceof ListExpression) {
          // The lines from formatTableWithSeparators are joined with line separators.
          return new StringValue2(ListJoiner.joinWithLineSeparator(
              TableFormatter.formatTableWithSeparators(e, -1, -1,
                                   0,
                                   0,
                                   -1, " ", env), env));
        }
        
        return new StringValue2(env.format(e));
      }
    });


    // formatTable with five arguments: the table, a horizontal alignment name, a vertical
    // alignment name, a horizontal separator given as a one-character string or a code point, and
    // the column separator string.
    FiveArgumentFunction formatTable = new FiveArgumentFunction(false) {
    
      @Override
      protected Expression evaluateFive(Environment env,  Expression a,
                     Expression horizontalAlignFormat, Expression verticalAlignFormat,
                     Expression horizontalSeparatorExpr, Expression verticalSeparator) 
                                                         throws EvaluationException {
    int horizontalAlign = 0;
    int verticalAlign = 0;
        
        // TableFormatter.horizontalAlign turns the alignment name into the int passed below.
        if (horizontalAlignFormat instanceof StringValue) {
          horizontalAlign = TableFormatter.horizontalAlign(((StringValue)horizontalAlignFormat).getValue());
        } else {
          throw new ArgumentException("Argument 2 to formatTable must be a " +
      "string indicating horizontal alignment: \"left\", \"right\", or \"center\".",this);
        }
        
      if (verticalAlignFormat instanceof StringValue) {
        verticalAlign = TableFormatter.verticalAlign(((StringValue)verticalAlignFormat).getValue());
      } else {
          throw new ArgumentException("Argument 3 to formatTable must be a " +
      "string indicating vertical alignment: \"top\", \"bottom\", or \"center\".",this);
      }

      // -1 stays when the separator string is empty.
      int horizontalSeparator = -1;
      
      // For a string, only its first code point is used.
      if (horizontalSeparatorExpr instanceof StringValue) {
            String s = ((StringValue) horizontalSeparatorExpr).getValue();
            if (s.length() > 0)
              horizontalSeparator = StringUtils.codePointAt(s, 0);
      } else {
                // A number is taken as a code point.
                try {
        horizontalSeparator = BuiltinFunctions.toInt(horizontalSeparatorExpr);
          } catch (NotIntegerException nie) {
            throw new ArgumentException("Argument 4 to formatTable must be a string indicating " +
                                        "horizontal separator, either as a one-character string " +
          "or a integer codepoint.", this);
        }
      }
  
        // separator is always overwritten by the fifth argument below.
        String separator = " ";

      if (!(verticalSeparator instanceof StringValue)) {
        throw new ArgumentException("Argument 5 to formatTable must be a string indicating " +
        "the vertical separator string.", this);
        }
    
        separator = ((StringValue) verticalSeparator).getValue();
        
    // Now do the main part
      
        ListExpression e = ArrayUtils.toList(a, env);
        
        if (e instanceof ListExpression) {
          return new StringValue2(ListJoiner.joinWithLineSeparator(
        TableFormatter.formatTableWithSeparators(e, -1, -1,
                       horizontalAlign, verticalAlign,
                       horizontalSeparator, separator, env),
        env));
        }
        
        return new StringValue2(env.format(e));
      }
    };

    // Defaults for argument indexes 1 to 4: empty alignment names, separator 0, and a single-space
    // column separator.
    formatTable.setDefault(1, new StringValue2(""));
    formatTable.setDefault(2, new StringValue2(""));
    // The horizontal separator defaults to the number 0, which goes through the toInt path.
    formatTable.setDefault(3, ExpressionConstants.ZERO);
    formatTable.setDefault(4, new StringValue2(" "));

    addFunction("formatTable", formatTable);


    // formatTableLines reads its arguments like formatTable but returns the formatter's lines as
    // they are instead of joining them.
    FiveArgumentFunction formatTableLines = new FiveArgumentFunction(false) {
    
      @Override
      protected Expression evaluateFive(Environment env,  Expression a,
          Expression horizontalAlignFormat, Expression verticalAlignFormat,
          Expression horizontalSeparatorExpr, Expression verticalSeparator) 
            throws EvaluationException {
        int horizontalAlign = 0;
        int verticalAlign = 0;
            
            if (horizontalAlignFormat instanceof StringValue) {
              horizontalAlign = TableFormatter.horizontalAlign(((StringValue)horizontalAlignFormat).getValue());
            } else {
              throw new ArgumentException("Argument 2 to formatTableLines must be a " +
          "string indicating horizontal alignment: \"left\", \"right\", or \"center\".",this);
            }
            
          if (verticalAlignFormat instanceof StringValue) {
            verticalAlign = TableFormatter.verticalAlign(((StringValue)verticalAlignFormat).getValue());
          } else {
              throw new ArgumentException("Argument 3 to formatTableLines must be a " +
          "string indicating vertical alignment: \"top\", \"bottom\", or \"center\".",this);
          }
    
          int horizontalSeparator = -1;
          
          if (horizontalSeparatorExpr instanceof StringValue) {
                String s = ((StringValue) horizontalSeparatorExpr).getValue();
                if (s.length() > 0)
                  horizontalSeparator = StringUtils.codePointAt(s, 0);
          } else {
                    try {
            horizontalSeparator = BuiltinFunctions.toInt(horizontalSeparatorExpr);
              } catch (NotIntegerException nie) {
                throw new ArgumentException("Argument 4 to formatTableLines must be a string indicating " +
                                            "horizontal separator, either as a one-character string " +
              "or a integer codepoint.", this);
            }
          }
      
            String separator = " ";

          if (!(verticalSeparator instanceof StringValue)) {
            throw new ArgumentException("Argument 5 to formatTableLines must be a string indicating " +
            "the vertical separator string.", this);
            }
        
            separator = ((StringValue) verticalSeparator).getValue();
            
        // Now do the main part
          
            ListExpression e = ArrayUtils.toList(a, env);
            
            if (e instanceof ListExpression) {
              // The line list is returned without ListJoiner.
              return TableFormatter.formatTableWithSeparators(e, -1, -1,
                    horizontalAlign, verticalAlign,
                    horizontalSeparator, separator, env);
            }
            
            return new StringValue2(env.format(e));
      }
    };

    formatTableLines.setDefault(1, new StringValue2(""));
    formatTableLines.setDefault(2, new StringValue2(""));
    formatTableLines.setDefault(3, ExpressionConstants.ZERO);
    formatTableLines.setDefault(4, new StringValue2(" "));

    addFunction("formatTableLines", formatTableLines);

    // formatTableBoxed takes only the two alignment names and formats through
    // TableFormatter.formatBoxed.
    TernaryFunction formatTableBoxed = new TernaryFunction(false) {
    
      @Override
      protected Expression evaluateTernary(Environment env,  Expression a,
          Expression horizontalAlignFormat, Expression verticalAlignFormat) 
            throws EvaluationException {
        int horizontalAlign = 0;
        int verticalAlign = 0;
            
      if (horizontalAlignFormat instanceof StringValue) {
              horizontalAlign = TableFormatter.horizontalAlign(((StringValue)horizontalAlignFormat).getValue());
            } else {
              throw new ArgumentException("Argument 2 to formatTableBoxed must be a " +
          "string indicating horizontal alignment: \"left\", \"right\", or \"center\".",this);
            }
            
          if (verticalAlignFormat instanceof StringValue) {
            verticalAlign = TableFormatter.verticalAlign(((StringValue)verticalAlignFormat).getValue());
          } else {
              throw new ArgumentException("Argument 3 to formatTableBoxed must be a " +
          "string indicating vertical alignment: \"top\", \"bottom\", or \"center\".",this);
          }
            
            ListExpression e = ArrayUtils.toList(a, env);
            
            if (e instanceof ListExpression) {
              // The boxed lines are joined into one string.
              return new StringValue2(
                ListJoiner.joinWithLineSeparator(
              TableFormatter.formatBoxed(e, -1, -1,
                                         horizontalAlign, verticalAlign,
                       env), env));
            }
            
            return new StringValue2(env.format(e));
      }
    };

    // Both alignment names default to "".
    formatTableBoxed.setDefault(1, new StringValue2(""));
    formatTableBoxed.setDefault(2, new StringValue2(""));
  
    addFunction("formatTableBoxed", formatTableBoxed);
       

    // formatMatrix uses TableFormatter.formatGrid with the same alignment handling.
    TernaryFunction formatMatrix = new TernaryFunction(false) {
    
      @Override
      protected Expression evaluateTernary(Environment env,  Expression a,
          Expression horizontalAlignFormat, Expression verticalAlignFormat) 
            throws EvaluationException {
        int horizontalAlign = 0;
        int verticalAlign = 0;
            
      if (horizontalAlignFormat instanceof StringValue) {
              horizontalAlign = TableFormatter.horizontalAlign(((StringValue)horizontalAlignFormat).getValue());
            } else {
              throw new ArgumentException("Argument 2 to formatMatrix must be a " +
          "string indicating horizontal alignment: \"left\", \"right\", or \"center\".",this);
            }
            
          if (verticalAlignFormat instanceof StringValue) {
            verticalAlign = TableFormatter.verticalAlign(((StringValue)verticalAlignFormat).getValue());
          } else {
              throw new ArgumentException("Argument 3 to formatMatrix must be a " +
          "string indicating vertical alignment: \"top\", \"bottom\", or \"center\".",this);
          }
            
            ListExpression e = ArrayUtils.toList(a, env);
            
            if (e instanceof ListExpression) {
              return new StringValue2(
                ListJoiner.joinWithLineSeparator(
                    TableFormatter.formatGrid(e, -1, -1,
                                              horizontalAlign, verticalAlign,
                                              env), env));
            }
            
            return new StringValue2(env.format(e));
      }
    };

    formatMatrix.setDefault(1, new StringValue2(""));
    formatMatrix.setDefault(2, new StringValue2(""));
  
    addFunction("formatMatrix", formatMatrix);
 
    // formatMatrixCompact uses formatCompactGrid.
    TernaryFunction formatMatrixCompact = new TernaryFunction(false) {
    
      @Override
      protected Expression evaluateTernary(Environment env,  Expression a,
          Expression horizontalAlignFormat, Expression verticalAlignFormat) 
            throws EvaluationException {
        int horizontalAlign = 0;
        int verticalAlign = 0;
            
      if (horizontalAlignFormat instanceof StringValue) {
              horizontalAlign = TableFormatter.horizontalAlign(((StringValue)horizontalAlignFormat).getValue());
            } else {
              throw new ArgumentException("Argument 2 to formatMatrixCompact must be a " +
          "string indicating horizontal alignment: \"left\", \"right\", or \"center\".",this);
            }
            
          if (verticalAlignFormat instanceof StringValue) {
            verticalAlign = TableFormatter.verticalAlign(((StringValue)verticalAlignFormat).getValue());
          } else {
              throw new ArgumentException("Argument 3 to formatMatrixCompact must be a " +
          "string indicating vertical alignment: \"top\", \"bottom\", or \"center\".",this);
          }
            
            ListExpression e = ArrayUtils.toList(a, env);
            
            if (e instanceof ListExpression) {
              return new StringValue2(
                ListJoiner.joinWithLineSeparator(
                    TableFormatter.formatCompactGrid(e, -1, -1,
                                         horizontalAlign, verticalAlign,
                                         env), env));
            }
            
            return new StringValue2(env.format(e));
      }
    };

    formatMatrixCompact.setDefault(1, new StringValue2(""));
    formatMatrixCompact.setDefault(2, new StringValue2(""));
  
    addFunction("formatMatrixCompact", formatMatrixCompact);

    // formatParens uses formatParenGrid.
    TernaryFunction formatParens = new TernaryFunction(false) {
    
      @Override
      protected Expression evaluateTernary(Environment env,  Expression a,
          Expression horizontalAlignFormat, Expression verticalAlignFormat) 
            throws EvaluationException {
        int horizontalAlign = 0;
        int verticalAlign = 0;
            
      if (horizontalAlignFormat instanceof StringValue) {
              horizontalAlign = TableFormatter.horizontalAlign(((StringValue)horizontalAlignFormat).getValue());
            } else {
              throw new ArgumentException("Argument 2 to formatParens must be a " +
          "string indicating horizontal alignment: \"left\", \"right\", or \"center\".",this);
            }
            
          if (verticalAlignFormat instanceof StringValue) {
            verticalAlign = TableFormatter.verticalAlign(((StringValue)verticalAlignFormat).getValue());
          } else {
              throw new ArgumentException("Argument 3 to formatParens must be a " +
          "string indicating vertical alignment: \"top\", \"bottom\", or \"center\".",this);
          }
            
            ListExpression e = ArrayUtils.toList(a, env);
            
            if (e instanceof ListExpression) {
              return new StringValue2(
                ListJoiner.joinWithLineSeparator(
                    TableFormatter.formatParenGrid(e, -1, -1,
                                         horizontalAlign, verticalAlign,
                                         env), env));
            }
            
            return new StringValue2(env.format(e));
      }
    };

    formatParens.setDefault(1, new StringValue2(""));
    formatParens.setDefault(2, new StringValue2(""));
  
    addFunction("formatParens", formatParens);

     // formatParensCompact uses formatParenCompact.
     TernaryFunction formatParensCompact = new TernaryFunction(false) {
    
      @Override
      protected Expression evaluateTernary(Environment env,  Expression a,
          Expression horizontalAlignFormat, Expression verticalAlignFormat) 
            throws EvaluationException {
        int horizontalAlign = 0;
        int verticalAlign = 0;
            
      if (horizontalAlignFormat instanceof StringValue) {
              horizontalAlign = TableFormatter.horizontalAlign(((StringValue)horizontalAlignFormat).getValue());
            } else {
              throw new ArgumentException("Argument 2 to formatParensCompact must be a " +
          "string indicating horizontal alignment: \"left\", \"right\", or \"center\".",this);
            }
            
          if (verticalAlignFormat instanceof StringValue) {
            verticalAlign = TableFormatter.verticalAlign(((StringValue)verticalAlignFormat).getValue());
          } else {
              throw new ArgumentException("Argument 3 to formatParensCompact must be a " +
          "string indicating vertical alignment: \"top\", \"bottom\", or \"center\".",this);
          }
            
            ListExpression e = ArrayUtils.toList(a, env);
            
            if (e instanceof ListExpression) {
              return new StringValue2(
                ListJoiner.joinWithLineSeparator(
                    TableFormatter.formatParenCompact(e, -1, -1,
                                                      horizontalAlign, verticalAlign,
                                                      env), env));
            }
            
            return new StringValue2(env.format(e));
      }
    };

    formatParensCompact.setDefault(1, new StringValue2(""));
    formatParensCompact.setDefault(2, new StringValue2(""));
  
    addFunction("formatParensCompact", formatParensCompact);
    
    // formatBracketsCompact uses formatBracketCompact.
    TernaryFunction formatBracketsCompact = new TernaryFunction(false) {
    
      @Override
      protected Expression evaluateTernary(Environment env,  Expression a,
          Expression horizontalAlignFormat, Expression verticalAlignFormat) 
            throws EvaluationException {
        int horizontalAlign = 0;
        int verticalAlign = 0;
            
      if (horizontalAlignFormat instanceof StringValue) {
              horizontalAlign = TableFormatter.horizontalAlign(((StringValue)horizontalAlignFormat).getValue());
            } else {
              throw new ArgumentException("Argument 2 to formatBracketsCompact must be a " +
          "string indicating horizontal alignment: \"left\", \"right\", or \"center\".",this);
            }
            
          if (verticalAlignFormat instanceof StringValue) {
            verticalAlign = TableFormatter.verticalAlign(((StringValue)verticalAlignFormat).getValue());
          } else {
              throw new ArgumentException("Argument 3 to formatBracketsCompact must be a " +
          "string indicating vertical alignment: \"top\", \"bottom\", or \"center\".",this);
          }
            
            ListExpression e = ArrayUtils.toList(a, env);
            
            if (e instanceof ListExpression) {
              return new StringValue2(
                ListJoiner.joinWithLineSeparator(
                    TableFormatter.formatBracketCompact(e, -1, -1,
                                                        horizontalAlign, verticalAlign,
                                                        env), env));
            }
            
            return new StringValue2(env.format(e));
      }
    };

    formatBracketsCompact.setDefault(1, new StringValue2(""));
    formatBracketsCompact.setDefault(2, new StringValue2(""));
  
    addFunction("formatBracketsCompact", formatBracketsCompact);

    // formatTableInput uses TableFormatter.formatInput.
    TernaryFunction formatTableInput = new TernaryFunction(false) {
    
      @Override
      protected Expression evaluateTernary(Environment env,  Expression a,
          Expression horizontalAlignFormat, Expression verticalAlignFormat) 
            throws EvaluationException {
        int horizontalAlign = 0;
        int verticalAlign = 0;
            
      if (horizontalAlignFormat instanceof StringValue) {
              horizontalAlign = TableFormatter.horizontalAlign(((StringValue)horizontalAlignFormat).getValue());
            } else {
              throw new ArgumentException("Argument 2 to formatTableInput must be a " +
          "string indicating horizontal alignment: \"left\", \"right\", or \"center\".",this);
            }
            
          if (verticalAlignFormat instanceof StringValue) {
            verticalAlign = TableFormatter.verticalAlign(((StringValue)verticalAlignFormat).getValue());
          } else {
              throw new ArgumentException("Argument 3 to formatTableInput must be a " +
          "string indicating vertical alignment: \"top\", \"bottom\", or \"center\".",this);
          }
            
            ListExpression e = ArrayUtils.toList(a, env);
            
            if (e instanceof ListExpression) {
              return new StringValue2(
                ListJoiner.joinWithLineSeparator(
                    TableFormatter.formatInput(e, -1, -1,
                                               horizontalAlign, verticalAlign,
                                               env), env));
            }
            
            return new StringValue2(env.format(e));
        }
    };
    
    formatTableInput.setDefault(1, new StringValue2(""));
    formatTableInput.setDefault(2, new StringValue2(""));
  
    addFunction("formatTableInput", formatTableInput);


    // columnize[x, cols] requires an enumerating expression and a positive number of columns.
    addFunction("columnize", new BinaryFunction(false) {
      @Override
      protected Expression evaluateBinary(Environment env,  Expression expr,
                                       Expression b) throws EvaluationException {
      try {
        if (expr instanceof EnumerableExpression) {
          EnumerableExpression enum1 = (EnumerableExpression) expr;
          
          // A value too large for an int goes to the NotIntegerException handler.
          int cols = BuiltinFunctions.toInt(b);
          if (cols > 0) {
            return TableFormatter.columnize(enum1, cols, env);
          } else {
            throw new ArgumentException("columnize[expr, cols]: columns must be a " +
                                        "positive integer.  Value was " + cols, this);
          }
        } else {
          throw new ArgumentException("columnize[expr, cols]: First expression " +
                                      "must be an enumerating expression (array, set, etc.).", this);
        }
      } catch (NotIntegerException nie) {
        throw new ArgumentException("columnize[expr, cols]: columns does not fit into an int", this);
      }
  	}
    });

    
    // countToDict[x] delegates to Counting.toDictionary.
    addFunction("countToDict", new MapFunction(false) {
      @Override
      protected Expression applyToElement(Environment env,
                      Expression expr) 
                          throws ArgumentException, NumericException, 
                                 EvaluationException {
    return Counting.toDictionary(expr, env);
  }
 });


    // countToArray[x] delegates to Counting.toArray.
    addFunction("countToArray", new MapFunction(false) {
    	@Override
    	protected Expression applyToElement(Environment env,
    			Expression expr) 
    	throws ArgumentException, NumericException, 
    	EvaluationException {
    	  return Counting.toArray(expr, env);
    }
    });


    // mostCommon[x] delegates to Counting.mostCommon.
    addFunction("mostCommon", new MapFunction(false) {
      @Override
      protected Expression applyToElement(Environment env,
                      Expression expr) 
        throws ArgumentException, NumericException, 
               EvaluationException {
        return Counting.mostCommon(expr, env);
      }
    });

    // leastCommon[x] delegates to Counting.leastCommon.
    addFunction("leastCommon", new MapFunction(false) {
      @Override
      protected Expression applyToElement(Environment env,
                      Expression expr) 
        throws ArgumentException, NumericException, 
               EvaluationException {
        return Counting.leastCommon(expr, env);
      }
    });

    // getDefaultComparator[] returns NaturalComparator.INSTANCE as a Java object, the same
    // comparator sort uses when none is given.
    addFunction("getDefaultComparator", new NullaryFunction(true) {
      @Override
      protected Expression evaluateNullary(Environment env) throws EvaluationException {
        return JavaObjectFactory.wrap(NaturalComparator.INSTANCE);
      }
    });
    
    // count[x] returns a new CountFactory for x.
    addFunction("count", new MapFunction(false) {
    	@Override
    	protected Expression applyToElement(Environment env, Expression expr) {
        return new CountFactory(expr);
      }
    });
    
    // count[x, comparator] also passes the comparator to the CountFactory.
    addFunction("count", new BinaryFunction(false) {
      @Override
      protected Expression evaluateBinary(Environment env, 
                                          Expression expr, 
                                          Expression comparator)
                         {
        return new CountFactory(expr, comparator);
      }
    });



    // getColumn[table, col, missing] returns one column of a two-dimensional list. The missing
    // value defaults to NULL.
    TernaryFunction getColumn = new TernaryFunction(false) {

      @Override
      protected Expression evaluateTernary(Environment globalEnv,
                                           Expression expr,
                                           Expression b,
                                           Expression notPresent)
                                          throws ArgumentException {
        try {
          int col = BuiltinFunctions.toInt(b);
          
          if (col < 0) {
            throw new ArgumentException("getColumn: column must be a " +
                                        "positive integer.  Column was " +
                                        col, this);
          }
          
          if (!(expr instanceof ListExpression)) {
            throw new ArgumentException("getColumn: first argument must be " +
                                        "a two-dimensional array.  Type was " +
                                        expr.getTypeName(),this);
          }
          
          try {
            // An IndexException from ArrayUtils.getColumn is rewrapped as an ArgumentException.
            return ArrayUtils.getColumn((ListExpression)expr, col,notPresent);
            
          } catch (IndexException ice) {
            throw new ArgumentException(
              "getColumn: InvalidChildException when processing.", this);
          }
          
        } catch (NotIntegerException nie) {
          throw new ArgumentException("getColumn: column must be a " +
                                      "positive integer.  Column was " +
                                      b,this);
        }
          
      }
    };

    // The third argument defaults to NULL.
    getColumn.setDefault(2, NullExpression.NULL);

    addFunction("getColumn", getColumn);

    // setColumn[table, values, col] writes a list of values into one column.
    addFunction("setColumn", new TernaryFunction(false) {
        @Override
        protected Expression evaluateTernary(Environment globalEnv,
                          Expression expr,
                          Expression values,
                          Expression index)
            throws ArgumentException, CannotAssignException {
        try {
          int col = BuiltinFunctions.toInt(index);

          if (col < 0) {
            throw new ArgumentException("setColumn: column must be a " +
                                        "positive integer.  Column was " +
                                        col, this);
          }

          // Both the table and the values must be lists.
          if (!(expr instanceof ListExpression) ||
              !(values instanceof ListExpression)) {
            throw new ArgumentException("setColumn: first argument must be " +
                                        "a two-dimensional array.  Type was " +
                                        expr.getTypeName(),this);
          }

          try {
            return ArrayUtils.setColumn((ListExpression)expr,
                                        (ListExpression)values,
                                        col,
                                        globalEnv);
          } catch (IndexException | AssignmentException | ExpressionException ice) {
            throw new ArgumentException(
              "setColumn: InvalidChildException when processing.", this);
            }
          
        } catch (NotIntegerException nie) {
          throw new ArgumentException("setColumn: column must be a " +
                                      "positive integer.  Column was " +
                                      index,this);
        }
      }
    });

    // allSame[x] wraps any Exception from SequenceOps.allSame in an ArgumentException with its
    // text.
    addFunction("allSame", new MapFunction(false) {
    	@Override
    	protected Expression applyToElement(Environment env, Expression elem)
        throws ArgumentException {
        try {
          return BooleanObjects.of(SequenceOps.allSame(elem, env));
        } catch (Exception ee) {
          throw new ArgumentException("allSame: exception:  " + ee, this);
        }
      }
    }
        );

    // allDifferent[x] wraps exceptions the same way.
    addFunction("allDifferent", new MapFunction(false) {
      @Override
      protected Expression applyToElement(Environment env, Expression elem)
        throws ArgumentException {
        try {
          return BooleanObjects.of(SequenceOps.allDifferent(elem, env));
        } catch (Exception ee) {
          throw new ArgumentException("allDifferent: exception:  " + ee, this);
        }
      }
    }
        );

    // allEqual[x, comparator] passes the comparator to SequenceOps.allEqual.
    addFunction("allEqual", new BinaryFunction(false) {
      @Override
      protected Expression evaluateBinary(
                                      Environment globalEnv,
                                      Expression elem,
                                      Expression comparator)
        throws ArgumentException
      {
        try {
          return BooleanObjects.of(SequenceOps.allEqual(elem, comparator, globalEnv));
        } catch (Exception ee) {
          throw new ArgumentException("allSame: exception:  " + ee, this);
        }
      }
        });

    // toVector[x] converts an enumerating expression to a Java list and wraps it as a Java object.
    addFunction("toVector", new MapFunction(false) {
      @Override
      protected Expression applyToElement(Environment env, Expression elem)
                         throws ArgumentException, NumericException, EvaluationException {
        if (elem instanceof EnumerableExpression) {
          return JavaObjectFactory.wrap(
                 SequenceOps.toJavaList((EnumerableExpression) elem, env));
        }
        throw new ArgumentException("toVector: Object was not an Enumerating " +
                                "Expression. ", this);
      }
    });

  }


  // Static argument converters, random numbers and the four number formatters.


    public static long toLong(Expression arg) throws NotIntegerException {
	// Each converter below first requires a UnitExpression and throws a shared exception instance
	// otherwise. Whether the unit's value is acceptable is decided by the matching UnitMath
	// getter.
	if (arg instanceof UnitExpression) {
	    return UnitMath.getLong(((UnitExpression) arg).getUnit());
	} else
	    throw NotIntegerException.INSTANCE;
    }

    /**
     * Most built-ins use this converter. Callers catch NotIntegerException and issue their own
     * message, so the shared INSTANCE carries no per-call detail.
     */
    public static int toInt(Expression arg) throws NotIntegerException {
	if (arg instanceof UnitExpression) {
	    return UnitMath.getInt(((UnitExpression) arg).getUnit());
	} else
	    throw NotIntegerException.INSTANCE;
    }

    /**
     * Returns a Fraction from UnitMath.getFraction and throws NotIntegerException for a non-unit.
     */
    public static Fraction toNumber(Expression arg)
	throws NotIntegerException {
	if (arg instanceof UnitExpression) {
	    return UnitMath.getFraction(((UnitExpression) arg).getUnit());
	} else
	    throw NotIntegerException.INSTANCE;
    }

    /**
     * Converts through UnitMath.getShort.
     */
    public static short toShort(Expression arg) throws NotIntegerException {
	if (arg instanceof UnitExpression) {
	    return UnitMath.getShort(((UnitExpression) arg).getUnit());
	} else
	    throw NotIntegerException.INSTANCE;
    }

    /**
     * Used by toBytes for each list element.
     */
    public static byte toByte(Expression arg) throws NotIntegerException {
	if (arg instanceof UnitExpression) {
	    return UnitMath.getByte(((UnitExpression) arg).getUnit());
	} else
	    throw NotIntegerException.INSTANCE;
    }

    /**
     * Used where values may exceed an int, such as bitLength and the BigInteger branch of
     * random[from, to].
     */
    public static BigInteger toBigInteger(Expression arg)
	throws NotIntegerException {
	if (arg instanceof UnitExpression) {
	    return UnitMath.getBigInteger(((UnitExpression) arg).getUnit());
	} else
	    throw NotIntegerException.INSTANCE;
    }

    /**
     * Throws ValueException, not NotIntegerException, for a non-unit.
     */
    public static BigDecimal toBigDecimal(Expression arg)
	throws ValueException {
	if (arg instanceof UnitExpression) {
	    return UnitMath.getBigDecimal(((UnitExpression) arg).getUnit());
	} else
	    throw ValueException.INSTANCE;
    }

    /**
     * Used by random[x] and first[x, n].
     */
    public static ExactNumber toRational(Expression arg)
	throws NotIntegerException {
	if (arg instanceof UnitExpression) {
	    return UnitMath.getExactNumber(((UnitExpression) arg).getUnit());
	} else
	    throw NotIntegerException.INSTANCE;
    }

    /**
     * Used by randomFloat and randomGaussian; its ValueException becomes their argument error.
     */
    public static Numeric toReal(Expression arg) throws ValueException {
	if (arg instanceof UnitExpression) {
	    return UnitMath.getNumeric(((UnitExpression) arg).getUnit());
	} else
	    throw ValueException.INSTANCE;
    }

    /**
     * Goes through toReal, so it fails in the same way.
     */
    public static double toDouble(Expression arg) throws ValueException {
	return toReal(arg).doubleValue();
    }

    /**
     * Converts through UnitMath.getNumberValue.
     */
    public static NumberValue toScale(Expression arg)
	throws ValueException {
	if (arg instanceof UnitExpression) {
	    return UnitMath.getNumberValue(((UnitExpression) arg).getUnit());
	} else
	    throw ValueException.INSTANCE;
    }

    /**
     * Unlike the numeric converters, returns the Unit itself, dimensions included, and raises a
     * per-call ArgumentException.
     */
    public static Unit toUnit(Expression arg) throws ArgumentException {
	if (arg instanceof UnitExpression) {
	    return ((UnitExpression) arg).getUnit();
	} else
	    throw new ArgumentException("Argument is not a unit.", arg);
    }

    /**
     * Accepts three forms of input: a string, a JavaObjectValue whose component type is byte, or a
     * list of byte-sized integers.
     */
    public static byte[] toBytes(Expression arg)
	throws ArgumentException, UnsupportedEncodingException,
	       NotIntegerException, InvalidChildException {
	if (arg instanceof StringValue) {
	    // Strings are encoded with charsetName; getString is used here, where most code above
	    // calls getValue.
	    return ((StringValue) arg).getString().getBytes(charsetName);
	} else if (arg instanceof JavaObjectValue) {
	    JavaObjectValue jov = (JavaObjectValue) arg;
	    // A JavaObjectValue is returned only when its component type is byte; otherwise the checks
	    // continue below.
	    if (jov.getComponentType() == byte.class)
		return (byte[]) jov.getObject();
	}

	// A list is converted one element at a time: [104, 105] gives two bytes.
	if (arg instanceof ListExpression) {
	    ListExpression list = (ListExpression) arg;
	    int size = list.getChildCount();
	    byte[] result = new byte[size];

	    // toByte raises NotIntegerException for an element it rejects, and that ends the
	    // conversion.
	    for (int i = 0; i < size; i++)
		result[i] = toByte(list.getChild(i));

	    return result;
	}

	// Any other value cannot become a byte array.
	throw new ArgumentException("Argument " + arg + " cannot be turned into a byte array.", arg);
    }

    /**
     * Converts through UnitMath.getCheckedUnit, which may also raise ValueException or
     * DomainException.
     */
    public static Unit toUnitChecked(Expression arg)
	throws ArgumentException, ValueException, DomainException {
	if (arg instanceof UnitExpression) {
	    return UnitMath.getCheckedUnit(((UnitExpression) arg).getUnit());
	} else
	    throw new ArgumentException("Argument is not a unit.", arg);
    }

    /**
     * Reads whether the unit's scale is exact; a non-unit gives false.
     */
    public static boolean isExactScale(Expression arg) {
	if (arg instanceof UnitExpression) {
	    return (((UnitExpression) arg).getUnit().getScale().isExact());
	} else
	    return false;
    }

    /**
     * True only for a unit with dimensions; a non-unit gives false.
     */
    public static boolean isDimensioned(Expression arg) {
	if (arg instanceof UnitExpression) {
	    Unit u = ((UnitExpression) arg).getUnit();
	    return !UnitMath.isDimensionless(u);
	} else
	    return false;
    }


    /**
     * Reduces and canonicalizes an exact number. If that raises NotIntegerException, falls back to
     * ExactNumber.valueOf of the simplified value.
     */
    public static ExactNumber normalize(ExactNumber in) {
	try {
	    return calrira.interval.Constants.canonicalize(in.reduce());
	} catch (NotIntegerException nie) {
	}
	// Reached only after the first path failed.
	return ExactNumber.valueOf(in.simplify());
    }

    /**
     * Returns a uniform int in [0, range) for a positive range. It uses 31 random bits, since
     * nextInt() >>> 1 lies in 0..2^31-1.
     */
    public static int randomInt(int range) {
	// (range & -range) == range holds when range has exactly one set bit, a power of two. Then
	// range * bits >> 31 keeps the top log2(range) bits: range 8 with bits 0x60000000 gives 8 *
	// 1610612736 >> 31 = 6. The long cast stops the product from overflowing int.
	if ((range & -range) == range) {
	    // Power of two: scale the non-negative random bits directly.
	    return (int) ((range * (long) (random.nextInt() >>> 1)) >> 31);
	}

	// Reject values that would bias the distribution.
	int bits;
	int val;
	// bits - val is the start of the block of range values that contains bits. If that block runs
	// past 2^31-1, the sum overflows to a negative number and the draw is repeated, so every
	// result is equally likely. For range 3, the draws 2147483646 and 2147483647 are rejected,
	// leaving 2147483646 accepted values, which is 3 × 715827882.
	do {
	    bits = random.nextInt() >>> 1;
	    val = bits % range;
	} while (bits - val + (range - 1) < 0);

	// val is bits % range from the last accepted draw.
	return val;
    }

    /** A random integer in [0, n), for a positive n. */
    public static ExactNumber randomExactNumber(ExactNumber n) throws ArgumentException {
	// Zero and negative values are rejected first, because randomBigInteger could never finish
	// with a zero range: a 0-bit draw is always 0, and 0 >= 0 would repeat forever.
	if (n.signum() <= 0)
	    throw new ArgumentException("Argument to random must be positive.", null);
	// The value is produced by randomBigInteger on the BigInteger form of n.
	return ExactNumber.fromBigInteger(randomBigInteger(n.getBigInteger()));
    }

    /**
     * Draws numBits random bits and repeats while the result is >= range, so each value in [0,
     * range) is equally likely. Because range is at least 2^(numBits-1), each draw succeeds with
     * probability above one half. For range 5 (bitLength 3), the draws 5, 6 and 7 are repeated.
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
     * Two lowercase hex digits per byte, in order.
     */
    private static String bytesToHex(byte [] in) {
	StringBuffer result = new StringBuffer(in.length * 2);
	for (int i = 0; i < in.length; i++) {
	    // Masking with 0xff reads the byte as unsigned: byte -1 becomes 255 and then "ff".
	    int x = in[i] & 0xff;
	    // Values below 16 get a leading zero, so byte 10 becomes "0a" rather than "a" and every
	    // byte takes exactly two characters.
	    if (x < 16)
		result.append("0");
	    result.append(Integer.toHexString(x));
	}
	return result.toString();
    }

    /**
     * The hex text is parsed in base 16, so the result is the digest bytes read as one unsigned
     * big-endian number.
     */
    private static ExactNumber bytesToRational(byte [] input) {
	return ExactNumber.of(bytesToHex(input), 16);
    }

    /**
     * An enumerating first argument is formatted one element at a time by recursion, giving a list
     * of strings. A single number must be a unit value. The divisor may be a unit, a unit name, or
     * a string containing a unit expression. The two scales are passed to NumericMath.formatPair
     * with the SIG_FIGS style.
     */
    private static Expression formatSignificant(Environment env,
	Expression numberExpr, Expression unitExpr, Expression digitsExpr)
	throws EvaluationException {

	// handle enumerables
	if (numberExpr instanceof EnumerableExpression) {
	    // A nested enumerating element is itself expanded by the recursive call, giving nested
	    // lists.
	    Enumeration2 e = ((EnumerableExpression) numberExpr).getEnumeration(env);
	    try {
		Expression element;
		BasicListExpression result = new BasicListExpression(0);
		// A null enumeration gives an empty list.
		if (e == null)
		    return result;

		while ((element = e.getNext(env)) != null) {
		    // Each element reuses the same unitExpr and digitsExpr, so a string divisor is looked
		    // up again for every element.
		    result.appendChild(formatSignificant(env, element, unitExpr,
			digitsExpr));
		}

		return result;
	    } finally {
		if (e != null)
		    e.dispose();
	    }
	}

	// Here the number's type is checked before the digits argument; formatFixed and
	// formatEngineering check the digits first.
	if (!(numberExpr instanceof UnitExpression))
	    throw new ArgumentException("First argument to formatSig[num, divideBy, dec]" +
		" should be a unit.", numberExpr);

	// get the number of decimals
	int decimals;
	if (!(digitsExpr instanceof UnitExpression))
	    throw new ArgumentException("Third argument to formatSig[num, divideBy, dec] should be an integer.",
		numberExpr);
	try {
	    // The digit count must fit in an int.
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
	    // isString records that the divisor came as text, so the text can be appended to the
	    // result.
	    isString = true;
	    divideUnitString = ((StringValue) unitExpr).getString();

	    // A plain unit name is tried first; the string is parsed as an expression only when the
	    // unit manager has no unit of that name.
	    divideUnit = env.getUnitManager().getUnit(divideUnitString);
	    if (divideUnit == null) {
		// See if we can parse a unit expression out of this.
		SecurityHelper oldSecurity = env.getSecurityHelper();
		try {
		    // Parsing and evaluation run under SandboxSecurityHelper rather than env's own helper.
		    // finally puts the old helper back even when parse or evaluate throws.
		    env.setSecurityHelper(SandboxSecurityHelper.INSTANCE);
		    unitExpr = env.parse(divideUnitString).evaluate(env);
		} catch (Exception e) {
		    throw new ArgumentException("Second argument to " +
			"formatSig[num, divideBy, dec] should be a unit or a string " +
			"containing a unit expression:\n " + e, numberExpr);
		} finally {
		    // Restoring the helper here keeps the sandbox from staying in force after this call.
		    env.setSecurityHelper(oldSecurity);
		}
	    }
	}

	// If parsing produced a UnitExpression, its unit becomes the divisor. A unit found by name
	// keeps priority because divideUnit is already set.
	if (divideUnit == null && unitExpr instanceof UnitExpression)
	    divideUnit = ((UnitExpression) unitExpr).getUnit();

	// Reached when the divisor is neither a known name, nor an expression that gives a unit, nor a
	// unit value.
	if (divideUnit == null)
	    throw new ArgumentException("Second argument to formatSig[num, divideBy, dec]" +
		" should be a unit or a string containing a unit expression.", numberExpr);


	Unit inputUnit = ((UnitExpression) numberExpr).getUnit();
	// The number and the divisor must have matching dimensions. The ConformanceException built
	// here carries both dimension lists for the message.
	if (!UnitMath.isConformal(inputUnit, divideUnit))
	    throw new ExpressionConstructionException(
		"First two arguments to formatSig[num, divideBy, dec] must be conformal.",
		new ConformanceException("Conformance Exception",
		    inputUnit.getDimensionList(),
		    divideUnit.getDimensionList()), numberExpr, env);

	// Only the two scales go to formatPair; the dimensions were checked above.
	NumberValue numberScale = inputUnit.getScale();
	NumberValue divisorScale = divideUnit.getScale();
	String result;
	try {
	    // -1 and style 4 (SIG_FIGS) go with decimals, and HALF_UP rounds a tie away from zero. The
	    // formatter's default options are read from the default formatter, not from env's current
	    // one.
	    result = NumericMath.formatPair(numberScale, divisorScale, decimals, -1,
		4, // SIG_FIGS
		RoundingMode.HALF_UP,
		env.getExpressionFormatterManager().getDefaultFormatter().getDefaultOptions());
	} catch (NumericException ne) {
	    throw new NumericEvaluationException("NumericException in formatSig[" + env.format(numberExpr) + ", "
		+ env.format(unitExpr) + ", " + env.format(digitsExpr) + "]\n  " + ne,
		numberExpr);
	}

	// A string divisor is echoed after a space, so formatSig[x, "km", 3] returns the digits
	// followed by " km". A unit divisor adds nothing.
	if (isString)
	    return new StringValue2(result + " " + divideUnitString);
	else
	    return new StringValue2(result);
    }

    /**
     * Same layout as formatSignificant, except that the digits argument is checked before the
     * number's type and formatPair gets style 3 (FIXED).
     */
    private static Expression formatFixed(Environment env,
	Expression numberExpr, Expression unitExpr, Expression digitsExpr)
	throws EvaluationException {

	// handle enumerables
	if (numberExpr instanceof EnumerableExpression) {
	    Enumeration2 e = ((EnumerableExpression) numberExpr).getEnumeration(env);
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
	// The digits check comes first here, so a bad digit count is reported even when the number is
	// also wrong.
	if (!(digitsExpr instanceof UnitExpression))
	    throw new ArgumentException("Third argument to formatFix[num, divideBy, dec] should be an integer.",
		numberExpr);
	try {
	    decimals = UnitMath.getInt(((UnitExpression) digitsExpr).getUnit());
	} catch (NotIntegerException nie) {
	    throw new ArgumentException("Third argument to formatFix[num, divideBy, dec] should be an integer.",
		digitsExpr);
	}


	// The number must be a unit value; an enumerating value was already handled above.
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

	    // Same order of divisor lookup as formatSignificant: a name first, then a parse under the
	    // sandbox.
	    divideUnit = env.getUnitManager().getUnit(divideUnitString);
	    if (divideUnit == null) {
		// See if we can parse a unit expression out of this.
		SecurityHelper oldSecurity = env.getSecurityHelper();
		try {
		    // The sandbox helper is installed only for this parse and evaluation.
		    env.setSecurityHelper(SandboxSecurityHelper.INSTANCE);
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
	// The conformance check builds the same kind of ConformanceException as formatSignificant.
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
	    // decimals, -1 and style 3 are passed to formatPair.
	    result = NumericMath.formatPair(numberScale, divisorScale, decimals, -1,
		3, // FIXED
		RoundingMode.HALF_UP,
		env.getExpressionFormatterManager().getDefaultFormatter().getDefaultOptions());
	} catch (NumericException ne) {
	    throw new NumericEvaluationException("NumericException in formatFix[" + env.format(numberExpr) + ", "
		+ env.format(unitExpr) + ", " + env.format(digitsExpr) + "]\n  " + ne,
		numberExpr);
	}

	// The divisor text is appended only when it came as a string.
	if (isString)
	    return new StringValue2(result + " " + divideUnitString);
	else
	    return new StringValue2(result);
    }

    /**
     * Same layout as formatSignificant, with 0 in place of -1 for formatPair's fourth argument and
     * style 1 (SCIENTIFIC).
     */
    private static Expression formatScientific(Environment env,
	Expression numberExpr, Expression unitExpr, Expression digitsExpr)
	throws EvaluationException {

	// handle enumerables
	if (numberExpr instanceof EnumerableExpression) {
	    Enumeration2 e = ((EnumerableExpression) numberExpr).getEnumeration(env);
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

	// As in formatSignificant, the number is checked before the digits.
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

	// The divisor is resolved in the same way as in the other three formatters.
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
		    env.setSecurityHelper(SandboxSecurityHelper.INSTANCE);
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
	    // decimals, 0 and style 1 are passed to formatPair.
	    result = NumericMath.formatPair(numberScale, divisorScale, decimals, 0,
		1, // SCIENTIFIC
		RoundingMode.HALF_UP,
		env.getExpressionFormatterManager().getDefaultFormatter().getDefaultOptions());
	} catch (NumericException ne) {
	    throw new NumericEvaluationException("NumericException in formatSci[" + env.format(numberExpr) + ", "
		+ env.format(unitExpr) + ", " + env.format(digitsExpr) + "]\n  " + ne,
		numberExpr);
	}

	// A string divisor is appended after a space.
	if (isString)
	    return new StringValue2(result + " " + divideUnitString);
	else
	    return new StringValue2(result);
    }

    /**
     * Same layout as formatFixed, with the digits checked first, but formatPair gets 0 and style 2
     * (ENGINEERING).
     */
    private static Expression formatEngineering(Environment env,
	Expression numberExpr, Expression unitExpr, Expression digitsExpr)
	throws EvaluationException {

	// handle enumerables
	if (numberExpr instanceof EnumerableExpression) {
	    Enumeration2 e = ((EnumerableExpression) numberExpr).getEnumeration(env);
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
	// The digits are checked before the number, as in formatFixed.
	if (!(digitsExpr instanceof UnitExpression))
	    throw new ArgumentException("Third argument to formatEng[num, divideBy, dec] should be an integer.",
		numberExpr);
	try {
	    decimals = UnitMath.getInt(((UnitExpression) digitsExpr).getUnit());
	} catch (NotIntegerException nie) {
	    throw new ArgumentException("Third argument to formatEng[num, divideBy, dec] should be an integer.",
		digitsExpr);
	}


	// A non-unit number is rejected after the digit count is read.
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
		    env.setSecurityHelper(SandboxSecurityHelper.INSTANCE);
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
	    // decimals, 0 and style 2 are passed to formatPair.
	    result = NumericMath.formatPair(numberScale, divisorScale, decimals, 0,
		2, // ENGINEERING
		RoundingMode.HALF_UP,
		env.getExpressionFormatterManager().getDefaultFormatter().getDefaultOptions());
	} catch (NumericException ne) {
	    throw new NumericEvaluationException("NumericException in formatEng[" + env.format(numberExpr) + ", "
		+ env.format(unitExpr) + ", " + env.format(digitsExpr) + "]\n  " + ne,
		numberExpr);
	}

	// As in the other formatters, a string divisor is echoed after the number.
	if (isString)
	    return new StringValue2(result + " " + divideUnitString);
	else
	    return new StringValue2(result);
    }
}
