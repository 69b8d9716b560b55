package calrira.expr;

import calrira.units.Unit;
import calrira.units.UnitMath;
import calrira.interval.NumericException;
import calrira.errors.ConformanceException;
import calrira.errors.NotIntegerException;
import calrira.date.DateMath;
import calrira.date.DateTime;
import calrira.symbolic.ExpressionSimplifier;
import calrira.symbolic.ExpressionParser;
import calrira.symbolic.ComparisonContext;

/**
 * Represents the addition of two or more expressions.
 */
public class AddExpression extends BaseExpression2 implements ExpressionNode, HashableExpression {

	/** The number of leading children that have already been flattened. */
	private int flattenedCount = 0;

	/** True if this expression has been canonicalized. */
	private boolean canonical = false;

	public static final String ADD_LABEL = "Add";


	private final static boolean ENABLE_CHECKS = false;

	/** The variable x represented by an add node */
	public final static AddExpression VARIABLE_X = new AddExpression(1);

	static {
		// The child is marked flattened and canonical so matches() never flattens or
		// re-canonicalizes this shared constant.
		VARIABLE_X.addChild(ExpressionParser.parse("x"));
		VARIABLE_X.flattenedCount = 1;
		VARIABLE_X.canonical = true;
	}

	//------------------------------------------------------------------
	/**
	 *  Subtracts the second expression from the first, by adding the first to the negation of the second.
	 *
	 *  @exception ConformanceException if the terms have incompatible units.
	 *  @exception NumericException for mathematical problems.
	 */
	public static final Expression subtract(Expression e1, Expression e2, Environment env)
		throws ConformanceException, NumericException, InvalidChildException     {
		return addPair(e1, MultiplyExpression.multiplyTwo(ExpressionConstants.NEGATIVE_ONE, e2, env), env);
	}

	// Add's two and only two elements.
	public static final Expression addPair(final Expression a, final Expression b,
			final Environment env) throws InvalidChildException, ConformanceException, NumericException {
		// makeSum folds two unit operands into one unit and otherwise returns a canonical sum.
		final BasicListExpression list = new BasicListExpression(2);
		list.add(a);
		list.add(b);
		return makeSum(list, env);
	}

	// Two unit expressions are combined immediately; anything else becomes
	// an unevaluated sum.
	public static final Expression addOrCombine(final Expression a, final Expression b,
										   final Environment env) throws InvalidChildException, ConformanceException, NumericException {

		// Only a pair of units is evaluated now; any other pair is kept as a sum that is flattened
		// but not canonical.
		if (a instanceof UnitExpression && b instanceof UnitExpression) {
			final BasicListExpression list = new BasicListExpression(2);
			list.add(a);
			list.add(b);
			return AddExpression.makeSum(list, env);
		}
		else
			return new AddExpression(a, b);
	}


