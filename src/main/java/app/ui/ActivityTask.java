/*
 * Runs one of three background network jobs for the preview activity, chosen by the constructor
 * used and stored in mode: a growth-loop feedback post with engagement counts, a user feedback
 * submission, or an account registration followed by invite binding. The constructors pack their
 * differing arguments into the same generic fields, so run() casts primary through quaternary back
 * to EditText or String according to mode. run() makes blocking network calls and hands every
 * result or error back through the activity's runOnUiThread. Registration keeps a per-email
 * pending flag and saved invite code in a private SharedPreferences file, with keys derived from
 * AppHelpers.sha256Hex of the email.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.core.ApiResponse;
import app.core.TaggedValue;

import cn.brarolix.app.v2.V2PreviewActivity;

import org.json.JSONObject;

public final class ActivityTask implements Runnable {
    /**
     * Fixed by the constructor (0, 1 or 2); run() sends 0 and 1 to their own branches and any
     * other value to the registration branch.
     */
    public final int mode;
    public final V2PreviewActivity activity;
    public final String title;
    public final String body;
    /**
     * In mode 1 this slot holds the feedback content, not a token; that request's token comes from
     * quaternary instead.
     */
    public final String token;
    public final Button button;
    public final LinearLayout container;
    /**
     * These four Object slots hold EditText views in some modes and Strings in others, and run()
     * casts them without checks, so a constructor and the branch its mode selects must agree on
     * the types.
     */
    public final Object primary;
    public final Object secondary;
    public final Object tertiary;
    public final Object quaternary;

    /**
     * Mode 0: the four EditTexts supply the read, like, favorite and comment counts, which are
     * read when the task runs, not when it is built.
     */
    public ActivityTask(V2PreviewActivity activity, String title, String body, EditText primary, EditText secondary, EditText tertiary, EditText quaternary, String token, Button button, LinearLayout container) {
        this.mode = 0;
        this.activity = activity;
        this.title = title;
        this.body = body;
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
        this.quaternary = quaternary;
        this.token = token;
        this.button = button;
        this.container = container;
    }

    /**
     * Mode 1: title is the category, body the feedback title, token the content, tertiary the
     * contact and quaternary the auth token; the two EditTexts only go to the reset task after
     * success.
     */
    public ActivityTask(V2PreviewActivity activity, String title, String body, String token, String tertiary, String quaternary, Button button, EditText primary, EditText secondary, LinearLayout container) {
        this.mode = 1;
        this.activity = activity;
        this.title = title;
        this.body = body;
        this.token = token;
        this.tertiary = tertiary;
        this.quaternary = quaternary;
        this.button = button;
        this.primary = primary;
        this.secondary = secondary;
        this.container = container;
    }

    /**
     * Mode 2: title is the email and body the invite code; the four Strings are passed on to
     * RegisterCompletion and to the final MediaTask.
     */
    public ActivityTask(V2PreviewActivity activity, String title, String body, String token, String primary, String secondary, String tertiary, LinearLayout container, String quaternary, Button button) {
        this.mode = 2;
        this.activity = activity;
        this.title = title;
        this.body = body;
        this.token = token;
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
        this.container = container;
        this.quaternary = quaternary;
        this.button = button;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                EditText readsInput = (EditText) this.primary;
                EditText likesInput = (EditText) this.secondary;
                EditText favoritesInput = (EditText) this.tertiary;
                EditText commentsInput = (EditText) this.quaternary;
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("contentTitle", title);
                    // Only the body is trimmed; the title is sent as given.
                    payload.put("contentBody", body.trim());
                    payload.put("reads", V2PreviewActivity.readIntFromText(readsInput));
                    payload.put("likes", V2PreviewActivity.readIntFromText(likesInput));
                    payload.put("favorites", V2PreviewActivity.readIntFromText(favoritesInput));
                    payload.put("comments", V2PreviewActivity.readIntFromText(commentsInput));
                    payload.put("industry", "内容获客运营");
                    ApiResponse response = ApiClient.post("/api/v1/growth-loop/feedback", token, payload);
                    // A non-success status becomes an exception, so the catch below reports it
                    // through the same error task as network and JSON failures.
                    if (!response.isSuccessStatus()) {
                        throw new IllegalStateException(response.extractErrorMessage());
                    }

                    // The data.feedback.analysis chain uses optJSONObject at each level, so a
                    // missing level yields a null analysis instead of an exception, and the result
                    // task receives that null.
                    JSONObject data = new JSONObject(response.body).optJSONObject("data");
                    JSONObject feedback;
                    if (data == null) {
                        feedback = null;
                    } else {
                        feedback = data.optJSONObject("feedback");
                    }

                    JSONObject analysis = feedback == null ? null : feedback.optJSONObject("analysis");
                    // Fully qualified because app.core.ActivityTask has the same simple name as
                    // this class.
                    activity.runOnUiThread(new app.core.ActivityTask(activity, button, container, analysis));
                } catch (Exception error) {
                    activity.runOnUiThread(new PreviewErrorTask(activity, button, error, 3));
                }
                return;
            }
            case 1: {
                String category = this.title;
                String feedbackTitle = this.body;
                String content = this.token;
                String contact = (String) this.tertiary;
                String token = (String) this.quaternary;
                EditText titleInput = (EditText) this.primary;
                EditText contentInput = (EditText) this.secondary;
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("category", category);
                    payload.put("title", feedbackTitle);
                    payload.put("content", content);
                    payload.put("contact", contact);
                    payload.put("sourcePath", "/android/feedback");
                    ApiResponse response = ApiClient.post("/api/v1/feedback", token, payload);
                    if (!response.isSuccessStatus()) {
                        throw new IllegalStateException(response.extractErrorMessage());
                    }

                    // On success the title and content inputs and the container go to
                    // PreviewFormResetTask; failures use error mode 0 rather than the 3 used by
                    // the metrics branch.
                    activity.runOnUiThread(new PreviewFormResetTask(activity, button, titleInput, contentInput, container, 0));
                } catch (Exception error) {
                    activity.runOnUiThread(new PreviewErrorTask(activity, button, error, 0));
                }
                return;
            }
            default: {
                String email = this.title;
                String inviteCode = this.body;
                String primary = (String) this.primary;
                String secondary = (String) this.secondary;
                String tertiary = (String) this.tertiary;
                String quaternary = (String) this.quaternary;
                SharedPreferences recovery = activity.getSharedPreferences("brarolix-registration-recovery", Context.MODE_PRIVATE);
                // Both preference keys used below, "pending:" and "invite:", end with this derived
                // value, and the same derivation is repeated later to read back the saved invite.
                String emailKey = AppHelpers.sha256Hex(email);
                RegisterCompletion completion = new RegisterCompletion(activity, email, token, primary, secondary, tertiary, inviteCode);
                TaggedValue outcome;
                // The labelled block assigns outcome once, and each break leaves with a tag: 1
                // session verified with the result, 2 and 6 pending flag cleared after a client
                // error or a 409, 3 failure or an attempt already pending, 4 created but not
                // verified (result attached or null), 5 the pending flag could not be written.
                resolve: {
                    // Holding the AppHelpers class lock across the pending check, the flag write
                    // and the registration request serialises registrations in this process, so
                    // two tasks for one email cannot both pass the check.
                    synchronized (AppHelpers.class) {
                        try {
                            // An existing flag blocks a new attempt with tag 3; the flag is
                            // removed only on 409 or 400/401/403/422 below, so after a success or
                            // any other failure it stays set.
                            if (recovery.getBoolean("pending:" + emailKey, false)) {
                                outcome = new TaggedValue(3, (Object) null);
                                break resolve;
                            }

                            // commit() writes synchronously and returns false when the write
                            // fails, giving tag 5; the invite code saved here is the fallback read
                            // when activation does not bind.
                            if (!recovery.edit().putBoolean("pending:" + emailKey, true)
                                    .putString("invite:" + emailKey, inviteCode).commit()) {
                                outcome = new TaggedValue(5, (Object) null);
                                break resolve;
                            }
                        } catch (Exception error) {
                            outcome = new TaggedValue(3, (Object) null);
                            break resolve;
                        }

                        FieldOptions result;
                        try {
                            // An exception from the request gives tag 3 and leaves the pending
                            // flag set.
                            result = completion.register();
                        } catch (Exception error) {
                            outcome = new TaggedValue(3, (Object) null);
                            break resolve;
                        }

                        // result.type is treated as the HTTP status. Example: 422 reaches the
                        // final else, which removes the pending flag and yields 2, or 3 if the
                        // removal does not commit.
                        int status = result.type;
                        if (status != 400 && status != 401 && status != 403 && status != 422) {
                            if (status == 409) {
                                try {
                                    int tag = recovery.edit().remove("pending:" + emailKey).commit() ? 6 : 3;
                                    outcome = new TaggedValue(tag, (Object) null);
                                } catch (Exception error) {
                                    outcome = new TaggedValue(3, (Object) null);
                                }
                            } else if (status >= 500 && result.text.contains("注册成功但登录会话创建失败")) {
                                outcome = new TaggedValue(4, result);
                            } else {
                                // A 200 with both enabled and required set and a UUID label goes
                                // to tag 4 without a session check. The pattern is
                                // case-insensitive and needs version 1–5 and variant 8, 9, a or b,
                                // so 123e4567-e89b-42d3-a456-426614174000 matches.
                                if (result.type == 200 && result.enabled && result.required) {
                                    String candidateId = result.label;
                                    if (candidateId != null
                                            && candidateId.matches("(?i)[a-f0-9]{8}-[a-f0-9]{4}-[1-5][a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")) {
                                        outcome = new TaggedValue(4, result);
                                        break resolve;
                                    }
                                }

                                int statusCode = result.type;
                                // Any other 2xx with enabled set goes on to verification, which
                                // needs a UUID label plus a hint and a value that each hold a
                                // non-whitespace code point.
                                if (statusCode >= 200 && statusCode < 300 && result.enabled) {
                                    String candidateId = result.label;
                                    if (candidateId != null
                                            && candidateId.matches("(?i)[a-f0-9]{8}-[a-f0-9]{4}-[1-5][a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")) {
                                        // Both the session token and the detail must contain a non-whitespace code point.
                                        String sessionToken = result.hint;
                                        boolean hasSessionToken = false;
                                        if (sessionToken != null) {
                                            int length = sessionToken.length();
                                            int codePoint;
                                            // Stepping by Character.charCount keeps the scan on
                                            // code-point boundaries, so a surrogate pair is tested
                                            // as one character; an empty or all-whitespace token
                                            // leaves the flag false.
                                            for (int index = 0; index < length; index += Character.charCount(codePoint)) {
                                                codePoint = sessionToken.codePointAt(index);
                                                if (!Character.isWhitespace(codePoint)) {
                                                    hasSessionToken = true;
                                                    break;
                                                }
                                            }
                                        }

                                        if (hasSessionToken) {
                                            String detail = result.value;
                                            boolean hasDetail = false;
                                            if (detail != null) {
                                                int detailLength = detail.length();
                                                int detailCodePoint;
                                                for (int detailIndex = 0; detailIndex < detailLength; detailIndex += Character.charCount(detailCodePoint)) {
                                                    detailCodePoint = detail.codePointAt(detailIndex);
                                                    if (!Character.isWhitespace(detailCodePoint)) {
                                                        hasDetail = true;
                                                        break;
                                                    }
                                                }
                                            }

                                            if (hasDetail) {
                                                try {
                                                    String registeredId = result.label;
                                                    String registeredToken = result.hint;
                                                    // The session endpoint is called with the new token
                                                    // and no body; only when the user id it reports
                                                    // equals the registered UUID label is the result tag
                                                    // 1, and a mismatch or any exception gives tag 4
                                                    // with no value.
                                                    String sessionUserId = V2PreviewActivity.parseSessionUserId(
                                                            ApiClient.post("/api/v1/auth/session", registeredToken, (JSONObject) null));
                                                    if (registeredId != null
                                                            && registeredId.matches("(?i)[a-f0-9]{8}-[a-f0-9]{4}-[1-5][a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")
                                                            && registeredId.equals(sessionUserId)) {
                                                        outcome = new TaggedValue(1, result);
                                                        break resolve;
                                                    }
                                                } catch (Exception ignored) {
                                                }

                                                outcome = new TaggedValue(4, (Object) null);
                                                break resolve;
                                            }
                                        }
                                    }
                                }

                                // Reached by any status not handled above (for example 404 or a
                                // 5xx without the message) and by a 2xx that fails the label or
                                // token checks.
                                outcome = new TaggedValue(3, (Object) null);
                            }
                        } else {
                            try {
                                int tag = recovery.edit().remove("pending:" + emailKey).commit() ? 2 : 3;
                                outcome = new TaggedValue(tag, (Object) null);
                            } catch (Exception error) {
                                outcome = new TaggedValue(3, (Object) null);
                            }
                        }
                    }
                }

                CallbackQueue info;
                FieldOptions registered;
                // Tag 1: the account is registered and its session was verified.
                if (outcome.tag == 1 && (registered = (FieldOptions) outcome.value) != null) {
                    String sessionToken = registered.hint;
                    String userId = registered.label;
                    String errorMessage = "";
                    ApiClient apiClient = activity.apiClient;
                    // The activation call authenticates with the String held in
                    // partnerClient.value, not with the activity's stored token.
                    PartnerClient partnerClient = new PartnerClient(apiClient, sessionToken);
                    StringPair activation;
                    try {
                        JSONObject payload = new JSONObject();
                        String partnerToken = (String) partnerClient.value;
                        ApiResponse response = ApiClient.post("/api/v1/partner/pending-invitation/activate", partnerToken, payload);
                        JSONObject json = new JSONObject(response.body);
                        JSONObject data = json.optJSONObject("data");
                        // Boolean.TRUE.equals on opt() counts a missing, null or non-boolean
                        // success or ok as false, so such a reply falls to the error result.
                        if (response.isSuccessStatus() && Boolean.TRUE.equals(json.opt("success")) && data != null
                                && Boolean.TRUE.equals(data.opt("ok"))) {
                            String step = data.optString("step", "");
                            // "bound" counts only when the record has a non-empty id and status
                            // "qualified"; "none" and "already_bound" pass through as they are;
                            // "denied" carries the server reason or a fixed text; any other step
                            // becomes error.
                            if ("bound".equals(step)) {
                                JSONObject record = data.optJSONObject("record");
                                if (record != null && !record.optString("id", "").isEmpty()
                                        && "qualified".equals(record.optString("status", ""))) {
                                    if (!data.isNull("inviteCodeMasked")) {
                                        data.optString("inviteCodeMasked", null);
                                    }
                                    if (!data.isNull("referrerDisplayName")) {
                                        data.optString("referrerDisplayName", null);
                                    }
                                    activation = new StringPair("bound", null);
                                } else {
                                    activation = new StringPair("error", "推荐关系确认失败，下次登录时会自动重试。");
                                }
                            } else if (!"none".equals(step) && !"already_bound".equals(step)) {
                                if ("denied".equals(step)) {
                                    String reason = data.optString("reason", "");
                                    String message = reason.isEmpty() ? "推荐关系暂未绑定，请联系管理员核对。" : reason;
                                    activation = new StringPair("denied", message);
                                } else {
                                    activation = new StringPair("error", "推荐关系确认失败，下次登录时会自动重试。");
                                }
                            } else {
                                activation = new StringPair(step, null);
                            }
                        } else {
                            activation = new StringPair("error", "推荐关系确认失败，下次登录时会自动重试。");
                        }
                    } catch (Exception error) {
                        activation = new StringPair("error", "推荐关系确认失败，下次登录时会自动重试。");
                    }

                    // bound, already_bound and denied all finish the binding and clear the
                    // activity's invite code; denied also appends a fixed suffix to its reason.
                    String step = activation.first;
                    if ("bound".equals(step)) {
                        activity.finishInviteBinding(email, userId);
                        activity.inviteCode = "";
                        info = new CallbackQueue("注册绑定成功", false);
                    } else if ("already_bound".equals(step)) {
                        activity.finishInviteBinding(email, userId);
                        activity.inviteCode = "";
                        info = new CallbackQueue("注册绑定成功", false);
                    } else if ("denied".equals(step)) {
                        activity.finishInviteBinding(email, userId);
                        activity.inviteCode = "";
                        String reason = activation.second;
                        String message = (reason == null ? "推荐关系暂未绑定。" : reason).concat("请重新核实推荐人。");
                        info = new CallbackQueue(message, false);
                    } else {
                        // For none, error or any other step, the invitation is tried again with
                        // the activity's invite code or, when that is empty, with the one saved
                        // before registration.
                        String pendingInvite;
                        if (!activity.inviteCode.isEmpty()) {
                            pendingInvite = activity.inviteCode;
                        } else {
                            pendingInvite = activity.getSharedPreferences("brarolix-registration-recovery", Context.MODE_PRIVATE)
                                    .getString("invite:" + AppHelpers.sha256Hex(email), "");
                        }

                        if (pendingInvite.isEmpty()) {
                            info = new CallbackQueue(null, false);
                        } else {
                            try {
                                partnerClient.createInvitation(pendingInvite);
                                activity.finishInviteBinding(email, userId);
                                activity.inviteCode = "";
                                info = new CallbackQueue("注册绑定成功", false);
                            } catch (Exception error) {
                                if (error.getMessage() != null) {
                                    errorMessage = error.getMessage();
                                }

                                // An error containing attribution_requires_admin_review or the
                                // second fixed marker gives the admin-review message with the flag
                                // set to true; any other error shows its text, or a default when
                                // empty, with a retry suffix.
                                if (!errorMessage.contains("attribution_requires_admin_review")
                                        && !errorMessage.contains("\u5df2\u6709\u5f52\u5c5e")) {
                                    String message = (errorMessage.isEmpty() ? "推荐关系暂未确认。" : errorMessage)
                                            .concat("请重新核实推荐人，下次登录时会自动重试。");
                                    info = new CallbackQueue(message, false);
                                } else {
                                    info = new CallbackQueue("推荐关系需管理员核对，请在账户设置中查看。", true);
                                }
                            }
                        }
                    }
                } else {
                    // Every outcome except a tag 1 with a non-null value gets an info with a null
                    // message.
                    info = new CallbackQueue(null, false);
                }

                // Every outcome, failures included, reaches the UI through this one MediaTask,
                // which receives the tag and its value, the email, the primary and quaternary
                // strings and info.
                activity.runOnUiThread(new MediaTask(activity, container, quaternary, outcome, email, primary, info, button, 3));
                return;
            }
        }
    }
}
