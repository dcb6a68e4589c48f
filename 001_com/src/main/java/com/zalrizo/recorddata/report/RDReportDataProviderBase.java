/*
 * Base for providers that push report record events into subscribed records. setPropertiesResource
 * creates the record map, loads the XML and calls the subclass initialize, which builds the
 * copier, key builder and listener. The default listener turns each record event into a key, looks
 * up the record subscribed under that name and passes both to invokeOnRecordUpdate. onRecordUpdate
 * then copies the event's data into the record through the copier. Group events are flattened
 * recursively, and all other event types are ignored.
 */
package com.zalrizo.recorddata.report;

import com.zalrizo.recorddata.IRDRecord;
import com.zalrizo.recorddata.RDProvider;
import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTGroupEvent;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLBadDataException;
import com.zalrizo.util.xml.XMLData;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class RDReportDataProviderBase extends RDProvider
{
    /**
     * These class names are used when the configuration omits the matching implementation
     * attribute.
     */
    public static String DEFAULT_KEY_BUILDER_IMPLEMENTATION = RDDefaultKeyBuilder.class.getName();
    public static String DEFAULT_DATA_COPIER_IMPLEMENTATION = RDDefaultDataCopier.class.getName();
    public static final String CFG_DATA_COPIER_IMPL = "dataCopierImpl";
    public static final String CFG_KEY_BUILDER_IMPL = "keyBuilderImpl";
   
    protected XMLData properties_;
    
    protected IRPTEventListener reportListener_;
    protected IRDDataCopier dataCopier_;
    protected IRDKeyBuilder keyBuilder_;
    
    /**
     * Maps record name to IRDRecord and is filled by subscribe.
     */
    protected Map masterRecords_;
    
    protected void setPropertiesResource(String resourceName) throws BadConfigFileException
    {
        try {
            // The map is created before initialize, because initialize can subscribe a listener
            // that reads it as soon as events arrive.
            masterRecords_ = Collections.synchronizedMap(new HashMap());
            properties_ = XMLData.valueOfUrlWithException(resourceName);
            initialize(properties_);
        }
        catch (ResourceLoaderException e) {
            throw new BadConfigFileException(e);
        }
        catch (XMLBadDataException e) {
            throw new BadConfigFileException(e);
        }
    }
    
    protected abstract void initialize(XMLData properties) throws BadConfigFileException;
    
    protected void initializeKeyBuilder(XMLData properties) throws BadConfigFileException
    {
        // Falls back to DEFAULT_KEY_BUILDER_IMPLEMENTATION when the attribute is absent.
        String keyBuilderImpl = properties.getAttributeStringValue(CFG_KEY_BUILDER_IMPL, DEFAULT_KEY_BUILDER_IMPLEMENTATION);
        // When a KeyBuilder section is present, the class must have a constructor taking XMLData;
        // otherwise its no-argument constructor is used.
        XMLData keyBuilderConfig = properties.getDocumentPart("KeyBuilder", false);

        if (null == keyBuilderConfig) {
            keyBuilder_ = (IRDKeyBuilder) UtilityFunctions.instantiateObject(keyBuilderImpl);
        }
        else {
            keyBuilder_ = (IRDKeyBuilder) UtilityFunctions.instantiateObject(keyBuilderImpl,
                                                                       new Class[] { XMLData.class },
                                                                       new Object[] { keyBuilderConfig });
        }
        
        // A null instance means instantiation failed, and the message names the constructor form
        // that was expected.
        if (null == keyBuilder_) {
            throw new BadConfigFileException("Cannot instantiate key builder with implementation " + keyBuilderImpl +
                                             ", check if the class definition exists or " +
                                             (null == keyBuilderConfig ? "a default constructor is supported." : "a constructor that takes XMLData is supported."));
        }
    }
    
    protected void initializeDataCopier(XMLData properties) throws BadConfigFileException
    {
        String dataCopierImpl = properties.getAttributeStringValue(CFG_DATA_COPIER_IMPL, DEFAULT_DATA_COPIER_IMPLEMENTATION);
        // This follows the same rules as the key builder: the DataCopier section picks the XMLData
        // constructor, and its absence picks the no-argument one.
        XMLData dataCopierConfig = properties.getDocumentPart("DataCopier", false);

        if (null == dataCopierConfig) {
            dataCopier_ = (IRDDataCopier) UtilityFunctions.instantiateObject(dataCopierImpl);
        }
        else {
            dataCopier_ = (IRDDataCopier) UtilityFunctions.instantiateObject(dataCopierImpl,
                                                                       new Class[] { XMLData.class },
                                                                       new Object[] { dataCopierConfig });
        }
        
        if (null == dataCopier_) {
            throw new BadConfigFileException("Cannot instantiate data copier with implementation " + dataCopierImpl +
                                             ", check if the class definition exists or " +
                                             (null == dataCopierConfig ? "a default constructor is supported." : "a constructor that takes XMLData is supported."));
        }
        
        // The copier is handed the provider's record facility only after it has been created
        // successfully.
        dataCopier_.setRecordFacility(getRecordFacility());
    }
    
    protected void initializeRptEventListener(XMLData properties) throws BadConfigFileException
    {
        // The default installs DefaultReportEventListener; overriding this method lets a subclass
        // supply a different listener.
        reportListener_ = new DefaultReportEventListener();
    }
    
    protected IRDDataCopier getDataCopier()
    {
        return dataCopier_;
    }
    
    protected IRDKeyBuilder getKeyBuilder()
    {
        return keyBuilder_;
    }
    
    protected IRPTEventListener getRptEventListener()
    {
        return reportListener_;
    }
    
    public void subscribe(IRDRecord record)
    {
        // Records are keyed by name, so a second record with the same name replaces the first.
        masterRecords_.put(record.getName(), record);
    }
    
    protected void unsubscribe(String recordName)
    {
        masterRecords_.remove(recordName);
    }
    
    protected void resubscribe(IRDRecord record)
    {
        // Resubscribing simply puts the record again, replacing any entry under the same name.
        subscribe(record);
    }
    
    protected void onRecordUpdate(IRDRecord record, Object data)
    {
        // The data must be an RPTRecordEvent; any other type fails with ClassCastException at this
        // cast.
        getDataCopier().copyDataToRecord(record, (RPTRecordEvent)data);
    }
    
    protected class DefaultReportEventListener implements IRPTEventListener
    {
        public void processEvent(RPTEvent event)
        {
            if (event instanceof RPTRecordEvent) {
                RPTRecordEvent recordEvent = (RPTRecordEvent) event;
                // The built key must equal the name a record was subscribed under; if it matches
                // none, masterRecord is null and is still passed on.
                String key = getKeyBuilder().buildKey(recordEvent);
                IRDRecord masterRecord = (IRDRecord) masterRecords_.get(key);
                invokeOnRecordUpdate(masterRecord, recordEvent);
            }
            else if (event instanceof RPTGroupEvent) {
                RPTGroupEvent groupEvent = (RPTGroupEvent) event;
                int count = groupEvent.getEventCount();
                if (0 < count) {
                    for (int idx = 0; idx < count; ++idx) {
                        // Recursion handles groups nested inside groups; for example, a group of
                        // two record events calls processEvent twice.
                        processEvent(groupEvent.getEventAt(idx));
                    }
                }
            }
        }
    }
    
    /**
     * Reconnecting does nothing here, so the report subscription made during initialize stays as
     * it is.
     */
    protected void reconnectImpl() throws Exception
    {
        // Do nothing
    }
}
