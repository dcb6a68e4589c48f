/*
 * Holds an arithmetic expression as an infix list in which operands and binary operations
 * alternate. It derives a postfix list from that by operation priority and evaluates the postfix
 * list with a reusable stack of doubles. Text handed to parse goes through ExprParser, and the
 * postfix list is rebuilt once at the end; outside parsing, addElement and removeElement rebuild
 * it after each change. Operands can be constants, fields, conditionals or nested MathExpr
 * instances; a nested one with no metadata or function provider of its own takes them from its
 * parent chain. Both stacks live on the instance, so one expression must not be evaluated or
 * rebuilt from two threads at once.
 */
package com.zalrizo.util.expr.math;

import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.ExprUtils;
import com.zalrizo.util.expr.IBoundedInText;
import com.zalrizo.util.expr.IExpression;
import com.zalrizo.util.expr.INumberConverter;
import com.zalrizo.util.expr.jj.ExprParser;
import com.zalrizo.util.expr.jj.ParseException;
import com.zalrizo.util.expr.jj.TokenMgrError;
import com.zalrizo.util.expr.math.functions.ICustomFunctionProvider;
import com.zalrizo.util.expr.math.operations.BitANDBinaryOperation;
import com.zalrizo.util.expr.math.operations.BitORBinaryOperation;
import com.zalrizo.util.expr.math.operations.DivBinaryOperation;
import com.zalrizo.util.expr.math.operations.IBinaryMathOperation;
import com.zalrizo.util.expr.math.operations.IUnaryOperation;
import com.zalrizo.util.expr.math.operations.LeftShiftBinaryOperation;
import com.zalrizo.util.expr.math.operations.MinusBinaryOperation;
import com.zalrizo.util.expr.math.operations.ModBinaryOperation;
import com.zalrizo.util.expr.math.operations.MultBinaryOperation;
import com.zalrizo.util.expr.math.operations.PlusBinaryOperation;
import com.zalrizo.util.expr.math.operations.PowerBinaryOperation;
import com.zalrizo.util.expr.math.operations.RightShiftBinaryOperation;
import com.zalrizo.util.expr.visitor.IExprVisitor;
import com.zalrizo.util.lockchecker.NotThreadSafeMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Math expression. Consists of fields/text/numbers with math operations
 */
@NotThreadSafe
public class MathExpr implements IBoundedInText, IMathEvaluatable, IMathExprElement, Cloneable
{
	/**
	 * Only listed here and handed out by getAvailableFunctions, which returns this same array
	 * rather than a copy.
	 */
	protected static final String [] availableFunctions_ = {"ABS", "ROUND", "MIN", "MAX", "SQRT", "EXP", "SIN", "COS", "currentTime", "currentDate", "date", "currentHour", "currentMinute", "time", "timeOffset", "convertTimeOnly", "convertToType"};
	public static String[] getAvailableFunctions() { return availableFunctions_; }
	
	/**
	 * Shared operation instances. The conversion compares them only through getPriority, and
	 * evaluation calls perform with the left operand first.
	 */
	public static final IBinaryMathOperation PLUS = PlusBinaryOperation.VALUE; 
	public static final IBinaryMathOperation MINUS = MinusBinaryOperation.VALUE;
	public static final IBinaryMathOperation MULT = MultBinaryOperation.VALUE;
	public static final IBinaryMathOperation DIV = DivBinaryOperation.VALUE;
	public static final IBinaryMathOperation MOD = ModBinaryOperation.VALUE;
	public static final IBinaryMathOperation POWER = PowerBinaryOperation.VALUE;
	public final static IBinaryMathOperation BITOR = BitORBinaryOperation.VALUE;
	public final static IBinaryMathOperation BITAND = BitANDBinaryOperation.VALUE;
	public final static IBinaryMathOperation LSHIFT = LeftShiftBinaryOperation.VALUE;
	public final static IBinaryMathOperation RSHIFT = RightShiftBinaryOperation.VALUE;

