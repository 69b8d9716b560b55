/*
 * Sits between drawing calls and a child view, mapping each coordinate as value × scale + offset
 * before forwarding it. The per-axis scales come from the ratio of the child's renderer box to the
 * drawable box, times a fallback factor. The offsets either center the scaled drawable in the
 * renderer or, for length-valued coordinates, line up the two boxes' minimum corners. Both are
 * cached behind stale flags that the constructor, drawableModified and rendererResized set, and
 * scales must be current before offsets because centering multiplies by them. An arithmetic
 * failure inside a drawing call is reported and that call is not forwarded.
 */
package calrira.graphics;

import calrira.interval.Constants;
import calrira.interval.DomainException;
import calrira.interval.Fraction;
import calrira.interval.NumericException;
import calrira.interval.NumericMath;
import calrira.interval.OverlapException;
import calrira.errors.ConformanceException;
import calrira.expr.Environment;
import calrira.units.BasicUnit;
import calrira.units.DimensionListMath;
import calrira.units.DimensionManager;
import calrira.units.DimensionlessUnit;
import calrira.units.Unit;
import calrira.units.UnitMath;

/**
  * A graphics view that scales and offsets coordinates before passing them
  * on to its child.
  */

public class ScalingTranslatingGraphicsView extends GraphicsView {
	/** Whether coordinates are multiplied by the scale factors */
	private boolean scale;

	/** Whether the offsets are added to coordinates */
	private boolean translate;

	/** Whether we make the scaling the same in X and Y. */
	private boolean equalizeScale;

	/** Whether the cached scale values are stale */
	private boolean scaleStale;

	/** Whether the cached offset values are stale */
	private boolean offsetStale;

	/** These values are cached values of the horizontal and vertical scale and offset,
	 updated only when the corresponding stale flag is true. */
	private Unit horizontalScale, verticalScale, horizontalOffset, verticalOffset;

	/** If we can't figure out good values to use, use this unit instead. */
	private Unit fallbackUnit;

	/** Our enclosing environment, for unit lookups and output. */
	private Environment environment;

	/** Default fallback scale of 95/100, used when no unit is given. */
	private static Unit defaultUnit;
	static {
		try {
			defaultUnit = DimensionlessUnit.construct(Fraction.construct(95, 100));
		} catch (DomainException e) {
			// Ignore this, but hope that defaultUnit isn't used below.
		}
	}

	public ScalingTranslatingGraphicsView(Environment env) {
		this(true, true, true, env);
	}

	public ScalingTranslatingGraphicsView(Environment env, Unit defUnit) {
		this(true, true, true, env, defUnit);
	}

	/**
	 * The flag arguments come in the order scale, equalizeScale, translate, which differs from the
	 * order of the fields.
	 */
	public ScalingTranslatingGraphicsView(boolean scale,
	                                      boolean equalizeScale,
	                                      boolean translate,
	                                      Environment env) {
		this(scale, equalizeScale, translate, env, null);
	}

	public ScalingTranslatingGraphicsView(boolean scale,
	                                      boolean equalizeScale,
	                                      boolean translate,
	                                      Environment env,
	                                      Unit defUnit) {
		this.scale = scale;
		this.equalizeScale = equalizeScale;
		this.translate = translate;
		this.environment = env;

		// Both caches start stale, so nothing is computed until the first drawing call or box
		// query.
		scaleStale = true;
		offsetStale = true;

		// A null defUnit selects the shared 95/100 default. The fallback multiplies every
		// ratio-based scale and replaces both scales when scaling fails.
		if (defUnit == null)
			fallbackUnit = defaultUnit;
		else
			fallbackUnit = defUnit;
	}


