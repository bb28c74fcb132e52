package com.bralelio.push;

import android.app.Application;
import android.content.BroadcastReceiver;

import com.bralelio.BralelioSettings;
import com.bralelio.BralelioUser;
import com.bralelio.KCSClient;
import com.bralelio.util.ScalarCallback;

import java.util.ArrayList;
import java.util.List;

import pushservice.PushService;

/**
 * Registers the application with the device's push service and links the push id that it hands
 * back to the current user, under BralelioUser.PUSH_ID_ATTR.
 */
public class KCSPush {

    /**
     * Created eagerly. initialize must run before linkPushIdToCurrentUser, which reads client
     * without a null check.
     */
    private static final KCSPush instance = new KCSPush();

    private KCSClient client;
    private String pushId;
    private Class<? extends BroadcastReceiver> intentReceiver;
    private KCSPushNotificationBuilder notificationBuilder;

    public static KCSPush getInstance() {
        return instance;
    }

    public void initialize(KCSClient client) {
        this.client = client;
    }

    public void enablePushDeferPushIdLinking(Application application, BralelioSettings settings) {
        // Only keeps the id; linking it to a user waits for linkPushIdToCurrentUser.
        pushId = PushService.register(application, settings.getString(BralelioSettings.Option.APP_KEY));
    }

    /**
     * Adds the push id to the current user's push ids, unless it is there already, and saves the
     * user on the service in the background.
     */
    @SuppressWarnings("unchecked")
    public static void linkPushIdToCurrentUser() {
        final BralelioUser user = instance.client.getCurrentUser();
        // With no user, or no registration yet, there is nothing to link, so this returns without
        // saving.
        if (user == null || instance.pushId == null) {
            return;
        }
        final Object linked = user.getAttribute(BralelioUser.PUSH_ID_ATTR);
        // Works on a copy that is stored back with setAttribute; a missing or non-list attribute
        // starts a new list.
        final List<Object> pushIds = linked instanceof List
                ? new ArrayList<Object>((List<Object>) linked) : new ArrayList<Object>();
        // An id that is already present causes no change and no save.
        if (!pushIds.contains(instance.pushId)) {
            pushIds.add(instance.pushId);
            user.setAttribute(BralelioUser.PUSH_ID_ATTR, pushIds);
            // Success needs no action; a failure is only logged by ScalarCallback.
            user.saveUser(new ScalarCallback<BralelioUser>() {
                @Override
                public void onSuccess(BralelioUser result) {
                }
            });
        }
    }

    public void setIntentReceiver(Class<? extends BroadcastReceiver> intentReceiver) {
        this.intentReceiver = intentReceiver;
    }

    public void setNotificationBuilder(KCSPushNotificationBuilder notificationBuilder) {
        this.notificationBuilder = notificationBuilder;
    }
}
