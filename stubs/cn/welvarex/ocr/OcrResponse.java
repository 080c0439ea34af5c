// Stand-in for the OCR response of the welvarex OCR SDK (cn.welvarex.ocr), which no registry serves
// (a vendor OCR service): the recognised fields as a map.
package cn.welvarex.ocr;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.welvarex.detector.RecognizeResult;

public class OcrResponse extends RecognizeResult {
    private final Map<String, String> fields = new LinkedHashMap<>();

    public OcrResponse() {
    }

    protected OcrResponse(Parcel in) {
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            fields.put(in.readString(), in.readString());
        }
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public String get(String key) {
        return fields.get(key);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(fields.size());
        for (Map.Entry<String, String> e : fields.entrySet()) {
            dest.writeString(e.getKey());
            dest.writeString(e.getValue());
        }
    }

    public static final Parcelable.Creator<OcrResponse> CREATOR = new Parcelable.Creator<OcrResponse>() {
        @Override
        public OcrResponse createFromParcel(Parcel in) {
            return new OcrResponse(in);
        }

        @Override
        public OcrResponse[] newArray(int size) {
            return new OcrResponse[size];
        }
    };
}
