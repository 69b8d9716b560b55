/*
 * Drives an LR parse of calculator source text with the java_cup runtime and turns each reduced
 * production into expression trees or into immediate changes to an Environment. The outer class
 * supplies the parse tables, start state, special symbol numbers and error reporting, and forwards
 * every reduction through do_action to the inner ActionHandler, which init_actions creates when a
 * parse begins. The Environment constructor finds or creates a unit source, function table,
 * interface source and class registry under one shared name, and many definitions met during the
 * parse are stored in those at once, before later text is reduced. The finished program lands in
 * the expression field, while currentClass and currentInterface hold a class or interface between
 * the reductions that open and close it. Syntax errors and rejections raised by actions both pass
 * through report_error, which counts them and writes them to the environment's output.
 */
package calrira.parser;

import calrira.interval.DecimalNumber;
import calrira.interval.ExactNumber;
import calrira.interval.NumberValue;
import calrira.builtin.BasicFunctionDefinition;
import calrira.builtin.Definition;
import calrira.builtin.FunctionCallExpression;
import calrira.builtin.FunctionLibrary;
import calrira.builtin.FunctionTable;
import calrira.symbolic.ConstrainedPattern;
import calrira.symbolic.FunctionPattern;
import calrira.symbolic.Pattern;
import calrira.symbolic.PatternWithDefault;
import calrira.symbolic.TransformationPart;
import calrira.symbolic.TransformationRule;
import calrira.date.DateFormatter;
import calrira.date.DateTime;
import calrira.errors.ConformanceException;
import calrira.expr.AddExpression;
import calrira.expr.Assignable;
import calrira.expr.AssignmentExpression;
import calrira.expr.BasicListExpression;
import calrira.expr.BooleanCoercion;
import calrira.expr.BreakExpression;
import calrira.expr.CompareExpression;
import calrira.expr.ComparisonExpression;
import calrira.expr.ComparisonType;
import calrira.expr.ConformsExpression;
import calrira.expr.Constants;
import calrira.expr.ConstrainedVariableDefinition;
import calrira.expr.ConvertExpression;
import calrira.expr.DateExpression;
import calrira.expr.DateFormatterExpression;
import calrira.expr.DivExpression;
import calrira.expr.DoUntilExpression;
import calrira.expr.DoWhileExpression;
import calrira.expr.EvalExpression;
import calrira.expr.Expression;
import calrira.expr.ExpressionConstants;
import calrira.expr.ExpressionHelper;
import calrira.expr.ExpressionList;
import calrira.expr.FactorialExpression;
import calrira.expr.ForLoopExpression;
import calrira.expr.HelpExpression;
import calrira.expr.IfExpression;
import calrira.expr.LogicalExpression;
import calrira.expr.LogicalOperator;
import calrira.expr.MatchExpression;
import calrira.expr.MetaNewExpression;
import calrira.expr.ModExpression;
import calrira.expr.MultiForExpression;
import calrira.expr.MultiplyExpression;
import calrira.expr.NamedArgument;
import calrira.expr.NewExpression;
import calrira.expr.NextExpression;
import calrira.expr.NoEvalExpression;
import calrira.expr.NullExpression;
import calrira.expr.NumberBaseExpression;
import calrira.expr.RangeEnumeration;
import calrira.expr.ReturnExpression;
import calrira.expr.SolveExpression;
import calrira.expr.StatementList;
import calrira.expr.StringValue2;
import calrira.expr.SymbolExpression;
import calrira.expr.TryExpression;
import calrira.expr.UnitExpression;
import calrira.expr.UnsafeEvalExpression;
import calrira.expr.UntilLoopExpression;
import calrira.expr.WhileLoopExpression;
import calrira.expr.Environment;
import calrira.object.ClassDefinition;
import calrira.object.ClassObject;
import calrira.object.ClassRegistry;
import calrira.object.DereferenceExpression;
import calrira.object.InterfaceDefinition;
import calrira.object.MethodCallExpression;
import calrira.object.BasicInterfaceSource;
import calrira.text.InterpolatedString;
import calrira.text.RegexExpression;
import calrira.text.SubstitutionExpression;
import calrira.units.AlreadyDefinedException;
import calrira.units.DimensionList;
import calrira.units.Unit;
import calrira.units.BasicUnitSource;
import calrira.units.UnitSource;
import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;
import java_cup.runtime.SymbolFactory;
import java_cup.runtime.lr_parser;

import java.io.IOException;
import java.io.Reader;
import java.util.Stack;
import java.util.Vector;

/**
 * lr_parser's parse loop reads the three table accessors, then calls init_actions and user_init
 * before it takes the first token, so the handler and the error count are fresh for each parse;
 * subclasses only supply tables, symbol numbers and actions.
 */
public class BootstrapParser extends lr_parser {
    // Table decoded from its packed string form by the parser runtime.
    protected static final short[][] packedTables =
            unpackFromStrings(new String[]{"\000\000"});

    /**
     * The parse tables, which CUP generates from src/main/cup/calrira.cup into ParserTables at
     * build time; ActionHandler.reduce holds the actions for its productions.
     */
    protected static final short[][] productionTable = ParserTables._production_table;
    /**
     * The action table maps a parser state and lookahead terminal to a shift, a reduce or an error
     * entry, and is read on every step of the parse loop.
     */
    protected static final short[][] actionTable = ParserTables._action_table;
    /**
     * The reduce table gives the state to enter after a reduction, looked up from the exposed
     * state and the left-hand nonterminal number that each case passes to newSymbol.
     */
    protected static final short[][] reduceTable = ParserTables._reduce_table;

    /**
     * Created in init_actions, so it is null until a parse starts; do_action depends on that order
     * and must not be reached earlier.
     */
    protected ActionHandler actionHandler;

    /**
     * Set by the Environment constructor to the class source registered under the shared bootstrap
     * name; production 240 adds each finished class here.
     */
    protected ClassRegistry bootstrapClass;

    /**
     * Whole-program expression set by production 0; it is replaced on each parse and stays null
     * until that production reduces.
     */
    protected Expression expression;
    /**
     * Interface being filled: production 232 sets it, production 238 adds each method to it, and
     * production 233 registers it and sets it back to null. Production 238 needs it set.
     */
    protected InterfaceDefinition currentInterface;

    /**
     * Target of all side effects performed during reduction and the sink for error text; only the
     * Environment constructor assigns it, so report_error needs a parser built that way.
     */
    protected Environment environment;
    /**
     * Receives units from unit, double and dimension definitions (productions 67, 70 and 73).
     */
    protected BasicUnitSource bootstrapUnit;
    /**
     * Receives each interface when production 233 closes its specification.
     */
    protected BasicInterfaceSource bootstrapInterface;
    /**
     * Receives top-level function definitions from productions 46 and 47; registerFunction can
     * replace it and push the new table as a scope.
     */
    protected FunctionTable bootstrapFunction;
    /**
     * Class being built: production 239 opens it, productions 245 to 256 add parts, and production
     * 240 registers it and sets it back to null.
     */
    protected ClassDefinition currentClass;
    /**
     * Incremented once per report_error call, which covers syntax errors, fatal parse failures and
     * rejections raised inside actions, so it counts messages rather than distinct faults.
     */
    protected int errorCount;

    /**
     * Names the class whose constants number the terminals, so the runtime can map a symbol id
     * back to a name when it prints symbols.
     */
    @Override
    public final Class getSymbolContainer()
    {
        return ParserSymbols.class;
    }

    /**
     * Creates a new instance of this parser.
     */
    public BootstrapParser()
    {
    }

    /**
     * Creates a new instance of this parser.
     */
    public BootstrapParser( Scanner scanner )
    {
        // Hands the scanner to lr_parser, which pulls tokens from it; environment stays null with
        // this constructor, so any error report would have nowhere to write.
        super( scanner );
    }

    /**
     * Creates a new instance of this parser.
     */
    public BootstrapParser( Scanner scanner, SymbolFactory symbolFactory )
    {
        // The factory given here is the one every reduction reaches through
        // getSymbolFactory().newSymbol, so it decides what Symbol objects the stack holds.
        super( scanner, symbolFactory );
    }

    /**
     * The three table accessors return the shared static arrays; lr_parser copies these references
     * at the start of each parse.
     */
    @Override
    public short[][] production_table()
    {
        return productionTable;
    }

    @Override
    public short[][] action_table()
    {
        return actionTable;
    }

    @Override
    public short[][] reduce_table()
    {
        return reduceTable;
    }

    /**
     * Runs at the start of each parse, so a new ActionHandler bound to this parser is made every
     * time.
     */
    @Override
    protected void init_actions()
    {
        actionHandler = new ActionHandler( this );
    }

    /**
     * The runtime passes the production number and the index of the topmost stack item; the
     * handler reads the right-hand side from the stack and returns the Symbol for the left-hand
     * nonterminal, which the runtime pushes after popping that right-hand side.
     */
    @Override
    public Symbol do_action( int actionNumber, lr_parser parser,
                             Stack stack, int tos ) throws Exception
    {
        return actionHandler.reduce( actionNumber, parser,
                stack, tos );
    }

    /**
     * Parsing begins in table state 0.
     */
    @Override
    public int start_state()
    {
        return 0;
    }

    /**
     * Production 1 is the augmented start production; its action calls done_parsing, which ends
     * the parse loop and makes that symbol the result of parse.
     */
    @Override
    public int start_production()
    {
        return 1;
    }

    /**
     * Terminal number 0 is end of input and terminal 1 is the error token the runtime uses during
     * recovery; both must match the numbering the tables were built with.
     */
    @Override
    public int EOF_sym()
    {
        return 0;
    }

    @Override
    public int error_sym()
    {
        return 1;
    }

    /**
     * Resets the error count before parsing starts.
     */
    @Override
    public void user_init() throws Exception
    {
        // Because lr_parser calls user_init at the start of each parse, getErrorCount afterwards
        // reflects only the most recent parse.
        resetErrorCount();
    }

    /**
     * Binds the parser to one Environment and makes sure each of four managers holds a source
     * under one shared name, reusing a source left by an earlier parser so that repeated parsers
     * add to the same tables instead of shadowing them.
     */
    public BootstrapParser( Environment env )
    {
        // Runs the empty constructor first, so no scanner is attached yet; one has to be set
        // before parsing.
        this();

        environment = env;

        // One name used for all four lookups, so every bootstrap definition lands in sources with
        // that name.
        final String BOOTSTRAP_SOURCE = "BootstrapFunctionSource";

        // Make sure we have a unit source to bootstrap into.
        UnitSource unitSource = env.getUnitManager().getUnitSource(BOOTSTRAP_SOURCE);
        // A found source is cast to BasicUnitSource; a source of another type under this name
        // would raise ClassCastException here.
        if (unitSource == null)
        {
            this.bootstrapUnit = new BasicUnitSource(BOOTSTRAP_SOURCE);
            // Registering the new source means a later parser's getUnitSource call with the same
            // name finds this one.
            env.getUnitManager().addUnitSource(this.bootstrapUnit);
        }
        else
            this.bootstrapUnit = (BasicUnitSource) unitSource;

        FunctionLibrary functionLibrary = env.getFunctionManager().findScopeByName(BOOTSTRAP_SOURCE);
        // A missing table is created and handed to registerFunction, which both stores it in
        // bootstrapFunction and pushes it as a scope; an existing table is reused without being
        // pushed a second time.
        if (functionLibrary == null)
            registerFunction(new FunctionTable(BOOTSTRAP_SOURCE));
        else
            this.bootstrapFunction = (FunctionTable) functionLibrary;

        BasicInterfaceSource interfaceSource = env.getInterfaceManager().getInterfaceSource(BOOTSTRAP_SOURCE);
        // Same find-or-create step for interfaces; the lookup already returns a
        // BasicInterfaceSource, so no cast is needed on reuse.
        if (interfaceSource == null)
        {
            this.bootstrapInterface = new BasicInterfaceSource(BOOTSTRAP_SOURCE);
            env.getInterfaceManager().addInterfaceSource(this.bootstrapInterface);
        }
        else
            this.bootstrapInterface = (BasicInterfaceSource) interfaceSource;

        ClassRegistry classSource = env.getClassManager().getClassSource(BOOTSTRAP_SOURCE);
        // Same find-or-create step for classes; a reused source is cast to ClassRegistry.
        if (classSource == null)
        {
            this.bootstrapClass = new ClassRegistry(BOOTSTRAP_SOURCE);
            env.getClassManager().addClassSource(this.bootstrapClass);
        }
        else
            this.bootstrapClass = (ClassRegistry) classSource;
    }

    /**
     * Every error path comes here: syntax errors through describeSyntaxError, rejections raised by
     * actions such as bad assignment targets, and the runtime's fatal path when recovery fails,
     * which passes the current token as the error object. The first line written is the message
     * itself; a non-null error object follows on its own line indented by two spaces.
     */
    @Override
    public void report_error( String offendingToken, Object error )
    {
        errorCount++;

        environment.outputln(offendingToken);
        if (error != null)
            environment.outputln("  " + error);
    }

    /**
     * Called by the runtime when no action exists for the lookahead token; recovery is attempted
     * afterwards, and if it fails the fatal path calls report_error again, so one unrecoverable
     * error can add two to the count.
     */
    @Override
    public void syntax_error( Symbol error )
    {
        describeSyntaxError(error);
    }

    /**
     * Also called from user_init, so callers rarely need it except to clear the count between
     * parses they track themselves.
     */
    public void resetErrorCount()
    {
        errorCount = 0;
    }

    public int getErrorCount()
    {
        return errorCount;
    }

    /**
     * Reports a syntax error along with the offending line and its
     * surrounding context.
     */
    public void describeSyntaxError(Symbol error)
    {
        if (error.left != -1 || error.right != -1)
        {
            String errorText =
                    "Syntax error: " + error.value +
                            ", line " + error.left +
                            ", near column " + error.right + '\n';
            // The context text goes after the trailing newline of the message, and the null error
            // object means report_error prints a single block.
            report_error(errorText + getErrorContext(error), null);
        }
        else
        {
            // We've got a "real" EOF reached.
            String errorText = "Syntax error at end of " + (error.value == null ? "input" : error.value.toString()) + ".\n" +
                    "  This is probably a missing \"}\", \"]\", or \")\".";
            // The end-of-input message names the symbol's value when there is one, otherwise just
            // "input", and adds a hint about unclosed brackets because input ending mid-construct
            // is the usual cause.
            report_error(errorText, null);
        }
    }

    /**
     * Makes lib the target for later function definitions and pushes it on the function manager's
     * scope stack; the constructor uses this only when no table of the bootstrap name exists yet.
     */
    public FunctionLibrary registerFunction(FunctionTable lib)
    {
        bootstrapFunction = lib;
        // The false argument is passed through to pushScope unchanged; its meaning belongs to the
        // function manager.
        environment.getFunctionManager().pushScope(bootstrapFunction, false);
        return lib;
    }

    /**
     * Returns text around the error position, or an empty string when no reader is available; the
     * caller appends the result directly, so an empty string just leaves the message without
     * context.
     */
    public String getErrorContext(Symbol error)
    {
        // The result is empty when neither the symbol's value nor the scanner is a ReaderProvider,
        // when it supplies no reader, or when reading fails. The scanner gives the text for the
        // tokens whose value is their own (a name, a number, a string).
        String context = "";
        // The symbol's own value is tried first; when it cannot supply a reader, the scanner is
        // the fallback, which suits scanners that keep their input text.
        Object source = (error.value instanceof ReaderProvider) ? error.value : getScanner();
        if (source instanceof ReaderProvider)
        {
            ReaderProvider readerProvider = (ReaderProvider) source;
            try
            {
                Reader r = readerProvider.getReader();
                // A null reader is not an error and simply leaves the context empty.
                if (r != null)
                {
                    ErrorContextReader errReader = new ErrorContextReader(r);
                    // The reader gets the symbol's left and right, the same line and column values
                    // printed in the message, so both refer to one spot.
                    context = errReader.getContext(error.left, error.right);
                }
            }
            catch (IOException e)
            {
            }
        }
        // An IOException during reading is swallowed, so context stays empty and the error message
        // is still printed.
        return context;
    }

    /**
     * Runs the semantic action attached to each grammar production.
     */
    class ActionHandler {
        /**
         * Back reference used to reach the environment, the symbol factory, the bootstrap sources
         * and the open class or interface.
         */
        private final BootstrapParser parser;

