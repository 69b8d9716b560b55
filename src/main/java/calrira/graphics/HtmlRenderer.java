/*
 * Renders drawing commands as one HTML page whose inline JavaScript paints an HTML5 canvas. Most
 * drawing and state methods print canvas context calls to the inherited out stream, each prefixed
 * by indent() so they target the context variable. writeHeader opens the page, a draw function and
 * a try block; writeFooter closes them, so the header must come before any drawing and the footer
 * after it. Images are collected as hidden base64 img tags, and their onload handlers start
 * drawing. transformStack keeps a Java-side copy of the accumulated transform so restoreTransform
 * can reissue it, and inch lengths are converted to points through pointsPerInch.
 */
package calrira.graphics;

public class HtmlRenderer extends Renderer {
	/**
	 * Set to "c" on first use by contextVar(); it is the JavaScript variable name that every
	 * emitted context call is written against.
	 */
	private String contextName = null;
	/**
	 * Cached as three tabs, the context name and a dot, so an emitted statement reads like a
	 * tab-indented "c.stroke();" inside the draw function.
	 */
	private String indentPrefix = null;
	/**
	 * Stays null until the first drawImage; writeFooter uses null to decide whether drawing starts
	 * from a direct script call or from the image onload handlers.
	 */
	private java.lang.StringBuffer imageTags = null;
	/**
	 * Appended to the canvas id to form image element ids, and incremented after each drawImage
	 * that completes, including ones that reuse an existing id.
	 */
	private int imageCounter = 0;
	/**
	 * Resolved once in the constructor; coordString and intCoord multiply any inch-dimensioned
	 * length by it to get a plain point count.
	 */
	private calrira.units.Unit pointsPerInch = null;

	/**
	 * Holds the accumulated AffineTransform on its top, so it matches what the emitted transform()
	 * calls have built up on the canvas.
	 */
	private StateStack transformStack;
	/**
	 * Maps each image object to its element id, so the base64 data of an image drawn several times
	 * is embedded only once; created on the first drawImage.
	 */
	private java.util.Hashtable imageIds = null;
	
	/**
	 * Unpacks a RenderSettings into the formal-parameter constructor.
	 */
	public HtmlRenderer(calrira.expr.Environment env, RenderSettings settings) throws calrira.expr.FunctionException {
		this(env, settings.width, settings.height, settings.background, settings.name, settings.antialias,
				settings.title, settings.encoding);
	}

	/** The main constructor from formal parameters */
	protected HtmlRenderer(calrira.expr.Environment env,
			calrira.units.Unit width, calrira.units.Unit height,
			Object background, String name, boolean antialias,
			String title, String encoding) throws calrira.expr.FunctionException {
		
		super(env, width, height, background, name, antialias, title, encoding, false);
		// Looked up from the environment here because every later coordinate conversion needs it.
		pointsPerInch = calrira.graphics.GraphicsUtils.getPointsPerInchUnit(env);
		transformStack = new StateStack(env);
	}

