/*
 * Builds a display list of graphics expressions, and as children are appended it keeps the running
 * state needed to report the bounds of the whole drawing. appendChild is where that state changes:
 * transforms are concatenated onto a transform stack, clips are transformed and intersected onto a
 * clip stack, and save and restore markers call save and restore on those two stacks. Each
 * GraphicsSource child has its bounds mapped through the current top transform, cut by the current
 * clip and unioned into overallBounds. A static function table registers the script-callable
 * methods for shapes, colors, text, fonts, transforms, clipping, images, and output to screen,
 * printer, file or Base64. Those methods cast their receiver to this class and either append
 * expressions through appendChild or hand the list to a view factory. Because the stacks are
 * updated in append order, the order of calls such as save, transform, draw and restore decides
 * which transform and clip each later child is measured under.
 */
package calrira.graphics;

import calrira.builtin.BuiltinFunctions;
import calrira.builtin.FiveArgumentFunction;
import calrira.builtin.FourArgFunction;
import calrira.builtin.FunctionLibrary;
import calrira.builtin.FunctionTable;
import calrira.builtin.NineArgFunction;
import calrira.builtin.OneArgFunction;
import calrira.builtin.SevenArgFunction;
import calrira.builtin.SixArgFunction;
import calrira.builtin.ThreeArgFunction;
import calrira.builtin.TwoArgFunction;
import calrira.builtin.ZeroArgFunction;
import calrira.symbolic.ComparisonContext;
import calrira.errors.ConformanceException;
import calrira.errors.NotIntegerException;
import calrira.errors.ValueException;
import calrira.expr.Accessor;
import calrira.expr.ArgumentException;
import calrira.expr.BooleanObjects;
import calrira.expr.ChildrenExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.ExpressionConstructionException;
import calrira.expr.GraphicsSource;
import calrira.expr.InvalidChildException;
import calrira.expr.NumericEvaluationException;
import calrira.expr.StringValue2;
import calrira.expr.StringValue;
import calrira.expr.BooleanCoercion;
import calrira.interval.NumericException;
import calrira.interval.OverlapException;
import calrira.encoding.Base64Codec;
import calrira.object.GraphicsAccessor;
import calrira.object.Matchable;
import calrira.units.PixelUnit;
import calrira.units.Unit;
import calrira.units.UnitMath;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * A list of graphics expressions that tracks the current transformation and
 * clipping state and the overall bounding box of its contents.
 */
public class GraphicsExpressionList extends ChildrenExpression implements GraphicsObject, GraphicsSource, Matchable, UnitAware {

    /**
     * Used in three places: it is the type name reported by getTypeName, the name the shared
     * function table is created under, and one of the two names matchesName accepts.
     */
    public static final String GRAPHICS_LIST_NAME = "GraphicsExpressionList";

    /**
     * Union of the bounds of successfully stored GraphicsSource children, each first mapped
     * through the top of transformStack and cut by the top of clipStack. It stays null until the
     * first such child with non-null bounds arrives, and getBounds returns it as it is.
     */
    private BoundingBox overallBounds;

    /**
     * Created on the first getAccessor call and reused afterwards; the constructor leaves it null.
     */
    private GraphicsAccessor accessor;

    /**
     * One table is shared by every instance. Its functions receive the target list as an argument
     * and cast it, so they keep no per-list state of their own.
     */
    private static GraphicsFunctionTable functionTable = new GraphicsFunctionTable();

    // Current font name and size, used as defaults for text.
    private String fontName = null;
    /**
     * Both stay null until a font call sets them, and the text functions pass them straight to
     * TextExpression, so text created before any font call receives nulls.
     */
    private Unit fontSize = null;

    /**
     * Only the stroke function assigns this. Line, rectangle and ellipse shapes and the add
     * function read it, so shapes built before the first stroke call get a null width.
     */
    private Unit strokeWidth = null;

    /**
     * Holds the cumulative AffineTransform in effect at the current end of the list. Each pushed
     * value is the previous top concatenated with the new transform, so measuring a child only
     * needs the top.
     */
    private StateStack transformStack;
    /**
     * Holds BoundingBox values that have already been transformed into outer coordinates and
     * intersected with the enclosing clip, so the top alone is the effective clip region.
     */
    private StateStack clipStack;
    /**
     * Used only to print diagnostics and format the offending expression when a transform or clip
     * cannot be pushed.
     */
    private Environment environment;

    /**
     * Creates an empty GraphicsExpressionList in the given environment.
     */

    public GraphicsExpressionList(Environment env) {
        super(0);

        environment = env;

        accessor = null;
        overallBounds = null;

        // Each list owns its own pair of stacks. State built up in one list therefore does not
        // affect another, even though the function table is shared.
        transformStack = new StateStack(env);
        clipStack = new StateStack(env);
    }


    /**
     * Appends a child to this list, also appending graphical objects to the list
     * of contained objects, and adjusting the bounding box.
     *
     * @param expr the expression to append
     */
    @Override
    public void appendChild(Expression expr) {
        // Handle all special expression types here.

        if (expr instanceof TransformExpression) {
            // On success this branch returns at once, so a transform never reaches the marker or
            // bounds checks below and never adds to overallBounds.
            TransformExpression transformExpr = (TransformExpression) expr;
            // We also record the *cumulative* Transform expression on the
            // stack, which will be used when calculating the bounding box
            // of every object.
            try {
                // The cast is sound because this branch is the only code that pushes onto
                // transformStack, and it pushes only AffineTransform values.
                AffineTransform top = (AffineTransform) transformStack.top();
                // Example: after a translate and then a scale, the top becomes the translate
                // concatenated with the scale, and a later child's bounds are mapped through that
                // combined transform in one step.
                AffineTransform newTransform = transformExpr.getTransform();

                // Concatenate the old and new transforms.  If we're in the
                // top level, just use the new transform.
                if (top != null)
                    newTransform = top.concatenate(newTransform);

                // Because concatenate[] above can throw an exception, we only
                // add the expression to the display list AFTER we've done the
                // calculation.  This will keep the stack consistent.
                super.appendChild(expr);

                transformStack.push(newTransform);
                return;
            } catch (ConformanceException ce) {
                // After a failure the expression has not been stored yet. Control continues to the
                // marker and GraphicsSource checks: it is stored there only if it is itself a
                // GraphicsSource, and otherwise both error lines are printed and it is dropped.
                environment.outputln("ConformanceException when pushing transformation: " + environment.format(expr));
                // If ConformanceException thrown, just fall through to others.
            } catch (NumericException ne) {
                environment.outputln("NumericException when pushing transformation: " + environment.format(expr));
                // If NumericException thrown, just fall through to others.
            }
        }

        // The clip's own bounds are mapped into outer coordinates by the current transform and
        // then narrowed by any enclosing clip before being pushed. Like the transform branch, this
        // branch returns on success, and a clip adds nothing to overallBounds.
        if (expr instanceof ClipExpression) {
            // Add the clip to the current stack.  Pop it when we hit a "RESTORE"
            // expression.
            // Note that we intersect the passed-in clipping boundary with any
            // inherited clipping boundary when pushing.
            try {
                AffineTransform top = (AffineTransform) transformStack.top();
                ClipExpression clipExpr = (ClipExpression) expr;

                // Example: a clip spanning 0 to 100 on an axis, under a top transform that shifts
                // by 50, is mapped to 50 to 150 before any intersection.
                BoundingBox tmpBounds = clipExpr.getBounds();

                // Recalculate bounds incorporating clipping boundary.
                tmpBounds = tmpBounds.transform(top);

                // Example: with an inherited clip of 50 to 150 and a new clip mapped to 100 to
                // 200, the pushed region is 100 to 150.
                if (!clipStack.isEmpty()) {
                    // Intersect with the inherited clipping rectangle.
                    tmpBounds = BoundingBox.intersect((BoundingBox) clipStack.top(), tmpBounds);
                }

                // Every call that can throw comes before this push, so on failure neither the clip
                // stack nor the child list changes.
                clipStack.push(tmpBounds);
                super.appendChild(expr);
                return;
            } catch (ConformanceException ce) {
                environment.outputln("ConformanceException when adding clipping boundary: " + environment.format(expr));
                // If ConformanceException thrown, just fall through to others.
            } catch (OverlapException oe) {
                // After any of these failures the clip is not pushed, and control falls through to
                // the later checks exactly as in the transform case.
                environment.outputln("OverlapException when adding clipping boundary: " + environment.format(expr));
                // If OverlapException thrown, just fall through to others.
            } catch (NumericException ne) {
                environment.outputln("NumericException when adding clipping boundary: " + environment.format(expr));
                // If NumericException thrown, just fall through to others.
            }
        }

        // SaveMarker saves both stacks, while the transform-only and clip-only markers touch just
        // their own stack. These checks run for every expression not already consumed above,
        // including a transform or clip whose push failed.
        if ((expr instanceof SaveTransformMarker) ||
            (expr instanceof SaveMarker)) {
            transformStack.save();
        }

        if ((expr instanceof SaveClipMarker) ||
            (expr instanceof SaveMarker)) {
            clipStack.save();
        }

        // Restore markers act on the same stacks as the matching save markers. A marker is stored
        // in the child list only if it also passes the GraphicsSource check below; otherwise its
        // stack effect has already happened and the two diagnostic lines are printed.
        if ((expr instanceof RestoreClipMarker) ||
            (expr instanceof RestoreMarker)) {
            clipStack.restore();
        }

        if ((expr instanceof RestoreTransformMarker) ||
            (expr instanceof RestoreMarker)) {
            transformStack.restore();
        }

        // Bounds are measured under the state in force at the moment of appending, so the same
        // shape appended before and after a transform adds different bounds.
        if (expr instanceof GraphicsSource) {
            // asGraphics supplies the object whose bounds are measured, but the expression itself
            // is what gets stored.
            GraphicsObject t_graphics = ((GraphicsSource) expr).asGraphics();
            try {

                // Transform the bounds of this object using the current topmost
                // transformation.  The top of the stack will be null if there
                // is no transformation.
                BoundingBox bounds = t_graphics.getBounds();

                // A null bounds value skips both the transform and the clip, and is then assigned
                // to or unioned into overallBounds as it is.
                if (bounds != null) {
                    bounds = bounds.transform((AffineTransform) transformStack.top());
                }

                // If we have an active clipping boundary, intersect this graphics
                // object's boundary with it.
                if ((bounds != null) && !clipStack.isEmpty())
                    bounds = BoundingBox.intersect((BoundingBox) clipStack.top(), bounds);

                // The first measured child sets the bounds directly and each later one widens them
                // by union. Example: boxes spanning 0 to 10 and 20 to 30 give 0 to 30.
                if (overallBounds == null) {
                    overallBounds = bounds;
                } else {
                    overallBounds = BoundingBox.union(overallBounds, bounds);
                }

                // The child is stored only after its bounds have been folded in, so an exception
                // above leaves both overallBounds and the list unchanged.
                super.appendChild(expr);

                return;

            } catch (ConformanceException ce) {
                // These handlers print a message and fall through to the final error line; the
                // child is not stored.
                System.err.println("GraphicsExpressionList.appendChild:  " + ce);
            } catch (NumericException ne) {
                System.err.println("GraphicsExpressionList.appendChild:  " + ne);
            } catch (OverlapException oe) {
                System.err.println("GraphicsExpressionList.appendChild:  " + oe);
            }
        } else {
            // Reached by anything that is not a GraphicsSource and was not consumed above,
            // including markers that are not GraphicsSource instances.
            System.err.println("GraphicsExpressionList:  not a GraphicsExpression!");
        }

        // Printed for every rejected child, after the more specific message above.
        System.err.println("GraphicsExpressionList:  appendChild error.");

        return;
    }

    @Override
    public boolean isConstant() {
        // Always reports false; the list's contents change as functions append to it.
        return false;
    }

    /**
     * The children are not evaluated again. The list object, together with its stacks and bounds,
     * is itself the value.
     */
    @Override
    public Expression evaluate(Environment env) {
        // Returns the list itself.
        return this;
    }

    /**
     * Is the passed-in object also a GraphicsExpressionList with the same
     * contents (recursive isEqualTo on contents)?
     * @param a the object to check equality with.
     * @param context the context in which to compare equality
     * @param env the environment in which to compare for equality
     * @param nothingEqualsNothing passed through to the comparison of children
     * @return true if the objects are identical
     */
    @Override
    public boolean isEqualTo(Expression a, ComparisonContext context,
            Environment env, boolean nothingEqualsNothing) {
        // An identity check short-circuits before the child-by-child comparison.
        if (a == this) {
            return true;
        }

        if (a instanceof GraphicsExpressionList) {
            // Only the type and the children are compared. The stacks, bounds, stroke width and
            // font fields play no part in equality.
            return childrenEqual(a, context, env, nothingEqualsNothing);
        } else {
            return false;
        }
    }

    @Override
    public String getTypeName() {
        return GRAPHICS_LIST_NAME;
    }

    /**
     * Makes this object visible to the given GraphicsVisitor.
     * @param g a graphics visitor
     */
    @Override
    public void visit(GraphicsVisitor g) {
        // The size is read once before the loop. Children are visited in list order, so visitors
        // see transforms, clips and shapes in the order they were appended.
        int sz = size();
        try {
            for (int i = 0; i < sz; i++) {
                Expression child = getChild(i);

                // Children that are not a GraphicsSource are skipped without any message.
                if (child instanceof GraphicsSource) {
                    ((GraphicsSource) child).asGraphics().visit(g);
                }
            }
        } catch (InvalidChildException ice) {
            // An InvalidChildException ends the whole visit at the failing index, and later
            // children are not visited.
            System.out.println("GraphicsExpressionList: Unexpected InvalidChildException");
        }
    }

    /**
     * Gets the bounding box for this object.
     * @return the bounding box for this object
     */
    @Override
    public BoundingBox getBounds() {
        // Null for a list with no measured children. The write and toImage functions pass this
        // value straight into RenderSettings.
        return overallBounds;
    }

    @Override
    public GraphicsObject asGraphics() {
        return this;
    }

    @Override
    public Accessor getAccessor(Environment env) {
        // Lazy creation: every later call returns the same GraphicsAccessor, whatever env is
        // passed.
        if (accessor == null) {
            accessor = new GraphicsAccessor(this);
        }
        return accessor;
    }

    @Override
    public FunctionLibrary getMethodLibrary(Environment env) {
        // Returns the shared static table, whatever the environment.
        return functionTable;
    }

    @Override
    public boolean matchesName(String n) {
        // Accepts the short name "graphics" as well as the type name; n must not be null.
        return (n.equals("graphics") || n.equals(GRAPHICS_LIST_NAME));
    }

    @Override
    public void setStrokeWidth(Unit u) {
        // The list's own strokeWidth field is not changed here, so shapes created later by this
        // list still use the value from the last stroke call.
        int sz = size();
        try {
            for (int i = 0; i < sz; i++) {
                Expression child = getChild(i);

                // Stop adjusting units once a stroke expression is reached;
                // children after it are not changed.
                if (child instanceof StrokeExpression) {
                    break;
                }

                if (child instanceof UnitAware) {
                    ((UnitAware) child).setStrokeWidth(u);
                }
            }
        } catch (InvalidChildException ice) {
            // An InvalidChildException stops the walk, and children already updated keep the new
            // width.
            System.err.println("GraphicsExpressionList:  unexpected InvalidChildException");
        }
    }

    /**
     * Builds an RgbColor from three real components that must lie in the 0 to 1 range; the
     * three-argument color function uses it. A component that cannot be read as a double, or lies
     * outside the range, produces the same ArgumentException, which names arg1.
     */
    public static Paint parseRgbColor(Environment e, Expression arg1, Expression arg2, Expression arg3) throws ArgumentException {
        try {
            double r = BuiltinFunctions.toDouble(arg1);
            double g = BuiltinFunctions.toDouble(arg2);
            double b = BuiltinFunctions.toDouble(arg3);

            // Colors should lie between 0.0 and 1.0.
            if (!(r >= 0 && r <= 1 &&
                g >= 0 && g <= 1 &&
                b >= 0 && b <= 1)) {
                // Also reached for NaN, since every comparison with NaN is false. Example: (1.0,
                // 0.5, 1.2) fails on the blue component, but the exception still names arg1.
                throw new ArgumentException("graphics.color:  Invalid color.  " +
                    "Value must be between 0.0 and 1.0 inclusive.",
                    arg1);
            }

            return new RgbColor(r, g, b);

        } catch (ValueException ve) {
            // A conversion failure in any of the three arguments is reported with the range
            // message, not as a conversion error.
            throw new ArgumentException("graphics.color:  Invalid color.  " +
                "Value must be between 0.0 and 1.0 inclusive.",
                arg1);
        }
    }

    /**
     * Works like parseRgbColor but adds an alpha component held to the same 0 to 1 rule; the
     * four-argument color function uses it.
     */
    public static Paint parseRgbaColor(Environment e, Expression arg1, Expression arg2, Expression arg3, Expression arg4) throws ArgumentException {
        try {
            double r = BuiltinFunctions.toDouble(arg1);
            double g = BuiltinFunctions.toDouble(arg2);
            double b = BuiltinFunctions.toDouble(arg3);
            double a = BuiltinFunctions.toDouble(arg4);

            // Colors should lie between 0.0 and 1.0.  Alpha as well.
            if (!(r >= 0 && r <= 1 &&
                g >= 0 && g <= 1 &&
                b >= 0 && b <= 1 &&
                a >= 0 && a <= 1)) {
                throw new ArgumentException("graphics.color:  Invalid color.  " +
                    "Value must be between 0.0 and 1.0 inclusive.",
                    arg1);
            }

            // Example: (0, 0, 1, 0.5) passes all eight bound checks and yields a color with alpha
            // 0.5.
            return new RgbColor(r, g, b, a);

        } catch (ValueException ve) {
            throw new ArgumentException("graphics.color:  Invalid color.  " +
                "Value must be between 0.0 and 1.0 inclusive.",
                arg1);
        }
    }