	/**
	 * Builds a canonical sum. Nested sums are spliced in, every unit term is folded into one unit,
	 * and like terms among the rest are combined. A one-element list is returned as that element.
	 */
	public static final Expression makeSum(final ListExpression list, final Environment env)
		throws InvalidChildException, ConformanceException, NumericException {
		int count = list.size();

		if (count == 1)
			return list.get(0);

		// Running total of all unit terms, null until the first one is seen.
		Unit combinedUnits = null;

		BasicListExpression newList = null;

		// First flatten nested Add expressions and combine unit expressions where possible
		for (int i = 0; i < count; i++) {
			final Expression e = list.get(i);
			if (e instanceof AddExpression) {
				final AddExpression ae = (AddExpression) e;
				// The nested sum is flattened first so that its children are plain terms and never
				// further sums.
				ae.flattenChildren();
				final int innerCount = e.size();
				for (int j = 0; j < innerCount; j++) {
					final Expression inner = e.get(j);
					if (inner instanceof UnitExpression) {
						if (combinedUnits == null)
							combinedUnits = ((UnitExpression) inner).getUnit();
						else
							combinedUnits = UnitMath.add(combinedUnits, ((UnitExpression) inner).getUnit());
					}
					else {
						if (newList == null)
							newList = new BasicListExpression(1);
						newList.add(inner);
					}
				}
			}
			else if (e instanceof UnitExpression) {
				if (combinedUnits == null)
					combinedUnits = ((UnitExpression) e).getUnit();
				else
					combinedUnits = UnitMath.add(combinedUnits, ((UnitExpression) e).getUnit());
			}
			else {
				if (newList == null)
					newList = new BasicListExpression(1);
				newList.add(e);
			}
		}

		if (combinedUnits != null) {
			final UnitExpression ue = UnitExpression2.of(combinedUnits);

			if (newList == null)
				return ue;

			int size = newList.size();

			// A combined unit whose integer value is zero is left out of the result. A non-integer
			// value raises NotIntegerException, and the unit is kept.
			boolean haveUnit = true;
			try {
				if (UnitMath.toIntegerValue(combinedUnits) == 0)
					haveUnit = false;
			}
			catch (NotIntegerException e) {
				// Ignore
			}

			// A zero unit beside one other term yields that term alone.
			if (size == 1 && haveUnit == false)
				return newList.get(0);

			// Combine like terms
			if (size > 1) {
				ExpressionSimplifier.simplify(newList, env);
				newList = combineLikeTerms(newList, env);
				size = newList.size();
			}

			// A unit and a single remaining unit term:  add them as a pair.
			if (size == 1 && newList.get(0) instanceof UnitExpression) {
				return addPair(ue, newList.get(0), env);
			}

			// When the unit is kept, it is the first child, ahead of the other terms.
			final AddExpression ae = new AddExpression(haveUnit ? size+1 : size);

			if (haveUnit)
				ae.addChild(ue);

			for (int i = 0; i < size; i++)
				ae.addChild(newList.get(i));
			// All children are already plain terms, so the result starts fully flattened and
			// canonical.
			ae.flattenedCount = ae.size();
			ae.canonical = true;
			return ae;
		}

		// No units, just add together elements of the list
		count = newList.size();

		// Combine like terms
		if (count > 1) {
			ExpressionSimplifier.simplify(newList, env);
			newList = combineLikeTerms(newList, env);
			count = newList.size();
		}

		// A single term needs no AddExpression.
		if (count == 1)
			return newList.get(0);



		final AddExpression ae = new AddExpression(count);

		for (int i = 0; i < count; i++)
			ae.addChild(newList.get(i));
		ae.flattenedCount = ae.size();
		ae.canonical = true;
		return ae;
	}


	// View whether we can combine elements in a canonicalized list,
	// and do it if we can.
	// e.g. combine things like "2 km" and "3 km" by adding, or "3 c + 1.3 c" to "4.3 c".
	// @return the resulting list (result != expr if combination took place)

