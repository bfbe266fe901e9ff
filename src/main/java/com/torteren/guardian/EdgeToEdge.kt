/*
 * Pairs system-UI layout flags with an insets listener, so the view's own padding plus the bar
 * sizes keep content clear of the bars.
 */
package com.torteren.guardian

import android.app.Activity
import android.view.View

/** Lays the activity out behind the system bars and pads [view] by their insets. */
object EdgeToEdge {

    @Suppress("DEPRECATION")
    fun install(activity: Activity, view: View) {
        activity.window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        // The starting padding is captured once, so each insets pass adds to it instead of
        // stacking: padding 16 with a top inset of 24 gives 40 on every pass.
        val left = view.paddingLeft
        val top = view.paddingTop
        val right = view.paddingRight
        val bottom = view.paddingBottom
        view.setOnApplyWindowInsetsListener { v, insets ->
            v.setPadding(
                left + insets.systemWindowInsetLeft, top + insets.systemWindowInsetTop,
                right + insets.systemWindowInsetRight, bottom + insets.systemWindowInsetBottom,
            )
            insets
        }
    }
}
