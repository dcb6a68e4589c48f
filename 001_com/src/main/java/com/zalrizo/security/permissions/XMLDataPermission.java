/*
 * Permission carrying one XML-valued parameter under the id "value": getValue reads it from the
 * inherited parameter container, and paramStringToValue turns that parameter's string form into
 * XMLData through XMLData.valueOf, handing every other id to the base class conversion.
 */
package com.zalrizo.security.permissions;

import com.zalrizo.util.xml.XMLData;

import java.security.Permission;

public class XMLDataPermission extends BasePermission {

  private static final long serialVersionUID = -8079267062748168711L;
  public static final String VALUE_PARAM_ID               = "value";

  public XMLDataPermission(String appName, String permissionId, IParameterContainer parameters) {
    super(appName, permissionId, parameters);
  }

  public XMLData getValue() {
    return (XMLData) getParameters().getParameterValue(VALUE_PARAM_ID);
  }

  public boolean implies(Permission permission) {
    throw new UnsupportedOperationException("\"implies\" is not supported");
  }

  public void merging(BasePermission permission) {
  }

  protected Object paramStringToValue(Object id, String stringValue) {
    if (id.equals(VALUE_PARAM_ID)) {
      return XMLData.valueOf(stringValue);
    } else
      return super.paramStringToValue(id, stringValue);
  }

}
