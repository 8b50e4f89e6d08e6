// Stand-in for the vivo push SDK's com.vivo.push.IPushActionListener (vivo push AAR, served by no
// registry): the answer to turnOnPush, 0 on success.
package com.vivo.push;

public interface IPushActionListener {
  void onStateChanged(int state);
}
