/*
 * Turns expression text into BoolExpr and MathExpr object trees by recursive descent. The static
 * parse methods borrow a pooled parser, rebind it to the text and run a grammar method that
 * appends elements and operations to the current target, boolExpr_ or mathExpr_. Nested groups
 * push the outer target on a stack and pop it at the group's end, while argsVector_ and the
 * left-operand fields hold one predicate's operands until its element is built. Where one token
 * cannot decide a branch, scan methods look ahead on a separate cursor, and their recorded calls
 * are replayed to list expected tokens in a ParseException.
 */
package com.zalrizo.util.expr.jj;

import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.expr.DefaultMacro;
import com.zalrizo.util.expr.ExprUtils;
import com.zalrizo.util.expr.IBoundedInText;
import com.zalrizo.util.expr.IField;
import com.zalrizo.util.expr.bool.BoolExpr;
import com.zalrizo.util.expr.bool.BoolExprElement;
import com.zalrizo.util.expr.bool.arguments.ArgumentConstructionException;
import com.zalrizo.util.expr.bool.operations.AndBooleanOperation;
import com.zalrizo.util.expr.bool.operations.IBooleanOperation;
import com.zalrizo.util.expr.bool.operations.OrBooleanOperation;
import com.zalrizo.util.expr.math.DefaultMathExprElement;
import com.zalrizo.util.expr.math.MathConditionalExpr;
import com.zalrizo.util.expr.math.MathExpr;
import com.zalrizo.util.expr.math.MathExprField;
import com.zalrizo.util.expr.math.functions.AbsoluteFunction;
import com.zalrizo.util.expr.math.functions.AgeFunction;
import com.zalrizo.util.expr.math.functions.ConvertTimeOnlyFunction;
import com.zalrizo.util.expr.math.functions.ConvertToTypeFunction;
import com.zalrizo.util.expr.math.functions.CosFunction;
import com.zalrizo.util.expr.math.functions.CurrentDateFunction;
import com.zalrizo.util.expr.math.functions.CurrentDayOfWeekFunction;
import com.zalrizo.util.expr.math.functions.CurrentHourFunction;
import com.zalrizo.util.expr.math.functions.CurrentMinuteFunction;
import com.zalrizo.util.expr.math.functions.CurrentTimeFunction;
import com.zalrizo.util.expr.math.functions.DateFunction;
import com.zalrizo.util.expr.math.functions.ExpFunction;
import com.zalrizo.util.expr.math.functions.ICustomFunctionProvider;
import com.zalrizo.util.expr.math.functions.IFunction;
import com.zalrizo.util.expr.math.functions.LengthFunction;
import com.zalrizo.util.expr.math.functions.MaxFunction;
import com.zalrizo.util.expr.math.functions.MinFunction;
import com.zalrizo.util.expr.math.functions.RandomIntFunction;
import com.zalrizo.util.expr.math.functions.RoundFunction;
import com.zalrizo.util.expr.math.functions.RoundUnaryFunction;
import com.zalrizo.util.expr.math.functions.SinFunction;
import com.zalrizo.util.expr.math.functions.SqrtFunction;
import com.zalrizo.util.expr.math.functions.SystemPropertyFunction;
import com.zalrizo.util.expr.math.functions.TimeFunction;
import com.zalrizo.util.expr.math.functions.TimeOffsetFunction;
import com.zalrizo.util.expr.math.operations.IUnaryOperation;
import com.zalrizo.util.expr.math.operations.MinusUnaryOperation;
import com.zalrizo.util.value.Value;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

/**
 * Parser allows to load {@link BoolExpr} and {@link MathExpr} from string expressions.
 */
public class ExprParser implements ExprParserConstants {

    /**
     * MathExpr or BoolExpr that is constructed in this parser.
     */
    BoolExpr boolExpr_;

    /**
     * Debug flag.
     */
    static final boolean debug_ = false;

    //Arguments - start =============================================

    /**
     * Argument vector.
     */
    ArrayList argsVector_ = new ArrayList();

    /**
     * Field metadata of the first argument passed to the parser.
     */
    IFieldMetaData leftFieldMetaData_ = null;

    /**
     * Expression element constructed for each comparison operator.
     */
    BoolExprElement detectedExprElement_;

    /**
     * Usual stack used in parsing nested expressions.
     */
    Stack boolExprStack_ = new Stack();

    /**
     * Not () flag for left argument in boolean expressions.
     */
    boolean useNotPrefix_ = false;

    /**
     * Type of current left math expression.
     */
    int typeOfCurrentLeftArgument_;

    /**
     * Valid values of field for the current left math expression.
     */
    Object[] currentValidValues_;

    /**
     * Valid descriptions of field's values for the current left math expression.
     */
    Object[] currentValidDescriptions_;

    //Arguments - finish ============================================

    /**
     * MathExpr or BoolExpr that is constructed in this parser.
     */
    MathExpr mathExpr_;

    /**
     * Usual stack used in parsing nested expressions.
     */
    Stack mathExprStack_ = new Stack();

    /**
     * Unary operation to apply to the next math element.
     */
    IUnaryOperation unaryOperation_ = null;

    /** Token manager. */
    public ExprParserTokenManager token_source;
    /**
     * Character stream the token manager reads from. The Reader and InputStream constructors
     * create it, and the matching ReInit methods rebind it to new input, which is how a pooled
     * parser is pointed at the next query.
     */
    SimpleCharStream jj_input_stream;
    /** Current token. */
    public Token token;
    /** Next token. */
    public Token jj_nt;
    /** Kind of the next token, or -1 when it was not fetched yet. */
    private int nextKind;
    /**
     * Cursor of speculative lookahead. The match methods move it along the token.next chain while
     * token, the real position, stays put. Each alternative that fails is undone by restoring a
     * saved copy of it.
     */
    private Token scanToken;
    /**
     * Furthest token the current scan has reached. Only when scanToken stands on it does
     * matchLookaheadToken spend budget and step to a further token; behind it the chain is simply
     * re-walked.
     */
    private Token scanLastToken;
    /**
     * Tokens the current scan may still read past its frontier. Every scan here starts it at
     * Integer.MAX_VALUE, so in practice it does not reach zero. saveLookaheadCall uses the amount
     * spent, the start value minus what is left, to record how far a scan read.
     */
    private int lookaheadBudget;
    /** Count of consumed tokens. */
    private int tokenIndex;

    /**
     * Parses the specified expression.
     *
     * @param boolExpr specified resulting expression
     * @param query    specified expression
     * @throws TokenMgrError instance
     * @throws ParseException instance
     */
    public static void parse(BoolExpr boolExpr, String query) throws TokenMgrError, ParseException {

        // The parser is taken out of the shared pool under the pool's lock. Because removing it
        // means no other caller can obtain the same instance, the grammar methods may keep all
        // parse state in plain instance fields.
        ExprParser parser = null;
        synchronized (parserPool){
            if(!parserPool.isEmpty())
                parser = (ExprParser)parserPool.removeFirst();
        }
        try{
            // A fresh StringReader is made for each call. ReInit on a pooled parser rebinds the
            // character stream and token manager and resets the token chain, nextKind, tokenIndex,
            // the choice records and the lookahead records, so it starts from the same state as a
            // new parser.
            Reader r = new StringReader(query);
            if(parser != null)
                parser.ReInit(r);
            else
                parser = new ExprParser(r);
            // The result is delivered by filling boolExpr, and nothing is returned. A
            // TokenMgrError or ParseException leaves the expression partly built and reaches the
            // caller after the finally block has run.
            parser.parse(boolExpr);
        }finally{
            // The parser goes back to the pool even when parsing threw.
            if(parser != null){
                // A newly built parser joins the pool here as well. The pool therefore grows to
                // the largest number of parses that ran at the same time, and nothing in the shown
                // code caps its size.
                returnToPool(parser);
            }
        }
    }

    /**
     * Puts the parser back in the pool for both parse methods. A pending unary operation and the
     * active BoolExpr are cleared here, and the next caller's ReInit clears the token state.
     */
    private static void returnToPool(ExprParser parser) {
        // A pending minus left by an aborted math parse would otherwise attach to the first
        // element of the next query parsed by this instance.
        parser.unaryOperation_ = null;
        // Drops the reference to the caller's expression so the idle parser does not keep it
        // reachable. mathExpr_, argsVector_ and the two stacks are left as they are.
        parser.boolExpr_ = null;
        synchronized (parserPool){
            // addFirst here, together with removeFirst in both parse methods, makes the pool
            // last-in first-out: the most recently returned parser is the next one handed out.
            parserPool.addFirst(parser);
        }
    }

    /**
     * Parses the specified expression.
     *
     * @param expr     specified resulting expression
     * @param query    specified expression
     * @throws TokenMgrError instance
     * @throws ParseException instance
     */
    public static void parse(MathExpr expr, String query) throws TokenMgrError, ParseException {
        // Same borrow, rebind and return cycle as the BoolExpr overload. Only the grammar entry
        // point differs, and no BoolExpr is involved unless the text contains a conditional
        // operator.
        ExprParser parser = null;
        synchronized (parserPool){
            if(!parserPool.isEmpty())
                parser = (ExprParser)parserPool.removeFirst();
        }
        try{
            Reader r = new StringReader(query);
            if(parser != null)
                parser.ReInit(r);
            else
                parser = new ExprParser(r);
            // Fills expr through parseMathExpr. Errors propagate to the caller after the parser
            // has been returned to the pool.
            parser.parseMathExpr(expr);
        }finally{
            if(parser != null){
                returnToPool(parser);
            }
        }
    }

    /**
     * Idle parsers, used as a stack. Every access in the shown code synchronizes on the deque
     * itself, since LinkedList gives no thread safety of its own.
     */
    private static final Deque parserPool = new LinkedList();

    /**
     * Creates a parser for the provided query.
     * @param query input query
     */
    public ExprParser(String query) {
        // Convenience form of the Reader constructor: the query is read through a StringReader.
        this(new StringReader(query));
    }

    /**
     * Adds to argument list a literal argument considering it's types
     */
    private void addLiteralArgument(String value, boolean isNumeric, Token token) throws ParseException {
        // argStr is the text handed to the arguments builder. It starts as the raw literal and is
        // replaced only when the literal names one of the left field's value descriptions.
        String argStr = value;
        try {
            String originalVal = value;
            boolean needToConvert = true;
            // The first operand of a predicate fixes the type that later operands are converted
            // to: a numeric literal makes it typeDouble and a string literal typeAlphaNumeric. A
            // literal carries no value list, so any list left from an earlier predicate is
            // dropped.
            if (argsVector_.size() == 0) {
                //first argument
                typeOfCurrentLeftArgument_ = isNumeric ? Value.typeDouble : Value.typeAlphaNumeric;
                currentValidValues_ = null;
                currentValidDescriptions_ = null;
            }else{
                // When the left operand was a field with described values, the literal is looked
                // up in the parallel arrays built by addFieldArgument. Example: values {1, 2} with
                // descriptions {Low, High} turn the literal High into the text 2 before
                // conversion. A literal equal to a value entry stops the search and stays
                // unchanged. String.equals is used, so only String entries can match.
                if (currentValidDescriptions_ != null) {
                    for (int i = 0; i < currentValidDescriptions_.length; i++) {
                        Object valueDescription = currentValidDescriptions_[i];
                        Object validValue = currentValidValues_[i];
                        if (originalVal.equals(valueDescription)) {
                            needToConvert = true;
                            argStr = String.valueOf(validValue);
                            break;
                        }else if(originalVal.equals(validValue)){
                            needToConvert = false;
                            break;
                        }
                    }
                }
            }
            // constructArgument converts the text to the left operand's type. A failed conversion
            // becomes a ParseException whose currentToken is the token the caller recorded before
            // it consumed the literal.
            argsVector_.add(boolExpr_.getArgumentsBuilder().constructArgument(argStr, typeOfCurrentLeftArgument_));
        } catch (ArgumentConstructionException e) {
            ParseException pe = new ParseException("Value " + argStr + " cannot be converted to " +
                "the type of left argument");
            pe.currentToken = token;
            throw pe;
        }

    }

    /**
     * Adds to argument list a field name, converting it to field's type and other arguments types
     */
    private void addFieldArgument(String fieldName, Token token) throws ParseException {

        // Whether this field is the first operand decides whether it sets the type context or is
        // checked against it.
        boolean firstArg = argsVector_.size() == 0;
        IField field = null;

        int fieldType;

        Object[] fieldValues = null;
        Object[] valueDescriptions = null;

        // With metadata, an unknown name is an error unless the expression allows arbitrary
        // fields. In that case it becomes an arbitrary field typed as alphanumeric.
        if(boolExpr_.getFieldsMetaData() != null){
            if (!boolExpr_.getFieldsMetaData().fieldExists(fieldName)) {
                if(!boolExpr_.getArbitraryFieldsAllowed()){
                    // The position in the message comes from this.token, the field token just
                    // consumed, while currentToken prefers the token the caller passed in.
                    String errMsg = "Error at line " + this.token.beginLine + ", column " +
                        this.token.beginColumn + ":\n" + "field " + fieldName + " not found";
                    ParseException pe = new ParseException(errMsg);
                    pe.currentToken = token == null ? this.token : token;
                    throw pe;
                }
                field = boolExpr_.getArgumentsBuilder().constructArbitraryField(fieldName);
                fieldType = Value.typeAlphaNumeric;
            }else{
                // For a known field the arguments builder receives its tag number, and the type
                // comes from its metadata.
                int fieldNumber = boolExpr_.getFieldsMetaData().getFieldTagById(fieldName);
                IFieldMetaData fmd = boolExpr_.getFieldsMetaData().getFieldMetaDataById(fieldName);
                fieldType = fmd.getType();
                if (firstArg) {
                    // Only a left-hand field collects its values and their descriptions, as
                    // parallel arrays with the same indexes. This lets right-hand literals be
                    // written as descriptions, which addLiteralArgument then resolves.
                    if (fmd.hasValues()) {
                        fieldValues = fmd.getValueArray();
                        valueDescriptions = new Object[fieldValues.length];
                        for (int j = 0; j < fieldValues.length; j++) {
                            valueDescriptions[j] = fmd.getValueDescription(fieldValues[j]);
                        }
                    }
                    // Kept for the BoolExprElement built at the end of the predicate;
                    // booleanPrimary clears it after each finished element.
                    leftFieldMetaData_ = fmd;
                }
                field = boolExpr_.getArgumentsBuilder().constructField(fieldName, fieldNumber);
            }
        }else{
            // Without any metadata every name is accepted as an arbitrary alphanumeric field.
            field = boolExpr_.getArgumentsBuilder().constructArbitraryField(fieldName);
            fieldType = Value.typeAlphaNumeric;
        }

        // A left field sets the type and value lists for the rest of the predicate. The lists stay
        // null for arbitrary fields and for fields without values.
        if (firstArg) {
            typeOfCurrentLeftArgument_ = fieldType;
            currentValidValues_ = fieldValues;
            currentValidDescriptions_ = valueDescriptions;
        } else {
            // typeNone switches the check off; the field forms of the like predicates set it so
            // that a field of any type may serve as the pattern. Otherwise a right field whose
            // type Value.isTypesComparable rejects ends the parse with a ParseException.
            if (typeOfCurrentLeftArgument_ != Value.typeNone) {
                if(!Value.isTypesComparable(fieldType, typeOfCurrentLeftArgument_)){
                    String fieldTypeName = Value.convertTypeToString(fieldType);
                    String leftArgumentTypeName = Value.convertTypeToString(typeOfCurrentLeftArgument_);
                    String errMsg = "Error at line " + this.token.beginLine + ", column " +
                        this.token.beginColumn + "\n" + "Type \"" + fieldTypeName +
                        "\" of field " + fieldName + " is not comparable with type \"" +
                        leftArgumentTypeName + "\" of left argument.";
                    ParseException pe = new ParseException(errMsg);
                    pe.currentToken = token == null ? this.token : token;
                    throw pe;
                }
            }
        }

        // The field is appended only after the check passes, so a rejected field leaves the vector
        // unchanged.
        argsVector_.add(field);
    }

    /**
     * Adds to argument list a macro argument
     */
    private void addMacroArgument(String macroString, Token token) throws ParseException {
        // Macros carry no type of their own. As the first operand they set alphanumeric and clear
        // the value lists; as a later operand they are added without any comparability check.
        boolean firstArg = argsVector_.size() == 0;
        DefaultMacro m = new DefaultMacro(macroString);
        if (firstArg) {
            typeOfCurrentLeftArgument_ = Value.typeAlphaNumeric;
            currentValidValues_ = null;
            currentValidDescriptions_ = null;
        }
        argsVector_.add(m);
    }

    /**
     * Adds to a {@link MathExpr} expression a field from metadata
     */
    private void addMathFieldElement(String fieldName, Token token, boolean mustBeNumeric) throws ParseException {
        // The pending unary operation applies to exactly this field and is then cleared, so the
        // next element starts without one.
        MathExprField element = createMathField(fieldName, token, mustBeNumeric);
        element.setUnaryOperation(unaryOperation_);
        mathExpr_.addElement(element);
        unaryOperation_ = null;
    }

    /**
     * Creates math field
     * @param fieldName name of the field
     * @param token token
     * @return created {@link MathExprField} element
     * @throws ParseException if creation failed
     */
    private MathExprField createMathField(String fieldName, Token token, boolean mustBeNumeric) throws ParseException {

        // -1 stands for no tag number. It stays -1 when there is no metadata or when the
        // expression does not use tags for fields.
        int fieldNumber = -1;
        if(mathExpr_.getFieldsMetaData() != null){
            // Unlike the boolean path, math fields have no arbitrary-field fallback: while
            // metadata is present, an unknown name always fails.
            if (!mathExpr_.getFieldsMetaData().fieldExists(fieldName)) {
                String errMsg = "Error at line " + this.token.beginLine + ", column " +
                    this.token.beginColumn + ":\n" + "field " + fieldName + " not found";
                ParseException pe = new ParseException(errMsg);
                pe.currentToken = token == null ? this.token : token;
                throw pe;
            }

            IFieldMetaData fmd = mathExpr_.getFieldsMetaData().getFieldMetaDataById(fieldName);
            // mustBeNumeric arrives as the skipWhiteSpace flag threaded through the math methods.
            // It is true for top-level math and built-in function arguments, and false inside
            // custom function arguments, for the length function and for the field of a type
            // conversion.
            if(mustBeNumeric && !Value.canHaveNumericRepresentation(fmd.getType())){
                String errMsg = "Error at line " + this.token.beginLine + ", column " +
                    this.token.beginColumn + ":\n" + "field " + fieldName + " is not numeric";
                ParseException pe = new ParseException(errMsg);
                pe.currentToken = token == null ? this.token : token;
                throw pe;
            }

            // The tag number is looked up only when the expression evaluates fields by tag;
            // otherwise the name alone identifies the field.
            if(mathExpr_.isUseTagsForFields()){
                fieldNumber = mathExpr_.getFieldsMetaData().getFieldTagById(fieldName);
            }
        }
        return new MathExprField(fieldName, fieldNumber);
    }

