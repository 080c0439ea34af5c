/*
 * Gives the app one object for calling the backend HTTP API. A lazily created singleton builds
 * three Retrofit clients and then exposes one thin method per endpoint. Most methods either run
 * the Retrofit call through CallExecutor.execute and return its result, or start it with enqueue
 * and report later through a callback wrapped by ApiCallbacks. The main and KYC clients share a
 * Date-aware Gson and an interceptor that stamps Accept, User-Agent, Accept-Language,
 * Authorization and X-DEVICE-ID from JaltanoConfig onto each request, while the third client sends
 * none of those headers. Scheme, host, timeout, debug mode and the optional interceptors are read
 * once, when the singleton is built; the header values are read again on every request.
 */
package com.jaltano;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.bind.DateTypeAdapter;
import com.networkbench.agent.impl.instrumentation.NBSOkHttp3Instrumentation;
import com.jaltano.internal.ApiCallbacks;
import com.jaltano.internal.ApiService;
import com.jaltano.internal.CallExecutor;
import com.jaltano.model.AccessToken;
import com.jaltano.model.AccountTypeHolder;
import com.jaltano.model.AccountsOverview;
import com.jaltano.model.AccountsResponse;
import com.jaltano.model.Account;
import com.jaltano.model.AddLiquidityBody;
import com.jaltano.model.Address;
import com.jaltano.model.AppConfig;
import com.jaltano.model.AppSettingsResult;
import com.jaltano.model.AppUpdate;
import com.jaltano.model.AnnouncementList;
import com.jaltano.model.AssetPair;
import com.jaltano.model.AssetPairRequest;
import com.jaltano.model.AssetPinRequest;
import com.jaltano.model.WalletAsset;
import com.jaltano.model.AssetBindingRequest;
import com.jaltano.model.AssetCategories;
import com.jaltano.model.FundAssetDetail;
import com.jaltano.model.AssetEntryList;
import com.jaltano.model.AssetFlags;
import com.jaltano.model.AssetInfo;
import com.jaltano.model.AssetList;
import com.jaltano.model.VisaCurrencies;
import com.jaltano.model.AssetUsage;
import com.jaltano.model.AuthorizationStatus;
import com.jaltano.model.AvailableBalance;
import com.jaltano.model.BalanceSummary;
import com.jaltano.model.BasePrice;
import com.jaltano.model.BasePriceInfo;
import com.jaltano.model.BindingAssetBalance;
import com.jaltano.model.BindingAssetRequest;
import com.jaltano.model.BtcBalance;
import com.jaltano.model.BusinessInfo;
import com.jaltano.model.BusinessRecord;
import com.jaltano.model.CancelRequest;
import com.jaltano.model.CardOrder;
import com.jaltano.model.Candle;
import com.jaltano.model.ChannelInfo;
import com.jaltano.model.CofferAssetDetail;
import com.jaltano.model.ConceptList;
import com.jaltano.model.ContractAssetDetail;
import com.jaltano.model.CreateOrderInput;
import com.jaltano.model.CreateSendVerificationCodeInput;
import com.jaltano.model.CreateTransferInput;
import com.jaltano.model.CreateWithdrawalInput;
import com.jaltano.model.DataPayload;
import com.jaltano.model.Deposit;
import com.jaltano.model.Depth;
import com.jaltano.model.EmailTwoFaVerifyRequest;
import com.jaltano.model.EmailVerificationRequest;
import com.jaltano.model.EquitiesResponse;
import com.jaltano.model.ExitSettlement;
import com.jaltano.model.FavouriteCreateInput;
import com.jaltano.model.FeeRate;
import com.jaltano.model.FundAccounts;
import com.jaltano.model.HomeConfig;
import com.jaltano.model.IdentityCard;
import com.jaltano.model.IdentityDocument;
import com.jaltano.model.InvestmentProfits;
import com.jaltano.model.InvestmentResponse;
import com.jaltano.model.InvestmentsData;
import com.jaltano.model.InvitationInfo;
import com.jaltano.model.KycInfo;
import com.jaltano.model.KycRequest;
import com.jaltano.model.KycRequestInfo;
import com.jaltano.model.LevelResponse;
import com.jaltano.model.LiquidityItem;
import com.jaltano.model.LiquidityRemoveInput;
import com.jaltano.model.LoanAdjustment;
import com.jaltano.model.LoanHistoryDetail;
import com.jaltano.model.LoanInfo;
import com.jaltano.model.LoanOverview;
import com.jaltano.model.LoanRepaymentInfo;
import com.jaltano.model.Loan;
import com.jaltano.model.LockAmounts;
import com.jaltano.model.LoginDevice;
import com.jaltano.model.LoginRequest;
import com.jaltano.model.MarginMarket;
import com.jaltano.model.Market;
import com.jaltano.model.MarketBalance;
import com.jaltano.model.MarketTransferRequest;
import com.jaltano.model.MessageList;
import com.jaltano.model.MixinAssetDetail;
import com.jaltano.model.MixinMergeRequest;
import com.jaltano.model.MobileTwoFaVerifyRequest;
import com.jaltano.model.MobileVerificationRequest;
import com.jaltano.model.ModifyAssetPinInput;
import com.jaltano.model.ModifyPasswordInput;
import com.jaltano.model.OAuthParams;
import com.jaltano.model.OTCMarkets;
import com.jaltano.model.OtcAssetDetail;
import com.jaltano.model.OtcMarketConfig;
import com.jaltano.model.OtcOrderRequest;
import com.jaltano.model.OtcPaymentAccount;
import com.jaltano.model.OtcQuote;
import com.jaltano.model.OtcTransfer;
import com.jaltano.model.Onboarding;
import com.jaltano.model.Order;
import com.jaltano.model.PageResult;
import com.jaltano.model.PasswordResetRequest;
import com.jaltano.model.PlatRewardsInput;
import com.jaltano.model.PlatYield;
import com.jaltano.model.PriceInfo;
import com.jaltano.model.PriceWarning;
import com.jaltano.model.PriceWarningRequest;
import com.jaltano.model.QuotaLimit;
import com.jaltano.model.QuoteBases;
import com.jaltano.model.RankingResponse;
import com.jaltano.model.RealName;
import com.jaltano.model.RegisterInput;
import com.jaltano.model.RemainTimesInfo;
import com.jaltano.model.RepeatRequest;
import com.jaltano.model.ResetPasswordResult;
import com.jaltano.model.RewardRecord;
import com.jaltano.model.SecretResponse;
import com.jaltano.model.SetOtpInput;
import com.jaltano.model.ShareRecord;
import com.jaltano.model.ShareTransfer;
import com.jaltano.model.SpotAssetDetail;
import com.jaltano.model.StateResponse;
import com.jaltano.model.SubscriptionList;
import com.jaltano.model.SubscriptionStatus;
import com.jaltano.model.SystemStatusResponse;
import com.jaltano.model.ServerTime;
import com.jaltano.model.Ticker;
import com.jaltano.model.TipsResponse;
import com.jaltano.model.TokenResponse;
import com.jaltano.model.TokenResult;
import com.jaltano.model.TwoFaPinInput;
import com.jaltano.model.TwoFaVerifyRequest;
import com.jaltano.model.Trade;
import com.jaltano.model.TradeDelta;
import com.jaltano.model.TradeRecord;
import com.jaltano.model.TradeRules;
import com.jaltano.model.Transfer;
import com.jaltano.model.UpdateCustomerInput;
import com.jaltano.model.UserProfile;
import com.jaltano.model.VerificationChallenge;
import com.jaltano.model.VerificationRequest;
import com.jaltano.model.VerificationResult;
import com.jaltano.model.VerificationTokens;
import com.jaltano.model.VerifyCodeInput;
import com.jaltano.model.VisaQuoteConfirm;
import com.jaltano.model.VolumeSummary;
import com.jaltano.model.WalletAccounts;
import com.jaltano.model.WarningList;
import com.jaltano.model.WhitelistAddress;
import com.jaltano.model.WhitelistWithAsset;
import com.jaltano.model.WithdrawQuotaRule;
import com.jaltano.model.WithdrawRequest;
import com.jaltano.model.WithdrawalAddress;
import com.jaltano.model.WithdrawalInput;
import com.jaltano.model.WithdrawalItem;
import com.jaltano.model.YieldProduct;
import com.jaltano.model.YieldSummary;
import com.jaltano.otc.CreateAddPaymentInput;
import com.jaltano.otc.CreateOTCTransferInput;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Jaltano Api wrapper
 */
