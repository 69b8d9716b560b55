package calrira.format;

import calrira.builtin.BuiltinFunctions;
import calrira.builtin.FunctionCallExpression;
import calrira.builtin.FunctionDefinition;
import calrira.builtin.FunctionEntry;
import calrira.builtin.ValueChecks;
import calrira.expr.BooleanExpression;
import calrira.expr.BooleanObjects;
import calrira.expr.BreakExpression;
import calrira.expr.Constants;
import calrira.expr.DateValue;
import calrira.expr.ConvertExpression;
import calrira.expr.DereferenceExpression;
import calrira.expr.DictionaryExpression;
import calrira.expr.DoUntilExpression;
import calrira.expr.DoWhileExpression;
import calrira.expr.Environment;
import calrira.expr.EnumerableExpression;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.ExpressionEnumeration;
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
import calrira.text.RegexExpression;
import calrira.expr.ReturnExpression;
import calrira.expr.ExpressionCollection;
import calrira.expr.StringValue;
import calrira.expr.StringValue2;
import calrira.text.SubstitutionExpression;
import calrira.expr.SymbolExpression;
import calrira.expr.TryExpression;
import calrira.expr.UnitExpression;
import calrira.expr.UntilLoopExpression;
import calrira.expr.WhileLoopExpression;
import calrira.object.MethodCallExpression;
import calrira.text.InterpolatedString;
import calrira.text.StringUtils;
import calrira.interval.NumericException;
import calrira.units.Unit;
import calrira.units.UnitMath;

import java.util.Vector;

/** This class formats expressions into readable strings.   This particular 
    implementation does *NOT* add quote marks for terminal nodes and
    function calls.
*/

public abstract class BasicExpressionFormatter extends ExpressionFormatter { 

    /**
     * These are static and mutable, so setParentheses changes them for every formatter instance.
     * Only formatUnit reads them; formatOperator and formatDereference write literal parentheses.
     */
    private static String openParen  = "(";
    private static String closeParen = ")";

	private static final String closeBrace = "}\n";


    @Override
    public String formatUnit(UnitExpression unit, Environment env, int tabLevel, FormatContext context) {
        // Returns string name along with its dimension name in parentheses

        Unit u = unit.getUnit();

        // A quantity whose dimensions have a display unit is shown in it, with its name.
        Expression display = env.getUnitFormatterManager().getDefaultFormatter(u.getDimensionList());
        if (display != null) {
            try {
                // A string names itself in the conversion's text.
                String shown = ConvertExpression.convertValue(unit, display, env);
                if (shown != null)
                    return display instanceof StringValue ? shown : shown + " " + env.format(display);
            } catch (NumericException | EvaluationException e) {
                // Shown in base units below.
            }
        }

        StringBuffer result = new StringBuffer(quote(UnitMath.formatUnitName(u, env.getDimensionManager(),
												 context)));

        // The dimension name is shown by default, and dimensionless units never get one. With the
        // default brackets the result reads "name (dimension)". When no name is registered for the
        // unit's dimension list, "unknown unit type" appears in its place.
        if (context.getBooleanFlag("SHOW_DIMENSION_NAME", true) &&
            ( ! UnitMath.isDimensionless(u) )) {

            String s = env.getDimensionListManager().getDimensionListName(u.getDimensionList());
            if (s != null) {
               result.append(" " + openParen + s + closeParen);
            } else {
               result.append (" " + openParen + "unknown unit type" + closeParen);
            }
        }
        return new String(result);
    }


	@Override
	public String formatDate(DateValue dateExpr, Environment env, int tabLevel, FormatContext context)
	{
		return env.getOutputDateFormatter().format(dateExpr.getDate(), null, env);
	}


    @Override
    public String formatFunctionCall(FunctionCallExpression functionCall, Environment env, int tabLevel, FormatContext context) {

        StringBuffer result = new StringBuffer(quote(functionCall.getName()) + "[");


        int chLen = functionCall.getChildCount();

		// Start this loop at argument 1 not 0!  Skip the function name.
        for (int i=1; i<chLen; i++) {
            if (i>1) {
                result.append(", ");
            }
            // A bad argument abandons the whole call and returns an error string instead of
            // partial output.
            try {
                result.append(formatExpression(functionCall.getChild(i), env, tabLevel, context));
            } catch (InvalidChildException ice) {
                env.outputln("Bad child in BasicExpressionFormatter.formatFunctionCall");
                return ("Error in BasicExpressionFormatter.formatFunctionCall");
            }
        }
        result.append("]");

        return new String(result);
    }


    @Override
    public String formatString(StringValue strVal, Environment env, int tabLevel, FormatContext context) {
        return strVal.getString();
    }


    /** Does nothing. */
    @Override
    public String formatConstants(Constants con, Environment env, int tabLevel, FormatContext context) {
        // Constants contribute no text.
        return "";
    }