	public static final String RIGHT_PARENTHESES_STR = ")";	
	public static final String LEFT_PARENTHESES_STR = "(";	
	public static final String VALUE_LEFT_PARENTHESES_STR = "[";	
	public static final String VALUE_RIGHT_PARENTHESES_STR = "]";
	
	/**
	 * Math expression's content in infix view.
	 * 
	 * Remarks: contains elements of IMathElement (in case of odd position - IMathExprElement, even - IBinaryMathOperation)
	 */	
	private List<IMathElement> elements;
	
	/**
	 * Parent math expression, for sub-expressions only  
	 */
	private MathExpr parent = null;
	
	/**
	 * Metadata for expression. This used for converting fields to the text 
	 * view and performing evaluation. 
	 */
	private IFieldsMetaData fieldsMetaData = null;
	
	/**
	 * Whether tags are used for fields.
	 */
	private boolean useTagsForFields = false;
	
	/**
	 * As with fieldsMetaData, a null here makes getCustomFunctionProvider fall back to the parent
	 * chain.
	 */
	private ICustomFunctionProvider customFunctionProvider;
	
	public void setUseTagsForFields(boolean useTagsForFields) {
		this.useTagsForFields = useTagsForFields;
	}

	public boolean isUseTagsForFields() {
		return useTagsForFields;
	}

	/**
	 * Math expression's content in postfix (Polish postfix) view 
	 */
	private List<IMathElement> polishList;
	
	/**
	 * Scratch stack for convertInfixExprToPolishPostfix, cleared at the start of each conversion;
	 * it only ever holds binary operations.
	 */
	private Stack<IMathElement> operatorStack = new Stack<IMathElement>();
	/**
	 * Reused by both evaluate overloads and cleared at their start, so nothing is allocated per
	 * evaluation.
	 */
	private EvaluationStack evaluationStack = new EvaluationStack();
	
	/** if the math expression was parsed from text, the bounds in source text are specified */
	private Bounds bounds = null;
	
	public IUnaryOperation getUnaryOperation() {
		return null;
	}
	
	public MathExpr getParent() {
		return this.parent;
	}
	
	public void setParent(MathExpr parent) {
		this.parent = parent;
	}
		
	@Deprecated
	public String [] getFieldNames() {
		return ExprUtils.getFieldNames(this);
	}
	
	/**
	 * Completely non synchronized
	 */
	@NotThreadSafeMethod
	public double evaluate(IValueFiller valueFiller) throws ExprException {		
		// Discards anything left by an earlier call, including one that ended in an exception.
		evaluationStack.removeAllElements();
		
		for(int i=0; i<polishList.size(); i++) {
			Object n = polishList.get(i);
			if(n instanceof IBinaryMathOperation) {
				IBinaryMathOperation operation = (IBinaryMathOperation)n;
				// The right operand was pushed last, so it is popped first; for postfix a b - the
				// result is a - b, not b - a.
				final double op2 = evaluationStack.pop();
				final double op1 = evaluationStack.pop();
				evaluationStack.push(operation.perform(op1, op2));
			}
			else {
				double value;
				// Constants give their number directly. Fields, conditionals and nested
				// expressions evaluate recursively with the same filler. Any other element counts
				// as NaN.
				if(n instanceof IMathExprValue)
					value = ((IMathExprValue)n).getNumber();
				else if(n instanceof IMathEvaluatable) 
					value = ((IMathEvaluatable)n).evaluate(valueFiller);
				else
					value = Double.NaN;

				// The cast holds because the postfix list contains only binary operations and
				// IMathExprElement operands. The unary operation applies once the operand's value
				// is known.
				IUnaryOperation unaryOperation = ((IMathExprElement)n).getUnaryOperation();
				if(unaryOperation!=null)
					value = unaryOperation.perform(value);
				evaluationStack.push(value);
			}
		}
		// An empty postfix list, as after the no-argument constructor, yields NaN. Otherwise the
		// top value is the result: postfix 2 3 4 * + leaves 14.
		if(evaluationStack.empty())
			return Double.NaN;
		else
			return evaluationStack.pop();
	}

