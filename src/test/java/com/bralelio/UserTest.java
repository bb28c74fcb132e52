/*
 * Exercises sign-up, login, logout, the current user kept across a new process, implicit users,
 * user attributes, removal, token sign-in and the user collection through the client from
 * Backend.client(). Callback forms pass a Backend.Outcome and read its result with get() or its
 * failure with error(), while synchronous forms return or throw directly. newProcess and
 * creatorSeenByTheService work as a pair: the first drops only the in-memory user, and the second
 * makes a real save so the id the service records as creator shows which identity the next request
 * carried.
 */
package com.bralelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralelio.exception.BralelioException;
import com.bralelio.persistence.EntityDict;
import com.bralelio.persistence.UserCollection;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserTest {

    /**
     * The random suffix gives every call a new username, which matters because a taken name is
     * refused at sign-up.
     */
    private static String name() {
        return "user-" + UUID.randomUUID();
    }

    /** What a new process of the application starts with: no user in memory, the disk as it was. */
    private static void newProcess(KCSClient client) {
        // Only the in-memory user is cleared, so the next request shows whether the client picks
        // the user back up from what it stored.
        client.setCurrentUser(null);
    }

    /** The id of the user that the service saw as the creator of a new entity. */
    private static String creatorSeenByTheService(KCSClient client) throws BralelioException {
        EntityDict entity = client.entity("notes");
        // The save is a real request, so the "_acl" creator it comes back with is the identity the
        // service attributed to the call.
        entity.save();
        // Assumes "_acl" comes back as a map holding a "creator" key; any other shape fails the
        // cast.
        return (String) ((Map<?, ?>) entity.getProperty("_acl")).get("creator");
    }

    @Test
    public void createsLogsInAndOutSyncAndAsync() throws Throwable {
        KCSClient client = Backend.client();
        String ada = name();
        Backend.Outcome<BralelioUser> created = new Backend.Outcome<BralelioUser>();
        // Callback sign-up makes the new user current: get() and getCurrentUser() are the same
        // instance.
        client.createUserWithUsername(ada, "analytical", created);
        assertSame(created.get(), client.getCurrentUser());
        assertEquals(ada, client.getCurrentUser().getUsername());
        // The synchronous sign-up also makes its user current, replacing ada.
        BralelioUser grace = client.userWithUsername(name(), "cobol");
        assertSame(grace, client.getCurrentUser());

        Backend.Outcome<BralelioUser> loggedIn = new Backend.Outcome<BralelioUser>();
        client.loginWithUsername(ada, "analytical", loggedIn);
        // Login hands back a different object with the same id as the created user, and that new
        // object becomes current.
        assertEquals(created.get().getId(), loggedIn.get().getId());
        assertSame(loggedIn.get(), client.getCurrentUser());
        // After a login the client holds that login's username and password.
        assertEquals(ada, client.getUser());
        assertEquals("analytical", client.getSecret());
        client.getCurrentUser().logout();
        assertNull(client.getCurrentUser());
        // A synchronous login returns the user, so grace can be current again after the logout.
        assertEquals(grace.getId(), client.loginWithUsername(grace.getUsername(), "cobol").getId());
        assertEquals(grace.getId(), client.getCurrentUser().getId());
    }

    @Test
    public void aWrongPasswordLogsNobodyIn() throws Throwable {
        KCSClient client = Backend.client();
        String ada = name();
        client.userWithUsername(ada, "analytical");
        // Ada is current after the sign-up above, yet a wrong password leaves no current user, and
        // the synchronous call returns without throwing.
        client.loginWithUsername(ada, "wrong");
        assertNull(client.getCurrentUser());
        Backend.Outcome<BralelioUser> async = new Backend.Outcome<BralelioUser>();
        client.loginWithUsername(ada, "wrong", async);
        // The callback path fails with BralelioException itself, not any subclass, and also leaves
        // nobody logged in.
        assertEquals(BralelioException.class, async.error().getClass());
        assertNull(client.getCurrentUser());
    }

    @Test
    public void theCurrentUserIsCachedOnDiskAndRestoredInANewProcess() throws Throwable {
        KCSClient client = Backend.client();
        // Sign-up and then login, so the current user is the one a login produced.
        BralelioUser ada = client.loginWithUsername(client.userWithUsername(name(), "pw").getUsername(), "pw");
        newProcess(client);
        // The request runs before getCurrentUser is read, so the service credits ada with no user
        // set in memory.
        assertEquals(ada.getId(), creatorSeenByTheService(client));
        assertEquals(ada.getId(), client.getCurrentUser().getId());
    }

    @Test
    public void aFirstRequestWithNobodyLoggedInMakesAnImplicitUser() throws Throwable {
        KCSClient client = Backend.client();
        // Logging out right after sign-up leaves nobody logged in on disk or in memory.
        client.userWithUsername(name(), "pw").logout();
        newProcess(client);
        // A request with no user creates an implicit user, which becomes current, gets a non-null
        // username and is credited as creator.
        String creator = creatorSeenByTheService(client);
        BralelioUser implicit = client.getCurrentUser();
        assertNotNull(implicit.getUsername());
        assertEquals(implicit.getId(), creator);
    }

    @Test
    public void theAuthHeaderIsTheAppsTheUsersOrTheToken() throws Throwable {
        KCSClient client = Backend.client();
        BralelioUser ada = client.userWithUsername(name(), "pw");
        // With no current user, the reachability check still succeeds.
        client.setCurrentUser(null);
        assertTrue(client.isBralelioReachable());

        // A user built locally, never logged in and holding only a username and password, still
        // makes requests count as ada's.
        BralelioUser byPassword = client.user();
        byPassword.setUsername(ada.getUsername());
        byPassword.setPassword("pw");
        client.setCurrentUser(byPassword);
        assertEquals(ada.getId(), creatorSeenByTheService(client));

        BralelioUser loaded = client.loginWithUsername(ada.getUsername(), "pw");
        // The password is changed only locally after login, yet the service still credits ada, so
        // requests after a login are not authenticated by the password the user object holds.
        loaded.setPassword("no longer sent");
        assertEquals(ada.getId(), creatorSeenByTheService(client));
        // Leaves the client with no current user.
        client.setCurrentUser(null);
    }

    @Test
    public void attributesAreSavedLoadedAndTheUserRemoved() throws Throwable {
        KCSClient client = Backend.client();
        BralelioUser ada = client.userWithUsername(name(), "pw");
        ada.setGivenName("Ada");
        ada.setSurName("Lovelace");
        ada.setEmail("ada@example.org");
        Backend.Outcome<BralelioUser> saved = new Backend.Outcome<BralelioUser>();
        // scalar() adapts the outcome to a single-value callback, which hands back the same
        // instance that was saved.
        ada.saveUser(saved.scalar());
        assertSame(ada, saved.get());

        BralelioUser again = client.loginWithUsername(ada.getUsername(), "pw");
        // The local email change is overwritten by loadUserAttributes, which brings back the
        // values saved above.
        again.setAttribute(BralelioUser.EMAIL_ATTR, "changed locally");
        Backend.Outcome<Void> loaded = new Backend.Outcome<Void>();
        again.loadUserAttributes(loaded.scalar());
        loaded.get();
        assertEquals("Ada", again.getGivenName());
        assertEquals("Lovelace", again.getSurName());
        assertEquals("ada@example.org", again.getEmail());

        again.remove();
        // Removing the current user also clears it from the client.
        assertNull(client.getCurrentUser());
        BralelioUser grace = client.userWithUsername(name(), "pw");
        Backend.Outcome<Void> removed = new Backend.Outcome<Void>();
        grace.remove(removed.scalar());
        removed.get();
        // A login for a removed account leaves no current user, which is how the test shows that
        // both the synchronous and the callback removal took effect.
        client.loginWithUsername(ada.getUsername(), "pw");
        assertNull(client.getCurrentUser());
        client.loginWithUsername(grace.getUsername(), "pw");
        assertNull(client.getCurrentUser());
    }

    @Test
    public void aSignInTokenLogsInTheUserTiedToIt() throws Throwable {
        KCSClient client = Backend.client();
        String token = UUID.randomUUID().toString();
        Backend.Outcome<BralelioUser> first = new Backend.Outcome<BralelioUser>();
        // A fresh token signs in a new user and makes it current, and the same token again yields
        // the same id.
        client.loginWithFacebookAccessToken(token, first);
        assertSame(first.get(), client.getCurrentUser());
        Backend.Outcome<BralelioUser> again = new Backend.Outcome<BralelioUser>();
        client.loginWithFacebookAccessToken(token, again);
        assertEquals(first.get().getId(), again.get().getId());
        assertEquals(first.get().getId(), creatorSeenByTheService(client));

        Backend.Outcome<BralelioUser> google = new Backend.Outcome<BralelioUser>();
        // The same token string given as a Google token yields another user, so sign-ins are tied
        // to the provider as well as the token.
        client.loginWithGoogleAuthToken(token, google);
        assertNotEquals(first.get().getId(), google.get().getId());
        assertSame(google.get(), client.getCurrentUser());
    }

    @Test
    public void aRefusedSignUpLeavesLaterSignInsWorking() throws Throwable {
        KCSClient client = Backend.client();
        String vera = name();
        // The first sign-up under this name succeeds, and the logout leaves nobody current.
        client.userWithUsername(vera, "rubin").logout();
        try {
            // Reusing the name must throw BralelioException, which the empty catch accepts.
            client.userWithUsername(vera, "again");
            fail("a taken name must be refused");
        } catch (BralelioException expected) {
        }
        Backend.Outcome<BralelioUser> signedIn = new Backend.Outcome<BralelioUser>();
        // After the refusal, a token sign-in still makes its user current and is credited by the
        // service.
        client.loginWithFacebookAccessToken(UUID.randomUUID().toString(), signedIn);
        assertSame(signedIn.get(), client.getCurrentUser());
        assertEquals(signedIn.get().getId(), creatorSeenByTheService(client));
    }

    @Test
    public void theUserCollectionListsAndFiltersUsers() throws Throwable {
        KCSClient client = Backend.client();
        String ada = name();
        client.userWithUsername(ada, "pw");
        client.userWithUsername(name(), "pw");
        UserCollection users = client.userCollection();
        Backend.Outcome<List<BralelioUser>> all = new Backend.Outcome<List<BralelioUser>>();
        // Outcome.list adapts the outcome to a list callback.
        users.allUsers(Backend.Outcome.list(all));
        int listed = all.get().size();
        // At least the two users created above are listed, but other users may exist, so only a
        // lower bound is checked.
        assertTrue(listed > 1);
        assertEquals(listed, users.allUsers().size());

        // Names from name() are unique, so filtering on "==" with ada's name matches exactly one
        // user in both the synchronous and the callback fetch.
        users.addFilterCriteria(BralelioUser.USERNAME_ATTR, "==", ada);
        assertEquals(ada, users.fetchUsers().get(0).getUsername());
        Backend.Outcome<List<BralelioUser>> fetched = new Backend.Outcome<List<BralelioUser>>();
        users.fetchUsers(Backend.Outcome.list(fetched));
        assertEquals(1, fetched.get().size());
        try {
            // An unknown operator is rejected as soon as it is added, with a RuntimeException,
            // before any request.
            users.addFilterCriteria(BralelioUser.USERNAME_ATTR, "~", ada);
            fail("an unknown operator must be refused");
        } catch (RuntimeException expected) {
        }
    }
}
