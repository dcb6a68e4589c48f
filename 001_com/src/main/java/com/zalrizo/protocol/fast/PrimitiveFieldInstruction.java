package com.zalrizo.protocol.fast;

import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.codec.TypeCodec;
import com.zalrizo.protocol.fast.diagnose.FastInputStream;
import com.zalrizo.protocol.fast.diagnose.FastOutputStream;
import com.zalrizo.protocol.fast.error.FastSessionResetException;
import com.zalrizo.protocol.fast.operator.Operator;
import com.zalrizo.protocol.fast.operator.OperatorCodec;
import com.zalrizo.protocol.fast.type.Type;
import com.zalrizo.protocol.fast.util.BitVectorReader;
import com.zalrizo.protocol.fast.value.IFieldValue;
import com.zalrizo.protocol.fast.value.IPrimitiveValue;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

/**
 * This class associates information stored in XML templates file with top level field
 * elements like {@code <int>, <map> or <template>}. It also delegates
 * encoding and decoding methods to appropriate {@link OperatorCodec} instance
 * and contains field type ({@link Type}) and operator ({@link Operator}).
 *
 */
public class PrimitiveFieldInstruction {
    /**
     * Serialization version
     */
    private static final long serialVersionUID = 1L;
    /**
     * Instruction name
     * @see #getName()
     */
    private final String fieldName;

    /**
     * Associated operator
     * @see #getOperator()
     */
    private final Operator operator;

    /**
     * Associated operator codec
     * @see #getOperatorCodec()
     */
    private final OperatorCodec operatorCodec;

    /**
     * Associated field type
     * @see #getType()
     */
    private final Type type;

    /**
     * Associated type codec
     * @see #getTypeCodec()
     */
    private final TypeCodec typeCodec;

    /**
     * If true tag is same as index during
     * instruction creation
     * @see #getTag()
     */
    private final boolean tagFollowsIndex;

    /**
     * Associated template index
     * @see #getTemplateIndex()
     */
    private volatile int templateIndex;

    /**
     * Associated tag
     * @see #getTag()
     */
    private volatile int tag;

    /**
     * One value holder per thread, so concurrent sessions sharing a template don't overwrite each
     * other's values.
     */
    private final ThreadLocal<IPrimitiveValue> messageValueHolder;
    /**
     * Per-thread holder for delta values; its content depends on which constructor built the
     * instruction.
     */
    private final ThreadLocal<IPrimitiveValue> deltaValueHolder;

    /**
     * Name attribute
     */
    public static final String ATTR_NAME = "name";
    /**
     * Tag attribute
     */
    public static final String ATTR_TAG = "tag";
    /**
     * Type attribute
     */
    public static final String ATTR_TYPE = "type";
    /**
     * Operator attribute
     */
    public static final String ATTR_OPERATOR = "operator";

    /**
     * Used reflectively by valueOf; builds a dictionary-copy instruction whose tag comes from the
     * XML.
     */
    protected PrimitiveFieldInstruction(final XMLData data) {
        this(
            data.getAttributeStringValue(ATTR_NAME),
            data.getAttributeIntValue(ATTR_TAG),
            Type.getType(data.getAttributeStringValue(ATTR_TYPE)),
            Operator.getOperator(data.getAttributeStringValue(ATTR_OPERATOR)));
    }

    /**
     * Creates an instance of this class from non-dictionary-copy operator (the
     * operators which do not look at type instruction attribute (tag)
     * @param name Instruction name
     * @param typeAndOperator Instruction field type ant operator ({@ link FastFieldType#getType()
     * and {@link FastFieldType#getOperator()}
     */
    public PrimitiveFieldInstruction(
        final String name,
        final FastFieldType typeAndOperator) {
        // Tag 0 is a placeholder; with tagFollowsIndex set, setTemplateIndex replaces it with the
        // index.
        this(
            name,
            0,
            typeAndOperator.getType(),
            typeAndOperator.getOperator(),
            true);
    }

    /**
     * Creates an instance of this class from dictionary-copy operator (the
     * operators which specify type instruction attribute (tag)
     * @param name Instruction name
     * @param tag Instruction tag
     * @param typeAndOperator Instruction field type ant operator ({@ link FastFieldType#getType()
     * and {@link FastFieldType#getOperator()}
     */
    public PrimitiveFieldInstruction(
        final String name,
        final int tag,
        final FastFieldType typeAndOperator) {
        this(
            name,
            tag,
            typeAndOperator.getType(),
            typeAndOperator.getOperator(),
            false);
    }

