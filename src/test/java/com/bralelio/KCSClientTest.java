/*
 * Checks the two reachability calls on the shared client, pingService and isBralelioReachable, in
 * their blocking and callback forms. It then checks that a stranger's credentials make both fail.
 */
package com.bralelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralelio.exception.BralelioException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KCSClientTest {

    @Test
    public void pingsTheServiceAndTheHostSyncAndAsync() throws Throwable {
        KCSClient client = Backend.client();
        assertTrue(client.pingService());
        assertTrue(client.isBralelioReachable());
        Backend.Outcome<Boolean> service = new Backend.Outcome<Boolean>();
        client.pingService(service);
        // Neither get is called until both calls have been made, so the two callbacks are awaited
        // together.
        Backend.Outcome<Boolean> host = new Backend.Outcome<Boolean>();
        client.isBralelioReachable(host);
        assertTrue(service.get());
        assertTrue(host.get());
    }

    @Test
    public void aPingThatTheServiceRefusesThrows() throws Throwable {
        KCSClient client = Backend.client();
        BralelioUser stranger = Backend.stranger(client);
        BralelioUser before = client.getCurrentUser();
        client.setCurrentUser(stranger);
        try {
            client.pingService();
            fail("a refused ping must throw");
        } catch (BralelioException e) {
            // The message starts with the step name and the 401 status the back end refused with.
            assertTrue(e.getMessage(), e.getMessage().startsWith("ping: 401"));
        } finally {
            client.setCurrentUser(before);
        }
        Backend.Outcome<Boolean> host = new Backend.Outcome<Boolean>();
        // The stranger is set again for the callback form. Its failure arrives through onFailure
        // and is read with error(), because get() would rethrow it.
        client.setCurrentUser(stranger);
        client.isBralelioReachable(host);
        assertEquals(BralelioException.class, host.error().getClass());
        // Restores the original user for the tests that follow on the shared client.
        client.setCurrentUser(before);
    }
}
