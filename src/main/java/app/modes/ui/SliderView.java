/*
 * Drives a slider that has start and finish handles with a camera handle between them: the camera
 * handle's X position is mapped linearly onto 0..totalLength, two labels show the split, and two
 * coloured bars can be weighted to match. Setup waits for layout: it measures the track width,
 * then reads the end handles' positions as drag bounds before it installs a touch listener.
 * Touches drag the handle within those bounds and record how far the mapped value moved; they can
 * also start a repeating length step or an eased return, both scheduled on the supplied Handler.
 */
package app.modes.ui;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvotro.capsule360.MyApp;
import com.telvotro.capsule360.R;

public class SliderView {

    /**
     * Shared by every SliderView and checked on each touch event, so clearing it freezes all
     * handles without removing their listeners.
     */
    public static boolean touchEnabled = true;

    /**
     * Change in getCameraValue between the last press and release, set just before releaseListener
     * runs so the listener can read it.
     */
    public int dragDelta;
    final ImageView cameraHandle;
    public final ImageView startHandle;
    public final ImageView finishHandle;

    private final View startBar;
    private final View endBar;
    private final TextView startLengthText;
    private final TextView finishLengthText;

    /**
     * Camera handle bounds in pixels, copied from the start and finish handle X positions when the
     * camera handle's initializer runs; both stay 0 until then.
     */
    float maxX;
    float minX;

    /**
     * setLength writes the clamped length here and a truncated copy into totalLength, which
     * getCameraValue and the labels scale by.
     */
    public float currentLength = 0f;
    public Integer totalLength = 0;

    private boolean startAtBegin = true;
    private boolean reversed = false;

    private final Context context;
    private final Runnable changeListener;
    final Runnable releaseListener;
    final boolean interactive;

    final RelativeLayout lengthDesc;
    /**
     * Half the white line's width inside its padding; moveCamera uses it as the pixel scale, and
     * the camera handle's touch setup receives it as width.
     */
    private int trackHalfWidth;

    int dragStartValue;

    public SliderView(Context context, View parent, final Handler handler, Runnable changeListener, Runnable releaseListener, boolean interactive) {
        this.context = context;
        this.changeListener = changeListener;
        this.releaseListener = releaseListener;
        this.interactive = interactive;

        cameraHandle = (ImageView) parent.findViewById(R.id.iv_slider_camera);
        startHandle = (ImageView) parent.findViewById(R.id.iv_slider_start);
        finishHandle = (ImageView) parent.findViewById(R.id.iv_slider_finish);
        final ImageView ghostCameraHandle = (ImageView) parent.findViewById(R.id.iv_slider_ghost_camera);
        startBar = parent.findViewById(R.id.bar_start);
        endBar = parent.findViewById(R.id.bar_end);
        lengthDesc = (RelativeLayout) parent.findViewById(R.id.rl_length_desc);
        final LinearLayout whiteLine = (LinearLayout) parent.findViewById(R.id.ll_white_line);
        startLengthText = (TextView) parent.findViewById(R.id.tv_start_length);
        finishLengthText = (TextView) parent.findViewById(R.id.tv_finish_length);

        // Track size is only known after layout, so set up the camera handle once the line is measured.
        whiteLine.post(new Runnable() {
            @Override
            public void run() {
                int left = whiteLine.getPaddingLeft();
                int right = whiteLine.getPaddingRight();

                // Example: a 440 px line with 20 px padding on each side gives (440 - 20 - 20) / 2
                // = 200.
                trackHalfWidth = (whiteLine.getWidth() - left - right) / 2;

                // Only the camera handle gets a touch listener here, with no auto-step direction
                // and no snap-back.
                attachTouch(handler, cameraHandle, null, trackHalfWidth, false);
                // Re-applies the current totalLength clamped to the stored SLIDER_CURRENT_LENGTH
                // setting (70 if unset), which refreshes the labels and notifies changeListener.
                setLength(totalLength, MyApp.getInstance().settingsStore.getInt("SLIDER_CURRENT_LENGTH", 70));
            }
        });
    }

    /**
     * Maps the camera handle's X linearly from minX..maxX onto 0..totalLength and truncates.
     * Example: minX 100, maxX 500, X 300 and totalLength 70 give 70 * 200 / 400 = 35.
     */
    final int getCameraValue() {
        float currentX = cameraHandle.getX();
        float maxValueDifference = maxX - minX;
        float currentXDifference = currentX - minX;
        float amount = totalLength * currentXDifference / maxValueDifference;
        return (int) amount;
    }

    private void attachTouch(Handler handler, final View view, Boolean forward, int width, boolean snapBack) {
        // Deferring through view.post lets HandleInitializer read the handle positions after they
        // are laid out.
        view.post(new HandleInitializer(this, view, handler, forward, width, snapBack));
    }

    /**
     * The start label shows the mapped camera value and the finish label shows the rest of
     * totalLength; with 35 of 70, both show 35.
     */
    final void updateLengthTexts() {
        int cameraValue = getCameraValue();
        startLengthText.setText(context.getString(R.string.xcm, cameraValue));
        finishLengthText.setText(context.getString(R.string.xcm, totalLength - cameraValue));
    }

