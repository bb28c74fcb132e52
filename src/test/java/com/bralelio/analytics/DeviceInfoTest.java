/*
 * Checks that the device-info header has four space-separated parts: the device model after a
 * slash in the first part, with its spaces replaced by underscores, "Android" in the second, and a
 * fourth part equal to properties[9]. The first device property is the app name, taken from the
 * package name after its last dot, so "com.example.app" gives "app".
 */
package com.bralelio.analytics;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void theHeaderNamesTheDeviceAndTheAppNameIsThePackagesLastPart() {
        String header = DeviceInfo.getBralelioDeviceInfoHeader(RuntimeEnvironment.getApplication());
        String[] parts = header.split(" ");
        assertEquals(4, parts.length);
        assertEquals(Build.MODEL.replace(" ", "_"), parts[0].split("/")[1]);
        assertEquals("Android", parts[1]);
        String[] properties = DeviceInfo.getDeviceProperties(RuntimeEnvironment.getApplication());
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        assertEquals(packageName.substring(packageName.lastIndexOf('.') + 1), properties[0]);
        assertEquals(parts[3], properties[9]);
    }
}
