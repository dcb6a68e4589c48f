/*
 * An immutable, serializable record of one user action on reports: its type code, the user, one or
 * two subjects, the time and a process identifier. Type codes run from 0 and double as indexes
 * into STRING_PRESENTATIONS, and the constructor rejects any code outside that array.
 * secondSubject is set only through the six-argument constructor and is read for connect and
 * disconnect transactions.
 */
package com.zalrizo.report.distribution.domain;

import com.zalrizo.util.UserTicket;

import java.io.Serializable;
import java.util.Date;

// A user transaction on reports, such as listening, registering or connecting reports
public class RPTUserTransaction implements Serializable
{
    
    private static final long serialVersionUID=1L;
    
    /**
     * The codes must stay contiguous from 0 and equal the index of their text; a new type also
     * needs a new string, or the constructor rejects it.
     */
    public static final int START_LISTENING_REPORT = 0;
    public static final int STOP_LISTENING_REPORT = 0x1;
    public static final int REPORT_IS_REGISTERED = 0x2;
    public static final int REPORT_IS_UNREGISTERED = 0x3;   
    
    public static final int CONNECT_REPORTS = 0x4;   
    public static final int DISCONNECT_REPORTS = 0x5;   
    
    /**
     * Order is important because these values are used as indexes in this
     * array
     */
    public static final String[] STRING_PRESENTATIONS =
    {"User started listening for report",
     "User stopped listening for report",
     "User registered report",
     "User unregistered report",
     "User connected reports",
     "User disconnected reports"
     };    
    
    /**
     * May be null; the users report then uses empty strings for user, host and session.
     */
    private UserTicket user;
    private Date time;
    /**
     * Shown as the Report Location column; the replicated manager passes the assistant name here.
     */
    private String processIdentifier;
    
    // The report (for [UN]REGISTER or START/STOP_LISTENING_REPORT)
    // or the connecting listener (for [DIS]CONNECT_REPORTS)
    private Object subject;
    
    // The connected report, only used for [DIS]CONNECT_REPORTS.
    private Object secondSubject; 
    
    
    private int type;
    /**
     * Only the type is checked. Other arguments may be null, but the users report calls
     * getTime().getTime(), so time must be set for transactions sent there.
     */
    public RPTUserTransaction(int type, UserTicket user, Object subject, Date time, String processIdentifier)
    {
        if (type < 0 || type >= STRING_PRESENTATIONS.length)
            throw new IllegalArgumentException("Unknown transaction type=" + type);
            
        this.type = type;
        this.user = user;       
        this.subject = subject;
        this.time = time;
        this.processIdentifier = processIdentifier;
    }
    
    /**
     * Delegates first, so the same type check applies before secondSubject is stored.
     */
    public RPTUserTransaction(int type, UserTicket user, Object subject, Object secondSubject, Date time, String processIdentifier)
    {
        this(type, user, subject, time,processIdentifier);
        this.secondSubject = secondSubject;
    }
    
    public int getType()
    {
        return type;
    }
    
    public UserTicket getUser()
    {
        return user;
    }
    
    public Object getSubject()
    {
        return subject;
    }
    
    public Object getSecondSubject()
    {
        return secondSubject;
    }
    
    public Date getTime()
    {
        return time;
    }
    
    public String getProcessIdentifier()
    {
        return processIdentifier;
    }
    
    /**
     * The type lookup cannot go out of range because the constructor checked it; secondSubject is
     * shown only when non-null.
     */
    @Override
    public String toString()
    {
        StringBuffer result = new StringBuffer("User transaction:[ ");
        result.append("type = \"");
        result.append(STRING_PRESENTATIONS[getType()]);
        result.append("\" ");
        result.append("user = \"");
        result.append(getUser());
        result.append("\" ");
        result.append("subject = \"");
        result.append(getSubject());
        result.append("\" ");
        if (secondSubject != null)
        {
            result.append("secondSubject = \"");
            result.append(getSecondSubject());
            result.append("\" ");
        }
        result.append("processId = \"");
        result.append(getProcessIdentifier());
        result.append("\" ]");
        
        return result.toString();
    }

}
