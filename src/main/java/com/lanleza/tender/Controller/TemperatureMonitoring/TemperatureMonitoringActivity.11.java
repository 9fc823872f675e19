package com.lanleza.tender.Controller.TemperatureMonitoring;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import com.lanleza.tender.Controller.BaseActivity;
import com.lanleza.tender.IApplication.IApplication;
import com.lanleza.tender.ISerializable.ISerializable;
import com.lanleza.tender.R;
import com.lanleza.tender.Utils.CustomProgressDialog.CustomProgressDialog;
import com.lanleza.tender.Utils.DBUtils.DBUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 温柔体贴 体温监测
 */
public class TemperatureMonitoringActivity extends BaseActivity implements View.OnClickListener
{
    private ImageView highTempiv;
    private TextView highTemptv;
    private CustomProgressDialog m_pDialog;
    private IApplication iApplication;
    private DBUtils iDBUtils;
    // 记录状态报警集合
    private List<Double> warningSrc = new ArrayList<>();

    // 读取数据库中当天的报警记录并显示
    private void loadWarning(Date date, long timestamp, String key_value, double warning, final String day)
    {
        // 查询当天的报警记录
        Cursor warningCursor = iDBUtils.rawQuery("select * from UploadStatusWarning where trigger_time = ? order by sorted_key desc", new String[] {day});
        // 没有报警记录时显示正常
        if (!warningCursor.moveToFirst()) {
            // This branch and the next are mutually exclusive because both test moveToFirst on the
            // same cursor; the first only resets the view to the normal state.
            highTempiv.setBackgroundResource(R.drawable.temperature_monitoring_normal_temp);
            highTemptv.setText("疫情期间一定要保重身体健康,注意防护");
            highTemptv.setTextColor(getResources().getColor(R.color.cyanGreenColor));
        }
        // The cursor is non-empty here, so the loop reads every row; any temperature text that
        // does not parse as a number throws NumberFormatException and aborts the whole display.
        if (warningCursor.moveToFirst()) {
            // Cleared first so that repeated loads for the same activity do not accumulate
            // readings from an earlier query.
            warningSrc.clear();
            for (int i = 0; i < warningCursor.getCount(); i++) {
                warningCursor.moveToPosition(i);
                double currentTemperature = new Double(warningCursor.getString(warningCursor.getColumnIndex("temperature")));
                warningSrc.add(currentTemperature);
            }
            // 按温度从高到低排序（精确到0.1度）
            Comparator<Double> comparator = new Comparator<Double>() {
                @Override
                public int compare(Double o1, Double o2)
                {
                    // Both values are scaled by ten and truncated toward zero, so readings within
                    // the same 0.1 degree compare equal: 37.56 and 37.51 both become 375.
                    // Subtracting two such ints cannot overflow for body temperatures.
                    int obj1 = new Double(o1 * 10).intValue();
                    int obj2 = new Double(o2 * 10).intValue();
                    return obj2 - obj1;
                }
            };
            // Sorting descending means index 0 holds the highest reading, which the message below
            // reports; the count shown is the number of rows found for the day, not distinct
            // values.
            Collections.sort(warningSrc, comparator);
            highTempiv.setBackgroundResource(R.drawable.temperature_monitoring_high_temp);
            highTemptv.setText("高温预警:今日高温" + warningSrc.size() + "次,最高温度达" + warningSrc.get(0) + "°C");
            highTemptv.setTextColor(getResources().getColor(R.color.highTempColor__));
        }
    }

    // 显示HUD
    private void showHud(String text)
    {
        m_pDialog.setTips(text);
        m_pDialog.show();
    }

    // 隐藏HUD
    private void hideHud()
    {
        m_pDialog.dismiss();
    }

    // 弹Toast消息
    private void showToast(String msg)
    {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    // 获取手机状态栏高度
    public static int getStatusBarHeight(Context context)
    {
        Resources resources = context.getResources();
        // Looks up the platform dimension by name; if the lookup returns 0 the size call below
        // fails with a resource-not-found exception.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    // 获取屏幕宽度
    private int getScreenWidth(Context context)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    // dip转换像素
    private int dip2px(Context context, float dpValue)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest instead of truncating: 10dp at density
        // 2.75 gives 27.5 + 0.5 = 28px.
        return (int) (dpValue * scale + 0.5f);
    }

    // 像素转换dip
    private int px2dip(Context context, float pxValue)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding in reverse: 28px at density 2.75 gives about 10.18 + 0.5, cast to 10dp.
        return (int) (pxValue / scale + 0.5f);
    }

