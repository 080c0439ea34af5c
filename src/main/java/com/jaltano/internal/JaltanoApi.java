/*
 * Declares the client side of one HTTP backend as a Retrofit service interface, grouped into folds
 * for accounts, assets, login and verification, price alerts, app configuration, markets and
 * liquidity, margin loans, transfers, OTC payments, profile and KYC, ETF values, investments and
 * system messages. A Retrofit instance built with a base URL and a converter turns each annotated
 * method into a Call; every path here has no leading slash, so each resolves against that base
 * URL. Every method except getSwitchStatus wraps its payload in ApiData. A returned Call sends
 * nothing until it is executed or enqueued, and it can run only once. The interface keeps no
 * state, and several endpoints share a path and differ only by HTTP method, header or parameter
 * set.
 */
package com.jaltano.internal;

import com.jaltano.model.AppSettingsResult;
import com.jaltano.model.AssetPair;
import com.jaltano.model.Candle;
import com.jaltano.model.EmailVerificationRequest;
import com.jaltano.model.MobileVerificationRequest;
import com.jaltano.model.CofferAssetDetail;
import com.jaltano.model.AssetList;
import com.jaltano.model.ConceptList;
import com.jaltano.model.RankingResponse;
import com.jaltano.model.AvailableBalance;
import com.jaltano.model.ContractAssetDetail;
import com.jaltano.model.IdentityDocument;
import com.jaltano.model.EmailTwoFaVerifyRequest;
import com.jaltano.model.MobileTwoFaVerifyRequest;
import com.jaltano.model.FavouriteCreateInput;
import com.jaltano.model.WithdrawalAddress;
import com.jaltano.model.IdentityCard;
import com.jaltano.model.RealName;
import com.jaltano.model.KycRequest;
import com.jaltano.model.LoginRequest;
import com.jaltano.model.MixinMergeRequest;
import com.jaltano.model.OAuthParams;
import com.jaltano.model.ModifyPasswordInput;
import com.jaltano.model.CreateOrderInput;
import com.jaltano.model.QuoteBases;
import com.jaltano.model.RegisterInput;
import com.jaltano.model.CreateSendVerificationCodeInput;
import com.jaltano.model.CreateTransferInput;
import com.jaltano.model.ModifyAssetPinInput;
import com.jaltano.model.DataPayload;
import com.jaltano.model.SetOtpInput;
import com.jaltano.model.VerifyCodeInput;
import com.jaltano.model.WithdrawalInput;
import com.jaltano.model.TwoFaPinInput;
import com.jaltano.model.CreateWithdrawalInput;
import com.jaltano.model.UserProfile;
import com.jaltano.model.Deposit;
import com.jaltano.model.AccountTypeHolder;
import com.jaltano.model.Depth;
import com.jaltano.model.BusinessInfo;
import com.jaltano.model.BasePriceInfo;
import com.jaltano.model.PriceInfo;
import com.jaltano.model.FundAssetDetail;
import com.jaltano.model.LoginDevice;
import com.jaltano.model.KycInfo;
import com.jaltano.model.HomeConfig;
import com.jaltano.model.AssetFlags;
import com.jaltano.model.ExitSettlement;
import com.jaltano.model.InvestmentResponse;
import com.jaltano.model.CancelRequest;
import com.jaltano.model.RepeatRequest;
import com.jaltano.model.InvestmentProfits;
import com.jaltano.model.InvestmentsData;
import com.jaltano.model.InvitationInfo;
import com.jaltano.model.KycRequestInfo;
import com.jaltano.model.LockAmounts;
import com.jaltano.model.YieldProduct;
import com.jaltano.model.ShareRecord;
import com.jaltano.model.YieldSummary;
import com.jaltano.model.PlatYield;
import com.jaltano.model.RewardRecord;
import com.jaltano.model.PlatRewardsInput;
import com.jaltano.model.VerificationChallenge;
import com.jaltano.model.AssetEntryList;
import com.jaltano.model.LoanHistoryDetail;
import com.jaltano.model.LoanInfo;
import com.jaltano.model.MarketTransferRequest;
import com.jaltano.model.Loan;
import com.jaltano.model.LoanAdjustment;
import com.jaltano.model.VerificationResult;
import com.jaltano.model.MarketBalance;
import com.jaltano.model.MarginMarket;
import com.jaltano.model.Market;
import com.jaltano.model.OtcMarketConfig;
import com.jaltano.model.MessageList;
import com.jaltano.model.BindingAssetBalance;
import com.jaltano.model.BtcBalance;
import com.jaltano.model.MixinAssetDetail;
import com.jaltano.model.AuthorizationStatus;
import com.jaltano.model.BindingAssetRequest;
import com.jaltano.model.WithdrawRequest;
import com.jaltano.model.AssetUsage;
import com.jaltano.model.Transfer;
import com.jaltano.model.AssetPairRequest;
import com.jaltano.model.LiquidityItem;
import com.jaltano.model.OTCMarkets;
import com.jaltano.model.SecretResponse;
import com.jaltano.model.Order;
import com.jaltano.model.OtcAssetDetail;
import com.jaltano.model.OtcPaymentAccount;
import com.jaltano.model.LoanRepaymentInfo;
import com.jaltano.model.AssetPinRequest;
import com.jaltano.model.RemainTimesInfo;
import com.jaltano.model.AssetBindingRequest;
import com.jaltano.model.BasePrice;
import com.jaltano.model.PriceWarning;
import com.jaltano.model.PriceWarningRequest;
import com.jaltano.model.BusinessRecord;
import com.jaltano.model.TokenResult;
import com.jaltano.model.TradeDelta;
import com.jaltano.model.LiquidityRemoveInput;
import com.jaltano.model.PasswordResetRequest;
import com.jaltano.model.ResetPasswordResult;
import com.jaltano.model.TwoFaVerifyRequest;
import com.jaltano.model.SystemStatusResponse;
import com.jaltano.model.ServerTime;
import com.jaltano.model.SpotAssetDetail;
import com.jaltano.model.TradeRecord;
import com.jaltano.model.SubscriptionList;
import com.jaltano.model.SubscriptionStatus;
import com.jaltano.model.Ticker;
import com.jaltano.model.VolumeSummary;
import com.jaltano.model.Trade;
import com.jaltano.model.FeeRate;
import com.jaltano.model.FundAccounts;
import com.jaltano.model.OtcTransfer;
import com.jaltano.model.UpdateCustomerInput;
import com.jaltano.model.AppUpdate;
import com.jaltano.model.StateResponse;
import com.jaltano.model.UrlResponse;
import com.jaltano.model.EquitiesResponse;
import com.jaltano.model.LevelResponse;
import com.jaltano.model.CardOrder;
import com.jaltano.model.ChannelInfo;
import com.jaltano.model.VisaCurrencies;
import com.jaltano.model.OtcQuote;
import com.jaltano.model.VisaQuoteConfirm;
import com.jaltano.model.OtcOrderRequest;
import com.jaltano.model.TokenResponse;
import com.jaltano.model.VerificationRequest;
import com.jaltano.model.WhitelistAddress;
import com.jaltano.model.WhitelistWithAsset;
import com.jaltano.model.TipsResponse;
import com.jaltano.model.QuotaLimit;
import com.jaltano.model.WithdrawQuotaRule;
import com.jaltano.model.WithdrawalItem;
import com.jaltano.model.TradeRules;
import com.jaltano.model.AccountsResponse;
import com.jaltano.model.ShareTransfer;
import com.jaltano.model.ApiData;
import com.jaltano.model.Onboarding;
import com.jaltano.model.WalletAsset;
import com.jaltano.model.WarningList;
import com.jaltano.model.AssetInfo;
import com.jaltano.model.LoanOverview;
import com.jaltano.model.AccountsOverview;
import com.jaltano.model.Account;
import com.jaltano.model.AccessToken;
import com.jaltano.model.WalletAccounts;
import com.jaltano.model.BalanceSummary;
import com.jaltano.model.AddLiquidityBody;
import com.jaltano.model.Address;
import com.jaltano.model.VerificationTokens;
import com.jaltano.model.AssetCategories;
import com.jaltano.otc.CreateAddPaymentInput;
import com.jaltano.otc.CreateOTCTransferInput;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import java.util.List;

