/*
 * Builds one JavaMail session in the constructor from the host, port, timeouts and optional login,
 * then uses it for every send. Each send composes a plain-text message on that session and hands
 * it to Transport. A failed send is logged under the sender's name and not thrown, so callers get
 * no sign of it.
 */
package com.zalrizo.util;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends mail through an SMTP server, logging in when a login is given.
 */
public class MailSender implements IMailSender
{
    private final String name;
    private final Session session;

    /**
     * @param name          name of this sender, used in log lines
     * @param timeoutMillis connection and read timeout of the SMTP connection; 0 waits without
     *                      limit
     */
    public MailSender(String name, String smtpHost, int smtpPort, final String smtpLogin, final String smtpPassword, long timeoutMillis)
    {
        this.name = name;
        Properties props = new Properties();
        props.put("mail.smtp.host", smtpHost);
        props.put("mail.smtp.port", String.valueOf(smtpPort));
        // Both the connect and the read timeout take the same value.
        props.put("mail.smtp.connectiontimeout", String.valueOf(timeoutMillis));
        props.put("mail.smtp.timeout", String.valueOf(timeoutMillis));
        Authenticator authenticator = null;
        // Without a login, mail.smtp.auth stays unset and no authenticator is given, so the
        // session connects without logging in.
        if (smtpLogin != null)
        {
            props.put("mail.smtp.auth", "true");
            authenticator = new Authenticator()
            {
                @Override
                protected PasswordAuthentication getPasswordAuthentication()
                {
                    return new PasswordAuthentication(smtpLogin, smtpPassword);
                }
            };
        }
        // getInstance makes a new session rather than the shared default one, so senders for
        // different servers keep their own settings.
        session = Session.getInstance(props, authenticator);
    }

    public void send(InternetAddress from, String subject, String body, InternetAddress[] to, boolean highPriority)
    {
        try
        {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(from);
            message.setRecipients(Message.RecipientType.TO, to);
            message.setSubject(subject);
            message.setText(body);
            message.setSentDate(new Date());
            // Without high priority no X-Priority header is set.
            if (highPriority)
                message.setHeader("X-Priority", "1");
            Transport.send(message);
        }
        catch (MessagingException e)
        {
            // The failure is only logged.
            GlobalSystem.getLogFacility().error().write(name + ": cannot send mail '" + subject + "'", e);
        }
    }
}
