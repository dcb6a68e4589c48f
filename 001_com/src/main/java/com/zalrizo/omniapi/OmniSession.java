/*
 * Wraps a native session handle in synchronized Java methods that forward to JNI calls and turn
 * failures into exceptions. Loading the class loads the native library, named by the omnijni
 * system property or omnijni by default, and runs initIDs. The constructor stores the handle from
 * create_session. Each operation checks that the handle is non-zero, calls the matching native
 * method and passes its result to check, which throws OmniException carrying the last error,
 * transaction status and ids when the code is negative. close releases the handle once, with
 * finalize as a fallback.
 */
package com.zalrizo.omniapi;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public
class OmniSession
{
  //
  // Some constants of the OMNI API that we need.
  //

  public static final int OMNIAPI_OPT_COMPRESS       = 1;
  public static final int OMNIAPI_OPT_ENCRYPT        = 2;
  public static final int OMNIAPI_OPT_CONCURRENT_BDX = 3;

  public static final int OMNIAPI_OPVAL_ANY     = 1;
  public static final int OMNIAPI_OPVAL_ENABLE  = 2;
  public static final int OMNIAPI_OPVAL_DISABLE = 3;

  public static final int OMNI_INFTYP_USERCODE          =  1;
  public static final int OMNI_INFTYP_FACTYP_E0         =  2;
  public static final int OMNI_INFTYP_FACTYP_I0         =  3;

  //
  // Version
  //

  public static final int OMNI_INFTYP_OMEXVERSION       =  4;

  //
  // Bandwidth and Default OMEx Exchange Name
  //

  public static final int OMNI_INFTYP_BANDWIDTH         =  5;
  public static final int OMNI_INFTYP_OMEXEXCHNAME      =  6;
  public static final int OMNI_INFTYP_OMEXEXCHCODE      =  7;

  //
  // Get compression and encryption settings
  //

  public static final int OMNI_INFTYP_COMPRESSION       =  9;
  public static final int OMNI_INFTYP_ENCRYPTION        = 10;

  //
  //  Get password expiration date and current logged in time
  //

  public static final int OMNI_INFTYP_PWD_EXPIRATION    = 11;
  public static final int OMNI_INFTYP_TIME_UTC          = 12;
  public static final int OMNI_INFTYP_TIME_LOCAL        = 13;

  //
  //  Get Transaction Timeout in seconds
  //

  public static final int OMNI_INFTYP_TXTIMEOUT         = 14;

  //
  //  Get Concurrent BDX allowed for this session
  //

  public static final int OMNI_INFTYP_CONCURRENT_BDX    = 15;

  //
  //  Get maximum parallel sessions for this user log-in
  //

  public static final int OMNI_INFTYP_PARALLEL_SESSIONS = 16;

  //
  //  Get the display name of the session
  //

  public static final int OMNI_INFTYP_SESSION_NAME      = 17;

  //
  // Track all events (both business as well as non business events)
  //

  public static final int OMNIAPI_ALLEVTS = 4;

  //
  // Transaction error codes
  //

  public static final int OMNIAPI_NOT_FOUND = -26;

  //
  // Event types
  //

  public static final int OMNI_EVTTYP_DEDICATED        = 990;
  public static final int OMNI_EVTTYP_ATTENTION        = 991;
  public static final int OMNI_EVTTYP_ALL              = 999;
  public static final int OMNI_EVTTYP_SHOW             = 1000;
  public static final int OMNI_EVTTYP_NETWORK          = 1001;
  public static final int OMNI_EVTTYP_SHOW_SUBSCR      = 1002;

  //
  // read_event option masks
  //

  public static final int READEV_OPTMSK_SINGLE = 0;
  public static final int READEV_OPTMSK_MANY   = 1;

  //
  // BDX option
  //

  public static final int OMNIAPI_BDXBUFFER_ATLEAST_ONE = 1;

  public static final int MAX_REQUEST_SIZE  = 64000;
  /**
   * Also sets the capacity of messageBuffer, which receives error message text.
   */
  public static final int MAX_RESPONSE_SIZE = 64000;

  static
  {
    System.loadLibrary(System.getProperty("omnijni", "omnijni"));
    initIDs();
  }

  private static native void initIDs();

  private static native long create_session();
  private static native void close_session(long handle);
  private        native int  set_option_ex(int option, int value);
  private        native int  login_ex(String ip, String user, String password, int bandwidth, String default_exchange, boolean compression);
  private        native int  logout_ex();
  private        native int  get_message_ex(int code, ByteBuffer buffer);
  private        native int  get_info_ex(int info_type, ByteBuffer buffer);
  private        native int  query_ex(int tx_type, ByteBuffer txBuffer, ByteBuffer rxBuffer);
  private        native int  tx_ex(int tx_type, ByteBuffer txBuffer);
  private        native int  tx_response_ex(int tx_type, ByteBuffer txBuffer, ByteBuffer rxBuffer);
  private        native int  set_event_ex(int type, ByteBuffer buffer);
  private        native int  clear_event_ex(int type, ByteBuffer buffer);
  private        native int  read_event_ext_ex(int type, ByteBuffer buffer, int flags);
  private        native int  read_event_block(int type, ByteBuffer buffer, int approx_std_size, int read_event_opt_mask);

