/*
 * WorkManager job that posts one stored notification, then deletes its record or schedules the
 * next run.
 */
package com.elvavo.knoll.notification;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.elvavo.knoll.bean.NotifyBean;
import com.elvavo.knoll.internal.NotificationPoster;
import com.elvavo.knoll.internal.NotifyStorage;
import com.elvavo.knoll.utils.LogUtil;

public class TaskWorker extends Worker {

    public static final String NOTIFY_ID = "NOTIFY_ID";

    public TaskWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public final Result doWork() {
        // A missing NOTIFY_ID yields 0, which is looked up like any other ID.
        int notifyId = getInputData().getInt(NOTIFY_ID, 0);
        NotifyBean notifyBean = NotifyStorage.getNotifyById(notifyId);
        NotificationPoster.post(getApplicationContext(), notifyBean);
        if (notifyBean != null) {
            // One-shot notifications leave storage; repeating ones are re-enqueued through
            // WorkerUtil for the same hour and minute.
            if (notifyBean.isOnlyOnce()) {
                LogUtil.d("cancelWorker:" + notifyId);
                NotifyStorage.removeById(notifyId);
            } else {
                LogUtil.d("setScheduleTime again");
                WorkerUtil.setScheduleTime(getApplicationContext(), notifyBean);
            }
        }
        // Success is returned in every case, so WorkManager never retries this run.
        return Result.success();
    }

}
