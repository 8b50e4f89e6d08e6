package garvetro

import android.content.Context

/** Keeps the last Honor push token, so it survives restarts of the app. */
object RegIdCache {
  private const val PREFS = "garvetro_push_cache"
  private const val KEY = "honor_push_token"

  fun getCachedToken(context: Context): String? =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)

  fun saveToken(context: Context, token: String) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, token).apply()
  }
}