	private static BasicListExpression combineLikeTerms(
					  final BasicListExpression expr, final Environment env)
		throws InvalidChildException, NumericException, ConformanceException {

		if (ExpressionSimplifier.isSimplified(expr))
			return expr;

		// newList is created only at the first match and is seeded with the terms before i. A list
		// with no like terms is therefore returned as the same object.
		BasicListExpression newList = null;      // Null means no like terms to combine


		ComparisonContext bindings = null;
		int i = 0;
		int j = i+1;

		final int maxIter = expr.size()-1;

		BasicListExpression termsToMerge = null;

		Expression iChild = null;
		Expression iScalarPart = null;
		Expression iRestOfProduct = null;
		boolean iIsProduct = false;
		int iStart = -1;
		int iNumChildren = -1;


		Expression jScalarPart = null;
		Expression jRestOfProduct = null;
		boolean jIsProduct = false;
		int jStart = -1;



		// Terms are scanned in runs: i marks the first term of a run and j the candidate after it.
		// Only neighbouring terms are compared, so like terms separated by an unlike one stay
		// apart.
		while (i < maxIter && j <= maxIter) {

			if (bindings == null)
				bindings = new ComparisonContext();

			iChild = expr.get(i);

			final Expression jChild = expr.get(j);

			// Split each term into its unit part and the rest

			iNumChildren = iChild.size();
			final int jNumChildren = jChild.size();

			// A product whose first factor is a unit splits into that unit as the coefficient and
			// the remaining factors. Any other term has coefficient one. E.g. 3 c gives
			// coefficient 3 and rest c; plain x gives 1 and x.
			if (iChild instanceof MultiplyExpression && iNumChildren >= 2) {
				iIsProduct = true;
				if (iChild.get(0) instanceof UnitExpression) {
					iScalarPart = iChild.get(0);
					iRestOfProduct = iChild.get(1);
					iStart = 1;
				}
				else {
					iScalarPart = ExpressionConstants.ONE;
					iRestOfProduct = iChild.get(0);
					iStart = 0;
				}
			}
			else {
				iScalarPart = ExpressionConstants.ONE;
				iRestOfProduct = iChild;
				iIsProduct = false;
				iStart = 0;
			}

			if (jChild instanceof MultiplyExpression && jNumChildren >= 2) {
				jIsProduct = true;
				if (jChild.get(0) instanceof UnitExpression) {
					jScalarPart = jChild.get(0);
					jRestOfProduct = jChild.get(1);
					jStart = 1;
				}
				else {
					jScalarPart = ExpressionConstants.ONE;
					jRestOfProduct = jChild.get(0);
					jStart = 0;
				}
			}
			else {
				jScalarPart = ExpressionConstants.ONE;
				jRestOfProduct = jChild;
				jIsProduct = false;
				jStart = 0;
			}

			boolean canCombine = true;

			// Two products must have the same number of non-coefficient factors, matched in order.
			// A product and a non-product combine only when the product has exactly one such
			// factor.
			if (iIsProduct) {
				if (jIsProduct) {
					if (iNumChildren-iStart != jNumChildren-jStart) {
						canCombine = false;
					}
					else for (int ii = 0; ii < iNumChildren-iStart; ii++) {
						if (!iChild.get(iStart + ii).matches(jChild.get(jStart + ii), bindings, env, true)) {
							canCombine = false;
							break;
						}
					}
				}
				else {
					canCombine = ((iNumChildren-iStart == 1) && iRestOfProduct.matches(jRestOfProduct, bindings, env, true));
				}
			}
			else {
				if (jIsProduct) {
					canCombine = ((jNumChildren-jStart == 1) && iRestOfProduct.matches(jRestOfProduct, bindings, env, true));
				}
				else {
					canCombine = iRestOfProduct.matches(jRestOfProduct, bindings, env, true);
				}
			}


			// A matching j joins the run: its coefficient is queued and j moves on while i stays
			// put. The i-side fields therefore still describe the run's first term when the run is
			// flushed.
			if (canCombine) { // Yup, these like terms can combine.
				if (newList == null) {
					newList = new BasicListExpression(i);
					for (int k = 0; k < i; k++)
						newList.add(expr.get(k));
				}

				if (termsToMerge == null) {
					termsToMerge = new BasicListExpression(2);
					termsToMerge.add(iScalarPart);
				}

				termsToMerge.add(jScalarPart);
				j++;
			} else {
				// These two terms cannot be combined.
				// If there were any terms to merge so far, add them to the
				// new list.
				if (newList != null) {


					// The queued coefficients are summed with makeSum and multiplied back onto the
					// shared factors. E.g. 3 c + 1.3 c queues 3 and 1.3 and emits 4.3 c; x + x
					// queues 1 and 1 and emits 2 x.
					if (termsToMerge != null) {
						// There were terms to merge.
						// Add it to the list and reset the merge list.
						if (iIsProduct) {
							final BasicListExpression prodList = new BasicListExpression(iNumChildren);
							prodList.add(makeSum(termsToMerge,env));
							for (int k = iStart; k < iNumChildren; k++)
								prodList.add(iChild.get(k));
							newList.add(MultiplyExpression.multiplyAll(prodList, env));
						}
						else {
							newList.add(MultiplyExpression.multiplyTwo(
											makeSum(termsToMerge,env),
											iRestOfProduct, env));
						}
						termsToMerge = null;
					}
					else
						newList.add(iChild);
				}

				// The unmatched j starts the next run.
				i = j;
				j = i+1;
			}
		}//ends the while loop

		// Empty any remaining pending terms to merge
		if (newList != null) {
			if (termsToMerge != null) {
				if (iIsProduct) {
					final BasicListExpression prodList = new BasicListExpression(iNumChildren);
					prodList.add(makeSum(termsToMerge,env));
					for (int k = iStart; k < iNumChildren; k++)
						prodList.add(iChild.get(k));
					newList.add(MultiplyExpression.multiplyAll(prodList, env));
				}
				else {
					newList.add(MultiplyExpression.multiplyTwo(
									makeSum(termsToMerge,env),
									iRestOfProduct, env));
				}
			} else
				newList.add(expr.get(maxIter));
			return newList;
		} else return expr;
	}



