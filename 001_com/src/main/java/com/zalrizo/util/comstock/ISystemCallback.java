/*
 * Notified by ComStockSystem as the session starts opening, becomes active, and closes.
 */
package com.zalrizo.util.comstock;

public interface ISystemCallback
{
    void sessionOpening(int loginIndex);

    void sessionOpened(int loginIndex);

    void sessionClosed();
}
