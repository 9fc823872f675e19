/*
 * Runs each request started through an intent on one background thread and replies through the
 * Messenger carried by that intent. onStartCommand counts the request in pending and queues it.
 * The worker calls NetworkUtils, turns the returned map into JSON text under the Bundle key
 * result, sends it with the request's what, and then posts finishRequest to the main thread. The
 * service stops itself once the count returns to zero, and onDestroy shuts the executor down.
 */
package com.lanleza.tender.Service.AccessService;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.lanleza.tender.Constans.Constants;
import com.lanleza.tender.ISerializable.ISerializable;
import com.lanleza.tender.Utils.NetworkUtils.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 访问服务：在后台线程执行每个 http 请求，结果通过 Messenger 交给页面的 BSAccessHandler
 */
public class AccessService extends Service {
    private static final String CHANNEL_ID = "accessService";

    /**
     * A single thread runs requests one at a time, in the order they were started.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * finishRequest is posted through this main-thread handler, so pending is read and changed
     * only on the main thread (onStartCommand also runs there) and needs no locking.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // 尚未完成的请求数，为 0 时停止服务
    private int pending = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android 8.0+ 页面用 startForegroundService 启动本服务，必须转为前台服务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "温柔体贴", NotificationManager.IMPORTANCE_LOW));
            // After a foreground start, the app must call startForeground soon or the system stops
            // it. The channel has low importance, and creating a channel that already exists has
            // no effect.
            startForeground(1, new Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setContentTitle("温柔体贴")
                    .build());
        }
        ISerializable iSerializable = (ISerializable) intent.getSerializableExtra("iSerializable");
        Messenger messenger = intent.getParcelableExtra("messenger");
        pending++;
        executor.execute(() -> {
            try {
                Map<String, Object> result = request(iSerializable);
                Message message = Message.obtain();
                // The caller's handler tells replies apart by this what value.
                message.what = iSerializable.getWhat();
                Bundle bundle = new Bundle();
                bundle.putString("result", toJson(result));
                message.setData(bundle);
                messenger.send(message);
            } catch (RemoteException | JSONException e) {
                Log.i("温柔体贴", "AccessService 回复失败 " + e);
            }
            // Posted even when sending the reply failed with one of the caught exceptions, so the
            // pending count still drops.
            mainHandler.post(this::finishRequest);
        });
        return START_NOT_STICKY;
    }

    private Map<String, Object> request(ISerializable iSerializable) {
        // Any httpType other than Constants.HTTP_GET is sent as POST.
        if (iSerializable.getHttpType() == Constants.HTTP_GET) {
            return NetworkUtils.getInstance().GET(iSerializable.getGetType(), iSerializable.getMethod(), iSerializable.getParameters());
        }
        return NetworkUtils.getInstance().POST(iSerializable.getPostType(), iSerializable.getMethod(), iSerializable.getParameters());
    }

    /**
     * data 是 JSON 文本时按其值放入（对象、true/false），否则按原文字（如 no_data）
     */
    private String toJson(Map<String, Object> result) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : result.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
        Object data = result.get("data");
        if (data != null) {
            try {
                // Example: a data value with the text {"id":5} is stored as a nested object, so
                // the reply reads "data":{"id":5} instead of a quoted string. This overwrites the
                // copy of data that the loop above put in.
                json.put("data", new JSONTokener(data.toString()).nextValue());
            } catch (JSONException e) {
                json.put("data", data.toString());
            }
        }
        return json.toString();
    }

    private void finishRequest() {
        pending--;
        if (pending == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Removes the notification before stopping, on the same versions where
                // onStartCommand called startForeground.
                stopForeground(STOP_FOREGROUND_REMOVE);
            }
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }
}