    /**
     * Arguments arrive in source order, as unquoted Strings for literal arguments and as MathExpr
     * objects for expression arguments.
     */
    private void addCustomFunctionElement(String funcName, Object... args) throws ParseException {
        ICustomFunctionProvider p = mathExpr_.getCustomFunctionProvider();
        if (p != null) {
            try {
                final IFunction function = p.createFunction(funcName, args);
                // A provider that returns null is turned into an exception so it joins the catch
                // below. Every failure from the provider, checked or not, surfaces as a
                // ParseException that carries the original as its cause.
                if (function == null) {
                    throw new IllegalStateException("Cannot create function for " + funcName);
                }
                mathExpr_.addElement(function);
            } catch (Exception e) {
                throw (ParseException) (new ParseException(e.getMessage()).initCause(e));
            }
        } else {
            // Without a provider, no custom name can be resolved.
            throw new ParseException("Cannot resolve custom function:" + funcName);
        }
    }

    /**
     * Builds a standalone MathExpr for an operand. It inherits metadata, the custom-function
     * provider and the tag setting from the current BoolExpr when one is active, else from the
     * current MathExpr. Unlike nested groups it is neither added as an element nor given a parent,
     * so the caller decides where it goes. With neither expression set, it has null metadata and
     * its fields go unchecked.
     */
    private MathExpr createChildMathExpr() {
        IFieldsMetaData fmd = (boolExpr_!=null ? boolExpr_.getFieldsMetaData() : (mathExpr_!=null ? mathExpr_.getFieldsMetaData() : null));
        ICustomFunctionProvider cf = (boolExpr_!=null ? boolExpr_.getCustomFunctionProvider() : (mathExpr_!=null ? mathExpr_.getCustomFunctionProvider() : null));
        MathExpr child = new MathExpr();
        if(boolExpr_!=null)
            child.setUseTagsForFields(boolExpr_.isUseTagsForFields());
        else if(mathExpr_!=null)
            child.setUseTagsForFields(mathExpr_.isUseTagsForFields());
        child.setFieldsMetaData(fmd);
        child.setCustomFunctionProvider(cf);
        return child;
    }

  final public void parse(BoolExpr expr) throws ParseException {
        if( expr == null )
            throw new IllegalArgumentException("Expression should not be null");
        if( expr.getArgumentsBuilder() == null )
            throw new IllegalArgumentException("arguments builder should not be null in the expression");
        // initialize runs on every entry, before any token is read.
        boolExpr_ = expr;
        boolExpr_.initialize();
        // A pooled instance may still hold operands from a parse that failed mid-predicate,
        // because they are cleared only after a finished element.
        argsVector_.clear();
        leftFieldMetaData_ = null;
    // token is the position before the first real token, so start.next is the expression's first
    // token when the bounds are computed.
    Token start = token;
    // This peek idiom is used throughout: every consume resets nextKind to -1, and fetchNextKind
    // fills it from the following token without moving.
    final int la1 = (nextKind==-1) ? fetchNextKind() : nextKind;
    switch (la1) {
    // Kind 0 is the kind that must follow every complete expression. Meeting it first leaves expr
    // initialized, with no elements and no bounds.
    case 0:
        consumeToken(0);
    boolExpr_ = null;
        break;
    case 9:
    case 23:
    case 24:
    case 25:
    case 26:
    case 27:
    case 28:
    case 29:
    case 30:
    case 31:
    case 32:
    case 33:
    case 34:
    case 35:
    case 36:
    case 37:
    case 38:
    case 39:
    case 40:
    case 41:
    case 42:
    case 43:
    case 44:
    case 46:
    case 55:
    case 56:
    case 57:
    case 60:
    case 62:
    case 63:
    case 64:
    case 66:
        boolExpr();
        consumeToken(0);
    Token end = token;
    boolExpr_.setBounds(new IBoundedInText.Bounds(start.next.beginLine-1,start.next.beginColumn-1,end.endLine-1,end.endColumn));
    // Cleared so the parser stops referring to the caller's expression after success.
    boolExpr_ = null;
        break;
    default:
      // Records that choice point 0 failed at this token position. generateParseException then
      // adds the kinds this point accepts to the expected list.
      errorTokenIndex[0] = tokenIndex;
      // consumeToken(-1) matches no kind, so it restores the position and throws the detailed
      // exception built by generateParseException.
      consumeToken(-1);
      throw new ParseException();
    }
  }

  /**
   * Terms and the operators between them are appended flat to boolExpr_ in source order. No
   * precedence is applied here; grouping comes only from nested expressions.
   */
  final public void boolExpr() throws ParseException {
    booleanTerm();
    label_1:
    while (true) {
      final int la1 = (nextKind==-1) ? fetchNextKind() : nextKind;
      switch (la1) {
      case 6:
      case 8:
        ;
        break;
      default:
        // Marking the loop exit lets an error at the next token also list the operators that could
        // have continued the expression.
        errorTokenIndex[1] = tokenIndex;
        break label_1;
      }
      LogicalOp();
      booleanTerm();
    }
  }

  /**
   * Each operator carries its own text bounds, computed from the operator token in the same way as
   * the expression bounds.
   */
  final public void LogicalOp() throws ParseException {
    final int la1 = (nextKind==-1) ? fetchNextKind() : nextKind;
    switch (la1) {
    case 6:
        consumeToken(6);
    IBooleanOperation operation = new OrBooleanOperation();
    operation.setBounds(new IBoundedInText.Bounds(token.beginLine-1,token.beginColumn-1,token.endLine-1,token.endColumn));
    boolExpr_.addOperation(operation);
        break;
    case 8:
        consumeToken(8);
    operation = new AndBooleanOperation();
    operation.setBounds(new IBoundedInText.Bounds(token.beginLine-1,token.beginColumn-1,token.endLine-1,token.endColumn));
    boolExpr_.addOperation(operation);
        break;
    default:
      errorTokenIndex[2] = tokenIndex;
      consumeToken(-1);
      throw new ParseException();
    }
  }

  /**
   * useNotPrefix_ must be set before booleanPrimary runs, because the primary reads it when it
   * attaches the element or opens a group. Terms without the prefix reset it to false, so the flag
   * of one term does not carry over to the next.
   */
  final public void booleanTerm() throws ParseException {
    final int la1 = (nextKind==-1) ? fetchNextKind() : nextKind;
    switch (la1) {
    case 9:
        consumeToken(9);
    useNotPrefix_ = true;
        booleanPrimary();
        break;
    case 23:
    case 24:
    case 25:
    case 26:
    case 27:
    case 28:
    case 29:
    case 30:
    case 31:
    case 32:
    case 33:
    case 34:
    case 35:
    case 36:
    case 37:
    case 38:
    case 39:
    case 40:
    case 41:
    case 42:
    case 43:
    case 44:
    case 46:
    case 55:
    case 56:
    case 57:
    case 60:
    case 62:
    case 63:
    case 64:
    case 66:
        useNotPrefix_ = false;
        booleanPrimary();
        break;
    default:
      errorTokenIndex[3] = tokenIndex;
      consumeToken(-1);
      throw new ParseException();
    }
  }

  /**
   * An element is chosen whenever its first operand scans; only otherwise does kind 66 open a
   * nested group. The scan checks that operand alone, so the predicate form is settled later, in
   * expressionElement.
   */
  final public void booleanPrimary() throws ParseException {
    Token start = token;
    if (scanExpressionElement(Integer.MAX_VALUE)) {
        expressionElement();
        // Operand state is reset after each finished element, so the next predicate's first
        // operand sets the type context afresh.
        argsVector_.clear();
        leftFieldMetaData_ = null;
        detectedExprElement_.setHasNotOperation(useNotPrefix_);
        boolExpr_.addElement(detectedExprElement_);
    Token end = token;
    // The element's bounds run from its first token to the last consumed one, computed as for the
    // whole expression.
    detectedExprElement_.setBounds(new IBoundedInText.Bounds(start.next.beginLine-1,start.next.beginColumn-1,end.endLine-1,end.endColumn));
    } else {
      switch ((nextKind==-1) ? fetchNextKind() : nextKind) {
      case 66:
        consumeToken(66);
        BoolExpr newExpr;
        try{
            // The nested group is created through the public no-argument constructor of the
            // current expression's class, so a subclass of BoolExpr yields nested groups of the
            // same subclass. Any reflective failure falls back to a plain BoolExpr.
            newExpr = (BoolExpr)boolExpr_.getClass().getConstructor().newInstance();
        }catch(Exception e){
            newExpr = new BoolExpr();
        }
        // The negation belongs to the group as a whole. It is set before the group's own terms
        // overwrite the flag.
        newExpr.setHasNotOperation(useNotPrefix_);
        boolExpr_.addElement(newExpr);
        // The outer expression is pushed so the group's terms land in newExpr. After kind 67
        // closes the group, the outer expression is popped back as the target.
        boolExprStack_.push(boolExpr_);
        boolExpr_ = newExpr;
        boolExpr();
        consumeToken(67);
    // The group's bounds run from its opening token through the closing token just consumed.
    boolExpr_.setBounds(new IBoundedInText.Bounds(start.next.beginLine-1,start.next.beginColumn-1,token.endLine-1,token.endColumn));
        boolExpr_ = (BoolExpr) boolExprStack_.pop();
        break;
      default:
        errorTokenIndex[4] = tokenIndex;
        consumeToken(-1);
        throw new ParseException();
      }
    }
  }

  /**
   * Predicate forms are tried in a fixed order by full lookahead, and the comparison is the
   * fallback. The list form of IN must be scanned before the comma-separated form: both start with
   * an operand and kind 7, and only the list form also requires kind 66 next, so reversing the
   * order would send lists down the wrong branch.
   */
  final public void expressionElement() throws ParseException {
    if (scanBetweenPredicate(Integer.MAX_VALUE)) {
        betweenPredicate();
    } else if (scanInPredicate(Integer.MAX_VALUE)) {
        inPredicate();
    } else if (scanCommaSeparatedInPredicate(Integer.MAX_VALUE)) {
        inCommaSeparatedStringPredicate();
    } else if (scanNullPredicate(Integer.MAX_VALUE)) {
        nullPredicate();
    } else if (scanLikePredicate(Integer.MAX_VALUE)) {
        likePredicate();
    } else if (scanLikeIgnoreCasePredicate(Integer.MAX_VALUE)) {
        likeIgnoreCasePredicate();
    } else if (scanMatchesPredicate(Integer.MAX_VALUE)) {
        matchesPredicate();
    } else {
      switch ((nextKind==-1) ? fetchNextKind() : nextKind) {
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 46:
      case 55:
      case 56:
      case 57:
      case 60:
      case 62:
      case 63:
      case 64:
      case 66:
        compPredicate();
        break;
      default:
        errorTokenIndex[5] = tokenIndex;
        consumeToken(-1);
        throw new ParseException();
      }
    }
  }

  /**
   * Operands are collected in argsVector_ by booleanExprElementArgument, and the first one sets
   * the type context for the second.
   */
  final public void compPredicate() throws ParseException {
    booleanExprElementArgument();
    compOp();

    Token opToken = token; //keep operation token

    booleanExprElementArgument();

    if (argsVector_.size() != 2) {
        throw new IllegalStateException("vector of arguments is damaged, size should be = 2, but is "+argsVector_.size());
    }
    char op;
    switch(opToken.kind){
        // Maps comparison token kinds to the operation codes BoolExprElement expects.
        case 10: op=BoolExpr.LT_OP; break;
        case 15: op=BoolExpr.EQ_OP; break;
        case 16: op=BoolExpr.EQ_IC_OP; break;
        case 18: op=BoolExpr.GT_OP; break;
        case 19: op=BoolExpr.NE_OP; break;
        case 20: op=BoolExpr.GT_EQ_OP; break;
        case 21: op=BoolExpr.LT_EQ_OP; break;
        default: throw new IllegalStateException("unspecified operation found");
    }

    // The comparator comes from the arguments builder, and the left field's metadata, if any,
    // travels with the element.
    detectedExprElement_ = new BoolExprElement(argsVector_.get(0), op, argsVector_.get(1), boolExpr_.getArgumentsBuilder().getComparator(), leftFieldMetaData_);
  }

  /**
   * Two forms: a string pattern after kind 12, which is scanned first, or a field used as the
   * pattern.
   */
  final public void likePredicate() throws ParseException {
    if (scanLikeLiteral(Integer.MAX_VALUE)) {
        booleanExprElementArgument();
        consumeToken(12);
        consumeToken(60);
    String str = token.image;
    // The pattern text loses its first and last characters, the string delimiters, and becomes a
    // default string argument. Unlike ordinary literals, it is neither unescaped nor converted to
    // the left operand's type.
    Object value = boolExpr_.getArgumentsBuilder().constructDefaultStringArgument(str.substring(1, str.length() - 1));

        // The pattern is not added to argsVector_, so only the left operand is expected in it
        // here.
        if (argsVector_.size() != 1) {
            throw new IllegalStateException("vector of arguments is damaged, size should be = 2, but is "+argsVector_.size());
        }

        detectedExprElement_ = new BoolExprElement(argsVector_.get(0), BoolExpr.LIKE_OP, value, boolExpr_.getArgumentsBuilder().getComparator(), leftFieldMetaData_);
    } else {
      switch ((nextKind==-1) ? fetchNextKind() : nextKind) {
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 46:
      case 55:
      case 56:
      case 57:
      case 60:
      case 62:
      case 63:
      case 64:
      case 66:
        booleanExprElementArgument();
        consumeToken(12);
        // Setting typeNone before the field lets addFieldArgument skip the comparability check, so
        // a field of any type can be the pattern.
        typeOfCurrentLeftArgument_ = Value.typeNone;
        fieldName();
        detectedExprElement_ = new BoolExprElement(argsVector_.get(0), BoolExpr.LIKE_OP, argsVector_.get(1), boolExpr_.getArgumentsBuilder().getComparator(), leftFieldMetaData_);
        break;
      default:
        errorTokenIndex[6] = tokenIndex;
        consumeToken(-1);
        throw new ParseException();
      }
    }
  }

  /**
   * Same two forms as likePredicate, read after kind 13 and built with the case-insensitive
   * operation.
   */
  final public void likeIgnoreCasePredicate() throws ParseException {
    if (scanIgnoreCaseLiteral(Integer.MAX_VALUE)) {
        booleanExprElementArgument();
        consumeToken(13);
        consumeToken(60);
    String str = token.image;
    Object value = boolExpr_.getArgumentsBuilder().constructDefaultStringArgument(str.substring(1, str.length() - 1));

        if (argsVector_.size() != 1) {
            throw new IllegalStateException("vector of arguments is damaged, size should be = 2, but is "+argsVector_.size());
        }

        detectedExprElement_ = new BoolExprElement(argsVector_.get(0), BoolExpr.LIKE_IC_OP, value, boolExpr_.getArgumentsBuilder().getComparator(), leftFieldMetaData_);

    } else {
      switch ((nextKind==-1) ? fetchNextKind() : nextKind) {
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 46:
      case 55:
      case 56:
      case 57:
      case 60:
      case 62:
      case 63:
      case 64:
      case 66:
        booleanExprElementArgument();
        consumeToken(13);
        typeOfCurrentLeftArgument_ = Value.typeNone;
        fieldName();
        detectedExprElement_ = new BoolExprElement(argsVector_.get(0), BoolExpr.LIKE_IC_OP, argsVector_.get(1), boolExpr_.getArgumentsBuilder().getComparator(), leftFieldMetaData_);
        break;
      default:
        errorTokenIndex[7] = tokenIndex;
        consumeToken(-1);
        throw new ParseException();
      }
    }
  }

  /**
   * Only a string pattern is accepted after kind 14. It is stripped like a like-pattern and kept
   * out of argsVector_.
   */
  final public void matchesPredicate() throws ParseException {
    booleanExprElementArgument();
    consumeToken(14);
    consumeToken(60);
    String str = token.image;
    Object value = boolExpr_.getArgumentsBuilder().constructDefaultStringArgument(str.substring(1, str.length() - 1));

    if (argsVector_.size() != 1) {
        throw new IllegalStateException("vector of arguments is damaged, size should be = 2, but is "+argsVector_.size());
    }

    detectedExprElement_ = new BoolExprElement(argsVector_.get(0), BoolExpr.MATCHES_OP, value, boolExpr_.getArgumentsBuilder().getComparator(), leftFieldMetaData_);
  }

  /**
   * Kind 8 is the kind LogicalOp reads as And. Here it is consumed as the separator between the
   * two bounds before the loop in boolExpr can see it, so a between predicate does not end at that
   * token.
   */
  final public void betweenPredicate() throws ParseException {
    booleanExprElementArgument();
    consumeToken(17);
    booleanExprElementArgument();
    consumeToken(8);
    booleanExprElementArgument();

    if (argsVector_.size() != 3) {
        throw new IllegalStateException("vector of arguments is damaged, size should be = 3, but is "+argsVector_.size());
    }

    // The lower and upper bound are passed as a two-element array. Each was converted to the left
    // operand's type when it was collected.
    detectedExprElement_ = new BoolExprElement(argsVector_.get(0), BoolExpr.BETWEEN_OP, new Object[] {argsVector_.get(1), argsVector_.get(2)}, boolExpr_.getArgumentsBuilder().getComparator(), leftFieldMetaData_);
  }

  /**
   * Every member after kind 7 and the group-opening kind 66 goes through
   * booleanExprElementArgument. Literals are therefore converted to the left operand's type, and
   * described values are resolved just as in a comparison.
   */
  final public void inPredicate() throws ParseException {
    booleanExprElementArgument();
    consumeToken(7);
    consumeToken(66);
    booleanExprElementArgumentList();
    consumeToken(67);

	if (argsVector_.size() < 2) {
	    throw new IllegalStateException("vector of arguments is damaged, size should >=2, but is "+argsVector_.size());
	}

    // All collected operands after the first form the candidate list, in source order. For a
    // three-member list the vector holds four entries and the list holds three.
    ArrayList list = new ArrayList(argsVector_.size()-1);
    for(int i=1;i<argsVector_.size();i++)
    	list.add( argsVector_.get(i) );

    detectedExprElement_ = new BoolExprElement(argsVector_.get(0), BoolExpr.IN_OP, list, boolExpr_.getArgumentsBuilder().getComparator(), leftFieldMetaData_);
  }