	/**
	 * Recomputes the scales only while scaleStale and either scale or translate is true. Every early return
	 * below leaves scaleStale true, so the work is retried on the next access.
	 */
	private synchronized void updateScale() {
		if (!scaleStale || (!scale && !translate))
			return;

		// Scales are reset to ONE before any check, so each early return for a missing child or
		// box leaves identity scales behind while scaleStale stays true.
		horizontalScale = verticalScale = DimensionlessUnit.ONE;

		if (child == null)
			return;

		BoundingBox dbb = child.getRendererBoundingBox();

		if (dbb == null)
			return;

		// The superclass box is used because this class's own getDrawableBoundingBox calls
		// updateScale and returns an already scaled box.
		BoundingBox bb = super.getDrawableBoundingBox();

		if (bb == null)
			return;

		Unit drawableWidth = bb.getWidth();
		Unit drawableHeight = bb.getHeight();
		Unit rendererWidth = dbb.getWidth();
		Unit rendererHeight = dbb.getHeight();

		boolean doX = true;
		boolean doY = true;

		// The inch unit serves only as a length test: any size conforming to it keeps the scale
		// ONE on its axis.
		Unit inchUnit = calrira.graphics.GraphicsUtils.getInchUnit(environment);
		try {
			// Sizes that are already lengths need no scaling.
			if (UnitMath.conforms(drawableWidth, inchUnit)) {
				doX = false;
			}

			if (UnitMath.conforms(drawableHeight, inchUnit)) {
				doY = false;
			}

			// Check for zero width or height.
			boolean zeroWidth =
			  NumericMath.compare(Constants.ZERO,
			               drawableWidth.getScale()) == 0;
			boolean zeroHeight =
			  NumericMath.compare(Constants.ZERO,
			               drawableHeight.getScale()) == 0;

			if ((zeroWidth) && (doX)) {
				doX = false;
				// Zero width: keep only the ratio of the dimensions
				horizontalScale = BasicUnit.
					construct(Constants.ONE,
					    DimensionListMath.divide
					    (rendererWidth.getDimensionList(),
					     drawableWidth.getDimensionList()));
			}

			if ((zeroHeight) && (doY)) {
				doY = false;
				// Zero height: keep only the ratio of the dimensions
				verticalScale = BasicUnit.construct
					(Constants.ONE,
					 DimensionListMath.divide
					 (rendererHeight.getDimensionList(),
					  drawableHeight.getDimensionList()));
			}

			// With a zero width and a height still to scale, or the reverse in the next branch,
			// only the other axis gets a ratio-based scale. The method then marks the cache fresh
			// and returns before the equalizeScale step.
			if ((doY) && (zeroWidth)) {
				if (!zeroHeight)
					verticalScale =
					  UnitMath.multiply(UnitMath.divide(rendererHeight, drawableHeight),
							                 fallbackUnit);

				scaleStale = false;
				return;
			} else if (doX && (zeroHeight)) {
				if (!zeroWidth)
					horizontalScale =
					  UnitMath.multiply(UnitMath.divide(rendererWidth, drawableWidth),
					                      fallbackUnit);

				scaleStale = false;
				return;
			} else {
				// The normal case uses renderer size ÷ drawable size × fallbackUnit. For a
				// renderer 800 wide, a drawable 200 wide and the default 95/100, this gives 800 ÷
				// 200 × 0.95 = 3.8, leaving a 40-unit margin that the centering offset splits into
				// 20 on each side.
				if (doX)
					horizontalScale =
					  UnitMath.multiply(UnitMath.divide(rendererWidth, drawableWidth),
					                      fallbackUnit);

				if (doY)
					verticalScale =
					  UnitMath.multiply(UnitMath.divide(rendererHeight, drawableHeight),
					                      fallbackUnit);
			}
		} catch (OverlapException oe) {
			// Both scales become fallbackUnit, so callers still get a usable factor until the next
			// access retries the calculation.
			environment.outputln
			  ("ScalingTranslatingGraphicsView:  Overlap exception in scaling:\n  " + oe);
			// Provide the fallback values instead of the last calculated
			// ones which are trashed.
			horizontalScale = verticalScale = fallbackUnit;
			return;
		} catch (NumericException ne) {
			environment.outputln
			  ("ScalingTranslatingGraphicsView:  Numeric exception in scaling:\n  " + ne);
			// Provide the fallback values instead of the last calculated
			// ones which are trashed.
			horizontalScale = verticalScale = fallbackUnit;
			return;
		}

		// If equalizeScale is desired, fix it up
		if (equalizeScale) {
			try {
				// compare < 1 holds for 0 or below, so both axes take the smaller scale. For
				// example, 3.8 horizontally and 2.85 vertically become 2.85 on both, so neither
				// axis is scaled past its own ratio.
				int compare = UnitMath.compare(horizontalScale, verticalScale);

				if (compare < 1)
					verticalScale = horizontalScale;
				else
					horizontalScale = verticalScale;
			} catch (ConformanceException ce) {
				// Scales of differing dimensions can't be compared. They are kept unequalized and
				// the cache is marked fresh.
				scaleStale = false;
				return;
			} catch (NumericException ne) {
				environment.outputln
				  ("ScalingTranslatingGraphicsView:  Numeric exception in scaling:\n  " + ne);
				// Provide the fallback values instead of the last calculated
				// ones which are trashed.
				horizontalScale = verticalScale = fallbackUnit;
				return;
			} catch (OverlapException oe) {
				environment.outputln
				  ("ScalingTranslatingGraphicsView:  Overlap exception in scaling:\n  " + oe);
				// Provide the fallback values instead of the last calculated
				// ones which are trashed.
				horizontalScale = verticalScale = fallbackUnit;
				return;
			}
		}

		scaleStale = false;
	} // updateScale