public interface JaltanoApi {

// <editor-fold desc="Accounts API" defaultstate="collapsed">
    @GET("acct/v1/me/accounts/summary")
    Call<ApiData<BalanceSummary>> getAccountsSummary();

    /**
     * The spot, coffer, OTC and funding valuated-account endpoints all return AccountsResponse, so
     * one model and one parsing path serve all four account kinds.
     */
    @GET("acct/v1/me/spot/valuated_accounts")
    Call<ApiData<AccountsResponse>> getSpotValuatedAccounts();

    @GET("acct/v1/me/contract/summary_accounts")
    Call<ApiData<AccountsOverview>> getContractSummaryAccounts();

    /**
     * Returns the same LoanOverview type as getMarginAccounts below. This variant takes no filter,
     * while the next one narrows the result by market.
     */
    @GET("acct/v1/me/margin/summary_accounts")
    Call<ApiData<LoanOverview>> getMarginSummaryAccounts();

    /**
     * A null marketUuid leaves market_uuid out of the query, so the request becomes the same path
     * with no filter.
     */
    @GET("acct/v1/me/margin/accounts")
    Call<ApiData<LoanOverview>> getMarginAccounts(@Query("market_uuid") String marketUuid);

    @GET("acct/v1/me/coffer/valuated_accounts")
    Call<ApiData<AccountsResponse>> getCofferValuatedAccounts();

    @GET("acct/v1/me/otc/valuated_accounts")
    Call<ApiData<AccountsResponse>> getOtcValuatedAccounts();

    @GET("acct/v1/me/funding/valuated_accounts")
    Call<ApiData<AccountsResponse>> getFundingValuatedAccounts();

    /**
     * The single path segment carries whatever string the caller passes, either an id or a symbol
     * as the placeholder name says. It is URL-encoded before it is inserted.
     */
    @GET("acct/v1/me/transferable_accounts/{uuid_or_symbol}")
    Call<ApiData<FundAccounts>> getTransferableAccount(@Path("uuid_or_symbol") String uuidOrSymbol);

    /**
     * The account name is placed in the path, so an empty string yields a path ending in a slash.
     */
    @GET("fund/v1/me/accounts/{name}")
    Call<ApiData<Account>> getFundAccount(@Path("name") String name);
    /**
     * The Java parameter is named code but binds to the uuidOrSymbol placeholder. This endpoint
     * lives under uc/v2 and returns AvailableBalance, not the Account type used by the fund and
     * coffer lookups.
     */
    @GET("uc/v2/me/contract/accounts/{uuidOrSymbol}")
    Call<ApiData<AvailableBalance>> getContractAccount(@Path("uuidOrSymbol") String code);

    /**
     * category_group_id is an int, so it is always sent, even as 0. The four String filters drop
     * out when null, which lets the first page be requested with a null page_token.
     */
    @GET("otc/v1/me/account/details")
    Call<ApiData<List<OtcAssetDetail>>> getOtcAccountDetails(@Query("asset_uuid") String asset_uuid,@Query("category_group_id") int category_group_id,@Query("start_at")String start_at,@Query("end_at")String end_at,@Query("page_token")String page_token);

    /**
     * The reason filter goes out under the key reason-type, with a hyphen, while the time keys are
     * started_at and ended_at. Callers building URLs by hand must copy these spellings exactly.
     * limit is an int and is always present.
     */
    @GET("contract/v1/accounts/histories")
    Call<ApiData<List<ContractAssetDetail>>> getContractAccountHistories(@Query("currency") String currency, @Query("direction") String direction, @Query("limit") int limit, @Query("reason-type") String reason_type, @Query("started_at") String started_at, @Query("ended_at") String ended_at, @Query("page_token") String page_token);


    /**
     * Unlike the contract histories above, the reason filter here is keyed reason_type with an
     * underscore, and there is no limit parameter.
     */
    @GET("uc/v2/me/coffer/accounts/histories")
    Call<ApiData<List<CofferAssetDetail>>> getCofferAccountHistories(@Query("asset_uuid") String asset_uuid, @Query("started_at") String started_at, @Query("ended_at") String ended_at, @Query("reason_type") String reason_type, @Query("page_token") String page_token);

    /**
     * Pages by number with page and per_page instead of a page_token. The result is one
     * MixinAssetDetail object, not a list, so any paging metadata sits inside that model.
     */
    @GET("uc/v2/me/mixin/transfers")
    Call<ApiData<MixinAssetDetail>> getMixinTransfers(@Query("binding_asset_guid") String binding_asset_guid, @Query("started_at") String started_at, @Query("ended_at") String ended_at, @Query("direction") String direction, @Query("page") int page, @Query("per_page") int per_page);



    /**
     * Time bounds use the keys start_time and end_time here, while the OTC details endpoint uses
     * start_at and end_at. Every filter is a nullable String, so each can be omitted.
     */
    @GET("fund/v1/me/accounts/details")
    Call<ApiData<List<FundAssetDetail>>> getFundAccountDetails(@Query("asset_uuid") String asset_uuid, @Query("start_time") String start_time
            , @Query("end_time") String end_time, @Query("direction") String direction, @Query("kind") String kind, @Query("page_token") String page_token
    );

    /**
     * Needs both a market and an asset key to scope margin records. limit is an int and always
     * sent, and paging continues through page_token.
     */
    @GET("mg/v1/me/account/details")
    Call<ApiData<List<LoanHistoryDetail>>> getMarginAccountDetails(@Query("market_uuid") String market_uuid, @Query("asset_uuid") String asset_uuid
            , @Query("start_time") String start_time, @Query("end_time") String end_time, @Query("kind") String kind
            , @Query("limit") int limit, @Query("page_token") String page_token
    );

