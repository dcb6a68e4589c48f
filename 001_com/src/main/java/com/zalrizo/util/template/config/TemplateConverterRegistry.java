package com.zalrizo.util.template.config;

import java.util.HashMap;

/**
 * Static registry of template converters keyed by template type.
 */
public class TemplateConverterRegistry
{
 protected TemplateConverterRegistry() { }

 /**
  * Registers converter in the registry under the type returned by the converter.
  *
  * @param converter converter to hold in the registry
  */
 public static void registerConverter( ITemplateConverter converter )
 {
  // The map is created lazily on first registration; lookups before then return null.
  if( converters == null )
  {
   converters = new HashMap( 11 );
  }
  // Registering another converter of the same type replaces the earlier one.
  converters.put( converter.getType(), converter );
 }

 /**
  * Removes the converter registered for the type of the given converter.
  *
  * @param converter converter to unregister.
  */
 public static void unregisterConverter( ITemplateConverter converter )
 {
  // Removal goes by type, so it also drops a different converter registered under that type.
  if( converters != null ) converters.remove( converter.getType() );
 }

 /**
  * @param type
  *
  * @return the converter being register for specified type
  */
 public static ITemplateConverter getConverter( Object type )
 {
  return converters != null ? (ITemplateConverter)converters.get( type ) : null;
 }

 private static HashMap converters;
}