	/**
	 * Completely non synchronized
	 */
	@NotThreadSafeMethod
	public double evaluate(final IValueProvider scope, final INumberConverter numberConverter) throws ExprException 
	{		
		// Same walk as the filler overload, but operands read their values through scope and the
		// converter.
		evaluationStack.removeAllElements();
		
		for(int i=0; i<polishList.size(); i++) {
			Object n = polishList.get(i);			
			if(n instanceof IBinaryMathOperation) {
				IBinaryMathOperation operation = (IBinaryMathOperation)n;
				final double op2 = evaluationStack.pop();
				final double op1 = evaluationStack.pop();				
				evaluationStack.push(operation.perform(op1, op2));
			}
			else {
				double value;
				if(n instanceof IMathExprValue)
					value = ((IMathExprValue)n).getNumber();
				else if(n instanceof IMathEvaluatable) 
					value = ((IMathEvaluatable)n).evaluate(scope, numberConverter);
				else
					value = Double.NaN;
				IUnaryOperation unaryOperation = ((IMathExprElement)n).getUnaryOperation();
				if(unaryOperation!=null)
					value = unaryOperation.perform(value);
				evaluationStack.push(value);				
			}
		}

		if(evaluationStack.empty())
			return Double.NaN;
		else
			return evaluationStack.pop();
	}
	
	/**
	 * Must follow every change to elements, because both evaluate methods read only polishList.
	 */
	protected void updatePolishList(){
		polishList  = convertInfixExprToPolishPostfix(elements);
	}
	
	/**
	 * Both lists start empty, so evaluate returns NaN until elements are added.
	 */
	public MathExpr() {
		super();
		elements = new ArrayList<IMathElement>();
		updatePolishList();
	}
	
	public MathExpr(String text) throws ExprException {
		this(null, text);
	}

	public MathExpr(IFieldsMetaData fieldsMetaData, String text) throws ExprException
	{
		this(fieldsMetaData, null, text);
	}

	/**
	 * Metadata and provider are set before parse, so the parsed elements can reach them through
	 * this object. Null or empty text is rejected before parsing.
	 */
	public MathExpr(IFieldsMetaData fieldsMetaData, ICustomFunctionProvider customFunctionProvider, String text) throws ExprException
	{
		super();

		elements = new ArrayList<IMathElement>();
		setFieldsMetaData(fieldsMetaData);
		setCustomFunctionProvider(customFunctionProvider);
		if(text == null || text.length() == 0) {
			throw new ExprException("Cannot create empty math expression");
		}	
		else
			parse(text);		
	}

	public void parse(final String exprText) throws ExprException {
		try {		
			// While the flag is set, addElement and removeElement do not rebuild the postfix list;
			// it is built once after parsing. Parser and token errors are both wrapped in
			// ExprException together with the source text.
			parsing = true;
			ExprParser.parse(this, exprText);
			parsing = false;
			updatePolishList();
		} catch (ParseException e) {
			throw new ExprException("Wrong math expression: "+exprText+". "+e.getMessage(), e);
		}
		catch(TokenMgrError e) {
			throw new ExprException("Wrong math expression: "+exprText+". "+e.getMessage(), e);
		}
	}

