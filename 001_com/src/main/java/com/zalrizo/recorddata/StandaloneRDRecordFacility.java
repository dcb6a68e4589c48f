package com.zalrizo.recorddata;

import com.zalrizo.recorddata.event.RDFeedDisconnectedEvent;
import com.zalrizo.recorddata.event.RDFeedEvent;
import com.zalrizo.recorddata.event.RDFeedReconnectedEvent;
import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.EventQueue;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.SystemUtilities;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.OrderedMap;
import com.zalrizo.util.xml.XMLData;

import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Abstract implementation of a record facility for usage in client applications that require only part of RecordData engine functionality.
 * More sophisticated functionality should be implemented in descendants.
 */
public abstract class StandaloneRDRecordFacility implements IRDRecordFacilityForProvider
	{

	private final HashMap<String, IRDRecord> records;

	private final RDMultiRecordContext recordContext;

	private final RDConfigProvider configProvider;

	private final OrderedMap<String, RDRecordFacility.ProviderStructure> providers;

	private RDRecordFacility.ProviderStructure[] providerStructures;

	private static String nativeProviderName = null;

	private static String nativeLibraryName = null;

	private final IRDProviderAssigner providerAssigner;

	private final IRDRecordFacilityAdminListener adminListener;

	private final IRDRecordFacilityListener facilityListener;

	private ConcurrentHashMap<String, BitSet> recordSubscriptions;

	private final IRDRecordFacility.FacilityMode facilityMode;

	/**
	 * Creates {@code StandaloneRDRecordFacility} from XML representation. Implementation class names for data stream providers are expected to be
	 * specified in 'XMLData'.
	 * @param configXml - XML with RecordData configuration.
	 * @param recordFacilityAdminListener - all administrative status notifications issued by this Record Facility are send to the listener (may be null).
	 * @param recordFacilityListener - all updates to records created in this Record Facility are send to the listener (may be null).
	 * @throws IllegalStateException If the configuration cannot be loaded or a provider cannot be created.
	 */
	public StandaloneRDRecordFacility(XMLData configXml, IRDRecordFacilityAdminListener recordFacilityAdminListener, IRDRecordFacilityListener recordFacilityListener)
		{
		this.records = new HashMap<String, IRDRecord>();
		this.providers = new OrderedMap<String, RDRecordFacility.ProviderStructure>();
		this.recordSubscriptions = new ConcurrentHashMap<String, BitSet>();
		this.adminListener = recordFacilityAdminListener;
		this.facilityListener = recordFacilityListener;
		// Runs before any field below is assigned, so a subclass override must not use
		// configProvider, recordContext, providers or facilityListener state built here.
		initStaticData();
		try
			{
			this.configProvider = new RDConfigProvider(configXml);

			this.recordContext = RDUtilityFunctions.createMultiRecordContext(configProvider);

			String providersResourceStr = configProvider.getProvidersResource();
			if ( providersResourceStr == null ) throw new BadConfigFileException("'providersResource' attribute must be set.");
			XMLData providersXml = null;
			try
				{
				providersXml = XMLData.valueOfUrlWithException(providersResourceStr);
				}
			catch (Exception e)
				{
				throw new BadConfigFileException(e);
				}

			// The mode defaults to L1 when the providers XML has no 'facilityMode'; an unknown
			// name makes valueOf throw, which the outer handler turns into IllegalStateException.
			facilityMode = IRDRecordFacility.FacilityMode.valueOf(providersXml.getAttributeStringValue("facilityMode", IRDRecordFacility.FacilityMode.L1.toString()));

			// The system property, when non-empty, overrides every provider's
			// 'nativeProviderLibraryName' attribute; an empty value means each provider XML
			// decides.
			String nativeProviderLibraryNameFromProperty = System.getProperty("RDCppProvider.library", "");
			Iterator iter = providersXml.getDocumentPartsByTagName("RecordFacilityProvider");
			while (iter.hasNext())
				{
				XMLData aProviderXml = (XMLData) iter.next();
				String implementationClassName = aProviderXml.getAttributeStringValue("implementationClass");
				String providerName = aProviderXml.getAttributeStringValue("name", implementationClassName);
				// Provider names must be unique, and a provider without a 'name' attribute is
				// keyed by its implementation class, so two unnamed providers of one class collide
				// here.
				if ( providers.containsKey(providerName) ) throw new BadConfigFileException("Duplicate providers '" + providerName + "'.");
				GlobalSystem.getLogFacility().debug().write("Creating '" + providerName + "' provider...");
        // Do not read native provider library name from provider XML if it is specified in property.
				String nativeProviderLibraryName = nativeProviderLibraryNameFromProperty;
        if (nativeProviderLibraryName.length() == 0)
          {
          nativeProviderLibraryName = aProviderXml.getAttributeStringValue("nativeProviderLibraryName", "");
          }

				String factoryMethodName = aProviderXml.getAttributeStringValue("factoryMethodName", null);
        if (factoryMethodName != null)
          {
					// Every provider with a factory method must use the same native library. These
					// two fields are static, so the check also spans facilities built earlier in
					// the same JVM.
					if (nativeLibraryName != null && !nativeLibraryName.equals(nativeProviderLibraryName))
						throw new BadConfigFileException("Native providers use different native libraries: '" + nativeProviderLibraryName + "' is specified for '" + providerName + "' provider and '" + nativeLibraryName + "' is specified for '" + nativeProviderName +"'");
          nativeLibraryName = nativeProviderLibraryName; 
					nativeProviderName = providerName;
          }
				RDProvider newProvider = null;
        try
        	{
        	if (factoryMethodName != null)
        		{
			    	 // A factory-method provider needs a public constructor taking four Strings:
			    	 // library, factory method, factory library and an optional name converter
			    	 // class (null when absent).
			    	 newProvider = (RDProvider) UtilityFunctions.instantiateObject(implementationClassName, 
			      																									 new Class[]{String.class, String.class, String.class, String.class},
			      																									 new Object[]{nativeProviderLibraryName, factoryMethodName, aProviderXml.getAttributeStringValue("factoryMethodLibrary"), aProviderXml.getAttributeStringValue("nameConverterImplementationClass", null)});
						}
        	else
        		{
        		// Providers without a factory method need an accessible no-argument constructor.
        		newProvider = (RDProvider) Class.forName(implementationClassName).newInstance();
        		}
        	}
        catch (Exception e)
        	{
        	GlobalSystem.getLogFacility().error().write(e);
        	GlobalSystem.getLogFacility().error().write("Cannot instantiate class: " + implementationClassName);
        	throw new BadConfigFileException(e);
        	}

				// The provider gets its facility, name, alias and properties before its optional
				// components are initialized and before its dispatcher starts.
				newProvider.setRecordFacility(this);
				newProvider.setProviderName(providerName);
				newProvider.setProviderAlias(aProviderXml.getAttributeStringValue("displayAlias", providerName));
				newProvider.setPropertiesResource(aProviderXml.getAttributeStringValue("propertiesResource", null));

				// make sure root XML also contains the data for each provider
				aProviderXml.setDefaultData(providersXml);
				newProvider.initialzeOptionalComponents(aProviderXml);
				// Each provider has its own EventQueue, so subscription and command requests for
				// one provider run in order on that queue and never wait behind another
				// provider's.
				EventQueue providerEventDispatcher = new EventQueue(new RDRecordFacility.RequestDispatcher(newProvider), configProvider.getName() + ".subscription - " + implementationClassName);
				providerEventDispatcher.startDispatching();
				boolean isCriticalProvider = aProviderXml.getAttributeBooleanValue("isProviderCritical", true);
				RDRecordFacility.ProviderStructure ps = new RDRecordFacility.ProviderStructure(newProvider, providerEventDispatcher, isCriticalProvider);
				// The index equals the provider's position in insertion order, which is also its
				// slot in providerStructures and its bit in each record's subscription BitSet;
				// these three must stay aligned.
				newProvider.setProviderIndexInFacility(providers.size());
				providers.put(providerName, ps);
				}
			// Snapshot taken after all providers exist; it is the array that subscription bit
			// indexes refer to.
			providerStructures = providers.valueArray(new RDRecordFacility.ProviderStructure[providers.size()]);

			// create subscription assigner
			String assignerClass = providersXml.getAttributeStringValue("providerAssignerImplementationClass", RDDummyProviderAssigner.class.getName());
			try
				{
				// Defaults to RDDummyProviderAssigner when no assigner class is configured.
				providerAssigner = createProviderAssigner(assignerClass);
				XMLData assignerConfig = null;
				String assignerConfigFile = providersXml.getAttributeStringValue("providerAssignerConfig", null);
				if ( assignerConfigFile != null )
					{
					try
						{
						// A missing or unreadable assigner config is only logged; the assigner is
						// still initialized, with a null config.
						assignerConfig = XMLData.valueOfUrlWithException(assignerConfigFile);
						}
					catch (Exception e)
						{
						GlobalSystem.getLogFacility().error().write("Failed to load provider assigner configuration '" + assignerConfigFile + "'", e);
						}
					}
				RDProvider[] providerArray = new RDProvider[providerStructures.length];
				for ( int i = 0; i < providerStructures.length; i++ )
					providerArray[i] = providerStructures[i].getProvider();
				// The assigner gets providers in the same order as providerStructures.
				providerAssigner.initialize("StandaloneRDRecordFacility", assignerConfig, providerArray);
				}
			catch (Exception e)
				{
				GlobalSystem.getLogFacility().error().write("Cannot instantiate class: " + assignerClass, e);
				throw new BadConfigFileException(e);
				}
			}
		catch (Exception e) 
			{
			GlobalSystem.getLogFacility().error().write("Exception in StandaloneRDRecordFacility: "+ e);
			e.printStackTrace();
			// Any setup failure ends here with the cause logged but not attached, so callers see
			// only a bare IllegalStateException.
			throw new IllegalStateException();
			}

		}
    

	/**
	 * Method for static data initialization. Is called in constructor before everything else.
	 */
	protected abstract void initStaticData();
	
	
	/**
	 * Creates provider assigner instance.
	 * @param implClass Name of the provider assigner implementation class.
	 * @return New instance of provider assigner.
	 * @throws ClassNotFoundException Class not found.
	 * @throws IllegalAccessException If the class or its nullary constructor is not accessible.
	 * @throws InstantiationException If this {@code Class} represents an abstract class,
	 *                                an interface, an array class, a primitive type, or void;
	 *                                or if the class has no nullary constructor;
	 *                                or if the instantiation fails for some other reason.
	 */
	public static IRDProviderAssigner createProviderAssigner(String implClass) throws ClassNotFoundException, IllegalAccessException, InstantiationException
		{
		return (IRDProviderAssigner) Class.forName(implClass).newInstance();
		}

	
	/**
	 * Returns existent or creates a new record.
	 * @param recordName Name of desired record.
	 * @return Existent or created new record ({@see IRDRecord}).
	 */
	 @Override
	public IRDRecord getRecord( String recordName )
		{
		synchronized (records)
			{
			IRDRecord rec = records.get(recordName);
			// createRecord returns null for a null or empty name, so this can return null.
			return (rec != null) ? rec : createRecord(recordName);
			}
		}
	 

	/**
	 * Returns an existent record.
	 * @param recordName Name of desired record.
	 * @return Existent record or {@code null} if a record with passed name is not known.
	 */
	 @Override
	public IRDRecord getRecordIfExist( String recordName )
		{
		synchronized (records)
			{
			return records.get(recordName);
			}
		}


	/**
	 * {@inheritDoc}
	 */
	 @Override
	public IRDRecord[] getRecords( String[] recordNames, long timeout ) throws RDException { throw new UnsupportedOperationException(); }


	/**
	 * {@inheritDoc}
	 */
	 @Override
	public IRDRecord[] getRecords( String[] recordNames ) throws RDException { throw new UnsupportedOperationException(); }


	/**
	 * {@inheritDoc}
	 */
	 @Override
	public RDRecordContainer getRecordAndStartListening( String name ) throws RDException { return null; }


	/**
	 * {@inheritDoc}
	 */
	 @Override
  public RDRecordListContainer getRecordsAndStartListening( String[] names ) throws RDException { throw new UnsupportedOperationException(); }


	/**
	 * {@inheritDoc}
	 */
	 @Override
	public Set<String> getAllRecordNames() throws RDException 
		{
		Set<String> result = new HashSet<String>(); 
		// Copies keys under the lock so callers can iterate the result without holding it.
		synchronized (records) { result.addAll(records.keySet()); }
		return result;
		}


	/**
	 * {@inheritDoc}
	 */
	 @Override
	public void startListening( String recordName ) throws RDException { }


	/**
	 * {@inheritDoc}
	 */
	 @Override
	public void setRecord( IRDRecord record ) throws RDException { throw new UnsupportedOperationException(); }


	/**
	 * {@inheritDoc}
	 */
	 @Override
	public void requestHandShakeResponse( String topicName, String recordName ) throws RDException { throw new UnsupportedOperationException(); }


	/**
	 * {@inheritDoc}
	 */
	 @Override
	public boolean requestRecord( String recordName ) throws RDException { throw new UnsupportedOperationException(); }


	/**
	 * {@inheritDoc}
	 */
	 @Override
	public boolean[] requestRecords( String[] recordNames ) throws RDException { throw new UnsupportedOperationException(); }


	/**
	 * {@inheritDoc}
	 */
	 @Override
  public RDRecordsContainer getRecordsByRootRecordNameAndStartListening( String name ) throws RDException { throw new UnsupportedOperationException(); }


	/**
	 * {@inheritDoc}
	 */
	 @Override
	public void setSendingUpdatesToProxies( boolean what ) throws RDException { throw new UnsupportedOperationException(); }


	/**
	 * {@inheritDoc}
	 */
	 @Override
	public boolean isSendingUpdatesToProxies() throws RDException { throw new UnsupportedOperationException(); }


	/**
	 * {@inheritDoc}
	 */
	 @Override
	public void setDiagnotiscsLevel( int level, String[] recordNames, String[] fieldNames ) throws RDException 
		{
		throw new UnsupportedOperationException(); 
		}


	/**
	 * {@inheritDoc}
	 */
	 @Override
	public int getDiagnosticsLevel()
		{
		return 0;
		}


	/**
	 * {@inheritDoc}
	 */
	 @Override
	public String getProcessHandle() throws RDException { throw new UnsupportedOperationException(); }


	/**
	 * {@inheritDoc}
	 */
	 @Override
	public void setFacilityProperty( String key, @Nullable Object value) throws RDException { throw new UnsupportedOperationException(); }


	/**
	 * {@inheritDoc}
	 */
	 @Override
	public Object getFacilityProperty( String key ) throws RDException { throw new UnsupportedOperationException(); }



	/**
	 * {@inheritDoc}
	 */
	 @Override
	public void sendCommandToProviders( String[] providerNames, String cmd, Configurator params ) throws RDException
		{
		// A null list means send to every provider.
		if ( providerNames==null ) providerNames = getProviderNames();

		for( int i = 0; i < providerNames.length; i++ )
			{
			RDRecordFacility.ProviderStructure ps = providers.get(providerNames[i]);
			if ( ps == null )
				{
				GlobalSystem.getLogFacility().error().write(new Object[]{"Could not sent command to unknown provider '", providerNames[i], "'"});
				continue;
				}
			// Commands are queued rather than run, so this returns before any provider has
			// executed it.
			ps.getSubscriptionQueue().postEvent(new RDRecordFacility.ExecuteCommandRequest(cmd, params));
			}
		}


	/**
	 * {@inheritDoc}
	 */
	 @Override
	public String[] getProviderNames() throws RDException 
		{  
		// Names come back in provider configuration order.
		return providers.keySet().toArray(new String[providers.size()]);
		}


	/**
	 * {@inheritDoc}
	 */
	 @Override
	public String getProviderStatus( String providerName ) throws RDException 
		{   
		RDRecordFacility.ProviderStructure ps = providers.get(providerName);
		return ps != null ? ps.getProvider().getProviderStatus() : null;
		}


  /**
   * {@inheritDoc}
   */
	 @Override
  public String getProviderStatusEx( String providerName ) throws RDException
    {
    RDRecordFacility.ProviderStructure ps = providers.get(providerName);
    return ps != null ? ps.getProvider().getProviderStatusEx() : null;
    }


	/**
	 * {@inheritDoc}
	 */
	 @Override
	public long getProviderType( String providerName ) throws RDException
		{
		RDRecordFacility.ProviderStructure ps = providers.get(providerName);
    // -1 marks an unknown provider name.
    return ps != null ? ps.getProvider().getProviderType() : -1;
    }

  /**
	 * {@inheritDoc}
   */
  @Override
  public IRDRecordFacility.FacilityMode getFacilityMode()
    {
    return facilityMode;
    }

	/**
	 * {@inheritDoc}
	 */
	 @Override
  public Object getProviderFlags( String providerName ) throws RDException { throw new UnsupportedOperationException(); }


	/**
	 * {@inheritDoc}
	 */
	 @Override
  public Object getProviderProperty( String propertyName, String providerName ) throws RDException { throw new UnsupportedOperationException(); }
 

  /**
   * {@inheritDoc}
   */
	 @Override
  public RDProviderInfo getProviderInfo( String providerName )
      throws RDException
    {
    throw new UnsupportedOperationException(); 
    }


	/**
	 * {@inheritDoc}
	 */
	 @Override
	public void resubscribe( String recordName ) throws RDException {
		throw new UnsupportedOperationException(); 
		}


	/**
	 * Internal API for providers to signal that record has changed.
	 */
	@Override
	public void recordChanged( IRDRecord record )
	{
		// Notify the listener about the update, then reset the record's update flags

		RDInternalRecord doc = (RDInternalRecord)record;
		if (facilityListener != null)
		  {
		  facilityListener.onUpdate(doc);
		  }
		// Flags are cleared after the listener returns, whether or not a listener is set, so each
		// update is reported at most once.
		doc.clearUpdateFlags();
	}


	/**
	 * Not supported by this facility.
	 */
	@Override
	public IRDRecord getRecordForPublishing( String recordName, String publisherName )
		{
		throw new UnsupportedOperationException(); 
		}

	/**
	 * @see com.zalrizo.recorddata.IRDRecordFacilityForProvider#onProviderFailure(RDProvider)
	 */
	@Override
	public void onProviderFailure( RDProvider provider )
		{
		throw new UnsupportedOperationException(); 
		}


  /**
   * Should be called by provider if data flow from provider becomes interrupted or recovered from interruption.
   *
   * @param event Object describing event.
   */
	@Override
	public void fireRDEvent( RDFeedEvent event )
    {
    if (adminListener != null)
      {
      if (event instanceof RDFeedDisconnectedEvent)
				{
				// Only the provider name is passed on; the two remaining arguments are always null
				// here. Other RDFeedEvent kinds are ignored.
				adminListener.onDataFeedDisconnected(event.getProviderName(), null, null);
				}
			else
				{
				if (event instanceof RDFeedReconnectedEvent)
					{
					adminListener.onDataFeedConnected(event.getProviderName());
					}
				}
      }
    }


	/**
	 * @see com.zalrizo.recorddata.IRDRecordFacilityForProvider#isRecordForProvider(String, String)
	 */
	@Override
	public boolean isRecordForProvider( String recordName, String providerName )
		{
		// An unknown provider name makes providers.get return null and this throws
		// NullPointerException.
		return providerAssigner.isNameForProvider(recordName, providers.get(providerName).getProvider());
		}


	/**
	 * Uses the record itself as its lock object.
	 */
	@Override
	public Object getLockObjForRecord( IRDRecord record )
		{
		// Callers synchronizing on the returned object lock on the record instance itself.
		return record;
		}

	
	@Override
	public String getName()
		{
		return configProvider.getName();
		}


	/**
	 * @see com.zalrizo.recorddata.IRDRecordFacilityForProvider#getRecordNamesForProvider(RDProvider, boolean)
	 */
	@Override
	public Set<String> getRecordNamesForProvider( RDProvider provider, boolean namesForSubscription )
		{
		// namesForSubscription asks the assigner and provider about every known record; otherwise the
		// answer comes from subscription bits actually set by subscribe.
		return namesForSubscription
			? getNamesForSubscriptionOnProvider(provider)
			: getSubscribedNamesOnProvider(provider);
		}

	
	/**
	 * Includes any known record the assigner routes to this provider or that the provider
	 * subscribes internally, whether or not subscribe was called.
	 */
	protected Set<String> getNamesForSubscriptionOnProvider( RDProvider provider )
		{
		Set<String> result = new HashSet<String>();
		synchronized(records)
			{
			for( String key : records.keySet() )
				if ( provider.subscribedInternally(key) || providerAssigner.isNameForProvider(key, provider) )
					result.add(key);
			}

		return result;
		}


	/**
	 * Matches the provider by identity; if none matches, the error is logged and an empty set
	 * returned. Before providerStructures is set the result is empty too.
	 */
	protected Set<String> getSubscribedNamesOnProvider( RDProvider provider )
		{
		Set<String> result = new HashSet<String>();

		if ( providerStructures != null )
			{
			int providerIndex = -1;
			for (int i = 0; i < providerStructures.length; i++)
				{
				if (providerStructures[i].getProvider() == provider)
					{
					providerIndex = i;
					}
				}
			if (providerIndex < 0)
				{
				GlobalSystem.getLogFacility().error().write(getName(), "Facility could not find provider '" + provider.getName() + "' implemented by " + provider.getClass().getSimpleName());
				return result;
				}
			synchronized(records)
				{
				for( String key : records.keySet() )
					{
					// Creates an empty bit set for records never subscribed, so this query also
					// fills recordSubscriptions.
					BitSet bits = getSubscriptionBits(key);
					if (bits.get(providerIndex) || provider.subscribedInternally(key))
						{
						result.add(key);
						}
					}
				}
			}

		return result;
		}


	@Override
	public IRDRecordContext getContext() { return recordContext.getDefaultContext(); }

	@Override
	public IRDRecordCleaner getCustomRecordCleaner() { return new RDDummyRecordCleaner(); }


	private IRDRecord createRecord( String recordName )
		{
		if ( UtilityFunctions.isEmpty(recordName) )
			{
			GlobalSystem.getLogFacility().error().write(getName(), "Record name can not be null or empty. "+SystemUtilities.getCurrentThreadStack());
			return null;
			}

		synchronized (records)
			{
			IRDRecord record = records.get(recordName);

			if (record == null)
				{
				try 
					{
					// On failure the record is logged and not stored, and null is returned.
					record = new RDInternalRecord(null);

					record.initialize(-1, recordContext.getDefaultContext());
					record.setName(recordName);
					records.put(recordName, record);
					}
				catch (Exception e)
					{
					GlobalSystem.getLogFacility().error().write(e);
					}
				}
				
			return record;
			}
		}


	private BitSet getSubscriptionBits(String recordName)
		{
		// putIfAbsent keeps one BitSet per name even when two threads race; the loser's new BitSet
		// is dropped and the stored one returned.
		BitSet newBits = new BitSet(providerStructures.length);
		BitSet oldBits = recordSubscriptions.putIfAbsent(recordName, newBits);
		if (oldBits == null) { oldBits = newBits; }
		return oldBits;
		}
		
	
	/**
	 * Subscribes to all providers for record.
	 * @see com.zalrizo.recorddata.RDProvider#subscribe
	 * @param recordName Name of record to subscribe on.
	 */
	public void subscribe(String recordName)
		{
		// Holding the records lock while reading bits and posting keeps subscribe and unsubscribe
		// of one name from interleaving; getRecord re-enters the same lock.
		synchronized (records)
			{
			IRDRecord record = getRecord(recordName );
			BitSet bits = getSubscriptionBits(recordName);

			for ( int i=0; i < providerStructures.length; i++ )
				{
				// A provider is subscribed when it claims the name internally or the assigner
				// routes the name to it; its bit is set so unsubscribe knows to notify it later.
				if ( providerStructures[i].getProvider().subscribedInternally(recordName) || isRecordForProvider(recordName, providerStructures[i].getProvider().getName()) )
					{
					bits.set(i);
					// send an event to get data from the provider
					providerStructures[i].getSubscriptionQueue().postEvent(new RDRecordFacility.SubscriptionRequest(record));
					}
				}
			}
		}

  
	/**
	 * Unsubscribes from all providers for record.
	 * @see com.zalrizo.recorddata.RDProvider#unsubscribe
	 * @param recordName Name of record to unsubscribe.
	 */
	public void unsubscribe(String recordName)
		{
		// The bits are fetched before taking the lock; recordSubscriptions is a ConcurrentHashMap,
		// so this lookup does not need it.
		BitSet bits = getSubscriptionBits(recordName);

		synchronized (records)
			{
			// send an event to unsubscribe
			for ( int i=0; i < providerStructures.length; i++ )
				{
				// Notifies every provider that subscribed or claims the name internally, then
				// clears its bit; the BitSet itself stays in recordSubscriptions.
				if ( providerStructures[i].getProvider().subscribedInternally(recordName) || bits.get(i) )
					{
					providerStructures[i].getSubscriptionQueue().postEvent(new RDRecordFacility.UnsubscriptionRequest(recordName));
					bits.clear(i);
					}
				}

			// Removing the record means a later getRecord creates a fresh instance.
			records.remove(recordName);
			}

		}


	public void performSendCommandToAllProviders(String commandName, Configurator<String, String> params)
		{
		try
		  {
		  sendCommandToProviders(null, commandName, params);
		  }
		catch (Exception e)
		  {
		  GlobalSystem.getLogFacility().error().write(e);
		  }
		}
	
	/**
	 * unsubscribes from all providers for all records
	 */
	public void unsubscribeAll()
		{
		try
			{
			String[] recordNames;
			synchronized (records)
				{
				// Names are copied under the lock and unsubscribed afterward, because unsubscribe
				// removes entries from records.
				recordNames = records.keySet().toArray(new String[records.size()]);
				}

			for ( String recordName : recordNames )
		      {
		      unsubscribe(recordName);
		      }
			}
		catch (Exception e)
			{
			GlobalSystem.getLogFacility().error().write(e);
			}
		
		}
	

	
	public String dumpRecords(Configurator<String, String> parameters)
		{
		StringBuilder result = new StringBuilder();
		
		result.append("Dump records {\n");
		IRDRecord[] recordArray;
		synchronized (records)
			{
			// Records are copied under the lock so toString runs without holding it.
			recordArray = records.values().toArray(new IRDRecord[records.size()]);
			}

		for ( IRDRecord record : recordArray )
	    {
			result.append(record.toString());
			result.append("\n");
	    }
		result.append("}");

		return result.toString();
		}	
  }
