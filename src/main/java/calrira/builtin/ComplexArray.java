package calrira.builtin;

import calrira.symbolic.ComparisonContext;
import calrira.expr.ArgumentException;
import calrira.expr.ArrayUtils;
import calrira.expr.BasicListExpression;
import calrira.expr.CannotAssignException;
import calrira.expr.Enumeration2;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.Expression;
import calrira.expr.ExpressionConstants;
import calrira.expr.InvalidChildException;
import calrira.expr.ListEnumeration;
import calrira.expr.ExpressionList;
import calrira.expr.ListExpression;
import calrira.expr.UnitExpression;
import calrira.expr.UnitExpression2;
import calrira.interval.ComplexValue;
import calrira.interval.NumberValue;
import calrira.interval.NumericException;
import calrira.interval.NumericMath;
import calrira.units.DimensionList;
import calrira.units.Unit;
import calrira.units.UnitFactory;

/**
 * An array of complex values which includes methods to perform
 * calculations on the individual components.
 * 
 * Many methods accept and/or return ComplexPair values.
 * 
 */
public class ComplexArray implements ListExpression {
    /**
     * Parallel arrays of equal length; index i of both forms one element. Every constructor
     * allocates both at the same size and nothing resizes them, so size() can read real alone.
     */
    private double[] real;
    private double[] imag;
    
    /**
     * True means the arrays hold real and imaginary parts; false means they hold magnitude and
     * angle in radians. toPolar and toRectangular set this, and magnitude and phase read it.
     */
    private boolean rectangular;

    public ComplexArray(int size) {
        real = new double[size];
        imag = new double[size];
        // New arrays start in (real, imaginary) form with every element 0.
        rectangular = true;
    }
    
    /**
     * Each child must convert to a unit. Only its numeric scale is kept, so any dimensions are
     * dropped. A child that cannot convert stops construction with an exception.
     */
    public ComplexArray(ListExpression list) throws InvalidChildException, ArgumentException, NumericException {
        rectangular = true;
        
        int size = list.size2();
        real = new double[size];
        imag = new double[size];
        
        for (int i = 0; i < size; i++) {
            setUnitValue(i, BuiltinFunctions.toUnit(list.getChild(i)));
        }
    }


    // COPY CONSTRUCTOR
    public ComplexArray (ComplexArray c) {
		rectangular = c.rectangular;
        int len = c.size();
        real = new double[len];
        imag = new double[len];
        System.arraycopy(c.real, 0, real, 0, len);
        System.arraycopy(c.imag, 0, imag, 0, len);
    }


    // COPY CONSTRUCTOR with a new size; values beyond the old size stay zero.
    public ComplexArray (ComplexArray c, int newLength) {
		rectangular = c.rectangular;
        real = new double[newLength];
        imag = new double[newLength];
        int oldLength = c.size();
        // Clamp the copy count to the source length so arraycopy never reads past the end of c.
        if (newLength > oldLength)
            newLength = oldLength;
        System.arraycopy(c.real, 0, real, 0, newLength);
        System.arraycopy(c.imag, 0, imag, 0, newLength);
    }


    /**
     * Returns the form flag of this array.  Values are stored as (R, theta)
     * pairs when this is true, and as (real, imaginary) pairs when it is false.
     * @return the form flag of this array.
     */
    public boolean isPolar() {
        return !rectangular;
    }

    /**
     * Returns the number of values in this array.
     * @return the number of values in this array.
     */
    public int size() {
		return real.length;
    }
    
    /**
     * Set the value at a particular index.
     * @param index the index of the value to set
     * @param realPart the real part of the new value
     * @param imagPart the imaginary part of the new value
     */
    public void setComponents(int index, double realPart, double imagPart) {
        real[index] = realPart;
        imag[index] = imagPart;
    }
    
    /**
     * Set the real part of the value at a particular index.
     * @param index the index of the value to set
     * @param realPart the real part of the new value
     */
    public void setReal(int index, double realPart) {
        real[index] = realPart;
    }
    
