/*
 * Glide target used once a bitmap has loaded. It switches the given notification builder to a big
 * picture style and posts it again under the same notify id, replacing the notification already
 * shown. A cleared load does nothing, so the notification keeps its earlier form.
 */
package com.elvavo.knoll.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.elvavo.knoll.bean.NotifyBean;

public final class NotificationImageTarget extends CustomTarget<Bitmap> {
    public final NotificationCompat.Builder builder;
    public final Context context;
    public final NotifyBean notifyBean;

    public NotificationImageTarget(NotificationCompat.Builder builder, Context context, NotifyBean notifyBean) {
        this.builder = builder;
        this.context = context;
        this.notifyBean = notifyBean;
    }

    @Override
    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
        builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(resource));
        // This re-post only adds the picture, so it must not sound or vibrate a second time.
        builder.setOnlyAlertOnce(true);
        // Reusing getNotifyId makes the system update the existing notification instead of adding
        // a second one.
        NotificationManagerCompat.from(context).notify(notifyBean.getNotifyId(), builder.build());
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
    }
}
