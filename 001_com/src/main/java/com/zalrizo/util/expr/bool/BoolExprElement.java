package com.zalrizo.util.expr.bool;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.ExprUtils;
import com.zalrizo.util.expr.IBoundedInText;
import com.zalrizo.util.expr.IField;
import com.zalrizo.util.expr.bool.arguments.IArgumentsComparator;
import com.zalrizo.util.expr.math.MathExpr;
import com.zalrizo.util.expr.visitor.IExprVisitor;
import com.zalrizo.util.value.Value;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Boolean expression element. Boolean expression consists of such elements and
 * checks if simple condition is fulfilled.
 * 
 */
public class BoolExprElement implements IEvaluatable, Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	// Left argument of boolean expression: field or simple value, or maybe
	// even nested expression
	private Object leftArg;

	/**
	 * Operation of this boolean expression.
	 */
	private char operation;

	// Right argument of boolean expression: field or simple value, or maybe
	// even nested expression
	private Object rightArg;

	private boolean hasNotOperation = false; // if element is preceded with NOT
												// operation we must apply it.

	// bounds of this element in the parsed text
	private IBoundedInText.Bounds bounds = null;

	private IArgumentsComparator comparator;

	private BoolExpr parent = null;

	private Value leftValue; // used when left argument is a field value needs
								// to be filled/retrieved
	private Value rightValue; // used when right argument is a field value needs
								// to be filled/retrieved

	private IFieldMetaData leftFieldMetaData;
	
	private Pattern pattern;

	/**
	 * Constructs new boolean expression. It is constructed from prepared left
	 * and right arguments. In a range operation rightArg must be
	 * Object[2] containing two arguments: minimal and maximal in range. In
	 * a list operation rightArg must be List - list of comparable
	 * objects, use setBounds to set bounds
	 * 
	 * @param left
	 * @param op
	 * @param right
	 * @param comparator
	 * @param leftFieldMetaData
	 */
	public BoolExprElement(Object left, char op, Object right, IArgumentsComparator comparator, IFieldMetaData leftFieldMetaData) {
		if (comparator == null) {
			throw new IllegalArgumentException("Comparator must not be null");
		}
		this.comparator = comparator;
		// The left argument is stored as given and may be null; addRightArgumentsToVector builds
		// such throwaway elements with a null left and operation '\0'.
		this.leftArg = left;	
		this.operation = op;
		if (null != right) {
			setRightArg(right);
		}
		
		leftValue = new Value();
		rightValue = new Value();

		this.leftFieldMetaData = leftFieldMetaData;
		// The pattern is compiled once here, so this operation needs a non-null right argument at
		// construction; a null right leaves rightArg unset and toString() throws.
		if (this.operation == BoolExpr.MATCHES_OP) {
			pattern = Pattern.compile(rightArg.toString());
		}
	}


	public Object getLeftArgument() {
		return this.leftArg;
	}

	public IFieldMetaData getLeftFieldMetaData() {
		return this.leftFieldMetaData;
	}

	public char getOperation() {
		return this.operation;
	}

	/**
	 * Range, list and the null-check operation never count as simple, whatever the right argument
	 * holds, nor do field or MathExpr arguments.
	 */
	public boolean isRightArgSimple() {
		return operation != BoolExpr.BETWEEN_OP
				&& operation != BoolExpr.IN_OP
				&& operation != BoolExpr.IS_NULL_OP && !(rightArg instanceof IField)
				&& !(rightArg instanceof MathExpr);
	}

	public boolean isRightArgField() {
		return rightArg instanceof IField;
	}

	public boolean isLeftArgField() {
		return leftArg instanceof IField;
	}

	public boolean isRightArgRange() {
		return operation == BoolExpr.BETWEEN_OP;
	}

	public boolean isRightArgList() {
		return operation == BoolExpr.IN_OP;
	}

	public Object getRightArg() {
		return rightArg;
	}

	public Object getRightArgAsSimple() {
		if (!isRightArgSimple()) {
			throw new IllegalStateException("Right argument is not simple.");
		}
		return rightArg;
	}
	
	public IField getLeftArgAsField() {
		if (!isLeftArgField()) {
			throw new IllegalStateException("Left argument is not a field.");
		}
		return (IField) leftArg;
	}

	public IField getRightArgAsField() {
		if (!isRightArgField()) {
			throw new IllegalStateException("Right argument is not a field.");
		}
		return (IField) rightArg;
	}

	public Object[] getRightArgAsRange() {
		if (operation != BoolExpr.BETWEEN_OP) {
			throw new IllegalStateException("Right argument is not a range.");
		}
		return (Object[]) rightArg;
	}

	public List getRightArgAsList() {
		if (operation != BoolExpr.IN_OP) {
			throw new IllegalStateException("Right argument is not a list.");
		}
		return (List) rightArg;
	}
	
	/**
	 * Prefers the tag and falls back to the identifier. A filler that fills neither raises
	 * ExprException, while a provider returning null for both yields null with no error. Filled
	 * results reuse leftValue or rightValue, so one element must not be evaluated from two threads
	 * at once.
	 */
	private Object fillFieldValue(IField field, Object valueFillerOrProvider,
			boolean bFillLeftValue) throws ExprException {
		Object fieldValue = null;
		if (valueFillerOrProvider instanceof IValueFiller) {
			Value value = bFillLeftValue ? leftValue : rightValue;
			boolean bFilled = false;
			// tag -1 means the field has no tag, so it is looked up by identifier only
			if (field.getTag().intValue() != -1) {
				bFilled = ((IValueFiller) valueFillerOrProvider).fillValue(field.getTag(), value);
			}
			if (!bFilled) {
				if (!((IValueFiller) valueFillerOrProvider).fillValue(field.getIdentifier(), value)) {
					throw new ExprException("Value filler has not filled the value for the tag="
							+ field.getTag() + ", id=\"" + field.getIdentifier() + "\"; expression '"
							+ toString() + "' cannot be evaluated");
				}
			} 
			fieldValue = value;
		} else if (valueFillerOrProvider instanceof IValueProvider) {
			if (field.getTag().intValue() != -1) {
				fieldValue = ((IValueProvider) valueFillerOrProvider).getValue(field.getTag());
			}
			if (fieldValue == null) {
				fieldValue = ((IValueProvider) valueFillerOrProvider).getValue(field.getIdentifier());
			}
		}
		return fieldValue;
	}

	/**
	 * Use to evaluate expression with preset right value filler
	 * 
	 * @param valueFiller
	 * @throws ExprException
	 */
	@Override
	public boolean evaluate(IValueFiller valueFiller) throws ExprException {
		return evaluateInternal(valueFiller);
	}

	/**
	 * Use to evaluate expression with preset right value provider
	 * 
	 * @param valueProvider
	 * @throws ExprException
	 */
	@Override
	public boolean evaluate(IValueProvider valueProvider) throws ExprException {
		return evaluateInternal(valueProvider);
	}

	/**
	 * Range and list results are final here because rightValue stays null for them, which skips
	 * the second stage; the NOT flag is applied last to every path.
	 */
	private boolean evaluateInternal(Object valueProviderFiller) throws ExprException {
		boolean result = false;

		Object leftValue = resolveArgument(this.leftArg, valueProviderFiller, true);
		Object rightValue = null;

		if (isRightArgRange()) { // special case: right argument is a range
			Object[] range = getRightArgAsRange();
			result = compareArguments(leftValue, BoolExpr.GT_EQ_OP,
					resolveArgument(range[0], valueProviderFiller, false))
					&& compareArguments(leftValue, BoolExpr.LT_EQ_OP, resolveArgument(range[1],
							valueProviderFiller, false));
		} else if (isRightArgList()) { // special case: right argument is a
										// vector of values

            List list = getRightArgAsList();

            // Set fields (metadata type 23) hold space-separated tokens, and every token must be
            // in the list. For example "a b" against list [a, b, c] is true, while "a d" is false.
            // An empty token set leaves the result true.
            if (null != leftValue && null != leftFieldMetaData &&
                    leftFieldMetaData.getType() == Value.typeMultipleValueString) {
                // if field is a set, we must check intersection of underlying values with the current list
                // if at least one is not in the list, we return false

                result = true;

                for (String token : UtilityFunctions.getTokens(leftValue.toString(), " "))  {
                    boolean bisInList = false;
                    for (Object aList : list) {
                        if (compareArguments(token, BoolExpr.EQ_OP, resolveArgument(aList, valueProviderFiller, false))) {
                            bisInList = true;
                            break;
                        }
                    }
                    if (!bisInList) {
                        result = false;
                        break;
                    }
                }
            } else { // field is a simple, not a set. We check if it values is in the list
                // An empty list leaves the result false.
                for (Object aList : list) {
                    result = compareArguments(leftValue, BoolExpr.EQ_OP, resolveArgument(aList,
                            valueProviderFiller, false));
                    if (result) {
                        break;
                    }
                }
            }
			
		} else if (this.operation == BoolExpr.IS_NULL_OP) {
			// Special case: if null operator is used then simple value
			// argument is not needed
			result = this.comparator.isArgumentNull(leftValue);
		} else { // not a special case: simple comparison
			rightValue = resolveArgument(this.rightArg, valueProviderFiller, false);
		}

		// A null resolved right argument leaves the result false (true after NOT), so a missing
		// field value never reaches the comparator.
		if (null != rightValue) {
			if (this.operation == BoolExpr.LIKE_OP) {
				result = this.comparator.isArgumentLike(leftValue, rightValue.toString(), false);
			}
			else if (this.operation == BoolExpr.LIKE_IC_OP) {
				result = this.comparator.isArgumentLike(leftValue, rightValue.toString(), true);
			}
			else if (this.operation == BoolExpr.EQ_IC_OP) {
                try {
                    result = this.comparator.compareIgnoringCase(leftValue, rightValue);
                } catch (CompareDifferentTypesException e) {
                    throw new ExprException(e);
                }
            } else if (this.operation == BoolExpr.MATCHES_OP) {
				// A null left value never matches.
				result = null != leftValue && pattern.matcher(leftValue.toString()).matches();
			} else if (this.operation == BoolExpr.IN_CSS_OP) {
				result = this.comparator.isArgumentInCommaSeparatedString(leftValue, rightValue.toString());
			} else {
				result = compareArguments(leftValue, this.operation, rightValue);
			}
		}

		if (this.hasNotOperation) {
			result = !result;
		}

		return result;
	}
	

	private Object resolveArgument(Object argument, Object argumentRetriever, boolean bIsLeftArg) throws ExprException {
		Object result = null;
		if (argument instanceof IField) { // values must be provided by given
											// value filler
			result = fillFieldValue((IField) argument, argumentRetriever, bIsLeftArg);
		} else if (argument instanceof MathExpr) {
			result = fillMathExprValue((MathExpr) argument, argumentRetriever, bIsLeftArg);
		} else {
			result = argument;
		}
		return result;
	}

	private boolean compareArguments(Object argument1, char operation, Object argument2)
			throws ExprException {
		boolean result = false;
		try {
			int cmp = this.comparator.compare(argument1, argument2);
			switch (cmp) {
			case Value.COMPARE_FIRST_IS_NULL:
			case Value.COMPARE_SECOND_IS_NULL:
				result = (operation == BoolExpr.NE_OP);
				break;
			case -1:
				result = (operation == BoolExpr.NE_OP || operation == BoolExpr.LT_OP || operation == BoolExpr.LT_EQ_OP);
				break;
			case 0:
				result = (operation == BoolExpr.EQ_OP || operation == BoolExpr.LT_EQ_OP
						|| operation == BoolExpr.GT_EQ_OP || operation == BoolExpr.IS_NULL_OP);
				break;
			case 1:
				result = (operation == BoolExpr.NE_OP || operation == BoolExpr.GT_OP || operation == BoolExpr.GT_EQ_OP);
				break;
			default: // we do not consider this as a normal condition
				GlobalSystem.getLogFacility().warning().write(
						"Unknown comparison result: " + cmp, new Exception());
				result = false;
				break;
			}
		} catch (CompareDifferentTypesException e) {
			throw new ExprException(e);
		}
		return result;
	}

	/**
	 * Adds all right argument values to the given list: a simple value is
	 * added as is, a range adds both of its bounds and a list adds each of its
	 * elements <br>
	 * Note: a simple value is added only if it is not null
	 * 
	 */
	public void addRightArgumentsToVector(List<Object> argumentsVector) {
		// MathExpr is checked before isRightArgSimple, since a MathExpr would otherwise fail as
		// neither simple nor a known type.
		if (rightArg instanceof MathExpr) {
			argumentsVector.add(rightArg);
		} else if (isRightArgField()) {
			argumentsVector.add(getRightArgAsField());
		} else if (isRightArgList()) {
			List list = getRightArgAsList();
			for (int i = 0; i < list.size(); i++)
			{
				// Each list item is wrapped in a temporary element so that nested fields,
				// expressions and nulls follow the same rules as a single right argument.
				new BoolExprElement(null, '\0', list.get(i), comparator, leftFieldMetaData).addRightArgumentsToVector(argumentsVector);
			}
		} else if (isRightArgSimple()) {
			Object nonEmptyArgumentValue = getRightArgAsSimple();

			if (null != nonEmptyArgumentValue) {
				argumentsVector.add(nonEmptyArgumentValue);
			}
		} else if (isRightArgRange()) {
			Object[] range = getRightArgAsRange();
			new BoolExprElement(null, '\0', range[0], comparator, leftFieldMetaData).addRightArgumentsToVector(argumentsVector);
			new BoolExprElement(null, '\0', range[1], comparator, leftFieldMetaData).addRightArgumentsToVector(argumentsVector);
		} else if (null != rightArg) {
			throw new IllegalArgumentException("Type of right argument is unknown");
		}
	}

	@Override
	public BoolExprElement clone() {
		BoolExprElement clone;
		try {
			clone = (BoolExprElement) super.clone();

			clone.bounds = (this.bounds != null) ? (IBoundedInText.Bounds) this.bounds.clone()
					: null;
			clone.leftArg = cloneLeftArg();
			clone.rightArg = cloneRightArg();
			clone.leftValue = (Value) leftValue.clone();
			clone.rightValue = (Value) rightValue.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
		return clone;
	}

	// subclasses can override this
	protected Object cloneLeftArg() throws CloneNotSupportedException {
		return cloneArgOfSimpleType(leftArg);
	}

	// subclasses can override this
	protected Object cloneRightArg() throws CloneNotSupportedException {
		// Only ArrayList is copied element by element; another List kind falls through and is
		// cloned as a single object.
		if (rightArg instanceof ArrayList) {
			List newarg = new ArrayList();
			List oldarg = (List) rightArg;

			Iterator it = oldarg.iterator();
			while (it.hasNext()) {
				newarg.add(cloneArgOfSimpleType(it.next()));
			}
			return newarg;
		} else if (rightArg instanceof Object[]) {
			Object[] newarg;
			Object[] oldarg = (Object[]) rightArg;
			newarg = new Object[oldarg.length];
			for (int j = 0; j < oldarg.length; j++) {
				newarg[j] = cloneArgOfSimpleType(oldarg[j]);
			}
			return newarg;
		} else {
			return cloneArgOfSimpleType(rightArg);
		}

	}

	/**
	 * Uses reflection because Cloneable does not expose a public clone(); non-Cloneable arguments
	 * are shared rather than copied. Every reflective failure is reported as
	 * CloneNotSupportedException.
	 */
	protected static Object cloneArgOfSimpleType(Object arg) throws CloneNotSupportedException {
		try {
			if (!(arg instanceof Cloneable)) {
				return arg;
			} else {
				Method cloneMethod = arg.getClass().getMethod("clone", (Class[]) null);
				return cloneMethod.invoke(arg, (Object[]) null);
			}
		} catch (NoSuchMethodException nsme) {
			throw new CloneNotSupportedException("Clone is not supported for argument " + arg);
		} catch (SecurityException se) {
			throw new CloneNotSupportedException("Clone is not supported for argument " + arg);
		} catch (IllegalAccessException iae) {
			throw new CloneNotSupportedException("Clone is not supported for argument " + arg);
		} catch (IllegalArgumentException iae) {
			throw new CloneNotSupportedException("Clone is not supported for argument " + arg);
		} catch (InvocationTargetException ite) {
			throw new CloneNotSupportedException("Clone is not supported for argument " + arg);
		}
	}

	// IBoundedInText:
	@Override
	public void setBounds(IBoundedInText.Bounds bounds) {
		this.bounds = bounds;
	}

	/**
	 * The check uses the current operation, so when called from the constructor, operation must
	 * already be set for range (exactly two elements) and list validation to apply.
	 */
	public void setRightArg(Object rightArg) {
		if (operation == BoolExpr.BETWEEN_OP
				&& (!(rightArg instanceof Object[]) || ((Object[]) rightArg).length != 2)) {
			throw new IllegalArgumentException("rightArg parameter must be Object[2]");
		} else if (operation == BoolExpr.IN_OP && !(rightArg instanceof List)) {
			throw new IllegalArgumentException("rightArg parameter must be List");
		}
		this.rightArg = rightArg;
	}

	@Override
	public IBoundedInText.Bounds getBounds() {
		return bounds;
	}

	public void setHasNotOperation(boolean hasNotOperation) {
		this.hasNotOperation = hasNotOperation;
	}

	public boolean getHasNotOperation() {
		return hasNotOperation;
	}

	public BoolExpr getParent() {
		return parent;
	}

	@Override
	public void setParent(BoolExpr parent) {
		this.parent = parent;
	}

	// subclasses can override it
	protected Object fillMathExprValue(MathExpr mathExpr, Object valueProviderFiller,
			boolean bFillLeftValue) throws ExprException {
		// Shares the same scratch Value that field filling uses for that side of the comparison.
		Value valueToFill = bFillLeftValue ? this.leftValue : this.rightValue;
		Object result = null;
		if (valueProviderFiller instanceof IValueFiller) {
			result = comparator.convertToValue(mathExpr.evaluate((IValueFiller) valueProviderFiller),
					valueToFill);
		} else if (valueProviderFiller instanceof IValueProvider) {
			result = comparator.convertToValue(mathExpr.evaluate((IValueProvider) valueProviderFiller, comparator),
					valueToFill);
		}
		return result;
	}

	@Override
	public void accept(IExprVisitor exprVisitor) {
		exprVisitor.visit(this);
	}

	/**
	 * Returns human readable presentation of this expression.
	 * 
	 * @return human readable presentation of this expression.
	 */
	@Override
	public String toString() {
		return ExprUtils.toString(this);
	}
}
