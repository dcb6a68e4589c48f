package com.zalrizo.util.expr.bool;

import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.IBoundedInText;
import com.zalrizo.util.expr.IExpression;
import com.zalrizo.util.expr.visitor.IExprVisitor;

/**
 * Element which can be evaluated 
 * It can be either boolean expression element or boolean expression
 *
 */
public interface IEvaluatable extends IBoundedInText, IExpression 
{
    /**
     * Evaluates the boolean expression using the values from the <code>valueFiller</code>.
     *
     * @param valueFiller value filler from which values must be taken
     * @return true if condition represented by this boolean expression is true, false otherwise
     *
     * @throws ExprException 
     */
	public boolean evaluate(IValueFiller valueFiller) throws ExprException;

    /**
     * Evaluates the boolean expression using the values from the <code>valueProvider</code>.
     *
     * @param valueProvider value provider from which values must be taken
     * @return true if condition represented by this boolean expression is true, false otherwise
     *
     * @throws ExprException 
     */
	public boolean evaluate(IValueProvider valueProvider) throws ExprException;
	
	/**
	 * Sets or changes parent boolean element - element which contains this expression.
	 *  
	 * @param parent new parent of this expression
	 */
	public void setParent(BoolExpr parent);

	/**
	 * base class for IEvaluatables without bounds support
	 */
	abstract class ConstEvaluatable implements IEvaluatable
	{
		@Override
		public void setParent(BoolExpr parent)
		{
			// empty
		}
		
		@Override
		public void setBounds(Bounds bounds)
		{
			// Constants have no position in text; callers that ask for bounds get
			// UnsupportedOperationException.
			throw new UnsupportedOperationException();
		}
		
		@Override
		public Bounds getBounds()
		{
			throw new UnsupportedOperationException();
		}
		
		@Override
		public IExpression clone() throws CloneNotSupportedException
		{
			// Cloning is refused, so a constant cannot be wrapped by code that clones its
			// expression, such as ThreadLocalBoolExpr.
			throw new CloneNotSupportedException();
		}
		
		@Override
		public void accept(IExprVisitor v)
		{
			throw new UnsupportedOperationException();
		}
		
		
	}

	/**
	 * constant which always evaluates to true
	 */
	public static class AlwaysTrue extends ConstEvaluatable
	{
		@Override
		public boolean evaluate(IValueProvider valueProvider)
		{
			return true;
		}
		
		@Override
		public boolean evaluate(IValueFiller valueFiller)
		{
			return true;
		}
		
		@Override
        public String toString() {
            return "AlwaysTrue";
        }
	}

	/**
	 * constant which always evaluates to false
	 */
	public static class AlwaysFalse extends ConstEvaluatable
	{
		@Override
		public boolean evaluate(IValueProvider valueProvider)
		{
			return false;
		}
		
		@Override
		public boolean evaluate(IValueFiller valueFiller)
		{
			return false;
		}
		
		@Override
        public String toString() {
            return "AlwaysFalse";
        }
	}

}
