package com.torteren.guardian

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A tiny theme toolkit: code-built views with rounded-rect + stroke shapes
  * and one ripple pattern, so the screens look cohesive without pulling
  * Material components into the layout hierarchy. */
object Ui {

  // ── Palette ───────────────────────────────────────────────────────────

  val PRIMARY: Int       = 0xFF00697A.toInt()
  val WINDOW_BG: Int     = 0xFFF4F6F8.toInt()
  val CARD_BG: Int       = 0xFFFFFFFF.toInt()
  val BORDER: Int        = 0xFFE2E7EA.toInt()
  val TEXT: Int          = 0xFF20282C.toInt()
  val TEXT_MUTED: Int    = 0xFF67737B.toInt()
  val BADGE: Int         = 0xFFC62828.toInt()
  /** Quoted-match snippet background, distinct from CARD_BG. */
  val SNIPPET_BG: Int    = 0xFFF2F4F5.toInt()

  /** Crisis-help resources card — a warm tint distinct from the neutral
    * cards so it reads as important without being alarming. */
  val CRISIS_BG: Int     = 0xFFFBEDEC.toInt()
  val CRISIS_TEXT: Int   = 0xFF8E2420.toInt()

  /** dp → px, for dimensions set in code. */
  fun dp(context: Context, v: Int): Int = (v * context.resources.displayMetrics.density).toInt()

  // ── Shape factory ─────────────────────────────────────────────────────

  fun rounded(context: Context, color: Int, radiusDp: Int, borderColor: Int? = null): GradientDrawable =
    GradientDrawable().apply {
      setColor(color)
      cornerRadius = dp(context, radiusDp).toFloat()
      if (borderColor != null) setStroke(dp(context, 1), borderColor)
    }

  // ── Components ────────────────────────────────────────────────────────

  /** A bordered, rounded, padded card appended to [parent], full width. */
  fun addCard(parent: LinearLayout): LinearLayout {
    val context = parent.context
    val card = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      background = rounded(context, CARD_BG, 12, BORDER)
      val p = dp(context, 14)
      setPadding(p, p, p, p)
    }
    parent.addView(
      card,
      LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        .apply { bottomMargin = dp(context, 12) },
    )
    return card
  }

  fun title(context: Context, text: String): TextView = TextView(context).apply {
    this.text = text
    textSize = 20f
    setTypeface(Typeface.DEFAULT_BOLD)
    setTextColor(TEXT)
  }

  fun body(context: Context, text: String): TextView = TextView(context).apply {
    this.text = text
    textSize = 15f
    setTextColor(TEXT)
  }

  fun secondary(context: Context, text: String): TextView = TextView(context).apply {
    this.text = text
    textSize = 13f
    setTextColor(TEXT_MUTED)
  }

  /** A small uppercase section header. */
  fun section(context: Context, text: String): TextView = TextView(context).apply {
    this.text = text.uppercase(Locale.US)
    textSize = 12f
    setTypeface(Typeface.DEFAULT_BOLD)
    setTextColor(TEXT_MUTED)
    letterSpacing = 0.06f
    setPadding(dp(context, 2), dp(context, 12), 0, dp(context, 6))
  }

  /** Muted centred text for an empty-state placeholder. */
  fun emptyState(context: Context, text: String): TextView = TextView(context).apply {
    this.text = text
    textSize = 15f
    setTextColor(TEXT_MUTED)
    gravity = Gravity.CENTER
    setPadding(0, dp(context, 32), 0, dp(context, 32))
  }

  /** Colored pill label. */
  fun chip(context: Context, text: String, color: Int): TextView = TextView(context).apply {
    this.text = text
    textSize = 12f
    setTypeface(Typeface.DEFAULT_BOLD)
    setTextColor(Color.WHITE)
    background = rounded(context, color, 20)
    setPadding(dp(context, 8), dp(context, 2), dp(context, 8), dp(context, 2))
  }

  fun primaryButton(context: Context, label: String, onClick: () -> Unit): Button =
    styledButton(context, label, PRIMARY, Color.WHITE, null, 0x40FFFFFF, onClick)

  fun secondaryButton(context: Context, label: String, onClick: () -> Unit): Button =
    styledButton(context, label, CARD_BG, PRIMARY, BORDER, 0x2200697A, onClick)

  private fun styledButton(
    context: Context,
    label: String,
    bg: Int,
    textColor: Int,
    border: Int?,
    rippleColor: Int,
    onClick: () -> Unit,
  ): Button = Button(context).apply {
    text = label
    isAllCaps = false
    textSize = 15f
    setTypeface(Typeface.DEFAULT_BOLD)
    setTextColor(textColor)
    stateListAnimator = null   // flat — skip the default elevation animator
    background = RippleDrawable(
      ColorStateList.valueOf(rippleColor),
      rounded(context, bg, 10, border),
      rounded(context, Color.WHITE, 10),   // mask
    )
    minHeight = 0
    minimumHeight = 0
    minWidth = 0
    minimumWidth = 0
    setPadding(dp(context, 16), dp(context, 9), dp(context, 16), dp(context, 9))
    setOnClickListener { onClick() }
  }

  fun input(context: Context, hintText: String): EditText = EditText(context).apply {
    hint = hintText
    textSize = 15f
    setTextColor(TEXT)
    setHintTextColor(TEXT_MUTED)
    background = rounded(context, CARD_BG, 8, BORDER)
    setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10))
  }

  fun checkBox(context: Context, label: String, checked: Boolean): CheckBox = CheckBox(context).apply {
    text = label
    textSize = 15f
    isChecked = checked
    setTextColor(TEXT)
    buttonTintList = ColorStateList.valueOf(PRIMARY)
  }

  // ── Formatting ────────────────────────────────────────────────────────

  /**
   * A coarse age for [epochSeconds] ("just now", "5 min ago", "2 h ago",
   * "yesterday", "3 days ago", then the date). [nowMs] defaults to the
   * current time.
   */
  fun relativeTime(epochSeconds: Long, nowMs: Long = System.currentTimeMillis()): String {
    if (epochSeconds <= 0L) return ""
    val sec = nowMs / 1000 - epochSeconds
    return when {
      sec < 60 -> "just now"
      sec < 3600 -> "${sec / 60} min ago"
      sec < 86400 -> "${sec / 3600} h ago"
      sec < 172800 -> "yesterday"
      sec < 604800 -> "${sec / 86400} days ago"
      else -> SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(epochSeconds * 1000))
    }
  }
}
