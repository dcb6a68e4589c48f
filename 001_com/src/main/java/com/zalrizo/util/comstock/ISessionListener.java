/*
 * Told of each session state change, given as one of ISession's SESSION_STATE constants.
 */
package com.zalrizo.util.comstock;

import java.util.EventListener;

public interface ISessionListener
    extends EventListener
{
    void sessionStateChanged(ISession session, int newState);
}