	/**
	 * Even indexes must hold operands and odd indexes operations. A Number is wrapped through
	 * doubleValue, so Integer 5 becomes the constant 5.0. Anything in the wrong slot throws
	 * IllegalArgumentException naming its index, and an empty array gives an empty expression.
	 */
	public MathExpr(Object [] elementList) {
		elements = new ArrayList<IMathElement>(elementList.length);
		for(int i=0; i<elementList.length; i++) {
			IMathElement e;
			if(i % 2 == 0) {
				if(elementList[i] instanceof Number) {
					e = new DefaultMathExprElement(((Number)elementList[i]).doubleValue());
				}
				else if(elementList[i] instanceof IMathExprElement)
					e = (IMathExprElement)elementList[i];
				else
					throw new IllegalArgumentException("Incorrect argument <content> - each even element should be IMathExprElement or Number\n"
							+ "but element "+i+" is not");
			}
			else {
				if(elementList[i] instanceof IBinaryMathOperation)
					e = (IBinaryMathOperation)elementList[i];
				else
					throw new IllegalArgumentException("Incorrect argument <content> - each odd element should be IBinaryMathOperation\n"
							+ "but element "+i+" is not");
			}
			((List)elements).add(e);
		}
		updatePolishList();
	}

	/**
	 * Returns the live list; editing it directly skips updatePolishList, so evaluation keeps the
	 * old postfix form.
	 */
	public List<IMathElement> getElements() {
		return elements;
	}
	
	/**
	 * Returns the first non-null metadata going up the parent chain, or null at the root.
	 */
	public IFieldsMetaData getFieldsMetaData() {
		if(fieldsMetaData!=null)
			return fieldsMetaData;
		else if(getParent()!=null)
			return getParent().getFieldsMetaData();
		else
			return null;
	}
	
	public void setFieldsMetaData(IFieldsMetaData fieldsMetaData) {
		this.fieldsMetaData = fieldsMetaData;
	}
	
	public void setCustomFunctionProvider(ICustomFunctionProvider customFunctionProvider)
	{
		this.customFunctionProvider = customFunctionProvider;
	}
	
	public ICustomFunctionProvider getCustomFunctionProvider()
	{
		if(customFunctionProvider!=null)
			return customFunctionProvider;
		else if(getParent()!=null)
			return getParent().getCustomFunctionProvider();
		else
			return null;
	}
		
	/**
	 * The method can be applied only if expression length is even, 
	 * see {@link MathExpr}
	 *  
	 * @param element any element of MathExpr E, which follows the IExpression G, gives new expression G @ E,
	 * e.g.  a+b, c*d -> a+b*c*d, (((a+b)*c)-d -> (((a+b)*c)-d)^(x-sin(z))	 
	 */
	public void addElement(IMathExprElement element)
	{
		// Keeps alternation: an operand is accepted only on an empty list or after an operation,
		// so two operands can never be adjacent.
		if(elements.size()>0 && !(elements.get(elements.size()-1) instanceof IBinaryMathOperation))
			throw new IllegalArgumentException("Method addElement(element) can be applied only if expression ends with operation");
		
		elements.add(element);

		if(!parsing) {
			updatePolishList();
		}
	}

	/**
	 * Removes by index without checking alternation, so the caller must keep operands and
	 * operations alternating.
	 */
	public IMathElement removeElement(int index) {
		IMathElement element = elements.remove(index);

		if(!parsing) {
			updatePolishList();
		}
		return element;
	}

	/**
	 * The method can be applied only if expression length is odd
	 * see {@link MathExpr}
	 */
	public void addOperation(IBinaryMathOperation operation)
	{
		// An operation needs a preceding operand. Unlike addElement, this does not rebuild the
		// postfix list; that waits for the next addElement or removeElement outside parsing, or
		// the end of parse.
		if(elements.size()==0 || !(elements.get(elements.size()-1) instanceof IMathExprElement))
			throw new IllegalArgumentException("Method addOperation(operation) can be applied only for non-empty expression which ends with element");
		
		elements.add(operation);
	}
	
	public void initialize()
	{
		// Clears in place; the postfix list is emptied as well, so evaluate returns NaN until it
		// is rebuilt.
		if(elements!=null)
			elements.clear();
		else
			elements = new ArrayList<IMathElement>();
		
		if(polishList!=null)
			polishList.clear();
	}
	
	@Override
	public String toString()
	{
		return ExprUtils.toString(this);
	}
		
