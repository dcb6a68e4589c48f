/*
 * Implements the "connectionState" console command (alias "cs"), which takes one connection name
 * or mask and writes a multi-line status report for each matching connection. commandEntered hands
 * the mask to an anonymous ELTAbstractConnectionVisitor, whose visitConnection prints the
 * connection name followed by the result of getFullConnectionStatus. That static method combines
 * configuration values from ELTEngineUtil with live state from the engine proxy's
 * ELTConnectionState into one string, indented with tabs by nesting level. appendMessageId and
 * decodeConnectionState format parts of that report. The first places a message ID inside one of
 * several fixed ranges, and the second hands flag decoding to ELTConnectionStateFlag.
 */
package com.zalrizo.eltrader.engine.cmd;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTConnectionState;
import com.zalrizo.eltrader.engine.ELTConnectionStateFlag;
import com.zalrizo.eltrader.engine.ELTConnectionUnavailableException;
import com.zalrizo.eltrader.engine.ELTConnectionUnknownException;
import com.zalrizo.eltrader.engine.ELTEngineDefs;
import com.zalrizo.eltrader.engine.ELTEngineProxy;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.util.ELTAbstractConnectionVisitor;
import com.zalrizo.eltrader.engine.util.ELTStopVisitingException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Date;

public class ELTCmdConnectionState extends ELTCmdSelfRegistrar implements ICmdHandler
{
    public static final String COMMAND = "connectionState";

    public static final String[] COMMAND_ALIASES =
    {"cs"};

    public static final String DESCRIPTION =
            "Prints detailed connection state.\n" +
            "Usage: " + COMMAND + " <connectionName|connectionMask>";

    public String getCommand()
    {
        return COMMAND;
    }

    public String getDescription()
    {
        return DESCRIPTION;
    }

    public String[] getCommandAliases()
    {
        return COMMAND_ALIASES;
    }

    /**
     * Returns 0 after walking the connections. It returns 1 when the argument count is not exactly
     * one, or when the walk itself throws; in that case the exception is logged rather than
     * written to the console. Failures while reporting on a single connection are printed to the
     * writer and do not change the return value.
     */
    public int commandEntered(final Writer finalWriter, String command, String[] args)
    {
        int returnValue = 0;
        try
        {
            if (args.length == 1)
            {
              new ELTAbstractConnectionVisitor()
              {
                  public void visitConnection (ELTConnectionName connName) throws ELTStopVisitingException
                  {
                      try
                      {
                          UtilityFunctions.writeln (finalWriter, connName.getName ()
                                  + getFullConnectionStatus (connName));
                      }
                      catch (Exception e)
                      {
                          e.printStackTrace (new PrintWriter (finalWriter, true));
                      }
                  }
              }.walkThroughConnectionsByMask (args [0]);
            } else {
            	UtilityFunctions.writeln (finalWriter, "Wrong parameters.");
            	returnValue = 1;
            }
        }
        catch (Exception e)
        {
            returnValue = 1;
            ELTSystem.getLogFacility ().error ().write (e);
        }
        return returnValue;
    }

    private static final String UNDEF_TEXT = "undef";

