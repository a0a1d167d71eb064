package com.lanronix.drag;

import android.view.animation.AnimationUtils;

class EasedScroll {
    
    /**
     * Length in milliseconds of a full acceleration phase, and likewise of a full deceleration
     * phase.
     */
    private static int DURATION_MS = 1000;

    /**
     * Cosine ease-in-out: 0 at t = 0, 1 at t = 1.
     */
    private static float easeInOut(float t) {
        // For example, t = 0.5 gives 0.5, so over half the curve the position reaches one step.
        return (float) (Math.cos(Math.PI * (1 + t)) / 2) + 0.5f;
    }

    private final int startPos;
    private final int endPos;
    private final int accelDuration, decelDuration;
    private final int step;
    private final long constantDuration;

    private int position;
    private long startTime = 0;
    private boolean finished = false;
    
    /**
     * 
     * @param startPos start position
     * @param endPos end position
     * @param step
     *            distance covered while accelerating
     */
    public EasedScroll(int startPos, int endPos, int step) {
        // The step must be at least 1, because it is used as a divisor.
        if (step < 1)
            throw new IllegalArgumentException();
        this.startPos = startPos;
        this.endPos = endPos;
        int delta = endPos - startPos;
        // The step takes the sign of the travel, so all later math works in both directions.
        this.step = delta >= 0 ? step : -step;

        if (Math.abs(delta) <= step) {
            // this range only of acceleration and equal deceleration
            constantDuration = decelDuration = 0;
            if(delta == 0) {
                accelDuration = 0;
            } else {
                // A short travel of |delta| <= step gets a shortened acceleration. For example,
                // delta 20 and step 40 give 500 ms.
                accelDuration = DURATION_MS * (delta) / this.step;
            }
        } else {
            accelDuration = DURATION_MS;
            if (Math.abs(delta) < step * 2) {
                // acceleration directly followed by deceleration
                decelDuration = DURATION_MS * (delta - this.step) / this.step;
                constantDuration = 0;
            } else {
                // constant velocity
                decelDuration = DURATION_MS;
                // The constant phase covers the rest at a speed of 2*step per second. For example,
                // delta 200 and step 40 give 1500 ms.
                constantDuration = (delta - this.step * 2) * DURATION_MS / (this.step * 2);
            }
        }
        this.position = startPos;
    }

    public void begin() {
        startTime = AnimationUtils.currentAnimationTimeMillis();
    }

    /**
     * 
     * @return false if it has finished
     */
    public boolean update() {
        if (finished)
            return false;
        long totalTime = AnimationUtils.currentAnimationTimeMillis() - startTime;
        if (totalTime <= 0) {
            this.position = startPos;
        } else if (totalTime < accelDuration) {
            // The acceleration phase uses the first half of the cosine curve and covers step px at
            // the full duration, or the whole travel when that is no longer than step.
            int accelDistance = Math.abs(endPos - startPos) <= Math.abs(step) ? endPos - startPos : step;
            this.position = startPos + (int) (accelDistance * 2 * easeInOut(0.5f * totalTime / accelDuration));
        } else {
            totalTime -= accelDuration;
            if (totalTime < constantDuration) {
                // Linear motion between the acceleration and deceleration segments.
                this.position = startPos + step + (int) (((endPos - startPos - step * 2) * totalTime) / constantDuration);
            } else {
                totalTime -= constantDuration;
                if (totalTime < decelDuration) {
                    if (constantDuration > 0) {
                        this.position = endPos - (int) (step * 2 * easeInOut(0.5f * (decelDuration - totalTime) / decelDuration));
                    } else {
                        // With no constant phase, the deceleration covers what acceleration left,
                        // ending exactly at endPos.
                        this.position = endPos - (int) ((endPos - startPos - step) * 2 * easeInOut(0.5f * (decelDuration - totalTime) / decelDuration));
                    }
                } else {
                    position = endPos;
                    // Once finished is set, every later call returns false.
                    finished = true;
                }
            }
        }
        
        

        // Returns true even on the call that reaches endPos, so one more frame at endPos is drawn.
        return true;
    }

    public int getPosition() {
        return this.position;
    }
}
