package app.island

import android.content.Context

/** Keeps the last Xiaomi push registration id, so it survives restarts of the app. */
object RegIdCache {
  private const val PREFS = "xiaomi_push_cache"
  private const val KEY = "xiaomi_reg_id"

  fun get(context: Context): String? =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)

  fun save(context: Context, regId: String) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, regId).apply()
  }
}