	/** Returns "undef" */
	@Override
	public String formatNull(NullExpression expr, Environment env,
			int tabLevel, FormatContext context) {
		return("undef");
	}

    /**
     * SHOW_UNDEFINED_SYMBOLS defaults to true, so the undefined note appears unless the context
     * turns it off.
     */
    @Override
    public String formatSymbol(SymbolExpression sym, Environment env, int tabLevel, FormatContext context) {

        // Detect when someone is using an undefined symbol in an expression.
        if (context.getBooleanFlag("SHOW_UNDEFINED_SYMBOLS", true) && !env.isSymbolDefined(sym.getName()))
           return (quote(sym.getName()) + " (undefined symbol)");
        else
           return (quote(sym.getName()));
    }

    @Override
    public String formatBooleanExpression(BooleanExpression bex, Environment env, int tabLevel, FormatContext context) {

		// Only the two shared BooleanObjects values map to keywords. Any other BooleanExpression
		// yields a diagnostic text rather than an exception.
		if (bex.equals(BooleanObjects.TRUE) )
			return "true";
		else if (bex.equals(BooleanObjects.FALSE))
			return "false";
		else
			return "BooleanExpression is not true or false?!";
    }
    
    @Override
    public String formatEnumerable(EnumerableExpression node, Environment env, int tabLevel, FormatContext context) {

        ExpressionEnumeration en = null;
        Expression lastElement;
        StringBuffer result = new StringBuffer("[");
        int counter = 0;

        try {
            // Loop through the enumeration and pass each term in the sequence
            // to formatExpression().
            en = node.getEnumeration(env);
            do {
                // A null from getNext ends the loop, so an empty enumeration produces "[]".
                lastElement = en.getNext(env);

                // If getNext[] returns null, we've reached the end of the sequence!
                if (lastElement != null) {
			   	    // If it isn't the first element to be formatted, prepend it
					// with a comma for the previous element.
                    if (counter > 0) {
                        result.append(", ");
                    }

                    counter++;

				    // Format the current element in the enumeration and
					// append it to the output.
                    result.append(formatExpression(lastElement, env, tabLevel, context));
                }
            } while (lastElement != null);
        } catch (EvaluationException ee) {
            env.outputln("Error in BasicExpressionFormatter.formatEnumerating in evaluation");
            return "Error in BasicExpressionFormatter.formatEnumerating in evaluation " + ee;
        } finally {
            // dispose() runs on every exit, including the error return, so the enumeration is
            // released even when formatting stops partway.
            if (en != null) en.dispose();
        }

        // Append closing bracket and return the string.
        result.append("]");
        return new String(result);
    }

    public String formatEnumerationIndented(EnumerableExpression node, Environment env, 
											int tabLevel, FormatContext context) {

        ExpressionEnumeration en = null;
        Expression lastElement;
        // Output starts on a new line, with "[" indented to tabLevel.
        StringBuffer result = new StringBuffer("\n" + indentText("[", tabLevel, context));
        int counter = 0;

        try {
            // Loop through the enumeration and pass each term in the sequence
            // to formatExpression().
            en = node.getEnumeration(env);
            do {
                lastElement = en.getNext(env);

                // If getNext[] returns null, we've reached the end of the sequence!
                if (lastElement != null) {
			   	    // If it isn't the first element to be formatted, prepend it
					// with a comma for the previous element.
                    if (counter > 0) {
                        // Each element is formatted at tabLevel+1. Elements after the first also
                        // go through indentText at tabLevel. The first element follows "[" on its
                        // line and is not indented again.
                        result.append(",\n ");
                    }

                    counter++;

					// Format this element in the sequence.
                    // Indent all lines except the first line.
					if (counter > 1) {
						result.append(indentText(formatExpression(lastElement, env, tabLevel+1, context), tabLevel, context));
				    } else {
						result.append(formatExpression(lastElement, env, tabLevel+1, context));
                    }
                } else {
                    // The closing bracket is added only when getNext returns null, that is, when
                    // the enumeration ends normally. An empty enumeration yields a newline, the
                    // indented "[", then "]".
                    result.append("]");
                }
            } while (lastElement != null);
        } catch (EvaluationException ee) {
            env.outputln("Error in BasicExpressionFormatter.formatEnumeratingIndented in evaluation");
            return "Error in BasicExpressionFormatter.formatEnumeratingIndented in evaluation " + ee;
        } finally {
            if (en != null) en.dispose();
        }

        return new String(result);
    }


    @Override
    public String formatList(ExpressionList list, Environment env, int tabLevel, FormatContext context) {

        StringBuffer result = new StringBuffer("[");
        try {
            int counter = list.getChildCount();

            for (int i = 0; i < counter; i++) {
                if (i > 0) 
                    result.append(", ");

                result.append(formatExpression(list.getChild(i), env, tabLevel, context));
            }
            result.append("]");

            return new String(result);
        } catch (InvalidChildException ice) {
            env.outputln("Error in BasicExpressionFormatter.formatList");
            return ("Error in BasicExpressionFormatter.formatList:\n   " + ice);
        }
    }

