/*
 * Carries the description of a component operator between a process and AppAdmin as XML. One
 * constructor reads every field from XMLData attributes with defaults. The other starts from a
 * handle alone and is filled by setters, as register() does. toXMLData() writes the fields back.
 * Each attribute toXMLData() may omit is one the XML constructor reads back as the same default
 * when absent, so a round trip keeps every field except references, which only toXMLData() writes.
 */
package com.zalrizo.appadmin;

import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataPathElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

public final class ComponentOperatorData implements Serializable
{
  private static final long serialVersionUID = 4964031835545974578L;  

  public final static String CFG_RECOVERY_REF = "recoveryRef";
  public final static String CFG_HANDLE = "handle";
  public final static String CFG_NUMERIC_ID = "numericid";

  public final static String CFG_COMPONENT_OPERATOR                   = "ComponentOperator";
  public final static String CFG_PING_BY_APPADMIN                     = "pingByAppAdmin";
  public final static String CFG_HANDLE_COMMANDS                      = "handleCommands";
  public final static String CFG_OPERATOR_NAME                        = "operatorName";
  public final static String CFG_OPERATOR_TYPE                        = "operatorType";

  public final static String CFG_OPERATOR_DEPENDENCY_LIST             = "dependencyList";
  public final static String CFG_OPERATOR_IS_READY                    = "isReady";
  public final static String CFG_GENERATE_UNIQUE_PROCESS_HANDLE       = "generateUniqueHandle";

  public final static String CFG_IS_BACKEND_PROCESS                   = "backendComponent";
  public final static String CFG_INIT_START_TIME                      = "initStartTime";
  public final static String CFG_EVENT_BROKER_ID                      = "eventBrokerId";

  

  
  public final static boolean CFG_GENERATE_UNIQUE_PROCESS_HANDLE_DEFAULT_VALUE = false;                    


  private String             handle = null;

  private String             hostName = null;
  private String             userId = null;

  private String             name = null;
  private String             type = null;

  private boolean            ready = false;
  
  private List<String> dependencies = new ArrayList<String>();
  /**
   * Maps an adapter kind to its reference string; a second addReference with the same kind
   * replaces the first. Only toXMLData() reads it.
   */
  private HashMap references = new HashMap(5);
  
  private int                numericId;

  private boolean            generateUniqueProcessHandle = false;
  
  private boolean            backendComponent = true;
  
  private long               initializationStartTime;

  private String             eventBrokerId;

  private String recoveryRef; 

  /**
   * Package-visible flags whose initial values are what the XML constructor keeps when the
   * matching attribute is missing.
   */
  boolean watched_ = false;
  boolean terminateOnPingFailure_ = false;
  boolean handleCommands_ = true;

  /**
   * Creates a new instance from supplied XMLData.
   * @param theData
   */
  public ComponentOperatorData(XMLData theData)
  {
    // Each read passes the field's current value as its default, so absent attributes keep the
    // initializers; handle, recoveryRef and eventBrokerId fall back to null.
    recoveryRef = theData.getAttributeStringValue(CFG_RECOVERY_REF, null);
    handle = theData.getAttributeStringValue(CFG_HANDLE, null);
    hostName = theData.getAttributeStringValue("host", hostName);
    userId = theData.getAttributeStringValue("user", userId);
    watched_ = theData.getAttributeBooleanValue(CFG_PING_BY_APPADMIN, watched_);
    terminateOnPingFailure_ = theData.getAttributeBooleanValue("terminateProcessOnPingTimeout", terminateOnPingFailure_);
    // Same attribute name as CFG_OPERATOR_IS_READY, which toXMLData() writes.
    ready = theData.getAttributeBooleanValue("isReady", ready);
    handleCommands_ = theData.getAttributeBooleanValue(CFG_HANDLE_COMMANDS, handleCommands_);
    name = theData.getAttributeStringValue(CFG_OPERATOR_NAME, name);
    type = theData.getAttributeStringValue(CFG_OPERATOR_TYPE, type);
    numericId = theData.getAttributeIntValue(CFG_NUMERIC_ID, numericId);

    generateUniqueProcessHandle = theData.getAttributeBooleanValue(CFG_GENERATE_UNIQUE_PROCESS_HANDLE,
      generateUniqueProcessHandle);
    
    backendComponent = theData.getAttributeBooleanValue( CFG_IS_BACKEND_PROCESS, backendComponent );

    initializationStartTime = theData.getAttributeLongValue(CFG_INIT_START_TIME, initializationStartTime);
    eventBrokerId = theData.getAttributeStringValue(CFG_EVENT_BROKER_ID, null);
    
    
    // Dependencies are added only when the attribute exists; otherwise the list stays empty.
    if(theData.isAttributeDefined(CFG_OPERATOR_DEPENDENCY_LIST))
    {
      String[] dependenciesArray = theData.getAttributeArrayValue( CFG_OPERATOR_DEPENDENCY_LIST, true);
      for(int i=0; i<dependenciesArray.length; i++)
      {
        dependencies.add(dependenciesArray[i]);
      }
    }
  } //ctor


