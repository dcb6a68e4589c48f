/*
 * Base for native-backed tables that holds a config and a native handle, and routes open, close
 * and drop to the subclass hooks along with that handle. Calls must come in order: setConfig or
 * initialize only stores the config, open or create then obtains the handle from it, and close or
 * uninitialize releases the handle and resets it to 0.
 */
package com.zalrizo.eltrader.engine.filedb.jni;

import com.zalrizo.eltrader.engine.filedb.ELTFdbException;
import com.zalrizo.eltrader.engine.filedb.IELTFdbTable;
import com.zalrizo.eltrader.engine.filedb.IELTFdbTableConfig;

import java.io.File;

abstract class JNIFdbTable implements IELTFdbTable {
  static {
    // Runs once when the class is first initialized, so the library is loaded before any subclass
    // native method can be called.
    JNIFdbLibLoader.initialize();
  }

  protected long nativeHandle_;
  protected IELTFdbTableConfig config_;

  public JNIFdbTable() {
  }

  final public void setConfig(IELTFdbTableConfig config) throws ELTFdbException {
    initialize(config);
  }

  final public IELTFdbTableConfig getConfig() throws ELTFdbException {
    return config_;
  }

  /**
   * Returns false with no config; otherwise the table file under dbRoot must exist and be
   * non-empty.
   */
  final public boolean doesExist() throws ELTFdbException {
    if (config_ == null) {
      return false;
    }
    String sDbFile = config_.getDbRoot() + File.separator + config_.getTableName();
    File file = new File(sDbFile);
    return file.exists() && (file.length() > 0);
  }

  final public void create() throws ELTFdbException {
    // Passes 1 as the create flag to the subclass initialize.
    open(1);
  }

  final public void initialize(IELTFdbTableConfig config) throws ELTFdbException {
    // Stores the config only; no native call is made until open.
    config_ = config;
  }

  final public void uninitialize() throws ELTFdbException {
    this.uninitialize(this.nativeHandle_); // also called from finalize()
    this.nativeHandle_ = 0; // to avoid repeating uninitialize() calls
  }

  final public void open(int create) throws ELTFdbException {
    // A handle of 0 means nothing is open.
    if (nativeHandle_ != 0)
      close(); // release a previously opened handle first
    nativeHandle_ = initialize(config_, create);
  }

  public void close() throws ELTFdbException {
    uninitialize();
  }

  final public void drop() throws ELTFdbException {
    this.drop(this.nativeHandle_);
  }


  protected void finalize() throws Throwable {
    uninitialize();
  }

  abstract protected long initialize(IELTFdbTableConfig config, int create) throws ELTFdbException;

  abstract protected void uninitialize(long nativeHandle) throws ELTFdbException;

  abstract protected void drop(long nativeHandle) throws ELTFdbException;
}
