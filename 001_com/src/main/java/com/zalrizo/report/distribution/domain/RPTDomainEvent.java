/*
 * Describes a domain change by an int code and a name, plus the users' tickets for
 * REPORT_USERS_CHANGED. writeExternal and readExternal carry these across processes, and
 * readExternal must read the fields in the order they are written, after the superclass's own
 * fields. Every constructor marks the event as a system event.
 */
package com.zalrizo.report.distribution.domain;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Event fired by a domain report manager when a report or an assistant of the domain changes.
 * The name is the report's or the assistant's, as the code tells.
 */
public class RPTDomainEvent extends RPTEvent
{
    static final long serialVersionUID = 1L;

    /** A report was requested. */
    public static final int REPORT_REQUESTED = 0;
    /** A report was created. */
    public static final int REPORT_CREATED = 1;
    /** An assistant was registered. */
    public static final int REGISTER_ASSISTANT = 2;
    /** A report was registered. */
    public static final int REGISTER_REPORT = 3;
    /** An assistant was unregistered. */
    public static final int UNREGISTER_ASSISTANT = 4;
    /** A report was unregistered. */
    public static final int UNREGISTER_REPORT = 5;
    /** The users of a report changed. */
    public static final int REPORT_USERS_CHANGED = 6;

    private int code;
    private String name;
    private boolean facadeReport;
    private UserTicket[] users;

    /**
     * Leaves code 0, which is REPORT_REQUESTED, and a null name until readExternal fills them.
     */
    public RPTDomainEvent()
    {
        this.systemEvent_ = true;
    }

    public RPTDomainEvent(int code, String name)
    {
        this(code, name, false);
    }

    public RPTDomainEvent(int code, String name, boolean facadeReport)
    {
        this.systemEvent_ = true;
        this.code = code;
        this.name = name;
        this.facadeReport = facadeReport;
    }

    /**
     * The users of the report changed.
     */
    public RPTDomainEvent(String reportName, UserTicket[] users)
    {
        this(REPORT_USERS_CHANGED, reportName, false);
        this.users = users;
    }

    public int getCode()
    {
        return code;
    }

    public String getName()
    {
        return name;
    }

    public boolean isFacadeReport()
    {
        return facadeReport;
    }

    public UserTicket[] getUsers()
    {
        return users;
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        super.writeExternal(out);
        // The code is written as a short, so only values from -32768 to 32767 survive; readShort
        // sign-extends it back, e.g. code 6 returns as 6.
        out.writeShort(code);
        UtilityFunctions.writeString(out, name);
        out.writeBoolean(facadeReport);
        if (users != null)
        {
            // The length comes before the tickets, and each ticket has its own boolean flag, so
            // null entries keep their slots; e.g. {t, null} writes 2, true, t's fields, false.
            out.writeInt(users.length);
            for (int i = 0; i < users.length; i++)
            {
                out.writeBoolean(users[i] != null);
                if (users[i] != null)
                    users[i].writeExternal(out);
            }
        }
        else
        {
            // Length -1 stands for a null array, which readExternal turns back into null; an empty
            // array writes 0 and reads back as a zero-length array.
            out.writeInt(-1);
        }
    }

    public void readExternal(ObjectInput in, StringBuilder error)
        throws IOException, ClassNotFoundException
    {
        super.readExternal(in, error);
        code = in.readShort();
        name = UtilityFunctions.readString(in, error);
        facadeReport = in.readBoolean();
        int size = in.readInt();
        // Cleared first, so a reused event drops users from an earlier read when the stream holds
        // -1.
        users = null;
        if (size >= 0)
        {
            users = new UserTicket[size];
            for (int i = 0; i < size; i++)
            {
                if (in.readBoolean())
                {
                    users[i] = new UserTicket();
                    users[i].readExternal(in, error);
                }
            }
        }
    }

    public String toString(int verbosity)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(UtilityFunctions.getObjectClassName(this));
        sb.append(" [code=").append(code);
        sb.append("; name=").append(name);
        if (facadeReport)
            sb.append("; facade");
        // Only the number of users is shown, not the tickets themselves.
        if (users != null)
            sb.append("; users=").append(users.length);
        sb.append("]");
        return sb.toString();
    }

    public String toString()
    {
        return toString(2);
    }
}