    /**
     * limit comes last in the Java signature, but Retrofit adds query parameters in declaration
     * order, so it appears after page_token in the URL.
     */
    @GET("xn/v1/me/spot_accounts/details")
    Call<ApiData<List<SpotAssetDetail>>> getSpotAccountDetails(@Query("asset_uuid") String asset_uuid, @Query("start_time") String start_time, @Query("end_time") String end_time, @Query("kind") String kind, @Query("page_token") String page_token, @Query("limit") int limit);

// </editor-fold>


// <editor-fold desc="Asset API" defaultstate="collapsed">
    @GET("uc/v2/assets/{assetUuid}")
    Call<ApiData<WalletAsset>> getAsset(@Path("assetUuid") String assetUuid);

    /**
     * Shares its path with the overload below. The two differ only in the service_type query and
     * the model used to parse the reply, so a null serviceType sends the same request as this one
     * but decodes it as AssetInfo.
     */
    @GET("uc/v2/assets")
    Call<ApiData<List<WalletAsset>>> getAssets();

    @GET("uc/v2/assets")
    Call<ApiData<List<AssetInfo>>> getAssets(@Query("service_type") String serviceType);

    /**
     * Reads the deposit channel setting for one asset as an AccountTypeHolder.
     * updateDepositChannel sends the same type back on the same path.
     */
    @GET("uc/v2/me/deposit_channels/{asset_uuid_or_symbol}")
    Call<ApiData<AccountTypeHolder>> getDepositChannels(@Path("asset_uuid_or_symbol") String asset_uuid_or_symbol);

    /**
     * Sends the AccountTypeHolder as the PUT body. The reply is left untyped as Object, so callers
     * get only the success or failure carried by ApiData.
     */
    @PUT("uc/v2/me/deposit_channels/{asset_uuid_or_symbol}")
    Call<ApiData<Object>> updateDepositChannel(@Path("asset_uuid_or_symbol") String asset_uuid_or_symbol, @Body AccountTypeHolder input);


    @GET("uc/v2/me/assets/{assetUuid}/addresses")
    Call<ApiData<List<Address>>> getAssetAddresses(@Path("assetUuid") String assetUuid);

    /**
     * Retrofit expands the kinds array into one kinds[] parameter per element, each converted to a
     * string. For two kinds the query becomes kinds[]=A&kinds[]=B, while a null or empty array
     * adds no kinds[] key at all.
     */
    @GET("uc/v2/me/deposits")
    Call<ApiData<List<Deposit>>> getDeposits(@Query("asset_uuid") String assetUuid, @Query("limit") int limit, @Query("kinds[]") Deposit.DepositSource[] kinds, @Query("page_token") String pageToken);

    /**
     * Withdrawal history filters by kind the same way getDeposits does, using the
     * WithdrawalItem.WithdrawalType enum instead of Deposit.DepositSource.
     */
    @GET("uc/v2/me/withdrawals")
    Call<ApiData<List<WithdrawalItem>>> getWithdrawals(@Query("asset_uuid") String assetUuid, @Query("limit") int limit, @Query("kinds[]") WithdrawalItem.WithdrawalType[] kinds, @Query("page_token") String pageToken);

    /**
     * The single-withdrawal reply is typed as Object, so its shape depends on the converter. This
     * differs from the list and create endpoints, which parse WithdrawalItem.
     */
    @GET("uc/v2/me/withdrawals/{guid}")
    Call<ApiData<Object>> getWithdrawal(@Path("guid") String guid);

    @GET("uc/v2/me/withdrawals/quota")
    Call<ApiData<QuotaLimit>> getWithdrawalQuota(@Query("asset_uuid") String asset_uuid);

    /**
     * group is an enum from WithdrawQuotaRule and is converted to a string for the query. Passing
     * null fetches the rules with no group filter.
     */
    @GET("uc/v2/withdrawals/quota_rules")
    Call<ApiData<List<WithdrawQuotaRule>>> getWithdrawalQuotaRules(@Query("group") WithdrawQuotaRule.QuotaGroup group);


    @GET("ct/v1/me/subscriptions")
    Call<ApiData<SubscriptionList>> getSubscriptions();

    /**
     * Combines a path segment for the binding asset with an enum query tp. A null tp is omitted,
     * while a null guid fails when the call is built.
     */
    @GET("ct/v1/me/subscriptions/{binding_asset_guid}/state")
    Call<ApiData<SubscriptionStatus>> getSubscriptionState(@Path("binding_asset_guid") String binding_asset_guid, @Query("tp") SubscriptionStatus.SubscribeType tp);

    /**
     * Creates a subscription from an AssetBindingRequest body. Removal goes through
     * deleteSubscription, which takes an int id in the path.
     */
    @POST("ct/v1/me/subscriptions")
    Call<ApiData<Object>> createSubscription(@Body AssetBindingRequest subscriptionInput);

    @DELETE("ct/v1/me/subscriptions/{id}")
    Call<ApiData<Object>> deleteSubscription(@Path("id") int id);


    /**
     * Every argument is a nullable query value. req_amount is a String, so the amount goes out
     * exactly as the caller formats it, and side is an OtcQuote.OrderSide enum converted to its
     * string form.
     */
    @GET("xn/v1/me/visa/quote")
    Call<ApiData<OtcQuote>> getVisaQuote(@Query("channel") String channel, @Query("digital_sym") String digital_sym, @Query("fiat_sym") String fiat_sym, @Query("req_sym") String req_sym, @Query("req_amount") String req_amount, @Query("side") OtcQuote.OrderSide side, @Query("payment_method") String payment_method);

    /**
     * Posts an OtcOrderRequest and parses a VisaQuoteConfirm. It is the write step that pairs with
     * the read-only getVisaQuote.
     */
    @POST("xn/v1/me/visa/quote/confirm")
    Call<ApiData<VisaQuoteConfirm>> confirmVisaQuote(@Body OtcOrderRequest body);

    @GET("xn/v1/visa/currencies")
    Call<ApiData<VisaCurrencies>> getVisaCurrencies(@Query("channel") String channel);

    @GET("xn/v1/visa/channels")
    Call<ApiData<List<ChannelInfo>>> getVisaChannels(@Query("lang") String lang, @Query("side") String side);

    /**
     * buyOrSell is spliced into the middle of the path, so it decides which list endpoint is hit.
     * stat, the time bounds and paging are optional queries, while limit is always sent.
     */
    @GET("xn/v1/me/visa/order/{buyOrSell}/list")
    Call<ApiData<List<CardOrder>>> getVisaOrders(@Path("buyOrSell") String buyOrSell, @Query("digital_sym") String digital_sym, @Query("stat") CardOrder.CardOrderStatus stat, @Query("start_at") String start_at, @Query("end_at") String end_at, @Query("limit") int limit, @Query("page_token") String page_token, @Query("channel") String channel);

// </editor-fold>


// <editor-fold desc="Auth API" defaultstate="collapsed">
    @POST("uc/v2/login")
    Call<ApiData<VerificationResult>> login(@Header("X-Validation") String validation, @Body LoginRequest loginRequest);

    /**
     * Same path and query as getVerification below, plus an X-Validation header. login,
     * createVerification, submitPasswordReset and requestVoiceVerification carry the same header,
     * and a null validation string omits it.
     */
    @GET("uc/v2/verifications")
    Call<ApiData<List<VerificationResult.VerificationChannel>>> getVerificationsWithValidation(@Header("X-Validation") String validation, @Query("type") CreateSendVerificationCodeInput.VerificationCodeType type, @Query("nation_code") String nation_code, @Query("identity") String identity);

