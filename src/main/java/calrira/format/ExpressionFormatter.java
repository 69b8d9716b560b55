/*
 * Turns an expression tree into text by dispatching on the expression's class. formatExpression
 * runs a fixed chain of instanceof tests and hands the expression to the matching abstract formatX
 * method, which a subclass implements. Indentation travels as the number tabLevel, not as text,
 * and indentText adds it from the INDENT_SIZE option of the FormatContext passed down every call,
 * so one context governs a whole tree. Kinds that match no test fall to formatOther, which writes
 * them generically.
 */
package calrira.format;

import calrira.builtin.FunctionCallExpression;
import calrira.builtin.FunctionDefinition;
import calrira.builtin.FunctionEntry;
import calrira.builtin.ValueChecks;
import calrira.expr.BooleanExpression;
import calrira.expr.BreakExpression;
import calrira.expr.Constants;
import calrira.expr.DateValue;
import calrira.expr.DereferenceExpression;
import calrira.expr.DictionaryExpression;
import calrira.expr.DoUntilExpression;
import calrira.expr.DoWhileExpression;
import calrira.expr.Environment;
import calrira.expr.EnumerableExpression;
import calrira.expr.Expression;
import calrira.expr.ExpressionCollection;
import calrira.expr.ExpressionList;
import calrira.expr.ExpressionNode;
import calrira.expr.ForLoopExpression;
import calrira.expr.GraphicsExpression;
import calrira.expr.IfExpression;
import calrira.expr.InvalidChildException;
import calrira.expr.MatchableExpression;
import calrira.expr.MultiForExpression;
import calrira.expr.NamedArgument;
import calrira.expr.NewExpression;
import calrira.expr.NextExpression;
import calrira.expr.NullExpression;
import calrira.expr.OrderedList;
import calrira.expr.RangeEnumeration;
import calrira.expr.ReturnExpression;
import calrira.expr.StringValue;
import calrira.expr.SymbolExpression;
import calrira.expr.TryExpression;
import calrira.expr.UnitExpression;
import calrira.expr.UntilLoopExpression;
import calrira.expr.WhileLoopExpression;
import calrira.object.MethodCallExpression;
import calrira.text.InterpolatedString;
import calrira.text.RegexExpression;
import calrira.text.StringUtils;
import calrira.text.SubstitutionExpression;

/**
 * Turns expressions into text. formatExpression picks the method for the kind of expression;
 * the subclasses say how each kind is written. tabLevel is the depth of nesting, which
 * indentText turns into leading spaces (INDENT_SIZE, default 3, per level).
 */
public abstract class ExpressionFormatter {
    /** The options format(expr, env) uses; the setting functions change them in place. */
    private final FormatContext defaultOptions = new FormatContext();

    /** The options used when none are given. */
    public FormatContext getDefaultOptions() {
        // The same object is returned every time, so an option set on it stays for every later
        // call of format(expr, env) on this formatter; a caller wanting one-off options passes its
        // own FormatContext to the four-argument format.
        return defaultOptions;
    }

    /** One line saying what this formatter writes. */
    public abstract String getDescription();

    /** expr formatted from tab level 0 with the default options. */
    public String format(Expression expr, Environment env) {
        // Uses the shared default options returned by getDefaultOptions.
        return format(expr, env, 0, getDefaultOptions());
    }

    /**
     * expr written as a line at tabLevel: the text of formatExpression with the first line
     * indented. formatExpression leaves the first line bare and indents the lines after it
     * itself, so nothing is indented twice.
     */
    public String format(Expression expr, Environment env, int tabLevel, FormatContext context) {
        // indentText with empty text returns the indent alone, which is prefixed here. Example:
        // tabLevel 2 with INDENT_SIZE unset gives 2 times 3, so 6 spaces before the first line.
        return indentText("", tabLevel, context) + formatExpression(expr, env, tabLevel, context);
    }