    /**
     * Each entry is an anonymous fixed-arity function whose invoke casts the receiver and
     * delegates to a named helper. Many names are registered at several arities (color, print,
     * printTiled, show, write, writeTransparent, text, font, backgroundColor, rotate, scale, draw,
     * fitCenter, fillCenter). clipRectSize, clipRectSides and clipRectCenter are each registered
     * twice at the same arity.
     */
    private static class GraphicsFunctionTable extends FunctionTable {

        private GraphicsFunctionTable() {
            // The table takes the type name, the same string getTypeName reports.
            super(GRAPHICS_LIST_NAME);

            // line: the four coordinates are converted to units and passed, with the current
            // strokeWidth, to a LineShape, which then goes through appendChild.
            addFunction("line", new FourArgFunction(false) {
                protected Expression line(Environment t_env, GraphicsExpressionList t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    try {
                        t_objVal.appendChild(new LineShape(
                            BuiltinFunctions.toUnit(t_arg1),
                            BuiltinFunctions.toUnit(t_arg2),
                            BuiltinFunctions.toUnit(t_arg3),
                            BuiltinFunctions.toUnit(t_arg4),
                            t_objVal.strokeWidth));
                    } catch (ConformanceException ce) {
                        // The shape helpers map three checked exceptions onto evaluation
                        // exceptions: ConformanceException is wrapped with its cause, and the
                        // other two become ArgumentExceptions carrying their message.
                        throw new ExpressionConstructionException("graphics.line: Conformance Exception", ce, this, t_env);
                    } catch (NumericException ne) {
                        throw new ArgumentException(ne.toString(), this);
                    } catch (OverlapException oe) {
                        throw new ArgumentException(oe.toString(), this);
                    }
                    // Returns the NOTHING constant, as the append-only helpers do.
                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env,
                        Expression t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    // The receiver cast is what ties the shared table to one particular list.
                    return line(t_env, (GraphicsExpressionList) t_objVal, t_arg1, t_arg2, t_arg3, t_arg4);
                }
            });

            // color with one argument: the argument must already be a ColorChangeExpression. It is
            // appended and the same object is returned, not NOTHING.
            addFunction("color", new OneArgFunction(false) {
                protected Expression colorChange(Environment t_env,
                        GraphicsExpressionList t_objVal, Expression t_arg1) throws EvaluationException {
                    if (t_arg1 instanceof ColorChangeExpression) {
                        t_objVal.appendChild(t_arg1);
                        return t_arg1;
                    } else {
                        throw new ArgumentException("graphics.color:  Argument to color[x] must be a ColorChangeExpression.", this);
                    }
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_objVal,
                        Expression t_arg1) throws EvaluationException {
                    return colorChange(t_env, (GraphicsExpressionList) t_objVal, t_arg1);
                }
            });

            // color with three arguments: parseRgbColor validates the components,
            // ColorChangeExpression.of wraps the result, and the expression is appended and
            // returned.
            addFunction("color", new ThreeArgFunction(false) {
                protected Expression colorRgb(Environment t_env, GraphicsExpressionList t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3) throws EvaluationException {

                    try {
                        ColorChangeExpression cce = ColorChangeExpression.of(GraphicsExpressionList.parseRgbColor(t_env,
                            t_arg1, t_arg2, t_arg3));

                        t_objVal.appendChild(cce);

                        return cce;

                    } catch (ArgumentException ve) {
                        // The rethrow keeps the message but replaces arg1 from parseRgbColor with
                        // this function as the source.
                        throw new ArgumentException("graphics.color:  Invalid color.  " +
                            "Value must be between 0.0 and 1.0 inclusive.",
                            this);
                    }
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3) throws EvaluationException {
                    return colorRgb(t_env, (GraphicsExpressionList) t_objVal, t_arg1, t_arg2, t_arg3);
                }
            });

            // color with four arguments: the same path, through parseRgbaColor.
            addFunction("color", new FourArgFunction(false) {
                protected Expression colorRgba(Environment t_env, GraphicsExpressionList t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    try {
                        ColorChangeExpression cce = ColorChangeExpression.of(GraphicsExpressionList.parseRgbaColor(t_env, t_arg1,
                            t_arg2, t_arg3, t_arg4));

                        t_objVal.appendChild(cce);

                        return cce;

                    } catch (ArgumentException ve) {
                        throw new ArgumentException("graphics.color:  Invalid color.  " +
                            "Value must be between 0.0 and 1.0 inclusive.",
                            this);
                    }
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    return colorRgba(t_env, (GraphicsExpressionList) t_objVal, t_arg1, t_arg2, t_arg3, t_arg4);
                }
            });

            // fillRectSize: the four arguments go to RectShape unchanged. The Sides and Center
            // variants pass left, top, width and height in those same positions, together with the
            // flag the fill functions set to true.
            addFunction("fillRectSize", new FourArgFunction(false) {
                protected Expression fillRectSize(Environment t_env, GraphicsExpressionList t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    try {
                        t_objVal.appendChild(
                            new RectShape(BuiltinFunctions.toUnit(t_arg1),
                                BuiltinFunctions.toUnit(t_arg2),
                                BuiltinFunctions.toUnit(t_arg3),
                                BuiltinFunctions.toUnit(t_arg4),
                                true,
                                t_objVal.strokeWidth));
                    } catch (ConformanceException ce) {
                        throw new ExpressionConstructionException("graphics.fillRectSize: Conformance Exception", ce, this, t_env);
                    } catch (NumericException ne) {
                        throw new ArgumentException(ne.toString(), this);
                    } catch (OverlapException oe) {
                        throw new ArgumentException(oe.toString(), this);
                    }
                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    return fillRectSize(t_env, (GraphicsExpressionList) t_objVal, t_arg1, t_arg2, t_arg3, t_arg4);
                }

            });

            // fillRectSides: takes the positions of opposite edges and converts them to an origin
            // plus a size.
            addFunction("fillRectSides", new FourArgFunction(false) {
                protected Expression fillRectSides(Environment t_env, GraphicsExpressionList t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    try {
                        // The arguments come in the order left, top, right, bottom: the first and
                        // third are horizontal, the second and fourth vertical.
                        Unit left = BuiltinFunctions.toUnit(t_arg1);
                        Unit right = BuiltinFunctions.toUnit(t_arg3);
                        Unit top = BuiltinFunctions.toUnit(t_arg2);
                        Unit bottom = BuiltinFunctions.toUnit(t_arg4);

                        // Example: left 10, top 20, right 50, bottom 80 give width 40 and height
                        // 60. Edges given in reverse order give negative sizes, and nothing here
                        // reorders them.
                        Unit width = UnitMath.subtract(right, left);
                        Unit height = UnitMath.subtract(bottom, top);

                        t_objVal.appendChild(
                            new RectShape(left, top, width, height, true,
                                t_objVal.strokeWidth));
                    } catch (ConformanceException ce) {
                        throw new ExpressionConstructionException("graphics.fillRectSides: Conformance Exception", ce, this, t_env);
                    } catch (NumericException ne) {
                        throw new ArgumentException(ne.toString(), this);
                    } catch (OverlapException oe) {
                        throw new ArgumentException(oe.toString(), this);
                    }
                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    return fillRectSides(t_env, (GraphicsExpressionList) t_objVal, t_arg1, t_arg2, t_arg3, t_arg4);
                }
            });

            // fillRectCenter: the first two arguments are the centre and the last two the full
            // size.
            addFunction("fillRectCenter", new FourArgFunction(false) {
                protected Expression fillRectCenter(Environment t_env, GraphicsExpressionList t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    try {
                        Unit cx = BuiltinFunctions.toUnit(t_arg1);
                        Unit cy = BuiltinFunctions.toUnit(t_arg2);
                        Unit width = BuiltinFunctions.toUnit(t_arg3);
                        Unit height = BuiltinFunctions.toUnit(t_arg4);

                        // Example: centre (100, 50) with size 40 by 20 gives halves of 20 and 10
                        // and a top-left corner at (80, 40).
                        Unit halfWidth = UnitMath.half(width);
                        Unit halfHeight = UnitMath.half(height);

                        Unit left = UnitMath.subtract(cx, halfWidth);
                        Unit top = UnitMath.subtract(cy, halfHeight);

                        t_objVal.appendChild(
                            new RectShape(left, top, width, height, true,
                                t_objVal.strokeWidth));
                    } catch (ConformanceException ce) {
                        throw new ExpressionConstructionException("graphics.fillRectCenter: Conformance Exception", ce, this, t_env);
                    } catch (NumericException ne) {
                        throw new ArgumentException(ne.toString(), this);
                    } catch (OverlapException oe) {
                        throw new ArgumentException(oe.toString(), this);
                    }
                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    return fillRectCenter(t_env, (GraphicsExpressionList) t_objVal, t_arg1, t_arg2, t_arg3, t_arg4);
                }
            });

            // clipRectSize: wraps a filled RectShape in a ClipExpression, so appendChild's clip
            // branch pushes its bounds onto the clip stack instead of adding them to
            // overallBounds.
            addFunction("clipRectSize", new FourArgFunction(false) {
                protected Expression clipRectSize(Environment t_env, GraphicsExpressionList t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    try {
                        t_objVal.appendChild(
                            new ClipExpression(
                                new RectShape(BuiltinFunctions.toUnit(t_arg1),
                                    BuiltinFunctions.toUnit(t_arg2),
                                    BuiltinFunctions.toUnit(t_arg3),
                                    BuiltinFunctions.toUnit(t_arg4),
                                    true,
                                    t_objVal.strokeWidth)));
                    } catch (ConformanceException ce) {
                        throw new ExpressionConstructionException("graphics.clipRectSize: Conformance Exception", ce, this, t_env);
                    } catch (NumericException ne) {
                        throw new ArgumentException(ne.toString(), this);
                    } catch (OverlapException oe) {
                        throw new ArgumentException(oe.toString(), this);
                    }
                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    return clipRectSize(t_env, (GraphicsExpressionList) t_objVal, t_arg1, t_arg2, t_arg3, t_arg4);
                }

            });

            // clipRectSides: converts the edges as in fillRectSides, then turns the rectangle into
            // a clip.
            addFunction("clipRectSides", new FourArgFunction(false) {
                protected Expression clipRectSides(Environment t_env, GraphicsExpressionList t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    try {
                        Unit left = BuiltinFunctions.toUnit(t_arg1);
                        Unit right = BuiltinFunctions.toUnit(t_arg3);
                        Unit top = BuiltinFunctions.toUnit(t_arg2);
                        Unit bottom = BuiltinFunctions.toUnit(t_arg4);

                        Unit width = UnitMath.subtract(right, left);
                        Unit height = UnitMath.subtract(bottom, top);

                        t_objVal.appendChild(
                            new ClipExpression(
                                new RectShape(left, top, width, height, true,
                                    t_objVal.strokeWidth)));
                    } catch (ConformanceException ce) {
                        throw new ExpressionConstructionException("graphics.clipRectSides: Conformance Exception", ce, this, t_env);
                    } catch (NumericException ne) {
                        throw new ArgumentException(ne.toString(), this);
                    } catch (OverlapException oe) {
                        throw new ArgumentException(oe.toString(), this);
                    }
                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    return clipRectSides(t_env, (GraphicsExpressionList) t_objVal, t_arg1, t_arg2, t_arg3, t_arg4);
                }
            });

            // clipRectCenter: converts the centre and full size to a corner as in fillRectCenter,
            // then turns the rectangle into a clip.
            addFunction("clipRectCenter", new FourArgFunction(false) {
                protected Expression clipRectCenter(Environment t_env, GraphicsExpressionList t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    try {
                        Unit cx = BuiltinFunctions.toUnit(t_arg1);
                        Unit cy = BuiltinFunctions.toUnit(t_arg2);
                        Unit width = BuiltinFunctions.toUnit(t_arg3);
                        Unit height = BuiltinFunctions.toUnit(t_arg4);

                        Unit halfWidth = UnitMath.half(width);
                        Unit halfHeight = UnitMath.half(height);

                        Unit left = UnitMath.subtract(cx, halfWidth);
                        Unit top = UnitMath.subtract(cy, halfHeight);

                        t_objVal.appendChild(
                            new ClipExpression(
                                new RectShape(left, top, width, height, true,
                                    t_objVal.strokeWidth)));
                    } catch (ConformanceException ce) {
                        throw new ExpressionConstructionException("graphics.clipRectCenter: Conformance Exception", ce, this, t_env);
                    } catch (NumericException ne) {
                        throw new ArgumentException(ne.toString(), this);
                    } catch (OverlapException oe) {
                        throw new ArgumentException(oe.toString(), this);
                    }
                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    return clipRectCenter(t_env, (GraphicsExpressionList) t_objVal, t_arg1, t_arg2, t_arg3, t_arg4);
                }
            });

            // fillEllipseSize: like fillRectSize, but it builds an EllipseShape, which also
            // receives the environment.
            addFunction("fillEllipseSize", new FourArgFunction(false) {
                protected Expression fillEllipseSize(Environment t_env, GraphicsExpressionList t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    try {
                        t_objVal.appendChild(
                            new EllipseShape(BuiltinFunctions.toUnit(t_arg1),
                                BuiltinFunctions.toUnit(t_arg2),
                                BuiltinFunctions.toUnit(t_arg3),
                                BuiltinFunctions.toUnit(t_arg4),
                                true,
                                t_objVal.strokeWidth,
                                t_env));
                    } catch (ConformanceException ce) {
                        throw new ExpressionConstructionException("graphics.fillEllipseSize: Conformance Exception", ce, this, t_env);
                    } catch (NumericException ne) {
                        throw new ArgumentException(ne.toString(), this);
                    } catch (OverlapException oe) {
                        throw new ArgumentException(oe.toString(), this);
                    }
                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    return fillEllipseSize(t_env, (GraphicsExpressionList) t_objVal, t_arg1, t_arg2, t_arg3, t_arg4);
                }

            });

            // fillEllipseSides: converts the edge pair to an origin and size before building the
            // ellipse.
            addFunction("fillEllipseSides", new FourArgFunction(false) {
                protected Expression fillEllipseSides(Environment t_env, GraphicsExpressionList t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    try {
                        Unit left = BuiltinFunctions.toUnit(t_arg1);
                        Unit right = BuiltinFunctions.toUnit(t_arg3);
                        Unit top = BuiltinFunctions.toUnit(t_arg2);
                        Unit bottom = BuiltinFunctions.toUnit(t_arg4);

                        // Example: left 0 and right 30 give a width of 30; top and bottom give the
                        // height the same way.
                        Unit width = UnitMath.subtract(right, left);
                        Unit height = UnitMath.subtract(bottom, top);

                        t_objVal.appendChild(
                            new EllipseShape(left, top, width, height, true,
                                t_objVal.strokeWidth,
                                t_env));
                    } catch (ConformanceException ce) {
                        throw new ExpressionConstructionException("graphics.fillEllipseSides: Conformance Exception", ce, this, t_env);
                    } catch (NumericException ne) {
                        throw new ArgumentException(ne.toString(), this);
                    } catch (OverlapException oe) {
                        throw new ArgumentException(oe.toString(), this);
                    }
                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    return fillEllipseSides(t_env, (GraphicsExpressionList) t_objVal, t_arg1, t_arg2, t_arg3, t_arg4);
                }
            });

            // fillEllipseCenter: converts the centre and full size to a corner, as the rectangle
            // version does.
            addFunction("fillEllipseCenter", new FourArgFunction(false) {
                protected Expression fillEllipseCenter(Environment t_env, GraphicsExpressionList t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    try {
                        Unit cx = BuiltinFunctions.toUnit(t_arg1);
                        Unit cy = BuiltinFunctions.toUnit(t_arg2);
                        Unit width = BuiltinFunctions.toUnit(t_arg3);
                        Unit height = BuiltinFunctions.toUnit(t_arg4);

                        Unit halfWidth = UnitMath.half(width);
                        Unit halfHeight = UnitMath.half(height);

                        // Example: centre (0, 0) with size 10 by 6 puts the corner at (-5, -3).
                        Unit left = UnitMath.subtract(cx, halfWidth);
                        Unit top = UnitMath.subtract(cy, halfHeight);

                        t_objVal.appendChild(
                            new EllipseShape(left, top, width, height, true,
                                t_objVal.strokeWidth,
                                t_env));
                    } catch (ConformanceException ce) {
                        throw new ExpressionConstructionException("graphics.fillEllipseCenter: Conformance Exception", ce, this, t_env);
                    } catch (NumericException ne) {
                        throw new ArgumentException(ne.toString(), this);
                    } catch (OverlapException oe) {
                        throw new ArgumentException(oe.toString(), this);
                    }
                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    return fillEllipseCenter(t_env, (GraphicsExpressionList) t_objVal, t_arg1, t_arg2, t_arg3, t_arg4);
                }
            });

            // clipEllipseSize: uses an EllipseShape as a clip. appendChild tracks only the
            // BoundingBox that the ClipExpression reports, so overallBounds are cut by a box even
            // for an elliptical clip.
            addFunction("clipEllipseSize", new FourArgFunction(false) {
                protected Expression clipEllipseSize(Environment t_env, GraphicsExpressionList t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    try {
                        t_objVal.appendChild(
                            new ClipExpression(
                                new EllipseShape(BuiltinFunctions.toUnit(t_arg1),
                                    BuiltinFunctions.toUnit(t_arg2),
                                    BuiltinFunctions.toUnit(t_arg3),
                                    BuiltinFunctions.toUnit(t_arg4),
                                    true,
                                    t_objVal.strokeWidth,
                                    t_env)));
                    } catch (ConformanceException ce) {
                        throw new ExpressionConstructionException("graphics.clipEllipseSize: Conformance Exception", ce, this, t_env);
                    } catch (NumericException ne) {
                        throw new ArgumentException(ne.toString(), this);
                    } catch (OverlapException oe) {
                        throw new ArgumentException(oe.toString(), this);
                    }
                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    return clipEllipseSize(t_env, (GraphicsExpressionList) t_objVal, t_arg1, t_arg2, t_arg3, t_arg4);
                }

            });

            // clipEllipseSides: edge form of the elliptical clip.
            addFunction("clipEllipseSides", new FourArgFunction(false) {
                protected Expression clipEllipseSides(Environment t_env, GraphicsExpressionList t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    try {
                        Unit left = BuiltinFunctions.toUnit(t_arg1);
                        Unit right = BuiltinFunctions.toUnit(t_arg3);
                        Unit top = BuiltinFunctions.toUnit(t_arg2);
                        Unit bottom = BuiltinFunctions.toUnit(t_arg4);

                        Unit width = UnitMath.subtract(right, left);
                        Unit height = UnitMath.subtract(bottom, top);

                        t_objVal.appendChild(
                            new ClipExpression(
                                new EllipseShape(left, top, width, height, true,
                                    t_objVal.strokeWidth,
                                    t_env)));
                    } catch (ConformanceException ce) {
                        throw new ExpressionConstructionException("graphics.clipEllipseSides: Conformance Exception", ce, this, t_env);
                    } catch (NumericException ne) {
                        throw new ArgumentException(ne.toString(), this);
                    } catch (OverlapException oe) {
                        throw new ArgumentException(oe.toString(), this);
                    }
                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    return clipEllipseSides(t_env, (GraphicsExpressionList) t_objVal, t_arg1, t_arg2, t_arg3, t_arg4);
                }
            });

            // clipEllipseCenter: centre form of the elliptical clip.
            addFunction("clipEllipseCenter", new FourArgFunction(false) {
                protected Expression clipEllipseCenter(Environment t_env, GraphicsExpressionList t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    try {
                        Unit cx = BuiltinFunctions.toUnit(t_arg1);
                        Unit cy = BuiltinFunctions.toUnit(t_arg2);
                        Unit width = BuiltinFunctions.toUnit(t_arg3);
                        Unit height = BuiltinFunctions.toUnit(t_arg4);

                        Unit halfWidth = UnitMath.half(width);
                        Unit halfHeight = UnitMath.half(height);

                        Unit left = UnitMath.subtract(cx, halfWidth);
                        Unit top = UnitMath.subtract(cy, halfHeight);

                        t_objVal.appendChild(
                            new ClipExpression(
                                new EllipseShape(left, top, width, height, true,
                                    t_objVal.strokeWidth,
                                    t_env)));
                    } catch (ConformanceException ce) {
                        throw new ExpressionConstructionException("graphics.clipEllipseCenter: Conformance Exception", ce, this, t_env);
                    } catch (NumericException ne) {
                        throw new ArgumentException(ne.toString(), this);
                    } catch (OverlapException oe) {
                        throw new ArgumentException(oe.toString(), this);
                    }
                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    return clipEllipseCenter(t_env, (GraphicsExpressionList) t_objVal, t_arg1, t_arg2, t_arg3, t_arg4);
                }
            });


            // drawRectSize: takes the same arguments as fillRectSize, but passes false for the
            // flag that the fill functions set to true.
            addFunction("drawRectSize", new FourArgFunction(false) {
                protected Expression drawRectSize(Environment t_env, GraphicsExpressionList t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    try {
                        t_objVal.appendChild(new RectShape(
                            BuiltinFunctions.toUnit(t_arg1),
                            BuiltinFunctions.toUnit(t_arg2),
                            BuiltinFunctions.toUnit(t_arg3),
                            BuiltinFunctions.toUnit(t_arg4),
                            false,
                            t_objVal.strokeWidth));
                    } catch (ConformanceException ce) {
                        throw new ExpressionConstructionException("graphics.drawRectSize: Conformance Exception", ce, this, t_env);
                    } catch (NumericException ne) {
                        throw new ArgumentException(ne.toString(), this);
                    } catch (OverlapException oe) {
                        throw new ArgumentException(oe.toString(), this);
                    }
                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    return drawRectSize(t_env, (GraphicsExpressionList) t_objVal, t_arg1, t_arg2, t_arg3, t_arg4);
                }
            });

            // drawRectSides: the edge form with the fill flag false.
            addFunction("drawRectSides", new FourArgFunction(false) {
                protected Expression drawRectSides(Environment t_env, GraphicsExpressionList t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    try {
                        Unit left = BuiltinFunctions.toUnit(t_arg1);
                        Unit right = BuiltinFunctions.toUnit(t_arg3);
                        Unit top = BuiltinFunctions.toUnit(t_arg2);
                        Unit bottom = BuiltinFunctions.toUnit(t_arg4);

                        Unit width = UnitMath.subtract(right, left);
                        Unit height = UnitMath.subtract(bottom, top);

                        t_objVal.appendChild(
                            new RectShape(left, top, width, height, false,
                                t_objVal.strokeWidth));
                    } catch (ConformanceException ce) {
                        throw new ExpressionConstructionException("graphics.drawRectSides: Conformance Exception", ce, this, t_env);
                    } catch (NumericException ne) {
                        throw new ArgumentException(ne.toString(), this);
                    } catch (OverlapException oe) {
                        throw new ArgumentException(oe.toString(), this);
                    }
                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    return drawRectSides(t_env, (GraphicsExpressionList) t_objVal, t_arg1, t_arg2, t_arg3, t_arg4);
                }
            });

            // drawRectCenter: the centre form with the fill flag false.
            addFunction("drawRectCenter", new FourArgFunction(false) {
                protected Expression drawRectCenter(Environment t_env, GraphicsExpressionList t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    try {
                        Unit cx = BuiltinFunctions.toUnit(t_arg1);
                        Unit cy = BuiltinFunctions.toUnit(t_arg2);
                        Unit width = BuiltinFunctions.toUnit(t_arg3);
                        Unit height = BuiltinFunctions.toUnit(t_arg4);

                        Unit halfWidth = UnitMath.half(width);
                        Unit halfHeight = UnitMath.half(height);

                        Unit left = UnitMath.subtract(cx, halfWidth);
                        Unit top = UnitMath.subtract(cy, halfHeight);

                        t_objVal.appendChild(
                            new RectShape(left, top, width, height, false,
                                t_objVal.strokeWidth));
                    } catch (ConformanceException ce) {
                        throw new ExpressionConstructionException("graphics.drawRectCenter: Conformance Exception", ce, this, t_env);
                    } catch (NumericException ne) {
                        throw new ArgumentException(ne.toString(), this);
                    } catch (OverlapException oe) {
                        throw new ArgumentException(oe.toString(), this);
                    }
                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    return drawRectCenter(t_env, (GraphicsExpressionList) t_objVal, t_arg1, t_arg2, t_arg3, t_arg4);
                }
            });

            // drawEllipseSize: the unfilled counterpart of fillEllipseSize; it still passes the
            // current strokeWidth and the environment.
            addFunction("drawEllipseSize", new FourArgFunction(false) {
                protected Expression drawEllipseSize(Environment t_env, GraphicsExpressionList t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    try {
                        t_objVal.appendChild(
                            new EllipseShape(BuiltinFunctions.toUnit(t_arg1),
                                BuiltinFunctions.toUnit(t_arg2),
                                BuiltinFunctions.toUnit(t_arg3),
                                BuiltinFunctions.toUnit(t_arg4),
                                false,
                                t_objVal.strokeWidth,
                                t_env));
                    } catch (ConformanceException ce) {
                        throw new ExpressionConstructionException("graphics.drawEllipseSize: Conformance Exception", ce, this, t_env);
                    } catch (NumericException ne) {
                        throw new ArgumentException(ne.toString(), this);
                    } catch (OverlapException oe) {
                        throw new ArgumentException(oe.toString(), this);
                    }
                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    return drawEllipseSize(t_env, (GraphicsExpressionList) t_objVal, t_arg1, t_arg2, t_arg3, t_arg4);
                }
            });

            // drawEllipseSides: the edge form with the fill flag false.
            addFunction("drawEllipseSides", new FourArgFunction(false) {
                protected Expression drawEllipseSides(Environment t_env, GraphicsExpressionList t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    try {
                        Unit left = BuiltinFunctions.toUnit(t_arg1);
                        Unit right = BuiltinFunctions.toUnit(t_arg3);
                        Unit top = BuiltinFunctions.toUnit(t_arg2);
                        Unit bottom = BuiltinFunctions.toUnit(t_arg4);

                        Unit width = UnitMath.subtract(right, left);
                        Unit height = UnitMath.subtract(bottom, top);

                        t_objVal.appendChild(
                            new EllipseShape(left, top, width, height, false,
                                t_objVal.strokeWidth,
                                t_env));
                    } catch (ConformanceException ce) {
                        throw new ExpressionConstructionException("graphics.drawEllipseSides: Conformance Exception", ce, this, t_env);
                    } catch (NumericException ne) {
                        throw new ArgumentException(ne.toString(), this);
                    } catch (OverlapException oe) {
                        throw new ArgumentException(oe.toString(), this);
                    }
                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    return drawEllipseSides(t_env, (GraphicsExpressionList) t_objVal, t_arg1, t_arg2, t_arg3, t_arg4);
                }
            });

            // drawEllipseCenter: the centre form with the fill flag false.
            addFunction("drawEllipseCenter", new FourArgFunction(false) {
                protected Expression drawEllipseCenter(Environment t_env, GraphicsExpressionList t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    try {
                        Unit cx = BuiltinFunctions.toUnit(t_arg1);
                        Unit cy = BuiltinFunctions.toUnit(t_arg2);
                        Unit width = BuiltinFunctions.toUnit(t_arg3);
                        Unit height = BuiltinFunctions.toUnit(t_arg4);

                        Unit halfWidth = UnitMath.half(width);
                        Unit halfHeight = UnitMath.half(height);

                        Unit left = UnitMath.subtract(cx, halfWidth);
                        Unit top = UnitMath.subtract(cy, halfHeight);

                        t_objVal.appendChild(
                            new EllipseShape(left, top, width, height, false,
                                t_objVal.strokeWidth,
                                t_env));
                    } catch (ConformanceException ce) {
                        throw new ExpressionConstructionException("graphics.drawEllipseCenter: Conformance Exception", ce, this, t_env);
                    } catch (NumericException ne) {
                        throw new ArgumentException(ne.toString(), this);
                    } catch (OverlapException oe) {
                        throw new ArgumentException(oe.toString(), this);
                    }
                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    return drawEllipseCenter(t_env, (GraphicsExpressionList) t_objVal, t_arg1, t_arg2, t_arg3, t_arg4);
                }
            });

            // graphics.print[] with an optional unit to print at a particular scale.
            // graphics.printTiled[x, y] to print in multiple pieces.
            addFunction("print", new ZeroArgFunction(false) {
                // print with no arguments: the security check runs first, so if checkPrint throws,
                // no settings or view are created.
                protected Expression print(Environment t_env, GraphicsExpressionList t_objVal) throws EvaluationException, SecurityException {
                    t_env.getSecurityHelper().checkPrint();

                    // Default PrintSettings; the one-argument overload passes a unit instead.
                    PrintSettings ps = new PrintSettings();

                    // The view name selects the printer implementation. createView's return value
                    // is ignored here, and NOTHING is returned.
                    t_env.getGraphicsViewFactory().createView(
                        "ScalingTranslatingPrinter", t_objVal.asGraphics(), t_env, "Print Job", ps);

                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env, Object t_arg1) throws EvaluationException {
                    // Zero-argument functions receive the receiver as an Object rather than an
                    // Expression, which is why the cast starts from Object.
                    return print(t_env, (GraphicsExpressionList) t_arg1);
                }
            });

            // print with a unit: the argument is converted to a unit and given to PrintSettings.
            addFunction("print", new OneArgFunction(false) {
                protected Expression printWithUnit(Environment t_env, GraphicsExpressionList t_objVal,
                        Expression t_arg1) throws EvaluationException, SecurityException {
                    t_env.getSecurityHelper().checkPrint();

                    // The unit is converted after the security check, so a refused print is
                    // reported before a bad unit.
                    Unit units = BuiltinFunctions.toUnit(t_arg1);

                    PrintSettings ps = new PrintSettings(units);

                    t_env.getGraphicsViewFactory().createView(
                        "ScalingTranslatingPrinter", t_objVal.asGraphics(), t_env, "Print Job", ps);

                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_obj,
                        Expression t_arg1) throws EvaluationException {
                    return printWithUnit(t_env, (GraphicsExpressionList) t_obj, t_arg1);
                }
            });

            // printTiled with three arguments: the first two must be integers and the third a
            // unit. Together they build TilingPrintSettings for the TilingPrinter view.
            addFunction("printTiled", new ThreeArgFunction(false) {
                protected Expression printTiled(Environment t_env, GraphicsExpressionList t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3) throws EvaluationException, SecurityException {
                    t_env.getSecurityHelper().checkPrint();

                    try {
                        // The unit is converted before the integers. Only NotIntegerException is
                        // caught here; other failures propagate.
                        Unit units = BuiltinFunctions.toUnit(t_arg3);
                        TilingPrintSettings ps = new TilingPrintSettings(
                            BuiltinFunctions.toInt(t_arg1),
                            BuiltinFunctions.toInt(t_arg2),
                            units);

                        t_env.getGraphicsViewFactory().createView(
                            "TilingPrinter", t_objVal.asGraphics(), t_env, "Print Job", ps);
                    } catch (NotIntegerException nie) {
                        // A non-integer argument makes the function return null, rather than
                        // NOTHING or an exception, and no view is created.
                        return null;
                    }

                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_obj,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3) throws EvaluationException {
                    return printTiled(t_env, (GraphicsExpressionList) t_obj,
                        t_arg1, t_arg2, t_arg3);
                }
            });

            // printTiled with two arguments: the same as above, using TilingPrintSettings'
            // two-argument constructor with no unit.
            addFunction("printTiled", new TwoArgFunction(false) {
                protected Expression printTiledDefault(Environment t_env, GraphicsExpressionList t_objVal, Expression t_arg1, Expression t_arg2) throws EvaluationException, SecurityException {
                    t_env.getSecurityHelper().checkPrint();

                    try {
                        TilingPrintSettings ps = new TilingPrintSettings(BuiltinFunctions.toInt(t_arg1), BuiltinFunctions.toInt(t_arg2));

                        t_env.getGraphicsViewFactory().createView(
                            "TilingPrinter", t_objVal.asGraphics(), t_env, "Print Job", ps);
                    } catch (NotIntegerException nie) {
                        // Non-integer arguments give the same null result.
                        return null;
                    }

                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_obj, Expression t_arg1, Expression t_arg2)
                        throws EvaluationException {
                    return printTiledDefault(t_env, (GraphicsExpressionList) t_obj, t_arg1, t_arg2);
                }
            });

            // show with no arguments: opens a view with null settings and returns whatever the
            // factory returns, unlike print and write, which return NOTHING.
            addFunction("show", new ZeroArgFunction(false) {
                protected Expression show(Environment t_env, GraphicsExpressionList t_objVal) throws EvaluationException, SecurityException {
                    return t_env.getGraphicsViewFactory().createView(
                        t_objVal.asGraphics(), t_env, "Calrira graphics", null);
                }

                @Override
                protected Expression invoke(Environment t_env, Object t_arg1) throws EvaluationException {
                    return show(t_env, (GraphicsExpressionList) t_arg1);
                }
            });

            // show with a unit: a new ViewSettings with only its unit field set; width and height
            // keep their defaults.
            addFunction("show", new OneArgFunction(false) {
                protected Expression showWithUnit(Environment t_env,
                        GraphicsExpressionList t_objVal, Expression t_arg1) throws EvaluationException, SecurityException {
                    Unit units = BuiltinFunctions.toUnit(t_arg1);

                    ViewSettings s = new ViewSettings();
                    s.unit = units;

                    return t_env.getGraphicsViewFactory().createView(
                        t_objVal.asGraphics(), t_env, "Calrira graphics", s);
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_obj,
                        Expression t_arg1) throws EvaluationException {
                    return showWithUnit(t_env, (GraphicsExpressionList) t_obj, t_arg1);
                }
            });

            // show with width and height: both must convert to ints, otherwise an
            // ArgumentException with a usage message is thrown.
            addFunction("show", new TwoArgFunction(false) {
                protected Expression showSize(Environment t_env,
                        GraphicsExpressionList t_objVal,
                        Expression t_arg1,
                        Expression t_arg2) throws EvaluationException,
                        SecurityException {
                    int width;
                    int height;
                    try {
                        width = BuiltinFunctions.toInt(t_arg1);
                        height = BuiltinFunctions.toInt(t_arg2);
                    } catch (NotIntegerException nie) {
                        throw new ArgumentException("Arguments to graphics.show[width, height] must both be dimensionless integers.", this);
                    }

                    // Only width and height are set; the unit keeps its default.
                    ViewSettings s = new ViewSettings();
                    s.width = width;
                    s.height = height;

                    return t_env.getGraphicsViewFactory().createView(
                        t_objVal.asGraphics(), t_env, "Calrira graphics", s);
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_obj,
                        Expression t_arg1, Expression t_arg2) throws EvaluationException {
                    return showSize(t_env, (GraphicsExpressionList) t_obj, t_arg1,
                        t_arg2);
                }
            });

            // show with width, height and unit: all three settings fields are filled.
            addFunction("show", new ThreeArgFunction(false) {
                protected Expression showSizeUnit(Environment t_env,
                        GraphicsExpressionList t_objVal, Expression t_arg1,
                        Expression t_arg2, Expression t_arg3) throws EvaluationException, SecurityException {
                    int width;
                    int height;
                    Unit units;
                    try {
                        width = BuiltinFunctions.toInt(t_arg1);
                        height = BuiltinFunctions.toInt(t_arg2);
                        // The unit conversion is inside the try, but only NotIntegerException is
                        // mapped to the usage message; other conversion errors propagate
                        // unchanged.
                        units = BuiltinFunctions.toUnit(t_arg3);
                    } catch (NotIntegerException nie) {
                        throw new ArgumentException("Arguments to graphics.show[width, height] must both be dimensionless integers.", this);
                    }

                    ViewSettings s = new ViewSettings();
                    s.width = width;
                    s.height = height;
                    s.unit = units;

                    return t_env.getGraphicsViewFactory().createView(
                        t_objVal.asGraphics(), t_env, "Calrira graphics", s);
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_obj,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3)
                        throws EvaluationException {
                    return showSizeUnit(t_env, (GraphicsExpressionList) t_obj,
                        t_arg1, t_arg2, t_arg3);
                }
            });

            // writeFormat: renders through the ImageRenderer view, in the named format, either to
            // a file or, for the name "-", to a stream.
            addFunction("writeFormat", new FourArgFunction(false) {
                protected Expression writeFormat(Environment t_env,
                        GraphicsExpressionList t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    if (t_arg1 instanceof StringValue) {
                        String filename = ((StringValue) t_arg1).getString();

                        Object dest;
                        // "-" selects stream output: the output manager's raw stream when it has
                        // one, otherwise System.out.
                        if (filename.equals("-")) {
                            OutputStream outStream = t_env.getOutputManager().getRawOutputStream();
                            if (outStream != null) {
                                dest = outStream;
                            } else {
                                dest = System.out;
                            }
                        } else {
                            // Only a file destination goes through checkWrite; the stream cases
                            // skip it.
                            dest = new File(filename);
                            t_env.getSecurityHelper().checkWrite((File) dest);
                        }

                        // The format is checked after the destination is resolved, so for a file
                        // the write check has already run when a non-string format is rejected.
                        if (t_arg2 instanceof StringValue) {
                            String format = ((StringValue) t_arg2).getString();

                            // Width and height are passed as unconverted expressions, insets are
                            // null and transparency is off; the list's current overall bounds are
                            // also handed to the settings.
                            RenderSettings s = new RenderSettings(dest, format,
                                t_arg3, t_arg4, null, false, t_objVal.getBounds(), t_env);

                            t_env.getGraphicsViewFactory().createView("ImageRenderer",
                                t_objVal.asGraphics(), t_env, "Calrira graphics", s);

                            return calrira.expr.Constants.NOTHING;
                        } else {
                            throw new ArgumentException("graphics.writeFormat[filename, format, width, height]:  Second argument must be a string indicating a format.", this);
                        }
                    } else {
                        throw new ArgumentException("graphics.writeFormat[filename, format, width, height]:  First argument must be a filename.", this);
                    }
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    return writeFormat(t_env, (GraphicsExpressionList) t_objVal, t_arg1, t_arg2, t_arg3, t_arg4);
                }
            });

            // write with three arguments: the format is left null in RenderSettings, so the name
            // must be a real path; "-" is rejected with a pointer to writeFormat.
            addFunction("write", new ThreeArgFunction(false) {
                protected Expression write(Environment t_env,
                        GraphicsExpressionList t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3) throws EvaluationException {
                    if (t_arg1 instanceof StringValue) {
                        String filename = ((StringValue) t_arg1).getString();

                        if (filename.equals("-")) {
                            throw new ArgumentException("graphics.write[filename, width, height]:  Filename \"-\" not allowed, as format to write is unspecified.  Use writeFormat method instead and specify the file format.", this);
                        }
                        File file = new File(filename);
                        // The write check runs before any settings are built or any rendering
                        // starts.
                        t_env.getSecurityHelper().checkWrite(file);

                        // Null format, null insets and transparency off; width and height stay
                        // unconverted expressions.
                        RenderSettings s = new RenderSettings(file, null,
                            t_arg2, t_arg3, null, false, t_objVal.getBounds(), t_env);

                        t_env.getGraphicsViewFactory().createView("ImageRenderer",
                            t_objVal.asGraphics(), t_env, "Calrira graphics", s);

                        return calrira.expr.Constants.NOTHING;
                    } else {
                        throw new ArgumentException("graphics.write[filename, width, height]:  First argument must be a filename.", this);
                    }
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3) throws EvaluationException {
                    return write(t_env, (GraphicsExpressionList) t_objVal, t_arg1, t_arg2, t_arg3);
                }
            });

            // write with four arguments: as above, but the fourth argument is converted to a unit
            // and passed as insets.
            addFunction("write", new FourArgFunction(false) {
                protected Expression writeWithInsets(Environment t_env,
                        GraphicsExpressionList t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4)
                        throws EvaluationException {
                    if (t_arg1 instanceof StringValue) {
                        String filename = ((StringValue) t_arg1).getString();

                        if (filename.equals("-")) {
                            throw new ArgumentException("graphics.write[filename, width, height, insets]:  Filename \"-\" not allowed, as format to write is unspecified.  Use writeFormat method instead and specify the file format.", this);
                        }
                        File file = new File(filename);
                        t_env.getSecurityHelper().checkWrite(file);

                        // The insets are converted after the write check, so a refused file is
                        // reported before a bad insets value.
                        Unit insets = BuiltinFunctions.toUnit(t_arg4);

                        RenderSettings s = new RenderSettings(file, null,
                            t_arg2, t_arg3, insets, false, t_objVal.getBounds(), t_env);

                        t_env.getGraphicsViewFactory().createView("ImageRenderer",
                            t_objVal.asGraphics(), t_env, "Calrira graphics", s);

                        return calrira.expr.Constants.NOTHING;
                    } else {
                        throw new ArgumentException("graphics.write[filename, format, width, height]:  First argument must be a filename.", this);
                    }
                }

                @Override
                protected Expression invoke(Environment t_env,
                        Expression t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    return writeWithInsets(t_env, (GraphicsExpressionList) t_objVal, t_arg1, t_arg2, t_arg3, t_arg4);
                }
            });

            // writeTransparent: the three-argument write with the transparency flag set to true.
            addFunction("writeTransparent", new ThreeArgFunction(false) {
                protected Expression writeTransparent(Environment t_env,
                        GraphicsExpressionList t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3)
                        throws EvaluationException {
                    if (t_arg1 instanceof StringValue) {
                        String filename = ((StringValue) t_arg1).getString();

                        if (filename.equals("-")) {
                            throw new ArgumentException("graphics.writeTransparent[filename, width, height]:  Filename \"-\" not allowed, as format to write is unspecified.  Use writeFormatTransparent method instead and specify the file format.", this);
                        }
                        File file = new File(filename);
                        t_env.getSecurityHelper().checkWrite(file);

                        RenderSettings s = new RenderSettings(file, null,
                            t_arg2, t_arg3, null, true, t_objVal.getBounds(), t_env);

                        t_env.getGraphicsViewFactory().createView("ImageRenderer",
                            t_objVal.asGraphics(), t_env, "Calrira graphics", s);

                        return calrira.expr.Constants.NOTHING;
                    } else {
                        throw new ArgumentException("graphics.writeTransparent[filename, width, height]:  First argument must be a filename.", this);
                    }
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3) throws EvaluationException {
                    return writeTransparent(t_env, (GraphicsExpressionList) t_objVal, t_arg1, t_arg2, t_arg3);
                }
            });

            // writeTransparent with insets: the transparent counterpart of the four-argument
            // write.
            addFunction("writeTransparent", new FourArgFunction(false) {
                protected Expression writeTransparentWithInsets(Environment t_env,
                        GraphicsExpressionList t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    if (t_arg1 instanceof StringValue) {
                        String filename = ((StringValue) t_arg1).getString();

                        if (filename.equals("-")) {
                            throw new ArgumentException("graphics.writeTransparent[filename, width, height, insets]:  Filename \"-\" not allowed, as format to write is unspecified.  Use writeFormat method instead and specify the file format.", this);
                        }
                        File file = new File(filename);
                        t_env.getSecurityHelper().checkWrite(file);

                        Unit insets = BuiltinFunctions.toUnit(t_arg4);

                        RenderSettings s = new RenderSettings(file, null,
                            t_arg2, t_arg3, insets, true, t_objVal.getBounds(), t_env);

                        t_env.getGraphicsViewFactory().createView("ImageRenderer",
                            t_objVal.asGraphics(), t_env, "Calrira graphics", s);

                        return calrira.expr.Constants.NOTHING;
                    } else {
                        throw new ArgumentException("graphics.writeTransparent[filename, width, height, insets]:  First argument must be a filename.", this);
                    }
                }

                @Override
                protected Expression invoke(Environment t_env,
                        Expression t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    return writeTransparentWithInsets(t_env, (GraphicsExpressionList) t_objVal, t_arg1, t_arg2, t_arg3, t_arg4);
                }
            });

            // writeFormatTransparent: uses writeFormat's destination and format handling, with
            // transparency on.
            addFunction("writeFormatTransparent", new FourArgFunction(false) {
                protected Expression writeFormatTransparent(Environment t_env,
                        GraphicsExpressionList t_objVal, Expression t_arg1,
                        Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException, SecurityException {
                    // Starts as null, but every path that reaches RenderSettings assigns it first.
                    Object dest = null;

                    if (t_arg1 instanceof StringValue) {
                        String filename = ((StringValue) t_arg1).getString();

                        if (filename.equals("-")) {
                            OutputStream outStream = t_env.getOutputManager().getRawOutputStream();
                            if (outStream != null) {
                                dest = outStream;
                            } else {
                                dest = System.out;
                            }
                        } else {
                            dest = new File(filename);
                            t_env.getSecurityHelper().checkWrite((File) dest);
                        }

                        if (t_arg2 instanceof StringValue) {
                            String format = ((StringValue) t_arg2).getString();

                            RenderSettings s = new RenderSettings(dest, format,
                                t_arg3, t_arg4, null, true, t_objVal.getBounds(), t_env);

                            t_env.getGraphicsViewFactory().createView("ImageRenderer",
                                t_objVal.asGraphics(), t_env, "Calrira graphics", s);

                            return calrira.expr.Constants.NOTHING;
                        } else {
                            throw new ArgumentException("graphics.writeFormatTransparent[filename, format, width, height]:  Second argument must be a string indicating a format.", this);
                        }
                    } else {
                        throw new ArgumentException("graphics.writeFormatTransparent[filename, format, width, height]:  First argument must be a filename.", this);
                    }
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    return writeFormatTransparent(t_env, (GraphicsExpressionList) t_objVal,
                        t_arg1, t_arg2, t_arg3, t_arg4);
                }
            });

            // backgroundColor with three arguments: validates the components inline under the same
            // 0 to 1 rule as parseRgbColor, and places a BackgroundPaint at index 0 instead of
            // appending it.
            addFunction("backgroundColor", new ThreeArgFunction(false) {
                protected Expression backgroundColor(Environment t_env,
                        GraphicsExpressionList t_objVal, Expression t_arg1,
                        Expression t_arg2, Expression t_arg3) throws EvaluationException {
                    try {
                        double r = BuiltinFunctions.toDouble(t_arg1);
                        double g = BuiltinFunctions.toDouble(t_arg2);
                        double b = BuiltinFunctions.toDouble(t_arg3);

                        // Colors should lie between 0.0 and 1.0.
                        if (!(r >= 0 && r <= 1 &&
                            g >= 0 && g <= 1 &&
                            b >= 0 && b <= 1)) {
                            // NaN components also end up here, since every comparison with NaN is
                            // false.
                            throw new ArgumentException("graphics.backgroundColor:  Invalid color.  " +
                                "Value must be between 0.0 and 1.0 inclusive.",
                                this);
                        }

                        BackgroundPaint backPaint = BackgroundPaint.of(new RgbColor(r, g, b));

                        // The size check keeps getChild(0) from being called on an empty list. A
                        // BackgroundPaint already at index 0 is replaced with a warning; otherwise
                        // setChild is called for index 0.
                        if ((t_objVal.size() >= 1) && (t_objVal.getChild(0) instanceof BackgroundPaint)) {
                            // Already called.  Unusual situation.
                            System.err.println("Warning:  setBackground already called for this graphics object!");
                            t_objVal.replaceChild(0, backPaint);
                        } else {
                            t_objVal.setChild(0, backPaint);
                        }

                        return calrira.expr.Constants.NOTHING;

                    } catch (ValueException ve) {
                        // Conversion failures report the range message and name this function
                        // rather than the argument.
                        throw new ArgumentException("graphics.backgroundColor:  Invalid color.  " +
                            "Value must be between 0.0 and 1.0 inclusive.",
                            this);
                    }
                }

                @Override
                protected Expression invoke(Environment t_env,
                        Expression t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3) throws EvaluationException {
                    return backgroundColor(t_env, (GraphicsExpressionList) t_objVal,
                        t_arg1, t_arg2, t_arg3);
                }
            });

            // backgroundColor with four arguments: the alpha form of the above, with the same
            // placement at index 0.
            addFunction("backgroundColor", new FourArgFunction(false) {
                protected Expression backgroundColorRgba(Environment t_env,
                        GraphicsExpressionList t_objVal, Expression t_arg1,
                        Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    try {
                        double r = BuiltinFunctions.toDouble(t_arg1);
                        double g = BuiltinFunctions.toDouble(t_arg2);
                        double b = BuiltinFunctions.toDouble(t_arg3);
                        double a = BuiltinFunctions.toDouble(t_arg4);

                        // Colors should lie between 0.0 and 1.0.  Alpha as well.
                        if (!(r >= 0 && r <= 1 &&
                            g >= 0 && g <= 1 &&
                            b >= 0 && b <= 1 &&
                            a >= 0 && a <= 1)) {
                            throw new ArgumentException("graphics.backgroundColor:  Invalid color.  " +
                                "Value must be between 0.0 and 1.0 inclusive.",
                                this);
                        }

                        BackgroundPaint backPaint = BackgroundPaint.of(new RgbColor(r, g, b, a));

                        if ((t_objVal.size() >= 1) && (t_objVal.getChild(0) instanceof BackgroundPaint)) {
                            // Already called.  Unusual situation.
                            System.err.println("Warning:  setBackground already called for this graphics object!");
                            t_objVal.replaceChild(0, backPaint);
                        } else {
                            t_objVal.setChild(0, backPaint);
                        }

                        return calrira.expr.Constants.NOTHING;

                    } catch (ValueException ve) {
                        throw new ArgumentException("graphics.backgroundColor:  Invalid color.  " +
                            "Value must be between 0.0 and 1.0 inclusive.",
                            this);
                    }
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    return backgroundColorRgba(t_env, (GraphicsExpressionList) t_objVal,
                        t_arg1, t_arg2, t_arg3, t_arg4);
                }
            });

            // backgroundColor with one argument: unlike the numeric forms, this appends the
            // BackgroundPaint at the end through appendChild and returns it.
            addFunction("backgroundColor", new OneArgFunction(false) {
                protected Expression backgroundColorPaint(Environment t_env,
                        GraphicsExpressionList t_objVal, Expression t_arg1) throws EvaluationException {
                    if (t_arg1 instanceof ColorChangeExpression) {
                        // Reuses the paint held by the given ColorChangeExpression.
                        BackgroundPaint backPaint = BackgroundPaint.of(((ColorChangeExpression) t_arg1).getPaint());
                        t_objVal.appendChild(backPaint);
                        return backPaint;
                    } else {
                        throw new ArgumentException("graphics.backgroundColor:  Argument to backgroundColor[x] must be a ColorChangeExpression.", this);
                    }
                }

                @Override
                protected Expression invoke(Environment t_env,
                        Expression t_objVal, Expression t_arg1) throws EvaluationException {
                    return backgroundColorPaint(t_env, (GraphicsExpressionList) t_objVal, t_arg1);
                }
            });

            // add: inserts another expression between a SaveMarker and a RestoreMarker, so this
            // list's stacks are saved before it and restored after it.
            addFunction("add", new OneArgFunction(false) {
                protected Expression add(Environment t_env, GraphicsExpressionList t_objVal, Expression t_arg1) throws EvaluationException, SecurityException {
                    // A UnitAware argument is first given this list's current stroke width; for a
                    // nested list that walk stops at its first StrokeExpression.
                    if (t_arg1 instanceof UnitAware) {
                        ((UnitAware) t_arg1).setStrokeWidth(t_objVal.strokeWidth);
                    }

                    t_objVal.appendChild(SaveMarker.MARKER);
                    // The argument is measured under the transform and clip in force at this point
                    // in the list.
                    t_objVal.appendChild(t_arg1);
                    t_objVal.appendChild(RestoreMarker.MARKER);

                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env,
                        Expression t_objVal, Expression t_arg1) throws EvaluationException {
                    return add(t_env, (GraphicsExpressionList) t_objVal, t_arg1);
                }
            });

            // clip: wraps any GraphicsClipSource in a ClipExpression. Other types only print a
            // message, and the call still returns NOTHING without throwing.
            addFunction("clip", new OneArgFunction(false) {
                protected Expression clip(Environment t_env,
                        GraphicsExpressionList t_objVal, Expression t_arg1) throws EvaluationException, SecurityException {
                    if (t_arg1 instanceof GraphicsClipSource) {
                        t_objVal.appendChild(new ClipExpression((GraphicsClipSource) t_arg1));
                    } else {
                        t_env.outputln("graphics.clip:  Cannot clip to this type.");
                    }

                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env,
                        Expression t_objVal, Expression t_arg1) throws EvaluationException {
                    return clip(t_env, (GraphicsExpressionList) t_objVal, t_arg1);
                }
            });

            // text with three arguments: a string is used as it is, and any other expression is
            // rendered with env.format, so numbers can be drawn directly.
            addFunction("text", new ThreeArgFunction(false) {
                protected Expression text(Environment t_env,
                        GraphicsExpressionList t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3) throws EvaluationException {
                    String textString;
                    if (t_arg1 instanceof StringValue) {
                        textString = ((StringValue) t_arg1).getString();
                    } else {
                        textString = t_env.format(t_arg1);
                    }

                    // The positions are converted outside the try, so their conversion failures
                    // propagate unchanged.
                    Unit x = BuiltinFunctions.toUnit(t_arg2);
                    Unit y = BuiltinFunctions.toUnit(t_arg3);

                    try {
                        // Passes alignment codes 0 and 0 and a null width; the font name and size
                        // are the list's current defaults and may be null.
                        t_objVal.appendChild(new TextExpression(textString, x, y, t_objVal.fontSize, t_objVal.fontName, 0, 0, null, t_env));
                    } catch (ConformanceException ce) {
                        throw new ExpressionConstructionException("graphics.text: Conformance Exception", ce, this, t_env);
                    } catch (NumericException ne) {
                        throw new ArgumentException("In graphics.drawText: \n " + ne.toString(), this);
                    } catch (OverlapException oe) {
                        throw new ArgumentException("In graphics.drawText: \n " + oe.toString(), this);
                    }

                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env,
                        Expression t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3) throws EvaluationException {
                    return text(t_env, (GraphicsExpressionList) t_objVal, t_arg1, t_arg2, t_arg3);
                }
            });

            // text with four arguments: as above, but a width unit is passed instead of null.
            addFunction("text", new FourArgFunction(false) {
                protected Expression textAt(Environment t_env,
                        GraphicsExpressionList t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    String textString;
                    if (t_arg1 instanceof StringValue) {
                        textString = ((StringValue) t_arg1).getString();
                    } else {
                        textString = t_env.format(t_arg1);
                    }

                    Unit x = BuiltinFunctions.toUnit(t_arg2);
                    Unit y = BuiltinFunctions.toUnit(t_arg3);
                    Unit width = BuiltinFunctions.toUnit(t_arg4);

                    try {
                        t_objVal.appendChild(new TextExpression(textString, x, y, t_objVal.fontSize, t_objVal.fontName, 0, 0, width, t_env));
                    } catch (ConformanceException ce) {
                        throw new ExpressionConstructionException("graphics.text: Conformance Exception", ce, this, t_env);
                    } catch (NumericException ne) {
                        throw new ArgumentException("In graphics.drawText: \n " + ne.toString(), this);
                    } catch (OverlapException oe) {
                        throw new ArgumentException("In graphics.drawText: \n " + oe.toString(), this);
                    }

                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    return textAt(t_env, (GraphicsExpressionList) t_objVal, t_arg1, t_arg2, t_arg3, t_arg4);
                }
            });

            // text with five arguments: TextAlignment parses the two alignment strings into int
            // codes.
            addFunction("text", new FiveArgumentFunction(false) {
                protected Expression textAligned(Environment t_env,
                        GraphicsExpressionList t_objVal,
                        Expression t_arg1, Expression t_arg2,
                        Expression t_arg3, Expression t_arg4,
                        Expression t_arg5) throws EvaluationException {
                    String textString;
                    if (t_arg1 instanceof StringValue) {
                        textString = ((StringValue) t_arg1).getString();
                    } else {
                        textString = t_env.format(t_arg1);
                    }

                    Unit x = BuiltinFunctions.toUnit(t_arg2);
                    Unit y = BuiltinFunctions.toUnit(t_arg3);

                    // Both alignment arguments must be strings; this check comes after x and y are
                    // converted.
                    if ((t_arg4 instanceof StringValue) && (t_arg5 instanceof StringValue)) {
                        int horizAlign = TextAlignment.parseHorizontal(((StringValue) t_arg4).getString());
                        int vertAlign = TextAlignment.parseVertical(((StringValue) t_arg5).getString());

                        try {
                            t_objVal.appendChild(new TextExpression(textString, x, y, t_objVal.fontSize, t_objVal.fontName, horizAlign, vertAlign, null, t_env));
                        } catch (ConformanceException ce) {
                            throw new ExpressionConstructionException("graphics.text: Conformance Exception", ce, this, t_env);
                        } catch (NumericException ne) {
                            throw new ArgumentException("In graphics.text: \n " + ne.toString(), this);
                        } catch (OverlapException oe) {
                            throw new ArgumentException("In graphics.text: \n " + oe.toString(), this);
                        }

                        return calrira.expr.Constants.NOTHING;
                    } else {
                        throw new ArgumentException("In graphics.text: Arguments 4 and 5 must be alignment specifiers.", this);
                    }
                }

                @Override
                protected Expression invoke(Environment t_env,
                        Expression t_objVal, Expression t_arg1, Expression t_arg2,
                        Expression t_arg3, Expression t_arg4,
                        Expression t_arg5) throws EvaluationException {
                    return textAligned(t_env, (GraphicsExpressionList) t_objVal,
                        t_arg1, t_arg2, t_arg3, t_arg4, t_arg5);
                }
            });

            // text with six arguments: the full form. Width is the sixth argument, while the
            // alignments stay in positions four and five.
            addFunction("text", new SixArgFunction(false) {
                protected Expression textAlignedWidth(Environment t_env,
                        GraphicsExpressionList t_objVal, Expression t_arg1,
                        Expression t_arg2, Expression t_arg3, Expression t_arg4,
                        Expression t_arg5, Expression t_arg6)
                        throws EvaluationException {
                    String textString;
                    if (t_arg1 instanceof StringValue) {
                        textString = ((StringValue) t_arg1).getString();
                    } else {
                        textString = t_env.format(t_arg1);
                    }

                    Unit x = BuiltinFunctions.toUnit(t_arg2);
                    Unit y = BuiltinFunctions.toUnit(t_arg3);
                    // The width is converted before the alignment check, so a bad width is
                    // reported even when the alignments are also wrong.
                    Unit width = BuiltinFunctions.toUnit(t_arg6);

                    if ((t_arg4 instanceof StringValue) && (t_arg5 instanceof StringValue)) {
                        int horizAlign =
                            TextAlignment.parseHorizontal(
                                ((StringValue) t_arg4).getString());
                        int vertAlign =
                            TextAlignment.parseVertical(
                                ((StringValue) t_arg5).getString());

                        try {
                            t_objVal.appendChild(new TextExpression(textString, x, y, t_objVal.fontSize, t_objVal.fontName, horizAlign, vertAlign, width, t_env));
                        } catch (ConformanceException ce) {
                            throw new ExpressionConstructionException("graphics.text: Conformance Exception", ce, this, t_env);
                        } catch (NumericException ne) {
                            throw new ArgumentException("In graphics.text: \n " + ne.toString(), this);
                        } catch (OverlapException oe) {
                            throw new ArgumentException("In graphics.text: \n " + oe.toString(), this);
                        }

                        return calrira.expr.Constants.NOTHING;
                    } else {
                        throw new ArgumentException("In graphics.text: Arguments 4 and 5 must be alignment specifiers.", this);
                    }
                }

                @Override
                protected Expression invoke(Environment t_env,
                        Expression t_objVal, Expression t_arg1, Expression t_arg2,
                        Expression t_arg3, Expression t_arg4, Expression t_arg5,
                        Expression t_arg6)
                        throws EvaluationException {
                    return textAlignedWidth(t_env,
                        (GraphicsExpressionList) t_objVal, t_arg1, t_arg2, t_arg3,
                        t_arg4, t_arg5, t_arg6);
                }
            });

            // font with three arguments: the style may be a name parsed by
            // FontExpression.parseStyle or a number converted with toInt.
            addFunction("font", new ThreeArgFunction(false) {
                protected Expression font(Environment t_env,
                        GraphicsExpressionList t_objVal, Expression t_arg1,
                        Expression t_arg2, Expression t_arg3) throws EvaluationException {
                    if (t_arg1 instanceof StringValue) {
                        String fontName = ((StringValue) t_arg1).getString();

                        try {
                            // The style is either a style name or a numeric style code.
                            int fontStyle;
                            if (t_arg2 instanceof StringValue) {
                                fontStyle = FontExpression.parseStyle(((StringValue) t_arg2).getString());
                            } else {
                                fontStyle = BuiltinFunctions.toInt(t_arg2);
                            }

                            Unit fontSize = BuiltinFunctions.toUnit(t_arg3);

                            // Save for defaulting future text items.
                            t_objVal.fontSize = fontSize;
                            t_objVal.fontName = fontName;

                            // The defaults were saved before this append, so later text calls pick
                            // them up even if appendChild rejects the FontExpression.
                            t_objVal.appendChild(new FontExpression(
                                fontName, fontStyle, fontSize));
                        } catch (NumericException ne) {
                            // A NumericException from the style or size conversion is reported
                            // with the style message.
                            throw new ArgumentException("In graphics.font:  second argument (style) should be a string.", this);
                        }
                    } else {
                        throw new ArgumentException("In graphics.font: first argument should be string.", this);
                    }
                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env,
                        Expression t_objVal, Expression t_arg1, Expression t_arg2,
                        Expression t_arg3) throws EvaluationException {
                    return font(t_env, (GraphicsExpressionList) t_objVal, t_arg1,
                        t_arg2, t_arg3);
                }
            });

            // font with two arguments: plain style, encoded as 0, with the same saving of
            // defaults.
            addFunction("font", new TwoArgFunction(false) {
                protected Expression fontWithSize(Environment t_env,
                        GraphicsExpressionList t_objVal, Expression t_arg1,
                        Expression t_arg2) throws EvaluationException {
                    if (t_arg1 instanceof StringValue) {
                        String fontName = ((StringValue) t_arg1).getString();
                        Unit fontSize = BuiltinFunctions.toUnit(t_arg2);

                        // Save for defaulting future text items.
                        t_objVal.fontSize = fontSize;
                        t_objVal.fontName = fontName;

                        // Assume plain style.
                        t_objVal.appendChild(new FontExpression(
                            fontName, 0, fontSize));
                    } else {
                        throw new ArgumentException("In graphics.font: first argument should be string.", this);
                    }
                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env,
                        Expression t_objVal, Expression t_arg1, Expression t_arg2)
                        throws EvaluationException {
                    return fontWithSize(t_env, (GraphicsExpressionList) t_objVal, t_arg1,
                        t_arg2);
                }
            });

            // Registered again under the same name, without a stroke width.
            addFunction("clipRectSize", new FourArgFunction(false) {
                // Builds the same clip as the clipRectSize above, but with a null stroke width
                // instead of the list's current one.
                protected Expression clipRectSizeNullStroke(Environment t_env,
                        GraphicsExpressionList t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    try {
                        t_objVal.appendChild(
                            new ClipExpression(
                                new RectShape(BuiltinFunctions.toUnit(t_arg1),
                                    BuiltinFunctions.toUnit(t_arg2),
                                    BuiltinFunctions.toUnit(t_arg3),
                                    BuiltinFunctions.toUnit(t_arg4),
                                    true,
                                    null)));
                    } catch (ConformanceException ce) {
                        throw new ExpressionConstructionException("graphics.clipRectSize: Conformance Exception", ce, this, t_env);
                    } catch (NumericException ne) {
                        throw new ArgumentException(ne.toString(), this);
                    } catch (OverlapException oe) {
                        throw new ArgumentException(oe.toString(), this);
                    }
                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    return clipRectSizeNullStroke(t_env, (GraphicsExpressionList) t_objVal, t_arg1, t_arg2, t_arg3, t_arg4);
                }

            });

            // Registered again under the same name, without a stroke width.
            addFunction("clipRectSides", new FourArgFunction(false) {
                // The null-stroke form of clipRectSides.
                protected Expression clipRectSidesNullStroke(Environment t_env,
                        GraphicsExpressionList t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    try {
                        Unit left = BuiltinFunctions.toUnit(t_arg1);
                        Unit right = BuiltinFunctions.toUnit(t_arg3);
                        Unit top = BuiltinFunctions.toUnit(t_arg2);
                        Unit bottom = BuiltinFunctions.toUnit(t_arg4);

                        Unit width = UnitMath.subtract(right, left);
                        Unit height = UnitMath.subtract(bottom, top);

                        t_objVal.appendChild(
                            new ClipExpression(
                                new RectShape(left, top, width, height, true, null)));

                    } catch (ConformanceException ce) {
                        throw new ExpressionConstructionException("graphics.clipRectSides: Conformance Exception", ce, this, t_env);
                    } catch (NumericException ne) {
                        throw new ArgumentException(ne.toString(), this);
                    } catch (OverlapException oe) {
                        throw new ArgumentException(oe.toString(), this);
                    }
                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    return clipRectSidesNullStroke(t_env, (GraphicsExpressionList) t_objVal, t_arg1, t_arg2, t_arg3, t_arg4);
                }
            });

            // Registered again under the same name, without a stroke width.
            addFunction("clipRectCenter", new FourArgFunction(false) {
                // The null-stroke form of clipRectCenter.
                protected Expression clipRectCenterNullStroke(Environment t_env,
                        GraphicsExpressionList t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    try {
                        Unit cx = BuiltinFunctions.toUnit(t_arg1);
                        Unit cy = BuiltinFunctions.toUnit(t_arg2);
                        Unit width = BuiltinFunctions.toUnit(t_arg3);
                        Unit height = BuiltinFunctions.toUnit(t_arg4);

                        Unit halfWidth = UnitMath.half(width);
                        Unit halfHeight = UnitMath.half(height);

                        Unit left = UnitMath.subtract(cx, halfWidth);
                        Unit top = UnitMath.subtract(cy, halfHeight);

                        t_objVal.appendChild(
                            new ClipExpression(
                                new RectShape(left, top, width, height, true, null)));

                    } catch (ConformanceException ce) {
                        throw new ExpressionConstructionException("graphics.clipRectCenter: Conformance Exception", ce, this, t_env);
                    } catch (NumericException ne) {
                        throw new ArgumentException(ne.toString(), this);
                    } catch (OverlapException oe) {
                        throw new ArgumentException(oe.toString(), this);
                    }
                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    return clipRectCenterNullStroke(t_env, (GraphicsExpressionList) t_objVal, t_arg1, t_arg2, t_arg3, t_arg4);
                }
            });

            // stroke: the only function that assigns the list's strokeWidth field.
            addFunction("stroke", new OneArgFunction(false) {
                protected Expression stroke(Environment t_env,
                        GraphicsExpressionList t_objVal, Expression t_arg1) throws EvaluationException {
                    // strokeWidth is set before the StrokeExpression is appended. Every shape
                    // built afterwards, and the unit given to objects passed to add[], carries the
                    // new width. The appended StrokeExpression is also where setStrokeWidth stops.
                    Unit u = BuiltinFunctions.toUnit(t_arg1);

                    t_objVal.strokeWidth = u;

                    t_objVal.appendChild(new StrokeExpression(u));

                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env,
                        Expression t_objVal, Expression t_arg1) throws EvaluationException {
                    return stroke(t_env, (GraphicsExpressionList) t_objVal, t_arg1);
                }
            });

            // alpha: converts the argument to a double and appends an AlphaExpression.
            addFunction("alpha", new OneArgFunction(false) {
                protected Expression alpha(Environment env, GraphicsExpressionList t_objVal, Expression t_arg1) throws EvaluationException {
                    try {
                        double d = BuiltinFunctions.toDouble(t_arg1);
                        t_objVal.appendChild(new AlphaExpression(d));
                    } catch (ValueException ve) {
                        // A non-real argument is reported with its formatted value and names
                        // t_arg1 as the source.
                        throw new ArgumentException("GraphicsExpressionList.alpha[ " + env.format(t_arg1) + "]:  Argument was not real.", t_arg1);
                    }
                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment env,
                        Expression t_objVal, Expression t_arg1) throws EvaluationException {
                    return alpha(env, (GraphicsExpressionList) t_objVal, t_arg1);
                }
            });

            // draw with five arguments: builds a new ImageExpression from the given one, placed at
            // a position and size given as units.
            addFunction("draw", new FiveArgumentFunction(false) {
                protected Expression draw(Environment env,
                        GraphicsExpressionList t_objVal,
                        Expression t_arg1, Expression t_arg2,
                        Expression t_arg3, Expression t_arg4,
                        Expression t_arg5) throws EvaluationException {
                    // All four placement units are converted before the image type is checked, so
                    // unit errors are reported first.
                    Unit x = BuiltinFunctions.toUnit(t_arg2);
                    Unit y = BuiltinFunctions.toUnit(t_arg3);
                    Unit width = BuiltinFunctions.toUnit(t_arg4);
                    Unit height = BuiltinFunctions.toUnit(t_arg5);

                    if (t_arg1 instanceof ImageExpression) {
                        try {
                            t_objVal.appendChild(new ImageExpression((ImageExpression) t_arg1,
                                x, y, width, height));
                        } catch (ConformanceException ce) {
                            throw new ExpressionConstructionException("graphics.draw: Conformance Exception", ce, this, env);
                        } catch (NumericException ne) {
                            throw new ArgumentException("In graphics.draw: \n " + ne.toString(), this);
                        } catch (OverlapException oe) {
                            throw new ArgumentException("In graphics.draw: \n " + oe.toString(), this);
                        }
                    } else {
                        throw new ArgumentException("Invalid object type passed to graphics.draw.  Type was " + t_arg1.getTypeName(), t_arg1);
                    }
                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3,
                        Expression t_arg4, Expression t_arg5) throws EvaluationException {
                    return draw(env, (GraphicsExpressionList) t_objVal, t_arg1, t_arg2,
                        t_arg3, t_arg4, t_arg5);
                }
            });


            // draw with nine arguments: also takes four integer pixel coordinates, passed to
            // ImageSlice as sx1, sy1, sx2, sy2, that pick the part of the image to use.
            addFunction("draw", new NineArgFunction(false) {
                protected Expression drawImageSlice(Environment env, GraphicsExpressionList t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4, Expression t_arg5,
                        Expression t_arg6, Expression t_arg7, Expression t_arg8, Expression t_arg9) throws EvaluationException {
                    Unit x = BuiltinFunctions.toUnit(t_arg2);
                    Unit y = BuiltinFunctions.toUnit(t_arg3);
                    Unit width = BuiltinFunctions.toUnit(t_arg4);
                    Unit height = BuiltinFunctions.toUnit(t_arg5);

                    int sx1, sy1, sx2, sy2;

                    try {
                        // The slice coordinates are converted after the placement units, and any
                        // non-integer among them gives one combined message.
                        sx1 = BuiltinFunctions.toInt(t_arg6);
                        sy1 = BuiltinFunctions.toInt(t_arg7);
                        sx2 = BuiltinFunctions.toInt(t_arg8);
                        sy2 = BuiltinFunctions.toInt(t_arg9);
                    } catch (NotIntegerException nie) {
                        throw new ArgumentException("In graphics.draw: pixel values of image portion to be drawn should be integers.", this);
                    }

                    if (t_arg1 instanceof ImageExpression) {
                        try {
                            t_objVal.appendChild(new ImageExpression((ImageExpression) t_arg1,
                                x, y, width, height, new ImageSlice(sx1, sy1, sx2, sy2)));
                        } catch (ConformanceException ce) {
                            throw new ExpressionConstructionException("graphics.draw: Conformance Exception", ce, this, env);
                        } catch (NumericException ne) {
                            throw new ArgumentException("In graphics.draw: \n " + ne.toString(), this);
                        } catch (OverlapException oe) {
                            throw new ArgumentException("In graphics.draw: \n " + oe.toString(), this);
                        }
                    } else {
                        throw new ArgumentException("Invalid object type passed to graphics.draw.  Type was " + t_arg1.getTypeName(), t_arg1);
                    }
                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3,
                        Expression t_arg4, Expression t_arg5, Expression t_arg6,
                        Expression t_arg7, Expression t_arg8,
                        Expression t_arg9) throws EvaluationException {
                    return drawImageSlice(env, (GraphicsExpressionList) t_objVal, t_arg1, t_arg2,
                        t_arg3, t_arg4, t_arg5, t_arg6, t_arg7, t_arg8, t_arg9);
                }
            });

            // addCenter: fits another graphics object into a target box centred on the given
            // point, using a transform computed from the object's own bounds.
            SixArgFunction addCenter = new SixArgFunction(false) {
                protected Expression addCenter(Environment env, GraphicsExpressionList t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3,
                        Expression t_arg4, Expression t_arg5, Expression t_arg6) throws EvaluationException {
                    Unit x = BuiltinFunctions.toUnit(t_arg2);
                    Unit y = BuiltinFunctions.toUnit(t_arg3);
                    Unit width = BuiltinFunctions.toUnit(t_arg4);
                    Unit height = BuiltinFunctions.toUnit(t_arg5);
                    // Coerced with BooleanCoercion, so any value it accepts works here, unlike
                    // antialiased, which demands a BooleanObjects value.
                    boolean keepAspectRatioOfOriginal = BooleanCoercion.toBoolean(env, t_arg6);

                    if (t_arg1 instanceof GraphicsSource) {
                        try {
                            GraphicsSource gObj = (GraphicsSource) t_arg1;
                            GraphicsObject obj = gObj.asGraphics();

                            // When asGraphics returns null, nothing is appended and NOTHING is
                            // still returned.
                            if (obj != null) {
                                // Wrap the object in a save/transform/restore sequence
                                // that maps its bounds into the target rectangle.
                                BoundingBox bounds = obj.getBounds();

                                // The source box comes from the object's bounds and the target box
                                // from the arguments, with no rotation (a null angle); the aspect
                                // flag decides whether the source proportions are kept.
                                AffineTransform scaleTrans =
                                    AffineTransform.centered(
                                        bounds.getMinX(), bounds.getMinY(),
                                        bounds.getWidth(), bounds.getHeight(),
                                        x, y, width, height,
                                        null,
                                        keepAspectRatioOfOriginal,
                                        env);

                                // The four appends must stay in this order: the save marks both
                                // stacks, the transform pushes the fitted transform, the object is
                                // measured under it, and the restore puts the stacks back for
                                // later children.
                                t_objVal.appendChild(SaveMarker.MARKER);
                                t_objVal.appendChild(new TransformExpression(scaleTrans));
                                // The original source expression is stored, not the GraphicsObject
                                // used for its bounds.
                                t_objVal.appendChild(gObj);
                                t_objVal.appendChild(RestoreMarker.MARKER);
                            }
                            return calrira.expr.Constants.NOTHING;

                        } catch (ConformanceException ce) {
                            throw new ExpressionConstructionException("graphics.addCenter: Conformance Exception", ce, this, env);
                        } catch (NumericException ne) {
                            // Here a NumericException becomes a NumericEvaluationException, not an
                            // ArgumentException as in the shape functions.
                            throw new NumericEvaluationException("In graphics.addCenter:\n " + ne, this);
                        } catch (OverlapException oe) {
                            throw new ArgumentException("In graphics.addCenter: \n " + oe.toString(), this);
                        }
                    } else {
                        throw new ArgumentException("Invalid object type passed to graphics.addCenter.  Type was " + t_arg1.getTypeName(), t_arg1);
                    }
                }

                @Override
                protected Expression invoke(Environment env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3,
                        Expression t_arg4, Expression t_arg5, Expression t_arg6) throws EvaluationException {
                    return addCenter(env, (GraphicsExpressionList) t_objVal, t_arg1,
                        t_arg2, t_arg3, t_arg4, t_arg5, t_arg6);
                }
            };
            // Gives argument index 5, the aspect-ratio flag, a default of FALSE.
            addCenter.setDefault(5, BooleanObjects.FALSE);
            addFunction("addCenter", addCenter);


            // addCenterRotate: addCenter with a rotation angle as the sixth argument; the aspect
            // flag moves to the seventh.
            SevenArgFunction addCenterRotate = new SevenArgFunction(false) {
                protected Expression addCenterRotate(Environment env, GraphicsExpressionList t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3,
                        Expression t_arg4, Expression t_arg5, Expression t_arg6,
                        Expression t_arg7) throws EvaluationException {
                    Unit x = BuiltinFunctions.toUnit(t_arg2);
                    Unit y = BuiltinFunctions.toUnit(t_arg3);
                    Unit width = BuiltinFunctions.toUnit(t_arg4);
                    Unit height = BuiltinFunctions.toUnit(t_arg5);
                    Unit angle = BuiltinFunctions.toUnit(t_arg6);
                    boolean keepAspectRatioOfOriginal = BooleanCoercion.toBoolean(env, t_arg7);

                    if (t_arg1 instanceof GraphicsSource) {
                        try {
                            GraphicsSource gObj = (GraphicsSource) t_arg1;
                            GraphicsObject obj = gObj.asGraphics();

                            if (obj != null) {
                                // Wrap the object in a save/transform/restore sequence
                                // that maps its bounds into the target rectangle.
                                BoundingBox bounds = obj.getBounds();

                                // The same fitting call as addCenter, with the angle in place of
                                // null.
                                AffineTransform scaleTrans = AffineTransform.
                                    centered(bounds.getMinX(), bounds.getMinY(),
                                    bounds.getWidth(), bounds.getHeight(),
                                    x, y, width, height, angle, keepAspectRatioOfOriginal, env);

                                t_objVal.appendChild(SaveMarker.MARKER);
                                t_objVal.appendChild(new TransformExpression(scaleTrans));
                                t_objVal.appendChild(gObj);
                                t_objVal.appendChild(RestoreMarker.MARKER);
                            }
                            return calrira.expr.Constants.NOTHING;

                        } catch (ConformanceException ce) {
                            throw new ExpressionConstructionException("graphics.addCenterRotate: Conformance Exception", ce, this, env);
                        } catch (NumericException ne) {
                            throw new NumericEvaluationException("In graphics.addCenterRotate:\n " + ne, this);
                        } catch (OverlapException oe) {
                            throw new ArgumentException("In graphics.addCenterRotate: \n " + oe.toString(), this);
                        }
                    } else {
                        throw new ArgumentException("Invalid object type passed to graphics.addCenterRotate.  Type was " + t_arg1.getTypeName(), t_arg1);
                    }
                }

                @Override
                protected Expression invoke(Environment env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3,
                        Expression t_arg4, Expression t_arg5, Expression t_arg6,
                        Expression t_arg7) throws EvaluationException {
                    return addCenterRotate(env, (GraphicsExpressionList) t_objVal, t_arg1,
                        t_arg2, t_arg3, t_arg4, t_arg5, t_arg6, t_arg7);
                }
            };
            // Index 6 is the aspect flag here, one position later because of the angle.
            addCenterRotate.setDefault(6, BooleanObjects.FALSE);
            addFunction("addCenterRotate", addCenterRotate);


            // addSides: the target box is given by its edges, which are converted to a centre and
            // extent for the same fitting call.
            SixArgFunction addSides = new SixArgFunction(false) {
                protected Expression addSides(Environment env, GraphicsExpressionList t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3,
                        Expression t_arg4, Expression t_arg5, Expression t_arg6) throws EvaluationException {
                    Unit left = BuiltinFunctions.toUnit(t_arg2);
                    Unit top = BuiltinFunctions.toUnit(t_arg3);
                    Unit right = BuiltinFunctions.toUnit(t_arg4);
                    Unit bottom = BuiltinFunctions.toUnit(t_arg5);
                    boolean keepAspectRatioOfOriginal = BooleanCoercion.toBoolean(env, t_arg6);

                    if (t_arg1 instanceof GraphicsSource) {
                        try {
                            GraphicsSource gObj = (GraphicsSource) t_arg1;
                            GraphicsObject obj = gObj.asGraphics();

                            // Example: left 0 and right 100, or the same two values swapped, both
                            // give a horizontal extent of 100, because the difference passes
                            // through magnitude.
                            if (obj != null) {
                                // Wrap the object in a save/transform/restore sequence
                                // that maps its bounds into the target rectangle.
                                BoundingBox bounds = obj.getBounds();

                                // The target box is given by opposite sides. By position in the
                                // call, UnitMath.midpoint of each pair supplies the center coordinate
                                // on that axis, and UnitMath.magnitude of the side difference
                                // supplies the extent.
                                AffineTransform scaleTrans =
                                    AffineTransform.centered(
                                        bounds.getMinX(), bounds.getMinY(),
                                        bounds.getWidth(), bounds.getHeight(),
                                        UnitMath.midpoint(left, right),
                                        UnitMath.midpoint(top, bottom),
                                        UnitMath.magnitude(UnitMath.subtract(left, right)),
                                        UnitMath.magnitude(UnitMath.subtract(top, bottom)),
                                        null,
                                        keepAspectRatioOfOriginal,
                                        env);

                                t_objVal.appendChild(SaveMarker.MARKER);
                                t_objVal.appendChild(new TransformExpression(scaleTrans));
                                t_objVal.appendChild(gObj);
                                t_objVal.appendChild(RestoreMarker.MARKER);
                            }
                            return calrira.expr.Constants.NOTHING;

                        } catch (ConformanceException ce) {
                            throw new ExpressionConstructionException("graphics.addSides: Conformance Exception", ce, this, env);
                        } catch (NumericException ne) {
                            throw new NumericEvaluationException("In graphics.addSides:\n " + ne, this);
                        } catch (OverlapException oe) {
                            throw new ArgumentException("In graphics.addSides: \n " + oe.toString(), this);
                        }
                    } else {
                        throw new ArgumentException("Invalid object type passed to graphics.addSides.  Type was " + t_arg1.getTypeName(), t_arg1);
                    }
                }

                @Override
                protected Expression invoke(Environment env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3,
                        Expression t_arg4, Expression t_arg5, Expression t_arg6) throws EvaluationException {
                    return addSides(env, (GraphicsExpressionList) t_objVal, t_arg1,
                        t_arg2, t_arg3, t_arg4, t_arg5, t_arg6);
                }
            };
            // The aspect flag at index 5 defaults to FALSE.
            addSides.setDefault(5, BooleanObjects.FALSE);
            addFunction("addSides", addSides);


            // addSidesRotate: addSides with an angle as the sixth argument.
            SevenArgFunction addSidesRotate = new SevenArgFunction(false) {
                protected Expression addSidesRotate(Environment env, GraphicsExpressionList t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3,
                        Expression t_arg4, Expression t_arg5, Expression t_arg6,
                        Expression t_arg7) throws EvaluationException {
                    Unit left = BuiltinFunctions.toUnit(t_arg2);
                    Unit top = BuiltinFunctions.toUnit(t_arg3);
                    Unit right = BuiltinFunctions.toUnit(t_arg4);
                    Unit bottom = BuiltinFunctions.toUnit(t_arg5);
                    Unit angle = BuiltinFunctions.toUnit(t_arg6);
                    boolean keepAspectRatioOfOriginal = BooleanCoercion.toBoolean(env, t_arg7);

                    if (t_arg1 instanceof GraphicsSource) {
                        try {
                            GraphicsSource gObj = (GraphicsSource) t_arg1;
                            GraphicsObject obj = gObj.asGraphics();

                            if (obj != null) {
                                // Wrap the object in a save/transform/restore sequence
                                // that maps its bounds into the target rectangle.
                                BoundingBox bounds = obj.getBounds();

                                // The centre and extent are computed from the edges exactly as in
                                // addSides, and the angle is passed through.
                                AffineTransform scaleTrans =
                                    AffineTransform.centered(
                                        bounds.getMinX(), bounds.getMinY(),
                                        bounds.getWidth(), bounds.getHeight(),
                                        UnitMath.midpoint(left, right),
                                        UnitMath.midpoint(top, bottom),
                                        UnitMath.magnitude(UnitMath.subtract(left, right)),
                                        UnitMath.magnitude(UnitMath.subtract(top, bottom)),
                                        angle,
                                        keepAspectRatioOfOriginal,
                                        env);

                                t_objVal.appendChild(SaveMarker.MARKER);
                                t_objVal.appendChild(new TransformExpression(scaleTrans));
                                t_objVal.appendChild(gObj);
                                t_objVal.appendChild(RestoreMarker.MARKER);
                            }
                            return calrira.expr.Constants.NOTHING;

                        } catch (ConformanceException ce) {
                            throw new ExpressionConstructionException("graphics.addSidesRotate: Conformance Exception", ce, this, env);
                        } catch (NumericException ne) {
                            throw new NumericEvaluationException("In graphics.addSidesRotate:\n " + ne, this);
                        } catch (OverlapException oe) {
                            throw new ArgumentException("In graphics.addSidesRotate: \n " + oe.toString(), this);
                        }
                    } else {
                        throw new ArgumentException("Invalid object type passed to graphics.addSidesRotate.  Type was " + t_arg1.getTypeName(), t_arg1);
                    }
                }

                @Override
                protected Expression invoke(Environment env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3,
                        Expression t_arg4, Expression t_arg5, Expression t_arg6,
                        Expression t_arg7) throws EvaluationException {
                    return addSidesRotate(env, (GraphicsExpressionList) t_objVal, t_arg1,
                        t_arg2, t_arg3, t_arg4, t_arg5, t_arg6, t_arg7);
                }
            };
            // The aspect flag at index 6 defaults to FALSE.
            addSidesRotate.setDefault(6, BooleanObjects.FALSE);
            addFunction("addSidesRotate", addSidesRotate);


            // addSize: the target box is given by a corner and a size, and its centre is worked
            // out before the fitting call.
            SixArgFunction addSize = new SixArgFunction(false) {
                protected Expression addSize(Environment env, GraphicsExpressionList t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3,
                        Expression t_arg4, Expression t_arg5, Expression t_arg6) throws EvaluationException {
                    Unit x = BuiltinFunctions.toUnit(t_arg2);
                    Unit y = BuiltinFunctions.toUnit(t_arg3);
                    Unit width = BuiltinFunctions.toUnit(t_arg4);
                    Unit height = BuiltinFunctions.toUnit(t_arg5);
                    boolean keepAspectRatioOfOriginal = BooleanCoercion.toBoolean(env, t_arg6);

                    if (t_arg1 instanceof GraphicsSource) {
                        try {
                            GraphicsSource gObj = (GraphicsSource) t_arg1;
                            GraphicsObject obj = gObj.asGraphics();

                            if (obj != null) {
                                // Wrap the object in a save/transform/restore sequence
                                // that maps its bounds into the target rectangle.
                                BoundingBox bounds = obj.getBounds();

                                // Example: corner (10, 20) with size 40 by 60 gives centre (30,
                                // 50); width and height are passed as given.
                                AffineTransform scaleTrans =
                                    AffineTransform.centered(
                                        bounds.getMinX(), bounds.getMinY(),
                                        bounds.getWidth(), bounds.getHeight(),
                                        UnitMath.add(x, UnitMath.half(width)),
                                        UnitMath.add(y, UnitMath.half(height)),
                                        width, height,
                                        null,
                                        keepAspectRatioOfOriginal,
                                        env);

                                t_objVal.appendChild(SaveMarker.MARKER);
                                t_objVal.appendChild(new TransformExpression(scaleTrans));
                                t_objVal.appendChild(gObj);
                                t_objVal.appendChild(RestoreMarker.MARKER);
                            }
                            return calrira.expr.Constants.NOTHING;

                        } catch (ConformanceException ce) {
                            throw new ExpressionConstructionException("graphics.addSize: Conformance Exception", ce, this, env);
                        } catch (NumericException ne) {
                            throw new NumericEvaluationException("In graphics.addSize:\n " + ne, this);
                        } catch (OverlapException oe) {
                            throw new ArgumentException("In graphics.addSize: \n " + oe.toString(), this);
                        }
                    } else {
                        throw new ArgumentException("Invalid object type passed to graphics.addSize.  Type was " + t_arg1.getTypeName(), t_arg1);
                    }
                }

                @Override
                protected Expression invoke(Environment env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3,
                        Expression t_arg4, Expression t_arg5, Expression t_arg6) throws EvaluationException {
                    return addSize(env, (GraphicsExpressionList) t_objVal, t_arg1,
                        t_arg2, t_arg3, t_arg4, t_arg5, t_arg6);
                }
            };
            // The aspect flag at index 5 defaults to FALSE.
            addSize.setDefault(5, BooleanObjects.FALSE);
            addFunction("addSize", addSize);


            // addSizeRotate: addSize with an angle as the sixth argument.
            SevenArgFunction addSizeRotate = new SevenArgFunction(false) {
                protected Expression addSizeRotate(Environment env, GraphicsExpressionList t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3,
                        Expression t_arg4, Expression t_arg5, Expression t_arg6,
                        Expression t_arg7) throws EvaluationException {
                    Unit x = BuiltinFunctions.toUnit(t_arg2);
                    Unit y = BuiltinFunctions.toUnit(t_arg3);
                    Unit width = BuiltinFunctions.toUnit(t_arg4);
                    Unit height = BuiltinFunctions.toUnit(t_arg5);
                    Unit angle = BuiltinFunctions.toUnit(t_arg6);
                    boolean keepAspectRatioOfOriginal = BooleanCoercion.toBoolean(env, t_arg7);

                    if (t_arg1 instanceof GraphicsSource) {
                        try {
                            GraphicsSource gObj = (GraphicsSource) t_arg1;
                            GraphicsObject obj = gObj.asGraphics();

                            if (obj != null) {
                                // Wrap the object in a save/transform/restore sequence
                                // that maps its bounds into the target rectangle.
                                BoundingBox bounds = obj.getBounds();

                                // Computes the same corner-plus-half centre as addSize, and passes
                                // the angle through.
                                AffineTransform scaleTrans = AffineTransform.
                                    centered(bounds.getMinX(), bounds.getMinY(),
                                    bounds.getWidth(), bounds.getHeight(),
                                    UnitMath.add(x, UnitMath.half(width)),
                                    UnitMath.add(y, UnitMath.half(height)),
                                    width, height,
                                    angle,
                                    keepAspectRatioOfOriginal,
                                    env);

                                t_objVal.appendChild(SaveMarker.MARKER);
                                t_objVal.appendChild(new TransformExpression(scaleTrans));
                                t_objVal.appendChild(gObj);
                                t_objVal.appendChild(RestoreMarker.MARKER);
                            }
                            return calrira.expr.Constants.NOTHING;

                        } catch (ConformanceException ce) {
                            throw new ExpressionConstructionException("graphics.addSizeRotate: Conformance Exception", ce, this, env);
                        } catch (NumericException ne) {
                            throw new NumericEvaluationException("In graphics.addSizeRotate:\n " + ne, this);
                        } catch (OverlapException oe) {
                            throw new ArgumentException("In graphics.addSizeRotate: \n " + oe.toString(), this);
                        }
                    } else {
                        throw new ArgumentException("Invalid object type passed to graphics.addSizeRotate.  Type was " + t_arg1.getTypeName(), t_arg1);
                    }
                }

                @Override
                protected Expression invoke(Environment env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3,
                        Expression t_arg4, Expression t_arg5, Expression t_arg6,
                        Expression t_arg7) throws EvaluationException {
                    return addSizeRotate(env, (GraphicsExpressionList) t_objVal,
                        t_arg1, t_arg2, t_arg3, t_arg4, t_arg5, t_arg6, t_arg7);
                }
            };
            // The aspect flag at index 6 defaults to FALSE.
            addSizeRotate.setDefault(6, BooleanObjects.FALSE);
            addFunction("addSizeRotate", addSizeRotate);


            // fitCenter: scales an image so it lies wholly inside the target box, keeping its
            // proportions, and centres it on the given point.
            addFunction("fitCenter", new FiveArgumentFunction(false) {
                protected Expression fitCenter(Environment env,
                        GraphicsExpressionList t_objVal, Expression t_arg1,
                        Expression t_arg2, Expression t_arg3, Expression t_arg4,
                        Expression t_arg5) throws EvaluationException {
                    try {
                        Unit x = BuiltinFunctions.toUnit(t_arg2);
                        Unit y = BuiltinFunctions.toUnit(t_arg3);
                        Unit width = BuiltinFunctions.toUnit(t_arg4);
                        Unit height = BuiltinFunctions.toUnit(t_arg5);

                        if (t_arg1 instanceof ImageExpression) {
                            ImageExpression ime = (ImageExpression) t_arg1;
                            // The source proportions come from the image's own bounds.
                            BoundingBox bounds = ime.getBounds();

                            Unit origWidth = bounds.getWidth();
                            Unit origHeight = bounds.getHeight();

                            Unit drawWidth, drawHeight;

                            // Compares width-to-height ratios. Example: a 400 by 200 image (ratio
                            // 2) in a 100 by 100 box (ratio 1) is wider, so it is drawn 100 wide
                            // and 200 × 100/400 = 50 high.
                            if (UnitMath.compare(UnitMath.divide(origWidth, origHeight),UnitMath.divide(width,height))>0) {
                                // It's wider
                                drawWidth = width;
                                drawHeight = (UnitMath.scaleBy(origHeight, UnitMath.divide(width, origWidth)));
                            } else {
                                // It's taller
                                drawHeight = height;
                                // Otherwise the heights match. Example: a 100 by 300 image in a
                                // 100 by 100 box is drawn 100 high and 100 × 100/300, about 33.3,
                                // wide; equal ratios also take this branch.
                                drawWidth = (UnitMath.scaleBy(origWidth, UnitMath.divide(height, origHeight)));
                            }

                            Unit halfDrawWidth = (UnitMath.half(drawWidth));
                            Unit halfDrawHeight = (UnitMath.half(drawHeight));

                            // The drawn box is then centred: a centre of (50, 50) with size 100 by
                            // 50 puts the corner at (0, 25).
                            Unit drawX = (UnitMath.subtract(x, halfDrawWidth));
                            Unit drawY = (UnitMath.subtract(y, halfDrawHeight));

                            t_objVal.appendChild(new ImageExpression(ime, drawX, drawY, drawWidth, drawHeight));
                        } else {
                            throw new ArgumentException("Invalid object type passed to graphics.fitCenter.  Type was " + t_arg1.getTypeName(), t_arg1);
                        }
                    } catch (ConformanceException ce) {
                        throw new ExpressionConstructionException("graphics.fitCenter: Conformance Exception", ce, this, env);
                    } catch (NumericException ne) {
                        throw new ArgumentException("In graphics.draw: \n " + ne.toString(), this);
                    } catch (OverlapException oe) {
                        throw new ArgumentException("In graphics.draw: \n " + oe.toString(), this);
                    }
                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3,
                        Expression t_arg4, Expression t_arg5) throws EvaluationException {
                    return fitCenter(env, (GraphicsExpressionList) t_objVal, t_arg1,
                        t_arg2, t_arg3, t_arg4, t_arg5);
                }
            });


            // fitCenter with nine arguments: the same fit, but the proportions come from the
            // selected pixel slice instead of the whole image.
            addFunction("fitCenter", new NineArgFunction(false) {
                protected Expression fitCenterImageSlice(Environment env,
                        GraphicsExpressionList t_objVal, Expression t_arg1,
                        Expression t_arg2, Expression t_arg3, Expression t_arg4, Expression t_arg5,
                        Expression t_arg6, Expression t_arg7, Expression t_arg8,
                        Expression t_arg9) throws EvaluationException {

                    int sx1, sy1, sx2, sy2;

                    try {
                        // The slice coordinates are converted in their own try before any unit, so
                        // a non-integer slice is reported before bad placement units.
                        sx1 = BuiltinFunctions.toInt(t_arg6);
                        sy1 = BuiltinFunctions.toInt(t_arg7);
                        sx2 = BuiltinFunctions.toInt(t_arg8);
                        sy2 = BuiltinFunctions.toInt(t_arg9);
                    } catch (NotIntegerException nie) {
                        throw new ArgumentException("In graphics.fitCenter: pixel values of image portion to be drawn should be integers.", this);
                    }

                    try {
                        Unit x = BuiltinFunctions.toUnit(t_arg2);
                        Unit y = BuiltinFunctions.toUnit(t_arg3);
                        Unit width = BuiltinFunctions.toUnit(t_arg4);
                        Unit height = BuiltinFunctions.toUnit(t_arg5);

                        if (t_arg1 instanceof ImageExpression) {
                            ImageExpression ime = (ImageExpression) t_arg1;

                            // Example: sx1 10, sx2 110, sy1 0, sy2 50 give a 100 by 50 pixel
                            // source, ratio 2.
                            PixelUnit origWidth = PixelUnit.of(sx2-sx1);
                            PixelUnit origHeight = PixelUnit.of(sy2-sy1);

                            Unit drawWidth, drawHeight;

                            if (UnitMath.compare(UnitMath.divide(origWidth, origHeight),UnitMath.divide(width,height))>0) {
                                // It's wider
                                drawWidth = width;
                                drawHeight = (UnitMath.scaleBy(origHeight, UnitMath.divide(width, origWidth)));
                            } else {
                                // It's taller
                                drawHeight = height;
                                drawWidth = (UnitMath.scaleBy(origWidth, UnitMath.divide(height, origHeight)));
                            }

                            Unit halfDrawWidth = (UnitMath.half(drawWidth));
                            Unit halfDrawHeight = (UnitMath.half(drawHeight));

                            Unit drawX = (UnitMath.subtract(x, halfDrawWidth));
                            Unit drawY = (UnitMath.subtract(y, halfDrawHeight));

                            // The same slice coordinates go into the new ImageExpression along
                            // with the fitted placement.
                            t_objVal.appendChild(new ImageExpression(ime, drawX, drawY, drawWidth, drawHeight, new ImageSlice(sx1, sy1, sx2, sy2)));
                        } else {
                            throw new ArgumentException("Invalid object type passed to graphics.fitCenter.  Type was " + t_arg1.getTypeName(), t_arg1);
                        }
                    } catch (ConformanceException ce) {
                        throw new ExpressionConstructionException("graphics.fitCenter: Conformance Exception", ce, this, env);
                    } catch (NumericException ne) {
                        throw new ArgumentException("In graphics.draw: \n " + ne.toString(), this);
                    } catch (OverlapException oe) {
                        throw new ArgumentException("In graphics.draw: \n " + oe.toString(), this);
                    }
                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3,
                        Expression t_arg4, Expression t_arg5, Expression t_arg6,
                        Expression t_arg7, Expression t_arg8,
                        Expression t_arg9) throws EvaluationException {
                    return fitCenterImageSlice(env, (GraphicsExpressionList) t_objVal, t_arg1,
                        t_arg2, t_arg3, t_arg4, t_arg5, t_arg6, t_arg7, t_arg8, t_arg9);
                }
            });

            // fillCenter: the reverse of fitCenter. The image is scaled to cover the whole target
            // box, keeping its proportions, and may extend past it.
            addFunction("fillCenter", new FiveArgumentFunction(false) {
                protected Expression fillCenter(Environment env,
                        GraphicsExpressionList t_objVal, Expression t_arg1,
                        Expression t_arg2, Expression t_arg3, Expression t_arg4,
                        Expression t_arg5) throws EvaluationException {
                    try {
                        Unit x = BuiltinFunctions.toUnit(t_arg2);
                        Unit y = BuiltinFunctions.toUnit(t_arg3);
                        Unit width = BuiltinFunctions.toUnit(t_arg4);
                        Unit height = BuiltinFunctions.toUnit(t_arg5);

                        if (t_arg1 instanceof ImageExpression) {
                            ImageExpression ime = (ImageExpression) t_arg1;
                            BoundingBox bounds = ime.getBounds();

                            Unit origWidth = bounds.getWidth();
                            Unit origHeight = bounds.getHeight();

                            Unit drawWidth, drawHeight;

                            // Example: a 400 by 200 image (ratio 2) and a 100 by 100 box (ratio
                            // 1): 2 is not less than 1, so the height is matched at 100, the width
                            // becomes 400 × 100/200 = 200, and the image overhangs the box by 50
                            // on each side.
                            if (UnitMath.compare(UnitMath.divide(origWidth, origHeight),UnitMath.divide(width,height))<0) {
                                // It's taller
                                drawWidth = width;
                                // A taller image has its width matched instead. Example: 100 by
                                // 300 into a 100 by 100 box gives width 100 and height 300.
                                drawHeight = (UnitMath.scaleBy(origHeight, UnitMath.divide(width, origWidth)));
                            } else {
                                // It's wider
                                drawHeight = height;
                                drawWidth = (UnitMath.scaleBy(origWidth, UnitMath.divide(height, origHeight)));
                            }

                            Unit halfDrawWidth = (UnitMath.half(drawWidth));
                            Unit halfDrawHeight = (UnitMath.half(drawHeight));

                            Unit drawX = (UnitMath.subtract(x, halfDrawWidth));
                            Unit drawY = (UnitMath.subtract(y, halfDrawHeight));

                            t_objVal.appendChild(new ImageExpression(ime, drawX, drawY, drawWidth, drawHeight));
                        } else {
                            throw new ArgumentException("Invalid object type passed to graphics.fillCenter.  Type was " + t_arg1.getTypeName(), t_arg1);
                        }
                    } catch (ConformanceException ce) {
                        throw new ExpressionConstructionException("graphics.fillCenter: Conformance Exception", ce, this, env);
                    } catch (NumericException ne) {
                        throw new ArgumentException("In graphics.draw: \n " + ne.toString(), this);
                    } catch (OverlapException oe) {
                        throw new ArgumentException("In graphics.draw: \n " + oe.toString(), this);
                    }
                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3,
                        Expression t_arg4, Expression t_arg5) throws EvaluationException {
                    return fillCenter(env, (GraphicsExpressionList) t_objVal, t_arg1,
                        t_arg2, t_arg3, t_arg4, t_arg5);
                }
            });


            // fillCenter with a pixel slice: the same covering rule, with the slice size as the
            // source proportions.
            addFunction("fillCenter", new NineArgFunction(false) {
                protected Expression fillCenterImageSlice(Environment env,
                        GraphicsExpressionList t_objVal, Expression t_arg1,
                        Expression t_arg2, Expression t_arg3, Expression t_arg4, Expression t_arg5,
                        Expression t_arg6, Expression t_arg7, Expression t_arg8,
                        Expression t_arg9) throws EvaluationException {

                    int sx1, sy1, sx2, sy2;

                    try {
                        sx1 = BuiltinFunctions.toInt(t_arg6);
                        sy1 = BuiltinFunctions.toInt(t_arg7);
                        sx2 = BuiltinFunctions.toInt(t_arg8);
                        sy2 = BuiltinFunctions.toInt(t_arg9);
                    } catch (NotIntegerException nie) {
                        throw new ArgumentException("In graphics.fillCenter: pixel values of image portion to be drawn should be integers.", this);
                    }

                    try {
                        Unit x = BuiltinFunctions.toUnit(t_arg2);
                        Unit y = BuiltinFunctions.toUnit(t_arg3);
                        Unit width = BuiltinFunctions.toUnit(t_arg4);
                        Unit height = BuiltinFunctions.toUnit(t_arg5);

                        if (t_arg1 instanceof ImageExpression) {
                            ImageExpression ime = (ImageExpression) t_arg1;

                            // Example: a slice from (0, 0) to (200, 100) gives a 200 by 100 pixel
                            // source.
                            PixelUnit origWidth = PixelUnit.of(sx2-sx1);
                            PixelUnit origHeight = PixelUnit.of(sy2-sy1);

                            Unit drawWidth, drawHeight;

                            if (UnitMath.compare(UnitMath.divide(origWidth, origHeight),UnitMath.divide(width,height))<0) {
                                // It's taller
                                drawWidth = width;
                                drawHeight = (UnitMath.scaleBy(origHeight, UnitMath.divide(width, origWidth)));
                            } else {
                                // It's wider
                                drawHeight = height;
                                drawWidth = (UnitMath.scaleBy(origWidth, UnitMath.divide(height, origHeight)));
                            }

                            Unit halfDrawWidth = (UnitMath.half(drawWidth));
                            Unit halfDrawHeight = (UnitMath.half(drawHeight));

                            Unit drawX = (UnitMath.subtract(x, halfDrawWidth));
                            Unit drawY = (UnitMath.subtract(y, halfDrawHeight));

                            t_objVal.appendChild(new ImageExpression(ime, drawX, drawY, drawWidth, drawHeight, new ImageSlice(sx1, sy1, sx2, sy2)));
                        } else {
                            throw new ArgumentException("Invalid object type passed to graphics.fillCenter.  Type was " + t_arg1.getTypeName(), t_arg1);
                        }
                    } catch (ConformanceException ce) {
                        throw new ExpressionConstructionException("graphics.fillCenter: Conformance Exception", ce, this, env);
                    } catch (NumericException ne) {
                        throw new ArgumentException("In graphics.draw: \n " + ne.toString(), this);
                    } catch (OverlapException oe) {
                        throw new ArgumentException("In graphics.draw: \n " + oe.toString(), this);
                    }
                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3,
                        Expression t_arg4, Expression t_arg5, Expression t_arg6,
                        Expression t_arg7, Expression t_arg8,
                        Expression t_arg9) throws EvaluationException {
                    return fillCenterImageSlice(env, (GraphicsExpressionList) t_objVal, t_arg1, t_arg2,
                        t_arg3, t_arg4, t_arg5, t_arg6, t_arg7, t_arg8, t_arg9);
                }
            });

            // toBase64: renders the list with ImageRenderer into an in-memory byte stream and
            // returns the bytes as a Base64 string value.
            addFunction("toBase64", new FourArgFunction(false) {
                protected Expression toBase64(Environment t_env,
                        GraphicsExpressionList t_objVal, Expression t_arg1,
                        Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {

                    // The buffer is created before the argument checks; it receives data only once
                    // the view has been created.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    if (t_arg1 instanceof StringValue) {
                        String format = ((StringValue) t_arg1).getString();

                        // Width and height are converted to units here, whereas the write
                        // functions pass them unconverted.
                        Unit width = BuiltinFunctions.toUnit(t_arg2);

                        Unit height = BuiltinFunctions.toUnit(t_arg3);

                        // The flag must be an actual BooleanObjects value; it is not coerced.
                        if (t_arg4 instanceof BooleanObjects) {

                            boolean transparent = ((BooleanObjects) t_arg4).getBoolean();
                            RenderSettings s = new RenderSettings(baos, format, width, height, transparent);

                            t_env.getGraphicsViewFactory().createView("ImageRenderer",
                                t_objVal.asGraphics(), t_env, "Calrira graphics", s);

                            // The bytes are read as soon as createView returns.
                            byte[] theData = baos.toByteArray();
                            String encodedData = null;

                            try {
                                encodedData = Base64Codec.encode(theData);
                                return new StringValue2(encodedData);

                            } catch (UnsupportedEncodingException uee) {
                                t_env.outputln("Unsupported encoding:\n  " + uee);
                            }

                            // Reached only when encoding fails: the message is printed and an
                            // empty string value is returned instead of an error.
                            return StringValue2.EMPTY;
                        } else {
                            throw new ArgumentException("graphics.toBase64[format, width, height, backgroundTransparent]:  Argument 4 must be a boolean value (true for background transparent.)", this);
                        }
                    } else {
                        throw new ArgumentException("graphics.toBase64[format, width, height, backgroundTransparent]:  First argument must be a string indicating a format.", this);
                    }
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3,
                        Expression t_arg4) throws EvaluationException {
                    return toBase64(t_env,
                        (GraphicsExpressionList) t_objVal, t_arg1, t_arg2, t_arg3, t_arg4);
                }
            });

            // translate: appends a translation, which appendChild then concatenates onto the
            // current transform.
            addFunction("translate", new TwoArgFunction(false) {
                protected Expression translate(Environment t_env, GraphicsExpressionList t_objVal,
                        Expression t_arg1, Expression t_arg2) throws EvaluationException {
                    try {
                        Unit dx = BuiltinFunctions.toUnit(t_arg1);
                        Unit dy = BuiltinFunctions.toUnit(t_arg2);

                        t_objVal.appendChild(new TransformExpression(
                            AffineTransform.translation(dx, dy, t_env)));

                        return calrira.expr.Constants.NOTHING;

                    } catch (ArgumentException fae) {
                        // Any ArgumentException from the conversions or from building the
                        // translation is reported with both arguments formatted.
                        throw new ArgumentException(
                            "Arguments to graphics.translate[dx, dy] must be units.  " +
                            "Values were [" + t_env.format(t_arg1) +
                            ", " + t_env.format(t_arg2) + "]", this);
                    }
                }

                @Override
                protected Expression invoke(Environment t_env,
                        Expression t_objVal, Expression t_arg1, Expression t_arg2)
                        throws EvaluationException {
                    return translate(t_env, (GraphicsExpressionList) t_objVal, t_arg1,
                        t_arg2);
                }
            });

            // scale with two arguments: appends AffineTransform.scaling, which is concatenated
            // like any other transform.
            addFunction("scale", new TwoArgFunction(false) {
                protected Expression scale(Environment t_env, GraphicsExpressionList t_objVal,
                        Expression t_arg1, Expression t_arg2) throws EvaluationException {
                    try {
                        Unit sx = BuiltinFunctions.toUnit(t_arg1);
                        Unit sy = BuiltinFunctions.toUnit(t_arg2);

                        t_objVal.appendChild(new TransformExpression(
                            AffineTransform.scaling(sx, sy, t_env)));

                        return calrira.expr.Constants.NOTHING;

                    } catch (ArgumentException fae) {
                        throw new ArgumentException(
                            "Arguments to graphics.scale[sx, sy] must be units.  " +
                            "Values were [" + t_env.format(t_arg1) +
                            ", " + t_env.format(t_arg2) + "]", this);
                    }
                }

                @Override
                protected Expression invoke(Environment t_env,
                        Expression t_objVal, Expression t_arg1, Expression t_arg2)
                        throws EvaluationException {
                    return scale(t_env, (GraphicsExpressionList) t_objVal, t_arg1,
                        t_arg2);
                }
            });

            // rotate with one argument: appends a rotation. All three failure types become
            // ArgumentExceptions that include the formatted argument.
            addFunction("rotate", new OneArgFunction(false) {
                protected Expression rotate(Environment t_env, GraphicsExpressionList t_objVal,
                        Expression t_arg1) throws EvaluationException {
                    try {
                        Unit theta = BuiltinFunctions.toUnit(t_arg1);

                        t_objVal.appendChild(new TransformExpression(
                            AffineTransform.rotation(theta, t_env)));

                        return calrira.expr.Constants.NOTHING;

                    } catch (NumericException ne) {
                        throw new ArgumentException(
                            "Argument to graphics.rotate[theta] must be a unit with dimensions of angle.  " +
                            "Arguments were [" + t_env.format(t_arg1) +
                            "]\nGot numeric exception: " + ne, this);
                    } catch (ConformanceException ce) {
                        throw new ArgumentException(
                            "Argument to graphics.rotate[theta] must be a unit with dimensions of angle.  " +
                            "Arguments were [" + t_env.format(t_arg1) +
                            "]\nGot conformance exception: " + ce, this);

                    } catch (ArgumentException fae) {
                        throw new ArgumentException(
                            "Argument to graphics.rotate[theta] must be a unit with dimensions of angle.  " +
                            "Arguments were [" + t_env.format(t_arg1) + "]", this);
                    }
                }

                @Override
                protected Expression invoke(Environment t_env,
                        Expression t_objVal, Expression t_arg1)
                        throws EvaluationException {
                    return rotate(t_env, (GraphicsExpressionList) t_objVal, t_arg1);
                }
            });

            // transform: passes six units, in argument order, to AffineTransform.matrix, and
            // appends the result like any other transform.
            addFunction("transform", new SixArgFunction(false) {
                protected Expression transform(Environment t_env, GraphicsExpressionList t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4,
                        Expression t_arg5, Expression t_arg6) throws EvaluationException {
                    try {
                        t_objVal.appendChild(new TransformExpression(
                            AffineTransform.matrix(
                            BuiltinFunctions.toUnit(t_arg1),
                            BuiltinFunctions.toUnit(t_arg2),
                            BuiltinFunctions.toUnit(t_arg3),
                            BuiltinFunctions.toUnit(t_arg4),
                            BuiltinFunctions.toUnit(t_arg5),
                            BuiltinFunctions.toUnit(t_arg6),
                            t_env)));

                        return calrira.expr.Constants.NOTHING;

                    } catch (NumericException ne) {
                        // All three handlers use the same message prefix; the last one catches
                        // ArgumentException from the unit conversions.
                        throw new ArgumentException(
                            "Argument to graphics.transform:\nGot numeric exception: " + ne, this);
                    } catch (ConformanceException ce) {
                        throw new ArgumentException(
                            "Argument to graphics.transform:\nGot numeric exception: " + ce, this);
                    } catch (ArgumentException ae) {
                        throw new ArgumentException(
                            "Argument to graphics.transform:\nGot numeric exception: " + ae, this);
                    }
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4, Expression t_arg5, Expression t_arg6) throws EvaluationException {
                    return transform(t_env, (GraphicsExpressionList) t_objVal,
                        t_arg1, t_arg2, t_arg3, t_arg4, t_arg5, t_arg6);
                }
            });

            // rotate with three arguments: a rotation about the point given by the second and
            // third arguments.
            addFunction("rotate", new ThreeArgFunction(false) {
                protected Expression rotateAbout(Environment t_env,
                        GraphicsExpressionList t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3) throws EvaluationException {
                    try {
                        Unit theta = BuiltinFunctions.toUnit(t_arg1);
                        Unit cx = BuiltinFunctions.toUnit(t_arg2);
                        Unit cy = BuiltinFunctions.toUnit(t_arg3);

                        t_objVal.appendChild(new TransformExpression(
                            AffineTransform.rotationAbout(theta, cx, cy, t_env)));

                        return calrira.expr.Constants.NOTHING;

                    } catch (NumericException ne) {
                        throw new ArgumentException(
                            "Error in graphics.rotate[theta, cx, cy].  " +
                            "Arguments were [" + t_env.format(t_arg1) +
                            ", " + t_env.format(t_arg2) +
                            ", " + t_env.format(t_arg3) +
                            "]\nGot numeric exception: " + ne, this);

                    } catch (ConformanceException ce) {
                        throw new ArgumentException(
                            "Error in graphics.rotate[theta, cx, cy].  " +
                            "Arguments were [" + t_env.format(t_arg1) +
                            ", " + t_env.format(t_arg2) +
                            ", " + t_env.format(t_arg3) +
                            "]\nGot conformance exception: " + ce, this);

                    } catch (ArgumentException fae) {
                        throw new ArgumentException(
                            "Error in graphics.rotate[theta, cx, cy].  " +
                            "Arguments were [" + t_env.format(t_arg1) +
                            ", " + t_env.format(t_arg2) +
                            ", " + t_env.format(t_arg3) +
                            "]\nGot exception: " + fae, this);
                    }
                }

                @Override
                protected Expression invoke(Environment t_env,
                        Expression t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3) throws EvaluationException {
                    return rotateAbout(t_env, (GraphicsExpressionList) t_objVal, t_arg1,
                        t_arg2, t_arg3);
                }
            });

            // scale with four arguments: a scaling about the point given by the third and fourth
            // arguments.
            addFunction("scale", new FourArgFunction(false) {
                protected Expression scaleAbout(Environment t_env, GraphicsExpressionList t_objVal,
                        Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    try {
                        Unit sx = BuiltinFunctions.toUnit(t_arg1);
                        Unit sy = BuiltinFunctions.toUnit(t_arg2);
                        Unit cx = BuiltinFunctions.toUnit(t_arg3);
                        Unit cy = BuiltinFunctions.toUnit(t_arg4);

                        t_objVal.appendChild(new TransformExpression(
                            AffineTransform.scalingAbout(sx, sy, cx, cy, t_env)));

                        return calrira.expr.Constants.NOTHING;

                    } catch (NumericException ne) {
                        throw new ArgumentException(
                            "Error in graphics.scale[sx, sy, cx, cy].  " +
                            "Arguments were [" + t_env.format(t_arg1) +
                            ", " + t_env.format(t_arg2) +
                            ", " + t_env.format(t_arg3) +
                            ", " + t_env.format(t_arg4) +
                            "]\nGot numeric exception: " + ne, this);

                    } catch (ConformanceException ce) {
                        throw new ArgumentException(
                            "Error in graphics.scale[sx, sy, cx, cy].  " +
                            "Arguments were [" + t_env.format(t_arg1) +
                            ", " + t_env.format(t_arg2) +
                            ", " + t_env.format(t_arg3) +
                            ", " + t_env.format(t_arg4) +
                            "]\nGot conformance exception: " + ce, this);

                    } catch (ArgumentException fae) {
                        throw new ArgumentException(
                            "Error in graphics.scale[sx, sy, cx, cy].  " +
                            "Arguments were [" + t_env.format(t_arg1) +
                            ", " + t_env.format(t_arg2) +
                            ", " + t_env.format(t_arg3) +
                            ", " + t_env.format(t_arg4) +
                            "]\nGot exception: " + fae, this);
                    }
                }

                @Override
                protected Expression invoke(Environment t_env,
                        Expression t_objVal, Expression t_arg1, Expression t_arg2, Expression t_arg3, Expression t_arg4) throws EvaluationException {
                    return scaleAbout(t_env, (GraphicsExpressionList) t_objVal, t_arg1,
                        t_arg2, t_arg3, t_arg4);
                }
            });

            // saveTransform: appends the SaveTransformMarker, which makes appendChild save the
            // transform stack only.
            addFunction("saveTransform", new ZeroArgFunction(false) {
                protected Expression saveTransform(Environment t_env, GraphicsExpressionList t_objVal)
                        throws EvaluationException, SecurityException {
                    // The same static MARKER object is appended on every call; appendChild
                    // recognises it by type, not by identity.
                    t_objVal.appendChild(SaveTransformMarker.MARKER);
                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env, Object t_obj)
                        throws EvaluationException {
                    return saveTransform(t_env, (GraphicsExpressionList) t_obj);
                }
            });

            // restoreTransform: appends the marker that makes appendChild restore only the
            // transform stack.
            addFunction("restoreTransform", new ZeroArgFunction(false) {
                protected Expression restoreTransform(Environment t_env, GraphicsExpressionList t_objVal)
                        throws EvaluationException, SecurityException {
                    t_objVal.appendChild(RestoreTransformMarker.MARKER);
                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env, Object t_obj)
                        throws EvaluationException {
                    return restoreTransform(t_env, (GraphicsExpressionList) t_obj);
                }
            });

            // saveClip: appends the marker that makes appendChild save only the clip stack.
            addFunction("saveClip", new ZeroArgFunction(false) {
                protected Expression saveClip(Environment t_env, GraphicsExpressionList t_objVal)
                        throws EvaluationException, SecurityException {
                    t_objVal.appendChild(SaveClipMarker.MARKER);
                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env, Object t_obj)
                        throws EvaluationException {
                    return saveClip(t_env, (GraphicsExpressionList) t_obj);
                }
            });

            // restoreClip: appends the marker that makes appendChild restore only the clip stack.
            addFunction("restoreClip", new ZeroArgFunction(false) {
                protected Expression restoreClip(Environment t_env, GraphicsExpressionList t_objVal)
                        throws EvaluationException, SecurityException {
                    t_objVal.appendChild(RestoreClipMarker.MARKER);
                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env, Object t_obj)
                        throws EvaluationException {
                    return restoreClip(t_env, (GraphicsExpressionList) t_obj);
                }
            });

            // save: appends SaveMarker, which makes appendChild save both stacks.
            addFunction("save", new ZeroArgFunction(false) {
                protected Expression save(Environment t_env, GraphicsExpressionList t_objVal)
                        throws EvaluationException, SecurityException {
                    t_objVal.appendChild(SaveMarker.MARKER);
                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env, Object t_obj)
                        throws EvaluationException {
                    return save(t_env, (GraphicsExpressionList) t_obj);
                }
            });

            // restore: appends RestoreMarker, which makes appendChild restore both stacks.
            addFunction("restore", new ZeroArgFunction(false) {
                protected Expression restore(Environment t_env, GraphicsExpressionList t_objVal)
                        throws EvaluationException, SecurityException {
                    t_objVal.appendChild(RestoreMarker.MARKER);
                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env, Object t_obj)
                        throws EvaluationException {
                    return restore(t_env, (GraphicsExpressionList) t_obj);
                }
            });

            // invertGrays: returns the result of ImageOps.apply with the INVERT operation; nothing
            // is appended here.
            addFunction("invertGrays", new ZeroArgFunction(false) {
                protected Expression invertGrays(Environment t_env, GraphicsExpressionList t_objVal)
                        throws EvaluationException, SecurityException {
                    return ImageOps.apply(t_objVal, GrayOperation.INVERT, t_env, false);
                }

                @Override
                protected Expression invoke(Environment t_env, Object t_obj)
                        throws EvaluationException {
                    return invertGrays(t_env, (GraphicsExpressionList) t_obj);
                }
            });

            // antialiased: appends an AntialiasedExpression; the argument must be a BooleanObjects
            // value.
            addFunction("antialiased", new OneArgFunction(false) {
                protected Expression antialiased(Environment t_env,
                        GraphicsExpressionList t_objVal, Expression t_arg1)
                        throws EvaluationException {
                    if (t_arg1 instanceof BooleanObjects) {
                        boolean isAntialiased = ((BooleanObjects) t_arg1).getBoolean();

                        t_objVal.appendChild(
                            new AntialiasedExpression(isAntialiased));
                    } else {
                        throw new ArgumentException("graphics.antialiased[boolean]:  Argument 1 must be a boolean value (true for antialiased graphics)", this);
                    }

                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env, Expression t_objVal,
                        Expression t_arg1) throws EvaluationException {
                    return antialiased(t_env, (GraphicsExpressionList) t_objVal,
                        t_arg1);
                }
            });

            // antialiasedText: the text counterpart, which appends an AntialiasedTextExpression
            // under the same boolean rule.
            addFunction("antialiasedText", new OneArgFunction(false) {
                protected Expression antialiasedText(Environment t_env,
                        GraphicsExpressionList t_objVal, Expression t_arg1)
                        throws EvaluationException {

                    if (t_arg1 instanceof BooleanObjects) {
                        boolean isAntialiased =
                            ((BooleanObjects) t_arg1).getBoolean();

                        t_objVal.appendChild(
                            new AntialiasedTextExpression(isAntialiased));
                    } else {
                        throw new ArgumentException("graphics.antialiasedText[boolean]:  Argument 1 must be a boolean value (true for antialiased text)", this);
                    }

                    return calrira.expr.Constants.NOTHING;
                }

                @Override
                protected Expression invoke(Environment t_env,
                        Expression t_objVal, Expression t_arg1)
                        throws EvaluationException {
                    return antialiasedText(t_env, (GraphicsExpressionList) t_objVal,
                        t_arg1);
                }
            });

            // toImage: renders the list into a new in-memory image and wraps it in an
            // ImageExpression.
            addFunction("toImage", new TwoArgFunction(false) {
                protected Expression toImage(Environment t_env,
                        GraphicsExpressionList t_objVal, Expression t_arg1,
                        Expression t_arg2) throws EvaluationException {
                    // No destination and no format are given. Width and height stay unconverted
                    // expressions, and the bounds are taken through asGraphics, which returns this
                    // list.
                    RenderSettings s = new RenderSettings(null, null,
                        t_arg1, t_arg2, null, false, t_objVal.asGraphics().getBounds(), t_env);

                    try {
                        return new ImageExpression(
                            GraphicsUtils.renderToNewImage(t_objVal, s, "<<Constructed in memory>>", t_env));
                    } catch (NotIntegerException nie) {
                        // A NotIntegerException raised while rendering becomes a usage message
                        // showing both formatted arguments.
                        throw new ArgumentException("The arguments to graphics.toImage[width, height] should both be integers, or exactly one should be undef and the other an integer.  Arguments were " + t_env.format(t_arg1) + ", " + t_env.format(t_arg2), this);
                    }
                }

                @Override
                protected Expression invoke(Environment t_env,
                        Expression t_objVal, Expression t_arg1, Expression t_arg2)
                        throws EvaluationException {
                    return toImage(t_env, (GraphicsExpressionList) t_objVal, t_arg1,
                        t_arg2);
                }
            });
        }
    }
}