	@Override
	protected void writeHeader() {
		// Clears any transforms left over so the Java-side record starts empty, matching the fresh
		// context the draw function begins with.
		transformStack.reset();

		out.println("<!DOCTYPE html>");
		out.println("<HTML>");
		out.println(" <HEAD>");
		out.println("  <meta charset=\"" + encoding + "\">");
		out.println(titleTag());
		out.println(" </HEAD>");

		out.println(" <BODY>");

		// Width and height become quoted integer attributes through quotedIntCoord; the script
		// below resizes the canvas at draw time anyway.
		out.println(" <canvas id=\"" + canvasId() + "\" width=" + quotedIntCoord(width, env) + " height=" + quotedIntCoord(height, env) + " style=\"position:absolute; top:0; left:0; right:0\">");
		out.println("  Your browser does not support the HTML5 'canvas' tag.  If you are reading this in an e-mail client, you may have to save this HTML document and view it in a modern web browser (e.g. Firefox, Chrome, Opera, Safari.)  Also, if you have JavaScript disabled, this will not work, as the HTML5 specification doesn't give you any way of writing to a canvas without JavaScript being turned on, which is sort of dumb.");
		out.println(" </canvas>");

		out.println(" <SCRIPT TYPE=\"text/javascript\">");
		out.println("\tfunction draw" + canvasId() + "()");
		out.println("\t{");
		out.println("\t\tvar " + canvasId() + " = document.getElementById(\"" + canvasId() + "\");");
		out.println("\t\tvar " + contextVar() + " = " + canvasId() + ".getContext(\"2d\");");
		out.println("\t\tvar origWidth = " + coordString(width, env) + ";");
		out.println("\t\tvar origHeight = " + coordString(height, env) + ";");
		// The page scales the drawing to fit the body width: with origWidth 400 and clientWidth
		// 800, scale is 2, the canvas becomes 800 wide, and every later coordinate is doubled by
		// c.scale.
		out.println("\t\tvar viewPortWidth = document.body.clientWidth;");
		out.println("\t\tvar scale = viewPortWidth/origWidth;");
		// Assigning the canvas size clears it, so each call of the draw function, including those
		// from onresize, repaints from scratch.
		out.println("\t\t" + canvasId() + ".width = Math.round(origWidth * scale);");
		out.println("\t\t" + canvasId() + ".height = Math.round(origHeight * scale);");
		// This try stays open across all drawing output; writeFooter closes it with a finally that
		// restores the save emitted next, keeping the context balanced even if a drawing call
		// throws.
		out.println("\t\ttry");
		out.println("\t\t{");
		out.println(indent() + "save();");
		// This base scale is the state restoreTransform returns to with
		// setTransform(scale,0,0,scale,0,0) before reapplying the stacked transform.
		out.println("\t\t\tc.scale(scale, scale);");
	}

	@Override
	protected void writeFooter() {
		// Closes the try opened by writeHeader; everything between them runs inside the draw
		// function.
		out.println("\t\t}");
		out.println("\t\tfinally");
		out.println("\t\t{");
		out.println(indent() + "restore();");
		out.println("\t\t}");
		out.println("\t}");
		// Redraws on every window resize so the scale is recomputed from the new body width.
		out.println("\twindow.onresize = draw" + canvasId() + ";");

		out.println(" </SCRIPT>");
		// With images, the draw function is started by each img onload handler, so it runs again
		// as each image finishes loading; without images it is called directly once.
		if (imageTags != null)
			out.println(imageTags.toString());
		else {
			out.println(" <SCRIPT>");
			out.println("  draw" + canvasId() + "();");
			out.println(" </SCRIPT>");
		}
		out.println(" </BODY>");
		out.println("</HTML>");
	}

	@Override
	public void drawLine(calrira.units.Unit x1, calrira.units.Unit y1, calrira.units.Unit x2, calrira.units.Unit y2) {
		out.println(indent() + "beginPath();");
		out.println(indent() + "moveTo(" + coordString(x1, env) + ", " + coordString(y1, env) + ");");
		out.println(indent() + "lineTo(" + coordString(x2, env) + ", " + coordString(y2, env) + ");");
		out.println(indent() + "stroke();");
	}

	@Override
	public void drawRectangle (calrira.units.Unit x, calrira.units.Unit y,
							   calrira.units.Unit width, calrira.units.Unit height,
							   boolean filled) {
		// filled picks between the fill and outline forms of the canvas rectangle call.
		String func = (filled ? "fillRect" : "strokeRect");
		out.println(indent() + func + "(" + coordString(x, env) + "," + coordString(y, env) +
				"," + coordString(width, env) + "," + coordString(height, env) + ");");
	}

	@Override
	public void drawEllipse (calrira.units.Unit x, calrira.units.Unit y,
				calrira.units.Unit width, calrira.units.Unit height,
				boolean filled) {

		// ellipsePath yields null after a numeric or conformance failure, in which case nothing at
		// all is emitted for this ellipse.
		String text = ellipsePath(x, y, width, height);
		if (text != null) {
			out.print(text);
			// Fills use the even-odd rule here and in the other shape methods, so overlapping
			// subpaths leave holes.
			if (filled)
				out.println(indent() + "fill(\"evenodd\");");
			else
				out.println(indent() + "stroke();");
		}
	}

