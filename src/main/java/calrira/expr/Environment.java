/*
 * Holds all the state that an evaluation shares. This is a stack of call frames over one global
 * frame, with a flag for each frame that tells whether a lookup may fall through to the frame
 * below, plus the managers for units, dimensions, functions, classes, formatting, dates, input and
 * output. Name lookups run through the innermost frame, the outer frames it can see, the globals,
 * then units. Assignments follow the same path and bind a new name where the search began. Callers
 * pair addContextFrame with removeContextFrame around every scope they open.
 */
package calrira.expr;

import java.io.OutputStream;
import java.util.TimeZone;
import java.util.Vector;

import calrira.builtin.BasicFunctionManager;
import calrira.builtin.FunctionManager;
import calrira.date.DateFormatter;
import calrira.date.DateFormatterManager;
import calrira.date.DateParserManager;
import calrira.date.TimeZoneLookup;
import calrira.format.ExpressionFormatter;
import calrira.graphics.GraphicsViewFactory;
import calrira.format.ExpressionFormatterManager;
import calrira.io.ArgumentStrings;
import calrira.io.PromptReader;
import calrira.io.SystemInput;
import calrira.object.ClassManager;
import calrira.object.InterfaceManager;
import calrira.output.OutputManager;
import calrira.parser.BootstrapLexer;
import calrira.parser.BootstrapParser;
import calrira.security.SecurityHelper;
import calrira.symbolic.TransformationRuleManager;
import calrira.units.DimensionListManager;
import calrira.units.DimensionManager;
import calrira.units.Unit;
import calrira.units.UnitFormatterManager;
import calrira.units.UnitManager;

/**
 * Where expressions are evaluated: the variables in their scopes, and the managers of units,
 * dimensions and the rest that the language uses. The interpreter makes one and everything a
 * user does is evaluated in it.
 */
public class Environment {
    /**
     * The frame used when no call is in progress, and the last stop of every lookup and assignment
     * before units.
     */
    private final ContextFrame globals = new ContextFrame();
    /** The frames of the calls in progress, innermost last, and whether each sees the one below. */
    private final Vector<ContextFrame> frames = new Vector<>();
    /**
     * extendsScope.get(i) belongs to frames.get(i); the two vectors are pushed and popped together
     * and must always have the same length.
     */
    private final Vector<Boolean> extendsScope = new Vector<>();

    private final DimensionManager dimensionManager = new DimensionManager();
    /**
     * Field initializers run in the order written, so dimensionManager must stay above
     * dimensionListManager, and that above constraintFactory, which is built on it.
     */
    private final DimensionListManager dimensionListManager = new DimensionListManager(dimensionManager);
    private final UnitManager unitManager = new UnitManager();
    private final UnitFormatterManager unitFormatterManager = new UnitFormatterManager();
    private final FunctionManager functionManager = new BasicFunctionManager();
    private final ConstraintFactory constraintFactory =
            new ConstraintFactory(new DimensionListConstraintSource(dimensionListManager));
    private final ExpressionFormatterManager formatterManager = new ExpressionFormatterManager();
    private final ClassManager classManager = new ClassManager();
    private final InterfaceManager interfaceManager = new InterfaceManager();
    private final TransformationRuleManager transformationRuleManager = new TransformationRuleManager();
    private final GraphicsViewFactory graphicsViewFactory = new GraphicsViewFactory();

    private final DateParserManager dateParserManager = new DateParserManager();
    private final DateFormatterManager dateFormatterManager = new DateFormatterManager();
    private DateFormatter outputDateFormatter = new DateFormatter(DateFormatter.DEFAULT_OUTPUT_FORMAT);
    private TimeZone defaultTimeZone = TimeZone.getDefault();

    private SecurityHelper securityHelper = new SecurityHelper();
    /**
     * Output goes to standard output until setOutputManager replaces it; input reads from
     * SystemInput.instance until setInputManager replaces it.
     */
    private OutputManager outputManager = new StandardOutput();
    private PromptReader inputManager = SystemInput.instance;
    /** In symbolic mode undefined symbols stay as they are, for algebra. */
    private boolean symbolicMode = false;

