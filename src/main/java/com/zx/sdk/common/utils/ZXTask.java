/*
 * Runs a wrapped Runnable and catches any Throwable it throws, so the failure never leaves run. A
 * null task does nothing. When an error callback was given, the exception message is sent as a
 * message event and the exception is then passed on with a start-failed prefix.
 */
package com.zx.sdk.common.utils;

import com.zx.a.I8b7.m1;
import com.zx.a.I8b7.n2;
import com.zx.a.I8b7.y2;

public class ZXTask implements Runnable {
  private Runnable r;
  private a_2 errorCallback;

  public interface a_2 {
  }

  public ZXTask(Runnable r, a_2 errorCallback) {
    this.r = r;
    this.errorCallback = errorCallback;
  }

  @Override
  public void run() {
    try {
      if (null != r) {
        r.run();
      }
    } catch (Throwable e) {
      if (null != errorCallback) {
        ((y2) errorCallback).a.c.onMessage("MESSAGE_ON_ZXID_RECEIVED",
          m1.a(10008, e.getMessage()));

        n2.a(e, new StringBuilder().append("ZXCore start failed: "));
      }
    }
  }
}
