/*
 * Loads an initializer script from the resource named by the scriptResource attribute, or else
 * from the element's first child, and hands it to the subclass's runScript. Load and run failures
 * are logged, not thrown, and a missing script means nothing runs.
 */
package com.zalrizo.util;

import com.zalrizo.util.xml.XMLData;

import org.w3c.dom.Node;

public abstract class RunScriptInitalizer implements IInitializable {

  public void initialize(XMLData data) {
    String attributeStringValue = data.getAttributeStringValue("scriptResource", null);
    String script = null;
    if (attributeStringValue != null)
      try {
        // The bytes are decoded with the platform default charset.
        script = new String(ResourceLoader.load(attributeStringValue));
      }
    catch (ResourceLoaderException re) {
      GlobalSystem.getLogFacility().error().write(re);
    }
  else {
    Node firstChild = data.getDocumentRoot().getFirstChild();
    // A text child yields the script text; an element child gives null under DOM rules, so nothing
    // runs.
    script = firstChild != null ? firstChild.getNodeValue() : null;
  }

  if (script != null) {
    try {
      runScript(script);
    } catch(Exception e) {
      GlobalSystem.getLogFacility().error().write(e);
    }
  }
}

  protected abstract void runScript(String script) throws Exception ;
}
