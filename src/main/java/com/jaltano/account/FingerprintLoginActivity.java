/*
 * Sign-in screen for a returning user that unlocks the saved session with a fingerprint. A
 * successful scan fetches the profile and session token off the main thread, stores the token
 * globally, logs the session manager in, notifies listeners and closes. One specific API error
 * sends the user to password login instead. Other buttons switch to gesture login, retry the
 * prompt, or log the account out and open the login screen. Cancel and back hand off to
 * AccountNavigator, which opens login only when the session requires it.
 */
package com.jaltano.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.orhanobut.hawk.Hawk;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.jaltano.HttpStatusException;
import com.jaltano.JaltanoApi;
import com.jaltano.JaltanoConfig;
import com.jaltano.account.session.AccountSessionManager;
import com.jaltano.account.session.store.AccountCredentials;
import com.jaltano.account.view.FingerprintDialog;
import com.jaltano.activity.BaseActivity;
import com.jaltano.app.push.PushAccountManager;
import com.jaltano.dialog.LoadingDialog;
import com.jaltano.model.AccessToken;
import com.jaltano.model.UserProfile;
import com.jaltano.ui.account.AccountActions;
import com.jaltano.ui.account.LoginActivity;
import com.jaltano.ui.account.OperatGesturesPasswordActivity;
import com.jaltano.util.ErrorToaster;