    /**
     * Creates an instance of this class from non-dictionary-copy operator (the
     * operators which do not look at type instruction attribute (tag)
     * @param name Instruction name
     * @param type Instruction field type
     * @param operator Instruction field operator
     */
    protected PrimitiveFieldInstruction(
        final String name,
        final Type type,
        final Operator operator
    ) {
        this(name, 0, type, operator, true);
    }

    /**
     * Creates an instance of this class from dictionary-copy operator (the
     * operators which specify type instruction attribute (tag)
     * @param name Instruction name
     * @param tag Instruction tag
     * @param type Instruction field type
     * @param operator Instruction field operator
     */
    protected PrimitiveFieldInstruction(
        final String name,
        final int tag,
        final Type type,
        final Operator operator) {

        this(name, tag, type, operator, false);
    }

    /**
     * Creates an instance of this class from operator
     * @param fieldName Instruction name
     * @param tag Instruction tag
     * @param type Instruction field type
     * @param operator Instruction field operator
     * @param tagFollowsIndex Defines if {@code tag} param should be
     * used or tag should be equal to template index
     */
    protected PrimitiveFieldInstruction(
        final String fieldName,
        final int tag,
        final Type type,
        final Operator operator,
        final boolean tagFollowsIndex) {

        this.fieldName = fieldName;
        this.operator = operator;
        this.operatorCodec = operator.getCodec(type);

        this.type = type;
        this.typeCodec = this.type.getCodec(this.operator);

        this.tagFollowsIndex = tagFollowsIndex;

        // With tagFollowsIndex set, the tag stays 0 until setTemplateIndex copies the index into
        // it.
        if (!this.tagFollowsIndex) {
            this.tag = tag;
        }

        // Holders are made lazily, once per thread, from the field type.
        messageValueHolder = new ThreadLocal<IPrimitiveValue>(){
            protected IPrimitiveValue initialValue() {
                return PrimitiveFieldInstruction.this.type.createMessageValue();
            }
        };

        deltaValueHolder = new ThreadLocal<IPrimitiveValue>(){
            protected IPrimitiveValue initialValue() {
                return PrimitiveFieldInstruction.this.type.createDeltaValue();
            }
        };

    }

    /**
     * Creates an instance of this class from non-dictionary-copy operator (the
     * operators which do not look at type instruction attribute (tag)
     * @param name Instruction name
     * @param type Instruction field type
     * @param operatorCodec Instruction field operator codec
     */

    protected PrimitiveFieldInstruction(
        final String name,
        final Type type,
        final OperatorCodec operatorCodec) {
        // Passes -1, which is ignored because tagFollowsIndex is true.
        this(name, -1, type, operatorCodec, true);
    }

    /**
     * Creates an instance of this class from dictionary-copy operator (the
     * operators which specify type instruction attribute (tag)
     * @param name Instruction name
     * @param tag Instruction tag
     * @param type Instruction field type
     * @param operatorCodec Instruction field operator codec
     */
    protected PrimitiveFieldInstruction(
        final String name,
        final int tag,
        final Type type,
        final OperatorCodec operatorCodec) {

        this(name, tag, type, operatorCodec, false);
    }

    /**
     * Creates an instance of this class from operator codec
     * @param fieldName Instruction name
     * @param tag Instruction tag
     * @param type Instruction field type
     * @param operatorCodec Instruction field operator codec
     * @param tagFollowsIndex Defines if {@code tag} param should be
     * used or tag should be equal to template index
     */
    protected PrimitiveFieldInstruction(
        final String fieldName,
        final int tag,
        final Type type,
        final OperatorCodec operatorCodec,
        final boolean tagFollowsIndex) {

        this.fieldName = fieldName;
        this.operator = operatorCodec.getOperator();
        this.operatorCodec = operatorCodec;

        this.type = type;
        this.typeCodec = this.type.getCodec(this.operator);

        this.tagFollowsIndex = tagFollowsIndex;

        if (!this.tagFollowsIndex) {
            this.tag = tag;
        }


        messageValueHolder = new ThreadLocal<IPrimitiveValue>(){
            protected IPrimitiveValue initialValue() {
                return PrimitiveFieldInstruction.this.type.createMessageValue();
            }
        };
        
        // This constructor fills the delta holder with createDeltaValue, as the operator
        // constructor does.
        deltaValueHolder = new ThreadLocal<IPrimitiveValue>(){
            protected IPrimitiveValue initialValue() {
                return PrimitiveFieldInstruction.this.type.createDeltaValue();
            }
        };

    }

