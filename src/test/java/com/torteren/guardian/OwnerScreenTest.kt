package com.torteren.guardian

import android.app.admin.DevicePolicyManager
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OwnerScreenTest {

    private val app: Context = RuntimeEnvironment.getApplication()

    @Test
    fun notDeviceOwnerForwardsToLogin() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertEquals(ParentLoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun ownerScreenShowsStatus() {
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        shadowOf(dpm).setDeviceOwner(ComponentName(app, GuardianAdminReceiver::class.java))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val text = texts(activity.window.decorView).joinToString("\n")
        assertTrue(text, text.contains("Device owner: YES"))
    }

    private fun texts(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }
}
