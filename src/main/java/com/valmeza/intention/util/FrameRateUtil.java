/*
 * Counts frames reported through frameProcessed and, about every three seconds, logs the average
 * whole frames per second under the given name, then restarts the count and the window.
 */
package com.valmeza.intention.util;

import java.util.Timer;

public class FrameRateUtil {
    private int count = 0;
    private long lastTimeStamp = -1;
    public Timer timer = new Timer();
    private String name;

    public FrameRateUtil(String name){
        this.name = name;
    }

    public void frameProcessed() {
        count++;
        long curTimeStamp = System.currentTimeMillis();
        if (lastTimeStamp < 0) {
            this.lastTimeStamp = curTimeStamp;
        }
        if (curTimeStamp - lastTimeStamp >= 3000){
            // Both divisions are integer: a 3900 ms window gives a period of 3, and 100 frames
            // over it logs 33. The period is at least 3 because the window is at least 3000 ms.
            int period = (int) (curTimeStamp - lastTimeStamp) / 1000;
            MyLog.info(this.name + " 帧率：" + (count / period));
            count = 0;
            this.lastTimeStamp = curTimeStamp;
        }
    }
}
