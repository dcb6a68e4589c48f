/*
 * Immutable holder of three identifying strings, exposed both as public final fields and through
 * getters.
 */
package com.zalrizo.omniapi;

public class UserTradingCode {

  public final String countryId_;

  public final String exCustomer_;

  public final String userId_;

  public UserTradingCode(String countryId, String exCustomer, String userId) {
    this.countryId_ = countryId;
    this.exCustomer_ = exCustomer;
    this.userId_ = userId;
  }

  public String getCountryId() {
    return countryId_;
  }

  public String getExCustomer() {
    return exCustomer_;
  }

  public String getUserId() {
    return userId_;
  }

  @Override
  public String toString() {
    // Each value is wrapped in angle brackets, so a null field prints as <null>.
    return
      "country_id:<" + getCountryId() + "> " +
      "ex_customer:<" + getExCustomer() + "> " +
      "user_id:<" + getUserId() + ">";
  }
}
