package cn.welvarex.liveness.enums;

/** The state of the face in the frame, with the tip shown to the user. */
public enum FaceQuality {
    NO_FACE("No face detected, please move your face into the frame"),
    TOO_FAR("Please move closer"),
    TOO_CLOSE("Please move further away"),
    NOT_CENTERED("Please keep your face in the middle of the frame"),
    TOO_DARK("The light is too dark"),
    BLURRED("Please hold the phone still"),
    GOOD("");

    private final String tip;

    FaceQuality(String tip) {
        this.tip = tip;
    }

    public String getTip() {
        return tip;
    }
}