    /**
     * Gives the bars weights value and 100 - value and swaps their colours, depending only on
     * whether startAtBegin and reversed differ: if they differ, the start bar gets value and gray;
     * if they match, it gets 100 - value and orange. Example: value 30, startAtBegin true and
     * reversed false give a gray start bar of weight 30 and an orange end bar of weight 70.
     */
    public static void applyWeights(Context context, SliderView sliderView, int value) {
        LinearLayout.LayoutParams startLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams finishLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        int startColor;
        int finishColor;
        if (sliderView.getStartAtBegin()) {
            if (!sliderView.getReversed()) {
                startLp.weight = value;
                finishLp.weight = 100 - value;
                startColor = R.color.gray2;
                finishColor = R.color.orange1;
            } else {
                startLp.weight = 100 - value;
                finishLp.weight = value;
                startColor = R.color.orange1;
                finishColor = R.color.gray2;
            }
        } else {
            if (sliderView.getReversed()) {
                startLp.weight = value;
                finishLp.weight = 100 - value;
                startColor = R.color.gray2;
                finishColor = R.color.orange1;
            } else {
                startLp.weight = 100 - value;
                finishLp.weight = value;
                startColor = R.color.orange1;
                finishColor = R.color.gray2;
            }

        }
        sliderView.startBar.setBackgroundColor(context.getResources().getColor(startColor));
        sliderView.endBar.setBackgroundColor(context.getResources().getColor(finishColor));
        sliderView.startBar.setLayoutParams(startLp);
        sliderView.endBar.setLayoutParams(finishLp);
    }

    public boolean getReversed() {
        return reversed;
    }

    public boolean getStartAtBegin() {
        return startAtBegin;
    }

    /**
     * Places the camera handle delta / length of the full track width 2 * trackHalfWidth from one
     * end: rightwards from minX when startAtBegin and reversed differ, leftwards from maxX when
     * they match. Example: trackHalfWidth 200, delta 35, length 70 and minX 100 give 300. The
     * result is not clamped.
     */
    public void moveCamera(float delta, float length) {
        float targetX;
        if (startAtBegin) {
            if (reversed) {
                targetX = maxX - 2 * trackHalfWidth * delta / length;
            } else {
                targetX = minX + 2 * trackHalfWidth * delta / length;
            }
        } else {
            if (!reversed) {
                targetX = maxX - 2 * trackHalfWidth * delta / length;
            } else {
                targetX = minX + 2 * trackHalfWidth * delta / length;
            }
        }
        cameraHandle.setX(targetX);
        updateLengthTexts();
    }