  /**
   * Two right-hand forms follow kind 7: a field, which is scanned first, or a string literal. The
   * field must still be comparable with the left operand, because the left type is not reset here.
   */
  final public void inCommaSeparatedStringPredicate() throws ParseException {
    if (scanInFieldPredicate(Integer.MAX_VALUE)) {
        booleanExprElementArgument();
        consumeToken(7);
        fieldName();

        if (argsVector_.size() != 2) {
            throw new IllegalStateException("vector of arguments is damaged, size should be = 2, but is "+argsVector_.size());
        }

        detectedExprElement_ = new BoolExprElement(argsVector_.get(0), BoolExpr.IN_CSS_OP, argsVector_.get(1),	boolExpr_.getArgumentsBuilder().getComparator(), leftFieldMetaData_);
    } else {
      switch ((nextKind==-1) ? fetchNextKind() : nextKind) {
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 46:
      case 55:
      case 56:
      case 57:
      case 60:
      case 62:
      case 63:
      case 64:
      case 66:
        booleanExprElementArgument();
        consumeToken(7);
        consumeToken(60);
    String str = token.image;
    // The literal is stripped of its delimiters but neither unescaped nor added to argsVector_;
    // the raw text becomes the element's right side.
    String value = str.substring(1, str.length() - 1);

        detectedExprElement_ = new BoolExprElement(argsVector_.get(0), BoolExpr.IN_CSS_OP, value, boolExpr_.getArgumentsBuilder().getComparator(), leftFieldMetaData_);
        break;
      default:
        errorTokenIndex[8] = tokenIndex;
        consumeToken(-1);
        throw new ParseException();
      }
    }
  }

  /**
   * Kinds 5 and 11 follow the single operand, and the element's right side is null.
   */
  final public void nullPredicate() throws ParseException {
    booleanExprElementArgument();
    consumeToken(5);
    consumeToken(11);

    detectedExprElement_ = new BoolExprElement(argsVector_.get(0), BoolExpr.IS_NULL_OP, null, boolExpr_.getArgumentsBuilder().getComparator(), leftFieldMetaData_);
  }

  /**
   * Only consumes the operator. compPredicate maps the consumed token's kind to an operation.
   */
  final public void compOp() throws ParseException {
    final int la1 = (nextKind==-1) ? fetchNextKind() : nextKind;
    switch (la1) {
    case 10:
        consumeToken(10);
        break;
    case 15:
        consumeToken(15);
        break;
    case 16:
        consumeToken(16);
        break;
    case 18:
        consumeToken(18);
        break;
    case 19:
        consumeToken(19);
        break;
    case 20:
        consumeToken(20);
        break;
    case 21:
        consumeToken(21);
        break;
    default:
      errorTokenIndex[9] = tokenIndex;
      consumeToken(-1);
      throw new ParseException();
    }
  }

  /**
   * Recurses once per separator kind 68, so the call depth grows with the length of the list. Each
   * member is appended to argsVector_.
   */
  final public void booleanExprElementArgumentList() throws ParseException {
    booleanExprElementArgument();
    switch ((nextKind==-1) ? fetchNextKind() : nextKind) {
    case 68:
      consumeToken(68);
      booleanExprElementArgumentList();
      break;
    default:
      errorTokenIndex[10] = tokenIndex;
      break;
    }
  }

  /**
   * A math operand is tried first. The math scan accepts a bare field or literal only when a
   * binary operator follows it, or when a leading minus precedes it. So a field followed by the
   * operator mapped to PLUS makes the side a MathExpr, while a field followed directly by a
   * comparison operator stays a field operand.
   */
  final public void booleanExprElementArgument() throws ParseException {
    boolean skipWhiteSpace = true;
    if (scanMathOperand(Integer.MAX_VALUE)) {
    // The current math target is saved and restored, because this can run inside a conditional
    // operator that is itself being built into an outer MathExpr.
    MathExpr ex = mathExpr_;
    mathExpr_ = createChildMathExpr();
    // skipWhiteSpace is true here, so fields inside this operand must be numeric.
    mathExpr(skipWhiteSpace);
    // A math operand counts as typeDouble. As the first operand it sets that type; as a later
    // operand it must be comparable with the left type, unless typeNone has switched the check
    // off.
    if (argsVector_.size() == 0) {
        //first argument
        typeOfCurrentLeftArgument_ = Value.typeDouble;
        currentValidValues_ = null;
        currentValidDescriptions_ = null;
    }else{
        if (typeOfCurrentLeftArgument_ != Value.typeNone) {
            if(!Value.isTypesComparable(Value.typeDouble, typeOfCurrentLeftArgument_)){
                String leftArgumentTypeName = Value.convertTypeToString(typeOfCurrentLeftArgument_);
                String errMsg = "Error at line " + this.token.beginLine + ", column " +
                    this.token.beginColumn + "\n" + "MathExpr \"double\" type is not comparable with type \"" +
                    leftArgumentTypeName + "\" of left argument.";
                ParseException pe = new ParseException(errMsg);
                pe.currentToken = token;
                throw pe;
            }
        }
    }
    // The MathExpr object itself becomes the operand.
    argsVector_.add(mathExpr_);
    mathExpr_ = ex;
    } else {
      // Without math, the operand is a literal kind, a field-name kind (62 or 63), or a macro of
      // kind 64.
      switch ((nextKind==-1) ? fetchNextKind() : nextKind) {
      case 46:
      case 55:
      case 56:
      case 57:
      case 60:
        fieldValue();
        break;
      case 62:
      case 63:
        fieldName();
        break;
      case 64:
        macroDefinition();
        break;
      default:
        errorTokenIndex[11] = tokenIndex;
        consumeToken(-1);
        throw new ParseException();
      }
    }
  }

  final public void fieldName() throws ParseException {
    final int la1 = (nextKind==-1) ? fetchNextKind() : nextKind;
    switch (la1) {
    case 62:
        fieldNameSimple();
        break;
    case 63:
        fieldNameInQuotations();
        break;
    default:
      errorTokenIndex[12] = tokenIndex;
      consumeToken(-1);
      throw new ParseException();
    }
  }

  final public void fieldNameSimple() throws ParseException {
    Token token = this.token;
    consumeToken(62);
    addFieldArgument(new String(this.token.image),token);
  }

  /**
   * The delimiters are cut off. An image shorter than two characters makes substring throw, and
   * the name falls back to empty; for example, a one-character image asks for substring(1, 0),
   * which throws.
   */
  final public void fieldNameInQuotations() throws ParseException {
     Token token = this.token;
     consumeToken(63);
     String fieldName;
     String str = new String(this.token.image);
     try{
        fieldName = str.substring(1, str.length() - 1);
     }catch(StringIndexOutOfBoundsException e){
        fieldName = "";
     }
     addFieldArgument(fieldName,token);
  }

  final public void macroDefinition() throws ParseException {
     Token token = this.token;
     consumeToken(64);
     String fieldName;
     String str = new String(this.token.image);
     try{
        // Two leading characters and one trailing character are cut. With an image shorter than
        // three characters, the macro text becomes empty.
        fieldName = str.substring(2, str.length() - 1);
     }catch(StringIndexOutOfBoundsException e){
        fieldName = "";
     }
     addMacroArgument(fieldName,token);

  }

  /**
   * The empty form (name, kind 66, kind 67) is scanned first. Otherwise arguments are collected
   * into a list and passed as an array. The function element is added before the closing kind 67
   * is consumed.
   */
  final public void customFunction() throws ParseException {
      String functionName = null;
      List args = null;
      if (scanCustomFunctionCall(Integer.MAX_VALUE)) {
          consumeToken(62);
          functionName = token.image;
          consumeToken(66);
          consumeToken(67);
          addCustomFunctionElement(functionName, new Object[0]);
      } else {
          switch ((nextKind==-1) ? fetchNextKind() : nextKind) {
          case 62:
              consumeToken(62);
              functionName = token.image;
              args = new ArrayList();
              consumeToken(66);
              customFunctionArguments(args);
              addCustomFunctionElement(functionName, args.toArray());
              consumeToken(67);
              break;
          default:
              errorTokenIndex[13] = tokenIndex;
              consumeToken(-1);
              throw new ParseException();
          }
      }
  }

  /**
   * A lone string literal is taken as a text argument before math is considered, since its scan
   * checks only one token. A string that begins a longer math expression is therefore not read as
   * math, and the token after it must be a separator or the end of the call.
   */
  final public void customFunctionArguments(List args) throws ParseException {
	  if(scanCustomFunctionArgument(Integer.MAX_VALUE)) {
		  consumeToken(60);
		  String str = token.image;
		  args.add(str.substring(1, str.length() - 1));
	      switch ((nextKind==-1) ? fetchNextKind() : nextKind) {
	      case 68:
	          consumeToken(68);
	          customFunctionArguments(args);
	          break;
	      default:
	          errorTokenIndex[14] = tokenIndex;
	      }
	  } else if (scanFunctionArgument(Integer.MAX_VALUE)) {
		  // mathFunctionArgument leaves the new argument expression as the target, with the outer
		  // one pushed. The pop right after restores the outer target and keeps the argument
		  // aside. Passing false lets fields inside it be non-numeric.
		  mathFunctionArgument(false);
	      MathExpr ex = mathExpr_;
	      mathExpr_ = (MathExpr) mathExprStack_.pop();
	      args.add(ex);
	      switch ((nextKind==-1) ? fetchNextKind() : nextKind) {
	      case 68:
	          consumeToken(68);
	          customFunctionArguments(args);
	          break;
	      default:
	          errorTokenIndex[15] = tokenIndex;
	      }
      } else {
    	  // Neither argument form scanned, so consumeToken(-1) throws the detailed error.
    	  consumeToken(-1);
    	  throw new ParseException();
      }

  }

  /**
   * The token is recorded before the literal is consumed, so conversion errors point at the token
   * before it.
   */
  final public void fieldValue() throws ParseException {
    Token token = this.token;
    final int la1 = (nextKind==-1) ? fetchNextKind() : nextKind;
    switch (la1) {
    case 55:
    case 56:
    case 57:
        numericFieldValue();
        String valueStr = this.token.image;
        // The numeric image is passed as text. As the first operand it makes the predicate's type
        // typeDouble.
        addLiteralArgument(valueStr, true, token);
        break;
    case 60:
        consumeToken(60);
        String str = this.token.image;
        // String literals lose their delimiters and have escape sequences resolved by
        // ExprUtils.unescapeString before conversion.
        str = ExprUtils.unescapeString(str.substring(1, str.length() - 1));
        addLiteralArgument(str, false, token);
        break;
    case 46:
        consumeToken(46);
    numericFieldValue();
        // Kind 46 is the minus sign, and the number is rebuilt as text with a leading minus.
        // Example: kind 46 followed by a number token with image 5 gives the text -5, whatever
        // spacing stood between them.
        valueStr = "-"+this.token.image;
        addLiteralArgument(valueStr, true, token);
        break;
    default:
      errorTokenIndex[16] = tokenIndex;
      consumeToken(-1);
      throw new ParseException();
    }
  }

  /**
   * Accepts the three numeric kinds. numericFieldValue_ shows kind 55 read as NaN, kind 56 as an
   * int and kind 57 as a double.
   */
  final public void numericFieldValue() throws ParseException {
    final int la1 = (nextKind==-1) ? fetchNextKind() : nextKind;
    switch (la1) {
    case 55:
        consumeToken(55);
        break;
    case 56:
        consumeToken(56);
        break;
    case 57:
        consumeToken(57);
        break;
    default:
      errorTokenIndex[17] = tokenIndex;
      consumeToken(-1);
      throw new ParseException();
    }
  }

    /**
     * Parses math expression contained in specified {@link MathExpr}.
     *
     * @param expr the specified math expression
     * @throws TokenMgrError instance
     * @throws ParseException instance
     */
    public final void parseMathExpr(MathExpr expr) throws ParseException {
        // Math counterpart of parse(BoolExpr). The start set lacks the negation kind 9 and the
        // macro kind 64, no arguments builder is required, and the root's bounds come from
        // mathExpr itself.
        if( expr == null )
            throw new IllegalArgumentException("Expression should not be null");
        mathExpr_ = expr;
        mathExpr_.initialize();
        final int la1 = (nextKind==-1) ? fetchNextKind() : nextKind;
        switch (la1) {
        // Input that starts with kind 0 leaves the expression initialized and empty.
        case 0:
            consumeToken(0);
            mathExpr_ = null;
            break;
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
        case 42:
        case 43:
        case 44:
        case 46:
        case 55:
        case 56:
        case 57:
        case 60:
        case 62:
        case 63:
        case 66:
            // true makes fields anywhere in top-level math numeric-only, except where a function
            // passes false down to its arguments.
            boolean skipWhiteSpace = true;
            mathExpr(skipWhiteSpace);
            consumeToken(0);
            mathExpr_ = null;
            break;
        default:
          errorTokenIndex[18] = tokenIndex;
          consumeToken(-1);
          throw new ParseException();
        }
    }


  /**
   * Elements and binary operations are appended flat to the current target in source order; any
   * precedence is left to MathExpr. Every nested path shown restores mathExpr_ before returning,
   * so the bounds set at the end belong to the expression this call started on.
   */
  final public void mathExpr(boolean skipWhiteSpace) throws ParseException {
    Token token = this.token;
    mathElement(skipWhiteSpace);
    label_3:
    while (true) {
      final int la1 = (nextKind==-1) ? fetchNextKind() : nextKind;
      switch (la1) {
      case 45:
      case 46:
      case 47:
      case 48:
      case 49:
      case 50:
      case 51:
      case 52:
      case 53:
      case 54:
        ;
        break;
      default:
        errorTokenIndex[19] = tokenIndex;
        break label_3;
      }
      binaryOperation();
      mathElement(skipWhiteSpace);
    }
    {
    Token end = this.token;
	// The bounds run from the token after entry to the last consumed token.
	mathExpr_.setBounds(new IBoundedInText.Bounds(token.next.beginLine-1,token.next.beginColumn-1,end.endLine-1,end.endColumn));
    }
  }

  /**
   * A group opened by kind 66 is first scanned as pure math up to kind 67. If the inside is
   * something else, such as a condition followed by kind 22, the default branch below tries the
   * conditional operator.
   */
  final public void mathElement(boolean skipWhiteSpace) throws ParseException {
    if (scanParenthesizedMath(Integer.MAX_VALUE)) {
        consumeToken(66);
        MathExpr parent = mathExpr_;
        MathExpr newExpr;
        try{
            // Same reflective construction as for boolean groups, keeping the current class. The
            // group is linked to its parent only when reflection succeeds.
            newExpr = (MathExpr)mathExpr_.getClass().getConstructor().newInstance();
            newExpr.setParent(parent);
        }catch(Exception e){
            newExpr = new MathExpr();
        }
        newExpr.setUseTagsForFields(mathExpr_.isUseTagsForFields());
        // The group is added to the outer expression before its content is parsed. It then stays
        // the target until kind 67 is consumed and the outer expression is popped back.
        mathExpr_.addElement(newExpr);
        mathExprStack_.push(mathExpr_);
        mathExpr_ = newExpr;
        mathExpr(skipWhiteSpace);
        consumeToken(67);
        mathExpr_ = (MathExpr) mathExprStack_.pop();
    } else {
      switch ((nextKind==-1) ? fetchNextKind() : nextKind) {
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 46:
      case 55:
      case 56:
      case 57:
      case 60:
      case 62:
      case 63:
        mathPrimary(skipWhiteSpace);
        break;
      default:
        errorTokenIndex[20] = tokenIndex;
        // Reached for tokens outside the primary start set. A conditional operator opens with kind
        // 66, which the parenthesized-math scan above has already rejected.
        if (scanConditionalOperator(Integer.MAX_VALUE)) {
        conditionalOperator_(skipWhiteSpace);
        } else {
          consumeToken(-1);
          throw new ParseException();
        }
      }
    }
  }

  /**
   * A leading minus is stored as a pending unary operation and consumed by whichever element the
   * positive primary builds; a minus before a field gives a field element that carries
   * MinusUnaryOperation. Only one minus is accepted, since the positive primary does not start
   * with kind 46.
   */
  final public void mathPrimary(boolean skipWhiteSpace) throws ParseException {
    final int la1 = (nextKind==-1) ? fetchNextKind() : nextKind;
    switch (la1) {
    case 46:
        unaryOperation();
        mathPrimaryPositive(skipWhiteSpace);
        break;
    case 23:
    case 24:
    case 25:
    case 26:
    case 27:
    case 28:
    case 29:
    case 30:
    case 31:
    case 32:
    case 33:
    case 34:
    case 35:
    case 36:
    case 37:
    case 38:
    case 39:
    case 40:
    case 41:
    case 42:
    case 43:
    case 44:
    case 55:
    case 56:
    case 57:
    case 60:
    case 62:
    case 63:
        mathPrimaryPositive(skipWhiteSpace);
        break;
    default:
      errorTokenIndex[21] = tokenIndex;
      consumeToken(-1);
      throw new ParseException();
    }
  }

  final public void mathPrimaryPositive(boolean skipWhiteSpace) throws ParseException {
    // A field-name token followed by kind 66 is a custom function call. This must be scanned
    // before the switch, because kind 62 alone would lead to the field branch.
    if (scanCustomFunctionStart(Integer.MAX_VALUE)) {
        customFunction();
    } else {
      switch ((nextKind==-1) ? fetchNextKind() : nextKind) {
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 44:
        mathFunction();
        break;
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
        timeMathFunction();
        break;
      case 55:
      case 56:
      case 57:
      case 60:
      case 62:
      case 63:
        fieldNameOrValue_(skipWhiteSpace);
        break;
      default:
        errorTokenIndex[22] = tokenIndex;
        consumeToken(-1);
        throw new ParseException();
      }
    }
  }

