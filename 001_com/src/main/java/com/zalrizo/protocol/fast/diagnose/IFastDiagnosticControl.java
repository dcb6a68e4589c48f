/*
 * Declares FAST diagnostic controls that act on the encoder, on all decoders, or on one decoder
 * picked by its session handle: statistics can be started, reset and stopped at each of these
 * scopes, trace levels read and set, and state reported into a caller-supplied StringBuilder with
 * optional detail lines.
 */
package com.zalrizo.protocol.fast.diagnose;

import com.zalrizo.protocol.fast.IFastSessionHandle;

public interface IFastDiagnosticControl {

    void reportState(StringBuilder window, String detailIndent, boolean includeDetails);

    void startAllStatsMesurements();

    void resetAllStatsMeasurements();

    void stopAllStatsMeasurements();

    void startEncoderStatsMesurement();

    void resetEncoderStatsMeasurement();

    void stopEncoderStatsMeasurement();

    void startAllDecoderStatsMesurements();

    void resetAllDecoderStatsMeasurements();

    void stopAllDecoderStatsMeasurements();

    void startDecoderStatsMesurement(IFastSessionHandle session);

    void resetDecoderStatsMeasurement(IFastSessionHandle session);

    void stopDecoderStatsMeasurement(IFastSessionHandle session);

    FastTraceLevel getEncoderTraceLevel();

    FastTraceLevel getDecoderTraceLevel(IFastSessionHandle session);

    void setTraceLevelForAll(FastTraceLevel traceLevel);

    void setEncoderTraceLevel(FastTraceLevel traceLevel);

    void setTraceLevelForAllDecoders(FastTraceLevel traceLevel);

    void setDecoderTraceLevel(FastTraceLevel traceLevel, IFastSessionHandle session);

}
