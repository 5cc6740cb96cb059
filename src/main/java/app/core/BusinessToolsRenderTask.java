/*
 * A Runnable that draws a JSON result into a BusinessToolsActivity, with the mode choosing what to
 * draw. It draws an editable profile form (0), transactions (1), a balance (2) or, for any other
 * value, a content performance report. The form and report modes clear their own container and end
 * the loading state themselves, while modes 1 and 2 hand the whole object to the activity. Because
 * the form and report modes change views, the task has to run on the main thread.
 */
package app.core;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.brarolix.app.BusinessToolsActivity;

import org.json.JSONObject;

/** 按模式码在 BusinessToolsActivity 上展示 JSON 结果的 Runnable。 */
public final class BusinessToolsRenderTask implements Runnable {

    public final int mode;

    public final BusinessToolsActivity activity;

    /**
     * Only the report mode checks for null. Mode 0 calls optString on it directly.
     */
    public final JSONObject json;

    public BusinessToolsRenderTask(BusinessToolsActivity activity, JSONObject json, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.json = json;
    }

    @Override
    public final void run() {
        BusinessToolsActivity businessToolsActivity = this.activity;
        JSONObject response = this.json;
        switch (mode) {
            case 0: {
                businessToolsActivity.setLoading(false);
                // Clearing first makes a repeated load replace the form instead of adding a second
                // copy.
                businessToolsActivity.formContainer.removeAllViews();
                businessToolsActivity.formContainer.addView(businessToolsActivity.createSectionTitle("基本资料与默认创作偏好"));
                EditText displayName = businessToolsActivity.addInputField("昵称",
                        response.optString("displayName"));
                EditText phoneNumber = businessToolsActivity.addInputField("手机号",
                        response.optString("phoneNumber"));
                EditText businessName = businessToolsActivity.addInputField("业务 / 品牌名称",
                        response.optString("businessName"));
                EditText industry = businessToolsActivity.addInputField("行业", response.optString("industry"));
                EditText city = businessToolsActivity.addInputField("城市", response.optString("city"));
                EditText mainServices = businessToolsActivity.addInputField("主营产品或服务",
                        response.optString("mainServices"));
                EditText targetCustomer = businessToolsActivity.addInputField("目标客户",
                        response.optString("targetCustomer"));
                EditText coreAdvantage = businessToolsActivity.addInputField("核心优势",
                        response.optString("coreAdvantage"));
                EditText defaultGoal = businessToolsActivity.addInputField("默认创作目标",
                        response.optString("defaultGoal"));
                EditText defaultTone = businessToolsActivity.addInputField("默认表达语气",
                        response.optString("defaultTone"));
                EditText defaultStructure = businessToolsActivity.addInputField("默认内容结构",
                        response.optString("defaultStructure"));
                View avatarButton = businessToolsActivity.createSecondaryButton("更换头像");

                // The avatar change is handled separately, by ToolsActionListener mode 7, not by
                // the save listener.
                ToolsActionListener avatarClickListener = new ToolsActionListener(businessToolsActivity, 7);
                avatarButton.setOnClickListener(avatarClickListener);
                businessToolsActivity.formContainer.addView(avatarButton,
                        businessToolsActivity.sizedParams(businessToolsActivity.dp(4),
                                businessToolsActivity.dp(14), 44));

                View saveProfileButton = businessToolsActivity.createPrimaryButton("保存账号资料");
                // All eleven inputs created above go to the save listener in the order they were
                // created, which must match its parameter order.
                SaveProfileClickListener saveClickListener = new SaveProfileClickListener(businessToolsActivity, displayName,
                        phoneNumber, businessName, industry, city, mainServices, targetCustomer, coreAdvantage,
                        defaultGoal, defaultTone, defaultStructure);
                saveProfileButton.setOnClickListener(saveClickListener);
                businessToolsActivity.formContainer.addView(saveProfileButton,
                        businessToolsActivity.sizedParams(businessToolsActivity.dp(8), 0, 50));
                break;
            }
            case 1: {
                businessToolsActivity.showTransactions(response);
                break;
            }
            case 2: {
                businessToolsActivity.showBalance(response);
                break;
            }
            default: {
                businessToolsActivity.setLoading(false);
                businessToolsActivity.sectionContainer.removeAllViews();
                businessToolsActivity.sectionContainer.addView(businessToolsActivity.createSectionTitle("内容综合表现"));
                int mutedColor = BusinessToolsActivity.colorMuted;
                // The null check comes after the section title, so the title still shows above the
                // notice.
                if (response == null) {
                    businessToolsActivity.sectionContainer.addView(businessToolsActivity.createTextView("接口未返回复盘结果。", 13.0F, mutedColor, false));
                    break;
                }
                JSONObject analysis = response.optJSONObject("analysis");
                // A missing analysis object becomes an empty one, so the defaults below apply:
                // score 0 and verdict normal, shown as 表现正常.
                if (analysis == null) {
                    analysis = new JSONObject();
                }
                ViewGroup sectionContainer = businessToolsActivity.sectionContainer;
                int score = analysis.optInt("score", 0);
                String verdict = analysis.optString("verdict", "normal");
                // Any verdict other than hot or weak, including an unknown value, reads as normal.
                // Example: score 72 with verdict hot shows a large 72 beside " / 100" and 表现较好.
                String verdictText = "hot".equals(verdict) ? "表现较好" : "weak".equals(verdict)
                        ? "需要优化" : "表现正常";
                LinearLayout scoreRow = businessToolsActivity.createHorizontalLayout();
                scoreRow.setGravity(Gravity.CENTER_VERTICAL);
                scoreRow.setPadding(businessToolsActivity.dp(16), businessToolsActivity.dp(14),
                        businessToolsActivity.dp(16), businessToolsActivity.dp(14));
                scoreRow.setBackground(BusinessToolsActivity.roundedGradient(Color.rgb(255, 238, 244),
                        Color.rgb(238, 248, 255), businessToolsActivity.dp(18)));
                scoreRow.addView(businessToolsActivity.createTextView(String.valueOf(score), 32.0F, BusinessToolsActivity.colorPrimary, true));
                scoreRow.addView(businessToolsActivity.createTextView(" / 100\n" + verdictText, 12.0F, mutedColor, false));
                sectionContainer.addView(scoreRow);
                // optJSONArray returns null for a missing or non-array key, so each card may
                // receive null.
                businessToolsActivity.sectionContainer.addView(businessToolsActivity.createBulletCard("表现好的地方",
                        analysis.optJSONArray("hotReasons")));
                businessToolsActivity.sectionContainer.addView(businessToolsActivity.createBulletCard("需要改的地方",
                        analysis.optJSONArray("weakReasons")));
                businessToolsActivity.sectionContainer.addView(businessToolsActivity.createBulletCard("标题怎么改",
                        analysis.optJSONArray("titleSuggestions")));
                businessToolsActivity.sectionContainer.addView(businessToolsActivity.createBulletCard("正文怎么改",
                        analysis.optJSONArray("contentSuggestions")));
                break;
            }
        }
    }
}
