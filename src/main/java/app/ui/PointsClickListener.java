/*
 * Maps action codes to points-screen behaviour. Code 0 reloads records with true; codes 1, 2 and 4
 * reload with false; code 3 finishes the activity. Any other code opens the preview activity on
 * its redeem screen.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import cn.brarolix.app.v2.V2PointsActivity;
import cn.brarolix.app.v2.V2PreviewActivity;

public final class PointsClickListener implements View.OnClickListener {
    public final V2PointsActivity activity;
    public final int action;

    public PointsClickListener(V2PointsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0:
                activity.loadRecords(true);
                break;
            case 1:
                activity.loadRecords(false);
                break;
            case 2:
                activity.loadRecords(false);
                break;
            case 3:
                activity.finish();
                break;
            case 4:
                activity.loadRecords(false);
                break;
            default:
                // The "screen" extra tells V2PreviewActivity which screen to show.
                activity.startActivity(new Intent(activity, V2PreviewActivity.class).putExtra("screen", "qualification_redeem"));
                break;
        }
    }
}
