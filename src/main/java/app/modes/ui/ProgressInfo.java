/*
 * Unpacks one progress response into fields the UI can read: it copies the raw counters from
 * tagged values, converts the step counts into angle and millimetre values, and logs the whole set
 * once when the object is built.
 */
package app.modes.ui;

import android.util.Log;

import com.telvotro.capsule360.MyApp;
import com.telvotro.capsule360.util.PacketBuilder;

public class ProgressInfo {

    private static final String TAG = "z";
    public final long remainingTime;
    public final long direction;
    public final long totalFrame;
    public final long currentFrame;
    public final long totalStep;
    public final long currentStep;
    public final long sliderPosition;
    public final float currentAngle;
    public final float totalAngle;
    public final float currentMm;
    public final float totalMm;

    public ProgressInfo(PacketBuilder.ResponseObject response) {
        this.remainingTime = response.getValue(PacketBuilder.Tag.REMAINING_TIME);
        this.direction = response.getValue(PacketBuilder.Tag.DIRECTION);
        this.totalFrame = response.getValue(PacketBuilder.Tag.TOTAL_FRAME);
        this.currentFrame = response.getValue(PacketBuilder.Tag.CURRENT_FRAME);
        this.totalStep = response.getValue(PacketBuilder.Tag.TOTAL_STEP);
        this.currentStep = response.getValue(PacketBuilder.Tag.CURRENT_STEP);
        // Only the slider position falls back to 0 when the response holds no value for its tag;
        // the other fields take the value as returned.
        this.sliderPosition = response.getValue(PacketBuilder.Tag.SLIDER_CURRENT_POSITION)!=null? response.getValue(PacketBuilder.Tag.SLIDER_CURRENT_POSITION) : 0;
        // Both angles divide by 1280. Example: 2560 steps give 2.0.
        this.currentAngle = this.currentStep / 1280f;
        this.totalAngle = this.totalStep / 1280f;
        // Step-to-distance factor depends on the slider hardware version.
        if (MyApp.getInstance().slideDevice!=null && MyApp.getInstance().slideDevice.getName().startsWith("CAPSULESLIDERV2")){
            this.currentMm = this.currentStep * 0.000114182694F;
            this.totalMm = this.totalStep * 0.000114182694F;
        }else {
            this.currentMm = this.currentStep * 0.0000866F;
            this.totalMm = this.totalStep * 0.0000866F;
        }
        // Logs every raw and converted value under short keys, once for each object built.
        Log.i(TAG, "rt:" + this.remainingTime +
                ",di:" + this.direction +
                ",tf:" + this.totalFrame +
                ",cf:" + this.currentFrame +
                ",ts:" + this.totalStep +
                ",cs:" + this.currentStep +
                ",ca:" + this.currentAngle +
                ",ta:" + this.totalAngle +
                ",cMM:" + this.currentMm +
                ",tMM:" + this.totalMm
        );
    }
}