    /**
     * Posts the same CreateSendVerificationCodeInput body that requestVoiceVerification uses. The
     * two differ only in the path, uc/v2/verifications versus uc/v2/verifications/voice.
     */
    @POST("uc/v2/verifications")
    Call<ApiData<Object>> createVerification(@Header("X-Validation") String validation, @Body CreateSendVerificationCodeInput input);


    /**
     * The only sign-up call. It takes no validation header and returns a TokenResult, while login
     * returns a VerificationResult.
     */
    @POST("uc/v2/register")
    Call<ApiData<TokenResult>> register(@Body RegisterInput input);

    /**
     * The header-free twin of getVerificationsWithValidation. Both parse a list of
     * VerificationResult.VerificationChannel.
     */
    @GET("uc/v2/verifications")
    Call<ApiData<List<VerificationResult.VerificationChannel>>> getVerification(@Query("type") CreateSendVerificationCodeInput.VerificationCodeType type, @Query("nation_code") String nation_code, @Query("identity") String identity);

    @GET("uc/v2/me/oauth/mixin")
    Call<ApiData<AuthorizationStatus>> getOauthMixin();

    /**
     * Posts a MixinMergeRequest and receives OAuthParams. getOauthMixin above only reads the
     * current AuthorizationStatus.
     */
    @POST("uc/v2/me/oauth/state")
    Call<ApiData<OAuthParams>> createOauthState(@Body MixinMergeRequest mixinMergeRequest);

    /**
     * createPin and updatePin send the same ModifyAssetPinInput to the same path. Only the HTTP
     * method, POST versus PUT, tells the server whether to set or change the PIN.
     */
    @POST("uc/v2/me/pin")
    Call<ApiData<Object>> createPin(@Body ModifyAssetPinInput input);

    @PUT("uc/v2/me/pin")
    Call<ApiData<Object>> updatePin(@Body ModifyAssetPinInput modifyAssetPinInput);

    /**
     * Returns a RemainTimesInfo describing the asset-PIN freeze state. It takes no parameters, so
     * it reads the state for the current session.
     */
    @GET("uc/v2/me/asset_pin_freezing")
    Call<ApiData<RemainTimesInfo>> getAssetPinFreezing();

    @PUT("uc/v2/me/trade_verify_pin_interval")
    Call<ApiData<Object>> updateTradeVerifyPinInterval(@Body AssetPinRequest assetPinRequest);

    /**
     * getSession and verifyIdentity both parse an AccessToken, so code that stores a token can
     * handle either reply the same way.
     */
    @GET("uc/v2/me/session")
    Call<ApiData<AccessToken>> getSession();

    @PATCH("uc/v2/verifications/verify")
    Call<ApiData<AccessToken>> verifyIdentity(@Body VerifyCodeInput input);

    /**
     * Sends a SetOtpInput with PUT on the same path where createOtp uses a body-less POST that
     * returns a SecretResponse.
     */
    @PUT("uc/v2/me/otp")
    Call<ApiData<Object>> updateOtp(@Body SetOtpInput setOtpInput);

    @POST("uc/v2/me/otp")
    Call<ApiData<SecretResponse>> createOtp();

    /**
     * Confirms one withdrawal, named by the id in the path, with a TwoFaPinInput body and parses
     * the resulting WithdrawalItem.
     */
    @POST("uc/v2/me/withdrawals/{id}/confirm")
    Call<ApiData<WithdrawalItem>> confirmWithdrawal(@Path("id") String id, @Body TwoFaPinInput input);

    @POST("uc/v2/me/whitelist_addresses")
    Call<ApiData<WhitelistAddress>> addWhitelistAddress(@Body WithdrawalInput input);

    @DELETE("uc/v2/me/whitelist_addresses/{id}")
    Call<ApiData<WhitelistAddress>> deleteWhitelistAddress(@Path("id") String id);

    /**
     * asset_uuids is a single String, so several assets must already be joined into one value.
     * Retrofit sends it as one parameter.
     */
    @GET("uc/v2/me/whitelist_addresses")
    Call<ApiData<List<WhitelistWithAsset>>> getWhitelistAddresses(@Query("asset_uuids") String asset_uuids, @Query("gateway_name") String gateway_name);

    @POST("uc/v2/me/withdrawals")
    Call<ApiData<WithdrawalItem>> createWithdrawal(@Body CreateWithdrawalInput input);

    /**
     * Unlike verifyIdentity, which PATCHes uc/v2/verifications/verify and returns AccessToken,
     * this one goes under me/ and returns TokenResponse.
     */
    @PATCH("uc/v2/me/verifications/verify")
    Call<ApiData<TokenResponse>> verifyVerification(@Body VerificationRequest input);

    /**
     * POST and PATCH share the reset path. The POST carries the validation header and a
     * TwoFaVerifyRequest and returns ResetPasswordResult, while the PATCH sends a
     * PasswordResetRequest and returns Object.
     */
    @POST("uc/v2/reset/password")
    Call<ApiData<ResetPasswordResult>> submitPasswordReset(@Header("X-Validation") String validation, @Body TwoFaVerifyRequest passwordResetRequest);

    @PATCH("uc/v2/reset/password")
    Call<ApiData<Object>> resetPassword(@Body PasswordResetRequest passwordResetRequest);

    @PUT("uc/v2/me/password")
    Call<ApiData<Object>> updatePassword(@Body ModifyPasswordInput request);

    /**
     * Changes the email with PUT and an EmailVerificationRequest. bindEmail uses POST on the same
     * path with an EmailTwoFaVerifyRequest.
     */
    @PUT("uc/v2/me/email")
    Call<ApiData<Object>> updateEmail(@Body EmailVerificationRequest emailVerificationRequest);

    @POST("uc/v2/verifications/voice")
    Call<ApiData<Object>> requestVoiceVerification(@Header("X-Validation") String validation, @Body CreateSendVerificationCodeInput input);

    /**
     * A DELETE with no body or parameters, so the server can identify the session only from
     * whatever the client adds outside this interface.
     */
    @DELETE("uc/v2/logout")
    Call<ApiData<Object>> logout();

    /**
     * Posts a WithdrawalAddress and returns AssetFlags for it, so an address can be checked before
     * a withdrawal is built.
     */
    @POST("uc/v2/me/inspect_address")
    Call<ApiData<AssetFlags>> inspectAddress(@Body WithdrawalAddress withdrawalAddress);

    /**
     * A POST with no body that returns a UrlResponse. The method name describes the result,
     * although the request itself creates or fetches the upload URLs.
     */
    @POST("uc/v2/me/payment_picture_upload_urls")
    Call<ApiData<UrlResponse>> getPaymentPictureUploadUrls();
// </editor-fold>


// <editor-fold desc="Fox" defaultstate="collapsed">
    @GET("fox/v1/assets")
    Call<ApiData<AssetList>> getFoxAssets();

