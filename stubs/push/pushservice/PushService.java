package pushservice;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the device's push service, which cannot be had here. It hands out one
 * registration (a push id) per application and app key, the same one each time they register
 * again, and delivers no messages.
 */
public final class PushService {

    private static final Map<String, String> registrations = new HashMap<String, String>();

    private PushService() {
    }

    public static synchronized String register(Context application, String appKey) {
        final String registration = application.getPackageName() + "/" + appKey;
        String pushId = registrations.get(registration);
        if (pushId == null) {
            pushId = UUID.randomUUID().toString();
            registrations.put(registration, pushId);
        }
        return pushId;
    }
}
