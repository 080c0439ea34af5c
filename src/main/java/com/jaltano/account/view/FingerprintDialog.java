package com.jaltano.account.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.TextView;

import one.big.R;

/**
 * The fingerprint prompt: a dialog with a title, a hint line and a cancel button, listening to
 * the fingerprint sensor while it is shown. A match reports onSucceeded and closes the dialog; an
 * unrecoverable error (or a device without fingerprints) reports onError and closes it; a
 * non-matching finger only updates the hint.
 */
public class FingerprintDialog {

    public interface FingerprintCallback {
        void onSucceeded(FingerprintManager.AuthenticationResult result);

        void onError(String errorMessage);
    }

    private final AlertDialog dialog;
    private final TextView hintView;
    private CancellationSignal cancellationSignal;

    private FingerprintDialog(FingerprintDialogBuilder builder) {
        Context context = builder.activity;
        hintView = new TextView(context);
        int pad = (int) (24 * context.getResources().getDisplayMetrics().density);
        hintView.setPadding(pad, pad / 2, pad, pad / 2);
        hintView.setText(R.string.fingerprint_hint_core);
        AlertDialog.Builder alert = new AlertDialog.Builder(context)
                .setTitle(builder.title)
                .setView(hintView)
                .setCancelable(true);
        if (builder.negativeText != null) {
            alert.setNegativeButton(builder.negativeText, (d, which) -> {
                stopListening();
                if (builder.negativeListener != null) {
                    builder.negativeListener.onClick(d, which);
                }
            });
        }
        dialog = alert.create();
        dialog.setOnDismissListener(d -> stopListening());
    }

    private void start(Activity activity, FingerprintCallback callback) {
        FingerprintManager manager = Build.VERSION.SDK_INT >= 23
                ? (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE) : null;
        if (manager == null || !manager.isHardwareDetected() || !manager.hasEnrolledFingerprints()) {
            callback.onError(activity.getString(R.string.fingerprint_unavailable_core));
            return;
        }
        dialog.show();
        cancellationSignal = new CancellationSignal();
        manager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                cancellationSignal = null;
                dialog.dismiss();
                callback.onSucceeded(result);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // A cancel that this dialog asked for is not an error to report.
                if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED || cancellationSignal == null) {
                    return;
                }
                cancellationSignal = null;
                dialog.dismiss();
                callback.onError(errString == null ? null : errString.toString());
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                if (helpString != null) {
                    hintView.setText(helpString);
                }
            }

            @Override
            public void onAuthenticationFailed() {
                hintView.setText(R.string.fingerprint_not_recognized_core);
            }
        }, null);
    }

    private void stopListening() {
        if (cancellationSignal != null) {
            CancellationSignal signal = cancellationSignal;
            cancellationSignal = null;
            signal.cancel();
        }
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public static class FingerprintDialogBuilder {
        private final Activity activity;
        private String title;
        private String negativeText;
        private DialogInterface.OnClickListener negativeListener;

        public FingerprintDialogBuilder(Activity activity) {
            this.activity = activity;
        }

        public FingerprintDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public FingerprintDialogBuilder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        /** Shows the prompt and starts listening to the sensor. */
        public FingerprintDialog show(FingerprintCallback callback) {
            FingerprintDialog fingerprintDialog = new FingerprintDialog(this);
            fingerprintDialog.start(activity, callback);
            return fingerprintDialog;
        }
    }
}
