package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTMessage;

/**
 * Converts messages between the internal FIX form and one named external format, in both
 * directions, for field groups and for whole messages. Callers can check isInSupportedFormat
 * before converting, since a failed conversion throws ELTBadMessageFormatException rather than
 * returning null.
 */
public interface IELTMessageFormatConverter {

    /**
     * Converts message from internal (fix) format to the specified one
     *
     * @param message message to convert
     * @return converted message
     * @throws ELTBadMessageFormatException if source message is not in native format or it is impossible to convert it
     * @see {@link ELTFieldGroup}
     */
    ELTFieldGroup convertFromFix(ELTFieldGroup message) throws ELTBadMessageFormatException;

    /**
     * Converts message from specified format to internal (fix) format
     *
     * @param message message to convert
     * @return converted message
     * @throws ELTBadMessageFormatException if source message is not in specified format or it is impossible to convert it
     * @see {@link ELTFieldGroup}
     */
    ELTFieldGroup convertToFix(ELTFieldGroup message) throws ELTBadMessageFormatException;

    /** Converts message from internal (fix) format to specified format.
     *
     * @param message message to convert
     * @return reformatted message
     * @see com.zalrizo.eltrader.engine.IELTMessagePreprocessor
     */
    ELTMessage convertFromFix(ELTMessage message) throws ELTBadMessageFormatException;

    /** Converts message from specified format to internal (fix) format.
    *
    * @param message message to convert
    * @return reformatted message
    * @see com.zalrizo.eltrader.engine.IELTMessagePreprocessor
    */
   ELTMessage convertToFix(ELTMessage message) throws ELTBadMessageFormatException;

    /**
     * Tests that specified message is in a supported format that this converter can take.
     *
     * @param message message to test
     * @return true if message is in supported format, false otherwise
     */
    boolean isInSupportedFormat(ELTFieldGroup message);

    /**
     * Returns name of the format supported by this converter
     *
     * @return name of the supported format
     */
    String getSupportedFormatName();

}
