package edu.ucsd.library.shared;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 *
 * A helper class for sending email
 *
 */

public class Mail 
{
    
    private String from = null;
    private String[] to = null;
    private String subject = null;
    private String content = null;
    private String smtp = null;
    private String type = null;
    
    /**
     *  A new mail object
     *
     *  @param from From address
     *  @param to To addresses
     *  @param subject Subject of mail
     *  @param content Text content of mail
     *  @param smtp Address of SMTP server
     */
    public Mail(String from,
                String[] to,
                String subject,
                String content,
                String smtp) 
    {
        this.from = from;
        this.to = to;
        this.subject = subject;
        this.content = content;
        this.smtp = smtp;
        this.type = "text/plain";
    }
    
    /**
     *  A new Mail object
     *
     *  @param from From address
     *  @param to To addresses
     *  @param subject Subject of mail
     *  @param content Text content of mail
     *  @param type MIME type of content
     *  @param smtp Address of SMTP server
     */
    public Mail(String from,
                String[] to,
                String subject,
                String content,
                String type,
                String smtp) 
    {
        this.from = from;
        this.to = to;
        this.subject = subject;
        this.content = content;
        this.smtp = smtp;
        this.type = type;
    }
    
    /**
     *  Send e-mail
     */
    public void send() 
        throws MessagingException, AddressException 
    {
        Properties props = new Properties();
        props.put("mail.smtp.host", smtp);
        Session session = Session.getInstance(props, null);
        InternetAddress[] dests = new InternetAddress[to.length];
        for (int i=0;i<to.length;i++) {
            dests[i] = new InternetAddress(to[i]);
        }
        Message message = new MimeMessage(session);
        message.setFrom(new InternetAddress(from));
        message.setRecipients(Message.RecipientType.TO, dests);
        message.setSubject(subject);
        message.setContent(content, type);
        Transport.send(message);
    }
    
    /**
     *  Sends mail with default of text/plain MIME type
     */
    public static void sendMail(String from,
                                String[] to,
                                String subject,
                                String content,
                                String smtp)
        throws MessagingException, AddressException
    {
        Mail m = new Mail(from, to, subject, content, smtp);
        m.send();
    }

    /**
     *  Sends mail with specified MIME type
     */
    public static void sendMail(String from,
                                String[] to,
                                String subject,
                                String content,
                                String type,
                                String smtp)
        throws MessagingException, AddressException 
    {
        Mail m = new Mail(from, to, subject, content, type, smtp);
        m.send();
    }

    public static void main(String[] args) {
        try {
            sendMail(args[0], new String[] {args[0]},
                     "Mail Test", "Test Message", "smtp.example");
        }
        catch (Exception ex) {
            System.out.println(ex);
        }
    }
}
