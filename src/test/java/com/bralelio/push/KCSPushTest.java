/*
 * Runs against the client that Backend supplies and checks three things. After enablePush, the
 * signed-in user's back-end record holds the push id that PushService.register gives for this
 * application and app key. The receiver class and notification builder handed to the client end up
 * in the KCSPush singleton. With no current user, push still turns on and no user gains a push id.
 */
package com.bralelio.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bralelio.Backend;
import com.bralelio.BralelioUser;
import com.bralelio.KCSClient;
import com.bralelio.persistence.UserCollection;

import java.lang.reflect.Field;
import java.util.UUID;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pushservice.PushService;

@RunWith(RobolectricTestRunner.class)
public class KCSPushTest {

    /**
     * Does nothing; it exists only so that a concrete receiver class can be passed to
     * setPushIntentReceiver and compared by identity.
     */
    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** The push ids that the back end holds for the user. */
    private static Object pushIds(KCSClient client, BralelioUser user) throws Throwable {
        // Filters the user collection to the user's id and reads the push id attribute of the
        // first user fetched, which stays null until something writes it.
        UserCollection users = client.userCollection();
        users.addFilterCriteria(BralelioUser.ID_ATTR, "==", user.getId());
        return users.fetchUsers().get(0).getAttribute(BralelioUser.PUSH_ID_ATTR);
    }

    /**
     * Reads a private field of the KCSPush singleton through reflection, so the test can see what
     * the client's setters passed on without needing a getter.
     */
    private static Object kept(String field) throws Exception {
        Field kept = KCSPush.class.getDeclaredField(field);
        kept.setAccessible(true);
        return kept.get(KCSPush.getInstance());
    }

    @Test
    public void enablingPushLinksTheDevicesPushIdToTheCurrentUser() throws Throwable {
        KCSClient client = Backend.client();
        Application application = RuntimeEnvironment.getApplication();
        BralelioUser ada = client.userWithUsername("ada-" + UUID.randomUUID(), "pw");
        assertTrue(client.enablePush(application));
        assertTrue(client.isPushEnabled());
        // The comparison below relies on registering again with the same application and app key
        // giving the same push id that enablePush obtained.
        String pushId = PushService.register(application, Backend.APP_KEY);
        // Polls at most 200 times, 50 ms apart (about ten seconds), allowing for the push id to
        // reach the user record only after enablePush has returned.
        for (int i = 0; i < 200 && pushIds(client, ada) == null; i++) {
            Thread.sleep(50);
        }
        // The attribute is expected to be a JSON array whose first element is this device's push
        // id.
        assertEquals(pushId, ((JSONArray) pushIds(client, ada)).getString(0));

        // An empty anonymous subclass is enough, since only its identity is checked.
        KCSPushNotificationBuilder builder = new KCSPushNotificationBuilder() { };
        client.setPushIntentReceiver(Receiver.class);
        client.setPushNotificationBuilder(builder);
        assertSame(Receiver.class, kept("intentReceiver"));
        assertSame(builder, kept("notificationBuilder"));
    }

    @Test
    public void withNobodyLoggedInPushIsEnabledAndNoUserChanged() throws Throwable {
        KCSClient client = Backend.client();
        BralelioUser ada = client.userWithUsername("ada-" + UUID.randomUUID(), "pw");
        // Clearing the current user right after creating ada leaves enablePush no user to update.
        // Both the local attribute and the back end's copy must therefore stay null.
        client.setCurrentUser(null);
        assertTrue(client.enablePush(RuntimeEnvironment.getApplication()));
        assertTrue(client.isPushEnabled());
        assertNull(ada.getAttribute(BralelioUser.PUSH_ID_ATTR));
        assertNull(pushIds(client, ada));
    }
}
