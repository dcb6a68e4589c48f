/*
 * Holds one configured request: its kind, decoded from a text name into an int code, and the
 * sources it names. The config provider builds these from Request elements and returns them per
 * provider and exchange.
 */
package com.zalrizo.util.comstock;

import java.util.Arrays;

public class ComStockRequestInfo {
  public static final String CFG_REQUEST_TYPE_TRANSACTION_STR = "transaction";
  public static final String CFG_REQUEST_TYPE_QUOTE_DEPTH_STR = "quotedepth";
  public static final int    CFG_REQUEST_TYPE_UNKNOWN         = 0;
  public static final int    CFG_REQUEST_TYPE_TRANSACTION     = 1;
  public static final int    CFG_REQUEST_TYPE_QUOTE_DEPTH     = 2;

  protected int type_;
  protected String[] sources_;

  /**
   * Matching is exact and case-sensitive; any other string, including null, gives UNKNOWN (0). The
   * sources array is stored as given, not copied.
   */
  public ComStockRequestInfo(String type, String[] sources) {
    if (CFG_REQUEST_TYPE_TRANSACTION_STR.equals(type)) type_ = CFG_REQUEST_TYPE_TRANSACTION;
    else if (CFG_REQUEST_TYPE_QUOTE_DEPTH_STR.equals(type)) type_ = CFG_REQUEST_TYPE_QUOTE_DEPTH;
    else type_ = CFG_REQUEST_TYPE_UNKNOWN;

    sources_ = sources;
  }

  public int getType() { return type_; }
  public String[] getSources() { return sources_; }
  
  @Override
  public String toString() {
    return "ComStockRequestInfo(" + type_ + "@" + Arrays.toString(sources_) + ")";
  }
}
