/*
 * Writes Calrira drawing calls out as an SVG document on the renderer's output stream, one element
 * per call. writeHeader opens the root svg element, each draw method prints an element whose
 * colour, opacity and stroke attributes come from makeStyle, and writeFooter closes every open
 * group before closing the root. Transforms and clips open nested g elements counted by
 * indentLevel; a save pushes the current level onto transformStack, and a restore closes groups
 * until that level is reached again. When xScale or yScale is set, points go through formatScaled
 * and are drawn against a 1000 by 1000 viewBox.
 */
package calrira.graphics;

import calrira.expr.ArgumentException;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.FunctionException;
import calrira.expr.ShapeExpression;
import calrira.errors.ConformanceException;
import calrira.interval.NumericException;
import calrira.io.StreamException;
import calrira.text.StringUtils;
import calrira.text.XMLUtils;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
 * This is a graphics renderer that converts Calrira graphics to Scalable Vector Graphics (SVG).
 */
public class SVGRenderer extends Renderer {

  /**
   * Number of g elements currently open from transforms and clips, also used to indent their tags.
   * writeHeader resets it to 0, makeTransform and clip raise it by one, and closeGroup lowers it
   * by one.
   */
  private int indentLevel = 0;

  /**
   * The stack of saved transforms.  Each item is an Integer, which is the
   * indent level of the graphics near where it was saved.
   */
  private StateStack transformStack;

  /**
   * Counts the number of times a clipping region has been encountered.  Each
   * region is labeled with this count.
   */
  private int clipCounter = 0;

  /**
   * Passes the settings fields on to the protected constructor in the same order.
   */
  public SVGRenderer(Environment env, RenderSettings settings) throws FunctionException {
    this(env, settings.width, settings.height, settings.id, settings.fontFamily, settings.antialias, settings.fontName, settings.fontStyleName, settings.textAntialias);
  }

  protected SVGRenderer(Environment env, Unit width, Unit height, Object id, String family, boolean antialias, String fontName, String fontStyleName, boolean textAntialias) throws FunctionException {
    super(env, width, height, id, family, antialias, fontName, fontStyleName, textAntialias);

    // One stack serves both transform and clip saves, so their save and restore calls must pair up
    // in nested order.
    transformStack = new StateStack(env);
  }

  // Draw lines

  @Override
  public void drawLine(Unit x1, Unit y1, Unit x2, Unit y2) {
    // Lines are only stroked: with fill false, makeStyle writes fill none and puts the paint
    // colour on the stroke.
    String s = makeStyle(paint, false, false, strokeWidth, environment);
    // No quotes are added around the values here, so each formatCoordinate result is written as
    // the whole attribute value.
    out.println("  <line x1=" + formatCoordinate(x1, environment) +
        " y1=" + formatCoordinate(y1, environment) +
        " x2=" + formatCoordinate(x2, environment) +
        " y2=" + formatCoordinate(y2, environment) + s + " />");
  }


  // Draw rectangles

  @Override
  public void drawRectangle(Unit left, Unit top, Unit width, Unit height, boolean fill) {
    // The fill flag chooses between a filled rectangle with no stroke and an outline stroked in
    // the paint colour.
    String s = makeStyle(paint, true, fill, strokeWidth, environment);
    out.println("  <rect " +
        "x=" + formatCoordinate(left, environment) +
        " y=" + formatCoordinate(top, environment) +
        " width=" + formatCoordinate(width, environment) +
        " height=" + formatCoordinate(height, environment) + s + " />");
  }


  // Draw ellipses / ovals / circles / eggs