    /**
     * Builds the report in a fixed order. Type, protocol version and sending-queue flag come from
     * configuration, followed by queue figures, last state change, last error, socket and FIX
     * session details, message IDs and finally the decoded state flags. Each line starts with a
     * newline, so the result can be appended directly after the connection name. An unavailable or
     * unknown connection ends the report early, with a short suffix after whatever was already
     * appended; any other exception propagates to the caller.
     */
    public static String getFullConnectionStatus (ELTConnectionName connName) throws Exception
    {
        StringBuffer subBuffer = new StringBuffer ();
        int connType = ELTEngineUtil.getConnectionType (connName);
        // The connection type indexes CONNECTION_TYPE_NAMES directly, so a type outside that
        // array's bounds throws ArrayIndexOutOfBoundsException.
        subBuffer.append ("\n\tType: [").append (ELTEngineDefs.CONNECTION_TYPE_NAMES [connType]).append ("]");
        subBuffer.append ("\n\tUse protocol version: [").append (ELTEngineUtil.getProtocolVersion (connName)).append ("]");
        boolean isEnabled = ELTEngineUtil.getUseSendingQueue (connName);
        subBuffer.append ("\n\tSending queue: ").append (isEnabled ? "enabled" : "disabled");
        ELTEngineProxy engProxy = ELTSystem.getEngineProxy ();
        try
        {
            ELTConnectionState connState =
                engProxy.getConnectionState (GlobalSystem.getUserTicket (), connName);
            
            // Queue threshold and current size are queried only when the sending queue is enabled
            // and the connection type is 0 or 1; for other types the line stays at "enabled" with
            // no sub-lines.
            if (isEnabled &&
                    (connType == 0 ||
                            connType == 1))
            {
                int threshold = 
                    engProxy.getSendingQueueThreshold (GlobalSystem.getUserTicket (), 
                                                        connName);
                subBuffer.append ("\n\t\tthreshold: ").
                    append (threshold != Integer.MAX_VALUE ? String.valueOf (threshold) : "infinite");
                subBuffer.append ("\n\t\tcurrent size: ");
                int currentSize = engProxy.getSendingQueueCurrentSize (GlobalSystem.getUserTicket (), connName); 
                subBuffer.append (currentSize);
            }
            subBuffer.append ("\n\tLast state change time: ");
            long timeLastStateChange = connState.getTimeLastStateChange ();
            // Zero means no state change has been recorded, so it is printed as "undef" instead of
            // the epoch date.
            if (0 == timeLastStateChange)
            {
                subBuffer.append (UNDEF_TEXT);
            }
            else
            {
                subBuffer.append (new Date (timeLastStateChange));
            }
            if (connState.getLastError () != null)
            {
                subBuffer.append ("\n\tLast error: ");
                subBuffer.append (connState.getLastError ());
            }
            if (connState.isUnavailable ())
            {
                subBuffer.append ("unavailable");
            }
            else 
            {
                subBuffer.append ("\n\tSocket: ");
                if (connState.isLinkActive ())
                {
                    subBuffer.append ("connected");
                    subBuffer.append ("\n\t\tLocal address: ");
                    subBuffer.append (connState.getLocalAddress ());
                    subBuffer.append ("\n\t\tRemote address: ");
                    subBuffer.append (connState.getRemoteAddress ());
                }
                else
                {
                    subBuffer.append ("disconnected");
                }
                subBuffer.append ("\n\tFIX session: ");
                if (connState.isSessionActive ())
                {
                    subBuffer.append ("connected");
                    subBuffer.append ("\n\t\tHeartbeat interval: ");
                    subBuffer.append (connState.getHeartbeats ());
                    // Sequence numbers are fetched with the system ticket, unlike the other proxy
                    // calls here, which use the global user ticket. Index 0 is inbound and index 1
                    // is outbound, and either may be SEQNUM_UNDEFINED, which is printed as
                    // "undef".
                    int [] seqNums = ELTSystem.getEngineProxy ().getSeqNum (UserTicket.getSystemTicket (), connName);
                    int inSeqNum = seqNums [0];
                    int outSeqNum = seqNums [1];
                    subBuffer.append ("\n\t\tSeqNums (in/out): ");
                    subBuffer.append (inSeqNum == ELTEngineDefs.SEQNUM_UNDEFINED ? UNDEF_TEXT : String.valueOf (inSeqNum));
                    subBuffer.append ("/");
                    subBuffer.append (outSeqNum == ELTEngineDefs.SEQNUM_UNDEFINED ? UNDEF_TEXT : String.valueOf (outSeqNum));
                }
                else
                {
                    subBuffer.append ("disconnected");
                }
                // The last inbound and outbound message lines appear only when a message type was
                // recorded, and they are shown whether or not the session is currently active.
                if (connState.getLastInMsg () != null)
                {
                    subBuffer.append ("\n\t\tLast in msgType/seqNum: ").
                        append (connState.getLastInMsg ()).append ('/').append (connState.getLastInSeqNum ());
                }
                if (connState.getLastOutMsg () != null)
                {
                    subBuffer.append ("\n\t\tLast out msgType/seqNum: ").
                        append (connState.getLastOutMsg ()).append ('/').append (connState.getLastOutSeqNum ());
                }
                
                subBuffer.append ("\n\t\tMessage IDs: ");
                subBuffer.append ("\n\t\t\tunified: ");
                subBuffer.append (ELTEngineDefs.SEQNUM_UNDEFINED == connState.getUniformId () ? "undef" :String.valueOf (connState.getUniformId ()));
                appendMessageId (subBuffer, "\n\t\t\tresend ", connState.getResendMessageId ());
                appendMessageId (subBuffer, "\n\t\t\tadmin from counterparty ", connState.getAdminMessageFromCounterPartyId ());
                appendMessageId (subBuffer, "\n\t\t\tadmin to counterparty ", connState.getAdminMessageToCounterPartyId ());
                appendMessageId (subBuffer, "\n\t\t\tapp from counterparty ", connState.getAppMessageFromCounterPartyId ());
                appendMessageId (subBuffer, "\n\t\t\tapp to counterparty ", connState.getAppMessageToCounterPartyId ());
            }
            // The raw flag word is shown in hex. Each active flag then goes on its own line
            // through decodeConnectionState, with an empty pattern.
            subBuffer.append ("\n\tActive states (x").append (Integer.toHexString (connState.getIntValue ())).append (")");
            subBuffer.append (decodeConnectionState ("\n\t\t", "\n\t\t", "", connState.getIntValue ()));
        }
        catch (ELTConnectionUnavailableException e)
        {
            // Thrown by the proxy calls above; the configuration lines already in the buffer are
            // kept and this suffix closes the report.
            subBuffer.append (" - ").append ("unavailable");
        }
        catch (ELTConnectionUnknownException e)
        {
            subBuffer.append (" - unknown connection");
        }
        return subBuffer.toString ();
    }
    
