// Stand-in for the Bluetooth LE thermometer (a device): a peripheral on Robolectric's Bluetooth
// shadows that advertises, offers the services the app walks, notifies readings and battery
// levels, drops its link, and takes a firmware image block by block.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class Thermometer {
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private static final int INDICATE = BluetoothGattCharacteristic.PROPERTY_INDICATE;
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;

    public final String name;
    public final String mac;
    public final BluetoothDevice device;
    public String firmwareVersion = "1.0.0";
    /** Bytes received through Block writes, each block at the place its index names. */
    public byte[] image = new byte[0];
    /** A block the device asks for once more after it arrives, as it does when a block is lost. */
    public int askAgain = -1;
    public int connections;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic temperature, battery, identify, block, state;
    private int expectedBlocks;
    private int nextBlock;

    public Thermometer(String name, String mac) {
        this.name = name;
        this.mac = mac;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    public void advertise(int rssi) {
        ScanResult result = new ScanResult(device, null, rssi, System.nanoTime());
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(result);
    }

    /** The image size the device expects for an upgrade: it asks for size / 16 blocks. */
    public void expectImage(int size) {
        expectedBlocks = size / 16;
        nextBlock = 0;
        image = new byte[size];
    }

    public void sendTemperature(double celsius) {
        byte[] value = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) Math.round(celsius * 100)).array();
        notify(temperature, value);
    }

    public void sendBattery(int percent) {
        notify(battery, new byte[]{(byte) percent});
    }

    public void failUpgrade() {
        notify(state, new byte[]{1});
    }

    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(mac);
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    private void onConnect(BluetoothGatt newGatt) {
        gatt = newGatt;
        connections++;
        BluetoothGattService thermometer = service("1809");
        temperature = characteristic(thermometer, "2a1c", INDICATE);
        characteristic(thermometer, "2a21", WRITE);
        BluetoothGattService batteryService = service("180f");
        battery = characteristic(batteryService, "2a19", NOTIFY);
        BluetoothGattService info = service("180a");
        characteristic(info, "2a26", READ).setValue(firmwareVersion.getBytes(StandardCharsets.UTF_8));
        BluetoothGattService oad = service("ffc0");
        identify = characteristic(oad, "ffc1", NOTIFY | WRITE);
        block = characteristic(oad, "ffc2", NOTIFY | WRITE);
        state = characteristic(oad, "ffc4", NOTIFY);
        for (BluetoothGattService service : new BluetoothGattService[]{thermometer, batteryService, info, oad}) {
            shadowOf(gatt).addDiscoverableService(service);
        }
        for (BluetoothGattCharacteristic notifying : new BluetoothGattCharacteristic[]{temperature, battery, identify, block, state}) {
            shadowOf(gatt).allowCharacteristicNotification(notifying);
        }
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new Link(app));
        shadowOf(gatt).notifyConnection(mac);
    }

    private BluetoothGattService service(String id) {
        return new BluetoothGattService(uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private BluetoothGattCharacteristic characteristic(BluetoothGattService service, String id, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(id), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (NOTIFY | INDICATE)) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(uuid("2902"),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    private static UUID uuid(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    private void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
    }

    private void requestBlock(int index) {
        notify(block, new byte[]{(byte) index, (byte) (index >> 8)});
    }

    /** The app's callback, seen by the device: Identify and Block writes drive the upgrade. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(g, c, status);
            if (c == identify && expectedBlocks > 0) {
                requestBlock(nextBlock);
            } else if (c == block && nextBlock < expectedBlocks) {
                byte[] value = c.getValue();
                int index = (value[0] & 0xff) | (value[1] & 0xff) << 8;
                System.arraycopy(value, 2, image, index * 16, value.length - 2);
                if (index == askAgain) {
                    askAgain = -1;
                    requestBlock(index);
                    return;
                }
                nextBlock++;
                if (nextBlock < expectedBlocks) {
                    requestBlock(nextBlock);
                }
            }
        }
    }
}
