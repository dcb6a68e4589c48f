/*
 * Carries a condition trigger firing together with a text description of the entity that matched.
 * The description is written and read after the parent's fields in the stream form.
 */
package com.zalrizo.report.trigger;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RPTEntityTriggerEvent extends RPTConditionTriggerEvent
{

    static final long serialVersionUID = 3489188988954039032L;
    private String            matchedEntityDescription;

    /**
     * Leaves the description null until readExternal fills it when the event is rebuilt from a
     * stream.
     */
    public RPTEntityTriggerEvent()
    {
    }

    public RPTEntityTriggerEvent(Object source, Object triggerId, String triggerDescription, String matchedEntDescription,
        String firingInfo, IRPTRecord outputDataRecord, int actionType, long timestamp)
    {
        super(source, triggerId, triggerDescription, firingInfo, outputDataRecord, actionType, timestamp);

        matchedEntityDescription = matchedEntDescription;
    }

    public String getMatchedEntityDescription()
    {
        return matchedEntityDescription;
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        super.writeExternal(out);

        UtilityFunctions.writeString(out, matchedEntityDescription);
    }

    public void readExternal(ObjectInput in, StringBuilder buffer) throws IOException, ClassNotFoundException
    {
        super.readExternal(in, buffer);

        // Must stay in the same position as the write in writeExternal, right after the parent
        // fields, or the stream falls out of step.
        matchedEntityDescription = UtilityFunctions.readString(in, buffer);
    }
}
