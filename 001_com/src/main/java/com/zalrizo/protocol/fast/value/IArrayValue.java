package com.zalrizo.protocol.fast.value;

/**
 * Array values are carried as one string, with elements separated by the SOH character.
 */
public interface IArrayValue extends IPrimitiveValue {

    /**
     * ASCII SOH character code
     */
    final static byte ASCII_CODE_SOH = 0x01;

    /**
     * SOH character, should be use to decode array of values
     */
    final static char ARRAY_VALUE_DELIMITER_CHAR = (char) ASCII_CODE_SOH;

    /**
     * String containing only SOH character should be use to decode array of values
     */
    final static String ARRAY_VALUE_DELIMITER_STRING = Character.toString(ARRAY_VALUE_DELIMITER_CHAR);

}
