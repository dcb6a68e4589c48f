package com.zalrizo.util.expr.bool;

import com.zalrizo.util.BaseFieldMetaData;
import com.zalrizo.util.BaseFieldsMetaData;
import com.zalrizo.util.EventListenerList;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.ObjectHolder;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.expr.ExprUtils;
import com.zalrizo.util.expr.IBoundedInText;
import com.zalrizo.util.expr.IExpression;
import com.zalrizo.util.expr.IField;
import com.zalrizo.util.expr.IMacro;
import com.zalrizo.util.expr.bool.arguments.DefaultArgumentsBuilder;
import com.zalrizo.util.expr.bool.arguments.IArgumentsBuilder;
import com.zalrizo.util.expr.bool.arguments.ValueArgumentsBuilder;
import com.zalrizo.util.expr.bool.operations.AndBooleanOperation;
import com.zalrizo.util.expr.bool.operations.IBooleanOperation;
import com.zalrizo.util.expr.jj.ExprParser;
import com.zalrizo.util.expr.jj.ParseException;
import com.zalrizo.util.expr.jj.TokenMgrError;
import com.zalrizo.util.expr.math.functions.ICustomFunctionProvider;
import com.zalrizo.util.expr.visitor.IExprVisitor;
import com.zalrizo.util.lockchecker.NotThreadSafeMethod;
import com.zalrizo.util.value.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Represents boolean expression like (arg1 <> 22 OR arg2 <>'10' OR arg1 <> 'auto') AND
 * (arg3 <> 33)<br><br>
 *
 * Boolean expression consists of one or more items. Items can be BoolExpr or BoolExprElement.
 * BoolExprElement is a template for expressions like <b>(arg1 <> 22)</b> or
 * <b>(arg1 not null)</b><br>
 * BoolExprElement should not contain internal boolean expressions, BoolExpr should contain only
 * internal expressions or BoolExprElement's.<br>
 *
 * Operations between nodes of the expression tree are implementations of
 * {@link IBooleanOperation}, the default one being {@link AndBooleanOperation}.
 */
@NotThreadSafe
public class BoolExpr implements IEvaluatable, Cloneable {
    /**
     * true if the result of this expression is negated
     */
    private boolean hasNotOperation = false;

    /**
     * true if arbitrary fields are allowed in this boolean expression
     */
    private boolean arbitraryFieldsAllowed = false;

    /**
     * Holds list of listeners
     */
    private EventListenerList listeners = new EventListenerList();

    /**
     * Subnodes of that expression should be boolean expressions or
     * elements (see {@link BoolExprElement})
     */
    ArrayList<IEvaluatable> elements_ = new ArrayList<>(5);
    /**
     * Provides information about fields used in {@link BoolExpr}.
     */
    private IFieldsMetaData fieldsMetaData;
    /**
     * Provides custom functions used in {@link BoolExpr}.
     */
    private ICustomFunctionProvider customFunctionProvider;

    protected IArgumentsBuilder argumentsBuilder_;

    /**
     * List of objects, implementing {@link IBooleanOperation}
     */
    ArrayList<IBooleanOperation> operations_ = new ArrayList<>(5);

    // Constant strings for different operations
    public static final String GREATER_STR = ">";
    public static final String LESS_STR = "<";
    public static final String GREATER_OR_EQUAL_STR = ">=";
    public static final String LESS_OR_EQUAL_STR = "<=";
    public static final String EQUAL_STR = "=";
    public static final String EQUAL_IGNORING_CASE_STR = "~=";
    public static final String NON_EQUAL_STR = "<>";
    public static final String BETWEEN_STR = "BETWEEN";
    public static final String IN_STR = "IN";
    public static final String LIKE_STR = "LIKE";
    public static final String LIKE_IGNORING_CASE_STR = "~LIKE";
    public static final String MATCHES_STR = "MATCHES";
    public static final String IS_NULL_STR = "IS NULL";
    public static final String OR_STR = "OR";
    public static final String AND_STR = "AND";
    public static final String RIGHT_PARENTHESES_STR = ")";
    public static final String LEFT_PARENTHESES_STR = "(";
    public static final String COMMA_STR = ",";
    public static final String NOT_STR = "NOT";
    public static final String STRING_LITERAL_PREFIX = "\'";
    public static final String STRING_LITERAL_POSTFIX = "\'";

