package com.zalrizo.eltrader.engine.rmi;

import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTEngineRequest;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.rmi.RMIUtilityFunctions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Converts engine message, connection name and request objects between their java and RMI forms.
 */
public abstract class ELTRmiEngineUtilityFunctions extends RMIUtilityFunctions {

    /**
     * Converts array of rmi messages to their java equivalents
     *
     * @param rmi_ Array of rmi messages to convert
     * @return Array of java messages
     */
    public final static ELTMessage[] convertMessageToJava(ELTMessage rmi_[]) {
        // Both forms are the same type, so the same array is returned unchanged.
        return rmi_;
    }

    /**
     * Converts the message to its rmi equivalent
     * 
     * @param java_ Message to convert
     * @param messageType_ See <code>ELTEngineUtil.convertToMessage</code>
     * @return rmi message
     */
    public final static ELTMessage convertMessageToRMI(Object java_, String messageType_) {
        return ELTEngineUtil.convertToMessage(java_, messageType_);
    }
    
    /**
     * Converts array of java messages to their rmi equivalents
     *
     * @param java_ Array of java messages to convert
     * @param messageType_ See <code>ELTEngineUtil.convertToMessage</code>
     * @return Array of rmi messages
     */
    public final static ELTMessage[] convertMessageToRMI(Object java_[], String messageType_) {
        ELTMessage result[] = null;
        // Null and empty input both give the shared EMPTY_MESSAGE_ARRAY. Callers must not write
        // into it, because it is shared.
        if (java_ == null || java_.length == 0) {
            result = ELTEngineUtil.EMPTY_MESSAGE_ARRAY;
        }
        else {
            result = new ELTMessage[java_.length];
            // Each element converts independently, so filling the array from the end gives the
            // same result as filling it from the start.
            for(int i = java_.length - 1; i >= 0; i--) {
                result[i] = ELTRmiEngineUtilityFunctions.convertMessageToRMI(java_[i], messageType_);
            }
        }
        
        
        return result;
    }    

    /**
     * Converts the message to java equivalents
     *
     * @param rmi_ RMI message to convert
     * @return java message
     */
    public final static ELTMessage convertMessageToJava(ELTMessage rmi_) {
        return rmi_;
    }

    /**
     * Converts a single connection name to rmi equivalent
     *
     * @param java_ Connection to convert
     * @return rmi connection
     */
    public final static ELTRmiConnectionName convertConnectionNameToRMI(ELTConnectionName java_) {
        // If java_ is null, this throws a NullPointerException.
        return new ELTRmiConnectionName(java_.getName());
    }

    /**
     * Converts array of java connection names to their rmi equivalents
     *
     * @param java_ Array of java connection names to convert
     * @return Array of rmi connection names
     */
    public final static ELTRmiConnectionName[] convertConnectionNamesToRMI(ELTConnectionName java_[]) {
        // A null input array gives an empty array. A null element inside the array throws a
        // NullPointerException during conversion.
        ELTRmiConnectionName result[] = new ELTRmiConnectionName[(java_ == null) ? 0 : java_.length];
        for(int i = result.length - 1; i >= 0; i--) {
            result[i] = ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(java_[i]);
        }
        return result;
    }

    /**
     * Converts a single connection name to java equivalent
     *
     * @param rmi_ Connection to convert
     * @return java connection
     */
    public final static ELTConnectionName convertConnectionNameToJava(ELTRmiConnectionName rmi_) {
        return new ELTConnectionName(rmi_.name_);
    }

    /**
     * Converts array of rmi connection names to their java equivalents
     *
     * @param rmi_ Array of rmi connection names to convert
     * @return Array of java connection names
     */
    public final static ELTConnectionName[] convertConnectionNamesToJava(ELTRmiConnectionName rmi_[]) {
        ELTConnectionName result[] = new ELTConnectionName[(rmi_ == null) ? 0 : rmi_.length];
        for(int i = result.length - 1; i >= 0; i--) {
            result[i] = ELTRmiEngineUtilityFunctions.convertConnectionNameToJava(rmi_[i]);
        }
        return result;
    }
    
    /**
     * Constructs RMI version of the object java_
     *
     * @param java_ Java request to convert
     * @return RMI version of java_
     */
    public final static ELTRmiEngineRequest convertEngineRequestToRMI(ELTEngineRequest java_) {
        // The message is cast to String, so a message of any other type throws a
        // ClassCastException.
        return new ELTRmiEngineRequest(ELTRmiEngineUtilityFunctions.convertConnectionNameToRMI(java_.getConnectionName()), (String)java_.getMessage());
    }

    /**
     * Constructs an array of RMI objects for corresponding java objects stored in java_
     *
     * @param java_ Java requests to create the RMI version for
     * @return RMI requests array
     */
    public final static ELTRmiEngineRequest[] convertEngineRequestToRMI(List<ELTEngineRequest> java_) {
        ELTRmiEngineRequest result[] = null;
        if (java_ == null || java_.isEmpty()) {
            // Null and empty input both give a new empty array, never null.
            result = new ELTRmiEngineRequest[0];
        }
        else {
            Iterator<ELTEngineRequest> iter = java_.iterator();
            result = new ELTRmiEngineRequest[java_.size()];
            // An iterator is used, so list types without fast indexed access are also walked in
            // order. Element order is preserved.
            for(int i = 0; iter.hasNext(); i++) {
                result[i] = ELTRmiEngineUtilityFunctions.convertEngineRequestToRMI(iter.next());
            }
        }
        return result;
    }

    /**
     * Constructs java version of the rmi_ object
     *
     * @param rmi_ Object that should be converted to java version
     * @return java version of rmi_
     */
    public final static ELTEngineRequest convertEngineRequestToJava(ELTRmiEngineRequest rmi_) {
        return new ELTEngineRequest(ELTRmiEngineUtilityFunctions.convertConnectionNameToJava(rmi_.connectionName_), rmi_.messageString_);
    }

    /**
     * Constructs a java version of objects for each RMI object stored in rmi_
     *
     * @param rmi_ RMI requests to create the java version for
     * @return java requests list, or null when there are none
     */
    public final static List<ELTEngineRequest> convertEngineRequestToJava(ELTRmiEngineRequest rmi_[]) {
        ArrayList<ELTEngineRequest> result = null;
        // Unlike the other array converters, null or empty input gives null rather than an empty
        // list, so callers must check for null.
        if (rmi_ == null || rmi_.length == 0) {
            result = null;
        }
        else {
            result = new ArrayList<ELTEngineRequest>(rmi_.length);
            for(int i = 0; i < rmi_.length; i++) {
                result.add(ELTRmiEngineUtilityFunctions.convertEngineRequestToJava(rmi_[i]));
            }
        }
        return result;
    }    
    
}
