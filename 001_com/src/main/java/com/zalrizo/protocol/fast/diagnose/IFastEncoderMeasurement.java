/*
 * Declares hooks for timing an encode and its write by byte length, plus state reporting.
 */
package com.zalrizo.protocol.fast.diagnose;

public interface IFastEncoderMeasurement {

    void startEncode();

    void startWrite(int length);

    void finishWrite(int length);

    void reportState(StringBuilder window, String indentation, boolean includeDetail);

}
