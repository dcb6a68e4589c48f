package com.zalrizo.util.metadata;

import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.BadResourceException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.OrderedMap;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Singleton registry of {@link IMetaData} objects.
 * 
 *  On Initialization can load data from resources according
 *  given format. Global so can be accessed from common place
 *  which provides same <code>IMetaData</code> objects for all 
 *  the system.
 */

public class MetaDataRegistry {
	
	private static final String metaDataListTag = "MetaDataList";
	private static final String metaDataTag = "MetaData";
	
	private MetaDataRegistry()
	{
	}
	
	/** Should be called before first use of this class.
	 */
	public static synchronized void initialize() {
	    initialize(new MetaDataRegistry());
	}
    
  /** Should be called before first use of this class.
   *  
   * @throws BadResourceException if resource with given name
   *         doesn't exist or contains invalid content
   */
	public static synchronized void initialize(String resource) 
    throws BadResourceException
  {
    // The registry is installed before loading, so if loading throws, it stays initialized and
    // holds any entries read before the failure.
    MetaDataRegistry registry = new MetaDataRegistry();
    
    initialize(registry);
    
    registry.loadFromResource(resource);
  }
	
	public static synchronized void initialize(MetaDataRegistry registry)
	{
		if (isInitialized())
		{
			throw new IllegalStateException("Already initialized");
		}
    
		instance = registry;
	}

   
	/**
	 * @return true if was initialized 
	 */
	public static synchronized boolean isInitialized() 
	{
		return getInstance() != null;
	}
  
	/**
	 * Not synchronized, unlike the other static methods, so reading the instance field takes no
	 * lock.
	 */
	public static MetaDataRegistry getInstance()
	{
		return instance;
	}
	
	/** 
	 * Clears sole instance.
	 * After returns class will be in the state equivalent to initial.
	 */
	public static synchronized void uninitialize()
	{
		instance = null;
	}
	
  /** Add meta-information to registry.
   * @param metaData meta-data object to register.
   */
	public synchronized void registerMetaData(IMetaData metaData)
	{
		// Registering the same object again does nothing; a different object with an already-used
		// identifier throws IllegalArgumentException.
		Object metaData0 = metaDataById.get(metaData.getIdentifier());
    
		if (metaData0 == null)
		{
			metaDataById.put(metaData.getIdentifier(), metaData);
      
			// Once loaded, the entry no longer counts as delayed, so a later lookup will not load
			// it a second time.
			delayedInfoById.remove(metaData.getIdentifier());
		}
		else if (metaData != metaData0)
		{
			throw new IllegalArgumentException("Metadata with identifier \"" +
                                         metaData.getIdentifier() + 
                                         "\" is already registered");
		}
	}
  
  /** Remove meta-information from registry.
   * @param metaData meta-data object to unregister.
   */
	public void unregisterMetaData(IMetaData metaData)
  {
    unregisterMetaData(metaData.getIdentifier());
	}
  
  /** Remove meta-information from registry.
   * @param identifier identifier of meta-information to unregister.
   * @see registerMetaData
   */
  public synchronized void unregisterMetaData(Object identifier)
  {
    metaDataById.remove(identifier);
    
    delayedInfoById.remove(identifier);
  }
  
  /** Check if meta-data is registered
   * 
   * @param metaData meta-data object to check for existence
   * @return true if registered
   * @see registerMetaData
   */
  public synchronized boolean isMetaDataRegistered(IMetaData metaData)
  {
    // Matches delayed entries too, so this can return true before the metadata is actually loaded.
    return metaDataById.containsKey(metaData.getIdentifier()) ||
           delayedInfoById.containsKey(metaData.getIdentifier());
  }
  
  /** Checks if key corresponds to either loaded or delayed loading metadata
   * @param key key to check
   * @return true if exists, false in other case
   */
  public synchronized boolean isRegisteredKey(Object key)
  {
    return metaDataById.containsKey(key) || delayedInfoById.containsKey(key);
  }
  
  /** Returns identifiers of registered metadata
   * @return array of identifiers
   */
  public synchronized Object[] getMetaDataKeys()
  {
    // Loaded keys come first, then delayed ones; the two sets never overlap because registration
    // removes the delayed entry.
    return UtilityFunctions.uniteArrays(metaDataById.keySet().toArray(), 
        delayedInfoById.keySet().toArray());
  }
  
