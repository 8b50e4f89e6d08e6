// Stand-in for Tencent's QQ open SDK com.tencent.tauth.IUiListener: how a login result is delivered.
package com.tencent.tauth;

public interface IUiListener {
  void onComplete(Object response);

  void onError(UiError e);

  void onCancel();
}
