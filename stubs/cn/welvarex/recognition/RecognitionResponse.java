// Stand-in for the recognition response of the welvarex OCR SDK (cn.welvarex.recognition), which no
// registry serves (a vendor recognition service): the recognised fields as a map.
package cn.welvarex.recognition;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.welvarex.detector.RecognizeResult;

public class RecognitionResponse extends RecognizeResult {
    private final Map<String, String> fields = new LinkedHashMap<>();

    public RecognitionResponse() {
    }

    protected RecognitionResponse(Parcel in) {
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            fields.put(in.readString(), in.readString());
        }
    }

    public Map<String, String> getFields() {
        return fields;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(fields.size());
        for (Map.Entry<String, String> e : fields.entrySet()) {
            dest.writeString(e.getKey());
            dest.writeString(e.getValue());
        }
    }

    public static final Parcelable.Creator<RecognitionResponse> CREATOR = new Parcelable.Creator<RecognitionResponse>() {
        @Override
        public RecognitionResponse createFromParcel(Parcel in) {
            return new RecognitionResponse(in);
        }

        @Override
        public RecognitionResponse[] newArray(int size) {
            return new RecognitionResponse[size];
        }
    };
}