        public ActionHandler(BootstrapParser parser) {
            this.parser = parser;
        }

        /**
         * Runs the semantic action for one reduced production. The production number picks the
         * case, values holds the items parsed so far, and every read uses either values.peek() or
         * values.elementAt(start - k), so each case's offsets must match the length and shape of
         * its production. Each case then passes a nonterminal name, its number, the leftmost and
         * rightmost items it covers, and the built value to getSymbolFactory().newSymbol. The
         * name-number pairs must stay fixed: "statement" is always 5, "expr" always 13, "unitpart"
         * always 16, and so on.
         * Many cases act on the environment while reducing, including function, unit, prefix,
         * dimension, class, interface, rule and date-format definitions. Those changes take effect
         * during parsing, before any later text in the same input is reduced.
         */
        public final Symbol reduce(int production, lr_parser lrParser, Stack values, int start) throws Exception {
            // Every case ends by assigning a newSymbol result here; some cases first use it to
            // hold the built expression, then overwrite it with the Symbol.
            Object result = null;
            // Shared holders reused across cases; each case assigns only the ones it reads, and
            // value stays null in cases that pass it without assigning it, which is how several
            // nonterminals end up carrying null.
            Object value = null;
            Object target;
            Object length;
            Object definition;
            Object callable;
            int leftStartLine, leftStartColumn;
            int rightStartLine, rightStartColumn;

            // Case numbers are production numbers from the tables; adding or reordering
            // productions means renumbering these cases to match.
            switch (production) {
            // The program is a single statement list at the top of the stack; folding it with
            // toExpression and storing it in parser.expression keeps the result after the stack is
            // discarded.
            case 0: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                StatementList parts = (StatementList) ((Symbol) values.peek()).value;
                this.parser.expression = parts.toExpression();

                result = this.parser.getSymbolFactory().newSymbol("program", 0, (Symbol) values.peek(),
                        (Symbol) values.peek(),
                        this.parser.expression);
                break;
            }

            // The program value sits one item below the top, with the top item being end of input;
            // this Symbol becomes the return value of parse.
            case 1: {
                leftStartLine = ((Symbol) values.elementAt(start - 1)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 1)).value;

                result = this.parser.getSymbolFactory().newSymbol("$START", 0, (Symbol) values.elementAt(start - 1),
                        (Symbol) values.peek(), value);
                // Without this call the runtime would keep looking up actions after the start
                // production has been reduced.
                lrParser.done_parsing();
                break;
            }

            // Single-child productions like this one only relabel the child's value under a new
            // nonterminal and keep its span, so no new node is built.
            case 2: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("clause", 2, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            // Second clause alternative, built the same way; the two differ only in which child
            // the tables matched.
            case 3: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("clause", 2, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            // An endedClause made of one item passes its value unchanged.
            case 4: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("endedClause", 3, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            // Two items: the clause one below the top carries the value, and the top item only
            // contributes its position to the span.
            case 5: {
                leftStartLine = ((Symbol) values.elementAt(start - 1)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 1)).value;

                result = this.parser.getSymbolFactory().newSymbol("endedClause", 3,
                        (Symbol) values.elementAt(start - 1), (Symbol) values.peek(),
                        value);
                break;
            }

            // Extends the list built by earlier reductions in place, so a long statement sequence
            // grows one StatementList instead of rebuilding it; the list is one below the top and
            // the new statement at the top.
            case 6: {
                leftStartLine = ((Symbol) values.elementAt(start - 1)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                StatementList list = (StatementList) ((Symbol) values.elementAt(start - 1)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;
                // Statements with a null value, such as function, unit or class definitions that
                // already acted on the environment, are left out of the program. Example: a
                // definition followed by 2+3 yields a list holding only 2+3.
                if (value != null)
                    list.addStatement((Expression) value);

                result = this.parser.getSymbolFactory().newSymbol("statementList", 4,
                        (Symbol) values.elementAt(start - 1), (Symbol) values.peek(),
                        list);
                break;
            }

            // Starts a new list for the first statement; production 6 then appends the rest. A
            // first statement with a null value gives an empty list.
            case 7: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                StatementList list = new StatementList();
                if (value != null)
                    list.addStatement((Expression) value);

                result = this.parser.getSymbolFactory().newSymbol("statementList", 4, (Symbol) values.peek(),
                        (Symbol) values.peek(), list);
                break;
            }

            // Three items with the list in the middle; the list is folded into one expression, and
            // the span reaches from two below the top to the top so both outer items are covered.
            case 8: {
                leftStartLine = ((Symbol) values.elementAt(start - 1)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                value = ((StatementList) ((Symbol) values.elementAt(start - 1)).value).toExpression();

                result = this.parser.getSymbolFactory().newSymbol("block", 1, (Symbol) values.elementAt(start - 2),
                        (Symbol) values.peek(), value);
                break;
            }

            // Two items with nothing between them give the shared Constants.EMPTY rather than an
            // empty list.
            case 9: {
                value = Constants.EMPTY;

                result = this.parser.getSymbolFactory().newSymbol("block", 1, (Symbol) values.elementAt(start - 1),
                        (Symbol) values.peek(), value);
                break;
            }

            // Statement one below the top followed by one more item whose value is dropped;
            // productions 11 to 13 read the same offsets and differ only in that trailing item.
            case 10: {
                leftStartLine = ((Symbol) values.elementAt(start - 1)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 1)).value;

                result = this.parser.getSymbolFactory().newSymbol("statement", 5,
                        (Symbol) values.elementAt(start - 1), (Symbol) values.peek(), value);
                break;
            }

            case 11: {
                leftStartLine = ((Symbol) values.elementAt(start - 1)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 1)).value;

                result = this.parser.getSymbolFactory().newSymbol("statement", 5,
                        (Symbol) values.elementAt(start - 1), (Symbol) values.peek(), value);
                break;
            }

            case 12: {
                leftStartLine = ((Symbol) values.elementAt(start - 1)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 1)).value;

                result = this.parser.getSymbolFactory().newSymbol("statement", 5,
                        (Symbol) values.elementAt(start - 1), (Symbol) values.peek(), value);
                break;
            }

            case 13: {
                leftStartLine = ((Symbol) values.elementAt(start - 1)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 1)).value;

                result = this.parser.getSymbolFactory().newSymbol("statement", 5,
                        (Symbol) values.elementAt(start - 1), (Symbol) values.peek(), value);
                break;
            }