	/**
	 * Turns a bounding box into centre and radii: x=10, y=20, width=40, height=20 gives radx 20,
	 * rady 10 and centre (30, 30), then a full anticlockwise arc from 0 to 2π.
	 */
	private String ellipsePath(calrira.units.Unit x, calrira.units.Unit y,
				   calrira.units.Unit width, calrira.units.Unit height) {
		StringBuffer sbuf = new StringBuffer();

		try {
			calrira.units.Unit radx = calrira.units.UnitMath.halve(width);
			calrira.units.Unit rady = calrira.units.UnitMath.halve(height);
			calrira.units.Unit cx = calrira.units.UnitMath.add(x, radx);
			calrira.units.Unit cy = calrira.units.UnitMath.add(y, rady);

			sbuf.append(indent() + "beginPath();\n");

			appendArc(sbuf, cx, cy, radx, rady, "0, Math.PI*2, true");

			return new String(sbuf);

		} catch (calrira.interval.NumericException nx) {
			env.outputln("HTMLRenderer:  NumericException when writing ellipse:\n " + nx);
		} catch (calrira.errors.ConformanceException ce) {
			env.outputln("HTMLRenderer:  ConformanceException when writing ellipse:\n " + ce);
		}

		return null;
	}

	/**
	 * Appends arc() for the ellipse of radii radx and rady about (cx, cy). angles holds the
	 * start angle, end angle and direction that follow the radius in the call.
	 */
	private void appendArc(StringBuffer sbuf, calrira.units.Unit cx, calrira.units.Unit cy,
			       calrira.units.Unit radx, calrira.units.Unit rady, String angles)
		throws calrira.interval.NumericException, calrira.errors.ConformanceException {
		// The canvas arc() command only draws circles, so:  1) determine
		// whether we're drawing a circle or an ellipse.  2)  In the
		// case of circle, draw a circle using the "arc" command.  3) If not, first
		// scale to make ellipse into a circle, draw the circle, then reverse scale.

		boolean isCircle = true;
		try {
			// Equal radii mean a plain arc suffices; any other comparison result takes the scaled
			// path below.
			isCircle = (calrira.units.UnitMath.compare(radx, rady) == 0);
		} catch (calrira.interval.OverlapException ooe) {
			// Overlapping operands can't be ordered; treat them as equal.
		}

		calrira.units.Unit yscale;
		if (!isCircle) {
			// For radx 20, rady 10 the y scale is 0.5: scale(1, 0.5) then arc at (cx, cy/0.5) with
			// radius 20, so a centre y of 30 is written as 60 and maps back to 30 with a vertical
			// radius of 10.
			yscale = calrira.units.UnitMath.divide(rady, radx);
			// The save and restore limit the scale to this one arc, so later path commands use
			// unscaled coordinates.
			sbuf.append(indent() + "save();\n");
			sbuf.append(indent() + "scale(1, " + coordString(yscale, env) + ");\n");
		} else {
			// Using ONE lets the shared arc line below divide cy by the scale without changing it.
			yscale = calrira.units.DimensionlessUnit.ONE;
		}
		sbuf.append(indent() + "arc(" + coordString(cx, env) + ","
				+ coordString(calrira.units.UnitMath.divide(cy, yscale), env) + ","
				+ coordString(radx, env) + ","
				+ angles + ");\n");
		if (!isCircle) 
			sbuf.append(indent() + "restore();\n");
	}

	@Override
	public void drawPoly(calrira.graphics.Polygon poly, boolean closed, boolean filled) {
		String text = polyPath(poly, closed);

		if (text != null) {
			out.print(text);
			if (filled)
				out.println(indent() + "fill(\"evenodd\");");
			else
				out.println(indent() + "stroke();");
		}
	}

	private String polyPath(calrira.graphics.Polygon poly, boolean closed) {

		int numpoints = poly.getPointCount();
		// Zero or one point gives no path, so drawPoly emits nothing and clip marks the shape as
		// unknown.
		if (numpoints <= 1) return null;

		StringBuffer sbuf = new StringBuffer();

		sbuf.append(indent() + "beginPath();\n");
		Point p;
		p = poly.getPoint(0);
		sbuf.append(indent() + "moveTo(" + coordString(p.getX(), env) + ", " + coordString(p.getY(), env) + ");\n");

		// Each remaining point adds one straight edge; closed only adds closePath, not a repeat of
		// the first point.
		for (int i=1; i<numpoints; i++) {
			p = poly.getPoint(i);
			sbuf.append(indent() + "lineTo(" + coordString(p.getX(), env) + ", " + coordString(p.getY(), env) + ");\n");
		}

		if (closed) {
			sbuf.append(indent() + "closePath();\n");
		}

		return new String(sbuf);
	}

