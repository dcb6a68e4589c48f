package com.zalrizo.recorddata;

import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;
import java.util.Map;

/**
 * This class subscribes for the specified Record Facility and 
 * exports all published Records with the same name 
 * (along with all events) to its own Record Facility.
 * This class also allows forwarding of the commands that are
 * not supported by the RDProvider.
 * 
 */
public class RDChainingProvider extends RDProvider
{
 
	/**
	 * Name of the property that must contain the name of the Record Facility that 
	 * contains RDProviders that will be chained to this RDChainingProvider.
	 */
	public static final String CFG_RECORD_FACILITY_NAME="recordFacilityName";

	/**
	 * Name of the property that contains max number of name element to be used for path identification.
	 */
	public static final String CFG_MAX_NAME_COUNT = "maxNameCount"; 
	/**
	 * List of the tags that can not be forwarded through chaining.
	 */
	private static final int[] ignoredTags={1156};

	private IRDRecordFacilityProxy facilityProxy;
	private IRDRecordFacilityListener recordFacilityListener=createRDFListener();
	/**
	 * Keyed by the L1 root name of each record; each value maps full record names to the records
	 * published here. Guarded by synchronizing on this map itself.
	 */
	private Map<String, Map<String, IRDRecord>> subscribedRecords=new HashMap<String, Map<String, IRDRecord>>();
	int maxNameCount_; // max name length to use for path identification, 0 by default
	
	public int getMaxNameCount()
	{
		return maxNameCount_;
	}
	
	
	/* (non-Javadoc)
	 * @see com.zalrizo.recorddata.RDProvider#subscribe(com.zalrizo.recorddata.IRDRecord)
	 */
	public void subscribe(IRDRecord rec){
		synchronized(subscribedRecords)
		{
			// Records sharing a root share one inner map, so unsubscribe by root drops them all
			// together.
			String rootName=RDRecordFacilityProxyBase.getL1RecordName(rec.getName());
			Map<String, IRDRecord> l1Map=subscribedRecords.get(rootName);
			if(l1Map==null){
				l1Map=new HashMap<String, IRDRecord>();
				subscribedRecords.put(rootName, l1Map);
			}
			l1Map.put(rec.getName(),rec);
			// Subscribes while still holding the lock, so an update arriving for this name finds
			// its root entry already present.
			facilityProxy.subscribe(recordFacilityListener, rec.getName());			
		}
	}	
	


	
	/* (non-Javadoc)
	 * @see com.zalrizo.recorddata.RDProvider#onRecordUpdate(com.zalrizo.recorddata.IRDRecord, java.lang.Object)
	 */
	protected void onRecordUpdate(IRDRecord rec, Object callbackObj)
	{
		// The callback object is the source record received from the chained facility; its fields
		// are copied onto the local record.
		IRDRecord srcRec=(IRDRecord)callbackObj;
		copyFieldValues(rec, srcRec);
	}

	
	protected void unsubscribe(String rootName)
	{
		synchronized(subscribedRecords)
		{
			// Removes the whole root entry; the proxy is unsubscribed only when the root was
			// actually subscribed, so unknown roots are ignored.
			Map<String, IRDRecord> l1Map=subscribedRecords.remove(rootName);
			if(l1Map!=null)
				facilityProxy.unsubscribe(recordFacilityListener,rootName);
		}
	}

	/**
	 * @see com.zalrizo.recorddata.RDProvider#reconnectImpl()
	 */
	protected void reconnectImpl() throws Exception
	{
		// stub method
	}


	
	protected void resubscribe(IRDRecord rec){
		try {
			facilityProxy.resubscribeProviders(rec.getName());
		} catch (RDProxyException e) {
			GlobalSystem.getLogFacility().debug().write(e);
		}		
	}	
	
	/* (non-Javadoc)
	 * @see com.zalrizo.recorddata.RDProvider#getSubscribedInstrumentsCount()
	 */
	public int getSubscribedInstrumentsCount(){
		synchronized(subscribedRecords)
		{
			// Counts distinct root names, not individual records.
			return subscribedRecords.size();
		}	
	}
	