import io.reactivex.functions.Consumer;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import one.big.R;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class FingerprintLoginActivity extends BaseActivity {
    @BindView(R.id.tv_username)
    TextView vUsername;
    @BindView(R.id.btn_gesture_pwd)
    TextView mBtnGesturePwd;

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fingerprint_login);
        ButterKnife.bind(this);

        // Greets the user with the session manager's stored display name.
        vUsername.setText("Hi," + AccountSessionManager.getInstance().getDisplayName());
        loadingDialog = new LoadingDialog(this);
        // Touching outside does not close the loading dialog. Cancelling it, for example with
        // back, disposes the running request through the cancel listener set in showLoading.
        loadingDialog.setCanceledOnTouchOutside(false);
        // The gesture button appears only when a gesture password is stored; an empty stored value
        // or a missing key hides it.
        if (TextUtils.isEmpty(Hawk.get("gesture_pwd_key", ""))) {
            mBtnGesturePwd.setVisibility(View.GONE);
        } else {
            mBtnGesturePwd.setVisibility(View.VISIBLE);
        }
        mBtnGesturePwd.setOnClickListener(this::onGesturePwdClick);
        // The prompt opens right away, so the user does not have to tap before scanning.
        showFingerprintDialog();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void onGesturePwdClick(View view) {
        startActivity(new Intent(this, OperatGesturesPasswordActivity.class).putExtra("GPwdType", OperatGesturesPasswordActivity.GesturesPassword.LOGINVERIFICATION));
        // Sets both the stored isGesture flag and the session manager's gesture flag before
        // finishing, and leaves the verification to the gesture screen.
        Hawk.put("isGesture", true);
        AccountSessionManager.getInstance().setGestureLogin(true);
        finish();
    }

    // Shows the fingerprint prompt; on success loads the account and signs in.
    private void showFingerprintDialog() {
        new FingerprintDialog.FingerprintDialogBuilder(this)
                .setTitle(getString(R.string.touch_to_login))
                .setNegativeButton(getString(R.string.str_cancel), FingerprintLoginActivity::onDialogCancel)
                .show(new FingerprintDialog.FingerprintCallback() {

                    @Override
                    public void onSucceeded(FingerprintManager.AuthenticationResult result) {
                        // Profile and session are fetched on an io thread and delivered on the
                        // main thread. The disposable is handed to addDisposable along with the
                        // chain.
                        addDisposable(Single.create((SingleOnSubscribe<Object>) emitter -> emitCredentials(emitter))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnSubscribe((Consumer<Disposable>) this::showLoading)
                                .doFinally(this::dismissLoading)
                                .subscribe(this::handleCredentials, this::handleLoginError)
                        );
                    }

                    @Override
                    public void onError(String error) {
                        showSuccessMessage(error, Toast.LENGTH_LONG);
                    }

                    // Fetches the profile first and then the session. If either call throws, the
                    // Single ends with that error, which reaches handleLoginError.
                    private void emitCredentials(SingleEmitter<Object> emitter) throws Exception {
                        UserProfile account = JaltanoApi.getInstance().getProfile();
                        AccessToken profile = JaltanoApi.getInstance().getSession();
                        if (!emitter.isDisposed()) {
                            // handleCredentials casts by this array order: access token first,
                            // profile second. Nothing is emitted once the subscriber has disposed,
                            // such as after the loading dialog was cancelled.
                            emitter.onSuccess(new Object[]{profile, account});
                        }
                    }

                    private void showLoading(Disposable disposable) throws Exception {
                        loadingDialog.show();
                        // Cancelling the dialog disposes the subscription, so a late result no
                        // longer logs the user in.
                        loadingDialog.setOnCancelListener((dialog) -> disposeOnCancel(disposable, dialog));
                    }

                    private void disposeOnCancel(Disposable disposable, DialogInterface dialog) {
                        if (!disposable.isDisposed()) {
                            disposable.dispose();
                        }
                    }

                    // doFinally runs after success or error and on dispose, so the dialog closes
                    // in every case.
                    private void dismissLoading() throws Exception {
                        loadingDialog.dismiss();
                    }

                    private void handleCredentials(Object object) throws Exception {
                        Object[] values = (Object[]) object;
                        String token = ((AccessToken) values[0]).getToken();
                        // The token is set globally before the session login, and setToken also
                        // passes it to any open market or BFWS socket.
                        JaltanoConfig.setToken(token);
                        AccountSessionManager.getInstance().login(new AccountCredentials((UserProfile) values[1], token));
                        // A fingerprint login turns the fingerprint setting on if it was off.
                        if (!AccountSessionManager.getInstance().isFingerprintLoginEnabled()) {
                            AccountSessionManager.getInstance().setFingerprintLogin(true);
                        }
                        Toast.makeText(FingerprintLoginActivity.this, getString(R.string.fingerprint_login_succeed), Toast.LENGTH_LONG).show();
                        // A local broadcast tells in-app receivers that fingerprint login
                        // succeeded. The login status is then refreshed and the push account is
                        // switched to this user's id.
                        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(FingerprintLoginActivity.this).sendBroadcast(new Intent("action_fingerprint_login_success"));
                        AccountActions.refreshLoginStatusDefault(token);
                        PushAccountManager.Instance.updateAccount(((UserProfile) values[1]).getId());
                        finish();
                    }

                    private void handleLoginError(Throwable throwable) throws Exception {
                        if (throwable instanceof HttpStatusException
                                && ((HttpStatusException) throwable).getErrorCode() == 40004) {
                            AccountNavigator.navigateToLogin(FingerprintLoginActivity.this, true);
                        } else {
                            ErrorToaster.showError(throwable, FingerprintLoginActivity.this, getString(R.string.str_login_exception_message));
                        }
                    }
                });
    }

    @OnClick(R.id.btn_cancel)
    public void onClickCancel() {
        // Opens login only if AccountNavigator's session checks call for it; otherwise nothing
        // opens from here.
        AccountNavigator.navigateToLogin(this, false);
    }

    @OnClick(R.id.ll_fingerprint_login)
    public void onClickFingerprintLogin() {
        showFingerprintDialog();
    }

    @OnClick(R.id.btn_another_account)
    public void onClickAnotherAccount() {
        // Clears both tokens first. setToken(null) also updates any open sockets, or stores an
        // empty token for the BFWS socket if none exists yet.
        JaltanoConfig.setToken(null);
        JaltanoConfig.setOtcToken(null);
        // The stored gesture password and flag are cleared too, so the next account does not see
        // the gesture option.
        Hawk.put("gesture_pwd_key", "");
        Hawk.put("isGesture", false);
        AccountSessionManager.getInstance().logout();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("intent_from", 2);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, then AccountNavigator decides whether to open the
        // login screen.
        super.onBackPressed();
        AccountNavigator.navigateToLogin(this, false);
    }

    private static void onDialogCancel(DialogInterface dialogInterface, int i) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        // Like the other lifecycle overrides, this only brackets the super call with tracing
        // hooks.
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }

}