	/**
	 * Computes both offsets from the child's renderer box, the unscaled drawable box and the
	 * current scales. The scales are refreshed first when scaling is on, because the centering
	 * branches multiply by the horizontalScale and verticalScale fields directly.
	 */
	private synchronized void updateOffset() {
		if (scaleStale && scale)
			updateScale();

		// This is gated on translate. Failures and early returns keep offsetStale
		// true.
		if (!offsetStale || (!translate))
			return;

		// Offsets are reset to ZERO first, so the early returns for a missing child or box leave
		// no shift while offsetStale stays true.
		horizontalOffset = verticalOffset = DimensionlessUnit.ZERO;

		if (child == null)
			return;

		BoundingBox dbb = child.getRendererBoundingBox();
		Unit deviceResolution = child.getDeviceResolution();

		if (dbb == null)
			return;

		BoundingBox bb = super.getDrawableBoundingBox();

		if (bb == null)
			return;

		Unit minX = bb.getMinX();
		Unit minY = bb.getMinY();

		boolean doX = true;
		boolean doY = true;

		Unit inchUnit = calrira.graphics.GraphicsUtils.getInchUnit(environment);
		try {
			// Coordinates that are already lengths are offset directly.
			if (UnitMath.conforms(minX, inchUnit)) {
				doX = false;

				// The offset lines up the drawable's minimum with the renderer's. If the
				// renderer's minimum doesn't conform to minX, it is divided by the device
				// resolution before subtracting.
				if (UnitMath.conforms(dbb.getMinX(), minX))
					horizontalOffset = UnitMath.subtract(dbb.getMinX(), minX);
				else
					horizontalOffset = UnitMath.subtract
						(UnitMath.divide(dbb.getMinX(),
						                deviceResolution), minX);
			}

			if (UnitMath.conforms(minY, inchUnit)) {
				doY = false;

				if (UnitMath.conforms(dbb.getMinY(), minY))
					verticalOffset = UnitMath.subtract(dbb.getMinY(), minY);
				else
					verticalOffset = UnitMath.subtract
						(UnitMath.divide(dbb.getMinY(),
						                deviceResolution), minY);
			}

			// Otherwise center the drawable in the renderer.
			if (doX) {
				// twiceRendererCenter is twice the renderer's center and twiceDrawableCenter is twice the scaled
				// drawable's center. Half their difference puts the two centers together. For a
				// renderer from 0 to 800, a drawable from 0 to 200 and a scale of 3.8: (800 -
				// 760)/2 = 20, so the drawable spans 20 to 780.
				Unit twiceRendererCenter = UnitMath.add(dbb.getMinX(),
				                                dbb.getMaxX());

				Unit twiceDrawableCenter = UnitMath.add(minX,
				                                bb.getMaxX());
				twiceDrawableCenter = UnitMath.multiply(twiceDrawableCenter, horizontalScale);

				// A zero-width drawable is placed at the renderer's center rather than centered by
				// subtraction; a renderer from 0 to 800 gives an offset of 400.
				if (NumericMath.compare(Constants.ZERO,
				                     bb.getWidth().getScale()) == 0)
					horizontalOffset = UnitMath.half(twiceRendererCenter);
				else
					horizontalOffset = UnitMath.half(UnitMath.subtract(twiceRendererCenter, twiceDrawableCenter));
			}

			if (doY) {
				Unit twiceRendererCenter = UnitMath.add(dbb.getMinY(),
				                                dbb.getMaxY());

				Unit twiceDrawableCenter = UnitMath.add(minY,
				                                bb.getMaxY());
				twiceDrawableCenter = UnitMath.multiply(twiceDrawableCenter, verticalScale);

				if (NumericMath.compare(Constants.ZERO,
				                     bb.getHeight().getScale()) == 0)
					verticalOffset = UnitMath.half(twiceRendererCenter);
				else
					verticalOffset = UnitMath.half(UnitMath.subtract(twiceRendererCenter, twiceDrawableCenter));
			}
		} catch (NumericException ne) {
			environment.outputln
			  ("CenteringGraphicsView:  Numeric exception in offsets:\n  " + ne);
			horizontalOffset = verticalOffset = DimensionlessUnit.ZERO;		// Reset
			return;
		} catch (ConformanceException ce) {
			environment.outputln
			  ("CenteringGraphicsView:  Conformance exception in offsets:\n  " + ce);
			horizontalOffset = verticalOffset = DimensionlessUnit.ZERO;		// Reset
			return;
		} catch (OverlapException oe) {
			environment.outputln
			  ("CenteringGraphicsView:  Overlap exception in offsets:\n  " + oe);
			horizontalOffset = verticalOffset = DimensionlessUnit.ZERO;		// Reset
			return;
		}

		offsetStale = false;
	} // updateOffset