	/** Formats a general operator object with any number of children. */
    @Override
    public String formatOperator(ExpressionNode op, Environment env, int tabLevel, FormatContext context) { 

        // This works with unary or binary operators.

        String opStr = op.getOperatorName();
        StringBuffer result = new StringBuffer();
        Expression lastChild;
        int precedence;
        boolean childIsExpressionNode;  // Is this child an ExpressionNode?
		boolean enclose; // Do we need to enclose the expression in parentheses?

        int nChildren = op.getChildCount();

		// Prefix unary operator
		if (nChildren == 1 && op.getFixity() == 1) {
	       result.append(opStr);
		}

        // The operator text goes between each pair of children, so children a, b, c under "+" give
        // "a+b+c". A single child gets it in front when fixity is 1 ("-x") and behind when fixity
        // is -1.
        for (int i=0; i < nChildren; i++) {
            if (i>0)
               result.append(opStr);

            try {
                lastChild = op.getChild(i);

                // Here we determine two things with respect to the last child that
                // was pulled off the children:  1) what the precedence
                // of the child is and 2) if it's a subclass of ExpressionNode.
                precedence = Integer.MIN_VALUE;
                childIsExpressionNode = false;
                if (lastChild instanceof ExpressionNode) {
                    childIsExpressionNode = true;
                    precedence = ((ExpressionNode)lastChild).getPrecedence();
                }

				// Exact-scale children get a high precedence so they are not
				// enclosed in parentheses.
				if (BuiltinFunctions.isExactScale(lastChild))
					precedence = 500;

                // If this is the left-hand-side node and it is a simple value,
                // we set its precedence high so that it won't be enclosed by parentheses.
                if ((i == 0) && calrira.expr.ValueChecks.isSimpleValue(lastChild))
                    precedence = 500;	// really big

                // Dimensioned values are likewise not enclosed in parentheses.
				if (BuiltinFunctions.isDimensioned(lastChild))
                    precedence = 500;	// really big
    
                // An ExpressionNode child is enclosed in parentheses unless the
                // operator is postfix.  If the operator has precedence higher
                // than the child, we surround the child in parentheses.
                enclose = ((childIsExpressionNode && op.getFixity() != -1)
                    ||  (precedence != Integer.MIN_VALUE && op.getPrecedence() > precedence));

				// Raising a child's precedence to 500 only affects the second test. An
				// ExpressionNode child of a prefix or infix operator is still enclosed whatever
				// its precedence; only under a postfix operator does such a child stay bare unless
				// its precedence is lower. Integer.MIN_VALUE marks a child whose precedence was
				// never set, so such a child never passes the second test.
				if (enclose) 
					result.append("(" + formatExpression(lastChild, env, tabLevel, context) + ")");
				else 
					result.append(formatExpression(lastChild, env, tabLevel, context));
            } catch (EvaluationException ee) {
            	env.outputln("Error in BasicExpressionFormatter.formatOperator");
                // When any child fails, the text built so far is dropped and an error string is
                // returned in its place.
                return ("Error in BasicExpressionFormatter.formatOperator " + ee);
			}
        }

		// Postfix unary operator
		if (nChildren == 1 && op.getFixity() == -1) 
			result.append(opStr);

        return new String(result);
    }

	/** Returns a placeholder message instead of formatting the graphics. */
    @Override
    public String formatGraphics(GraphicsExpression expr, Environment env, int tabLevel, FormatContext context) {
        return ("-Graphics Expression: use its .show[] method to display when finished.-");
    }


    @Override
    public String formatMethodCall(MethodCallExpression object, Environment env, int tabLevel, FormatContext context) {
        try {
        // Child 0 is the target object and child 1 the call, joined by ".".
        return (formatExpression(object.getChild(0), env, tabLevel, context) + "." 
            + formatExpression(object.getChild(1), env, tabLevel, context));
        } catch (InvalidChildException ice) {
            env.outputln("Bad child in BasicExpressionFormatter.formatMethodCall");
            return ("Error in BasicExpressionFormatter.formatMethodCall");
        }
    }


    @Override
    public String formatObjectDeref(calrira.object.DereferenceExpression object, Environment env, int tabLevel, FormatContext context) {
        try {
            // The object is formatted recursively, but the member is a plain name passed through
            // quote().
            return (formatExpression(object.getChild(0), env, tabLevel, context) + "." + quote(object.getMemberName()));
        } catch (InvalidChildException ice) {
            env.outputln("Bad child in BasicExpressionFormatter.formatObjectDeref");
            return ("Error in BasicExpressionFormatter.formatObjectDeref");
        }
    }


    @Override
    public String formatFunctionDefinition(FunctionDefinition func, Environment env, int tabLevel, FormatContext context) { 
         // The return type and its trailing space appear only when one is declared, for example "T
         // function[a, b]" or "function[a, b]".
         String s = func.getReturnType();
		 if (s == null) 
			s = "";
		 else 
		    s = quote(s) + " ";

         return (s + "function[" + formatParameterList(func, env, tabLevel, context) + "]");
    }
    
