/*
 * Shows the agent's real-name verification status in the agent center's profile container. The
 * fetching mode queries the status and posts a ResultUpdateTask carrying it to the main handler;
 * any exception posts the failure mode instead. The failure mode replaces the container's contents
 * with a heading, a note that a failed read does not mean unverified, a verification button and a
 * retry button.
 */
package app.ui;

import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.brarolix.app.v2.V2AgentCenterActivity;

import app.core.ActionClickListener3;

/**
 * The constructor argument order selects the mode. (screen, sessionId, token, …) gives 1, which
 * renders the failure view. (screen, token, sessionId, …) gives 0, which fetches the status off the
 * main thread.
 */
public final class RealNameTask implements Runnable {

    public final V2AgentCenterActivity screen;
    public final long sessionId;
    public final String token;
    public final LinearLayout container;
    public final int mode;

    public RealNameTask(V2AgentCenterActivity screen, long sessionId, String token, LinearLayout profileContainer) {
        mode = 1;
        this.screen = screen;
        this.sessionId = sessionId;
        this.token = token;
        container = profileContainer;
    }

    public RealNameTask(V2AgentCenterActivity screen, String token, long sessionId, LinearLayout profileContainer) {
        mode = 0;
        this.screen = screen;
        this.token = token;
        this.sessionId = sessionId;
        container = profileContainer;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
            {
                Handler mainHandler = screen.mainHandler;
                try {
                    // A fresh ApiClient and PartnerClient are built for each fetch, using only the
                    // token.
                    TextFields status = new PartnerClient(new ApiClient(), token).getRealnameStatus();
                    mainHandler.post(new ResultUpdateTask(screen, sessionId, token, container, status, 0));
                } catch (Exception e) {
                    // The sessionId-first constructor means mode 1, the failure view.
                    mainHandler.post(new RealNameTask(screen, sessionId, token, container));
                }
                break;
            }
            default:
            {
                // The session or token may have changed while the fetch ran; in that case nothing
                // is drawn.
                if (!screen.isSessionCurrent(sessionId, token)) return;
                // Clearing first makes the failure view replace whatever the container showed.
                container.removeAllViews();
                screen.addWithTopMargin(container, screen.createText("实名状态", 18, UiStyles.colorInk, true), 0);
                screen.addWithTopMargin(container, screen.createText("实名状态暂未读取成功，请重试；未读取成功不代表未认证。",
                        13, UiStyles.colorGray, false), 12);

                Button verifyButton = UiStyles.createSecondaryButton(screen, "前往实名认证");
                verifyButton.setMinHeight(UiStyles.dpToPx(screen, 48));
                // The verify button carries this attempt's session id and token, while the retry
                // button below gets only the screen and container.
                verifyButton.setOnClickListener(new AgentRealnameClickListener(screen, sessionId, token, 0));
                screen.addWithTopMargin(container, verifyButton, 16);

                View retryButton = UiStyles.createSecondaryButton(screen, "重试读取");
                retryButton.setOnClickListener(new ActionClickListener3(screen, container, 7));
                screen.addWithTopMargin(container, retryButton, 10);
                break;
            }
        }
    }
}
