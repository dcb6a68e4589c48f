package com.zalrizo.marketdata.reuters;

import com.zalrizo.recorddata.IRDNameConverter;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

/**
 * Converts an equity symbol to RIC format.
 */
public class MDReutersSymbolToRICConverter
    implements IRDNameConverter
{
  /**
   * Constructor
   * @param  cfgData: may name a file that maps symbols to RICs.
   */
  public MDReutersSymbolToRICConverter( XMLData cfgData )
  {
    try
    {
      // With no map file named, an empty Configurator is used, so every symbol falls through to
      // the suffix rules.
      String mapFileName = cfgData.getAttributeStringValue( MDReutersDefs.CFG_SYMBOLS_TO_RIC_MAP, null );

      if( mapFileName == null || mapFileName.length() == 0 )
        symbolToRicMap_ = new Configurator();
      else
        symbolToRicMap_ = new Configurator( mapFileName );
    }
    catch( Exception ex )
    {
      // If the Configurator cannot be built, the map stays null and convert uses only the suffix
      // rules.
      GlobalSystem.getLogFacility().error().write( ex );
    }
  }

  /**
   * @see  com.zalrizo.recorddata.IRDNameConverter#convert(java.lang.String)
   */
  public String convert( String name )
  {
    String mappedName = null;

    if( symbolToRicMap_ != null )
    {
      // An entry in the map overrides all of the suffix rules.
      mappedName = symbolToRicMap_.getPropertyStringValue( name, null );

      if( mappedName != null )
        return mappedName;
    }

    // A name that already contains a dot is taken as a RIC and returned as it is.
    if( name.indexOf('.') >= 0 )
      return name;

    // For example, "IBM" becomes "IBM.N" and "MSFT" becomes "MSFT.O".
    if( name.length() < 4 )
      return name + NYSE_SUFFIX;

    return name + NASDAQ_SUFFIX;
  }

  protected Configurator symbolToRicMap_;
  
  // Exchange suffixes for unmapped symbols, chosen by symbol length.
  
  protected static final String NYSE_SUFFIX = ".N";
  protected static final String NASDAQ_SUFFIX = ".O";
  /**
   * Not used by convert.
   */
  protected static final String AMEX_SUFFIX = ".A";
}