	/**
	 *  A complete constructor for building an already-flattened add expression.
	 */
	private AddExpression(final Expression a, final Expression b) {
		// Both operands are spliced in flat, so every child counts as flattened. canonical stays
		// false.
		this(2);
		flattenAndAppend(a);
		flattenAndAppend(b);
		flattenedCount = size();
	}


	private AddExpression(final int size) {
		super(size);
		flattenedCount = 0;
	}

	/**
	 *  Add an expression as a child to this expression, and splice
	 *  it into this addExpression if it's another AddExpression
	 */
	private void flattenAndAppend(final Expression e) {
		// A nested sum contributes its children rather than itself. If reading a child fails, a
		// message is printed and the rest of that nested sum is dropped.
		if (e instanceof AddExpression) {
			try {
				final AddExpression ae = (AddExpression) e;
				ae.flattenChildren();
				final int count = e.size();
				for (int i = 0; i < count; i++) {
					addChild(e.get(i));
				}

			} catch (final InvalidChildException ice) {
				System.out.println("AddExpression.flattenAndAppend got bad child.");
			}
		} else {
			addChild(e);
		}
		// Any append can break canonical ordering, so the flag is cleared.
		canonical = false;
	}


	//------------------------------------------------------------------
	/**
	 *  Evaluate the expression.
	 */
	protected Expression doEvaluate(final Environment env) throws EvaluationException {
		Expression child;

		// If there are any children which couldn't be flattened, flatten
		// them.
		if (flattenedCount < size())
			flattenChildren();
		final int count = size();


		// Children are evaluated in order and sorted into pending buckets: one running unit, one
		// pending date, a string buffer and the other terms.
		BasicListExpression nonUnitTerms = null;    // values that are not units, strings or dates
		DateTime canonicalDate = null;

		StringBuffer stringResult = null;
		Unit units = null;


		for (int i = 0; i < count; i++) {

			// Evaluate each child in order.

			try {
				child = get(i);
			} catch (final InvalidChildException ice) {
				throw new ArgumentException("Error getting child " + i +
					" when evaluating AddExpression with " +
					count + " elements: " + env.format(this), this);
			}

			Expression value;
			try {
				value = child.evaluate(env);
			} catch (final InvalidChildException ice) {
				throw new ArgumentException("Error when evaluating AddExpression " + env.format(this) + ":\n   "
					+ ice.toString(), this);
			}


			if (value instanceof UnitExpression) {
				final Unit u = ((UnitExpression) value).getUnit();
				if (units != null) {
					try {
						units = UnitMath.add(units, u);
						// When there are exactly two children and both are units, their sum is the
						// whole result and is returned at once.
						if (count == 2)
							return UnitExpression2.of(units);

					} catch (final ConformanceException ce) {
						throw new ExpressionConstructionException("Error when adding:  " + env.format(this), ce, this, env);
					} catch (final NumericException ne) {
						throw new NumericEvaluationException(ne.getMessage(), this);
					}
				} else {
					units = u;
				}
			} else if (value instanceof StringValue) {

				// After the first string, the result of the expression will
				// be a string.

				if (stringResult == null)
					stringResult = new StringBuffer();

				// Append the things we have into the string so far!

				// If we have pending non-unit terms, put them in the string.
				if (nonUnitTerms != null) {
					if (nonUnitTerms.size() == 1)
						stringResult.append(env.format(nonUnitTerms.get(0)));
					else
						stringResult.append(env.format(nonUnitTerms));
					nonUnitTerms = null;
				}

				// If we have a pending unit or a pending date, put it in the
				// string.
				if (units != null) {
					// A pending date absorbs the pending unit as an offset. If that fails, both
					// are written out as text instead.
					if (canonicalDate != null) {
						// Try adding canonical date to units.
						try {
							canonicalDate = DateMath.addUnit(canonicalDate, units, env.getUnitManager());
							units = null;
						} catch (final ConformanceException ce) {
							stringResult.append(env.format(UnitExpression2.of(units)));
							stringResult.append(env.format(new DateExpression(canonicalDate)));
							units = null;
							canonicalDate = null;
						} catch (final NumericException ne) {
						 	stringResult.append(env.format(UnitExpression2.of(units)));
							stringResult.append(env.format(new DateExpression(canonicalDate)));
							units = null;
							canonicalDate = null;
						}
					} else {
						stringResult.append(env.format(UnitExpression2.of(units)));
						units = null;
					}
				}
				if (canonicalDate != null) {
					stringResult.append(env.format(new DateExpression(canonicalDate)));
					canonicalDate = null;
				}
				// Now we can append the string
				stringResult.append(((StringValue)value).getString());

			} else if (value instanceof DateValue) {


				if (canonicalDate == null) {
					// First date we're seeing.
					canonicalDate = ((DateValue)value).getDate();
				} else {
					DateTime date = ((DateValue)value).getDate();
					// Two dates combine only when exactly one is negated (subtracted). Their difference
					// joins the running unit and the pending date is cleared; any other pairing
					// throws.
					if ((!date.isNegative()) &&
						 (!canonicalDate.isNegative())) {
						throw new ArgumentException("Cannot add a date to a date in " + env.format(this),
													this);
					}
					try {
						// Compute the difference between the two dates.
						Unit dateDifference = null;
							if (date.isNegative() && !canonicalDate.isNegative())
								dateDifference = DateMath.dateDifference(canonicalDate, date, env.getUnitManager());
							else if (!date.isNegative())
								dateDifference = DateMath.dateDifference(date, canonicalDate, env.getUnitManager());
						if (dateDifference == null)
							throw new ArgumentException("Could not add multiple negative dates in " + env.format(this), this);

						if (units == null) {
							units = dateDifference;
						}
						else {
							try {
								units = UnitMath.add(units, dateDifference);
							} catch (final ConformanceException ce) {
								throw new ExpressionConstructionException("Error when adding dates: " + env.format(this), ce, this, env);
							}
						}
					} catch (final NumericException ne) {
						throw new NumericEvaluationException(ne.getMessage(), this);
					}
					canonicalDate = null;
				}
			} else {

				// The warning is printed only outside symbolic mode. The symbol is still kept as a
				// term.
				if ((value instanceof SymbolExpression) && (env.getSymbolicMode() == false))
					env.outputln("Warning: undefined symbol \"" + ((SymbolExpression)value).getName() + "\".");

				if (nonUnitTerms == null)
					nonUnitTerms = new BasicListExpression(1);
				nonUnitTerms.add(value);

			}
		} //ends the for loop

		// Add any leftover units to a pending date.
		if (canonicalDate != null && units != null) {
			try {
				canonicalDate = DateMath.addUnit(canonicalDate, units, env.getUnitManager());
				units = null;
			} catch (final ConformanceException ce) {
				if (stringResult == null)
					stringResult = new StringBuffer();
				stringResult.append(env.format(UnitExpression2.of(units)));
				stringResult.append(env.format(new DateExpression(canonicalDate)));
				units = null;
				canonicalDate = null;
			} catch (final NumericException ne) {
				if (stringResult == null)
					stringResult = new StringBuffer();
				stringResult.append(env.format(UnitExpression2.of(units)));
				stringResult.append(env.format(new DateExpression(canonicalDate)));
				units = null;
				canonicalDate = null;
			}
		}

		// If there was a string, the result is a string.
		if (stringResult != null) {

			// Remaining pieces go after the last string in the order date, other terms, units,
			// whatever their input order.
			if (canonicalDate != null && units == null) {
				stringResult.append(env.format(new DateExpression(canonicalDate)));
				canonicalDate = null;
			}

			if (nonUnitTerms != null) {
				if (nonUnitTerms.size() == 1)
					stringResult.append(env.format(nonUnitTerms.get(0)));
				else
					stringResult.append(env.format(nonUnitTerms));
				nonUnitTerms = null;
			}
			if (units != null) {
				stringResult.append(env.format(UnitExpression2.of(units)));
				units = null;
			}
			return new StringValue2(new String(stringResult));
		}


		// No strings from here...
		// Without non-unit terms, the result is the date or the units.
		if (nonUnitTerms == null) {
			// A pending date has already absorbed any units, so it alone is the result.
			if (canonicalDate == null)
				return UnitExpression2.of(units);
			return new DateExpression(canonicalDate);
		}

		if (canonicalDate == null) {
			if (units != null) {
				try {
					// Units that are zero can be dropped.
					if (UnitMath.toIntegerValue(units) == 0) {
						if (nonUnitTerms.size() == 1)
							return nonUnitTerms.get(0);
						try {
							return makeSum(nonUnitTerms, env);
						} catch (final ConformanceException ce) {
							throw new ExpressionConstructionException("Error when constructing add expression (1): " + env.format(this), ce, this, env);
						} catch (final NumericException ne) {
							throw new NumericEvaluationException(ne.getMessage(), this);
						}
					}
				} catch (final NotIntegerException nie) {
					// Not an integer, so not zero.
				}
				nonUnitTerms.add(UnitExpression2.of(units));
			}
			try {
				return makeSum(nonUnitTerms, env);
			} catch (final ConformanceException ce) {
				throw new ExpressionConstructionException("Error when constructing add expression (2): " + env.format(this), ce, this, env);
			} catch (final NumericException ne) {
				throw new NumericEvaluationException(ne.getMessage(), this);
			}
		}

		// A date that survived beside non-unit terms becomes one more term of an unevaluated sum.
		nonUnitTerms.add(new DateExpression(canonicalDate));
		try {
			return makeSum(nonUnitTerms, env);
		} catch (final ConformanceException ce) {
			throw new ExpressionConstructionException("Error when constructing add expression (3): " + env.format(this), ce, this, env);
		} catch (final NumericException ne) {
			throw new NumericEvaluationException(ne.getMessage(), this);
		}
	}


