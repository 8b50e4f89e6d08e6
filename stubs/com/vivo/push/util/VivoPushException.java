// Stand-in for the vivo push SDK's VivoPushException (vivo push AAR, served by no registry).
package com.vivo.push.util;

public class VivoPushException extends Exception {
  public VivoPushException(String message) {
    super(message);
  }
}