    public static final char EQ_OP = '=';
    public static final char EQ_IC_OP = '\u8801';
    public static final char NE_OP = '\u8800';
    public static final char LT_OP = '<';
    public static final char GT_OP = '>';
    public static final char LT_EQ_OP = '\u8804';
    public static final char GT_EQ_OP = '\u8805';
    public static final char BETWEEN_OP = '\u8596';
    public static final char IN_OP = '\u8712';
    public static final char IN_CSS_OP = '\u8713';
    public static final char LIKE_OP = '\u8806';
    public static final char LIKE_IC_OP = '\u8802';
    public static final char IS_NULL_OP = '\u8807';
    public static final char MATCHES_OP = '\u8808';

    /**
     * Quotes, backslash and control characters are rejected outright because a string literal
     * cannot carry them.
     */
    public static final char[] FORBIDDEN_CHARACTERS = "\"\\\n\r\t\'".toCharArray();

    /**
     * This map is used to correspond operation codes to operation strings.
     */
    protected static final Map<Character, String> operationCodeToStrMap_ = new HashMap<>(11, 1);

    /** Add operations to the map */
    static {
        operationCodeToStrMap_.put(new Character(EQ_OP), EQUAL_STR);
        operationCodeToStrMap_.put(new Character(EQ_IC_OP), EQUAL_IGNORING_CASE_STR);
        operationCodeToStrMap_.put(new Character(NE_OP), NON_EQUAL_STR);
        operationCodeToStrMap_.put(new Character(LT_OP), LESS_STR);
        operationCodeToStrMap_.put(new Character(GT_OP), GREATER_STR);
        operationCodeToStrMap_.put(new Character(LT_EQ_OP), LESS_OR_EQUAL_STR);
        operationCodeToStrMap_.put(new Character(GT_EQ_OP), GREATER_OR_EQUAL_STR);
        operationCodeToStrMap_.put(new Character(BETWEEN_OP), BETWEEN_STR);
        operationCodeToStrMap_.put(new Character(IN_OP), IN_STR);
        // Both IN codes map to the same text, so turning text back into a code cannot tell them
        // apart.
        operationCodeToStrMap_.put(new Character(IN_CSS_OP), IN_STR);
        operationCodeToStrMap_.put(new Character(LIKE_OP), LIKE_STR);
        operationCodeToStrMap_.put(new Character(LIKE_IC_OP), LIKE_IGNORING_CASE_STR);
        operationCodeToStrMap_.put(new Character(MATCHES_OP), MATCHES_STR);
        operationCodeToStrMap_.put(new Character(IS_NULL_OP), IS_NULL_STR);
    }

    /**
     * Default operation between boolean expressions belonging to one level in
     * boolean expression tree
     */
    private IBooleanOperation defaultOperation = AndBooleanOperation.VALUE;

    /**
     * Bounds of this boolean expression within text. (optional).
     */
    private IBoundedInText.Bounds bounds = null;

    private BoolExpr parent = null;

    /**
     * Default constructor
     */
    public BoolExpr() {
        this((IFieldsMetaData) null);
    }

    /**
     * Constructs empty expression with provided fields metadata.
     */
    public BoolExpr(IFieldsMetaData fieldsMetaData) {
        // initialize runs first, so the metadata assigned after it is kept; initialize itself
        // leaves metadata, parent and listeners as they are.
        initialize();
        this.fieldsMetaData = fieldsMetaData;
    }

    /**
     * Parses boolean expression defined by text.
     */
    public BoolExpr(String exprStr) throws ExprException {
        this(null, exprStr);
    }

    /**
     * Parses boolean expression defined by text.
     */
    public BoolExpr(IFieldsMetaData fieldsMetaData, String exprStr) throws ExprException {
        this(fieldsMetaData);
        if (exprStr != null) {
            parse(exprStr);
        }
    }

    /**
     * Parses boolean expression defined by text and fill {@link #customFunctionProvider} using provided {@link ICustomFunctionProvider}.
     */
    public BoolExpr(IFieldsMetaData fieldsMetaData, ICustomFunctionProvider customFunctionProvider, String exprStr) throws ExprException {
        this(fieldsMetaData);
        // The provider is set before parsing so it is already there while the text is parsed.
        this.customFunctionProvider = customFunctionProvider;
        if (exprStr != null) {
            parse(exprStr);
        }
    }

