/*
 * Drives the connection by QR code from three places: the monitoring screen's scan button, the
 * first-step manual dialog's scan image and the search-list dialog's scan button. It also checks
 * codes of the wrong length and refused permissions. Each path ends in showCode, which draws a QR
 * code into a camera preview frame and feeds it to the scan screen's camera. awaitConnected then
 * checks the status and device name on the monitoring screen. The scanned text is the
 * thermometer's address without colons, so A1B2C3D4E5F6 matches the device A1:B2:C3:D4:E5:F6 that
 * device() creates.
 */
package com.lanleza.tender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lanleza.tender.Controller.TemperatureMonitoring.Scan.ScanActivity;
import com.lanleza.tender.Controller.TemperatureMonitoring.TemperatureMonitoringActivity;
import com.lanleza.tender.View.TemperatureMonitoring.UserManual.SearchDevice.SearchDevicePopupDialog;
import com.lanleza.tender.View.TemperatureMonitoring.UserManual.UserManualFirstStepPopupDialog;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import host.Host;
import host.Thermometer;

/** Job 9: connect by the device's QR code, from each of the three ways in. */
public class ScanTest extends AppTest {

    /** The camera sees a QR code holding the text: one NV21 preview frame. */
    private void showCode(String text) throws Exception {
        awaitScreen(ScanActivity.class);
        // The scan screen keeps its capture fragment in fl_my_container. The fragment's private
        // camera field is read by reflection because the frame has to be delivered through that
        // camera's preview callback.
        Fragment capture = top().getFragmentManager().findFragmentById(R.id.fl_my_container);
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is scaled to the full preview size, so each of its pixels lands on exactly one
        // luma byte of the frame.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // An NV21 frame is a width*height luma plane followed by interleaved chroma at half
        // resolution each way, which gives 3/2 bytes per pixel: a 640x480 preview needs 307200 +
        // 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma, so the frame carries no colour; the loop below then overwrites
        // only the first width*height luma bytes.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules become luma 0 and light ones 255; the cast stores 255 as the signed
                // byte -1.
                frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        // The frame reaches the registered preview callback as if the camera had produced it. Both
        // matching and wrong-length codes lead back to the monitoring screen, which the next line
        // waits for.
        shadowOf(camera).invokePreviewCallback(frame);
        awaitScreen(TemperatureMonitoringActivity.class);
    }

    private void awaitConnected() throws Exception {
        // The shown name is the device name plus the last four hex digits of its address:
        // A1:B2:C3:D4:E5:F6 gives E5F6.
        awaitText(R.id.statustv, "已连接");
        assertEquals("Tender-Q E5F6", text(R.id.deviceNametv));
    }

    private Thermometer device() {
        Thermometer thermometer = new Thermometer("Tender-Q", "A1:B2:C3:D4:E5:F6");
        thermometer.firmwareVersion = "1.0.1";
        return thermometer;
    }

    @Test
    public void monitorScanButtonConnectsScannedDevice() throws Exception {
        // The thermometer is created before sign-in, and the code shown below spells its address
        // without colons.
        device();
        signIn();
        dialog().dismiss();
        click(view(R.id.scanRel));
        showCode("A1B2C3D4E5F6");
        awaitConnected();
    }

    @Test
    public void firstStepScanImageConnectsScannedDevice() throws Exception {
        device();
        signIn();
        awaitDialog(UserManualFirstStepPopupDialog.class);
        dialog().findViewById(R.id.scaniv).performClick();
        showCode("A1B2C3D4E5F6");
        awaitConnected();
    }

    @Test
    public void searchListScanButtonConnectsScannedDevice() throws Exception {
        device();
        signIn();
        dialog().dismiss();
        click(view(R.id.switchtv));
        awaitDialog(SearchDevicePopupDialog.class);
        dialog().findViewById(R.id.scanb).performClick();
        showCode("A1B2C3D4E5F6");
        awaitConnected();
    }

    @Test
    public void codeOfWrongLengthReopensThePopup() throws Exception {
        signIn();
        awaitDialog(UserManualFirstStepPopupDialog.class);
        dialog().findViewById(R.id.scaniv).performClick();
        // Six characters is shorter than the twelve hex digits of an address. No thermometer
        // exists in this test, and the scan ends in a toast with the first-step dialog open again.
        showCode("A1B2C3");
        awaitToast("无法匹配");
        awaitDialog(UserManualFirstStepPopupDialog.class);

        dialog().dismiss();
        click(view(R.id.switchtv));
        awaitDialog(SearchDevicePopupDialog.class);
        dialog().findViewById(R.id.scanb).performClick();
        // Fourteen characters is longer than twelve. This time the search dialog comes back, and
        // the status keeps its not-connected text.
        showCode("A1B2C3D4E5F6A1");
        awaitDialog(SearchDevicePopupDialog.class);
        assertEquals("未连接", text(R.id.statustv));
    }

    @Test
    public void refusedCameraOrLocationStopsTheScan() throws Exception {
        signIn();
        dialog().dismiss();
        // With the camera refused, the scan stops at the first check with a toast.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        click(view(R.id.scanRel));
        awaitToast("请先开启相机权限");

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click(view(R.id.scanRel));
        awaitToast("请先开启定位权限！");
        // After the camera is granted and fine location is refused, the second check stops the
        // scan, and the monitoring screen stays on top, so the scan screen never opened.
        assertTrue(top() instanceof TemperatureMonitoringActivity);
    }
}
