/*
 * Mutable IMailEvent bean: the five-argument constructor builds an event in one step, while the
 * no-argument constructor plus setters let the mail grouper fill a merged event field by field.
 */
package com.zalrizo.util.bufevents.email;

public class PlainMailEvent implements IMailEvent {
    private String to;
    private String from;
    private String subject;
    private String body;
    private boolean highPriority;

    /**
     * All strings start null and highPriority false until a setter runs.
     */
    public PlainMailEvent() {
    }

    public PlainMailEvent( String to, String from, String subject, String body, boolean highPriority ) {
        super();
        this.to = to;
        this.from = from;
        this.subject = subject;
        this.body = body;
        this.highPriority = highPriority;
    }

    public String getBody() {
        return body;
    }
    public String getFrom() {
        return from;
    }
    public String getSubject() {
        return subject;
    }
    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public boolean isHighPriority() {
        return highPriority;
    }

    public void setHighPriority(boolean highPriority) {
        this.highPriority = highPriority;
    }
}
