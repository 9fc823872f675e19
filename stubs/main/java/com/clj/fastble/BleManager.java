// Stand-in for FastBle (not served by the registries): scan, connect, notify/indicate, read and
// write on the platform's android.bluetooth API. Every callback runs on the main thread.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public class BleManager {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long SCAN_TIME = 10000;
    private static final long CONNECT_TIME = 10000;
    private static BleManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new HashMap<>();
    private Application context;
    private BluetoothAdapter adapter;
    private boolean log;
    private int reConnectCount;
    private long reConnectInterval;
    private long operateTimeout = 5000;
    private BleScanState scanState = BleScanState.STATE_IDLE;
    private Runnable scanStop;

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    public void init(Application application) {
        context = application;
        adapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public BleManager enableLog(boolean enable) {
        log = enable;
        return this;
    }

    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = count;
        reConnectInterval = interval;
        return this;
    }

    public BleManager setOperateTimeout(long timeout) {
        operateTimeout = timeout;
        return this;
    }

    public boolean isSupportBle() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        return adapter != null && adapter.isEnabled();
    }

    public BleScanState getScanSate() {
        return scanState;
    }

    public void scan(final BleScanCallback callback) {
        final BluetoothLeScanner scanner = isBlueEnable() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null || scanState == BleScanState.STATE_SCANNING) {
            callback.onScanStarted(false);
            return;
        }
        final List<BleDevice> found = new ArrayList<>();
        final Set<String> macs = new HashSet<>();
        final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                final BleDevice device = new BleDevice(result.getDevice(), result.getRssi());
                handler.post(() -> {
                    if (scanState == BleScanState.STATE_SCANNING && macs.add(device.getMac())) {
                        found.add(device);
                        callback.onScanning(device);
                    }
                });
            }
        };
        scanState = BleScanState.STATE_SCANNING;
        scanStop = () -> {
            scanner.stopScan(scanCallback);
            scanState = BleScanState.STATE_IDLE;
            scanStop = null;
            callback.onScanFinished(found);
        };
        callback.onScanStarted(true);
        scanner.startScan(scanCallback);
        handler.postDelayed(scanStop, SCAN_TIME);
    }

    public void cancelScan() {
        Runnable stop = scanStop;
        if (stop != null) {
            handler.removeCallbacks(stop);
            stop.run();
        }
    }

    public void connect(String mac, BleGattCallback callback) {
        connect(new BleDevice(adapter.getRemoteDevice(mac), 0), callback);
    }

    public void connect(BleDevice device, BleGattCallback callback) {
        Connection old = connections.get(device.getMac());
        if (old != null) {
            old.drop();
        }
        Connection connection = new Connection(device, callback);
        connections.put(device.getMac(), connection);
        callback.onStartConnect();
        connection.attempt();
    }

    public void disconnect(BleDevice device) {
        Connection connection = connections.get(device.getMac());
        if (connection == null) {
            return;
        }
        if (connection.state == BluetoothProfile.STATE_CONNECTED) {
            connection.active = true;
            connection.state = BluetoothProfile.STATE_DISCONNECTING;
            connection.gatt.disconnect();
        } else if (connection.state == BluetoothProfile.STATE_CONNECTING) {
            connection.drop();
        }
    }

    public int getConnectState(BleDevice device) {
        Connection connection = connections.get(device.getMac());
        return connection == null ? BluetoothProfile.STATE_DISCONNECTED : connection.state;
    }

    public void notify(BleDevice device, String serviceUuid, String characteristicUuid, final BleNotifyCallback callback) {
        enable(device, serviceUuid, characteristicUuid, callback, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                callback::onNotifySuccess, callback::onNotifyFailure);
    }

    public void indicate(BleDevice device, String serviceUuid, String characteristicUuid, final BleIndicateCallback callback) {
        enable(device, serviceUuid, characteristicUuid, callback, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE,
                callback::onIndicateSuccess, callback::onIndicateFailure);
    }

    public void read(BleDevice device, String serviceUuid, String characteristicUuid, final BleReadCallback callback) {
        Connection connection = connections.get(device.getMac());
        BluetoothGattCharacteristic characteristic = find(connection, serviceUuid, characteristicUuid);
        if (characteristic == null) {
            callback.onReadFailure(new BleException("no characteristic " + characteristicUuid));
            return;
        }
        connection.start("r" + characteristic.getUuid(), callback::onReadSuccess, callback::onReadFailure,
                () -> connection.gatt.readCharacteristic(characteristic));
    }

    public void write(BleDevice device, String serviceUuid, String characteristicUuid, final byte[] data, final BleWriteCallback callback) {
        Connection connection = connections.get(device.getMac());
        BluetoothGattCharacteristic characteristic = find(connection, serviceUuid, characteristicUuid);
        if (characteristic == null) {
            callback.onWriteFailure(new BleException("no characteristic " + characteristicUuid));
            return;
        }
        // The whole value goes out in one characteristic write, and success is reported once as
        // packet 1 of 1. This is unlike FastBle, whose write by default splits data longer than 20
        // bytes into 20-byte packets and reports each packet as it is written.
        characteristic.setValue(data);
        connection.start("w" + characteristic.getUuid(), value -> callback.onWriteSuccess(1, 1, data), callback::onWriteFailure,
                () -> connection.gatt.writeCharacteristic(characteristic));
    }

    private void enable(BleDevice device, String serviceUuid, String characteristicUuid, Object listener, byte[] value,
                        Runnable success, Consumer<BleException> failure) {
        Connection connection = connections.get(device.getMac());
        BluetoothGattCharacteristic characteristic = find(connection, serviceUuid, characteristicUuid);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null || !connection.gatt.setCharacteristicNotification(characteristic, true)) {
            failure.accept(new BleException("notification unavailable on " + characteristicUuid));
            return;
        }
        descriptor.setValue(value);
        connection.listeners.put(characteristic.getUuid(), listener);
        connection.start("d" + characteristic.getUuid(), written -> success.run(), failure,
                () -> connection.gatt.writeDescriptor(descriptor));
    }

    private BluetoothGattCharacteristic find(Connection connection, String serviceUuid, String characteristicUuid) {
        if (connection == null || connection.state != BluetoothProfile.STATE_CONNECTED) {
            return null;
        }
        BluetoothGattService service = connection.gatt.getService(UUID.fromString(serviceUuid));
        return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
    }

    private void log(String message) {
        if (log) {
            Log.i("FastBle", message);
        }
    }

    private static class Operation {
        Consumer<byte[]> success;
        Consumer<BleException> failure;
        Runnable timeout;
    }

    private class Connection extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        final Map<UUID, Object> listeners = new HashMap<>();
        final Map<String, Operation> operations = new HashMap<>();
        final Runnable connectTimeout = () -> failed("connect timeout");
        final Runnable retry = this::attempt;
        BluetoothGatt gatt;
        int state = BluetoothProfile.STATE_DISCONNECTED;
        int retries = reConnectCount;
        boolean active;

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        void attempt() {
            log("connect " + device.getMac());
            state = BluetoothProfile.STATE_CONNECTING;
            handler.postDelayed(connectTimeout, CONNECT_TIME);
            gatt = device.getDevice().connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
        }

        void failed(String reason) {
            handler.removeCallbacks(connectTimeout);
            gatt.close();
            if (retries > 0) {
                retries--;
                handler.postDelayed(retry, reConnectInterval);
            } else {
                state = BluetoothProfile.STATE_DISCONNECTED;
                callback.onConnectFail(device, new BleException(reason));
            }
        }

        void drop() {
            handler.removeCallbacks(connectTimeout);
            handler.removeCallbacks(retry);
            state = BluetoothProfile.STATE_DISCONNECTED;
            retries = 0;
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        }

        void start(String key, Consumer<byte[]> success, Consumer<BleException> failure, BooleanSupplier action) {
            Operation operation = new Operation();
            operation.success = success;
            operation.failure = failure;
            operation.timeout = () -> {
                if (operations.remove(key) == operation) {
                    failure.accept(new BleException("timeout " + key));
                }
            };
            operations.put(key, operation);
            handler.postDelayed(operation.timeout, operateTimeout);
            if (!action.getAsBoolean()) {
                operations.remove(key);
                handler.removeCallbacks(operation.timeout);
                failure.accept(new BleException("operation not started " + key));
            }
        }

        void finish(String key, int status, byte[] value) {
            handler.post(() -> {
                Operation operation = operations.remove(key);
                if (operation == null) {
                    return;
                }
                handler.removeCallbacks(operation.timeout);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    operation.success.accept(value);
                } else {
                    operation.failure.accept(new BleException("gatt status " + status));
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                if (connections.get(device.getMac()) != this) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED && state == BluetoothProfile.STATE_CONNECTING) {
                    if (!gatt.discoverServices()) {
                        failed("discover services not started");
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (state == BluetoothProfile.STATE_CONNECTING) {
                        failed("connect failed, status " + status);
                    } else if (state != BluetoothProfile.STATE_DISCONNECTED) {
                        state = BluetoothProfile.STATE_DISCONNECTED;
                        operations.clear();
                        gatt.close();
                        callback.onDisConnected(active, device, gatt, status);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                if (state != BluetoothProfile.STATE_CONNECTING) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    failed("discover services failed, status " + status);
                    return;
                }
                handler.removeCallbacks(connectTimeout);
                state = BluetoothProfile.STATE_CONNECTED;
                callback.onConnectSuccess(device, gatt, status);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue().clone();
            handler.post(() -> {
                Object listener = listeners.get(characteristic.getUuid());
                if (listener instanceof BleNotifyCallback) {
                    ((BleNotifyCallback) listener).onCharacteristicChanged(value);
                } else if (listener instanceof BleIndicateCallback) {
                    ((BleIndicateCallback) listener).onCharacteristicChanged(value);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            finish("r" + characteristic.getUuid(), status, value == null ? new byte[0] : value.clone());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            finish("w" + characteristic.getUuid(), status, null);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            finish("d" + descriptor.getCharacteristic().getUuid(), status, null);
        }
    }
}