	//
	//   Helper method for flattening child expressions
	//----------------------------------------------------------------------


	private void flattenChildren()
		throws InvalidChildException {

		final int count = size();

		// Children before flattenedCount are known to be flat, so only later ones are checked.
		if (flattenedCount >= count)
			return;


		// canonical is cleared and invalidate() runs before any child is replaced.
		canonical = false;
		invalidate();


		for (int i = flattenedCount; i < size(); i++) {

			final Expression e = get(i);
			if (e instanceof AddExpression) {
				final AddExpression ae = (AddExpression) e;
				ae.flattenChildren();
				final int childCount = ae.size();
				// A nested sum is spliced in place: its first child replaces it and the rest are
				// inserted right after.
				setChild(i, ae.get(0));
				for (int j = 1; j < childCount; j++)
					insertChild(i+j, ae.get(j));
			}
		}

		flattenedCount = size();
	}



	private void canonicalize(final Environment env) throws InvalidChildException {

		final int numChildren = size();

		// First flatten all child AddExpressions
		if (flattenedCount < numChildren)
			flattenChildren();

		// Now combine like terms
		final BasicListExpression list = new BasicListExpression(numChildren);
		for (int i = 0; i < numChildren; i++)
			list.add(get(i));


		// If simplifying or combining throws, the children stay as they were and canonical stays
		// false, so a later match tries again.
		try {
			ExpressionSimplifier.simplify(list, env);

			final BasicListExpression result = combineLikeTerms(list, env);
			setChildren(result);
			canonical = true;
		} catch (final NumericException ne) {
			System.err.println("AddExpression:  NumericException in canonicalize:\n  " + ne);
		} catch (final ConformanceException ce) {
			System.err.println("AddExpression:  Conformance in canonicalize:\n  " + ce);
		}
	}