    /**
     * Set the imaginary part of the value at a particular index.
     * @param index the index of the value to set
     * @param imagPart the imaginary part of the new value
     */
    public void setImag(int index, double imagPart) {
        imag[index] = imagPart;
    }

    /**
     * Set the value at a particular index.
     * @param index the index of the value to set
     * @param value the new value
     * @throws NumericException if there's an exception while calculating the value
     */
    public void setValue(int index, NumberValue value) throws NumericException {
        real[index] = NumericMath.realPart(value).doubleValue();
        imag[index] = NumericMath.imaginaryPart(value).doubleValue();
    }

    /**
     * Set the value at a particular index.
     * @param index the index of the value to set
     * @param u the unit whose scale is the new value
     */
    public void setUnitValue(int index, Unit u) throws NumericException {
        NumberValue value = u.getScale();
        real[index] = NumericMath.realPart(value).doubleValue();
        imag[index] = NumericMath.imaginaryPart(value).doubleValue();
    }

    public double getReal(int index) {
        return real[index];
    }
    
    public double getImag(int index) {
        return imag[index];
    }
    
    public void swap(int index1, int index2) {
        // Both parts of index1 are saved before it is overwritten, because they are needed to fill
        // index2.
        double tempReal = real[index1];
        double tempImag = imag[index1];
        
        real[index1] = real[index2];
        imag[index1] = imag[index2];
        real[index2] = tempReal;
        imag[index2] = tempImag;
    }
    
    // Add into the current array
    public void addComponents(int index, double realPart, double imagPart) {
        real[index] += realPart;
        imag[index] += imagPart;
    }

    public void addScalar(double value) {
        int size = real.length;
        for (int i = 0; i < size; i++) {
            real[i] += value;
        }
    }

    public void addComplex(ComplexPair value) {
        int size = real.length;
        for (int i = 0; i < size; i++) {
            real[i] += value.real;
            imag[i] += value.imag;
        }
    }

    // Scale this array by a real number.
    public void scale(double scaleFactor) {
        int size = real.length;
        for (int i = 0; i < size; i++) {
            real[i] *= scaleFactor;
            imag[i] *= scaleFactor;
        }
    }
    
    // Return a new array containing the absolute value of each element
    public ComplexArray absoluteValues() {
        int size = real.length;
        
        // Results are in (real, imaginary) form with a zero imaginary part.
        ComplexArray out = new ComplexArray(size);
        for (int i = 0; i < size; i++) {
            out.setComponents(i, magnitude(i), 0);
        }
        
        return out;
    }
    
    // Return the sum of components
    public ComplexPair sum() {
        // An empty array sums to 0 + 0i.
        ComplexPair sum = new ComplexPair(0, 0);
        int size = real.length;
        for (int i = 0; i < size; i++) {
            sum.real += real[i];
            sum.imag += imag[i];
        }
        return sum;
    }
    
    // Return the average of components
    public ComplexPair average() {
        ComplexPair sum = sum();
        
        int size = real.length;
        // On an empty array this is 0.0 / 0, so both parts come back NaN instead of throwing.
        sum.real /= size;
        sum.imag /= size;
        
        return sum;
    }

    