    public final IPrimitiveValue getValueHolder(){
        return messageValueHolder.get();
    }
    
    public final IPrimitiveValue getDeltaValueHolder(){
        return deltaValueHolder.get();
    }

    /**
     * Returns the name of the field.
     * @return An instance of {@link String} the name of the field.
     */
    public final String getName() {
        return fieldName;
    }

    /**
     * Returns the type of the field.
     *
     * @return An instance of {@link Type}.
     */
    public Type getType() {
        return type;
    }

    /**
     * Returns the {@link TypeCodec} associated with type instruction.
     *
     * @return An instance of {@link TypeCodec}.
     */
    public TypeCodec getTypeCodec() {
        return typeCodec;
    }

    /**
     * Returns the {@link Operator} associated with field.
     *
     * @return An instance of {@link Operator}.
     */
    public Operator getOperator() {
        return operator;
    }

    /**
     * Returns the {@link OperatorCodec} associated with field.
     *
     * @return An instance of {@link OperatorCodec}.
     */
    public OperatorCodec getOperatorCodec() {
        return operatorCodec;
    }

    /**
     * Returns the tag for accessing field's dictionary entry.
     * @return field's dictionary entry tag
     */
    public final int getTag() {
        return tag;
    }

    /**
     * Returns index of instruction in the template
     * @return index of instruction in the template
     */
    public final int getTemplateIndex() {
        return templateIndex;
    }

    /**
     * Sets the templateIndex of the field.
     *
     * @see #getTemplateIndex()
     */
    void setTemplateIndex(final int templateIndex) {
        // With tagFollowsIndex, the tag mirrors the index; for example, index 3 gives tag 3.
        this.templateIndex = templateIndex;

        if (tagFollowsIndex) {
            tag = this.templateIndex;
        }
    }

    /**
     * Encodes the field.
     *
     * @param outStream field value destination (usually, a stream descendant)
     * @param inMsg input message
     * @param pmapIndex bit index within pmap
     * @param dictionary field dictionary accessor
     * @param lastFieldInGroup true if last field in group
     * @return status of operation as integer value
     *
     */
    public final int encode(
        final FastOutputStream outStream,
        final IFastMessage inMsg,
        final int pmapIndex,
        final IFastTemplateDictionary dictionary,
        final boolean lastFieldInGroup
    ) throws IOException, FastSessionResetException {
        return operatorCodec.encode(
            inMsg,
            pmapIndex,
            this,
            outStream,
            dictionary,
            lastFieldInGroup);
    }

    /**
     * Decodes the field.
     *
     * @param outMsg field value destination
     * @param dictionary field dictionary accessor
     * @param inStream field value source (usually, a stream descendant)
     */
    public final void decode(
        final IFastMessage outMsg,
        final IFastTemplateDictionary dictionary,
        final FastInputStream inStream
    ) throws IOException {

        operatorCodec.decode(
            this,
            outMsg,
            dictionary,
            inStream);
    }

    /**
     * Clarifies whether this field is present in stream.
     * @param pmapReader presence map reader
     * @return true if this field is present in pmap
     */
    public final boolean isPresent(final BitVectorReader pmapReader) {
        // A field that uses no presence map bit counts as present and consumes no bit; otherwise
        // one bit is read.
        return (!usesPresenceMapBit()) || pmapReader.read();
    }

    public boolean usesPresenceMapBit() {
        return operatorCodec.usesPresenceMapBit();
    }

    public boolean isPresenceMapBitSet(
        byte[] pmap, 
        IFieldValue fieldValue) {
        return operatorCodec.isPresenceMapBitSet(pmap, fieldValue);
    }

    /**
     * Creates a string representation of current instruction.
     * @return String representation of this instruction
     */
    public String toString() {
        return
        "Field [name=" + fieldName
                    + ", operator=" + operator
                    + ", type=" + type + ", typeCodec="
                    + typeCodec + ']';
    }

