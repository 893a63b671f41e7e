/*
 * Passes the IBinder from a service connection to another thread through a queue that holds one
 * item; the bound flag is never changed by this class.
 */
package com.elvavo.knoll.internal;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * {@link ServiceConnection} 实现，将 IBinder 放入
 * {@link #binderQueue} 后由调用线程取出。
 */
public final class BinderConnection implements ServiceConnection {
    public boolean bound = false;
    public final LinkedBlockingQueue binderQueue = new LinkedBlockingQueue(1);

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // On a full queue offer returns false instead of blocking, so a second binder is dropped
        // while the first is still unread.
        binderQueue.offer(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {}
}
