package calrira.parser;
import calrira.expr.Environment;
import calrira.expr.Expression;
import calrira.builtin.FunctionLibrary;
import calrira.builtin.FunctionTable;
import calrira.object.BasicClassSource;
import calrira.object.BasicInterfaceSource;
import calrira.object.InterfaceDefinition;
import calrira.object.ValueType;
import calrira.units.BasicUnitSource;
import calrira.units.UnitSource;
import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;
import java_cup.runtime.SymbolFactory;
import java_cup.runtime.lr_parser;

import java.io.IOException;
import java.io.Reader;
import java.util.Stack;

public class BootstrapParser extends lr_parser
{
    protected ActionHandler actionHandler;
    protected Environment environment;
    protected BasicUnitSource bootstrapUnit;
    protected BasicInterfaceSource bootstrapInterface;
    protected BasicClassSource bootstrapClass;
    protected FunctionTable bootstrapFunction;
    protected Expression expression;
    protected ValueType valueType;
    protected InterfaceDefinition currentInterface;
    protected int errorCount;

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
    public BootstrapParser( Scanner tableSet )
    {
        super( tableSet );
    }

    /**
     * Creates a new instance of this parser.
     */
    public BootstrapParser( Scanner tableSet, SymbolFactory customPackedTable )
    {
        super( tableSet, customPackedTable );
    }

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

    @Override
    protected void init_actions()
    {
        // do_action relies on this handler, so these actions must be initialised before the first
        // reduction.
        actionHandler = new ActionHandler( this );
    }

    @Override
    public Symbol do_action( int actionNumber, lr_parser parser,
                             Stack stack, int tos ) throws Exception
    {
        return actionHandler.reduceChecked( actionNumber, parser,
                stack, tos );
    }

    /**
     * These start, EOF and error numbers must match the numbering used in the tables returned
     * above.
     */
    @Override
    public int start_state()
    {
        return 0;
    }

    @Override
    public int start_production()
    {
        return 1;
    }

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
        resetErrorCount();
    }

    /**
     * Each bootstrap source is looked up by name before one is created, so building several
     * parsers on the same environment reuses one set of sources instead of registering duplicates.
     * An existing source must be of the Basic or FunctionTable type cast to here, or construction
     * fails with a ClassCastException.
     */
    public BootstrapParser( Environment env )
    {
        this();

        environment = env;

        final String BOOTSTRAP_SOURCE = "BootstrapFunctionSource";

        // Make sure we have a unit source to bootstrap into.
        UnitSource unitSource = env.getUnitManager().getUnitSource(BOOTSTRAP_SOURCE);
        if (unitSource == null)
        {
            this.bootstrapUnit = new BasicUnitSource(BOOTSTRAP_SOURCE);
            env.getUnitManager().addUnitSource(this.bootstrapUnit);
        }
        else
            this.bootstrapUnit = (BasicUnitSource) unitSource;

        FunctionLibrary functionLibrary = env.getFunctionManager().getFunctionSource(BOOTSTRAP_SOURCE);
        // registerFunction both stores the new table and adds it to the function manager, so only
        // the reuse branch assigns the field directly.
        if (functionLibrary == null)
            registerFunction(new FunctionTable(BOOTSTRAP_SOURCE));
        else
            this.bootstrapFunction = (FunctionTable) functionLibrary;

        UnitSource interfaceSource = env.getInterfaceManager().getInterfaceSource(BOOTSTRAP_SOURCE);
        if (interfaceSource == null)
        {
            this.bootstrapInterface = new BasicInterfaceSource(BOOTSTRAP_SOURCE);
            env.getInterfaceManager().addInterfaceSource(this.bootstrapInterface);
        }
        else
            this.bootstrapInterface = (BasicInterfaceSource) interfaceSource;

        UnitSource classSource = env.getClassManager().getClassSource(BOOTSTRAP_SOURCE);
        if (classSource == null)
        {
            this.bootstrapClass = new BasicClassSource(BOOTSTRAP_SOURCE);
            env.getClassManager().addClassSource(this.bootstrapClass);
        }
        else
            this.bootstrapClass = (BasicClassSource) classSource;
    }

    @Override
    public void report_error( String offendingToken, Object error )
    {
        // Every report counts, including those from describeSyntaxError; user_init clears the
        // count at the start of each parse, so the count covers one parse only.
        errorCount++;

        environment.outputln(offendingToken);
        if (error != null)
            environment.outputln("  " + error);
    }

    @Override
    public void if__3( Symbol error )
    {
        describeSyntaxError(error);
    }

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
        // A position of -1 on both sides means the scanner had no location, which happens only at
        // end of input; if either side is known, the position form is used.
        if (error.left != -1 || error.right != -1)
        {
            String errorText =
                    "Syntax error: " + error.value +
                            ", line " + error.left +
                            ", near column " + error.right + '\n';
            // The message already holds everything, so null is passed as the error and
            // report_error prints nothing extra.
            report_error(errorText + getErrorContext(error), null);
        }
        else
        {
            // We've got a "real" EOF reached.
            String errorText = "Syntax error at end of " + (error.value == null ? "input" : error.value.toString()) + ".\n" +
                    "  This is probably a missing \"}\", \"]\", or \")\".";
            report_error(errorText, null);
        }
    }

    public FunctionLibrary registerFunction(FunctionTable lib)
    {
        bootstrapFunction = lib;
        environment.getFunctionManager().addFunctionSource(bootstrapFunction, false);
        return lib;
    }

    public String getErrorContext(Symbol error)
    {
        // The result is empty when the symbol's value is not a ReaderProvider, when it supplies no
        // reader, or when reading fails.
        String context = "";
        if (error.value instanceof ReaderProvider)
        {
            ReaderProvider readerProvider = (ReaderProvider) error.value;
            try
            {
                Reader r = readerProvider.getReader();
                if (r != null)
                {
                    ErrorContextReader errReader = new ErrorContextReader(r);
                    context = errReader.getContext(error.left, error.right);
                }
            }
            catch (IOException e)
            {
            }
        }
        return context;
    }

    /**
     * Runs the parser's actions on behalf of the parser it was created for.
     */
    class ActionHandler
    {
        private final BootstrapParser parser;

        ActionHandler( BootstrapParser parser )
        {
            this.parser = parser;
        }
    }
}
