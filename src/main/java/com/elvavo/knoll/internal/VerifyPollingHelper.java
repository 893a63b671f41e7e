/*
 * Polls a verification call on the calling thread until a response passes the filter, the
 * availability check turns true, ten attempts are used, or the thread is interrupted. It returns
 * right after onSuccess with the matching response; every other exit ends with onFailure. Attempts
 * are five seconds apart, so the caller can block for about 45 seconds plus the time the calls
 * take.
 */
package com.elvavo.knoll.internal;

import com.elvavo.knoll.bean.ApiResponse;
import com.elvavo.knoll.utils.LogUtil;

public abstract class VerifyPollingHelper {

    public static void poll(String url, ApiCall call, ResponseFilter filter, RetryCallback callback, AvailabilityCheck availability) {
        int retryCount = 0;
        // If availability is already true on entry, no call is made and onFailure runs at once.
        while (!availability.isAvailable() && retryCount < 10) {
            try {
                ApiResponse response = call.run();
                if (response != null && filter.matches(response)) {
                    LogUtil.d("验证轮询命中结束条件, retryCount=" + retryCount + ", code=" + response.getCode());
                    callback.onSuccess(response);
                    return;
                }
            } catch (Exception e) {
                Throwable rootCause = e;
                // Walks to the deepest cause, stopping at a self-referencing cause so the walk
                // cannot loop forever.
                while (rootCause.getCause() != null && rootCause.getCause() != rootCause) {
                    rootCause = rootCause.getCause();
                }
                ErrorLogger.log(rootCause, new StringBuilder("验证轮询请求异常, request=").append(url)
                        .append(", exception=").append(e.getClass().getSimpleName()).append(", message=")
                        .append(e.getMessage()).append(", rootCause=").append(rootCause.getClass().getSimpleName())
                        .append(", rootMessage="));
            }
            retryCount++;
            // Checked before sleeping so that the tenth attempt, or availability gained meanwhile,
            // does not wait another five seconds.
            if (retryCount >= 10 || availability.isAvailable()) {
                break;
            }
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller, then gives up and reports failure.
                Thread.currentThread().interrupt();
                LogUtil.d("验证轮询线程被中断");
                break;
            }
        }
        LogUtil.e("验证轮询结束且未命中成功条件, retryCount=" + retryCount);
        callback.onFailure();
    }
}