    @GET("fox/v1/concepts")
    Call<ApiData<ConceptList>> getConcepts();

    /**
     * rank_key picks the ranking by path segment and period narrows it by query. A null period is
     * omitted.
     */
    @GET("fox/v1/rankings/{rank_key}")
    Call<ApiData<RankingResponse>> getRankings(@Path("rank_key") String rankKey, @Query("period") String period);

    /**
     * Price alerts are created with a PriceWarningRequest, listed by asset pair and deleted by an
     * int id. An int id cannot be null, so there is no optional form.
     */
    @DELETE("alert/v1/me/prices/{id}")
    Call<ApiData<Object>> deletePrice(@Path("id") int id);

    @POST("alert/v1/me/prices")
    Call<ApiData<PriceWarning>> createPrice(@Body PriceWarningRequest priceWarning);

    @GET("alert/v1/me/prices")
    Call<ApiData<List<PriceWarning>>> getPrices(@Query("asset_pair_uuid") String asset_pair_uuid);


    /**
     * Filed in the Fox fold, but its path is mg/v1. It posts the same MarketTransferRequest type
     * that createLoanRepayment uses for repayments.
     */
    @POST("mg/v1/me/loan")
    Call<ApiData<Object>> createLoan(@Body MarketTransferRequest loan);
// </editor-fold>


// <editor-fold desc="Lego" defaultstate="collapsed">
    @GET("lego/v1/config/app_update?client_type=ANDROID")
    Call<ApiData<AppUpdate>> getAppUpdate(@Query("current_build") int currentBuild, @Query("channel") AppUpdate.DistributionChannel channel);

    /**
     * getAppUpdate above hard-codes client_type=ANDROID in its path and Retrofit appends
     * current_build and channel after it. Here location is an enum and a null bindingAssetGuid is
     * omitted.
     */
    @GET("lego/v1/tips")
    Call<ApiData<TipsResponse>> getTips(@Query("location") TipsResponse.TipPage location, @Query("binding_asset_guid") String bindingAssetGuid);

    /**
     * The location value is fixed inside the URL string, so this and getHotPromotionAssetPairs
     * take no arguments and differ only in that literal.
     */
    @GET("lego/v1/config/promotion_asset_pairs?location=MOBILE_FAVORITE")
    Call<ApiData<List<BusinessRecord>>> getFavoritePromotionAssetPairs();

    @GET("lego/v1/config/promotion_asset_pairs?location=MOBILE_HOT")
    Call<ApiData<List<BusinessRecord>>> getHotPromotionAssetPairs();

    @GET("lego/v1/config/app_settings")
    Call<ApiData<AppSettingsResult>> getAppSettings();

    @GET("lego/v1/config/asset_pair_risk_warnings")
    Call<ApiData<WarningList>> getAssetPairRiskWarnings(@Query("asset_pair_uuid") String asset_pair_uuid);

    /**
     * client_type and mid_btn_entry_image_key are fixed in the path string. Retrofit appends
     * app_mode after them, or leaves it out when the argument is null.
     */
    @GET("lego/v1/config/app_home?client_type=ANDROID&mid_btn_entry_image_key=android")
    Call<ApiData<HomeConfig>> getAppHome(@Query("app_mode") String app_model);

    @GET("lego/v1/config/app_onboarding")
    Call<ApiData<Onboarding>> getAppOnboarding(@Query("image_key") String imageKey);

// </editor-fold>


// <editor-fold desc="Loan" defaultstate="collapsed">
    @GET("mg/v1/me/loan/info")
    Call<ApiData<LoanInfo>> getLoanInfo(@Query("market_uuid") String market_uuid, @Query("asset_uuid") String asset_uuid);
// </editor-fold>


// <editor-fold desc="Market" defaultstate="collapsed">
    @GET("xn/v1/markets")
    Call<ApiData<List<Market>>> getMarkets();

    @GET("xn/v1/asset_pairs/{assetPairUuid}/ticker")
    Call<ApiData<Ticker>> getAssetPairTicker(@Path("assetPairUuid") String assetPairUuid);

    /**
     * period is a Candle.Period enum and is required in practice, while limit is always sent.
     * page_token continues backwards or forwards through the candle history as the server defines.
     */
    @GET("xn/v1/asset_pairs/{assetPairUuid}/candles")
    Call<ApiData<List<Candle>>> getCandles(@Path("assetPairUuid") String assetPairUuid, @Query("period") Candle.Period period, @Query("limit") int limit, @Query("page_token") String pageToken);

    @GET("xn/v1/asset_pairs/{assetPairUuid}")
    Call<ApiData<AssetPair>> getAssetPair(@Path("assetPairUuid") String assetPairUuid);

    /**
     * Multiple pairs must be joined into the single asset_pair_uuids string. A null value drops
     * the filter.
     */
    @GET("xn/v1/asset_pairs")
    Call<ApiData<List<AssetPair>>> getAssetPairs(@Query("asset_pair_uuids") String asset_pair_uuids);

    @GET("xn/v1/asset_pairs/{assetPairUuid}/trades")
    Call<ApiData<List<Trade>>> getAssetPairTrades(@Path("assetPairUuid") String assetPairUuid, @Query("limit") int limit);

    /**
     * limit is an int, so a depth request always states how many levels it wants.
     */
    @GET("xn/v1/asset_pairs/{assetPairUuid}/depth")
    Call<ApiData<Depth>> getDepth(@Path("assetPairUuid") String assetPairUuid, @Query("limit") int limit);

    /**
     * state, type and bu are enums from Order and each is optional. A null value removes that
     * filter, while limit is always sent.
     */
    @GET("xn/v1/me/orders")
    Call<ApiData<List<Order>>> getOrders(@Query("asset_pair_uuid") String asset_pair_uuid, @Query("limit") int limit, @Query("state") Order.OrderState state, @Query("type") Order.OrderType type, @Query("bu") Order.OrderBusiness bu, @Query("page_token") String pageToken);

    @POST("xn/v1/me/orders")
    Call<ApiData<Order>> createOrder(@Body CreateOrderInput body);

    /**
     * cancelOrder targets one order through the path, and cancelOrders posts to the shared cancel
     * path with an asset_pair_uuid query.
     */
    @POST("xn/v1/me/orders/{orderId}/cancel")
    Call<ApiData<Object>> cancelOrder(@Path("orderId") String orderId);

    @POST("xn/v1/me/orders/cancel")
    Call<ApiData<Object>> cancelOrders(@Query("asset_pair_uuid") String asset_pair_uuid);

    /**
     * Carries eight filters. Every String is optional, and side is a plain String here instead of
     * an enum.
     */
    @GET("xn/v1/me/trades")
    Call<ApiData<List<TradeRecord>>> getTrades(@Query("asset_pair_uuid") String asset_pair_uuid, @Query("base_asset_uuid") String base_asset_uuid, @Query("asset_pair_name") String asset_pair_name, @Query("side") String side, @Query("start_time") String start_time, @Query("end_time") String end_time, @Query("limit") int limit, @Query("page_token") String pageToken);

