/*
 * Turns a failed request's Throwable into a user-facing message, shows it in a Snackbar on the
 * activity's decor view, and returns that text with a numeric code in an ErrorResult. showError
 * first lets showErrorCodeTip handle specific error codes; when it does, that tip Snackbar is the
 * one shown and showError returns early. Otherwise showError checks connectivity and picks text by
 * exception type, using getErrorText for generic throwables and for causes. showToast is a
 * separate plain-message path that skips all of this classification.
 */
package com.jaltano.util;

import android.app.Activity;
import android.text.TextUtils;

import com.jaltano.HttpStatusException;
import com.jaltano.JaltanoException;
import com.jaltano.app.AppHolder;
import com.jaltano.app.DomainHolder;
import com.jaltano.basefex.BaseFexApiException;
import com.jaltano.otc.OTCApiException;
import com.jaltano.view.snackbar.Snackbar;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;

import one.big.R;

public class ErrorToaster {
    /**
     * Synchronized on the class, so calls from different threads classify and post Snackbars one
     * at a time. An empty msg is replaced by the generic loading-error string, and msg is used
     * only as the prefix for unmapped HttpStatusException codes.
     */
    public static synchronized ErrorResult showError(Throwable e, Activity activity, String msg) {
        // When a code-specific tip was already shown, the returned message is still the generic
        // offline or loading-error text, not the tip, and no second Snackbar is posted.
        if(showErrorCodeTip(activity,e)) {
            ErrorResult result = new ErrorResult();
            String text;
            if(!AppUtils.isNetworkConnected(AppHolder.getApp())) {
                text = activity.getString(R.string.str_not_connected);
                result.code = 202;
            } else {
                text = activity.getString(R.string.str_common_loading_error_message);
                result.code = 500;
            }
            result.message = text;
            return result;
        }

        ErrorResult result = new ErrorResult();
        if(TextUtils.isEmpty(msg)) {
            msg = activity.getString(R.string.str_common_loading_error_message);
        }

        // A null e becomes a bare Throwable, so online it reaches getErrorText and yields its
        // simple class name, "Throwable", not the message given to its constructor.
        if(null == e) {
            e = new Throwable(activity.getString(R.string.str_common_loading_error_message));
        }

        String text;
        // Offline takes precedence over the exception type: for any e the code is 202 and the text
        // is the not-connected string, while every online path sets 500.
        if(!AppUtils.isNetworkConnected(AppHolder.getApp())) {
            text = activity.getString(R.string.str_not_connected);
            result.code = 202;
        } else {

            result.code = 500;

            if(e instanceof HttpStatusException) {
                HttpStatusException exp = (HttpStatusException) e;
                // These codes are tested here and not in showErrorCodeTip because its switch has
                // no case for them, so they fall to its default and reach this branch.
                if(exp.getErrorCode() == 42901 || exp.getErrorCode() == 49998) {
                    text = activity.getString(R.string.account_verify_too_many_request);
                } else if (exp.getErrorCode() == 40621) {
                    text = activity.getString(R.string.error_server_busy);
                } else if (exp.getErrorCode() == 50047) {
                    text = activity.getString(R.string.error_declined_by_risk_control);
                } else {
                    // Unmapped codes append a number to msg, using the error code or the HTTP
                    // status when the error code is 0; for example, msg "Load failed" with error
                    // code 0 and status 503 gives "Load failed 503".
                    text = msg + " " + (exp.getErrorCode() == 0 ? exp.getStatusCode() : exp.getErrorCode());
                }
            } else if (e instanceof JaltanoException) {
                // The cause is classified instead of the wrapper itself, and a null cause yields
                // "RuntimeException". The domain refresh runs after the text is computed, on every
                // error of this type.
                text = getErrorText(activity,e.getCause());
                DomainHolder.INSTANCE.refreshDomains();
            } else if(e instanceof OTCApiException) {
                OTCApiException apiException = (OTCApiException)e;
                // The server's message and code are joined with one space; for example, message
                // "Limit" with code 7 gives "Limit 7".
                text = apiException.getErrorMsg()+" "+apiException.getErrorCode();
            } else if (e instanceof BaseFexApiException) {
                BaseFexApiException apiException = (BaseFexApiException)e;
                // An empty or null anomaly is replaced by the literal class name before the HTTP
                // code is appended.
                text = (TextUtils.isEmpty(apiException.getAnomaly()) ? "BaseFexApiException" : apiException.getAnomaly()) + " " + apiException.getHttpCode();
            } else {
                text = getErrorText(activity,e);
            }
        }
        // The third argument here matches the tip Snackbars in showErrorCodeTip and differs from
        // the 0 that showToast passes.
        Snackbar.make(activity.getWindow().getDecorView(),text, 1, -1).show();
        result.message = text;
        return result;
    }

    private static String getErrorText(Activity activity,Throwable e) {
        String text;
        if(null != e) {
            // SocketTimeoutException is itself an InterruptedIOException; other
            // InterruptedIOExceptions count as timeouts only when their toString contains
            // "timeout", so a plain interrupted read falls through to the class-name branch.
            if(e instanceof SocketTimeoutException || (e instanceof InterruptedIOException && e.toString().contains("timeout"))) {
                text = activity.getString(R.string.request_time_out);
            } else if(e instanceof NullPointerException) {
                text = activity.getString(R.string.str_common_loading_error_message) + " null";
            } else {
                // Any other throwable is shown by its simple class name only; for example, an
                // UnknownHostException shows "UnknownHostException" and its message is dropped.
                text = e.getClass().getSimpleName();
            }
        } else {
            // Reached only for a JaltanoException with no cause, since showError replaces a null e
            // before it calls here.
            text = "RuntimeException";
        }
        return text;
    }

