/*
 * Fills the base registry with custom-implementation entries read from an XML resource at
 * construction time. load reads the resource bytes and hands the text to loadImpl. loadImpl parses
 * the text, loads each Include resource through load, and then registers each CustomImplementation
 * element of the current resource. Because includes are handled first, entries from included
 * resources are registered before the including file's own entries. Resource loader failures are
 * rethrown as BadResourceException.
 */
package com.zalrizo.util.defaulting.xml;

import com.zalrizo.util.BadResourceException;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.defaulting.DefaulterCustomImplementationInfo;
import com.zalrizo.util.defaulting.DefaulterCustomImplementationRegistry;
import com.zalrizo.util.defaulting.IDefaulterCustomImplementationInfo;
import com.zalrizo.util.xml.XMLData;

/**
 * Registry of defaulter custom implementations loaded from an XML resource
 * with the following contents:
 * <pre>
 * <DefaulterCustomImplementations>
 *   <Include resource="..."/>
 *   <CustomImplementation type="ActionHandler"
 *                         className="com.example.MyActionHandlerHelper"
 *                         description="Some specific action"
 *                         paramEditorClassName="com.example.MyActionHandlerHelperParamEditor"
 *                         advancedParamsEditorClassName="com.example.MyActionHandlerHelperAdvancedParamsEditor"/>
 * </DefaulterCustomImplementations>
 * </pre>
 */
public class XmlDefaulterCustomImplementationRegistry extends DefaulterCustomImplementationRegistry {
  private static final String ROOT_ELEMENT = "DefaulterCustomImplementations";
  private static final String CUSTOM_IMPLEMENTATION_ELEMENT = "CustomImplementation";
  private static final String CLASS_NAME_ATTRIBUTE = "className";
  private static final String DESCRIPTION_ATTRIBUTE = "description";
  private static final String PARAM_EDITOR_CLASS_NAME_ATTRIBUTE = "paramEditorClassName";
  private static final String ADVANCED_PARAMS_EDITOR_CLASS_NAME_ATTRIBUTE = "advancedParamsEditorClassName";
  
  public XmlDefaulterCustomImplementationRegistry(String resourcePath) throws BadResourceException {
    load(resourcePath);
  }

  protected void load(String resourcePath) throws BadResourceException {
    byte[] resource = null;
    try {
      resource = ResourceLoader.load(resourcePath);
      // The bytes are decoded with the platform's default charset.
      loadImpl(new String(resource));

    } catch (ResourceLoaderException e) {
      throw new BadResourceException(e);
    }
  }

  protected void loadImpl(String resourceString) throws BadResourceException {
    XMLData resourceData = XMLData.valueOf(resourceString);
    XMLData rootElement = resourceData.getDocumentPart(ROOT_ELEMENT);
    // A resource without the root element registers nothing and is not treated as an error.
    if(rootElement==null) {
      return;
    }
    // Each include is loaded in full, together with its own includes, before the next include or
    // any entry of this file.
    XMLData[] includedFiles = rootElement.getChildrenByTagName("Include");
    for (int i = 0; i < includedFiles.length; i++) {
      String includedFileDescriptor = includedFiles[i].getAttributeStringValue("resource");
      load(includedFileDescriptor);
    }

    XMLData[] customImplementationsData = rootElement.getChildrenByTagName(CUSTOM_IMPLEMENTATION_ELEMENT);
    for(int i=0;i<customImplementationsData.length;i++) {
      // The type attribute must name an enum constant exactly; Enum.valueOf throws
      // IllegalArgumentException for any other name.
      IDefaulterCustomImplementationInfo.Type type = IDefaulterCustomImplementationInfo.Type.valueOf(customImplementationsData[i].getAttributeStringValue("type"));
      String className = customImplementationsData[i].getAttributeStringValue(CLASS_NAME_ATTRIBUTE);
      // The description and both editor class names are optional and stay null when absent.
      String description = customImplementationsData[i].getAttributeStringValue(DESCRIPTION_ATTRIBUTE, null);
      String paramEditorClassName = customImplementationsData[i].getAttributeStringValue(PARAM_EDITOR_CLASS_NAME_ATTRIBUTE, null);
      String advancedParamsEditorClassName = customImplementationsData[i].getAttributeStringValue(ADVANCED_PARAMS_EDITOR_CLASS_NAME_ATTRIBUTE, null);

      registerCustomImplementation(new DefaulterCustomImplementationInfo(
              type, className, description, paramEditorClassName, advancedParamsEditorClassName));
    }
  }
}
