/*
 * Runs an initializer script with BeanShell, creating a fresh Interpreter for each call so that no
 * variables carry over between scripts.
 */
package com.zalrizo.util;

import bsh.Interpreter;

import com.zalrizo.util.xml.XMLData;

public class RunBeanShellScriptInitalizer extends RunScriptInitalizer {

  @Override
  protected void runScript(String script) throws Exception { 
    Interpreter i = new Interpreter();
    i.eval(script);
  }
  
  public static void main(String[] args) {
    // The element has neither a scriptResource attribute nor a child, so no script is run.
    new RunBeanShellScriptInitalizer().initialize(XMLData.valueOf("<Initializer customInitializerClassName=\"com.zalrizo.util.RunBeanShellScriptInitalizer\"/>"));
  }
}
