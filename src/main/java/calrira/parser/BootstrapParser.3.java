package calrira.parser;

import a.a.g;
import a.a.k;
import calrira.interval.DecimalNumber;
import calrira.interval.ExactNumber;
import calrira.interval.NumberValue;
import calrira.builtin.BasicFunctionDefinition;
import calrira.builtin.Definition;
import calrira.builtin.FunctionCallExpression;
import calrira.d.ConstrainedPattern;
import calrira.d.FunctionPattern;
import calrira.d.Pattern;
import calrira.d.PatternWithDefault;
import calrira.d.TransformationPart;
import calrira.d.TransformationRule;
import calrira.date.DateFormatter;
import calrira.date.ParsedDate;
import calrira.errors.ConformanceException;
import calrira.expr.AddExpression;
import calrira.expr.Assignable;
import calrira.expr.AssignmentExpression;
import calrira.expr.BasicListExpression;
import calrira.expr.BooleanHelper;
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
import calrira.expr.ValueExpression;
import calrira.expr.WhileLoopExpression;
import calrira.g.ClassDefinition;
import calrira.g.ClassObject;
import calrira.g.ClassRegistry;
import calrira.g.DereferenceExpression;
import calrira.g.InterfaceDefinition;
import calrira.g.MethodCallExpression;
import calrira.text.InterpolatedString;
import calrira.text.RegexExpression;
import calrira.text.SubstitutionExpression;
import calrira.units.AlreadyDefinedException;
import calrira.units.DimensionList;
import calrira.units.Unit;
import java.util.Stack;
import java.util.Vector;

/**
 * Parser for the bootstrap grammar. Its action handler builds expression trees and registers
 * definitions in the environment as each production is reduced.
 */
public class BootstrapParser extends k {
    /**
     * Runs the per-production actions. See ActionHandler.reduce.
     */
    protected ActionHandler actionHandler;

    /**
     * Receives classes when a class specification is reduced in production 240.
     */
    protected ClassRegistry bootstrapClass;

    /**
     * Set by production 0 to the whole parsed program.
     */
    protected Expression expression;
    /**
     * Non-null only between production 232, which opens an interface, and production 233, which
     * registers it.
     */
    protected InterfaceDefinition currentInterface;

