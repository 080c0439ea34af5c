package cn.welvarex.liveness.enums;

/**
 * The liveness actions the user is asked to perform. LivenessActivity gives each one its voice
 * prompt (a raw resource) and its text prompt once, in a static block.
 */
public enum Motion {
    BLINK, OPEN_MOUTH, SHAKE_HEAD, NOD_HEAD;

    private int musicPath;
    private String prompt = "";

    public Motion setMusicPath(int musicPath) {
        this.musicPath = musicPath;
        return this;
    }

    public int getMusicPath() {
        return musicPath;
    }

    public Motion setPrompt(String prompt) {
        this.prompt = prompt;
        return this;
    }

    public String getPrompt() {
        return prompt;
    }
}
