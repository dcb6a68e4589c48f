package com.zalrizo.eltrader.message.conversion;

import com.zalrizo.eltrader.message.ELTMessage;

/**
 * Converts ELTMessages to and from strings in a specific format.
 * If ELTMessage can be stored to String, there may be more than one string 
 * representations of this ELTMessage. These representations will be called 
 * string messages. What format does a string message have? This format is 
 * defined by the converter implementation.
 */
public interface IELTStringMessageConverter {

//  -------- Converter Type Methods --------

    /**
     * Returns type used to identify this converter.
     */
    Object getType();

//  ------ String -> ELTMessage[] Methods ------
    
    /**
     * Converts String<br>message</br> to an array of message bodies
     * using custom format converter.
     */
    ELTMessage[] convertFromString(String str);
    
    /**
     * Returns <code>true</code> if the converter supports <code>convertFromString</code> method.
     */
    boolean doesSupportFromString();

//  ------ ELTMessage[] -> Sting Methods ------

    /**
     * Converts an array of ELT messages bodies
     * using custom format converter to a String<br>message</br>.
     */
    String convertToString(ELTMessage[] messages);
    
    /**
     * Returns <code>true</code> if the converter supports <code>convertToString</code> method.
     */
    boolean doesSupportToString();

//  ------ Partially convert ELTMessage bodies to Sting ------

    /**
     * Converts an array of ELT message bodies, using custom converter, to a String<br>message</br>.
     * Includes only the fields with specified keys.
     */
    String convertPartialToString(ELTMessage[] messages, int[] fields);

    /**
     * Returns <code>true</code> if the converter supports <code>convertPartialToString</code> method.
     */
    boolean doesSupportPartialToString();

}