	@Override
	public void drawGeneralPath(calrira.graphics.GeneralPath path, boolean filled) {
		String text = generalPathString(path);
		
		if (text != null) {
			out.print(text);
			if (filled)
				out.println(indent() + "fill(\"evenodd\");");
			else
				out.println(indent() + "stroke();");
		}
	}

	/**
	 * Builds one canvas path from all segments; a numeric or conformance failure on any segment
	 * discards the whole path by returning null.
	 */
	private String generalPathString(calrira.graphics.GeneralPath path) {
		calrira.graphics.Point p;

		int numSegments = path.getSegmentCount();
		// An empty path yields null, so callers draw nothing.
		if (numSegments == 0) return null;

		StringBuffer sbuf = new StringBuffer();

		sbuf.append(indent() + "beginPath();\n");

		// Alternates for each successive ellipse segment
		boolean arcDirection = true;
		for (int i=0; i<numSegments; i++) {
			try {
				calrira.graphics.PathSegment segment = path.getSegment(i);
				String segType = segment.getSegmentType();

				// Each segment type maps to one canvas path call, or, for ellipses, to the arc
				// sequence from appendArc.
				if (segType == "line") {
					p = segment.getPoint(0);
					sbuf.append(indent() + "lineTo(" + coordString(p.getX(), env) + ", " + coordString(p.getY(), env) + ");\n");

				} else if (segType == "moveTo") {
					p = segment.getPoint(0);
					sbuf.append(indent() + "moveTo(" + coordString(p.getX(), env) + ", " + coordString(p.getY(), env) + ");\n");

				} else if (segType == "quadratic") {
					calrira.graphics.Point p1 = segment.getPoint(0);
					p = segment.getPoint(1);

					sbuf.append(indent() + "quadraticCurveTo(" + coordString(p1.getX(), env) + ", " + coordString(p1.getY(), env) + 
							", " + coordString(p.getX(), env) + ", " + coordString(p.getY(), env) + ");\n");

				} else if (segType == "cubic") {
					calrira.graphics.Point p1 = segment.getPoint(0);
					calrira.graphics.Point p2 = segment.getPoint(1);
					p = segment.getPoint(2);

					sbuf.append(indent() + "bezierCurveTo(" + coordString(p1.getX(), env) + ", " + coordString(p1.getY(), env) + 
							", " + coordString(p2.getX(), env) + ", " + coordString(p2.getY(), env) + 
							", " + coordString(p.getX(), env) + ", " + coordString(p.getY(), env) + ");\n");

				} else if (segType == "ellipse") {
					calrira.graphics.Point topleft = segment.getPoint(0);
					calrira.graphics.Point bottomright = segment.getPoint(1);

					calrira.units.Unit width = calrira.units.UnitMath.subtract(bottomright.getX(), topleft.getX());
					calrira.units.Unit height = calrira.units.UnitMath.subtract(bottomright.getY(), topleft.getY());
					calrira.units.Unit radx = calrira.units.UnitMath.halve(width);
					calrira.units.Unit rady = calrira.units.UnitMath.halve(height);
					calrira.units.Unit cx = calrira.units.UnitMath.add(topleft.getX(), radx);
					calrira.units.Unit cy = calrira.units.UnitMath.add(topleft.getY(), rady);

					// The first ellipse segment is drawn anticlockwise ("true"), the second
					// clockwise ("false"), and so on.
					appendArc(sbuf, cx, cy, radx, rady, "0, Math.PI*2, " + arcDirection);
					arcDirection = !arcDirection;

				} else if (segType == "ellipticalArc") {
					// The arc's bounding box comes from points 2 and 3; its centre and radii are
					// derived as for a full ellipse.
					calrira.graphics.Point topleft = segment.getPoint(2);
					calrira.graphics.Point bottomright = segment.getPoint(3);
					segment.getPoint(4);

					calrira.units.Unit x1 = topleft.getX();
					calrira.units.Unit y1 = topleft.getY();
					calrira.units.Unit x2 = bottomright.getX();
					calrira.units.Unit y2 = bottomright.getY();

					calrira.units.Unit width = calrira.units.UnitMath.subtract(x2, x1);
					calrira.units.Unit height = calrira.units.UnitMath.subtract(y2, y1);
					calrira.units.Unit radx = calrira.units.UnitMath.halve(width);
					calrira.units.Unit rady = calrira.units.UnitMath.halve(height);
					calrira.units.Unit cx = calrira.units.UnitMath.add(x1, radx);
					calrira.units.Unit cy = calrira.units.UnitMath.add(y1, rady);
					
					// Angles come from the segment's extra data, cast to ArcParams, which the
					// segment must carry for this type.
					calrira.graphics.EllipticalArc.ArcParams params = (calrira.graphics.EllipticalArc.ArcParams)segment.getExtraData();
					double startRadians = params.start;
					double endRadians = startRadians + params.extent;
					String direction;
					// A positive extent selects anticlockwise drawing, zero or negative selects
					// clockwise.
					if (params.extent > 0)
						direction = "true";
					else
						direction = "false";

					// Both angles are negated: start 0 and extent π/2 give the arguments "-0.0,
					// -1.5707963267948966, true".
					appendArc(sbuf, cx, cy, radx, rady, (-startRadians) + ", " + (-endRadians) + ", " + direction);

				} else if (segType == "close") {
					sbuf.append(indent() + "closePath();\n");

				} else {
					// An unrecognised type is only logged; the remaining segments are still added.
					System.err.println("HTMLRenderer.drawGeneralPath:  Unhandled segment type " + segType);
				}
			} catch (calrira.errors.ConformanceException ce) {
				System.err.println("HTMLRenderer.drawGeneralPath: ConformanceException:\n  " + ce);
				return null;
			} catch (calrira.interval.NumericException ne) {
				System.err.println("HTMLRenderer.drawGeneralPath: NumericException:\n  " + ne);
				return null;
			}
		}

		return new String(sbuf);
	}


