/*
 * Turns a view in 36-degree steps every 500 ms on a Handler bound to the creating thread's looper.
 * Each run reschedules itself until stopTurning removes the pending runs.
 */
package ru.zenvevel.vib.animations;

import android.os.Handler;
import android.view.View;

public class ViewSlowTurn {

    private final Handler handler = new Handler();
    private final Runnable slow;

    int angle = 360 - 36;

    // Конструктор
    public ViewSlowTurn(View v){
        slow = new Runnable() {
            @Override
            public void run() {
                v.setRotation(angle);
                // The angle goes 324, 288, … 36, then reaches 0 and is reset to 360, which looks
                // the same as 0. It then continues 324 and onward, giving ten positions per turn.
                angle = angle - 36;
                if (angle == 0)
                    angle = 360;
                handler.postDelayed(slow, 500);
            }
        };
    }

    /**
     * Each call adds another posting chain. stopTurning clears all of them.
     */
    public void startTurning(){
        handler.post(slow);
    }

    public void stopTurning(){
        handler.removeCallbacks(slow);
    }


}
