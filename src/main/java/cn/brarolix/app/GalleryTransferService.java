package cn.brarolix.app;

import app.core.UiTask;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs save-to-gallery transfers in the foreground. A caller puts the transfer into transfers under
 * a fresh id and starts this service with that id as the "transfer" extra; the service takes it out
 * of the map, runs it on its own worker and stops once the last running transfer has ended.
 */
public final class GalleryTransferService extends Service {
    public static final ConcurrentHashMap<String, Runnable> transfers = new ConcurrentHashMap<>();
    private static final String CHANNEL_ID = "brarolix-gallery-transfer";
    private static final int NOTIFICATION_ID = 4301;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Both counters are touched only on the main thread: here in onStartCommand and in
     * ActionRunnable 0, which UiTask 3 posts through mainHandler when a transfer ends.
     */
    public int activeTaskCount;
    public int lastStartId;

    /**
     * startForeground comes first on every start, even for an id that is no longer in the map,
     * because a service started with startForegroundService must call it in time or the app is
     * stopped. An unknown id stops the service only when no other transfer is running.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "保存到相册", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("正在保存到相册…")
            .setContentText("文件较大时需要等一会儿，完成后会自动关闭")
            .setOngoing(true)
            .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        lastStartId = startId;
        String transferId = intent == null ? null : intent.getStringExtra("transfer");
        Runnable transfer = transferId == null ? null : transfers.remove(transferId);
        if (transfer == null) {
            if (activeTaskCount == 0) stopSelfResult(startId);
            return START_NOT_STICKY;
        }
        activeTaskCount++;
        executor.execute(new UiTask(this, transfer, 3));
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Queued transfers still run to the end, since each one writes its own history entry.
     */
    @Override
    public final void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
}
