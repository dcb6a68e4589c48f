/*
 * Serialises an indexed field group into tag=value bytes held in two reusable buffers, a header
 * and a body. formatMessageWithBodyLengthAndCheckSumGeneration writes the message type, the
 * non-header fields and nested groups into the body. It then builds the header from the protocol's
 * wire beginning and the body length, appends the checksum field to the body, and stores body
 * length and checksum back into the group as tags 9 and 10. formatMessageForEncryption writes only
 * the fields listed as encrypted and leaves the header empty. Both reset the buffers, so
 * writeMessage, getHeader, getBody or getMessageString must read a result before the next format
 * call.
 */
package com.zalrizo.eltrader.message.fieldgroup.indexed;

import com.zalrizo.eltrader.engine.ELTPassThroughController;
import com.zalrizo.eltrader.message.ELTField;
import com.zalrizo.eltrader.message.ELTFieldVersionSpecificMetaData;
import com.zalrizo.eltrader.message.timeprecision.IFieldsTimePrecisionSchema;
import com.zalrizo.eltrader.util.ELTAsciiUtilityFunctions;
import com.zalrizo.util.AccessibleByteArrayOutputStream;
import com.zalrizo.util.StringConvertUtilityFunctions;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.value.datetime.SubSecondPrecision;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

import javax.annotation.Nullable;

/**
 * Message formatter for indexed FieldGroups
 */
public final class ELTIndexedFixFormatter {

    /**
     * Both buffers are shared by the two format paths and reset at the start of each; the
     * constructor arguments are only starting sizes.
     */
    private AppendableByteArrayOutputStream headerStream =
        new AppendableByteArrayOutputStream(100);
    private AppendableByteArrayOutputStream bodyStream =
        new AppendableByteArrayOutputStream(1000);
    /**
     * One Calendar is reused for every date/time value written through appendFieldValue.
     */
    private Calendar calendar =
        Calendar.getInstance();
    /**
     * Sized by the decimal digits of Integer.MAX_VALUE so any int body length fits; it is passed
     * on as the scratch buffer that converts the body length and receives the checksum digits.
     */
    private byte[] maxIntegerBytes =
        ELTAsciiUtilityFunctions.asciiDecimalToBytes(Integer.MAX_VALUE);

    public void formatMessageWithBodyLengthAndCheckSumGeneration(ELTIndexedFieldGroup fieldGroup,
            SubSecondPrecision defaultSubSecondPrecision) {
        formatMessageWithBodyLengthAndCheckSumGeneration(fieldGroup, defaultSubSecondPrecision, null);
    }