    @Override
    public String formatReturn(ReturnExpression ret, Environment env, int tabLevel, FormatContext context) {
        try {
            return ("return " +  formatExpression(ret.getChild(0), env, tabLevel, context));
        } catch (InvalidChildException ice) {
            return ("ReturnExpression:  InvalidChildException:\n  " + ice);
        }
    }

    @Override
    public String formatDereference(DereferenceExpression expr, Environment env, int tabLevel, FormatContext context) {
        try {
            // For example, children a and b give "a@(b)", always with parentheses around the
            // second child.
            return (formatExpression(expr.getChild(0), env, tabLevel, context) + "@("
                + formatExpression(expr.getChild(1), env, tabLevel, context) + ")");
        } catch (InvalidChildException ice) {
            return ("Unexpected InvalidChildException in BasicExpressionFormatter.formatDereference:\n  " + ice);
        }
    }


    /** Formats a formattable object as its name followed by its variables
		and their values in curly braces.  */
    @Override
    public String formatFormattableObject(FormattableObject formattable, Environment env, 
											int tabLevel, FormatContext context) { 
	
		StringBuffer result = new StringBuffer();
        int tabSize = context.getIntFlag("INDENT_SIZE", 3);

		try {
            // Child 0 must be a StringValue holding the object's name. With tabLevel 2 and the
            // default INDENT_SIZE of 3, the opening brace is preceded by 6 spaces.
            result.append(quoteStringContent((StringValue) formattable.getChild(0)) + "\n" + StringUtils.spaces(tabLevel*tabSize) 
                + "{\n");
			int nChildren = formattable.getChildCount();

			// We run from i=1 because child 0 holds the name.
			for (int i=1; i<nChildren; i++) {
				Expression child = formattable.getChild(i);

				if (child instanceof NamedArgument) {
					String varName = ((NamedArgument) child).getName();
					// The value is fetched by name through getVariable, not taken from the
					// NamedArgument child itself.
					result.append(indentText(quote(varName), tabLevel+1, context) + " = " 
                    + formatExpression(formattable.getVariable(varName, env), env, tabLevel+1, context) + "\n");
				} else {
					// Children of any other type are reported on standard error and skipped,
					// leaving no line in the output.
					System.err.println("BasicExpressionFormatter: expected VariableDeclarationExpression.");
				}
			}
        }
		catch (InvalidChildException ice)
		{
			env.outputln("BasicExpressionFormatter.formatFormattableObject: " +
				"Invalid child exception:\n  " + ice);
		}
		catch (EvaluationException ee)
		{
			env.outputln("BasicExpressionFormatter.formatFormattableObject: " +
				"Evaluation exception:\n  " + ee);
		}

		// This is reached even after an exception, so the closing brace, with its trailing newline
		// from closeBrace, is always written, possibly after a partial member list.
		result.append(indentText(closeBrace, tabLevel, context));
		return(new String(result));
	}


   /** Formats a set like any other enumerable expression. */
	@Override
	public String formatSet(MatchableExpression set, Environment env, 
									int tabLevel, FormatContext context) {
		return(formatEnumerable(set, env, tabLevel, context));
	}


    /** Formats a dictionary with one entry per line. */
    @Override
    public String formatDictionary(DictionaryExpression dict, Environment env, 
                                    int tabLevel, FormatContext context) {
        return(formatEnumerationIndented(dict, env, tabLevel, context));
    }

    @Override
    public String formatParameter(ValueChecks param, Environment env, 
									int tabLevel, FormatContext context) {
		// Passing 0 means an unnamed parameter formatted on its own is shown as "arg0".
		// formatParameterList numbers from 1.
		return(formatParameter(param, env, tabLevel, context, 0));
	}


	/** Returns a String describing a parameter, which consists of the type, 
	    name, list status, and default value.    <i>argNumber</i> starts
	    at 1 for the first parameter. */
    public String formatParameter(ValueChecks param, Environment env, 
									int tabLevel, FormatContext context, int argNumber) {
        StringBuffer result = new StringBuffer();
		Expression defValue;
        String s = param.getType();
		Vector types;

		if (s != null)
		   result.append(quote(s) + " ");

		s = param.getName();
		// For example, type "T", no name, third parameter and default value 5 give "T arg3=5",
		// with any "is" list before the "=" and no spaces around it.
		if (s == null)
			result.append("arg" + argNumber);
		else
			result.append(quote(s));

		// Append "is" list, if it exists
		types = param.getConstraints();
		result.append(formatIsList(types));

		defValue = param.getDefault();
		if (defValue != null)
		{
			result.append("=" + formatExpression(defValue, env, tabLevel, context));
		}

        return(new String(result));
    }

        
	@Override
	public String formatNamedFunction(FunctionEntry entry, Environment env,
										int tabLevel, FormatContext context) {
		FunctionDefinition func = entry.getFunction();
		String returnStr = func.getReturnType();
		
    	if (returnStr == null) 
    		returnStr = "";
 		else 
 			returnStr = quote(returnStr) + " ";

		return(returnStr + quote(entry.getName()) + "[" +
			formatParameterList(func, env, tabLevel, context) + "]");
	}
    

