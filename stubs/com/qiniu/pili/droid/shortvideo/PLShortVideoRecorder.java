// Stand-in for Qiniu PLDroidShortVideo (com.qiniu.pili.droid.shortvideo), which no registry serves
// (a vendor jar with native libraries): the section recorder. There is no camera or encoder here, so it records time only: sections
// are timed with the main looper and the joined file is written empty.
package com.qiniu.pili.droid.shortvideo;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PLShortVideoRecorder {
    private static final long TICK_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Long> sections = new ArrayList<>();
    private PLRecordStateListener listener;
    private PLRecordSetting recordSetting;
    private boolean prepared;
    private boolean recording;
    private long sectionStart;

    public void setRecordStateListener(PLRecordStateListener listener) {
        this.listener = listener;
    }

    public void prepare(GLSurfaceView preview, PLCameraSetting camera, PLMicrophoneSetting microphone,
                        PLVideoEncodeSetting video, PLAudioEncodeSetting audio, PLRecordSetting record) {
        recordSetting = record == null ? new PLRecordSetting() : record;
    }

    public void resume() {
        if (!prepared && recordSetting != null) {
            prepared = true;
            handler.post(() -> {
                if (listener != null) listener.onReady();
            });
        }
    }

    public void pause() {
        if (recording) endSection();
    }

    public synchronized boolean beginSection() {
        if (!prepared || recording) return false;
        if (total() >= recordSetting.getMaxRecordDuration()) {
            if (listener != null) listener.onRecordCompleted();
            return false;
        }
        recording = true;
        sectionStart = SystemClock.elapsedRealtime();
        if (listener != null) listener.onRecordStarted();
        handler.postDelayed(tick, TICK_MS);
        return true;
    }

    public synchronized boolean endSection() {
        if (!recording) return false;
        recording = false;
        handler.removeCallbacks(tick);
        long duration = SystemClock.elapsedRealtime() - sectionStart;
        sections.add(duration);
        if (listener != null) {
            listener.onRecordStopped();
            listener.onSectionIncreased(duration, total(), sections.size());
        }
        return true;
    }

    public synchronized void deleteAllSections() {
        long removed = total();
        sections.clear();
        if (listener != null && removed > 0) listener.onSectionDecreased(removed, 0, 0);
    }

    public void concatSections(PLVideoSaveListener saveListener) {
        String path = recordSetting == null ? null : recordSetting.getVideoFilepath();
        if (path == null || sections.isEmpty()) {
            if (saveListener != null) saveListener.onSaveVideoFailed(-1);
            return;
        }
        try {
            File file = new File(path);
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            if (!file.exists()) file.createNewFile();
        } catch (IOException e) {
            if (saveListener != null) saveListener.onSaveVideoFailed(-1);
            return;
        }
        if (saveListener != null) {
            saveListener.onProgressUpdate(1f);
            saveListener.onSaveVideoSuccess(path);
        }
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        recording = false;
        listener = null;
    }

    private long total() {
        long sum = 0;
        for (long s : sections) sum += s;
        return sum;
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!recording) return;
            long section = SystemClock.elapsedRealtime() - sectionStart;
            long video = total() + section;
            if (listener != null) listener.onSectionRecording(section, video, sections.size() + 1);
            if (video >= recordSetting.getMaxRecordDuration()) {
                endSection();
                if (listener != null) listener.onRecordCompleted();
            } else {
                handler.postDelayed(this, TICK_MS);
            }
        }
    };
}