  /** Gets meta-data by id. If requested meta-data were scheduled to
   *  be loaded later, this method will load it and register.
   *  If no meta-data is registered under the id, this method
   *  writes an error message to the system log and returns null.
   * @param metaDataId identifier of wanted meta-data
   */
  public synchronized IMetaData getMetaData(Object metaDataId)
  {
    IMetaData metaData = null;
    
    DelayedLoadingInfo delayedLoadingInfo = 
                                    delayedInfoById.get(metaDataId);
    
    // Delayed entries take priority; loading one moves it into metaDataById, and a loader failure
    // surfaces as BadConfigInfoException.
    if (delayedLoadingInfo != null) 
    {
      metaData = loadDelayedInfo(delayedLoadingInfo);
    }
    else
    {
      metaData = metaDataById.get(metaDataId);
      if (metaData == null)
      {
        GlobalSystem.getLogFacility().error().write(
          "MetaData with ID=" + metaDataId + " is not registered");
      }
      
    }
    return metaData;
  }
  
	/** Gets default meta-data object. This is the first registered
	 *  meta-data object of the wanted class. If there are no loaded
	 *  meta-data of the wanted class, the first one scheduled to be
	 *  loaded later is loaded and registered.
   * @param metaDataClass class of wanted meta-information
   * @return default meta-information object, or null if none
   */
	@SuppressWarnings("unchecked")
  public synchronized <T extends IMetaData> T getDefaultMetaData(Class<T> metaDataClass)
	{
	  T defaultMetaData = null;
	  
	  // "First" follows registration order, because OrderedMap keeps insertion order; loaded
	  // metadata is preferred over delayed entries.
	  for (IMetaData metaData : metaDataById.values())
	  {
	    if (metaDataClass.isAssignableFrom(metaData.getClass()))
	    {
	      defaultMetaData = (T)metaData;
	      break;
	    }
	  }
	  
  	if (defaultMetaData == null) 
  	{
  	  for (DelayedLoadingInfo info : delayedInfoById.values()) 
  	  {
        // Matching uses the class reported by the loader when the resource was read, not the class
        // of the loaded object.
        if (metaDataClass.isAssignableFrom(info.metaDataClass)) 
        {
          defaultMetaData = (T) loadDelayedInfo(info);
          break;
        }
      }
  	}
  	
  	return defaultMetaData;
	}
	
	
  /** Gets all registered meta-data objects of specific class. 
   *  Will load all those objects written in config and scheduled
   *  to be loaded later.
   * @param metaDataClass class of wanted meta-information
   * @return array of meta-information objects
   */
  @SuppressWarnings("unchecked")
  public synchronized <T extends IMetaData> T[] getAllMetaDatasByClass(Class<T> metaDataClass)
  {
    List<IMetaData> metaDatas = new ArrayList<IMetaData>();
    
    for (IMetaData metaData : metaDataById.values())
    {
      if (metaDataClass.isAssignableFrom(metaData.getClass()))
      {
        metaDatas.add(metaData);
      }
    }
    if (delayedInfoById.size() > 0)
    {
      // Iterates over a copy because loadDelayedInfo removes entries from delayedInfoById during
      // the loop.
      for (DelayedLoadingInfo info : delayedInfoById.values().
            toArray(new DelayedLoadingInfo[delayedInfoById.size()]))
      {
        if (metaDataClass.isAssignableFrom(info.metaDataClass)) 
        {
          metaDatas.add(loadDelayedInfo(info));
        }
      }
    }

    // The runtime array type is metaDataClass, so the result can be cast to T[] by callers.
    T[] metaDataArray = metaDatas.toArray((T[])Array.newInstance(metaDataClass, metaDatas.size()));
    
    return metaDataArray;
  }  
	  
  /**
   * Gets all registered identifiers of meta-data objects of specific class.
   *
   * @param metaDataClass class of wanted meta-information
   * @return array of meta-information identifiers
   */
  public synchronized Object[] getAllMetaDataIdentifiersByClass(Class<?> metaDataClass)
  {
    List<Object> metaDataKeys = new ArrayList<Object>();

    for (Object key : metaDataById.keySet())
    {
      if (metaDataClass.isAssignableFrom(metaDataById.get(key).getClass()))
      {
        metaDataKeys.add(key);
      }
    }
    if (delayedInfoById.size() > 0)
    {
      // Iterates over a copy, in the same way as getAllMetaDatasByClass; nothing is loaded here.
      for (DelayedLoadingInfo info : delayedInfoById.values().
            toArray(new DelayedLoadingInfo[delayedInfoById.size()]))
      {
        if (metaDataClass.isAssignableFrom(info.metaDataClass))
        {
            metaDataKeys.add(info.name_);
        }
      }
    }
 
    return metaDataKeys.toArray();
  }
  