	public void accept(IExprVisitor visitor) {
		visitor.visit(this);
	}
		
	/**
	 * Operands go straight to the output. op tracks the last operation pushed, and each new
	 * operation is compared with it by priority. An equal priority pops one operation first, which
	 * groups left to right: a - b - c becomes a b - c -. A higher priority is simply pushed on
	 * top.
	 */
	protected List<IMathElement> convertInfixExprToPolishPostfix(final List<IMathElement> infExpr)
	{
		operatorStack.removeAllElements();
		List<IMathElement> polishList = new ArrayList<IMathElement>(infExpr.size());
		IBinaryMathOperation op = null;
		for(Object n: infExpr){
			if(n instanceof IMathExprElement)
			{
				polishList.add((IMathExprElement)n);
			}
			else
			{
				if (n instanceof IBinaryMathOperation)
				{
					if (op == null)
					{
						operatorStack.push((IMathElement)n);
						op = (IBinaryMathOperation)n;
					}
					else 
					{
						int otherPriority = ((IBinaryMathOperation)n).getPriority();
						int thisPriority = op.getPriority();
						if (otherPriority == thisPriority)
						{
							polishList.add((operatorStack.pop()));
							operatorStack.push((IMathElement)n);
							op = (IBinaryMathOperation)n;
						}
						else if (otherPriority > thisPriority)
						{
							operatorStack.push((IMathElement)n);
							op = (IBinaryMathOperation)n;
						}
						else
						{
							// A lower priority pops every stacked operation of at least its own
							// priority. If * ranks above +, then a * b + c pops * when + arrives
							// and ends as a b * c +.
							while ((!operatorStack.isEmpty())&&(otherPriority<= ((IBinaryMathOperation)operatorStack.peek()).getPriority()))
							{
								polishList.add(operatorStack.pop());
							}
							operatorStack.push((IMathElement)n);
							op = (IBinaryMathOperation)n;
						}
					}
				}
				else
				{
					throw new IllegalArgumentException("argument <expression> should contain IBinaryMathOperation or IMathExprElement\n"
							+ "but contains "+n);
				}
			}
			
		}
		
		// Leftover operations leave in stack order, with the last pushed first: a + b * c yields a
		// b c * +.
		while (!operatorStack.empty())
		{
			polishList.add(operatorStack.pop());		
		}
		return polishList;
	}
	
	/**
	 * Growable stack of primitive doubles. It starts with 10 slots and grows to length*2+1 when
	 * full (10, 21, 43). pop decrements size before reading and leaves the slot as it is;
	 * removeAllElements only resets size.
	 */
	public static class EvaluationStack implements Cloneable {
		private double []values = new double[10];
		private int size = 0;
		
		public final void push(double value) {
			ensurePosition(size);
			values[size] = value;
			size++;
		}
		
		public final double pop() {
			size--;
			return values[size];
		}
		
		public final boolean empty() {
			return size == 0;
		}
		
		public final void removeAllElements() {	
			size = 0;
		}
		
		protected final void ensurePosition(int size) {
			if(size == values.length) {
				double [] newValues = new double[values.length*2+1];
				System.arraycopy(values, 0, newValues, 0, values.length);
				values = newValues;
			}
		}
		
		/**
		 * Copies the array so that pushes on the clone never write into the original's slots.
		 */
		public Object clone() throws CloneNotSupportedException {
			EvaluationStack res = (EvaluationStack)super.clone();
			res.size = this.size;
			res.values = this.values.clone();
			return res;
		}
	};
	
	public void setBounds(Bounds bounds) {
		this.bounds = bounds;
	}
	
	public Bounds getBounds() {
		return bounds;
	}
	