	//------------------------------------------------------------------
	//------------------------------------------------------------------
	//------------------------------------------------------------------
	//------------------------------------------------------------------
	//------------------------------------------------------------------

	// Plumbing....................


	/**
	 *  Get the separator to be used when pretty-printing the children
	 *  of this expression.
	 */
	public String getSeparator() {
		return " + ";
	}

	//------------------------------------------------------------------
	/**
	 *  Get the precedence level of this expression to be used when
	 *  pretty-printing.  A higher numerical level corresponds to higher
	 *  precedence.  (Addition is 400.)
	 */
	public int getPrecedence() {
		return 400;
	}


	/**
	 *  Get the associativity of this class
	 */
	public int getAssociativity() { return -1; }


	/**
	 *   See if another expression's structure matches our own.  Both
	 *   expressions are flattened and canonicalized before their children
	 *   are compared.
	 */
	public boolean matches(final Expression a, final ComparisonContext cc,
			final Environment env, final boolean allowUnification) {

		if (this == a) {
			return true;
		}

		final int thisSize = size();

		// Flattening and canonicalizing happen in place, so a match can reorder and rewrite the
		// children of both expressions.
		try {
			if (flattenedCount < thisSize) {
				flattenChildren();
				canonicalize(env);
			}
			else if (!canonical)
				canonicalize(env);


			if (!(a instanceof AddExpression)) {
				return false;
			}

			final AddExpression ae = (AddExpression) a;

			final int aSize = ae.size();

			if (ae.flattenedCount < aSize) {
				ae.flattenChildren();
				ae.canonicalize(env);
			}
			else if (!ae.canonical)
				ae.canonicalize(env);

			// Compare the canonicalized children.
			return matchesDeep(ae, cc, env, allowUnification);
		} catch (final InvalidChildException ice) {
			System.err.println("InvalidChildException in AddExpression.structureEquals:\n  " + ice);
			return false;
		}
	}