    /**
     * Equality ignores tag and template index, so equal instructions can sit at different
     * positions.
     */
    public boolean equals(final Object rhs) {
        if (this == rhs) {
            return true;
        }
        if (!(rhs instanceof PrimitiveFieldInstruction)) {
            return false;
        }

        return fieldsEqual((PrimitiveFieldInstruction) rhs);
    }
    private boolean fieldsEqual(final PrimitiveFieldInstruction rhs) {
        return
        fieldName.equals(rhs.fieldName)
                    && type.equals(rhs.type)
                    && typeCodec.equals(rhs.typeCodec)
                    && operator.equals(rhs.operator)
                    && operatorCodec.equals(rhs.operatorCodec);
    }
    /**
     * A sum over the same fields that equals compares, so equal instructions give equal hashes.
     */
    public int hashCode() {
        return
        fieldName.hashCode()
                    + type.hashCode()
                    + typeCodec.hashCode()
                    + operator.hashCode()
                    + operatorCodec.hashCode();
    }

    public XMLData toXMLData() {
        return toXMLData(
        XMLData.valueOf(
            Global.DEFAULT_XML_HEADER + "<" + CFG_FIELD + "/>"));
    }

    public XMLData toXMLData(final XMLData xmlData) {

        // The impl attribute is written only for subclasses; valueOf uses the base class when it
        // is missing.
        if (
            !PrimitiveFieldInstruction.class.getName().equals(
                this.getClass().getName())) {
            xmlData.setAttributeValue(ATTR_IMPL, this.getClass().getName());
        }

        xmlData.setAttributeValue(ATTR_NAME, this.getName());
        // Writes the current tag, so an instruction whose tag follows its index is reloaded with
        // that number as a fixed tag.
        xmlData.setAttributeValue(ATTR_TAG, this.getTag());
        xmlData.setAttributeValue(ATTR_TYPE, this.getType().getName());
        xmlData.setAttributeValue(ATTR_OPERATOR, this.getOperator().getName());

        return xmlData;
    }

    private static final Class[] constructorArgTypes = new Class[]{XMLData.class};

    public static final String CFG_FIELD = "Field";
    public static final String ATTR_IMPL = "impl";

    /**
     * Builds the class named by impl through its XMLData constructor, even a non-public one; every
     * reflective failure is logged and rethrown as IllegalStateException.
     */
    public static final PrimitiveFieldInstruction valueOf(final XMLData xmlData) {
        final String className =
            xmlData.getAttributeStringValue(
                ATTR_IMPL,
                PrimitiveFieldInstruction.class.getName());

        final Constructor ctor;

        try {
            final Class ctorClass = Class.forName(className);

            ctor = ctorClass.getDeclaredConstructor(constructorArgTypes);
            ctor.setAccessible(true);

            return (PrimitiveFieldInstruction) ctor.newInstance(xmlData);
        }
        catch (final ClassNotFoundException cnfe) {
            GlobalSystem.getLogFacility().error().write(cnfe);
            throw new IllegalStateException(
                "Cannot find " +
                PrimitiveFieldInstruction.class.getName() +
                " implementation " +
                className);
        }
        catch (final NoSuchMethodException nsme) {
            GlobalSystem.getLogFacility().error().write(nsme);
            throw new IllegalStateException(
                className +
                " does not have a public constructor which takes " +
                Arrays.asList(constructorArgTypes));
        }
        catch (final InvocationTargetException ite) {
            GlobalSystem.getLogFacility().error().write(ite);
            throw new IllegalStateException(
                className +
                " constructor which takes " +
                Arrays.asList(constructorArgTypes) +
                " has failed");
        }
        catch (final IllegalAccessException iae) {
            GlobalSystem.getLogFacility().error().write(iae);
            throw new IllegalStateException(
                className +
                " constructor which takes " +
                Arrays.asList(constructorArgTypes) +
                " must be public");
        }
        catch (final InstantiationException ie) {
            GlobalSystem.getLogFacility().error().write(ie);
            throw new IllegalStateException(
                "Unable to instantiate " +
                className +
                " implementation of " +
                PrimitiveFieldInstruction.class.getName());
        }
    }
}
