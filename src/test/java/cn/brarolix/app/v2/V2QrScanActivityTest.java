/*
 * Runs V2QrScanActivity on Robolectric's camera shadows: a back camera registered before each
 * test, the camera permission granted, and an ImageReader shadow whose acquireLatestImage returns
 * the frames the test queued. show encodes the text as a QR luminance frame, queues it, and posts
 * a canvas on the reader's surface to signal a new frame. The tests start the scan from a
 * registration page, check the result intent the scan finishes with, and hand that intent back to
 * the caller. They also confirm that only an invite code ends the scan and that the referrer is
 * bound afterwards.
 */
package cn.brarolix.app.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.UUID;

import cn.brarolix.app.Host;
import cn.brarolix.app.MainActivity;
import cn.brarolix.app.RegisterActivity;

/**
 * The scan screen on Robolectric's camera stand-in: a back camera that opens, and an ImageReader
 * whose frames the test supplies as a camera would (the Y plane of a QR code ZXing encodes).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = V2QrScanActivityTest.CameraFrames.class)
public class V2QrScanActivityTest {
    /** The camera side of ImageReader: hands out the frames queued by the test. */
    @Implements(ImageReader.class)
    public static class CameraFrames extends ShadowImageReader {
        /**
         * Static and shared by all readers and tests; it is only touched under its own lock
         * because the activity may read frames on another thread.
         */
        static final ArrayDeque<Image> frames = new ArrayDeque<>();

        @Implementation
        protected Image acquireLatestImage() {
            synchronized (frames) {
                // poll gives null once the queue is empty, as a reader with no new image would.
                return frames.poll();
            }
        }
    }

    @Before
    public void backCamera() {
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Facing set to back so the activity's camera lookup can choose camera "0".
        Shadows.shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", back);
        // The permission is granted up front, so the activity opens the camera without asking.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * A camera frame: the luminance of a QR code of the text, centred, rows padded as cameras do.
     * ZXing misses the odd code drawn with the mask pattern the encoder picks; where a camera would
     * give another frame, the first mask pattern whose frame ZXing reads is drawn.
     */
    private static Image qrFrame(String text, int width, int height) throws Exception {
        // Rows are 64 bytes longer than the width, with the padding left at zero, so the activity
        // must step rows by getRowStride; a 640-wide frame, for example, has rows 704 bytes apart.
        int stride = width + 64;
        ByteBuffer luma = ByteBuffer.allocate(stride * height);
        // Tries the eight mask patterns in order and keeps the first frame ZXing decodes; if none
        // decodes, the frame drawn with the last pattern is used.
        for (int mask = 0; mask < 8; mask++) {
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400, Map.of(EncodeHintType.QR_MASK_PATTERN, mask));
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Centres the 400 × 400 code: for a width of 640, qx = x − 120, and pixels
                    // outside the code are drawn light.
                    int qx = x - (width - 400) / 2, qy = y - (height - 400) / 2;
                    boolean dark = qx >= 0 && qy >= 0 && qx < 400 && qy < 400 && qr.get(qx, qy);
                    // Every pixel in the visible width is rewritten on each pass, so nothing from
                    // an earlier mask pattern remains.
                    luma.put(y * stride + x, (byte) (dark ? 20 : 235));
                }
            }
            try {
                // The check reads the buffer with the same stride, size and crop the activity will
                // get, using TRY_HARDER.
                new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                        luma.array(), stride, height, 0, 0, width, height, false))), Map.of(DecodeHintType.TRY_HARDER, true));
                break;
            } catch (ReaderException unreadable) {
                // the next mask pattern
            }
        }
        // A single plane carrying only luminance, with a pixel stride of 1.
        Image.Plane plane = new Image.Plane() {
            @Override public int getRowStride() { return stride; }
            @Override public int getPixelStride() { return 1; }
            @Override public ByteBuffer getBuffer() { return luma; }
        };
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return new Plane[] {plane}; }
            // close does nothing, so the activity may close each frame it is handed.
            @Override public void close() { }
        };
    }

    /** The scan screen the caller started for this request code, with its preview surface up. */
    private static V2QrScanActivity scanScreen(Activity caller, int requestCode) {
        // The request-code check makes sure the scan was started from the expected button of that
        // caller.
        ShadowActivity.IntentForResult started = Shadows.shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        V2QrScanActivity scan = Robolectric.buildActivity(V2QrScanActivity.class, started.intent).setup().get();
        // The preview surface is raised by hand at 1080 × 960, which is what starts the camera
        // opening.
        scan.previewView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 1080, 960);
        // The camera opens asynchronously, so the test waits for cameraDevice before it sends
        // frames.
        Host.waitFor("camera open", () -> scan.cameraDevice != null);
        return scan;
    }

    /** The camera delivers this frame to the screen's reader. */
    private static void show(V2QrScanActivity scan, String text) throws Exception {
        // Frames take the reader's own size, so the bytes fit what the activity expects.
        ImageReader reader = scan.imageReader;
        synchronized (CameraFrames.frames) {
            CameraFrames.frames.add(qrFrame(text, reader.getWidth(), reader.getHeight()));
        }
        Surface surface = reader.getSurface();
        // Locking and posting the surface's canvas signals the reader that a new frame has
        // arrived.
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
    }

    /** Step one of a registration page, up to step two with the scan button. */
    private static String registerStepOne(Activity page, String captchaBefore, String captchaHint, String verify) {
        // A random address keeps every registration new on the shared server.
        String email = "scan-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        Screens.type(page, "昵称", "扫码新人");
        Screens.type(page, "常用邮箱", email);
        // Each captcha handed out is a new string: wait for this page's own.
        Host.waitFor("captcha of this page", () -> Host.server().lastCaptchaCode() != captchaBefore);
        Screens.type(page, captchaHint, Host.server().lastCaptchaCode());
        Screens.button(page, "发送邮箱验证码").performClick();
        // Waits for the server to record the email code that the send button requested.
        Host.waitFor("email code", () -> Host.server().lastEmailCode(email) != null);
        Screens.type(page, "6 位邮箱验证码", Host.server().lastEmailCode(email));
        Screens.button(page, verify).performClick();
        // Step two is reached once the page shows the scan button.
        Screens.await(page, "扫一扫邀请二维码");
        return email;
    }

    @Test
    public void registrationScansTheAgentsInviteQrAndBindsTheReferrer() throws Exception {
        // An agent of tier "first" whose referral link becomes the QR content in the first test.
        Accounts referrer = Accounts.agent("扫码推荐人", "first");
        String link = referrer.referral().getString("inviteLink");
        // The captcha from before the page opens, so registerStepOne can wait for this page's own
        // captcha.
        String captcha = Host.server().lastCaptchaCode();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.await(main, "没有账号，注册新用户").performClick();
        RegisterActivity register = Screens.started(main, RegisterActivity.class);
        String email = registerStepOne(register, captcha, "4 位数字", "验证邮箱，下一步");
        Screens.await(register, "扫一扫邀请二维码").performClick();

        V2QrScanActivity scan = scanScreen(register, 4001);
        show(scan, link);
        // The scan ends by finishing itself with a result intent that carries the invite code
        // taken from the link.
        Host.waitFor("scan result", scan::isFinishing);
        Intent result = Shadows.shadowOf(scan).getResultIntent();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(scan).getResultCode());
        assertEquals(referrer.inviteCode(), result.getStringExtra("invite_code"));

        // Hands the scan's result to the registration page as though the scan had returned to it.
        Shadows.shadowOf(register).receiveResult(new Intent(register, V2QrScanActivity.class), Activity.RESULT_OK, result);
        Screens.await(register, "扫码推荐人");
        // The page shows the referrer's name and the invite code from its third character on.
        Screens.await(register, referrer.inviteCode().substring(2));
        Screens.type(register, "手机号", "13800138000");
        Screens.type(register, "至少 8 位密码", "secret-123");
        Screens.type(register, "再次输入密码", "secret-123");
        Screens.button(register, "完成注册并进入工作台").performClick();
        Host.waitFor("registered and bound", () -> "注册绑定成功".equals(ShadowToast.getTextOfLatestToast()));
        // The referrer's direct members; the first item must be the account just registered.
        JSONObject member = referrer.call("GET", "/api/v1/baobao-gold/members?relation=direct&limit=20", null)
                .getJSONObject("data").getJSONArray("items").getJSONObject(0);
        assertEquals(Host.server().userId(email), member.getString("userId"));
    }

    @Test
    public void foreignCodesKeepScanningAndTheShellsRegisterPageGetsTheCode() throws Exception {
        Accounts referrer = Accounts.agent("壳页推荐人", "first");
        String captcha = Host.server().lastCaptchaCode();
        Intent start = new Intent().putExtra("screen", "register");
        // Gives the start intent an explicit component in the app's package.
        start.setClassName("cn.brarolix.app", V2PreviewActivity.class.getName());
        V2PreviewActivity shell = Robolectric.buildActivity(V2PreviewActivity.class, start).setup().get();
        registerStepOne(shell, captcha, "4 位图片验证码", "验证邮箱并继续");
        Screens.await(shell, "扫一扫邀请二维码").performClick();

        V2QrScanActivity scan = scanScreen(shell, 9107);
        // A link on another host that carries a valid code, and a Wi-Fi QR, are both read and
        // ignored.
        show(scan, "https://evil.example/register?invite=" + referrer.inviteCode());
        show(scan, "WIFI:S:shop;T:WPA;P:secret;;");
        // Both frames must be taken from the queue while the scanner keeps running, so that the
        // check that it is not finishing has something to show.
        Host.waitFor("frames read", () -> CameraFrames.frames.isEmpty() && !scan.stopped);
        assertFalse(scan.isFinishing());
        // The bare code in lower case is accepted, and the shell receives it in the referrer's own
        // form.
        show(scan, referrer.inviteCode().toLowerCase());
        Host.waitFor("scan result", scan::isFinishing);

        Shadows.shadowOf(shell).receiveResult(new Intent(shell, V2QrScanActivity.class), Activity.RESULT_OK,
                Shadows.shadowOf(scan).getResultIntent());
        assertEquals(referrer.inviteCode(), shell.inviteCode);
        Screens.await(shell, "壳页推荐人");
    }
}
