/*
 * Base for FIX message representations. It holds the tag tokens used to scan raw messages, fills
 * standard header fields such as sender, target, sending time and signature, computes the
 * checksum, and hands validation to an indexed-field validator. initialize() must run before
 * determineMessageType or any token use, because the delimiter and tokens are static fields that
 * stay unset until then. The protocol version is written to field 8 when construction finishes,
 * and reinitialize keeps it.
 */
package com.zalrizo.eltrader.engine.fix.message;

import com.zalrizo.eltrader.engine.ELTValidationMode;
import com.zalrizo.eltrader.engine.fix.FIX;
import com.zalrizo.eltrader.message.ELTField;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTMessageRep;
import com.zalrizo.eltrader.message.ELTMessageTypeInfo;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedFieldGroup;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedFixValidator;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.util.ObjectHolder;

import java.io.Writer;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Class which encapsulates FIX message
 */
public abstract class FIXMessageRep extends ELTMessageRep {

    /**
     * Set by initialize() from the first character of FIX.DELIMITER.
     */
    public static char DELIMITER;
    public static String BEGINNING;
    public static String ENDING;

    /**
     * The WITH_DELIMITER forms start with the delimiter, so a search matches a tag only at the
     * start of a field; without it "9=" would also match inside "19=".
     */
    static String VERSION_TOKEN;
    static String VERSION_TOKEN_WITH_DELIMITER;
    static String MSGTYPE_TOKEN;
    static String MSGTYPE_TOKEN_WITH_DELIMITER;
    static String BODYLENGTH_TOKEN;
    static String BODYLENGTH_TOKEN_WITH_DELIMITER;

    public static void initialize() {
        DELIMITER = FIX.DELIMITER.charAt(0);

        VERSION_TOKEN = "8=";
        VERSION_TOKEN_WITH_DELIMITER = DELIMITER + VERSION_TOKEN;
        MSGTYPE_TOKEN = "35=";
        MSGTYPE_TOKEN_WITH_DELIMITER = DELIMITER + MSGTYPE_TOKEN;
        BODYLENGTH_TOKEN = "9=";
        BODYLENGTH_TOKEN_WITH_DELIMITER = DELIMITER + BODYLENGTH_TOKEN;

        // BEGINNING is the expected start of a raw message, and ENDING is the delimiter that
        // precedes the checksum tag.
        BEGINNING = VERSION_TOKEN + "FIX";
        ENDING = DELIMITER + "10=";
    }

    protected FIXMessageRep() {
        super();
    }

    /**
     * When construction is deferred, only the version is stored; finishConstruction writes it into
     * field 8 later.
     */
    protected FIXMessageRep(boolean constructNow, String protocolVersion) {
        if (constructNow) {
            construct(protocolVersion);
        } else {
            this.protocolVersion_ = protocolVersion;
        }
    }

    @Override
    protected void finishConstruction(boolean constructionInfoWasTransfered_) {
        super.finishConstruction(constructionInfoWasTransfered_);

        getFieldValue(8).setValue(protocolVersion_);
    }

    /**
     * Determines attributes of incoming message
     */
    public static ELTMessageTypeInfo determineMessageType(String message) {
        // Finds version, body length and message type in that order, each search starting after
        // the previous field's end. If a closing delimiter is missing, what was found so far is
        // returned. Writing | for the delimiter, "8=FIX.4.2|9=65|35=A|" gives version FIX.4.2
        // ending at index 9, body length 65 read from index 12 to 14, then msgType A.
        ELTMessageTypeInfo typeInfo = new ELTMessageTypeInfo();

        int iBodyLengthEnd = 0;
        // Protocol ver.
        if (message.startsWith(VERSION_TOKEN)) {
            final int fromIndex = VERSION_TOKEN.length();
            int iVersionEnd =
                message.indexOf(DELIMITER, fromIndex);
            if (iVersionEnd < 0) {
                return typeInfo;
            }
            typeInfo.protocolVersion = message.substring(fromIndex, iVersionEnd);
            iBodyLengthEnd = iVersionEnd;
        } else {
            int iVersion = message.indexOf(VERSION_TOKEN_WITH_DELIMITER);
            if (0 <= iVersion) {
                final int fromIndex = iVersion + VERSION_TOKEN_WITH_DELIMITER.length();
                int iVersionEnd =
                    message.indexOf(DELIMITER, fromIndex);
                if (iVersionEnd < 0) {
                    return typeInfo;
                }
                typeInfo.protocolVersion = message.substring(fromIndex, iVersionEnd);
                iBodyLengthEnd = iVersionEnd;
            }
        }

        // Body length
        int iBodyLength = 0;
        // A zero end position means no version was found, so body length may open the message
        // without a leading delimiter.
        if (0 == iBodyLengthEnd && message.startsWith(BODYLENGTH_TOKEN)) {
            iBodyLength = BODYLENGTH_TOKEN.length();
        } else {
            int iLength = message.indexOf(BODYLENGTH_TOKEN_WITH_DELIMITER, iBodyLengthEnd);
            if (0 <= iLength) {
                iBodyLength = iLength + BODYLENGTH_TOKEN_WITH_DELIMITER.length();
            }
        }
        if (iBodyLength > 0) {
            iBodyLengthEnd =
                message.indexOf(DELIMITER, iBodyLength);
            if (iBodyLengthEnd < 0) {
                return typeInfo;
            }
            // A non-numeric length makes Integer.parseInt throw NumberFormatException to the
            // caller.
            typeInfo.bodyLength =
                Integer.parseInt(message.substring(iBodyLength, iBodyLengthEnd));
        }

        int iMsgType = 0;
        // As with body length, msgType is matched at the very start only when nothing before it
        // was found.
        if (0 == iBodyLengthEnd && message.startsWith(MSGTYPE_TOKEN)) {
            iMsgType = MSGTYPE_TOKEN.length();
        } else {
            int iMsgTypeStart =
                message.indexOf(MSGTYPE_TOKEN_WITH_DELIMITER, iBodyLengthEnd);
            if (0 <= iMsgTypeStart) {
                int fromIndex =
                    iMsgTypeStart + MSGTYPE_TOKEN_WITH_DELIMITER.length();
                iMsgType = fromIndex;
            }
        }
        if (iMsgType > 0) {
            int iMsgTypeEnd =
                message.indexOf(DELIMITER, iMsgType);
            if (iMsgTypeEnd < 0) {
                return typeInfo;
            }
            typeInfo.msgType = message.substring(iMsgType, iMsgTypeEnd);
        }

        return typeInfo;
    }

