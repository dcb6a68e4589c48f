package com.zalrizo.recorddata.report;

import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.IDirectoryResource;
import com.zalrizo.directory.SimpleDirectoryAccess;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * RDSourceSpec is the default implementation of a RecordDataSource specification
 * for initializing instances of RDSource.  A subscription list may be specified
 * by name in which case a list of subscriptions will be read from the directory
 * service resource with that name.  Subscriptions may also be specified in the
 * XML configuration document, only of these may be specified and it is legal to
 * specify both a set of subscription in the configuration document AND a 
 * subscription list resource in which case the resulting set of subscriptions 
 * will be made up from both lists.
 * <br><br>
 * The assumption is that each source specification instance will be dedicated
 * to a particular IRecordDataAdaptor implementation with which the specification
 * mediates.  Therefore the record facility name is set at specification
 * initialization time and cannot be modified.  RDSource implementations are not 
 * permitted to alter the state of record source specifications or the 
 * configuration data contained therein once it has been initialized into 
 * whatever internal state the source requires.
 */
public class RDSourceSpec implements Cloneable
{
	/**
	 * the XML document tag element name for instances of RDSourceSpec
	 */
	public static final String CFG_RECORD_DATA_SOURCE = "RecordDataSource";
	/**
	 * the attribute name providing the directory service resource name (i.e. path name) 
	 * of the record data source subscription list
	 */
	public static final String CFG_SUBSCRIPTION_LIST_RESOURCE = "subscriptionListResource";
	/**
	 * the attribute name providing the name of the facility from which terminal 
	 * rate values are taken
	 */
	public static final String CFG_RECORD_FACILITY_NAME = "recordFacilityName";
	/**
	 * the attribute name providing the IRecordData implementation class name
	 */
	public static final String CFG_RECORD_DATA_SPEC_IMPL = "specImpl";
	/**
	 * the XML document tag name for the subscription list
	 */
	public static final String CFG_RECORD_DATA_SUBSCRIPTION_LIST = "SubscriptionList";
	/**
	 * the XML document tag name for an individual subscription
	 */
	public static final String CFG_RECORD_DATA_SUBSCRIPTION = "Subscription";
	
	/**
	 * Null until configured, then only holds whatever the "subscriptionListResource" attribute
	 * gave; initialize only reads the directory when this is non-null.
	 */
	protected String subscriptionListResource_;
	protected String recordFacilityName_;
	/**
	 * Keys and values are the same identifier, so the map works as a set: adding an identifier
	 * twice keeps one entry, and a null name from a Subscription element with no name attribute is
	 * stored as a null key.
	 */
	protected Map subscriptions_;			// unique record data identifiers
	/**
	 * Stays null unless set explicitly, so getName falls back to the record facility name.
	 */
	protected String name_;					// name of record data source 
	
	/**
	 * default constructor for RDSourceSpec
	 */
	public RDSourceSpec()
	{
		super();
		// Must run before anything touches subscriptions_, since the map is only created here.
		initializeDefaults();
	}// RDSourceSpec
	
	/**
	 * constructs an instance of RDSourceSpec initialized with the given
	 * configuration data. the configuration data may be null but it does
	 * not make much sense to use a null data
	 * 
	 * @param configData the configuration data with which to initialize the 
	 *   instance
	 */
	public RDSourceSpec(XMLData configData)
	{
		super();
		initializeDefaults();
		// Runs after initializeDefaults so subscriptions read from configuration go into a map
		// that already exists.
		initialize(configData);
	}// RDSourceSpec
	
