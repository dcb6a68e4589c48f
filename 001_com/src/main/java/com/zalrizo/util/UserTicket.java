/*
 * Carries one user's identity (session, user, host and process type, name and handle) as strings
 * between parts of the program. A ticket can be built from strings or from an XMLData element, and
 * convertToXML writes the same attributes back. writeExternal and readExternal move the six
 * strings in one fixed order, and the Java serialization hooks reuse that format. equals compares
 * all six fields, while hashCode uses only sessionId and userId. A shared static system ticket is
 * available through getSystemTicket.
 */
package com.zalrizo.util;

import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public final class UserTicket implements IExternalizable, java.io.Serializable
{

    private static final long serialVersionUID = 1L;
    public static final String ELEMENT_USER_TICKET = "UserTicket";
    public static final String ATTR_SESSION_ID = "sessionId";
    public static final String ATTR_USER_ID = "userId";
    public static final String ATTR_HOST_ID = "hostId";
    public static final String ATTR_PROCESS_TYPE = "processType";
    public static final String ATTR_PROCESS_NAME = "processName";
    public static final String ATTR_PROCESS_HANDLE = "processHandle";

    public UserTicket()
    {
    }

    public UserTicket(XMLData xdata)
    {
        // A missing session or host attribute becomes null, while a missing process attribute
        // becomes the empty string, which matches the field defaults used by the string
        // constructors.
        sessionId = xdata.getAttributeStringValue(ATTR_SESSION_ID, null);
        userId = xdata.getAttributeStringValue(ATTR_USER_ID);
        hostId = xdata.getAttributeStringValue(ATTR_HOST_ID, null);
        processType = xdata.getAttributeStringValue(ATTR_PROCESS_TYPE, "");
        processName = xdata.getAttributeStringValue(ATTR_PROCESS_NAME, "");
        processHandle = xdata.getAttributeStringValue(ATTR_PROCESS_HANDLE, "");
    }

    /**
     * hostId stays null here and the three process fields keep their "" initializers.
     */
    public UserTicket(String sessionId, String userId)
    {
        this.sessionId = sessionId;
        this.userId = userId;
    }

    public UserTicket(String sessionId, String userId, String hostId, String processType, String processName,
            String processHandle)
    {
        // A null process argument leaves the matching "" default in place, so only a non-null
        // argument replaces it; hostId is copied as given, null included.
        this(sessionId, userId);
        this.hostId = hostId;
        if (null != processType)
        {
            this.processType = processType;
        }
        if (null != processName)
        {
            this.processName = processName;
        }
        if (null != processHandle)
        {
            this.processHandle = processHandle;
        }
    }

    public final String getSessionId()
    {
        return sessionId;
    }

    public final String getUserId()
    {
        return userId;
    }

    public final String getHostId()
    {
        return hostId;
    }

    public final String getProcessType()
    {
        return processType;
    }

    public final String getProcessName()
    {
        return processName;
    }

    public final String getProcessHandle()
    {
        return processHandle;
    }

    public static UserTicket getSystemTicket()
    {
        return systemTicket;
    }

    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }
        if (other == null)
        {
            return false;
        }
        if (other instanceof UserTicket)
        {
            UserTicket i = (UserTicket)other;
            // Each field is compared null-safely, so two tickets that both lack a session or host
            // are equal as long as their other fields match.
            return (sessionId == null ? i.sessionId == null : sessionId.equals(i.sessionId))
                    && (userId == null ? i.userId == null : userId.equals(i.userId))
                    && (hostId == null ? i.hostId == null : hostId.equals(i.hostId))
                    && (processType == null ? i.processType == null : processType.equals(i.processType))
                    && (processName == null ? i.processName == null : processName.equals(i.processName))
                    && (processHandle == null ? i.processHandle == null : processHandle.equals(i.processHandle));

        }
        return false;
    }

    public int hashCode()
    {
        // Only sessionId and userId feed the hash, which is enough because equal tickets share
        // both values; a ticket with both null hashes to 0xd (13), and tickets that differ only in
        // host or process share a hash.
        int result = 0xd;
        if (sessionId != null)
            result += (0x11 ^ sessionId.hashCode());
        if (userId != null)
            result += (0xb ^ userId.hashCode());
        return result;
    }

    public final void writeExternal(ObjectOutput out) throws java.io.IOException
    {
        // readExternal relies on this exact order, including processName before processType; a
        // change on one side alone makes the two process fields swap on reading.
        UtilityFunctions.writeString(out, sessionId);
        UtilityFunctions.writeString(out, userId);
        UtilityFunctions.writeString(out, hostId);
        UtilityFunctions.writeString(out, processName);
        UtilityFunctions.writeString(out, processType);
        UtilityFunctions.writeString(out, processHandle);
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // Java serialization is routed through the same six-string format instead of default field
        // writing, and readObject mirrors it.
        writeExternal(out);
    }

    public void readExternal(ObjectInput in) throws java.io.IOException, ClassNotFoundException
    {
        // A fresh builder is made for each call here; the two-argument overload lets a caller pass
        // one builder that is shared by all six readString calls.
        StringBuilder builder = new StringBuilder();
        readExternal(in, builder);
    }

    public final void readExternal(ObjectInput in, StringBuilder builder) throws java.io.IOException,
            ClassNotFoundException
    {
        sessionId = UtilityFunctions.readString(in, builder);
        userId = UtilityFunctions.readString(in, builder);
        hostId = UtilityFunctions.readString(in, builder);
        processName = UtilityFunctions.readString(in, builder);
        processType = UtilityFunctions.readString(in, builder);
        processHandle = UtilityFunctions.readString(in, builder);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        readExternal(in);
    }

    @Override
    public String toString()
    {
        // Only userId and hostId are shown, so session and process details stay out of the text.
        StringBuffer sb = new StringBuffer("UserTicket[");
        sb.append("userId=").append(userId);
        sb.append("; ");
        sb.append("hostId=").append(hostId);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Converts this user ticket into an XML data.
     * 
     * @return the user ticket in XML format.
     */
    public XMLData convertToXML()
    {
        XMLData xdata = new XMLData();
        xdata.setDocumentRoot(xdata.createNewElement(ELEMENT_USER_TICKET));

        // Null session and host values are left out of the XML, and the XMLData constructor then
        // reads them back as null.
        if (null != sessionId)
        {
            xdata.setAttributeValue(ATTR_SESSION_ID, sessionId);
        }
        xdata.setAttributeValue(ATTR_USER_ID, userId);
        if (null != hostId)
        {
            xdata.setAttributeValue(ATTR_HOST_ID, hostId);
        }
        if (null != processType)
        {
            xdata.setAttributeValue(ATTR_PROCESS_TYPE, processType);
        }
        if (null != processName)
        {
            xdata.setAttributeValue(ATTR_PROCESS_NAME, processName);
        }
        if (null != processHandle)
        {
            xdata.setAttributeValue(ATTR_PROCESS_HANDLE, processHandle);
        }

        return xdata;

    }// convertToXML

    /**
     * This shared ticket has session and user "system", a null host and "" process fields.
     */
    private static UserTicket systemTicket = new UserTicket("system", "system");
    private String sessionId;
    private String userId;
    private String hostId;
    private String processType = "";
    private String processName = "";
    private String processHandle = "";

}