    /**
     * expr written in place, with its first line not indented. The more specific kinds are
     * tested first: an interpolated string before a string, a statement block before a list,
     * a range, dictionary, set or ordered list before a plain list or enumerable, a named
     * function before a function. An expression of no known kind is written as its type name,
     * followed by its children in brackets if it has any.
     */
    public String formatExpression(Expression expr, Environment env, int tabLevel, FormatContext context) {
        // A null expression is written as the text null rather than raising an error, so a missing
        // child still prints.
        if (expr == null)
            return "null";

        // Values.
        if (expr instanceof InterpolatedString)
            return formatInterpolatedString((InterpolatedString) expr, env, tabLevel, context);
        if (expr instanceof StringValue)
            return formatString((StringValue) expr, env, tabLevel, context);
        if (expr instanceof UnitExpression)
            return formatUnit((UnitExpression) expr, env, tabLevel, context);
        if (expr instanceof DateValue)
            return formatDate((DateValue) expr, env, tabLevel, context);
        if (expr instanceof BooleanExpression)
            return formatBooleanExpression((BooleanExpression) expr, env, tabLevel, context);
        if (expr instanceof NullExpression)
            return formatNull((NullExpression) expr, env, tabLevel, context);
        if (expr instanceof Constants)
            return formatConstants((Constants) expr, env, tabLevel, context);
        if (expr instanceof SymbolExpression)
            return formatSymbol((SymbolExpression) expr, env, tabLevel, context);
        if (expr instanceof GraphicsExpression)
            return formatGraphics((GraphicsExpression) expr, env, tabLevel, context);

        // Functions and objects.
        if (expr instanceof FunctionCallExpression)
            return formatFunctionCall((FunctionCallExpression) expr, env, tabLevel, context);
        if (expr instanceof FunctionEntry)
            return formatNamedFunction((FunctionEntry) expr, env, tabLevel, context);
        if (expr instanceof FunctionDefinition)
            return formatFunctionDefinition((FunctionDefinition) expr, env, tabLevel, context);
        if (expr instanceof FormattableObject)
            return formatFormattableObject((FormattableObject) expr, env, tabLevel, context);
        if (expr instanceof MethodCallExpression)
            return formatMethodCall((MethodCallExpression) expr, env, tabLevel, context);
        // Named in full because the simple name DereferenceExpression already refers to the
        // imported calrira.expr type; the two are different classes with their own format methods.
        if (expr instanceof calrira.object.DereferenceExpression)
            return formatObjectDeref((calrira.object.DereferenceExpression) expr, env, tabLevel, context);
        if (expr instanceof DereferenceExpression)
            return formatDereference((DereferenceExpression) expr, env, tabLevel, context);
        if (expr instanceof NewExpression)
            return formatNew((NewExpression) expr, env, tabLevel, context);

        // Statements.
        if (expr instanceof NamedArgument)
            return formatVariableDecl((NamedArgument) expr, env, tabLevel, context);
        if (expr instanceof ReturnExpression)
            return formatReturn((ReturnExpression) expr, env, tabLevel, context);
        if (expr instanceof BreakExpression)
            return formatBreak((BreakExpression) expr, env, tabLevel, context);
        if (expr instanceof NextExpression)
            return formatNext((NextExpression) expr, env, tabLevel, context);
        if (expr instanceof IfExpression)
            return formatIf((IfExpression) expr, env, tabLevel, context);
        if (expr instanceof TryExpression)
            return formatTry((TryExpression) expr, env, tabLevel, context);
        if (expr instanceof ForLoopExpression)
            return formatForLoop((ForLoopExpression) expr, env, tabLevel, context);
        if (expr instanceof MultiForExpression)
            return formatMultiForLoop((MultiForExpression) expr, env, tabLevel, context);
        if (expr instanceof WhileLoopExpression)
            return formatWhileLoop((WhileLoopExpression) expr, env, tabLevel, context);
        if (expr instanceof DoWhileExpression)
            return formatDoWhileLoop((DoWhileExpression) expr, env, tabLevel, context);
        if (expr instanceof UntilLoopExpression)
            return formatUntilLoop((UntilLoopExpression) expr, env, tabLevel, context);
        if (expr instanceof DoUntilExpression)
            return formatDoUntilLoop((DoUntilExpression) expr, env, tabLevel, context);
        // Tested after the loop and statement kinds, so by this order an expression of one of
        // those kinds that is also an ExpressionCollection goes to its own method, not to the
        // block method.
        if (expr instanceof ExpressionCollection)
            return formatStatementBlock((ExpressionCollection) expr, env, tabLevel, context);

        // Literals and operators.
        if (expr instanceof RegexExpression)
            return formatRegexp((RegexExpression) expr, env, tabLevel, context);
        if (expr instanceof SubstitutionExpression)
            return formatSubstitution((SubstitutionExpression) expr, env, tabLevel, context);
        // Any ExpressionNode not claimed by an earlier test lands here, before the collection
        // tests, so by this order a collection type that is also an ExpressionNode would be
        // written as an operator; a new kind needs its test placed above the first one it also
        // matches.
        if (expr instanceof ExpressionNode)
            return formatOperator((ExpressionNode) expr, env, tabLevel, context);

        // Collections.
        if (expr instanceof RangeEnumeration)
            return formatRange((RangeEnumeration) expr, env, tabLevel, context);
        if (expr instanceof DictionaryExpression)
            return formatDictionary((DictionaryExpression) expr, env, tabLevel, context);
        if (expr instanceof MatchableExpression)
            return formatSet((MatchableExpression) expr, env, tabLevel, context);
        if (expr instanceof OrderedList)
            return formatOrderedList((OrderedList) expr, env, tabLevel, context);
        if (expr instanceof ExpressionList)
            return formatList((ExpressionList) expr, env, tabLevel, context);
        // EnumerableExpression comes last among the collections, so a lazy enumeration such as
        // ZipEnumeration, whose class shows none of the kinds above, is written by
        // formatEnumerable.
        if (expr instanceof EnumerableExpression)
            return formatEnumerable((EnumerableExpression) expr, env, tabLevel, context);

        // Anything left is written generically rather than rejected; a new kind gets a real format
        // only through its own test above.
        return formatOther(expr, env, tabLevel, context);
    }

