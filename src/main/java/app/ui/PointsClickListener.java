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
        V2PointsActivity v2Points = this.activity;
        switch (action) {
            case 0:
                // Only action 0 passes true to loadRecords; actions 1, 2 and 4 all make the same
                // false call.
                v2Points.loadRecords(true);
                break;
            case 1:
                v2Points.loadRecords(false);
                break;
            case 2:
                v2Points.loadRecords(false);
                break;
            case 3:
                v2Points.finish();
                break;
            case 4:
                v2Points.loadRecords(false);
                break;
            default:
                // Any action other than 0 to 4 opens V2PreviewActivity on the qualification_redeem
                // screen.
                v2Points.startActivity(new Intent(v2Points, V2PreviewActivity.class).putExtra("screen", "qualification_redeem"));
                break;
        }
    }
}
