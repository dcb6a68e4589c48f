package com.zalrizo.util.template.config;

import com.zalrizo.util.BadResourceException;
import com.zalrizo.util.template.TemplateInfo;

/**
 * ITemplateInfosLoader loads TemplateInfo objects from a specified resource.
 * 
 * <P>TemplateInfo object consists of the information about the template.
 */
public interface ITemplateInfosLoader
{
 /**
  * Reads all template infos described by the resource; failures surface as BadResourceException.
  */
 TemplateInfo[] load( String resource ) 
  throws BadResourceException;
 
 void save( String resource, TemplateInfo[] templateInfos )
  throws BadResourceException;
 
 /**
  * Both lookups resolve a template's own resource relative to the given resource.
  */
 String getTemplateResourceName( String resource, TemplateInfo templateInfo );
 
 String getTemplateResourcePath( String resource, TemplateInfo templateInfo );
}
