/*
 * Diagnostic action that runs a configured console command line when a diagnosable reports
 * trouble. initialize reads the command from the configuration element's command attribute.
 * performAction logs the diagnosable's name and message, then passes the command to GlobalSystem's
 * command interpreter.
 */
package com.zalrizo.util.diagnostics.action;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.diagnostics.IDiagnosable;
import com.zalrizo.util.xml.XMLData;

public class SendAppAdminCommandAction implements
        IDiagnosticAction
{
    
    protected String command_; 
    
    public static final String CFG_COMMAND = "command";

    public SendAppAdminCommandAction()
    {
    }
    
    public void initialize(XMLData configElement)
    {
        command_ = configElement.getAttributeStringValue(CFG_COMMAND);
    }

    public void performAction(IDiagnosable diagnosable, String troubleStateMessage)
    {
        try
        {
            GlobalSystem.getLogFacility().info().write("Executing command = [" + command_ + "], diagnosable=" + diagnosable.getName() +", troubleStateMessage -->\n" + troubleStateMessage); 
            GlobalSystem.getCmdInterpreter().interpretLine(command_);
        }
        catch (Throwable e)
        {
            // Any Throwable from the interpreter is logged with the same context, so the calling
            // diagnostics code never sees it.
            GlobalSystem.getLogFacility().error().write("Unable to execute action [" + command_ + "], diagnosable=" + diagnosable.getName() +", troubleStateMessage -->\n" + troubleStateMessage); 
            GlobalSystem.getLogFacility().error().write(e);
        }
        
        
    }
}