  @Override
  public void drawEllipse(Unit x, Unit y, Unit width, Unit height, boolean fill) {
    String s = makeStyle(paint, true, fill, strokeWidth, environment);
    try {
      // SVG wants the center of the ellipse, but Calrira's ellipse function
      // specifies the bounding box of the the ellipse.  Convert between
      // the two.
      Unit xRadius = UnitMath.half(width);
      Unit yRadius = UnitMath.half(height);
      // Example: x 10 with width 40 gives rx 20 and cx 30. A numeric or conformance failure
      // prints a message and draws nothing.
      Unit centerX = UnitMath.add(x, xRadius);
      Unit centerY = UnitMath.add(y, yRadius);

      out.println("  <ellipse" +
          " cx=" + formatCoordinate(centerX, environment) +
          " cy=" + formatCoordinate(centerY, environment) +
          " rx=" + formatCoordinate(xRadius, environment) +
          " ry=" + formatCoordinate(yRadius, environment) + s + " />");
    } catch (NumericException e) {
      // On failure no ellipse element is written; the message goes to the environment's output
      // rather than to standard error.
      environment.outputln("SVGRenderer:  NumericException when writing ellipse:\n " + e);
    } catch (ConformanceException e) {
      environment.outputln("SVGRenderer:  ConformanceException when writing ellipse:\n " + e);
    }
  }


  // Draw polygons

  @Override
  public void drawPoly(Polygon poly, boolean closed, boolean fill) {
    // A polygon is closed back to its first point by SVG itself, while a polyline stays open.
    String type = closed ? "polygon" : "polyline";
    String s = makeStyle(paint, closed, fill, strokeWidth, environment);

    // The style attributes follow straight after the element name, and the points attribute is
    // left open for the loop below.
    out.print(" <" + type + s + "\n" +
        "    points=\"");

    int count = poly.getPointCount();
    for (int i=0; i<count; i++) {
      Point p = poly.getPoint(i);
      // Each point is written as "x,y " with a trailing space, through formatScaled rather than
      // formatCoordinate.
      out.print(formatScaled(p.getX(), xScale)
          + "," + formatScaled(p.getY(), yScale)
          + " ");
    }
    out.println("\" />");
  }


  // Draw general paths / curves / segments / strokes
  @Override
  public void drawGeneralPath(GeneralPath path, boolean fill) {
    // Passing closed as false does not matter here, because makeStyle picks fill or stroke from
    // the fill flag alone.
    String style = makeStyle(paint, false, fill, strokeWidth, environment);
    String svgData = pathToSvg(path, style);

    // A null result means some segment failed to convert, so the whole path is skipped.
    if (svgData != null)
      out.print(svgData);
  }


