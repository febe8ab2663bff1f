/*
 * Tests ARKMinter.mintArk against a MinterService started per test on port 0, read back through
 * getPort, with its state in a JUnit temporary folder. stop shuts the service down after each
 * test. A successful mint must match ARK, and the two failure cases (wrong password, nothing
 * listening) must give null rather than an exception.
 */
package edu.ucsd.library.resources;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.ucsd.library.stubs.arkminter.MinterService;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ARKMinter.mintArk against the minter stand-in on a free loopback port.
 */
public class ARKMinterTest
{
    /**
     * bb followed by 8 lower-case letters or digits, 10 characters in all, such as bb90000001.
     */
    private static final String ARK = "bb[0-9a-z]{8}";

    @TempDir
    Path dir;

    private MinterService service;

    @AfterEach
    public void stop()
    {
        if (service != null)
            service.stop();
    }

    private ARKMinter minter(String user, String password, String username, String passwd) throws Exception
    {
        // A null user and password start the service without a login check; non-null ones make it
        // demand them.
        service = new MinterService(0, user, password, new File(dir.toFile(), "state"));
        service.start();
        String base = "http://127.0.0.1:" + service.getPort();
        // The second URL is the login form ARKMinter posts username and passwd to.
        return new ARKMinter(base + "/nd/noidu_bd?mint+1", base + "/kb/customForm/j_security_check", username, passwd);
    }

    @Test
    public void mintsNewArkWithoutLogin() throws Exception
    {
        ARKMinter minter = minter(null, null, "", "");
        String first = minter.mintArk();
        String second = minter.mintArk();
        assertTrue(first.matches(ARK), first);
        assertTrue(second.matches(ARK), second);
        assertNotEquals(first, second);
    }

    @Test
    public void logsInWhenAsked() throws Exception
    {
        String ark = minter("dams", "secret", "dams", "secret").mintArk();
        assertTrue(ark.matches(ARK), ark);
    }

    @Test
    public void wrongPasswordGivesNoArk() throws Exception
    {
        assertNull(minter("dams", "secret", "dams", "wrong").mintArk());
    }

    @Test
    public void unreachableMinterGivesNoArk() throws Exception
    {
        // Port 1 on loopback has nothing listening, so the mint cannot connect and must return
        // null.
        assertNull(new ARKMinter("http://127.0.0.1:1/nd/noidu_bd?mint+1", "http://127.0.0.1:1/kb", "", "").mintArk());
    }
}