    @GET("xn/v1/top_assets")
    Call<ApiData<List<VolumeSummary>>> getTopAssets(@Query("limit") int limit, @Query("fiat_symbol") String fiat_symbol);

    @GET("xn/v1/me/fave_asset_pairs")
    Call<ApiData<List<AssetPair>>> getFavoriteAssetPairs();

    /**
     * addFavoriteAssetPair and setTopFavoriteAssetPair post the same FavouriteCreateInput to
     * different paths. addFavoriteAssetPairs takes an AssetPairRequest for several pairs at once.
     */
    @POST("xn/v1/me/fave_asset_pairs")
    Call<ApiData<Object>> addFavoriteAssetPair(@Body FavouriteCreateInput favouriteCreateInput);


    @POST("xn/v1/me/fave_asset_pairs/multi")
    Call<ApiData<Object>> addFavoriteAssetPairs(@Body AssetPairRequest pairs);


    @POST("xn/v1/me/fave_asset_pairs/top")
    Call<ApiData<Object>> setTopFavoriteAssetPair(@Body FavouriteCreateInput pair);

    @POST("xn/v1/me/disclaimer/confirm")
    Call<ApiData<Object>> confirmDisclaimer(@Body BusinessInfo message);

    /**
     * Removes a favourite through the pair uuid in the path, the reverse of the POST endpoints
     * above.
     */
    @DELETE("xn/v1/me/fave_asset_pairs/{assetPairUuid}")
    Call<ApiData<Object>> deleteFavoriteAssetPair(@Path("assetPairUuid") String assetPairUuid);


    @GET("xn/v1/rank")
    Call<ApiData<List<AssetPair>>> getRank(@Query("limit") int limit);

    @GET("xn/v1/me/liquidities")
    Call<ApiData<List<LiquidityItem>>> getMyLiquidities();

    /**
     * The singular form of getMyLiquidities. It takes the market uuid in the path and returns one
     * LiquidityItem.
     */
    @GET("xn/v1/me/liquidities/{market_uuid}")
    Call<ApiData<LiquidityItem>> getMyLiquidity(@Path("market_uuid") String marketUuid);


    @GET("xn/v1/liquidities/{market_uuid}/calculation_amount")
    Call<ApiData<LockAmounts>> getLockAmount(@Path("market_uuid") String market_uuid);

    /**
     * Posts an AddLiquidityBody and returns a ShareTransfer. removeLiquidity posts a
     * LiquidityRemoveInput and returns a TradeDelta.
     */
    @POST("xn/v1/me/liquidity")
    Call<ApiData<ShareTransfer>> confirmLiquidity(@Body AddLiquidityBody addLiquidityBody);

    @POST("xn/v1/me/liquidity/remove")
    Call<ApiData<TradeDelta>> removeLiquidity(@Body LiquidityRemoveInput removeLiquidity);

    @GET("xn/v1/me/liquidity/details")
    Call<ApiData<List<RewardRecord>>> getLiquidityDetailsWithType(@Query("market_uuid") String market_uuid, @Query("start_time") String start_time, @Query("end_time") String end_time, @Query("limit") int limit, @Query("page_token") String page_token);

    /**
     * The Java parameter named page is sent under the key page_token, so it takes the cursor
     * string, not a page number.
     */
    @GET("xn/v1/me/liquidity/rewards")
    Call<ApiData<List<YieldSummary>>> getLiquidityRewards(@Query("market_uuid") String market_uuid, @Query("start_time") String start_time, @Query("end_time") String end_time, @Query("limit") int limit, @Query("page_token") String page);

    /**
     * The GET and POST overloads share this path. The GET sends the filters as queries, while the
     * POST sends them as a PlatRewardsInput body and returns the same list type.
     */
    @GET("xn/v1/me/liquidities/plat_rewards")
    Call<ApiData<List<PlatYield>>> getLiquidityPlatRewards(@Query("market_uuid") String market_uuid, @Query("start_time") String start_time, @Query("end_time") String end_time, @Query("limit") int limit, @Query("page_token") String page);


    @POST("xn/v1/me/liquidities/plat_rewards")
    Call<ApiData<List<PlatYield>>> getLiquidityPlatRewards(@Body PlatRewardsInput input);

    @GET("xn/v1/liquidities")
    Call<ApiData<List<YieldProduct>>> getLiquidities();

    /**
     * The path uses the singular liquidity, while getLiquidities uses liquidities. The two differ
     * by that one letter.
     */
    @GET("xn/v1/liquidity/{market_uuid}")
    Call<ApiData<YieldProduct>> getLiquidity(@Path("market_uuid") String market_uuid);

    @GET("xn/v1/me/liquidity/details/{guid}")
    Call<ApiData<ShareRecord>> getLiquidityDetail(@Path("guid") String guid);


    /**
     * market_uuid sits between me and trading_fee in the path, so it must be non-null.
     */
    @GET("xn/v1/me/{market_uuid}/trading_fee")
    Call<ApiData<FeeRate>> getTradingFee(@Path("market_uuid") String market_uuid);

    /**
     * Overloaded with the next method. One rule set is read by market through the path, while a
     * list is read by trading zone and asset symbol through the query.
     */
    @GET("xn/v1/trading/rules/{market_uuid}")
    Call<ApiData<TradeRules>> getTradingRules(@Path("market_uuid") String market_uuid);

    @GET("xn/v1/trading/rules")
    Call<ApiData<List<TradeRules>>> getTradingRules(@Query("trading_zone_id") String trading_zone_id, @Query("asset_symbol") String asset_symbol);

// LOAN BORROW

    @GET("mg/v1/asset_pairs")
    Call<ApiData<List<MarginMarket>>> getLoanAssetPairs();

    /**
     * Same path as getLoanAssetPairs above. Adding asset_pair_uuid still yields a List, so one
     * pair arrives as a one-element list.
     */
    @GET("mg/v1/asset_pairs")
    Call<ApiData<List<MarginMarket>>> getLoanAssetPair(@Query("asset_pair_uuid") String assetPairUuid);

    @GET("mg/v1/me/loan/repayments/info")
    Call<ApiData<LoanRepaymentInfo>> getLoanRepaymentInfo(@Query("market_uuid") String market_uuid, @Query("asset_uuid") String asset_uuid);

    @GET("mg/v1/me/loan/orders")
    Call<ApiData<List<Loan>>> getLoanOrders(@Query("market_uuid") String market_uuid, @Query("status") Loan.LoanStatus status, @Query("limit") int limit, @Query("page_token") String page_token);

    /**
     * The Java parameter loan_order_id fills the orderId placeholder. limit is always sent and
     * paging uses page_token.
     */
    @GET("mg/v1/me/loan/orders/{orderId}/repayments")
    Call<ApiData<List<LoanAdjustment>>> getLoanOrderAdjustments(@Path("orderId") String loan_order_id, @Query("limit") int limit, @Query("page_token") String page_token);

    @GET("mg/v1/me/loan/repayments")
    Call<ApiData<List<LoanAdjustment>>> getLoanAdjustments(@Query("market_uuid") String market_uuid, @Query("limit") int limit, @Query("page_token") String page_token);