	/**
	 * Lazily refreshes the scales. The result is ONE when the last update stopped early, and
	 * fallbackUnit when it failed with an arithmetic exception.
	 */
	private Unit getHorizontalScale() {
		if (scaleStale)
			updateScale();

		return horizontalScale;
	}


	private Unit getVerticalScale() {
		if (scaleStale)
			updateScale();

		return verticalScale;
	}


	/**
	 * Lazily refreshes the offsets, which in turn refresh the scales first when scaling is on.
	 */
	private Unit getHorizontalOffset() {
		if (offsetStale)
			updateOffset();

		return horizontalOffset;
	}


	private Unit getVerticalOffset() {
		if (offsetStale)
			updateOffset();

		return verticalOffset;
	}


	@Override
	public void drawLine(Unit x1, Unit y1, Unit x2, Unit y2) {
		if (child == null)
			return;

		if (scaleStale)
			updateScale();

		if (offsetStale)
			updateOffset();

		try {
			// Scaling happens before translation, so a coordinate maps to value × scale + offset;
			// x = 100 with scale 3.8 and offset 20 lands at 400.
			if (scale) {
				x1 = UnitMath.multiply(x1, getHorizontalScale());
				y1 = UnitMath.multiply(y1, getVerticalScale());
				x2 = UnitMath.multiply(x2, getHorizontalScale());
				y2 = UnitMath.multiply(y2, getVerticalScale());
			}

			if (translate) {
				x1 = UnitMath.add(x1, getHorizontalOffset());
				y1 = UnitMath.add(y1, getVerticalOffset());
				x2 = UnitMath.add(x2, getHorizontalOffset());
				y2 = UnitMath.add(y2, getVerticalOffset());
			}
			child.drawLine(x1, y1, x2, y2);
		} catch (NumericException ne) {
			environment.outputln
			  ("ScalingTranslatingGraphicsView:  drawLine:\n  " + ne);
		} catch (ConformanceException ce) {
			environment.outputln
			  ("ScalingTranslatingGraphicsView:  drawLine:\n  " + ce);
		}
	} // drawLine


