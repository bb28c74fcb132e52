/*
 * Checks two JsonUtils paths under Robolectric, which supplies android.location.Location. A
 * Location under "_geoloc" must be written as a [longitude, latitude] array and read back as a
 * Location with the same coordinates. JsonObjectWrapper must read values and turn a missing key
 * into an IllegalStateException whose cause names that key.
 */
package com.bralelio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.location.Location;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {

    @Test
    public void aLocationGoesOutAsLongitudeLatitudeAndComesBackFromGeoloc() throws Exception {
        Location location = new Location("test");
        location.setLongitude(-71.06);
        location.setLatitude(42.36);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("_geoloc", location);
        JSONObject json = JsonUtils.toJson(map);
        // Longitude comes first (-71.06, then 42.36), the reverse of the usual
        // latitude-then-longitude order.
        assertEquals("{\"_geoloc\":[-71.06,42.36]}", json.toString());
        Location back = (Location) JsonUtils.mapFromJsonObject(json).get("_geoloc");
        assertEquals(-71.06, back.getLongitude(), 1e-9);
        assertEquals(42.36, back.getLatitude(), 1e-9);
    }

    @Test
    public void theWrapperCopiesAnObjectAndFailsUncheckedOnAMissingKey() throws Exception {
        JSONObject original = new JSONObject().put("a", 1);
        JsonObjectWrapper wrapper = new JsonObjectWrapper(original);
        assertEquals(1, wrapper.getInt("a"));
        try {
            wrapper.getString("missing");
            fail("a missing key must throw");
        } catch (IllegalStateException e) {
            // The check is on the cause's message, so the wrapped exception must mention the
            // missing key; that message also serves as the failure text.
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("missing"));
        }
    }
}