    // Add two equal-length arrays. If there's a size discrepancy, then the minimum of the two sizes
    // is taken.
    public ComplexArray add(ComplexArray b) {
        // If there's a discrepancy in array size, take the minimum.
        int size = Math.min(real.length, b.real.length);

        // Only the first min(size) elements are combined, and the rest of the longer array is
        // ignored. For example, lengths 5 and 3 give a length-3 result.
        ComplexArray out = new ComplexArray(size);
        
        for (int i = 0; i < size; i++) {
            out.setComponents(i, real[i] + b.real[i], imag[i] + b.imag[i]);
        }

        return out;
    }
    
    
    // Add a second array into this one
    public void addInPlace(ComplexArray b) {
        // If there's a discrepancy in array size, take the minimum.
        int size = Math.min(real.length, b.real.length);

        // Elements of this array beyond b's length are left unchanged.
        for (int i = 0; i < size; i++) {
            setComponents(i, real[i] + b.real[i], imag[i] + b.imag[i]);
        }

        return;
    }

    
    // Subtract two equal-length arrays. If there's a size discrepancy, then the minimum of the two sizes
    // is taken.
    public ComplexArray subtract(ComplexArray b) {
        // If there's a discrepancy in array size, take the minimum.
        int size = Math.min(real.length, b.real.length);

        ComplexArray out = new ComplexArray(size);
        
        for (int i = 0; i < size; i++) {
            out.setComponents(i, real[i] - b.real[i], imag[i] - b.imag[i]);
        }

        return out;
    }
    
    
    // Subtract a second array from this one
    public void subtractInPlace(ComplexArray b) {
        // If there's a discrepancy in array size, take the minimum.
        int size = Math.min(real.length, b.real.length);

        for (int i = 0; i < size; i++) {
            setComponents(i, real[i] - b.real[i], imag[i] - b.imag[i]);
        }

        return;
    }
    
    




    // Multiply two equal-length arrays. If there's a size discrepancy, then the minimum of the two sizes
    // is taken.
    public ComplexArray multiply(ComplexArray b) {
        // If there's a discrepancy in array size, take the minimum.
        int size = Math.min(real.length, b.real.length);
        
        ComplexArray result = new ComplexArray(size);
        
        for (int i = 0; i < size; i++) {
            // (a+bi)(c+di) = (ac - bd) + (ad + bc)i. For example, (1+2i)(3+4i) = -5 + 10i.
            result.setComponents(i, real[i] * b.real[i] - imag[i] * b.imag[i], real[i] * b.imag[i] + imag[i] * b.real[i]);
        }

        return result;
    }

    
    public void multiplyInPlace(ComplexArray b) {
        int size = Math.min(real.length, b.real.length);
        
        for (int i = 0; i < size; i++) {
            // Both new components are computed from the old real[i] and imag[i] before
            // setComponents stores either one. Elements beyond b's length are left unchanged.
            setComponents(i, real[i] * b.real[i] - imag[i] * b.imag[i], real[i] * b.imag[i] + imag[i] * b.real[i]);
        }

        return;
    }
    
    
    // Return a new ComplexArray with all imaginary values negated.
    public ComplexArray conjugate() {
        int size = real.length;
        
        ComplexArray result = new ComplexArray(size);
        
        for (int i = 0; i < size; i++) {
            result.setComponents(i, real[i], -imag[i]);
        }
        
        return result;
    }







    /**
     * In (real, imaginary) form this is sqrt(re^2 + im^2), so (3, 4) gives 5. In the other form
     * the stored radius is returned as is.
     */
    public double magnitude(int index) {
        if (rectangular) {
            if (imag[index] == 0.0)
                return Math.abs(real[index]);
            else
                return Math.sqrt(imag[index] * imag[index] + real[index] * real[index]);
        } else 
            return real[index];
    }



    /**
     * Angle in radians from atan2, within [-pi, pi]. In magnitude/angle form the stored angle is
     * returned unchanged.
     */
    public double phase(int index) {
        if (rectangular) 
            return Math.atan2(imag[index], real[index]);
        else
            return imag[index];
    }
    
    /**
     * Get the complex number value at this index
     */
    public ComplexValue getValue(int index) {
        return ComplexValue.of(real[index], imag[index]);
    }
    
