/*
 * Returns the text before the first '@' of the JVM runtime name, or the whole name when nothing
 * precedes an '@'.
 */
package com.zalrizo.net.broker.daemon;

import java.lang.management.ManagementFactory;

public class PidUtil {
  public static String getPid() {
    String name = ManagementFactory.getRuntimeMXBean().getName();
    int i = name.indexOf('@');
    return (i > 0) ? name.substring(0, i) : name;
  }
}
