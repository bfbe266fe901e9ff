package com.torteren.guardian

import android.app.Activity

// SKELETON: to be written.
class ParentLoginActivity : Activity()
