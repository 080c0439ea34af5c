package cn.welvarex.liveness.enums;

/** How strict the liveness check is: more motions are required and thresholds are higher. */
public enum Complexity {
    EASY(1, 0.5f), NORMAL(2, 0.6f), HARD(3, 0.7f), HELL(4, 0.8f);

    private final int motionCount;
    private final float threshold;

    Complexity(int motionCount, float threshold) {
        this.motionCount = motionCount;
        this.threshold = threshold;
    }

    /** The number of motions a check of this level asks for (at most the motions given). */
    public int getMotionCount() {
        return motionCount;
    }

    /** The score a motion has to reach to count as done. */
    public float getThreshold() {
        return threshold;
    }
}
