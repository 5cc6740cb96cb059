/*
 * Loads the knowledge document list in two stages that share one class. Mode 0 checks the session
 * and fetches /api/v1/knowledge, then posts a PreviewTask carrying the documents array to the UI
 * thread. On any failure it posts a copy of itself in mode 1, which replaces the document list's
 * children with a single gray error line.
 */
package app.ui;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.core.ApiResponse;
import app.core.PreviewTask;

import cn.brarolix.app.v2.V2PreviewActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class KnowledgeLoadTask implements Runnable {
    public final int mode;
    public final V2PreviewActivity activity;
    public final String token;
    public final LinearLayout container;
    public final LinearLayout documentList;

    public KnowledgeLoadTask(V2PreviewActivity activity, String token, LinearLayout container, LinearLayout documentList, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.token = token;
        this.container = container;
        this.documentList = documentList;
    }

    @Override
    public final void run() {
        switch(mode) {
            case 0: {
                V2PreviewActivity host = this.activity;
                String tk = this.token;
                LinearLayout contr = this.container;

                // Skips the request entirely when this container and token no longer pass
                // isCurrentSession.
                if (host.isCurrentSession(contr, tk)) {
                    try {
                        ApiResponse response = host.apiClient.get("/api/v1/knowledge", tk);
                        if (response.isSuccessStatus()) {
                            JSONObject data    = (new JSONObject(response.body)).optJSONObject("data");
                            // A missing data object or documents array passes null on to
                            // PreviewTask instead of failing.
                            JSONArray docArray = data == null ? null : data.optJSONArray("documents");
                            host.runOnUiThread(new PreviewTask(host, tk, contr, documentList, docArray, 4));
                        } else {
                            throw new IllegalStateException(response.extractErrorMessage());
                        }
                    } catch (Exception ex) {
                        host.runOnUiThread(new KnowledgeLoadTask(host, tk, contr, documentList, 1));
                    }
                }
            }
            break;
            default: {
                V2PreviewActivity host = this.activity;
                String tk = this.token;
                // The check is repeated here because the session may have changed while the
                // request was running.
                if (host.isCurrentSession(this.container, tk)) {
                    ViewGroup grp = this.documentList;
                    grp.removeAllViews();
                    grp.addView(host.createTextView("知识库暂时无法加载，稍后重新进入即可重试", 12.0F, UiStyles.colorGray));
                }
            }
            break;
        }

    }
}
