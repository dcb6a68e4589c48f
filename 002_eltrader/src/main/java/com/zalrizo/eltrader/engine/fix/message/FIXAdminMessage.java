/*
 * Gives typed access to the fields of administrative FIX messages. Each setter writes a value into
 * a fixed numeric tag, and the matching accessor reads that same tag back through the value's
 * typed conversion. The two-argument constructor installs a representation built by the message
 * factory for the given version and message type, which field access then resolves tags against.
 * Two checks combine the message type with a flag field: isFillingGap needs a sequence reset and
 * isResetSeqNum needs a logon.
 */
package com.zalrizo.eltrader.engine.fix.message;

import com.zalrizo.eltrader.engine.fix.FIX;
import com.zalrizo.eltrader.message.ELTAdminMessage;
import com.zalrizo.eltrader.message.ELTMessageFactory;
import com.zalrizo.eltrader.message.value.ELTValue;

/**
 * Represents administrative FIX message
 */
public class FIXAdminMessage extends ELTAdminMessage {
	
    public FIXAdminMessage() {
        super();
    }

    /**
     * Builds the representation from the factory, so later getFieldValue calls resolve tags
     * against the layout for this version and message type.
     */
    public FIXAdminMessage(String version, String msgType) {
        super();

        setRep(ELTMessageFactory.createMessageRep(version, msgType));
    }
    
    public void setTestReqID(String testReqId) {
        getFieldValue(112).setValue(testReqId);
    }
    
    public void setEncryptMethod(char encryptMethod) {
        getFieldValue(98).setValue(encryptMethod);
    }
    
    public void setHeartBtInt(int heartBtInt) {
        getFieldValue(108).setValue(heartBtInt);
    }

    public void setBeginSeqNum(int beginSeqNum) {
        getFieldValue(7).setValue(beginSeqNum);
    }

    public void setEndSeqNum(int endSeqNum) {
        getFieldValue(16).setValue(endSeqNum);
    }

    public void setRefSeqNum(int refSeqNum) {
        getFieldValue(45).setValue(refSeqNum);
    }

    public void setText(String text) {
        getFieldValue(58).setValue(text);
    }

    public void setNewSeqNo(int newSeqNo) {
        getFieldValue(36).setValue(newSeqNo);
    }

    public void setGapFillFlag(boolean gapFillFlag) {
        getFieldValue(123).setValue(gapFillFlag);
    }
	
    public String testReqID() {
        return getFieldValue(112).stringValue();
    }
    
    public char encryptMethod() {
        return getFieldValue(98).charValue();
    }
    
    public int heartBtInt() {
        return getFieldValue(108).integerValue();
    }

    public int beginSeqNum() {
        return getFieldValue(7).integerValue();
    }
    
    public int endSeqNum() {
        return getFieldValue(16).integerValue();
    }

    public int refSeqNum() {
        return getFieldValue(45).integerValue();
    }

    public String text() {
        return getFieldValue(58).stringValue();
    }

    public int newSeqNo() {
        return getFieldValue(36).integerValue();
    }

    /**
     * Returns false for any message type other than sequence reset, without reading the flag
     * field; for a sequence reset the flag is read as a boolean.
     */
    public boolean isFillingGap() {
        return msgType().equals(FIX.msgSequenceReset) &&
               getFieldValue(123).booleanValue();
    }

    public void setResetSeqNumFlag(boolean flag) {
        setFieldValue(141, flag);
    }

    /**
     * getFieldValueIfSet yields null when the flag was never set, and that case gives false
     * instead of converting a missing value; non-logon messages give false before the field is
     * looked up.
     */
    public boolean isResetSeqNum() {
        ELTValue value;
        return msgType().equals(FIX.msgLogon) &&
               (value = getFieldValueIfSet(141)) != null &&
               value.booleanValue();
    }
}