	/**
	 * initializes the RDSourceSpec instance with the given configuration data.
	 * the configuration data may be null but it does not make much sense to 
	 * use a null data
	 * 
	 * @param configData the configuration data with which to initialize the 
	 *   instance
	 */
	public void initialize(XMLData configData)
	{
		if (null != configData)
		{
			// Read without a default, so a configuration that omits the attribute resets the
			// facility name to whatever the XML lookup returns for a missing attribute.
			setRecordFacilityName(configData.getAttributeStringValue(CFG_RECORD_FACILITY_NAME));
			// Falls back on getName(), which already reflects the facility name set on the line
			// above when no explicit name exists.
			setName(configData.getAttributeStringValue("name", getName()));
			
			// if there is a subscription list resource specified then get it from the 
			// directory service and process its content
			setSubscriptionListResource(configData
					.getAttributeStringValue(
							CFG_SUBSCRIPTION_LIST_RESOURCE, 
							getSubscriptionListResource()));
			// Resource subscriptions are merged first; the inline list below is then added to the
			// same map, and duplicates between the two collapse into one entry.
			if (null != getSubscriptionListResource())
			{
				try
				{
					IDirectoryResource subscriptionListResource = null;
					subscriptionListResource = SimpleDirectoryAccess.retrieveResource(getSubscriptionListResource());
					if (null != subscriptionListResource)
					{
						XMLData subscriptionListData = null;
						subscriptionListData = XMLData
							.valueOf(UtilityFunctions
								.bytesToString(subscriptionListResource
									.getDirectoryValue()));
						// A resource whose bytes do not parse as XML is logged and skipped rather
						// than failing initialization.
						if (null != subscriptionListData)
						{
							// process the xml subscription list data 
							processSubscriptionList(subscriptionListData);
						}else
						{
							GlobalSystem.getLogFacility().error()
							.write("RDSourceSpec " + getRecordFacilityName()
									+ " is unable to load subscription list because the resource '"
									+ getSubscriptionListResource() + "' does not contain valid data.");
						}// else- invalid subscription list data were obtained from directory service
					}else
					{
						GlobalSystem.getLogFacility().error()
							.write("RDSourceSpec " + getRecordFacilityName()
									+ " is unable to retrieve subscription list '"
									+ getSubscriptionListResource()
									+ "' from the directory service.");
					}// else- no subscription list could be retrieved from the directory service
				}catch (DirectoryException e) 
				{
					// report the exception but proceed anyway since it may be that a list of
					// subscriptions are provided directly in the configuration data
					GlobalSystem.getLogFacility().error()
							.write("RDSourceSpec " + getRecordFacilityName()
									+ " is unable to retrieve subscription list '"
									+ getSubscriptionListResource()
									+ "' from the directory service.");
					// Only DirectoryException is caught; the inline subscriptions below are still
					// processed after a failed directory lookup.
					GlobalSystem.getLogFacility().error().write(e);
				}// end catch DirectoryException
			}// end if (we have a subscription list resource)
			
			// process any subscriptions found in the configuration data
			processSubscriptionList(configData);
		}// end if (configData is not null)
	}// initialize
	
	/**
	 * processes the list of subscriptions found for the given document
	 * 
	 * @param configData the data to process
	 */
	protected void processSubscriptionList(XMLData configData)
	{
		// A missing SubscriptionList element, or one with no Subscription children, leaves
		// subscriptions_ unchanged rather than clearing it.
		XMLData data = configData.getDocumentPart(CFG_RECORD_DATA_SUBSCRIPTION_LIST, false);
		if (null != data)
		{
			ISizedIterator iter = data.getDocumentPartsByTagName(CFG_RECORD_DATA_SUBSCRIPTION);
			if (null != iter && 0 < iter.size())
			{
				String identifier = null;
				while (iter.hasNext())
				{
					identifier = ((XMLData)iter.next()).getAttributeStringValue("name");
					// Entries are only ever added here, so calling initialize again merges with
					// earlier subscriptions instead of replacing them.
					subscriptions_.put(identifier, identifier);
				}// end while (processing subscriptions)
			}// end if (there are subscriptions in the data)
		}// end if (there is a subscription list in the data)
	}// processSubscriptionList
	
	/**
	 * creates a new instance of RDSource having a source specification
	 * identical to this instance of RDSourceSpec
	 * 
	 * @return the new instance of RDSource ready for initialization
	 */
	public RDSource createRecordDataSource()
	{
		// The new source gets a clone, so later changes to this spec's subscriptions do not reach
		// sources that were already created.
		return new RDSource((RDSourceSpec)this.clone());
	}// createRecordDataSource
	