	@Override
	public void drawRectangle(Unit x, Unit y, Unit width, Unit height,
	                          boolean fill) {
		if (child == null)
			return;

		if (scaleStale)
			updateScale();

		if (offsetStale)
			updateOffset();

		try {
			if (scale) {
				x = UnitMath.multiply(x, getHorizontalScale());
				y = UnitMath.multiply(y, getVerticalScale());
				// Width and height are extents, so they are scaled but never shifted by the
				// offsets.
				width = UnitMath.multiply(width, getHorizontalScale());
				height = UnitMath.multiply(height, getVerticalScale());
			}

			if (translate) {
				x = UnitMath.add(x, getHorizontalOffset());
				y = UnitMath.add(y, getVerticalOffset());
			}
			child.drawRectangle(x, y, width, height, fill);
		} catch (NumericException ne) {
			environment.outputln
			  ("ScalingTranslatingGraphicsView:  drawRectangle:\n  " + ne);
		} catch (ConformanceException ce) {
			environment.outputln
			  ("ScalingTranslatingGraphicsView:  drawRectangle:\n  " + ce);
		}
	} // drawRectangle


	@Override
	public void drawEllipse(Unit x, Unit y, Unit width, Unit height,
	                        boolean fill) {
		if (child == null)
			return;

		if (scaleStale)
			updateScale();

		if (offsetStale)
			updateOffset();

		try {
			if (scale) {
				x = UnitMath.multiply(x, getHorizontalScale());
				y = UnitMath.multiply(y, getVerticalScale());
				width = UnitMath.multiply(width, getHorizontalScale());
				height = UnitMath.multiply(height, getVerticalScale());
			}

			if (translate) {
				x = UnitMath.add(x, getHorizontalOffset());
				y = UnitMath.add(y, getVerticalOffset());
			}
			child.drawEllipse(x, y, width, height, fill);
		} catch (NumericException ne) {
			environment.outputln
			  ("ScalingTranslatingGraphicsView:  drawEllipse:\n  " + ne);
		} catch (ConformanceException ce) {
			environment.outputln
			  ("ScalingTranslatingGraphicsView:  drawEllipse:\n  " + ce);
		}
	} // drawEllipse


	@Override
	public void drawPoly(Polygon poly, boolean close, boolean fill) {
		if (child == null)
			return;

		if (scaleStale)
			updateScale();

		if (offsetStale)
			updateOffset();

		try {
			int count = poly.getPointCount();
			// A new polygon receives the mapped points, so the caller's polygon itself is not
			// modified here.
			Polygon newPoly = new Polygon();

			for (int i = 0; i < count; i++) {
				Point p = poly.getPoint(i);

				Unit x = p.getX();
				Unit y = p.getY();

				if (scale) {
					x = UnitMath.multiply(x, getHorizontalScale());
					y = UnitMath.multiply(y, getVerticalScale());
				}

				if (translate) {
					x = UnitMath.add(x, getHorizontalOffset());
					y = UnitMath.add(y, getVerticalOffset());
				}
				newPoly.addPoint(x, y);
			}

			child.drawPoly(newPoly, close, fill);
		} catch (NumericException ne) {
			environment.outputln
			  ("ScalingTranslatingGraphicsView:  drawPoly:\n  " + ne);
		} catch (OverlapException oe) {
			environment.outputln
			  ("ScalingTranslatingGraphicsView:  drawPoly:\n  " + oe);
		} catch (ConformanceException ce) {
			environment.outputln
			  ("ScalingTranslatingGraphicsView:  drawPoly:\n  " + ce);
		}
	} // drawPoly


	@Override
	public void drawGeneralPath(GeneralPath path, boolean fill) {
		if (child == null)
			return;

		if (scaleStale)
			updateScale();

		if (offsetStale)
			updateOffset();

		try {
			// The path applies scale and translation itself. The scale and translate flags are not
			// consulted here, so both factors are always passed.
			child.drawGeneralPath
			  (path.scaleAndTranslate(getHorizontalScale(), getVerticalScale(),
			                          getHorizontalOffset(), getVerticalOffset()), fill);
		} catch (NumericException ne) {
			environment.outputln
			  ("ScalingTranslatingGraphicsView:  drawGeneralPath:\n  " + ne);
		} catch (ConformanceException ce) {
			environment.outputln
			  ("ScalingTranslatingGraphicsView:  drawGeneralPath:\n  " + ce);
		} catch (OverlapException oe) {
			environment.outputln
			  ("ScalingTranslatingGraphicsView:  drawGeneralPath:\n  " + oe);
		}
	} // drawGeneralPath