	/** Returns a description of a variable declaration, which consists of the 
	   <i>"var"</i> keyword, name, type, and assigned value, if any. */
    @Override
    public String formatVariableDecl(NamedArgument vd, Environment env, 
									int tabLevel, FormatContext context) {
		return(formatVariableDecl(vd, env, tabLevel, context, true));
	}


	/** Returns a description of a variable declaration, which consists of the
	   <i>"var"</i> keyword (optional), name, type, and assigned value, if any. */
    public String formatVariableDecl(NamedArgument vd, Environment env, 
									int tabLevel, FormatContext context, boolean appendVar) {

		try {
        	StringBuffer result = new StringBuffer();

			if (appendVar)
				result.append("var ");

			result.append(quote(vd.getName()));
			// The type text is appended directly after the name, with no separator added here.
			result.append(quote(vd.getTypeName()));

        	// Append the value, if any.  Otherwise put nothing after the variable.
			if (vd.getChildCount() > 0)
            	result.append(" = " + formatExpression(vd.getChild(0), env, tabLevel, context));

        	return(new String(result));
        }
        catch (InvalidChildException ice)
        {
            env.outputln("BasicExpressionFormatter.formatVariableDeclaration: " +
                "Invalid child exception:\n  " + ice);
        }
        
        // This is reached only after an InvalidChildException, so callers receive null rather than
        // text. The same holds for the other formatters below that end in return null.
        return(null);
	}


    /** Returns the string " is [type list]" where the type list is a comma-separated
        list of all elements in the Vector of type name strings.  If the list has
        more than one element, it is enclosed in brackets.  If the list is null or
        has zero elements, it returns the empty string. */
    public String formatIsList(Vector list) {
        // For example, ["x"] gives " is x" and ["x", "y"] gives " is [x, y]". Each element must be
        // a String, or the cast fails.
        if (list != null) {
            int nTypes = list.size();

            if (nTypes > 0) {
				StringBuffer result = new StringBuffer(" is ");
				if (nTypes > 1)
					result.append("[");

				for (int i=0; i<nTypes; i++)
				{
					if (i>0)
						result.append(", ");
					result.append(quote((String)list.elementAt(i)));
				}

				if (nTypes > 1)
					result.append("]");

				return(new String(result));
            }
        }
        return("");
    }

	/** Formats a statement block without curly braces. */
	@Override
	public String formatStatementBlock(ExpressionCollection block, Environment env,
								int tabLevel, FormatContext context)
	{
		return(formatStatementBlock(block, env, tabLevel, context, false));
	}



	/** Returns a statement block.  If the braces flag is set, show the statements
		in curly { } braces.   */
	public String formatStatementBlock(ExpressionCollection block, Environment env,
									   int tabLevel, FormatContext context, boolean braces)
	{
        StringBuffer result = new StringBuffer();

		if (braces)
			result.append(indentText("{\n", tabLevel, context));

   		int nChildren = block.getChildCount();

		// Statements inside braces are indented one level deeper.
		tabLevel = braces ? tabLevel + 1 : tabLevel;

		for (int i=0; i<nChildren; i++)
		{
			try {
			    result.append(format(block.getChild(i), env, tabLevel, context));
				result.append("\n");
			} catch (InvalidChildException ice) {
                // A bad child is reported and skipped, and the remaining statements are still
                // formatted.
                env.outputln("BasicExpressionFormatter.formatStatements: " +
                    "Invalid child exception:\n  " + ice);
			}

		}

		// tabLevel was raised by one when braces are on, so tabLevel-1 puts the closing brace back
		// at the caller's level. Each statement ends with "\n", so the brace starts its own line.
		if (braces)
			result.append(indentText("}", tabLevel-1, context));

		return(new String(result));
	}
		

    /**
     * This changes the brackets around dimension names for all instances at once, because the
     * fields are static.
     */
    public static void setParentheses(String o, String c) {
        openParen   = o;
        closeParen  = c;
    }

