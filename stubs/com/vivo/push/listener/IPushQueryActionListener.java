// Stand-in for the vivo push SDK's com.vivo.push.listener.IPushQueryActionListener (vivo push AAR,
// served by no registry): the answer to getRegId.
package com.vivo.push.listener;

public interface IPushQueryActionListener {
  void onSuccess(String regId);

  void onFail(Integer errCode);
}