	@Override
	public void drawImage
	  (CalriraImage im, Unit x, Unit y, Unit width, Unit height,
	   ImageSlice slice) {
		if (child == null)
			return;

		if (scaleStale)
			updateScale();

		if (offsetStale)
			updateOffset();

		try {
			if (scale) {
				x = UnitMath.multiply(x, getHorizontalScale());
				y = UnitMath.multiply(y, getVerticalScale());
				width = UnitMath.multiply(width, getHorizontalScale());
				height = UnitMath.multiply(height, getVerticalScale());
			}

			if (translate) {
				x = UnitMath.add(x, getHorizontalOffset());
				y = UnitMath.add(y, getVerticalOffset());
			}

			// The image and slice reach the child unchanged; only the placement and size are
			// mapped.
			child.drawImage(im, x, y, width, height, slice);
		} catch (NumericException ne) {
			environment.outputln
			  ("ScalingTranslatingGraphicsView:  drawGeneralPath:\n  " + ne);
		} catch (ConformanceException ce) {
			environment.outputln
			  ("ScalingTranslatingGraphicsView:  drawGeneralPath:\n  " + ce);
		}
	} // drawImage


	@Override
	public void setFont(String fontName, int fontStyle, Unit size) {
		if (child == null)
			return;

		if (scaleStale)
			updateScale();

		try {
			// A font size that conforms to the inch unit passes through. Any other size is
			// multiplied by the vertical scale only, and since offsets play no part, only the
			// scale cache is refreshed above.
			if ((!UnitMath.conforms(size, calrira.graphics.GraphicsUtils.
			  getInchUnit(environment))) &&
			  (scale))
				size = UnitMath.multiply(size, getVerticalScale());

			child.setFont(fontName, fontStyle, size);
		} catch (NumericException ne) {
			environment.outputln
			  ("ScalingTranslatingGraphicsView:  setFont:\n  " + ne);
		}
	} // setFont


	@Override
	public void setStroke(Unit w) {
		if (child == null)
			return;

		if (scaleStale)
			updateScale();

		try {
			// Widths that aren't lengths are scaled.
			if ((!UnitMath.conforms(w, calrira.graphics.GraphicsUtils.
			  getInchUnit(environment))) &&
			  (scale)) {
				// The vertical scale is tried first; if the width's dimensions don't conform to
				// it, the horizontal scale is used instead.
				Unit factor = getVerticalScale();

				if (!UnitMath.conforms(w, factor))
					factor = getHorizontalScale();
				w = UnitMath.multiply(w, factor);
			}

			child.setStroke(w);
		} catch (NumericException ne) {
			environment.outputln
			  ("ScalingTranslatingGraphicsView:  setStroke:\n  " + ne);
		}
	} // setStroke


	/**
	 * Set the alpha (transparency) value for rendering subsequent
	 * drawing operations.
	 */
	@Override
	public void setAlpha(double alpha) {
		// Alpha isn't affected by scaling or translation.  Just
		// forward directly on.
		child.setAlpha(alpha);
	} // setAlpha


	@Override
	public void drawText(String s, Unit x, Unit y,
	                     int xEdge, int yEdge, Unit angle) {
		if (child == null)
			return;

		if (scaleStale)
			updateScale();

		if (offsetStale)
			updateOffset();

		try {
			// Only the anchor point is mapped. The string, edge alignments and angle reach the
			// child unchanged.
			if (scale) {
				x = UnitMath.multiply(x, getHorizontalScale());
				y = UnitMath.multiply(y, getVerticalScale());
			}

			if (translate) {
				x = UnitMath.add(x, getHorizontalOffset());
				y = UnitMath.add(y, getVerticalOffset());
			}

			child.drawText(s, x, y, xEdge, yEdge, angle);
		} catch (NumericException ne) {
			environment.outputln
			  ("ScalingTranslatingGraphicsView:  drawText:\n  " + ne);
		} catch (ConformanceException ce) {
			environment.outputln
			  ("ScalingTranslatingGraphicsView:  drawText:\n  " + ce);
		}
	} // drawText


