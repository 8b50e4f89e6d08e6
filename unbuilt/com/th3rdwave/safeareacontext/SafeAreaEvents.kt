/*
 * dispatchEvent passes its arguments on to sendEvent. sendEvent gets a dispatcher for the view's
 * id from its ReactContext and dispatches a b_2 event built from that context, the id, the insets
 * and the edges.
 */
package com.th3rdwave.safeareacontext

import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.UIManagerHelper

internal fun dispatchEvent(
  view: f_2,
  insets: a_2,
  edges: c_2,
) {
  sendEvent(view, insets, edges)
}

private fun sendEvent(
  view: f_2,
  insets: a_2,
  edges: c_2,
) {
  // Throws ClassCastException if the view's context is not a ReactContext.
  val reactContext = view.context as ReactContext
  val viewId = view.id
  val dispatcher =
    UIManagerHelper.d(
      reactContext,
      viewId,
    )

  // No dispatcher may be available; the event is dropped then.
  dispatcher?.dispatchEvent(
    b_2(
      r_2.b(reactContext),
      viewId,
      insets,
      edges,
    ),
  )
}
