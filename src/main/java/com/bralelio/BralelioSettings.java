package com.bralelio;

import java.util.EnumMap;
import java.util.Map;

/**
 * The settings a KCSClient is created with: the application's key and secret, and the base URL of
 * the service (scheme, host and port, for example "https://host:443").
 */
public class BralelioSettings {

    public enum Option { APP_KEY, APP_SECRET, BASE_URL }

    /**
     * An option stores exactly what the constructor was given, null included. getString returns
     * null for a missing value.
     */
    private final Map<Option, String> values = new EnumMap<Option, String>(Option.class);

    public BralelioSettings(String appKey, String appSecret, String baseUrl) {
        values.put(Option.APP_KEY, appKey);
        values.put(Option.APP_SECRET, appSecret);
        values.put(Option.BASE_URL, baseUrl);
    }

    public String getString(Option option) {
        return values.get(option);
    }

    /**
     * Returned unchanged. Callers append paths such as "/blob/k", so it should end without a
     * slash.
     */
    public String httpsHostPortUrl() {
        return getString(Option.BASE_URL);
    }
}
