package com.zalrizo.util;

import javax.mail.internet.InternetAddress;

/**
 * Sends mail messages.
 */
public interface IMailSender
{
    /**
     * Sends the message; a failure is logged, not thrown.
     */
    public void send(InternetAddress from, String subject, String body, InternetAddress[] to, boolean highPriority);
}