	/* (non-Javadoc)
	 * @see com.zalrizo.recorddata.RDProvider#getSubscriptionInfo()
	 */
	protected String getSubscriptionInfo()
	{
		synchronized(subscribedRecords)
		{
			return subscribedRecords.keySet().toString();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.zalrizo.recorddata.RDProvider#isSupportedCommand(java.lang.String)
	 */
	protected boolean isSupportedCommand(String cmdName)
	{
		// Claims every non-empty command so that unsupported ones reach executeCommandImpl and can
		// be forwarded instead of rejected.
		return !UtilityFunctions.isEmpty(cmdName);
	}
	
	/* (non-Javadoc)
	 * @see com.zalrizo.recorddata.RDProvider#executeCommandImpl(java.lang.String, com.zalrizo.util.Configurator)
	 */
	protected void executeCommandImpl(String cmdName, Configurator cmd) throws Exception
	{
		boolean supported=super.isSupportedCommand(cmdName);
		// A "remote_" prefix forces forwarding even for a locally supported command. The prefix is
		// stripped, so "remote_x" is sent on as "x".
		if(cmdName.startsWith("remote_"))
		{
			supported=false;
			cmdName=cmdName.substring("remote_".length());
		}
		
		if(supported)
			super.executeCommandImpl(cmdName, cmd);
		else
			forwardCommand(cmdName, cmd);
	}

	/**
	 * Forwards the specified command to the proxy.
	 * @param cmdName
	 * @param cmd
	 */
	private void forwardCommand(String cmdName, Configurator cmd) throws Exception{
		if (facilityProxy == null)
		{
			GlobalSystem.getLogFacility().warning().write(getName(), "Could not send '"+cmdName+"' command: proxy is not initialized.");
		}
		else
		{
		    if(GlobalSystem.getLogFacility().debug().getOutputLevel()>=2)
			    GlobalSystem.getLogFacility().debug().write(getName(), "Forwarding '"+cmdName+"' command ["+cmd+"] to remote proxy...");
		    else
		    	GlobalSystem.getLogFacility().debug().write(getName(), "Forwarding '"+cmdName+"' command to remote proxy...");
			// The null first argument is passed through to the proxy unchanged.
			facilityProxy.sendCommandToProviders(null, cmdName, cmd);
		}
	}
	
	/**
	 * Returns the value of the specified property.
	 * This method is overriden to provide proxy properties. 
	 * @see com.zalrizo.recorddata.RDProvider#getProperty(java.lang.String)
	 */
	public Object getProperty(String propName){
		// Local properties take precedence; the proxy is queried only when the base class has no
		// value.
		Object rv=super.getProperty(propName);
		if(rv!=null)
			return rv;
		String errorMsg=null;
		if (facilityProxy == null)
		{
			errorMsg="Proxy is not initialized.";
		}
		else if (facilityProxy.isConnected())
		{
			try{
				Object[] res=facilityProxy.getProviderProperty(propName, (String[])null);
				if(UtilityFunctions.isEmpty(res))
					return null;
				// A single remote answer is unwrapped. Several answers are returned as the whole
				// array.
				if(res.length!=1)
					return res;
				return res[0];
			}
			catch(RDProxyException e)
			{
 			  // errorMsg stays null here, so this failure is logged once rather than twice.
 			  GlobalSystem.getLogFacility().error().write(getName(), "Could not obtain the '"+propName+"' property value: "+e);
			}
		}
		else
		{
			errorMsg="Proxy is not connected.";
		}
		if(errorMsg!=null)
		  GlobalSystem.getLogFacility().error().write(getName(), "Could not obtain the '"+propName+"' property value: "+errorMsg);
		return null;
	}


	/* (non-Javadoc)
	 * @see com.zalrizo.recorddata.RDProvider#setPropertiesResource(java.lang.String)
	 */
	protected void setPropertiesResource(String propertiesResource) throws BadConfigFileException{
		if(propertiesResource==null)
			throw new BadConfigFileException("Attribute 'propertiesResource' must be set for '"+getRecordFacility().getName()+"::"+getName()+"' provider.");
		String proxyName=null;
		try{			
			    XMLData xd = XMLData.valueOfUrlWithException(propertiesResource);
		  		String recordFacilityName = xd.getAttributeStringValue(RDChainingProvider.CFG_RECORD_FACILITY_NAME, null); 
		  		if (recordFacilityName != null)
		  		{
		  			facilityProxy=GlobalSystem.getRecordFacilityProxy(recordFacilityName);
		  			proxyName = recordFacilityName;
		  			if (facilityProxy == null)
		  				GlobalSystem.getLogFacility().error().write("RecordFacilityProxy with name \"" + proxyName 
		  					+ "\" is not found. RDChainingProvider is not initialized properly.");
		  			// maxNameCount is read only when an explicit facility name is configured;
		  			// otherwise it keeps its default of 0.
		  			maxNameCount_=xd.getAttributeIntegerValue(RDChainingProvider.CFG_MAX_NAME_COUNT, 0);
		  		}
		    	else
		  		{
		    		// Without a configured facility name, the default proxy is used; "default"
		    		// labels the warning when none exists.
		    		facilityProxy=GlobalSystem.getRecordFacilityProxy();
		    		proxyName = (facilityProxy == null) ? "default" : facilityProxy.getName();
		  		}		
		    }
		catch(ResourceLoaderException e){
			throw new BadConfigFileException(e);
		 } catch (XMLBadDataException e) {
		 	throw new BadConfigFileException(e);
		} catch (RDException e) {
			throw new BadConfigFileException(e);
		    }
		   
		GlobalSystem.getLogFacility().warning().write(getName(), "Chaining provider is used, please make sure that preserveClearFlags attribute is set to \"true\" for '"+proxyName+"' proxy!");
		
		// The listener is attached before the initial status is computed, so later connect and
		// disconnect events keep the status current.
		if(null!=facilityProxy) 
   			facilityProxy.addListener(new ProxyListener());

   		updateStatus((null!=facilityProxy && facilityProxy.isConnected()) ? "connected" : "disconnected", null);
   	
   		setProviderStatusEx(describeProxyStatus(facilityProxy));
 		
	}
	
	
	/**
	 * Creates an instance of a listener class
	 * suitable for this RDRF implementation.
	 * @see RDChainingProvider#RecordFacilityListener
	 * @return IRDRecordFacilityListener
	 */
	protected IRDRecordFacilityListener createRDFListener(){
		return new RecordFacilityListener();
	}	
	
	/**
	 * Listener of the record facility updates that republishes them
	 * through this provider's Record Facility.
	 */
	private class RecordFacilityListener implements IRDRecordFacilityListener{
       public void onUpdate(IRDRecord evt){
		IRDRecord rec=null;
		// New publishing records are created and registered under the lock, but the update is
		// applied after it is released to keep the lock short.
		synchronized(subscribedRecords)
		{	
			String rootName=RDRecordFacilityProxyBase.getL1RecordName(evt.getName());		
			Map l1Map=subscribedRecords.get(rootName);
			// Updates whose root is not subscribed, or no longer subscribed, are dropped.
			if(l1Map!=null){
				rec=(IRDRecord)l1Map.get(evt.getName());
				if(rec==null)
				{ 
					// A name seen for the first time under a subscribed root gets a publishing
					// record, which is initialized before its first update.
					rec=getRecordFacility().getRecordForPublishing(evt.getName(), rootName);
					setInitialDataImpl(rec);
					l1Map.put(evt.getName(), rec);
				}
			}	
		}
		if (rec!=null) {
			invokeOnRecordUpdate(rec,evt);
		}
       }
	}	
		
	
	private static void copyFieldValues(IRDRecord destRec, IRDRecord srcRec)
	{
		int[] fieldCodes=srcRec.getTags();
		IRDRecordContext srcRecCtx=srcRec.getContext();
		for(int i=0;i<fieldCodes.length;i++)
		{
			int code=fieldCodes[i];
			// Fields listed in ignoredTags are never copied to the chained record.
			if(UtilityFunctions.indexOfInArray(code, ignoredTags)>=0)
				continue;
			if(srcRecCtx.isFieldNumeric(code)){
				double val=srcRec.getDoubleFieldValue(code);
				// NaN and null source values are skipped, so an absent field does not clear the
				// value already in the destination.
				if(!Double.isNaN(val))
					destRec.setDoubleFieldValue(code, val);
			} else {
				String val=srcRec.getStringFieldValue(code);
				if(val!=null)
					destRec.setStringFieldValue(code, val);
			}
		}
	}
	
	/**
	 * This is an auxiliary method that allows obtaining a printable
	 * description of a remote proxy status.
	 * @param proxy
	 */
	private static String describeProxyStatus(IRDRecordFacilityProxy proxy)
	{
		if (proxy == null)
			return "Proxy is not initialized.";
		else if (proxy.isConnected())
		{
			try{
				String[] providerNames=proxy.getProviderNames();
				if (providerNames==null)
					return "Could not obtain remote provider statuses.";
				else if (providerNames.length == 0)
					return "No remote provider are present.";
				StringBuilder tmp=new StringBuilder("Remote providers: ");
				for (int i=0; i<providerNames.length; i++)
				{
					if (i>0)
						tmp.append(", ");
					// Each provider is queried separately; any exception during the listing yields
					// the generic error text.
					tmp.append(providerNames[i]).append(" (").append(proxy.getProviderStatus(providerNames[i])).append(")");
				}
				return tmp.toString();
			}
			catch(Exception e)
			{
				return "Error communicating with proxy.";
			}
		}
		else
		{
			return "Proxy is not connected.";
		}
	}
	
	/**
	 * Class used to define and handle events of the inner Proxy object.
	 * 
	 */
	private class ProxyListener extends RDAbstractRecordFacilityAdminListener
	{
		/**
		 * Updates the provider status when the data feed is connected.	
		 */
		public void onDataFeedConnected(String feedName){
   			// Only a null feed name, meaning the proxy as a whole, changes the connected state.
   			// The detailed status is refreshed for every feed.
   			if(feedName==null)
   				updateStatus("connected", "connected");
   			setProviderStatusEx(RDChainingProvider.describeProxyStatus(facilityProxy));
		}	
		/**
		 * Updates the provider status when the data feed is disconnected.
		 */
		public void onDataFeedDisconnected(String feedName,String message, Object obj){
   			if(feedName==null)
   				updateStatus("disconnected", "disconnected");
   			setProviderStatusEx(RDChainingProvider.describeProxyStatus(facilityProxy));
		}
	}	
	
}
