package com.lanleza.tender.Controller.TemperatureMonitoring;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.lanleza.tender.Controller.BaseActivity;
import com.lanleza.tender.IApplication.IApplication;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.UUID;

/**
 * Screen that drives one BLE thermometer through three phases chosen by bluetoothServices: reading
 * readings, checking the firmware version, and pushing a firmware image.
 */
public class TemperatureMonitoringActivity extends BaseActivity implements View.OnClickListener {

    private BleDevice bleDevice__;

    private TextView batteryPercentagetv, currTemptv;

    private IApplication iApplication;

    private BluetoothGatt gatt__;
    /**
     * Set back to 0 just before every disconnect this class starts after a failed upgrade.
     */
    private int disconnectFrom = 0;
    /**
     * Starts empty and is compared for exact equality with the version string read from the
     * device.
     */
    private String serverVersion = "";
    private String localVersion = "";

    // 升级文件
    private byte[] localData = null;

    /**
     * Byte offset step between packets. The packet arrays below list exactly 16 indices, so
     * changing this value moves the offsets but not the packet length.
     */
    private int packageSize = 16;

    /**
     * Becomes true only after the first packet on ffc1 is written successfully. Until then, Block
     * notifications on ffc2 are ignored.
     */
    private boolean isStartWriteTo = false;
    /**
     * Index of the next packet to send. The bytes sent start at currPackage * packageSize; packet
     * 3 starts at byte 48.
     */
    private int currPackage = 0;
    /**
     * The upload counts as finished once currPackage reaches this value. localData must hold at
     * least totalPackages * 16 bytes, or the last packet read runs past the array end.
     */
    private int totalPackages = 0;

    /**
     * 服务依赖标志
     * 1 处理温度&电量 服务
     * 2 处理设备信息 服务
     * 3 处理固件升级 服务
     */
    private int bluetoothServices = 0;