	@Override
	public BoundingBox getRendererBoundingBox() {
		BoundingBox rendererBox = super.getRendererBoundingBox();

		if (rendererBox == null)
			return null;

		if (scaleStale)
			updateScale();

		if (offsetStale)
			updateOffset();

		try {
			// The renderer box is scaled by the reciprocals of both scales and then shifted by the
			// offsets. On any arithmetic failure the unconverted box is returned instead of
			// throwing.
			return rendererBox.scale
			  (UnitMath.reciprocal(horizontalScale),
			   UnitMath.reciprocal(verticalScale)).
			  translate(horizontalOffset, verticalOffset);
		} catch (NumericException ne) {
			return rendererBox;
		} catch (OverlapException oe) {
			return rendererBox;
		} catch (ConformanceException ce) {
			return rendererBox;
		}
	}


	/** Return the bounding box of the drawable, scaled and offset.
	 */
	@Override
	public BoundingBox getDrawableBoundingBox() {
		if (scaleStale)
			updateScale();

		if (offsetStale)
			updateOffset();


		BoundingBox drawableBB = super.getDrawableBoundingBox();

		if (drawableBB == null)
			return drawableBB;

		try {
			// The raw drawable box is multiplied by both scales and shifted by the negated
			// offsets, with the unconverted box returned on any arithmetic failure.
			return drawableBB.scale
			  (horizontalScale,
			   verticalScale).
			  translate(UnitMath.negate(horizontalOffset),
			    UnitMath.negate(verticalOffset));
		} catch (NumericException ne) {
			return drawableBB;
		} catch (OverlapException oe) {
			return drawableBB;
		} catch (ConformanceException ce) {
			return drawableBB;
		}
	}