    /**
     * Runs the semantic action attached to each grammar production.
     */
    class ActionHandler {
        /**
         * All side effects go through this parser's environment and registries, so the handler
         * must be built with the parser whose environment should receive the definitions.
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
         * rightmost items it covers, and the built value to for_().a. The name-number pairs must
         * stay fixed: "statement" is always 5, "expr" always 13, "unitpart" always 16, and so on.
         * Many cases act on the environment while reducing, including function, unit, prefix,
         * dimension, class, interface, rule and date-format definitions. Those changes take effect
         * during parsing, before any later text in the same input is reduced.
         */
        public final g reduce(int production, a.a.k lrParser, Stack values, int start) throws Exception {
            Object result = null;
            Object value = null;
            Object target;
            Object length;
            Object definition;
            Object callable;
            int leftStartLine, leftStartColumn;
            int rightStartLine, rightStartColumn;

            switch (production) {
            case 0: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                StatementList parts = (StatementList) ((g) values.peek()).int_;
                // Stores the collapsed program on the parser field as well as returning it, so the
                // result can be read from the parser after parsing finishes.
                this.parser.expression = parts.toExpression();

                result = this.parser.for_().a("program", 0, (g) values.peek(), (g) values.peek(),
                        this.parser.expression);
                break;
            }

            case 1: {
                leftStartLine = ((g) values.elementAt(start - 1)).new_;
                leftStartColumn = ((g) values.elementAt(start - 1)).do_;

                value = (Expression) ((g) values.elementAt(start - 1)).int_;

                // The program's value is taken one item below the top. This is the only case that
                // calls back into lrParser, and that call comes after the result has been built.
                result = this.parser.for_().a("$START", 0, (g) values.elementAt(start - 1), (g) values.peek(), value);
                lrParser.byte_();
                break;
            }

            case 2: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("clause", 2, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 3: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("clause", 2, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 4: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("endedClause", 3, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 5: {
                leftStartLine = ((g) values.elementAt(start - 1)).new_;
                leftStartColumn = ((g) values.elementAt(start - 1)).do_;

                value = (Expression) ((g) values.elementAt(start - 1)).int_;

                result = this.parser.for_().a("endedClause", 3, (g) values.elementAt(start - 1), (g) values.peek(),
                        value);
                break;
            }

            case 6: {
                leftStartLine = ((g) values.elementAt(start - 1)).new_;
                leftStartColumn = ((g) values.elementAt(start - 1)).do_;

                // The existing list from the left item is extended in place and passed on, so one
                // StatementList object grows across the whole sequence.
                StatementList list = (StatementList) ((g) values.elementAt(start - 1)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;
                // Null statement values are skipped rather than stored. Productions 22 to 24, 46
                // and the other value-less definitions produce null, so they leave no entry in the
                // list.
                if (value != null)
                    list.addStatement((Expression) value);

                result = this.parser.for_().a("statementList", 4, (g) values.elementAt(start - 1), (g) values.peek(),
                        list);
                break;
            }

            case 7: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                StatementList list = new StatementList();
                // Same null rule as production 6: a first statement with a null value starts an
                // empty list.
                if (value != null)
                    list.addStatement((Expression) value);

                result = this.parser.for_().a("statementList", 4, (g) values.peek(), (g) values.peek(), list);
                break;
            }

            case 8: {
                leftStartLine = ((g) values.elementAt(start - 1)).new_;
                leftStartColumn = ((g) values.elementAt(start - 1)).do_;

                // The statement list is one item below the top. The span starts two below (start -
                // 2), at the item before the list, and ends at the top.
                value = ((StatementList) ((g) values.elementAt(start - 1)).int_).toExpression();

                result = this.parser.for_().a("block", 1, (g) values.elementAt(start - 2), (g) values.peek(), value);
                break;
            }

            case 9: {
                // An empty block becomes Constants.EMPTY rather than null, so code that uses a
                // block body always gets an expression.
                value = Constants.EMPTY;

                result = this.parser.for_().a("block", 1, (g) values.elementAt(start - 1), (g) values.peek(), value);
                break;
            }

            case 10: {
                leftStartLine = ((g) values.elementAt(start - 1)).new_;
                leftStartColumn = ((g) values.elementAt(start - 1)).do_;

                value = (Expression) ((g) values.elementAt(start - 1)).int_;

                result = this.parser.for_().a("statement", 5, (g) values.elementAt(start - 1), (g) values.peek(), value);
                break;
            }

            case 11: {
                leftStartLine = ((g) values.elementAt(start - 1)).new_;
                leftStartColumn = ((g) values.elementAt(start - 1)).do_;

                value = (Expression) ((g) values.elementAt(start - 1)).int_;

                result = this.parser.for_().a("statement", 5, (g) values.elementAt(start - 1), (g) values.peek(), value);
                break;
            }

            case 12: {
                leftStartLine = ((g) values.elementAt(start - 1)).new_;
                leftStartColumn = ((g) values.elementAt(start - 1)).do_;

                value = (Expression) ((g) values.elementAt(start - 1)).int_;

                result = this.parser.for_().a("statement", 5, (g) values.elementAt(start - 1), (g) values.peek(), value);
                break;
            }

            case 13: {
                leftStartLine = ((g) values.elementAt(start - 1)).new_;
                leftStartColumn = ((g) values.elementAt(start - 1)).do_;

                value = (Expression) ((g) values.elementAt(start - 1)).int_;

                result = this.parser.for_().a("statement", 5, (g) values.elementAt(start - 1), (g) values.peek(), value);
                break;
            }

            case 14: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("statement", 5, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 15: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("statement", 5, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 16: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("statement", 5, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 17: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("statement", 5, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 18: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("statement", 5, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 19: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("statement", 5, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 20: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("statement", 5, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 21: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                TryExpression tryExpr = (TryExpression) ((g) values.peek()).int_;

                result = this.parser.for_().a("statement", 5, (g) values.peek(), (g) values.peek(), tryExpr);
                break;
            }

            // value has never been assigned in this case, so it is still null. This statement
            // carries no expression, and the statement-list productions drop it.
            case 22: {
                result = this.parser.for_().a("statement", 5, (g) values.elementAt(start - 1), (g) values.peek(),
                        value);
                break;
            }

            case 23: {
                result = this.parser.for_().a("statement", 5, (g) values.elementAt(start - 1), (g) values.peek(),
                        value);
                break;
            }

            case 24: {
                result = this.parser.for_().a("statement", 5, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            // Productions 25 to 38 all pass the still-null value. They produce no expression, so
            // nothing is added to a statement list for them.
            case 25: {
                result = this.parser.for_().a("immediateExpression", 57, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 26: {
                result = this.parser.for_().a("immediateExpression", 57, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 27: {
                result = this.parser.for_().a("immediateExpression", 57, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 28: {
                result = this.parser.for_().a("immediateExpression", 57, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 29: {
                result = this.parser.for_().a("immediateExpression", 57, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 30: {
                result = this.parser.for_().a("immediateExpression", 57, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 31: {
                result = this.parser.for_().a("immediateExpression", 57, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 32: {
                result = this.parser.for_().a("immediateExpression", 57, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 33: {
                result = this.parser.for_().a("immediateExpression", 57, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 34: {
                result = this.parser.for_().a("immediateExpression", 57, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 35: {
                result = this.parser.for_().a("immediateExpression", 57, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 36: {
                result = this.parser.for_().a("immediateExpression", 57, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 37: {
                result = this.parser.for_().a("immediateExpression", 57, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 38: {
                result = this.parser.for_().a("immediateExpression", 57, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 39: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                // The span starts one item left of the returned expression.
                ReturnExpression re = new ReturnExpression((Expression) value);
                result = this.parser.for_().a("returnExpr", 37, (g) values.elementAt(start - 1), (g) values.peek(), re);
                break;
            }

            case 40: {
                // A bare return uses the shared ReturnExpression.EMPTY_RETURN instead of a new
                // object.
                value = ReturnExpression.EMPTY_RETURN;
                result = this.parser.for_().a("returnExpr", 37, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 41: {
                NextExpression nextExpr = new NextExpression();
                result = this.parser.for_().a("nextExpr", 38, (g) values.peek(), (g) values.peek(), nextExpr);
                break;
            }

            case 42: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                String label = (String) ((g) values.peek()).int_;

                // The label is the string at the top, and the span starts one item further left.
                NextExpression nextExpr = new NextExpression(label);
                result = this.parser.for_().a("nextExpr", 38, (g) values.elementAt(start - 1), (g) values.peek(),
                        nextExpr);
                break;
            }

            case 43: {
                leftStartLine = ((g) values.elementAt(start - 1)).new_;
                leftStartColumn = ((g) values.elementAt(start - 1)).do_;

                String label = (String) ((g) values.elementAt(start - 1)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                // Label one item below the top, expression at the top, and the span starts two
                // items below.
                NextExpression nextExpr = new NextExpression(label, (Expression) value);
                result = this.parser.for_().a("nextExpr", 38, (g) values.elementAt(start - 2), (g) values.peek(),
                        nextExpr);
                break;
            }

            case 44: {
                BreakExpression breakExpr = new BreakExpression();
                result = this.parser.for_().a("breakExpr", 39, (g) values.peek(), (g) values.peek(), breakExpr);
                break;
            }

            case 45: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                String label = (String) ((g) values.peek()).int_;

                // The label is the string at the top, and the span starts one item further left.
                BreakExpression breakExpr = new BreakExpression(label);
                result = this.parser.for_().a("breakExpr", 39, (g) values.elementAt(start - 1), (g) values.peek(),
                        breakExpr);
                break;
            }

            case 46: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                Definition def = (Definition) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;
                // The security check comes before addFunction, so a refused definition is never
                // registered. Registration happens at reduction time, so the function exists
                // before any later text in the same input is reduced.
                this.parser.environment.getSecurityHelper().checkDefineFunction();
                this.parser.bootstrapFunction.addFunction(def.getName(),
                        new BasicFunctionDefinition(def, (Expression) value));
                // The value is null. The effect of a function definition is only the registration
                // above, and a null statement is dropped from the statement list.
                result = this.parser.for_().a("functionDefinition", 53, (g) values.elementAt(start - 2),
                        (g) values.peek(), null);
                break;
            }

            case 47: {
                leftStartLine = ((g) values.elementAt(start - 3)).new_;
                leftStartColumn = ((g) values.elementAt(start - 3)).do_;

                // The signature sits three items below the top here, one more than in production
                // 46, because this production has one more item between the signature and the
                // body.
                Definition def = (Definition) ((g) values.elementAt(start - 3)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;
                // The security check runs before any rewriting or registration. If it throws, no
                // definition is added for this name.
                this.parser.environment.getSecurityHelper().checkDefineFunction();

                /*
                 * If the whole body is a return expression, use its first
                 * child instead.
                 */

                Expression e = (Expression) value;
                // A body that is a single return expression is replaced by its first child. For
                // example, "return x*2" is stored as "x*2". This runs before the list check below,
                // so the list check sees the unwrapped body.
                if (e instanceof ReturnExpression) {
                    e = ((ReturnExpression) e).getChild(0);
                }

                /*
                 * If this function is ended with an expression sequence and the
                 * last expression is a return [x], change the last expression to
                 * just "x".
                 */
                if (e instanceof ExpressionList) {
                    // Rewrites a trailing return in an expression list to its bare operand. For
                    // example, a body "a = x; return a" becomes "a = x; a". Only the last element
                    // is checked, so a return earlier in the list is left alone. A return with no
                    // operand (getChildCount() == 0) is also kept as it is.
                    int len = e.getChildCount();
                    if (len > 0) {
                        ExpressionList el = (ExpressionList) e;
                        Expression f = el.getChild(len - 1);
                        if (f instanceof ReturnExpression) {
                            ReturnExpression re = (ReturnExpression) f;
                            if (re.getChildCount() > 0) {
                                // setChild replaces the element inside el itself. e still refers
                                // to the same list, and that list is what gets registered below.
                                el.setChild(len - 1, re.getChild(0), this.parser.environment);
                            }
                        }
                    }
                }

                // Registers under the name from the signature, after the security check and after
                // the body has been rewritten above.
                this.parser.bootstrapFunction.addFunction(def.getName(), new BasicFunctionDefinition(def, e));
                result = this.parser.for_().a("functionDefinition", 53, (g) values.elementAt(start - 3),
                        (g) values.peek(), null);
                break;
            }

            case 48: {
                leftStartLine = ((g) values.elementAt(start - 1)).new_;
                leftStartColumn = ((g) values.elementAt(start - 1)).do_;

                String name = (String) ((g) values.elementAt(start - 1)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                BasicListExpression list = (BasicListExpression) ((g) values.peek()).int_;

                // The signature pairs the name with its parameter list. It is used by function
                // definitions and, in productions 249 to 252, by class methods.
                Definition def = new Definition(name, list);
                result = this.parser.for_().a("functionSignature", 68, (g) values.elementAt(start - 1),
                        (g) values.peek(), def);
                break;
            }

            case 49: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                target = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                value = (String) ((g) values.peek()).int_;
                // The target is the expression two items below the top, and the member name is the
                // string at the top.
                DereferenceExpression objectDeref = new DereferenceExpression((Expression) target, (String) value);
                result = this.parser.for_().a("objectDeref", 29, (g) values.elementAt(start - 2), (g) values.peek(),
                        objectDeref);
                break;
            }

            case 50: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                callable = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("callExpr", 30, (g) values.peek(), (g) values.peek(), callable);
                break;
            }

            case 51: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                callable = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("callExpr", 30, (g) values.peek(), (g) values.peek(), callable);
                break;
            }

            case 52: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                callable = (FunctionCallExpression) ((g) values.peek()).int_;

                result = this.parser.for_().a("callExpr", 30, (g) values.peek(), (g) values.peek(), callable);
                break;
            }

            case 53: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                callable = (FunctionPattern) ((g) values.peek()).int_;

                result = this.parser.for_().a("callExpr", 30, (g) values.peek(), (g) values.peek(), callable);
                break;
            }

            case 54: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                callable = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("callExpr", 30, (g) values.peek(), (g) values.peek(), callable);
                break;
            }

            case 55: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                callable = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("callExpr", 30, (g) values.peek(), (g) values.peek(), callable);
                break;
            }

            case 56: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                callable = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("callExpr", 30, (g) values.peek(), (g) values.peek(), callable);
                break;
            }

            case 57: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                callable = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("callExpr", 30, (g) values.peek(), (g) values.peek(), callable);
                break;
            }

            case 58: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                target = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                value = (FunctionCallExpression) ((g) values.peek()).int_;
                // The receiver comes two items below the top, and the call, with its arguments,
                // comes from the top.
                MethodCallExpression methodCall = new MethodCallExpression((Expression) target,
                        (FunctionCallExpression) value);
                result = this.parser.for_().a("methodCall", 31, (g) values.elementAt(start - 2), (g) values.peek(),
                        methodCall);
                break;
            }

            case 59: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (String) ((g) values.peek()).int_;
                // With no arguments, only the class name is passed.
                NewExpression newExpr = new NewExpression((String) value);
                result = this.parser.for_().a("newExpression", 40, (g) values.elementAt(start - 1), (g) values.peek(),
                        newExpr);
                break;
            }

            case 60: {
                leftStartLine = ((g) values.elementAt(start - 1)).new_;
                leftStartColumn = ((g) values.elementAt(start - 1)).do_;

                target = (String) ((g) values.elementAt(start - 1)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                value = (BasicListExpression) ((g) values.peek()).int_;
                // The class name comes one item below the top, and the argument list from the top.
                NewExpression newExpr = new NewExpression((String) target, (BasicListExpression) value);
                result = this.parser.for_().a("newExpression", 40, (g) values.elementAt(start - 2), (g) values.peek(),
                        newExpr);
                break;
            }

            case 61: {
                leftStartLine = ((g) values.elementAt(start - 3)).new_;
                leftStartColumn = ((g) values.elementAt(start - 3)).do_;

                target = (Expression) ((g) values.elementAt(start - 3)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                value = (BasicListExpression) ((g) values.peek()).int_;
                // The class comes from an expression rather than a fixed name. It sits three items
                // below the top.
                MetaNewExpression metaNewExpr = new MetaNewExpression((Expression) target,
                        (BasicListExpression) value);
                result = this.parser.for_().a("metaNewExpression", 41, (g) values.elementAt(start - 3),
                        (g) values.peek(), metaNewExpr);
                break;
            }

            case 62: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                String symbolString = (String) ((g) values.peek()).int_;

                // Both help productions look up the same symbol, and the boolean argument differs:
                // false here, true in production 63.
                HelpExpression he = new HelpExpression(new SymbolExpression(symbolString), false);
                result = this.parser.for_().a("helpExpression", 23, (g) values.elementAt(start - 1), (g) values.peek(),
                        he);
                break;
            }

            case 63: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                String symbolString = (String) ((g) values.peek()).int_;

                // Same lookup as production 62 with the flag set to true. The span starts two
                // items below the top.
                HelpExpression he = new HelpExpression(new SymbolExpression(symbolString), true);
                result = this.parser.for_().a("helpExpression", 23, (g) values.elementAt(start - 2), (g) values.peek(),
                        he);
                break;
            }

            case 64: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                target = (String) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = ((g) values.peek()).int_;

                result = this.parser.for_().a("dateFormatDeclaration", 55, (g) values.elementAt(start - 2),
                        (g) values.peek(), value);
                break;
            }

            case 65: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                length = (String) ((g) values.peek()).int_;

                // The format is added when this production is reduced, before any later text in
                // the same input is parsed.
                this.parser.environment.getDateParserManager().getParser().addFormat((String) length);
                result = this.parser.for_().a("dateFormatDefinition", 54, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 66: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                length = (String) ((g) values.peek()).int_;

                // This replaces the environment's output date formatter rather than adding another
                // one.
                this.parser.environment.setOutputDateFormatter(new DateFormatter((String) length));
                result = this.parser.for_().a("dateOutputFormatDefinition", 56, (g) values.peek(), (g) values.peek(),
                        value);
                break;
            }

            case 67: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                String unitName = (String) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = ((g) values.peek()).int_;

                // The right-hand side is evaluated now, in the parser's environment, not when the
                // program runs. Only a UnitExpression result defines anything. Any other result
                // prints a message, defines nothing, and parsing carries on.
                Expression rightHandSide = ((Expression) length).evaluate(this.parser.environment);

                if (rightHandSide instanceof UnitExpression) {
                    Unit u2 = ((UnitExpression) rightHandSide).getUnit();

                    // This production registers the name both as a prefix and as a unit, unlike
                    // production 69, which registers only a prefix, and production 70, which
                    // registers only a unit.
                    this.parser.environment.getUnitManager().addPrefix(unitName, u2);
                    this.parser.bootstrapUnit.addUnit(unitName, u2);
                } else {
                    this.parser.environment.outputln("Expression not numeric when defining " + unitName);
                }
                result = this.parser.for_().a("doubleDefinition", 11, (g) values.elementAt(start - 2),
                        (g) values.peek(), value);
                break;
            }

            case 68: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                String unitName = (String) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                // The formatter is looked up by the name in front of the value. An unknown name
                // prints a message and leaves every formatter unchanged.
                DimensionList dl = this.parser.environment.getDimensionListManager().getDimensionList(unitName);

                if (dl == null) {
                    this.parser.environment.outputln("Dimension list not defined for name " + unitName);
                } else {
                    // A ConformanceException from setting the default formatter is caught and
                    // reported together with the formatted expression, so one mismatched default
                    // does not end the parse.
                    try {
                        this.parser.environment.getUnitFormatterManager().setDefaultFormatter(dl, (Expression) value,
                                this.parser.environment);
                    } catch (ConformanceException ce) {
                        this.parser.environment.outputln("Conformance exception when setting default formatter for "
                                + unitName + " to " + this.parser.environment.format((Expression) value) + ":\n "
                                + ce.getMessage());
                    }
                }
                result = this.parser.for_().a("unitDisplayDefinition", 8, (g) values.elementAt(start - 2),
                        (g) values.peek(), null);
                break;
            }

            case 69: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                String valueStr = (String) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                value = ((g) values.peek()).int_;

                // Evaluated at parse time like production 67. A non-unit result prints a message
                // and adds no prefix.
                Expression rightHandSide = ((Expression) value).evaluate(this.parser.environment);

                if (rightHandSide instanceof UnitExpression) {
                    Unit u2 = ((UnitExpression) rightHandSide).getUnit();

                    this.parser.environment.getUnitManager().addPrefix(valueStr, u2);
                } else {
                    this.parser.environment.outputln("Expression not numeric when defining " + valueStr);
                }
                result = this.parser.for_().a("prefixDefinition", 7, (g) values.elementAt(start - 2),
                        (g) values.peek(), null);
                break;
            }

            case 70: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                String unitString = (String) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                value = ((g) values.peek()).int_;

                // Evaluated at parse time. Only a UnitExpression result adds a unit, and anything
                // else is reported and skipped.
                Expression rightHandSide = ((Expression) value).evaluate(this.parser.environment);

                if (rightHandSide instanceof UnitExpression) {
                    UnitExpression ue = (UnitExpression) rightHandSide;
                    Unit u2 = ue.getUnit();

                    this.parser.bootstrapUnit.addUnit(unitString, u2);

                } else {
                    this.parser.environment.outputln("Expression not numeric when defining " + unitString);
                }
                result = this.parser.for_().a("unitdefinition", 6, (g) values.elementAt(start - 2),
                        (g) values.peek(), null);
                break;
            }

            case 71: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                Expression source = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                Expression dest = (Expression) ((g) values.peek()).int_;

                // A rule without a condition passes null as the third argument.
                TransformationRule tre = new TransformationRule(source, dest, null);

                this.parser.environment.getTransformationRuleManager().addRule(tre, this.parser.environment);
                result = this.parser.for_().a("transformationRule", 52, (g) values.elementAt(start - 2),
                        (g) values.peek(), value);
                break;
            }

            case 72: {
                leftStartLine = ((g) values.elementAt(start - 4)).new_;
                leftStartColumn = ((g) values.elementAt(start - 4)).do_;

                Expression source = (Expression) ((g) values.elementAt(start - 4)).int_;

                rightStartLine = ((g) values.elementAt(start - 2)).new_;
                rightStartColumn = ((g) values.elementAt(start - 2)).do_;

                // In this form, the expression two items below the top is the third
                // TransformationRule argument. It sits between the source and the destination in
                // the text, but it is passed last.
                Expression depends = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                Expression dest = (Expression) ((g) values.peek()).int_;

                TransformationRule tre = new TransformationRule(source, dest, depends);

                // Rules are added at parse time. Between productions 258 and 259, the active rule
                // set has been set to the name from production 258.
                this.parser.environment.getTransformationRuleManager().addRule(tre, this.parser.environment);
                result = this.parser.for_().a("transformationRule", 52, (g) values.elementAt(start - 4),
                        (g) values.peek(), value);
                break;
            }

            case 73: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                String dimensionsString = (String) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                String unitString = (String) ((g) values.peek()).int_;

                // The steps depend on each other in order: addDimension creates the unit, which is
                // then registered by name, and its dimension list is stored under the dimension
                // name. If AlreadyDefinedException is thrown at any step, the remaining steps are
                // skipped and only a message is printed.
                try {
                    Unit u2 = this.parser.environment.getDimensionManager().addDimension(dimensionsString,
                            unitString);
                    this.parser.bootstrapUnit.addUnit(unitString, u2);
                    this.parser.environment.getDimensionListManager().addDimensionList(
                            dimensionsString, u2.getDimensionList());

                } catch (AlreadyDefinedException de) {
                    // Redefinition
                    this.parser.environment.outputln("Unit " + dimensionsString
                            + " exists");
                }
                result = this.parser.for_().a("dimensiondefinition", 10, (g) values.elementAt(start - 2),
                        (g) values.peek(), value);
                break;
            }

            case 74: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                Expression rightSide = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                String dimensionName = (String) ((g) values.peek()).int_;

                // The unit expression is evaluated at parse time. Only a UnitExpression supplies a
                // dimension list to register under the name. A duplicate name is reported instead
                // of stopping the parse.
                Expression rightHandSide = rightSide.evaluate(this.parser.environment);

                if (rightHandSide instanceof UnitExpression) {
                    UnitExpression ue = (UnitExpression) rightHandSide;

                    Unit u2 = ue.getUnit();

                    try {
                        this.parser.environment.getDimensionListManager().addDimensionList(
                                dimensionName, u2.getDimensionList());
                    } catch (AlreadyDefinedException de) {
                        // Redefinition
                        this.parser.environment.outputln("Combination exists for " + dimensionName);
                    }
                } else {
                    this.parser.environment.outputln("Expression not numeric when defining " + dimensionName);
                }
                result = this.parser.for_().a("dimensionListDefinition", 12, (g) values.elementAt(start - 2),
                        (g) values.peek(), value);
                break;
            }

            case 75: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                BasicListExpression parameters = (BasicListExpression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.elementAt(start - 1)).new_;
                rightStartColumn = ((g) values.elementAt(start - 1)).do_;

                Expression expr = (Expression) ((g) values.elementAt(start - 1)).int_;

                // Parameters come two items below the top and the body one below, with one item on
                // each side.
                BasicFunctionDefinition bfd = new BasicFunctionDefinition(parameters, expr);

                result = this.parser.for_().a("proc", 66, (g) values.elementAt(start - 3), (g) values.peek(), bfd);
                break;
            }

            case 76: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                BasicListExpression parameters = (BasicListExpression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.elementAt(start - 1)).new_;
                rightStartColumn = ((g) values.elementAt(start - 1)).do_;

                Expression expr = (Expression) ((g) values.elementAt(start - 1)).int_;

                BasicFunctionDefinition bfd = new BasicFunctionDefinition(parameters, expr);

                result = this.parser.for_().a("proc", 66, (g) values.elementAt(start - 3), (g) values.peek(), bfd);
                break;
            }

            case 77: {
                leftStartLine = ((g) values.elementAt(start - 1)).new_;
                leftStartColumn = ((g) values.elementAt(start - 1)).do_;

                BasicListExpression parameters = (BasicListExpression) ((g) values.elementAt(start - 1)).int_;

                // A proc with no body gets Constants.EMPTY for the same reason as an empty block:
                // the definition always has a body expression.
                BasicFunctionDefinition bfd = new BasicFunctionDefinition(parameters, Constants.EMPTY);

                result = this.parser.for_().a("proc", 66, (g) values.elementAt(start - 2), (g) values.peek(), bfd);
                break;
            }

            case 78: {
                leftStartLine = ((g) values.elementAt(start - 3)).new_;
                leftStartColumn = ((g) values.elementAt(start - 3)).do_;

                BasicListExpression parameters = (BasicListExpression) ((g) values.elementAt(start - 3)).int_;

                rightStartLine = ((g) values.elementAt(start - 1)).new_;
                rightStartColumn = ((g) values.elementAt(start - 1)).do_;

                StatementList blockExpression = (StatementList) ((g) values.elementAt(start - 1)).int_;

                // A block body is collapsed with toExpression before being stored.
                BasicFunctionDefinition bfd = new BasicFunctionDefinition(parameters, blockExpression.toExpression());

                result = this.parser.for_().a("proc", 66, (g) values.elementAt(start - 4), (g) values.peek(), bfd);
                break;
            }

            case 79: {
                leftStartLine = ((g) values.elementAt(start - 1)).new_;
                leftStartColumn = ((g) values.elementAt(start - 1)).do_;

                Expression expr = (Expression) ((g) values.elementAt(start - 1)).int_;

                // A proc without a parameter list gets an empty BasicListExpression(0), so the
                // definition never holds a null parameter list.
                BasicFunctionDefinition bfd = new BasicFunctionDefinition(new BasicListExpression(0), expr);

                result = this.parser.for_().a("proc", 66, (g) values.elementAt(start - 3), (g) values.peek(), bfd);
                break;
            }

            case 80: {
                leftStartLine = ((g) values.elementAt(start - 1)).new_;
                leftStartColumn = ((g) values.elementAt(start - 1)).do_;

                StatementList blockExpr = (StatementList) ((g) values.elementAt(start - 1)).int_;

                BasicFunctionDefinition bfd = new BasicFunctionDefinition(new BasicListExpression(0),
                        blockExpr.toExpression());

                result = this.parser.for_().a("proc", 66, (g) values.elementAt(start - 4), (g) values.peek(), bfd);
                break;
            }

            case 81: {
                leftStartLine = ((g) values.elementAt(start - 1)).new_;
                leftStartColumn = ((g) values.elementAt(start - 1)).do_;

                BasicListExpression defs = (BasicListExpression) ((g) values.elementAt(start - 1)).int_;

                result = this.parser.for_().a("procArgList", 67, (g) values.elementAt(start - 2), (g) values.peek(),
                        defs);
                break;
            }

            case 82: {
                leftStartLine = ((g) values.elementAt(start - 1)).new_;
                leftStartColumn = ((g) values.elementAt(start - 1)).do_;

                Expression expr1 = (Expression) ((g) values.elementAt(start - 1)).int_;
                // A single parameter is wrapped in a one-element list.
                BasicListExpression defs = new BasicListExpression(1);
                defs.appendChild(expr1);

                result = this.parser.for_().a("procArgList", 67, (g) values.elementAt(start - 2), (g) values.peek(),
                        defs);
                break;
            }

            case 83: {
                // An empty parameter list is an empty list, not null.
                BasicListExpression defs = new BasicListExpression(0);

                result = this.parser.for_().a("procArgList", 67, (g) values.elementAt(start - 1), (g) values.peek(),
                        defs);
                break;
            }

            case 84: {
                leftStartLine = ((g) values.elementAt(start - 1)).new_;
                leftStartColumn = ((g) values.elementAt(start - 1)).do_;

                value = (BasicListExpression) ((g) values.elementAt(start - 1)).int_;

                result = this.parser.for_().a("bracketedList", 46, (g) values.elementAt(start - 2), (g) values.peek(),
                        value);
                break;
            }

            case 85: {
                leftStartLine = ((g) values.elementAt(start - 1)).new_;
                leftStartColumn = ((g) values.elementAt(start - 1)).do_;

                value = (Expression) ((g) values.elementAt(start - 1)).int_;
                // A single element becomes a one-element list, so a bracketed list value is always
                // a BasicListExpression.
                BasicListExpression list = new BasicListExpression(1);
                list.appendChild((Expression) value);

                result = this.parser.for_().a("bracketedList", 46, (g) values.elementAt(start - 2), (g) values.peek(),
                        list);
                break;
            }

            case 86: {
                // Empty brackets give an empty list rather than null.
                BasicListExpression list = new BasicListExpression(0);
                result = this.parser.for_().a("bracketedList", 46, (g) values.elementAt(start - 1), (g) values.peek(),
                        list);
                break;
            }

            case 87: {
                leftStartLine = ((g) values.elementAt(start - 3)).new_;
                leftStartColumn = ((g) values.elementAt(start - 3)).do_;

                BasicListExpression list = (BasicListExpression) ((g) values.elementAt(start - 3)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                value = ((g) values.peek()).int_;
                // The left list is extended in place rather than copied. Productions 87 and 89
                // both grow one list object across a sequence.
                list.appendChild((Expression) value);
                result = this.parser.for_().a("listParts", 47, (g) values.elementAt(start - 3), (g) values.peek(),
                        list);
                break;
            }

            case 88: {
                leftStartLine = ((g) values.elementAt(start - 3)).new_;
                leftStartColumn = ((g) values.elementAt(start - 3)).do_;

                value = (Expression) ((g) values.elementAt(start - 3)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = (Expression) ((g) values.peek()).int_;

                // A new two-element list is built from both operands, so the left operand need not
                // already be a list.
                BasicListExpression list = new BasicListExpression(2);
                list.appendChild((Expression) value);
                list.appendChild((Expression) length);
                result = this.parser.for_().a("listParts", 47, (g) values.elementAt(start - 3), (g) values.peek(),
                        list);
                break;
            }

            case 89: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                BasicListExpression list = (BasicListExpression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                value = ((g) values.peek()).int_;

                list.appendChild((Expression) value);
                result = this.parser.for_().a("listParts", 47, (g) values.elementAt(start - 2), (g) values.peek(),
                        list);
                break;
            }

            case 90: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                value = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = (Expression) ((g) values.peek()).int_;

                BasicListExpression list = new BasicListExpression(2);
                // Same as production 88 with one fewer item between the operands.
                list.appendChild((Expression) value);
                list.appendChild((Expression) length);
                result = this.parser.for_().a("listParts", 47, (g) values.elementAt(start - 2), (g) values.peek(),
                        list);
                break;
            }

            case 91: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("expr", 13, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 92: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("expr", 13, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 93: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("expr", 13, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 94: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("expr", 13, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 95: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (BasicFunctionDefinition) ((g) values.peek()).int_;

                result = this.parser.for_().a("expr", 13, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 96: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("expr", 13, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 97: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (NamedArgument) ((g) values.peek()).int_;

                result = this.parser.for_().a("expr", 13, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 98: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (SolveExpression) ((g) values.peek()).int_;

                result = this.parser.for_().a("expr", 13, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 99: {
                leftStartLine = ((g) values.elementAt(start - 3)).new_;
                leftStartColumn = ((g) values.elementAt(start - 3)).do_;

                BasicListExpression defs = (BasicListExpression) ((g) values.elementAt(start - 3)).int_;

                rightStartLine = ((g) values.elementAt(start - 2)).new_;
                rightStartColumn = ((g) values.elementAt(start - 2)).do_;

                Expression init = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                Expression body = (Expression) ((g) values.peek()).int_;

                // Unlabeled loops pass null as the label. This form takes a list of definitions
                // where productions 101 and 102 take a single loop variable name.
                ForLoopExpression forExpr = new ForLoopExpression(defs, init, body, null);
                result = this.parser.for_().a("forLoop", 60, (g) values.elementAt(start - 4), (g) values.peek(),
                        forExpr);
                break;
            }

            case 100: {
                leftStartLine = ((g) values.elementAt(start - 4)).new_;
                leftStartColumn = ((g) values.elementAt(start - 4)).do_;

                BasicListExpression defs = (BasicListExpression) ((g) values.elementAt(start - 4)).int_;

                rightStartLine = ((g) values.elementAt(start - 2)).new_;
                rightStartColumn = ((g) values.elementAt(start - 2)).do_;

                Expression init = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                Expression body = (Expression) ((g) values.peek()).int_;

                ForLoopExpression forExpr = new ForLoopExpression(defs, init, body, null);
                result = this.parser.for_().a("forLoop", 60, (g) values.elementAt(start - 5), (g) values.peek(),
                        forExpr);
                break;
            }

            case 101: {
                leftStartLine = ((g) values.elementAt(start - 4)).new_;
                leftStartColumn = ((g) values.elementAt(start - 4)).do_;

                String loopVar = (String) ((g) values.elementAt(start - 4)).int_;

                rightStartLine = ((g) values.elementAt(start - 2)).new_;
                rightStartColumn = ((g) values.elementAt(start - 2)).do_;

                Expression init = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                Expression body = (Expression) ((g) values.peek()).int_;

                // A single loop variable name instead of a definitions list, with a null label.
                ForLoopExpression forExpr = new ForLoopExpression(loopVar, init, body, null);
                result = this.parser.for_().a("forLoop", 60, (g) values.elementAt(start - 5), (g) values.peek(),
                        forExpr);
                break;
            }

            case 102: {
                leftStartLine = ((g) values.elementAt(start - 3)).new_;
                leftStartColumn = ((g) values.elementAt(start - 3)).do_;

                String loopVar = (String) ((g) values.elementAt(start - 3)).int_;

                rightStartLine = ((g) values.elementAt(start - 2)).new_;
                rightStartColumn = ((g) values.elementAt(start - 2)).do_;

                Expression init = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                Expression body = (Expression) ((g) values.peek()).int_;

                ForLoopExpression forExpr = new ForLoopExpression(loopVar, init, body, null);
                result = this.parser.for_().a("forLoop", 60, (g) values.elementAt(start - 4), (g) values.peek(),
                        forExpr);
                break;
            }

            case 103: {
                leftStartLine = ((g) values.elementAt(start - 7)).new_;
                leftStartColumn = ((g) values.elementAt(start - 7)).do_;

                String label = (String) ((g) values.elementAt(start - 7)).int_;

                rightStartLine = ((g) values.elementAt(start - 3)).new_;
                rightStartColumn = ((g) values.elementAt(start - 3)).do_;

                BasicListExpression defs = (BasicListExpression) ((g) values.elementAt(start - 3)).int_;

                rightStartLine = ((g) values.elementAt(start - 2)).new_;
                rightStartColumn = ((g) values.elementAt(start - 2)).do_;

                Expression init = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                Expression body = (Expression) ((g) values.peek()).int_;

                // The labeled forms take the label from the leftmost item, so the span starts
                // there.
                ForLoopExpression forExpr = new ForLoopExpression(defs, init, body, label);
                result = this.parser.for_().a("forLoop", 60, (g) values.elementAt(start - 7), (g) values.peek(),
                        forExpr);
                break;
            }

            case 104: {
                leftStartLine = ((g) values.elementAt(start - 8)).new_;
                leftStartColumn = ((g) values.elementAt(start - 8)).do_;

                String label = (String) ((g) values.elementAt(start - 8)).int_;

                rightStartLine = ((g) values.elementAt(start - 4)).new_;
                rightStartColumn = ((g) values.elementAt(start - 4)).do_;

                BasicListExpression defs = (BasicListExpression) ((g) values.elementAt(start - 4)).int_;

                rightStartLine = ((g) values.elementAt(start - 2)).new_;
                rightStartColumn = ((g) values.elementAt(start - 2)).do_;

                Expression init = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                Expression body = (Expression) ((g) values.peek()).int_;

                ForLoopExpression forExpr = new ForLoopExpression(defs, init, body, label);
                result = this.parser.for_().a("forLoop", 60, (g) values.elementAt(start - 8), (g) values.peek(),
                        forExpr);
                break;
            }

            case 105: {
                leftStartLine = ((g) values.elementAt(start - 8)).new_;
                leftStartColumn = ((g) values.elementAt(start - 8)).do_;

                String label = (String) ((g) values.elementAt(start - 8)).int_;

                rightStartLine = ((g) values.elementAt(start - 4)).new_;
                rightStartColumn = ((g) values.elementAt(start - 4)).do_;

                String loopVar = (String) ((g) values.elementAt(start - 4)).int_;

                rightStartLine = ((g) values.elementAt(start - 2)).new_;
                rightStartColumn = ((g) values.elementAt(start - 2)).do_;

                Expression init = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                Expression body = (Expression) ((g) values.peek()).int_;

                ForLoopExpression forExpr = new ForLoopExpression(loopVar, init, body, label);
                result = this.parser.for_().a("forLoop", 60, (g) values.elementAt(start - 8), (g) values.peek(),
                        forExpr);
                break;
            }

            case 106: {
                leftStartLine = ((g) values.elementAt(start - 7)).new_;
                leftStartColumn = ((g) values.elementAt(start - 7)).do_;

                String label = (String) ((g) values.elementAt(start - 7)).int_;

                rightStartLine = ((g) values.elementAt(start - 3)).new_;
                rightStartColumn = ((g) values.elementAt(start - 3)).do_;

                String loopVar = (String) ((g) values.elementAt(start - 3)).int_;

                rightStartLine = ((g) values.elementAt(start - 2)).new_;
                rightStartColumn = ((g) values.elementAt(start - 2)).do_;

                Expression init = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                Expression body = (Expression) ((g) values.peek()).int_;

                ForLoopExpression forExpr = new ForLoopExpression(loopVar, init, body, label);
                result = this.parser.for_().a("forLoop", 60, (g) values.elementAt(start - 7), (g) values.peek(),
                        forExpr);
                break;
            }

            case 107: {
                leftStartLine = ((g) values.elementAt(start - 4)).new_;
                leftStartColumn = ((g) values.elementAt(start - 4)).do_;

                Expression loopVar = (Expression) ((g) values.elementAt(start - 4)).int_;

                rightStartLine = ((g) values.elementAt(start - 2)).new_;
                rightStartColumn = ((g) values.elementAt(start - 2)).do_;

                Expression init = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                Expression body = (Expression) ((g) values.peek()).int_;

                MultiForExpression multiForExpr = null;
                // Only an Assignable can be the loop target. For anything else, the message goes
                // to parser.a, and multiForExpr remains null if that call returns.
                if (loopVar instanceof Assignable) {
                    multiForExpr = new MultiForExpression((Assignable) loopVar, init, body, null);
                } else {
                    this.parser.a("Cannot assign to expression "
                            + this.parser.environment.format(loopVar), null);
                }

                result = this.parser.for_().a("multiforLoop", 61, (g) values.elementAt(start - 5), (g) values.peek(),
                        multiForExpr);
                break;
            }

            case 108: {
                leftStartLine = ((g) values.elementAt(start - 8)).new_;
                leftStartColumn = ((g) values.elementAt(start - 8)).do_;

                String label = (String) ((g) values.elementAt(start - 8)).int_;

                rightStartLine = ((g) values.elementAt(start - 4)).new_;
                rightStartColumn = ((g) values.elementAt(start - 4)).do_;

                Expression loopVar = (Expression) ((g) values.elementAt(start - 4)).int_;

                rightStartLine = ((g) values.elementAt(start - 2)).new_;
                rightStartColumn = ((g) values.elementAt(start - 2)).do_;

                Expression init = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                Expression body = (Expression) ((g) values.peek()).int_;

                MultiForExpression multiForExpr = null;
                if (loopVar instanceof Assignable) {
                    multiForExpr = new MultiForExpression((Assignable) loopVar, init, body, label);
                } else {
                    this.parser.a("Cannot assign to expression "
                            + this.parser.environment.format(loopVar), null);
                }
                result = this.parser.for_().a("multiforLoop", 61, (g) values.elementAt(start - 8), (g) values.peek(),
                        multiForExpr);

                break;
            }

            case 109: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                Expression condition = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                Expression body = (Expression) ((g) values.peek()).int_;

                // Unlabeled while loop, built with the two-argument constructor.
                WhileLoopExpression whileExpr = new WhileLoopExpression(condition, body);
                result = this.parser.for_().a("whileLoop", 58, (g) values.elementAt(start - 3), (g) values.peek(),
                        whileExpr);

                break;
            }

            case 110: {
                leftStartLine = ((g) values.elementAt(start - 6)).new_;
                leftStartColumn = ((g) values.elementAt(start - 6)).do_;

                String label = (String) ((g) values.elementAt(start - 6)).int_;

                rightStartLine = ((g) values.elementAt(start - 2)).new_;
                rightStartColumn = ((g) values.elementAt(start - 2)).do_;

                Expression condition = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                Expression body = (Expression) ((g) values.peek()).int_;

                // The label is six items below the top.
                WhileLoopExpression whileExpr = new WhileLoopExpression(condition, body, label);
                result = this.parser.for_().a("whileLoop", 58, (g) values.elementAt(start - 6), (g) values.peek(),
                        whileExpr);

                break;
            }

            case 111: {
                leftStartLine = ((g) values.elementAt(start - 3)).new_;
                leftStartColumn = ((g) values.elementAt(start - 3)).do_;

                Expression body = (Expression) ((g) values.elementAt(start - 3)).int_;

                rightStartLine = ((g) values.elementAt(start - 1)).new_;
                rightStartColumn = ((g) values.elementAt(start - 1)).do_;

                Expression condition = (Expression) ((g) values.elementAt(start - 1)).int_;
                // The do-while constructor takes the body first and then the condition, the
                // reverse of WhileLoopExpression.
                DoWhileExpression whileExpr = new DoWhileExpression(body, condition);

                result = this.parser.for_().a("doWhileLoop", 59, (g) values.elementAt(start - 5), (g) values.peek(),
                        whileExpr);
                break;
            }

            case 112: {
                leftStartLine = ((g) values.elementAt(start - 4)).new_;
                leftStartColumn = ((g) values.elementAt(start - 4)).do_;

                Expression body = (Expression) ((g) values.elementAt(start - 4)).int_;

                rightStartLine = ((g) values.elementAt(start - 1)).new_;
                rightStartColumn = ((g) values.elementAt(start - 1)).do_;

                Expression condition = (Expression) ((g) values.elementAt(start - 1)).int_;
                DoWhileExpression whileExpr = new DoWhileExpression(body, condition);

                result = this.parser.for_().a("doWhileLoop", 59, (g) values.elementAt(start - 6), (g) values.peek(),
                        whileExpr);
                break;
            }

            case 113: {
                leftStartLine = ((g) values.elementAt(start - 8)).new_;
                leftStartColumn = ((g) values.elementAt(start - 8)).do_;

                String label = (String) ((g) values.elementAt(start - 8)).int_;

                rightStartLine = ((g) values.elementAt(start - 3)).new_;
                rightStartColumn = ((g) values.elementAt(start - 3)).do_;

                Expression body = (Expression) ((g) values.elementAt(start - 3)).int_;

                rightStartLine = ((g) values.elementAt(start - 1)).new_;
                rightStartColumn = ((g) values.elementAt(start - 1)).do_;

                Expression condition = (Expression) ((g) values.elementAt(start - 1)).int_;
                DoWhileExpression whileExpr = new DoWhileExpression(body, condition, label);

                result = this.parser.for_().a("doWhileLoop", 59, (g) values.elementAt(start - 8), (g) values.peek(),
                        whileExpr);
                break;
            }

            case 114: {
                leftStartLine = ((g) values.elementAt(start - 9)).new_;
                leftStartColumn = ((g) values.elementAt(start - 9)).do_;

                String label = (String) ((g) values.elementAt(start - 9)).int_;

                rightStartLine = ((g) values.elementAt(start - 4)).new_;
                rightStartColumn = ((g) values.elementAt(start - 4)).do_;

                Expression body = (Expression) ((g) values.elementAt(start - 4)).int_;

                rightStartLine = ((g) values.elementAt(start - 1)).new_;
                rightStartColumn = ((g) values.elementAt(start - 1)).do_;

                Expression condition = (Expression) ((g) values.elementAt(start - 1)).int_;
                DoWhileExpression whileExpr = new DoWhileExpression(body, condition, label);

                result = this.parser.for_().a("doWhileLoop", 59, (g) values.elementAt(start - 9), (g) values.peek(),
                        whileExpr);
                break;
            }

            case 115: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                Expression condition = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                Expression body = (Expression) ((g) values.peek()).int_;

                // Unlabeled until loop, built with the condition first, then the body.
                UntilLoopExpression untilExpr = new UntilLoopExpression(condition, body);
                result = this.parser.for_().a("untilLoop", 62, (g) values.elementAt(start - 3), (g) values.peek(),
                        untilExpr);

                break;
            }

            case 116: {
                leftStartLine = ((g) values.elementAt(start - 6)).new_;
                leftStartColumn = ((g) values.elementAt(start - 6)).do_;

                String label = (String) ((g) values.elementAt(start - 6)).int_;

                rightStartLine = ((g) values.elementAt(start - 2)).new_;
                rightStartColumn = ((g) values.elementAt(start - 2)).do_;

                Expression condition = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                Expression body = (Expression) ((g) values.peek()).int_;

                UntilLoopExpression untilExpr = new UntilLoopExpression(condition, body, label);
                result = this.parser.for_().a("untilLoop", 62, (g) values.elementAt(start - 6), (g) values.peek(),
                        untilExpr);

                break;
            }

            case 117: {
                leftStartLine = ((g) values.elementAt(start - 3)).new_;
                leftStartColumn = ((g) values.elementAt(start - 3)).do_;

                Expression body = (Expression) ((g) values.elementAt(start - 3)).int_;

                rightStartLine = ((g) values.elementAt(start - 1)).new_;
                rightStartColumn = ((g) values.elementAt(start - 1)).do_;

                Expression condition = (Expression) ((g) values.elementAt(start - 1)).int_;
                // Like do-while, the body comes before the condition.
                DoUntilExpression doUntilExpr = new DoUntilExpression(body, condition);

                result = this.parser.for_().a("doUntilLoop", 63, (g) values.elementAt(start - 5), (g) values.peek(),
                        doUntilExpr);
                break;
            }

            case 118: {
                leftStartLine = ((g) values.elementAt(start - 4)).new_;
                leftStartColumn = ((g) values.elementAt(start - 4)).do_;

                Expression body = (Expression) ((g) values.elementAt(start - 4)).int_;

                rightStartLine = ((g) values.elementAt(start - 1)).new_;
                rightStartColumn = ((g) values.elementAt(start - 1)).do_;

                Expression condition = (Expression) ((g) values.elementAt(start - 1)).int_;
                DoUntilExpression doUntilExpr = new DoUntilExpression(body, condition);

                result = this.parser.for_().a("doUntilLoop", 63, (g) values.elementAt(start - 6), (g) values.peek(),
                        doUntilExpr);
                break;
            }

            case 119: {
                leftStartLine = ((g) values.elementAt(start - 8)).new_;
                leftStartColumn = ((g) values.elementAt(start - 8)).do_;

                String label = (String) ((g) values.elementAt(start - 8)).int_;

                rightStartLine = ((g) values.elementAt(start - 3)).new_;
                rightStartColumn = ((g) values.elementAt(start - 3)).do_;

                Expression body = (Expression) ((g) values.elementAt(start - 3)).int_;

                rightStartLine = ((g) values.elementAt(start - 1)).new_;
                rightStartColumn = ((g) values.elementAt(start - 1)).do_;

                Expression condition = (Expression) ((g) values.elementAt(start - 1)).int_;
                DoUntilExpression doUntilExpr = new DoUntilExpression(body, condition, label);

                result = this.parser.for_().a("doUntilLoop", 63, (g) values.elementAt(start - 8), (g) values.peek(),
                        doUntilExpr);
                break;
            }

            case 120: {
                leftStartLine = ((g) values.elementAt(start - 9)).new_;
                leftStartColumn = ((g) values.elementAt(start - 9)).do_;

                String label = (String) ((g) values.elementAt(start - 9)).int_;

                rightStartLine = ((g) values.elementAt(start - 4)).new_;
                rightStartColumn = ((g) values.elementAt(start - 4)).do_;

                Expression body = (Expression) ((g) values.elementAt(start - 4)).int_;

                rightStartLine = ((g) values.elementAt(start - 1)).new_;
                rightStartColumn = ((g) values.elementAt(start - 1)).do_;

                Expression condition = (Expression) ((g) values.elementAt(start - 1)).int_;
                DoUntilExpression doUntilExpr = new DoUntilExpression(body, condition, label);

                result = this.parser.for_().a("doUntilLoop", 63, (g) values.elementAt(start - 9), (g) values.peek(),
                        doUntilExpr);
                break;
            }

            case 121: {
                leftStartLine = ((g) values.elementAt(start - 3)).new_;
                leftStartColumn = ((g) values.elementAt(start - 3)).do_;

                Expression tryCondition = (Expression) ((g) values.elementAt(start - 3)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                Expression catchCondition = (Expression) ((g) values.peek()).int_;

                // Builds the try expression from the try part three items below the top and the
                // catch part at the top. The span starts five items below the top.
                TryExpression tryExpr = new TryExpression(tryCondition, catchCondition);

                result = this.parser.for_().a("tryExpression", 81, (g) values.elementAt(start - 5), (g) values.peek(),
                        tryExpr);
                break;
            }

            case 122: {
                leftStartLine = ((g) values.elementAt(start - 3)).new_;
                leftStartColumn = ((g) values.elementAt(start - 3)).do_;

                Expression condition = (Expression) ((g) values.elementAt(start - 3)).int_;

                rightStartLine = ((g) values.elementAt(start - 1)).new_;
                rightStartColumn = ((g) values.elementAt(start - 1)).do_;

                Expression thenPart = (Expression) ((g) values.elementAt(start - 1)).int_;

                // If statements pass true as the last argument, and the conditional expression in
                // production 155 passes false.
                IfExpression ifExpr = new IfExpression(condition, thenPart, true);

                result = this.parser.for_().a("ifStatement", 64, (g) values.elementAt(start - 4), (g) values.peek(),
                        ifExpr);
                break;
            }

            case 123: {
                leftStartLine = ((g) values.elementAt(start - 5)).new_;
                leftStartColumn = ((g) values.elementAt(start - 5)).do_;

                Expression condition = (Expression) ((g) values.elementAt(start - 5)).int_;

                rightStartLine = ((g) values.elementAt(start - 3)).new_;
                rightStartColumn = ((g) values.elementAt(start - 3)).do_;

                Expression thenPart = (Expression) ((g) values.elementAt(start - 3)).int_;

                rightStartLine = ((g) values.elementAt(start - 1)).new_;
                rightStartColumn = ((g) values.elementAt(start - 1)).do_;

                Expression elsePart = (Expression) ((g) values.elementAt(start - 1)).int_;

                // The else part comes from the item one below the top. Production 125 takes it
                // from the top itself.
                IfExpression ifExpr = new IfExpression(condition, thenPart, elsePart, true);

                result = this.parser.for_().a("ifStatement", 64, (g) values.elementAt(start - 6), (g) values.peek(),
                        ifExpr);
                break;
            }

            case 124: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                Expression condition = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                Expression thenPart = (Expression) ((g) values.peek()).int_;

                IfExpression ifExpr = new IfExpression(condition, thenPart, true);

                result = this.parser.for_().a("ifStatement", 64, (g) values.elementAt(start - 3), (g) values.peek(),
                        ifExpr);
                break;
            }

            case 125: {
                leftStartLine = ((g) values.elementAt(start - 3)).new_;
                leftStartColumn = ((g) values.elementAt(start - 3)).do_;

                Expression condition = (Expression) ((g) values.elementAt(start - 3)).int_;

                rightStartLine = ((g) values.elementAt(start - 1)).new_;
                rightStartColumn = ((g) values.elementAt(start - 1)).do_;

                Expression thenPart = (Expression) ((g) values.elementAt(start - 1)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                Expression elsePart = (Expression) ((g) values.peek()).int_;

                IfExpression ifExpr = new IfExpression(condition, thenPart, elsePart, true);

                result = this.parser.for_().a("ifStatement", 64, (g) values.elementAt(start - 4), (g) values.peek(),
                        ifExpr);
                break;
            }

            case 126: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                // Passes the else body through unchanged. The span starts two items below it, so
                // the leading items are included in the span.
                result = this.parser.for_().a("elseClause", 65, (g) values.elementAt(start - 2), (g) values.peek(),
                        value);
                break;
            }

            case 127: {
                leftStartLine = ((g) values.elementAt(start - 1)).new_;
                leftStartColumn = ((g) values.elementAt(start - 1)).do_;

                String functionName = (String) ((g) values.elementAt(start - 1)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                callable = (BasicListExpression) ((g) values.peek()).int_;

                // A call by name with its argument list. Production 128 has the same shape but
                // builds a FunctionPattern.
                FunctionCallExpression fc = new FunctionCallExpression(functionName, (BasicListExpression) callable);
                result = this.parser.for_().a("functionCall", 24, (g) values.elementAt(start - 1), (g) values.peek(),
                        fc);
                break;
            }

            case 128: {
                leftStartLine = ((g) values.elementAt(start - 1)).new_;
                leftStartColumn = ((g) values.elementAt(start - 1)).do_;

                String functionName = (String) ((g) values.elementAt(start - 1)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                callable = (BasicListExpression) ((g) values.peek()).int_;

                // Same operands as production 127, but the result is a pattern rather than a call.
                FunctionPattern fp = new FunctionPattern(functionName, (BasicListExpression) callable);
                result = this.parser.for_().a("functionPattern", 25, (g) values.elementAt(start - 1), (g) values.peek(),
                        fp);
                break;
            }

            case 129: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                callable = (BasicListExpression) ((g) values.peek()).int_;

                boolean safe = false;
                boolean stringResult = false;

                // The first list element is the expression to evaluate. An optional second element
                // sets the safe flag, and an optional third sets the string-result flag, each read
                // with BooleanHelper.isTrue. Missing flags default to false, so a one-element list
                // gives safe = false and stringResult = false.
                if (((BasicListExpression) callable).getChildCount() > 1) {
                    safe = BooleanHelper.isTrue(this.parser.environment, ((BasicListExpression) callable).getChild(1));
                }

                if (((BasicListExpression) callable).getChildCount() > 2) {
                    stringResult = BooleanHelper.isTrue(this.parser.environment,
                            ((BasicListExpression) callable).getChild(2));
                }

                EvalExpression evalExpr = new EvalExpression(((BasicListExpression) callable).getChild(0), safe,
                        stringResult);
                result = this.parser.for_().a("evalExpression", 26, (g) values.elementAt(start - 1), (g) values.peek(),
                        evalExpr);
                break;
            }

            case 130: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                callable = (BasicListExpression) ((g) values.peek()).int_;

                // Unlike production 129, the whole argument list is passed through unchanged.
                UnsafeEvalExpression evalExpr = new UnsafeEvalExpression((BasicListExpression) callable);
                result = this.parser.for_().a("unsafeEvalExpression", 27, (g) values.elementAt(start - 1),
                        (g) values.peek(), evalExpr);
                break;
            }

            case 131: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                callable = (BasicListExpression) ((g) values.peek()).int_;

                // noEval takes exactly one argument, and any other count is reported through
                // parser.a.
                if (((BasicListExpression) callable).getChildCount() != 1) {
                    this.parser.a("noEval[x] must have exactly 1 argument.", null);
                }

                // Wraps the first argument only.
                NoEvalExpression evalExpr = new NoEvalExpression(((BasicListExpression) callable).getChild(0));
                result = this.parser.for_().a("noEvalExpression", 28, (g) values.elementAt(start - 1), (g) values.peek(),
                        evalExpr);
                break;
            }

            case 132: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                callable = (ConstrainedVariableDefinition) ((g) values.peek()).int_;

                // A constrained definition becomes a NamedArgument. Production 135 does the same
                // without a leading item.
                NamedArgument na = new NamedArgument((ConstrainedVariableDefinition) callable);
                result = this.parser.for_().a("variableDeclaration", 48, (g) values.elementAt(start - 1), (g) values.peek(),
                        na);
                break;
            }

            case 133: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (String) ((g) values.peek()).int_;

                // A plain name with no constraint and no default.
                NamedArgument na = new NamedArgument((String) value, null, null);
                result = this.parser.for_().a("variableDeclaration", 48, (g) values.elementAt(start - 1), (g) values.peek(),
                        na);
                break;
            }

            case 134: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                value = (String) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = (Expression) ((g) values.peek()).int_;

                // A name with a default value but no constraint.
                NamedArgument na = new NamedArgument((String) value, null, (Expression) length);
                result = this.parser.for_().a("variableDeclaration", 48, (g) values.elementAt(start - 3), (g) values.peek(),
                        na);
                break;
            }

            case 135: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                callable = (ConstrainedVariableDefinition) ((g) values.peek()).int_;

                NamedArgument na = new NamedArgument((ConstrainedVariableDefinition) callable);
                result = this.parser.for_().a("variableDeclaration", 48, (g) values.peek(), (g) values.peek(), na);
                break;
            }

            case 136: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                String variableName = (String) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                String className = (String) ((g) values.peek()).int_;

                // A single class name is wrapped in a one-element Vector, so constrained
                // definitions always carry a list of allowed classes.
                Vector classList = new Vector(1);
                classList.addElement(className);

                ConstrainedVariableDefinition def = new ConstrainedVariableDefinition(variableName, classList, null);

                result = this.parser.for_().a("constrainedVariableDefinition", 49, (g) values.elementAt(start - 2),
                        (g) values.peek(), def);
                break;
            }

            case 137: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                String variableName = (String) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                callable = (BasicListExpression) ((g) values.peek()).int_;

                // A list of constraints goes through makeConstraints instead of being wrapped
                // directly.
                ConstrainedVariableDefinition def = new ConstrainedVariableDefinition(variableName,
                        NamedArgument.makeConstraints(variableName, (BasicListExpression) callable), null);

                result = this.parser.for_().a("constrainedVariableDefinition", 49, (g) values.elementAt(start - 2),
                        (g) values.peek(), def);
                break;
            }

            case 138: {
                leftStartLine = ((g) values.elementAt(start - 4)).new_;
                leftStartColumn = ((g) values.elementAt(start - 4)).do_;

                String variableName = (String) ((g) values.elementAt(start - 4)).int_;

                rightStartLine = ((g) values.elementAt(start - 2)).new_;
                rightStartColumn = ((g) values.elementAt(start - 2)).do_;

                callable = (BasicListExpression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = (Expression) ((g) values.peek()).int_;

                // Constraints from a list plus a default expression taken from the top item.
                ConstrainedVariableDefinition def = new ConstrainedVariableDefinition(variableName,
                        NamedArgument.makeConstraints(variableName, (BasicListExpression) callable),
                        (Expression) length);

                result = this.parser.for_().a("constrainedVariableDefinition", 49, (g) values.elementAt(start - 4),
                        (g) values.peek(), def);
                break;
            }

            case 139: {
                leftStartLine = ((g) values.elementAt(start - 4)).new_;
                leftStartColumn = ((g) values.elementAt(start - 4)).do_;

                String variableName = (String) ((g) values.elementAt(start - 4)).int_;

                rightStartLine = ((g) values.elementAt(start - 2)).new_;
                rightStartColumn = ((g) values.elementAt(start - 2)).do_;

                String className = (String) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = (Expression) ((g) values.peek()).int_;

                Vector classList = new Vector(1);
                classList.addElement(className);

                // Single-class form with a default expression.
                ConstrainedVariableDefinition def = new ConstrainedVariableDefinition(variableName, classList,
                        (Expression) length);

                result = this.parser.for_().a("constrainedVariableDefinition", 49, (g) values.elementAt(start - 4),
                        (g) values.peek(), def);
                break;
            }

            case 140: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                String variableName = (String) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                String className = (String) ((g) values.peek()).int_;

                Vector cl = new Vector(1);
                cl.addElement(className);

                // Same single-class wrapping as production 136, but the result is a
                // ConstrainedPattern.
                ConstrainedPattern def2 = new ConstrainedPattern(variableName, cl);

                result = this.parser.for_().a("constrainedPatternDefinition", 50, (g) values.elementAt(start - 2),
                        (g) values.peek(), def2);
                break;
            }

            case 141: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                String variableName = (String) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                callable = (BasicListExpression) ((g) values.peek()).int_;

                // A list of constraints goes through makeConstraints, as in production 137.
                ConstrainedPattern def2 = new ConstrainedPattern(variableName,
                        NamedArgument.makeConstraints(variableName, (BasicListExpression) callable));

                result = this.parser.for_().a("constrainedPatternDefinition", 50, (g) values.elementAt(start - 2),
                        (g) values.peek(), def2);
                break;
            }

            case 142: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                callable = ((g) values.peek()).int_;

                // A bare name becomes a pattern through Pattern.forName.
                Pattern df2 = Pattern.forName((String) callable);

                result = this.parser.for_().a("patternWithPossibleDefault", 51, (g) values.peek(), (g) values.peek(),
                        df2);
                break;
            }

            case 143: {
                leftStartLine = ((g) values.elementAt(start - 3)).new_;
                leftStartColumn = ((g) values.elementAt(start - 3)).do_;

                String variableName = (String) ((g) values.elementAt(start - 3)).int_;

                rightStartLine = ((g) values.elementAt(start - 1)).new_;
                rightStartColumn = ((g) values.elementAt(start - 1)).do_;

                callable = (Expression) ((g) values.elementAt(start - 1)).int_;

                // The default expression is attached with PatternWithDefault.create. The span
                // starts four items below the top.
                PatternWithDefault df2 = PatternWithDefault.create(Pattern.forName(variableName),
                        (Expression) callable);

                result = this.parser.for_().a("patternWithPossibleDefault", 51, (g) values.elementAt(start - 4),
                        (g) values.peek(), df2);
                break;
            }

            case 144: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                target = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;
                // Left and right sides are kept in their textual order.
                SolveExpression solveExpr = new SolveExpression((Expression) target,
                        (Expression) value);
                result = this.parser.for_().a("solveExpression", 80, (g) values.elementAt(start - 2), (g) values.peek(),
                        solveExpr);
                break;
            }

            case 145: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                target = (Expression) ((g) values.elementAt(start - 2)).int_;

                AssignmentExpression te = null;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;
                // Only an Assignable target becomes an assignment. A function-call target gets an
                // extra hint, because writing "=" where a definition needs ":=" produces this
                // shape. te stays null for any target that is not assignable.
                if (target instanceof Assignable) {
                    te = new AssignmentExpression((Assignable) target,
                            (Expression) value);
                } else if (target instanceof FunctionCallExpression) {
                    this.parser.a("Cannot assign to expression "
                            + this.parser.environment.format((Expression) target) + " (Type is "
                            + ((Expression) target).getExpressionType()
                            + ")\n  Suggestion:  Function definitions require := and not =", null);
                } else {
                    this.parser.a("Cannot assign to expression "
                            + this.parser.environment.format((Expression) target) + " (Type is "
                            + ((Expression) target).getExpressionType() + ")", null);
                }
                result = this.parser.for_().a("assignment", 15, (g) values.elementAt(start - 2), (g) values.peek(), te);
                break;
            }

            case 146: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                target = (Expression) ((g) values.elementAt(start - 2)).int_;

                AssignmentExpression te = null;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;
                // Same Assignable rule as production 145, without the function-definition hint.
                if (target instanceof Assignable) {
                    te = new AssignmentExpression((Assignable) target,
                            (Expression) value);
                } else {
                    this.parser.a("Cannot assign to expression "
                            + this.parser.environment.format((Expression) target), null);
                }

                result = this.parser.for_().a("assignment", 15, (g) values.elementAt(start - 2), (g) values.peek(), te);
                break;
            }

            case 147: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                target = (Expression) ((g) values.elementAt(start - 2)).int_;

                AssignmentExpression te = null;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                value = (String) ((g) values.peek()).int_;

                // The right side is a format string, which is wrapped in a DateFormatterExpression
                // before being assigned.
                if (target instanceof Assignable) {
                    te = new AssignmentExpression((Assignable) target,
                            new DateFormatterExpression(new DateFormatter((String) value)));
                } else {
                    this.parser.a("Cannot assign to expression "
                            + this.parser.environment.format((Expression) target), null);
                }

                result = this.parser.for_().a("assignment", 15, (g) values.elementAt(start - 2), (g) values.peek(), te);
                break;
            }

            case 148: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                target = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;
                // Target on the left and pattern on the right, in that order.
                MatchExpression matchExpr = new MatchExpression(
                        (Expression) target, (Expression) value);
                result = this.parser.for_().a("match", 44, (g) values.elementAt(start - 2), (g) values.peek(),
                        matchExpr);
                break;
            }

            case 149: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                target = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;
                // Conversion to a single expression.
                ConvertExpression convert = new ConvertExpression(
                        (Expression) target, (Expression) value);
                result = this.parser.for_().a("conversion", 14, (g) values.elementAt(start - 2), (g) values.peek(),
                        convert);
                break;
            }

            case 150: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                target = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                value = (BasicListExpression) ((g) values.peek()).int_;
                // Conversion to a list of targets.
                ConvertExpression convert = new ConvertExpression(
                        (Expression) target, (BasicListExpression) value);
                result = this.parser.for_().a("conversion", 14, (g) values.elementAt(start - 2), (g) values.peek(),
                        convert);
                break;
            }

            case 151: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                target = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                value = (String) ((g) values.peek()).int_;
                // The right side is a format string and is wrapped as a DateFormatterExpression.
                ConvertExpression convert = new ConvertExpression(
                        (Expression) target, new DateFormatterExpression(new DateFormatter((String) value)));
                result = this.parser.for_().a("conversion", 14, (g) values.elementAt(start - 2), (g) values.peek(),
                        convert);
                break;
            }

            case 152: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                value = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = (Expression) ((g) values.peek()).int_;
                // Two operands, in order.
                RangeEnumeration re = new RangeEnumeration(
                        (Expression) value, (Expression) length);
                result = this.parser.for_().a("rangeExpr", 45, (g) values.elementAt(start - 2), (g) values.peek(),
                        re);
                break;
            }

            case 153: {
                leftStartLine = ((g) values.elementAt(start - 4)).new_;
                leftStartColumn = ((g) values.elementAt(start - 4)).do_;

                value = (Expression) ((g) values.elementAt(start - 4)).int_;

                rightStartLine = ((g) values.elementAt(start - 2)).new_;
                rightStartColumn = ((g) values.elementAt(start - 2)).do_;

                length = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                target = (Expression) ((g) values.peek()).int_;
                // Three operands, kept in their textual order, with the top item passed last.
                RangeEnumeration re = new RangeEnumeration((Expression) value,
                        (Expression) length, (Expression) target);
                result = this.parser.for_().a("rangeExpr", 45, (g) values.elementAt(start - 4), (g) values.peek(),
                        re);
                break;
            }

            case 154: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("rangeExpr", 45, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 155: {
                leftStartLine = ((g) values.elementAt(start - 4)).new_;
                leftStartColumn = ((g) values.elementAt(start - 4)).do_;

                value = (Expression) ((g) values.elementAt(start - 4)).int_;

                rightStartLine = ((g) values.elementAt(start - 2)).new_;
                rightStartColumn = ((g) values.elementAt(start - 2)).do_;

                length = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                target = (Expression) ((g) values.peek()).int_;
                // The false flag separates this conditional expression from if statements, which
                // pass true.
                IfExpression conditionalExpression = new IfExpression(
                        (Expression) value, (Expression) length, (Expression) target, false);
                result = this.parser.for_().a("conditionalExpr", 35, (g) values.elementAt(start - 4), (g) values.peek(),
                        conditionalExpression);
                break;
            }

            case 156: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_()
                        .a("conditionalExpr", 35, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 157: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                value = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = ((g) values.peek()).int_;
                // Productions 157 and 158 both build OR. The logical productions keep the result
                // of LogicalExpression.construct, which may be any Expression, not necessarily a
                // LogicalExpression.
                result = LogicalExpression.construct((Expression) value, (Expression) length, LogicalOperator.OR,
                        this.parser.environment);
                result = this.parser.for_().a("orExpr", 43, (g) values.elementAt(start - 2), (g) values.peek(),
                        result);
                break;
            }

            case 158: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                value = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = ((g) values.peek()).int_;
                result = LogicalExpression.construct((Expression) value, (Expression) length, LogicalOperator.OR,
                        this.parser.environment);
                result = this.parser.for_().a("orExpr", 43, (g) values.elementAt(start - 2), (g) values.peek(),
                        result);
                break;
            }

            case 159: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                value = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = ((g) values.peek()).int_;
                // Builds XOR, still under the orExpr name.
                result = LogicalExpression.construct((Expression) value, (Expression) length, LogicalOperator.XOR,
                        this.parser.environment);
                result = this.parser.for_().a("orExpr", 43, (g) values.elementAt(start - 2), (g) values.peek(),
                        result);
                break;
            }

            case 160: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                value = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = ((g) values.peek()).int_;
                // Builds NOR, still under the orExpr name.
                result = LogicalExpression.construct((Expression) value, (Expression) length, LogicalOperator.NOR,
                        this.parser.environment);
                result = this.parser.for_().a("orExpr", 43, (g) values.elementAt(start - 2), (g) values.peek(),
                        result);
                break;
            }

            case 161: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("orExpr", 43, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 162: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                value = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = ((g) values.peek()).int_;
                // Builds AND under the andExpr name.
                result = LogicalExpression.construct((Expression) value, (Expression) length, LogicalOperator.AND,
                        this.parser.environment);
                result = this.parser.for_().a("andExpr", 42, (g) values.elementAt(start - 2), (g) values.peek(),
                        result);
                break;
            }

            case 163: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                value = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = ((g) values.peek()).int_;
                // Builds NAND under the andExpr name.
                result = LogicalExpression.construct((Expression) value, (Expression) length, LogicalOperator.NAND,
                        this.parser.environment);
                result = this.parser.for_().a("andExpr", 42, (g) values.elementAt(start - 2), (g) values.peek(),
                        result);
                break;
            }

            case 164: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                value = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = ((g) values.peek()).int_;
                // IMPLIES is grouped with andExpr, not orExpr.
                result = LogicalExpression.construct((Expression) value, (Expression) length, LogicalOperator.IMPLIES,
                        this.parser.environment);
                result = this.parser.for_().a("andExpr", 42, (g) values.elementAt(start - 2), (g) values.peek(),
                        result);
                break;
            }

            case 165: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("andExpr", 42, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 166: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                value = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.elementAt(start - 1)).new_;
                rightStartColumn = ((g) values.elementAt(start - 1)).do_;

                ComparisonType comparison = (ComparisonType) ((g) values.elementAt(start - 1)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = (Expression) ((g) values.peek()).int_;

                // The comparison type comes from the middle item. The operands are appended left
                // first, then right, and that order matters for comparisons that are not
                // symmetric.
                ComparisonExpression compare = new ComparisonExpression(comparison);
                compare.appendChild((Expression) value);
                compare.appendChild((Expression) length);
                result = this.parser.for_().a("comparisonExpr", 34, (g) values.elementAt(start - 2), (g) values.peek(),
                        compare);
                break;
            }

            case 167: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                value = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = (Expression) ((g) values.peek()).int_;
                // This two-operand form has no comparison type and builds a CompareExpression
                // instead.
                CompareExpression lcomp = new CompareExpression(
                        (Expression) value, (Expression) length);
                result = this.parser.for_()
                        .a("comparisonExpr", 34, (g) values.elementAt(start - 2), (g) values.peek(), lcomp);
                break;
            }

            case 168: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_()
                        .a("comparisonExpr", 34, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 169: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("mathExpr", 32, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 170: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (BasicListExpression) ((g) values.peek()).int_;

                result = this.parser.for_().a("mathExpr", 32, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 171: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("mathExpr", 32, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 172: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                value = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = (Expression) ((g) values.peek()).int_;
                // The expression being tested comes first, then the expression it is tested
                // against.
                ConformsExpression conformsExpr = new ConformsExpression((Expression) value,
                        (Expression) length);
                result = this.parser.for_().a("conformsExpr", 36, (g) values.elementAt(start - 2), (g) values.peek(),
                        conformsExpr);
                break;
            }

            case 173: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                value = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = ((g) values.peek()).int_;
                // This production uses MultiplyExpression.combine, the same call as productions
                // 186 and 188, rather than multiplyTwo.
                result = MultiplyExpression.combine((Expression) value, (Expression) length, this.parser.environment);
                result = this.parser.for_().a("lowPrecDivExpr", 22, (g) values.elementAt(start - 2), (g) values.peek(),
                        result);
                break;
            }

            case 174: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_()
                        .a("lowPrecDivExpr", 22, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 175: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                value = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = ((g) values.peek()).int_;

                // Productions 175 and 176 use addOrCombine, while productions 177 and 178 use add.
                // The two pairs differ only in which helper builds the sum.
                result = AddExpression.addOrCombine((Expression) value,
                        (Expression) length, this.parser.environment);
                result = this.parser.for_().a("addExpr", 20, (g) values.elementAt(start - 2), (g) values.peek(),
                        result);
                break;
            }

            case 176: {
                leftStartLine = ((g) values.elementAt(start - 3)).new_;
                leftStartColumn = ((g) values.elementAt(start - 3)).do_;

                value = (Expression) ((g) values.elementAt(start - 3)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = ((g) values.peek()).int_;

                result = AddExpression.addOrCombine((Expression) value,
                        (Expression) length, this.parser.environment);
                result = this.parser.for_().a("addExpr", 20, (g) values.elementAt(start - 3), (g) values.peek(),
                        result);
                break;
            }

            case 177: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                value = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = ((g) values.peek()).int_;

                result = AddExpression.add((Expression) value, (Expression) length,
                        this.parser.environment);
                result = this.parser.for_().a("addExpr", 20, (g) values.elementAt(start - 2), (g) values.peek(),
                        result);
                break;
            }

            case 178: {
                leftStartLine = ((g) values.elementAt(start - 3)).new_;
                leftStartColumn = ((g) values.elementAt(start - 3)).do_;

                value = (Expression) ((g) values.elementAt(start - 3)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = ((g) values.peek()).int_;

                result = AddExpression.add((Expression) value, (Expression) length,
                        this.parser.environment);
                result = this.parser.for_().a("addExpr", 20, (g) values.elementAt(start - 3), (g) values.peek(),
                        result);
                break;
            }

            case 179: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("addExpr", 20, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 180: {
                leftStartLine = ((g) values.elementAt(start - 1)).new_;
                leftStartColumn = ((g) values.elementAt(start - 1)).do_;

                // A fixed exponent of two, from ExpressionConstants.TWO.
                result = ExpressionHelper.power((Expression) ((g) values.elementAt(start - 1)).int_,
                        ExpressionConstants.TWO, this.parser.environment);
                result = this.parser.for_().a("postExpr", 33, (g) values.elementAt(start - 1), (g) values.peek(),
                        result);
                break;
            }

            case 181: {
                leftStartLine = ((g) values.elementAt(start - 1)).new_;
                leftStartColumn = ((g) values.elementAt(start - 1)).do_;

                // A fixed exponent of three, from ExpressionConstants.THREE.
                result = ExpressionHelper.power((Expression) ((g) values.elementAt(start - 1)).int_,
                        ExpressionConstants.THREE, this.parser.environment);
                result = this.parser.for_().a("postExpr", 33, (g) values.elementAt(start - 1), (g) values.peek(),
                        result);
                break;
            }

            case 182: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("postExpr", 33, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 183: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                value = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = ((g) values.peek()).int_;

                // Productions 183 and 185 both use multiplyTwo. Production 185 takes its left
                // operand one item below the top, so it has no operator item between its operands.
                result = MultiplyExpression.multiplyTwo((Expression) value,
                        (Expression) length, this.parser.environment);
                result = this.parser.for_().a("mulExpr", 19, (g) values.elementAt(start - 2), (g) values.peek(),
                        result);
                break;
            }

            case 184: {
                leftStartLine = ((g) values.elementAt(start - 3)).new_;
                leftStartColumn = ((g) values.elementAt(start - 3)).do_;

                value = (Expression) ((g) values.elementAt(start - 3)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = ((g) values.peek()).int_;

                // Division is built as multiplication by the reciprocal. For example, 6 and 3
                // become 6 * (1/3), which is 2.
                result = MultiplyExpression.multiplyTwo(
                        (Expression) value,
                        MultiplyExpression.reciprocal((Expression) length, this.parser.environment),
                        this.parser.environment);
                result = this.parser.for_().a("mulExpr", 19, (g) values.elementAt(start - 3), (g) values.peek(),
                        result);
                break;
            }

            case 185: {
                leftStartLine = ((g) values.elementAt(start - 1)).new_;
                leftStartColumn = ((g) values.elementAt(start - 1)).do_;

                value = (Expression) ((g) values.elementAt(start - 1)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = ((g) values.peek()).int_;

                result = MultiplyExpression.multiplyTwo((Expression) value,
                        (Expression) length, this.parser.environment);
                result = this.parser.for_().a("mulExpr", 19, (g) values.elementAt(start - 1), (g) values.peek(),
                        result);
                break;
            }

            case 186: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                value = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = ((g) values.peek()).int_;

                result = MultiplyExpression.combine((Expression) value, (Expression) length, this.parser.environment);
                result = this.parser.for_().a("mulExpr", 19, (g) values.elementAt(start - 2), (g) values.peek(),
                        result);
                break;
            }

            case 187: {
                leftStartLine = ((g) values.elementAt(start - 3)).new_;
                leftStartColumn = ((g) values.elementAt(start - 3)).do_;

                value = (Expression) ((g) values.elementAt(start - 3)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = ((g) values.peek()).int_;

                result = MultiplyExpression.combine(
                        (Expression) value,
                        MultiplyExpression.reciprocal((Expression) length, this.parser.environment),
                        this.parser.environment);
                result = this.parser.for_().a("mulExpr", 19, (g) values.elementAt(start - 3), (g) values.peek(),
                        result);
                break;
            }

            case 188: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                value = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = ((g) values.peek()).int_;

                result = MultiplyExpression.combine((Expression) value, (Expression) length, this.parser.environment);
                result = this.parser.for_().a("mulExpr", 19, (g) values.elementAt(start - 2), (g) values.peek(),
                        result);
                break;
            }

            case 189: {
                leftStartLine = ((g) values.elementAt(start - 3)).new_;
                leftStartColumn = ((g) values.elementAt(start - 3)).do_;

                value = (Expression) ((g) values.elementAt(start - 3)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = ((g) values.peek()).int_;

                result = MultiplyExpression.combine(
                        (Expression) value,
                        MultiplyExpression.reciprocal((Expression) length, this.parser.environment),
                        this.parser.environment);
                result = this.parser.for_().a("mulExpr", 19, (g) values.elementAt(start - 3), (g) values.peek(),
                        result);
                break;
            }

            case 190: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                value = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = (Expression) ((g) values.peek()).int_;

                DivExpression divExpr = new DivExpression((Expression) value,
                        (Expression) length);
                result = this.parser.for_().a("mulExpr", 19, (g) values.elementAt(start - 2), (g) values.peek(),
                        divExpr);
                break;
            }

            case 191: {
                leftStartLine = ((g) values.elementAt(start - 3)).new_;
                leftStartColumn = ((g) values.elementAt(start - 3)).do_;

                value = (Expression) ((g) values.elementAt(start - 3)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = (Expression) ((g) values.peek()).int_;

                // The right operand is inverted before the DivExpression is built.
                DivExpression divExpr = new DivExpression((Expression) value,
                        MultiplyExpression.reciprocal((Expression) length, this.parser.environment));
                result = this.parser.for_().a("mulExpr", 19, (g) values.elementAt(start - 3), (g) values.peek(),
                        divExpr);
                break;
            }

            case 192: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                value = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = (Expression) ((g) values.peek()).int_;

                DivExpression divExpr = new DivExpression((Expression) value,
                        (Expression) length);
                result = this.parser.for_().a("mulExpr", 19, (g) values.elementAt(start - 2), (g) values.peek(),
                        divExpr);
                break;
            }

            case 193: {
                leftStartLine = ((g) values.elementAt(start - 3)).new_;
                leftStartColumn = ((g) values.elementAt(start - 3)).do_;

                value = (Expression) ((g) values.elementAt(start - 3)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = (Expression) ((g) values.peek()).int_;

                DivExpression divExpr = new DivExpression((Expression) value,
                        MultiplyExpression.reciprocal((Expression) length, this.parser.environment));
                result = this.parser.for_().a("mulExpr", 19, (g) values.elementAt(start - 3), (g) values.peek(),
                        divExpr);
                break;
            }

            case 194: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                value = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = (Expression) ((g) values.peek()).int_;

                ModExpression modExpr = new ModExpression((Expression) value, (Expression) length);

                result = this.parser.for_().a("mulExpr", 19, (g) values.elementAt(start - 2), (g) values.peek(),
                        modExpr);
                break;
            }

            case 195: {
                leftStartLine = ((g) values.elementAt(start - 3)).new_;
                leftStartColumn = ((g) values.elementAt(start - 3)).do_;

                value = (Expression) ((g) values.elementAt(start - 3)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = (Expression) ((g) values.peek()).int_;

                // As in production 191, the right operand is inverted before the ModExpression is
                // built.
                ModExpression modExpr = new ModExpression((Expression) value,
                        MultiplyExpression.reciprocal((Expression) length, this.parser.environment));

                result = this.parser.for_().a("mulExpr", 19, (g) values.elementAt(start - 3), (g) values.peek(),
                        modExpr);
                break;
            }

            case 196: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                // Only the single operand is inverted. For example, 4 becomes 1/4.
                result = MultiplyExpression.reciprocal(
                        (Expression) ((g) values.peek()).int_, this.parser.environment);
                result = this.parser.for_().a("mulExpr", 19, (g) values.elementAt(start - 1), (g) values.peek(),
                        result);
                break;
            }

            case 197: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("mulExpr", 19, (g) values.elementAt(start - 1), (g) values.peek(),
                        value);
                break;
            }

            case 198: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                // Productions 198 and 199 both negate the top operand with LogicalExpression.not.
                result = LogicalExpression.not((Expression) ((g) values.peek()).int_);
                result = this.parser.for_().a("mulExpr", 19, (g) values.elementAt(start - 1), (g) values.peek(),
                        result);
                break;
            }

            case 199: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                result = LogicalExpression.not((Expression) ((g) values.peek()).int_);
                result = this.parser.for_().a("mulExpr", 19, (g) values.elementAt(start - 1), (g) values.peek(),
                        result);
                break;
            }

            case 200: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("mulExpr", 19, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 201: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                value = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = ((g) values.peek()).int_;

                // General power: the left operand raised to the right operand.
                result = ExpressionHelper.power((Expression) value, (Expression) length, this.parser.environment);
                result = this.parser.for_().a("expExpr", 18, (g) values.elementAt(start - 2), (g) values.peek(),
                        result);
                break;
            }

            case 202: {
                leftStartLine = ((g) values.elementAt(start - 3)).new_;
                leftStartColumn = ((g) values.elementAt(start - 3)).do_;

                value = (Expression) ((g) values.elementAt(start - 3)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = ((g) values.peek()).int_;

                // The exponent is the reciprocal of the right operand, which gives a root. For
                // example, 8 and 3 become 8^(1/3), which is 2.
                result = ExpressionHelper.power(
                        (Expression) value,
                        MultiplyExpression.reciprocal((Expression) length, this.parser.environment),
                        this.parser.environment);
                result = this.parser.for_().a("expExpr", 18, (g) values.elementAt(start - 3), (g) values.peek(),
                        result);
                break;
            }

            case 203: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                // The fixed exponent three is applied to the top item, and the span starts one
                // item further left.
                result = ExpressionHelper.power(
                        (Expression) ((g) values.peek()).int_, ExpressionConstants.THREE, this.parser.environment);
                result = this.parser.for_().a("expExpr", 18, (g) values.elementAt(start - 1), (g) values.peek(),
                        result);
                break;
            }

            case 204: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                // The fixed exponent two is applied to the top item, and the span starts one item
                // further left.
                result = ExpressionHelper.power(
                        (Expression) ((g) values.peek()).int_, ExpressionConstants.TWO, this.parser.environment);
                result = this.parser.for_().a("expExpr", 18, (g) values.elementAt(start - 1), (g) values.peek(),
                        result);
                break;
            }

            case 205: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("expExpr", 18, (g) values.elementAt(start - 1), (g) values.peek(),
                        value);
                break;
            }

            case 206: {
                leftStartLine = ((g) values.elementAt(start - 1)).new_;
                leftStartColumn = ((g) values.elementAt(start - 1)).do_;

                value = (Expression) ((g) values.elementAt(start - 1)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = ((g) values.peek()).int_;

                // The exponent arrives as an ExactNumber and is wrapped with
                // ExpressionConstants.construct before the power is built.
                result = ExpressionHelper.power((Expression) value,
                        ExpressionConstants.construct((ExactNumber) length), this.parser.environment);
                result = this.parser.for_().a("expExpr", 18, (g) values.elementAt(start - 1), (g) values.peek(),
                        result);
                break;
            }

            case 207: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("expExpr", 18, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 208: {
                leftStartLine = ((g) values.elementAt(start - 1)).new_;
                leftStartColumn = ((g) values.elementAt(start - 1)).do_;

                value = (Expression) ((g) values.elementAt(start - 1)).int_;

                // Wraps the operand, which is one item below the top.
                FactorialExpression fe = new FactorialExpression((Expression) value);
                result = this.parser.for_().a("factorialExpr", 21, (g) values.elementAt(start - 1), (g) values.peek(),
                        fe);
                break;
            }

            case 209: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("factorialExpr", 21, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 210: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                value = (Expression) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = (Expression) ((g) values.peek()).int_;

                // Number and base are kept in their textual order.
                NumberBaseExpression be = new NumberBaseExpression((Expression) value, (Expression) length);

                result = this.parser.for_().a("baseExpr", 17, (g) values.elementAt(start - 2), (g) values.peek(),
                        be);
                break;
            }

            case 211: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("baseExpr", 17, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 212: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("baseExpr", 17, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 213: {
                leftStartLine = ((g) values.elementAt(start - 1)).new_;
                leftStartColumn = ((g) values.elementAt(start - 1)).do_;

                value = (Expression) ((g) values.elementAt(start - 1)).int_;

                // The inner value is passed through unchanged. The span starts two items below the
                // top so that it covers the surrounding items.
                result = this.parser.for_().a("parenthesizedExpression", 9, (g) values.elementAt(start - 2),
                        (g) values.peek(), value);
                break;
            }

            case 214: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = ((g) values.peek()).int_;

                // Productions 214 to 217 wrap different numeric types with
                // ExpressionConstants.construct.
                ExpressionConstants unit = ExpressionConstants.construct((ExactNumber) value);

                result = this.parser.for_().a("unitpart", 16, (g) values.peek(), (g) values.peek(), unit);
                break;
            }

            case 215: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = ((g) values.peek()).int_;

                ExpressionConstants unit = ExpressionConstants.construct((DecimalNumber) value);

                result = this.parser.for_().a("unitpart", 16, (g) values.peek(), (g) values.peek(), unit);
                break;
            }

            case 216: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = ((g) values.peek()).int_;

                ExpressionConstants unit = ExpressionConstants.construct((NumberValue) value);

                result = this.parser.for_().a("unitpart", 16, (g) values.peek(), (g) values.peek(), unit);
                break;
            }

            case 217: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = ((g) values.peek()).int_;

                ExpressionConstants unit = ExpressionConstants.construct((NumberValue) value);

                result = this.parser.for_().a("unitpart", 16, (g) values.peek(), (g) values.peek(), unit);
                break;
            }

            case 218: {
                // No number is read here. The shared ExpressionConstants.UNITY constant is used
                // instead.
                ExpressionConstants unit = ExpressionConstants.UNITY;

                result = this.parser.for_().a("unitpart", 16, (g) values.peek(), (g) values.peek(), unit);
                break;
            }

            case 219: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (String) ((g) values.peek()).int_;

                SymbolExpression toev = new SymbolExpression((String) value);
                result = this.parser.for_().a("unitpart", 16, (g) values.peek(), (g) values.peek(), toev);
                break;
            }

            case 220: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = ((g) values.peek()).int_;

                // String text goes through InterpolatedString.parse rather than being stored as a
                // plain value.
                result = this.parser.for_().a("unitpart", 16, (g) values.peek(), (g) values.peek(),
                        InterpolatedString.parse((String) value));
                break;
            }

            case 221: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (String) ((g) values.peek()).int_;

                // One-string form.
                RegexExpression units = new RegexExpression((String) value);
                result = this.parser.for_().a("unitpart", 16, (g) values.peek(), (g) values.peek(), units);
                break;
            }

            case 222: {
                leftStartLine = ((g) values.elementAt(start - 1)).new_;
                leftStartColumn = ((g) values.elementAt(start - 1)).do_;

                value = (String) ((g) values.elementAt(start - 1)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = (String) ((g) values.peek()).int_;

                // Two-string substitution.
                SubstitutionExpression toev = new SubstitutionExpression((String) value,
                        (String) length);
                result = this.parser.for_().a("unitpart", 16, (g) values.elementAt(start - 1), (g) values.peek(),
                        toev);
                break;
            }

            case 223: {
                leftStartLine = ((g) values.elementAt(start - 1)).new_;
                leftStartColumn = ((g) values.elementAt(start - 1)).do_;

                value = (String) ((g) values.elementAt(start - 1)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                length = (String) ((g) values.peek()).int_;

                // Two-string form, built from the item one below the top and the item at the top.
                RegexExpression units = new RegexExpression((String) value, (String) length);
                result = this.parser.for_().a("unitpart", 16, (g) values.elementAt(start - 1), (g) values.peek(),
                        units);
                break;
            }

            case 224: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                value = (String) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.elementAt(start - 1)).new_;
                rightStartColumn = ((g) values.elementAt(start - 1)).do_;

                length = (String) ((g) values.elementAt(start - 1)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                target = (String) ((g) values.peek()).int_;

                // Three-string substitution, which also needs the environment at construction.
                SubstitutionExpression units = new SubstitutionExpression((String) value, (String) length,
                        (String) target, this.parser.environment);
                result = this.parser.for_().a("unitpart", 16, (g) values.elementAt(start - 2), (g) values.peek(),
                        units);
                break;
            }

            case 225: {
                // Uses the shared NullExpression.INSTANCE and reads no item.
                result = this.parser.for_().a("unitpart", 16, (g) values.peek(), (g) values.peek(),
                        NullExpression.INSTANCE);
                break;
            }

            case 226: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (String) ((g) values.peek()).int_;

                // The date text is parsed now, using the environment's date parser manager.
                ParsedDate dateParsed = this.parser.environment.getDateParserManager().parse((String) value);

                ValueExpression d;

                // If the date cannot be parsed, a message is printed and the text is kept as a
                // string with its delimiters put back, so the parse can continue. For example, abc
                // becomes the string "#abc#".
                if (dateParsed == null) {
                    this.parser.environment.outputln("Can't parse date " + value);
                    d = new StringValue2("#" + (String) value + "#");
                } else {
                    d = new DateExpression(dateParsed);
                }

                result = this.parser.for_().a("unitpart", 16, (g) values.peek(), (g) values.peek(), d);
                break;
            }

            case 227: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("unitpart", 16, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 228: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("unitpart", 16, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 229: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("unitpart", 16, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 230: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (ConstrainedPattern) ((g) values.peek()).int_;

                result = this.parser.for_().a("unitpart", 16, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 231: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                result = this.parser.for_().a("unitpart", 16, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 232: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (String) ((g) values.peek()).int_;

                // Opens the interface that production 238 fills with methods. Only one interface
                // can be open at a time, because it is held in this single parser field until
                // production 233 closes it.
                this.parser.currentInterface = new InterfaceDefinition((String) value);

                result = this.parser.for_().a("NT$0", 82, (g) values.peek(), null);
                break;
            }

            case 233: {
                // Result of the embedded action that opened this interface
                Object actionResult = ((g) values.elementAt(start - 4)).int_;

                leftStartLine = ((g) values.elementAt(start - 5)).new_;
                leftStartColumn = ((g) values.elementAt(start - 5)).do_;

                target = (String) ((g) values.elementAt(start - 5)).int_;

                rightStartLine = ((g) values.elementAt(start - 1)).new_;
                rightStartColumn = ((g) values.elementAt(start - 1)).do_;

                value = (InterfaceDefinition) ((g) values.elementAt(start - 1)).int_;

                // The interface is registered under the name five items below the top (start - 5).
                // The field is then cleared, so an interfacePart reduced outside an interface
                // block would find no open interface.
                this.parser.bootstrapInterface.addInterface((String) target, this.parser.currentInterface);

                this.parser.currentInterface = null;

                result = this.parser.for_().a("interfaceSpecification", 69, (g) values.elementAt(start - 6),
                        (g) values.peek(), actionResult);
                break;
            }

            case 234: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                value = (InterfaceDefinition) ((g) values.elementAt(start - 2)).int_;

                // Interface parts return null. Their only effect is the addMethod calls made on
                // the open interface.
                result = this.parser.for_().a("interfaceParts", 71, (g) values.elementAt(start - 2), (g) values.peek(),
                        null);
                break;
            }

            case 235: {
                leftStartLine = ((g) values.elementAt(start - 1)).new_;
                leftStartColumn = ((g) values.elementAt(start - 1)).do_;

                value = (InterfaceDefinition) ((g) values.elementAt(start - 1)).int_;

                result = this.parser.for_().a("interfaceParts", 71, (g) values.elementAt(start - 1), (g) values.peek(),
                        null);
                break;
            }

            case 236: {
                leftStartLine = ((g) values.elementAt(start - 1)).new_;
                leftStartColumn = ((g) values.elementAt(start - 1)).do_;

                value = ((g) values.elementAt(start - 1)).int_;

                result = this.parser.for_().a("interfaceParts", 71, (g) values.elementAt(start - 1), (g) values.peek(),
                        null);
                break;
            }

            case 237: {
                value = null;

                result = this.parser.for_().a("interfaceParts", 71, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 238: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (Definition) ((g) values.peek()).int_;

                // Requires currentInterface to be set, which production 232 does before any
                // interface part is reduced.
                this.parser.currentInterface.addMethod((Definition) value);

                result = this.parser.for_().a("interfacePart", 73, (g) values.peek(), (g) values.peek(), null);
                break;
            }

            case 239: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (String) ((g) values.peek()).int_;

                // Opens the class that productions 245 to 256 fill. It is held in valueType until
                // production 240 registers it and clears the field.
                this.parser.valueType = new ClassDefinition((String) value);
                result = this.parser.for_().a("NT$1", 83, (g) values.peek(), null);
                break;
            }

            case 240: {
                // Result of the embedded action that opened this class
                Object actionResult = ((g) values.elementAt(start - 5)).int_;

                leftStartLine = ((g) values.elementAt(start - 6)).new_;
                leftStartColumn = ((g) values.elementAt(start - 6)).do_;

                target = (String) ((g) values.elementAt(start - 6)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                value = ((g) values.peek()).int_;

                // The duplicate-name check runs before the class is added to bootstrapClass.
                if (this.parser.environment.getClassManager().findClass((String) target) != null) {
                    this.parser.a("Error: class " + ((String) target) + " is already defined.", null);
                }

                // Registration comes before creating the first object and before checking
                // interfaces, so both of those steps work on a class that is already registered.
                this.parser.bootstrapClass.addClass((String) target, this.parser.valueType);

                // A global variable named after the class is declared only when createClassObject
                // returns an object. For a null object, no global is declared.
                ClassObject firstObject = this.parser.valueType.createClassObject();
                if (firstObject != null) {
                    this.parser.environment.declareGlobalVariable((String) target, null, firstObject);
                }

                // Interface conformance is checked only after all class parts have been added,
                // because methods from any part may satisfy an interface. A failure is reported
                // through parser.a with the exception's text.
                try {
                    this.parser.valueType.verifyInterfaces(this.parser.environment.getInterfaceManager());
                } catch (InterfaceImplementationException ime) {
                    this.parser.a(ime.toString(), null);
                }

                // Cleared last, after the class has been registered and checked, so class parts
                // reduced later cannot modify this class.
                this.parser.valueType = null;

                result = this.parser.for_()
                        .a("classSpecification", 74, (g) values.elementAt(start - 7), (g) values.peek(), actionResult);
                break;
            }

            case 241: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                value = ((g) values.elementAt(start - 2)).int_;

                // Class parts return null, because each part has already been added to the open
                // class.
                result = this.parser.for_().a("classParts", 75, (g) values.elementAt(start - 2), (g) values.peek(),
                        null);

                break;
            }

            case 242: {
                leftStartLine = ((g) values.elementAt(start - 1)).new_;
                leftStartColumn = ((g) values.elementAt(start - 1)).do_;

                value = ((g) values.elementAt(start - 1)).int_;

                result = this.parser.for_().a("classParts", 75, (g) values.elementAt(start - 1), (g) values.peek(),
                        null);

                break;
            }

            case 243: {
                leftStartLine = ((g) values.elementAt(start - 1)).new_;
                leftStartColumn = ((g) values.elementAt(start - 1)).do_;

                value = ((g) values.elementAt(start - 1)).int_;

                result = this.parser.for_().a("classParts", 75, (g) values.elementAt(start - 1), (g) values.peek(),
                        null);

                break;
            }

            case 244: {
                value = null;

                result = this.parser.for_().a("classParts", 75, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            case 245: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (NamedArgument) ((g) values.peek()).int_;

                // Instance variables and class variables, which production 246 handles, go to
                // different lists on the open class.
                this.parser.valueType.addInstanceVariable((NamedArgument) value);

                result = this.parser.for_().a("classPart", 76, (g) values.elementAt(start - 1), (g) values.peek(), null);
                break;
            }

            case 246: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (NamedArgument) ((g) values.peek()).int_;

                this.parser.valueType.addClassVariable((NamedArgument) value);

                result = this.parser.for_().a("classPart", 76, (g) values.peek(), (g) values.peek(), null);
                break;
            }

            case 247: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                definition = (Definition) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                // Constructors are stored together with their signature, which production 257
                // names "new".
                this.parser.valueType.addConstructor((Definition) definition,
                        (Expression) value);

                result = this.parser.for_().a("classPart", 76, (g) values.elementAt(start - 2), (g) values.peek(),
                        null);
                break;
            }

            case 248: {
                leftStartLine = ((g) values.elementAt(start - 3)).new_;
                leftStartColumn = ((g) values.elementAt(start - 3)).do_;

                definition = (Definition) ((g) values.elementAt(start - 3)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                this.parser.valueType.addConstructor((Definition) definition,
                        (Expression) value);

                result = this.parser.for_().a("classPart", 76, (g) values.elementAt(start - 3), (g) values.peek(),
                        null);
                break;
            }

            case 249: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                definition = (Definition) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                // Productions 249 to 252 differ only in offsets. All of them store the method
                // under the signature's name, paired with its body.
                this.parser.valueType.addMethod(((Definition) definition).getName(),
                        new BasicFunctionDefinition((Definition) definition, (Expression) value));

                result = this.parser.for_().a("classPart", 76, (g) values.elementAt(start - 3), (g) values.peek(),
                        null);
                break;
            }

            case 250: {
                leftStartLine = ((g) values.elementAt(start - 3)).new_;
                leftStartColumn = ((g) values.elementAt(start - 3)).do_;

                definition = (Definition) ((g) values.elementAt(start - 3)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                this.parser.valueType.addMethod(((Definition) definition).getName(),
                        new BasicFunctionDefinition((Definition) definition, (Expression) value));

                result = this.parser.for_().a("classPart", 76, (g) values.elementAt(start - 4), (g) values.peek(),
                        null);

                break;
            }

            case 251: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                definition = (Definition) ((g) values.elementAt(start - 2)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                this.parser.valueType.addMethod(((Definition) definition).getName(),
                        new BasicFunctionDefinition((Definition) definition, (Expression) value));

                result = this.parser.for_().a("classPart", 76, (g) values.elementAt(start - 2), (g) values.peek(),
                        null);

                break;
            }

            case 252: {
                leftStartLine = ((g) values.elementAt(start - 3)).new_;
                leftStartColumn = ((g) values.elementAt(start - 3)).do_;

                definition = (Definition) ((g) values.elementAt(start - 3)).int_;

                rightStartLine = ((g) values.peek()).new_;
                rightStartColumn = ((g) values.peek()).do_;

                value = (Expression) ((g) values.peek()).int_;

                this.parser.valueType.addMethod(((Definition) definition).getName(),
                        new BasicFunctionDefinition((Definition) definition, (Expression) value));

                result = this.parser.for_().a("classPart", 76, (g) values.elementAt(start - 3), (g) values.peek(),
                        null);

                break;
            }

            case 253: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = ((g) values.peek()).int_;

                result = this.parser.for_()
                        .a("implementsList", 77, (g) values.elementAt(start - 1), (g) values.peek(), null);
                break;
            }

            case 254: {
                value = null;

                result = this.parser.for_().a("implementsList", 77, (g) values.peek(), value);
                break;
            }

            case 255: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (String) ((g) values.peek()).int_;

                // Interface names are only recorded here. They are checked against their
                // definitions when production 240 calls verifyInterfaces.
                this.parser.valueType.addImplementedInterface((String) value);

                result = this.parser.for_()
                        .a("implementsParts", 78, (g) values.elementAt(start - 2), (g) values.peek(), null);
                break;
            }

            case 256: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (String) ((g) values.peek()).int_;

                this.parser.valueType.addImplementedInterface((String) value);

                result = this.parser.for_().a("implementsParts", 78, (g) values.peek(), (g) values.peek(), null);
                break;
            }

            case 257: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (BasicListExpression) ((g) values.peek()).int_;

                // Constructor signatures use the fixed name "new" with the parsed parameter list.
                definition = new Definition("new", (BasicListExpression) value);

                result = this.parser.for_().a("constructorSignature", 79, (g) values.elementAt(start - 1), (g) values.peek(),
                        definition);
                break;
            }