    /**
     * What name stands for: a variable in the innermost frame and the frames it sees, then a
     * global, then a unit; null when the name is undefined. localOnly limits the search to the
     * innermost frame.
     */
    public SymbolDefinition getSymbolDefinition(String name, boolean localOnly) {
        // Walks from the innermost frame outward. Example: with frames f0 (flag false) and f1
        // (flag true), a lookup tries f1, then f0 because f1 sees it, then stops because f0 does
        // not see further, and goes on to the globals.
        for (int i = frames.size() - 1; i >= 0; i--) {
            SymbolDefinition d = frames.get(i).get(name);
            if (d != null)
                return d;
            // With localOnly, only the innermost frame is ever searched.
            if (localOnly || !extendsScope.get(i))
                break;
        }
        // Inside a call, a local-only miss ends here; outside any call, the globals count as the
        // local scope.
        if (localOnly && !frames.isEmpty())
            return null;
        SymbolDefinition d = globals.get(name);
        if (d != null)
            return d;
        // Globals come before units, so a variable named like a unit hides that unit.
        Unit unit = unitManager.getUnit(name);
        // A unit is wrapped in a new definition on each lookup.
        return unit == null ? null : new UnitDefinition(unit);
    }

    /**
     * Assigns value to the variable name where it is visible; a new name becomes a variable of
     * the innermost frame, or a global outside any call.
     */
    public void setSymbolDefinition(String name, Expression value) throws CannotAssignException {
        try {
            // Assignment searches the same visible frames as lookup but never reaches the units,
            // so a name found only as a unit becomes a new variable.
            for (int i = frames.size() - 1; i >= 0; i--) {
                // set reports whether the name already lived in that frame; false means the search
                // goes on.
                if (frames.get(i).set(name, value))
                    return;
                if (!extendsScope.get(i))
                    break;
            }
            // When neither a visible frame nor the globals hold the name, the value is bound in
            // the innermost frame, or in the globals outside any call, even when outer frames are
            // visible.
            if (globals.set(name, value))
                return;
        } catch (ConstraintException e) {
            // A constraint on the existing variable rejected the value; the message carries the
            // constraint's reason.
            throw new CannotAssignException("Can not assign to " + name + ": " + e.getMessage(), value);
        }
        (frames.isEmpty() ? globals : frames.lastElement()).bind(name, value, this);
    }

    /** True for a variable or a unit of this name. */
    public boolean isSymbolDefined(String name) {
        return getSymbolDefinition(name, false) != null;
    }

    /** True for a variable, not a unit, of this name. */
    public boolean isVariableDefined(String name) {
        SymbolDefinition d = getSymbolDefinition(name, false);
        // A UnitDefinition means the name was found only as a unit.
        return d != null && !(d instanceof UnitDefinition);
    }

    /** Declares a variable in the innermost scope, checking its constraint if it has one. */
    public void declareVariable(String name, Constraint constraint, Expression value) throws ConstraintException {
        // Unlike setSymbolDefinition, this never searches outer frames, so a declaration in a call
        // shadows an outer variable of the same name instead of changing it.
        ContextFrame frame = frames.isEmpty() ? globals : frames.lastElement();
        if (constraint == null)
            frame.bind(name, value, this);
        else
            frame.bind(name, constraint, value, this);
    }

    /** Defines a global variable, whatever scope is active, checking its constraint if it has one. */
    public void declareGlobalVariable(String name, Constraint constraint, Expression value) throws ConstraintException {
        // Binds in the globals even during a call; an inner frame that holds the same name still
        // hides it there.
        if (constraint == null)
            globals.bind(name, value, this);
        else
            globals.bind(name, constraint, value, this);
    }

    /** Enters a scope; extendScope lets it see the variables of the scope it is entered from. */
    public void addContextFrame(ContextFrame frame, boolean extendScope) {
        // A null frame is replaced by a fresh empty one, so callers need not make their own.
        frames.add(frame == null ? new ContextFrame() : frame);
        extendsScope.add(extendScope);
    }

    public void removeContextFrame() {
        // Precondition: a frame was entered, since on an empty stack Vector.remove throws
        // ArrayIndexOutOfBoundsException. The frame and its flag are popped together.
        frames.remove(frames.size() - 1);
        extendsScope.remove(extendsScope.size() - 1);
    }

    public boolean getSymbolicMode() {
        return symbolicMode;
    }

    public void setSymbolicMode(boolean symbolic) {
        symbolicMode = symbolic;
    }

    public FunctionManager getFunctionManager() {
        return functionManager;
    }

    public ClassManager getClassManager() {
        return classManager;
    }

    public InterfaceManager getInterfaceManager() {
        return interfaceManager;
    }

    public GraphicsViewFactory getGraphicsViewFactory() {
        return graphicsViewFactory;
    }

    public TransformationRuleManager getTransformationRuleManager() {
        return transformationRuleManager;
    }

    public ConstraintFactory getConstraintFactory() {
        return constraintFactory;
    }

    public SecurityHelper getSecurityHelper() {
        return securityHelper;
    }

    public void setSecurityHelper(SecurityHelper helper) {
        securityHelper = helper;
    }

