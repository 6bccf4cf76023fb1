package com.ralravex.dashcam.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {
    @Test
    public void projectResourcesAreLoaded() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.ralravex.dashcam.device", app.getPackageName());
        assertNotNull(app.getDrawable(R.mipmap.ic_launcher));
    }
}