	/**
	 * Combines the given transform with this view's scale and offset
	 * and passes the result on to the child.
	 */
	@Override
	public void transform(AffineTransform at) {
		if (scaleStale)
			updateScale();

		if (offsetStale)
			updateOffset();

		try {
			// The new translation is (1 − a)·horizontalOffset − c·verticalOffset +
			// e·horizontalScale, that is, the offset minus the matrix applied to the offset, plus
			// the scaled e. For example, a = 2, c = 0, e = 0 and horizontalOffset = 20 give (1 −
			// 2)·20 = −20.
			Unit aMod = UnitMath.multiply
			  (calrira.units.UnitMath.subtract
			   (DimensionlessUnit.ONE,
			    at.getA()),
			   horizontalOffset);

			Unit bMod = UnitMath.multiply
			  (UnitMath.negate(at.getC()),
			   verticalOffset);

			Unit horTrans = UnitMath.add(aMod, bMod);

			// The e term is added only when e is non-zero, so a zero translation never has to
			// conform to the scale's dimensions.
			if (!UnitMath.isEqual(at.getE(),
			                      calrira.units.DimensionlessUnit.ZERO)) {
				horTrans = UnitMath.add(horTrans,
				                    UnitMath.multiply(at.getE(), horizontalScale));
			}

			aMod = UnitMath.multiply
			  (calrira.units.UnitMath.subtract
			   (DimensionlessUnit.ONE,
			    at.getD()),
			   verticalOffset);

			bMod = UnitMath.multiply
			  (UnitMath.negate(at.getB()),
			   horizontalOffset);

			Unit vertTrans = UnitMath.add(aMod, bMod);

			if (!UnitMath.isEqual(at.getF(),
			                      calrira.units.DimensionlessUnit.ZERO)) {
				vertTrans = UnitMath.add(vertTrans,
				                     UnitMath.multiply(at.getF(), verticalScale));
			}

			// Matrix entries a to d are forwarded unchanged; only the translation entries are
			// rewritten.
			AffineTransform atNew =
			  AffineTransform.matrix
			  (at.getA(),
			   at.getB(),
			   at.getC(),
			   at.getD(),
			   horTrans,
			   vertTrans,
			   environment);

			child.transform(atNew);
		} catch (ConformanceException ce) {
			// On failure the child receives no transform, and the scales, offsets and all six
			// entries are printed for diagnosis.
			environment.outputln
			  ("ScalingTranslatingGraphicsView.transform: ConformanceException " + ce);

			DimensionManager dimMan =
			  environment.getDimensionManager();

			environment.outputln("   horizontalScale: " +
			                     UnitMath.format(horizontalScale, dimMan));
			environment.outputln("   horizontalOffset: " +
			                     UnitMath.format(horizontalOffset, dimMan));
			environment.outputln("   verticalScale: " +
			                     UnitMath.format(verticalScale, dimMan));
			environment.outputln("   verticalOffset: " +
			                     UnitMath.format(horizontalOffset, dimMan));
			environment.outputln("   a: " +
			                     UnitMath.format(at.getA(), dimMan));
			environment.outputln("   b: " +
			                     UnitMath.format(at.getB(), dimMan));
			environment.outputln("   c: " +
			                     UnitMath.format(at.getC(), dimMan));
			environment.outputln("   d: " +
			                     UnitMath.format(at.getD(), dimMan));
			environment.outputln("   e: " +
			                     UnitMath.format(at.getE(), dimMan));
			environment.outputln("   f: " +
			                     UnitMath.format(at.getF(), dimMan));
		} catch (NumericException ne) {
			environment.outputln
			  ("ScalingTranslatingGraphicsView.transform: NumericException " + ne);

			DimensionManager dimMan =
			  environment.getDimensionManager();

			environment.outputln("   horizontalScale: " +
			                     UnitMath.format(horizontalScale, dimMan));
			environment.outputln("   horizontalOffset: " +
			                     UnitMath.format(horizontalOffset, dimMan));
			environment.outputln("   verticalScale: " +
			                     UnitMath.format(verticalScale, dimMan));
			environment.outputln("   verticalOffset: " +
			                     UnitMath.format(horizontalOffset, dimMan));
			environment.outputln("   a: " +
			                     UnitMath.format(at.getA(), dimMan));
			environment.outputln("   b: " +
			                     UnitMath.format(at.getB(), dimMan));
			environment.outputln("   c: " +
			                     UnitMath.format(at.getC(), dimMan));
			environment.outputln("   d: " +
			                     UnitMath.format(at.getD(), dimMan));
			environment.outputln("   e: " +
			                     UnitMath.format(at.getE(), dimMan));
			environment.outputln("   f: " +
			                     UnitMath.format(at.getF(), dimMan));
		}
	}


	@Override
	public void drawableModified() {
		// Marking both caches stale makes the next drawing call or box query recompute them from
		// the changed drawable.
		scaleStale = true;
		offsetStale = true;

		super.drawableModified();
	}


	@Override
	public void rendererResized() {
		// A resized renderer changes both the ratios and the centers, so both caches are
		// invalidated.
		scaleStale = true;
		offsetStale = true;
		super.rendererResized();
	} // rendererResized


	@Override
	public void clip(Shape s) {
		if (child == null)
			return;

		if (scaleStale)
			updateScale();

		if (offsetStale)
			updateOffset();

		try {
			// Uses the cached fields directly after refreshing them. Failures here go to
			// System.err rather than to the environment.
			child.clip(s.scaleAndTranslate
			  (horizontalScale, verticalScale,
			   horizontalOffset, verticalOffset));
		} catch (NumericException ne) {
			System.err.println
			  ("ScalingTranslatingGraphicsView.clip:  NumericException:\n  " + ne);
		} catch (ConformanceException ce) {
			System.err.println
			  ("ScalingTranslatingGraphicsView.clip:  ConformanceException:\n  " + ce);
		} catch (OverlapException oe) {
			System.err.println
			  ("ScalingTranslatingGraphicsView.clip:  OverlapException:\n  " + oe);
		}
	} // clip

	@Override
	public void setAntialiased(boolean antialiased) {
		// Antialiasing involves no coordinates, so the setting is forwarded unchanged.
		child.setAntialiased(antialiased);
	} // setAntialiased

	@Override
	public void setAntialiasedText(boolean antialiased) {
		child.setAntialiasedText(antialiased);
	} // setAntialiasedText
} // ScalingTranslatingGraphicsView
