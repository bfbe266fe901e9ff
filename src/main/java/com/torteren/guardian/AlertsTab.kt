package com.torteren.guardian

import android.widget.LinearLayout

// SKELETON: to be written.
class AlertsTab(private val host: ParentMainActivity) {
    fun render(container: LinearLayout) {}
}