    /**
     * Repayment reuses MarketTransferRequest, the body createLoan also posts, so the same object
     * shape serves both borrowing and repaying.
     */
    @POST("mg/v1/me/loan/repayments")
    Call<ApiData<Object>> createLoanRepayment(@Body MarketTransferRequest cancelLoan);

// </editor-fold>


// <editor-fold desc="Transfer" defaultstate="collapsed">
    @POST("uc/v3/me/transfers")
    Call<ApiData<Object>> createTransfer(@Body CreateTransferInput transferInput);

    /**
     * createTransfer above posts to uc/v3/me/transfers. The Mixin transfer in and out posts use
     * separate bodies, BindingAssetRequest and WithdrawRequest, and both return a Transfer.
     */
    @POST("uc/v2/me/mixin/transfer_in")
    Call<ApiData<Transfer>> createMixinTransferIn(@Body BindingAssetRequest bindingAssetRequest);
    @POST("uc/v2/me/mixin/transfer_out")
    Call<ApiData<Transfer>> createMixinTransferOut(@Body WithdrawRequest withdrawRequest);


    /**
     * Fetches one Mixin transfer by the guid placed in the path, which parses as the same Transfer
     * type as the create calls.
     */
    @GET("uc/v2/me/mixin/transfers/{id}")
    Call<ApiData<Transfer>> getMixinTransferByGuid(@Path("id") String guid);



    @GET("uc/v2/me/mixin/accounts/summary")
    Call<ApiData<BtcBalance>> getMixinAccountsSummary();

    /**
     * getMixinAccounts lists every binding asset balance, while getMixinAccount reads one by guid.
     * Both use BindingAssetBalance.
     */
    @GET("uc/v2/me/mixin/accounts")
    Call<ApiData<List<BindingAssetBalance>>> getMixinAccounts();
    @GET("uc/v2/me/mixin/accounts/{guid}")
    Call<ApiData<BindingAssetBalance>> getMixinAccount(@Path("guid") String guid);


    @GET("uc/v2/me/mixin/daily_transfer_quota")
    Call<ApiData<AssetUsage>> getMixinDailyTransferQuota();

    /**
     * The parameter is named symbol but fills uuid_or_symbol, so either form the server accepts
     * can be passed. getSpotAccount follows the same pattern.
     */
    @GET("uc/v2/me/coffer/accounts/{uuid_or_symbol}")
    Call<ApiData<Account>> getCofferAccount(@Path("uuid_or_symbol") String symbol);
    @GET("uc/v2/me/spot/accounts/{uuid_or_symbol}")
    Call<ApiData<Account>> getSpotAccount(@Path("uuid_or_symbol") String symbol);
    @GET("uc/v2/me/otc/accounts")
    Call<ApiData<List<Account>>> getOtcAccounts();

    @GET("uc/v2/me/otc/accounts/{assetUuid}")
    Call<ApiData<Account>> getOtcAccount(@Path("assetUuid") String assetUuid);

    /**
     * asset_ids is one String, and a null value lists accounts without that filter.
     */
    @GET("xn/v1/me/accounts")
    Call<ApiData<List<Account>>> getAccounts(@Query("asset_ids") String assetIds);

    /**
     * Lives under uc/v2 and returns MarketBalance items, separate from getMarginAccounts in the
     * accounts fold, which returns LoanOverview.
     */
    @GET("uc/v2/me/margin/accounts")
    Call<ApiData<List<MarketBalance>>> getMarginMarketBalances(@Query("market_uuid") String marketUuid);


    @GET("uc/v3/assets/accounts")
    Call<ApiData<AssetCategories>> getUserAccounts();

    /**
     * The path placeholder accepts an asset id or a symbol, and the result is a WalletAccounts
     * object, not a list.
     */
    @GET("uc/v2/me/accounts/{asset_id_or_symbol}")
    Call<ApiData<WalletAccounts>> getAccount(@Path("asset_id_or_symbol") String asset_id_OrSymbol);

// </editor-fold>


// <editor-fold desc="Market" defaultstate="collapsed">

    @POST("uc/v2/price")
    Call<ApiData<List<BasePrice>>> getPrice(@Body QuoteBases quoteBases);


    /**
     * The payment endpoints share uc/v2/me/payments. Create and update send the same
     * CreateAddPaymentInput, enable and disable are body-less POSTs, and delete uses DELETE. Each
     * targets one payment through the id in the path.
     */
    @DELETE("uc/v2/me/payments/{id}")
    Call<ApiData<Object>> deletePayment(@Path("id") String id);

    @PUT("uc/v2/me/payments/{id}")
    Call<ApiData<Object>> updatePayment(@Path("id") String id, @Body CreateAddPaymentInput createAddPaymentInput);

    @POST("uc/v2/me/payments/{id}/enable")
    Call<ApiData<Object>> enablePayment(@Path("id") String id);

    @POST("uc/v2/me/payments/{id}/disable")
    Call<ApiData<Object>> disablePayment(@Path("id") String id);

    /**
     * Posts to the v2 transfers path, while createTransfer uses v3. getOtcTransfers reads the same
     * v2 path with GET.
     */
    @POST("uc/v2/me/transfers")
    Call<ApiData<Object>> createOTCTransfer(@Body CreateOTCTransferInput createOTCTransferInput);

    @POST("uc/v2/me/payments")
    Call<ApiData<Object>> createPayment(@Body CreateAddPaymentInput createAddPaymentInput);

    @GET("uc/v2/me/payments/{id}")
    Call<ApiData<OtcPaymentAccount>> getPayment(@Path("id") String id);

    @GET("uc/v2/me/payments")
    Call<ApiData<List<OtcPaymentAccount>>> getPayments();

    /**
     * Pages with an int size, which is always sent, and a nullable page_token.
     */
    @GET("uc/v2/me/transfers")
    Call<ApiData<List<OtcTransfer>>> getOtcTransfers(@Query("asset_uuid") String assetUuid, @Query("size") int size, @Query("page_token") String pageToken);

    @GET("otc/v1/market/config")
    Call<ApiData<OtcMarketConfig>> getOtcMarketConfig(@Query("currency") String currency, @Query("token") String token);

    @GET("otc/v1/markets")
    Call<ApiData<List<OTCMarkets>>> getOtcMarkets();

    /**
     * isActive is a primitive boolean, so it is always sent. getOtcMarkets(false) therefore sends
     * is_active=false, while the no-arg overload sends no filter.
     */
    @GET("otc/v1/markets")
    Call<ApiData<List<OTCMarkets>>> getOtcMarkets(@Query("is_active") boolean isActive);


// </editor-fold>


// <editor-fold desc="Profile" defaultstate="collapsed">
    @GET("uc/v2/me/profile")
    Call<ApiData<UserProfile>> getProfile();

    /**
     * Sends an UpdateCustomerInput and parses the updated UserProfile, so callers can refresh
     * local state from the reply without calling getProfile again.
     */
    @PUT("uc/v2/me/profile")
    Call<ApiData<UserProfile>> updateProfile(@Body UpdateCustomerInput userProfile);

    @PUT("uc/v2/me/invitation/code")
    Call<ApiData<InvitationInfo>> updateInvitationCode();