    /** The program text as one expression; syntax errors are reported through the output. */
    public Expression parse(String text) throws EvaluationException {
        // A new parser is made for each call, tied to this environment.
        BootstrapParser parser = new BootstrapParser(this);
        parser.setScanner(new BootstrapLexer(text));
        Expression result;
        try {
            result = (Expression) parser.parse().value;
        } catch (EvaluationException e) {
            // Evaluation errors raised while parsing keep their own type and message.
            throw e;
        } catch (Exception e) {
            // Any other failure becomes an ExpressionException with no expression attached.
            throw new ExpressionException("Can not parse: " + e.getMessage(), null);
        }
        // The parser can recover and still return a tree, but any counted error makes the whole
        // text fail.
        if (parser.getErrorCount() > 0)
            throw new ExpressionException(parser.getErrorCount() + " syntax error(s)", null);
        return result;
    }

    // ---- output, input and formatting

    public ExpressionFormatterManager getExpressionFormatterManager() {
        return formatterManager;
    }

    /** The text the default formatter gives for expr. */
    public String format(Expression expr) {
        // Uses whichever formatter the manager currently marks as default, so changing it changes
        // all output made through output(Expression).
        return formatterManager.getDefaultFormatter().format(expr, this);
    }

    /** The text the named formatter gives for expr. */
    public String format(Expression expr, String formatterName) throws ArgumentException {
        ExpressionFormatter formatter = formatterManager.getFormatter(formatterName);
        // An unknown name gives an ArgumentException tied to expr.
        if (formatter == null)
            throw new ArgumentException("No formatter named " + formatterName, expr);
        return formatter.format(expr, this);
    }

    public String format(Expression expr, ExpressionFormatter formatter) {
        return formatter.format(expr, this);
    }

    public OutputManager getOutputManager() {
        return outputManager;
    }

    public void setOutputManager(OutputManager manager) {
        outputManager = manager;
    }

    public void output(String text) {
        outputManager.output(text);
    }

    public void output(Expression expr) {
        output(format(expr));
    }

    public void outputln(String text) {
        outputManager.outputln(text);
    }

    public void outputln(Expression expr) {
        outputln(format(expr));
    }

    public void setInputManager(PromptReader reader) {
        inputManager = reader;
    }

    /** A line the user enters after prompt; null at end of input. */
    public String input(String prompt, String defaultValue) {
        return inputManager.readLineWithPrompt(prompt, defaultValue, this);
    }

    /** One line for each prompt, under title. */
    public String[] input(String title, ArgumentStrings[] prompts) {
        return inputManager.readLinesWithPrompts(title, prompts, this);
    }

    // ---- dates

    public DateParserManager getDateParserManager() {
        return dateParserManager;
    }

    public DateFormatterManager getDateFormatterManager() {
        return dateFormatterManager;
    }

    public DateFormatter getOutputDateFormatter() {
        return outputDateFormatter;
    }

    public void setOutputDateFormatter(DateFormatter formatter) {
        outputDateFormatter = formatter;
    }

    public TimeZone getDefaultTimeZone() {
        return defaultTimeZone;
    }

    public void setDefaultTimeZone(String name) throws ArgumentException {
        TimeZone tz = TimeZoneLookup.lookup(name);
        // The lookup fails before anything changes, so an unknown name leaves the old zone in
        // force.
        if (tz == null)
            throw new ArgumentException("Unknown timezone '" + name + "'", null);
        defaultTimeZone = tz;
        // The date parsers get the same zone, so parsing agrees with getDefaultTimeZone.
        dateParserManager.setDefaultTimeZone(tz);
    }

    public UnitManager getUnitManager() {
        return unitManager;
    }

    public UnitFormatterManager getUnitFormatterManager() {
        return unitFormatterManager;
    }

    public DimensionManager getDimensionManager() {
        return dimensionManager;
    }

    public DimensionListManager getDimensionListManager() {
        return dimensionListManager;
    }

    /** Prints to standard output, where the environment prints until a window takes over. */
    private static class StandardOutput implements OutputManager {
        @Override
        public void output(String text) {
            System.out.print(text);
            // Flushes after text without a line end, so prompts and partial lines show at once.
            System.out.flush();
        }

        @Override
        public void outputln(String text) {
            System.out.println(text);
        }

        @Override
        public OutputStream getRawOutputStream() {
            return System.out;
        }
    }

    /** A unit name stands for the unit, which never changes. */
    private static class UnitDefinition implements SymbolDefinition {
        private final Unit unit;

        UnitDefinition(Unit unit) {
            this.unit = unit;
        }

        @Override
        public Expression getValue() {
            // Wraps the unit in a quantity each time the value is read.
            return UnitExpression2.of(unit);
        }

        @Override
        public boolean isConstant() {
            return true;
        }
    }
}