    /**
     * Shows msg unchanged, with no connectivity check or classification.
     */
    public static synchronized void showToast(Activity activity, String msg) {
        Snackbar.make(activity.getWindow().getDecorView(),msg, 0, -1).show();
    }

    /**
     * Returns true only after it has posted a Snackbar for a recognised code. For any other input,
     * including null, it shows nothing and returns false, so showError goes on to build its own
     * text.
     */
    private static boolean showErrorCodeTip(Activity activity, Throwable e) {
        // The starting value is what case 120123 keeps, and the default case sets it to zero so
        // the check after the switch can tell unmapped codes apart.
        int errString = R.string.only_support_on_web;
        if(e instanceof HttpStatusException) {
            HttpStatusException exp = (HttpStatusException)e;
            // Fall-through cases let several codes share one string, such as the five codes that
            // map to withdraw_only_tip.
            switch (exp.getErrorCode()){
                case 40013:
                    errString = R.string.str_uc_error_code_set_password_failed;
                    break;
                case 40014:
                    errString = R.string.str_uc_error_code_input_is_incorrect;
                    break;
                case 40022:
                    errString = R.string.str_uc_error_code_asset_password_should_be_six_discontinuous_digits;
                    break;
                case 40101:
                    errString = R.string.str_uc_error_code_please_login_again;
                    break;
                case 40302:
                    errString = R.string.str_uc_error_code_already_requested;
                    break;
                case 40303:
                    errString = R.string.str_uc_error_code_open_futures_trading_for_the_main_account_first;
                    break;
                case 40304:
                    errString = R.string.str_uc_error_code_deposit_permission_denied;
                    break;
                case 40308:
                    errString = R.string.str_uc_error_code_in_order_to_reduce_disturbance;
                    break;
                case 40312:
                    errString = R.string.str_uc_error_code_should_enable_google_verify;
                    break;
                case 40313:
                    errString = R.string.str_uc_error_code_invalid_link;
                    break;
                case 40331:
                    errString = R.string.str_uc_error_code_selfie_liveness_verify_failed;
                    break;
                case 40351:
                    errString = R.string.str_uc_error_code_authentication_failed;
                    break;
                case 40358:
                    errString = R.string.str_uc_error_code_operation_failed;
                    break;
                case 40359:
                    errString = R.string.str_uc_error_code_address_is_not_in_the_whitelist;
                    break;
                case 40396:
                    errString = R.string.str_uc_error_code_the_sub_account_has_been_frozen;
                    break;
                case 40401:
                    errString = R.string.str_uc_error_code_not_supported_sub_accounts;
                    break;
                case 40499:
                case 50001:
                    errString = R.string.str_uc_error_code_operation_failed_please_try_again_later;
                    break;
                case 40901:
                    errString = R.string.str_uc_error_code_the_export_task_is_being_executed;
                    break;
                case 40902:
                    errString = R.string.str_uc_error_code_this_mixin_account_is_associated_with_anothe_account;
                    break;
                case 42000:
                case 50027:
                    errString = R.string.str_uc_error_code_internal_server_error;
                    break;
                case 42203:
                    errString = R.string.str_uc_error_code_geetest_not_passed;
                    break;
                case 42210:
                    errString = R.string.str_uc_error_code_page_is_out_of_date;
                    break;
                case 42214:
                    errString = R.string.str_uc_error_code_have_already_applied;
                    break;
                case 42215:
                    errString = R.string.str_uc_error_code_please_wait_patiently_for_the_approval_before;
                    break;
                case 49999:
                    errString = R.string.str_uc_error_code_internal_server_failure;
                    break;
                case 120123:
                    // keeps only_support_on_web
                    break;
                case 104031:
                case 130005:
                case 40380:
                case 204037:
                case 54038:
                    errString = R.string.withdraw_only_tip;
                    break;
                case 54036:
                    //交割合约下单数量超出最大下单数量
                    errString = R.string.xn_error_code_exceed_the_maximum_order_quantity;
                    break;
                case 54034:
                    //合约暂时不开放交易，只下 post_only 订单
                    errString = R.string.xn_error_code_trading_not_open_only_place_a_limit_order_of_post_only;
                    break;
                case 54035:
                    //合约暂时不开放，禁止下单
                    errString = R.string.xn_error_code_trading_not_open_ordering_is_prohibited;
                    break;
                case 204035:
                    //交易所交易失败/当前服务不支持此功
                    errString = R.string.error_exchange_failed_does_not_support;
                    break;
                default:
                    errString = 0;
                    break;
            }

            if (errString <= 0)
                return false;

            Snackbar.make(activity.getWindow().getDecorView(),activity.getString(errString), 1, -1).show();
        } else if(e instanceof BaseFexApiException) {
            BaseFexApiException exp = (BaseFexApiException)e;
            // Only this exact anomaly string triggers a tip; any other anomaly returns false and
            // is formatted by showError.
            if(exp.getAnomaly().equals("anomaly.token/contract-trade-disabled")) {
                errString = R.string.your_contract_trading_disabled_for_now;
                Snackbar.make(activity.getWindow().getDecorView(), activity.getString(errString), 1, -1).show();
            } else
                return false;
        } else if(e instanceof OTCApiException) {
            OTCApiException exp = (OTCApiException)e;
            // Code 120123 is handled for both types: here for OTCApiException, and in the switch
            // for HttpStatusException, both showing the web-only string.
            if(exp.getErrorCode() == 120123) {
                Snackbar.make(activity.getWindow().getDecorView(), activity.getString(R.string.only_support_on_web), 1, -1).show();
            } else
                return false;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Mutable holder; on every path of showError, code is 202 when offline and 500 otherwise, and
     * message is the text computed there.
     */
    public static class ErrorResult {
        public String message;
        public int code;
    }
}