    /**
     * Return a new ComplexArray in which all values are stored
     * in phasor form as [ R, theta ]
     */
    public ComplexArray toPolar() {
        // Already in magnitude/angle form. A copy is returned, so changing the result never
        // touches this array.
        if (!rectangular) {
            return new ComplexArray(this);
        } else {
            int size = size();
            ComplexArray result = new ComplexArray(size);
            // The result holds radius in real and angle in imag. For example, (0, 2) becomes (2,
            // pi/2).
            result.rectangular = false;
            
            for (int i = 0; i < size; i++) {
                double a = real[i];
                double b = imag[i];
                
                result.real[i] = Math.sqrt(b * b + a * a);
                result.imag[i] = Math.atan2(b, a);
            }
            
            return result;
        }
    }
    
    public ComplexArray toRectangular() {
        // Already in (real, imaginary) form, so a copy is returned.
        if (rectangular) {
            return new ComplexArray(this);
        } else {
            int size = size();
            ComplexArray result = new ComplexArray(size);
            result.rectangular = true;
            
            for (int i = 0; i < size; i++) {
                double radius = real[i];
                double theta = imag[i];
                
                // (2, pi/2) maps back to about (0, 2). cos(pi/2) in double leaves a tiny nonzero
                // real part, near 1.2e-16.
                result.real[i] = radius * Math.cos(theta);
                result.imag[i] = radius * Math.sin(theta);
            }
            
            return result;
        }
    }
    
    public double maxReal() {
        // An empty array returns -1e308, and so does one whose values all lie at or below -1e308.
        // NaN elements never win the comparison.
        double max = -1e308;
        
        int size = size();
        for (int i = 0; i < size; i++) {
            double val = real[i];
            if (val > max)
                max = val;
        }
        
        return max;
    }
    
    public double minReal() {
        // An empty array returns Double.MAX_VALUE. NaN elements never win the comparison.
        double min = Double.MAX_VALUE;
        
        int size = size();
        for (int i = 0; i < size; i++) {
            double val = real[i];
            if (val < min)
                min = val;
        }
        
        return min;
    }
    
    public double maxImag() {
        // An empty array returns -1e308, and so does one whose values all lie at or below it.
        double max = -1e308;
        
        int size = size();
        for (int i = 0; i < size; i++) {
            double val = imag[i];
            if (val > max)
                max = val;
        }
        
        return max;
    }
    
    public double minImag() {
        double min = Double.MAX_VALUE;
        
        int size = size();
        for (int i = 0; i < size; i++) {
            double val = imag[i];
            if (val < min)
                min = val;
        }
        
        return min;
    }
    
    /**
     * Linear mapping of each component: (value - inMin) * scale + outMin
     */
    public ComplexArray mapRange(double inMinReal, double scaleReal, double outMinReal, double inMinImag, double scaleImag, double outMinImag) {
        int size = size();
        
        ComplexArray out = new ComplexArray(size);
        
        for (int i = 0; i < size; i++) {
            // With inMin 0, scale 2 and outMin 1, the value 3 maps to 7. Real and imaginary parts
            // use separate parameters.
            out.real[i] = (real[i] - inMinReal) * scaleReal + outMinReal;
            out.imag[i] = (imag[i] - inMinImag) * scaleImag + outMinImag;
        }
        
        return out;
    }

    /**
     * Linear mapping of each component in place: (value - inMin) * scale + outMin
     */
    public void mapRangeInPlace(double inMinReal, double scaleReal, double outMinReal, double inMinImag, double scaleImag, double outMinImag) {
        int size = size();
        
        for (int i = 0; i < size; i++) {
            real[i] = (real[i] - inMinReal) * scaleReal + outMinReal;
            imag[i] = (imag[i] - inMinImag) * scaleImag + outMinImag;
        }
    }

    
    /** 
     * Return the value of the object at this element as an expression.
     */
    public Expression getExpression(int index) {
        return ExpressionConstants.construct(getValue(index));
    }
    
