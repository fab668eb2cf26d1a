/*
 * Drives an HDR bracketing picker made of a draggable knob over HDRView's center points, four EV
 * buttons and three frame buttons. A knob move calls setEvPosition, which enables only the EV
 * buttons whose exposure step array has enough entries on both sides of the chosen center label.
 * selectEv then does the same for the frame buttons, and selectFrame settles the frame choice.
 * Each stage repaints through updateViewStates, which pushes the three indices to HDRView and runs
 * the change listener only when they differ. bindViews must run once, after the three index fields
 * are set.
 */
package app.ui2;

import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ui.AppUtils;

import com.telvotro.capsule360.R;
import com.telvotro.capsule360.util.HDRView;

import app.capture.FragmentHdrTimeLapse;

public class HdrFragment extends BaseFragment {

    HDRView hdrView;

    private ImageView knobView;

    /**
     * Package-private because KnobTouchListener writes centerIndex directly; the selection methods
     * unbox all three, so a null value throws.
     */
    Integer centerIndex;
    Integer frameIndex;
    Integer evIndex;

    private final TextView[] evViews = new TextView[4];
    private final TextView[] frameViews = new TextView[3];

    private Runnable changeListener;

    /**
     * Centers the knob over point centerIndex + 1, since the stored index is one less than the
     * HDRView point index the touch listener picked.
     */
    private final Runnable snapKnob = new Runnable() {
        @Override
        public void run() {
            knobView.setX(hdrView.getCenterPoints().get(centerIndex + 1)  - (knobView.getWidth() / 2));
        }
    };

    final void onCenterPointSelected(int index) {
        // The touch listener passes the HDRView point index; for point 3 the stored centerIndex
        // becomes 2.
        setEvPosition(index - 1);
    }

    private void setEvPosition(int index) {

        // Every EV button is re-enabled first, so a limit left over from an earlier center does
        // not persist.
        for (TextView tv : evViews) {
            tv.setEnabled(true);
        }

        String[] timespan = FragmentHdrTimeLapse.longExposureSteps;
        int arrayIndex = AppUtils.indexOfString(timespan, FragmentHdrTimeLapse.centerLabel(index));
        // An EV option stays enabled only when the center label sits at least one step from both
        // ends of its array; a label at index 0 of the long steps gives 0 - 1 < 0 and disables EV
        // 0.
        if (arrayIndex - 1 < 0 ||
                arrayIndex + 1 > timespan.length - 1) {
            evViews[0].setEnabled(false);
        }

        timespan = FragmentHdrTimeLapse.mediumExposureSteps;
        arrayIndex = AppUtils.indexOfString(timespan, FragmentHdrTimeLapse.centerLabel(index));
        if (arrayIndex - 1 < 0 ||
                arrayIndex + 1 > timespan.length - 1) {
            evViews[1].setEnabled(false);
        }

        timespan = FragmentHdrTimeLapse.shortExposureSteps;
        arrayIndex = AppUtils.indexOfString(timespan, FragmentHdrTimeLapse.centerLabel(index));
        if (arrayIndex - 1 < 0 ||
                arrayIndex + 1 > timespan.length - 1) {
            evViews[2].setEnabled(false);
        }

        // EV 3 reuses the short steps but needs two steps on each side, so a label at index 1 of a
        // five-entry array keeps EV 2 (0 and 2 are in range) but disables EV 3 (1 - 2 < 0).
        timespan = FragmentHdrTimeLapse.shortExposureSteps;
        arrayIndex = AppUtils.indexOfString(timespan, FragmentHdrTimeLapse.centerLabel(index));
        if (arrayIndex - 2 < 0 ||
                arrayIndex + 2 > timespan.length - 1) {
            evViews[3].setEnabled(false);
        }

        centerIndex = index;
        // Re-applies the current EV choice, which may fall back to 0 if the new center disabled
        // it.
        selectEv(evIndex);
    }

    private void selectEv(int index) {

        // The check reads the stored evIndex; when that button is disabled, both it and the
        // requested index become 0, the long exposure option.
        if (!evViews[evIndex].isEnabled()) {
            index = evIndex = 0;
        }

        String[] timespan = new String[0];
        if (index == 0) {
            timespan = FragmentHdrTimeLapse.longExposureSteps;
        } else if (index == 1) {
            timespan = FragmentHdrTimeLapse.mediumExposureSteps;
        } else if (index == 2 || index == 3) {
            timespan = FragmentHdrTimeLapse.shortExposureSteps;
        }

        for (TextView tv : frameViews) {
            tv.setEnabled(true);
        }

        int arrayIndex = AppUtils.indexOfString(timespan, FragmentHdrTimeLapse.centerLabel(centerIndex));
        // EV 3 needs frames spaced two steps apart, so its frame options need 2, 4 and 6 steps on
        // each side, against 1, 2 and 3 for the others. At index 3 of an eight-entry array, all
        // three frames fit for EV 0 to 2, while EV 3 keeps only the first.
        if (index == 3) {
            if (arrayIndex - 2 < 0 ||
                    arrayIndex + 2 > timespan.length - 1) {
                frameViews[0].setEnabled(false);
            }

            if (arrayIndex - 4 < 0 ||
                    arrayIndex + 4 > timespan.length - 1) {
                frameViews[1].setEnabled(false);
            }

            if (arrayIndex - 6 < 0 ||
                    arrayIndex + 6 > timespan.length - 1) {
                frameViews[2].setEnabled(false);
            }
        } else {
            if (arrayIndex - 1 < 0 ||
                    arrayIndex + 1 > timespan.length - 1) {
                frameViews[0].setEnabled(false);
            }
            if (arrayIndex - 2 < 0 ||
                    arrayIndex + 2 > timespan.length - 1) {
                frameViews[1].setEnabled(false);
            }
            if (arrayIndex - 3 < 0 ||
                    arrayIndex + 3 > timespan.length - 1) {
                frameViews[2].setEnabled(false);
            }
        }

        updateViewStates(evViews, index);
        // Frames are repainted with their new enabled states before evIndex is stored, so a
        // changed EV choice normally reaches HDRView through the updateViewStates call inside
        // selectFrame.
        updateViewStates(frameViews, frameIndex);

        evIndex = index;
        selectFrame(frameIndex);
    }

