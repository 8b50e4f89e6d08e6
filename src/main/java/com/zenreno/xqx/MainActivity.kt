package com.zenreno.xqx

import Bf.d_2
import Yc.o_2

import android.os.Build
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {

  /**
   * Returns the name of the main component to render.
   */
  protected fun mainComponentName(): String = "main"

  /**
   * Returns the activity delegate, wrapping a default delegate for the main component.
   */
  override fun L0(): ReactActivityDelegate =
      o_2(
          this,
          true,
          object : DefaultReactActivityDelegate(this, mainComponentName(), DefaultNewArchitectureEntryPoint.a()) {})

  // Up to API 30 the task is moved to the back instead of running the default back handling.
  override fun b() {
    if (Build.VERSION.SDK_INT <= 30) {
      if (!moveTaskToBack(false)) super.b()
      return
    }
    super.b()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    d_2.a.k(this@MainActivity)
    // Saved state is deliberately not restored.
    super.onCreate(null)
  }
}
