/*
 * Read-only view of one mail notification that the buffered mail dispatcher groups and sends.
 */
package com.zalrizo.util.bufevents.email;

public interface IMailEvent {
    public String getTo();
    public String getFrom();
    public String getSubject();
    public String getBody();
    public boolean isHighPriority();
}
