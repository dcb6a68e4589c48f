package com.zalrizo.util.math;

/**
 * Predicts a dependent value from an independent value(or an independent 
 * value from a dependent).
 */
public class LeastSquaresEstimate extends BaseCalculation 
{
    /**
     * Running sums of y, x, x squared and x times y; add and remove keep them in step so samples
     * can be withdrawn without a rebuild.
     */
    protected double dependentValues_;
    protected double explanatoryValues_;

    protected double squaredExplanatoryValues_;
    protected double multipliedExplanatoryDependentValues_;

    /**
     * The dependent variable can then be plugged into the regression 
     * equation to predict a value for and independent value. 
     *
     * @return The predicted independent value for a dependent value.
     */
    public double getExplanatoryValuePrediction(
            double dependentValuePrediction) 
    {
        // With a zero slope the division below yields infinity or NaN rather than an exception.
        double yxSlope = calculateSlope();
        double yIntercept_ = calculateYIntercept(yxSlope);

        return (dependentValuePrediction - yIntercept_) / yxSlope;
    }

    /**
     * The independent variable can then be plugged into the regression 
     * equation to predict a value for a dependent value. 
     *
     * @return The predicted dependent value for a independent value.
     */
    public double getDependentValuePrediction(
            double explanatoryValuePrediction) 
    {
        double yxSlope = calculateSlope();

        return yxSlope * explanatoryValuePrediction 
            + calculateYIntercept(yxSlope);
    }

    /**
     * The <code>y</code> intercept value can be calculated.
     *
     * @return The least square <code>y</code> intercept.
     */
    public double calculateYIntercept(double yxSlope) {
        // A sample count of zero gives NaN or infinity, since this is double division.
        int sampleCount = getSampleCount();

        // Intercept is mean(y) minus slope times mean(x); for points (1,2),(2,4): 6/2 - 2*3/2 = 0.
        return dependentValues_ / sampleCount 
            - (yxSlope * explanatoryValues_) / sampleCount;
    }

    /**
     * The <code>dependentvalue</code> to <code>explanatoryvalue</code> 
     * slope can be calculated.
     *
     * @return The <code>dependentvalue</code> to <code>explanatoryvalue</code> 
     *         least square slope.
     */
    public double calculateSlope() {
        int sampleCount = getSampleCount();

        // Slope is (Sxy - Sx*Sy/n) / (Sxx - Sx^2/n); for points (1,2),(2,4): (10 - 18/2)/(5 - 9/2)
        // = 2. Equal x values make the denominator zero.
        return (multipliedExplanatoryDependentValues_ 
            - (dependentValues_ * explanatoryValues_) / sampleCount) 
            / (squaredExplanatoryValues_ - (explanatoryValues_  
            * explanatoryValues_ / sampleCount));
    }

    public void add(
            double explanatoryValue, 
            double dependentValue) 
    {
        // The sample count is not updated here; the owning calculator must count samples for the
        // results to be right.
        dependentValues_ += dependentValue;

        multipliedExplanatoryDependentValues_ +=
            dependentValue * explanatoryValue;
        squaredExplanatoryValues_ += explanatoryValue * explanatoryValue;

        explanatoryValues_ += explanatoryValue;
    }

    /**
     * Only exact inverses of earlier add calls keep the sums meaningful; floating-point rounding
     * may leave small residues.
     */
    public void remove(
            double explanatoryValue, 
            double dependentValue) 
    {
        dependentValues_ -= dependentValue;

        multipliedExplanatoryDependentValues_ -=
            dependentValue * explanatoryValue;
        squaredExplanatoryValues_ -= explanatoryValue * explanatoryValue;

        explanatoryValues_ -= explanatoryValue;
    }

    @Override
    public void reset() {
        dependentValues_ = 0.0;
        explanatoryValues_ = 0.0;

        squaredExplanatoryValues_ = 0.0;
        multipliedExplanatoryDependentValues_ = 0.0;
    }

}