  /**
   * Leaves every other field at its initializer. A null handle is accepted, as register() passes
   * one.
   */
  public ComponentOperatorData(String theHandle)
  {   
    handle = theHandle;
  }  

  public void addReference( String kind, String reference )
  {
    references.put( kind, reference );
  }

  public void setRecoveryRef(String recoveryRef)
  {
    this.recoveryRef = recoveryRef;
  }

  public void setHandle(String handle)
  {
    this.handle = handle;
  }

  public void setType(String type)
  {
    this.type = type;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public void setUserId(String userId)
  {
    this.userId = userId;
  }

  public void setHostName(String hostName)
  {
    this.hostName = hostName;
  }
  
  public void setNumericId(int numericId) {
    this.numericId = numericId;
  }

  public void setWatched(boolean watched)
  {
    this.watched_ = watched;
  }

  public void setTerminateOnPingFailure(boolean terminateOnPingFailure)
  {
    this.terminateOnPingFailure_ = terminateOnPingFailure;
  }

  public void setHandleCommands(boolean handleCommands)
  {
    this.handleCommands_ = handleCommands;
  }
  
  public void setIsReady(boolean ready){this.ready = ready;}
  
  public void setInitializationStartTime(long initializationStartTime)
  {
    this.initializationStartTime = initializationStartTime;
  }

  /**
   * Stores the given list object itself, so later changes by the caller show through
   * getDependencies() and toXMLData().
   */
  public void setDependencies(List<String> dependencies){this.dependencies = dependencies;}


  /**
   * Parses the string into XMLData and delegates to the XML constructor.
   */
  public static ComponentOperatorData valueOf(String theConfig) {
    XMLData anXMLData = XMLData.valueOf(theConfig);
    return ComponentOperatorData.valueOf(anXMLData);
  }


  public static ComponentOperatorData valueOf(XMLData theConfig) {
    return new ComponentOperatorData(theConfig);
  }  

  /**
   * Builds a new document with a ComponentOperator root on every call.
   */
  public XMLData toXMLData()
  {
    XMLData aData = new XMLData();

    aData.setDocumentRoot(aData.createNewElement(CFG_COMPONENT_OPERATOR));

    // Null strings are skipped rather than written as attributes.
    if( recoveryRef != null )aData.setAttributeValue(CFG_RECOVERY_REF, recoveryRef);
    if( handle != null )aData.setAttributeValue(CFG_HANDLE, handle);
    if( userId != null )aData.setAttributeValue("user", userId);
    if( hostName != null )aData.setAttributeValue("host", hostName);
    if( name != null )aData.setAttributeValue(CFG_OPERATOR_NAME, name);
    if( type != null )aData.setAttributeValue(CFG_OPERATOR_TYPE, type);

    // ready, generateUniqueHandle and backendComponent are written only when they differ from the
    // constructor defaults of false, false and true.
    if( ready ) aData.setAttributeValue(CFG_OPERATOR_IS_READY, true);

    if( generateUniqueProcessHandle )
    {
      aData.setAttributeValue(CFG_GENERATE_UNIQUE_PROCESS_HANDLE, generateUniqueProcessHandle );
    }
    
    if( ! backendComponent )
    {
      aData.setAttributeValue(CFG_IS_BACKEND_PROCESS, backendComponent );
    }
    
    
    // numericId is left out when it is 0, the XML constructor's default. initStartTime and the
    // three ping and command flags are always written.
    if( 0 != numericId )aData.setAttributeValue(CFG_NUMERIC_ID, numericId);
    aData.setAttributeValue(CFG_INIT_START_TIME, initializationStartTime);

    aData.setAttributeValue(CFG_PING_BY_APPADMIN, watched_);
    aData.setAttributeValue("terminateProcessOnPingTimeout", terminateOnPingFailure_);
    aData.setAttributeValue(CFG_HANDLE_COMMANDS, handleCommands_);

    if(eventBrokerId != null) aData.setAttributeValue(CFG_EVENT_BROKER_ID, eventBrokerId);
    
    // Copies the list into an array; an empty list still writes the attribute.
    String[] depndencies = new String[dependencies.size()];
    for(int i=0; i<dependencies.size(); i++)
    {
      depndencies[i] = dependencies.get(i);
    }
    aData.setAttributeValue(CFG_OPERATOR_DEPENDENCY_LIST, depndencies);

    // Adds an InwardAdapterList child to the root when the document has none.
    XMLData refs = aData.getDocumentPart(new XMLDataPathElement("InwardAdapterList"));
        if(refs == null){
            Element anElement = aData.createNewElement("InwardAdapterList");
            refs = new XMLData(anElement);
            aData.getDocumentRoot().appendChild(anElement);
        }
        
        // For each reference, an adapter element is looked up under the list or created as an
        // InwardAdapter child, then given the kind and reference as attributes.
        for( Iterator i = references.keySet().iterator(); i.hasNext(); )
        {
            Object key = i.next();
            XMLData env = refs.getDocumentPart(new XMLDataPathElement("InwardAdapterList"));
            if(env == null){
                Element anElement = refs.createNewElement("InwardAdapter");
                env = new XMLData(anElement);
                refs.getDocumentRoot().appendChild(anElement);
            }

            env.setAttributeValue( "kind", ( String )key );
            env.setAttributeValue( "reference", ( String )references.get( key ) );
        }

    return aData;
  }

  public String getRecoveryRef(){return recoveryRef;}
  public String getHandle(){return handle;}
  public String getType(){return type;}
  public String getName(){return name;}

  public boolean isWatched(){return watched_;}
  public boolean shouldBeTerminated(){return terminateOnPingFailure_;}
  public boolean isHandleCommands(){return handleCommands_;}

  public boolean isReady(){return ready;}
  public long getInitializationStartTime() {return initializationStartTime; }
  public List<String> getDependencies(){return dependencies;}


  public String getHostName(){return hostName;}
  public String getUserId(){return userId;}
  public int getNumericId(){return numericId;}
  public boolean shouldGenerateUniqueProcessHandle(){return generateUniqueProcessHandle;}
  
  public void setShouldGenerateUniqueProcessHandle(boolean theAnswer){generateUniqueProcessHandle = theAnswer;}
  
  public void setBackendComponent( boolean value ){ backendComponent = value;  }
  public boolean isBackendComponent(){return backendComponent;}    
  
  public String getEventBrokerId(){ return eventBrokerId; }
  public void setEventBrokerId(String theEventBrokerId) { eventBrokerId = theEventBrokerId; }
  
  
  /**
   * Serializes a freshly built document on every call.
   */
  public String toString()
  {
    return toXMLData().stringValue(true);
  }
} //ComponentOperatorData
