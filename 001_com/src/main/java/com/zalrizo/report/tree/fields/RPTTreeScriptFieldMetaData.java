/*
 * Metadata for a script field that holds the expression text, the fields metadata it is evaluated
 * against, and the identifiers it depends on. The dependencies double as the parameter ids
 * reported through the parameter-provider interface. The expression serves as the description when
 * no explicit description is set.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.util.IExpressionFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.IParameterProvider;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.UtilityFunctions;

import java.util.Collection;
import java.util.Collections;

public class RPTTreeScriptFieldMetaData extends RPTTreeFieldMetaData implements IExpressionFieldMetaData, IParameterProvider
{
  public void setFieldsMetaData(IFieldsMetaData metaData)
  {
    fieldsMetaData_ = metaData;
  }

  public IFieldsMetaData getFieldsMetaData()
  {
    return fieldsMetaData_;
  }

  public void setExpression(String expressionString)
  {
    expression_ = expressionString;
  }

  /**
   * Loads the named resource and converts its bytes into the expression text, replacing any
   * expression set earlier, and loader failures propagate as ResourceLoaderException.
   */
  public void setExpressionResource(String resourceName) throws ResourceLoaderException
  {
    expression_ = UtilityFunctions.bytesToString(ResourceLoader.load(resourceName));
  }

  public String getExpression()
  {
    return expression_;
  }

  public String[] getDependencies()
  {
    return dependencies_;
  }

  public void setDependencies(String dependenciesString)
  {
    // The utility helper splits the string on commas and semicolons to form the dependency array.
    dependencies_ = UtilityFunctions.getTokens(dependenciesString, ",;", true);
  }

  /**
   * Adds each dependency to the caller's collection and returns that same collection, so the
   * caller can chain or reuse it.
   */
  public <C extends Collection<Object>> C getParameterIds(C collection)
  {
    String[] dependencies = getDependencies();
    // Without dependencies set, the collection is returned unchanged.
    if (dependencies != null)
      Collections.addAll(collection, dependencies);
    return collection;
  }

  /**
   * Falls back to the expression text, which may itself be null, when no description was given.
   */
  public String getDescription()
  {
    String description = super.getDescription();
    if (description == null)
      description = expression_;
    return description;
  }

  private String expression_;
  private String[] dependencies_;
  private IFieldsMetaData fieldsMetaData_;
}