  /**
   * Shared by every error-text lookup; it is reached only through getErrorMessage, which holds the
   * object's lock.
   */
  private final ByteBuffer messageBuffer = ByteBuffer.allocate(MAX_RESPONSE_SIZE).order(ByteOrder.LITTLE_ENDIAN);

  /**
   * Zero means closed; the value changes only through replace.
   */
  long handle_;

  /**
   * Within this class these last-call results are only read, by getLastInfo and the getters.
   */
  int lastErrorCode_;
  int lastTransactionStatus_;

  long lastTransactionId_;
  long lastOrderId_;

  public OmniSession() {
    // If create_session returns 0 the session starts out closed, and every operation throws
    // IllegalStateException.
    replace(create_session());
  }

  @Override
  protected void finalize() {
    close();
  }

  public void close() {
    // replace swaps in 0 under the lock, so if close runs twice, or races with finalize, only the
    // first caller gets the old handle and close_session runs once.
    long handle = replace(0);

    if (handle != 0) close_session(handle);
  }

  /**
   * Swaps the handle under the lock and returns the previous value.
   */
  synchronized final long replace(long new_handle) {
    long current_handle = handle_;

    handle_ = new_handle;

    return current_handle;
  }

  public synchronized void setOption(int option, int value) {
    ensureNotClosed();

    check(set_option_ex(option, value));
  }

  public synchronized void login(String ip, String user, String password, int bandwidth, String default_exchange, boolean compression) {
    ensureNotClosed();

    check(login_ex(ip, user, password, bandwidth, default_exchange, compression));
  }

  public synchronized void logout() {
    ensureNotClosed();

    check(logout_ex());
  }

  public synchronized String getErrorMessage(int errorCode) {
    // Allows two lookups: if fetching the text fails, the failure code is itself described once
    // more.
    return describeError(errorCode, 2);
  }

  private String describeError(int errorCode, int counter) {
    // For code -5 whose lookup returns -26, the result is "(-26:" plus the text for -26 and ")",
    // or "(-26:(r:?))" if that second lookup also fails with r.
    if (counter <= 0) return "?";

    messageBuffer.clear();

    int result = get_message_ex(errorCode, messageBuffer);

    // The text spans remaining() bytes from the start of the backing array, so its length depends
    // on the limit get_message_ex leaves.
    if (result >= 0)
      return new String(messageBuffer.array(), messageBuffer.arrayOffset(), messageBuffer.remaining());

    return "(" + result + ":" + describeError(result, counter - 1) + ")";
  }

  public synchronized String getLastInfo() {
    // The nested getErrorMessage calls take the same lock again, which Java's reentrant monitors
    // allow, so check can call this from inside locked methods.
    return String.format("error=%d (%s) tx_status=%d (%s) ord_id=%016x tx_id=%016x",
        lastErrorCode_, getErrorMessage(lastErrorCode_), lastTransactionStatus_, getErrorMessage(lastTransactionStatus_), lastOrderId_, lastTransactionId_);
  }

  public synchronized int getLastErrorCode() {
    return lastErrorCode_;
  }

  public synchronized int getLastTransactionStatus() {
    return lastTransactionStatus_;
  }

  public synchronized long getLastTransactionId() {
    return lastTransactionId_;
  }

  public synchronized long getLastOrderId() {
    return lastOrderId_;
  }

  public synchronized void info(int info_type, ByteBuffer rx_response) {
    ensureNotClosed();

    check(get_info_ex(info_type, rx_response));
  }

  public synchronized void query(int tx_type, ByteBuffer request, ByteBuffer response) {
    ensureNotClosed();

    check(query_ex(tx_type, request, response));
  }

  public synchronized void tx(int tx_type, ByteBuffer request) {
    ensureNotClosed();

    check(tx_ex(tx_type, request));
  }

  public synchronized int tx_nothrow(int tx_type, ByteBuffer request) {
    ensureNotClosed();

    // Unlike tx, a negative result is returned to the caller instead of being thrown.
    int result = tx_ex(tx_type, request);

    return result;
  }

  public synchronized void tx_reponse(int tx_type, ByteBuffer request, ByteBuffer response) {
    ensureNotClosed();

    check(tx_response_ex(tx_type, request, response));
  }

  public synchronized void set_event(int type, ByteBuffer request) {
    ensureNotClosed();

    check(set_event_ex(type, request));
  }

  public synchronized void clear_event(int type, ByteBuffer request) {
    ensureNotClosed();

    check(clear_event_ex(type, request));
  }

  public synchronized boolean poll_event(int type, ByteBuffer response, int flags) {
    ensureNotClosed();

    int result = read_event_ext_ex(type, response, flags);

    // A missing event gives false; any other negative result throws.
    if (result == OMNIAPI_NOT_FOUND) return false;

    check(result);

    return true;
  }

  public synchronized boolean read_event(int type, ByteBuffer response, int approx_std_size) {
    ensureNotClosed();

    // Reads with READEV_OPTMSK_MANY and either returns true or throws, never false.
    int result = read_event_block(type, response, approx_std_size, READEV_OPTMSK_MANY);

    check(result);

    return true;
  }

  void check(int errorCode) {
    if (errorCode < 0)
      throw new OmniException(getLastInfo());
  }

  void ensureNotClosed() {
    // Each operation calls this inside its synchronized method, and close can only swap the handle
    // under the same lock, so the handle stays open until the native call returns.
    if (handle_ == 0)
      throw new IllegalStateException("session is already closed");
  }
}