  /**
   * Builds the text of one path element, adding one SVG path command for each segment in order. If
   * any segment throws a conformance or numeric exception, the partial text is dropped and null is
   * returned. makeClipElement also uses it, passing an empty style. A null style is treated as an
   * empty one.
   */
  public String pathToSvg(GeneralPath path, String style) {
    if (style == null) style = "";

    StringBuffer svgData = new StringBuffer();

    // When scaled, the path is wrapped in a nested svg the size of the renderer, with a 1000 by
    // 1000 viewBox. The matching closing tag is added after the loop under the same test.
    if (xScale != null || yScale != null) {
      svgData.append(" <svg x=\"" + 0 
          + "\" y=\"" + 0
          + "\" width=" + formatCoordinate(width, environment)
          + " height=" + formatCoordinate(height, environment)
          + " viewBox=\"0 0 " + 1000 + " " + 1000 + "\"" + ">\n");
    }

    // The evenodd rule makes areas where subpaths overlap, such as an ellipse inside an outer
    // contour, become holes.
    svgData.append("  <path fill-rule=\"evenodd\" "+style+"\n d=\"");

    int segCount = path.getSegmentCount();
    for (int i=0; i<segCount; i++) {
      try {
        PathSegment ps = path.getSegment(i);
        String type = ps.getSegmentType();
        // A line segment carries one point, the end of a straight line drawn from the current
        // point.
        if (type == "line") {
          Point p = ps.getPoint(0);
          svgData.append("L "
              + formatScaled(p.getX(), xScale)
              + " "
              + formatScaled(p.getY(), yScale)
              + " ");

        } else if (type == "moveTo") {
          Point p = ps.getPoint(0);
          svgData.append("M "
              + formatScaled(p.getX(), xScale)
              + " "
              + formatScaled(p.getY(), yScale)
              + " ");


        } else if (type == "quadratic") {
          // Quadratic segments carry the control point first and then the end point.
          Point p1 = ps.getPoint(0);
          Point p2 = ps.getPoint(1);
          svgData.append("Q "
              + formatScaled(p1.getX(), xScale)
              + " "
              + formatScaled(p1.getY(), yScale)
              + " "
              + formatScaled(p2.getX(), xScale)
              + " "
              + formatScaled(p2.getY(), yScale)
              + " ");
        } else if (type == "cubic") {
          // Cubic segments carry two control points followed by the end point.
          Point p1 = ps.getPoint(0);
          Point p2 = ps.getPoint(1);
          Point p3 = ps.getPoint(2);
          svgData.append("C "
              + formatScaled(p1.getX(), xScale)
              + " "
              + formatScaled(p1.getY(), yScale)
              + " "
              + formatScaled(p2.getX(), xScale)
              + " "
              + formatScaled(p2.getY(), yScale)
              + " "
              + formatScaled(p3.getX(), xScale)
              + " "
              + formatScaled(p3.getY(), yScale)
              + " ");
        } else if (type == "ellipse") {
          // A full ellipse segment starts its own subpath with M, so it does not depend on the
          // current point.
          Point p1 = ps.getPoint(0); // Top-left corner of enclosing rectangle
          Point p2 = ps.getPoint(1); // Bottom-right corner of enclosing rectangle

          Unit left = p1.getX();
          Unit top = p1.getY();
          Unit right = p2.getX();
          Unit bottom = p2.getY();

          Unit width = UnitMath.subtract(right, left);
          Unit height = UnitMath.subtract(bottom, top);

          Unit xRadius = UnitMath.half(width);
          Unit yRadius = UnitMath.half(height);

          // Example: top 10 and bottom 50 give a height of 40, a yRadius of 20 and a yCenter of
          // 30. The ellipse is drawn from (right, yCenter) to (left, yCenter) and back again.
          Unit yCenter = UnitMath.half(UnitMath.add(top, bottom));

          // Draw an ellipse as two 180-degree arcs.
          svgData.append("M " + formatScaled(right, xScale) + " " + formatScaled(yCenter, yScale) + " "
              + "A " + formatScaled(xRadius, xScale) + " " + formatScaled(yRadius, yScale)
              + " 0 0 0 " + formatScaled(left, xScale) + " " + formatScaled(yCenter, yScale) + " "
              + "A " + formatScaled(xRadius, xScale) + " " + formatScaled(yRadius, yScale)
              + " 0 0 0 " + formatScaled(right, xScale) + " " + formatScaled(yCenter, yScale) + " ");
        } else if (type == "ellipticalArc") {
          // Points 2 and 3 give the bounding box and point 4 gives the end of the arc. The arc
          // starts from the current point, which an earlier segment must have set.
          Point topLeft = ps.getPoint(2);
          Point bottomRight = ps.getPoint(3);
          Point endPoint = ps.getPoint(4);

          Unit left = topLeft.getX();
          Unit top = topLeft.getY();
          Unit right = bottomRight.getX();
          Unit bottom = bottomRight.getY();

          Unit width = UnitMath.subtract(right, left);
          Unit height = UnitMath.subtract(bottom, top);

          Unit xRadius = UnitMath.half(width);
          Unit yRadius = UnitMath.half(height);

          // The segment's extra data is cast to ArcParams; extent holds the signed angle that the
          // arc sweeps.
          EllipticalArc.ArcParams arcParams = (EllipticalArc.ArcParams) ps.getExtraData();

          // 0 = not large arc, 1 = large arc
          // (>180 degrees in a circle)
          int largeArcFlag = 0;
          // Extent is compared with pi, so it is in radians. Example: an extent of -4.0 gives
          // largeArcFlag 1, because 4.0 is more than 3.14, and sweepFlag 1, because it is not
          // positive.
          if (Math.abs(arcParams.extent) > Math.PI)
            largeArcFlag = 1;
          // Sweep flag is 0 for a positive arc angle, 1 otherwise.
          int sweepFlag;
          if (arcParams.extent > 0.0) {
            sweepFlag = 0;
          } else {
            sweepFlag = 1;
          }

          // The x-axis rotation is always 0, so the ellipse's axes stay aligned with the
          // coordinate axes.
          svgData.append("A "
              + formatScaled(xRadius, xScale)  // Radius of ellipse defining arc on x
              + " "
              + formatScaled(yRadius, yScale)  // Radius of ellipse defining arc on y
              + " 0"// Angle of this ellipse
              + " "
              + largeArcFlag
              + " "
              + sweepFlag // Positive angle?
              + " "
              + formatScaled(endPoint.getX(), xScale)  // End point
              + " "
              + formatScaled(endPoint.getY(), yScale)
              );

        } else if (type == "close") {
          // Z closes the current subpath back to its starting point.
          svgData.append("Z ");
        } else {
          // An unknown segment type is reported and skipped, and the rest of the path is still
          // converted.
          System.err.println("SVGRenderer.drawGeneralPath:  Unhandled segment type " + type);
        }

      } catch (ConformanceException ce) {
        System.err.println("SVGRenderer.drawGeneralPath: ConformanceException:\n  " + ce);
        // Returning inside the loop abandons every segment already appended as well as the ones
        // still to come.
        return null;
      } catch (NumericException ne) {
        System.err.println("SVGRenderer.drawGeneralPath: NumericException:\n  " + ne);
        return null;
      }
    }
    // Ends the d attribute and makes the path element self-closing.
    svgData.append("\" />\n");

    if (xScale != null || yScale != null) {
      svgData.append(" </svg>\n");
    }

    return new String(svgData);
  }