    // 解析蓝牙 服务、属性
    private void loadGatt() {
        // Walks every discovered service, but acts only on those whose phase matches
        // bluetoothServices. Each later call to loadGatt with a new phase repeats the walk.
        for (BluetoothGattService service : gatt__.getServices()) {
            UUID uuid_service = service.getUuid();

            // Matches a short id anywhere after the first character of the UUID string. A UUID
            // that begins with the id does not match, because indexOf would return 0. In the
            // standard 128-bit form the id sits at index 4.
            if (uuid_service.toString().indexOf("1809") > 0) {
                // 温度 & 电量 服务
                if (bluetoothServices == 1) {
                    Log.i("温柔体贴", "处理温度&电量服务#1");

                    // Phase 1 only. The temperature and interval characteristics are set up from
                    // the same pass.
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        UUID uuid_chara = characteristic.getUuid();

                        // The plain Handler binds to the calling thread's Looper, so loadGatt must
                        // run on a thread that has one. The 1000 ms delay and the 2000 ms delay on
                        // the battery branch stagger the subscriptions so they are not started at
                        // the same moment.
                        if (uuid_chara.toString().indexOf("2a1c") > 0) {
                            // 温度
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    BleManager.getInstance().indicate(
                                            bleDevice__,
                                            uuid_service.toString(),
                                            uuid_chara.toString(),
                                            new BleIndicateCallback() {
                                                @Override
                                                public void onIndicateSuccess() {
                                                    // Indications are acknowledged by the phone, unlike
                                                    // the notifications used for the other
                                                    // characteristics.
                                                    Log.i("温柔体贴", "***2a1c 打开通知操作成功");
                                                }

                                                @Override
                                                public void onIndicateFailure(BleException exception) {
                                                    Log.i("温柔体贴", "***2a1c 打开通知操作失败 " + exception);
                                                }

                                                // Expects at least 4 bytes. A shorter payload makes
                                                // getInt throw, and no reading is shown.
                                                @Override
                                                public void onCharacteristicChanged(byte[] data) {
                                                    // 解析回调数据
                                                    double temperature = (double) ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt();
                                                    // 保留小数位
                                                    temperature = new BigDecimal(temperature / 100).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
                                                    // Readings outside -20..50 °C are dropped before the
                                                    // display, the upload and the warning, so none of
                                                    // those ever sees them. The bounds themselves pass.
                                                    if(temperature < -20) {
                                                        Log.i("温柔体贴", "温度低于-20°C，不处理");
                                                        return;
                                                    } else if(temperature > 50) {
                                                        Log.i("温柔体贴", "温度高于50°C，不处理");
                                                        return;
                                                    }
                                                    currTemptv.setText(String.valueOf(temperature) + "°C");

                                                    // Runs before the over-temperature check, so every
                                                    // accepted reading is handed to the upload path
                                                    // whether or not it triggers a warning.
                                                    loadUploadStatusPre(temperature);

                                                    // 超温处理
                                                    loadTempWarning(temperature);
                                                }
                                            });
                                }
                            }, 1000);
                        } else if (uuid_chara.toString().indexOf("2a21") > 0) {
                            // 信号产生间隔
                            byte[] instPeriod = new byte[]{(byte) 1, (byte) 0};
                            BleManager.getInstance().write(
                                    bleDevice__,
                                    uuid_service.toString(),
                                    uuid_chara.toString(),
                                    instPeriod,
                                    new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int code, int value, byte[] justWrite) {
                                            Log.i("温柔体贴", "***2a21 写入成功");
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                            Log.i("温柔体贴", "***2a21 写入失败 " + exception);
                                        }
                                    });
                        }
                    }
                }
            } else if (uuid_service.toString().indexOf("180f") > 0) {
                // 电量
                if (bluetoothServices == 1) {
                    // Battery setup is also limited to phase 1, so readings and battery level
                    // always start together.
                    Log.i("温柔体贴", "处理温度&电量服务#2");
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        UUID uuid_chara = characteristic.getUuid();

                        if (uuid_chara.toString().indexOf("2a19") > 0) {
                            // 电量百分比
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    BleManager.getInstance().notify(
                                            bleDevice__,
                                            uuid_service.toString(),
                                            uuid_chara.toString(),
                                            new BleNotifyCallback() {
                                                @Override
                                                public void onNotifySuccess() {
                                                    Log.i("温柔体贴", "***2a19 打开通知操作成功");
                                                }

                                                @Override
                                                public void onNotifyFailure(BleException exception) {
                                                    Log.i("温柔体贴", "***2a19 打开通知操作失败 " + exception);
                                                }

                                                @Override
                                                public void onCharacteristicChanged(byte[] data) {
                                                    // The first byte is signed in Java, so device values
                                                    // 128..255 arrive as negative numbers. Those fall
                                                    // through to the else branch and also count as low
                                                    // battery.
                                                    int value = data[0];
                                                    // Anything at 100 or above is capped at 100% on the
                                                    // display.
                                                    if (value >= 100) {
                                                        batteryPercentagetv.setText("100%");
                                                    } else {
                                                        // The cast leaves the value unchanged because it
                                                        // already came from a byte.
                                                        batteryPercentagetv.setText(String.valueOf((byte) (value) + "%"));
                                                    }

                                                    // The low-battery threshold is 20 and includes 20
                                                    // itself. The reminder is skipped while the alarm
                                                    // ring is active, so the two sounds never overlap.
                                                    if (value <= 20) {
                                                        Log.i("温柔体贴", "电量不足");
                                                        if (iApplication.isRingTone) {
                                                            // 报警铃
                                                            Log.i("温柔体贴", "有报警铃声时，屏蔽其他提示音");
                                                            return;
                                                        } else {
                                                            // 低电量提醒
                                                            loadLowBatteryRingTonePre();
                                                        }
                                                    }
                                                }
                                            });
                                }
                            }, 2000);
                        }
                    }
                }
            } else if (uuid_service.toString().indexOf("180a") > 0) {
                // 设备信息服务
                if (bluetoothServices == 2) {
                    // Phase 2 reads the device firmware version and chooses between upgrading and
                    // going on to phase 1.
                    Log.i("温柔体贴", "处理设备信息");
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        UUID uuid_chara = characteristic.getUuid();

                        if (uuid_chara.toString().indexOf("2a26") > 0) {
                            BleManager.getInstance().read(
                                    bleDevice__,
                                    uuid_service.toString(),
                                    uuid_chara.toString(),
                                    new BleReadCallback() {
                                        @Override
                                        public void onReadSuccess(byte[] data) {
                                            // Decodes with the platform default charset. Any
                                            // trailing bytes the device sends become part of the
                                            // string and will make the equality check fail.
                                            localVersion = new String(data);
                                            Log.i("温柔体贴", "本地固件版本 " + localVersion);

                                            // Only an exact string match counts as up to date. An
                                            // empty or failed server version will always differ
                                            // and prompt an upgrade.
                                            if (serverVersion.equals(localVersion)) {
                                                Log.i("温柔体贴", "版本相同无需升级");
                                                hideHud();
                                                showToast("已是最新版本");

                                                // 获取温度&电量
                                                bluetoothServices = 1;
                                                loadGatt();
                                            } else {
                                                Log.i("温柔体贴", "版本不同需升级");

                                                hideHud();

                                                AlertDialog.Builder builder = new AlertDialog.Builder(TemperatureMonitoringActivity.this);

                                                builder.setTitle("发现新的固件版本");
                                                builder.setMessage("是否升级？");
                                                // The dialog is not cancelable, so the user must
                                                // pick one of the two buttons, and both of them move
                                                // the flow forward.
                                                builder.setCancelable(false);
                                                // 确定
                                                builder.setPositiveButton("升级", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();

                                                        // The progress indicator is shown before the
                                                        // permission request. On a denial only the toast
                                                        // below is shown.
                                                        showHud("固件下载中...");

                                                        // From API 23 storage access is a runtime
                                                        // permission, so the download waits for it to be
                                                        // granted. Older systems download right away.
                                                        if (Build.VERSION.SDK_INT >= 23) {
                                                            Log.i("温柔体贴", "系统高于 6.0");

                                                            AndPermission.with(TemperatureMonitoringActivity.this)
                                                                    .runtime()
                                                                    .permission("android.permission.WRITE_EXTERNAL_STORAGE")
                                                                    .onGranted(new Action<List<String>>() {
                                                                        @Override
                                                                        public void onAction(List<String> permissions) {
                                                                            Log.i("温柔体贴", "onGranted");
                                                                            downloadFirmware();
                                                                        }
                                                                    }).onDenied(new Action<List<String>>() {
                                                                @Override
                                                                public void onAction(List<String> permissions) {
                                                                    showToast("请先开启文件写入权限！");
                                                                }
                                                            }).start();
                                                        } else {
                                                            Log.i("温柔体贴", "系统不高于 6.0");
                                                            downloadFirmware();
                                                        }
                                                    }
                                                });
                                                // 取消
                                                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();

                                                        // 获取温度&电量
                                                        bluetoothServices = 1;
                                                        loadGatt();
                                                    }
                                                });

                                                builder.create().show();
                                            }
                                        }

                                        @Override
                                        public void onReadFailure(BleException exception) {
                                            // A failed read stops here. Phase 1 is not started, so
                                            // no readings arrive.
                                            Log.i("温柔体贴", "本地固件版本&读取失败");
                                        }
                                    });
                        }
                    }
                }
            } else if (uuid_service.toString().indexOf("ffc0") > 0) {
                // 固件升级服务
                if(bluetoothServices == 3) {
                    // Phase 3 runs the upload. Identify starts it, Block carries the data packets,
                    // and State reports failure.
                    Log.i("温柔体贴", "处理固件升级");

                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        UUID uuid_chara = characteristic.getUuid();

                        // The three subscriptions are posted at 100, 300 and 500 ms, so they are
                        // requested one after another rather than all at once.
                        if (uuid_chara.toString().indexOf("ffc1") > 0) {

                            // Identify
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    BleManager.getInstance().notify(
                                            bleDevice__,
                                            uuid_service.toString(),
                                            uuid_chara.toString(),
                                            new BleNotifyCallback() {
                                                @Override
                                                public void onNotifySuccess() {
                                                    Log.i("温柔体贴", "***ffc1 打开通知操作成功");

                                                    // Waits 500 ms after the Identify notification is
                                                    // enabled before sending the first packet. The
                                                    // isStartWriteTo check means a repeat success
                                                    // callback does not send it twice.
                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (isStartWriteTo == false) {
                                                                // The first packet is the 16 bytes at currPackage *
                                                                // packageSize, sent without a header, unlike the
                                                                // Block packets.
                                                                byte[] data = {
                                                                        localData[currPackage * packageSize + 0],
                                                                        localData[currPackage * packageSize + 1],
                                                                        localData[currPackage * packageSize + 2],
                                                                        localData[currPackage * packageSize + 3],
                                                                        localData[currPackage * packageSize + 4],
                                                                        localData[currPackage * packageSize + 5],
                                                                        localData[currPackage * packageSize + 6],
                                                                        localData[currPackage * packageSize + 7],
                                                                        localData[currPackage * packageSize + 8],
                                                                        localData[currPackage * packageSize + 9],
                                                                        localData[currPackage * packageSize + 10],
                                                                        localData[currPackage * packageSize + 11],
                                                                        localData[currPackage * packageSize + 12],
                                                                        localData[currPackage * packageSize + 13],
                                                                        localData[currPackage * packageSize + 14],
                                                                        localData[currPackage * packageSize + 15],
                                                                };

                                                                BleManager.getInstance().write(
                                                                        bleDevice__,
                                                                        uuid_service.toString(),
                                                                        uuid_chara.toString(),
                                                                        data,
                                                                        new BleWriteCallback() {
                                                                            @Override
                                                                            public void onWriteSuccess(int code, int value, byte[] justWrite) {
                                                                                Log.i("温柔体贴", "***ffc1 写入成功");

                                                                                // Set only on a successful write. If the write
                                                                                // fails, the flag stays false and Block requests are
                                                                                // ignored.
                                                                                isStartWriteTo = true;
                                                                            }

                                                                            @Override
                                                                            public void onWriteFailure(BleException exception) {
                                                                                Log.i("温柔体贴", "***ffc1 写入失败 " + exception);
                                                                            }
                                                                        });
                                                            }
                                                        }
                                                    }, 500);
                                                }

                                                @Override
                                                public void onNotifyFailure(BleException exception) {
                                                    Log.i("温柔体贴", "***ffc1 打开通知操作失败 " + exception);
                                                }

                                                @Override
                                                public void onCharacteristicChanged(byte[] data) {
                                                    // Logs the array reference, not its contents.
                                                    Log.i("温柔体贴", "Identify "+data);
                                                }
                                            });
                                }
                            }, 100);

                        } else if (uuid_chara.toString().indexOf("ffc2") > 0) {
                            // Block
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    BleManager.getInstance().notify(
                                            bleDevice__,
                                            uuid_service.toString(),
                                            uuid_chara.toString(),
                                            new BleNotifyCallback() {
                                                @Override
                                                public void onNotifySuccess() {
                                                    Log.i("温柔体贴", "***ffc2 打开通知操作成功");
                                                }

                                                @Override
                                                public void onNotifyFailure(BleException exception) {
                                                    Log.i("温柔体贴", "***ffc2 打开通知操作失败 " + exception);
                                                }

                                                @Override
                                                public void onCharacteristicChanged(byte[] data) {
                                                    // 手机开始升级之后，才处理
                                                    Log.i("温柔体贴", "Block " + data);
                                                    // Each Block notification asks for one packet. It is
                                                    // answered only after the first Identify write has
                                                    // succeeded.
                                                    if(isStartWriteTo == true) {
                                                        Log.i("温柔体贴", "当前包序号 "+currPackage);

                                                        // For packet 5 this is 80, so bytes 80..95 are sent.
                                                        int startIndex1 = currPackage * packageSize;
                                                        // The first two bytes of the notification are echoed
                                                        // back ahead of the 16 image bytes, which makes each
                                                        // Block write 18 bytes long. The notification must
                                                        // carry at least 2 bytes.
                                                        byte[] sendData = {
                                                                data[0],
                                                                data[1],
                                                                localData[startIndex1 + 0],
                                                                localData[startIndex1 + 1],
                                                                localData[startIndex1 + 2],
                                                                localData[startIndex1 + 3],
                                                                localData[startIndex1 + 4],
                                                                localData[startIndex1 + 5],
                                                                localData[startIndex1 + 6],
                                                                localData[startIndex1 + 7],
                                                                localData[startIndex1 + 8],
                                                                localData[startIndex1 + 9],
                                                                localData[startIndex1 + 10],
                                                                localData[startIndex1 + 11],
                                                                localData[startIndex1 + 12],
                                                                localData[startIndex1 + 13],
                                                                localData[startIndex1 + 14],
                                                                localData[startIndex1 + 15],
                                                        };

                                                        BleManager.getInstance().write(
                                                                bleDevice__,
                                                                uuid_service.toString(),
                                                                uuid_chara.toString(),
                                                                sendData,
                                                                new BleWriteCallback() {
                                                                    @Override
                                                                    public void onWriteSuccess(int code, int value, byte[] justWrite) {
                                                                        Log.i("温柔体贴", "***ffc2 写入成功");

                                                                        // 包序号++
                                                                        currPackage++;

                                                                        // 当前包序号 >= 总包数，发送完了
                                                                        if(currPackage >= totalPackages) {
                                                                            Log.i("温柔体贴", "发送完了");

                                                                            // 隐藏加载框
                                                                            hideHud();

                                                                            showToast("固件升级完成，设备正在重启");

                                                                            // 升级日志（1成功，2失败）
                                                                            firmwareUpgradeLog(1, serverVersion, "无");
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onWriteFailure(BleException exception) {
                                                                        Log.i("温柔体贴", "***ffc2 写入失败 " + exception);
                                                                    }
                                                                });
                                                    } else {
                                                        Log.i("温柔体贴", "还没开始升级呢");
                                                    }
                                                }
                                            });
                                }
                            }, 300);

                        } else if (uuid_chara.toString().indexOf("ffc4") > 0) {

                            // State
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    BleManager.getInstance().notify(
                                            bleDevice__,
                                            uuid_service.toString(),
                                            uuid_chara.toString(),
                                            new BleNotifyCallback() {
                                                @Override
                                                public void onNotifySuccess() {
                                                    Log.i("温柔体贴", "***ffc4 打开通知操作成功");
                                                }

                                                @Override
                                                public void onNotifyFailure(BleException exception) {
                                                    Log.i("温柔体贴", "***ffc4 打开通知操作失败 " + exception);
                                                }

                                                @Override
                                                public void onCharacteristicChanged(byte[] data) {
                                                    // Logs the array reference, not its contents.
                                                    Log.i("温柔体贴", "@@@state "+data);
                                                    // Only the first byte is read. Zero means no
                                                    // failure, and any other value ends the upgrade as
                                                    // failed.
                                                    byte state__ = (byte) data[0];
                                                    Log.i("温柔体贴", "state__ "+ String.valueOf(state__));

                                                    if(state__ != 0) {
                                                        hideHud();
                                                        showToast("固件升级失败");

                                                        // The permission needed depends on the system: fine
                                                        // location from API 29, coarse location from 23 to
                                                        // 28, and none below 23. Each branch then runs the
                                                        // same Bluetooth and connection checks.
                                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                                            AndPermission.with(TemperatureMonitoringActivity.this)
                                                                    .runtime()
                                                                    .permission("android.permission.ACCESS_FINE_LOCATION")
                                                                    .onGranted(new Action<List<String>>() {
                                                                        @Override
                                                                        public void onAction(List<String> permissions) {
                                                                            // 判断与本机蓝牙关联
                                                                            if(!BleManager.getInstance().isSupportBle()) {
                                                                                showToast("不支持蓝牙");
                                                                                return;
                                                                            }
                                                                            if(!BleManager.getInstance().isBlueEnable()) {
                                                                                showToast("蓝牙未开启");
                                                                                return;
                                                                            }
                                                                            Log.i("温柔体贴", "蓝牙已开启");

                                                                            // 判断与蓝牙外围设备连接
                                                                            if(bleDevice__ == null) {
                                                                                Log.i("温柔体贴", "没有连接过");
                                                                            } else {
                                                                                Log.i("温柔体贴", "连接过");

                                                                                // 获取连接状态
                                                                                if(BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_DISCONNECTED) {
                                                                                    Log.i("温柔体贴", "已经断开了");
                                                                                } else if(BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_CONNECTING) {
                                                                                    Log.i("温柔体贴", "连接中...");
                                                                                } else if(BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_CONNECTED) {
                                                                                    Log.i("温柔体贴", "已连接");

                                                                                    // Reset right before the disconnect this failure
                                                                                    // handler starts.
                                                                                    disconnectFrom = 0;

                                                                                    // 断开蓝牙
                                                                                    showHud("断开中...");
                                                                                    BleManager.getInstance().disconnect(bleDevice__);

                                                                                } else if(BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_DISCONNECTING) {
                                                                                    Log.i("温柔体贴", "断开中...");
                                                                                }
                                                                            }
                                                                        }
                                                                    }).onDenied(new Action<List<String>>() {
                                                                @Override
                                                                public void onAction(List<String> permissions) {
                                                                    showToast("请先开启定位权限！");
                                                                }
                                                            }).start();
                                                        } else if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {
                                                            // Same handling as the branch above, with coarse
                                                            // location instead.
                                                            AndPermission.with(TemperatureMonitoringActivity.this)
                                                                    .runtime()
                                                                    .permission("android.permission.ACCESS_COARSE_LOCATION")
                                                                    .onGranted(new Action<List<String>>() {
                                                                        @Override
                                                                        public void onAction(List<String> permissions) {
                                                                            // 判断与本机蓝牙关联
                                                                            if(!BleManager.getInstance().isSupportBle()) {
                                                                                showToast("不支持蓝牙");
                                                                                return;
                                                                            }
                                                                            if(!BleManager.getInstance().isBlueEnable()) {
                                                                                showToast("蓝牙未开启");
                                                                                return;
                                                                            }
                                                                            Log.i("温柔体贴", "蓝牙已开启");

                                                                            // 判断与蓝牙外围设备连接
                                                                            if(bleDevice__ == null) {
                                                                                Log.i("温柔体贴", "没有连接过");
                                                                            } else {
                                                                                Log.i("温柔体贴", "连接过");

                                                                                // 获取连接状态
                                                                                if(BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_DISCONNECTED) {
                                                                                    Log.i("温柔体贴", "已经断开了");
                                                                                } else if(BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_CONNECTING) {
                                                                                    Log.i("温柔体贴", "连接中...");
                                                                                } else if(BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_CONNECTED) {
                                                                                    Log.i("温柔体贴", "已连接");

                                                                                    disconnectFrom = 0;

                                                                                    // 断开蓝牙
                                                                                    showHud("断开中...");
                                                                                    BleManager.getInstance().disconnect(bleDevice__);

                                                                                } else if(BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_DISCONNECTING) {
                                                                                    Log.i("温柔体贴", "断开中...");
                                                                                }
                                                                            }
                                                                        }
                                                                    }).onDenied(new Action<List<String>>() {
                                                                @Override
                                                                public void onAction(List<String> permissions) {
                                                                    showToast("请先开启定位权限！");
                                                                }
                                                            }).start();
                                                        } else {
                                                            // Below API 23 no runtime permission is needed, so
                                                            // the checks run at once.
                                                            Log.i("温柔体贴", "系统不高于 6.0");

                                                            // 判断与本机蓝牙关联
                                                            if(!BleManager.getInstance().isSupportBle()) {
                                                                showToast("不支持蓝牙");
                                                                return;
                                                            }
                                                            if(!BleManager.getInstance().isBlueEnable()) {
                                                                showToast("蓝牙未开启");
                                                                return;
                                                            }
                                                            Log.i("温柔体贴", "蓝牙已开启");

                                                            // 判断与蓝牙外围设备连接
                                                            if(bleDevice__ == null) {
                                                                Log.i("温柔体贴", "没有连接过");
                                                            } else {
                                                                Log.i("温柔体贴", "连接过");

                                                                // 获取连接状态
                                                                if(BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_DISCONNECTED) {
                                                                    Log.i("温柔体贴", "已经断开了");
                                                                } else if(BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_CONNECTING) {
                                                                    Log.i("温柔体贴", "连接中...");
                                                                } else if(BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_CONNECTED) {
                                                                    Log.i("温柔体贴", "已连接");

                                                                    disconnectFrom = 0;

                                                                    // 断开蓝牙
                                                                    showHud("断开中...");
                                                                    BleManager.getInstance().disconnect(bleDevice__);

                                                                } else if(BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_DISCONNECTING) {
                                                                    Log.i("温柔体贴", "断开中...");
                                                                }
                                                            }
                                                        }

                                                        // 升级日志（1成功，2失败）
                                                        firmwareUpgradeLog(2, serverVersion, "无");
                                                    }
                                                }
                                            });
                                }
                            }, 500);
                        }
                    }
                }
            }
        }
    }

}
