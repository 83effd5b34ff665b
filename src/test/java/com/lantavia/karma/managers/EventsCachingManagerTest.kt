package com.lantavia.karma.managers

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EventsCachingManagerTest {

    @Test
    fun settingStateIsKeptPerFeatureAndSetting() {
        EventsCachingManager.init(RuntimeEnvironment.getApplication())
        EventsCachingManager.saveSettingState("applock", "enabled", "true")
        EventsCachingManager.saveSettingState("applock", "mode", "pin")

        assertEquals("true", EventsCachingManager.getSettingState("applock", "enabled"))
        assertEquals("pin", EventsCachingManager.getSettingState("applock", "mode"))
        assertEquals("", EventsCachingManager.getSettingState("antitheft", "enabled"))
    }
}
