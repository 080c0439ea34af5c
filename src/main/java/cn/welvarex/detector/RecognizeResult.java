/*
 * Abstract Parcelable base for responses, holding a preallocated buffer of 1,024,000 ints and an
 * info string.
 */
package cn.welvarex.detector;

import android.os.Parcelable;

public abstract class RecognizeResult implements Parcelable {

    protected int[] buffer = new int[1024 * 1000];
    private String info;

    @Override
    public int describeContents() {
        return 0;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