  // Draw rectangular images

  @Override
  public void drawImage(CalriraImage image, Unit x, Unit y, Unit width, Unit height, ImageSlice imageSlice) {
    // Embeds the image inline as a base64 PNG data URI, so the SVG needs no separate image file.
    try {
      // A slice is shown by a nested svg whose view box is the slice's pixels.
      if (imageSlice != null)
        out.print("  <svg x=" + formatCoordinate(x, environment) + " y=" + formatCoordinate(y, environment) +
            " width=" + formatCoordinate(width, environment) + " height=" + formatCoordinate(height, environment) +
            " viewBox=\"" + imageSlice.x + " " + imageSlice.y + " " + (imageSlice.right - imageSlice.x) + " " +
            (imageSlice.bottom - imageSlice.y) + "\" preserveAspectRatio=\"none\">\n ");
      // With a slice, the image is placed at its natural pixel size inside the nested svg, whose
      // viewBox crops it to the slice. Example: x 10, y 20, right 60 and bottom 70 give viewBox
      // "10 20 50 50". Without a slice, the image is stretched over the target box.
      out.print("  <image" + (imageSlice != null ? " width=\"" + image.getWidth() + "\" height=\"" + image.getHeight() + "\""
          : " x=" + formatCoordinate(x, environment) +
          " y=" + formatCoordinate(y, environment) +
          " width=" + formatCoordinate(width, environment) +
          " height=" + formatCoordinate(height, environment)) + " preserveAspectRatio=\"none\"");
      // The renderer's id, when present, is put on the image element.
      out.print(
          (id == null ? "" : " id=\"" + id + "\"") +
          " xlink:href=\"data:image/png;base64,");

      out.print(GraphicsUtils.toBase64(image, "png", environment));
      // The extra svg closing tag matches the nested svg opened for a slice.
      out.println("\" />" + (imageSlice != null ? "</svg>" : ""));
    } catch (FunctionException jhe) {
      System.err.println("SVGRenderer.drawImage:  Security exception:\n  " + jhe);
      // In each of the three exception cases the element may already be partly printed, and
      // nothing further is written.
      return;
    } catch (ArgumentException ae) {
      System.err.println("SVGRenderer.drawImage:  " + ae);
    } catch (EvaluationException ee) {
      System.err.println("SVGRenderer.drawImage:  " + ee);
    }
  }


  // Draw text

