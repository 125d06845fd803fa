package com.lantero.held

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContent {
      // The screen gets only the app-private files directory, not a Context.
      HeldScreen(applicationContext.filesDir)
    }
  }
}
