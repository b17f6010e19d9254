/*
 * Click handler that starts calibration on the bench activity. The mode fixed at construction
 * picks the flag passed to startCalibration: 0 passes false, and every other value passes true.
 */
package app.ui;

import android.view.View;

import com.drabero.fanyun.PadBenchActivity;

public final class BenchButtonListener implements View.OnClickListener {
    public final int mode;
    public final PadBenchActivity activity;

    public BenchButtonListener(PadBenchActivity padBenchActivity, int mode) {
        this.mode = mode;
        this.activity = padBenchActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                this.activity.startCalibration(false);
                return;
            default:
                this.activity.startCalibration(true);
                return;
        }
    }
}