  @Override
  public void drawText(String text, Unit x, Unit y, int horizAlign, int vertAlign, Unit rotation) {
    // Text is filled with the paint colour and has no stroke, because fill is true.
    String s = makeStyle(paint, true, true, strokeWidth, environment);

    // Escaping keeps markup characters in the text from breaking the XML.
    text = XMLUtils.escape(text);

    // fontStyle is tested as bit flags, with 1 for bold and 2 for italic, so both can apply at
    // once. Any rotation turns the text about its anchor point (x, y).
    out.println("  <text" + " x=" + formatCoordinate(x, environment) +
        " y=" + formatCoordinate(y, environment) +

        ((fontFamily == null) ? "" :
          " font-family=\"" + XMLUtils.escape(formatFontFamily(fontFamily)) + "\"") +

        (((fontStyle & 1) != 0) ? " font-weight=\"bold\"" : "") +

        (((fontStyle & 2) != 0) ? " font-style=\"italic\"" : "") +

        ((fontSize == null) ? "" :
          " font-size=" + formatCoordinate(fontSize, environment)) +

        // Turn off AA on text if it was requested
        (textAntialias ? "" : " text-rendering=\"optimizeSpeed\"") +

        makeTextAlignment(horizAlign, vertAlign) +

        // Build expression for rotation
        makeRotate(rotation, x, y) +

        s +

        ">" + text + "</text>");
  }


  // Utilities

  private String makeStyle(Paint p, boolean closed, boolean fill, Unit strokeWidth, Environment env) {
    // Builds the attribute string for colour, opacity, stroke width and edge rendering. It begins
    // with a space so it can follow an element name or another attribute directly.
    String alphaStyle = "";

    // The paint's own alpha is multiplied by the renderer-wide alpha. Example: 0.5 times 0.8
    // writes opacity 0.4, while a product of 1.0 or more writes no opacity attribute.
    double a = GraphicsUtils.getNormalizedAlpha(p) * alpha;
    if (a < 1.0) {
      alphaStyle = " opacity=\"" + GraphicsUtils.formatNumber(a) + "\"";
    }

    String strokeWidthStyle = "";

    // With no stroke width set, the attribute is left out and SVG's default width applies.
    if (strokeWidth != null) {
      strokeWidthStyle = " stroke-width=" + formatCoordinate(strokeWidth, env);
    }

    String colorStyle;
    // Filled shapes get no stroke and outlined shapes get no fill, so a shape is never both filled
    // and outlined in a single call.
    if (fill) {
      colorStyle = " fill=\"" + formatColor(p) + "\" stroke=\"none\"" + alphaStyle + strokeWidthStyle;
    } else {
      colorStyle = " fill=\"none\" stroke=\"" + formatColor(p) + "\"" + alphaStyle + strokeWidthStyle;
    }

    // Turn off AA on vectors if it was requested
    if (!antialias)
      colorStyle += " shape-rendering=\"crispEdges\"";

    // When antialiasing is off, crispEdges is appended to the returned string.
    return colorStyle;
  }

