/*
 * Stand-in for mylhyl Zxing-Scanner (com.mylhyl.zxing.scanner), which no registry serves.
 * The callback of a finished scan.
 */
package com.mylhyl.zxing.scanner;

import android.graphics.Bitmap;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

public interface OnScannerCompletionListener {
    /**
     * @param rawResult    the decoded code, or null when nothing was found
     * @param parsedResult its parsed form (text, URI, ...), or null
     * @param barcode      the picture the code was read from, if kept
     */
    void onScannerCompletion(Result rawResult, ParsedResult parsedResult, Bitmap barcode);
}