  /**
   * A null id selects the default metadata of defaultClass; this method is not synchronized
   * itself, but both calls it makes are.
   */
  public IMetaData getMetaData(Object metaDataId, Class<? extends IMetaData> defaultClass) 
  {
    return metaDataId != null ? getMetaData(metaDataId) : getDefaultMetaData(defaultClass);
  }

  private void loadFromResource(String resourceName)
		throws BadResourceException 
	{
    byte[] configData = null;
		try 
    {
			configData = ResourceLoader.load(resourceName);
		} 
    catch (ResourceLoaderException exc) 
    {
			throw new BadResourceException(exc);
		}
		// Decodes with the platform default charset.
		String configStr = new String(configData);
    
    XMLData docPart = 
        XMLData.valueOf(configStr).getDocumentPart(metaDataListTag);
    
    // A resource without a MetaDataList part makes docPart null, and this call then throws
    // NullPointerException rather than BadResourceException.
    ISizedIterator metaDataDataIterator = 
                   docPart.getDocumentPartsByTagName(metaDataTag);
    
    while (metaDataDataIterator.hasNext()) 
    {
    	XMLData metaDataData = (XMLData) metaDataDataIterator.next();
      
      String id = metaDataData.
                   getAttributeStringValue(nameAttr, null);
      if (id == null) 
      {
        throw new BadResourceException(XMLException.
                    createAttributeNotFoundInElement(nameAttr, metaDataTag));
      }     
      
      String type = metaDataData.
                     getAttributeStringValue(typeAttr, null);
      if (type == null) 
      {
        throw new BadResourceException(XMLException.
                    createAttributeNotFoundInElement(typeAttr, metaDataTag));
      }
      
      // MetaDataLoaderRegistry must already be initialized; otherwise getInstance() returns null
      // and this line throws.
      IMetaDataLoader loader = MetaDataLoaderRegistry.getInstance().getLoader(type);
      
      if (loader == null) 
      {
        throw new BadResourceException(new BadConfigInfoException(
          "MetaData loader for type '" + type + "' is not found."));
      }

		  // Only the config is stored here; the loader runs on first access, and a repeated name
		  // replaces the earlier delayed entry.
		  this.delayedInfoById.put(id, new DelayedLoadingInfo(
                               metaDataData, type, id, loader.getMetaDataClass()));
      
		}
	}
  
  private IMetaData loadDelayedInfo(DelayedLoadingInfo delayedLoadingInfo) 
    throws BadConfigInfoException
  { 
    IMetaData metaData = null;
    try 
    {
      // The loader is looked up again at load time, so it may differ from the one checked when the
      // resource was read.
      IMetaDataLoader loader = MetaDataLoaderRegistry.getInstance().
                                                 getLoader(delayedLoadingInfo.type_);
      if (loader == null) {
        throw new BadConfigInfoException("MetaData loader for type '" + 
                               delayedLoadingInfo.type_ + "' is not found.");
      }
      
      metaData = loader.load(delayedLoadingInfo.config_,
                                    delayedLoadingInfo.name_);
      // If the loader returns an object with a different identifier, the delayed entry under the
      // original name stays and will be loaded again on the next access.
      registerMetaData(metaData);
    } 
    catch (XMLException exc) 
    {
       throw new BadConfigInfoException(exc);
    }
    
    return metaData;
  }
  
  /**
   * Insertion order is kept, so "first registered" in getDefaultMetaData depends on registration
   * order.
   */
  private Map<Object, IMetaData> metaDataById = new OrderedMap<>(11);
	
  private Map<Object, DelayedLoadingInfo> delayedInfoById = new OrderedMap<>(11);
	
 
  private static class DelayedLoadingInfo
  {
    XMLData config_;
    String type_;
    String name_;
    
    Class metaDataClass;
    
    public DelayedLoadingInfo(XMLData config,
                              String type,
                              String name, Class metaDataClass)
    {
      config_ = config;
      type_ = type;
      name_ = name;
      this.metaDataClass = metaDataClass;
      
    }
  }
  private static final String nameAttr = "name";
  private static final String typeAttr = "type";
		
	private static MetaDataRegistry instance;
}