    @Override
    public boolean reinitialize() {
        // Field 8 is read before super.reinitialize and written back after it, so the protocol
        // version survives the reset.
        String protocol = getFieldValue(8).stringValue();
        super.reinitialize();
        getFieldValue(8).setValue(protocol);
        return true;
    }

    @Override
    protected void setSendingTime(long time) {
        getFieldValue(52).setValue(time);
    }

    @Override
    public void setSenderCompany(String macID, String subID) {
        getFieldValue(49).setValue(macID);
        getFieldValue(50).setValue(subID);
    }

    @Override
    public void setTargetCompany(String macID, String subID) {
        getFieldValue(56).setValue(macID);
        getFieldValue(57).setValue(subID);
    }

    @Override
    protected void setSignature(String signature) {
        getFieldValue(89).setValue(signature);
        // Field 93 receives the signature's length in characters.
        getFieldValue(93).setValue(signature.length());
    }

    @Override
    protected void addDebugInfo(String key, String value) {
        // Appends key=value to the text already in field 16593, separated by ';'. For example,
        // "a=1" plus ("b", "2") gives "a=1;b=2", while a null field simply starts with "b=2".
        ELTValue junkValue = getFieldValue(16593);
        StringBuilder sb = new StringBuilder();
        if (!junkValue.isNull()) {
            sb.append(junkValue.stringValue()).append(';');
        }
        sb.append(key).append('=').append(value);
        junkValue.setValue(sb.toString());
    }

    @Override
    public void dump(Writer writer) {
        fields().dump(writer);
    }

    /**
     * Sums the char values of the body and keeps the remainder mod 256, padded to three digits: a
     * sum of 1295 gives 1295 % 256 = 15, formatted as "015".
     */
    protected String generateCheckSum(StringBuffer body) {
        int num = 0;
        for (int i = body.length() - 1; i >= 0; --i) {
            num += body.charAt(i);
        }
        // The root locale formatter is used; values below 256 never need a grouping separator.
        NumberFormat formatter = NumberFormat.getInstance(Locale.ROOT);
        formatter.setMinimumIntegerDigits(3);
        return formatter.format(num % 256);
    }

    protected void setCheckSum(String checkSum) {
        getFieldValue(10).setValue(checkSum);
    }

    @Override
    protected String performValidityCheck(boolean bodyOnly,
            ELTValidationMode validationMode) {
        StringBuffer result = performValidityCheck(this.fields(), bodyOnly, validationMode);
        return null == result ? null : result.toString();
    }

    /**
     * The validator reports through the holder, and whatever StringBuffer it leaves there is
     * returned; the string-returning override maps a null result to null.
     */
    protected StringBuffer performValidityCheck(ELTFieldGroup group,
            boolean bodyOnly,
            ELTValidationMode validationMode) {
        ObjectHolder objectHolder = new ObjectHolder();
        ELTIndexedFieldGroup fields =
            (ELTIndexedFieldGroup) group.getInternalContent();
        if (bodyOnly) {
            ELTIndexedFixValidator.validateMessageBodyOnly(fields, objectHolder, validationMode);
        } else {
            ELTIndexedFixValidator.validateMessage(fields, objectHolder, validationMode);
        }

        return (StringBuffer) objectHolder.getObject();
    }

    /**
     * Required fields, and conditional fields whose condition currently requires them, are always
     * saved; any other field is saved only when set to a non-default value.
     */
    protected boolean shouldFieldBeSaved(ELTFieldGroup group, ELTField field) {
        if (!field.isRequired() && (!field.isConditional() || !isRequiredByCondition(group, field.tag()))) {
            return field.isSet() && !field.isDefaultValue();
        }
        return true;
    }

    private final boolean isRequiredByCondition(ELTFieldGroup group, int tag) {
        return isConditionalFieldRequired(group, tag);
    }

    protected int bodyLength() {
        return getFieldValue(9).integerValue();
    }
}