public class JaltanoApi {

    /**
     * Client for the main API. It gets its headers from the rewrite interceptor below and its host
     * from JaltanoConfig.getApiHost().
     */
    private com.jaltano.internal.JaltanoApi apiService;
    /**
     * Same host, headers and Gson as apiService, but with fixed 60 s read, connect and write
     * timeouts instead of a single call timeout. In this class only uploadKycAttachment uses it.
     */
    private com.jaltano.internal.KycService altApiService;
    /**
     * Client whose base host is fixed in the constructor and not taken from JaltanoConfig. It has
     * no header rewrite and no DomainInterceptor, only the per-request TIMEOUT override. In this
     * class it serves ping(url), fetchAvailableEndpoints, getAnnouncementList, getSwitchV3Status
     * and the PUT in uploadPaymentPicture.
     */
    private ApiService zendeskService;
    /**
     * One static logger at BODY level, so headers and full bodies are logged. All three clients
     * add this same instance, and each adds it only when JaltanoConfig.isDebugMode() is true at
     * construction.
     */
    private static final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY);

    /**
     * Builds all three clients in one pass. OkHttp runs application interceptors in the order they
     * were added. The optional config interceptor and the debug logger go last, so they see the
     * request after the header rewrite and DomainInterceptor have changed it. For zendeskService,
     * Retrofit offers each type to converter factories in the order added, so
     * StringConverterFactory is asked before the default Gson converter.
     */
    private JaltanoApi() {
        // The host in every apiService and altApiService URL comes from getApiHost(), so
        // construction stops here without it. The throw happens inside InstanceHolder's
        // initialisation, so the first getInstance() call fails with ExceptionInInitializerError,
        // and every later call fails with NoClassDefFoundError rather than retrying. Set the
        // config before the first getInstance().
        if (!JaltanoConfig.hasApiHost()) {
            throw new RuntimeException("No domain, you must set before you can access this class.");
        }

        // callTimeout bounds the whole call, including redirects and retries. The value is read
        // once, here, in milliseconds, so later changes to JaltanoConfig.getTimeout() do not reach
        // this client.
        final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .callTimeout(JaltanoConfig.getTimeout(), TimeUnit.MILLISECONDS)
                .addInterceptor(new com.datadog.android.DatadogInterceptor())
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // Any User-Agent, Accept-Language, Authorization or Accept that a Retrofit
                        // method set on the request is dropped. The values from JaltanoConfig
                        // replace them, so endpoint annotations cannot override these four headers
                        // on this client.
                        Request request = chain.request().newBuilder().removeHeader("User-Agent").removeHeader("Accept-Language")
                                .removeHeader("Authorization").removeHeader("Accept").addHeader("Accept", "application/json")
                                .addHeader("User-Agent", JaltanoConfig.getUserAgent())
                                .addHeader("Accept-Language", JaltanoConfig.getLanguage() != null ? JaltanoConfig.getLanguage() : "")
                                .build();
                        // Authorization was stripped above, so a request carries one only when the
                        // configured token is non-empty, sent as "Bearer " followed by the token.
                        // TextUtils.isEmpty treats null as empty, so a null token sends no
                        // Authorization header at all.
                        if (!TextUtils.isEmpty(JaltanoConfig.getToken())) {
                            // addHeader appends, so the headers go out as Accept, User-Agent and
                            // Accept-Language, then Authorization and X-DEVICE-ID when they are
                            // present.
                            request = request.newBuilder().addHeader("Authorization", "Bearer " + JaltanoConfig.getToken()).build();
                        }
                        // X-DEVICE-ID is sent only when getDeviceId() is non-empty. It is read on
                        // every request, like the token.
                        if (!TextUtils.isEmpty(JaltanoConfig.getDeviceId())) {
                            request = request.newBuilder().addHeader("X-DEVICE-ID", JaltanoConfig.getDeviceId()).build();
                        }
                        // Hands the rewritten request to DomainInterceptor and to any interceptors
                        // added after it.
                        return chain.proceed(request);
                    }
                }).addInterceptor(new com.jaltano.internal.DomainInterceptor()).dns(new Ipv4FirstDns()).eventListenerFactory(new com.datadog.android.DatadogEventListener.Factory());
        // Only this client gets the optional header interceptor from JaltanoConfig. The KYC client
        // takes getLoggingInterceptor instead.
        if (JaltanoConfig.getHeaderInterceptor() != null) {
            builder.addInterceptor(JaltanoConfig.getHeaderInterceptor());
        }
        if (JaltanoConfig.isDebugMode()) {
            builder.addInterceptor(loggingInterceptor);
        }
        // Shared by apiService and altApiService, so java.util.Date fields are read and written
        // through DateTypeAdapter on both. zendeskService builds its own default Gson, so Dates
        // there follow Gson's defaults.
        final Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateTypeAdapter())
                .create();
        // Retrofit requires the base URL to end in a slash, and this one ends in /api/, so
        // relative endpoint paths resolve under it. builder is declared as OkHttpClient.Builder,
        // so the instanceof test holds and the client comes from
        // NBSOkHttp3Instrumentation.builderInit(builder), not from builder.build().
        apiService = new Retrofit.Builder().baseUrl(JaltanoConfig.getScheme() + "://" + JaltanoConfig.getApiHost() + "/api/")
                .client(!(builder instanceof OkHttpClient.Builder) ? builder.build() :
                        NBSOkHttp3Instrumentation.builderInit(builder))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build().create(com.jaltano.internal.JaltanoApi.class);
        // This client sets no callTimeout, so OkHttp's default of no whole-call limit applies. A
        // slow multipart upload fails only when a single connect, read or write step stalls for 60
        // s, not when the total time passes getTimeout().
        final OkHttpClient.Builder altBuilder = new OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(new com.datadog.android.DatadogInterceptor())
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // Each header is removed before it is added so that only one value is
                        // sent. Accept-Language falls back to "" when getLanguage() is null.
                        Request request = chain.request().newBuilder().removeHeader("User-Agent").removeHeader("Accept-Language")
                                .removeHeader("Authorization").removeHeader("Accept").addHeader("Accept", "application/json")
                                .addHeader("User-Agent", JaltanoConfig.getUserAgent())
                                .addHeader("Accept-Language", JaltanoConfig.getLanguage() != null ? JaltanoConfig.getLanguage() : "")
                                .build();
                        // The token is read when the request runs, so a token set after the
                        // singleton was built still reaches this client.
                        if (!TextUtils.isEmpty(JaltanoConfig.getToken())) {
                            request = request.newBuilder().addHeader("Authorization", "Bearer " + JaltanoConfig.getToken()).build();
                        }
                        if (!TextUtils.isEmpty(JaltanoConfig.getDeviceId())) {
                            request = request.newBuilder().addHeader("X-DEVICE-ID", JaltanoConfig.getDeviceId()).build();
                        }
                        return chain.proceed(request);
                    }
                }).addInterceptor(new com.jaltano.internal.DomainInterceptor()).dns(new Ipv4FirstDns()).eventListenerFactory(new com.datadog.android.DatadogEventListener.Factory());
        // The optional hook on this client is getLoggingInterceptor, not getHeaderInterceptor, and
        // it is added before the debug logger.
        if (JaltanoConfig.getLoggingInterceptor() != null) {
            altBuilder.addInterceptor(JaltanoConfig.getLoggingInterceptor());
        }
        if (JaltanoConfig.isDebugMode()) {
            altBuilder.addInterceptor(loggingInterceptor);
        }
        // Same base URL and Gson as apiService but bound to KycService, so only that interface's
        // endpoints get the 60 s per-step limits.
        altApiService = new Retrofit.Builder().baseUrl(JaltanoConfig.getScheme() + "://" + JaltanoConfig.getApiHost() + "/api/")
                .client(!(altBuilder instanceof OkHttpClient.Builder) ? altBuilder.build() :
                        NBSOkHttp3Instrumentation.builderInit(altBuilder))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build().create(com.jaltano.internal.KycService.class);

        // Connect, read and write each use JaltanoConfig.getTimeout() in milliseconds. A single
        // request can override all three with a TIMEOUT header.
        final OkHttpClient.Builder zendeskBuilder = new OkHttpClient.Builder().dns(new Ipv4FirstDns())
                .readTimeout(JaltanoConfig.getTimeout(), TimeUnit.MILLISECONDS)
                .connectTimeout(JaltanoConfig.getTimeout(), TimeUnit.MILLISECONDS)
                .writeTimeout(JaltanoConfig.getTimeout(), TimeUnit.MILLISECONDS)
                .addInterceptor(new com.datadog.android.DatadogInterceptor())
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // Only this client reads a TIMEOUT header to change the limits of one
                        // call.
                        Request request = chain.request();
                        String time = request.header("TIMEOUT");
                        if (!TextUtils.isEmpty(time)) {
                            // The value is whole milliseconds parsed with Integer.valueOf, so a
                            // non-numeric value throws NumberFormatException from intercept. For
                            // example, TIMEOUT set to 5000 gives 5 s each for connect, read and
                            // write. The header is removed before the request goes further, so the
                            // server never receives it.
                            int timeout = Integer.valueOf(time);
                            // withConnectTimeout, withReadTimeout and withWriteTimeout return a
                            // chain that uses the new limits for this call only. The client's own
                            // settings stay as they were.
                            return chain.withConnectTimeout(timeout, TimeUnit.MILLISECONDS)
                                    .withReadTimeout(timeout, TimeUnit.MILLISECONDS)
                                    .withWriteTimeout(timeout, TimeUnit.MILLISECONDS)
                                    .proceed(request.newBuilder().removeHeader("TIMEOUT").build());
                        }
                        // Without the header, the client-wide limits built from getTimeout()
                        // apply.
                        return chain.proceed(request);
                    }
                }).eventListenerFactory(new com.datadog.android.DatadogEventListener.Factory());
        // Added after the TIMEOUT interceptor, so the logged request no longer carries that
        // header.
        if (JaltanoConfig.isDebugMode()) {
            zendeskBuilder.addInterceptor(loggingInterceptor);
        }
        // The base host is fixed and independent of JaltanoConfig. Methods below that pass a full
        // URL use this client to reach other hosts without the main client's headers.
        zendeskService = new Retrofit.Builder()
                .baseUrl("https://helpdesk.example/")
                .client(!(zendeskBuilder instanceof OkHttpClient.Builder) ? zendeskBuilder.build() :
                        NBSOkHttp3Instrumentation.builderInit(zendeskBuilder))
                .addConverterFactory(new StringConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
    }

    /**
     * Holder idiom. The JVM initialises this interface's implicitly static final field once,
     * thread-safely, on first access. The clients are therefore built lazily on the first
     * getInstance call and are never rebuilt.
     */
    private interface InstanceHolder {
        JaltanoApi instance = new JaltanoApi();
    }

    /**
     * Returns the one instance built on first use. A later change to a value read only at
     * construction, such as host, scheme, timeout or debug mode, does not reach that instance.
     */
    public static JaltanoApi getInstance() {
        return JaltanoApi.InstanceHolder.instance;
    }

    /**
     * The full url goes through zendeskService, so the request carries none of the main client's
     * headers. This call uses executeAndLog instead of execute.
     */
    public ServerTime ping(String url) {
        return CallExecutor.executeAndLog(zendeskService.ping(url));
    }

    /**
     * Same request as getServerTime, made on the main client with its headers.
     */
    public ServerTime ping() {
        return CallExecutor.execute(apiService.ping());
    }

    public List<AssetPair> getRank(int page) throws JaltanoException {
        return CallExecutor.execute(apiService.getRank(page));
    }

    public List<Market> getMarkets() {
        return CallExecutor.execute(apiService.getMarkets());
    }

    /**
     * enqueue is Retrofit's asynchronous form, so this method returns before the request finishes.
     * The outcome reaches callback through ApiCallbacks.wrapResult.
     */
    public void getInboxMessages(ResultCallback<MessageList> callback) {
        apiService.getInboxMessages().enqueue(ApiCallbacks.wrapResult(callback));
    }

    public LoginDevice fetchLoginTicket(String ticketId) {
        return CallExecutor.execute(apiService.fetchLoginTicket(ticketId));
    }

    public void sendLoginTicketAction(String ticketId, String update) {
        CallExecutor.execute(apiService.sendLoginTicketAction(ticketId, update));
    }

    public List<AssetPair> getAssetPairs(String[] assetPairs) {
        // Joins the ids with commas and no spaces. For example, {"A","B","C"} gives "A,B,C", and a
        // single id is sent alone. A null or empty array leaves ids null. A null element is
        // appended as the text null, because that is what StringBuilder.append does with a null
        // String.
        String ids = null;
        if (assetPairs != null && assetPairs.length > 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < assetPairs.length; i++) {
                builder.append(assetPairs[i]);
                // The comma follows every element except the last, so the joined string has no
                // trailing separator.
                if (i < assetPairs.length - 1) {
                    builder.append(",");
                }
            }
            ids = builder.toString();
        }
        return CallExecutor.execute(apiService.getAssetPairs(ids));
    }

    /**
     * Callback form of getAssetPair(String); both request the same endpoint.
     */
    public void getAssetPairAsync(String id, ResultCallback<AssetPair> callback) {
        apiService.getAssetPair(id).enqueue(ApiCallbacks.wrapResult(callback));
    }

    public AssetPair getAssetPair(String id) {
        // Blocking counterpart of getAssetPairAsync.
        return CallExecutor.execute(apiService.getAssetPair(id));
    }

    public void fetchTickerAsync(String assetPairId, ResultCallback<Ticker> callback) {
        apiService.getAssetPairTicker(assetPairId).enqueue(ApiCallbacks.wrapResult(callback));
    }

    public void fetchDepthAsync(String assetPairId, int limit,
                                ResultCallback<Depth> callback) {
        apiService.getDepth(assetPairId, limit).enqueue(ApiCallbacks.wrapResult(callback));
    }

    public void fetchTradesAsync(String assetPairId, int limit,
                                 ResultCallback<List<Trade>> callback) {
        apiService.getAssetPairTrades(assetPairId, limit).enqueue(ApiCallbacks.wrapResult(callback));
    }

    public void fetchCandlesAsync(String assetPairId, Candle.Period period, int limit,
                                  String time, ResultCallback<PageResult<List<Candle>>> callback) {
        // A null period falls back to one-hour candles before the request is built. Only the local
        // parameter is reassigned, not the caller's variable.
        if (period == null) {
            period = Candle.Period.HOUR1;
        }
        // Callbacks for paged responses here go through wrapModel, while single objects go through
        // wrapResult.
        apiService.getCandles(assetPairId, period, limit, time).enqueue(ApiCallbacks.wrapModel(callback));
    }

    public UserProfile getProfile() throws JaltanoException {
        return CallExecutor.execute(apiService.getProfile());
    }

    public void updateProfile(UpdateCustomerInput input, ResultCallback<UserProfile> callback) {
        apiService.updateProfile(input).enqueue(ApiCallbacks.wrapResult(callback));
    }

    /**
     * Same comma join as getAssetPairs. Null or empty sends ids as null.
     */
    public List<Account> getAccounts(String[] symbols) {
        String ids = null;
        if (symbols != null && symbols.length > 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < symbols.length; i++) {
                builder.append(symbols[i]);
                if (i < symbols.length - 1) {
                    builder.append(",");
                }
            }
            ids = builder.toString();
        }
        return CallExecutor.execute(apiService.getAccounts(ids));
    }

    public void fetchOrdersAsync(String assetPairId, int balance, Order.OrderState state,
                                 Order.OrderType type, Order.OrderBusiness business,
                                 String orderId, ResultCallback<PageResult<List<Order>>> callback) {
        apiService.getOrders(assetPairId, balance, state, type, business, orderId)
                .enqueue(ApiCallbacks.wrapModel(callback));
    }

    public void createOrderAsync(CreateOrderInput order, ResultCallback<Order> callback) {
        apiService.createOrder(order).enqueue(ApiCallbacks.wrapResult(callback));
    }

    public void cancelOrderAsync(String orderId, RequestCallback callback) {
        // RequestCallback carries no result type, so cancellation uses wrapCallback rather than
        // wrapResult.
        apiService.cancelOrder(orderId).enqueue(ApiCallbacks.wrapCallback(callback));
    }

    /**
     * Same request as cancelAllOrders. The value is passed to cancelOrders as given.
     */
    public void cancelOrders(String orderId) {
        CallExecutor.execute(apiService.cancelOrders(orderId));
    }

    public List<AssetPair> getFavoriteAssetPairs() {
        return CallExecutor.execute(apiService.getFavoriteAssetPairs());
    }

    public void addFavoriteAssetPair(String assetPairId, RequestCallback callback) {
        // The builder sets only the asset pair uuid on the favourite input.
        FavouriteCreateInput input = new FavouriteCreateInput.FavouriteCreateInputBuilder()
                .setAssetPairUuid(assetPairId).build();
        apiService.addFavoriteAssetPair(input).enqueue(ApiCallbacks.wrapCallback(callback));
    }

    public void deleteFavoriteAssetPair(String orderId, RequestCallback callback) {
        apiService.deleteFavoriteAssetPair(orderId).enqueue(ApiCallbacks.wrapCallback(callback));
    }

    public void setTopFavoriteAssetPair(String orderId) {
        // The id goes in as the asset pair uuid, as in addFavoriteAssetPair.
        FavouriteCreateInput input = new FavouriteCreateInput.FavouriteCreateInputBuilder()
                .setAssetPairUuid(orderId).build();
        // null is passed as the callback, so nothing reports the outcome to the caller. The method
        // returns as soon as the call is queued.
        apiService.setTopFavoriteAssetPair(input).enqueue(ApiCallbacks.wrapCallback(null));
    }

    public void getDeposits(String orderId, int balance, Deposit.DepositSource[] sources,
                                      String account, ResultCallback<PageResult<List<Deposit>>> callback) {
        apiService.getDeposits(orderId, balance, sources, account).enqueue(ApiCallbacks.wrapModel(callback));
    }

    public void getWithdrawals(String orderId, int balance, WithdrawalItem.WithdrawalType[] sources,
                                  String account, ResultCallback<PageResult<List<WithdrawalItem>>> callback) {
        apiService.getWithdrawals(orderId, balance, sources, account).enqueue(ApiCallbacks.wrapModel(callback));
    }

    public WithdrawalItem createWithdrawal(CreateWithdrawalInput input) {
        return CallExecutor.execute(apiService.createWithdrawal(input));
    }

    public WithdrawalItem confirmWithdrawal(String orderId, TwoFaPinInput pinInput) {
        return CallExecutor.execute(apiService.confirmWithdrawal(orderId, pinInput));
    }

    public void getAsset(String id, ResultCallback<WalletAsset> callback) {
        apiService.getAsset(id).enqueue(ApiCallbacks.wrapResult(callback));
    }

    /**
     * Blocking overload of getAsset; the callback overload above requests the same endpoint.
     */
    public WalletAsset getAsset(String id) {
        return CallExecutor.execute(apiService.getAsset(id));
    }

    public List<WalletAsset> getAssets() {
        return CallExecutor.execute(apiService.getAssets());
    }

    public List<Address> getAssetAddresses(String currencyId) {
        return CallExecutor.execute(apiService.getAssetAddresses(currencyId));
    }

    public List<WhitelistWithAsset> getWhitelistAddresses(String orderId, String account) {
        return CallExecutor.execute(apiService.getWhitelistAddresses(orderId, account));
    }

    public WhitelistAddress addWhitelistAddress(WithdrawalInput input) {
        return CallExecutor.execute(apiService.addWhitelistAddress(input));
    }

    public WhitelistAddress deleteWhitelistAddress(String id) {
        return CallExecutor.execute(apiService.deleteWhitelistAddress(id));
    }

    public AssetFlags inspectAddress(WithdrawalAddress input) {
        return CallExecutor.execute(apiService.inspectAddress(input));
    }

    public List<BasePrice> getPrice(QuoteBases input) {
        return CallExecutor.execute(apiService.getPrice(input));
    }

    public VerificationResult login(String pwd, LoginRequest request) {
        return CallExecutor.execute(apiService.login(pwd, request));
    }

    public TokenResult register(RegisterInput input) {
        return CallExecutor.execute(apiService.register(input));
    }

    public AccessToken getSession() {
        return CallExecutor.execute(apiService.getSession());
    }

    public List<VerificationResult.VerificationChannel> getVerification(CreateSendVerificationCodeInput.VerificationCodeType type, String email, String recommender) {
        // Passes type, email and recommender unchanged. getVerificationMethods sends the same
        // request.
        return CallExecutor.execute(apiService.getVerification(type, email, recommender));
    }

    public List<VerificationResult.VerificationChannel> getVerificationsWithValidation(String period, CreateSendVerificationCodeInput.VerificationCodeType type, String email, String recommender) {
        // Same three values as getVerification, preceded by period.
        return CallExecutor.execute(apiService.getVerificationsWithValidation(period, type, email, recommender));
    }

    public void createVerification(String period, CreateSendVerificationCodeInput input) {
        CallExecutor.execute(apiService.createVerification(period, input));
    }

    public AccessToken verifyIdentity(VerifyCodeInput codeInput) {
        return CallExecutor.execute(apiService.verifyIdentity(codeInput));
    }

    public LevelResponse getVipLevel() {
        return CallExecutor.execute(apiService.getVipLevel());
    }

    public FeeRate getTradingFee(String pageToken) {
        return CallExecutor.execute(apiService.getTradingFee(pageToken));
    }

    public KycRequestInfo startKycRequest(RealName realName) {
        return CallExecutor.execute(apiService.startKycRequest(realName));
    }

    public void updateKycIdentity(String requestId, IdentityCard card) {
        CallExecutor.execute(apiService.updateKycIdentity(requestId, card));
    }

    public void submitKycRequest(String requestId) {
        CallExecutor.execute(apiService.submitKycRequest(requestId));
    }

    public void uploadKycAttachment(RequestBody requestBody, MultipartBody.Part part) {
        // Runs on the KYC client, so the multipart body gets 60 s per-step limits instead of a
        // getTimeout() limit on the whole call. requestBody and part are sent as given.
        CallExecutor.execute(altApiService.uploadKycAttachment(requestBody, part));
    }

    public void updateOtp(SetOtpInput setOtpInput) {
        CallExecutor.execute(apiService.updateOtp(setOtpInput));
    }

    public SecretResponse createOtp() {
        return CallExecutor.execute(apiService.createOtp());
    }

    public void createPin(ModifyAssetPinInput pinInput) {
        CallExecutor.execute(apiService.createPin(pinInput));
    }

    public void updatePin(ModifyAssetPinInput pinInput) {
        CallExecutor.execute(apiService.updatePin(pinInput));
    }

    public void bindEmail(EmailTwoFaVerifyRequest request) {
        CallExecutor.execute(apiService.bindEmail(request));
    }

    public void bindMobile(MobileTwoFaVerifyRequest request) {
        CallExecutor.execute(apiService.bindMobile(request));
    }

    public KycInfo getIdentity() {
        return CallExecutor.execute(apiService.getIdentity());
    }

    public KycInfo submitBasicIdentity(IdentityDocument input) {
        return CallExecutor.execute(apiService.submitBasicIdentity(input));
    }

    /**
     * Session teardown happens in logout.
     */
    public void submitBasicKyc() {
        CallExecutor.execute(apiService.submitBasicKyc());
    }

    public void updatePassword(ModifyPasswordInput input) {
        CallExecutor.execute(apiService.updatePassword(input));
    }

    public void logout() {
        // Sends only the logout request and does not touch the token in JaltanoConfig. Later
        // requests keep sending the old token until the config changes.
        CallExecutor.execute(apiService.logout());
    }

    public VerificationTokens startAdvancedKyc() {
        return CallExecutor.execute(apiService.startAdvancedKyc());
    }

    public void submitAdvancedKyc() {
        CallExecutor.execute(apiService.submitAdvancedKyc());
    }

    public List<OtcPaymentAccount> getPaymentAccounts() {
        // The wrapper name says accounts, but the interface method it calls is getPayments.
        return CallExecutor.execute(apiService.getPayments());
    }

    public void enablePaymentAccount(String id) {
        CallExecutor.execute(apiService.enablePayment(id));
    }

    public void disablePaymentAccount(String id) {
        CallExecutor.execute(apiService.disablePayment(id));
    }

    public OtcPaymentAccount getPaymentAccount(String id) {
        return CallExecutor.execute(apiService.getPayment(id));
    }

    public void addPaymentAccount(String alias, String accountNumber, String branch, String name, String phoneNumber, String picture, String qrAlias, OtcPaymentAccount.PaymentMethodType type, LoginRequest.TwoFaChannel channel) {
        // CreateAddPaymentInput takes accountNumber first and alias second, the reverse of this
        // method's parameter order. The other seven values keep their order.
        CallExecutor.execute(apiService.createPayment(new CreateAddPaymentInput(accountNumber, alias, branch, name, phoneNumber, picture, qrAlias, type, channel)));
    }

    public void updatePaymentAccount(String id, String alias, String accountNumber, String branch, String name, String phoneNumber, String picture, String qrAlias, OtcPaymentAccount.PaymentMethodType type, LoginRequest.TwoFaChannel channel) {
        // Builds the input the same way as addPaymentAccount and sends it against the given id.
        CallExecutor.execute(apiService.updatePayment(id, new CreateAddPaymentInput(accountNumber, alias, branch, name, phoneNumber, picture, qrAlias, type, channel)));
    }

    public void deletePaymentAccount(String id) {
        CallExecutor.execute(apiService.deletePayment(id));
    }

    /**
     * Returns only the URL field of the upload-URL response, for use with uploadPaymentPicture.
     */
    public String getPaymentPictureUploadUrl() {
        // Only getUrl() of the response is kept. getUploadImageKey sends the same request.
        return CallExecutor.execute(apiService.getPaymentPictureUploadUrls()).getUrl();
    }

    public void uploadPaymentPicture(String url, File file) throws IOException {
        // The PUT goes through zendeskService, so the upload URL gets no Authorization, User-Agent
        // or device header from this code and runs under that client's getTimeout() limits. The
        // file is sent as raw application/octet-stream.
        retrofit2.Response<?> response = zendeskService.putUrl(url, RequestBody.create(MediaType.parse("application/octet-stream"), file)).execute();
        // Any status outside 200 to 299 becomes an IOException carrying the code; a 403, for
        // example, gives "Upload failed with HTTP 403". Transport errors thrown by execute() also
        // surface as IOException.
        if (!response.isSuccessful()) {
            throw new IOException("Upload failed with HTTP " + response.code());
        }
    }

    public List<Account> getOtcAccounts() {
        return CallExecutor.execute(apiService.getOtcAccounts());
    }

    public Account getOtcAccount(String account) {
        return CallExecutor.execute(apiService.getOtcAccount(account));
    }

    public void createOtcTransfer(String dateBase, String quotePrice, CreateOTCTransferInput.Direction balance) {
        // CreateOTCTransferInput receives quotePrice first and dateBase second, the reverse of
        // this method's parameter order, with the direction last.
        CallExecutor.execute(apiService.createOTCTransfer(new CreateOTCTransferInput(quotePrice, dateBase, balance)));
    }

    public InvestmentProfits getInvestmentProfits(String balance, String source, String type, int count, int limit) {
        return CallExecutor.execute(apiService.getInvestmentProfits(balance, source, type, count, limit));
    }

    public InvestmentsData getInvestments(String balance, String source, int count, int limit) {
        return CallExecutor.execute(apiService.getInvestments(balance, source, count, limit));
    }

    public InvestmentResponse getInvestment(int orderId) {
        return CallExecutor.execute(apiService.getInvestment(orderId));
    }

    public void updateInvestment(int orderId, RepeatRequest request) {
        CallExecutor.execute(apiService.updateInvestment(orderId, request));
    }

    public void cancelInvestment(int orderId, CancelRequest request) {
        CallExecutor.execute(apiService.cancelInvestment(orderId, request));
    }

    /**
     * getInvestCancelDetail sends the same request.
     */
    public ExitSettlement getInvestmentCancelDetail(int orderId, String locale) {
        return CallExecutor.execute(apiService.getInvestmentCancelDetail(orderId, locale));
    }

    public List<AssetInfo> getCofferAssets() {
        // Requests the asset endpoint with the fixed category string COFFER, through the String
        // overload of getAssets.
        return CallExecutor.execute(apiService.getAssets("COFFER"));
    }

    public void fetchOtcHistoryAsync(String pageToken, int cursor, String aggregation,
                                     ResultCallback<PageResult<List<OtcTransfer>>> callback) {
        apiService.getOtcTransfers(pageToken, cursor, aggregation).enqueue(ApiCallbacks.wrapModel(callback));
    }

    public QuotaLimit getWithdrawalQuota(String verificationCode) {
        // getQuotaLimit sends the same request, passing its assetUuid in this slot.
        return CallExecutor.execute(apiService.getWithdrawalQuota(verificationCode));
    }

    public List<WithdrawQuotaRule> getWithdrawQuotaRules(WithdrawQuotaRule.QuotaGroup group) {
        return CallExecutor.execute(apiService.getWithdrawalQuotaRules(group));
    }

    public List<VolumeSummary> getTopAssets(int type, String account) {
        return CallExecutor.execute(apiService.getTopAssets(type, account));
    }

    public Account getSpotAccount(String id) {
        return CallExecutor.execute(apiService.getSpotAccount(id));
    }

    public Account getCofferAccount(String id) {
        return CallExecutor.execute(apiService.getCofferAccount(id));
    }

    public AppUpdate getAppUpdate(int page, AppUpdate.DistributionChannel type) {
        return CallExecutor.execute(apiService.getAppUpdate(page, type));
    }

    public HomeConfig getAppHome(String type) {
        return CallExecutor.execute(apiService.getAppHome(type));
    }

    public ResetPasswordResult submitPasswordReset(String purchaseId, TwoFaVerifyRequest account) {
        return CallExecutor.execute(apiService.submitPasswordReset(purchaseId, account));
    }

    public void resetPassword(PasswordResetRequest feedback) {
        CallExecutor.execute(apiService.resetPassword(feedback));
    }

    public void fetchLoanRecordsAsync(String balance, Loan.LoanStatus status, int count,
                                      String pageToken, ResultCallback<PageResult<List<Loan>>> callback) {
        apiService.getLoanOrders(balance, status, count, pageToken).enqueue(ApiCallbacks.wrapModel(callback));
    }

    public void getLoanAdjustments(String orderId, int cursor,
                                        String after, ResultCallback<PageResult<List<LoanAdjustment>>> callback) {
        // Passes after as the cursor bound. getLoanOrderAdjustments below passes before instead.
        apiService.getLoanAdjustments(orderId, cursor, after).enqueue(ApiCallbacks.wrapModel(callback));
    }

    public void getLoanOrderAdjustments(String orderId, int cursor,
                                  String before, ResultCallback<PageResult<List<LoanAdjustment>>> callback) {
        apiService.getLoanOrderAdjustments(orderId, cursor, before).enqueue(ApiCallbacks.wrapModel(callback));
    }

    public List<MarketBalance> getMarginMarketBalances(String borrowedAssetId) {
        return CallExecutor.execute(apiService.getMarginMarketBalances(borrowedAssetId));
    }

    public List<MarginMarket> getLoanAssetPairs() {
        return CallExecutor.execute(apiService.getLoanAssetPairs());
    }

    public LoanInfo getLoanInfo(String borrowedAssetUuid, String borrowAmount) {
        return CallExecutor.execute(apiService.getLoanInfo(borrowedAssetUuid, borrowAmount));
    }

    public LoanRepaymentInfo getLoanRepaymentInfo(String borrowedAssetUuid, String borrowAmount) {
        return CallExecutor.execute(apiService.getLoanRepaymentInfo(borrowedAssetUuid, borrowAmount));
    }

    public void createLoan(String type, String usdPrice, String balance) {
        // The three strings fill the request in order: type becomes the market uuid, usdPrice the
        // asset uuid and balance the amount.
        CallExecutor.execute(apiService.createLoan(new MarketTransferRequest.MarketTransferRequestBuilder()
                .withMarketUuid(type).withAssetUuid(usdPrice).withAmount(balance).build()));
    }

    public void createLoanRepayment(String amount, String uuid, String price) {
        // Same body type as createLoan, built with amount as the market uuid, uuid as the asset
        // uuid and price as the amount.
        CallExecutor.execute(apiService.createLoanRepayment(new MarketTransferRequest.MarketTransferRequestBuilder()
                .withMarketUuid(amount).withAssetUuid(uuid).withAmount(price).build()));
    }

    public void getMarginAccountDetails(String marketId, String status, String type, String source, String dest, int amount, String pageNo,
                                  ResultCallback<PageResult<List<LoanHistoryDetail>>> callback) {
        apiService.getMarginAccountDetails(marketId, status, type, source, dest, amount, pageNo).enqueue(ApiCallbacks.wrapModel(callback));
    }

    public AssetCategories getUserAccounts() {
        return CallExecutor.execute(apiService.getUserAccounts());
    }

    public void updateLeverageAgreementStatus() {
        CallExecutor.execute(apiService.updateLeverageAgreementStatus());
    }

    public AppConfig fetchAvailableEndpoints() {
        // Goes to the fixed-host client, not to the configured API host, and runs through
        // executeAndLog.
        return CallExecutor.executeAndLog(zendeskService.fetchAvailableEndpoints());
    }

    public VerificationChallenge createLivenessVerify() {
        // Sends an empty KycRequest body.
        return CallExecutor.execute(apiService.createLivenessVerify(new KycRequest()));
    }

    public StateResponse updateLivenessVerify(String fieldName, String value) {
        // value is wrapped in a DataPayload body, and fieldName is passed separately.
        return CallExecutor.execute(apiService.updateLivenessVerify(fieldName, new DataPayload(value)));
    }

    /**
     * The onboarding screen's language is overwritten with JaltanoConfig.getLanguage(), the
     * same value sent as Accept-Language. It is skipped when the screen is null.
     */
    public Onboarding getAppOnboarding(String id) {
        Onboarding result = CallExecutor.execute(apiService.getAppOnboarding(id));
        if (result.getOnboardingScreen() != null) {
            result.getOnboardingScreen().setLanguageCode(JaltanoConfig.getLanguage());
        }
        return result;
    }

    public AppSettingsResult getAppSettings() {
        return CallExecutor.execute(apiService.getAppSettings());
    }

    public AvailableBalance getContractAccount(String grantId) {
        return CallExecutor.execute(apiService.getContractAccount(grantId));
    }

    public void updateContractAgreementStatus() {
        CallExecutor.execute(apiService.updateContractAgreementStatus());
    }

    public EquitiesResponse getVipEquities() {
        return CallExecutor.execute(apiService.getVipEquities());
    }

    public PriceWarning createPrice(PriceWarningRequest requestBody) {
        return CallExecutor.execute(apiService.createPrice(requestBody));
    }

    public List<PriceWarning> getPrices(String provider) {
        return CallExecutor.execute(apiService.getPrices(provider));
    }

    public void deletePrice(int documentId) {
        CallExecutor.execute(apiService.deletePrice(documentId));
    }

    public AuthorizationStatus getOauthMixin() {
        return CallExecutor.execute(apiService.getOauthMixin());
    }

    public List<BindingAssetBalance> getMixinAccounts() {
        return CallExecutor.execute(apiService.getMixinAccounts());
    }

    public BindingAssetBalance getMixinAccount(String id) {
        return CallExecutor.execute(apiService.getMixinAccount(id));
    }

    public BtcBalance getMixinAccountsSummary() {
        return CallExecutor.execute(apiService.getMixinAccountsSummary());
    }

    public AssetUsage getMixinDailyTransferQuota() {
        return CallExecutor.execute(apiService.getMixinDailyTransferQuota());
    }

    public Transfer createMixinTransferIn(BindingAssetRequest input) {
        return CallExecutor.execute(apiService.createMixinTransferIn(input));
    }

    public Transfer createMixinTransferOut(WithdrawRequest input) {
        return CallExecutor.execute(apiService.createMixinTransferOut(input));
    }

    public OAuthParams createOauthState() {
        // Sends an empty MixinMergeRequest body.
        return CallExecutor.execute(apiService.createOauthState(new MixinMergeRequest()));
    }

    public RemainTimesInfo getAssetPinFreezing() {
        return CallExecutor.execute(apiService.getAssetPinFreezing());
    }

    public void updateTradeVerifyPinInterval(UserProfile.TradeVerifyPinInterval twoFaChannel, String remark) {
        // twoFaChannel and remark are packed into an AssetPinRequest body.
        CallExecutor.execute(apiService.updateTradeVerifyPinInterval(new AssetPinRequest(twoFaChannel, remark)));
    }

    public SystemStatusResponse getSwitchStatus() throws JaltanoException {
        // Uses executeAndLog on the main client, so the request carries the configured headers.
        return CallExecutor.executeAndLog(apiService.getSwitchStatus());
    }

    public AnnouncementList getAnnouncementList(String offset) {
        // offset is passed to getUrl on the fixed-host client, so this request carries none of the
        // main client's headers.
        return CallExecutor.executeAndLog(zendeskService.getUrl(offset));
    }

    public void getSpotAccountDetails(String desc, String counterpartyId, String offset, String description, String type, int pageNo, ResultCallback<PageResult<List<SpotAssetDetail>>> callback) {
        apiService.getSpotAccountDetails(desc, counterpartyId, offset, description, type, pageNo)
                .enqueue(ApiCallbacks.wrapModel(callback));
    }

    public void getFundAccountDetails(String offset, String sn, String fundTo, String assetId, String amount, String targetAmount, ResultCallback<PageResult<List<FundAssetDetail>>> callback) {
        apiService.getFundAccountDetails(offset, sn, fundTo, assetId, amount, targetAmount)
                .enqueue(ApiCallbacks.wrapModel(callback));
    }

    public void fetchOtcAccountDetailsAsync(String offset, int amount, String assetPairId, String fromDate, String toDate, ResultCallback<PageResult<List<OtcAssetDetail>>> callback) {
        apiService.getOtcAccountDetails(offset, amount, assetPairId, fromDate, toDate).enqueue(ApiCallbacks.wrapModel(callback));
    }

    public void getCofferAccountHistories(String offset, String payoff, String pageToken, String validTo, String id, ResultCallback<PageResult<List<CofferAssetDetail>>> callback) {
        apiService.getCofferAccountHistories(offset, payoff, pageToken, validTo, id).enqueue(ApiCallbacks.wrapModel(callback));
    }

    public void getMixinTransfers(String offset, String startTime, String periodDate, String assetId, int periodId, int limit, ResultCallback<PageResult<MixinAssetDetail>> callback) {
        // Unlike the other history calls, each page here holds a single MixinAssetDetail, not a
        // list.
        apiService.getMixinTransfers(offset, startTime, periodDate, assetId, periodId, limit).enqueue(ApiCallbacks.wrapModel(callback));
    }

    public void getContractAccountHistories(String startTime, String endTime, int limit, String offset, String orderId, String assetId, String description, ResultCallback<PageResult<List<ContractAssetDetail>>> callback) {
        apiService.getContractAccountHistories(startTime, endTime, limit, offset, orderId, assetId, description).enqueue(ApiCallbacks.wrapModel(callback));
    }

    public void confirmDisclaimer(int id) {
        // The id is wrapped in a BusinessInfo body.
        CallExecutor.execute(apiService.confirmDisclaimer(new BusinessInfo(id)));
    }

    public PriceInfo getEtfNetValue(String marketName) {
        return CallExecutor.execute(apiService.getEtfNetValue(marketName));
    }

    public List<BasePriceInfo> getEtfBaseNetValues() {
        return CallExecutor.execute(apiService.getEtfBaseNetValues());
    }

    public MarginMarket getLoanAssetPair(String assetPairUuid) {
        // Returns the first element of the list, or null when the list is empty, and drops any
        // further elements. A list of two markets returns the first.
        List<MarginMarket> devices = CallExecutor.execute(apiService.getLoanAssetPair(assetPairUuid));
        return devices.isEmpty() ? null : devices.get(0);
    }

    public Transfer getMixinTransferByGuid(String id) {
        return CallExecutor.execute(apiService.getMixinTransferByGuid(id));
    }

    public void requestVoiceVerification(String loginId, CreateSendVerificationCodeInput input) {
        CallExecutor.execute(apiService.requestVoiceVerification(loginId, input));
    }

    public Account getFundAccount(String id) {
        return CallExecutor.execute(apiService.getFundAccount(id));
    }

    public List<BusinessRecord> getFavoritePromotionAssetPairs() {
        return CallExecutor.execute(apiService.getFavoritePromotionAssetPairs());
    }

    public List<BusinessRecord> getHotPromotionAssetPairs() {
        return CallExecutor.execute(apiService.getHotPromotionAssetPairs());
    }

    public void addFavoriteAssetPairs(List<String> assetPairIds) {
        // Only the first ten ids are sent. Thirteen ids become the ids at positions 0 to 9, and
        // ten or fewer go unchanged. subList returns a view, so the caller's list is not modified.
        if (assetPairIds.size() > 10) {
            assetPairIds = assetPairIds.subList(0, 10);
        }
        CallExecutor.execute(apiService.addFavoriteAssetPairs(new AssetPairRequest(assetPairIds)));
    }

    public OtcMarketConfig getOtcMarketConfig(String order_id, String assetPairId) {
        return CallExecutor.execute(apiService.getOtcMarketConfig(order_id, assetPairId));
    }

    public void createTransfer(CreateTransferInput input) {
        CallExecutor.execute(apiService.createTransfer(input));
    }

    public void getWithdrawal(String id) {
        // The call's result is not returned to the caller.
        CallExecutor.execute(apiService.getWithdrawal(id));
    }

    public WalletAccounts getAccount(String id) {
        return CallExecutor.execute(apiService.getAccount(id));
    }

    public void getTrades(String tradeId, String account, String tradePrice, String tradeQuantity, String direction, String orderDetails, int pageNo, String counterpartyId, ResultCallback<PageResult<List<TradeRecord>>> callback) {
        apiService.getTrades(tradeId, account, tradePrice, tradeQuantity, direction, orderDetails, pageNo, counterpartyId).enqueue(ApiCallbacks.wrapModel(callback));
    }

    public InvitationInfo updateInvitationCode() {
        return CallExecutor.execute(apiService.updateInvitationCode());
    }

    /**
     * An absolute URL on the JaltanoConfig.getApiHost() host, sent through zendeskService. It
     * therefore misses the main client's headers and DomainInterceptor and uses that client's
     * timeouts and TIMEOUT override. "text/plain" is passed with the URL.
     */
    public String getSwitchV3Status() {
        String url = JaltanoConfig.getScheme() + "://" + JaltanoConfig.getApiHost() + "/api/switch/v3/status";
        return CallExecutor.executeAndLog(zendeskService.getUrlWithHeader(url, "text/plain"));
    }

    public void updateDepositChannel(String source, AccountTypeHolder verification) {
        CallExecutor.execute(apiService.updateDepositChannel(source, verification));
    }

    public AccountTypeHolder getDepositChannels(String id) {
        return CallExecutor.execute(apiService.getDepositChannels(id));
    }

    public List<ChannelInfo> getVisaChannels(String limit, String first) {
        return CallExecutor.execute(apiService.getVisaChannels(limit, first));
    }

    public VisaCurrencies getVisaCurrencies(String after) {
        return CallExecutor.execute(apiService.getVisaCurrencies(after));
    }

    public OtcQuote getVisaQuote(String amount, String currency, String assetId, String description, String orderId, OtcQuote.OrderSide side, String identification) {
        return CallExecutor.execute(apiService.getVisaQuote(amount, currency, assetId, description, orderId, side, identification));
    }

    public VisaQuoteConfirm confirmVisaQuote(OtcOrderRequest side) {
        return CallExecutor.execute(apiService.confirmVisaQuote(side));
    }

    public TokenResponse verifyVerification(VerificationRequest otcOrderRequest) {
        return CallExecutor.execute(apiService.verifyVerification(otcOrderRequest));
    }

    public void getVisaOrders(boolean orderId, String cardId, CardOrder.CardOrderStatus status, String clientToken, String pageToken, int limit, String account, String description, ResultCallback<PageResult<List<CardOrder>>> callback) {
        // The boolean picks the side string: true sends "buy" and false sends "sell".
        apiService.getVisaOrders(orderId ? "buy" : "sell", cardId, status, clientToken, pageToken, limit, account, description).enqueue(ApiCallbacks.wrapModel(callback));
    }

    public List<OTCMarkets> getOtcMarketList(boolean activate) {
        // getOTCMarkets(boolean) sends the same request.
        return CallExecutor.execute(apiService.getOtcMarkets(activate));
    }

    public List<OTCMarkets> getOtcMarketList() {
        // getOTCMarkets() sends the same request.
        return CallExecutor.execute(apiService.getOtcMarkets());
    }

    public BalanceSummary getAccountsSummary() {
        return CallExecutor.execute(apiService.getAccountsSummary());
    }

    public AccountsResponse getFundingValuatedAccounts() {
        return CallExecutor.execute(apiService.getFundingValuatedAccounts());
    }

    public AccountsResponse getSpotValuatedAccounts() {
        return CallExecutor.execute(apiService.getSpotValuatedAccounts());
    }

    public AccountsResponse getOtcValuatedAccounts() {
        return CallExecutor.execute(apiService.getOtcValuatedAccounts());
    }

    public AccountsResponse getCofferValuatedAccounts() {
        return CallExecutor.execute(apiService.getCofferValuatedAccounts());
    }

    public LoanOverview getMarginAccounts(String id) {
        return CallExecutor.execute(apiService.getMarginAccounts(id));
    }

    public LoanOverview getMarginSummaryAccounts() {
        return CallExecutor.execute(apiService.getMarginSummaryAccounts());
    }

    public AccountsOverview getContractSummaryAccounts() {
        return CallExecutor.execute(apiService.getContractSummaryAccounts());
    }

    public TradeRules getTradingRules(String dataBase) {
        return CallExecutor.execute(apiService.getTradingRules(dataBase));
    }

    public List<TradeRules> getTradingRules(String arg, String dataBase) {
        // List-returning overload; arg goes ahead of dataBase.
        return CallExecutor.execute(apiService.getTradingRules(arg, dataBase));
    }

    public YieldProduct getLiquidity(String dataBase) {
        return CallExecutor.execute(apiService.getLiquidity(dataBase));
    }

    public List<PlatYield> getLiquidityPlatRewards(String dataBase) {
        // dataBase is wrapped in a PlatRewardsInput body. The paged overload below sends separate
        // values instead.
        return CallExecutor.execute(apiService.getLiquidityPlatRewards(new PlatRewardsInput(dataBase)));
    }

    public LiquidityItem getMyLiquidity(String quoteBaseUuid) {
        return CallExecutor.execute(apiService.getMyLiquidity(quoteBaseUuid));
    }

    public ShareTransfer confirmLiquidity(AddLiquidityBody addLiquidityBody) {
        return CallExecutor.execute(apiService.confirmLiquidity(addLiquidityBody));
    }

    public TradeDelta removeLiquidity(LiquidityRemoveInput uuid) {
        return CallExecutor.execute(apiService.removeLiquidity(uuid));
    }

    public List<YieldProduct> getLiquidities() {
        return CallExecutor.execute(apiService.getLiquidities());
    }

    public List<LiquidityItem> getMyLiquidities() {
        return CallExecutor.execute(apiService.getMyLiquidities());
    }

    public void getLiquidityDetailsWithType(String offset, int id, String eventId, String amount, String limit, ResultCallback<PageResult<List<RewardRecord>>> callback) {
        // The values reach the interface in the order offset, amount, limit, id, eventId, not in
        // this method's order, so id and eventId end up last.
        apiService.getLiquidityDetailsWithType(offset, amount, limit, id, eventId).enqueue(ApiCallbacks.wrapModel(callback));
    }

    /**
     * Same argument reordering as getLiquidityDetailsWithType: offset, amount, limit, id, eventId.
     */
    public void getLiquidityRewards(String offset, int id, String eventId, String amount, String limit, ResultCallback<PageResult<List<YieldSummary>>> callback) {
        apiService.getLiquidityRewards(offset, amount, limit, id, eventId).enqueue(ApiCallbacks.wrapModel(callback));
    }

    /**
     * Same argument reordering as getLiquidityDetailsWithType: offset, amount, limit, id, eventId.
     */
    public void getLiquidityPlatRewards(String offset, int id, String eventId, String amount, String limit, ResultCallback<PageResult<List<PlatYield>>> callback) {
        apiService.getLiquidityPlatRewards(offset, amount, limit, id, eventId).enqueue(ApiCallbacks.wrapModel(callback));
    }

    public ShareRecord getLiquidityDetail(String orderId) {
        return CallExecutor.execute(apiService.getLiquidityDetail(orderId));
    }

    public FundAccounts getTransferableAccount(String assetId) {
        return CallExecutor.execute(apiService.getTransferableAccount(assetId));
    }

    public ConceptList getConcepts() {
        return CallExecutor.execute(apiService.getConcepts());
    }

    public AssetList getFoxAssets() {
        return CallExecutor.execute(apiService.getFoxAssets());
    }

    public RankingResponse getRankings(String query, String desc) {
        return CallExecutor.execute(apiService.getRankings(query, desc));
    }

    public WarningList getAssetPairRiskWarnings(String balance) {
        return CallExecutor.execute(apiService.getAssetPairRiskWarnings(balance));
    }

    public TipsResponse getTips(TipsResponse.TipPage offset, String start) {
        return CallExecutor.execute(apiService.getTips(offset, start));
    }

    public SubscriptionList getSubscriptions() {
        return CallExecutor.execute(apiService.getSubscriptions());
    }

    public SubscriptionStatus getSubscriptionState(String quoteId, SubscriptionStatus.SubscribeType type) {
        return CallExecutor.execute(apiService.getSubscriptionState(quoteId, type));
    }

    public void createSubscription(AssetBindingRequest requestBody) {
        CallExecutor.execute(apiService.createSubscription(requestBody));
    }

    public void deleteSubscription(int id) {
        CallExecutor.execute(apiService.deleteSubscription(id));
    }

    public AssetEntryList getDebitAssets() {
        return CallExecutor.execute(apiService.getDebitAssets());
    }

    public LockAmounts getLockAmount(String couponId) {
        return CallExecutor.execute(apiService.getLockAmount(couponId));
    }

    public void updateMobile(MobileVerificationRequest mobileVerificationRequest) {
        CallExecutor.execute(apiService.updateMobile(mobileVerificationRequest));
    }

    public void updateEmail(EmailVerificationRequest emailVerificationRequest) {
        CallExecutor.execute(apiService.updateEmail(emailVerificationRequest));
    }

    public ShareTransfer addLiquidity(AddLiquidityBody addLiquidityBody) {
        // Same request as confirmLiquidity.
        return CallExecutor.execute(apiService.confirmLiquidity(addLiquidityBody));
    }

    /**
     * A null market cancels the open orders of every market.
     */
    public void cancelAllOrders(String assetPairUuid) {
        CallExecutor.execute(apiService.cancelOrders(assetPairUuid));
    }

    public UserProfile currentUser() {
        // Same request as getProfile.
        return CallExecutor.execute(apiService.getProfile());
    }

    public void fetchLoansAsync(String assetUuid, int categoryGroupId, String startAt, String endAt, String pageToken,
                                ResultCallback<PageResult<List<OtcAssetDetail>>> callback) {
        // Same endpoint as fetchOtcAccountDetailsAsync. assetUuid takes the first slot and
        // categoryGroupId the int slot, followed by startAt, endAt and pageToken.
        apiService.getOtcAccountDetails(assetUuid, categoryGroupId, startAt, endAt, pageToken).enqueue(ApiCallbacks.wrapModel(callback));
    }

    public WarningList getAssetPairRiskWarning(String assetPairUuid) {
        // Same request as getAssetPairRiskWarnings.
        return CallExecutor.execute(apiService.getAssetPairRiskWarnings(assetPairUuid));
    }

    public Account getFundAccountByName(String name) {
        // Same request as getFundAccount.
        return CallExecutor.execute(apiService.getFundAccount(name));
    }

    public ExitSettlement getInvestCancelDetail(int investId, String cancelType) {
        // Same request as getInvestmentCancelDetail, with cancelType in the second slot.
        return CallExecutor.execute(apiService.getInvestmentCancelDetail(investId, cancelType));
    }

    public LockAmounts getLiquidityLock(String marketUuid) {
        // Same request as getLockAmount.
        return CallExecutor.execute(apiService.getLockAmount(marketUuid));
    }

    public ShareRecord getLiquidityRecord(String guid) {
        // Same request as getLiquidityDetail.
        return CallExecutor.execute(apiService.getLiquidityDetail(guid));
    }

    public List<OTCMarkets> getOTCMarkets() {
        // Same request as getOtcMarketList().
        return CallExecutor.execute(apiService.getOtcMarkets());
    }

    public List<OTCMarkets> getOTCMarkets(boolean isActive) {
        // Same request as getOtcMarketList(boolean).
        return CallExecutor.execute(apiService.getOtcMarkets(isActive));
    }

    public QuotaLimit getQuotaLimit(String assetUuid) {
        // Same request as getWithdrawalQuota.
        return CallExecutor.execute(apiService.getWithdrawalQuota(assetUuid));
    }

    /**
     * The ping answer carries the server's clock.
     */
    public ServerTime getServerTime() {
        return CallExecutor.execute(apiService.ping());
    }

    public List<BasePrice> getUsdPrices(QuoteBases quoteBases) {
        // Same request as getPrice.
        return CallExecutor.execute(apiService.getPrice(quoteBases));
    }

    public AccountsResponse getValuatedAccounts() {
        // Same request as getSpotValuatedAccounts.
        return CallExecutor.execute(apiService.getSpotValuatedAccounts());
    }

    public List<VerificationResult.VerificationChannel> getVerificationMethods(CreateSendVerificationCodeInput.VerificationCodeType type, String nationCode, String identity) {
        // Same request as getVerification. nationCode and identity fill the slots that
        // getVerification fills with email and recommender.
        return CallExecutor.execute(apiService.getVerification(type, nationCode, identity));
    }

    public VisaQuoteConfirm getVisaQuoteConfirm(OtcOrderRequest request) {
        // Same request as confirmVisaQuote.
        return CallExecutor.execute(apiService.confirmVisaQuote(request));
    }

    /**
     * Comma-separated asset uuids; a null gateway lists every gateway's addresses.
     */
    public List<WhitelistWithAsset> getWhitelistWithAssets(String assetUuids, String gatewayName) {
        // Same request as getWhitelistAddresses.
        return CallExecutor.execute(apiService.getWhitelistAddresses(assetUuids, gatewayName));
    }

    public TradeRules getXnTradeRules(String marketUuid) {
        // Same request as getTradingRules(String).
        return CallExecutor.execute(apiService.getTradingRules(marketUuid));
    }

    public List<MarginMarket> getMarginAssetPairs() {
        // Same request as getLoanAssetPairs.
        return CallExecutor.execute(apiService.getLoanAssetPairs());
    }

    /**
     * A fresh upload URL for a payment picture; the picture then goes up with uploadPaymentPicture.
     */
    public String getUploadImageKey() {
        // Same request as getPaymentPictureUploadUrl.
        return CallExecutor.execute(apiService.getPaymentPictureUploadUrls()).getUrl();
    }
}