    /**
     * This PUT and updateContractAgreementStatus take no body. The path alone tells the server
     * which agreement to mark.
     */
    @PUT("uc/v2/me/leverage_agreement_status")
    Call<ApiData<Object>> updateLeverageAgreementStatus();

    @PUT("uc/v2/me/contract_agreement_status")
    Call<ApiData<Object>> updateContractAgreementStatus();

    /**
     * The v2 KYC calls take a request id in the path. startKycRequest returns a KycRequestInfo,
     * and updateKycIdentity and submitKycRequest then address the request through the id the
     * caller supplies.
     */
    @POST("uc/v2/me/kyc_requests/start")
    Call<ApiData<KycRequestInfo>> startKycRequest(@Body RealName realName);

    @PUT("uc/v2/me/kyc_requests/{id}/identity")
    Call<ApiData<Object>> updateKycIdentity(@Path("id") String id, @Body IdentityCard identityCard);

    @GET("uc/v2/me/identity")
    Call<ApiData<KycInfo>> getIdentity();

    @POST("uc/v2/me/kyc_requests/{id}/submit")
    Call<ApiData<Object>> submitKycRequest(@Path("id") String id);

    /**
     * The v3 basic KYC path takes no id. The identity document goes up with PUT, and the body-less
     * submitBasicKyc POST follows.
     */
    @PUT("uc/v3/kyc/basic/identity")
    Call<ApiData<KycInfo>> submitBasicIdentity(@Body IdentityDocument document);

    @POST("uc/v3/kyc/basic/submit")
    Call<ApiData<Object>> submitBasicKyc();

    /**
     * Returns VerificationTokens. submitAdvancedKyc posts with no body, so it carries no data of
     * its own.
     */
    @POST("uc/v3/kyc/advanced/start")
    Call<ApiData<VerificationTokens>> startAdvancedKyc();

    @POST("uc/v3/kyc/advanced/submit")
    Call<ApiData<Object>> submitAdvancedKyc();

    @POST("uc/v3/liveness_verify/requests")
    Call<ApiData<VerificationChallenge>> createLivenessVerify(@Body KycRequest kycRequest);

    /**
     * Updates the liveness request named in the path with a DataPayload and returns a
     * StateResponse. createLivenessVerify starts such a request from a KycRequest.
     */
    @PUT("uc/v3/liveness_verify/requests/{id}")
    Call<ApiData<StateResponse>> updateLivenessVerify(@Path("id") String id, @Body DataPayload payload);

    /**
     * PUT changes the mobile number with a MobileVerificationRequest, while bindMobile POSTs a
     * MobileTwoFaVerifyRequest to the same path.
     */
    @PUT("uc/v2/me/mobile")
    Call<ApiData<Object>> updateMobile(@Body MobileVerificationRequest mobileVerificationRequest);

    @POST("uc/v2/me/email")
    Call<ApiData<Object>> bindEmail(@Body EmailTwoFaVerifyRequest emailVerificationRequest);

    @POST("uc/v2/me/mobile")
    Call<ApiData<Object>> bindMobile(@Body MobileTwoFaVerifyRequest mobileVerificationRequest);

    @PATCH("uc/v2/me/login_tickets/{guid}")
    Call<ApiData<LoginDevice>> fetchLoginTicket(@Path("guid") String guid);

    /**
     * Both segments are inserted into the path. actionType is a free String, so any value forms a
     * new path below the ticket.
     */
    @PATCH("uc/v2/me/login_tickets/{guid}/{actionType}")
    Call<ApiData<Object>> sendLoginTicketAction(@Path("guid") String guid, @Path("actionType") String actionType);


    /**
     * The only path starting with v3 and no service prefix. It returns ServerTime.
     */
    @GET("v3/ping")
    Call<ApiData<ServerTime>> ping();

// </editor-fold>

    // <editor-fold desc="ETF" defaultstate="collapsed">
    @GET("xn/v1/etf/market/basenetvalue")
    Call<ApiData<List<BasePriceInfo>>> getEtfBaseNetValues();

    /**
     * getEtfBaseNetValues lists base values for all markets, while this reads one PriceInfo by
     * market name in the path.
     */
    @GET("xn/v1/etf/market/netvalue/{market_name}")
    Call<ApiData<PriceInfo>> getEtfNetValue(@Path("market_name") String marketName);
    // </editor-fold>

  // <editor-fold desc="Financial" defaultstate="collapsed">
    @GET("cf/v1/debit/assets")
    Call<ApiData<AssetEntryList>> getDebitAssets();

    /**
     * page and perPage are ints and always sent, which makes this numbered paging, not token
     * paging. assetUuid and status are optional.
     */
    @GET("cf/v1/me/investments")
    Call<ApiData<InvestmentsData>> getInvestments(@Query("asset_uuid") String assetUuid,
                                               @Query("status") String status,
                                               @Query("page") int page,
                                               @Query("per_page") int perPage);

    /**
     * The Java parameters startTime and endTime go out as start_at and end_at.
     */
    @GET("cf/v1/me/investments/profits")
    Call<ApiData<InvestmentProfits>> getInvestmentProfits(@Query("asset_uuid") String assetUuid,
                                                       @Query("start_at") String startTime,
                                                       @Query("end_at") String endTime,
                                                       @Query("page") int page,
                                                       @Query("per_page") int perPage);

    @GET("cf/v1/me/investments/{id}")
    Call<ApiData<InvestmentResponse>> getInvestment(@Path("id") int id);

    @POST("cf/v1/me/investments/{id}/cancel")
    Call<ApiData<Object>> cancelInvestment(@Path("id") int id, @Body CancelRequest cancelRequest);

    /**
     * cancel_type is a String query. The ExitSettlement it returns lets callers show the outcome
     * before calling cancelInvestment with a CancelRequest.
     */
    @GET("cf/v1/me/investments/{id}/cancel/detail")
    Call<ApiData<ExitSettlement>> getInvestmentCancelDetail(@Path("id") int id,
                                                         @Query("cancel_type") String cancelType);

    /**
     * PATCHes one investment with a RepeatRequest. Like the other investment endpoints, it takes
     * an int id that cannot be null.
     */
    @PATCH("cf/v1/me/investments/{id}")
    Call<ApiData<Object>> updateInvestment(@Path("id") int id, @Body RepeatRequest repeatRequest);

    @GET("viper/v1/me/vip/level")
    Call<ApiData<LevelResponse>> getVipLevel();

    @GET("viper/v1/me/vip/equities")
    Call<ApiData<EquitiesResponse>> getVipEquities();

    // </editor-fold>


   // <editor-fold desc="Other" defaultstate="collapsed">
    @GET("switch/v1/status")
    Call<SystemStatusResponse> getSwitchStatus();

    /**
     * getSwitchStatus above is the only method whose Call type is not wrapped in ApiData, so its
     * reply is decoded directly as SystemStatusResponse. This inbox call uses the usual wrapper.
     */
    @GET("ntfy/v1/me/inbox/messages")
    Call<ApiData<MessageList>> getInboxMessages();

    // </editor-fold>

}
