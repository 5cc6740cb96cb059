/*
 * Dispatches menu and button clicks in V2PreviewActivity by an integer kind fixed at construction.
 * Most kinds navigate to a named page, start another V2 activity, or show an information dialog.
 * Some targets repeat: kinds 5, 6 and 27 open assets, and 9, 25 and 26 open coin_redeem. Kinds
 * 17–20 and 24 start their activity only when requireAccessToken returns non-null. Kind 4 resets
 * the video draft in place, kind 28 reloads the favorites list, and any kind above 28 or below 0
 * opens the image model picker.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import cn.brarolix.app.v2.V2AgentCenterActivity;
import cn.brarolix.app.v2.V2GoldActivity;
import cn.brarolix.app.v2.V2InvitationActivity;
import cn.brarolix.app.v2.V2PointsActivity;
import cn.brarolix.app.v2.V2PreviewActivity;
import cn.brarolix.app.v2.V2RealnameActivity;
import cn.brarolix.app.v2.V2ReferralActivity;

import org.json.JSONObject;

public final class PreviewMenuClickListener implements View.OnClickListener {
    public final int kind;
    public final V2PreviewActivity activity;

    public PreviewMenuClickListener(V2PreviewActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0 -> {
                activity.navigateTo("inspiration_favorites");
            }
            case 1 -> {
                activity.goBack();
            }
            case 2 -> {
                activity.getClass();
                // An information dialog with only an OK button, so it changes no state.
                new AlertDialog.Builder(activity)
                        .setTitle("爆爆币使用说明")
                        .setMessage("爆爆币用于 AI 视频和超出会员额度的创作能力。实际消耗由所选模型与任务参数决定；余额和充值记录以账号实时数据为准。")
                        .setPositiveButton("知道了", null)
                        .show();
            }
            case 3 -> {
                activity.getClass();
                // The positive button hands off to DialogClickHandler kind 0, and the negative
                // button only closes the dialog.
                new AlertDialog.Builder(activity)
                        .setTitle("卡密兑换帮助")
                        .setMessage("请粘贴官方发放的完整卡密。兑换前确认账号及卡种；兑换结果与有效期以服务端返回为准。遇到问题可进入帮助与反馈提交处理。")
                        .setPositiveButton("帮助与反馈", new DialogClickHandler(activity, 0))
                        .setNegativeButton("知道了", null)
                        .show();
            }
            case 4 -> {
                // Advances videoRequestId by one before the draft state below is cleared.
                activity.videoRequestId += 1L;
                // Every draft field below is reset in place: flags, prompt and seed, the three
                // media lists, uploads, the pending media pick, submit time, and both filters back
                // to "全部".
                activity.dirty = false;
                activity.submissionNotFound = false;
                activity.creationPrompt = "";
                activity.creationSeed = "";
                activity.imageRefs.clear();
                activity.videoRefs.clear();
                activity.audioRefs.clear();
                activity.resetUploads();
                activity.pickingMediaKind = null;
                activity.videoSubmitTime = "";
                activity.typeFilter = "全部";
                activity.selectedFilter = "全部";
                // The page is set by assigning currentPage directly, and rebuildPage must come
                // last so it renders the fully cleared state.
                activity.currentPage = "video_input";
                activity.rebuildPage();
            }
            case 5 -> {
                activity.navigateTo("assets");
            }
            case 6 -> {
                activity.navigateTo("assets");
            }
            case 7 -> {
                activity.showAccountInfo();
            }
            case 8 -> {
                activity.navigateTo("coin_recharge");
            }
            case 9 -> {
                activity.navigateTo("coin_redeem");
            }
            case 10 -> {
                activity.navigateTo("coin_history");
            }
            case 11 -> {
                activity.finish();
            }
            case 12 -> {
                activity.navigateTo("register");
            }
            case 13 -> {
                activity.navigateTo("note_input");
            }
            case 14 -> {
                activity.navigateTo("image_input");
            }
            case 15 -> {
                activity.navigateTo("video_input");
            }
            case 16 -> {
                activity.showMessage("暂无新消息");
            }
            case 17 -> {
                // When requireAccessToken returns null nothing is started. The same gate is used
                // for kinds 18, 19, 20 and 24.
                if (activity.requireAccessToken() != null) {
                    activity.startActivity(new Intent(activity, V2InvitationActivity.class));
                }
            }
            case 18 -> {
                if (activity.requireAccessToken() != null) {
                    activity.startActivity(new Intent(activity, V2RealnameActivity.class));
                }
            }
            case 19 -> {
                if (activity.requireAccessToken() != null) {
                    activity.startActivity(new Intent(activity, V2ReferralActivity.class));
                }
            }
            case 20 -> {
                if (activity.requireAccessToken() != null) {
                    activity.startActivity(new Intent(activity, V2PointsActivity.class));
                }
            }
            case 21 -> {
                // Opens a session with the "manual" source and the flag set to true.
                activity.openSession("manual", true);
            }
            case 22 -> {
                // Unlike the other activity launches, this one has no access-token check.
                activity.startActivity(new Intent(activity, V2GoldActivity.class));
            }
            case 23 -> {
                activity.navigateTo("qualification_redeem");
            }
            case 24 -> {
                if (activity.requireAccessToken() != null) {
                    activity.startActivity(new Intent(activity, V2AgentCenterActivity.class));
                }
            }
            case 25 -> {
                activity.navigateTo("coin_redeem");
            }
            case 26 -> {
                activity.navigateTo("coin_redeem");
            }
            case 27 -> {
                activity.navigateTo("assets");
            }
            case 28 -> {
                // Runs only when the list is collapsed and an adapter exists. favoritesSkipCache is set
                // before the run.
                if (!activity.expanded && activity.listAdapter != null) {
                    activity.favoritesSkipCache = true;
                    activity.listAdapter.run();
                }
            }
            default -> {
                // With no models, a notice is shown instead of the picker.
                if (activity.imageModels.length() == 0) {
                    activity.showNoModelNotice();
                } else {
                    int length = activity.imageModels.length();
                    String[] labels = new String[length];
                    // Labels are built in model order, so the picked index matches the position in
                    // imageModels. For example, displayName "A" with coinCost 2 gives "A · 2
                    // 爆爆币/张".
                    for (int i = 0; i < length; i++) {
                        JSONObject jSONObject = activity.imageModels.optJSONObject(i);
                        labels[i] = jSONObject.optString("displayName") + " · " + jSONObject.optInt("coinCost") + " 爆爆币/张";
                    }
                    new AlertDialog.Builder(activity)
                            .setTitle("生图模型")
                            .setItems(labels, new DialogClickHandler(activity, 2))
                            .show();
                }
            }
        }
    }
}
