package com.norneVio.ADAgents;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeizuSplashActivityTest {

    @Test
    public void withoutExtrasHandsOverAtOnce() {
        MeizuSplashActivity activity = Robolectric.buildActivity(MeizuSplashActivity.class).setup().get();
        assertTrue(activity.isFinishing());
    }
}
