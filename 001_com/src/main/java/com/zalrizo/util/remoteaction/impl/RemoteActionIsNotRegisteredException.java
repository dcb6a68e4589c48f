/*
 * Checked exception naming a manager and an action that is not registered in it. getMessage builds
 * the text from both names on each call, and no message or cause is passed to Exception.
 */
package com.zalrizo.util.remoteaction.impl;

public class RemoteActionIsNotRegisteredException extends Exception 
{
    private static final long serialVersionUID = 7614649780125757903L;
    private final String actionName;
    private final String managerName;
    
    public RemoteActionIsNotRegisteredException(String managerName, String actionName)
    {
        this.actionName = actionName;
        this.managerName = managerName;
    }
    
    @Override
    public String getMessage() 
    {
        return "Action \"" + this.actionName + "\" is not registered at the manager \"" + this.managerName + "\"";
    }
}