	/** Returns a string with a comma-separated list of the function's
		parameters. */
    protected String formatParameterList(FunctionDefinition func, Environment env, 
    							int tabLevel, FormatContext context)
    {
        StringBuffer result = new StringBuffer();
        int nParams = func.getArity();
			
		for (int i=0; i<nParams; i++)
        {
			result.append(formatParameter(func.getParam(i), env, tabLevel, context, i+1));
            // The separator goes after every parameter except the last, so three parameters give
            // "p1, p2, p3" and none give "".
            if (i <nParams-1) 
                result.append(", ");
        }

        return(new String(result));
    }

    
    @Override
    public String formatNew(NewExpression newExpr, Environment env, int tabLevel, FormatContext context) {
       try {
            // A second child is appended with no space, so its own formatting must supply the
            // brackets of "new Type[...]".
            StringBuffer result = (new StringBuffer("new " + formatExpression(newExpr.getChild(0), env, tabLevel, context)));

			// If there is a second child, the expression has the form
            // new Type[ctor_params].  Otherwise, it's the form "new Type"
            if (newExpr.getChildCount() >= 2)
                result.append(formatExpression(newExpr.getChild(1), env, tabLevel, context));
            
            return (new String(result));
        }
        catch (InvalidChildException ice)
        {
            env.outputln("BasicExpressionFormatter.formatNew: " +
                "Invalid child exception:\n  " + ice);
        }
        
        return(null);
    }
        
    
    @Override
    public String formatRange(RangeEnumeration range, Environment env, int tabLevel, FormatContext context) {
       try {
            // For example, children 1, 10, 2 give "1 to 10 step 2"; without the third child the
            // result is "1 to 10".
            StringBuffer result = (new StringBuffer(formatExpression(range.getChild(0), env, tabLevel, context)
                 + " to " + formatExpression(range.getChild(1), env, tabLevel, context)));

			// If there are three children, the expression has the form [start to end step inc].
			// Otherwise, it has the form [start to end].
            if (range.getChildCount() >= 3)
                result.append(" step " + formatExpression(range.getChild(2), env, tabLevel, context));
            
            return (new String(result));
        }
        catch (InvalidChildException ice)
        {
            env.outputln("BasicExpressionFormatter.formatRange: " +
                "Invalid child exception:\n  " + ice);
        }
        
        return(null);
    }
    
    @Override
    public String formatForLoop(ForLoopExpression loop, Environment env, int tabLevel, FormatContext context) {
       try {
            StringBuffer result = new StringBuffer();

			// A fourth child is an optional loop label and must be a StringValue, or the cast
			// fails. The label goes on its own line as "label:", followed by indentText of an
			// empty string at tabLevel before the keyword line.
			if (loop.getChildCount() >= 4)
				result.append(quoteStringContent((StringValue) loop.getChild(3)) + ":\n"
					+ indentText("", tabLevel, context));

            result.append("for " + formatExpression(loop.getChild(0), env, tabLevel, context) 
				+ " = " + formatExpression(loop.getChild(1), env, tabLevel, context) + "\n"
				+ formatBody(loop.getChild(2), env, tabLevel, context));

            return (new String(result));
        }
        catch (InvalidChildException ice)
        {
            env.outputln("BasicExpressionFormatter.formatForLoop: " +
                "Invalid child exception:\n  " + ice);
        }
        
        return(null);
    }


    @Override
    public String formatMultiForLoop(MultiForExpression loop, Environment env, 
									 int tabLevel, FormatContext context) {
       try {
            StringBuffer result = new StringBuffer();

			if (loop.getChildCount() >= 4)
				result.append(quoteStringContent((StringValue) loop.getChild(3)) + ":\n"
					+ indentText("", tabLevel, context));

            result.append("multifor " + formatExpression(loop.getChild(0), env, tabLevel, context) 
				+ " = " + formatExpression(loop.getChild(1), env, tabLevel, context) + "\n"
				+ formatBody(loop.getChild(2), env, tabLevel, context));

            return (new String(result));
        }
        catch (InvalidChildException ice)
        {
            env.outputln("BasicExpressionFormatter.formatMultiForLoop: " +
                "Invalid child exception:\n  " + ice);
        }
        
        return(null);
    }

	/** A very ad-hoc method to provide a slightly better appearance for
		loops, if statements, etc. */
	public String formatBody(Expression body, Environment env,
		int tabLevel, FormatContext context)
	{
		// Both branches leave the body one level deeper than the header. A statement list raises
		// the level itself when braces are on, while any other body is formatted at tabLevel+1
		// directly.
		if (body instanceof ExpressionCollection)
			return(formatStatementBlock((ExpressionCollection) body, env, tabLevel, context, true));
		else	
			return(format(body, env, tabLevel+1, context));
	}

    
    @Override
    public String formatWhileLoop(WhileLoopExpression loop, Environment env, int tabLevel, FormatContext context) {
       try {
            StringBuffer result = new StringBuffer();

			// For while and until loops, and their do forms, the optional label is child 2, since
			// these hold only a condition and a body.
			if (loop.getChildCount() >= 3)
				result.append(quoteStringContent((StringValue) loop.getChild(2)) + ":\n"
					+ indentText("", tabLevel, context));
	
            result.append("while " + formatExpression(loop.getChild(0), env, tabLevel, context) + "\n"
				+ formatBody(loop.getChild(1), env, tabLevel, context));

            return (new String(result));
        }
        catch (InvalidChildException ice)
        {
            env.outputln("BasicExpressionFormatter.formatWhileLoop: " +
                "Invalid child exception:\n  " + ice);
        }
        
        return(null);
    }
        
