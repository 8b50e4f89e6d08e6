package brinonor.module

import android.content.Context

/** Keeps the last vivo push registration id, so it survives restarts of the app. */
object RegIdCache {
  private const val PREFS = "brinonor_push_cache"
  private const val KEY = "vivo_reg_id"

  fun get(context: Context): String? =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)

  fun put(context: Context, regId: String) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, regId).apply()
  }
}
