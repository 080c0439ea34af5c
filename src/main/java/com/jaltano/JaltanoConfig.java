package com.jaltano;

import android.text.TextUtils;

import com.jaltano.basefex.BFWS;
import com.jaltano.basefex.BaseFexApi;
import com.jaltano.internal.Logger;
import com.jaltano.otc.OTCApi;
import com.jaltano.otc.OTCApiClient;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;

/**
 * Store global properties
 */
public class JaltanoConfig {
    /**
     * The single eagerly created holder. Every static accessor reads and writes this one object,
     * so all values are process-wide.
     */
    private static final JaltanoConfig instance = new JaltanoConfig();

    private String apiHost;
    private String token;
    private String userAgent;
    private String language;

    /**
     * Stays null until setTimeout succeeds. Null makes getTimeout fall back to 15000 ms.
     */
    private Long timeout;

    /**
     * Starts as an empty string, but setOtcToken can later store null.
     */
    private String otcToken = "";

    private String deviceId;
    private String contractDomain;
    private String otcHost;

    private boolean debugMode;

    /**
     * "https" for the exchange's hosts; a local stand-in server (tests, the start command) sets
     * "http". The sockets follow it: wss for https, ws for http.
     */
    private String scheme = "https";

    private OTCApi otcApi;

    private BaseFexApi baseFexApi;

    private Interceptor headerInterceptor;
    private Interceptor loggingInterceptor;
    private Interceptor cacheInterceptor;

    private JaltanoConfig() {
    }

    public static void setApiHost(String apiHost) {
        instance.apiHost = apiHost;
    }

    /**
     * Only the first successful call takes effect. Later calls log a warning and are ignored,
     * whatever their values. Example: 30 SECONDS stores 30000.
     */
    public static void setTimeout(final long duration, final TimeUnit unit) {
        if (instance.timeout != null) {
            Logger.warn("Jaltano", "Can't set timeout more than once.");
            return;
        }

        // Every check runs before the assignment, so a rejected call leaves timeout null and a
        // later call can still set it.
        if (duration < 0) {
            throw new IllegalArgumentException("timeout < 0");
        }

        if (unit == null) {
            throw new NullPointerException("unit == null");
        }

        // The result must fit in an int. For example, 25 DAYS is 2,160,000,000 ms and is rejected.
        long millis = unit.toMillis(duration);
        if (millis > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("timeout too large.");
        }

        // A positive duration that truncates to 0 ms, such as 500 MICROSECONDS, is rejected rather
        // than stored as zero.
        if (millis == 0 && duration > 0) {
            throw new IllegalArgumentException("timeout too small.");
        }

        instance.timeout = millis;
    }

    /**
     * Stores the token and passes it to MarketSocketClient.instance when present. If BFWS has no
     * instance, the token is kept on BFWS.Companion with null or empty stored as "".
     */
    public static void setToken(String token) {
        instance.token = token;
        if (MarketSocketClient.instance != null) {
            MarketSocketClient.instance.updateToken(token);
        }
        if (BFWS.Companion.getMInstance() != null) {
            BFWS.Companion.getMInstance().setToken(token);
        } else {
            BFWS.Companion.setMToken(
                    TextUtils.isEmpty(token) ? "" : token
            );
        }
    }

    /**
     * The OTC API's bearer token, which OTCApiClient sends.
     */
    public static void setOtcToken(String token) {
        instance.otcToken = token;
    }

    public static void setScheme(String scheme) {
        instance.scheme = scheme;
    }

    public static String getScheme() {
        return instance.scheme;
    }

    /**
     * The web socket scheme that goes with getScheme().
     */
    public static String getSocketScheme() {
        return "http".equals(instance.scheme) ? "ws" : "wss";
    }

    public static void setDebugMode(boolean debug) {
        instance.debugMode = debug;
    }

    public static void setLanguage(String language) {
        instance.language = language;
    }

    public static void setDeviceId(String deviceId) {
        instance.deviceId = deviceId;
    }

    public static void setOtcHost(String otcHost) {
        instance.otcHost = otcHost;
    }

    public static void setContractDomain(String contractDomain) {
        instance.contractDomain = contractDomain;
    }

    public static String getApiHost() {
        return instance.apiHost;
    }

    /**
     * The API host without a port, which DomainInterceptor puts into every request URL.
     */
    public static String getDomain() {
        int colon = portSeparator(instance.apiHost);
        return colon > 0 ? instance.apiHost.substring(0, colon) : instance.apiHost;
    }

    /**
     * The port written after the API host (e.g. "127.0.0.1:8080" gives 8080), or -1 when the host
     * has none and the scheme's default applies.
     */
    public static int getPort() {
        int colon = portSeparator(instance.apiHost);
        return colon > 0 ? Integer.parseInt(instance.apiHost.substring(colon + 1)) : -1;
    }

    /**
     * The index of the ':' before a port in "host:port", or -1 (also for a bracketed IPv6 host).
     */
    private static int portSeparator(String host) {
        return host == null || host.indexOf(']') >= 0 ? -1 : host.indexOf(':');
    }

    /**
     * The contract host of the contract REST API, which the contract socket connects to as well.
     */
    public static String getContractDomain() {
        return instance.contractDomain;
    }

    /**
     * The device id that goes out as X-DEVICE-ID.
     */
    public static String getDeviceId() {
        return instance.deviceId;
    }

    /**
     * The User-Agent the API clients send; the web views start theirs with it.
     */
    public static String getUserAgent() {
        return instance.userAgent;
    }

    public static String getAuthToken() {
        return instance.token;
    }

    public static Long getTimeout() {
        // Falls back to 15000 ms when no setTimeout call has succeeded.
        return instance.timeout != null ? instance.timeout : 15000;
    }

    public static boolean hasApiHost() {
        return !TextUtils.isEmpty(instance.apiHost);
    }

    public static String getToken() {
        return instance.token;
    }

    public static void setUserAgent(String userAgent) {
        instance.userAgent = userAgent;
    }

    static String getLanguage() {
        return instance.language;
    }

    public static String getOtcHost() {
        return instance.otcHost;
    }

    public static String getOtcToken(){
        return instance.otcToken;
    }

    public static OTCApi getOtcApi() {
        if (instance.otcApi == null) {
            instance.otcApi = OTCApiClient.INSTANCE;
        }
        return instance.otcApi;
    }

    public static BaseFexApi getBaseFexApi() {
        if (instance.baseFexApi == null) {
            instance.baseFexApi = BaseFexApi.INSTANCE;
        }
        return instance.baseFexApi;
    }

    public static boolean isDebugMode() {
        return instance.debugMode;
    }

    public static Interceptor getHeaderInterceptor() {
        return instance.headerInterceptor;
    }

    public static Interceptor getLoggingInterceptor() {
        return instance.loggingInterceptor;
    }

    public static Interceptor getCacheInterceptor() {
        return instance.cacheInterceptor;
    }

}