    /**
     * Parses boolean expression defined by text.
     *
     * @param exprStr
     * @throws ExprException
     */
    public void parse(String exprStr) throws ExprException {
        try {
            ExprParser.parse(this, exprStr);
        } catch (TokenMgrError | PatternSyntaxException | ParseException e) {
            // Lexer, regular expression and parser failures are all reported as one ExprException
            // carrying the source text.
            throw new ExprException("Wrong boolean expression: " + exprStr + ". " + e.getMessage(), e);
        }
    }

    /**
     * Constructs boolean expression with single element within.
     *
     * @param boolExpr element
     */
    public BoolExpr(IFieldsMetaData fieldsMetaData, IEvaluatable boolExpr) {
        this(fieldsMetaData);
        // This constructor does not set the child's parent, unlike the array constructor, so the
        // child does not inherit metadata from this node.
        elements_.add(boolExpr);
    }

    /**
     * Constructs boolean expression with elements within. Default operation is used between elements
     * (see {@link AndBooleanOperation#VALUE}).
     *
     * @param boolExprs elements of the expression
     */
    public BoolExpr(IFieldsMetaData fieldsMetaData, IEvaluatable[] boolExprs) {
        this(fieldsMetaData);
        for (int i = 0; i < boolExprs.length; i++) {
            elements_.add(boolExprs[i]);
            // Children are reparented so that metadata and builder lookups fall back to this
            // expression.
            boolExprs[i].setParent(this);
        }
        // Only length-1 default operations are added; an empty array yields an empty expression
        // that evaluates to true.
        for (int i = 0; i < boolExprs.length - 1; i++) {
            operations_.add(defaultOperation);
        }
    }

    /**
     * Performs boolean evaluation using provided values of fields.
     *
     * @return true or false depending on evaluation
     */
    @Override
    @NotThreadSafeMethod
    public boolean evaluate(IValueProvider valueHolder) throws ExprException {
        int i;
        int numElements = elements_.size();
        // An empty expression evaluates to true before any negation is applied, so an empty
        // expression with hasNotOperation set still returns true.
        if (numElements < 1) {
            return true;
        }
        // Elements and operations must interleave as e0 op0 e1 op1 e2, so n elements need exactly
        // n-1 operations; a tree built through addElement and addOperation that ends out of step
        // is rejected here rather than indexed past the end.
        if (numElements - 1 != operations_.size()) {
            throw (new ExprException("expression should have operations size one less than elements size"));
        }

        IBooleanOperation operation;
        boolean result = elements_.get(0).evaluate(valueHolder);
        for (i = 1; i < elements_.size(); i++) {
            operation = operations_.get(i - 1);
            // Short-circuit step: when the operation says the right side cannot change the result,
            // that element is never evaluated, so its field lookups and any exceptions it would
            // throw are skipped. Evaluation runs strictly left to right with no precedence, so "a
            // OR b AND c" folds as ((a OR b) AND c) within one level; grouping comes only from
            // nested BoolExpr nodes.
            if (operation.shouldEvalRightArgument(result)) {
                result = operation.performOnArguments(result, elements_.get(i).evaluate(valueHolder));
            }
        }

        // Negation is applied once, after the whole level has been folded, so it negates the group
        // and not the first element.
        if (hasNotOperation) {
            result = !result;
        }
        return result;
    }

    /**
     * Performs boolean evaluation using provided values of fields.
     *
     * @param valueFiller used to provide values of fields for evaluation
     * @return true or false depending on evaluation
     */
    @Override
    @NotThreadSafeMethod
    public boolean evaluate(IValueFiller valueFiller) throws ExprException {
        int i;
        int numElements = elements_.size();
        if (numElements < 1) {
            return true;
        }
        if (numElements - 1 != operations_.size()) {
            throw (new ExprException("expression should have operations size one less than elements size"));
        }

        IBooleanOperation operation;
        boolean result = elements_.get(0).evaluate(valueFiller);
        for (i = 1; i < elements_.size(); i++) {
            operation = operations_.get(i - 1);
            // Same short-circuit rule as the IValueProvider variant; the two methods must be kept
            // in step when either changes.
            if (operation.shouldEvalRightArgument(result)) {
                result = operation.performOnArguments(result, elements_.get(i).evaluate(valueFiller));
            }
        }

        if (hasNotOperation) {
            result = !result;
        }
        return result;
    }