    @Override
    public String formatDoWhileLoop(DoWhileExpression loop, Environment env, int tabLevel, FormatContext context) {
       try {
            StringBuffer result = new StringBuffer();

			if (loop.getChildCount() >= 3)
				result.append(quoteStringContent((StringValue) loop.getChild(2)) + ":\n"
					+ indentText("", tabLevel, context));
	
            // The body sits between "do" and the condition, so the condition line is built last.
            // Its leading "\n" starts it on a new line after the body.
            result.append("do\n" + formatBody(loop.getChild(0), env, tabLevel, context) 
				+ indentText("\nwhile " + formatExpression(loop.getChild(1), env, tabLevel, context), tabLevel, context));

            return (new String(result));
        }
        catch (InvalidChildException ice)
        {
            env.outputln("BasicExpressionFormatter.formatDoWhileLoop: " +
                "Invalid child exception:\n  " + ice);
        }
        
        return(null);
    }


    @Override
    public String formatUntilLoop(UntilLoopExpression loop, Environment env, int tabLevel, FormatContext context) {
       try {
            StringBuffer result = new StringBuffer();

			if (loop.getChildCount() >= 3)
				result.append(quoteStringContent((StringValue) loop.getChild(2)) + ":\n"
					+ indentText("", tabLevel, context));
	
            result.append("until " + formatExpression(loop.getChild(0), env, tabLevel, context) + "\n"
				+ formatBody(loop.getChild(1), env, tabLevel, context));

            return (new String(result));
        }
        catch (InvalidChildException ice)
        {
            env.outputln("BasicExpressionFormatter.formatUntilLoop: " +
                "Invalid child exception:\n  " + ice);
        }
        
        return(null);
    }
    
    @Override
    public String formatDoUntilLoop(DoUntilExpression loop, Environment env, int tabLevel, FormatContext context) {
       try {
            StringBuffer result = new StringBuffer();

			if (loop.getChildCount() >= 3)
				result.append(quoteStringContent((StringValue) loop.getChild(2)) + ":\n"
					+ indentText("", tabLevel, context));
	
            result.append("do\n" + formatBody(loop.getChild(0), env, tabLevel, context) 
				+ indentText("\nuntil " + formatExpression(loop.getChild(1), env, tabLevel, context), tabLevel, context));

            return (new String(result));
        }
        catch (InvalidChildException ice)
        {
            env.outputln("BasicExpressionFormatter.formatDoUntilLoop: " +
                "Invalid child exception:\n  " + ice);
        }
        
        return(null);
    }

    @Override
    public String formatIf(IfExpression ifExp, Environment env, 
									int tabLevel, FormatContext context) {
       try {
		   	Expression thenClause, elseClause = null;
		   	boolean thenBrace = false;

            StringBuffer result = new StringBuffer();

			// The statement form reads child 0 as the condition, child 1 as the then-part and an
			// optional child 2 as the else. The expression form always reads all three children
			// and writes them as "( c ? a : b )".
			if (ifExp.isStatement()) {
			   	thenClause = ifExp.getChild(1);
		       	thenBrace = isBlock(thenClause);
	
				if (ifExp.getChildCount() >= 3)
					elseClause = ifExp.getChild(2);

            	result.append("if " + formatExpression(ifExp.getChild(0), env, tabLevel, context) + "\n");

		    	// Wrap a nested if without an else in braces so the else belongs
		    	// to the outer if.
		    	if (elseClause != null && thenClause instanceof IfExpression && thenClause.getChildCount() <= 2) {
			   		result.append(indentText("{\n", tabLevel, context));
			   		result.append(formatBody(thenClause, env, tabLevel, context));
			   		result.append(indentText("\n}", tabLevel, context));
			   		// Marks the then-part as braced, so the else is written as " else" after the
			   		// closing brace rather than on its own indented line.
			   		thenBrace = true;
		    	} else 
			   		result.append(formatBody(thenClause, env, tabLevel, context));
	
	
				if (elseClause != null) {
			   		if (thenBrace)  {
				       result.append(" else\n");
			   		} else 
				   		result.append("\n" + indentText("else\n", tabLevel, context));
	
			   		result.append(formatBody(elseClause, env, tabLevel, context));
				}
			} else {
			   	// It's an if expression - format as a ternary operator
				result.append("( " + formatExpression(ifExp.getChild(0), env, tabLevel, context) +
					" ? " + formatExpression(ifExp.getChild(1), env, tabLevel, context) +
					" : " + formatExpression(ifExp.getChild(2), env, tabLevel, context) + " )");
			}

            return (new String(result));
        }
        catch (InvalidChildException ice)
        {
            env.outputln("BasicExpressionFormatter.formatIf: " +
                "Invalid child exception:\n  " + ice);
        }
        
        return(null);
    }
    
