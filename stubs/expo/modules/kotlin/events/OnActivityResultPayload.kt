// Stand-in for expo-modules-core 57: what OnActivityResult receives.
package expo.modules.kotlin.events

import android.content.Intent

data class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)