    /**
     * A checked IOException from the stream writes is rethrown unchecked as IllegalStateException;
     * with a null schema every field uses the default precision.
     */
    public void formatMessageWithBodyLengthAndCheckSumGeneration(ELTIndexedFieldGroup fieldGroup,
            SubSecondPrecision defaultSubSecondPrecision, @Nullable IFieldsTimePrecisionSchema fieldsTimePrecisionSchema) {
        try {
            formatWithBodyLengthAndChecksum(fieldGroup, headerStream, bodyStream,
                    calendar, maxIntegerBytes, defaultSubSecondPrecision, fieldsTimePrecisionSchema);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void formatMessageForEncryption(ELTIndexedFieldGroup fieldGroup,
            SubSecondPrecision defaultSubSecondPrecision, @Nullable IFieldsTimePrecisionSchema fieldsTimePrecisionSchema) {
        try {
            formatBodyForEncryption(fieldGroup, headerStream, bodyStream,
                    calendar, maxIntegerBytes, defaultSubSecondPrecision, fieldsTimePrecisionSchema);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes only the filled part of each buffer, header first, giving the full wire bytes without
     * an extra copy.
     */
    public void writeMessage(OutputStream outputStream) throws IOException {
        outputStream.write(this.headerStream.getBuffer(), 0, this.headerStream.size());
        outputStream.write(this.bodyStream.getBuffer(), 0, this.bodyStream.size());
    }

    /**
     * Returns the whole backing array, which may be longer than the content; only getHeaderSize
     * bytes of it are valid, and only until the next format call.
     */
    public byte[] getHeader() {
        return this.headerStream.getBuffer();
    }

    public int getHeaderSize() {
        return this.headerStream.getLength();
    }

    public byte[] getBody() {
        return this.bodyStream.getBuffer();
    }

    public int getBodySize() {
        return this.bodyStream.getLength();
    }

    /**
     * Joins header and body when both hold data; after formatMessageForEncryption the header is
     * empty, so only the body is returned. With both empty it throws, since the last format
     * attempt produced nothing.
     */
    public String getMessageString() {
        if (this.headerStream.size() > 0 && this.bodyStream.size() > 0) {
            byte[] bytes = new byte[this.headerStream.size() + this.bodyStream.size()];
            System.arraycopy(this.headerStream.getBuffer(), 0, bytes, 0, this.headerStream.size());
            System.arraycopy(this.bodyStream.getBuffer(), 0, bytes, this.headerStream.size(), this.bodyStream.size());
            return ELTAsciiUtilityFunctions.asciiBytesToString(bytes);
        } else if (this.headerStream.size() > 0) {
            return ELTAsciiUtilityFunctions.toString(this.headerStream.getBuffer(), 0, this.headerStream.size());
        } else if (this.bodyStream.size() > 0) {
            return ELTAsciiUtilityFunctions.toString(this.bodyStream.getBuffer(), 0, this.bodyStream.size());
        } else {
            throw new IllegalStateException("Last attempt to form message was not successful.");
        }
    }

    private static void formatBodyForEncryption(ELTIndexedFieldGroup fieldGroup,
            AppendableByteArrayOutputStream header,
            AppendableByteArrayOutputStream body,
            Calendar calendar, byte[] asciiDecimalConvertBuffer,
            final SubSecondPrecision defaultSubSecondPrecision, @Nullable IFieldsTimePrecisionSchema fieldsTimePrecisionSchema)
        throws IOException {
        // The header is cleared and left empty, so an earlier message's header can't be paired
        // with this body.
        header.reset();
        body.reset();

        writeEncryptedGroupFields(body, fieldGroup, calendar, defaultSubSecondPrecision, fieldsTimePrecisionSchema);
    }

    private static void formatWithBodyLengthAndChecksum(ELTIndexedFieldGroup fieldGroup,
            AppendableByteArrayOutputStream header,
            AppendableByteArrayOutputStream body,
            Calendar calendar, byte[] asciiDecimalConvertBuffer,
            final SubSecondPrecision defaultSubSecondPrecision, @Nullable IFieldsTimePrecisionSchema fieldsTimePrecisionSchema)
        throws IOException {

        // The top-level group's metadata must be message metadata; a group with any other metadata
        // fails here with ClassCastException.
        ELTIndexedMessageMetaData messageMetaData =
            (ELTIndexedMessageMetaData) fieldGroup.metadata_;
        ELTIndexedProtocolVersion protocolVersion =
            messageMetaData.protocolVersion_;

        header.reset();
        body.reset();

        /* We start with Message Type */
        body.write(ELTAsciiUtilityFunctions.ASCII_TAG_MSG_TYPE);
        // The message type goes first, ahead of all indexed fields, which is why tag 35 is skipped
        // in the loop below.
        body.write(messageMetaData.getASCIIMessageType());

        final int maxIndex = messageMetaData.indexSize_;
        // Index 0 is not a field slot and is skipped; empty slots and null-valued fields produce
        // no output.
        for (int i = 1; i < maxIndex; i++) {
            ELTField field = fieldGroup.fields_[i];

            if (null == field)
                continue;

            if (field.isNull())
                continue;

            final int fieldTag = field.tag();
            switch (fieldTag) {
                case 8 :
                case 9 :
                case 10 :
                case 35 : {
                    // header and trailer fields are written separately
                    break;
                }
                default : {
                    // A subgroup slot writes its count field, then each child group in order
                    // through writeGroupFields, so nested fields follow their count field
                    // directly.
                    if (messageMetaData.isItSubgroupIndex(i)) {
                        body.write(field.getMetaData().getAsciiTag());
                        appendFieldValue(field, body, calendar, defaultSubSecondPrecision, fieldsTimePrecisionSchema);

                        ELTIndexedFieldGroup[] groupFields =
                            fieldGroup.getSubgroupListByIndexImpl(i);
                        if (null != groupFields) {
                            for (ELTIndexedFieldGroup child : groupFields) {
                                writeGroupFields(body, child, calendar, defaultSubSecondPrecision, fieldsTimePrecisionSchema);
                            }
                        }
                    } else {
                        final int protocolFieldIndex =
                            messageMetaData.getProtocolFieldIndexByGroupFieldIndex(i);
                        final ELTFieldVersionSpecificMetaData protocolFieldMetadata =
                            protocolVersion.getFieldMetadataByIndex(protocolFieldIndex);

                        // When the protocol gives this field a representation tag whose mode has
                        // the 2 bit set, and the group holds a set field under that tag, that
                        // field's value is written in place of this one. Example: field A with
                        // representation tag B in mode 2 and B set writes A's tag followed by B's
                        // value.
                        final int representationTag = protocolFieldMetadata.getRepresentationTag();
                        final ELTField representationField = ((representationTag > 0)
                                && (protocolFieldMetadata.getRepresentationTagMode()
                                & 2) != 0)
                            ? fieldGroup.getFieldByTag(representationTag)
                            : null;
                        final ELTField actualField =
                            ((null != representationField) && representationField.isSet())
                            ? representationField : field;

                        // A raw-data field whose paired length field is absent from the group gets
                        // one generated just before it, from the character count of the value
                        // being written; a value ABCDE gives a length of 5. When the length field
                        // does exist, the loop writes it at its own index.
                        if (protocolVersion.isItDataFieldByIndex(protocolFieldIndex)) {
                            int datalen = protocolVersion.getDataLengthTag(fieldTag);
                            if (!fieldGroup.doesFieldExistByTag(datalen)) {
                                body.write(protocolVersion
                                    .getFieldMetadataByTag(datalen)
                                    .getAsciiTag());
                                StringConvertUtilityFunctions.appendInt(body,
                                    actualField.stringValue().length());
                            }
                        }

                        // The tag always comes from the original field, even when the value comes
                        // from a representation field.
                        body.write(field.getMetaData().getAsciiTag());
                        appendFieldValue(actualField, body, calendar, defaultSubSecondPrecision, fieldsTimePrecisionSchema);
                    }
                }
            }
        }

        // Pass-through fields, those outside the group's metadata and allowed for pass-through,
        // are appended after all metadata fields. They are written when the controller is enabled
        // and tag 16594 is either absent or set to true; present but unset or false suppresses
        // them.
        if (ELTPassThroughController.getInstance().isEnabled()) {
            ELTField punchThroughRepresentationsField = fieldGroup.getFieldByTag(16594);
            if (null == punchThroughRepresentationsField || (punchThroughRepresentationsField.isSet() && punchThroughRepresentationsField.booleanValue())) {
                for (ELTField passThroughField : fieldGroup.getNonMetadataFields()) {
                    if (null != passThroughField && passThroughField.isSet() && passThroughField.getMetaData().isAllowedForPassThrough()) {
                        body.write(passThroughField.getMetaData().getAsciiTag());
                        appendFieldValue(passThroughField, body, calendar, defaultSubSecondPrecision, fieldsTimePrecisionSchema);
                    }
                }
            }
        }


        /* Header */
        body.write(1);
        // The byte 1 written just above closes the last field and counts toward the body length;
        // the header is the protocol's message start followed by that length in ASCII digits.
        header.write(protocolVersion.getASCIIWireMessageBeggining());
        // Taken before the checksum field is appended, so the length spans from the message type
        // through that closing byte and excludes the checksum field.
        final int bodyLength = body.size();
        int length = 0;
        length = ELTAsciiUtilityFunctions.asciiDecimalToBytes(bodyLength,
                asciiDecimalConvertBuffer, length);
        header.write(asciiDecimalConvertBuffer, 0, length);

        /* Calculate CRC for header and the string above */
        header.write(1);
        // The header is closed with byte 1 before the checksum is computed over header and body;
        // the first three bytes left in the scratch buffer are then copied as the checksum value.
        final int crc = ELTIndexedFixUtilities.calculateCRC(
            header.getBuffer(), 0, header.size() - 1, body.getBuffer(), 0, body.size() - 1,
            asciiDecimalConvertBuffer);
        body.write(ELTAsciiUtilityFunctions.ASCII_TAG_CHECK_SUM);
        body.write(asciiDecimalConvertBuffer, 0, 3);

        /* End body */
        body.write(1);

        // The group keeps the computed body length and checksum under tags 9 and 10; the top-level
        // loop skips these tags, so the stored values don't leak into a later format of the same
        // group.
        fieldGroup.createFieldByTag(9).setValue(bodyLength);
        fieldGroup.createFieldByTag(10).setValue(crc);
    }

    /**
     * Writes one nested group in the same form as the top level and recurses into its own
     * subgroups, but without skipping tags 8, 9, 10 and 35 and without representation-field
     * substitution.
     */
    private static void writeGroupFields(AppendableByteArrayOutputStream body,
            ELTIndexedFieldGroup fieldGroup, Calendar calendar, SubSecondPrecision defaultSubSecondPrecision,
            @Nullable IFieldsTimePrecisionSchema fieldsTimePrecisionSchema)
        throws IOException {
        final ELTIndexedFieldGroupMetaData metadata =
            fieldGroup.metadata_;
        final ELTIndexedProtocolVersion  protocolVersion =
            metadata.protocolVersion_;

        final int maxIndex = metadata.indexSize_;
        for (int i = 1; i < maxIndex; i++) {
            ELTField field = fieldGroup.getFieldByGroupFieldIndex(i);

            if (null == field)
                continue;

            if (field.isNull())
                continue;

            // In the subgroup path a count field that is not set writes nothing, not even its
            // children.
            if (metadata.isItSubgroupIndex(i)
                    && fieldGroup.doesFieldExistByGroupFieldIndex(i)) {
                if (null != field && field.isSet()) {
                    body.write(field.getMetaData().getAsciiTag());
                    appendFieldValue(field, body, calendar, defaultSubSecondPrecision, fieldsTimePrecisionSchema);

                    ELTIndexedFieldGroup[] groupFields =
                        fieldGroup.getSubgroupListByIndexImpl(i);
                    if (null != groupFields) {
                        for (ELTIndexedFieldGroup child : groupFields) {
                            writeGroupFields(body, child, calendar, defaultSubSecondPrecision, fieldsTimePrecisionSchema);
                        }
                    }
                }
            } else {
                if (protocolVersion.isItDataFieldByIndex(metadata.getProtocolFieldIndexByGroupFieldIndex(i))) {
                    int datalen = protocolVersion.getDataLengthTag(field.tag());
                    if (!fieldGroup.doesFieldExistByTag(datalen)) {
                        body.write(protocolVersion
                            .getFieldMetadataByTag(datalen)
                            .getAsciiTag());
                        StringConvertUtilityFunctions.appendInt(body,
                            field.stringValue().length());
                    }
                }
                body.write(field.getMetaData().getAsciiTag());
                appendFieldValue(field, body, calendar, defaultSubSecondPrecision, fieldsTimePrecisionSchema);
            }
        }
    }

    /**
     * Builds the body for encryption from only the group's encrypted field indexes, in the order
     * getEncryptedGroupFieldIndexes gives, recursing into subgroups the same way. Fields are
     * chosen by shouldFieldBeSaved instead of the null check, and each is written as its tag
     * without the tag's first byte, then the value, then byte 1.
     */
    private static void writeEncryptedGroupFields(AppendableByteArrayOutputStream body,
            ELTIndexedFieldGroup fieldGroup, Calendar calendar, final SubSecondPrecision defaultSubSecondPrecision,
            @Nullable IFieldsTimePrecisionSchema fieldsTimePrecisionSchema)
        throws IOException {
        final ELTIndexedFieldGroupMetaData metadata =
            fieldGroup.metadata_;
        final ELTIndexedProtocolVersion  protocolVersion =
            metadata.protocolVersion_;

        for (int i : metadata.getEncryptedGroupFieldIndexes()) {
            ELTField field = fieldGroup.getFieldByGroupFieldIndex(i);

            if (null == field)
                continue;

            if (!shouldFieldBeSaved(fieldGroup, field))
                continue;

            if (metadata.isItSubgroupIndex(i)
                    && fieldGroup.doesFieldExistByGroupFieldIndex(i)) {
                byte[] tagbytes = field.getMetaData().getAsciiTag();
                body.write(tagbytes, 1, tagbytes.length - 1);
                appendFieldValue(field, body, calendar, defaultSubSecondPrecision, fieldsTimePrecisionSchema);
                body.write(1);

                ELTIndexedFieldGroup[] groupFields =
                    fieldGroup.getSubgroupListByIndexImpl(i);
                if (null != groupFields) {
                    for (ELTIndexedFieldGroup child : groupFields) {
                        writeEncryptedGroupFields(body, child, calendar, defaultSubSecondPrecision, fieldsTimePrecisionSchema);
                    }
                }

            } else {
                // As in the plain format, a missing length field for raw data is generated from
                // the value's character count, here in the same trailing byte 1 form.
                if (protocolVersion.isItDataFieldByIndex(metadata.getProtocolFieldIndexByGroupFieldIndex(i))) {
                    /* We shall write out the length field*/
                    int datalen = protocolVersion.getDataLengthTag(field.tag());
                    if (!fieldGroup.doesFieldExistByTag(datalen)) {
                        byte[] tagbytes = protocolVersion
                            .getFieldMetadataByTag(datalen)
                            .getAsciiTag();
                        body.write(tagbytes, 1, tagbytes.length - 1);
                        StringConvertUtilityFunctions.appendInt(body,
                            field.stringValue().length());
                        body.write(1);
                    }
                }
                byte[] tagbytes = field.getMetaData().getAsciiTag();
                body.write(tagbytes, 1, tagbytes.length - 1);
                appendFieldValue(field, body, calendar, defaultSubSecondPrecision, fieldsTimePrecisionSchema);
                body.write(1);
            }
        }
    }

    /**
     * Required fields are always kept, even when unset; conditional ones are kept when their
     * condition, evaluated against the parent group, holds; any other field only when it is set to
     * something other than its default.
     */
    protected static boolean shouldFieldBeSaved(ELTIndexedFieldGroup parentGroup,
            ELTField field) {
        final ELTIndexedFieldGroupMetaData parentMetadata = parentGroup.metadata_;
        {
            final boolean required = parentMetadata.isFieldRequiredByTag(field.tag());
            if (required)
                return true;
        }

        final boolean conditional = parentMetadata.isFieldConditionaByTag(field.tag());
        if (conditional) {
            return parentMetadata.getConditionByTag(field.tag())
                .evaluateWithErrorReporting(parentGroup);
        } else {
            return field.isSet() && (!field.isDefaultValue());
        }
    }

    /**
     * Time-typed fields take their sub-second precision from the schema by tag when a schema is
     * given; every other case uses the default precision.
     */
    private static void appendFieldValue(ELTField field, Appendable os, Calendar calendar,
            SubSecondPrecision defaultPrecision, @Nullable IFieldsTimePrecisionSchema fieldsTimePrecisionSchema)
            throws IOException {
        SubSecondPrecision precision = defaultPrecision;
        if (fieldsTimePrecisionSchema != null) {
            final int fieldType = field.type();
            if (Value.isTypeRepresentedAsTimeOnly(fieldType) || Value.isTypeRepresentedAsTime(fieldType)) {
                precision = fieldsTimePrecisionSchema.getTimePrecisionByTag(field.tag());
            }
        }
        field.append(os, calendar, precision);
    }

    /**
     * Lets field values append text straight into the byte buffer; each char goes through
     * write(int), which keeps only its low 8 bits, so only single-byte characters come out intact.
     */
    private static class AppendableByteArrayOutputStream
        extends AccessibleByteArrayOutputStream
        implements Appendable {

        public AppendableByteArrayOutputStream(int size) {
            super(size);
        }

        /* (non-Javadoc)
         * @see java.lang.Appendable#append(char)
         */
        @Override
        public AppendableByteArrayOutputStream append(char c) {
            write(c);
            return this;
        }

    	/* (non-Javadoc)
    	 * @see java.lang.Appendable#append(java.lang.CharSequence)
    	 */
        @Override
    	public AppendableByteArrayOutputStream append(CharSequence csq) {
    		return append(csq, 0, csq.length());
    	}

    	/* (non-Javadoc)
    	 * @see java.lang.Appendable#append(java.lang.CharSequence, int, int)
    	 */
        @Override
    	public AppendableByteArrayOutputStream append(CharSequence csq, int start, int end) {
    		for (int i = start; i < end; i++) {
    			write(csq.charAt(i));
    		}
    		return this;
    	}
    }
}
