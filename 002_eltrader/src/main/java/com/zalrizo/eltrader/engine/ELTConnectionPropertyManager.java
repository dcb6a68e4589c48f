package com.zalrizo.eltrader.engine;

import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataPathElement;

import java.util.ArrayList;

/**
 * Works with engine and connection properties
 * 
 *
 */
public class ELTConnectionPropertyManager implements IELTConnectionPropertyManager
{
  private ELTEngineProxy engineProxy;

  private IELTConfigManager engineManager;

  public ELTConnectionPropertyManager(ELTEngineProxy engineProxy)
  {
    this.engineProxy = engineProxy;
    this.engineManager = engineProxy.getEngineManager();
  }

  /**
   * Returning the collection of all connection names associated with the local engines.
   * 
   * @param userTicket Ticket of the user which initiated the request.
   * 
   * @return The collection.
   * 
   */
  public ELTConnectionName[] getConnectionNameList( UserTicket userTicket )
  {
    ArrayList<ELTConnectionName> connectionNameList = new ArrayList<ELTConnectionName>();
    // Collects the names of AssociatedConnection entries across all local engines. A connection
    // linked to several engines appears once per engine, and no de-duplication is done.
    for ( String element : engineProxy.getEngineNameList() )
    {
      XMLData engineProperties = engineManager.getEngineProperties( userTicket, element );

      ISizedIterator docParts = engineProperties.getDocumentPartsByTagName( "AssociatedConnection" );

      while ( docParts.hasNext() )
      {
        XMLData connectionProperties = (XMLData) docParts.next();
        String connectionName = connectionProperties.getAttributeStringValue( "name" );
        connectionNameList.add( new ELTConnectionName( connectionName ) );
      }
    }

    //Conversion from array list to ELTConnectionName array
    ELTConnectionName[] connectionNameArray = new ELTConnectionName[connectionNameList.size()];
    int i = 0;
    for ( ELTConnectionName connectionName : connectionNameList )
    {
      connectionNameArray[i] = connectionName;
      i++;
    }

    return connectionNameArray;
  }

  /**
   * Gets the engine's default connection properties.
   * 
   * @param userTicket Ticket of the user which initiated the request.
   * @param engineName Engine's name.
   * 
   * @return XML document containing the connection properties.
   */
  public XMLData getDefaultConnectionProperties( UserTicket userTicket, String engineName )
  {
    return engineManager.getDefaultConnectionProperties( userTicket, engineName );
  }

  /**
   * Gets engine's named connection properties.
   * 
   * @param userTicket Ticket of the user which initiated the request.
   * @param connectionName Connection's name.
   * 
   * @return XML document containing the connection properties.
   */
  public XMLData getConnectionProperties( UserTicket userTicket, ELTConnectionName connectionName )
  {
    XMLData connectionProperties = null;
    // A null, nameless or zero-length connection name gets the shared empty document without
    // consulting the manager.
    if ( connectionName != null && connectionName.getName() != null && connectionName.getName().length() > 0 )
    {
      connectionProperties = engineManager.getConnectionProperties( userTicket, connectionName );
    }
    else
      connectionProperties = XMLData.EMPTY_DOCUMENT;

    return connectionProperties;
  }

  public XMLData[] getMultipleConnectionProperties( UserTicket userTicket, ELTConnectionName[] connectionNames )
  {
    return engineManager.getMultipleConnectionProperties( userTicket, connectionNames );
  }

  /**
   * Gets connection name by parties exchanging FIX message.
   * 
   * @param companyID - company ID
   * @param companySubID - company sub id
   * @param counterCompanyID - counter company ID
   * @param counterCompanySubID - counter company sub id
   * @return - connection name
   * @return null if there is no such connection
   * 
   */
  public ELTConnectionName getConnectionName( String companyID, String companySubID, String counterCompanyID, String counterCompanySubID )
  {
    // Returns the first connection whose four party ids all match exactly. A missing attribute
    // counts as "", so the match needs "" from the caller, not null. The match is returned only if
    // some engine still lists it as associated.
    XMLData connectionProps = null;
    ELTConnectionName connectionName = null;

    ELTConnectionName[] connectionNames = getConnectionNameList( UserTicket.getSystemTicket() );
    // The candidate list is built from local engines' associations, while the check further down
    // asks the manager's full engine list.
    for ( ELTConnectionName currentName : connectionNames )
    {
      connectionName = currentName;
      connectionProps = engineManager.getConnectionProperties( UserTicket.getSystemTicket(), connectionName );
      if ( connectionProps.getAttributeStringValue( "companyId", "" ).equals( companyID )
              && connectionProps.getAttributeStringValue( "companySubId", "" ).equals( companySubID )
              && connectionProps.getAttributeStringValue( "counterCompanyId", "" ).equals( counterCompanyID )
              && connectionProps.getAttributeStringValue( "counterCompanySubId", "" ).equals( counterCompanySubID ) )
        break;
      else
        connectionProps = null;
    }

    if ( null == connectionProps )
    {
      return null;
    }

    String[] engineNames = engineManager.getEngineNameList( UserTicket.getSystemTicket() );
    for ( String engineName : engineNames )
    {
      XMLData engineProps = engineManager.getEngineProperties( UserTicket.getSystemTicket(), engineName );
      XMLDataPathElement path = new XMLDataPathElement( "AssociatedConnection", "name", connectionName.getName() );
      if ( engineProps.getDocumentPart( path ) != null )
        return connectionName;
    }

    return null;
  }
  
  /**
   * Gets the name of the connection of the given engine by parties exchanging FIX message.
   * 
   * @param engineName the name of the engine with the connection.
   * @return the connection name.
   * @return null if the engine has no matching associated connection.
   */
  public ELTConnectionName getConnectionName(String engineName, String companyID, String companySubID, String counterCompanyID, String counterCompanySubID)
  {
    // Unlike the overload above, this scans every connection the manager knows, keeps those
    // matching the party ids, and returns the first one associated with the given engine.
    XMLData engineProperties = engineManager.getEngineProperties(UserTicket.getSystemTicket(), engineName);
    ELTConnectionName[] connectionNames = engineManager.getConnectionNameList(UserTicket.getSystemTicket());
    for (int i = 0; i < connectionNames.length; i++) {
      String connectionName = connectionNames[i].getName();
      XMLData connectionProperties = engineManager.getConnectionProperties(UserTicket.getSystemTicket(), connectionNames[i]);
      if ( connectionProperties.getAttributeStringValue( "companyId", "" ).equals( companyID )
              && connectionProperties.getAttributeStringValue( "counterCompanyId", "" ).equals( counterCompanyID )
              && connectionProperties.getAttributeStringValue( "companySubId", "" ).equals( companySubID )
              && connectionProperties.getAttributeStringValue( "counterCompanySubId", "" ).equals( counterCompanySubID ) ) {
        XMLData associatedConnection = engineProperties.getDocumentPart(new XMLDataPathElement("AssociatedConnection", "name", connectionName));
        if(null != associatedConnection)
          return connectionNames[i];
      }
    }
    return null;
  }

  /**
   * Sets engine's named connection properties.
   * 
   * @param userTicket Ticket of the user which initiated the request.
   * @param connectionName Connection's name.
   * @param properties XML document containing the connection properties.
   */
  public void setConnectionProperties( UserTicket userTicket, ELTConnectionName connectionName, XMLData properties )
  {
    engineManager.setConnectionProperties( userTicket, connectionName, properties );
  }

}