    @Override
    public String formatBreak(BreakExpression brk, Environment env, int tabLevel, FormatContext context) {
       try {
			if (brk.getChildCount() == 0)
            	return("break");
			else
            	return("break " + quoteStringContent((StringValue) brk.getChild(0)));
        }
        catch (InvalidChildException ice)
        {
            env.outputln("BasicExpressionFormatter.formatBreak: " +
                "Invalid child exception:\n  " + ice);
        }
        
        return(null);
    }

    @Override
    public String formatNext(NextExpression next, Environment env, int tabLevel, FormatContext context) {
       try {
			int num = next.getChildCount();
			if (num == 0)   
            	return("next");
			else
			{
            	StringBuffer result = new StringBuffer();
				// num is at least 1 here. Child 0 is the label, and an optional child 1 is
				// appended after a space.
				if (num >= 1)	   
                	result.append("next " + quoteStringContent((StringValue) next.getChild(0)));

				if (num >= 2)
                	result.append(" " + formatExpression(next.getChild(1), env, tabLevel, context));

                return(new String(result));
			}
        }
        catch (InvalidChildException ice)
        {
            env.outputln("BasicExpressionFormatter.formatNext: " +
                "Invalid child exception:\n  " + ice);
        }
        
        return(null);
    }

    @Override
    public String formatInterpolatedString(InterpolatedString istr, Environment env, int tabLevel, FormatContext context) {
        return istr.toSource();
    }


    @Override
    public String formatTry(TryExpression t, Environment env, int tabLevel, FormatContext context) {
		try {
			// Child 0 is the protected body and child 1 the finally body. "finally" starts its own
			// line at tabLevel.
			return("try\n" + formatBody(t.getChild(0), env, tabLevel, context)
				+ "\n" + indentText("finally\n", tabLevel, context)
				+ formatBody(t.getChild(1), env, tabLevel, context));
		} catch (InvalidChildException ice) {
            env.outputln("BasicExpressionFormatter.formatTry: " +
                "Invalid child exception:\n  " + ice);
			return(null);
		 }
	}


    @Override
    public String formatRegexp(RegexExpression re, Environment env, int tabLevel, FormatContext context) {
		try {
			StringBuffer sb = new StringBuffer("%r/");
			// Slashes in the pattern are escaped so they don't close the /.../ delimiters early.
			// Optional flags in child 1 follow the closing slash.
			sb.append(StringUtils.escapeSlash(((StringValue)(re.getChild(0))).getString()));
			sb.append("/");
			if (re.getChildCount()>=2)
				sb.append(StringUtils.escapeUnicodeChars(
					((StringValue)(re.getChild(1))).getString()));

			return(new String(sb));
		} catch (InvalidChildException ice) {
            env.outputln("BasicExpressionFormatter.formatRegexp: " +
                "Invalid child exception:\n  " + ice);
			return(null);
        }
	}


    @Override
    public String formatSubstitution(SubstitutionExpression subst, Environment env, int tabLevel, FormatContext context) {
		try {
			StringBuffer sb = new StringBuffer("%s/");
			sb.append(StringUtils.escapeSlash(((StringValue)(subst.getChild(0))).getString()));
			sb.append("/");
			if (subst.getChildCount() >= 2)
				sb.append(StringUtils.escapeSlash(((StringValue)(subst.getChild(1))).getString()));
			// The middle and closing slashes are always written, so a substitution with only a
			// pattern still reads "%s/pat//".
			sb.append("/");
			if (subst.getChildCount() >= 3)
				sb.append(StringUtils.escapeUnicodeChars(((
					StringValue)(subst.getChild(2))).getString()));
			return(new String(sb));
		} catch (InvalidChildException ice) {
            env.outputln("BasicExpressionFormatter.formatSubstitution: " +
                "Invalid child exception:\n  " + ice);
			return(null);
        }
	}


	/** Return the list as a bunch of Calrira code. */
	@Override
	public String formatOrderedList(OrderedList list, Environment env, int tabLevel, FormatContext context) 
	{
		return(formatEnumerable(list, env, tabLevel, context));
	}


	/** Returns the string unchanged. */
	@Override
	protected String quote(String s) {
		// For base formatter, we simply return the string.
		return(s);
	}
	

	/** Applies quote() to the string content, returning the original
		object if the content is unchanged. */
	@Override
	protected StringValue quoteStringValue(StringValue strVal) 
	{
		String orig = strVal.getString();
		String r = quote(orig);
		// This is a reference comparison on purpose. Here quote() hands back the same String
		// object, so the original StringValue is reused. A subclass whose quote() builds a new
		// string, even an equal one, gets a fresh BasicStringValue.
		if (r == orig)
			return(strVal);
		else
			return(new StringValue2(r));
	}


	/** Returns the string content passed through quote(). */
	@Override
	protected String quoteStringContent(StringValue strVal) 
	{
		return(quote(strVal.getString()));
	}
}