    public void setStartAtBegin(boolean startAtBegin) {
        this.startAtBegin = startAtBegin;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    /**
     * The parameter totalLength is only the upper bound, while the field totalLength receives the
     * clamped length truncated to int. Example: with bound 70, an input of 85.7 stores 70, -3
     * stores 0, and 42.6 stores 42.6 and 42. changeListener runs after the labels update.
     */
    public void setLength(float length, long totalLength) {
        if (length < 0f) length = 0f;
        if (length > totalLength) length = totalLength;
        currentLength = length;
        this.totalLength = (int) length;
        updateLengthTexts();
        if (changeListener != null) {
            changeListener.run();
        }
    }

    /**
     * Converts a pixel drag offset into a length change for each auto-step tick. Example: width
     * 200 and offset 50 give 0.5, which at one tick per 25 ms is 20 per second.
     */
    final float deltaToLength(int width, float value) {
        return value * 2 / width;
    }

    /**
     * Runs after layout, once for each handle passed to attachTouch, and carries that handle's
     * options into its touch listener.
     */
    class HandleInitializer implements Runnable {
        final SliderView slider;
        final View view;
        final Handler handler;
        final Boolean forward;
        final int width;
        final boolean snapBack;

        HandleInitializer(SliderView slider, View view, Handler handler, Boolean forward, int width, boolean snapBack) {
            this.slider = slider;
            this.view = view;
            this.handler = handler;
            this.forward = forward;
            this.width = width;
            this.snapBack = snapBack;
        }

        @Override
        public void run() {
            float beginX = slider.startHandle.getX();
            float endX = slider.finishHandle.getX();
            if (view == cameraHandle) {
                minX = beginX;
                maxX = endX;
                // Puts the length description 10 px left of the camera handle's starting X.
                lengthDesc.setX(cameraHandle.getX() - 10.0F);
                updateLengthTexts();
            }
            // The finish handle's X becomes the upper drag limit and the start handle's X the
            // lower one.
            view.setOnTouchListener(new HandleTouchListener(this, endX, beginX));
        }

        class HandleTouchListener implements View.OnTouchListener {
            /**
             * 0 while idle and 1 after an accepted ACTION_DOWN until release; ACTION_MOVE only
             * drags in state 1.
             */
            private int touchState;
            final HandleInitializer initializer;
            final float upperLimit;
            final float lowerLimit;
            final float originX;
            final Runnable snapBackTask;
            final Runnable stepTask;
            private float downX;
            float dragOffset;

            HandleTouchListener(HandleInitializer initializer, float upperLimit, float lowerLimit) {
                this.initializer = initializer;
                this.upperLimit = upperLimit;
                this.lowerLimit = lowerLimit;
                touchState = 0;
                // Captured once, when the listener is built; SnapBackTask returns the handle to
                // this X.
                originX = initializer.view.getX();
                snapBackTask = new SnapBackTask(this);
                stepTask = new AutoStepTask(this);
            }

            @Override
            public boolean onTouch(android.view.View view, android.view.MotionEvent event) {
                // A non-interactive slider still consumes every event, so touches never move the
                // handle.
                if (!initializer.slider.interactive) return true;
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        if (touchEnabled) {
                            if (initializer.snapBack) {
                                initializer.handler.removeCallbacks(snapBackTask);
                            }
                            if (initializer.forward != null) {
                                initializer.handler.post(stepTask);
                            }
                            // event.getX is relative to the handle, so downX stays valid as the
                            // handle moves under the finger.
                            downX = event.getX();
                            dragStartValue = SliderView.this.getCameraValue();
                            touchState = 1;
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        if (touchEnabled) {
                            view.performClick();
                            // Example: a value of 20 at press and 35 at release gives dragDelta
                            // 15; a negative value means movement toward minX.
                            dragDelta = SliderView.this.getCameraValue() - dragStartValue;
                            if (releaseListener != null) {
                                releaseListener.run();
                            }
                            touchState = 0;
                            if (initializer.forward != null) {
                                initializer.handler.removeCallbacks(stepTask);
                            }
                            if (initializer.snapBack) {
                                initializer.handler.post(snapBackTask);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (touchEnabled && touchState == 1) {
                            // Measured before this move is applied, so AutoStepTask sees the
                            // offset as of the previous event.
                            dragOffset = initializer.view.getX() - originX;
                            // Adding event.getX - downX moves the handle by the finger's travel
                            // relative to it, and the result is then clamped between the end
                            // handles.
                            float newX = initializer.view.getX() + event.getX() - downX;
                            if (newX > upperLimit) {
                                initializer.view.setX(upperLimit);
                            } else if (newX < lowerLimit) {
                                initializer.view.setX(lowerLimit);
                            } else {
                                initializer.view.setX(newX);
                            }
                            if (initializer.view == initializer.slider.cameraHandle) {
                                // Centres the description over the handle using integer halves.
                                // Example: a handle at 300 px that is 40 px wide, with a 100 px
                                // wide description, gives 300 + 20 - 50 = 270.
                                initializer.slider.lengthDesc.setX(initializer.view.getX() + initializer.view.getWidth() / 2 - initializer.slider.lengthDesc.getWidth() / 2);
                                updateLengthTexts();
                            }
                        }
                        break;
                }
                return true;
            }

            // Eases the handle back to its original position, a third of the remaining distance per step.
            class SnapBackTask implements Runnable {
                final HandleTouchListener touchListener;

                SnapBackTask(HandleTouchListener touchListener) {
                    this.touchListener = touchListener;
                }

                @Override
                public void run() {
                    // Uses the distance before this step. Once that distance is under 1 px, the
                    // handle is set exactly to originX and rescheduling stops; otherwise the task
                    // repeats every 10 ms. Example: 90 px away becomes 60, then 40.
                    float delta = Math.abs(touchListener.initializer.view.getX() - originX);
                    if (touchListener.initializer.view.getX() > originX) {
                        touchListener.initializer.view.setX(touchListener.initializer.view.getX() - delta / 3);
                    } else if (touchListener.initializer.view.getX() < originX) {
                        touchListener.initializer.view.setX(touchListener.initializer.view.getX() + delta / 3);
                    }
                    if (delta < 1) {
                        touchListener.initializer.view.setX(originX);
                        touchListener.initializer.handler.removeCallbacks(snapBackTask);
                    } else {
                        touchListener.initializer.handler.postDelayed(snapBackTask, 10);
                    }
                }
            }

            // While the handle is held, keeps changing the length in proportion to the drag offset.
            class AutoStepTask implements Runnable {
                final HandleTouchListener touchListener;

                AutoStepTask(HandleTouchListener touchListener) {
                    this.touchListener = touchListener;
                }

                @Override
                public void run() {
                    // Forward adds the converted offset and backward subtracts it; setLength
                    // clamps the result to the stored SLIDER_CURRENT_LENGTH (70 if unset).
                    float currentLength = touchListener.initializer.slider.currentLength;
                    float dir = touchListener.initializer.forward ? 1 : -1;
                    float change = dir *
                            touchListener.initializer.slider.deltaToLength(touchListener.initializer.width, touchListener.dragOffset);
                    touchListener.initializer.slider.setLength(currentLength + change, MyApp.getInstance().settingsStore.getInt("SLIDER_CURRENT_LENGTH", 70));

                    // Repeats every 25 ms until ACTION_UP removes the callback.
                    touchListener.initializer.handler.postDelayed(stepTask, 25);
                }
            }
        }
    }
}
