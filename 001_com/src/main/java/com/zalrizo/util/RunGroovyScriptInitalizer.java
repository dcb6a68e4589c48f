/*
 * Runs an initializer script with Groovy, evaluating it in a new GroovyShell each time so that
 * scripts share no bindings.
 */
package com.zalrizo.util;

import com.zalrizo.util.xml.XMLData;

import groovy.lang.GroovyShell;

public class RunGroovyScriptInitalizer extends RunScriptInitalizer {

  @Override
  protected void runScript(String script) throws Exception {
    GroovyShell shell = new GroovyShell();
    shell.evaluate(script);
  }
  
  public static void main(String[] args) {
    // The element's text child is taken as the script, so this prints 1.
    new RunGroovyScriptInitalizer().initialize(XMLData.valueOf("<Initializer customInitializerClassName=\"com.zalrizo.util.RunGroovyScriptInitalizer\">println(1);</Initializer>"));
  }

}