  final public void mathFunction() throws ParseException {
    // The pending minus is taken before the arguments are parsed, so it applies to the function's
    // result rather than to the first element inside it. Example: a minus before the kind 23
    // function gives AbsoluteFunction(argument, minus), and the argument's own elements carry no
    // unary operation.
    final IUnaryOperation unaryOp = unaryOperation_;
    unaryOperation_ = null;
    final int la1 = (nextKind==-1) ? fetchNextKind() : nextKind;
    switch (la1) {
    case 23:
        consumeToken(23);
        consumeToken(66);
        // Each argument is parsed into its own pushed expression. The pop right after restores the
        // outer target, and the function is added there.
        mathFunctionArgument(true);
        MathExpr ex = mathExpr_;
        mathExpr_ = (MathExpr) mathExprStack_.pop();
        mathExpr_.addElement(new AbsoluteFunction(ex,unaryOp));
        consumeToken(67);
        break;
    case 24:
        consumeToken(24);
        consumeToken(66);
        // The length function takes a field only, with no numeric restriction.
        fieldName_(false);
        // The field is parsed as a math field and taken back off the list, to become the argument.
        mathExpr_.addElement(new LengthFunction(mathExpr_.removeElement(mathExpr_.getElements().size() - 1), unaryOp));
        consumeToken(67);
        break;
    case 25:
        consumeToken(25);
        consumeToken(66);
        mathFunctionArgument(true);
        ex = mathExpr_;
        mathExpr_ = (MathExpr) mathExprStack_.pop();
        mathExpr_.addElement(new SinFunction(ex, unaryOp));
        consumeToken(67);
        break;
    case 26:
        consumeToken(26);
        consumeToken(66);
        mathFunctionArgument(true);
        ex = mathExpr_;
        mathExpr_ = (MathExpr) mathExprStack_.pop();
        mathExpr_.addElement(new CosFunction(ex, unaryOp));
        consumeToken(67);
        break;
    case 27:
        consumeToken(27);
        consumeToken(66);
        mathFunctionArgument(true);
        ex = mathExpr_;
        mathExpr_ = (MathExpr) mathExprStack_.pop();
        mathExpr_.addElement(new SqrtFunction(ex, unaryOp));
        consumeToken(67);
        break;
    case 28:
        consumeToken(28);
        consumeToken(66);
        mathFunctionArgument(true);
        ex = mathExpr_;
        mathExpr_ = (MathExpr) mathExprStack_.pop();
        mathExpr_.addElement(new ExpFunction(ex, unaryOp));
        consumeToken(67);
        break;
    case 29:
        consumeToken(29);
        consumeToken(66);
        mathFunctionArgument(true);
        ex = mathExpr_;
        mathExpr_ = (MathExpr) mathExprStack_.pop();
        mathExpr_.addElement(new AgeFunction(ex, unaryOp));
        consumeToken(67);
        break;
    default:
      errorTokenIndex[23] = tokenIndex;
      // The one-argument round (kind 30, kind 66, argument, kind 67) is scanned before the
      // two-argument case 30 below. Both start the same way, and only the token after the first
      // argument tells them apart.
      if (scanRoundUnary(Integer.MAX_VALUE)) {
        consumeToken(30);
        consumeToken(66);
        mathFunctionArgument(true);
        ex = mathExpr_;
        mathExpr_ = (MathExpr) mathExprStack_.pop();
        mathExpr_.addElement(new RoundUnaryFunction(ex, unaryOp));
        consumeToken(67);
      } else {
        switch ((nextKind==-1) ? fetchNextKind() : nextKind) {
        case 31:
          consumeToken(31);
          consumeToken(66);
          mathFunctionArgument(true);
          MathExpr ex1 = mathExpr_;
          mathExpr_ = (MathExpr) mathExprStack_.pop();
          // Kind 68 separates the two arguments. Each argument gets its own push and pop, so the
          // second is not parsed into the first.
          consumeToken(68);
          mathFunctionArgument(true);
          MathExpr ex2 = mathExpr_;
          mathExpr_ = (MathExpr) mathExprStack_.pop();
          mathExpr_.addElement(new RandomIntFunction(ex1, ex2,unaryOp));
          consumeToken(67);
          break;
        case 34:
          consumeToken(34);
          consumeToken(66);
          mathFunctionArgument(true);
          ex1 = mathExpr_;
          mathExpr_ = (MathExpr) mathExprStack_.pop();
          consumeToken(68);
          mathFunctionArgument(true);
          ex2 = mathExpr_;
          mathExpr_ = (MathExpr) mathExprStack_.pop();
          mathExpr_.addElement(new MaxFunction(ex1, ex2,unaryOp));
          consumeToken(67);
          break;
        case 33:
          consumeToken(33);
          consumeToken(66);
          mathFunctionArgument(true);
          ex1 = mathExpr_;
          mathExpr_ = (MathExpr) mathExprStack_.pop();
          consumeToken(68);
          mathFunctionArgument(true);
          ex2 = mathExpr_;
          mathExpr_ = (MathExpr) mathExprStack_.pop();
          mathExpr_.addElement(new MinFunction(ex1, ex2,unaryOp));
          consumeToken(67);
          break;
        case 30:
          consumeToken(30);
          consumeToken(66);
          mathFunctionArgument(true);
          ex1 = mathExpr_;
          mathExpr_ = (MathExpr) mathExprStack_.pop();
          consumeToken(68);
          mathFunctionArgument(true);
          ex2 = mathExpr_;
          mathExpr_ = (MathExpr) mathExprStack_.pop();
          mathExpr_.addElement(new RoundFunction(ex1, ex2,unaryOp));
          consumeToken(67);
          break;
        case 32:
          consumeToken(32);
          consumeToken(66);
          consumeToken(60);
    // The property name is the literal without its delimiters. Only the function element is
    // created here; no property is read.
    String str = token.image, propertyName = str.substring(1, str.length() - 1);
          mathExpr_.addElement(new SystemPropertyFunction(propertyName,unaryOp));
          consumeToken(67);
          break;
        case 44:
          convertToTypeFunction();
          break;
        default:
          errorTokenIndex[24] = tokenIndex;
          consumeToken(-1);
          throw new ParseException();
        }
      }
    }
  }

  /**
   * Functions without arguments (current time, hour and minute) are added directly; the others
   * parse their arguments in helper methods.
   */
  final public void timeMathFunction() throws ParseException {
    final int la1 = (nextKind==-1) ? fetchNextKind() : nextKind;
    switch (la1) {
    case 38:
        date();
        break;
    case 35:
        consumeToken(35);
        consumeToken(66);
        timeFunctionArguments();
        consumeToken(67);
        break;
    case 42:
        consumeToken(42);
        consumeToken(66);
        timeOffsetFunctionArguments();
        consumeToken(67);
        break;
    case 36:
        consumeToken(36);
        consumeToken(66);
        mathExpr_.addElement(new CurrentTimeFunction());
        consumeToken(67);
        break;
    case 37:
        currentDate();
        break;
    case 39:
        currentDayOfWeek();
        break;
    case 40:
        consumeToken(40);
        consumeToken(66);
        mathExpr_.addElement(new CurrentHourFunction());
        consumeToken(67);
        break;
    case 41:
        consumeToken(41);
        consumeToken(66);
        mathExpr_.addElement(new CurrentMinuteFunction());
        consumeToken(67);
        break;
    case 43:
    	convertTimeOnlyFunction();
    	break;
    default:
      errorTokenIndex[25] = tokenIndex;
      consumeToken(-1);
      throw new ParseException();
    }
  }

  final public void currentDate() throws ParseException {
    String tzName = null;
    // The bare call is scanned first, and tzName stays null for it; in the other form a zone
    // literal fills it in. Exceptions from the function's constructor become ParseExceptions that
    // carry only the message.
    if (scanCurrentDate(Integer.MAX_VALUE)) {
        consumeToken(37);
        consumeToken(66);
        consumeToken(67);
        try {
            mathExpr_.addElement(new CurrentDateFunction(tzName));
        } catch (Exception e) {
            throw new ParseException(e.getMessage());
        }
    } else if (scanCurrentDateWithZone(Integer.MAX_VALUE)) {
        consumeToken(37);
        consumeToken(66);
        consumeToken(60);
    String str = token.image;
        tzName = str.substring(1, str.length() - 1);
        consumeToken(67);
        try {
            mathExpr_.addElement(new CurrentDateFunction(tzName));
        } catch (Exception e) {
            throw new ParseException(e.getMessage());
        }
    } else {
      consumeToken(-1);
      throw new ParseException();
    }
  }

  final public void date() throws ParseException {
    MathExpr ex;
    Object tzName = null;
    // The zone form is recognized by an argument followed by kind 68 and a string literal. Without
    // that, a single-argument date is parsed.
    if (scanDateWithZone(Integer.MAX_VALUE)) {
        consumeToken(38);
        consumeToken(66);
        mathFunctionArgument(true);
        ex = mathExpr_;
        mathExpr_ = (MathExpr) mathExprStack_.pop();
        consumeToken(68);
        consumeToken(60);
    String str = token.image;
        tzName = str.substring(1, str.length() - 1);
        try{
        	mathExpr_.addElement(new DateFunction(ex,(String)tzName));
    	}catch(Exception e){
         	// The exception is folded into the message through its string form; the original is
         	// not kept as the cause.
         	throw new ParseException("date function cannot be created: "+e);
        }//end catch
        consumeToken(67);
    } else {
      switch ((nextKind==-1) ? fetchNextKind() : nextKind) {
      case 38:
        consumeToken(38);
        consumeToken(66);
        mathFunctionArgument(true);
        ex = mathExpr_;
        mathExpr_ = (MathExpr) mathExprStack_.pop();
        try{
        	mathExpr_.addElement(new DateFunction(ex));
    	}catch(Exception e){
         	throw new ParseException("date function cannot be created: "+e);
        }//end catch

        consumeToken(67);
        break;
      default:
        errorTokenIndex[26] = tokenIndex;
        consumeToken(-1);
        throw new ParseException();
      }
    }
  }

  final public void currentDayOfWeek() throws ParseException {
    String tzName = null;
    // Same two forms as currentDate, applied to the day of the week.
    if (scanCurrentDayOfWeek(Integer.MAX_VALUE)) {
        consumeToken(39);
        consumeToken(66);
        consumeToken(67);
        try {
            mathExpr_.addElement(new CurrentDayOfWeekFunction(tzName));
        } catch (Exception e) {
            throw new ParseException(e.getMessage());
        }
    } else if (scanDayOfWeekWithZone(Integer.MAX_VALUE)) {
        consumeToken(39);
        consumeToken(66);
        consumeToken(60);
    String str = token.image;
        tzName = str.substring(1, str.length() - 1);
        consumeToken(67);
        try {
            mathExpr_.addElement(new CurrentDayOfWeekFunction(tzName));
        } catch (Exception e) {
            throw new ParseException(e.getMessage());
        }
    } else {
      consumeToken(-1);
      throw new ParseException();
    }
  }

  final public void convertTimeOnlyFunction() throws ParseException {
	MathExpr from;
    Object tzName = null;
      // As with date, the zone form is scanned first, and the time expression is parsed into its
      // own pushed expression.
      if (scanConvertTimeOnly(Integer.MAX_VALUE)) {
          consumeToken(43);
          consumeToken(66);
          mathFunctionArgument(true);
          from = mathExpr_;
          mathExpr_ = (MathExpr) mathExprStack_.pop();
          consumeToken(68);
          consumeToken(60);
          String str = token.image;
          tzName = str.substring(1, str.length() - 1);
          try{
              mathExpr_.addElement(new ConvertTimeOnlyFunction(from,(String)tzName));
          }catch(Exception e){
              throw new ParseException("convertTimeOnly function cannot be created: "+e);
          }//end catch
          consumeToken(67);
      } else {
          switch ((nextKind==-1) ? fetchNextKind() : nextKind) {
          case 43:
              consumeToken(43);
              consumeToken(66);
              mathFunctionArgument(true);
              from = mathExpr_;
              mathExpr_ = (MathExpr) mathExprStack_.pop();
              try{
              	  mathExpr_.addElement(new ConvertTimeOnlyFunction(from));
              }catch(Exception e){
                  throw new ParseException("convertTimeOnly function cannot be created: "+e);
              }//end catch

              consumeToken(67);
              break;
          default:
            errorTokenIndex[27] = tokenIndex;
            consumeToken(-1);
            throw new ParseException();
          }
      }
  }

  /**
   * Returns a field element without adding it to any expression; the caller wraps it. Here
   * currentToken is the field token itself, unlike the other field paths, which pass the token
   * before it.
   */
  final public MathExprField getFieldToConvert() throws ParseException {
     String fieldName;
     Token token = this.token;
     final int la1 = (nextKind==-1) ? fetchNextKind() : nextKind;
     switch (la1) {
     case 62:
         consumeToken(62);
       	 return createMathField(new String(this.token.image),this.token, false);
     case 63:
         consumeToken(63);
      	 String str = new String(this.token.image);
     	 try{
     	    fieldName = str.substring(1, str.length() - 1);
     	 }catch(StringIndexOutOfBoundsException e){
     	    fieldName = "";
     	 }
         return createMathField(fieldName,this.token, false);
     default:
         errorTokenIndex[28] = tokenIndex;
         consumeToken(-1);
         throw new ParseException();
     }
  }

  /**
   * The field is followed by kind 68 and a string literal naming the target type, stripped of its
   * delimiters.
   */
  final public void convertToTypeFunction() throws ParseException {
    Object type = null;
    consumeToken(44);
    consumeToken(66);
    MathExprField field = getFieldToConvert();
    consumeToken(68);
    consumeToken(60);
    String str = token.image;
    type = str.substring(1, str.length() - 1);
    try{
        mathExpr_.addElement(new ConvertToTypeFunction(field,(String)type));
    }catch(Exception e){
        throw new ParseException("convertTimeOnly function cannot be created: "+e);
    }//end catch
    consumeToken(67);
  }
  
  /**
   * The three-literal form (format, unit, zone) is scanned before the two-literal form, because
   * the two-literal form is a prefix of it. In the short form the zone stays null.
   */
  final public void timeFunctionArguments() throws ParseException {
    Object dateFormat = null;
    Object chronoUnit = null;
    Object timeZone = null;    
    if (scanTimeFunction(Integer.MAX_VALUE)) {
        consumeToken(60);
	String str = token.image;
	dateFormat = str.substring(1, str.length() - 1);
	consumeToken(68);
	consumeToken(60);
	str=token.image;
	chronoUnit = str.substring(1, str.length() - 1);
	consumeToken(68);
	consumeToken(60);
	str=token.image;
	timeZone = str.substring(1, str.length() - 1);
        try{
            mathExpr_.addElement(new TimeFunction((String)dateFormat,(String)chronoUnit,(String)timeZone));
        }catch(Exception e){
	    throw new ParseException("TimeFunction cannot be created: "+e);
        }//end catch
    } else if (scanTimeFunctionShort(Integer.MAX_VALUE)) {
        consumeToken(60);
	String str=token.image;
	dateFormat = str.substring(1, str.length() - 1);
	consumeToken(68);
	consumeToken(60);
	str=token.image;
	chronoUnit = str.substring(1, str.length() - 1);
	try{
	    mathExpr_.addElement(new TimeFunction((String)dateFormat,(String)chronoUnit,(String)timeZone));
        }catch(Exception e){
	    throw new ParseException("TimeFunction cannot be created: "+e);
	}//end catch
    } else {
        consumeToken(-1);
        throw new ParseException();
    }
  }

  /**
   * The time expression is parsed into a standalone child from createChildMathExpr rather than a
   * pushed group. The current target is restored before the offset literal of kind 59 is read. The
   * form with a trailing zone literal is scanned first, since the form without it is its prefix.
   */
  final public void timeOffsetFunctionArguments() throws ParseException {
    Object mathExpression;
    Object tzName = null;
    MathExpr ex;
    if (scanTimeOffsetWithArg(Integer.MAX_VALUE)) {
        ex = mathExpr_;
        mathExpr_ = createChildMathExpr();
        boolean skipWhiteSpace = true;
        mathExpr(skipWhiteSpace);
        mathExpression = mathExpr_;
        mathExpr_ = ex;
        consumeToken(68);
        consumeToken(59);
        String str = token.image, offsetStr = str.substring(1, str.length() - 1);
        consumeToken(68);
        consumeToken(60);
        str = token.image;
        tzName = str.substring(1, str.length() - 1);
        try{
        	mathExpr_.addElement(new TimeOffsetFunction((MathExpr)mathExpression,offsetStr,(String)tzName));
        }catch(Exception e){
            throw new ParseException("TimeOffset function cannot be created: "+e);
        }//end catch
    } else if (scanTimeOffsetNoArg(Integer.MAX_VALUE)) {
        ex = mathExpr_;
        mathExpr_ = createChildMathExpr();
        boolean skipWhiteSpace = true;
        mathExpr(skipWhiteSpace);
        mathExpression = mathExpr_;
        mathExpr_ = ex;
        consumeToken(68);
        consumeToken(59);
        String str=token.image, offsetStr = str.substring(1, str.length() - 1);
        try{
        	mathExpr_.addElement(new TimeOffsetFunction((MathExpr)mathExpression,offsetStr,null));
        }catch(Exception e){
            throw new ParseException("TimeOffset function cannot be created: "+e);
        }//end catch
    } else {
        consumeToken(-1);
        throw new ParseException();
    }
  }


// the following method is called when math expression within math-function is
// to be parsed; the new expression is pushed and left as current.
  final public void mathFunctionArgument(boolean skipWhiteSpace) throws ParseException {
      // Every caller must pop mathExprStack_ once after this returns; otherwise the outer
      // expression stays on the stack and later elements go into the argument.
      MathExpr parent = mathExpr_;
      MathExpr newExpr;
      try{
          newExpr = (MathExpr)mathExpr_.getClass().getConstructor().newInstance();
        newExpr.setParent(parent);
      }catch(Exception e){
          newExpr = new MathExpr();
      }
      newExpr.setUseTagsForFields(mathExpr_.isUseTagsForFields());
      mathExprStack_.push(mathExpr_);
      mathExpr_ = newExpr;
      mathExpr(skipWhiteSpace);
  }

  /**
   * Each of the ten operator kinds maps to one MathExpr operation, which is appended between the
   * elements on either side of it.
   */
  final public void binaryOperation() throws ParseException {
    final int la1 = (nextKind==-1) ? fetchNextKind() : nextKind;
    switch (la1) {
    case 45:
        consumeToken(45);
        mathExpr_.addOperation(MathExpr.PLUS);
        break;
    case 46:
        consumeToken(46);
        mathExpr_.addOperation(MathExpr.MINUS);
        break;
    case 47:
        consumeToken(47);
        mathExpr_.addOperation(MathExpr.MULT);
        break;
    case 48:
        consumeToken(48);
        mathExpr_.addOperation(MathExpr.DIV);
        break;
    case 49:
        consumeToken(49);
        mathExpr_.addOperation(MathExpr.MOD);
        break;
    case 50:
        consumeToken(50);
        mathExpr_.addOperation(MathExpr.POWER);
        break;
    case 51:
        consumeToken(51);
        mathExpr_.addOperation(MathExpr.BITOR);
        break;
    case 52:
        consumeToken(52);
        mathExpr_.addOperation(MathExpr.BITAND);
        break;
    case 53:
        consumeToken(53);
        mathExpr_.addOperation(MathExpr.LSHIFT);
        break;
    case 54:
        consumeToken(54);
        mathExpr_.addOperation(MathExpr.RSHIFT);
        break;
    default:
      errorTokenIndex[29] = tokenIndex;
      consumeToken(-1);
      throw new ParseException();
    }
  }

// unary minus
  final public void unaryOperation() throws ParseException {
    consumeToken(46);
    // The minus stays pending in unaryOperation_ until the next element builder attaches it and
    // clears it.
    unaryOperation_ = MinusUnaryOperation.VALUE;
  }