	@Override
	public void drawImage(calrira.graphics.CalriraImage img, calrira.units.Unit x, calrira.units.Unit y,
			      calrira.units.Unit width, calrira.units.Unit height, calrira.graphics.ImageSlice slice) {
		// Created on demand; its existence later tells writeFooter to start drawing from image
		// onload handlers.
		if (imageTags == null)
			imageTags = new java.lang.StringBuffer();
		
		String id = null;
		try {
			// A hit reuses the id of an image already embedded; on a miss a new id is generated.
			if (imageIds != null) id = (String)imageIds.get(img);
			else imageIds = new java.util.Hashtable();

			if (id == null) {
				// Ids join the canvas id and the counter: with canvas "canvas1" and counter 0 the
				// id is "canvas10", and with counter 1 it is "canvas11".
				id = imageId();
				imageTags.append("   <img id=\"" + id + "\" onload=\"draw" + canvasId() + "();\" style=\"display:none\" src=\"data:image/png;base64,");
				imageTags.append(calrira.graphics.GraphicsUtils.toBase64(img, "png", env));
				imageTags.append("\">\n");
				imageIds.put(img, id);
			}				
			
			// The emitted script builds an Image of the pixel size and copies its src from the
			// hidden embedded element.
			out.println("\t\t\timg = new Image(" + img.getWidth() + ", " + img.getHeight() + ");");
			out.println("\t\t\timg.src = document.getElementById(\"" + id + "\").src;");
			
			// Without a slice the whole image is scaled into the box; with one, slice x=10, y=5,
			// right=30, bottom=25 selects a source rectangle of 10,5,20,20.
			if (slice == null) {
				out.println(indent() + "drawImage(img, " + coordString(x, env) + ", " + coordString(y, env) +
						", " + coordString(width, env) + ", " + coordString(height, env) + ");");
			} else {
				out.println(indent() + "drawImage(img, " + slice.x + "," + slice.y + "," + (slice.right - slice.x)
						+ "," + (slice.bottom - slice.y) 
						+ "," + coordString(x, env) + ", " + coordString(y, env) +
						", " + coordString(width, env) + ", " + coordString(height, env) + ");");
			}

			imageCounter++;			
		} catch (calrira.expr.FunctionException fe) {
			System.err.println("HTMLRenderer.drawImage:  " + fe);
		} catch (calrira.expr.ArgumentException ae) {
			System.err.println("HTMLRenderer.drawImage:  " + ae);
		} catch (calrira.expr.EvaluationException ce) {
			System.err.println("HTMLRenderer.drawImage:  " + ce);
		}
	}

