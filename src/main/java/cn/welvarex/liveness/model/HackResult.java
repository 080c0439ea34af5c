package cn.welvarex.liveness.model;

/** Result of the anti-spoofing check of the captured frames. */
public class HackResult {
    private final String imageId;
    private final String requestId;
    private final double score;

    public HackResult(String imageId, String requestId, double score) {
        this.imageId = imageId;
        this.requestId = requestId;
        this.score = score;
    }

    public String getImageId() {
        return imageId;
    }

    public String getRequestId() {
        return requestId;
    }

    /** Lower is better: the chance that the frames come from a photo, screen or mask. */
    public double getScore() {
        return score;
    }

    @Override
    public String toString() {
        return "HackResult{imageId=" + imageId + ", requestId=" + requestId + ", score=" + score + "}";
    }
}
