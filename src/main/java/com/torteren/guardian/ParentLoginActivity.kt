/*
 * Builds a one-card login screen in code: an empty password is refused locally, otherwise
 * ParentApi.login runs on a background thread and its Outcome is handled on the UI thread. On Ok
 * the returned token is saved in ParentStore, then ParentMainActivity starts and this screen
 * finishes; on Fail the error line shows the reason.
 */
package com.torteren.guardian

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/**
 * The parent's login: exchanges the account password for a parent
 * token, stores it and opens [ParentMainActivity].
 */
class ParentLoginActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pad = Ui.dp(this, 16)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            setBackgroundColor(Ui.WINDOW_BG)
            addView(Ui.title(this@ParentLoginActivity, getString(R.string.app_name)))
        }
        val card = Ui.addCard(root)
        card.addView(Ui.secondary(this, "Log in with the account password"))
        val password = Ui.input(this, "Password").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        card.addView(password, params())
        val error = TextView(this).apply { textSize = 14f; setTextColor(Ui.BADGE) }
        val login = Ui.primaryButton(this, "Log in") {
            val pw = password.text.toString()
            if (pw.isEmpty()) {
                Toast.makeText(this, "Enter the password", Toast.LENGTH_SHORT).show()
                return@primaryButton
            }
            error.text = ""
            // The login call blocks on the network, so it runs on a plain thread instead of the
            // main thread.
            Thread {
                val result = ParentApi.login(this, pw)
                runOnUiThread {
                    // The activity may be finishing or destroyed by the time the reply arrives;
                    // its views are then left alone.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    // A 401 is shown as a wrong password; any other failure shows the message
                    // carried by the Fail outcome.
                    when (result) {
                        is ParentApi.Outcome.Ok -> {
                            ParentStore(this).setToken(result.value)
                            startActivity(Intent(this, ParentMainActivity::class.java))
                            finish()
                        }
                        is ParentApi.Outcome.Fail -> error.text =
                            if (result.code == 401) "Wrong password" else "Login failed: ${result.message}"
                    }
                }
            }.start()
        }
        card.addView(login, params())
        card.addView(error, params())
        setContentView(root)
        EdgeToEdge.install(this, root)
    }

    /**
     * Full width and wrapping height (-1, -2), with an 8 dp gap above each child.
     */
    private fun params() = LinearLayout.LayoutParams(-1, -2).apply { topMargin = Ui.dp(this@ParentLoginActivity, 8) }
}