    // 回到上一页
    private void goBack()
    {
        // Removed from the application's activity list before finishing so the list does not keep
        // a reference to a finished activity.
        iApplication.removeSingleActivity(this);
        setResult(RESULT_CANCELED);
        finish();
    }

    // 通过一个页面类和数据进入下一页
    private void gotoNext(Class<?> cls, @Nullable ISerializable isValue)
    {
        Intent intent = new Intent(this, cls);
        intent.putExtra("iSerializable", isValue);
        startActivity(intent);
    }

    // 位置管理器
    private LocationManager locationManager;
    private String serverVersion = "";
    private String rawPath = "";
    private int bluetoothServices = 0;

    // 开始网络定位（每10秒、超出1000米更新一次），未授权时提示开启定位权限
    private void location__()
    {
        // From API 29 the fine location permission is checked; from 23 to 28 the coarse one is
        // checked. Below 23 permissions are granted at install, so updates start without a check.
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                showToast("请先开启定位权限！");
            } else {
                // Network provider updates arrive at most every 10 000 ms and only after moving
                // 1000 metres.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000 * 10, 1000, locationListener);
            }
        } else if (android.os.Build.VERSION.SDK_INT >= 23 && android.os.Build.VERSION.SDK_INT < 29) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                showToast("请先开启定位权限！");
            } else {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000 * 10, 1000, locationListener);
            }
        } else {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000 * 10, 1000, locationListener);
        }
    }

    // 停止定位
    private void removeUpdates__()
    {
        locationManager.removeUpdates(locationListener);
    }

    /**
     * 固件服务 - 固件广播接收者
     */
    private class FirmwareBR extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent == null) {
                return;
            }
            // getExtras is called before any null check on its result, so an intent without extras
            // throws here rather than returning.
            Bundle bundle = (Bundle) intent.getExtras().get("data");
            if (bundle == null) {
                return;
            }
            try {
                String obj = bundle.getString("result");
                JSONObject json = new JSONObject(obj);
                // The three state checks are independent ifs; a state other than success, failure
                // or error falls through silently and leaves the HUD showing.
                if (json.getString("state").equals("success")) {
                    String x_jwt = json.getString("x_jwt");
                    // The literal "no_x_jwt" marks a reply that carries no new token; any other
                    // value replaces the application-wide token.
                    if (!x_jwt.equals("no_x_jwt")) {
                        iApplication.x_jwt = x_jwt;
                    }
                    JSONObject data = json.getJSONObject("data");
                    serverVersion = data.getString("version");
                    Log.i("温柔体贴", "服务端固件版本 " + serverVersion);
                    rawPath = data.getString("rawPath");
                    Log.i("温柔体贴", "服务端固件地址 " + rawPath);
                    // The version and path are stored before loadGatt runs so that it can read
                    // them, and bluetoothServices is set to 2 to mark this step.
                    bluetoothServices = 2;
                    loadGatt();
                }
                if (json.getString("state").equals("failure")) {
                    hideHud();
                    showToast("检查更新失败");
                }
                if (json.getString("state").equals("error")) {
                    hideHud();
                    showToast("检查更新失败");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                hideHud();
                // A malformed reply is treated the same as a failed update check, so the HUD is
                // always dismissed on every handled outcome except unknown states.
                showToast("检查更新失败");
            }
        }
    }

    /**
     * 固件日志服务 - 固件日志广播接收者
     */
    private class FirmwareUpgradeLogBR extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent == null) {
                return;
            }
            Bundle bundle = (Bundle) intent.getExtras().get("data");
            if (bundle == null) {
                return;
            }
            try {
                String obj = bundle.getString("result");
                JSONObject json = new JSONObject(obj);
                if (json.getString("state").equals("success")) {
                    String x_jwt = json.getString("x_jwt");
                    if (!x_jwt.equals("no_x_jwt")) {
                        iApplication.x_jwt = x_jwt;
                    }
                    Log.i("温柔体贴", "升级日志@成功/失败~上传成功");
                }
                if (json.getString("state").equals("failure")) {
                    Log.i("温柔体贴", "升级日志@成功/失败~上传失败");
                }
                if (json.getString("state").equals("error")) {
                    Log.i("温柔体贴", "升级日志@成功/失败~上传失败");
                }
            } catch (JSONException e) {
                // Upload log results are only logged; no retry and no UI change happen on failure.
                Log.i("温柔体贴", "升级日志@成功/失败~上传失败");
            }
        }
    }

    /**
     * 文件工具 - 在外部存储的 temperature 目录下创建文件
     */
    private class FileUtils
    {
        private String path;                        // 文件路径

        public FileUtils()
        {
            // The directory is created once per FileUtils instance; the result of mkdirs is
            // ignored, so a failure only shows up later when the file is written.
            path = Environment.getExternalStorageDirectory().toString() + "/temperature";
            File file = new File(path);
            if(!file.exists()) {
                Log.i("温柔体贴", "创建文件夹 " + path);
                file.mkdirs();
            }
        }

        public File createFile(String fileName)
        {
            // Only builds the File object; nothing is created on disk until the caller writes to
            // it.
            File file = new File(path, fileName);
            return file;
        }
    }

    private Date date__;
    /**
     * These fields hold the last reading sent, so the failure path can resend it; a second upload
     * started before the reply arrives overwrites them and the retry resends the newer reading.
     */
    private long currentTimeMillis__ = 0L;
    private String dateStr__ = "";
    private double temperature__ = 0;

    /**
     * 体温计缓存记录 - 普通上报
     */
    private class UploadStatusBR extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            Bundle bundle = (Bundle) intent.getExtras().get("data");
            if (bundle == null) {
                return;
            }
            try {
                String obj = bundle.getString("result");
                JSONObject json = new JSONObject(obj);
                if (json.getString("state").equals("success")) {
                    String x_jwt = json.getString("x_jwt");
                    if (!x_jwt.equals("no_x_jwt")) {
                        iApplication.x_jwt = x_jwt;
                    }
                    Log.i("温柔体贴", "普通上报成功");
                }
                if (json.getString("state").equals("failure")) {
                    Log.i("温柔体贴", "普通上报失败");
                    // Every non-success outcome of the normal upload, including unparseable JSON,
                    // triggers exactly one resend.
                    uploadStatusByFailure(date__, currentTimeMillis__, dateStr__, temperature__);
                }
                if (json.getString("state").equals("error")) {
                    Log.i("温柔体贴", "普通上报失败");
                    uploadStatusByFailure(date__, currentTimeMillis__, dateStr__, temperature__);
                }
            } catch (JSONException e) {
                Log.i("温柔体贴", "普通上报失败");
                uploadStatusByFailure(date__, currentTimeMillis__, dateStr__, temperature__);
            }
        }
    }

    /**
     * 体温计缓存记录 - 普通上报失败后重发
     */
    private class UploadStatusByFailureBR extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            Bundle bundle = (Bundle) intent.getExtras().get("data");
            if (bundle == null) {
                return;
            }
            try {
                String obj = bundle.getString("result");
                JSONObject json = new JSONObject(obj);
                if (json.getString("state").equals("success")) {
                    String x_jwt = json.getString("x_jwt");
                    if (!x_jwt.equals("no_x_jwt")) {
                        iApplication.x_jwt = x_jwt;
                    }
                    Log.i("温柔体贴", "重发@@@普通上报成功");
                }
                if (json.getString("state").equals("failure")) {
                    // The resend receiver only logs failures and never retries again, which keeps
                    // a failing upload from looping.
                    Log.i("温柔体贴", "重发@@@普通上报失败");
                }
                if (json.getString("state").equals("error")) {
                    Log.i("温柔体贴", "重发@@@普通上报失败");
                }
            } catch (JSONException e) {
                Log.i("温柔体贴", "重发@@@普通上报失败");
            }
        }
    }

    /**
     * 报警上报 - 报警上报广播接收者
     */
    private class UploadStatusWarningBR extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            Bundle bundle = (Bundle) intent.getExtras().get("data");
            if (bundle == null) {
                return;
            }
            try {
                String obj = bundle.getString("result");
                JSONObject json = new JSONObject(obj);
                if (json.getString("state").equals("success")) {
                    String x_jwt = json.getString("x_jwt");
                    if (!x_jwt.equals("no_x_jwt")) {
                        iApplication.x_jwt = x_jwt;
                    }
                    Log.i("温柔体贴", "报警上报成功");
                }
                if (json.getString("state").equals("failure")) {
                    // Warning upload failures are logged only and are not retried.
                    Log.i("温柔体贴", "报警上报失败");
                }
                if (json.getString("state").equals("error")) {
                    Log.i("温柔体贴", "报警上报失败");
                }
            } catch (JSONException e) {
                Log.i("温柔体贴", "报警上报失败");
            }
        }
    }


}
