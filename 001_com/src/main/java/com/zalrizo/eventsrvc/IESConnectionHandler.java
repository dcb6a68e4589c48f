/*
 * Joins the connection-established and disconnect callbacks in one type.
 */
package com.zalrizo.eventsrvc;

public interface IESConnectionHandler extends IESConnectionEstablishedHandler, IESDisconnectHandler
{
}
