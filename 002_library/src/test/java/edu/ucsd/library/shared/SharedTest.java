/*
 * Checks the shared helpers: Mail against a local GreenMail SMTP server, IpUtil's range matching
 * and Text.pairpath. The mail test swaps System.out to capture what Mail.main prints for a bad
 * address. In finally it restores System.out and stops the server, so later tests keep their
 * output and port 25 is released.
 */
package edu.ucsd.library.shared;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

class SharedTest
{
    /** smtp.example is 127.0.0.1 by the hosts file the surefire argLine names. */
    @Test
    void mailSendsThroughSmtpExample() throws Exception {
        GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            Mail.main(new String[] {"ann@library.example"});
            MimeMessage m = smtp.getReceivedMessages()[0];
            assertEquals("Mail Test", m.getSubject());
            assertEquals("ann@library.example", m.getFrom()[0].toString());
            assertEquals("Test Message", GreenMailUtil.getBody(m));

            Mail.sendMail("lib@library.example", new String[] {"a@x.example", "b@x.example"}, "S", "<p>hi</p>",
                "text/html", "smtp.example");
            // One message from main, plus one for each of the two recipients of sendMail, makes
            // three.
            assertEquals(3, smtp.getReceivedMessages().length);
            assertTrue(smtp.getReceivedMessages()[1].getContentType().startsWith("text/html"));

            System.setOut(new PrintStream(buf, true));
            // An address that cannot be parsed makes main print the exception rather than throw
            // it; the final assertion reads that output from the buffer.
            Mail.main(new String[] {"not an address"});
        } finally {
            System.setOut(old);
            smtp.stop();
        }
        assertTrue(buf.toString().startsWith("javax.mail.internet.AddressException"), buf.toString());
    }

    @Test
    void ipUtilMatchesPrefixAndLastPartRanges() {
        // Entries are separated by ';' and 10-20 is a range on the last part, so .10 and .20 are
        // inside and .21 is not; a different third part, as in .2.15, never matches.
        IpUtil ip = new IpUtil("132.239.1.10-20;132.239.1.99;10.0.0.5");
        assertTrue(ip.isIpInRange("132.239.1.10"));
        assertTrue(ip.isIpInRange("132.239.1.20"));
        assertTrue(ip.isIpInRange("132.239.1.99"));
        assertFalse(ip.isIpInRange("132.239.1.21"));
        assertFalse(ip.isIpInRange("132.239.2.15"));
        assertTrue(IpUtil.isIpInRange("10.0.0.5", "10.0.0.5"));
        // A null range list matches nothing.
        assertFalse(new IpUtil(null).isIpInRange("10.0.0.5"));
        // an IPv6 client address is not in an IPv4 range
        assertFalse(ip.isIpInRange("0:0:0:0:0:0:0:1"));
    }

    @Test
    void pairpathTakesTwoCharactersAtATime() {
        assertEquals("bb/12/34/5", Text.pairpath("bb12345"));
        assertEquals("ab/cd", Text.pairpath("abcd"));
        assertNull(Text.pairpath(null));
    }
}
