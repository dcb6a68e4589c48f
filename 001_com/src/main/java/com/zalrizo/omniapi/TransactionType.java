package com.zalrizo.omniapi;

public class TransactionType {

  //
  //  tx_type is a composite structure of this form:
  //
  //  central module id   - 8 bits (char)
  //  server type         - 8 bits (char)
  //  transaction number  - 16 bits (short)
  //
  //  <central module id> <server id> <transaction number>
  //

  public static int make(char central_module_id, char server_type, int transaction_number) {
    return
        ((central_module_id & 0xff) << 0) |
        ((server_type & 0xff) << 8) |
        ((transaction_number & 0xffff) << 16);
  }

  /**
   * The name needs at least two characters followed by a decimal number; otherwise it throws.
   */
  public static int make(String name) {
    return make(name.charAt(0), name.charAt(1), Integer.parseInt(name.substring(2)));
  }

  /**
   * Ignores the class name from the first '_' onward.
   */
  public static int make(Class<?> klass) {
    String className = klass.getSimpleName();

    int dollar = className.indexOf('_');

    if (dollar >= 0) className = className.substring(0, dollar);

    return make(className);
  }

  public static char central_module(int tx_type) {
    return (char) (tx_type >>> 0 & 255);
  }

  public static char server_type(int tx_type) {
    return (char) (tx_type >>> 8 & 255);
  }

  public static int transaction_number(int tx_type) {
    return tx_type >>> 16 & 65535;
  }

  public static String toString(int tx_type) {
    return "" + central_module(tx_type)
        + server_type(tx_type)
        + transaction_number(tx_type);
  }
}