  @Override
  protected void writeHeader() {
    // Starting at 0 lets writeFooter close only the groups opened for this document.
    indentLevel = 0; // Start at top-level indent level

    // Use a viewBox when coordinates are scaled
    String t = "";
    // This viewBox matches the one pathToSvg uses for its nested svg, so scaled coordinates cover
    // the full drawing.
    if (xScale != null || yScale != null) {
      t = " viewBox=\"0 0 " + 1000 + " " + 1000 + "\"";
    }

    out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
    out.println("<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" \"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">");
    // The xlink namespace is declared because drawImage writes xlink:href.
    out.println(" <svg" +
        " width=" + formatCoordinate(width, environment) +
        " height=" + formatCoordinate(height, environment) + t +
        " version=\"1.1\"" +
        " xmlns=\"http://www.w3.org/2000/svg\"" +
        " xmlns:xlink=\"http://www.w3.org/1999/xlink\"" +
        " >"
        );
  }

  @Override
  protected void writeFooter() {
    // Groups must be closed before the root svg for the XML to nest properly.
    closeAllGroups();
    out.println(" </svg>");
  }

  /**
   * Opens a g element with an SVG matrix transform built from the six entries that getMatrix
   * returns at the device resolution. The group stays open until a restore or the footer closes
   * it.
   */
  private void makeTransform(AffineTransform t) {
    indentLevel++;
    try {
      Unit[] m = t.getMatrix(getDeviceResolution());

      out.print("  " + StringUtils.repeat(" ", indentLevel) + "<g transform=\"matrix(");
      // The six entries are written in order and separated by commas, with none after the last.
      for (int i=0; i<=5; i++) {
        out.print(formatValue(m[i], environment));
        if (i<5)
          out.print(", ");
      }
      out.println(")\">");
    } catch (NumericException ne) {
      environment.outputln("SVGRenderer.makeTransform: Numeric exception:\n  " + ne);
    }
  }

  private void closeGroup() {
    // Printing before the decrement indents the closing tag to the same depth as its opening tag.
    out.println("  " + StringUtils.repeat(" ", indentLevel) + "</g>");
    indentLevel--;
  }

  private void closeAllGroups() {
    // Closes groups one at a time until no transform or clip group is left open.
    while (indentLevel > 0)
      closeGroup();
  }



  @Override
  public void transform(AffineTransform t) {
    // Each transform nests inside the groups already open, so transforms add up until a restore
    // closes them.
    makeTransform(t);
  }

  @Override
  public void saveTransform() {
    // Recording the level at save time lets the matching restore close exactly the groups opened
    // since then.
    transformStack.push(Integer.valueOf(indentLevel));
    transformStack.save();
  }

  @Override
  public void restoreTransform() {
    transformStack.restore();
    // The Integer at the top is read as the level to return to. Example: saved at 1, two later
    // transforms raise it to 3, and the restore closes two groups.
    int saveIndentLevel = ((Integer)transformStack.top()).intValue();

    while (indentLevel > saveIndentLevel)
      closeGroup();
  }


  @Override
  public void clip(Shape s) {
    // Each clip gets a new number, giving the ids clippath1, clippath2 and so on, so clip paths
    // never share an id.
    indentLevel++;
    clipCounter++;

    // The defs holding the clipPath are printed before the g that refers to it through
    // url(#clippathN).
    out.print(makeClipPath(s, clipCounter)  +
        "  " + StringUtils.repeat(" ", indentLevel) +
        StringUtils.repeat(" ", indentLevel+1) +
        "<g clip-rule=\"evenodd\" clip-path=\"url(#clippath" + clipCounter + ")\">\n");
  }

  @Override
  public void saveClip() {
    // Clip saves share the stack and the level bookkeeping with transform saves.
    transformStack.push(Integer.valueOf(indentLevel));
    transformStack.save();
  }

  @Override
  public void restoreClip() {
    transformStack.restore();
    // Closing groups down to the saved level also closes any transform groups opened after this
    // save.
    int saveIndentLevel = ((Integer)transformStack.top()).intValue();

    while (indentLevel > saveIndentLevel)
      closeGroup();
  }

  /**
   * Wraps the clip shape in defs and clipPath elements carrying the given id, indented deeper than
   * the current level.
   */
  private String makeClipPath(ShapeExpression shape, int clipCount) {
    return StringUtils.repeat(" ", indentLevel+2) +
    "<defs>\n" +
    StringUtils.repeat(" ", indentLevel+3) +
    "<clipPath id=\"clippath" + clipCount + "\">\n" +
    makeClipElement(shape, indentLevel+4) + "\n" +
    StringUtils.repeat(" ", indentLevel+3) +
    "</clipPath>\n"+
    StringUtils.repeat(" ", indentLevel+2) +
    "</defs>\n";
  }

  /**
   * The parameter indentLevel hides the field of the same name. Rectangles and ellipses are
   * rebuilt from the shape's bounding box, polygons from their points, and general paths through
   * pathToSvg; any other shape kind gives an empty string.
   */
  private String makeClipElement(ShapeExpression shape, int indentLevel) {
    BoundingBox box = shape.getShape().getBounds();
    String s ="";

    if (shape instanceof RectShape) {
      s = StringUtils.repeat(" ", indentLevel) +
      "<rect x=" + formatCoordinate(box.getMinX(), environment) +
      " y="  + formatCoordinate(box.getMinY(), environment) +
      " width=" + formatCoordinate(box.getWidth(), environment) +
      " height=" + formatCoordinate(box.getHeight(), environment) +
      " />";
    } else if (shape instanceof EllipseShape) {
      // The centre of the bounding box and half its width and height give the ellipse's cx, cy, rx
      // and ry.
      s = StringUtils.repeat(" ", indentLevel) +
      "<ellipse cx=" +
      formatCoordinate(box.getCenterX(), environment) +
      " cy=" + formatCoordinate(box.getCenterY(), environment) +
      " rx=" + formatCoordinate(UnitMath.half(box.getWidth()), environment) +
      " ry=" + formatCoordinate(UnitMath.half(box.getHeight()), environment) +
      " />";
    } else if (shape instanceof PolyShape) {
      Polygon poly = ((PolyShape) shape).getPolygon();
      StringBuffer svgData = new StringBuffer(" <polygon points=\"");

      int count = poly.getPointCount();
      for (int i=0; i<count; i++) {
        Point p = poly.getPoint(i);
        svgData.append(formatScaled(p.getX(), xScale)
            + "," + formatScaled(p.getY(), yScale)
            + " ");
      }
      svgData.append("\" />\n");
      s = new String(svgData);
    } else if (shape instanceof GeneralPath) {
      // If the path fails to convert, s stays empty and the clipPath is written with no content.
      String d = pathToSvg((GeneralPath)shape, "");
      if (d != null)
        s = d;
    }

    return s;
  }

  /**
   * A value with the dimensions of length is converted to inches and suffixed "in". Example: 2
   * inches is written as the formatted 2 followed by "in". Other values are written as plain
   * numbers, and a numeric exception gives an empty string.
   */
  @Override
  protected String formatRawCoordinate(Unit x, Environment environment) {
    try {
      Unit inchUnit = GraphicsUtils.getInchUnit(environment);
      String unitStr = "";

      // If we're in inches, add a unit to the output string.
      if (UnitMath.isConformal(x, inchUnit)) {
        x = UnitMath.divide(x, inchUnit);
        unitStr = "in";
      }
      return formatValue(x, environment) + unitStr;
    } catch (NumericException ne) {
      environment.outputln("SGMLRenderer:  Numeric exception when writing coordinates:\n  " + ne);
    }
    return "";
  }

  /**
   * Horizontal codes 1 and 2 map to start and end, and any other value centres the text. Vertical
   * codes 1 and 2 align to the top and bottom edges, 3 leaves the default baseline, and any other
   * value centres the text vertically.
   */
  private String makeTextAlignment(int horiz, int vert) {
    StringBuffer buf = new StringBuffer();

    switch (horiz) {
      case 1:
        buf.append(" text-anchor=\"start\"");
        break;

      case 2:
        buf.append(" text-anchor=\"end\"");
        break;

      default:
        buf.append(" text-anchor=\"middle\"");
        break;
    }

    switch (vert) {
      case 1:
        buf.append(" alignment-baseline=\"text-before-edge\" dominant-baseline=\"text-before-edge\"");
        break;

      case 2:
        buf.append(" alignment-baseline=\"text-after-edge\" dominant-baseline=\"text-after-edge\"");
        break;

      case 3:
        // No alignment attribute for this one
        break;

      default:
        buf.append(" alignment-baseline=\"central\" dominant-baseline=\"central\"");
        break;
    }

    return new String(buf);
  }

  /**
   * Returns a rotate transform about (x, y), or an empty string when there is no angle, the angle
   * is not an angle, conversion fails, or the angle is effectively zero.
   */
  private String makeRotate(Unit angle, Unit x, Unit y) {
    // Build expression for rotation
    if (angle == null)
      return "";

    double angle2 = 0.0;

    try {
      // Dividing by the degree unit turns the angle into a plain number of degrees, for example 90
      // degrees into 90.
      angle = UnitMath.divideConformal(angle, GraphicsUtils.getDegreeUnit(environment));
      angle2 = -angle.doubleValue();
      // We turn it negative because SVG has a y-down coordinate
      // system
    } catch (ConformanceException ce) {
      environment.outputln("SVGRenderer.makeRotate: Angle does not have dimensions of angle.");
      return "";
    } catch (NumericException ne) {
      environment.outputln("SVGRenderer.makeRotate: Numeric exception:\n  " + ne);
      return "";
    }

    // Angles this close to zero are left out, which avoids writing a transform that does nothing.
    if (Math.abs(angle2) < 1e-10)
      return "";

    // formatRawCoordinate is used here instead of formatCoordinate, and the angle is written as
    // Java's default double text.
    return " transform=\"rotate(" +
      angle2 + " " +
      formatRawCoordinate(x, environment) + " " +
      formatRawCoordinate(y, environment) +
      ")\" ";
  }
}
