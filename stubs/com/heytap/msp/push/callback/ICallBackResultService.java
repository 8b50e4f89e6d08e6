// Stand-in for the OPPO / HeyTap push SDK's com.heytap.msp.push.callback.ICallBackResultService (HeyTap
// push AAR >= 3.1, served by no registry): the answers of the push service.
package com.heytap.msp.push.callback;

public interface ICallBackResultService {
  void onRegister(int responseCode, String registerID, String packageName, String miniPackageName);

  void onUnRegister(int responseCode, String packageName, String miniPackageName);

  void onSetPushTime(int responseCode, String pushTime);

  void onGetPushStatus(int responseCode, int status);

  void onGetNotificationStatus(int responseCode, int status);

  void onError(int errorCode, String message, String packageName, String miniProgramPkg);
}