            case 258: {
                leftStartLine = ((g) values.peek()).new_;
                leftStartColumn = ((g) values.peek()).do_;

                value = (String) ((g) values.peek()).int_;

                // Opens a named rule set before its rules are parsed. Production 259 resets it to
                // null, so these two calls bracket every transformation rule reduced in between.
                this.parser.environment.getTransformationRuleManager().setActiveRuleSet((String) value);
                result = this.parser.for_().a("NT$2", 84, (g) values.peek(), null);
                break;
            }

            case 259: {
                // Result of the embedded action that opened this rule set
                Object actionResult = ((g) values.elementAt(start - 4)).int_;

                leftStartLine = ((g) values.elementAt(start - 5)).new_;
                leftStartColumn = ((g) values.elementAt(start - 5)).do_;

                target = (String) ((g) values.elementAt(start - 5)).int_;

                rightStartLine = ((g) values.elementAt(start - 1)).new_;
                rightStartColumn = ((g) values.elementAt(start - 1)).do_;

                value = ((g) values.elementAt(start - 1)).int_;

                // Resets the active rule set when the block closes, so rules reduced after this
                // point are not added while this name is active.
                this.parser.environment.getTransformationRuleManager().setActiveRuleSet(null);

                result = this.parser.for_().a("transformationsSpecification", 70, (g) values.elementAt(start - 6),
                        (g) values.peek(), actionResult);
                break;
            }