	/**
	 * gets the name associated with the record data source.  when the name 
	 * of the record data source is not explicitly set using the name_ property
	 * then the getName method will instead return the getRecordFacilityName
	 * value as a default.
	 * 
	 * @return the name of the record data source
	 */
	public String getName() { return (null == name_) ? (getRecordFacilityName()) : name_; }
	/**
	 * sets the name associated with the record data source
	 * 
	 * @param newName the new name by which to uniquely identify the source spec
	 */
	public void setName(String newName) { name_ = newName; }
	/**
	 * gets the name of the facility from which terminal rate values are taken
	 * 
	 * @return the name of the facility from which terminal rate values are taken
	 */
	public String getRecordFacilityName() { return recordFacilityName_; }	
	/**
	 * sets the name of the facility from which terminal rate values are taken
	 * 
	 * @param recordFacilityName the name of the facility from which terminal rate values are taken
	 */
	public void setRecordFacilityName(String recordFacilityName) { this.recordFacilityName_ = recordFacilityName; }
	/**
	 * gets the path name of the directory service resource containing data 
	 * necessary to initialize a subscription list
	 * 
	 * @return the resource path name
	 */
	public String getSubscriptionListResource() { return subscriptionListResource_; }
	/**
	 * sets the path name of the directory service resource containing date
	 * to initialize a subscription list
	 * 
	 * @param subscriptionListResource the subscription list resource to set
	 */
	public void setSubscriptionListResource(String subscriptionListResource) { this.subscriptionListResource_ = subscriptionListResource; }		
	/**
	 * gets the list of unique subscription identifiers currently provided by
	 * the record data source specification
	 * 
	 * @return the list of record data subscriptions
	 */
	public List getRecordDataSubscriptions()
	{
		// Returns null, not an empty list, when there are no subscriptions, so callers must check
		// for null. A non-empty result is a fresh copy in no guaranteed order.
		return (subscriptions_.isEmpty()) ? null : (new ArrayList(subscriptions_.values())); 
	}// getRecordDataSubscriptions
	/**
	 * adds a record data subscription to the list of record data subscriptions
	 * 
	 * @param subscriptionIdentifier the identifier of the subscription to add
	 */
	public void addRecordDataSubscription(String subscriptionIdentifier)
	{
		subscriptions_.put(subscriptionIdentifier, subscriptionIdentifier);
	}// addRecordDataSubscription
	/**
	 * removes a record data subscription from the list of record data 
	 * subscriptions
	 * 
	 * @param subscriptionIdentifier the identifier of the subscription to 
	 *   remove
	 */
	public void rmvRecordDataSubscription(String subscriptionIdentifier)
	{
		subscriptions_.remove(subscriptionIdentifier);
	}// rmvRecordDataSubscription
	
