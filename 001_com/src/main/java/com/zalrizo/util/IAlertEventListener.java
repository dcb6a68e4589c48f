package com.zalrizo.util;

/**
 * Listener interface to handle AlertEvent's.
 *
 */
public interface IAlertEventListener extends IEventListener<AlertEvent>
{
}