    public boolean evaluateWithErrorReporting(IValueProvider valueHolder) {
        boolean outcome = false;
        try {
            // Errors are logged and reported as false, so callers cannot tell a failed evaluation
            // from a false result.
            outcome = evaluate(valueHolder);
        } catch (IllegalStateException ex) {
            GlobalSystem.getLogFacility().error().write(new Object[]{"ERROR !!! Expression cannot be evaluated. \n", ex});
        } catch (ExprException ex1) {
            GlobalSystem.getLogFacility().error().write(new Object[]{"Expression cannot be evaluated. \n", ex1});
        }
        return outcome;
    }

    public boolean evaluateWithErrorReporting(IValueFiller valueFiller) {
        boolean outcome = false;
        try {
            outcome = evaluate(valueFiller);
        } catch (IllegalStateException ex) {
            GlobalSystem.getLogFacility().error().write(new Object[]{"ERROR !!! Expression cannot be evaluated. \n", ex});
        } catch (ExprException ex1) {
            GlobalSystem.getLogFacility().error().write(new Object[]{"Expression cannot be evaluated. \n", ex1});
        }
        return outcome;
    }

    /**
     * Adds expression with subsequent default operations. Expressions should be added from
     * left to right
     *
     * @param evaluatable
     */
    public void addElementWithDefaultOperation(IEvaluatable evaluatable) {
        elements_.add(evaluatable);
        // The first element has no preceding operation; each later one gets the default operation
        // in front of it, which keeps operations one shorter than elements.
        if (elements_.size() != 1) {
            operations_.add(defaultOperation);
        }
        evaluatable.setParent(this);
    }

    /**
     * Adds expression with no preceding operation. This is not default behavior and elements
     * should be added exactly for tokens in expression text and operations using {@link #addOperation} method.
     *
     * @param evaluatable
     */
    public void addElement(IEvaluatable evaluatable) {
        // No operation is added, so callers must pair this with addOperation to keep the count one
        // less than elements, or evaluate will throw.
        elements_.add(evaluatable);
        evaluatable.setParent(this);
    }

    /**
     * Adds operation between exising or future expressions.
     *
     * @param op
     */
    public void addOperation(IBooleanOperation op) {
        operations_.add(op);
    }

    public IBooleanOperation getOperation(int opNum) {
        return operations_.get(opNum);
    }

    public List<IEvaluatable> getItems() {
        return elements_;
    }

    public List<IBooleanOperation> getOperations() {
        return operations_;
    }

    public BoolExprElement getElement(int numOfElement) {
        // Index counts BoolExprElement leaves in depth-first order over the whole tree, not
        // positions in elements_; null when it is out of range.
        return findElement(new ObjectHolder(new Integer(numOfElement)));
    }