	@Override
	public void drawText(String s, calrira.units.Unit x, calrira.units.Unit y, int justify, int vjustify, calrira.units.Unit angle) {
		// The text is escaped first because it is placed inside a JavaScript string literal.
		s = calrira.text.StringEscaper.escapeJavaScript(s);

		// makeRotate emits a save when it rotates, which is why the restore below is emitted only
		// when it returns true.
		boolean rotated = makeRotate(angle, x, y);

		// Alignment is re-emitted before every fillText; textStyle leaves off the final newline,
		// which this println supplies.
		out.println(textStyle(justify, vjustify));
		out.println(indent() + "fillText(\"" + s + "\", " + coordString(x, env) + ", " + coordString(y, env) + ");");
		if (rotated) {
			out.println(indent() + "restore();");
		}
		out.println();		
	}

	@Override
	public void transform(calrira.graphics.AffineTransform t) {
		out.println(indent() + "transform(" + coordString(t.getA(), env) + "," + coordString(t.getB(), env) + "," +
				coordString(t.getC(), env) + "," + coordString(t.getD(), env) + "," + coordString(t.getE(), env)
				 + "," + coordString(t.getF(), env) + ");");

		// The new transform is concatenated onto the stacked one so the top always holds the full
		// accumulated matrix; if concatenation fails, t alone is pushed.
		calrira.graphics.AffineTransform last = (calrira.graphics.AffineTransform) transformStack.top();
		
		calrira.graphics.AffineTransform current = t;
		try {
			if (last != null) {
				current = last.concatenate(t);
			}
		} catch (calrira.errors.ConformanceException cex) {
			env.outputln("HTMLRenderer.transform:  ConformanceException.");
		} catch (calrira.interval.NumericException nex) {
			env.outputln("HTMLRenderer.transform:  NumericException.");
		}
		
		transformStack.push(current);

	}

	@Override
	public void saveTransform() {
		// Only the Java-side record is saved; no canvas call is emitted.
		transformStack.save();
	}

	@Override
	public void restoreTransform() {
		transformStack.restore();
		// The canvas is reset to the page's base scale and the accumulated matrix from the stack
		// is reapplied; with an empty stack only the base scale remains.
		out.println(indent() + "setTransform(scale,0,0,scale,0,0);");
		calrira.graphics.AffineTransform top = (calrira.graphics.AffineTransform) transformStack.top();
		if (top != null) {
			out.println(indent() + "transform(" + coordString(top.getA(), env) + "," + coordString(top.getB(), env) +
					"," + coordString(top.getC(), env) + "," + coordString(top.getD(), env) +
					"," + coordString(top.getE(), env) + "," + coordString(top.getF(), env) + ");");
		}
	}

	/**
	 * Horizontal: 1 start, 2 end, anything else center. Vertical: 1 top, 2 bottom, 3 alphabetic,
	 * anything else middle. For example justify 0 and vjustify 3 give center and alphabetic.
	 */
	private String textStyle(int justify, int vjustify) {
		StringBuffer sbuf = new StringBuffer();

		sbuf.append(indent());
		switch(justify) {
		case 1:
			sbuf.append("textAlign=\"start\";\n");
			break;
		case 2:
			sbuf.append("textAlign=\"end\";\n");
			break;
		default:
			sbuf.append("textAlign=\"center\";\n");
			break;
		}
		
		sbuf.append(indent());
		switch (vjustify) {
		case 1:
			sbuf.append("textBaseline=\"top\";");
			break;
		case 2:
			sbuf.append("textBaseline=\"bottom\";");
			break;
		case 3:
			sbuf.append("textBaseline=\"alphabetic\";");
			break;
		default:
			sbuf.append("textBaseline=\"middle\";");
			break;
		}

		return new String(sbuf);
	}

