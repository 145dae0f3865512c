package com.selnoto.emu.freends.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.selnoto.emu.freends.NLoadJNI;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Every constructor registers this view as its own touch listener, so all taps and drags on it go
 * through onTouch.
 */
public class MovableFloatingActionButton extends FloatingActionButton implements View.OnTouchListener {
    private float downRawX, downRawY, offsetX, offsetY;

    public MovableFloatingActionButton(Context context) {
        super(context);
        setupTouchListener();
    }

    public MovableFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupTouchListener();
    }

    public MovableFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupTouchListener();
    }

    private void setupTouchListener() {
        // Set the button to listen for touches
        this.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The native flag gets true on press and false on release or cancel.
                NLoadJNI.qaapmmtthsduqihwl(true);
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                // The offset is view position minus finger position, so adding a later raw
                // coordinate keeps the grab point under the finger. A view at x=100 pressed at
                // rawX=130 gives -30, and rawX=200 then gives 170.
                offsetX = v.getX() - downRawX;
                offsetY = v.getY() - downRawY;
                return true;

            case MotionEvent.ACTION_MOVE:
                int viewWidth = v.getWidth();
                int viewHeight = v.getHeight();

                View viewParent = (View) v.getParent();
                int parentWidth = viewParent.getWidth();
                int parentHeight = viewParent.getHeight();

                float newX = event.getRawX() + offsetX;
                newX = Math.max(layoutParams.leftMargin, newX); // Don't allow the FAB past the left hand side of the parent
                // The right bound is applied last, so it wins when the parent is narrower than the
                // view plus both margins.
                newX = Math.min(parentWidth - viewWidth - layoutParams.rightMargin, newX); // Don't allow the FAB past the right hand side of the parent

                float newY = event.getRawY() + offsetY;
                newY = Math.max(layoutParams.topMargin, newY); // Don't allow the FAB past the top of the parent
                newY = Math.min(parentHeight - viewHeight - layoutParams.bottomMargin, newY); // Don't allow the FAB past the bottom of the parent
                v.setX(newX); v.setY(newY);

                return true;

            case MotionEvent.ACTION_UP:
                float upRawX = event.getRawX();
                float upRawY = event.getRawY();

                float upDX = upRawX - downRawX;
                float upDY = upRawY - downRawY;

                NLoadJNI.qaapmmtthsduqihwl(false);

                // Detect that the touch event was a click, not a drag.
                if (Math.abs(upDX) < 10 && Math.abs(upDY) < 10) {
                    // Travel under 10 raw pixels on both axes counts as a tap. The threshold is in
                    // pixels, not dp.
                    return performClick();      // Trigger a click event
                } else {
                    return true;                // Return true because you handled the ACTION_UP event
                }

            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture ends the press as a release does.
                NLoadJNI.qaapmmtthsduqihwl(false);
            // Any other action goes to the default button handling.
            default:
                return super.onTouchEvent(event);
        }
    }
}
