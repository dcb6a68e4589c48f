/*
 * Holds one ISplitUnite so callers can split a string into parts, or unite parts into a string,
 * without passing it each time. The instance methods hand the held object to the static overloads,
 * which fill a given collection or builder and return that same object.
 */
package com.zalrizo.util.string;

import java.util.ArrayList;
import java.util.Collection;

public class SplitUniteHelper {
  private final ISplitUnite splitUnite;

  public SplitUniteHelper(ISplitUnite splitUnite) {
    this.splitUnite = splitUnite;
  }

  public ISplitUnite getSplitUnite() {
    return splitUnite;
  }

  public <C extends Collection<String>> C split(String uniStr, C parts) {
    return split(getSplitUnite(), uniStr, parts);
  }

  public static <C extends Collection<String>> C split(ISplitUnite splitUniteType, String uniStr, C parts) {
    splitUniteType.split(uniStr, parts);
    return parts;
  }

  public StringBuilder unite(Collection<String> parts, StringBuilder uniStr) {
    return unite(getSplitUnite(), parts, uniStr);
  }

  public static StringBuilder unite(ISplitUnite splitUniteType, Collection<String> parts, StringBuilder uniStr) {
    splitUniteType.unite(parts, uniStr);
    return uniStr;
  }

  public ArrayList<String> split(String uniStr) {
    return split(getSplitUnite(), uniStr);
  }

  public static ArrayList<String> split(ISplitUnite splitUniteType, String uniStr) {
    // Overloads without a target create a new ArrayList or StringBuilder, and unite then returns
    // the builder's text.
    return split(splitUniteType, uniStr, new ArrayList<String>());
  }

  public String unite(Collection<String> parts) {
    return unite(getSplitUnite(), parts);
  }

  public static String unite(ISplitUnite splitUniteType, Collection<String> parts) {
    return unite(splitUniteType, parts, new StringBuilder()).toString();
  }
}
