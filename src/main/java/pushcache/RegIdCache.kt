package pushcache

import android.content.Context

/** Keeps the last OPPO (HeyTap) push register id, so it survives restarts of the app. */
object RegIdCache {
  private const val PREFS = "oppo_push_cache"
  private const val KEY = "oppo_register_id"

  fun getRegIdFromLocal(context: Context): String? =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)

  fun saveRegIdToLocal(context: Context, registerId: String) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, registerId).apply()
  }
}