  /**
   * The parameter carries the numeric-field requirement down to field names; literals ignore it.
   */
  final public void fieldNameOrValue_(boolean mustBeNumeric) throws ParseException {
    final int la1 = (nextKind==-1) ? fetchNextKind() : nextKind;
    switch (la1) {
    case 55:
    case 56:
    case 57:
    case 60:
        fieldValue_();
        break;
    case 62:
    case 63:
        fieldName_(mustBeNumeric);
        break;
    default:
      errorTokenIndex[30] = tokenIndex;
      consumeToken(-1);
      throw new ParseException();
    }
  }

  /**
   * Parses a condition, kind 22, a true branch, kind 69 and a false branch inside a group, and
   * adds all of them to the current math target as one MathConditionalExpr.
   */
  final public void conditionalOperator_(boolean skipWhiteSpace) throws ParseException {
    consumeToken(66);
    // The condition goes through the boolean grammar, which clears argsVector_ and rewrites the
    // left-operand fields, so the state of any predicate in progress outside is copied first. The
    // vector is cloned rather than just referenced, because the clear below would otherwise empty
    // the saved list too.
    ArrayList currentArgs = (ArrayList) argsVector_.clone();
    int currentLeftType = typeOfCurrentLeftArgument_;
    Object[] currentValues = currentValidValues_;
    Object[] currentDescriptions = currentValidDescriptions_;
    IFieldMetaData currentLeftMetaData = leftFieldMetaData_;
    argsVector_.clear();
    leftFieldMetaData_ = null;
    BoolExpr oldBoolExpr = boolExpr_;
    // The condition gets a fresh BoolExpr that takes its metadata, custom-function provider and
    // tag setting from the current math expression. The outer BoolExpr, if any, is restored
    // afterwards.
    boolExpr_ = new BoolExpr(mathExpr_.getFieldsMetaData());
    boolExpr_.setCustomFunctionProvider(mathExpr_.getCustomFunctionProvider());
    boolExpr_.setUseTagsForFields(mathExpr_.isUseTagsForFields());
    boolExpr();
    consumeToken(22);
    MathExpr ex00 = mathExpr_;
    // Each branch is parsed into its own standalone child, which inherits its settings from the
    // condition's BoolExpr because boolExpr_ is set at this point. Example: a condition, kind 22,
    // the literal 10, kind 69 and the literal 20 give a conditional whose branches hold 10 and 20.
    mathExpr_ = createChildMathExpr();
    mathExpr(skipWhiteSpace);
    consumeToken(69);
    MathExpr ex01 = mathExpr_;
    mathExpr_ = createChildMathExpr();
    mathExpr(skipWhiteSpace);
    MathExpr ex02 = mathExpr_;
    // The outer target is restored before adding, so the conditional lands next to the elements
    // around it.
    mathExpr_ = ex00;
    mathExpr_.addElement(new MathConditionalExpr(boolExpr_, ex01, ex02));
    boolExpr_ = oldBoolExpr;
    // Reassigning the saved clone restores the outer operands. A left operand collected before a
    // conditional on the right side of a comparison therefore survives the comparison inside the
    // condition.
    argsVector_ = currentArgs;
    typeOfCurrentLeftArgument_ = currentLeftType;
    currentValidValues_ = currentValues;
    currentValidDescriptions_ = currentDescriptions;
    leftFieldMetaData_ = currentLeftMetaData;
    consumeToken(67);
  }

  final public void fieldName_(boolean mustBeNumeric) throws ParseException {
    final int la1 = (nextKind==-1) ? fetchNextKind() : nextKind;
    switch (la1) {
    case 62:
        fieldNameSimple_(mustBeNumeric);
        break;
    case 63:
        fieldNameInQuotations_(mustBeNumeric);
        break;
    default:
      errorTokenIndex[31] = tokenIndex;
      consumeToken(-1);
      throw new ParseException();
    }
  }

  final public void fieldNameSimple_(boolean mustBeNumeric) throws ParseException {
    Token token = this.token;
    consumeToken(62);
    // The token captured before consuming is handed on as the error position.
    addMathFieldElement(new String(this.token.image),token,mustBeNumeric);
  }

  final public void fieldNameInQuotations_(boolean mustBeNumeric) throws ParseException {
    Token token = this.token;
    consumeToken(63);
    String fieldName;
    String str = new String(this.token.image);
     try{
        // Falls back to an empty name for a too-short image, as fieldNameInQuotations does.
        fieldName = str.substring(1, str.length() - 1);
     }catch(StringIndexOutOfBoundsException e){
        fieldName = "";
     }
    addMathFieldElement(fieldName,token,mustBeNumeric);
  }

  final public void fieldValue_() throws ParseException {
    Token token = this.token;
    final int la1 = (nextKind==-1) ? fetchNextKind() : nextKind;
    switch (la1) {
    case 55:
    case 56:
    case 57:
        numericFieldValue_();
        break;
    case 60:
        charFieldValue_();
        break;
    default:
      errorTokenIndex[32] = tokenIndex;
      consumeToken(-1);
      throw new ParseException();
    }
  }

  /**
   * Each branch attaches the pending minus only after its element is built. A failed conversion
   * leaves the minus pending, and the static entry points clear it when they return the parser to
   * the pool.
   */
  final public void numericFieldValue_() throws ParseException {
    Token token = this.token;
    final int la1 = (nextKind==-1) ? fetchNextKind() : nextKind;
    switch (la1) {
    case 55:
        consumeToken(55);
        // Kind 55 always becomes NaN; its text is not read.
        DefaultMathExprElement element = new DefaultMathExprElement(Double.NaN);
        element.setUnaryOperation(unaryOperation_);
        mathExpr_.addElement(element);
        unaryOperation_ = null;
        break;
    case 56:
        consumeToken(56);
        int ival;
        try{
            // The image is parsed as an int. A value outside the int range, such as 3000000000,
            // throws NumberFormatException and is reported as a ParseException.
            ival = (new Integer(this.token.image)).intValue();
            element = new DefaultMathExprElement(ival);
            element.setUnaryOperation(unaryOperation_);
            mathExpr_.addElement(element);
            unaryOperation_ = null;
        }catch(NumberFormatException e){
            ParseException pe = new ParseException("Value " + this.token.image + " cannot be converted to "
                        + "the Integer type");
            pe.currentToken = token;
            throw pe;
        }
        break;
    case 57:
        consumeToken(57);
        double dval;
        try{
            // Kind 57 is parsed with Double's string parsing, and a malformed image is reported in
            // the same way.
            dval = (new Double(this.token.image)).doubleValue();
            element = new DefaultMathExprElement(dval);
            element.setUnaryOperation(unaryOperation_);
            mathExpr_.addElement(element);
            unaryOperation_ = null;
        }catch(NumberFormatException e){
            ParseException pe = new ParseException("Value " + this.token.image + " cannot be converted to "
                        + "the Double type");
            pe.currentToken = token;
            throw pe;
        }
        break;
    default:
      errorTokenIndex[33] = tokenIndex;
      consumeToken(-1);
      throw new ParseException();
    }
  }

  final public void charFieldValue_() throws ParseException {
    Token token = this.token;
    consumeToken(60);
    char value;
    // The literal must be exactly three characters: a delimiter, one character and a delimiter.
    // The middle character becomes the numeric element, so an image of four characters, with two
    // characters between the delimiters, is rejected.
    if(this.token.image.length() != 3){
        ParseException pe = new ParseException("Value " + this.token.image + " cannot be converted to "
        + "the integer type. Literal should have only one char");
        pe.currentToken = token;
        throw pe;
    }
    value = this.token.image.charAt(1);
    DefaultMathExprElement element = new DefaultMathExprElement(value);
    element.setUnaryOperation(unaryOperation_);
    mathExpr_.addElement(element);
    unaryOperation_ = null;
  }

  // Syntactic lookahead entry points; each records its call for error reporting.

  private boolean scanExpressionElement(int xla) {
     // Every scan follows this pattern: the budget is set and both cursors start at the current
     // token, so nothing is consumed.
     lookaheadBudget = xla; scanLastToken = scanToken = token;
    // The matcher returns true on a mismatch, hence the negation. A LookaheadSuccess thrown when
    // the budget runs out also counts as a match.
    try { return !matchExpressionElementStart(); }
    catch( LookaheadSuccess ls ) { return true; }
    finally {
      // The call is recorded in a finally block so that every scan, matched or not, can be
      // replayed by rescanLookaheads under index 0. Each scan below uses its own index, matching
      // the switch there.
      saveLookaheadCall(0, xla);
    }
  }

  private boolean scanBetweenPredicate(int xla) {
     lookaheadBudget = xla; scanLastToken = scanToken = token;
    try { return !matchBetweenHead(); }
    catch( LookaheadSuccess ls ) { return true; }
    finally {
      saveLookaheadCall(1, xla);
    }
  }

  private boolean scanInPredicate(int xla) {
     lookaheadBudget = xla; scanLastToken = scanToken = token;
    try { return !matchInListHead(); }
    catch( LookaheadSuccess ls ) { return true; }
    finally {
      saveLookaheadCall(2, xla);
    }
  }

  private boolean scanCommaSeparatedInPredicate(int xla) {
     lookaheadBudget = xla; scanLastToken = scanToken = token;
    try { return !matchInHead(); }
    catch( LookaheadSuccess ls ) { return true; }
    finally {
      saveLookaheadCall(3, xla);
    }
  }

  private boolean scanNullPredicate(int xla) {
     lookaheadBudget = xla; scanLastToken = scanToken = token;
    try { return !matchNullHead(); }
    catch( LookaheadSuccess ls ) { return true; }
    finally {
      saveLookaheadCall(4, xla);
    }
  }

  private boolean scanLikePredicate(int xla) {
     lookaheadBudget = xla; scanLastToken = scanToken = token;
    try { return !matchLikeHead(); }
    catch( LookaheadSuccess ls ) { return true; }
    finally {
      saveLookaheadCall(5, xla);
    }
  }

  private boolean scanLikeIgnoreCasePredicate(int xla) {
     lookaheadBudget = xla; scanLastToken = scanToken = token;
    try { return !matchLikeIgnoreCaseHead(); }
    catch( LookaheadSuccess ls ) { return true; }
    finally {
      saveLookaheadCall(6, xla);
    }
  }

  private boolean scanMatchesPredicate(int xla) {
     lookaheadBudget = xla; scanLastToken = scanToken = token;
    try { return !matchMatchesHead(); }
    catch( LookaheadSuccess ls ) { return true; }
    finally {
      saveLookaheadCall(7, xla);
    }
  }

  private boolean scanLikeLiteral(int xla) {
     lookaheadBudget = xla; scanLastToken = scanToken = token;
    try { return !matchLikeLiteralLookahead(); }
    catch( LookaheadSuccess ls ) { return true; }
    finally {
      saveLookaheadCall(8, xla);
    }
  }

  private boolean scanIgnoreCaseLiteral(int xla) {
     lookaheadBudget = xla; scanLastToken = scanToken = token;
    try { return !matchLikeIgnoreCaseLiteralLookahead(); }
    catch( LookaheadSuccess ls ) { return true; }
    finally {
      saveLookaheadCall(9, xla);
    }
  }

  private boolean scanInFieldPredicate(int xla) {
     lookaheadBudget = xla; scanLastToken = scanToken = token;
    try { return !matchInFieldLookahead(); }
    catch( LookaheadSuccess ls ) { return true; }
    finally {
      saveLookaheadCall(10, xla);
    }
  }

  private boolean scanMathOperand(int xla) {
     // Decides whether an operand is parsed as a MathExpr; the alternatives it accepts are listed
     // in matchMathOperand.
     lookaheadBudget = xla; scanLastToken = scanToken = token;
    try { return !matchMathOperand(); }
    catch( LookaheadSuccess ls ) { return true; }
    finally {
      saveLookaheadCall(11, xla);
    }
  }

  private boolean scanCustomFunctionCall(int xla) {
     lookaheadBudget = xla; scanLastToken = scanToken = token;
    try { return !matchEmptyCustomFunctionCall(); }
    catch( LookaheadSuccess ls ) { return true; }
    finally {
      saveLookaheadCall(12, xla);
    }
  }

  private boolean scanCustomFunctionArgument(int xla) {
     lookaheadBudget = xla; scanLastToken = scanToken = token;
    // Checks only that the next token is a string literal, which is why a string argument is never
    // read as math.
    try { return !matchStringLiteral(); }
    catch( LookaheadSuccess ls ) { return true; }
    finally {
      saveLookaheadCall(13, xla);
    }
  }

  private boolean scanFunctionArgument(int xla) {
     lookaheadBudget = xla; scanLastToken = scanToken = token;
	try { return !matchFunctionArgument(); }
    catch( LookaheadSuccess ls ) { return true; }
    finally {
		saveLookaheadCall(14, xla);
    }
  }

  private boolean scanParenthesizedMath(int xla) {
     lookaheadBudget = xla; scanLastToken = scanToken = token;
    try { return !matchParenthesizedMathLookahead(); }
    catch( LookaheadSuccess ls ) { return true; }
    finally {
      saveLookaheadCall(15, xla);
    }
  }

  private boolean scanConditionalOperator(int xla) {
     lookaheadBudget = xla; scanLastToken = scanToken = token;
    try { return !matchConditionalLookahead(); }
    catch( LookaheadSuccess ls ) { return true; }
    finally {
      saveLookaheadCall(16, xla);
    }
  }

  private boolean scanCustomFunctionStart(int xla) {
     lookaheadBudget = xla; scanLastToken = scanToken = token;
    try { return !matchCustomFunctionLookahead(); }
    catch( LookaheadSuccess ls ) { return true; }
    finally {
      saveLookaheadCall(17, xla);
    }
  }

  private boolean scanRoundUnary(int xla) {
     lookaheadBudget = xla; scanLastToken = scanToken = token;
    try { return !matchRoundUnaryLookahead(); }
    catch( LookaheadSuccess ls ) { return true; }
    finally {
      saveLookaheadCall(18, xla);
    }
  }

  private boolean scanCurrentDate(int xla) {
     lookaheadBudget = xla; scanLastToken = scanToken = token;
    try { return !matchCurrentDateLookahead(); }
    catch( LookaheadSuccess ls ) { return true; }
    finally {
      saveLookaheadCall(19, xla);
    }
  }

  private boolean scanCurrentDateWithZone(int xla) {
     lookaheadBudget = xla; scanLastToken = scanToken = token;
    try { return !matchCurrentDateWithZoneLookahead(); }
    catch( LookaheadSuccess ls ) { return true; }
    finally {
      saveLookaheadCall(20, xla);
    }
  }

  private boolean scanDateWithZone(int xla) {
     lookaheadBudget = xla; scanLastToken = scanToken = token;
    try { return !matchDateWithZoneLookahead(); }
    catch( LookaheadSuccess ls ) { return true; }
    finally {
      saveLookaheadCall(21, xla);
    }
  }

  private boolean scanCurrentDayOfWeek(int xla) {
     lookaheadBudget = xla; scanLastToken = scanToken = token;
    try { return !matchCurrentDayOfWeekLookahead(); }
    catch( LookaheadSuccess ls ) { return true; }
    finally {
      saveLookaheadCall(22, xla);
    }
  }

  private boolean scanDayOfWeekWithZone(int xla) {
     lookaheadBudget = xla; scanLastToken = scanToken = token;
    try { return !matchCurrentDayOfWeekWithZoneLookahead(); }
    catch( LookaheadSuccess ls ) { return true; }
    finally {
      saveLookaheadCall(23, xla);
    }
  }

  private boolean scanConvertTimeOnly(int xla) {
	     lookaheadBudget = xla; scanLastToken = scanToken = token;
	    try { return !matchConvertTimeOnlyLookahead(); }
	    catch( LookaheadSuccess ls ) { return true; }
	    finally {
	      saveLookaheadCall(24, xla);
	    }
  }


  private boolean scanTimeFunction(int xla){
     lookaheadBudget = xla; scanLastToken = scanToken = token;
    try { return !matchThreeTimeArgumentsLookahead(); }
    catch( LookaheadSuccess ls ) { return true; }
    finally {
      saveLookaheadCall(25, xla);
    }
  }

  private boolean scanTimeFunctionShort(int xla){
     lookaheadBudget = xla; scanLastToken = scanToken = token;
    try { return !matchTwoTimeArgumentsLookahead(); }
    catch( LookaheadSuccess ls ) { return true; }
    finally {
      saveLookaheadCall(26, xla);
    }
  }

  private boolean scanTimeOffsetWithArg(int xla){
     lookaheadBudget = xla; scanLastToken = scanToken = token;
    try { return !matchTimeOffsetWithZoneLookahead(); }
    catch( LookaheadSuccess ls ) { return true; }
    finally {
      saveLookaheadCall(27, xla);
    }
  }

  private boolean scanTimeOffsetNoArg(int xla){
     lookaheadBudget = xla; scanLastToken = scanToken = token;
    try { return !matchTimeOffsetNoZoneLookahead(); }
    catch( LookaheadSuccess ls ) { return true; }
    finally {
      saveLookaheadCall(28, xla);
    }
  }

  // Lookahead matchers: each returns true when the scanned tokens do NOT match.

  final private boolean matchConditional() {
    // The full conditional shape: group opening, condition, kind 22, branch, kind 69, branch,
    // closing kind 67. matchConditionalElement uses it as one math alternative.
    if (matchLookaheadToken(66)) return true;
    if (matchBoolExpr()) return true;
    if (matchLookaheadToken(22)) return true;
    if (matchMathExpr()) return true;
    if (matchLookaheadToken(69)) return true;
    if (matchMathExpr()) return true;
    if (matchLookaheadToken(67)) return true;
    return false;
  }

  final private boolean matchMathValue() {
    if (matchMathFieldValue()) return true;
    return false;
  }

  final private boolean matchMoreArgsAfterMath() {
    if (matchLookaheadToken(68)) return true;
    if (matchCustomFunctionArguments()) return true;
    return false;
  }

  /**
   * Alternatives are tried by saving the cursor and trying the first form; only if it fails is the
   * cursor restored and the next form tried. The result is true, meaning no match, only when every
   * form failed.
   */
  final private boolean matchFieldNameOrValue() {
    Token xsp;
    xsp = scanToken;
    if (matchMathFieldName()) {
      scanToken = xsp;
      if (matchMathValue()) return true;
    }
    return false;
  }

  final private boolean matchMathFieldName() {
    if (matchMathFieldNameChoice()) return true;
    return false;
  }

  final private boolean matchFunctionArgument() {
    if (matchMathExprArgument()) return true;
    return false;
  }

