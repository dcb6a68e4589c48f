/*
 * Callback that receives the name of a connection whose state changed.
 */
package com.zalrizo.eltrader.engine.report;

import com.zalrizo.eltrader.engine.ELTConnectionName;

import java.util.EventListener;

public interface IELTConnectionStateListener extends EventListener {

  void stateChanged(ELTConnectionName connectionName);
}
