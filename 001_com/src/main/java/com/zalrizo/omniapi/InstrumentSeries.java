/*
 * Keeps an instrument key as three packed ints, with accessors that extract bit fields and value
 * equality for use as a map key. identity holds four bytes, low to high: country, market, group,
 * modifier; commodityExpiry holds commodity in its low 16 bits and expiration in its high 16;
 * strike is stored whole. set and copyFrom fill all three fields, and turnIntoClass narrows the
 * key in place.
 */
package com.zalrizo.omniapi;

public class InstrumentSeries
{
  //
  // Represented as identity:u32 + expiration:u16 + commodity:u16 + strike:u32;
  //

  private int identity;
  private int commodityExpiry;
  private int strike;

  public InstrumentSeries set(int identity, int commodityExpiry, int strike) {
    this.identity = identity;
    this.commodityExpiry = commodityExpiry;
    this.strike = strike;

    return this;
  }

  public InstrumentSeries copyFrom(InstrumentSeries other) {
    return set(other.raw0(), other.raw1(), other.raw2());
  }

  /**
   * Keeps identity and commodity but zeroes expiration and strike, e.g. commodityExpiry 0x00120034
   * becomes 0x00000034. It changes this object, so use copyFrom first if the series is still
   * needed.
   */
  public InstrumentSeries turnIntoClass() {
    commodityExpiry = commodityExpiry & 0x0000FFFF;
    strike = 0;

    return this;
  }

  //
  // Implements Object.hashCode(), equals() and print its own content.
  //

  @Override
  public int hashCode() {
    // The object is mutable, so changing it while it is a key in a hash collection leaves it filed
    // under its old hash.
    return identity ^ commodityExpiry ^ strike;
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof InstrumentSeries) {
      InstrumentSeries that = (InstrumentSeries) other;

      return strike == that.strike && commodityExpiry == that.commodityExpiry && identity == that.identity;
    }

    return false;
  }

  @Override
  public String toString() {
    // Prints the four identity bytes, then commodity and expiration in hex, then strike in
    // decimal.
    return String.format("%02x %02x %02x %02x %04x %04x %d", country(), market(), group(), modifier(), commodity(), expiration(), strike());
  }

  public int country() {
    return identity >>> 0 & 0x000000FF;
  }

  public int market() {
    return identity >>> 8 & 0x000000FF;
  }

  public int group() {
    return identity >>> 16 & 0x000000FF;
  }

  public int modifier() {
    return identity >>> 24 & 0x000000FF;
  }

  public int commodity() {
    return commodityExpiry >>> 0 & 0x0000FFFF;
  }

  public int expiration() {
    return commodityExpiry >>> 16 & 0x0000FFFF;
  }

  public int strike() {
    return strike;
  }

  public int raw0() {
    return identity;
  }

  public int raw1() {
    return commodityExpiry;
  }

  public int raw2() {
    return strike;
  }
}
