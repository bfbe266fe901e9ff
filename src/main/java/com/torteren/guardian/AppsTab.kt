package com.torteren.guardian

import android.widget.LinearLayout

// SKELETON: to be written.
class AppsTab(private val host: ParentMainActivity) {
    fun render(container: LinearLayout) {}
    fun onApkPicked(uri: android.net.Uri?) {}
}