	/**
	 * (non-Javadoc)
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// subscriptions_ is created in the constructors, so it is normally non-null; a null map is
		// written as a count of 0.
		if (null != subscriptions_)
		{
			out.writeInt(subscriptions_.size());			
			// Only subscription identifiers are written. The name, facility name and resource path
			// are not part of this stream.
			for (Iterator iter=subscriptions_.values().iterator(); iter.hasNext();) UtilityFunctions.writeString(out, (String)iter.next());
		}else out.writeInt(0);
	}// writeExternal

	/**
	 * (non-Javadoc)
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// Uses a fresh buffer for each call; the two-argument form lets a caller reuse one buffer
		// across many reads.
		readExternal(in, new StringBuilder());
	}// readExternal
	
	public void readExternal(ObjectInput in, StringBuilder strBuf) throws IOException, ClassNotFoundException
	{
		int count = in.readInt();
		// A zero or negative count reads nothing. Read entries are added to any existing
		// subscriptions, not put in place of them.
		if (0 < count)
		{
			String str = null;
			while (0 < count--)
			{
				str = UtilityFunctions.readString(in, strBuf);
				subscriptions_.put(str, str);
			}// end while (there are subscriptions to read)
		}// end if (there are subscriptions to read)
	}// readExternal
	
	/**
	 * (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	public Object clone()
	{
		RDSourceSpec clone = null;
		try
		{
			// The shallow copy shares every field with the original, so subscriptions_ is replaced
			// below; the String fields can stay shared because they cannot change.
			clone = (RDSourceSpec)super.clone();
			
			// do a deep copy so that source specs do not share subscription data
			if (subscriptions_.isEmpty())
			{
				clone.subscriptions_ = new HashMap();
			}else
			{
				int subCount = subscriptions_.size();
				// A load factor of 1.0 with capacity equal to the count lets the copy hold every
				// entry without growing; for example, 3 subscriptions fit in a map of capacity 3.
				clone.subscriptions_ = new HashMap(subCount, 1.0f);
				String subId = null;
				for (Iterator iter=subscriptions_.values().iterator(); iter.hasNext();)
				{
					subId = (String)iter.next();
					clone.subscriptions_.put(subId, subId);
				}// end for (cloning subscription ids)
			}// else- there are subscriptions to clone
		}catch (CloneNotSupportedException e) 
		{
			GlobalSystem.getLogFacility().error().write(e);
		}// end catch CloneNotSupportedException
		// Returns null if super.clone fails. createRecordDataSource would then pass null to
		// RDSource.
		return clone;
	}// clone

	/**
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return toXMLData().stringValue();
	}// toString

	/**
	 * gets the XMLData representation of a record data source spec object
	 * 
	 * @return the xml data form of a record data source spec
	 */
	public XMLData toXMLData()
	{
		return toXMLData(XMLData.valueOf("<?xml version=\"1.0\"?>\n<" + CFG_RECORD_DATA_SOURCE + "/>"));
	}// toXMLData
	
	/**
	 * gets the XMLData representation of the RecordDataSource object
	 * 
	 * @param recordDataElement the current record data source element to be 
	 * decorated
	 * @return the XMLData form of the record data source object
	 */
	public XMLData toXMLData(XMLData recordDataElement)
	{
		// The class name is written so a reader of this XML can choose the same spec subclass
		// again.
		recordDataElement.setAttributeValue(CFG_RECORD_DATA_SPEC_IMPL, getClass().getName());
		recordDataElement.setAttributeValue(CFG_RECORD_FACILITY_NAME, getRecordFacilityName());
		recordDataElement.setAttributeValue("name", getName());
		if (null != getSubscriptionListResource())
		{
			recordDataElement.setAttributeValue(CFG_SUBSCRIPTION_LIST_RESOURCE, getSubscriptionListResource());
		}
		// An empty subscription set writes no SubscriptionList element, so reading the XML back
		// gives the same empty set.
		if (null != subscriptions_ && !subscriptions_.isEmpty())
		{
			XMLData subListData = XMLData.valueOf("<?xml version=\"1.0\"?>\n<" + CFG_RECORD_DATA_SUBSCRIPTION_LIST + "/>");
			XMLData subData = null;
			for (Iterator iter=subscriptions_.values().iterator(); iter.hasNext();)
			{
				subData = XMLData.valueOf("<?xml version=\"1.0\"?>\n<" + CFG_RECORD_DATA_SUBSCRIPTION + "/>");
				subData.setAttributeValue("name", (String)iter.next());
				subListData.addData(subData);
			}// end for (adding subscriptions to subscription list data)
			recordDataElement.addData(subListData);
		}// end if (there are subscriptions to write out)
		return recordDataElement;		
	}// toXMLData
	
	/**
	 * initializes defaults for a new instance of RDSourceSpec
	 */
	protected void initializeDefaults()
	{
		// A new, empty map on every call; calling this on a live instance drops all subscriptions.
		subscriptions_ = new HashMap();
	}// initializeDefaults
	
}// RDSourceSpec