  final private boolean matchDate() {
    Token xsp;
    xsp = scanToken;
    if (matchDateWithZone()) {
      scanToken = xsp;
      if (matchDateNoZone()) return true;
    }
    return false;
  }

  final private boolean matchDateWithZone() {
    if (matchLookaheadToken(38)) return true;
    if (matchLookaheadToken(66)) return true;
    if (matchMathExprArgument()) return true;
    if (matchLookaheadToken(68)) return true;
    if (matchLookaheadToken(60)) return true;
    if (matchLookaheadToken(67)) return true;
    return false;
  }

  final private boolean matchUnaryOperation() {
    if (matchLookaheadToken(46)) return true;
    return false;
  }

  /**
   * The first argument is required and the rest is optional. A failed tail only restores the
   * cursor, and the method still reports a match.
   */
  final private boolean matchCustomMathArgument() {
    if (matchMathExprArgument()) return true;
    Token xsp;
    xsp = scanToken;
    if (matchMoreArgsAfterMath()) scanToken = xsp;
    return false;
  }

  final private boolean matchMoreArgsAfterString() {
    if (matchLookaheadToken(68)) return true;
    if (matchCustomFunctionArguments()) return true;
    return false;
  }

  final private boolean matchStringLiteral() {
    if (matchLookaheadToken(60)) return true;
    return false;
  }

  final private boolean matchRightShift() {
    if (matchLookaheadToken(54)) return true;
    return false;
  }

  final private boolean matchLeftShift() {
    if (matchLookaheadToken(53)) return true;
    return false;
  }

  final private boolean matchBitAnd() {
    if (matchLookaheadToken(52)) return true;
    return false;
  }

  final private boolean matchBitOr() {
    if (matchLookaheadToken(51)) return true;
    return false;
  }

  final private boolean matchCurrentDateWithZoneLookahead() {
    if (matchLookaheadToken(37)) return true;
    if (matchLookaheadToken(66)) return true;
    if (matchLookaheadToken(60)) return true;
    return false;
  }

  final private boolean matchPower() {
    if (matchLookaheadToken(50)) return true;
    return false;
  }

  final private boolean matchMultiply() {
    if (matchLookaheadToken(47)) return true;
    return false;
  }

  final private boolean matchCustomStringArgument() {
    if (matchLookaheadToken(60)) return true;
    Token xsp;
    xsp = scanToken;
    if (matchMoreArgsAfterString()) scanToken = xsp;
    return false;
  }

  final private boolean matchCustomFunctionArguments() {
    Token xsp;
    xsp = scanToken;
    if (matchCustomStringArgument()) {
      scanToken = xsp;
      if (matchCustomMathArgument()) return true;
    }
    return false;
  }

  final private boolean matchModulo() {
    if (matchLookaheadToken(49)) return true;
    return false;
  }

  final private boolean matchComparison() {
    if (matchBooleanExprElementArgument()) return true;
    if (matchCompOp()) return true;
    if (matchBooleanExprElementArgument()) return true;
    return false;
  }

  final private boolean matchMatchesHead() {
    if (matchBooleanExprElementArgument()) return true;
    if (matchLookaheadToken(14)) return true;
    return false;
  }

  final private boolean matchDivide() {
    if (matchLookaheadToken(48)) return true;
    return false;
  }

  final private boolean matchMinus() {
    if (matchLookaheadToken(46)) return true;
    return false;
  }

  final private boolean matchPlus() {
    if (matchLookaheadToken(45)) return true;
    return false;
  }

