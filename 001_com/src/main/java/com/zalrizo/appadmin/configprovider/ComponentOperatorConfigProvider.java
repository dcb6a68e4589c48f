package com.zalrizo.appadmin.configprovider;

import com.zalrizo.appadmin.schedule.configprovider.IScheduledCommandListConfigProvider;
import com.zalrizo.appadmin.schedule.configprovider.ScheduledCommandListConfigProvider;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLDataPathElement;

/**
 * Container object for data representing the configuration of the ComponentOperator.
 *
 * Keys:
 *        useDefault
 *        pingByAppAdmin
 *        handleCommands
 *        generateUniqueHandle
 *        exitEnabled
 *        scheduledCommandResource
 */
public class ComponentOperatorConfigProvider
{
    public static final String CFG_COMPONENT_OPERATOR = "ComponentOperator";
    public static final String CFG_PING_BY_APPADMIN = "pingByAppAdmin";
    public static final String CFG_HANDLE_COMMANDS = "handleCommands";
    public static final String CFG_USE_DEFAULT = "useDefault";
    public static final String CFG_GENERATE_UNIQUE_PROCESS_HANDLE = "generateUniqueHandle";
    public static final String CFG_SCHEDULED_COMMAND_RESOURCE = "scheduledCommandResource";
    public static final String CFG_EXIT_ENABLED = "exitEnabled";

    /*
     * Variable set in constructor and never changed
     */
    private boolean pingByAppAdmin = true;
    private boolean terminateOnPingTimeout = false;
    private boolean handleCommands = true;
    private boolean useDefault = true;
    /**
     * An empty provider is created up front so that the getter never returns null, even when no
     * resource is configured.
     */
    private IScheduledCommandListConfigProvider scheduledCommandListConfigProvider = new ScheduledCommandListConfigProvider();
    private boolean generateUniqueProcessHandle = false;
    private boolean exitEnabled = true;

    /**
     * DEFAULT Constructor.
     */
    public ComponentOperatorConfigProvider()
    {
    }

    /**
     * Constructor that takes XMLData describing properties
     */
    public ComponentOperatorConfigProvider(XMLData xmldata)
    {
        // These two come from global system settings, not from the XML. They are only set by this
        // constructor, so the no-argument constructor leaves both false.
        generateUniqueProcessHandle = GlobalSystem.isViewConfigurationPresent();
        terminateOnPingTimeout      = GlobalSystem.shouldTerminateOnPingTimeout();

        // A null document is allowed and is the normal case when ProcessOperator passes a missing
        // element.
        if(xmldata != null)
        {
            // xmldata is expected to be the element that contains ComponentOperator, not the
            // ComponentOperator element itself.
            XMLData d =
                xmldata.getDocumentPart(new XMLDataPathElement(CFG_COMPONENT_OPERATOR));

            if(d != null)
            {
                // Each attribute falls back to the value already in the field, so global settings
                // above hold unless the XML overrides them.
                useDefault              = d.getAttributeBooleanValue(CFG_USE_DEFAULT, useDefault);
                handleCommands          = d.getAttributeBooleanValue(CFG_HANDLE_COMMANDS, handleCommands);
                pingByAppAdmin          = d.getAttributeBooleanValue(CFG_PING_BY_APPADMIN, pingByAppAdmin);
                generateUniqueProcessHandle =
                    d.getAttributeBooleanValue(CFG_GENERATE_UNIQUE_PROCESS_HANDLE, generateUniqueProcessHandle);
                exitEnabled = d.getAttributeBooleanValue(CFG_EXIT_ENABLED, exitEnabled);

                String scheduledCommandResource =
                    d.getAttributeStringValue(CFG_SCHEDULED_COMMAND_RESOURCE, null);

                // The resource string is handed to XMLData as-is. It replaces the empty default
                // provider only when the attribute is present.
                if(scheduledCommandResource != null)
                {
                    XMLData scheduledCommandData = new XMLData(scheduledCommandResource);
                    scheduledCommandListConfigProvider =
                        new ScheduledCommandListConfigProvider(scheduledCommandData);
                }
            }
        }
    }

    public IScheduledCommandListConfigProvider getScheduledCommandListConfigProvider()
    {
        return scheduledCommandListConfigProvider;
    }

    /**
     * Determines whether the ComponentOperator expects to be 'pinged'
     * by an AppAdmin.
     *
     * @return true The ComponentOperator expects 'pings' from its AppAdmin.
     *         false The ComponentOperator does not expect 'pings'.
     */
    public boolean getPingByAppAdmin()
    {
        return pingByAppAdmin;
    }

    /**
     * Determines whether the ComponentOperator should terminate the process if it does not
     * get a ping in time.
     *
     * @return true The ComponentOperator should terminate the process when it does pinger
     *              timeouts.
     *         false The ComponentOperator should not terminate the process when a pinger
     *               timeout occurs.
     */
    public boolean shouldBeTerminated()
    {
        return terminateOnPingTimeout;
    }

    /**
     * Determines runtime if a ControlCommand for EXIT should be handled
     * or ignored.
     * @return true Handle EXIT commands and gracefully shutdown when received.
     *         false Don't handle EXIT commands.
     */
    public boolean getExitEnabled()
    {
        return exitEnabled;
    }


    public boolean getHandleCommands()
    {
        return handleCommands;
    }

    /**
     * Is default operator being used?
     *
     * @return true Default operator is being used
     */
    public boolean getUseDefault()
    {
        return useDefault;
    }

    /**
     * Does the operator create a unique process handle to differentiate between
     * processes.
     */
    public boolean getGenerateUniqueProcessHandle()
    {
        return generateUniqueProcessHandle;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("[ ")
          .append("pingByAppAdmin_: ").append(this.pingByAppAdmin).append(" ")
          .append("terminateOnPingFailure_: ").append(this.terminateOnPingTimeout).append(" ")
          .append("handleCommands_: ").append(this.handleCommands).append(" ")
          .append("useDefault_ ").append(this.useDefault).append(" ")
          .append("scheduledCommandConfigProvider_: ").append(this.scheduledCommandListConfigProvider).append(" ")
          .append("]");

        return sb.toString();
    }
}
