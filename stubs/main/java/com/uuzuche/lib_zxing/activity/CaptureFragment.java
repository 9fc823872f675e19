// Stand-in for lib_zxing (not served by the registries): a platform Fragment that opens the camera
// and decodes each preview frame's luminance as a QR code with com.google.zxing:core.
package com.uuzuche.lib_zxing.activity;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class CaptureFragment extends Fragment implements Camera.PreviewCallback {
    private CodeUtils.AnalyzeCallback analyzeCallback;
    private Camera camera;

    public void setAnalyzeCallback(CodeUtils.AnalyzeCallback analyzeCallback) {
        this.analyzeCallback = analyzeCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This stub returns an empty FrameLayout with no preview surface, unlike lib_zxing, which
        // inflates a layout holding a camera preview surface and a viewfinder overlay.
        FrameLayout preview = new FrameLayout(getActivity());
        if (ZXingLibrary.displayMetrics != null) {
            preview.setLayoutParams(new ViewGroup.LayoutParams(ZXingLibrary.displayMetrics.widthPixels, ZXingLibrary.displayMetrics.heightPixels));
        }
        return preview;
    }

    @Override
    public void onResume() {
        super.onResume();
        camera = Camera.open();
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        Result result;
        try {
            // This stub reads only QR codes with QRCodeReader, unlike lib_zxing, which decodes
            // with MultiFormatReader across one-dimensional, QR and Data Matrix formats.
            result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            return; // no code in this frame: keep scanning
        } catch (ReaderException e) {
            analyzeCallback.onAnalyzeFailed();
            return;
        }
        int[] pixels = source.renderThumbnail();
        Bitmap bitmap = Bitmap.createBitmap(pixels, source.getThumbnailWidth(), source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
        analyzeCallback.onAnalyzeSuccess(bitmap, result.getText());
    }
}