    /**
     * Five non-overlapping, contiguous ranges that together cover 0 through Integer.MAX_VALUE.
     * Each pair is an inclusive lower and upper bound used by appendMessageId.
     */
    private static final int [][] MESSAGE_ID_RANGES =  
        {
            {0x5FFFFFFF, 0x7FFFFFFF}, 
            {0x4FFFFFFF, 0x5FFFFFFE}, 
            {0x3FFFFFFF, 0x4FFFFFFE}, 
            {0x1FFFFFFF, 0x3FFFFFFE}, 
            {0x00000000, 0x1FFFFFFE},
        };
    /**
     * Appends the caption, the matching range in decimal, and the ID as an offset from that
     * range's lower bound. For example, 0x20000005 (536870917) falls in [536870911 - 1073741822],
     * giving "[536870911 - 1073741822]: 536870917 (INITIAL+6)". An ID equal to a range's upper
     * bound prints "MAX !!!". SEQNUM_UNDEFINED prints "undef" with no range, and any other
     * negative ID matches no range and is printed as a plain number.
     */
    static final StringBuffer appendMessageId (StringBuffer buff, String caption, int messageId)
    {
        buff.append (caption);
        String messageIdText = ELTEngineDefs.SEQNUM_UNDEFINED == messageId ? "undef" : String.valueOf (messageId);
        for (int i = 0; i < MESSAGE_ID_RANGES.length; i++)
        {
            // The ranges do not overlap, so at most one iteration matches and overwrites the
            // default text.
            if (ELTEngineDefs.SEQNUM_UNDEFINED != messageId && 
                    messageId >= MESSAGE_ID_RANGES [i] [0] && 
                    messageId <= MESSAGE_ID_RANGES [i] [1])
            {
                buff.append ("[" + MESSAGE_ID_RANGES[i][0] + " - " + MESSAGE_ID_RANGES[i][1] + "]");
                if (messageId == MESSAGE_ID_RANGES[i][1])
                {
                    messageIdText = "MAX !!!";
                }
                else
                {
                    messageIdText = messageId + " (INITIAL" + "+" + 
                        (messageId - MESSAGE_ID_RANGES[i][0]) + ")";
                }
            }
        }
        buff.append (": ").append (messageIdText);
        return buff;
    }

    /**
     * Passes prefix, pad and pattern straight through to
     * ELTConnectionStateFlag.connectionStateToString.
     */
    static String decodeConnectionState (String aPrefix, String aPad, String consRegEx, int connectionState)
    {
        return ELTConnectionStateFlag.connectionStateToString (aPrefix, aPad, consRegEx, connectionState);
    }
}
