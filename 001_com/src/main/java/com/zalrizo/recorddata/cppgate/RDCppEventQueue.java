/*
 * Wraps a native event-queue handle as a diagnosable object whose name and messages come from
 * native code through the stored handle. register builds it and adds it to the diagnostics center
 * if one exists; unregister removes it and clears the handle.
 */
package com.zalrizo.recorddata.cppgate;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.diagnostics.IDiagnosable;

public class RDCppEventQueue implements IDiagnosable {
  private long nativeHandle;

  public static RDCppEventQueue register(long aNativeHandle) {
    RDCppEventQueue queue = new RDCppEventQueue(aNativeHandle);
    if(GlobalSystem.getDiagnosticsCenter() != null) {
      GlobalSystem.getDiagnosticsCenter().registerDiagnosable(queue);
    }
    return queue;
  }

  protected RDCppEventQueue(long aNativeHandle) {
    nativeHandle = aNativeHandle;
  }

  public void unregister() {
    if (GlobalSystem.getDiagnosticsCenter() != null) {
      GlobalSystem.getDiagnosticsCenter().unregisterDiagnosable(this);
    }
    // Any later getName or getDiagnosticMessage call passes 0 to native code.
    nativeHandle = 0;
  }

  @Override
  public String getName() {
    return getNameNative(nativeHandle);
  }

  @Override
  public String getDiagnosticMessage(boolean inTroubleOnly) {
    // With inTroubleOnly set and no native trouble state, this returns null and never fetches the
    // message.
    return ((inTroubleOnly) && (!isInTroubleStateNative(nativeHandle))) ? null : getDiagnosticMessageNative(nativeHandle);
  }

  private native String getNameNative(long aNativeHandle);

  private native String getDiagnosticMessageNative(long aNativeHandle);

  private native boolean isInTroubleStateNative(long aNativeHandle);
}
