/*
 * Stand-in for the exchange's wallet services, served by ExchangeServer under /api/...: the fund
 * and coffer accounts (seeded from each user's "fund_balances" and "coffer_balances"), which with
 * the spot, OTC, margin and contract accounts of the other desks are Exchange's books; each
 * account kind valued in BTC (acct/v1/me/.../valuated_accounts, the contract's summary_accounts and
 * the wallet's summary, with the contract's positions and orders and the savings' earnings and
 * loans); one asset's accounts of every kind, as the transfer screens read them; the ledgers of
 * the OTC, fund, coffer and contract accounts (the transfers that moved them, with the balance each
 * left); the Mixin wallet the user authorized (seeded from "mixin"), its balances and its transfers
 * with the fund account; the deposit reminders and the account deposits go to; adding and deleting
 * a whitelisted withdrawal address; and the savings' exit (its settlement by the days gone by, the
 * cancel, which credits the coffer account), their earnings and their renewal.
 */
package com.jaltano.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class WalletDesk {

    private final Exchange exchange;
    /** the deposit reminders, all users */
    private final List<JsonObject> subscriptions = new ArrayList<>();
    /** "user symbol" -> the account deposits go to (SPOT unless set) */
    private final Map<String, String> depositChannels = new LinkedHashMap<>();
    /** user -> the Mixin wallet the user authorized (seeded from "mixin": its state, daily quota and balances) */
    private final Map<String, JsonObject> mixin = new LinkedHashMap<>();
    /** the transfers between the users' Mixin wallets and fund accounts, oldest first */
    private final List<JsonObject> mixinTransfers = new ArrayList<>();

    /** The fund or the coffer account: one balance per user and asset. */
    private static final class Vault implements Exchange.Book {
        private final Map<String, Map<String, BigDecimal>> balances = new LinkedHashMap<>();

        Vault(Exchange exchange, String seedKey) {
            for (JsonElement e : exchange.seed.getAsJsonArray("users")) {
                JsonObject u = e.getAsJsonObject();
                Map<String, BigDecimal> own = new LinkedHashMap<>();
                for (String symbol : exchange.assets.keySet()) {
                    JsonElement b = u.has(seedKey) ? u.getAsJsonObject(seedKey).get(symbol) : null;
                    own.put(symbol, b == null ? BigDecimal.ZERO : b.getAsBigDecimal());
                }
                balances.put(u.get("id").getAsString(), own);
            }
        }

        public synchronized BigDecimal move(String user, String symbol, String marketUuid, BigDecimal delta) {
            BigDecimal after = balances.get(user).get(symbol).add(delta);
            if (after.signum() < 0) throw new Exchange.Failure(422, 30001, "Insufficient balance");
            balances.get(user).put(symbol, after);
            return after;
        }

        public synchronized BigDecimal[] balance(String user, String symbol, String marketUuid) {
            return new BigDecimal[]{balances.get(user).get(symbol), BigDecimal.ZERO};
        }
    }

    WalletDesk(Exchange exchange) {
        this.exchange = exchange;
        exchange.books.put("FUND", new Vault(exchange, "fund_balances"));
        exchange.books.put("COFFER", new Vault(exchange, "coffer_balances"));
        for (JsonElement e : exchange.seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.has("mixin")) mixin.put(u.get("id").getAsString(), u.getAsJsonObject("mixin").deepCopy());
        }
    }

    void routes(ExchangeServer s) {
        // what each account kind is worth
        s.on("GET", "acct/v1/me/accounts/summary", (r, m, b) -> summary(s.user(r)));
        s.on("GET", "acct/v1/me/(spot|otc|funding|coffer)/valuated_accounts", (r, m, b) -> valuated(s.user(r), type(m.group(1))));
        s.on("GET", "acct/v1/me/contract/summary_accounts", (r, m, b) -> contractSummary(s.user(r)));
        s.on("GET", "cf/v1/debit/assets", (r, m, b) -> {
            JsonArray assets = new JsonArray();
            for (String symbol : holds("COFFER")) {
                JsonObject a = new JsonObject();
                a.add("id", exchange.assets.get(symbol).get("uuid"));
                a.add("asset", exchange.asset(symbol));
                assets.add(a);
            }
            JsonObject list = new JsonObject();
            list.add("assets", assets);
            return list;
        });
        // one asset's accounts, for the transfers
        s.on("GET", "fund/v1/me/accounts/details", (r, m, b) -> ledger(s.user(r), "FUND", ExchangeServer.q(r, "asset_uuid")));
        s.on("GET", "fund/v1/me/accounts/([^/]+)", (r, m, b) -> account(s.user(r), "FUND", m.group(1)));
        s.on("GET", "uc/v2/me/coffer/accounts/histories", (r, m, b) -> ledger(s.user(r), "COFFER", ExchangeServer.q(r, "asset_uuid")));
        s.on("GET", "uc/v2/me/coffer/accounts/([^/]+)", (r, m, b) -> account(s.user(r), "COFFER", m.group(1)));
        s.on("GET", "uc/v2/me/contract/accounts/([^/]+)", (r, m, b) -> account(s.user(r), "CONTRACT", m.group(1)));
        s.on("GET", "uc/v2/me/margin/accounts", (r, m, b) -> marginBalances(s.user(r), ExchangeServer.q(r, "market_uuid")));
        s.on("GET", "uc/v2/me/accounts/([^/]+)", (r, m, b) -> {
            String user = s.user(r);
            JsonObject all = new JsonObject();
            all.add("spot", account(user, "SPOT", m.group(1)));
            all.add("otc", account(user, "OTC", m.group(1)));
            all.add("fund", account(user, "FUND", m.group(1)));
            all.add("coffer", account(user, "COFFER", m.group(1)));
            all.add("contract", account(user, "CONTRACT", m.group(1)));
            JsonArray mixinAccount = new JsonArray();
            if (authorized(user)) mixinAccount.add(mixinAccount(user, exchange.symbolOf(m.group(1))));
            all.add("mixin", mixinAccount);
            return all;
        });
        // the Mixin wallet, as its authorization left it, and its transfers with the fund account
        s.on("GET", "uc/v2/me/oauth/mixin", (r, m, b) -> {
            String user = s.user(r);
            JsonObject state = new JsonObject();
            state.addProperty("state", mixin.containsKey(user) ? mixin.get(user).get("state").getAsString() : "UNAUTHORIZED");
            return state;
        });
        s.on("GET", "uc/v2/me/mixin/accounts", (r, m, b) -> {
            String user = mixinUser(s.user(r));
            JsonArray list = new JsonArray();
            for (String symbol : exchange.assets.keySet()) list.add(mixinAccount(user, symbol));
            return list;
        });
        s.on("GET", "uc/v2/me/mixin/accounts/summary", (r, m, b) -> {
            String user = mixinUser(s.user(r));
            BigDecimal total = BigDecimal.ZERO;
            for (String symbol : exchange.assets.keySet()) total = total.add(exchange.inBtc(symbol, mixinBalance(user, symbol)));
            JsonObject summary = new JsonObject();
            summary.addProperty("total_btc", total.setScale(8, java.math.RoundingMode.DOWN).toPlainString());
            return summary;
        });
        s.on("GET", "uc/v2/me/mixin/accounts/([^/]+)", (r, m, b) -> mixinAccount(mixinUser(s.user(r)), exchange.symbolOf(m.group(1))));
        s.on("GET", "uc/v2/me/mixin/daily_transfer_quota", (r, m, b) -> {
            String user = mixinUser(s.user(r));
            JsonObject quota = new JsonObject();
            quota.add("total_in_btc", mixin.get(user).get("daily_quota_btc"));
            quota.addProperty("used_in_btc", usedToday(user).toPlainString());
            return quota;
        });
        s.on("POST", "uc/v2/me/mixin/transfer_in", (r, m, b) -> mixinTransfer(mixinUser(s.user(r)), b, "IN"));
        s.on("POST", "uc/v2/me/mixin/transfer_out", (r, m, b) -> mixinTransfer(mixinUser(s.user(r)), b, "OUT"));
        s.on("GET", "uc/v2/me/mixin/transfers/([^/]+)", (r, m, b) -> {
            String user = mixinUser(s.user(r));
            synchronized (this) {
                for (JsonObject t : mixinTransfers) {
                    if (t.get("id").getAsString().equals(m.group(1)) && t.get("user").getAsString().equals(user)) return mixinView(t);
                }
            }
            throw new Exchange.Failure(404, 40402, "No such transfer");
        });
        // ledgers
        s.on("GET", "otc/v1/me/account/details", (r, m, b) -> ledger(s.user(r), "OTC", ExchangeServer.q(r, "asset_uuid")));
        s.on("GET", "contract/v1/accounts/histories", (r, m, b) -> ledger(s.user(r), "CONTRACT", ExchangeServer.q(r, "currency")));
        s.on("GET", "uc/v2/me/mixin/transfers", (r, m, b) -> mixinLedger(mixinUser(s.user(r)), ExchangeServer.q(r, "binding_asset_guid"),
                ExchangeServer.q(r, "started_at"), ExchangeServer.q(r, "ended_at"), ExchangeServer.q(r, "direction"),
                Math.max(1, ExchangeServer.qi(r, "page")), Math.max(1, ExchangeServer.qi(r, "per_page"))));
        // deposit reminders and the account deposits go to
        s.on("GET", "ct/v1/me/subscriptions", (r, m, b) -> {
            JsonObject list = new JsonObject();
            list.add("subscriptions", subscriptions(s.user(r), null, null));
            return list;
        });
        s.on("POST", "ct/v1/me/subscriptions", (r, m, b) -> subscribe(s.user(r), b));
        s.on("DELETE", "ct/v1/me/subscriptions/([0-9]+)", (r, m, b) -> unsubscribe(s.user(r), Integer.parseInt(m.group(1))));
        s.on("GET", "ct/v1/me/subscriptions/([^/]+)/state", (r, m, b) -> {
            JsonArray mine = subscriptions(s.user(r), m.group(1), ExchangeServer.q(r, "tp"));
            JsonObject state = new JsonObject(), result = new JsonObject();
            state.addProperty("is_subscribed", mine.size() > 0);
            if (mine.size() > 0) state.add("subscription", mine.get(0));
            result.add("state", state);
            return result;
        });
        s.on("GET", "uc/v2/me/deposit_channels/([^/]+)", (r, m, b) -> depositChannel(s.user(r), m.group(1), null));
        s.on("PUT", "uc/v2/me/deposit_channels/([^/]+)", (r, m, b) -> depositChannel(s.user(r), m.group(1), Exchange.str(b, "account_type")));
        // whitelisted withdrawal addresses
        s.on("POST", "uc/v2/me/whitelist_addresses", (r, m, b) -> whitelist(s.accounts, s.user(r), b));
        s.on("DELETE", "uc/v2/me/whitelist_addresses/([^/]+)", (r, m, b) -> unlist(s.user(r), m.group(1)));
        // savings
        s.on("GET", "cf/v1/me/investments/profits", (r, m, b) -> profits(s.user(r), ExchangeServer.q(r, "asset_uuid")));
        s.on("GET", "cf/v1/me/investments/([0-9]+)/cancel/detail", (r, m, b) -> exitSettlement(s.user(r), Integer.parseInt(m.group(1))));
        s.on("POST", "cf/v1/me/investments/([0-9]+)/cancel", (r, m, b) -> {
            exit(s.user(r), Integer.parseInt(m.group(1)), Exchange.str(b, "cancel_type"));
            return new JsonObject();
        });
        s.on("PATCH", "cf/v1/me/investments/([0-9]+)", (r, m, b) -> {
            JsonObject investment = find(s.user(r), Integer.parseInt(m.group(1)));
            synchronized (exchange) {
                investment.addProperty("is_repeat", b.get("repeat").getAsBoolean());
            }
            return new JsonObject();
        });
    }

    private static String type(String path) {
        return path.equals("funding") ? "FUND" : path.toUpperCase(java.util.Locale.US);
    }

    /** The assets an account kind holds, as uc/v3/assets/accounts lists them. */
    private List<String> holds(String type) {
        List<String> symbols = new ArrayList<>();
        for (JsonElement e : exchange.assetAccounts().getAsJsonArray(type.toLowerCase(java.util.Locale.US))) symbols.add(e.getAsJsonObject().get("symbol").getAsString());
        return symbols;
    }

    private BigDecimal[] balance(String user, String type, String symbol) {
        return exchange.books.get(type).balance(user, symbol, null);
    }

    private BigDecimal worth(String user, String type) {
        BigDecimal total = BigDecimal.ZERO;
        for (String symbol : holds(type)) {
            BigDecimal[] b = balance(user, type, symbol);
            total = total.add(exchange.inBtc(symbol, b[0].add(b[1])));
        }
        return total.setScale(8, java.math.RoundingMode.DOWN);
    }

    /** The user's account of an asset in one account kind, as the spot account is served, with its worth in BTC. */
    private JsonObject account(String user, String type, String symbolOrUuid) {
        String symbol = exchange.symbolOf(symbolOrUuid);
        BigDecimal[] b = balance(user, type, symbol);
        JsonObject a = exchange.account(user, symbol);
        a.addProperty("balance", b[0].add(b[1]).toPlainString());
        a.addProperty("locked_balance", b[1].toPlainString());
        a.addProperty("available", b[0].toPlainString());
        a.addProperty("bonus_balance", "0");
        a.addProperty("estimated_btc", exchange.inBtc(symbol, b[0].add(b[1])).setScale(8, java.math.RoundingMode.DOWN).toPlainString());
        return a;
    }

    private JsonObject summary(String user) {
        String[][] keys = {{"SPOT", "spot"}, {"OTC", "otc"}, {"CONTRACT", "contract"}, {"FUND", "funding"}, {"MARGIN", "margin"}, {"COFFER", "coffer"}};
        JsonObject summary = new JsonObject(), total = new JsonObject();
        BigDecimal sum = BigDecimal.ZERO;
        for (String[] k : keys) {
            BigDecimal worth = worth(user, k[0]);
            JsonObject w = new JsonObject();
            w.addProperty("total_balance", worth.toPlainString());
            summary.add(k[1], w);
            sum = sum.add(worth);
        }
        total.addProperty("balance", sum.toPlainString());
        summary.add("total", total);
        return summary;
    }

    /** An account kind's accounts, each with its worth in BTC, and their total. */
    private JsonObject valuated(String user, String type) {
        JsonArray accounts = new JsonArray();
        for (String symbol : holds(type)) accounts.add(account(user, type, symbol));
        JsonObject result = new JsonObject(), summary = new JsonObject();
        summary.addProperty("total_balance", worth(user, type).toPlainString());
        if (type.equals("COFFER")) {
            // the savings' earnings, and what the active ones lend (their amounts), in BTC
            BigDecimal profit = BigDecimal.ZERO, lent = BigDecimal.ZERO;
            for (JsonElement e : exchange.investments(user, null, null).getAsJsonArray("investments")) {
                JsonObject i = e.getAsJsonObject();
                for (JsonElement p : i.getAsJsonArray("profits")) {
                    String symbol = p.getAsJsonObject().get("symbol").getAsString();
                    if (exchange.assets.containsKey(symbol)) profit = profit.add(exchange.inBtc(symbol, p.getAsJsonObject().get("amount").getAsBigDecimal()));
                }
                String status = i.get("status").getAsString();
                if (status.equals("ACTIVATED") || status.equals("COLLECTED")) {
                    lent = lent.add(exchange.inBtc(i.getAsJsonObject("asset").get("symbol").getAsString(), i.get("amount").getAsBigDecimal()));
                }
            }
            summary.addProperty("total_profit", profit.setScale(8, java.math.RoundingMode.DOWN).toPlainString());
            summary.addProperty("total_loan", lent.setScale(8, java.math.RoundingMode.DOWN).toPlainString());
        }
        result.add("accounts", accounts);
        result.add("summary", summary);
        return result;
    }

    /**
     * The contract account (its USDT cash: what orders and positions hold is locked) with the
     * margin, unrealized profit and value of ContractDesk's positions and the margin its orders hold,
     * in BTC in the summary.
     */
    private JsonObject contractSummary(String user) {
        JsonObject held = ((ContractDesk) exchange.books.get("CONTRACT")).accounts(user), cash = held.getAsJsonObject("cash");
        BigDecimal pnl = BigDecimal.ZERO, value = BigDecimal.ZERO;
        for (JsonElement e : held.getAsJsonArray("positions")) {
            pnl = pnl.add(e.getAsJsonObject().get("unrealizedPnl").getAsBigDecimal());
            value = value.add(e.getAsJsonObject().get("value").getAsBigDecimal());
        }
        JsonArray accounts = new JsonArray();
        for (String symbol : holds("CONTRACT")) {
            JsonObject a = account(user, "CONTRACT", symbol);
            a.addProperty("margin_balance", a.get("balance").getAsBigDecimal().add(pnl).toPlainString());
            a.add("order_margin", cash.get("orderMargin"));
            a.add("position_margin", cash.get("positionMargin"));
            a.addProperty("unrealized_pnl", pnl.toPlainString());
            accounts.add(a);
        }
        BigDecimal locked = BigDecimal.ZERO;
        for (String symbol : holds("CONTRACT")) locked = locked.add(exchange.inBtc(symbol, balance(user, "CONTRACT", symbol)[1]));
        JsonObject result = new JsonObject(), summary = new JsonObject();
        summary.addProperty("total_balance", worth(user, "CONTRACT").toPlainString());
        summary.addProperty("total_locked_balance", locked.setScale(8, java.math.RoundingMode.DOWN).toPlainString());
        summary.addProperty("total_position_value", exchange.inBtc("USDT", value).setScale(8, java.math.RoundingMode.DOWN).toPlainString());
        summary.addProperty("total_unrealized_pnl", exchange.inBtc("USDT", pnl).setScale(8, java.math.RoundingMode.DOWN).toPlainString());
        result.add("accounts", accounts);
        result.add("summary", summary);
        return result;
    }

    /** Each margin market's two assets with what can leave them (what is owed stays), of one market (uuid or name) unless absent. */
    private JsonArray marginBalances(String user, String market) {
        JsonArray list = new JsonArray();
        for (JsonElement name : exchange.seed.getAsJsonObject("margin").getAsJsonArray("pairs")) {
            JsonObject p = exchange.pair(name.getAsString());
            String uuid = p.get("uuid").getAsString();
            if (market != null && !market.isEmpty() && !market.equals(uuid) && !market.equals(name.getAsString())) continue;
            JsonObject balance = new JsonObject();
            balance.addProperty("market_uuid", uuid);
            for (String side : new String[]{"base", "quote"}) {
                String symbol = p.getAsJsonObject(side + "_asset").get("symbol").getAsString();
                JsonObject o = new JsonObject();
                o.addProperty("asset_symbol", symbol);
                o.add("asset_scale", exchange.assets.get(symbol).get("scale"));
                o.addProperty("transferable_amount", exchange.books.get("MARGIN").balance(user, symbol, uuid)[0].toPlainString());
                balance.add(side, o);
            }
            list.add(balance);
        }
        return list;
    }

    /**
     * The changes transfers made to the user's account of one kind, newest first, of one asset
     * (uuid or symbol) unless absent, in the shape the account's ledger screen reads.
     */
    private JsonArray ledger(String user, String type, String asset) {
        String symbol = asset == null || asset.isEmpty() ? null : exchange.symbolOf(asset);
        JsonArray list = new JsonArray();
        synchronized (exchange) {
            for (int i = exchange.transfers.size() - 1; i >= 0; i--) {
                JsonObject t = exchange.transfers.get(i);
                String tSymbol = t.getAsJsonObject("asset").get("symbol").getAsString();
                if (!t.get("user").getAsString().equals(user) || symbol != null && !symbol.equals(tSymbol)) continue;
                boolean out = type.equals(Exchange.str(t, "from_account_type"));
                if (!out && !type.equals(Exchange.str(t, "to_account_type"))) continue;
                String other = Exchange.str(t, out ? "to_account_type" : "from_account_type");
                BigDecimal delta = out ? t.get("amount").getAsBigDecimal().negate() : t.get("amount").getAsBigDecimal();
                String balance = t.get(out ? "from_balance" : "to_balance").getAsString(), time = t.get("transfered_at").getAsString();
                list.add(entry(type, i, tSymbol, t.getAsJsonObject("asset"), other, out, delta, balance, time));
            }
        }
        return list;
    }

    private static JsonObject entry(String type, int id, String symbol, JsonObject asset, String other, boolean out,
                                    BigDecimal delta, String balance, String time) {
        JsonObject e = new JsonObject();
        switch (type) {
            case "OTC": {
                // the categories the OTC ledger names: 1/2 fund, 5/6 spot, 7/8 margin, 9/10 coffer, 11/12 contract (in/out)
                int pair = other.equals("FUND") ? 1 : other.equals("SPOT") ? 5 : other.equals("MARGIN") ? 7 : other.equals("COFFER") ? 9 : 11;
                e.addProperty("id", String.valueOf(id + 1));
                e.addProperty("time", time);
                e.addProperty("symbol", symbol);
                e.addProperty("direction", out ? 2 : 1);
                e.addProperty("category", out ? pair + 1 : pair);
                e.addProperty("category_group_id", 1);
                e.addProperty("balance", balance);
                e.addProperty("delta_balance", delta.toPlainString());
                e.add("extra", new JsonObject());
                return e;
            }
            case "CONTRACT": {
                JsonObject meta = new JsonObject();
                meta.addProperty("caller", other);
                e.addProperty("id", String.valueOf(id + 1));
                e.addProperty("readableId", id + 1);
                e.addProperty("currency", symbol);
                e.addProperty("type", "TRANSFER");
                e.addProperty("time", time);
                e.addProperty("amount", delta);
                e.addProperty("balances", new BigDecimal(balance));
                e.addProperty("oldBalances", new BigDecimal(balance).subtract(delta));
                e.add("meta", meta);
                return e;
            }
            case "COFFER": {
                JsonObject reason = new JsonObject();
                reason.addProperty("remark", out ? "TRANSFER_OUT" : "TRANSFER_IN");
                e.add("asset", asset);
                e.addProperty("amount", delta.toPlainString());
                e.addProperty("balance", balance);
                e.addProperty("timestamp", time);
                e.addProperty("reason_type", "TRANSFER");
                e.add("reason", reason);
                e.addProperty("remark", out ? "TRANSFER_OUT" : "TRANSFER_IN");
                return e;
            }
            default: {
                e.addProperty("time", time);
                e.addProperty("symbol", symbol);
                e.addProperty("balance", balance);
                e.addProperty("delta_balance", delta.toPlainString());
                e.addProperty("memo", other);
                e.addProperty("kind", out ? "TRANSFEROUT" : "TRANSFERIN");
                e.addProperty("category", other.equals("SPOT") ? "TRADE" : other);
                return e;
            }
        }
    }

    private boolean authorized(String user) {
        return mixin.containsKey(user) && mixin.get(user).get("state").getAsString().equals("AUTHORIZED");
    }

    /** The user, whose Mixin wallet must be authorized. */
    private String mixinUser(String user) {
        if (!authorized(user)) throw new Exchange.Failure(403, 40352, "Mixin wallet not authorized");
        return user;
    }

    private synchronized BigDecimal mixinBalance(String user, String symbol) {
        JsonElement b = mixin.get(user).getAsJsonObject("balances").get(symbol);
        return b == null ? BigDecimal.ZERO : b.getAsBigDecimal();
    }

    /** An asset as the Mixin wallet binds it to the exchange's (the binding's guid is the asset's uuid). */
    private JsonObject binding(String symbol) {
        JsonObject a = exchange.asset(symbol), mixinAsset = new JsonObject(), binding = new JsonObject(), bound = new JsonObject();
        mixinAsset.addProperty("asset_id", "mixin-" + a.get("uuid").getAsString());
        mixinAsset.add("symbol", a.get("symbol"));
        mixinAsset.add("name", a.get("name"));
        mixinAsset.addProperty("icon_url", "");
        binding.add("guid", a.get("uuid"));
        binding.add("asset", a);
        binding.add("withdrawal_scale", a.get("scale"));
        bound.add("mixin_asset", mixinAsset);
        bound.add("binding_asset", binding);
        bound.addProperty("is_transferable", true);
        return bound;
    }

    private JsonObject mixinAccount(String user, String symbol) {
        JsonObject a = binding(symbol);
        BigDecimal balance = mixinBalance(user, symbol);
        a.addProperty("balance", balance.toPlainString());
        a.addProperty("estimated_btc", exchange.inBtc(symbol, balance).setScale(8, java.math.RoundingMode.DOWN).toPlainString());
        return a;
    }

    /** What the user's Mixin transfers of today (UTC) were worth, in BTC. */
    private synchronized BigDecimal usedToday(String user) {
        String today = Exchange.now().substring(0, 10);
        BigDecimal used = BigDecimal.ZERO;
        for (JsonObject t : mixinTransfers) {
            if (!t.get("user").getAsString().equals(user) || !t.get("created_at").getAsString().startsWith(today)) continue;
            used = used.add(exchange.inBtc(t.get("symbol").getAsString(), t.get("amount").getAsBigDecimal()));
        }
        return used.setScale(8, java.math.RoundingMode.DOWN);
    }

    /**
     * A transfer between the user's Mixin wallet and fund account: IN from the wallet to the fund
     * account, OUT the other way; within the wallet's daily quota, not past what the giving side holds.
     */
    private synchronized JsonObject mixinTransfer(String user, JsonObject in, String direction) {
        String symbol = exchange.symbolOf(Exchange.str(in, "binding_asset_guid"));
        BigDecimal amount = Exchange.num(in, "amount");
        if (amount.signum() <= 0) throw new Exchange.Failure(422, 30000, "Invalid amount");
        if (usedToday(user).add(exchange.inBtc(symbol, amount)).compareTo(mixin.get(user).get("daily_quota_btc").getAsBigDecimal()) > 0) {
            throw new Exchange.Failure(422, 30010, "Daily Mixin transfer quota exceeded");
        }
        BigDecimal wallet = mixinBalance(user, symbol).add(direction.equals("IN") ? amount.negate() : amount);
        if (wallet.signum() < 0) throw new Exchange.Failure(422, 30001, "Insufficient balance");
        exchange.books.get("FUND").move(user, symbol, null, direction.equals("IN") ? amount : amount.negate());
        mixin.get(user).getAsJsonObject("balances").addProperty(symbol, wallet.toPlainString());
        JsonObject t = new JsonObject();
        String now = Exchange.now();
        t.addProperty("id", "mt" + (mixinTransfers.size() + 1));
        t.addProperty("user", user);
        t.addProperty("symbol", symbol);
        t.addProperty("mixin_recipient_id", "mixin-" + user);
        t.addProperty("mixin_asset_id", "mixin-" + exchange.assets.get(symbol).get("uuid").getAsString());
        t.addProperty("amount", amount.toPlainString());
        t.addProperty("memo", "");
        t.addProperty("trace_id", in.has("guid") && !in.get("guid").isJsonNull() ? in.get("guid").getAsString() : java.util.UUID.randomUUID().toString());
        t.addProperty("created_at", now);
        t.addProperty("started_at", now);
        t.addProperty("completed_at", now);
        t.addProperty("direction", direction);
        t.addProperty("state", "CONFIRMED");
        mixinTransfers.add(t);
        return mixinView(t);
    }

    private JsonObject mixinView(JsonObject t) {
        JsonObject v = t.deepCopy();
        v.remove("user");
        v.remove("symbol");
        v.add("binding_mixin_asset", binding(t.get("symbol").getAsString()));
        return v;
    }

    /** The user's Mixin transfers, newest first, of one bound asset, time span and direction where given, a page of them. */
    private synchronized JsonObject mixinLedger(String user, String guid, String from, String to, String direction, int page, int perPage) {
        String symbol = guid == null || guid.isEmpty() ? null : exchange.symbolOf(guid);
        JsonArray all = new JsonArray();
        for (int i = mixinTransfers.size() - 1; i >= 0; i--) {
            JsonObject t = mixinTransfers.get(i);
            String at = t.get("created_at").getAsString();
            if (!t.get("user").getAsString().equals(user) || symbol != null && !symbol.equals(t.get("symbol").getAsString())) continue;
            if (direction != null && !direction.isEmpty() && !direction.equals(t.get("direction").getAsString())) continue;
            if (from != null && java.time.Instant.parse(at).isBefore(java.time.Instant.parse(from))) continue;
            if (to != null && java.time.Instant.parse(at).isAfter(java.time.Instant.parse(to))) continue;
            all.add(mixinView(t));
        }
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(all.size(), page * perPage); i++) items.add(all.get(i));
        JsonObject result = new JsonObject(), pagination = new JsonObject();
        pagination.addProperty("current_page", page);
        pagination.addProperty("per_page", perPage);
        pagination.addProperty("total_pages", (all.size() + perPage - 1) / perPage);
        pagination.addProperty("total_records", all.size());
        result.add("items", items);
        result.add("pagination", pagination);
        return result;
    }

    /** The user's reminders, of one chain (binding asset guid) and kind unless absent. */
    private synchronized JsonArray subscriptions(String user, String guid, String kind) {
        JsonArray list = new JsonArray();
        for (JsonObject sub : subscriptions) {
            if (!sub.get("user").getAsString().equals(user)) continue;
            if (guid != null && !guid.equals(sub.get("binding_asset_guid").getAsString())) continue;
            if (kind != null && !kind.isEmpty() && !kind.equals(sub.get("subscribe_type").getAsString())) continue;
            JsonObject v = sub.deepCopy();
            v.remove("user");
            list.add(v);
        }
        return list;
    }

    /** A reminder for a chain (its guid, as uc/v2/assets gives the asset's binding_gateways): one of each kind. */
    private synchronized JsonObject subscribe(String user, JsonObject in) {
        String guid = Exchange.str(in, "binding_asset_guid"), kind = Exchange.str(in, "subscribe_type");
        JsonObject display = null;
        for (String symbol : exchange.assets.keySet()) {
            for (JsonElement g : exchange.asset(symbol).getAsJsonArray("binding_gateways")) {
                if (g.getAsJsonObject().get("guid").getAsString().equals(guid)) display = g.getAsJsonObject();
            }
        }
        if (display == null) throw new Exchange.Failure(404, 40401, "No such asset");
        if (subscriptions(user, guid, kind).size() > 0) throw new Exchange.Failure(422, 30007, "Already subscribed");
        JsonObject sub = new JsonObject(), asset = new JsonObject();
        asset.add("display_name", display.get("display_name"));
        sub.addProperty("id", subscriptions.isEmpty() ? 1 : subscriptions.get(subscriptions.size() - 1).get("id").getAsInt() + 1);
        sub.addProperty("binding_asset_guid", guid);
        sub.add("binding_asset", asset);
        sub.addProperty("subscribe_type", kind);
        sub.addProperty("channel", in.has("channel") ? in.get("channel").getAsString() : "EMAIL");
        sub.addProperty("user", user);
        subscriptions.add(sub);
        return new JsonObject();
    }

    private synchronized JsonObject unsubscribe(String user, int id) {
        if (!subscriptions.removeIf(sub -> sub.get("user").getAsString().equals(user) && sub.get("id").getAsInt() == id)) {
            throw new Exchange.Failure(404, 40405, "No such subscription");
        }
        return new JsonObject();
    }

    private synchronized JsonObject depositChannel(String user, String asset, String accountType) {
        String key = user + " " + exchange.symbolOf(asset);
        if (accountType != null) {
            if (!accountType.equals("SPOT") && !accountType.equals("FUNDING")) throw new Exchange.Failure(422, 30000, "Invalid account_type");
            depositChannels.put(key, accountType);
        }
        JsonObject channel = new JsonObject();
        channel.addProperty("account_type", depositChannels.getOrDefault(key, "SPOT"));
        return channel;
    }

    /** Adds an address to the user's whitelist (kept by Exchange, which withdrawals check), with the user's asset PIN and second factor. */
    private JsonObject whitelist(AccountDesk accounts, String user, JsonObject in) {
        JsonObject u = exchange.users.get(user);
        if (!u.has("asset_pin") || !in.has("pin") || !u.get("asset_pin").equals(in.get("pin"))) {
            throw new Exchange.Failure(422, 40104, "Wrong asset PIN");
        }
        accounts.checkTwoFa(u, in);
        String symbol = exchange.symbolOf(Exchange.str(in, "asset_uuid"));
        String address = Exchange.str(in, "address").trim();
        if (address.isEmpty()) throw new Exchange.Failure(422, 30000, "Invalid address");
        JsonObject a = new JsonObject();
        synchronized (exchange) {
            a.addProperty("id", "w" + (exchange.whitelist.size() + 1) + "-" + System.nanoTime());
            a.addProperty("customer_id", user);
            a.add("asset_uuid", exchange.assets.get(symbol).get("uuid"));
            a.addProperty("tag", in.has("tag") && !in.get("tag").isJsonNull() ? in.get("tag").getAsString() : "");
            a.addProperty("address", address);
            a.addProperty("memo", in.has("memo") && !in.get("memo").isJsonNull() ? in.get("memo").getAsString() : "");
            a.addProperty("gateway_name", in.has("gateway_name") && !in.get("gateway_name").isJsonNull() ? in.get("gateway_name").getAsString() : symbol);
            a.addProperty("created_at", Exchange.now());
            a.addProperty("user", user);
            exchange.whitelist.add(a);
        }
        JsonObject v = a.deepCopy();
        v.remove("user");
        return v;
    }

    private JsonObject unlist(String user, String id) {
        synchronized (exchange) {
            for (JsonObject a : exchange.whitelist) {
                if (a.get("id").getAsString().equals(id) && a.get("user").getAsString().equals(user)) {
                    exchange.whitelist.remove(a);
                    JsonObject v = a.deepCopy();
                    v.remove("user");
                    return v;
                }
            }
        }
        throw new Exchange.Failure(404, 40406, "No such address");
    }

    /** The user's savings entry itself (Exchange serves copies). */
    private JsonObject find(String user, int id) {
        synchronized (exchange) {
            for (JsonObject i : exchange.investments) {
                if (i.get("user").getAsString().equals(user) && i.get("id").getAsInt() == id) return i;
            }
        }
        throw new Exchange.Failure(404, 40404, "No such investment");
    }

    /**
     * What a savings entry has earned by now: each of its profits (what its whole term earns) in
     * the share of the term's whole days gone by (it earns once a day), cut to the asset's scale.
     */
    private JsonArray earned(JsonObject i) {
        long day = 86_400_000L, start = java.time.Instant.parse(i.get("started_at").getAsString()).toEpochMilli();
        long end = java.time.Instant.parse(i.get("ended_at").getAsString()).toEpochMilli();
        long gone = Math.max(0, Math.min(end - start, System.currentTimeMillis() - start)) / day * day;
        JsonArray profits = new JsonArray();
        for (JsonElement p : i.getAsJsonArray("profits")) {
            String symbol = p.getAsJsonObject().get("symbol").getAsString();
            int scale = exchange.assets.containsKey(symbol) ? exchange.assets.get(symbol).get("scale").getAsInt() : 8;
            BigDecimal amount = p.getAsJsonObject().get("amount").getAsBigDecimal().multiply(BigDecimal.valueOf(gone))
                    .divide(BigDecimal.valueOf(Math.max(1, end - start)), scale, java.math.RoundingMode.DOWN);
            JsonObject profit = new JsonObject();
            profit.addProperty("symbol", symbol);
            profit.addProperty("amount", amount.stripTrailingZeros().toPlainString());
            profits.add(profit);
        }
        return profits;
    }

    /** What leaving a savings entry now settles (its amount and what it has earned) and what staying to its end does. */
    private JsonObject exitSettlement(String user, int id) {
        JsonObject i = find(user, id), settlement = new JsonObject();
        synchronized (exchange) {
            JsonArray profits = new JsonArray();
            for (JsonElement p : i.getAsJsonArray("profits")) {
                JsonObject profit = new JsonObject();
                profit.add("symbol", p.getAsJsonObject().get("symbol"));
                profit.add("amount", p.getAsJsonObject().get("amount"));
                profits.add(profit);
            }
            settlement.add("asset_symbol", i.getAsJsonObject("asset").get("symbol"));
            settlement.add("amount", i.get("amount"));
            settlement.add("exit_damage", i.get("exit_damages"));
            settlement.add("exit_profits", earned(i));
            settlement.add("expire_profits", profits);
        }
        return settlement;
    }

    /**
     * Leaves an active savings entry (CANCEL, or QUICK_CANCEL where the pool allows it): its amount,
     * less the exit damages, and what it has earned go to the user's coffer account, and its profits
     * become what it earned.
     */
    private void exit(String user, int id, String cancelType) {
        JsonObject i = find(user, id);
        JsonArray earned;
        synchronized (exchange) {
            JsonObject pool = i.getAsJsonObject("mining_pool_detail");
            String status = i.get("status").getAsString();
            if (!status.equals("ACTIVATED") && !status.equals("COLLECTED")) throw new Exchange.Failure(422, 60001, "Not active");
            boolean quick = cancelType.equals("QUICK_CANCEL");
            if (!pool.get(quick ? "is_quick_cancelable" : "is_cancelable").getAsBoolean()) throw new Exchange.Failure(422, 60002, "Not cancelable");
            earned = earned(i);
            for (int k = 0; k < earned.size(); k++) {
                i.getAsJsonArray("profits").get(k).getAsJsonObject().add("amount", earned.get(k).getAsJsonObject().get("amount"));
            }
            i.addProperty("status", quick ? "QUICK_CANCELLED" : "CANCELLED");
        }
        Exchange.Book coffer = exchange.books.get("COFFER");
        coffer.move(user, i.getAsJsonObject("asset").get("symbol").getAsString(), null,
                i.get("amount").getAsBigDecimal().subtract(i.get("exit_damages").getAsBigDecimal()));
        for (JsonElement p : earned) {
            String symbol = p.getAsJsonObject().get("symbol").getAsString();
            if (exchange.assets.containsKey(symbol)) coffer.move(user, symbol, null, p.getAsJsonObject().get("amount").getAsBigDecimal());
        }
    }

    /** The user's savings earnings, newest first, of one asset unless absent. */
    private JsonObject profits(String user, String assetUuid) {
        JsonArray list = new JsonArray();
        JsonArray mine = exchange.investments(user, assetUuid, null).getAsJsonArray("investments");
        for (JsonElement e : mine) {
            JsonObject i = e.getAsJsonObject();
            for (JsonElement p : i.getAsJsonArray("profits")) {
                String status = i.get("status").getAsString();
                JsonObject row = new JsonObject();
                row.add("id", i.get("id"));
                row.add("created_at", i.get("started_at"));
                row.add("updated_at", i.get("distributed_at"));
                row.add("asset_uuid", i.getAsJsonObject("asset").get("uuid"));
                row.add("asset_symbol", p.getAsJsonObject().get("symbol"));
                row.add("amount", p.getAsJsonObject().get("amount"));
                row.addProperty("period", i.get("invest_period").getAsString());
                row.add("exact_rate", p.getAsJsonObject().get("rate"));
                row.add("end_at", i.get("ended_at"));
                row.addProperty("reason", status.equals("FINISHED") ? "Finished" : status.equals("CANCELLED") ? "Cancelled"
                        : status.equals("QUICK_CANCELLED") ? "QuickCancelled" : "Daily");
                list.add(row);
            }
        }
        JsonObject result = new JsonObject();
        result.add("investment_profits", list);
        return result;
    }
}