	/**
	 * If angle is non-zero, makes call to support rotation.
	 * @return true if a rotation was actually made.
	 */
	private boolean makeRotate(calrira.units.Unit angle, calrira.units.Unit cx, calrira.units.Unit cy) {
		if (angle == null)
			return false;
		
		try {
			// Dividing by the radian unit gives a plain number; a zero result means no rotation
			// calls are emitted.
			calrira.units.Unit a2 = calrira.units.UnitMath.divide(angle, calrira.graphics.GraphicsUtils.getRadianUnit(env));

			if (calrira.units.UnitMath.compare(a2, calrira.units.DimensionlessUnit.ZERO) == 0)
				return false;

			// Rotate about the text's anchor point.
			try {
				// Translating to the anchor, rotating by the negated angle and translating back
				// makes the text turn about (cx, cy) instead of the canvas origin.
				out.println(indent() + "save();");
				out.println(indent() + "translate(" + coordString(cx, env) + ", " + coordString(cy, env) + ");");
				out.println(indent() + "rotate(" + coordString(calrira.units.UnitMath.negate(a2), env) + ");");
				out.println(indent() + "translate(" + coordString(calrira.units.UnitMath.negate(cx), env) +
						", " + coordString(calrira.units.UnitMath.negate(cy), env) + ");");
			} catch (calrira.interval.NumericException ne) {
				System.err.println("HTMLRenderer.makeRotate: Numeric Exception:\n   " + ne);
			}
		} catch (calrira.errors.ConformanceException ce) {
			// A conformance failure reports no rotation, so drawText emits no restore.
			System.err.println("HTMLRenderer.makeRotate: Conformance Exception:\n   " + ce);
			return false;
		} catch (calrira.interval.NumericException ne) {
			System.err.println("HTMLRenderer.makeRotate: Numeric Exception:\n   " + ne);
		} catch (calrira.interval.OverlapException ne) {
			System.err.println("HTMLRenderer.makeRotate: Numeric Exception:\n   " + ne);
		}

		return true;
	}

	@Override
	public void setColor(calrira.graphics.Paint c) {
		// The superclass records the paint; an opaque paint is written with formatColor, and any
		// other alpha uses an rgba() form.
		super.setColor(c);
		// A translucent colour carries its alpha, as GraphicsUtils.formatAlpha writes it.
		String s = c.getAlpha() == 255 ? formatColor(c) : "rgba(" + c.getRed() + "," + c.getGreen() + ","
				+ c.getBlue() + "," + GraphicsUtils.formatAlpha(c) + ")";

		// The chained assignment gives stroke and fill the same style.
		out.println(indent() + "strokeStyle=" + contextVar() + ".fillStyle=\"" + s + "\";");
	}

	@Override
	public void setFont(String name, int style, calrira.units.Unit size) {
		// With style 3 and a size of 12 this writes "bold italic 12px " followed by the formatted
		// family.
		super.setFont(name, style, size);

		// Bit 1 is bold, bit 2 is italic.
		out.println(indent() + "font = \"" + ((style & 1) != 0 ? "bold " : "") + 
				((style & 2) != 0 ? "italic " : "") + 
				coordString(size, env) + "px " + formatFontFamily(name) + "\";");
	}

	@Override
	public void setStroke(calrira.units.Unit width) {
		super.setStroke(width);

		out.println(indent() + "lineWidth = " + coordString(width, env) + ";");
	}
	
	@Override
	public void setAntialiased(boolean a) {
        // This is a no-op for HTML
	}

	@Override
	public void setAntialiasedText(boolean a) {
        // This is a no-op for HTML
	}

	@Override
	public void setAlpha(double alpha) {
		super.setAlpha(alpha);
		// The alpha value is written unchanged as the context's globalAlpha.
		out.println(indent() + "globalAlpha = " + alpha + ";");
	}
    
	@Override
	public void setBackgroundColor(calrira.graphics.Paint bg) {
		super.setBackgroundColor(bg);
        // The current paint is saved, the full page is filled in the background colour, and the
        // old paint is set again, so later drawing keeps its colour; this emits two style
        // statements around the fill.
        calrira.graphics.Paint c = getColor();
        setColor(bg);
        out.println(indent() + "fillRect(0, 0, " + coordString(width, env) + "," + coordString(height, env) + ");");
        setColor(c);
    }
    
