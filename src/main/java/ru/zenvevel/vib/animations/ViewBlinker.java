/*
 * Makes a view blink by switching it between VISIBLE and INVISIBLE every 500 ms. It uses a Handler
 * bound to the looper of the thread that creates it. Each run of the runnable reschedules itself,
 * and stopBlinking removes the pending run.
 */
package ru.zenvevel.vib.animations;

import android.os.Handler;
import android.view.View;

public class ViewBlinker {

    private final Handler handler = new Handler();
    private final Runnable blinker;

    // Конструктор
    public ViewBlinker(View v){
        blinker = new Runnable() {
            @Override
            public void run() {
                v.setVisibility((v.getVisibility() == View.VISIBLE) ? View.INVISIBLE : View.VISIBLE);
                handler.postDelayed(blinker, 500);
            }
        };
    }

    public void startBlinking(){
        handler.post(blinker);
    }

    public void stopBlinking(){
        handler.removeCallbacks(blinker);
    }


}
