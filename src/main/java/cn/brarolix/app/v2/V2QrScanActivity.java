/*
 * Scans invitation QR codes from the device camera. onCreate sets up a ZXing reader limited to QR
 * codes, builds the header, preview and hint views, and starts a background camera thread once
 * camera permission is granted. openCamera picks a lens and a YUV output size, creates an
 * ImageReader whose frames go to a listener on that thread, and opens the device with a state
 * callback. Those helpers receive this activity and share its public fields. releaseCamera closes
 * the session, device and reader on pause and destroy. onResume reopens the camera when the thread
 * exists and nothing is open.
 */
package cn.brarolix.app.v2;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Typeface;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.view.Gravity;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.QrImageReaderListener;
import app.ui.QrScanClickListener;
import app.ui.QrScanFallbackTask;
import app.ui.QrScanSurfaceListener;
import app.ui.CameraStateCallback;
import app.ui.UiStyles;
import app.ui.AuthPrefs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public final class V2QrScanActivity extends Activity {
    public static final int DEFAULT_VALUE = 0;
    /**
     * Request code checked in onRequestPermissionsResult, so only the reply to the camera request
     * can start the camera thread.
     */
    private static final int REQUEST_CAMERA = 9201;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared decoder whose hints are set in onCreate; in the shown code the camera can only open
     * after that, so every frame is decoded with the QR-only hints.
     */
    public final MultiFormatReader qrReader = new MultiFormatReader();
    public LinearLayout previewContainer;
    public TextureView previewView;
    public TextView hintView;
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    public ImageReader imageReader;
    public CaptureRequest.Builder requestBuilder;
    public HandlerThread cameraThread;
    public Handler cameraHandler;
    public String cameraId;
    public boolean torchOn;
    public boolean hasFlash;
    /**
     * These flags are read across threads, so they are volatile; openCamera does nothing while
     * closing is set or resumed is clear.
     */
    public volatile boolean stopped;
    public volatile boolean closing;
    public volatile boolean resumed;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AuthPrefs.initSession(this);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Limiting POSSIBLE_FORMATS to QR_CODE stops the reader from trying other barcode types,
        // and TRY_HARDER spends more time per frame to find small or skewed codes.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        qrReader.setHints(hints);

        LinearLayout page = UiStyles.createVerticalLayout(this);
        page.setBackground(UiStyles.createPageBackground(this, "profile"));
        LinearLayout header = UiStyles.createHorizontalLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(UiStyles.dpToPx(this, 12), UiStyles.dpToPx(this, 4), UiStyles.dpToPx(this, 12), UiStyles.dpToPx(this, 4));
        Button back = UiStyles.createSecondaryButton(this, "返回");
        back.setContentDescription("返回注册");
        // The integer given to QrScanClickListener tells it which button was clicked: back uses 0,
        // torch 1 and manual entry 2.
        back.setOnClickListener(new QrScanClickListener(this, 0));
        header.addView(back, new LinearLayout.LayoutParams(UiStyles.dpToPx(this, 68), UiStyles.dpToPx(this, 44)));
        TextView title = createTextView("扫描邀请二维码", 18, UiStyles.colorInk, true);
        title.setGravity(Gravity.CENTER);
        header.addView(title, new LinearLayout.LayoutParams(0, UiStyles.dpToPx(this, 44), 1f));
        Button torch = UiStyles.createSecondaryButton(this, "手电");
        torch.setContentDescription("开关手电");
        torch.setOnClickListener(new QrScanClickListener(this, 1));
        header.addView(torch, new LinearLayout.LayoutParams(UiStyles.dpToPx(this, 68), UiStyles.dpToPx(this, 44)));
        page.addView(header);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        previewContainer = UiStyles.createVerticalLayout(this);
        previewContainer.setPadding(UiStyles.dpToPx(this, 20), UiStyles.dpToPx(this, 16), UiStyles.dpToPx(this, 20), UiStyles.dpToPx(this, 28));
        previewView = new TextureView(this);
        previewView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiStyles.dpToPx(this, 320)));
        previewView.setSurfaceTextureListener(new QrScanSurfaceListener(this));
        previewContainer.addView(previewView);
        hintView = createTextView("请将笔笔爆邀请二维码放入框内；扫到后自动填写推荐人。", 13, UiStyles.colorGray, false);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintParams.topMargin = UiStyles.dpToPx(this, 16);
        previewContainer.addView(hintView, hintParams);
        Button manual = UiStyles.createSecondaryButton(this, "没有二维码，手动输入邀请码");
        manual.setMinHeight(UiStyles.dpToPx(this, 52));
        manual.setOnClickListener(new QrScanClickListener(this, 2));
        LinearLayout.LayoutParams manualParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        manualParams.topMargin = UiStyles.dpToPx(this, 20);
        previewContainer.addView(manual, manualParams);
        scrollView.addView(previewContainer);
        page.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        AuthPrefs.setupFullscreenLayout(this, page, false);

        // If permission is already granted the thread starts at once; otherwise the system reply
        // arrives in onRequestPermissionsResult, which starts it there.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCameraThread();
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public final void onDestroy() {
        // The camera objects are closed before the thread quits. quitSafely lets messages already
        // queued run first, and clearing cameraHandler makes any later openCamera call return
        // early.
        releaseCamera();
        if (cameraThread != null) {
            cameraThread.quitSafely();
            cameraThread = null;
            cameraHandler = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        // The device is freed on every pause, but the thread stays alive so onResume can reopen
        // the camera on it.
        releaseCamera();
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reopens only when the thread exists (which requires granted permission), the resumed
        // flag is set and no device is open, so a resume without permission does nothing.
        if (cameraThread != null && resumed && cameraDevice == null) openCamera();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA) return;
        // An empty grantResults array, as when the request is cancelled, is treated as a denial
        // and shows the permission hint.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) startCameraThread();
        else {
            hintView.setText("未获得相机权限，无法扫码。请在设置中开启相机权限，或返回手动输入邀请码。");
            Toast.makeText(this, "需要相机权限才能扫码", Toast.LENGTH_LONG).show();
        }
    }

    public final void startCameraThread() {
        // A second call keeps the existing thread and handler. The camera opens here only if
        // resumed is already set; otherwise opening is left to onResume.
        if (cameraThread != null) return;
        cameraThread = new HandlerThread("qr-scan");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
        if (resumed) openCamera();
    }

    public final void openCamera() {
        // Returns without doing anything when a device is already open, there is no camera thread,
        // the resumed flag is clear, or closing is set; missing permission on the next line does
        // the same.
        if (cameraDevice != null || cameraHandler == null || !resumed || closing) return;
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        try {
            CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
            cameraId = null;
            // The first back-facing lens wins. If no lens reports LENS_FACING_BACK, the first
            // listed id is used. An empty list shows the no-camera hint and returns before any
            // ImageReader is created.
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics candidate = manager.getCameraCharacteristics(id);
                Integer facing = candidate.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    cameraId = id;
                    break;
                }
            }
            if (cameraId == null) {
                String[] ids = manager.getCameraIdList();
                if (ids.length == 0) {
                    hintView.setText("本机没有可用相机，请返回手动输入邀请码。");
                    return;
                }
                cameraId = ids[0];
            }
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            hasFlash = Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // This default is kept when the stream map is missing or it lists no YUV sizes.
            Size selectedSize = new Size(1280, 720);
            if (map != null) {
                Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
                if (sizes != null && sizes.length > 0) {
                    selectedSize = sizes[0];
                    // Prefer the first size between 640 and 1280 pixels wide
                    int maxWidth = 1280;
                    // For example, sizes 1920x1080, 1280x720 and 640x480 give 1280x720, because
                    // 1920 is too wide. If no width falls within 640 to 1280, sizes[0] stays
                    // selected.
                    for (Size size : sizes) {
                        int width = size.getWidth();
                        if (width <= maxWidth && width >= 640) {
                            selectedSize = size;
                            break;
                        }
                    }
                }
            }
            // With maxImages set to 2, the listener must close each image it acquires; once two
            // are held, further acquires fail.
            imageReader = ImageReader.newInstance(selectedSize.getWidth(), selectedSize.getHeight(), ImageFormat.YUV_420_888, 2);
            // Image callbacks and camera state callbacks both run on cameraHandler, off the main
            // looper.
            imageReader.setOnImageAvailableListener(new QrImageReaderListener(this), cameraHandler);
            manager.openCamera(cameraId, new CameraStateCallback(this), cameraHandler);
        } catch (CameraAccessException | SecurityException | IllegalArgumentException ignored) {
            // Open failures are not rethrown; the fallback task with code 0 is queued on the main
            // looper instead.
            mainHandler.post(new QrScanFallbackTask(this, 0));
        }
    }

    public final void releaseCamera() {
        // Closes session, device and reader in that order. Each close has its own catch, so one
        // failure does not block the rest. Each field is nulled so that openCamera's cameraDevice
        // == null check passes again after a pause.
        if (captureSession != null) { try { captureSession.close(); } catch (Exception ignored) {} captureSession = null; }
        if (cameraDevice != null) { try { cameraDevice.close(); } catch (Exception ignored) {} cameraDevice = null; }
        if (imageReader != null) { try { imageReader.close(); } catch (Exception ignored) {} imageReader = null; }
    }

    /**
     * Text size is in sp, the default unit of setTextSize, with 3dp of extra line spacing.
     */
    public final TextView createTextView(String text, int textSp, int color, boolean bold) {
        TextView textView = new TextView(this);
        textView.setText(text); textView.setTextSize(textSp); textView.setTextColor(color);
        textView.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        textView.setLineSpacing(UiStyles.dpToPx(this, 3), 1f);
        return textView;
    }
}