	public String getTypeName() {
		return ADD_LABEL;
	}


	@Override
	public int hashCode() {
		// XOR together the hash codes of all children.

		int result = 0x109AD197;
		// XOR ignores child order, and two equal children cancel out: x + x hashes the same as a
		// sum with no children. Children that are not HashableExpression are left out.
		int count = size();

		for (int i = 0; i < count; i++) {
			try {
				Expression e = get(i);
				if (e instanceof HashableExpression) {
					HashableExpression he = (HashableExpression) e;
					result ^= he.hashCode();
				}
				else {
					System.err.println("AddExpression:  child " + e + " is not hashable.");
				}
			}
			catch (InvalidChildException ice) {
				System.err.println("AddExpression:  weird invalid child exception.");
			}
		}

		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;

		if (o instanceof AddExpression) {
			AddExpression f = (AddExpression) o;

			// Children are compared position by position, so sums holding the same terms in
			// another order are unequal even though they hash alike.
			int count = size();
			if (count != f.size())
				return false;

			for (int i = 0; i < count; i++) {
				try {
					if (!get(i).equals(f.get(i)))
						return false;
				} catch (InvalidChildException ice) {
					System.err.println("AddExpression.equals:  weird concurrent modification.\n   " + ice);
					return false;
				}
			}

			// We got through the elements!
			return true;
		}
		return false;
	}

	@Override
	public void clearCache() {
		// Nothing to clear.
	}
}