	@Override
	public void clip(Shape clip) {
		boolean isUnknown = false;
		// A new path is always begun; the clip call is emitted only if a path was actually
		// produced for the shape.
		out.println(indent() + "beginPath();");
		if (clip instanceof calrira.graphics.RectShape) {
			calrira.graphics.RectShape rs = (calrira.graphics.RectShape) clip;
			out.println(indent() + "rect(" + coordString(rs.left, env) +
					"," + coordString(rs.top, env) + 
					"," + coordString(rs.width, env) + 
					"," + coordString(rs.height, env) + ");");

		} else if (clip instanceof calrira.graphics.EllipseShape) {
			calrira.graphics.EllipseShape es = (calrira.graphics.EllipseShape) clip;
			String text = ellipsePath(es.left, es.top, es.width, es.height);
			if (text != null)
				out.print(text);
			else
				isUnknown = true;

		} else if (clip instanceof calrira.graphics.PolyShape) {
			calrira.graphics.PolyShape ps = (calrira.graphics.PolyShape) clip;
			calrira.graphics.Polygon poly = ps.getPolygon();

			String text = polyPath(poly, true);
			if (text != null)
				out.print(text);
			else
				isUnknown = true;
			
		} else if (clip instanceof calrira.graphics.GeneralPath) {
			String text = generalPathString((calrira.graphics.GeneralPath) clip);
			if (text != null)
				out.print(text);
			else
				isUnknown = true;

		} else {
			isUnknown = true;
			System.err.println("HTMLRenderer.clip:  Cannot clip to " + clip.getShapeName());
		}

		// Clipping uses the even-odd rule, so the clip region matches what an even-odd fill of the
		// same path would cover.
		if (!isUnknown)
			out.println(indent() + "clip(\"evenodd\");");
	}

	@Override
	public void saveClip() {
		// Canvas save and restore also snapshot styles and transforms, so restoreClip also reverts
		// colours, fonts and transforms set since saveClip.
		out.println(indent() + "save();");
	}

	@Override
	public void restoreClip() {
		out.println(indent() + "restore();");
	}

	private String canvasId() {
		// The same value serves as the canvas element id, the JavaScript variable and the draw
		// function suffix, defaulting to "canvas1" when no name was given.
		return (name == null) ? "canvas1" : name; 
	}

	private String imageId() {
		return canvasId() + imageCounter;
	}

	private String contextVar() {
		if (contextName == null)
			contextName = "c";

		return contextName;
	}

	private String indent() {
		if (indentPrefix == null) {
			indentPrefix = "\t\t\t" + contextVar() + ".";
		}

		return indentPrefix;
	}

	private String titleTag() {
		// A missing title falls back to a fixed default; either way it is HTML-escaped.
		String s = (title == null) ? "Calrira Graphics" : title;
		return "<TITLE>" + calrira.text.StringEscaper.escapeHTML(s) + "</TITLE>";
	}

	@Override
	protected String coordString(calrira.units.Unit u, calrira.expr.Environment env) {
		try {
			calrira.units.Unit newUnit;
			
			// Lengths conforming to inches are converted to points; for instance, if pointsPerInch
			// were 72 points per inch, 2 in would be written as 144. Other units pass through
			// unchanged.
			if (calrira.units.UnitMath.conforms(u, calrira.graphics.GraphicsUtils.getInchUnit(env)))
				newUnit = calrira.units.UnitMath.multiply(u, pointsPerInch);
			else
				newUnit = u;

			return formatRawCoordinate(newUnit, env);
		} catch (calrira.interval.NumericException ne) {
			env.outputln("HTMLRenderer:  Numeric exception when writing coordinates:\n  " + ne);
		}
		// A numeric failure is logged and an empty string is returned in place of the number.
		return "";		
	}

	protected String intCoord(calrira.units.Unit u, calrira.expr.Environment env) {
		try {
			calrira.units.Unit newUnit;
			
			if (calrira.units.UnitMath.conforms(u, calrira.graphics.GraphicsUtils.getInchUnit(env)))
				newUnit = calrira.units.UnitMath.multiply(u, pointsPerInch);
			else
				newUnit = u;

			// toNumber throws a ConformanceException if the value still has dimensions; either
			// failure is logged and gives an empty string.
			return calrira.units.UnitMath.format(calrira.units.UnitMath.toNumber(newUnit), env.getDimensionManager());
		} catch (calrira.interval.NumericException ne) {
			env.outputln("HTMLRenderer:  Numeric exception when writing coordinates:\n  " + ne);
		} catch (calrira.errors.ConformanceException ne) {
			env.outputln("HTMLRenderer.intCoord:  Unit had unexpected dimensions");
		}
		return "";		
	}

	protected String quotedIntCoord(calrira.units.Unit u, calrira.expr.Environment env) {
		// Wraps the number in double quotes so it can stand as an HTML attribute value.
		return "\"" + intCoord(u, env) + "\"";
	}
}
