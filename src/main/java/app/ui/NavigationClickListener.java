/*
 * Dispatches taps for many buttons of the preview activity, choosing the action from the mode
 * fixed at construction. Most modes call navigateTo with a page name, goBack or rebuildPage. Some
 * first set activity state, such as the page index, the history limit or the gold cache flag, and
 * others start separate activities. Mode 10 is the only branch with its own validation: it checks
 * the prompt field, records a pending import on the activity and then opens the system document
 * picker.
 */
package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import app.core.AppUpdateStates;
import cn.brarolix.app.v2.V2AgentCenterActivity;
import cn.brarolix.app.v2.V2PreviewActivity;
import cn.brarolix.app.v2.V2QrScanActivity;

public final class NavigationClickListener implements View.OnClickListener {
    /**
     * Several values lead to the same action: 0 and 2 go back, 4 and 11 open login, 12 and 24 open
     * settings, 17 and 25 to 27 open member_center, and 21 and 28 open assets. Any value not
     * listed, negatives included, opens inspiration_favorites.
     */
    public final int mode;

    public final V2PreviewActivity activity;

    public NavigationClickListener(V2PreviewActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override public final void onClick(View view) {
                        switch (mode) {
                            case 0: {
                                activity.goBack();
                                break;
                            }
                            case 1: {
                                activity.rebuildPage();
                                break;
                            }
                            case 2: {
                                activity.goBack();
                                break;
                            }
                            case 3: {
                                activity.navigateTo("coin_redeem");
                                break;
                            }
                            case 4: {
                                activity.navigateTo("login");
                                break;
                            }
                            case 5: {
                                activity.navigateTo("coin_wallet");
                                break;
                            }
                            case 6: {
                                // Reads pendingTask once into a local so the null check and the
                                // run use the same Runnable. When no task is set, the tap does
                                // nothing.
                                final Runnable task = activity.pendingTask;
                                if (task != null) {
                                    task.run();
                                }
                                break;
                            }
                            case 7: {
                                // Raises the history limit by 50 before rerunning the pending
                                // task, so a limit of 50 becomes 100 for that run. The increase is
                                // kept even when no task is set.
                                activity.historyLimit += 50;
                                final Runnable task = activity.pendingTask;
                                if (task != null) {
                                    task.run();
                                }
                                break;
                            }
                            case 8: {
                                // The scan result comes back to the activity's onActivityResult
                                // under request code 9107.
                                activity.startActivityForResult(new Intent(activity, V2QrScanActivity.class), 9107);
                                break;
                            }
                            case 9: {
                                // Without a loader the tap does nothing and goldSkipCache is left
                                // unchanged. With a loader, the flag is set first so it is already
                                // in place when the loader runs.
                                if (activity.goldCardLoader != null) {
                                    activity.goldSkipCache = true;
                                    activity.goldCardLoader.run();
                                }
                                break;
                            }
                            case 10: {
                                // Requires a prompt whose trimmed text has at least 2 characters.
                                // For example, " a " trims to "a", so it gets the fill-in message
                                // instead of the picker.
                                if (activity.promptInput != null && activity.promptInput.getText().toString().trim().length() >= 2) {
                                    // A non-null pendingImport means an import is already pending,
                                    // and the tap is then ignored without a message.
                                    if (activity.pendingImport == null) {
                                        // The token is fetched only after the pending-import check
                                        // passes. A null token ends the tap, and this branch shows
                                        // no message.
                                        final String token = activity.requireAccessToken();
                                        if (token == null) return;
                                        final String prompt = AppUpdateStates.readText(activity.promptInput);
                                        // Captures the current content layout, token and prompt at
                                        // tap time; the same container and token are used below to
                                        // check that the session still matches.
                                        final ImportTarget target = new ImportTarget(activity.contentLayout, token, prompt);
                                        final Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                        picker.addCategory(Intent.CATEGORY_OPENABLE);
                                        picker.setType("*/*");
                                        picker.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/pdf", "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "text/plain", "text/markdown", "text/x-markdown", "text/csv"});
                                        // pendingImport is set before the picker starts, so
                                        // another tap while the picker is open is ignored by the
                                        // check above.
                                        activity.pendingImport = target;
                                        try {
                                            activity.startActivityForResult(picker, 9102);
                                        } catch (Exception pickerError) {
                                            // If the launch fails, the reservation is released
                                            // only when it still holds this target, so a newer
                                            // import is left untouched. The message is shown only
                                            // if the container and token still match the current
                                            // session.
                                            if (activity.pendingImport == target) activity.pendingImport = null;
                                            if (activity.isCurrentSession((LinearLayout) target.container, token)) activity.showMessage("文件选择器暂不可用，请稍后重试");
                                        }
                                    }
                                } else {
                                    // Shown when the prompt field is missing or its trimmed text
                                    // is shorter than 2 characters.
                                    activity.showMessage("请先填写行业或业务名称");
                                }
                                break;
                            }
                            case 11: {
                                activity.navigateTo("login");
                                break;
                            }
                            case 12: {
                                activity.navigateTo("settings");
                                break;
                            }
                            case 13: {
                                activity.navigateTo("member_plans");
                                break;
                            }
                            case 14: {
                                // Modes 14, 15 and 16 differ only in the pageIndex they set (0, 1
                                // or 2). The index is set before navigateTo, so it is already in
                                // place when member_detail opens.
                                activity.pageIndex = 0;
                                activity.navigateTo("member_detail");
                                break;
                            }
                            case 15: {
                                activity.pageIndex = 1;
                                activity.navigateTo("member_detail");
                                break;
                            }
                            case 16: {
                                activity.pageIndex = 2;
                                activity.navigateTo("member_detail");
                                break;
                            }
                            case 17: {
                                activity.navigateTo("member_center");
                                break;
                            }
                            case 18: {
                                activity.navigateTo("note_input");
                                break;
                            }
                            case 19: {
                                activity.navigateTo("creation");
                                break;
                            }
                            case 20: {
                                activity.navigateTo("inspiration");
                                break;
                            }
                            case 21: {
                                activity.navigateTo("assets");
                                break;
                            }
                            case 22: {
                                activity.handleEntryClick();
                                break;
                            }
                            case 23: {
                                // Unlike the other navigation modes, this starts a separate
                                // activity instead of changing the page inside this one.
                                activity.startActivity(new Intent(activity, V2AgentCenterActivity.class));
                                break;
                            }
                            case 24: {
                                activity.navigateTo("settings");
                                break;
                            }
                            case 25: {
                                activity.navigateTo("member_center");
                                break;
                            }
                            case 26: {
                                activity.navigateTo("member_center");
                                break;
                            }
                            case 27: {
                                activity.navigateTo("member_center");
                                break;
                            }
                            case 28: {
                                activity.navigateTo("assets");
                                break;
                            }
                            default: {
                                activity.navigateTo("inspiration_favorites");
                                break;
                            }
                        }
                    
    }
}