	@Override
	public int hashCode() {
		// Based on the text only, which agrees with equals because equal expressions must print
		// the same text.
		return toString().hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		
		if(obj instanceof MathExpr) {
			MathExpr mathExpr = (MathExpr)obj;			
			if(!this.toString().equals(mathExpr.toString()))
				return false;

			// compare field metadata contained in expression
			Object[] fieldIds = this.fieldsMetaData != null ? this.fieldsMetaData.getAllFieldIds() : null;
			Object[] fieldIds2 = mathExpr.fieldsMetaData != null ? mathExpr.fieldsMetaData.getAllFieldIds() : null;
			
			// After the text matches, only the metadata set directly on each expression is
			// compared, not metadata inherited from a parent. Both absent counts as equal; one
			// absent counts as different.
			if(fieldIds == null && fieldIds2 == null ) {
				return true;
			}
			if(fieldIds == null && fieldIds2 != null || fieldIds != null && fieldIds2 == null ) {
				return false;				
			}
			if(fieldIds != null && (fieldIds.length != fieldIds2.length)) {
				return false;				
			}
			
			// Each field id of this expression is looked up in both; identifier, type and whether
			// the field has values must all match.
			for(int i = 0; i < fieldIds.length; i++) {
				IFieldMetaData fieldMetaData1 = this.fieldsMetaData.getFieldMetaDataById(fieldIds[i]);
				IFieldMetaData fieldMetaData2 = mathExpr.fieldsMetaData.getFieldMetaDataById(fieldIds[i]);
				if(fieldMetaData2 == null) {
					return false;
				}
				if(!fieldMetaData1.getIdentifier().equals(fieldMetaData2.getIdentifier())) {
					return false;
				}
				if(fieldMetaData1.getType() != fieldMetaData2.getType()) {
					return false;
				}
				
				if(fieldMetaData1.hasValues() != fieldMetaData2.hasValues()) {
					return false;					
				}
				if(fieldMetaData1.hasValues()) {
					Object[] values1 = fieldMetaData1.getValueArray();
					Object[] values2 = fieldMetaData2.getValueArray();
					
					if(values1 == null && values2 != null || values1 != null && values2 == null ) {
						return false;
					}
					if(values1 != null && (values2.length != values1.length)) {
						return false;				
					}
					// Value arrays of equal length are compared by membership, so order does not
					// matter: [1,2] matches [2,1]. Each value's descriptions must be equal or both
					// null.
					for(int j = 0; j < values1.length; j++) {
						if(UtilityFunctions.indexOfInArray(values1[j], values2) == -1) {
							return false;							
						}
						Object descr1 = fieldMetaData1.getValueDescription(values1[j]);
					 	Object descr2 = fieldMetaData2.getValueDescription(values1[j]);
						if(descr1 != null && !descr1.equals(descr2) || (descr2 != null && !descr2.equals(descr1))) {
							return false;
						}
					}	
				}								
			}
			return true;
		}
		else
			return false;
	}	
	
	@Override
	public MathExpr clone() throws CloneNotSupportedException {				
		// super.clone copies references, so the evaluation stack and both lists get their own
		// copies. elements stays a shallow copy, while evaluatable polishList entries, such as
		// fields and nested expressions, are replaced by clones. The clone therefore evaluates
		// into its own field buffers, and its two lists hold different objects for those entries.
		MathExpr mathExpr = (MathExpr) super.clone();
		mathExpr.evaluationStack =(EvaluationStack)this.evaluationStack.clone();
		mathExpr.elements = (ArrayList<IMathElement>)((ArrayList<IMathElement>)this.elements).clone();
		mathExpr.polishList = (ArrayList<IMathElement>)((ArrayList<IMathElement>)this.polishList).clone();
		for(int i=0; i<polishList.size(); i++) {
			if(polishList.get(i) instanceof IMathEvaluatable)
				mathExpr.polishList.set(i, (IMathElement)((IExpression)(IMathEvaluatable)polishList.get(i)).clone());
		}
		return mathExpr;
	}

	/**
	 * True only while ExprParser.parse runs inside parse; it defers the postfix rebuild in
	 * addElement and removeElement.
	 */
	private boolean parsing = false;
}