    /** An expression of no known kind: its type name, then its children in brackets. */
    private String formatOther(Expression expr, Environment env, int tabLevel, FormatContext context) {
        StringBuilder result = new StringBuilder(expr.getTypeName());
        // With no children only the type name is written, without empty brackets.
        int n = expr.getChildCount();
        if (n > 0) {
            result.append("[");
            for (int i = 0; i < n; i++) {
                if (i > 0)
                    result.append(", ");
                // A child that cannot be fetched is written as ? and the rest still follow, so one
                // bad child does not lose the whole text. Each child gets the same tabLevel and,
                // since formatExpression leaves the first line bare, sits inline after its comma.
                // Example: a type Pair with children 1 and 2 comes out as Pair[1, 2].
                try {
                    result.append(formatExpression(expr.getChild(i), env, tabLevel, context));
                } catch (InvalidChildException ice) {
                    result.append("?");
                }
            }
            result.append("]");
        }
        return result.toString();
    }

    /**
     * text with each line that is not empty indented to tabLevel; the empty text gives the
     * indentation alone, to start a line with.
     */
    public String indentText(String text, int tabLevel, FormatContext context) {
        // An INDENT_SIZE that is missing or not an Integer counts as 3; every line gets the same
        // indent.
        String indent = StringUtils.spaces(tabLevel * context.getIntFlag("INDENT_SIZE", 3));
        // Empty text returns the indent alone; format relies on this to prefix the first line.
        if (text.isEmpty())
            return indent;
        StringBuilder result = new StringBuilder(text.length() + indent.length());
        int start = 0;
        // The <= lets the loop visit the piece after a final newline, which is empty and adds
        // nothing. Trace with an indent of 3 spaces: a, newline, newline, b gives three spaces and
        // a, a newline, the blank line kept with no spaces, then three spaces and b; text ending
        // in a newline keeps that newline.
        while (start <= text.length()) {
            // indexOf from start finds the end of the current line; -1 means this is the last
            // line, which runs to the end of the text.
            int end = text.indexOf('\n', start);
            if (end < 0)
                end = text.length();
            // Empty lines get no indent, so no trailing spaces are written.
            if (end > start)
                result.append(indent).append(text, start, end);
            // A newline is added only where the text had one, so the last line gets none unless
            // the text ended with one.
            if (end < text.length())
                result.append('\n');
            // Skips past the newline; after the last line this passes the length and ends the
            // loop.
            start = end + 1;
        }
        return result.toString();
    }

    /** True for a statement block, which is written with its own braces and indentation. */
    public boolean isBlock(Expression expr) {
        // Uses the same test that sends an expression to formatStatementBlock in formatExpression,
        // so a subclass can ask ahead whether a child will be written as a block.
        return expr instanceof ExpressionCollection;
    }

    /**
     * Each formatX is reached from formatExpression only after its instanceof test, so the cast
     * before the call always succeeds.
     */
    public abstract String formatUnit(UnitExpression unit, Environment env, int tabLevel, FormatContext context);

    public abstract String formatDate(DateValue dateExpr, Environment env, int tabLevel, FormatContext context);

