/*
 * A template converter that also accepts a map of named properties.
 */
package com.zalrizo.util.template.config;

import java.util.Map;

public interface IParametrizedTemplateConverter extends ITemplateConverter 
{
 void setProperties( Map<String, Object> properties );
}