            // Productions 14 to 20 are single-item statements that pass the child value straight
            // through.
            case 14: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("statement", 5, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            case 15: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("statement", 5, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            case 16: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("statement", 5, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            case 17: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("statement", 5, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            case 18: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("statement", 5, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            case 19: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("statement", 5, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            case 20: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("statement", 5, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            // The cast checks that the child is a TryExpression; any other value here raises
            // ClassCastException.
            case 21: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                TryExpression tryExpr = (TryExpression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("statement", 5, (Symbol) values.peek(),
                        (Symbol) values.peek(), tryExpr);
                break;
            }

            // value is never assigned in this case, so the statement carries null and productions
            // 6 and 7 drop it; any effect of its two items happened in their own reductions.
            case 22: {
                result = this.parser.getSymbolFactory().newSymbol("statement", 5,
                        (Symbol) values.elementAt(start - 1), (Symbol) values.peek(),
                        value);
                break;
            }

            case 23: {
                result = this.parser.getSymbolFactory().newSymbol("statement", 5,
                        (Symbol) values.elementAt(start - 1), (Symbol) values.peek(),
                        value);
                break;
            }

            // Single-item statement that also carries null, so it adds nothing to the program
            // list.
            case 24: {
                result = this.parser.getSymbolFactory().newSymbol("statement", 5, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            // Productions 25 to 38 give immediateExpression a null value; the child's value is not
            // forwarded, so any work happened when the child reduced.
            case 25: {
                result = this.parser.getSymbolFactory().newSymbol("immediateExpression", 57, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            case 26: {
                result = this.parser.getSymbolFactory().newSymbol("immediateExpression", 57, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            case 27: {
                result = this.parser.getSymbolFactory().newSymbol("immediateExpression", 57, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            case 28: {
                result = this.parser.getSymbolFactory().newSymbol("immediateExpression", 57, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            case 29: {
                result = this.parser.getSymbolFactory().newSymbol("immediateExpression", 57, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            case 30: {
                result = this.parser.getSymbolFactory().newSymbol("immediateExpression", 57, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            case 31: {
                result = this.parser.getSymbolFactory().newSymbol("immediateExpression", 57, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            case 32: {
                result = this.parser.getSymbolFactory().newSymbol("immediateExpression", 57, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            case 33: {
                result = this.parser.getSymbolFactory().newSymbol("immediateExpression", 57, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            case 34: {
                result = this.parser.getSymbolFactory().newSymbol("immediateExpression", 57, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            case 35: {
                result = this.parser.getSymbolFactory().newSymbol("immediateExpression", 57, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            case 36: {
                result = this.parser.getSymbolFactory().newSymbol("immediateExpression", 57, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            case 37: {
                result = this.parser.getSymbolFactory().newSymbol("immediateExpression", 57, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            case 38: {
                result = this.parser.getSymbolFactory().newSymbol("immediateExpression", 57, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            // The returned expression is at the top and the span starts one item lower, so the
            // item before it is included.
            case 39: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                ReturnExpression re = new ReturnExpression((Expression) value);
                result = this.parser.getSymbolFactory().newSymbol("returnExpr", 37,
                        (Symbol) values.elementAt(start - 1), (Symbol) values.peek(), re);
                break;
            }

            // A bare return reuses the shared EMPTY_RETURN instance instead of building a new one.
            case 40: {
                value = ReturnExpression.EMPTY_RETURN;
                result = this.parser.getSymbolFactory().newSymbol("returnExpr", 37, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            // Unlabelled next carries no target, built from a single item.
            case 41: {
                NextExpression nextExpr = new NextExpression();
                result = this.parser.getSymbolFactory().newSymbol("nextExpr", 38, (Symbol) values.peek(),
                        (Symbol) values.peek(), nextExpr);
                break;
            }

            // Two items: the label text is the top value and the span starts one below it.
            case 42: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                String label = (String) ((Symbol) values.peek()).value;

                NextExpression nextExpr = new NextExpression(label);
                result = this.parser.getSymbolFactory().newSymbol("nextExpr", 38,
                        (Symbol) values.elementAt(start - 1), (Symbol) values.peek(),
                        nextExpr);
                break;
            }

            // Three items: label one below the top, expression at the top, span from two below;
            // both go to NextExpression.
            case 43: {
                leftStartLine = ((Symbol) values.elementAt(start - 1)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                String label = (String) ((Symbol) values.elementAt(start - 1)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                NextExpression nextExpr = new NextExpression(label, (Expression) value);
                result = this.parser.getSymbolFactory().newSymbol("nextExpr", 38,
                        (Symbol) values.elementAt(start - 2), (Symbol) values.peek(),
                        nextExpr);
                break;
            }

            // Unlabelled break built from a single item.
            case 44: {
                BreakExpression breakExpr = new BreakExpression();
                result = this.parser.getSymbolFactory().newSymbol("breakExpr", 39, (Symbol) values.peek(),
                        (Symbol) values.peek(), breakExpr);
                break;
            }

            // Labelled break; the label string is the top value and the span starts one below it.
            case 45: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                String label = (String) ((Symbol) values.peek()).value;

                BreakExpression breakExpr = new BreakExpression(label);
                result = this.parser.getSymbolFactory().newSymbol("breakExpr", 39,
                        (Symbol) values.elementAt(start - 1), (Symbol) values.peek(),
                        breakExpr);
                break;
            }

            // Three items: signature two below the top, body at the top, the item between unused.
            // The function is added to the bootstrap table during parsing, so calls later in the
            // same input can already find it. The symbol carries null, keeping the definition out
            // of the program list.
            case 46: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                Definition def = (Definition) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;
                // The security check runs before anything is stored, so if it throws, the function
                // table is left unchanged.
                this.parser.environment.getSecurityHelper().checkDefineFunction();
                this.parser.bootstrapFunction.addFunction(def.getName(),
                        new BasicFunctionDefinition(def, (Expression) value));
                result = this.parser.getSymbolFactory().newSymbol("functionDefinition", 53,
                        (Symbol) values.elementAt(start - 2),
                        (Symbol) values.peek(), null);
                break;
            }

            // Four items: signature three below the top, body at the top. Unlike production 46,
            // this path strips a trailing return from the body before storing it.
            case 47: {
                leftStartLine = ((Symbol) values.elementAt(start - 3)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 3)).right;

                Definition def = (Definition) ((Symbol) values.elementAt(start - 3)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;
                // The check runs before the body is rewritten, so a refused definition leaves the
                // parsed body as it was.
                this.parser.environment.getSecurityHelper().checkDefineFunction();

                /*
                 * If the whole body is a return expression, use its first
                 * child instead.
                 */

                Expression e = (Expression) value;
                if (e instanceof ReturnExpression) {
                    e = ((ReturnExpression) e).getChild(0);
                }

                /*
                 * If this function is ended with an expression sequence and the
                 * last expression is a return [x], change the last expression to
                 * just "x".
                 */
                if (e instanceof ExpressionList) {
                    // Only the last child of the list is examined; returns earlier in the list
                    // stay. Example: a three-statement body ending in return y becomes one whose
                    // third child is y.
                    int len = e.getChildCount();
                    if (len > 0) {
                        ExpressionList el = (ExpressionList) e;
                        Expression f = el.getChild(len - 1);
                        if (f instanceof ReturnExpression) {
                            ReturnExpression re = (ReturnExpression) f;
                            // A return with no children is left in place, since there is no value
                            // to put there.
                            if (re.getChildCount() > 0) {
                                // The environment is passed along to setChild, and the list is
                                // changed through that call rather than rebuilt.
                                el.setChild(len - 1, re.getChild(0), this.parser.environment);
                            }
                        }
                    }
                }

                // Registers the possibly rewritten body: either the original expression, the
                // unwrapped child of a lone return, or the list with its last return replaced.
                this.parser.bootstrapFunction.addFunction(def.getName(), new BasicFunctionDefinition(def, e));
                result = this.parser.getSymbolFactory().newSymbol("functionDefinition", 53,
                        (Symbol) values.elementAt(start - 3),
                        (Symbol) values.peek(), null);
                break;
            }

            // Two items: function name one below the top, parameter list at the top. The
            // Definition built here is what productions 46, 47, 238 and 249 to 252 read.
            case 48: {
                leftStartLine = ((Symbol) values.elementAt(start - 1)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                String name = (String) ((Symbol) values.elementAt(start - 1)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                BasicListExpression list = (BasicListExpression) ((Symbol) values.peek()).value;

                Definition def = new Definition(name, list);
                result = this.parser.getSymbolFactory().newSymbol("functionSignature", 68,
                        (Symbol) values.elementAt(start - 1),
                        (Symbol) values.peek(), def);
                break;
            }

            // Three items: the target expression two below the top and the member name at the top;
            // the middle item is not read.
            case 49: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                target = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                value = (String) ((Symbol) values.peek()).value;
                DereferenceExpression objectDeref = new DereferenceExpression((Expression) target, (String) value);
                result = this.parser.getSymbolFactory().newSymbol("objectDeref", 29,
                        (Symbol) values.elementAt(start - 2), (Symbol) values.peek(),
                        objectDeref);
                break;
            }

            // Productions 50 to 57 are single-child alternatives for callExpr that forward the
            // child's value unchanged.
            case 50: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                callable = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("callExpr", 30, (Symbol) values.peek(),
                        (Symbol) values.peek(), callable);
                break;
            }

            case 51: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                callable = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("callExpr", 30, (Symbol) values.peek(),
                        (Symbol) values.peek(), callable);
                break;
            }

            case 52: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                // The cast checks at reduce time that the child is a FunctionCallExpression.
                callable = (FunctionCallExpression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("callExpr", 30, (Symbol) values.peek(),
                        (Symbol) values.peek(), callable);
                break;
            }

            case 53: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                // A function pattern is also accepted as a callExpr, passed on unchanged.
                callable = (FunctionPattern) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("callExpr", 30, (Symbol) values.peek(),
                        (Symbol) values.peek(), callable);
                break;
            }

            case 54: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                callable = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("callExpr", 30, (Symbol) values.peek(),
                        (Symbol) values.peek(), callable);
                break;
            }

            case 55: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                callable = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("callExpr", 30, (Symbol) values.peek(),
                        (Symbol) values.peek(), callable);
                break;
            }

            case 56: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                callable = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("callExpr", 30, (Symbol) values.peek(),
                        (Symbol) values.peek(), callable);
                break;
            }

            case 57: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                callable = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("callExpr", 30, (Symbol) values.peek(),
                        (Symbol) values.peek(), callable);
                break;
            }

            // Three items: the receiver two below the top and the call at the top;
            // MethodCallExpression keeps them as a pair.
            case 58: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                target = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                value = (FunctionCallExpression) ((Symbol) values.peek()).value;
                MethodCallExpression methodCall = new MethodCallExpression((Expression) target,
                        (FunctionCallExpression) value);
                result = this.parser.getSymbolFactory().newSymbol("methodCall", 31,
                        (Symbol) values.elementAt(start - 2), (Symbol) values.peek(),
                        methodCall);
                break;
            }

            // Two items: the class name at the top, span from one below; no arguments are given to
            // NewExpression.
            case 59: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (String) ((Symbol) values.peek()).value;
                NewExpression newExpr = new NewExpression((String) value);
                result = this.parser.getSymbolFactory().newSymbol("newExpression", 40,
                        (Symbol) values.elementAt(start - 1), (Symbol) values.peek(),
                        newExpr);
                break;
            }

            // Three items: class name one below the top, argument list at the top, span from two
            // below.
            case 60: {
                leftStartLine = ((Symbol) values.elementAt(start - 1)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                target = (String) ((Symbol) values.elementAt(start - 1)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                value = (BasicListExpression) ((Symbol) values.peek()).value;
                NewExpression newExpr = new NewExpression((String) target, (BasicListExpression) value);
                result = this.parser.getSymbolFactory().newSymbol("newExpression", 40,
                        (Symbol) values.elementAt(start - 2), (Symbol) values.peek(),
                        newExpr);
                break;
            }

            // Four items: the expression naming what to construct three below the top and the
            // argument list at the top; the two items between are not read.
            case 61: {
                leftStartLine = ((Symbol) values.elementAt(start - 3)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 3)).right;

                target = (Expression) ((Symbol) values.elementAt(start - 3)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                value = (BasicListExpression) ((Symbol) values.peek()).value;
                MetaNewExpression metaNewExpr = new MetaNewExpression((Expression) target,
                        (BasicListExpression) value);
                result = this.parser.getSymbolFactory().newSymbol("metaNewExpression", 41,
                        (Symbol) values.elementAt(start - 3),
                        (Symbol) values.peek(), metaNewExpr);
                break;
            }

            // The name after one leading item becomes a SymbolExpression, and the false flag
            // selects the plain help form.
            case 62: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                String symbolString = (String) ((Symbol) values.peek()).value;

                HelpExpression he = new HelpExpression(new SymbolExpression(symbolString), false);
                result = this.parser.getSymbolFactory().newSymbol("helpExpression", 23,
                        (Symbol) values.elementAt(start - 1), (Symbol) values.peek(),
                        he);
                break;
            }

            // Same as production 62 but one item longer, and the flag is true.
            case 63: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                String symbolString = (String) ((Symbol) values.peek()).value;

                HelpExpression he = new HelpExpression(new SymbolExpression(symbolString), true);
                result = this.parser.getSymbolFactory().newSymbol("helpExpression", 23,
                        (Symbol) values.elementAt(start - 2), (Symbol) values.peek(),
                        he);
                break;
            }

            // Reads the two outer items but stores nothing, and the symbol carries value, which
            // this case leaves unset.
            case 64: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                target = (String) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("dateFormatDeclaration", 55,
                        (Symbol) values.elementAt(start - 2),
                        (Symbol) values.peek(), value);
                break;
            }

            // Adds the string at the top as an input date format on the environment's date parser
            // immediately, so date literals later in the same input, parsed in production 226
            // through the same parser manager, can use it.
            case 65: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                length = (String) ((Symbol) values.peek()).value;

                this.parser.environment.getDateParserManager().getParser().addFormat((String) length);
                result = this.parser.getSymbolFactory().newSymbol("dateFormatDefinition", 54, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            // Replaces the environment's output date formatter at once; a later output-format
            // definition in the same input overrides this one.
            case 66: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                length = (String) ((Symbol) values.peek()).value;

                this.parser.environment.setOutputDateFormatter(new DateFormatter((String) length));
                result = this.parser.getSymbolFactory().newSymbol("dateOutputFormatDefinition", 56,
                        (Symbol) values.peek(), (Symbol) values.peek(),
                        value);
                break;
            }

            // Three items: name two below the top, right-hand side at the top. The right side is
            // evaluated now, and a unit result is stored both as a prefix and as a unit under the
            // same name. Example: a name with a right side that evaluates to a unit gives two
            // entries; a right side that evaluates to anything else only prints a message.
            case 67: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                String unitName = (String) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = ((Symbol) values.peek()).value;

                // Evaluation happens during parsing, so names used on the right must be defined by
                // text earlier in the input.
                Expression rightHandSide = ((Expression) length).evaluate(this.parser.environment);

                if (rightHandSide instanceof UnitExpression) {
                    Unit u2 = ((UnitExpression) rightHandSide).getUnit();

                    this.parser.environment.getUnitManager().addPrefix(unitName, u2);
                    this.parser.bootstrapUnit.addUnit(unitName, u2);
                } else {
                    this.parser.environment.outputln("Expression not numeric when defining " + unitName);
                }
                result = this.parser.getSymbolFactory().newSymbol("doubleDefinition", 11,
                        (Symbol) values.elementAt(start - 2),
                        (Symbol) values.peek(), value);
                break;
            }

            // Three items: dimension list name two below the top, formatter expression at the top.
            // The name is looked up first, and an unknown name only prints a message.
            case 68: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                String dimensionListName = (String) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                DimensionList dl = this.parser.environment.getDimensionListManager().getDimensionList(dimensionListName);

                if (dl == null) {
                    this.parser.environment.outputln("Dimension list not defined for name " + dimensionListName);
                } else {
                    try {
                        // Sets the default display for that dimension list, passing the
                        // environment so the formatter can be checked against it.
                        this.parser.environment.getUnitFormatterManager().setDefaultFormatter(dl, (Expression) value,
                                this.parser.environment);
                    } catch (ConformanceException ce) {
                        // A ConformanceException is not rethrown; the message shows the list name,
                        // the formatted expression and the exception text, and the parse
                        // continues.
                        this.parser.environment.outputln("Conformance exception when setting default formatter for "
                                + dimensionListName + " to " + this.parser.environment.format((Expression) value) + ":\n "
                                + ce.getMessage());
                    }
                }
                result = this.parser.getSymbolFactory().newSymbol("unitDisplayDefinition", 8,
                        (Symbol) values.elementAt(start - 2),
                        (Symbol) values.peek(), null);
                break;
            }

            // Like production 67 but stores only a prefix, not a unit.
            case 69: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                String prefixName = (String) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                value = ((Symbol) values.peek()).value;

                Expression rightHandSide = ((Expression) value).evaluate(this.parser.environment);

                if (rightHandSide instanceof UnitExpression) {
                    Unit u2 = ((UnitExpression) rightHandSide).getUnit();

                    this.parser.environment.getUnitManager().addPrefix(prefixName, u2);
                } else {
                    this.parser.environment.outputln("Expression not numeric when defining " + prefixName);
                }
                result = this.parser.getSymbolFactory().newSymbol("prefixDefinition", 7,
                        (Symbol) values.elementAt(start - 2),
                        (Symbol) values.peek(), null);
                break;
            }

            // Like production 67 but stores only a unit in the bootstrap source, not a prefix.
            case 70: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                String unitString = (String) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                value = ((Symbol) values.peek()).value;

                Expression rightHandSide = ((Expression) value).evaluate(this.parser.environment);

                if (rightHandSide instanceof UnitExpression) {
                    UnitExpression ue = (UnitExpression) rightHandSide;
                    Unit u2 = ue.getUnit();

                    this.parser.bootstrapUnit.addUnit(unitString, u2);

                } else {
                    this.parser.environment.outputln("Expression not numeric when defining " + unitString);
                }
                result = this.parser.getSymbolFactory().newSymbol("unitdefinition", 6,
                        (Symbol) values.elementAt(start - 2),
                        (Symbol) values.peek(), null);
                break;
            }

            // Three items: pattern two below the top, replacement at the top, no condition. The
            // rule is added to the rule manager immediately; inside a named block, production 258
            // has already set the active rule set.
            case 71: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                Expression source = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                Expression dest = (Expression) ((Symbol) values.peek()).value;

                TransformationRule tre = new TransformationRule(source, dest, null);

                this.parser.environment.getTransformationRuleManager().addRule(tre, this.parser.environment);
                result = this.parser.getSymbolFactory().newSymbol("transformationRule", 52,
                        (Symbol) values.elementAt(start - 2),
                        (Symbol) values.peek(), value);
                break;
            }

            // Five items: pattern four below the top, condition two below, replacement at the top;
            // the condition becomes the third argument of TransformationRule.
            case 72: {
                leftStartLine = ((Symbol) values.elementAt(start - 4)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 4)).right;

                Expression source = (Expression) ((Symbol) values.elementAt(start - 4)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 2)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                Expression condition = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                Expression dest = (Expression) ((Symbol) values.peek()).value;

                TransformationRule tre = new TransformationRule(source, dest, condition);

                this.parser.environment.getTransformationRuleManager().addRule(tre, this.parser.environment);
                result = this.parser.getSymbolFactory().newSymbol("transformationRule", 52,
                        (Symbol) values.elementAt(start - 4),
                        (Symbol) values.peek(), value);
                break;
            }

            // Three items: the dimension name two below the top and its base unit name at the top.
            // addDimension returns the new unit, which is stored as a unit and whose dimension
            // list is registered under the dimension's name.
            case 73: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                String dimensionsString = (String) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                String unitString = (String) ((Symbol) values.peek()).value;

                try {
                    Unit u2 = this.parser.environment.getDimensionManager().addDimension(dimensionsString,
                            unitString);
                    // If addDimensionList throws after this line, the unit stays added while the
                    // dimension list is not, since the catch only prints a message.
                    this.parser.bootstrapUnit.addUnit(unitString, u2);
                    this.parser.environment.getDimensionListManager().addDimensionList(
                            dimensionsString, u2.getDimensionList());

                } catch (AlreadyDefinedException de) {
                    // Redefinition
                    this.parser.environment.outputln("Unit " + dimensionsString
                            + " exists");
                }
                result = this.parser.getSymbolFactory().newSymbol("dimensiondefinition", 10,
                        (Symbol) values.elementAt(start - 2),
                        (Symbol) values.peek(), value);
                break;
            }

            // Three items: unit expression two below the top, list name at the top. The expression
            // is evaluated now, and only a unit result gives a dimension list to register.
            case 74: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                Expression unitExpr = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                String dimensionName = (String) ((Symbol) values.peek()).value;

                Expression unitValue = unitExpr.evaluate(this.parser.environment);

                if (unitValue instanceof UnitExpression) {
                    UnitExpression ue = (UnitExpression) unitValue;

                    Unit u2 = ue.getUnit();

                    try {
                        // An existing combination under that name raises AlreadyDefinedException,
                        // which is reported and otherwise ignored.
                        this.parser.environment.getDimensionListManager().addDimensionList(
                                dimensionName, u2.getDimensionList());
                    } catch (AlreadyDefinedException de) {
                        // Redefinition
                        this.parser.environment.outputln("Combination exists for " + dimensionName);
                    }
                } else {
                    this.parser.environment.outputln("Expression not numeric when defining " + dimensionName);
                }
                result = this.parser.getSymbolFactory().newSymbol("dimensionListDefinition", 12,
                        (Symbol) values.elementAt(start - 2),
                        (Symbol) values.peek(), value);
                break;
            }

            // Four items: parameter list two below the top and body one below, the span from three
            // below. The resulting BasicFunctionDefinition is a value, not registered anywhere.
            case 75: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                BasicListExpression parameters = (BasicListExpression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 1)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                Expression expr = (Expression) ((Symbol) values.elementAt(start - 1)).value;

                BasicFunctionDefinition bfd = new BasicFunctionDefinition(parameters, expr);

                result = this.parser.getSymbolFactory().newSymbol("proc", 66, (Symbol) values.elementAt(start - 3),
                        (Symbol) values.peek(), bfd);
                break;
            }

            // Same offsets and result as production 75; the two alternatives differ only in items
            // whose values are not read.
            case 76: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                BasicListExpression parameters = (BasicListExpression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 1)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                Expression expr = (Expression) ((Symbol) values.elementAt(start - 1)).value;

                BasicFunctionDefinition bfd = new BasicFunctionDefinition(parameters, expr);

                result = this.parser.getSymbolFactory().newSymbol("proc", 66, (Symbol) values.elementAt(start - 3),
                        (Symbol) values.peek(), bfd);
                break;
            }

            // Three items: parameters one below the top; a missing body becomes Constants.EMPTY.
            case 77: {
                leftStartLine = ((Symbol) values.elementAt(start - 1)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                BasicListExpression parameters = (BasicListExpression) ((Symbol) values.elementAt(start - 1)).value;

                BasicFunctionDefinition bfd = new BasicFunctionDefinition(parameters, Constants.EMPTY);

                result = this.parser.getSymbolFactory().newSymbol("proc", 66, (Symbol) values.elementAt(start - 2),
                        (Symbol) values.peek(), bfd);
                break;
            }

            // Five items: parameters three below the top and a statement list one below, folded
            // with toExpression.
            case 78: {
                leftStartLine = ((Symbol) values.elementAt(start - 3)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 3)).right;

                BasicListExpression parameters = (BasicListExpression) ((Symbol) values.elementAt(start - 3)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 1)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                StatementList blockExpression = (StatementList) ((Symbol) values.elementAt(start - 1)).value;

                BasicFunctionDefinition bfd = new BasicFunctionDefinition(parameters, blockExpression.toExpression());

                result = this.parser.getSymbolFactory().newSymbol("proc", 66, (Symbol) values.elementAt(start - 4),
                        (Symbol) values.peek(), bfd);
                break;
            }

            // No parameter list in this form, so an empty BasicListExpression of capacity 0 stands
            // for zero parameters; the body is one below the top and the span four items.
            case 79: {
                leftStartLine = ((Symbol) values.elementAt(start - 1)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                Expression expr = (Expression) ((Symbol) values.elementAt(start - 1)).value;

                BasicFunctionDefinition bfd = new BasicFunctionDefinition(new BasicListExpression(0), expr);

                result = this.parser.getSymbolFactory().newSymbol("proc", 66, (Symbol) values.elementAt(start - 3),
                        (Symbol) values.peek(), bfd);
                break;
            }

            // Like production 79 but the body is a statement list, folded with toExpression; the
            // span covers five items.
            case 80: {
                leftStartLine = ((Symbol) values.elementAt(start - 1)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                StatementList blockExpr = (StatementList) ((Symbol) values.elementAt(start - 1)).value;

                BasicFunctionDefinition bfd = new BasicFunctionDefinition(new BasicListExpression(0),
                        blockExpr.toExpression());

                result = this.parser.getSymbolFactory().newSymbol("proc", 66, (Symbol) values.elementAt(start - 4),
                        (Symbol) values.peek(), bfd);
                break;
            }

            // Three items: the parameter list sits between two outer items and is passed on
            // unchanged.
            case 81: {
                leftStartLine = ((Symbol) values.elementAt(start - 1)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                BasicListExpression defs = (BasicListExpression) ((Symbol) values.elementAt(start - 1)).value;

                result = this.parser.getSymbolFactory().newSymbol("procArgList", 67,
                        (Symbol) values.elementAt(start - 2), (Symbol) values.peek(),
                        defs);
                break;
            }

            // A single parameter expression is wrapped into a new one-element list so callers
            // always get a BasicListExpression.
            case 82: {
                leftStartLine = ((Symbol) values.elementAt(start - 1)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                Expression expr1 = (Expression) ((Symbol) values.elementAt(start - 1)).value;
                BasicListExpression defs = new BasicListExpression(1);
                defs.appendChild(expr1);

                result = this.parser.getSymbolFactory().newSymbol("procArgList", 67,
                        (Symbol) values.elementAt(start - 2), (Symbol) values.peek(),
                        defs);
                break;
            }

            // Two items with nothing between give an empty list of capacity 0.
            case 83: {
                BasicListExpression defs = new BasicListExpression(0);

                result = this.parser.getSymbolFactory().newSymbol("procArgList", 67,
                        (Symbol) values.elementAt(start - 1), (Symbol) values.peek(),
                        defs);
                break;
            }

            // bracketedList mirrors procArgList: a list between two outer items is passed on, a
            // single expression is wrapped, and an empty pair gives an empty list.
            case 84: {
                leftStartLine = ((Symbol) values.elementAt(start - 1)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                value = (BasicListExpression) ((Symbol) values.elementAt(start - 1)).value;

                result = this.parser.getSymbolFactory().newSymbol("bracketedList", 46,
                        (Symbol) values.elementAt(start - 2), (Symbol) values.peek(),
                        value);
                break;
            }

            case 85: {
                leftStartLine = ((Symbol) values.elementAt(start - 1)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 1)).value;
                BasicListExpression list = new BasicListExpression(1);
                list.appendChild((Expression) value);

                result = this.parser.getSymbolFactory().newSymbol("bracketedList", 46,
                        (Symbol) values.elementAt(start - 2), (Symbol) values.peek(),
                        list);
                break;
            }

            case 86: {
                BasicListExpression list = new BasicListExpression(0);
                result = this.parser.getSymbolFactory().newSymbol("bracketedList", 46,
                        (Symbol) values.elementAt(start - 1), (Symbol) values.peek(),
                        list);
                break;
            }

            // Four items: the existing list three below the top and a new expression at the top;
            // the list grows in place, like the statement list in production 6.
            case 87: {
                leftStartLine = ((Symbol) values.elementAt(start - 3)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 3)).right;

                BasicListExpression list = (BasicListExpression) ((Symbol) values.elementAt(start - 3)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                value = ((Symbol) values.peek()).value;
                list.appendChild((Expression) value);
                result = this.parser.getSymbolFactory().newSymbol("listParts", 47,
                        (Symbol) values.elementAt(start - 3), (Symbol) values.peek(),
                        list);
                break;
            }

            // Four items: two expressions, three below and at the top, start a new two-element
            // list in that order.
            case 88: {
                leftStartLine = ((Symbol) values.elementAt(start - 3)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 3)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 3)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = (Expression) ((Symbol) values.peek()).value;

                BasicListExpression list = new BasicListExpression(2);
                list.appendChild((Expression) value);
                list.appendChild((Expression) length);
                result = this.parser.getSymbolFactory().newSymbol("listParts", 47,
                        (Symbol) values.elementAt(start - 3), (Symbol) values.peek(),
                        list);
                break;
            }

            // Three items: list two below the top, new element at the top, appended in place.
            case 89: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                BasicListExpression list = (BasicListExpression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                value = ((Symbol) values.peek()).value;

                list.appendChild((Expression) value);
                result = this.parser.getSymbolFactory().newSymbol("listParts", 47,
                        (Symbol) values.elementAt(start - 2), (Symbol) values.peek(),
                        list);
                break;
            }

            // Three items: two expressions two below and at the top start a new two-element list.
            case 90: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = (Expression) ((Symbol) values.peek()).value;

                BasicListExpression list = new BasicListExpression(2);
                list.appendChild((Expression) value);
                list.appendChild((Expression) length);
                result = this.parser.getSymbolFactory().newSymbol("listParts", 47,
                        (Symbol) values.elementAt(start - 2), (Symbol) values.peek(),
                        list);
                break;
            }

            // Productions 91 to 98 are single-child alternatives for expr; each forwards the
            // child's value, with a cast that checks its type.
            case 91: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("expr", 13, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            case 92: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("expr", 13, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            case 93: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("expr", 13, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            case 94: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("expr", 13, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            // A procedure value is accepted as an expr; the cast checks that the child is a
            // BasicFunctionDefinition.
            case 95: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (BasicFunctionDefinition) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("expr", 13, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            case 96: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("expr", 13, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            case 97: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (NamedArgument) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("expr", 13, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            case 98: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (SolveExpression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("expr", 13, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            // Five items: loop variable list three below the top, range two below, body at the
            // top. The final null means no label.
            case 99: {
                leftStartLine = ((Symbol) values.elementAt(start - 3)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 3)).right;

                BasicListExpression defs = (BasicListExpression) ((Symbol) values.elementAt(start - 3)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 2)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                Expression init = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                Expression body = (Expression) ((Symbol) values.peek()).value;

                ForLoopExpression forExpr = new ForLoopExpression(defs, init, body, null);
                result = this.parser.getSymbolFactory().newSymbol("forLoop", 60, (Symbol) values.elementAt(start - 4),
                        (Symbol) values.peek(),
                        forExpr);
                break;
            }

            // Like production 99 but the variable list is four below the top, with one more item
            // between it and the range; the span covers six items.
            case 100: {
                leftStartLine = ((Symbol) values.elementAt(start - 4)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 4)).right;

                BasicListExpression defs = (BasicListExpression) ((Symbol) values.elementAt(start - 4)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 2)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                Expression init = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                Expression body = (Expression) ((Symbol) values.peek()).value;

                ForLoopExpression forExpr = new ForLoopExpression(defs, init, body, null);
                result = this.parser.getSymbolFactory().newSymbol("forLoop", 60, (Symbol) values.elementAt(start - 5),
                        (Symbol) values.peek(),
                        forExpr);
                break;
            }

            // A single loop variable name, rather than a list, goes to the String form of
            // ForLoopExpression; name four below the top, span six items.
            case 101: {
                leftStartLine = ((Symbol) values.elementAt(start - 4)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 4)).right;

                String loopVar = (String) ((Symbol) values.elementAt(start - 4)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 2)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                Expression init = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                Expression body = (Expression) ((Symbol) values.peek()).value;

                ForLoopExpression forExpr = new ForLoopExpression(loopVar, init, body, null);
                result = this.parser.getSymbolFactory().newSymbol("forLoop", 60, (Symbol) values.elementAt(start - 5),
                        (Symbol) values.peek(),
                        forExpr);
                break;
            }

            // Same as production 101 with one fewer item before the range: name three below the
            // top, span five items.
            case 102: {
                leftStartLine = ((Symbol) values.elementAt(start - 3)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 3)).right;

                String loopVar = (String) ((Symbol) values.elementAt(start - 3)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 2)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                Expression init = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                Expression body = (Expression) ((Symbol) values.peek()).value;

                ForLoopExpression forExpr = new ForLoopExpression(loopVar, init, body, null);
                result = this.parser.getSymbolFactory().newSymbol("forLoop", 60, (Symbol) values.elementAt(start - 4),
                        (Symbol) values.peek(),
                        forExpr);
                break;
            }

            // Labelled form of production 99: the label is seven below the top and starts the
            // span, and is passed as the last argument.
            case 103: {
                leftStartLine = ((Symbol) values.elementAt(start - 7)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 7)).right;

                String label = (String) ((Symbol) values.elementAt(start - 7)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 3)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 3)).right;

                BasicListExpression defs = (BasicListExpression) ((Symbol) values.elementAt(start - 3)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 2)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                Expression init = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                Expression body = (Expression) ((Symbol) values.peek()).value;

                ForLoopExpression forExpr = new ForLoopExpression(defs, init, body, label);
                result = this.parser.getSymbolFactory().newSymbol("forLoop", 60, (Symbol) values.elementAt(start - 7),
                        (Symbol) values.peek(),
                        forExpr);
                break;
            }

            // Labelled form of production 100: label eight below, variable list four below, range
            // two below, body at the top.
            case 104: {
                leftStartLine = ((Symbol) values.elementAt(start - 8)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 8)).right;

                String label = (String) ((Symbol) values.elementAt(start - 8)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 4)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 4)).right;

                BasicListExpression defs = (BasicListExpression) ((Symbol) values.elementAt(start - 4)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 2)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                Expression init = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                Expression body = (Expression) ((Symbol) values.peek()).value;

                ForLoopExpression forExpr = new ForLoopExpression(defs, init, body, label);
                result = this.parser.getSymbolFactory().newSymbol("forLoop", 60, (Symbol) values.elementAt(start - 8),
                        (Symbol) values.peek(),
                        forExpr);
                break;
            }

            // Labelled single-name loop: label eight below, name four below, range two below, body
            // at the top.
            case 105: {
                leftStartLine = ((Symbol) values.elementAt(start - 8)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 8)).right;

                String label = (String) ((Symbol) values.elementAt(start - 8)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 4)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 4)).right;

                String loopVar = (String) ((Symbol) values.elementAt(start - 4)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 2)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                Expression init = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                Expression body = (Expression) ((Symbol) values.peek()).value;

                ForLoopExpression forExpr = new ForLoopExpression(loopVar, init, body, label);
                result = this.parser.getSymbolFactory().newSymbol("forLoop", 60, (Symbol) values.elementAt(start - 8),
                        (Symbol) values.peek(),
                        forExpr);
                break;
            }

            // Labelled single-name loop with one fewer item: label seven below, name three below.
            case 106: {
                leftStartLine = ((Symbol) values.elementAt(start - 7)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 7)).right;

                String label = (String) ((Symbol) values.elementAt(start - 7)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 3)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 3)).right;

                String loopVar = (String) ((Symbol) values.elementAt(start - 3)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 2)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                Expression init = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                Expression body = (Expression) ((Symbol) values.peek()).value;

                ForLoopExpression forExpr = new ForLoopExpression(loopVar, init, body, label);
                result = this.parser.getSymbolFactory().newSymbol("forLoop", 60, (Symbol) values.elementAt(start - 7),
                        (Symbol) values.peek(),
                        forExpr);
                break;
            }

            // Six items: loop target four below the top, range two below, body at the top; unlike
            // productions 99 to 106, the target is any expression.
            case 107: {
                leftStartLine = ((Symbol) values.elementAt(start - 4)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 4)).right;

                Expression loopVar = (Expression) ((Symbol) values.elementAt(start - 4)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 2)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                Expression init = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                Expression body = (Expression) ((Symbol) values.peek()).value;

                MultiForExpression multiForExpr = null;
                // Only an Assignable can be the loop target. For anything else, the message goes
                // to parser.report_error, and multiForExpr remains null if that call returns.
                if (loopVar instanceof Assignable) {
                    multiForExpr = new MultiForExpression((Assignable) loopVar, init, body, null);
                } else {
                    this.parser.report_error("Cannot assign to expression "
                            + this.parser.environment.format(loopVar), null);
                }

                // On the error path the symbol carries null for this loop.
                result = this.parser.getSymbolFactory().newSymbol("multiforLoop", 61,
                        (Symbol) values.elementAt(start - 5), (Symbol) values.peek(),
                        multiForExpr);
                break;
            }

            // Labelled form of production 107: label eight below, target four below, range two
            // below, body at the top.
            case 108: {
                leftStartLine = ((Symbol) values.elementAt(start - 8)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 8)).right;

                String label = (String) ((Symbol) values.elementAt(start - 8)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 4)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 4)).right;

                Expression loopVar = (Expression) ((Symbol) values.elementAt(start - 4)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 2)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                Expression init = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                Expression body = (Expression) ((Symbol) values.peek()).value;

                MultiForExpression multiForExpr = null;
                if (loopVar instanceof Assignable) {
                    multiForExpr = new MultiForExpression((Assignable) loopVar, init, body, label);
                } else {
                    this.parser.report_error("Cannot assign to expression "
                            + this.parser.environment.format(loopVar), null);
                }
                result = this.parser.getSymbolFactory().newSymbol("multiforLoop", 61,
                        (Symbol) values.elementAt(start - 8), (Symbol) values.peek(),
                        multiForExpr);

                break;
            }

            // Four items: condition two below the top, body at the top, span from three below.
            case 109: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                Expression condition = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                Expression body = (Expression) ((Symbol) values.peek()).value;

                WhileLoopExpression whileExpr = new WhileLoopExpression(condition, body);
                result = this.parser.getSymbolFactory().newSymbol("whileLoop", 58,
                        (Symbol) values.elementAt(start - 3), (Symbol) values.peek(),
                        whileExpr);

                break;
            }

            // Labelled while: label six below the top, condition two below, body at the top.
            case 110: {
                leftStartLine = ((Symbol) values.elementAt(start - 6)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 6)).right;

                String label = (String) ((Symbol) values.elementAt(start - 6)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 2)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                Expression condition = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                Expression body = (Expression) ((Symbol) values.peek()).value;

                WhileLoopExpression whileExpr = new WhileLoopExpression(condition, body, label);
                result = this.parser.getSymbolFactory().newSymbol("whileLoop", 58,
                        (Symbol) values.elementAt(start - 6), (Symbol) values.peek(),
                        whileExpr);

                break;
            }

            // Six items: body three below the top and condition one below, so the body comes first
            // in the source and the item at the top is not read.
            case 111: {
                leftStartLine = ((Symbol) values.elementAt(start - 3)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 3)).right;

                Expression body = (Expression) ((Symbol) values.elementAt(start - 3)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 1)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                Expression condition = (Expression) ((Symbol) values.elementAt(start - 1)).value;
                DoWhileExpression whileExpr = new DoWhileExpression(body, condition);

                result = this.parser.getSymbolFactory().newSymbol("doWhileLoop", 59,
                        (Symbol) values.elementAt(start - 5), (Symbol) values.peek(),
                        whileExpr);
                break;
            }

            // Like production 111 with one more item before the condition: body four below, span
            // seven items.
            case 112: {
                leftStartLine = ((Symbol) values.elementAt(start - 4)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 4)).right;

                Expression body = (Expression) ((Symbol) values.elementAt(start - 4)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 1)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                Expression condition = (Expression) ((Symbol) values.elementAt(start - 1)).value;
                DoWhileExpression whileExpr = new DoWhileExpression(body, condition);

                result = this.parser.getSymbolFactory().newSymbol("doWhileLoop", 59,
                        (Symbol) values.elementAt(start - 6), (Symbol) values.peek(),
                        whileExpr);
                break;
            }

            // Labelled do-while: label eight below, body three below, condition one below.
            case 113: {
                leftStartLine = ((Symbol) values.elementAt(start - 8)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 8)).right;

                String label = (String) ((Symbol) values.elementAt(start - 8)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 3)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 3)).right;

                Expression body = (Expression) ((Symbol) values.elementAt(start - 3)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 1)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                Expression condition = (Expression) ((Symbol) values.elementAt(start - 1)).value;
                DoWhileExpression whileExpr = new DoWhileExpression(body, condition, label);

                result = this.parser.getSymbolFactory().newSymbol("doWhileLoop", 59,
                        (Symbol) values.elementAt(start - 8), (Symbol) values.peek(),
                        whileExpr);
                break;
            }

            // Labelled form of production 112: label nine below, body four below, condition one
            // below.
            case 114: {
                leftStartLine = ((Symbol) values.elementAt(start - 9)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 9)).right;

                String label = (String) ((Symbol) values.elementAt(start - 9)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 4)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 4)).right;