    /**
     * Returns number of specified element in this expression.
     *
     * @param evaluatable must be a child of this expression
     * @return -1 if not found
     */
    public int getNumberOfEvaluatable(IEvaluatable evaluatable) {
        for (int i =0; i<elements_.size(); i++) {
            if (elements_.get(i) == evaluatable){
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds element by its number counted over the whole expression tree. If not found,
     * the holder receives the number of elements under this expression.
     */
    private BoolExprElement findElement(ObjectHolder elementNumHolder) {
        // The holder is used both ways: on entry it holds the wanted index over the whole tree,
        // and on a miss it is overwritten with the count of elements found below this node, which
        // lets the caller advance its own counter. Example: wanted 3, first child is a
        // sub-expression with 2 leaves; the child returns null and reports 2, so the search goes
        // on at local count 2 and the next leaf is number 2, the one after it number 3.
        int elementNum = ((Integer) elementNumHolder.getObject()).intValue();
        int currentElementNum = 0;
        for (int i = 0; i < elements_.size(); i++) {
            Object o = elements_.get(i);
            if (o instanceof BoolExprElement) {
                if (currentElementNum == elementNum) {
                    return (BoolExprElement) o;
                }
                currentElementNum++;

            } else if (o instanceof BoolExpr) {
                // The sub-expression is asked for the index relative to its own first leaf, so the
                // leaves counted so far at this level are subtracted.
                ObjectHolder numUnderSubExpr = new ObjectHolder(new Integer(elementNum - currentElementNum));
                BoolExprElement foundElem = ((BoolExpr) o).findElement(numUnderSubExpr);
                if (foundElem != null) {
                    return foundElem;
                } else {
                    currentElementNum += ((Integer) numUnderSubExpr.getObject()).intValue();
                }
            } else {
                throw (new IllegalStateException(
                        "member elements_ contains neither BoolExprElement not BoolExpr at position " + i));
            }
        }
        // Reached only when the index is not under this node; the caller relies on this count to
        // skip the whole subtree.
        elementNumHolder.setObject(new Integer(currentElementNum));
        return null;
    }

   /**
     * Find and return all the {@link BoolExprElement} objects in the expression.
     * If exists subsequent nodes of BoolExpr type, making recursive call to them.
     */
    public List<BoolExprElement> getAllExprElements() {
        ArrayList<BoolExprElement> elements = new ArrayList<>();
        for (int i = 0; i < elements_.size(); i++) {
            Object o = elements_.get(i);
            if (o instanceof BoolExprElement) {
                elements.add((BoolExprElement)o);
            } else if (o instanceof BoolExpr) {
               elements.addAll(((BoolExpr) o).getAllExprElements());
            } else {
                throw (new IllegalStateException(
                        "member elements_ contains neither BoolExprElement not BoolExpr at position " + i));
            }
        }
        return elements;
    }

    /**
     * Clears all elements of expression
     */
    public void initialize() {
        // The default operation is reset to AND, so a changed default does not survive
        // reinitialization.
        defaultOperation = AndBooleanOperation.VALUE;
        elements_.clear();
        operations_.clear();
    }

    /**
     * Finds element or operation implementing IBoundedInText interface which covers provided position.
     *
     * @param position
     * @return null if nothing is found
     */
    public IBoundedInText findUnderPosition(IBoundedInText.Position position) {
        IBoundedInText element;
        // Operations are searched before elements, so an operation whose bounds cover the position
        // wins over a leaf; every operation must have non-null bounds or this throws.
        for (int i = 0; i < operations_.size(); i++) {
            element = operations_.get(i);
            if (element.getBounds().doesCoverPosition(position)) {
                return element;
            }
        }

        for (int i = 0; i < elements_.size(); i++) {
            element = elements_.get(i);
            // Leaves are matched by their bounds; nested expressions are searched recursively and
            // their own bounds are not checked.
            if (element instanceof BoolExprElement) {
                if (element.getBounds().doesCoverPosition(position)) {
                    return element;
                }

            } else if (element instanceof BoolExpr) {
                IBoundedInText foundElem = ((BoolExpr) element).findUnderPosition(position);
                if (foundElem != null) {
                    return foundElem;
                }
            }
        }
        return null;
    }

    public void setHasNotOperation(boolean hasNotOperation_) {
        this.hasNotOperation = hasNotOperation_;
    }

    public boolean getHasNotOperation() {
        return this.hasNotOperation;
    }

    public IFieldsMetaData getFieldsMetaData() {
        // Metadata is inherited: a node with none of its own asks its parent, up to the root, so
        // only the root normally needs it set. Null is returned when no node on the path has any.
        if (this.fieldsMetaData == null && getParent() != null) {
            return getParent().getFieldsMetaData();
        }

        return fieldsMetaData;
    }

    public ICustomFunctionProvider getCustomFunctionProvider() {
        // Resolved up the parent chain in the same way as fields metadata.
        if (customFunctionProvider == null && getParent() != null) {
            return getParent().getCustomFunctionProvider();
        }

        return customFunctionProvider;
    }

    public static String getOperationString(char operationCode) {
        return operationCodeToStrMap_.get(new Character(operationCode));
    }

    /**
     * Returns string representation of boolean expression.
     */
    @Override
    public String toString() {
        return ExprUtils.toString(this);
    }

    /**
     * Returns SQL string representation of boolean expression.
     *
     * @return SQL string representation
     */
    public String toSQLString(boolean forSQL) {
        return ExprUtils.toSQLString(this, forSQL);
    }

    /**
     * Returns the same text as {@link #toString()}.
     *
     * @deprecated Consider using toSQLString(boolean) instead of it
     * @return string representation of boolean expression
     */
    @Deprecated
    public String toSQLString() {
        return toString();
    }

    public int getEvaluatablesSize() {
        return elements_.size();
    }

    public boolean isEmpty() {
        return getEvaluatablesSize() == 0;
    }

    public IArgumentsBuilder getArgumentsBuilder() {
        // The argument builder is created lazily on first use; for a child node the use-tags flag
        // is copied from the parent at that moment, so a later change on the parent does not reach
        // children that already built theirs.
        if (argumentsBuilder_ == null) {
            argumentsBuilder_ = new ValueArgumentsBuilder();

            /*
             * Default version. SQL argument builder should set use tags property
             * to the right value
             */
            if (parent != null) {
                // Cast relies on the parent's builder being a DefaultArgumentsBuilder, as the
                // lazily created ValueArgumentsBuilder is; a subclass that sets argumentsBuilder_
                // to another type would fail here with ClassCastException.
                DefaultArgumentsBuilder pab = (DefaultArgumentsBuilder) parent.getArgumentsBuilder();
                ((DefaultArgumentsBuilder) argumentsBuilder_).setUseTags(pab.isUseTags());
            }
        }
        return argumentsBuilder_;
    }

    /**
     * Sets indicator if TAG or value should be inserted in SQL statement.
     *
     * Indicator should be set only for root BoolExpr of the tree, other
     * inner expressions take the indicator from parent.
     *
     * @param useTags
     */
    public void setUseTagsForFields(boolean useTags) {
        DefaultArgumentsBuilder pab = (DefaultArgumentsBuilder) getArgumentsBuilder();
        pab.setUseTags(useTags);

        // The flag is still set even when elements exist; the warning only records that children
        // built earlier keep their own copied value.
        if (!elements_.isEmpty()) {
            GlobalSystem.getLogFacility().warning().write("Method called for already parsed expression");
        }
    }

    /**
     * Returns indicator if TAG or value should be inserted in SQL statement.
     */
    public boolean isUseTagsForFields() {
        DefaultArgumentsBuilder pab = (DefaultArgumentsBuilder) getArgumentsBuilder();
        return pab.isUseTags();
    }

    public void setArbitraryFieldsAllowed(boolean b) {
        // Listeners are notified only on an actual change, so setting the same value again fires
        // nothing.
        if (b != arbitraryFieldsAllowed) {
            arbitraryFieldsAllowed = b;
            fireArbitraryFieldsAllowedChanged();
        }
    }

    public boolean getArbitraryFieldsAllowed() {
        return arbitraryFieldsAllowed;
    }

    public void addBoolExprListener(IBoolExprListener listener) {
        listeners.add(IBoolExprListener.class, listener);
    }

    public void removeBoolExprListener(IBoolExprListener listener) {
        listeners.remove(IBoolExprListener.class, listener);
    }

    protected void fireFieldsMetaDataChanged() {
        Object[] lis = listeners.getListenerList();
        // The listener list stores pairs of class and listener, so the walk steps by two from the
        // last pair; going backwards notifies the most recently added listener first.
        for (int i = lis.length - 2; i >= 0; i -= 2) {
            if (lis[i] == IBoolExprListener.class) {
                ((IBoolExprListener) lis[i + 1]).onFieldsMetaDataChanged();
            }
        }
    }

    protected void fireArbitraryFieldsAllowedChanged() {
        Object[] lis = listeners.getListenerList();
        for (int i = lis.length - 2; i >= 0; i -= 2) {
            if (lis[i] == IBoolExprListener.class) {
                ((IBoolExprListener) lis[i + 1]).onArbitraryFieldsAllowedChanged();
            }
        }
    }

    /**
     * Sets {@link ICustomFunctionProvider} for that boolean expression.
     *
     * @param customFunctionProvider
     */
    public void setCustomFunctionProvider(ICustomFunctionProvider customFunctionProvider) {
        this.customFunctionProvider = customFunctionProvider;
    }

    /**
     * Sets {@link IFieldsMetaData} for that boolean expression.
     *
     * @param fieldsMetaData
     */
    public void setFieldsMetaData(IFieldsMetaData fieldsMetaData) {
        // Compared by reference: passing a different but equal metadata object still fires the
        // change event.
        if (this.fieldsMetaData != fieldsMetaData) {
            this.fieldsMetaData = fieldsMetaData;
            fireFieldsMetaDataChanged();
        }
    }

    /**
     * Returns Field type by it's name/identifier. It uses {@link IFieldsMetaData}
     * of the expression; 3 is returned for unknown fields.
     *
     * @see IField - for possible types
     *
     * @param fieldName - name/identifier of the field
     */
    public int getFieldType(Object fieldName) {
        // Unknown field names map to type 3. getFieldsMetaData is called twice and must not be
        // null, so the root needs metadata before this is used.
        return getFieldsMetaData().fieldExists(fieldName)
                ? getFieldsMetaData().getFieldMetaDataById(fieldName).getType()
                : Value.typeAlphaNumeric;
    }

    /**
     * @deprecated use {@link ExprUtils#getFieldNames} instead
     */
    @Deprecated
    public String[] getFieldNames() {
        return ExprUtils.getFieldNames(this);
    }

    /**
     * Clones this expression. Recursively clones all the children members of this expression.
     */
    @Override
    public BoolExpr clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, so both lists are replaced here; without that the
        // copy would share and mutate the original's elements and operations.
        BoolExpr copy = (BoolExpr)super.clone();
        copy.operations_ = (ArrayList<IBooleanOperation>) operations_.clone();
        copy.elements_ = (ArrayList<IEvaluatable>) elements_.clone();
        for (int i=0; i<elements_.size(); i++) {
            // Each child is cloned so that edits to the copy do not reach the original tree;
            // operations are shared by reference because only the list itself is copied. Children
            // are reparented to the copy so that inherited metadata and argument builder lookups
            // resolve through the copy.
            IEvaluatable cloned = (IEvaluatable) ((IExpression) elements_.get(i)).clone();
            if(cloned instanceof BoolExpr){
                cloned.setParent(copy);
            }
            if(cloned instanceof BoolExprElement){
                cloned.setParent(copy);
            }
            copy.elements_.set(i, cloned);
        }
        // Listeners are not carried over; the copy starts with none, so changes to the copy notify
        // nobody registered on the original.
        copy.listeners = new EventListenerList();
        return copy;
    }

    /**
     * Sets the bounds (needed only if this expression is used obtained from parsing<br>
     * of some more complex text.)
     *
     * @param bounds
     */
    @Override
    public void setBounds(IBoundedInText.Bounds bounds) {
        this.bounds = bounds;
    }

    /**
     * Gets the bounds (needed only if this expression is used obtained from parsing<br>
     * of some more complex text.)
     *
     *
     * @return Returns the bounds or null.
     */
    @Override
    public IBoundedInText.Bounds getBounds() {
        return this.bounds;
    }

    public BoolExpr getParent() {
        return parent;
    }

    @Override
    public void setParent(BoolExpr parent) {
        this.parent = parent;
    }

    public Object[] getAllFieldValues(Object fieldName){
        // Result order follows the HashSet and is unspecified.
        Set allValues = new HashSet();
        collectFieldValues(fieldName, allValues);
        return allValues.toArray();
    }

    private void collectFieldValues(Object fieldName, Collection allValues){
        for (Object element : elements_){
            collectFieldValuesFromObject(element, fieldName, allValues);
        }
    }

    private static void collectFieldValuesFromElement(BoolExprElement element, Object fieldName, Collection allValues){
        if (element.isLeftArgField()){
            // Values are collected only for elements comparing the named field with a non-field
            // argument; field-to-field comparisons and other fields contribute nothing.
            if (!element.getLeftArgAsField().getIdentifier().equals(fieldName) || element.isRightArgField()){
                return;
            }
            // A single right value counts only with equality; other operators such as < or LIKE
            // with a single value are skipped, while a list right side is taken for any operator.
            if (element.isRightArgSimple() && element.getOperation() == EQ_OP){
                collectFieldValuesFromObject(element.getRightArg(), fieldName, allValues);
            }
            else if (element.isRightArgList()){
                for (Object rArg : element.getRightArgAsList()){
                    collectFieldValuesFromObject(rArg, fieldName, allValues);
                }
            }
        }
        else if (element.isRightArgField()){
            if (!element.getRightArgAsField().getIdentifier().equals(fieldName)|| element.isLeftArgField()){
                return;
            }
            // Mirror case with the field on the right: the left argument is taken whatever the
            // operator is.
            collectFieldValuesFromObject(element.getLeftArgument(), fieldName, allValues);
        }
    }

    private static void collectFieldValuesFromObject(Object toAnalyze, Object fieldName, Collection allValues){
        if (toAnalyze instanceof BoolExpr){
            ((BoolExpr)toAnalyze).collectFieldValues(fieldName, allValues);
        }
        else if (toAnalyze instanceof BoolExprElement){
            collectFieldValuesFromElement((BoolExprElement)toAnalyze, fieldName, allValues);
        }
        else if (toAnalyze instanceof IField || toAnalyze instanceof IMacro){
            //Ignoring fields and macros
        }
        else {
            // Plain values are stored as strings in a set, so duplicates and values with equal
            // text collapse into one entry.
            allValues.add(toAnalyze.toString());
        }
    }

    /**
     * Evaluates a boolean expression: BoolExpr "expression" [field=value ...]. A value that reads
     * as a number makes a numeric field, any other value a text field. Prints true or false.
     */
    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("Usage: java " + BoolExpr.class.getName() + " \"expression\" [field=value ...]");
            System.exit(2);
        }
        final Map<String, Value> values = new HashMap<>();
        List<IFieldMetaData> fields = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq <= 0) {
                System.err.println("Wrong field value " + args[i] + ", field=value is expected");
                System.exit(2);
            }
            String name = args[i].substring(0, eq);
            String text = args[i].substring(eq + 1);
            int type = Value.typeAlphaNumeric;
            try {
                Double.parseDouble(text);
                type = Value.typeDouble;
            } catch (NumberFormatException e) {
                // text field
            }
            values.put(name, new Value(text, type));
            fields.add(new BaseFieldMetaData(name, type));
        }
        try {
            BoolExpr expr = new BoolExpr(new BaseFieldsMetaData(fields.toArray(new IFieldMetaData[fields.size()])), args[0]);
            System.out.println(expr.evaluate(new IValueProvider<Object, Object>() {
                public Object getValue(Object key) {
                    return values.get(key);
                }
            }));
        } catch (ExprException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Checks for arbitrary symbols in field name. If field name has whitespaces, slashes, digits as first
     * symbol, returns true
     */
    public static boolean shouldFieldNameBeEnclosedInQuatation(String fieldName) {
        // Throws for an empty name because charAt(0) is read after the two indexOf checks.
        return fieldName.indexOf(' ') != -1 ||
                fieldName.indexOf('/') != -1 ||
                Character.isDigit(fieldName.charAt(0));
    }

    /**
     * Checks if string value can be correctly represented as string literal
     * (check for quotations and back slashes in the value)
     * @param value
     * @return true if value can be truthfully represented as a string literal
     */
    public static boolean isStringValueAllowed(String value) {
        return isStringValueAllowed(value, FORBIDDEN_CHARACTERS);
    }

    /**
     * Checks if string value can be correctly represented as string literal
     * (check for given characters in the string)
     * @param value
     * @param blackList characters that are not allowed in a string literal
     * @return true if value can be truthfully represented as a string literal
     */
    public static boolean isStringValueAllowed(String value, char[] blackList) {
        // Any blacklisted character rejects the value before the costlier parse is tried.
        for (int i = 0; i < blackList.length; i++) {
            if (value.indexOf(blackList[i]) >= 0) {
                return false;
            }
        }
        boolean result = false;
        try {
            // The value is validated by building the literal comparison 'value' = 'value' and
            // parsing it; only a value that parses and compares equal to itself counts as allowed,
            // and any parse failure leaves the result false.
            BoolExpr expr = new BoolExpr(STRING_LITERAL_PREFIX + value + STRING_LITERAL_POSTFIX + " = " + STRING_LITERAL_PREFIX + value + STRING_LITERAL_POSTFIX);
            // The literal comparison uses no fields, so a null value provider is passed.
            result = expr.evaluate((IValueProvider)null);
        } catch (ExprException ex) {
        }
        return result;
    }

    @Override
    public void accept(IExprVisitor visitor) {
        visitor.visit(this);
    }
}
