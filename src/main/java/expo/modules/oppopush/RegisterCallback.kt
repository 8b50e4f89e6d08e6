/*
 * Receives Heytap push SDK results for one registration attempt. onRegister trims the id. If the
 * code is 0 and the id is non-empty, it caches the id and passes it to onRegisterId. onRegister
 * and onError count down the latch so the waiting thread in OppoPushModule resumes; the other
 * callbacks only log.
 */
package expo.modules.oppopush

import android.content.Context
import android.util.Log
import com.heytap.msp.push.callback.ICallBackResultService
import java.util.concurrent.CountDownLatch
import pushcache.RegIdCache

class RegisterCallback(
  private val context: Context,
  private val onRegisterId: (String?) -> Unit,
  private val latch: CountDownLatch,
) : ICallBackResultService {
  /**
   * Releases the waiting thread without delivering an id, so the caller falls back to the cache.
   */
  override fun onError(code: Int, message: String?, extra1: String?, extra2: String?) {
    Log.e(
      "OppoPushModule",
      "onError code=$code message=$message extra1=$extra1 extra2=$extra2",
    )
    latch.countDown()
  }

  override fun onGetNotificationStatus(code: Int, status: Int) {
    Log.i("OppoPushModule", "onGetNotificationStatus code=$code status=$status")
  }

  override fun onGetPushStatus(code: Int, status: Int) {
    Log.i("OppoPushModule", "onGetPushStatus code=$code status=$status")
  }

  override fun onRegister(code: Int, registerID: String?, extra1: String?, extra2: String?) {
    val normalizedRegisterID = registerID?.trim()
    Log.i(
      "OppoPushModule",
      "onRegister code=$code registerIdPresent=${!normalizedRegisterID.isNullOrBlank()} extra1=$extra1 extra2=$extra2",
    )
    // A non-zero code or an empty id skips caching, yet the latch is still counted down, so the
    // waiter wakes with no id.
    if (code == 0 && !normalizedRegisterID.isNullOrEmpty()) {
      RegIdCache.saveRegIdToLocal(context, normalizedRegisterID)
      onRegisterId(normalizedRegisterID)
    }
    // Counting down a latch that is already at zero has no effect, so repeated callbacks do
    // nothing more.
    latch.countDown()
  }

  override fun onSetPushTime(code: Int, registerID: String?) {
    Log.i("OppoPushModule", "onSetPushTime code=$code value=$registerID")
  }

  override fun onUnRegister(code: Int, extra1: String?, extra2: String?) {
    Log.i("OppoPushModule", "onUnRegister code=$code extra1=$extra1 extra2=$extra2")
  }
}
