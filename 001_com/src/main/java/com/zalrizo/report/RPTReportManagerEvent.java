/*
 * Carries a report name, an action code and an optional array of user tickets from a report
 * manager, and every constructor flags it as a system event. The three ACTION constants give the
 * codes 0, 1 and 2 for registered, unregistered and information updated. writeExternal and
 * readExternal handle these fields after the base event's own data and must stay in step. The
 * order is the name, the action as a short, then the user count (or -1 for no array), followed by
 * one flag per slot and the ticket when the flag is true.
 */
package com.zalrizo.report;

import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * This event is fired/processed by RPTReportManager when the list of
 * reports changes or specific element of the list (report ) was changed.
 */
public class RPTReportManagerEvent extends RPTEvent
{
    static final long serialVersionUID = -3196315762085084426L;
    /**
     * Indicates that manager registered a new report
     */
    public static final int ACTION_REPORT_REGISTERED = 0;
    /**
     * Indicates that manager unregistered a registered report
     */
    public static final int ACTION_REPORT_UNREGISTERED  = 1;
        
    /**
     * Indicates that report information was updated
     */
    public static final int ACTION_REPORT_INFORMATION_UPDATED = 2;
    
    private String reportName;
    private int action;
    private UserTicket[] users;

    /**
     * The no-argument form leaves the fields empty for readExternal to fill.
     */
    public RPTReportManagerEvent()
    {
        this.systemEvent_ = true;
    }

    public RPTReportManagerEvent(IRPTReportManager source, String reportName, int action)
    {
        super(source, false);
        this.systemEvent_ = true;
        this.reportName = reportName;
        this.action = action;
    }
    
    public RPTReportManagerEvent(IRPTReportManager source, String reportName, UserTicket[] users, int action)
    {
        super(source, false);
        this.systemEvent_ = true;
        this.reportName = reportName;
        this.action = action;
        this.users = users;
    }

    public String getReportName()
    {
        return reportName;
    }
    
    public int getAction()
    {
        return action;
    }
    
    public UserTicket[] getUsers()
    {
        return users;
    }
    
    public void writeExternal(ObjectOutput out) throws IOException
    {
        super.writeExternal(out);
        UtilityFunctions.writeString(out, reportName);
        out.writeShort(action);
        if (null != users)
        {
            out.writeInt(users.length);
            // Slots are written from the last to the first, and readExternal undoes this.
            for (int id = users.length - 1; (0 <= id); id--)
            {
                if (null != users[id])
                {
                    out.writeBoolean(true);
                    users[id].writeExternal(out);
                }
                else
                {
                    out.writeBoolean(false);
                }
            }
        }
        else
        {
            // Writing -1 lets readExternal tell a null array from an empty one, which is written
            // as 0.
            out.writeInt(-1);
        }
    }

    public void readExternal(ObjectInput in, StringBuilder error)
        throws IOException, ClassNotFoundException
    {
        super.readExternal(in, error);
        reportName = UtilityFunctions.readString(in, error);
        action = in.readShort();
        int size = in.readInt();
        if (-1 < size)
        {
            List<UserTicket> readUsers = new ArrayList<UserTicket>();
            // Slots arrive last first, e.g. users [A, null] are read as null then A, and the loop
            // below reverses them back to [A, null].
            for (int id = size - 1; (0 <= id); id--)
            {
                UserTicket user = null;
                if (in.readBoolean())
                {
                    user = new UserTicket();
                    user.readExternal(in, error);
                }
                readUsers.add(user);
            }
            users = new UserTicket[size];
            for (int n = 0; n < size; n++)
                users[size - 1 - n] = readUsers.get(n);
        }
    }

    public String toString(int verbosity)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(UtilityFunctions.getObjectClassName(this));
        sb.append(" [");
        sb.append("action=");
        sb.append(getAction());
        sb.append("; ");
        sb.append("reportName=");
        sb.append(getReportName());
        if (users != null)
        {
            sb.append("; users=");
            for (int id = 0; id < users.length; id++)
                sb.append(users[id].getSessionId());
        }
        sb.append("]");
        return sb.toString();
    }

    public String toString()
    {
        return toString(2);
    }
}