  /**
   * Ten single-token alternatives, one per binary operator kind handled in binaryOperation.
   */
  final private boolean matchBinaryOperation() {
    Token xsp;
    xsp = scanToken;
    if (matchPlus()) {
      scanToken = xsp;
      if (matchMinus()) {
        scanToken = xsp;
        if (matchDivide()) {
          scanToken = xsp;
          if (matchModulo()) {
            scanToken = xsp;
            if (matchMultiply()) {
              scanToken = xsp;
              if (matchPower()) {
                scanToken = xsp;
                if (matchBitOr()) {
                  scanToken = xsp;
                  if (matchBitAnd()) {
                    scanToken = xsp;
                    if (matchLeftShift()) {
                      scanToken = xsp;
                      if (matchRightShift()) return true;
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    return false;
  }

  final private boolean matchLikeIgnoreCaseHead() {
    if (matchBooleanExprElementArgument()) return true;
    if (matchLookaheadToken(13)) return true;
    return false;
  }

  final private boolean matchLikeHead() {
    if (matchBooleanExprElementArgument()) return true;
    if (matchLookaheadToken(12)) return true;
    return false;
  }

  final private boolean matchCurrentDateWithZone() {
    if (matchLookaheadToken(37)) return true;
    if (matchLookaheadToken(66)) return true;
    if (matchLookaheadToken(60)) return true;
    if (matchLookaheadToken(67)) return true;
    return false;
  }

  final private boolean matchCompPredicate() {
    if (matchComparison()) return true;
    return false;
  }

  final private boolean matchNullHead() {
    if (matchBooleanExprElementArgument()) return true;
    if (matchLookaheadToken(5)) return true;
    return false;
  }

  final private boolean matchMatchesPredicate() {
    if (matchMatches()) return true;
    return false;
  }

  final private boolean matchInHead() {
    if (matchBooleanExprElementArgument()) return true;
    if (matchLookaheadToken(7)) return true;
    return false;
  }

  final private boolean matchCurrentDateLookahead() {
    if (matchLookaheadToken(37)) return true;
    if (matchLookaheadToken(66)) return true;
    if (matchLookaheadToken(67)) return true;
    return false;
  }

  final private boolean matchLikeIgnoreCasePredicate() {
    if (matchLikeIgnoreCase()) return true;
    return false;
  }

  final private boolean matchInListHead() {
    if (matchBooleanExprElementArgument()) return true;
    if (matchLookaheadToken(7)) return true;
    if (matchLookaheadToken(66)) return true;
    return false;
  }

  final private boolean matchLikePredicate() {
    if (matchLike()) return true;
    return false;
  }

  final private boolean matchCustomFunctionWithArgs() {
    if (matchLookaheadToken(62)) return true;
    if (matchLookaheadToken(66)) return true;
    if (matchCustomFunctionArguments()) return true;
    if (matchLookaheadToken(67)) return true;
    return false;
  }

  final private boolean matchBetweenHead() {
    if (matchBooleanExprElementArgument()) return true;
    if (matchLookaheadToken(17)) return true;
    return false;
  }

  final private boolean matchEmptyCustomFunctionCall() {
    if (matchLookaheadToken(62)) return true;
    if (matchLookaheadToken(66)) return true;
    if (matchLookaheadToken(67)) return true;
    return false;
  }

  final private boolean matchNullPredicate() {
    if (matchIsNull()) return true;
    return false;
  }

  final private boolean matchInCommaSeparatedPredicate() {
    if (matchInCommaSeparated()) return true;
    return false;
  }

  final private boolean matchCurrentDate() {
    Token xsp;
    xsp = scanToken;
    if (matchCurrentDateNoArg()) {
      scanToken = xsp;
      if (matchCurrentDateWithZone()) return true;
    }
    return false;
  }

  final private boolean matchCurrentDateNoArg() {
    if (matchLookaheadToken(37)) return true;
    if (matchLookaheadToken(66)) return true;
    if (matchLookaheadToken(67)) return true;
    return false;
  }

  final private boolean matchMathExprArgument() {
    if (matchMathExpr()) return true;
    return false;
  }

  final private boolean matchInPredicate() {
    if (matchInList()) return true;
    return false;
  }

  final private boolean matchCustomFunction() {
    Token xsp;
    xsp = scanToken;
    if (matchCustomFunctionNoArgs()) {
      scanToken = xsp;
      if (matchCustomFunctionWithArgs()) return true;
    }
    return false;
  }

  final private boolean matchCustomFunctionNoArgs() {
    if (matchLookaheadToken(62)) return true;
    if (matchLookaheadToken(66)) return true;
    if (matchLookaheadToken(67)) return true;
    return false;
  }

  final private boolean matchBetweenPredicate() {
    if (matchBetween()) return true;
    return false;
  }

  /**
   * Same predicate order as expressionElement, ending with the comparison.
   */
  final private boolean matchExpressionElement() {
    Token xsp;
    xsp = scanToken;
    if (matchBetweenPredicate()) {
      scanToken = xsp;
      if (matchInPredicate()) {
        scanToken = xsp;
        if (matchInCommaSeparatedPredicate()) {
          scanToken = xsp;
          if (matchNullPredicate()) {
            scanToken = xsp;
            if (matchLikePredicate()) {
              scanToken = xsp;
              if (matchLikeIgnoreCasePredicate()) {
                scanToken = xsp;
                if (matchMatchesPredicate()) {
                  scanToken = xsp;
                  if (matchCompPredicate()) return true;
                }
              }
            }
          }
        }
      }
    }
    return false;
  }

  final private boolean matchConvertTimeOnlyFunction() {
    if (matchConvertTimeOnly()) return true;
    return false;
  }

  final private boolean matchTimeOffsetFunction() {
    if (matchLookaheadToken(42)) return true;
    if (matchLookaheadToken(66)) return true;
    if (matchTimeOffsetArguments()) return true;
    if (matchLookaheadToken(67)) return true;
    return false;
  }

  final private boolean matchCurrentDayOfWeekFunction() {
    if (matchCurrentDayOfWeek()) return true;
    return false;
  }

  final private boolean matchDateFunction() {
    if (matchDate()) return true;
    return false;
  }

  final private boolean matchCurrentDateFunction() {
    if (matchCurrentDate()) return true;
    return false;
  }

  final private boolean matchCurrentMinute() {
    if (matchLookaheadToken(41)) return true;
    if (matchLookaheadToken(66)) return true;
    if (matchLookaheadToken(67)) return true;
    return false;
  }

  final private boolean matchMacro() {
    if (matchLookaheadToken(64)) return true;
    return false;
  }

  final private boolean matchCurrentHour() {
    if (matchLookaheadToken(40)) return true;
    if (matchLookaheadToken(66)) return true;
    if (matchLookaheadToken(67)) return true;
    return false;
  }

  final private boolean matchTimeOffsetNoZoneLookahead() {
    if (matchMathExpr()) return true;
    if (matchLookaheadToken(68)) return true;
    if (matchLookaheadToken(59)) return true;
    return false;
  }

  final private boolean matchCurrentTime() {
    if (matchLookaheadToken(36)) return true;
    if (matchLookaheadToken(66)) return true;
    if (matchLookaheadToken(67)) return true;
    return false;
  }

  final private boolean matchTimeMathFunction() {
    Token xsp;
    xsp = scanToken;
    if (matchTimeFunction()) {
      scanToken = xsp;
      if (matchCurrentTime()) {
        scanToken = xsp;
        if (matchCurrentHour()) {
          scanToken = xsp;
          if (matchCurrentMinute()) {
            scanToken = xsp;
            if (matchCurrentDateFunction()) {
              scanToken = xsp;
              if (matchDateFunction()) {
                scanToken = xsp;
                if (matchCurrentDayOfWeekFunction()) {
                  scanToken = xsp;
                  if (matchTimeOffsetFunction()) {
                    scanToken = xsp;
                    if (matchConvertTimeOnlyFunction()) return true;
                  }
                }
              }
            }
          }
        }
      }
    }
    return false;
  }

  final private boolean matchTimeFunction() {
    if (matchLookaheadToken(35)) return true;
    if (matchLookaheadToken(66)) return true;
    if (matchTimeFunctionArguments()) return true;
    if (matchLookaheadToken(67)) return true;
    return false;
  }

  final private boolean matchTimeOffsetNoZone() {
    if (matchMathExpr()) return true;
    if (matchLookaheadToken(68)) return true;
    if (matchLookaheadToken(59)) return true;
    return false;
  }

  final private boolean matchParenthesizedBoolExpr() {
    if (matchLookaheadToken(66)) return true;
    if (matchBoolExpr()) return true;
    if (matchLookaheadToken(67)) return true;
    return false;
  }

  final private boolean matchQuotedFieldName() {
    if (matchLookaheadToken(63)) return true;
    return false;
  }

  final private boolean matchFieldNameInQuotations() {
    if (matchQuotedFieldName()) return true;
    return false;
  }

  final private boolean matchExpressionElementStart() {
    if (matchBooleanExprElementArgument()) return true;
    return false;
  }

  final private boolean matchSimpleFieldName() {
    if (matchLookaheadToken(62)) return true;
    return false;
  }

  final private boolean matchSystemPropertyFunction() {
    if (matchLookaheadToken(32)) return true;
    if (matchLookaheadToken(66)) return true;
    if (matchLookaheadToken(60)) return true;
    if (matchLookaheadToken(67)) return true;
    return false;
  }

  final private boolean matchCustomFunctionStart() {
    if (matchLookaheadToken(62)) return true;
    if (matchLookaheadToken(66)) return true;
    return false;
  }

  final private boolean matchConvertToTypeFunction() {
    if (matchConvertToTypeCall()) return true;
    return false;
  }

  final private boolean matchTimeOffsetWithZoneLookahead() {
    if (matchMathExpr()) return true;
    if (matchLookaheadToken(68)) return true;
    if (matchLookaheadToken(59)) return true;
    if (matchLookaheadToken(68)) return true;
    if (matchLookaheadToken(60)) return true;
    return false;
  }

  final private boolean matchBooleanPrimary() {
    Token xsp;
    xsp = scanToken;
    if (matchElementPrimary()) {
      scanToken = xsp;
      if (matchParenthesizedBoolExpr()) return true;
    }
    return false;
  }

  final private boolean matchElementPrimary() {
    if (matchExpressionElement()) return true;
    return false;
  }

  final private boolean matchFieldNameSimple() {
    if (matchSimpleFieldName()) return true;
    return false;
  }

  final private boolean matchFieldName() {
    Token xsp;
    xsp = scanToken;
    if (matchFieldNameSimple()) {
      scanToken = xsp;
      if (matchFieldNameInQuotations()) return true;
    }
    return false;
  }

  final private boolean matchTimeOffsetArguments() {
    Token xsp;
    xsp = scanToken;
    if (matchTimeOffsetWithZone()) {
      scanToken = xsp;
      if (matchTimeOffsetNoZone()) return true;
    }
    return false;
  }

  final private boolean matchTimeOffsetWithZone() {
    if (matchMathExpr()) return true;
    if (matchLookaheadToken(68)) return true;
    if (matchLookaheadToken(59)) return true;
    if (matchLookaheadToken(68)) return true;
    if (matchLookaheadToken(60)) return true;
    return false;
  }

  final private boolean matchPlainBooleanTerm() {
    if (matchBooleanPrimary()) return true;
    return false;
  }

  final private boolean matchMaxFunction() {
    if (matchLookaheadToken(34)) return true;
    if (matchLookaheadToken(66)) return true;
    if (matchMathExprArgument()) return true;
    if (matchLookaheadToken(68)) return true;
    if (matchMathExprArgument()) return true;
    if (matchLookaheadToken(67)) return true;
    return false;
  }

  final private boolean matchMacroDefinition() {
    if (matchMacro()) return true;
    return false;
  }

  final private boolean matchBooleanTerm() {
    Token xsp;
    xsp = scanToken;
    if (matchNotBooleanTerm()) {
      scanToken = xsp;
      if (matchPlainBooleanTerm()) return true;
    }
    return false;
  }

  final private boolean matchNotBooleanTerm() {
    if (matchLookaheadToken(9)) return true;
    if (matchBooleanPrimary()) return true;
    return false;
  }

  final private boolean matchFieldValue() {
    if (matchFieldValueChoice()) return true;
    return false;
  }

  final private boolean matchFieldNameArgument() {
    if (matchFieldName()) return true;
    return false;
  }

  final private boolean matchConditionalHead() {
    if (matchLookaheadToken(66)) return true;
    if (matchBoolExpr()) return true;
    if (matchLookaheadToken(22)) return true;
    return false;
  }

  final private boolean matchMathFunctionOperand() {
    if (matchMathFunction()) return true;
    return false;
  }

  /**
   * A primary counts as a math operand only when a binary operator follows it. This keeps bare
   * fields and literals out of the math branch of booleanExprElementArgument.
   */
  final private boolean matchMathPrimaryThenOperation() {
    if (matchMathPrimaryPositive()) return true;
    if (matchBinaryOperation()) return true;
    return false;
  }

  final private boolean matchMinFunction() {
    if (matchLookaheadToken(33)) return true;
    if (matchLookaheadToken(66)) return true;
    if (matchMathExprArgument()) return true;
    if (matchLookaheadToken(68)) return true;
    if (matchMathExprArgument()) return true;
    if (matchLookaheadToken(67)) return true;
    return false;
  }

  final private boolean matchMoreArgumentList() {
    if (matchLookaheadToken(68)) return true;
    if (matchArgumentList()) return true;
    return false;
  }

  final private boolean matchTwoTimeArgumentsLookahead() {
    if (matchLookaheadToken(60)) return true;
    if (matchLookaheadToken(68)) return true;
    if (matchLookaheadToken(60)) return true;
    return false;
  }

  final private boolean matchOr() {
    if (matchLookaheadToken(6)) return true;
    return false;
  }

  final private boolean matchLogicalOpAndTerm() {
    if (matchLogicalOp()) return true;
    if (matchBooleanTerm()) return true;
    return false;
  }

  final private boolean matchTimeMathFunctionOperand() {
    if (matchTimeMathFunction()) return true;
    return false;
  }

  /**
   * Shapes that mark the start of a math operand, tried in this order. Most check only a prefix
   * and leave the full parse to mathExpr.
   */
  final private boolean matchMathOperand() {
    Token xsp;
    xsp = scanToken;
    if (matchUnaryOperand()) {
      scanToken = xsp;
      if (matchMathPrimaryThenOperation()) {
        scanToken = xsp;
        if (matchParenthesizedMathHead()) {
          scanToken = xsp;
          if (matchMathFunctionOperand()) {
            scanToken = xsp;
            if (matchTimeMathFunctionOperand()) {
              scanToken = xsp;
              if (matchConditionalHead()) {
                scanToken = xsp;
                if (matchCustomFunctionStart()) return true;
              }
            }
          }
        }
      }
    }
    return false;
  }

  final private boolean matchUnaryOperand() {
    if (matchUnaryOperation()) return true;
    return false;
  }

  final private boolean matchParenthesizedMathHead() {
    if (matchLookaheadToken(66)) return true;
    if (matchMathExpr()) return true;
    return false;
  }

  final private boolean matchTwoTimeArguments() {
    if (matchLookaheadToken(60)) return true;
    if (matchLookaheadToken(68)) return true;
    if (matchLookaheadToken(60)) return true;
    return false;
  }

  final private boolean matchRandomIntFunction() {
    if (matchLookaheadToken(31)) return true;
    if (matchLookaheadToken(66)) return true;
    if (matchMathExprArgument()) return true;
    if (matchLookaheadToken(68)) return true;
    if (matchMathExprArgument()) return true;
    if (matchLookaheadToken(67)) return true;
    return false;
  }

  final private boolean matchLogicalOp() {
    Token xsp;
    xsp = scanToken;
    if (matchAnd()) {
      scanToken = xsp;
      if (matchOr()) return true;
    }
    return false;
  }

  final private boolean matchAnd() {
    if (matchLookaheadToken(8)) return true;
    return false;
  }

  final private boolean matchMathExprOperand() {
    if (matchMathExpr()) return true;
    return false;
  }

  /**
   * Operand shapes in the same order booleanExprElementArgument tries them: math, field name,
   * literal, macro.
   */
  final private boolean matchBooleanExprElementArgument() {
    Token xsp;
    xsp = scanToken;
    if (matchMathExprOperand()) {
      scanToken = xsp;
      if (matchFieldNameArgument()) {
        scanToken = xsp;
        if (matchFieldValue()) {
          scanToken = xsp;
          if (matchMacroDefinition()) return true;
        }
      }
    }
    return false;
  }

  /**
   * One term, then repeated operator-and-term pairs. The loop stops at the first pair that fails
   * and restores the cursor to where that pair began, so the trailing failure does not count
   * against the match.
   */
  final private boolean matchBoolExpr() {
    if (matchBooleanTerm()) return true;
    Token xsp;
    do {
      xsp = scanToken;
    } while (!matchLogicalOpAndTerm());
    scanToken = xsp;
    return false;
  }

  final private boolean matchRoundUnaryLookahead() {
    if (matchLookaheadToken(30)) return true;
    if (matchLookaheadToken(66)) return true;
    if (matchMathExprArgument()) return true;
    if (matchLookaheadToken(67)) return true;
    return false;
  }

  final private boolean matchRoundFunction() {
    if (matchLookaheadToken(30)) return true;
    if (matchLookaheadToken(66)) return true;
    if (matchMathExprArgument()) return true;
    if (matchLookaheadToken(68)) return true;
    if (matchMathExprArgument()) return true;
    if (matchLookaheadToken(67)) return true;
    return false;
  }

  /**
   * A required operand, then an optional separator followed by a further list, mirroring the
   * recursion in booleanExprElementArgumentList.
   */
  final private boolean matchArgumentList() {
    if (matchBooleanExprElementArgument()) return true;
    Token xsp;
    xsp = scanToken;
    if (matchMoreArgumentList()) scanToken = xsp;
    return false;
  }

  final private boolean matchThreeTimeArgumentsLookahead() {
    if (matchLookaheadToken(60)) return true;
    if (matchLookaheadToken(68)) return true;
    if (matchLookaheadToken(60)) return true;
    if (matchLookaheadToken(68)) return true;
    if (matchLookaheadToken(60)) return true;
    return false;
  }

  final private boolean matchRoundUnaryFunction() {
    if (matchLookaheadToken(30)) return true;
    if (matchLookaheadToken(66)) return true;
    if (matchMathExprArgument()) return true;
    if (matchLookaheadToken(67)) return true;
    return false;
  }

  final private boolean matchTimeFunctionArguments() {
    Token xsp;
    xsp = scanToken;
    if (matchThreeTimeArguments()) {
      scanToken = xsp;
      if (matchTwoTimeArguments()) return true;
    }
    return false;
  }

  final private boolean matchThreeTimeArguments() {
    if (matchLookaheadToken(60)) return true;
    if (matchLookaheadToken(68)) return true;
    if (matchLookaheadToken(60)) return true;
    if (matchLookaheadToken(68)) return true;
    if (matchLookaheadToken(60)) return true;
    return false;
  }

  /**
   * Seven single-token alternatives. Their order does not matter, since each checks one kind.
   */
  final private boolean matchCompOp() {
    Token xsp;
    xsp = scanToken;
    if (matchLookaheadToken(18)) {
      scanToken = xsp;
      if (matchLookaheadToken(15)) {
        scanToken = xsp;
        if (matchLookaheadToken(16)) {
          scanToken = xsp;
          if (matchLookaheadToken(19)) {
            scanToken = xsp;
            if (matchLookaheadToken(10)) {
              scanToken = xsp;
              if (matchLookaheadToken(20)) {
                scanToken = xsp;
                if (matchLookaheadToken(21)) return true;
              }
            }
          }
        }
      }
    }
    return false;
  }

  final private boolean matchAgeFunction() {
    if (matchLookaheadToken(29)) return true;
    if (matchLookaheadToken(66)) return true;
    if (matchMathExprArgument()) return true;
    if (matchLookaheadToken(67)) return true;
    return false;
  }

  final private boolean matchCosFunction() {
    if (matchLookaheadToken(26)) return true;
    if (matchLookaheadToken(66)) return true;
    if (matchMathExprArgument()) return true;
    if (matchLookaheadToken(67)) return true;
    return false;
  }

  final private boolean matchIsNull() {
    if (matchBooleanExprElementArgument()) return true;
    if (matchLookaheadToken(5)) return true;
    if (matchLookaheadToken(11)) return true;
    return false;
  }

  final private boolean matchSqrtFunction() {
    if (matchLookaheadToken(27)) return true;
    if (matchLookaheadToken(66)) return true;
    if (matchMathExprArgument()) return true;
    if (matchLookaheadToken(67)) return true;
    return false;
  }

  final private boolean matchConvertToTypeCall() {
    if (matchLookaheadToken(44)) return true;
    if (matchLookaheadToken(66)) return true;
    if (matchFieldToConvert()) return true;
    if (matchLookaheadToken(68)) return true;
    if (matchLookaheadToken(60)) return true;
    if (matchLookaheadToken(67)) return true;
    return false;
  }

  final private boolean matchExpFunction() {
    if (matchLookaheadToken(28)) return true;
    if (matchLookaheadToken(66)) return true;
    if (matchMathExprArgument()) return true;
    if (matchLookaheadToken(67)) return true;
    return false;
  }

  final private boolean matchInStringLiteral() {
    if (matchBooleanExprElementArgument()) return true;
    if (matchLookaheadToken(7)) return true;
    if (matchLookaheadToken(60)) return true;
    return false;
  }

  final private boolean matchInFieldLookahead() {
    if (matchBooleanExprElementArgument()) return true;
    if (matchLookaheadToken(7)) return true;
    if (matchFieldName()) return true;
    return false;
  }

  final private boolean matchSinFunction() {
    if (matchLookaheadToken(25)) return true;
    if (matchLookaheadToken(66)) return true;
    if (matchMathExprArgument()) return true;
    if (matchLookaheadToken(67)) return true;
    return false;
  }

  final private boolean matchCharValue() {
    if (matchLookaheadToken(60)) return true;
    return false;
  }

  final private boolean matchQuotedFieldToConvert() {
    if (matchLookaheadToken(63)) return true;
    return false;
  }

  final private boolean matchInField() {
    if (matchBooleanExprElementArgument()) return true;
    if (matchLookaheadToken(7)) return true;
    if (matchFieldName()) return true;
    return false;
  }

  /**
   * The field form is tried before the literal form, as in inCommaSeparatedStringPredicate.
   */
  final private boolean matchInCommaSeparated() {
    Token xsp;
    xsp = scanToken;
    if (matchInField()) {
      scanToken = xsp;
      if (matchInStringLiteral()) return true;
    }
    return false;
  }

  final private boolean matchAbsoluteFunction() {
    if (matchLookaheadToken(23)) return true;
    if (matchLookaheadToken(66)) return true;
    if (matchMathExprArgument()) return true;
    if (matchLookaheadToken(67)) return true;
    return false;
  }

  final private boolean matchSimpleFieldToConvert() {
    if (matchLookaheadToken(62)) return true;
    return false;
  }

  final private boolean matchFieldToConvert() {
    Token xsp;
    xsp = scanToken;
    if (matchSimpleFieldToConvert()) {
      scanToken = xsp;
      if (matchQuotedFieldToConvert()) return true;
    }
    return false;
  }

  final private boolean matchMathFunction() {
    Token xsp;
    xsp = scanToken;
    if (matchLengthFunction()) {
      scanToken = xsp;
      if (matchAbsoluteFunction()) {
        scanToken = xsp;
        if (matchSinFunction()) {
          scanToken = xsp;
          if (matchExpFunction()) {
            scanToken = xsp;
            if (matchSqrtFunction()) {
              scanToken = xsp;
              if (matchCosFunction()) {
                scanToken = xsp;
                if (matchAgeFunction()) {
                  scanToken = xsp;
                  if (matchRoundUnaryFunction()) {
                    scanToken = xsp;
                    if (matchRoundFunction()) {
                      scanToken = xsp;
                      if (matchRandomIntFunction()) {
                        scanToken = xsp;
                        if (matchMinFunction()) {
                          scanToken = xsp;
                          if (matchMaxFunction()) {
                            scanToken = xsp;
                            if (matchConvertToTypeFunction()) {
                              scanToken = xsp;
                              if (matchSystemPropertyFunction()) return true;
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    return false;
  }

  final private boolean matchLengthFunction() {
    if (matchLookaheadToken(24)) return true;
    if (matchLookaheadToken(66)) return true;
    if (matchFieldName()) return true;
    if (matchLookaheadToken(67)) return true;
    return false;
  }

  final private boolean matchNaNValue() {
    if (matchLookaheadToken(55)) return true;
    return false;
  }

  final private boolean matchCustomFunctionLookahead() {
    if (matchLookaheadToken(62)) return true;
    if (matchLookaheadToken(66)) return true;
    return false;
  }

  final private boolean matchTimeMathFunctionPositive() {
    if (matchTimeMathFunction()) return true;
    return false;
  }

  final private boolean matchMathFunctionPositive() {
    if (matchMathFunction()) return true;
    return false;
  }

  final private boolean matchFieldNameOrValuePositive() {
    if (matchFieldNameOrValue()) return true;
    return false;
  }

  final private boolean matchCustomFunctionPositive() {
    if (matchCustomFunction()) return true;
    return false;
  }

  final private boolean matchMathPrimaryPositive() {
    Token xsp;
    xsp = scanToken;
    if (matchCustomFunctionPositive()) {
      scanToken = xsp;
      if (matchFieldNameOrValuePositive()) {
        scanToken = xsp;
        if (matchMathFunctionPositive()) {
          scanToken = xsp;
          if (matchTimeMathFunctionPositive()) return true;
        }
      }
    }
    return false;
  }

  final private boolean matchInList() {
    if (matchBooleanExprElementArgument()) return true;
    if (matchLookaheadToken(7)) return true;
    if (matchLookaheadToken(66)) return true;
    if (matchArgumentList()) return true;
    if (matchLookaheadToken(67)) return true;
    return false;
  }

  final private boolean matchConditionalLookahead() {
    if (matchLookaheadToken(66)) return true;
    if (matchBoolExpr()) return true;
    if (matchLookaheadToken(22)) return true;
    return false;
  }

  final private boolean matchPositiveMathPrimary() {
    if (matchMathPrimaryPositive()) return true;
    return false;
  }

  final private boolean matchDoubleValue() {
    if (matchLookaheadToken(57)) return true;
    return false;
  }

  final private boolean matchMathPrimary() {
    Token xsp;
    xsp = scanToken;
    if (matchNegatedMathPrimary()) {
      scanToken = xsp;
      if (matchPositiveMathPrimary()) return true;
    }
    return false;
  }

  final private boolean matchNegatedMathPrimary() {
    if (matchUnaryOperation()) return true;
    if (matchMathPrimaryPositive()) return true;
    return false;
  }

  final private boolean matchConvertTimeOnlyNoZone() {
    if (matchLookaheadToken(43)) return true;
    if (matchLookaheadToken(66)) return true;
    if (matchMathExprArgument()) return true;
    if (matchLookaheadToken(67)) return true;
    return false;
  }

  final private boolean matchConditionalElement() {
    if (matchConditional()) return true;
    return false;
  }

  final private boolean matchMathPrimaryElement() {
    if (matchMathPrimary()) return true;
    return false;
  }

  final private boolean matchBinaryOperationAndElement() {
    if (matchBinaryOperation()) return true;
    if (matchMathElement()) return true;
    return false;
  }

  final private boolean matchConvertTimeOnlyLookahead() {
    if (matchLookaheadToken(43)) return true;
    if (matchLookaheadToken(66)) return true;
    if (matchMathExprArgument()) return true;
    if (matchLookaheadToken(68)) return true;
    if (matchLookaheadToken(60)) return true;
    return false;
  }

  final private boolean matchIntValue() {
    if (matchLookaheadToken(56)) return true;
    return false;
  }

  final private boolean matchBetween() {
    if (matchBooleanExprElementArgument()) return true;
    if (matchLookaheadToken(17)) return true;
    if (matchBooleanExprElementArgument()) return true;
    if (matchLookaheadToken(8)) return true;
    if (matchBooleanExprElementArgument()) return true;
    return false;
  }

  final private boolean matchNumericValue() {
    Token xsp;
    xsp = scanToken;
    if (matchIntValue()) {
      scanToken = xsp;
      if (matchDoubleValue()) {
        scanToken = xsp;
        if (matchNaNValue()) return true;
      }
    }
    return false;
  }

  final private boolean matchParenthesizedMathLookahead() {
    if (matchLookaheadToken(66)) return true;
    if (matchMathExpr()) return true;
    if (matchLookaheadToken(67)) return true;
    return false;
  }

  final private boolean matchCharFieldValue() {
    if (matchCharValue()) return true;
    return false;
  }

  final private boolean matchConvertTimeOnly() {
    Token xsp;
    xsp = scanToken;
    if (matchConvertTimeOnlyWithZone()) {
      scanToken = xsp;
      if (matchConvertTimeOnlyNoZone()) return true;
    }
    return false;
  }

  final private boolean matchConvertTimeOnlyWithZone() {
    if (matchLookaheadToken(43)) return true;
    if (matchLookaheadToken(66)) return true;
    if (matchMathExprArgument()) return true;
    if (matchLookaheadToken(68)) return true;
    if (matchLookaheadToken(60)) return true;
    if (matchLookaheadToken(67)) return true;
    return false;
  }

  final private boolean matchNumericFieldValue() {
    if (matchNumericValue()) return true;
    return false;
  }

  final private boolean matchFieldNameInQuotationsMath() {
    if (matchQuotedMathFieldName()) return true;
    return false;
  }

  final private boolean matchMathFieldValue() {
    Token xsp;
    xsp = scanToken;
    if (matchNumericFieldValue()) {
      scanToken = xsp;
      if (matchCharFieldValue()) return true;
    }
    return false;
  }

  /**
   * Parenthesized math, then a primary, then a conditional: the order mathElement applies.
   */
  final private boolean matchMathElement() {
    Token xsp;
    xsp = scanToken;
    if (matchParenthesizedMath()) {
      scanToken = xsp;
      if (matchMathPrimaryElement()) {
        scanToken = xsp;
        if (matchConditionalElement()) return true;
      }
    }
    return false;
  }

  final private boolean matchParenthesizedMath() {
    if (matchLookaheadToken(66)) return true;
    if (matchMathExpr()) return true;
    if (matchLookaheadToken(67)) return true;
    return false;
  }

  final private boolean matchMatches() {
    if (matchBooleanExprElementArgument()) return true;
    if (matchLookaheadToken(14)) return true;
    if (matchLookaheadToken(60)) return true;
    return false;
  }

  final private boolean matchCurrentDayOfWeekWithZoneLookahead() {
    if (matchLookaheadToken(39)) return true;
    if (matchLookaheadToken(66)) return true;
    if (matchLookaheadToken(60)) return true;
    return false;
  }

  final private boolean matchQuotedMathFieldName() {
    if (matchLookaheadToken(63)) return true;
    return false;
  }

  /**
   * Same repetition as matchBoolExpr, over binary operations and math elements.
   */
  final private boolean matchMathExpr() {
    if (matchMathElement()) return true;
    Token xsp;
    do {
      xsp = scanToken;
    } while (!matchBinaryOperationAndElement());
    scanToken = xsp;
    return false;
  }

  final private boolean matchCurrentDayOfWeekWithZone() {
    if (matchLookaheadToken(39)) return true;
    if (matchLookaheadToken(66)) return true;
    if (matchLookaheadToken(60)) return true;
    if (matchLookaheadToken(67)) return true;
    return false;
  }

  final private boolean matchLikeIgnoreCaseField() {
    if (matchBooleanExprElementArgument()) return true;
    if (matchLookaheadToken(13)) return true;
    if (matchFieldName()) return true;
    return false;
  }

  final private boolean matchSimpleMathFieldName() {
    if (matchLookaheadToken(62)) return true;
    return false;
  }

  final private boolean matchCurrentDayOfWeekLookahead() {
    if (matchLookaheadToken(39)) return true;
    if (matchLookaheadToken(66)) return true;
    if (matchLookaheadToken(67)) return true;
    return false;
  }

  final private boolean matchLikeIgnoreCaseLiteralLookahead() {
    if (matchBooleanExprElementArgument()) return true;
    if (matchLookaheadToken(13)) return true;
    if (matchLookaheadToken(60)) return true;
    return false;
  }

  final private boolean matchCurrentDayOfWeek() {
    Token xsp;
    xsp = scanToken;
    if (matchCurrentDayOfWeekNoArg()) {
      scanToken = xsp;
      if (matchCurrentDayOfWeekWithZone()) return true;
    }
    return false;
  }

  final private boolean matchCurrentDayOfWeekNoArg() {
    if (matchLookaheadToken(39)) return true;
    if (matchLookaheadToken(66)) return true;
    if (matchLookaheadToken(67)) return true;
    return false;
  }

  final private boolean matchMathFieldNameSimple() {
    if (matchSimpleMathFieldName()) return true;
    return false;
  }

  final private boolean matchMathFieldNameChoice() {
    Token xsp;
    xsp = scanToken;
    if (matchMathFieldNameSimple()) {
      scanToken = xsp;
      if (matchFieldNameInQuotationsMath()) return true;
    }
    return false;
  }

  final private boolean matchLikeIgnoreCaseLiteral() {
    if (matchBooleanExprElementArgument()) return true;
    if (matchLookaheadToken(13)) return true;
    if (matchLookaheadToken(60)) return true;
    return false;
  }

  final private boolean matchLikeIgnoreCase() {
    Token xsp;
    xsp = scanToken;
    if (matchLikeIgnoreCaseLiteral()) {
      scanToken = xsp;
      if (matchLikeIgnoreCaseField()) return true;
    }
    return false;
  }

  final private boolean matchNumericLiteral() {
    Token xsp;
    xsp = scanToken;
    if (matchLookaheadToken(56)) {
      scanToken = xsp;
      if (matchLookaheadToken(57)) {
        scanToken = xsp;
        if (matchLookaheadToken(55)) return true;
      }
    }
    return false;
  }

  final private boolean matchLikeField() {
    if (matchBooleanExprElementArgument()) return true;
    if (matchLookaheadToken(12)) return true;
    if (matchFieldName()) return true;
    return false;
  }

  final private boolean matchDateNoZone() {
    if (matchLookaheadToken(38)) return true;
    if (matchLookaheadToken(66)) return true;
    if (matchMathExprArgument()) return true;
    if (matchLookaheadToken(67)) return true;
    return false;
  }

  final private boolean matchLikeLiteralLookahead() {
    if (matchBooleanExprElementArgument()) return true;
    if (matchLookaheadToken(12)) return true;
    if (matchLookaheadToken(60)) return true;
    return false;
  }

  final private boolean matchNegativeNumber() {
    if (matchLookaheadToken(46)) return true;
    if (matchNumericLiteral()) return true;
    return false;
  }

  final private boolean matchUnsignedNumber() {
    if (matchNumericLiteral()) return true;
    return false;
  }

  final private boolean matchLikeLiteral() {
    if (matchBooleanExprElementArgument()) return true;
    if (matchLookaheadToken(12)) return true;
    if (matchLookaheadToken(60)) return true;
    return false;
  }

  /**
   * The literal-pattern form is tried before the field form, mirroring likePredicate.
   */
  final private boolean matchLike() {
    Token xsp;
    xsp = scanToken;
    if (matchLikeLiteral()) {
      scanToken = xsp;
      if (matchLikeField()) return true;
    }
    return false;
  }

  /**
   * String, unsigned number, then minus followed by a number: the shapes fieldValue accepts.
   */
  final private boolean matchFieldValueChoice() {
    Token xsp;
    xsp = scanToken;
    if (matchStringFieldValue()) {
      scanToken = xsp;
      if (matchUnsignedNumber()) {
        scanToken = xsp;
        if (matchNegativeNumber()) return true;
      }
    }
    return false;
  }

  final private boolean matchStringFieldValue() {
    if (matchLookaheadToken(60)) return true;
    return false;
  }

  final private boolean matchDateWithZoneLookahead() {
    if (matchLookaheadToken(38)) return true;
    if (matchLookaheadToken(66)) return true;
    if (matchMathExprArgument()) return true;
    if (matchLookaheadToken(68)) return true;
    if (matchLookaheadToken(60)) return true;
    return false;
  }

  /** Position of the choice points, used for reporting expected tokens. */
  private final int[] errorTokenIndex = new int[34];
  /**
   * For each choice point i, the bits for kinds 0 to 31 that the point accepts. The Mid table
   * covers kinds 32 to 63 and the High table kinds from 64, as generateParseException reads them.
   */
  private static int[] expectedTokensLow;
  private static int[] expectedTokensMid;
  private static int[] expectedTokensHigh;

  /**
   * Filled once by the static initializer below; index i lines up with errorTokenIndex[i].
   */
  private static void initExpectedTokensLow() {
    expectedTokensLow = new int[]{-8388095, 320, 320, -8388096, 0, -8388608, -8388608, -8388608, -8388608, 4031488, 0, 0, 0, 0, 0,
            0, 0, 0, -8388607, 0, -8388608, -8388608, -8388608, 1065353216, -1073741824, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  }

  private static void initExpectedTokensMid() {
    expectedTokensMid = new int[]{-746561537, 0, 0, -746561537, 0, -746561537, -746561537, -746561537, -746561537, 0, 0, -746569728,
            -1073741824, 1073741824, 0, 0, 327172096, 58720256, -746561537, 8380416, -746561537, -746561537,
            -746577921, 0, 4103, 4088, 64, 2048, -1073741824, 8380416, -746586112, -1073741824, 327155712, 58720256};
  }

  private static void initExpectedTokensHigh() {
    expectedTokensHigh = new int[]{5, 0, 0, 5, 4, 5, 5, 5, 5, 0, 16, 1, 0, 0, 16, 16, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0};
  }

  /**
   * One chain of recorded calls for each scan index from 0 to 28, replayed when an error is
   * reported.
   */
  private final JJCalls[] lookaheadCalls = new JJCalls[29];
  /**
   * While true, matchLookaheadToken records every token it checks as part of an expected sequence.
   */
  private boolean rescanning = false;
  /**
   * Counts successful consumes between clean-ups of stale lookahead records.
   */
  private int gcCounter = 0;

  /** Constructor with InputStream. */
  public ExprParser(InputStream stream) {
    this(stream, null);
  }

  /** Constructor with InputStream and supplied encoding. */
  public ExprParser(InputStream stream, String encoding) {
    try {
      // Lines and columns start at 1. An unsupported encoding name is rethrown as an unchecked
      // exception.
      jj_input_stream = new SimpleCharStream(stream, encoding, 1, 1);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
    token_source = new ExprParserTokenManager(jj_input_stream);
    token = new Token();
    nextKind = -1;
    tokenIndex = 0;
    // -1 can never equal tokenIndex, which starts at 0, so no choice point is reported before it
    // has been reached.
    for (int i = 0; i < 34; i++) errorTokenIndex[i] = -1;
    // Each scan index starts with an empty head record, and saveLookaheadCall extends the chain as
    // needed.
    for (int i = 0; i < lookaheadCalls.length; i++) lookaheadCalls[i] = new JJCalls();
  }

  /** Reinitialise. */
  public void ReInit(InputStream stream) {
    ReInit(stream, null);
  }

  /** Reinitialise. */
  public void ReInit(InputStream stream, String encoding) {
    try {
      // Rebinds the existing stream instead of creating one, so the token manager goes on using
      // the same object.
      jj_input_stream.ReInit(stream, encoding, 1, 1);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
    token_source.ReInit(jj_input_stream);
    token = new Token();
    nextKind = -1;
    tokenIndex = 0;
    for (int i = 0; i < 34; i++) errorTokenIndex[i] = -1;
    for (int i = 0; i < lookaheadCalls.length; i++) lookaheadCalls[i] = new JJCalls();
  }

  /** Constructor. */
  public ExprParser(Reader reader) {
    jj_input_stream = new SimpleCharStream(reader, 1, 1);
    token_source = new ExprParserTokenManager(jj_input_stream);
    token = new Token();
    nextKind = -1;
    tokenIndex = 0;
    for (int i = 0; i < 34; i++) errorTokenIndex[i] = -1;
    for (int i = 0; i < lookaheadCalls.length; i++) lookaheadCalls[i] = new JJCalls();
  }

  /** Reinitialise. */
  public void ReInit(Reader reader) {
    jj_input_stream.ReInit(reader, 1, 1);
    token_source.ReInit(jj_input_stream);
    // A new empty token starts the chain, and the previous chain, including tokens fetched by
    // lookahead, is dropped.
    token = new Token();
    nextKind = -1;
    tokenIndex = 0;
    for (int i = 0; i < 34; i++) errorTokenIndex[i] = -1;
    for (int i = 0; i < lookaheadCalls.length; i++) lookaheadCalls[i] = new JJCalls();
  }

  /** Constructor with generated Token Manager. */
  public ExprParser(ExprParserTokenManager token_source) {
    // No character stream is created here; the supplied token manager is the only token source.
    this.token_source = token_source;
    token = new Token();
    nextKind = -1;
    tokenIndex = 0;
    for (int i = 0; i < 34; i++) errorTokenIndex[i] = -1;
    for (int i = 0; i < lookaheadCalls.length; i++) lookaheadCalls[i] = new JJCalls();
  }

  /** Reinitialise. */
  public void ReInit(ExprParserTokenManager token_source) {
    this.token_source = token_source;
    token = new Token();
    nextKind = -1;
    tokenIndex = 0;
    for (int i = 0; i < 34; i++) errorTokenIndex[i] = -1;
    for (int i = 0; i < lookaheadCalls.length; i++) lookaheadCalls[i] = new JJCalls();
  }

  private Token consumeToken(int kind) throws ParseException {
    Token oldToken;
    // Reuses a token already fetched by lookahead or by a peek, and otherwise pulls a new one.
    // nextKind is invalidated either way.
    if ((oldToken = token).next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    nextKind = -1;
    // On a match, the consumed-token count grows. On every 101st successful consume, records whose
    // scans reached no further than the current position lose their start token, so old tokens can
    // be garbage-collected.
    if (token.kind == kind) {
      tokenIndex++;
      // periodically drop stale lookahead records
      if (++gcCounter > 100) {
        gcCounter = 0;
        for (int i = 0; i < lookaheadCalls.length; i++) {
          for (JJCalls calls = lookaheadCalls[i]; calls != null; calls = calls.next) {
            if (calls.gen < tokenIndex) calls.first = null;
          }
        }
      }
      return token;
    }
    // On a mismatch the position is restored, so token still points at the last good token when
    // the exception is built. expectedKind makes the wanted kind appear in the exception.
    token = oldToken;
    expectedKind = kind;
    throw generateParseException();
  }

  /**
   * Thrown as an Error to leave nested matcher calls at once when the budget is used up; the scan
   * methods catch it as a success.
   */
  private static final class LookaheadSuccess extends Error {
    private static final long serialVersionUID = 1L;
  }

  /**
   * One preallocated instance is thrown each time, so leaving a scan this way allocates nothing.
   */
  private final LookaheadSuccess lookaheadSuccess = new LookaheadSuccess();

  private boolean matchLookaheadToken(int kind) {
    // At the frontier, a step spends budget and extends the frontier, reusing token.next if it was
    // already fetched. Behind the frontier the chain is re-walked at no cost.
    if (scanToken == scanLastToken) {
      lookaheadBudget--;
      if (scanToken.next == null) {
        scanLastToken = scanToken = scanToken.next = token_source.getNextToken();
      } else {
        scanLastToken = scanToken = scanToken.next;
      }
    } else {
      scanToken = scanToken.next;
    }
    // During error rescanning, the distance from token to scanToken is counted and the kind is
    // recorded at that position. A scanToken that cannot be reached from token is skipped.
    if (rescanning) {
      int i = 0;
      Token tok = token;
      while (tok != null && tok != scanToken) {
        i++;
        tok = tok.next;
      }
      if (tok != null) addErrorToken(kind, i);
    }
    // true means a mismatch. Example with a budget of 2: the first new token brings it to 1 and
    // the second to 0, and if that one matches, LookaheadSuccess is thrown and the scan ends as a
    // success.
    if (scanToken.kind != kind) return true;
    if (lookaheadBudget == 0 && scanToken == scanLastToken) throw lookaheadSuccess;
    return false;
  }

  /** Get the next Token. */
  public final Token getNextToken() {
    // Unlike consumeToken, this takes any kind and never fails. It still counts the token and
    // invalidates nextKind.
    if (token.next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    nextKind = -1;
    tokenIndex++;
    return token;
  }

  /** Get the specific Token. */
  public final Token getToken(int index) {
    // Looks index tokens ahead without moving, fetching from the manager as needed; index 0
    // returns the current token.
    Token t = token;
    for (int i = 0; i < index; i++) {
      if (t.next != null) t = t.next;
      else t = t.next = token_source.getNextToken();
    }
    return t;
  }

  /**
   * Peeks at the token after token, fetching it if absent, and caches its kind in nextKind until
   * the next consume. jj_nt receives token.next before any fetch, so it stays null when the token
   * had to be fetched.
   */
  private int fetchNextKind() {
    if ((jj_nt = token.next) == null)
      return (nextKind = (token.next = token_source.getNextToken()).kind);
    else
      return (nextKind = jj_nt.kind);
  }

  /**
   * Expected token sequences for the exception being built; each entry is one sequence of kinds.
   */
  private List<int[]> expectedEntries = new ArrayList<>();
  private int[] expectedEntry;
  private int expectedKind = -1;
  /**
   * Kinds seen at consecutive positions during rescanning. lastTokensEnd is the current length,
   * and positions of 100 or more are ignored.
   */
  private int[] lastTokens = new int[100];
  private int lastTokensEnd;

  static {
    // The bit tables are filled when the class loads, before any parser exists.
    initExpectedTokensLow();
    initExpectedTokensMid();
    initExpectedTokensHigh();
  }

  private void addErrorToken(int kind, int pos) {
    if (pos >= 100) return;
    // A kind at the position right after the last one extends the current sequence; for example,
    // positions 1, 2 and 3 build one three-kind sequence. Any other position closes the sequence,
    // compares it with the entries already collected, and restarts at pos, keeping the kinds
    // before it as a prefix.
    if (pos == lastTokensEnd + 1) {
      lastTokens[lastTokensEnd++] = kind;
    } else if (lastTokensEnd != 0) {
      expectedEntry = new int[lastTokensEnd];
      for (int i = 0; i < lastTokensEnd; i++) {
        expectedEntry[i] = lastTokens[i];
      }
      entriesLoop:
      for (int[] oldEntry : expectedEntries) {
        if (oldEntry.length != expectedEntry.length) continue;
        for (int i = 0; i < expectedEntry.length; i++) {
          if (oldEntry[i] != expectedEntry[i]) continue entriesLoop;
        }
        expectedEntries.add(expectedEntry);
        break;
      }
      if (pos != 0) {
        lastTokensEnd = pos;
        lastTokens[pos - 1] = kind;
      }
    }
  }

  /** Generate ParseException. */
  public ParseException generateParseException() {
    // Starts the list afresh. Then the kind from a failed consume is marked, along with the kinds
    // in the bit tables of every choice point whose recorded position equals tokenIndex.
    expectedEntries.clear();
    boolean[] expectedKinds = new boolean[70];
    if (expectedKind >= 0) {
      expectedKinds[expectedKind] = true;
      expectedKind = -1;
    }
    for (int i = 0; i < 34; i++) {
      if (errorTokenIndex[i] == tokenIndex) {
        // Bit j of the three words stands for kinds j, 32 + j and 64 + j; for example, bit 2 of
        // the Mid word marks kind 34.
        for (int j = 0; j < 32; j++) {
          if ((expectedTokensLow[i] & (1 << j)) != 0) expectedKinds[j] = true;
          if ((expectedTokensMid[i] & (1 << j)) != 0) expectedKinds[32 + j] = true;
          if ((expectedTokensHigh[i] & (1 << j)) != 0) expectedKinds[64 + j] = true;
        }
      }
    }
    // Each marked kind becomes a one-token sequence.
    for (int i = 0; i < 70; i++) {
      if (expectedKinds[i]) {
        expectedEntry = new int[1];
        expectedEntry[0] = i;
        expectedEntries.add(expectedEntry);
      }
    }
    lastTokensEnd = 0;
    // Replays the recorded scans to add longer sequences. addErrorToken(0, 0) then closes the
    // sequence still open.
    rescanLookaheads();
    addErrorToken(0, 0);
    int[][] expectedSequences = new int[expectedEntries.size()][];
    for (int i = 0; i < expectedEntries.size(); i++) {
      expectedSequences[i] = expectedEntries.get(i);
    }
    // The exception receives the last good token, the sequences, and tokenImage, inherited through
    // ExprParserConstants, to render kinds as text.
    return new ParseException(token, expectedSequences, tokenImage);
  }

  /** Enable tracing. */
  public final void enable_tracing() {
  }

  /** Disable tracing. */
  public final void disable_tracing() {
  }

  // Replays recorded lookaheads to collect the expected token sequences.
  private void rescanLookaheads() {
    // Only recorded calls whose reach, gen, lies beyond the current position are replayed, from
    // the token where they started and with their original budget. rescanning makes each checked
    // token part of an expected sequence, and a LookaheadSuccess ends the replay of that scan
    // index.
    rescanning = true;
    for (int i = 0; i < 29; i++) {
      try {
        JJCalls calls = lookaheadCalls[i];
        do {
          if (calls.gen > tokenIndex) {
            lookaheadBudget = calls.arg; scanLastToken = scanToken = calls.first;
            switch (i) {
              case 0: matchExpressionElementStart(); break;
              case 1: matchBetweenHead(); break;
              case 2: matchInListHead(); break;
              case 3: matchInHead(); break;
              case 4: matchNullHead(); break;
              case 5: matchLikeHead(); break;
              case 6: matchLikeIgnoreCaseHead(); break;
              case 7: matchMatchesHead(); break;
              case 8: matchLikeLiteralLookahead(); break;
              case 9: matchLikeIgnoreCaseLiteralLookahead(); break;
              case 10: matchInFieldLookahead(); break;
              case 11: matchMathOperand(); break;
              case 12: matchEmptyCustomFunctionCall(); break;
              case 13: matchStringLiteral(); break;
              case 14: matchFunctionArgument(); break;
              case 15: matchParenthesizedMathLookahead(); break;
              case 16: matchConditionalLookahead(); break;
              case 17: matchCustomFunctionLookahead(); break;
              case 18: matchRoundUnaryLookahead(); break;
              case 19: matchCurrentDateLookahead(); break;
              case 20: matchCurrentDateWithZoneLookahead(); break;
              case 21: matchDateWithZoneLookahead(); break;
              case 22: matchCurrentDayOfWeekLookahead(); break;
              case 23: matchCurrentDayOfWeekWithZoneLookahead(); break;
              case 24: matchConvertTimeOnlyLookahead(); break;
              case 25: matchThreeTimeArgumentsLookahead(); break;
              case 26: matchTwoTimeArgumentsLookahead(); break;
              case 27: matchTimeOffsetWithZoneLookahead(); break;
              case 28: matchTimeOffsetNoZoneLookahead(); break;
              default: break;
            }
          }
          calls = calls.next;
        } while (calls != null);
      } catch (LookaheadSuccess ls) {
      }
    }
    rescanning = false;
  }

  /**
   * Reuses the first record in the chain whose reach does not go past the current position, or
   * else appends a new one.
   */
  private void saveLookaheadCall(int index, int xla) {
    JJCalls calls = lookaheadCalls[index];
    while (calls.gen > tokenIndex) {
      if (calls.next == null) {
        calls = calls.next = new JJCalls();
        break;
      }
      calls = calls.next;
    }
    // gen stores how far the scan read. Example: at tokenIndex 5, a scan started with
    // Integer.MAX_VALUE that read 3 new tokens leaves a budget of MAX_VALUE - 3, so gen becomes 8.
    calls.gen = tokenIndex + xla - lookaheadBudget;
    calls.first = token;
    calls.arg = xla;
  }

  /**
   * One recorded scan: its reach gen, its starting token first, its budget arg, and the next
   * record for the same scan index.
   */
  static final class JJCalls {
    int gen;
    Token first;
    int arg;
    JJCalls next;
  }
}