            case 260: {
                leftStartLine = ((g) values.elementAt(start - 2)).new_;
                leftStartColumn = ((g) values.elementAt(start - 2)).do_;

                value = ((g) values.elementAt(start - 2)).int_;

                // These parts return null, because each rule is added to the manager when its own
                // production is reduced.
                result = this.parser.for_()
                        .a("transformationsParts", 72, (g) values.elementAt(start - 2), (g) values.peek(), null);
                break;
            }

            case 261: {
                leftStartLine = ((g) values.elementAt(start - 1)).new_;
                leftStartColumn = ((g) values.elementAt(start - 1)).do_;

                value = ((g) values.elementAt(start - 1)).int_;

                result = this.parser.for_()
                        .a("transformationsParts", 72, (g) values.elementAt(start - 1), (g) values.peek(), null);
                break;
            }

            case 262: {
                leftStartLine = ((g) values.elementAt(start - 1)).new_;
                leftStartColumn = ((g) values.elementAt(start - 1)).do_;

                value = (TransformationPart) ((g) values.elementAt(start - 1)).int_;

                result = this.parser.for_()
                        .a("transformationsParts", 72, (g) values.elementAt(start - 1), (g) values.peek(), null);
                break;
            }

            case 263: {
                value = null;

                result = this.parser.for_().a("transformationsParts", 72, (g) values.peek(), (g) values.peek(), value);
                break;
            }

            // Production numbers run from 0 to 263 with no gaps. Any other number means this
            // handler and the tables driving the parse disagree, so reduction stops with this
            // exception instead of building a wrong tree.
            default:
                throw new Exception("Invalid action number " + production
                        + "found in internal parse table");
            }
            // Every case assigns result from a call to for_().a, so this returns whatever that
            // call produced for the production.
            return (g) result;
        }

        /**
         * Forwards to reduce with the same arguments.
         */
        public final g doAction(int production, a.a.k lrParser, Stack values, int start) throws Exception {
            return reduce(production, lrParser, values, start);
        }
    }
}
