/*
 * Schedules each NotifyBean as a one-time WorkManager job named after its notify ID and delayed
 * until the bean's next hour:minute. It also saves the bean to NotifyStorage so TaskWorker can
 * load it by ID. setScheduleTime replaces any pending job of that name. resetScheduleTimeList
 * re-enqueues every stored bean but keeps jobs already pending. cancelWorker removes both the job
 * and the stored bean.
 */
package com.elvavo.knoll.notification;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.elvavo.knoll.bean.NotifyBean;
import com.elvavo.knoll.internal.NotifyStorage;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WorkerUtil {

    public static void cancelWorker(Context ctx, int notifyId) {
        WorkManager.getInstance(ctx).cancelUniqueWork(notifyId + "");
        NotifyStorage.removeById(notifyId);
    }

    public static void resetScheduleTimeList(Context ctx) {
        List<NotifyBean> notifyBeanList = NotifyStorage.loadAll();
        if (notifyBeanList != null && !notifyBeanList.isEmpty()) {
            notifyBeanList.forEach(notifyBean -> scheduleWork(ctx, notifyBean, 1));
        }
    }

    public static void setScheduleTime(Context ctx, NotifyBean notifyBean) {
        if (notifyBean == null) {
            return;
        }
        scheduleWork(ctx, notifyBean, 0);
    }

    private static void scheduleWork(Context ctx, NotifyBean notifyBean, int way) {
        Calendar currentTime = Calendar.getInstance();
        Calendar targetTime = (Calendar) currentTime.clone();
        int hour = notifyBean.getHour();
        int minute = notifyBean.getMinute();
        targetTime.set(Calendar.HOUR_OF_DAY, hour);
        targetTime.set(Calendar.MINUTE, minute);
        targetTime.set(Calendar.SECOND, 0);
        targetTime.set(Calendar.MILLISECOND, 0);
        //每次调度时保存通知配置
        NotifyStorage.save(notifyBean);
        //如果目标时间已经过了，设置为第二天
        if (targetTime.before(currentTime)) {
            targetTime.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Example: at 21:30 with a 09:00 target, 09:00 today is already past, so the target moves
        // to tomorrow and the delay is 11.5 h = 41,400,000 ms; a target equal to now to the
        // millisecond is not before it and gives 0.
        long delayMillis = targetTime.getTimeInMillis() - currentTime.getTimeInMillis();

        Data data = new Data.Builder()
                .putInt(TaskWorker.NOTIFY_ID, notifyBean.getNotifyId())
                .build();
        OneTimeWorkRequest taskRequest = new OneTimeWorkRequest.Builder(TaskWorker.class)
                .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
                .setInputData(data)
                .build();
        // way 0, used by setScheduleTime, replaces the pending job; any other value
        // (resetScheduleTimeList passes 1) uses KEEP, leaving a pending job's timing untouched.
        if (way == 0) {
            WorkManager.getInstance(ctx).enqueueUniqueWork(notifyBean.getNotifyId() + "", ExistingWorkPolicy.REPLACE, taskRequest);
        } else {
            WorkManager.getInstance(ctx).enqueueUniqueWork(notifyBean.getNotifyId() + "", ExistingWorkPolicy.KEEP, taskRequest);
        }
    }

}