    public abstract String formatFunctionCall(FunctionCallExpression functionCall, Environment env, int tabLevel, FormatContext context);

    public abstract String formatString(StringValue strVal, Environment env, int tabLevel, FormatContext context);

    public abstract String formatConstants(Constants con, Environment env, int tabLevel, FormatContext context);

    public abstract String formatNull(NullExpression expr, Environment env, int tabLevel, FormatContext context);

    public abstract String formatSymbol(SymbolExpression sym, Environment env, int tabLevel, FormatContext context);

    public abstract String formatBooleanExpression(BooleanExpression bex, Environment env, int tabLevel, FormatContext context);

    public abstract String formatEnumerable(EnumerableExpression node, Environment env, int tabLevel, FormatContext context);

    public abstract String formatList(ExpressionList list, Environment env, int tabLevel, FormatContext context);

    public abstract String formatOperator(ExpressionNode op, Environment env, int tabLevel, FormatContext context);

    public abstract String formatGraphics(GraphicsExpression expr, Environment env, int tabLevel, FormatContext context);

    public abstract String formatMethodCall(MethodCallExpression object, Environment env, int tabLevel, FormatContext context);

    public abstract String formatObjectDeref(calrira.object.DereferenceExpression object, Environment env, int tabLevel, FormatContext context);

    public abstract String formatFunctionDefinition(FunctionDefinition func, Environment env, int tabLevel, FormatContext context);

    public abstract String formatReturn(ReturnExpression ret, Environment env, int tabLevel, FormatContext context);

    public abstract String formatDereference(DereferenceExpression expr, Environment env, int tabLevel, FormatContext context);

    public abstract String formatFormattableObject(FormattableObject formattable, Environment env, int tabLevel, FormatContext context);

    public abstract String formatSet(MatchableExpression set, Environment env, int tabLevel, FormatContext context);

    public abstract String formatDictionary(DictionaryExpression dict, Environment env, int tabLevel, FormatContext context);

    public abstract String formatParameter(ValueChecks param, Environment env, int tabLevel, FormatContext context);

    public abstract String formatNamedFunction(FunctionEntry entry, Environment env, int tabLevel, FormatContext context);

    public abstract String formatVariableDecl(NamedArgument vd, Environment env, int tabLevel, FormatContext context);

    public abstract String formatStatementBlock(ExpressionCollection block, Environment env, int tabLevel, FormatContext context);

    public abstract String formatNew(NewExpression newExpr, Environment env, int tabLevel, FormatContext context);

    public abstract String formatRange(RangeEnumeration range, Environment env, int tabLevel, FormatContext context);

    public abstract String formatForLoop(ForLoopExpression loop, Environment env, int tabLevel, FormatContext context);

    public abstract String formatMultiForLoop(MultiForExpression loop, Environment env, int tabLevel, FormatContext context);

    public abstract String formatWhileLoop(WhileLoopExpression loop, Environment env, int tabLevel, FormatContext context);

    public abstract String formatDoWhileLoop(DoWhileExpression loop, Environment env, int tabLevel, FormatContext context);

    public abstract String formatUntilLoop(UntilLoopExpression loop, Environment env, int tabLevel, FormatContext context);

    public abstract String formatDoUntilLoop(DoUntilExpression loop, Environment env, int tabLevel, FormatContext context);

    public abstract String formatIf(IfExpression ifExp, Environment env, int tabLevel, FormatContext context);

    public abstract String formatBreak(BreakExpression brk, Environment env, int tabLevel, FormatContext context);

    public abstract String formatNext(NextExpression next, Environment env, int tabLevel, FormatContext context);

    public abstract String formatInterpolatedString(InterpolatedString istr, Environment env, int tabLevel, FormatContext context);

    public abstract String formatTry(TryExpression t, Environment env, int tabLevel, FormatContext context);

    public abstract String formatRegexp(RegexExpression re, Environment env, int tabLevel, FormatContext context);

    public abstract String formatSubstitution(SubstitutionExpression subst, Environment env, int tabLevel, FormatContext context);

    public abstract String formatOrderedList(OrderedList list, Environment env, int tabLevel, FormatContext context);

    /** A name (of a symbol, function, variable, type or label) as this formatter writes it. */
    protected abstract String quote(String s);

    /** strVal with its content passed through quote(). */
    protected abstract StringValue quoteStringValue(StringValue strVal);

    /** The content of strVal passed through quote(). */
    protected abstract String quoteStringContent(StringValue strVal);
}