    /**
     * Convert this object to a list expression holding its complex numbers.
     */
    public ListExpression toListExpression(DimensionList dim, Environment environment) throws NumericException {
        int size = size();
        
        BasicListExpression expr = new BasicListExpression(size);
        
        boolean unit = false;
        // A dimension whose index is -1 is treated like no dimension, so plain numbers are
        // produced.
        if (dim != null && dim.getIndex() != -1)
            unit = true;
        
        try {
            for (int i = 0; i < size; i++) {
                NumberValue value = getValue(i);
                
                if (unit)
                    expr.set(i, UnitExpression2.of(UnitFactory.create(value, dim)), environment);
                else
                    expr.set(i, ExpressionConstants.construct(value), environment);
            }
        } catch (CannotAssignException e) {
            System.err.println("Fourier.ComplexArray.toListExpression:  Unexpected CannotAssignException:\n  " + e);
            // If any element cannot be stored, this returns null rather than a partial list.
            return null;
        }
        return expr;
    }

    /**
     * Set an element to a particular value.
     */
    @Override
    public void setChild(int index, Expression o, Environment environment) throws CannotAssignException {
        // Only unit values are accepted. The unit's scale is stored and its dimensions are
        // discarded.
        if (o instanceof UnitExpression) {
            Unit u = ((UnitExpression)o).getUnit();
            try {
                setUnitValue(index, u);
            } catch (NumericException ne) {
                // The NumericException is wrapped, so callers only ever see CannotAssignException.
                throw new CannotAssignException("ComplexArray: cannot assign value.  Numeric exception was:\n  " + ne, o);
            }
        } else {
            throw new CannotAssignException("ComplexArray.setChild:  Variable passed in was not a unit.  This type of array can only store unit values.", o);
        }
    }


    @Override
    public boolean isVariable() {
        return false;
    }


    @Override
    public boolean matches(Expression e, ComparisonContext context, Environment env,
            boolean symmetric) {
        if (e instanceof ListExpression)
            return ArrayUtils.matches(this, e, context, env, symmetric);
        else
            return false;
    }


    @Override
    public int hashCode() {
        return ArrayUtils.hashCodeOf(this);
    }


    @Override
    public boolean equals(Object o) {
        if (o instanceof ExpressionList)
            return ArrayUtils.equalLists(this, (ExpressionList)o);
        else
            return false;
    }


    @Override
    public void reset() {
        // Nothing to do
    }


    @Override
    public Expression evaluate(Environment env) {
        // The array is already a value, so evaluation returns this same instance.
        return this;
    }


    @Override
    public String typeName() {
        return "array";
    }


    @Override
    public int size2() {
        return size();
    }


    @Override
    public Expression getChild(int i) throws InvalidChildException {
        return getExpression(i);
    }


    @Override
    public Enumeration2 getEnumeration(Environment env)
            throws EvaluationException {
        return new ListEnumeration(this);
    }


    /**
     * Convolve this array with the given kernel in one dimension.
     * This operates on the real part of individual values.  Poorly defined results on ComplexArrays
     * in [r, phi] form. 
     * 
     * @param kernel the kernel to convolve with
     */
    public ComplexArray convolve(GaussianKernel kernel) {
        int size = size();
        ComplexArray result = new ComplexArray(size);
        
        int kernelStart = kernel.getStart();
        int kernelEnd = kernel.getEnd();
        
        
        // Only the real part is convolved. Every imaginary part of the result stays 0, and the
        // result is in (real, imaginary) form.
        for (int i = 0; i < size; i++) {
            double value = 0;
            
            // Convolve with this index.  Indices past the ends of the array are clamped to the ends.
            
            for (int k = kernelStart; k <= kernelEnd; k++) {
                int index = i + k;
                // With size 5 and kernel -3..3, at i = 1 the offset k = -3 reads index 0, and at i
                // = 4 the offset k = 2 reads index 4.
                if (index < 0)
                    index = 0;
                if (index >= size)
                    index = size - 1;
                
                value += getReal(index) * kernel.getCoefficient(k);
            }
            
            result.setReal(i, value);
        }
        
        return result;
    }
}