                Expression body = (Expression) ((Symbol) values.elementAt(start - 4)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 1)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                Expression condition = (Expression) ((Symbol) values.elementAt(start - 1)).value;
                DoWhileExpression whileExpr = new DoWhileExpression(body, condition, label);

                result = this.parser.getSymbolFactory().newSymbol("doWhileLoop", 59,
                        (Symbol) values.elementAt(start - 9), (Symbol) values.peek(),
                        whileExpr);
                break;
            }

            // Until loop with the same offsets as production 109: condition two below the top,
            // body at the top.
            case 115: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                Expression condition = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                Expression body = (Expression) ((Symbol) values.peek()).value;

                UntilLoopExpression untilExpr = new UntilLoopExpression(condition, body);
                result = this.parser.getSymbolFactory().newSymbol("untilLoop", 62,
                        (Symbol) values.elementAt(start - 3), (Symbol) values.peek(),
                        untilExpr);

                break;
            }

            // Labelled until loop: label six below, condition two below, body at the top.
            case 116: {
                leftStartLine = ((Symbol) values.elementAt(start - 6)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 6)).right;

                String label = (String) ((Symbol) values.elementAt(start - 6)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 2)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                Expression condition = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                Expression body = (Expression) ((Symbol) values.peek()).value;

                UntilLoopExpression untilExpr = new UntilLoopExpression(condition, body, label);
                result = this.parser.getSymbolFactory().newSymbol("untilLoop", 62,
                        (Symbol) values.elementAt(start - 6), (Symbol) values.peek(),
                        untilExpr);

                break;
            }

            // Do-until with the same shape as production 111: body three below, condition one
            // below, span six items.
            case 117: {
                leftStartLine = ((Symbol) values.elementAt(start - 3)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 3)).right;

                Expression body = (Expression) ((Symbol) values.elementAt(start - 3)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 1)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                Expression condition = (Expression) ((Symbol) values.elementAt(start - 1)).value;
                DoUntilExpression doUntilExpr = new DoUntilExpression(body, condition);

                result = this.parser.getSymbolFactory().newSymbol("doUntilLoop", 63,
                        (Symbol) values.elementAt(start - 5), (Symbol) values.peek(),
                        doUntilExpr);
                break;
            }

            // Do-until with one more item before the condition: body four below, span seven items.
            case 118: {
                leftStartLine = ((Symbol) values.elementAt(start - 4)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 4)).right;

                Expression body = (Expression) ((Symbol) values.elementAt(start - 4)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 1)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                Expression condition = (Expression) ((Symbol) values.elementAt(start - 1)).value;
                DoUntilExpression doUntilExpr = new DoUntilExpression(body, condition);

                result = this.parser.getSymbolFactory().newSymbol("doUntilLoop", 63,
                        (Symbol) values.elementAt(start - 6), (Symbol) values.peek(),
                        doUntilExpr);
                break;
            }

            // Labelled do-until: label eight below, body three below, condition one below.
            case 119: {
                leftStartLine = ((Symbol) values.elementAt(start - 8)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 8)).right;

                String label = (String) ((Symbol) values.elementAt(start - 8)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 3)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 3)).right;

                Expression body = (Expression) ((Symbol) values.elementAt(start - 3)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 1)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                Expression condition = (Expression) ((Symbol) values.elementAt(start - 1)).value;
                DoUntilExpression doUntilExpr = new DoUntilExpression(body, condition, label);

                result = this.parser.getSymbolFactory().newSymbol("doUntilLoop", 63,
                        (Symbol) values.elementAt(start - 8), (Symbol) values.peek(),
                        doUntilExpr);
                break;
            }

            // Labelled form of production 118: label nine below, body four below, condition one
            // below.
            case 120: {
                leftStartLine = ((Symbol) values.elementAt(start - 9)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 9)).right;

                String label = (String) ((Symbol) values.elementAt(start - 9)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 4)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 4)).right;

                Expression body = (Expression) ((Symbol) values.elementAt(start - 4)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 1)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                Expression condition = (Expression) ((Symbol) values.elementAt(start - 1)).value;
                DoUntilExpression doUntilExpr = new DoUntilExpression(body, condition, label);

                result = this.parser.getSymbolFactory().newSymbol("doUntilLoop", 63,
                        (Symbol) values.elementAt(start - 9), (Symbol) values.peek(),
                        doUntilExpr);
                break;
            }

            case 121: {
                leftStartLine = ((Symbol) values.elementAt(start - 3)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 3)).right;

                Expression body = (Expression) ((Symbol) values.elementAt(start - 3)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                Expression finallyBody = (Expression) ((Symbol) values.peek()).value;

                // Builds the try expression from the try part three items below the top and the
                // finally part at the top. The span starts five items below the top.
                TryExpression tryExpr = new TryExpression(body, finallyBody);

                result = this.parser.getSymbolFactory().newSymbol("tryExpression", 81,
                        (Symbol) values.elementAt(start - 5), (Symbol) values.peek(),
                        tryExpr);
                break;
            }

            // Five items: condition three below the top, then-part one below. The true flag marks
            // the statement form; the conditional expression in production 155 passes false.
            case 122: {
                leftStartLine = ((Symbol) values.elementAt(start - 3)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 3)).right;

                Expression condition = (Expression) ((Symbol) values.elementAt(start - 3)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 1)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                Expression thenPart = (Expression) ((Symbol) values.elementAt(start - 1)).value;

                IfExpression ifExpr = new IfExpression(condition, thenPart, true);

                result = this.parser.getSymbolFactory().newSymbol("ifStatement", 64,
                        (Symbol) values.elementAt(start - 4), (Symbol) values.peek(),
                        ifExpr);
                break;
            }

            // Seven items: condition five below, then-part three below, else-part one below.
            case 123: {
                leftStartLine = ((Symbol) values.elementAt(start - 5)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 5)).right;

                Expression condition = (Expression) ((Symbol) values.elementAt(start - 5)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 3)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 3)).right;

                Expression thenPart = (Expression) ((Symbol) values.elementAt(start - 3)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 1)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                Expression elsePart = (Expression) ((Symbol) values.elementAt(start - 1)).value;

                IfExpression ifExpr = new IfExpression(condition, thenPart, elsePart, true);

                result = this.parser.getSymbolFactory().newSymbol("ifStatement", 64,
                        (Symbol) values.elementAt(start - 6), (Symbol) values.peek(),
                        ifExpr);
                break;
            }

            // Four items: condition two below the top, then-part at the top.
            case 124: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                Expression condition = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                Expression thenPart = (Expression) ((Symbol) values.peek()).value;

                IfExpression ifExpr = new IfExpression(condition, thenPart, true);

                result = this.parser.getSymbolFactory().newSymbol("ifStatement", 64,
                        (Symbol) values.elementAt(start - 3), (Symbol) values.peek(),
                        ifExpr);
                break;
            }

            // Five items: condition three below, then-part one below, and the else-part at the
            // top, which production 126 has already unwrapped.
            case 125: {
                leftStartLine = ((Symbol) values.elementAt(start - 3)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 3)).right;

                Expression condition = (Expression) ((Symbol) values.elementAt(start - 3)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 1)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                Expression thenPart = (Expression) ((Symbol) values.elementAt(start - 1)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                Expression elsePart = (Expression) ((Symbol) values.peek()).value;

                IfExpression ifExpr = new IfExpression(condition, thenPart, elsePart, true);

                result = this.parser.getSymbolFactory().newSymbol("ifStatement", 64,
                        (Symbol) values.elementAt(start - 4), (Symbol) values.peek(),
                        ifExpr);
                break;
            }

            // The else body is the top value; the span starts two below so both leading items are
            // covered.
            case 126: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("elseClause", 65,
                        (Symbol) values.elementAt(start - 2), (Symbol) values.peek(),
                        value);
                break;
            }

            // Two items: function name one below the top, argument list at the top. Nothing is
            // looked up here; FunctionCallExpression keeps only the name and arguments.
            case 127: {
                leftStartLine = ((Symbol) values.elementAt(start - 1)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                String functionName = (String) ((Symbol) values.elementAt(start - 1)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                callable = (BasicListExpression) ((Symbol) values.peek()).value;

                FunctionCallExpression fc = new FunctionCallExpression(functionName, (BasicListExpression) callable);
                result = this.parser.getSymbolFactory().newSymbol("functionCall", 24,
                        (Symbol) values.elementAt(start - 1), (Symbol) values.peek(),
                        fc);
                break;
            }

            // Same shape as production 127 but builds a FunctionPattern for matching instead of a
            // call.
            case 128: {
                leftStartLine = ((Symbol) values.elementAt(start - 1)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                String functionName = (String) ((Symbol) values.elementAt(start - 1)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                callable = (BasicListExpression) ((Symbol) values.peek()).value;

                FunctionPattern fp = new FunctionPattern(functionName, (BasicListExpression) callable);
                result = this.parser.getSymbolFactory().newSymbol("functionPattern", 25,
                        (Symbol) values.elementAt(start - 1), (Symbol) values.peek(),
                        fp);
                break;
            }

            // Two items with the argument list at the top. Child 0 is what gets evaluated, child 1
            // when present sets the safe flag, and child 2 when present sets the string-result
            // flag; both flags default to false.
            case 129: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                callable = (BasicListExpression) ((Symbol) values.peek()).value;

                boolean safe = false;
                boolean stringResult = false;

                if (((BasicListExpression) callable).getChildCount() > 1) {
                    // The flag is coerced with BooleanCoercion at reduce time, using the
                    // environment as it stands during parsing. Example: a list of three children
                    // whose second and third coerce to true and false gives safe true and
                    // stringResult false.
                    safe = BooleanCoercion.toBoolean(this.parser.environment, ((BasicListExpression) callable).getChild(1));
                }

                if (((BasicListExpression) callable).getChildCount() > 2) {
                    stringResult = BooleanCoercion.toBoolean(this.parser.environment,
                            ((BasicListExpression) callable).getChild(2));
                }

                // Children past index 2 are not read.
                EvalExpression evalExpr = new EvalExpression(((BasicListExpression) callable).getChild(0), safe,
                        stringResult);
                result = this.parser.getSymbolFactory().newSymbol("evalExpression", 26,
                        (Symbol) values.elementAt(start - 1), (Symbol) values.peek(),
                        evalExpr);
                break;
            }

            // The whole argument list goes to UnsafeEvalExpression, with no flags read here.
            case 130: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                callable = (BasicListExpression) ((Symbol) values.peek()).value;

                UnsafeEvalExpression evalExpr = new UnsafeEvalExpression((BasicListExpression) callable);
                result = this.parser.getSymbolFactory().newSymbol("unsafeEvalExpression", 27,
                        (Symbol) values.elementAt(start - 1),
                        (Symbol) values.peek(), evalExpr);
                break;
            }

            case 131: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                callable = (BasicListExpression) ((Symbol) values.peek()).value;

                // noEval takes exactly one argument, and any other count is reported through
                // parser.report_error.
                if (((BasicListExpression) callable).getChildCount() != 1) {
                    this.parser.report_error("noEval[x] must have exactly 1 argument.", null);
                }

                NoEvalExpression evalExpr = new NoEvalExpression(((BasicListExpression) callable).getChild(0));
                result = this.parser.getSymbolFactory().newSymbol("noEvalExpression", 28,
                        (Symbol) values.elementAt(start - 1), (Symbol) values.peek(),
                        evalExpr);
                break;
            }

            // Two items: a constrained definition at the top after one leading item, wrapped as a
            // NamedArgument.
            case 132: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                callable = (ConstrainedVariableDefinition) ((Symbol) values.peek()).value;

                NamedArgument na = new NamedArgument((ConstrainedVariableDefinition) callable);
                result = this.parser.getSymbolFactory().newSymbol("variableDeclaration", 48,
                        (Symbol) values.elementAt(start - 1), (Symbol) values.peek(),
                        na);
                break;
            }

            // Two items: just a name, so both the constraint and the initial value are null.
            case 133: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (String) ((Symbol) values.peek()).value;

                NamedArgument na = new NamedArgument((String) value, null, null);
                result = this.parser.getSymbolFactory().newSymbol("variableDeclaration", 48,
                        (Symbol) values.elementAt(start - 1), (Symbol) values.peek(),
                        na);
                break;
            }

            // Three items: name two below the top and initial value at the top, with no
            // constraint; the span starts three below, covering a leading item.
            case 134: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                value = (String) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = (Expression) ((Symbol) values.peek()).value;

                NamedArgument na = new NamedArgument((String) value, null, (Expression) length);
                result = this.parser.getSymbolFactory().newSymbol("variableDeclaration", 48,
                        (Symbol) values.elementAt(start - 3), (Symbol) values.peek(),
                        na);
                break;
            }

            // Single item: a constrained definition with no leading item, wrapped like production
            // 132.
            case 135: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                callable = (ConstrainedVariableDefinition) ((Symbol) values.peek()).value;

                NamedArgument na = new NamedArgument((ConstrainedVariableDefinition) callable);
                result = this.parser.getSymbolFactory().newSymbol("variableDeclaration", 48, (Symbol) values.peek(),
                        (Symbol) values.peek(), na);
                break;
            }

            // Three items: variable name two below the top and one class name at the top, wrapped
            // in a one-element Vector; no initial value.
            case 136: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                String variableName = (String) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                String className = (String) ((Symbol) values.peek()).value;

                Vector classList = new Vector(1);
                classList.addElement(className);

                ConstrainedVariableDefinition def = new ConstrainedVariableDefinition(variableName, classList, null);

                result = this.parser.getSymbolFactory().newSymbol("constrainedVariableDefinition", 49,
                        (Symbol) values.elementAt(start - 2),
                        (Symbol) values.peek(), def);
                break;
            }

            // A constraint list instead of one class name; NamedArgument.makeConstraints turns the
            // name and list into the constraints stored.
            case 137: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                String variableName = (String) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                callable = (BasicListExpression) ((Symbol) values.peek()).value;

                ConstrainedVariableDefinition def = new ConstrainedVariableDefinition(variableName,
                        NamedArgument.makeConstraints(variableName, (BasicListExpression) callable), null);

                result = this.parser.getSymbolFactory().newSymbol("constrainedVariableDefinition", 49,
                        (Symbol) values.elementAt(start - 2),
                        (Symbol) values.peek(), def);
                break;
            }

            // Five items: name four below, constraint list two below, initial value at the top.
            case 138: {
                leftStartLine = ((Symbol) values.elementAt(start - 4)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 4)).right;

                String variableName = (String) ((Symbol) values.elementAt(start - 4)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 2)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                callable = (BasicListExpression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = (Expression) ((Symbol) values.peek()).value;

                ConstrainedVariableDefinition def = new ConstrainedVariableDefinition(variableName,
                        NamedArgument.makeConstraints(variableName, (BasicListExpression) callable),
                        (Expression) length);

                result = this.parser.getSymbolFactory().newSymbol("constrainedVariableDefinition", 49,
                        (Symbol) values.elementAt(start - 4),
                        (Symbol) values.peek(), def);
                break;
            }

            // Five items: name four below, one class name two below wrapped in a Vector, initial
            // value at the top.
            case 139: {
                leftStartLine = ((Symbol) values.elementAt(start - 4)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 4)).right;

                String variableName = (String) ((Symbol) values.elementAt(start - 4)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 2)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                String className = (String) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = (Expression) ((Symbol) values.peek()).value;

                Vector classList = new Vector(1);
                classList.addElement(className);

                ConstrainedVariableDefinition def = new ConstrainedVariableDefinition(variableName, classList,
                        (Expression) length);

                result = this.parser.getSymbolFactory().newSymbol("constrainedVariableDefinition", 49,
                        (Symbol) values.elementAt(start - 4),
                        (Symbol) values.peek(), def);
                break;
            }

            // Same shape as production 136 but builds a ConstrainedPattern for matching, which has
            // no initial value.
            case 140: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                String variableName = (String) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                String className = (String) ((Symbol) values.peek()).value;

                Vector cl = new Vector(1);
                cl.addElement(className);

                ConstrainedPattern def2 = new ConstrainedPattern(variableName, cl);

                result = this.parser.getSymbolFactory().newSymbol("constrainedPatternDefinition", 50,
                        (Symbol) values.elementAt(start - 2),
                        (Symbol) values.peek(), def2);
                break;
            }

            // Pattern counterpart of production 137: constraints come from makeConstraints with
            // the same name and list.
            case 141: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                String variableName = (String) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                callable = (BasicListExpression) ((Symbol) values.peek()).value;

                ConstrainedPattern def2 = new ConstrainedPattern(variableName,
                        NamedArgument.makeConstraints(variableName, (BasicListExpression) callable));

                result = this.parser.getSymbolFactory().newSymbol("constrainedPatternDefinition", 50,
                        (Symbol) values.elementAt(start - 2),
                        (Symbol) values.peek(), def2);
                break;
            }

            // A plain name becomes a Pattern through Pattern.forName.
            case 142: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                callable = ((Symbol) values.peek()).value;

                Pattern df2 = Pattern.forName((String) callable);

                result = this.parser.getSymbolFactory().newSymbol("patternWithPossibleDefault", 51,
                        (Symbol) values.peek(), (Symbol) values.peek(),
                        df2);
                break;
            }

            // Five items: name three below the top and default expression one below;
            // PatternWithDefault.create pairs the pattern with that default.
            case 143: {
                leftStartLine = ((Symbol) values.elementAt(start - 3)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 3)).right;

                String variableName = (String) ((Symbol) values.elementAt(start - 3)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 1)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                callable = (Expression) ((Symbol) values.elementAt(start - 1)).value;

                PatternWithDefault df2 = PatternWithDefault.create(Pattern.forName(variableName),
                        (Expression) callable);

                result = this.parser.getSymbolFactory().newSymbol("patternWithPossibleDefault", 51,
                        (Symbol) values.elementAt(start - 4),
                        (Symbol) values.peek(), df2);
                break;
            }

            // Three items: the two expressions two below and at the top become the two arguments
            // of SolveExpression, in that order.
            case 144: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                target = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;
                SolveExpression solveExpr = new SolveExpression((Expression) target,
                        (Expression) value);
                result = this.parser.getSymbolFactory().newSymbol("solveExpression", 80,
                        (Symbol) values.elementAt(start - 2), (Symbol) values.peek(),
                        solveExpr);
                break;
            }

            // Three items: target two below the top, value at the top. Only an Assignable target
            // gives an assignment; otherwise the message names the target and its expression type,
            // and the symbol carries null.
            case 145: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                target = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                AssignmentExpression te = null;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;
                if (target instanceof Assignable) {
                    te = new AssignmentExpression((Assignable) target,
                            (Expression) value);
                } else if (target instanceof FunctionCallExpression) {
                    // A function call on the left gets an extra hint pointing to := for function
                    // definitions.
                    this.parser.report_error("Cannot assign to expression "
                            + this.parser.environment.format((Expression) target) + " (Type is "
                            + ((Expression) target).getExpressionType()
                            + ")\n  Suggestion:  Function definitions require := and not =", null);
                } else {
                    this.parser.report_error("Cannot assign to expression "
                            + this.parser.environment.format((Expression) target) + " (Type is "
                            + ((Expression) target).getExpressionType() + ")", null);
                }
                result = this.parser.getSymbolFactory().newSymbol("assignment", 15,
                        (Symbol) values.elementAt(start - 2), (Symbol) values.peek(), te);
                break;
            }

            // Same offsets as production 145, but any non-assignable target gets the shorter
            // message without the type.
            case 146: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                target = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                AssignmentExpression te = null;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;
                if (target instanceof Assignable) {
                    te = new AssignmentExpression((Assignable) target,
                            (Expression) value);
                } else {
                    this.parser.report_error("Cannot assign to expression "
                            + this.parser.environment.format((Expression) target), null);
                }

                result = this.parser.getSymbolFactory().newSymbol("assignment", 15,
                        (Symbol) values.elementAt(start - 2), (Symbol) values.peek(), te);
                break;
            }

            // The string at the top is turned into a DateFormatter now, and the assignment stores
            // it wrapped in a DateFormatterExpression.
            case 147: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                target = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                AssignmentExpression te = null;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                value = (String) ((Symbol) values.peek()).value;

                if (target instanceof Assignable) {
                    te = new AssignmentExpression((Assignable) target,
                            new DateFormatterExpression(new DateFormatter((String) value)));
                } else {
                    this.parser.report_error("Cannot assign to expression "
                            + this.parser.environment.format((Expression) target), null);
                }

                result = this.parser.getSymbolFactory().newSymbol("assignment", 15,
                        (Symbol) values.elementAt(start - 2), (Symbol) values.peek(), te);
                break;
            }

            // Three items: expression two below the top and pattern at the top become a
            // MatchExpression.
            case 148: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                target = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;
                MatchExpression matchExpr = new MatchExpression(
                        (Expression) target, (Expression) value);
                result = this.parser.getSymbolFactory().newSymbol("match", 44, (Symbol) values.elementAt(start - 2),
                        (Symbol) values.peek(),
                        matchExpr);
                break;
            }

            // Three items: the value two below the top is converted to the target expression at
            // the top.
            case 149: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                target = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;
                ConvertExpression convert = new ConvertExpression(
                        (Expression) target, (Expression) value);
                result = this.parser.getSymbolFactory().newSymbol("conversion", 14,
                        (Symbol) values.elementAt(start - 2), (Symbol) values.peek(),
                        convert);
                break;
            }

            // Same as production 149 but the target is a list, which selects the list form of
            // ConvertExpression.
            case 150: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                target = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                value = (BasicListExpression) ((Symbol) values.peek()).value;
                ConvertExpression convert = new ConvertExpression(
                        (Expression) target, (BasicListExpression) value);
                result = this.parser.getSymbolFactory().newSymbol("conversion", 14,
                        (Symbol) values.elementAt(start - 2), (Symbol) values.peek(),
                        convert);
                break;
            }

            // Conversion to a date format: the string at the top becomes a DateFormatter wrapped
            // as an expression, built at reduce time.
            case 151: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                target = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                value = (String) ((Symbol) values.peek()).value;
                ConvertExpression convert = new ConvertExpression(
                        (Expression) target, new DateFormatterExpression(new DateFormatter((String) value)));
                result = this.parser.getSymbolFactory().newSymbol("conversion", 14,
                        (Symbol) values.elementAt(start - 2), (Symbol) values.peek(),
                        convert);
                break;
            }

            // Three items: the two bounds two below and at the top become a RangeEnumeration.
            case 152: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = (Expression) ((Symbol) values.peek()).value;
                RangeEnumeration re = new RangeEnumeration(
                        (Expression) value, (Expression) length);
                result = this.parser.getSymbolFactory().newSymbol("rangeExpr", 45,
                        (Symbol) values.elementAt(start - 2), (Symbol) values.peek(),
                        re);
                break;
            }

            // Five items: expressions four below, two below and at the top become
            // RangeEnumeration's three arguments in that order.
            case 153: {
                leftStartLine = ((Symbol) values.elementAt(start - 4)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 4)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 4)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 2)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                length = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                target = (Expression) ((Symbol) values.peek()).value;
                RangeEnumeration re = new RangeEnumeration((Expression) value,
                        (Expression) length, (Expression) target);
                result = this.parser.getSymbolFactory().newSymbol("rangeExpr", 45,
                        (Symbol) values.elementAt(start - 4), (Symbol) values.peek(),
                        re);
                break;
            }

            case 154: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("rangeExpr", 45, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            // Five items: condition four below, then-value two below, else-value at the top; the
            // false flag marks the expression form, unlike the true passed by productions 122 to
            // 125.
            case 155: {
                leftStartLine = ((Symbol) values.elementAt(start - 4)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 4)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 4)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 2)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                length = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                target = (Expression) ((Symbol) values.peek()).value;
                IfExpression conditionalExpression = new IfExpression(
                        (Expression) value, (Expression) length, (Expression) target, false);
                result = this.parser.getSymbolFactory().newSymbol("conditionalExpr", 35,
                        (Symbol) values.elementAt(start - 4), (Symbol) values.peek(),
                        conditionalExpression);
                break;
            }

            case 156: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory()
                        .newSymbol("conditionalExpr", 35, (Symbol) values.peek(), (Symbol) values.peek(), value);
                break;
            }

            // Three items: operands two below and at the top. LogicalExpression.construct builds
            // the node and receives the environment, and its result is what the symbol carries.
            case 157: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = ((Symbol) values.peek()).value;
                result = LogicalExpression.construct((Expression) value, (Expression) length, LogicalOperator.OR,
                        this.parser.environment);
                result = this.parser.getSymbolFactory().newSymbol("orExpr", 43, (Symbol) values.elementAt(start - 2),
                        (Symbol) values.peek(),
                        result);
                break;
            }

            // Same OR construction as production 157; the two alternatives differ only in the
            // operator item, which is not read.
            case 158: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = ((Symbol) values.peek()).value;
                result = LogicalExpression.construct((Expression) value, (Expression) length, LogicalOperator.OR,
                        this.parser.environment);
                result = this.parser.getSymbolFactory().newSymbol("orExpr", 43, (Symbol) values.elementAt(start - 2),
                        (Symbol) values.peek(),
                        result);
                break;
            }

            // Same shape with LogicalOperator.XOR.
            case 159: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = ((Symbol) values.peek()).value;
                result = LogicalExpression.construct((Expression) value, (Expression) length, LogicalOperator.XOR,
                        this.parser.environment);
                result = this.parser.getSymbolFactory().newSymbol("orExpr", 43, (Symbol) values.elementAt(start - 2),
                        (Symbol) values.peek(),
                        result);
                break;
            }

            // Same shape with LogicalOperator.NOR.
            case 160: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = ((Symbol) values.peek()).value;
                result = LogicalExpression.construct((Expression) value, (Expression) length, LogicalOperator.NOR,
                        this.parser.environment);
                result = this.parser.getSymbolFactory().newSymbol("orExpr", 43, (Symbol) values.elementAt(start - 2),
                        (Symbol) values.peek(),
                        result);
                break;
            }

            case 161: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("orExpr", 43, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            // Three items joined with LogicalOperator.AND through construct, as in the OR cases.
            case 162: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = ((Symbol) values.peek()).value;
                result = LogicalExpression.construct((Expression) value, (Expression) length, LogicalOperator.AND,
                        this.parser.environment);
                result = this.parser.getSymbolFactory().newSymbol("andExpr", 42, (Symbol) values.elementAt(start - 2),
                        (Symbol) values.peek(),
                        result);
                break;
            }

            // Same shape with LogicalOperator.NAND.
            case 163: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = ((Symbol) values.peek()).value;
                result = LogicalExpression.construct((Expression) value, (Expression) length, LogicalOperator.NAND,
                        this.parser.environment);
                result = this.parser.getSymbolFactory().newSymbol("andExpr", 42, (Symbol) values.elementAt(start - 2),
                        (Symbol) values.peek(),
                        result);
                break;
            }

            // IMPLIES is built under the andExpr nonterminal, at the same level as AND and NAND.
            case 164: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = ((Symbol) values.peek()).value;
                result = LogicalExpression.construct((Expression) value, (Expression) length, LogicalOperator.IMPLIES,
                        this.parser.environment);
                result = this.parser.getSymbolFactory().newSymbol("andExpr", 42, (Symbol) values.elementAt(start - 2),
                        (Symbol) values.peek(),
                        result);
                break;
            }

            case 165: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("andExpr", 42, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            // Three items: left operand two below, the comparison type one below, right operand at
            // the top. Operands are appended in source order. Example: a and b with a less-than
            // type give a node of that type with children a then b.
            case 166: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 1)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                ComparisonType comparison = (ComparisonType) ((Symbol) values.elementAt(start - 1)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = (Expression) ((Symbol) values.peek()).value;

                ComparisonExpression compare = new ComparisonExpression(comparison);
                compare.appendChild((Expression) value);
                compare.appendChild((Expression) length);
                result = this.parser.getSymbolFactory().newSymbol("comparisonExpr", 34,
                        (Symbol) values.elementAt(start - 2), (Symbol) values.peek(),
                        compare);
                break;
            }

            // Three items: the two operands become a CompareExpression directly, with no
            // comparison type read.
            case 167: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = (Expression) ((Symbol) values.peek()).value;
                CompareExpression lcomp = new CompareExpression(
                        (Expression) value, (Expression) length);
                result = this.parser.getSymbolFactory()
                        .newSymbol("comparisonExpr", 34, (Symbol) values.elementAt(start - 2), (Symbol) values.peek(),
                                lcomp);
                break;
            }

            case 168: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory()
                        .newSymbol("comparisonExpr", 34, (Symbol) values.peek(), (Symbol) values.peek(), value);
                break;
            }

            // Productions 169 to 171 pass a single child through as mathExpr; production 170
            // checks that it is a BasicListExpression.
            case 169: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("mathExpr", 32, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            case 170: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (BasicListExpression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("mathExpr", 32, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            case 171: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("mathExpr", 32, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            case 172: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = (Expression) ((Symbol) values.peek()).value;
                ConformsExpression conformsExpr = new ConformsExpression((Expression) value,
                        (Expression) length);
                result = this.parser.getSymbolFactory().newSymbol("conformsExpr", 36,
                        (Symbol) values.elementAt(start - 2), (Symbol) values.peek(),
                        conformsExpr);
                break;
            }

            // Three items: dividend two below the top, divisor at the top.
            case 173: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = ((Symbol) values.peek()).value;
                // This production uses MultiplyExpression.divide, the same call as productions
                // 186 and 188, rather than multiplyTwo.
                result = MultiplyExpression.divide((Expression) value, (Expression) length, this.parser.environment);
                result = this.parser.getSymbolFactory().newSymbol("lowPrecDivExpr", 22,
                        (Symbol) values.elementAt(start - 2), (Symbol) values.peek(),
                        result);
                break;
            }

            case 174: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory()
                        .newSymbol("lowPrecDivExpr", 22, (Symbol) values.peek(), (Symbol) values.peek(), value);
                break;
            }

            // Three items: addOrCombine receives both operands and the environment and returns the
            // node carried by the symbol.
            case 175: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = ((Symbol) values.peek()).value;

                result = AddExpression.addOrCombine((Expression) value,
                        (Expression) length, this.parser.environment);
                result = this.parser.getSymbolFactory().newSymbol("addExpr", 20, (Symbol) values.elementAt(start - 2),
                        (Symbol) values.peek(),
                        result);
                break;
            }

            // Four items: the left operand is three below the top, so two items stand between the
            // operands and neither is read.
            case 176: {
                leftStartLine = ((Symbol) values.elementAt(start - 3)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 3)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 3)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = ((Symbol) values.peek()).value;

                result = AddExpression.addOrCombine((Expression) value,
                        (Expression) length, this.parser.environment);
                result = this.parser.getSymbolFactory().newSymbol("addExpr", 20, (Symbol) values.elementAt(start - 3),
                        (Symbol) values.peek(),
                        result);
                break;
            }

            // Three items: AddExpression.subtract builds left minus right.
            case 177: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = ((Symbol) values.peek()).value;

                result = AddExpression.subtract((Expression) value, (Expression) length,
                        this.parser.environment);
                result = this.parser.getSymbolFactory().newSymbol("addExpr", 20, (Symbol) values.elementAt(start - 2),
                        (Symbol) values.peek(),
                        result);
                break;
            }

            // Subtraction with four items, offsets as in production 176.
            case 178: {
                leftStartLine = ((Symbol) values.elementAt(start - 3)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 3)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 3)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = ((Symbol) values.peek()).value;

                result = AddExpression.subtract((Expression) value, (Expression) length,
                        this.parser.environment);
                result = this.parser.getSymbolFactory().newSymbol("addExpr", 20, (Symbol) values.elementAt(start - 3),
                        (Symbol) values.peek(),
                        result);
                break;
            }

            case 179: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("addExpr", 20, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            // Two items: the operand one below the top is squared through ExpressionHelper.power
            // with ExpressionConstants.TWO; the top item is not read.
            case 180: {
                leftStartLine = ((Symbol) values.elementAt(start - 1)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                result = ExpressionHelper.power((Expression) ((Symbol) values.elementAt(start - 1)).value,
                        ExpressionConstants.TWO, this.parser.environment);
                result = this.parser.getSymbolFactory().newSymbol("postExpr", 33,
                        (Symbol) values.elementAt(start - 1), (Symbol) values.peek(),
                        result);
                break;
            }

            // Same shape as production 180 with ExpressionConstants.THREE, so the operand is
            // cubed.
            case 181: {
                leftStartLine = ((Symbol) values.elementAt(start - 1)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                result = ExpressionHelper.power((Expression) ((Symbol) values.elementAt(start - 1)).value,
                        ExpressionConstants.THREE, this.parser.environment);
                result = this.parser.getSymbolFactory().newSymbol("postExpr", 33,
                        (Symbol) values.elementAt(start - 1), (Symbol) values.peek(),
                        result);
                break;
            }

            case 182: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("postExpr", 33, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            // Three items: multiplyTwo builds the product of the operands two below and at the
            // top.
            case 183: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = ((Symbol) values.peek()).value;

                result = MultiplyExpression.multiplyTwo((Expression) value,
                        (Expression) length, this.parser.environment);
                result = this.parser.getSymbolFactory().newSymbol("mulExpr", 19, (Symbol) values.elementAt(start - 2),
                        (Symbol) values.peek(),
                        result);
                break;
            }

            // Four items: left operand three below the top, right operand at the top.
            case 184: {
                leftStartLine = ((Symbol) values.elementAt(start - 3)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 3)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 3)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = ((Symbol) values.peek()).value;

                // The right operand follows a minus sign and is negated. For example, 6 * -3 becomes
                // 6 * (-1 3), which is -18.
                result = MultiplyExpression.multiplyTwo(
                        (Expression) value,
                        MultiplyExpression.multiplyTwo(ExpressionConstants.NEGATIVE_ONE, (Expression) length,
                                this.parser.environment),
                        this.parser.environment);
                result = this.parser.getSymbolFactory().newSymbol("mulExpr", 19, (Symbol) values.elementAt(start - 3),
                        (Symbol) values.peek(),
                        result);
                break;
            }

            // Two adjacent operands with nothing between them are multiplied. Example: operands 3
            // and x give the product 3 x.
            case 185: {
                leftStartLine = ((Symbol) values.elementAt(start - 1)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 1)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = ((Symbol) values.peek()).value;

                result = MultiplyExpression.multiplyTwo((Expression) value,
                        (Expression) length, this.parser.environment);
                result = this.parser.getSymbolFactory().newSymbol("mulExpr", 19, (Symbol) values.elementAt(start - 1),
                        (Symbol) values.peek(),
                        result);
                break;
            }

            // Three items: divide receives dividend and divisor and returns the node carried by
            // the symbol.
            case 186: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = ((Symbol) values.peek()).value;

                result = MultiplyExpression.divide((Expression) value, (Expression) length, this.parser.environment);
                result = this.parser.getSymbolFactory().newSymbol("mulExpr", 19, (Symbol) values.elementAt(start - 2),
                        (Symbol) values.peek(),
                        result);
                break;
            }

            // Four items: the divisor at the top is negated first. Example: 6 and 3 give 6 divided
            // by (-1 3), which is -2.
            case 187: {
                leftStartLine = ((Symbol) values.elementAt(start - 3)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 3)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 3)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = ((Symbol) values.peek()).value;

                result = MultiplyExpression.divide(
                        (Expression) value,
                        MultiplyExpression.multiplyTwo(ExpressionConstants.NEGATIVE_ONE, (Expression) length,
                                this.parser.environment),
                        this.parser.environment);
                result = this.parser.getSymbolFactory().newSymbol("mulExpr", 19, (Symbol) values.elementAt(start - 3),
                        (Symbol) values.peek(),
                        result);
                break;
            }

            // Another division alternative with the same offsets as production 186.
            case 188: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = ((Symbol) values.peek()).value;

                result = MultiplyExpression.divide((Expression) value, (Expression) length, this.parser.environment);
                result = this.parser.getSymbolFactory().newSymbol("mulExpr", 19, (Symbol) values.elementAt(start - 2),
                        (Symbol) values.peek(),
                        result);
                break;
            }

            // Negated-divisor division with the same offsets as production 187.
            case 189: {
                leftStartLine = ((Symbol) values.elementAt(start - 3)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 3)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 3)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = ((Symbol) values.peek()).value;

                result = MultiplyExpression.divide(
                        (Expression) value,
                        MultiplyExpression.multiplyTwo(ExpressionConstants.NEGATIVE_ONE, (Expression) length,
                                this.parser.environment),
                        this.parser.environment);
                result = this.parser.getSymbolFactory().newSymbol("mulExpr", 19, (Symbol) values.elementAt(start - 3),
                        (Symbol) values.peek(),
                        result);
                break;
            }

            // Builds a DivExpression node directly from the two operands instead of calling
            // MultiplyExpression.divide.
            case 190: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = (Expression) ((Symbol) values.peek()).value;

                DivExpression divExpr = new DivExpression((Expression) value,
                        (Expression) length);
                result = this.parser.getSymbolFactory().newSymbol("mulExpr", 19, (Symbol) values.elementAt(start - 2),
                        (Symbol) values.peek(),
                        divExpr);
                break;
            }

            case 191: {
                leftStartLine = ((Symbol) values.elementAt(start - 3)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 3)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 3)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = (Expression) ((Symbol) values.peek()).value;

                // The right operand follows a minus sign and is negated before the DivExpression is
                // built.
                DivExpression divExpr = new DivExpression((Expression) value,
                        MultiplyExpression.multiplyTwo(ExpressionConstants.NEGATIVE_ONE, (Expression) length,
                                this.parser.environment));
                result = this.parser.getSymbolFactory().newSymbol("mulExpr", 19, (Symbol) values.elementAt(start - 3),
                        (Symbol) values.peek(),
                        divExpr);
                break;
            }

            // Same as production 190, for another operator alternative.
            case 192: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = (Expression) ((Symbol) values.peek()).value;

                DivExpression divExpr = new DivExpression((Expression) value,
                        (Expression) length);
                result = this.parser.getSymbolFactory().newSymbol("mulExpr", 19, (Symbol) values.elementAt(start - 2),
                        (Symbol) values.peek(),
                        divExpr);
                break;
            }

            // Same as production 191: four items and a negated right operand inside a
            // DivExpression.
            case 193: {
                leftStartLine = ((Symbol) values.elementAt(start - 3)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 3)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 3)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = (Expression) ((Symbol) values.peek()).value;

                DivExpression divExpr = new DivExpression((Expression) value,
                        MultiplyExpression.multiplyTwo(ExpressionConstants.NEGATIVE_ONE, (Expression) length,
                                this.parser.environment));
                result = this.parser.getSymbolFactory().newSymbol("mulExpr", 19, (Symbol) values.elementAt(start - 3),
                        (Symbol) values.peek(),
                        divExpr);
                break;
            }

            // Three items: ModExpression holds the operands two below and at the top.
            case 194: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = (Expression) ((Symbol) values.peek()).value;

                ModExpression modExpr = new ModExpression((Expression) value, (Expression) length);

                result = this.parser.getSymbolFactory().newSymbol("mulExpr", 19, (Symbol) values.elementAt(start - 2),
                        (Symbol) values.peek(),
                        modExpr);
                break;
            }

            case 195: {
                leftStartLine = ((Symbol) values.elementAt(start - 3)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 3)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 3)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = (Expression) ((Symbol) values.peek()).value;

                // As in production 191, the right operand is negated before the ModExpression is
                // built.
                ModExpression modExpr = new ModExpression((Expression) value,
                        MultiplyExpression.multiplyTwo(ExpressionConstants.NEGATIVE_ONE, (Expression) length,
                                this.parser.environment));

                result = this.parser.getSymbolFactory().newSymbol("mulExpr", 19, (Symbol) values.elementAt(start - 3),
                        (Symbol) values.peek(),
                        modExpr);
                break;
            }

            // The span begins one below the top, so the leading sign item is covered.
            case 196: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                // Only the single operand is negated. For example, -4 becomes -1 4.
                result = MultiplyExpression.multiplyTwo(ExpressionConstants.NEGATIVE_ONE,
                        (Expression) ((Symbol) values.peek()).value, this.parser.environment);
                result = this.parser.getSymbolFactory().newSymbol("mulExpr", 19, (Symbol) values.elementAt(start - 1),
                        (Symbol) values.peek(),
                        result);
                break;
            }

            // The leading item is dropped and the operand passes through unchanged, with the span
            // starting at that leading item.
            case 197: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("mulExpr", 19, (Symbol) values.elementAt(start - 1),
                        (Symbol) values.peek(),
                        value);
                break;
            }

            // LogicalExpression.not wraps the operand at the top; productions 198 and 199 differ
            // only in the leading item.
            case 198: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                result = LogicalExpression.not((Expression) ((Symbol) values.peek()).value);
                result = this.parser.getSymbolFactory().newSymbol("mulExpr", 19, (Symbol) values.elementAt(start - 1),
                        (Symbol) values.peek(),
                        result);
                break;
            }

            case 199: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                result = LogicalExpression.not((Expression) ((Symbol) values.peek()).value);
                result = this.parser.getSymbolFactory().newSymbol("mulExpr", 19, (Symbol) values.elementAt(start - 1),
                        (Symbol) values.peek(),
                        result);
                break;
            }

            // A single child passes through as mulExpr.
            case 200: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("mulExpr", 19, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            // Three items: ExpressionHelper.power builds base two below raised to the exponent at
            // the top.
            case 201: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = ((Symbol) values.peek()).value;

                result = ExpressionHelper.power((Expression) value, (Expression) length, this.parser.environment);
                result = this.parser.getSymbolFactory().newSymbol("expExpr", 18, (Symbol) values.elementAt(start - 2),
                        (Symbol) values.peek(),
                        result);
                break;
            }

            case 202: {
                leftStartLine = ((Symbol) values.elementAt(start - 3)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 3)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 3)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = ((Symbol) values.peek()).value;

                // The exponent follows a minus sign and is negated. For example, 2 ^ -3 becomes
                // 2^(-1 3), which is 1/8.
                result = ExpressionHelper.power(
                        (Expression) value,
                        MultiplyExpression.multiplyTwo(ExpressionConstants.NEGATIVE_ONE, (Expression) length,
                                this.parser.environment),
                        this.parser.environment);
                result = this.parser.getSymbolFactory().newSymbol("expExpr", 18, (Symbol) values.elementAt(start - 3),
                        (Symbol) values.peek(),
                        result);
                break;
            }

            // The operand is at the top after one leading item and is raised to
            // ExpressionConstants.THREE.
            case 203: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                result = ExpressionHelper.power(
                        (Expression) ((Symbol) values.peek()).value, ExpressionConstants.THREE,
                                this.parser.environment);
                result = this.parser.getSymbolFactory().newSymbol("expExpr", 18, (Symbol) values.elementAt(start - 1),
                        (Symbol) values.peek(),
                        result);
                break;
            }

            // Same shape as production 203, raising the operand to ExpressionConstants.TWO.
            case 204: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                result = ExpressionHelper.power(
                        (Expression) ((Symbol) values.peek()).value, ExpressionConstants.TWO, this.parser.environment);
                result = this.parser.getSymbolFactory().newSymbol("expExpr", 18, (Symbol) values.elementAt(start - 1),
                        (Symbol) values.peek(),
                        result);
                break;
            }

            // The operand at the top passes through unchanged, and the span starts one item lower.
            case 205: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("expExpr", 18, (Symbol) values.elementAt(start - 1),
                        (Symbol) values.peek(),
                        value);
                break;
            }

            // Two items: base one below the top and an exponent token at the top whose value is an
            // ExactNumber, wrapped by ExpressionConstants.construct. Example: a token value of 3
            // raises the base to 3.
            case 206: {
                leftStartLine = ((Symbol) values.elementAt(start - 1)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 1)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = ((Symbol) values.peek()).value;

                result = ExpressionHelper.power((Expression) value,
                        ExpressionConstants.construct((ExactNumber) length), this.parser.environment);
                result = this.parser.getSymbolFactory().newSymbol("expExpr", 18, (Symbol) values.elementAt(start - 1),
                        (Symbol) values.peek(),
                        result);
                break;
            }

            // A single child passes through as expExpr.
            case 207: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("expExpr", 18, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            // Two items: the operand one below the top becomes a FactorialExpression; the top item
            // is not read.
            case 208: {
                leftStartLine = ((Symbol) values.elementAt(start - 1)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 1)).value;

                FactorialExpression fe = new FactorialExpression((Expression) value);
                result = this.parser.getSymbolFactory().newSymbol("factorialExpr", 21,
                        (Symbol) values.elementAt(start - 1), (Symbol) values.peek(),
                        fe);
                break;
            }

            case 209: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("factorialExpr", 21, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            // Three items: expressions two below and at the top become the two arguments of
            // NumberBaseExpression, in that order.
            case 210: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = (Expression) ((Symbol) values.peek()).value;

                NumberBaseExpression be = new NumberBaseExpression((Expression) value, (Expression) length);

                result = this.parser.getSymbolFactory().newSymbol("baseExpr", 17,
                        (Symbol) values.elementAt(start - 2), (Symbol) values.peek(),
                        be);
                break;
            }

            // Productions 211 and 212 pass a single child through as baseExpr.
            case 211: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("baseExpr", 17, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            case 212: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("baseExpr", 17, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            // Three items: the middle value passes through unchanged, so no node is built for the
            // surrounding items.
            case 213: {
                leftStartLine = ((Symbol) values.elementAt(start - 1)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                value = (Expression) ((Symbol) values.elementAt(start - 1)).value;

                result = this.parser.getSymbolFactory().newSymbol("parenthesizedExpression", 9,
                        (Symbol) values.elementAt(start - 2),
                        (Symbol) values.peek(), value);
                break;
            }

            // Numeric literals become constants at reduce time. This case takes an ExactNumber,
            // production 215 a DecimalNumber, and productions 216 and 217 a NumberValue, each
            // through its own construct overload.
            case 214: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = ((Symbol) values.peek()).value;

                ExpressionConstants unit = ExpressionConstants.construct((ExactNumber) value);

                result = this.parser.getSymbolFactory().newSymbol("unitpart", 16, (Symbol) values.peek(),
                        (Symbol) values.peek(), unit);
                break;
            }

            case 215: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = ((Symbol) values.peek()).value;

                ExpressionConstants unit = ExpressionConstants.construct((DecimalNumber) value);

                result = this.parser.getSymbolFactory().newSymbol("unitpart", 16, (Symbol) values.peek(),
                        (Symbol) values.peek(), unit);
                break;
            }

            case 216: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = ((Symbol) values.peek()).value;

                ExpressionConstants unit = ExpressionConstants.construct((NumberValue) value);

                result = this.parser.getSymbolFactory().newSymbol("unitpart", 16, (Symbol) values.peek(),
                        (Symbol) values.peek(), unit);
                break;
            }

            case 217: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = ((Symbol) values.peek()).value;

                ExpressionConstants unit = ExpressionConstants.construct((NumberValue) value);

                result = this.parser.getSymbolFactory().newSymbol("unitpart", 16, (Symbol) values.peek(),
                        (Symbol) values.peek(), unit);
                break;
            }

            // A single item stands for the constant one, given as the shared
            // ExpressionConstants.UNITY.
            case 218: {
                ExpressionConstants unit = ExpressionConstants.UNITY;

                result = this.parser.getSymbolFactory().newSymbol("unitpart", 16, (Symbol) values.peek(),
                        (Symbol) values.peek(), unit);
                break;
            }

            // The identifier text is wrapped in a SymbolExpression; nothing is looked up during
            // parsing.
            case 219: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (String) ((Symbol) values.peek()).value;

                SymbolExpression symbol = new SymbolExpression((String) value);
                result = this.parser.getSymbolFactory().newSymbol("unitpart", 16, (Symbol) values.peek(),
                        (Symbol) values.peek(), symbol);
                break;
            }

            // The string literal is parsed by InterpolatedString.parse at reduce time, and its
            // result is carried directly.
            case 220: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("unitpart", 16, (Symbol) values.peek(),
                        (Symbol) values.peek(),
                        InterpolatedString.parse((String) value));
                break;
            }

            // A single pattern string becomes a RegexExpression.
            case 221: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (String) ((Symbol) values.peek()).value;

                RegexExpression regex = new RegexExpression((String) value);
                result = this.parser.getSymbolFactory().newSymbol("unitpart", 16, (Symbol) values.peek(),
                        (Symbol) values.peek(), regex);
                break;
            }

            // Two strings, one below the top and at the top, become a SubstitutionExpression.
            case 222: {
                leftStartLine = ((Symbol) values.elementAt(start - 1)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                value = (String) ((Symbol) values.elementAt(start - 1)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = (String) ((Symbol) values.peek()).value;

                SubstitutionExpression substitution = new SubstitutionExpression((String) value,
                        (String) length);
                result = this.parser.getSymbolFactory().newSymbol("unitpart", 16,
                        (Symbol) values.elementAt(start - 1), (Symbol) values.peek(),
                        substitution);
                break;
            }

            // Two strings: pattern one below the top and a second string at the top go to the
            // two-argument RegexExpression.
            case 223: {
                leftStartLine = ((Symbol) values.elementAt(start - 1)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                value = (String) ((Symbol) values.elementAt(start - 1)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                length = (String) ((Symbol) values.peek()).value;

                RegexExpression regex = new RegexExpression((String) value, (String) length);
                result = this.parser.getSymbolFactory().newSymbol("unitpart", 16,
                        (Symbol) values.elementAt(start - 1), (Symbol) values.peek(),
                        regex);
                break;
            }

            // Three strings two below, one below and at the top, plus the environment, go to the
            // four-argument SubstitutionExpression.
            case 224: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                value = (String) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 1)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                length = (String) ((Symbol) values.elementAt(start - 1)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                target = (String) ((Symbol) values.peek()).value;

                SubstitutionExpression substitution = new SubstitutionExpression((String) value, (String) length,
                        (String) target, this.parser.environment);
                result = this.parser.getSymbolFactory().newSymbol("unitpart", 16,
                        (Symbol) values.elementAt(start - 2), (Symbol) values.peek(),
                        substitution);
                break;
            }

            // The shared NullExpression.INSTANCE is used instead of a new object.
            case 225: {
                result = this.parser.getSymbolFactory().newSymbol("unitpart", 16, (Symbol) values.peek(),
                        (Symbol) values.peek(),
                        NullExpression.INSTANCE);
                break;
            }

            // Date literal text is parsed during parsing with the date parser manager, so formats
            // added earlier in the same input by production 65 apply.
            case 226: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (String) ((Symbol) values.peek()).value;

                DateTime dateParsed = this.parser.environment.getDateParserManager().parse((String) value);

                Expression d;

                // A failed parse prints a message and keeps the text as a string wrapped in #
                // marks. Example: text abc that cannot be parsed becomes the string #abc#.
                if (dateParsed == null) {
                    this.parser.environment.outputln("Can't parse date " + value);
                    d = new StringValue2("#" + (String) value + "#");
                } else {
                    d = new DateExpression(dateParsed);
                }

                result = this.parser.getSymbolFactory().newSymbol("unitpart", 16, (Symbol) values.peek(),
                        (Symbol) values.peek(), d);
                break;
            }

            // Productions 227 to 231 pass a single child through as unitpart; production 230
            // checks that it is a ConstrainedPattern.
            case 227: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("unitpart", 16, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            case 228: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("unitpart", 16, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            case 229: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("unitpart", 16, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            case 230: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (ConstrainedPattern) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("unitpart", 16, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            case 231: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory().newSymbol("unitpart", 16, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            // Embedded action run as soon as the interface name is on the stack, before any
            // interface part reduces, so production 238 has a target. Its marker symbol carries
            // null.
            case 232: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (String) ((Symbol) values.peek()).value;

                this.parser.currentInterface = new InterfaceDefinition((String) value);

                result = this.parser.getSymbolFactory().newSymbol("NT$0", 82, (Symbol) values.peek(), (Object) null);
                break;
            }

            // The interface name is five below the top, the marker four below, and the parts one
            // below, with the span from six below. The interface registered is the one built in
            // currentInterface, not the parts value.
            case 233: {
                // Result of the embedded action that opened this interface
                Object actionResult = ((Symbol) values.elementAt(start - 4)).value;

                leftStartLine = ((Symbol) values.elementAt(start - 5)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 5)).right;

                target = (String) ((Symbol) values.elementAt(start - 5)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 1)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                value = (InterfaceDefinition) ((Symbol) values.elementAt(start - 1)).value;

                this.parser.bootstrapInterface.addInterface((String) target, this.parser.currentInterface);

                // Cleared after registration, so the next interface starts fresh from production
                // 232.
                this.parser.currentInterface = null;

                result = this.parser.getSymbolFactory().newSymbol("interfaceSpecification", 69,
                        (Symbol) values.elementAt(start - 6),
                        (Symbol) values.peek(), actionResult);
                break;
            }

            // interfaceParts alternatives only carry null; methods reach the interface through
            // currentInterface instead of through these values.
            case 234: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                value = (InterfaceDefinition) ((Symbol) values.elementAt(start - 2)).value;

                result = this.parser.getSymbolFactory().newSymbol("interfaceParts", 71,
                        (Symbol) values.elementAt(start - 2), (Symbol) values.peek(),
                        null);
                break;
            }

            case 235: {
                leftStartLine = ((Symbol) values.elementAt(start - 1)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                value = (InterfaceDefinition) ((Symbol) values.elementAt(start - 1)).value;

                result = this.parser.getSymbolFactory().newSymbol("interfaceParts", 71,
                        (Symbol) values.elementAt(start - 1), (Symbol) values.peek(),
                        null);
                break;
            }

            case 236: {
                leftStartLine = ((Symbol) values.elementAt(start - 1)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                value = ((Symbol) values.elementAt(start - 1)).value;

                result = this.parser.getSymbolFactory().newSymbol("interfaceParts", 71,
                        (Symbol) values.elementAt(start - 1), (Symbol) values.peek(),
                        null);
                break;
            }

            case 237: {
                value = null;

                result = this.parser.getSymbolFactory().newSymbol("interfaceParts", 71, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            // Adds the method signature at the top to the open interface right away.
            case 238: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (Definition) ((Symbol) values.peek()).value;

                this.parser.currentInterface.addMethod((Definition) value);

                result = this.parser.getSymbolFactory().newSymbol("interfacePart", 73, (Symbol) values.peek(),
                        (Symbol) values.peek(), null);
                break;
            }

            case 239: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (String) ((Symbol) values.peek()).value;

                // Opens the class that productions 245 to 256 fill. It is held in currentClass until
                // production 240 registers it and clears the field.
                this.parser.currentClass = new ClassDefinition((String) value);
                // Marker symbol with a null value; production 240 reads it back as actionResult.
                result = this.parser.getSymbolFactory().newSymbol("NT$1", 83, (Symbol) values.peek(), (Object) null);
                break;
            }

            // Class name six below the top, marker five below, parts at the top, span from seven
            // below; all parts have already been added to currentClass by the time this runs.
            case 240: {
                // Result of the embedded action that opened this class
                Object actionResult = ((Symbol) values.elementAt(start - 5)).value;

                leftStartLine = ((Symbol) values.elementAt(start - 6)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 6)).right;

                target = (String) ((Symbol) values.elementAt(start - 6)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                value = ((Symbol) values.peek()).value;

                // An existing class of the same name only produces a message; addClass below runs
                // in either case.
                if (this.parser.environment.getClassManager().findClass((String) target) != null) {
                    this.parser.report_error("Error: class " + ((String) target) + " is already defined.", null);
                }

                this.parser.bootstrapClass.addClass((String) target, this.parser.currentClass);

                // A class object, when one is created, is declared as a global variable under the
                // class name.
                ClassObject firstObject = this.parser.currentClass.createClassObject();
                if (firstObject != null) {
                    this.parser.environment.declareGlobalVariable((String) target, null, firstObject);
                }

                // Interface conformance is checked only after all class parts have been added,
                // because methods from any part may satisfy an interface. A failure is reported
                // through parser.report_error with the exception's text.
                try {
                    this.parser.currentClass.verifyInterfaces(this.parser.environment.getInterfaceManager());
                } catch (InterfaceImplementationException ime) {
                    this.parser.report_error(ime.toString(), null);
                }

                // Cleared after registration, so the next class starts fresh from production 239.
                this.parser.currentClass = null;

                result = this.parser.getSymbolFactory()
                        .newSymbol("classSpecification", 74, (Symbol) values.elementAt(start - 7),
                                (Symbol) values.peek(), actionResult);
                break;
            }

            // classParts alternatives carry null; the parts act on currentClass directly.
            case 241: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                value = ((Symbol) values.elementAt(start - 2)).value;

                result = this.parser.getSymbolFactory().newSymbol("classParts", 75,
                        (Symbol) values.elementAt(start - 2), (Symbol) values.peek(),
                        null);

                break;
            }

            case 242: {
                leftStartLine = ((Symbol) values.elementAt(start - 1)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                value = ((Symbol) values.elementAt(start - 1)).value;

                result = this.parser.getSymbolFactory().newSymbol("classParts", 75,
                        (Symbol) values.elementAt(start - 1), (Symbol) values.peek(),
                        null);

                break;
            }

            case 243: {
                leftStartLine = ((Symbol) values.elementAt(start - 1)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                value = ((Symbol) values.elementAt(start - 1)).value;

                result = this.parser.getSymbolFactory().newSymbol("classParts", 75,
                        (Symbol) values.elementAt(start - 1), (Symbol) values.peek(),
                        null);

                break;
            }

            case 244: {
                value = null;

                result = this.parser.getSymbolFactory().newSymbol("classParts", 75, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            // Two items: the variable declaration at the top after one leading item.
            case 245: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (NamedArgument) ((Symbol) values.peek()).value;

                // Class variables, declared with a leading "class", and instance variables, which
                // production 246 handles, go to different lists on the open class.
                this.parser.currentClass.addClassVariable((NamedArgument) value);

                result = this.parser.getSymbolFactory().newSymbol("classPart", 76,
                        (Symbol) values.elementAt(start - 1), (Symbol) values.peek(), null);
                break;
            }

            // A single declaration with no leading item goes to the instance variable list.
            case 246: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (NamedArgument) ((Symbol) values.peek()).value;

                this.parser.currentClass.addInstanceVariable((NamedArgument) value);

                result = this.parser.getSymbolFactory().newSymbol("classPart", 76, (Symbol) values.peek(),
                        (Symbol) values.peek(), null);
                break;
            }

            // Three items: constructor signature two below the top and body at the top, added to
            // the open class.
            case 247: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                definition = (Definition) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                this.parser.currentClass.addConstructor((Definition) definition,
                        (Expression) value);

                result = this.parser.getSymbolFactory().newSymbol("classPart", 76,
                        (Symbol) values.elementAt(start - 2), (Symbol) values.peek(),
                        null);
                break;
            }

            // Four items: the signature three below the top, with an extra unread item before the
            // body.
            case 248: {
                leftStartLine = ((Symbol) values.elementAt(start - 3)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 3)).right;

                definition = (Definition) ((Symbol) values.elementAt(start - 3)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                this.parser.currentClass.addConstructor((Definition) definition,
                        (Expression) value);

                result = this.parser.getSymbolFactory().newSymbol("classPart", 76,
                        (Symbol) values.elementAt(start - 3), (Symbol) values.peek(),
                        null);
                break;
            }

            // Signature two below the top and body at the top become a method keyed by the
            // signature's name; the span starts three below, covering a leading item.
            case 249: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                definition = (Definition) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                this.parser.currentClass.addMethod(((Definition) definition).getName(),
                        new BasicFunctionDefinition((Definition) definition, (Expression) value));

                result = this.parser.getSymbolFactory().newSymbol("classPart", 76,
                        (Symbol) values.elementAt(start - 3), (Symbol) values.peek(),
                        null);
                break;
            }

            // Like production 249 with one more item: signature three below, span from four below.
            case 250: {
                leftStartLine = ((Symbol) values.elementAt(start - 3)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 3)).right;

                definition = (Definition) ((Symbol) values.elementAt(start - 3)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                this.parser.currentClass.addMethod(((Definition) definition).getName(),
                        new BasicFunctionDefinition((Definition) definition, (Expression) value));

                result = this.parser.getSymbolFactory().newSymbol("classPart", 76,
                        (Symbol) values.elementAt(start - 4), (Symbol) values.peek(),
                        null);

                break;
            }

            // Method with no leading item: signature two below the top, span from there.
            case 251: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                definition = (Definition) ((Symbol) values.elementAt(start - 2)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                this.parser.currentClass.addMethod(((Definition) definition).getName(),
                        new BasicFunctionDefinition((Definition) definition, (Expression) value));

                result = this.parser.getSymbolFactory().newSymbol("classPart", 76,
                        (Symbol) values.elementAt(start - 2), (Symbol) values.peek(),
                        null);

                break;
            }

            // Method with no leading item and one extra item before the body: signature three
            // below.
            case 252: {
                leftStartLine = ((Symbol) values.elementAt(start - 3)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 3)).right;

                definition = (Definition) ((Symbol) values.elementAt(start - 3)).value;

                rightStartLine = ((Symbol) values.peek()).left;
                rightStartColumn = ((Symbol) values.peek()).right;

                value = (Expression) ((Symbol) values.peek()).value;

                this.parser.currentClass.addMethod(((Definition) definition).getName(),
                        new BasicFunctionDefinition((Definition) definition, (Expression) value));

                result = this.parser.getSymbolFactory().newSymbol("classPart", 76,
                        (Symbol) values.elementAt(start - 3), (Symbol) values.peek(),
                        null);

                break;
            }

            // The interface names have already been added by productions 255 and 256, so the list
            // itself carries null.
            case 253: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = ((Symbol) values.peek()).value;

                result = this.parser.getSymbolFactory()
                        .newSymbol("implementsList", 77, (Symbol) values.elementAt(start - 1), (Symbol) values.peek(),
                                null);
                break;
            }

            // Empty implements list; the symbol carries null.
            case 254: {
                value = null;

                result = this.parser.getSymbolFactory().newSymbol("implementsList", 77, (Symbol) values.peek(), value);
                break;
            }

            // Three items: the interface name at the top is added to the open class, and the span
            // starts two below.
            case 255: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (String) ((Symbol) values.peek()).value;

                this.parser.currentClass.addImplementedInterface((String) value);

                result = this.parser.getSymbolFactory()
                        .newSymbol("implementsParts", 78, (Symbol) values.elementAt(start - 2),
                                (Symbol) values.peek(), null);
                break;
            }

            // First interface name, added the same way from a single item.
            case 256: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (String) ((Symbol) values.peek()).value;

                this.parser.currentClass.addImplementedInterface((String) value);

                result = this.parser.getSymbolFactory().newSymbol("implementsParts", 78, (Symbol) values.peek(),
                        (Symbol) values.peek(), null);
                break;
            }

            // The parameter list at the top becomes a Definition named "new", the form productions
            // 247 and 248 pass to addConstructor.
            case 257: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (BasicListExpression) ((Symbol) values.peek()).value;

                definition = new Definition("new", (BasicListExpression) value);

                result = this.parser.getSymbolFactory().newSymbol("constructorSignature", 79,
                        (Symbol) values.elementAt(start - 1), (Symbol) values.peek(),
                        definition);
                break;
            }

            // Embedded action that sets the active rule set by name before any rule inside the
            // block reduces.
            case 258: {
                leftStartLine = ((Symbol) values.peek()).left;
                leftStartColumn = ((Symbol) values.peek()).right;

                value = (String) ((Symbol) values.peek()).value;

                this.parser.environment.getTransformationRuleManager().setActiveRuleSet((String) value);
                result = this.parser.getSymbolFactory().newSymbol("NT$2", 84, (Symbol) values.peek(), (Object) null);
                break;
            }

            // Name five below the top, marker four below, parts one below, span from six below;
            // after the block's rules have reduced, the active rule set goes back to null.
            case 259: {
                // Result of the embedded action that opened this rule set
                Object actionResult = ((Symbol) values.elementAt(start - 4)).value;

                leftStartLine = ((Symbol) values.elementAt(start - 5)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 5)).right;

                target = (String) ((Symbol) values.elementAt(start - 5)).value;

                rightStartLine = ((Symbol) values.elementAt(start - 1)).left;
                rightStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                value = ((Symbol) values.elementAt(start - 1)).value;

                this.parser.environment.getTransformationRuleManager().setActiveRuleSet(null);

                result = this.parser.getSymbolFactory().newSymbol("transformationsSpecification", 70,
                        (Symbol) values.elementAt(start - 6),
                        (Symbol) values.peek(), actionResult);
                break;
            }

            // transformationsParts alternatives carry null; each rule was already added when it
            // reduced.
            case 260: {
                leftStartLine = ((Symbol) values.elementAt(start - 2)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 2)).right;

                value = ((Symbol) values.elementAt(start - 2)).value;

                result = this.parser.getSymbolFactory()
                        .newSymbol("transformationsParts", 72, (Symbol) values.elementAt(start - 2),
                                (Symbol) values.peek(), null);
                break;
            }

            case 261: {
                leftStartLine = ((Symbol) values.elementAt(start - 1)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                value = ((Symbol) values.elementAt(start - 1)).value;

                result = this.parser.getSymbolFactory()
                        .newSymbol("transformationsParts", 72, (Symbol) values.elementAt(start - 1),
                                (Symbol) values.peek(), null);
                break;
            }

            case 262: {
                leftStartLine = ((Symbol) values.elementAt(start - 1)).left;
                leftStartColumn = ((Symbol) values.elementAt(start - 1)).right;

                value = (TransformationPart) ((Symbol) values.elementAt(start - 1)).value;

                result = this.parser.getSymbolFactory()
                        .newSymbol("transformationsParts", 72, (Symbol) values.elementAt(start - 1),
                                (Symbol) values.peek(), null);
                break;
            }

            case 263: {
                value = null;

                result = this.parser.getSymbolFactory().newSymbol("transformationsParts", 72, (Symbol) values.peek(),
                        (Symbol) values.peek(), value);
                break;
            }

            // Reached when the tables name a production with no case here, which means the tables
            // and this switch were built from different grammars.
            default:
                throw new Exception("Invalid action number " + production
                        + "found in internal parse table");
            }
            // Every case assigns result from a call to getSymbolFactory().newSymbol, so this returns whatever that
            // call produced for the production.
            return (Symbol) result;
        }

        /**
         * Alias that forwards to reduce with the same arguments.
         */
        public final Symbol doAction(int production, lr_parser lrParser, Stack values, int start) throws Exception {
            return reduce(production, lrParser, values, start);
        }
    }
}
