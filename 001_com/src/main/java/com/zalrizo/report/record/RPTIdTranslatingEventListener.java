/*
 * Keeps a map from each record's identifier to a string id read from a chosen field, and passes
 * record events to overridable hooks keyed by that id. Inserts and changes store the id in the
 * map, and removals drop it. Record updates are forwarded only when their identifier is still in
 * the map, so an update arriving before any insert or change is not forwarded. Records whose id
 * field is null are skipped in every event, and the map is not touched for them.
 */
package com.zalrizo.report.record;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IRecord;
import com.zalrizo.util.IRecordUpdate;

import java.util.HashMap;
import java.util.Map;

public abstract class RPTIdTranslatingEventListener extends RPTAbstractRecordEventListener
{
    private final Map<Object, String> idByIdentifier = new HashMap<>();  
    
    private final Object idFieldIdentifier;
        
    public RPTIdTranslatingEventListener(boolean synchronous, Object idFieldIdentifier)
    {
        super(synchronous);
        this.idFieldIdentifier = idFieldIdentifier;
    }
    
    protected void processRecord(IRPTRecord record, int event)
    {
        // The cast means only records that also implement IRecord can be passed here.
        IRecord iRecord = (IRecord) record;
        String id = getId(iRecord);
        if (id != null) 
        {
            // 0 = added, 1 = removed, 2 = changed
            switch (event)
            {
                // The map is updated before the hook runs, so a hook that looks up the id sees the
                // current mapping.
                case RPTRecordEvent.EVENT_RECORD_INSERTED:
                    putAndCheck(iRecord.getIdentifier(), id);
                    break;
                case RPTRecordEvent.EVENT_RECORD_REMOVED:
                    idByIdentifier.remove(iRecord.getIdentifier());
                    break;
                case RPTRecordEvent.EVENT_RECORD_CHANGED:
                    putAndCheck(iRecord.getIdentifier(), id);
                    break;
                default:
                    break;
            }
            switch (event)
            {
                case RPTRecordEvent.EVENT_RECORD_INSERTED:
                    onRecordAdded(id, iRecord);
                    break;
                case RPTRecordEvent.EVENT_RECORD_REMOVED:
                    onRecordRemoved(id, iRecord);
                    break;
                case RPTRecordEvent.EVENT_RECORD_CHANGED:
                    onRecordChanged(id, iRecord);
                    break;
                default:
                    break;
            }
        }
    }

    protected void processRecordUpdate(IRPTRecordUpdate recordUpdate)
    {
        // Looks up the id from the map instead of the update, because an update may carry only
        // some fields and not the id field.
        String id = idByIdentifier.get(recordUpdate.getIdentifier());
        if(id!=null)
        {
            onRecordUpdate(id, (IRecordUpdate) recordUpdate);
        }
    }
    
    public void onFilteredOut(IRPTRecord record)
    {
        IRecord iRecord = (IRecord) record;
        String id = getId(iRecord);
        if (id != null) 
        {
            onRecordFilteredOut(id, iRecord);
        }
    }

    /**
     * The id is read from the configured field by its identifier; a null result makes every caller
     * skip the record.
     */
    protected String getId(IRecord record)
    {
        return record.getStringFieldValue(idFieldIdentifier);
    }
    
    protected void onRecordAdded(String id, IRecord record)
    {
        
    }
    
    protected void onRecordChanged(String id, IRecord record)
    {
        
    }
    
    protected void onRecordRemoved(String id, IRecord record)
    {
        
    }
        
    protected void onRecordFilteredOut(String id, IRecord record)
    {
        
    }
    
    protected void onRecordUpdate(String id, IRecordUpdate recordUpdate)
    {
        
    }
    
    /**
     * The new id always replaces the old one, and a warning is logged only when a different
     * non-null id was stored for the same identifier.
     */
    void putAndCheck(Object identifier, String id) {
        String previousId = idByIdentifier.put(identifier, id);
        if (previousId != null && !previousId.equals(id)) {
            GlobalSystem.getLogFacility().warning().write(getClass().getName(), "id <" + previousId + "> is replaced by <" + id +"> for record <" + identifier + ">");
        }
    }
}
