/*
 * Event announcing a server name for a facility group. It is serialized as two strings after the
 * base event fields.
 */
package com.zalrizo.recorddata.event;

import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RDServerSwitchEvent extends ESEventBase
{
    String serverName_;
    String facilityGroupName_;

    public RDServerSwitchEvent()
    {
    }

    /**
     * The arguments come as group then server, the reverse of the field declarations. The stream
     * also writes the group first.
     */
    public RDServerSwitchEvent(String facilityGroupName, String serverName)
    {
        facilityGroupName_ = facilityGroupName;
        serverName_ = serverName;
    }

    public String getServerName()
    {
        return serverName_;
    }

    public String getFacilityGroupName()
    {
        return facilityGroupName_;
    }

    @Override
    public void readExternal(ObjectInput in, StringBuilder strBuilder) throws IOException, ClassNotFoundException
    {
        super.readExternal(in, strBuilder);

        // The group is read before the server to mirror writeExternal. Swapping either side alone
        // would exchange the two values on receipt.
        facilityGroupName_ = UtilityFunctions.readString(in, strBuilder);
        serverName_ = UtilityFunctions.readString(in, strBuilder);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        super.writeExternal(out);

        UtilityFunctions.writeString(out, facilityGroupName_);
        UtilityFunctions.writeString(out, serverName_);
    }
}
