package cn.brarolix.app;

import app.core.ActionClickListener;
import app.core.ApiClient;
import app.core.ApiResponse;
import app.core.RegisterStepTask;
import app.core.RegisterTask;
import app.core.RegisterUiTask;
import app.core.UiStyles;
import app.core.VersionCookieHandler;
import app.ui.AuthPrefs;
import app.ui.DialogClickHandler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Registration in two screens built in code: step 1 checks the email (nickname, email, image
 * captcha, email code), step 2 creates the account (phone, password, optional invite code).
 * The work itself runs in RegisterStepTask, RegisterTask, ActivityTask, TaskRunnable and
 * BackgroundTask on the single executor.
 */
public final class RegisterActivity extends Activity {
    /**
     * Read once when the class is initialized, like MainActivity.apiBaseUrl. Every request path is
     * appended to this value.
     */
    public static final String baseUrl = ApiClient.getBaseUrl();
    public static final int titleColor = UiStyles.textPrimary;
    public static final int bodyColor = UiStyles.textSecondary;
    public static final int accentColor = UiStyles.accentRose;
    /**
     * The request code ActionClickListener action 0 uses to open the QR scanner.
     */
    private static final int REQUEST_SCAN_INVITE = 4001;
    /**
     * Captcha loads, code requests and the final registration share this one thread, so they run
     * one at a time in the order they were submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public LinearLayout contentLayout;
    public ScrollView scrollView;
    public ProgressBar progressBar;
    public EditText nicknameInput;
    public EditText emailInput;
    public EditText captchaInput;
    public EditText emailCodeInput;
    public EditText inviteCodeInput;
    public ImageView captchaImage;
    public TextView inviteHintView;
    /**
     * The register ticket returned by the email-code check; sent with the final registration.
     */
    public String registrationTicket = "";
    /**
     * The raw invite code from the QR scan. When set, it wins over the invite field.
     */
    public String inviteCode = "";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The image captcha and the send-code call are matched by the server through the cookie of
        // the captcha response, so a cookie store must be in place before the first request.
        VersionCookieHandler.install();
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        FrameLayout root = new FrameLayout(this);
        root.setBackground(UiStyles.pageBackground());
        scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setVerticalScrollBarEnabled(false);
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(toPx(24), toPx(18), toPx(24), toPx(32));
        scrollView.addView(contentLayout, new LinearLayout.LayoutParams(-1, -2));
        root.addView(scrollView);
        // Added after the scroll view so the 3 dp bar draws on top of the content.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(-1, toPx(3));
        progressParams.gravity = Gravity.TOP;
        root.addView(progressBar, progressParams);
        setContentView(root);
        buildRegisterStep();
    }

    @Override
    public final void onDestroy() {
        // Drops queued work and interrupts the running request together with the screen.
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Receives the invite code read by V2QrScanActivity (already parsed). The field then shows the
     * masked code only, and the inviter is looked up for the hint.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SCAN_INVITE || resultCode != RESULT_OK || data == null) return;
        String code = data.getStringExtra("invite_code");
        if (code == null || code.isEmpty()) return;
        inviteCode = code;
        if (inviteCodeInput != null) {
            inviteCodeInput.setText(AuthPrefs.maskSecret(code));
            inviteCodeInput.setEnabled(false);
            inviteCodeInput.setFocusable(false);
        }
        resolveInviter(code);
    }

    /**
     * POSTs the body to baseUrl + path and wraps the reply. Authorization is sent only when a token
     * is given, and a null body sends no payload. Status 400 and above is read from the error
     * stream. This must not run on the UI thread.
     */
    public static ApiResponse postJson(String path, String bearerToken, JSONObject body) throws IOException {
        HttpURLConnection connection = ApiClient.openConnection(baseUrl + path);
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "BrarolixNativeAndroid/1.0.25");
        if (bearerToken != null) {
            connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8))) {
                writer.write(body.toString());
            }
        }
        int status = connection.getResponseCode();
        InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        String responseText = "";
        if (stream != null) {
            StringBuilder builder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) builder.append(line);
            }
            responseText = builder.toString();
        }
        connection.disconnect();
        return new ApiResponse(status, 1, responseText);
    }

    /**
     * Clears the page and adds the top bar with the back arrow. Input fields of the previous step
     * stay readable, because only the views are removed from the layout.
     */
    public final void buildPage() {
        contentLayout.removeAllViews();
        scrollView.scrollTo(0, 0);
        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        ImageView back = new ImageView(this);
        back.setImageResource(R.drawable.ic_brarolix_back);
        back.setColorFilter(titleColor);
        back.setPadding(toPx(8), toPx(8), toPx(8), toPx(8));
        back.setOnClickListener(new ActionClickListener(this, 4));
        topBar.addView(back, new LinearLayout.LayoutParams(toPx(42), toPx(48)));
        TextView brand = createTextView("笔笔爆 AI", 17, titleColor, true);
        LinearLayout.LayoutParams brandParams = new LinearLayout.LayoutParams(0, -2, 1);
        brandParams.setMargins(toPx(6), 0, 0, 0);
        topBar.addView(brand, brandParams);
        contentLayout.addView(topBar, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Step 1: nickname, email, the 4-digit image captcha (tap the image for a new one), the send
     * button and the 6-digit email code. The first captcha is fetched right away.
     */
    public final void buildRegisterStep() {
        buildPage();
        showStepHeader("注册新用户", "填写昵称和邮箱，完成图片验证后获取邮箱验证码。", "步骤 1 / 2 · 验证邮箱");
        nicknameInput = createInput("你的昵称", false);
        emailInput = createInput("常用邮箱", false);
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        contentLayout.addView(labeledField(nicknameInput, "昵称"));
        contentLayout.addView(labeledField(emailInput, "邮箱"));

        contentLayout.addView(createTextView("图片验证码", 14, titleColor, true), verticalMarginParams(14, 0));
        LinearLayout captchaRow = new LinearLayout(this);
        captchaRow.setOrientation(LinearLayout.HORIZONTAL);
        captchaRow.setGravity(Gravity.CENTER_VERTICAL);
        captchaInput = createInput("4 位数字", false);
        captchaInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        captchaRow.addView(captchaInput, new LinearLayout.LayoutParams(0, toPx(52), 1));
        captchaImage = new ImageView(this);
        captchaImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        captchaImage.setBackground(UiStyles.cardBackground(this, 14.0F));
        captchaImage.setContentDescription("图片验证码，点击刷新");
        captchaImage.setOnClickListener(new ActionClickListener(this, 1));
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(toPx(120), toPx(52));
        imageParams.setMargins(toPx(10), 0, 0, 0);
        captchaRow.addView(captchaImage, imageParams);
        contentLayout.addView(captchaRow, verticalMarginParams(8, 0));
        contentLayout.addView(createTextView("看不清？点击图片换一张。", 12, bodyColor, false), verticalMarginParams(6, 0));

        Button sendCodeButton = createButton("发送邮箱验证码", accentColor, UiStyles.cardBackground(this, 19.0F));
        sendCodeButton.setOnClickListener(new ActionClickListener(this, 2));
        contentLayout.addView(sendCodeButton, fieldLayoutParams(48, 14));

        emailCodeInput = createInput("6 位邮箱验证码", false);
        emailCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        contentLayout.addView(labeledField(emailCodeInput, "邮箱验证码"));
        Button verifyButton = createButton("验证邮箱，下一步", -1, UiStyles.accentGradient(this, 19.0F));
        UiStyles.applyElevation(verifyButton, 6.0F);
        verifyButton.setOnClickListener(new ActionClickListener(this, 3));
        contentLayout.addView(verifyButton, fieldLayoutParams(56, 18));

        TextView loginLink = createTextView("已有账号，去登录", 14, accentColor, true);
        loginLink.setGravity(Gravity.CENTER);
        loginLink.setPadding(0, toPx(10), 0, toPx(10));
        loginLink.setOnClickListener(new ActionClickListener(this, 4));
        contentLayout.addView(loginLink, verticalMarginParams(12, 0));

        executor.execute(new RegisterStepTask(this, 5));
    }

    public final void showStepHeader(String title, String subtitle, String stepLabel) {
        TextView step = createTextView(stepLabel, 12, accentColor, true);
        step.setPadding(toPx(12), toPx(6), toPx(12), toPx(6));
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(Color.rgb(255, 242, 246));
        pill.setCornerRadius(toPx(16));
        step.setBackground(pill);
        LinearLayout.LayoutParams stepParams = new LinearLayout.LayoutParams(-2, -2);
        stepParams.setMargins(0, toPx(18), 0, 0);
        contentLayout.addView(step, stepParams);
        contentLayout.addView(createTextView(title, 28, titleColor, true), verticalMarginParams(14, 0));
        TextView subtitleView = createTextView(subtitle, 14, bodyColor, false);
        subtitleView.setLineSpacing(toPx(3), 1);
        contentLayout.addView(subtitleView, verticalMarginParams(8, 14));
    }

    public final TextView createTextView(String text, int sp, int color, boolean bold) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        textView.setTextColor(color);
        if (bold) textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return textView;
    }

    /**
     * Password fields hide their text; every other field is a single plain text line.
     */
    public final EditText createInput(String hint, boolean password) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
        field.setTextColor(titleColor);
        field.setHintTextColor(UiStyles.textHint);
        field.setInputType(password
            ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
            : InputType.TYPE_CLASS_TEXT);
        field.setSingleLine(true);
        field.setGravity(Gravity.CENTER_VERTICAL);
        field.setPadding(toPx(16), toPx(12), toPx(16), toPx(12));
        field.setBackground(UiStyles.cardBackground(this, 18.0F));
        return field;
    }

    /**
     * A label above the field, returned as one block with a 14 dp top margin.
     */
    public final View labeledField(EditText field, String label) {
        LinearLayout block = new LinearLayout(this);
        block.setOrientation(LinearLayout.VERTICAL);
        block.addView(createTextView(label, 14, titleColor, true));
        block.addView(field, fieldLayoutParams(52, 8));
        block.setLayoutParams(verticalMarginParams(14, 0));
        return block;
    }

    /**
     * A textColor of -1 is Color.WHITE, used on the filled accent buttons.
     */
    public final Button createButton(String text, int textColor, GradientDrawable background) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(textColor);
        button.setBackground(background);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(0, 0, 0, 0);
        return button;
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel.
     */
    public final int toPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Full width, wrap height, with top and bottom margins in dp.
     */
    public final LinearLayout.LayoutParams verticalMarginParams(int topDp, int bottomDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, toPx(topDp), 0, toPx(bottomDp));
        return params;
    }

    /**
     * Full width with a fixed height and top margin, both in dp.
     */
    public final LinearLayout.LayoutParams fieldLayoutParams(int heightDp, int topMarginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, toPx(heightDp));
        params.setMargins(0, toPx(topMarginDp), 0, 0);
        return params;
    }

    /**
     * Goes through runOnUiThread, so it can be called from executor threads.
     */
    public final void setLoading(boolean loading) {
        runOnUiThread(new RegisterUiTask(this, loading, 0));
    }

    public final void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The button closes this screen, which returns to the login page of MainActivity.
     */
    public final void showLoginDialog(String message) {
        new AlertDialog.Builder(this)
            .setTitle("提示")
            .setMessage(message)
            .setPositiveButton("去登录", new DialogClickHandler(this, 3))
            .show();
    }

    /**
     * Looks the inviter up on the executor; the hint view shows the result.
     */
    public final void resolveInviter(String code) {
        executor.execute(new RegisterTask(this, code, 0));
    }
}