    private void selectFrame(int index) {
        // Same fallback as selectEv: a disabled current frame option resets the choice to the
        // first frame option.
        if (!frameViews[frameIndex].isEnabled()) {
            index = frameIndex = 0;
        }
        frameIndex = index;
        updateViewStates(frameViews, index);
    }

    void bindViews(View hdrContainer, Runnable changeListener) {

        this.changeListener = changeListener;

        hdrView = (HDRView) hdrContainer.findViewById(R.id.hdrview);
        RelativeLayout knobWrapper = (RelativeLayout) hdrContainer.findViewById(R.id.rl_knob_wrapper);
        knobView = (ImageView) hdrContainer.findViewById(R.id.iv_knob);

        hdrView.setKnobRunnable(snapKnob);

        // Runs after layout so the wrapper has a measured width; the knob touch setup and the
        // first HDRView update both wait for it.
        knobWrapper.post(new Runnable() {

            @Override
            public void run() {

                // A tenth of the wrapper width; with a 500 px wrapper, the offset passed on is 250
                // - 50 = 200.
                int knobWidth = knobWrapper.getWidth() / 10;

                attachKnobTouch(handler, knobView, (knobWrapper.getWidth() / 2) - knobWidth);
                hdrView.update(centerIndex, evIndex, frameIndex);
            }
        });

        evViews[0] = hdrContainer.findViewById(R.id.include_ev).findViewById(R.id.textview_1);
        evViews[1] = hdrContainer.findViewById(R.id.include_ev).findViewById(R.id.textview_2);
        evViews[2] = hdrContainer.findViewById(R.id.include_ev).findViewById(R.id.textview_3);
        evViews[3] = hdrContainer.findViewById(R.id.include_ev).findViewById(R.id.textview_4);

        frameViews[0] = hdrContainer.findViewById(R.id.include_frame).findViewById(R.id.textview_1);
        frameViews[1] = hdrContainer.findViewById(R.id.include_frame).findViewById(R.id.textview_2);
        frameViews[2] = hdrContainer.findViewById(R.id.include_frame).findViewById(R.id.textview_3);

        for (int i = 0; i < evViews.length; i++) {

            // Copied into a final local so each anonymous listener captures its own button index.
            final int copy = i;

            evViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectEv(copy);
                }
            });
        }

        for (int i = 0; i < frameViews.length; i++) {

            final int copy = i;

            frameViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectFrame(copy);
                }
            });
        }

        // Starts the setEvPosition, selectEv, selectFrame chain with the stored center, so enabled
        // states and highlights are correct before the first touch; it needs the views found
        // above.
        setEvPosition(centerIndex);
    }

    private void attachKnobTouch(Handler handler,
                                 View eventView,
                                 float initialOffset) {

        // Posted on the knob view so the touch listener is built after layout, when the knob's X,
        // which KnobTouchListener keeps as its start position, has been set.
        eventView.post(new HdrViewSetup(this, eventView, handler));
    }

    private void updateViewStates(TextView[] views,
                                  int index){

        for (int i = 0; i < views.length; i++) {
            if(i == index){
                views[i].setTextColor(Color.WHITE);
                views[i].setBackgroundColor(getResources().getColor(R.color.hdr_color_orange));
            } else{
                views[i].setTextColor(getResources().getColor(R.color.hdr_color_orange));
                views[i].setBackgroundColor(Color.TRANSPARENT);
            }
            // A disabled button is shown gray and unhighlighted even when it is the selected
            // index.
            if (!views[i].isEnabled()) {
                views[i].setTextColor(getResources().getColor(R.color.gray1));
                views[i].setBackgroundColor(Color.TRANSPARENT);
            }
        }

        // HDRView is updated and the change listener runs only when at least one of the three
        // indices differs, so repaints that change nothing stay silent.
        if (!(hdrView.getCenterIndex() == centerIndex &&
                hdrView.getEvIndex() == evIndex &&
                hdrView.getFrameIndex() == frameIndex)) {

            hdrView.update(centerIndex, evIndex, frameIndex);
            changeListener.run();
        }
    }
}
