/*
 * A single no-argument notification that some step has finished.
 */
package com.elvavo.knoll.internal;

/** 单一结果通知。 */
public interface ResultCallback {
  void onResult();
}
