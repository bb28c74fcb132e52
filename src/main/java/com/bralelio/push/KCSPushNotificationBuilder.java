package com.bralelio.push;

/**
 * An application's own way of building the notifications that push messages show; handed to
 * KCSPush through KCSClient.setPushNotificationBuilder.
 */
public interface KCSPushNotificationBuilder {
}
