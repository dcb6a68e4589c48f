/*
 * Holds one instrument's identifiers and option terms in public fields that callers read and write
 * directly, with no checks. MDInstrumentInfoProvider fills an instance field by field after the
 * no-argument constructor; other callers can pass all sixteen values at once. toString renders
 * every field for logging.
 */
package com.zalrizo.marketdata;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class InstrumentInfo {

  /**
   * Shared pattern for expiration dates: MDInstrumentInfoProvider formats a Date with it and
   * compares the text with expDate_, so 18 January 2003 must be stored as "20030118".
   */
  public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");

  public String instrId_;

  public String exchInstrId_;

  public String marketInstrId_;

  public String alternateInstrId1_;

  public String alternateInstrId2_;

  public String productId_;

  public int instrType_;

  public String exchange_;

  public String country_;

  public String currency_;

  public String expDate_;

  public double strike_;

  public int putOrCall_;

  public String settlemetType_;

  public String exerciseType_;

  public String underlyingInstrId_;

  /**
   * Leaves every reference null and every number zero until the caller assigns the fields.
   */
  public InstrumentInfo() {
  }

  /**
   * Many parameters are adjacent Strings, so passing arguments in the wrong order still compiles
   * but fills the wrong fields.
   */
  public InstrumentInfo(String instrId, String exchInstrId, String marketInstrId, String alternateInstrId1,
      String alternateInstrId2, String productId, int instrType, String exchange, String country, String currency,
      String expDate, double strike, int putOrCall, String settlemetType, String exerciseType, String underlyingInstrId) {
    instrId_ = instrId;
    exchInstrId_ = exchInstrId;
    marketInstrId_ = marketInstrId;
    alternateInstrId1_ = alternateInstrId1;
    alternateInstrId2_ = alternateInstrId2;
    productId_ = productId;
    instrType_ = instrType;
    exchange_ = exchange;
    country_ = country;
    currency_ = currency;
    expDate_ = expDate;
    strike_ = strike;
    putOrCall_ = putOrCall;
    settlemetType_ = settlemetType;
    exerciseType_ = exerciseType;
    underlyingInstrId_ = underlyingInstrId;
  }

  /**
   * Prints each field as "name = value" joined by commas, so a null field shows as "null" and a
   * strike of 30 as "30.0".
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("instrId_ = ").append(instrId_);
    sb.append(", exchInstrId_ = ").append(exchInstrId_);
    sb.append(", marketInstrId_ = ").append(marketInstrId_);
    sb.append(", alternateInstrId1_ = ").append(alternateInstrId1_);
    sb.append(", alternateInstrId2_ = ").append(alternateInstrId2_);
    sb.append(", productId_ = ").append(productId_);
    sb.append(", instrType_ = ").append(instrType_);
    sb.append(", exchange_ = ").append(exchange_);
    sb.append(", country_ = ").append(country_);
    sb.append(", currency_ = ").append(currency_);
    sb.append(", expDate_ = ").append(expDate_);
    sb.append(", strike_ = ").append(strike_);
    sb.append(", putOrCall_ = ").append(putOrCall_);
    sb.append(", settlemetType_ = ").append(settlemetType_);
    sb.append(", exerciseType_ = ").append(exerciseType_);
    sb.append(", underlyingInstrId_ = ").append(underlyingInstrId_);
    return sb.toString();
  }
}
