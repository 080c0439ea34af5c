/*
 * Stand-in for the exchange's margin (borrow and repay) service, which can't be had here: the
 * routes under https://{api host}/api/mg/v1/, served by ExchangeServer. The margin markets and
 * each asset's loan limits and daily rate are seeded from "margin" in stubs/standin/exchange.json;
 * each user keeps, per margin market and asset, a margin balance and the amount owed. A loan adds
 * to both; a repayment takes from both, oldest loan first, and is kept with the part of each loan
 * it paid, listed newest first by market or by loan, a page of "limit" rows after the row whose
 * id is "page_token". Each loan and repayment also changes the margin balance: these changes are
 * kept in a ledger, with the balance they leave, listed newest first by market, asset and kind in
 * the same pages. The margin accounts (acct/v1/me/margin/accounts by market_uuid, and
 * summary_accounts with the totals in BTC) show each market's base and quote balance and loan, the
 * risk rate being what the account holds over what it owes, both in BTC, and the price at which that
 * falls to the market's liquidation risk rate. Margin orders (Exchange) lock and settle the margin
 * balances; the spot socket pushes these accounts. No interest accrues here.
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
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

class MarginDesk implements Exchange.Book {

    private final Exchange exchange;
    private final JsonObject margin;
    /** "user market symbol" -> {available, owed, locked} */
    private final Map<String, BigDecimal[]> accounts = new LinkedHashMap<>();
    private final List<JsonObject> loans = new ArrayList<>();
    private final List<JsonObject> repayments = new ArrayList<>();
    /** each change of a margin balance, oldest first */
    private final List<JsonObject> ledger = new ArrayList<>();

    MarginDesk(Exchange exchange) {
        this.exchange = exchange;
        this.margin = exchange.seed.getAsJsonObject("margin");
        exchange.books.put("MARGIN", this);
        exchange.margin = this;
    }

    /** A margin market's side of a transfer between the user's accounts: what is owed stays in the account. */
    public synchronized BigDecimal move(String user, String symbol, String marketUuid, BigDecimal delta) {
        if (marketUuid == null) throw new Exchange.Failure(422, 30000, "Missing market_uuid");
        String[] ms = marketAndSymbol(marketUuid, symbol);
        BigDecimal[] a = account(user, ms);
        if (a[0].subtract(a[1]).add(delta).signum() < 0) throw new Exchange.Failure(422, 50014, "Insufficient margin balance");
        a[0] = a[0].add(delta);
        entry(user, ms, delta, a[0].add(a[2]), delta.signum() < 0 ? "TransferOut" : "TransferIn", "TRANSFER");
        return a[0].add(a[2]);
    }

    /** Free: what orders don't hold, less what is owed; locked: the rest. */
    public synchronized BigDecimal[] balance(String user, String symbol, String marketUuid) {
        BigDecimal available = BigDecimal.ZERO, held = BigDecimal.ZERO, owed = BigDecimal.ZERO;
        for (Map.Entry<String, BigDecimal[]> e : accounts.entrySet()) {
            String[] k = e.getKey().split(" ");
            if (!k[0].equals(user) || !k[2].equals(symbol) || marketUuid != null && !k[1].equals(marketUuid)) continue;
            available = available.add(e.getValue()[0]);
            held = held.add(e.getValue()[0]).add(e.getValue()[2]);
            owed = owed.add(e.getValue()[1]);
        }
        BigDecimal free = available.subtract(owed).max(BigDecimal.ZERO);
        return new BigDecimal[]{free, held.subtract(free)};
    }

    void routes(ExchangeServer s) {
        s.on("GET", "mg/v1/asset_pairs", (r, m, b) -> markets(ExchangeServer.q(r, "asset_pair_uuid")));
        s.on("GET", "mg/v1/me/loan/info", (r, m, b) -> loanInfo(s.user(r), ExchangeServer.q(r, "market_uuid"), ExchangeServer.q(r, "asset_uuid")));
        s.on("POST", "mg/v1/me/loan", (r, m, b) -> {
            borrow(s.user(r), Exchange.str(b, "market_uuid"), Exchange.str(b, "asset_uuid"), Exchange.num(b, "amount"));
            exchange.tell("accounts", s.user(r), Exchange.str(b, "market_uuid"));
            return new JsonObject();
        });
        s.on("GET", "mg/v1/me/loan/repayments/info", (r, m, b) -> repaymentInfo(s.user(r), ExchangeServer.q(r, "market_uuid"), ExchangeServer.q(r, "asset_uuid")));
        s.on("POST", "mg/v1/me/loan/repayments", (r, m, b) -> {
            repay(s.user(r), Exchange.str(b, "market_uuid"), Exchange.str(b, "asset_uuid"), Exchange.num(b, "amount"));
            exchange.tell("accounts", s.user(r), Exchange.str(b, "market_uuid"));
            return new JsonObject();
        });
        s.on("GET", "mg/v1/me/loan/repayments", (r, m, b) -> repayments(s.user(r), ExchangeServer.q(r, "market_uuid"), null,
                ExchangeServer.qi(r, "limit"), ExchangeServer.q(r, "page_token")));
        s.on("GET", "mg/v1/me/loan/orders/([^/]+)/repayments", (r, m, b) -> repayments(s.user(r), null, m.group(1),
                ExchangeServer.qi(r, "limit"), ExchangeServer.q(r, "page_token")));
        s.on("GET", "mg/v1/me/account/details", (r, m, b) -> details(s.user(r), ExchangeServer.q(r, "market_uuid"), ExchangeServer.q(r, "asset_uuid"),
                ExchangeServer.q(r, "kind"), ExchangeServer.qi(r, "limit"), ExchangeServer.q(r, "page_token")));
        s.on("GET", "acct/v1/me/margin/accounts", (r, m, b) -> marginAccounts(s.user(r), ExchangeServer.q(r, "market_uuid")));
        s.on("GET", "acct/v1/me/margin/summary_accounts", (r, m, b) -> marginAccounts(s.user(r), null));
        s.on("GET", "mg/v1/me/loan/orders", (r, m, b) -> loans(s.user(r), ExchangeServer.q(r, "market_uuid"), ExchangeServer.q(r, "status")));
    }

    private JsonArray markets(String pairUuid) {
        JsonArray list = new JsonArray();
        for (JsonElement name : margin.getAsJsonArray("pairs")) {
            JsonObject p = exchange.pair(name.getAsString());
            if (pairUuid != null && !pairUuid.isEmpty() && !pairUuid.equals(p.get("uuid").getAsString())) continue;
            p.add("leverage", margin.get("leverage"));
            p.addProperty("liquidation_risk_rate", "1.1");
            list.add(p);
        }
        return list;
    }

    /** The margin market and the symbol of one of its two assets, or 404. */
    private String[] marketAndSymbol(String marketUuid, String assetUuid) {
        for (JsonElement e : markets(marketUuid)) {
            JsonObject p = e.getAsJsonObject();
            String symbol = exchange.symbolOf(assetUuid);
            if (symbol.equals(p.getAsJsonObject("base_asset").get("symbol").getAsString())
                    || symbol.equals(p.getAsJsonObject("quote_asset").get("symbol").getAsString())) {
                return new String[]{p.get("uuid").getAsString(), symbol};
            }
        }
        throw new Exchange.Failure(404, 50001, "No such margin market or asset");
    }

    private BigDecimal[] account(String user, String[] ms) {
        return accounts.computeIfAbsent(user + " " + ms[0] + " " + ms[1], k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
    }

    /** Moves a margin order's funds in the user's margin account of the market (Exchange.placeOrder, cancelOrder). */
    synchronized void move(String user, String marketUuid, String symbol, BigDecimal available, BigDecimal locked) {
        BigDecimal[] a = account(user, marketAndSymbol(marketUuid, exchange.assets.get(symbol).get("uuid").getAsString()));
        if (a[0].add(available).signum() < 0 || a[2].add(locked).signum() < 0) throw new Exchange.Failure(422, 30001, "Insufficient balance");
        a[0] = a[0].add(available);
        a[2] = a[2].add(locked);
    }

    private JsonObject limits(String symbol) {
        return margin.getAsJsonObject("loans").getAsJsonObject(symbol);
    }

    private synchronized JsonObject loanInfo(String user, String marketUuid, String assetUuid) {
        String[] ms = marketAndSymbol(marketUuid, assetUuid);
        JsonObject l = limits(ms[1]), info = new JsonObject();
        BigDecimal owed = account(user, ms)[1];
        info.add("min_amount", l.get("min"));
        info.addProperty("max_amount", l.get("max").getAsBigDecimal().subtract(owed).toPlainString());
        info.addProperty("loaned_amount", owed.toPlainString());
        info.add("rate", l.get("rate"));
        info.addProperty("discount", "1");
        info.add("precision", exchange.assets.get(ms[1]).get("scale"));
        return info;
    }

    private synchronized void borrow(String user, String marketUuid, String assetUuid, BigDecimal amount) {
        String[] ms = marketAndSymbol(marketUuid, assetUuid);
        JsonObject l = limits(ms[1]);
        BigDecimal[] a = account(user, ms);
        if (amount.compareTo(l.get("min").getAsBigDecimal()) < 0) throw new Exchange.Failure(422, 50003, "Below the minimum loan");
        if (a[1].add(amount).compareTo(l.get("max").getAsBigDecimal()) > 0) throw new Exchange.Failure(422, 50004, "Above the maximum loan");
        a[0] = a[0].add(amount);
        a[1] = a[1].add(amount);
        JsonObject loan = new JsonObject();
        loan.addProperty("id", String.valueOf(loans.size() + 1));
        loan.addProperty("user", user);
        loan.addProperty("market_uuid", ms[0]);
        loan.addProperty("asset_symbol", ms[1]);
        loan.addProperty("amount", amount.toPlainString());
        loan.addProperty("repaid_amount", "0");
        loan.addProperty("interest", "0");
        loan.addProperty("status", "Accrual");
        loan.addProperty("created_at", Exchange.now());
        loan.add("interest_rate", l.get("rate"));
        loan.addProperty("discount", "1");
        loans.add(loan);
        entry(user, ms, amount, a[0].add(a[2]), "Loan", "LOAN_IN");
    }

    private synchronized JsonObject repaymentInfo(String user, String marketUuid, String assetUuid) {
        String[] ms = marketAndSymbol(marketUuid, assetUuid);
        BigDecimal[] a = account(user, ms);
        JsonObject info = new JsonObject();
        info.addProperty("loaned_amount", a[1].toPlainString());
        info.addProperty("interest_amount", "0");
        info.addProperty("available_amount", a[0].toPlainString());
        info.add("precision", exchange.assets.get(ms[1]).get("scale"));
        return info;
    }

    private synchronized void repay(String user, String marketUuid, String assetUuid, BigDecimal amount) {
        String[] ms = marketAndSymbol(marketUuid, assetUuid);
        BigDecimal[] a = account(user, ms);
        if (a[1].signum() == 0) throw new Exchange.Failure(422, 50006, "Nothing to repay");
        if (amount.signum() <= 0 || amount.compareTo(a[1]) > 0) throw new Exchange.Failure(422, 30002, "Invalid amount");
        if (amount.compareTo(a[0]) > 0) throw new Exchange.Failure(422, 50014, "Insufficient margin balance");
        a[0] = a[0].subtract(amount);
        a[1] = a[1].subtract(amount);
        BigDecimal left = amount;
        JsonObject parts = new JsonObject();
        for (JsonObject loan : loans) {
            if (left.signum() == 0) break;
            if (!loan.get("user").getAsString().equals(user) || !loan.get("market_uuid").getAsString().equals(ms[0])
                    || !loan.get("asset_symbol").getAsString().equals(ms[1]) || !loan.get("status").getAsString().equals("Accrual")) continue;
            BigDecimal repaid = loan.get("repaid_amount").getAsBigDecimal(), open = loan.get("amount").getAsBigDecimal().subtract(repaid);
            BigDecimal part = open.min(left);
            loan.addProperty("repaid_amount", repaid.add(part).toPlainString());
            if (part.compareTo(open) == 0) loan.addProperty("status", "Cleared");
            parts.addProperty(loan.get("id").getAsString(), part.toPlainString());
            left = left.subtract(part);
        }
        JsonObject repayment = new JsonObject();
        repayment.addProperty("id", String.valueOf(repayments.size() + 1));
        repayment.addProperty("user", user);
        repayment.addProperty("market_uuid", ms[0]);
        repayment.addProperty("asset_symbol", ms[1]);
        repayment.addProperty("amount", amount.toPlainString());
        repayment.addProperty("kind", "ManualPrincipal");
        repayment.addProperty("created_at", Exchange.now());
        repayment.add("parts", parts);
        repayments.add(repayment);
        entry(user, ms, amount.negate(), a[0].add(a[2]), "RepayPrincipal", "LOAN_REPAY_PRINCIPAL");
    }

    /** Writes a change of a margin balance to the ledger, with the balance it leaves. */
    private void entry(String user, String[] ms, BigDecimal delta, BigDecimal balance, String kind, String memo) {
        JsonObject e = new JsonObject();
        e.addProperty("id", String.valueOf(ledger.size() + 1));
        e.addProperty("user", user);
        e.addProperty("market_uuid", ms[0]);
        e.add("market_name", exchange.pair(ms[0]).get("name"));
        e.addProperty("asset_symbol", ms[1]);
        e.add("scale", exchange.assets.get(ms[1]).get("scale"));
        e.addProperty("amount", delta.toPlainString());
        e.addProperty("balance", balance.toPlainString());
        e.addProperty("kind", kind);
        e.addProperty("memo", memo);
        e.addProperty("time", Exchange.now());
        ledger.add(e);
    }

    /** The user's margin balance changes, newest first, of one market, asset and kind unless absent. */
    private synchronized JsonArray details(String user, String marketUuid, String assetUuid, String kind, int limit, String pageToken) {
        String symbol = assetUuid == null || assetUuid.isEmpty() ? null : exchange.symbolOf(assetUuid);
        return page(ledger, limit, pageToken, e -> e.get("user").getAsString().equals(user)
                && (marketUuid == null || marketUuid.isEmpty() || e.get("market_uuid").getAsString().equals(marketUuid))
                && (symbol == null || e.get("asset_symbol").getAsString().equals(symbol))
                && (kind == null || kind.isEmpty() || e.get("kind").getAsString().equals(kind)), e -> {
            JsonObject v = e.deepCopy();
            v.remove("user");
            return v;
        });
    }

    /** The user's repayments of a market, or the parts paid of one loan, newest first. */
    private synchronized JsonArray repayments(String user, String marketUuid, String loanId, int limit, String pageToken) {
        return page(repayments, limit, pageToken, repayment -> repayment.get("user").getAsString().equals(user)
                && (marketUuid == null || marketUuid.isEmpty() || repayment.get("market_uuid").getAsString().equals(marketUuid))
                && (loanId == null || repayment.getAsJsonObject("parts").has(loanId)), repayment -> {
            JsonObject v = repayment.deepCopy();
            if (loanId != null) v.add("amount", repayment.getAsJsonObject("parts").get(loanId));
            v.remove("user");
            v.remove("parts");
            return v;
        });
    }

    /**
     * A page of rows, newest first: those the filter keeps, older than the row whose id is pageToken (all rows
     * when absent), at most limit of them (all when 0), each as shown.
     */
    private static JsonArray page(List<JsonObject> rows, int limit, String pageToken,
                                  Predicate<JsonObject> keep, UnaryOperator<JsonObject> shown) {
        JsonArray list = new JsonArray();
        int from = pageToken == null || pageToken.isEmpty() ? rows.size() : Integer.parseInt(pageToken) - 1;
        for (int i = from - 1; i >= 0 && (limit <= 0 || list.size() < limit); i--) {
            if (keep.test(rows.get(i))) list.add(shown.apply(rows.get(i)));
        }
        return list;
    }

    /** The user's margin accounts, of one market unless absent, and their totals in BTC. */
    synchronized JsonObject marginAccounts(String user, String marketUuid) {
        JsonArray list = new JsonArray();
        BigDecimal totalBalance = BigDecimal.ZERO, totalLoan = BigDecimal.ZERO;
        for (JsonElement e : markets(marketUuid)) {
            JsonObject p = e.getAsJsonObject(), a = new JsonObject();
            BigDecimal held = BigDecimal.ZERO, owed = BigDecimal.ZERO;
            a.add("market_uuid", p.get("uuid"));
            a.add("market_name", p.get("name"));
            a.add("leverage", p.get("leverage"));
            BigDecimal[][] sides = new BigDecimal[2][];
            for (String side : new String[]{"base", "quote"}) {
                String symbol = p.getAsJsonObject(side + "_asset").get("symbol").getAsString();
                BigDecimal[] b = accounts.getOrDefault(user + " " + p.get("uuid").getAsString() + " " + symbol,
                        new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
                JsonObject asset = p.getAsJsonObject(side + "_asset").deepCopy(), o = new JsonObject();
                asset.add("scale", exchange.assets.get(symbol).get("scale"));
                o.add("asset", asset);
                o.addProperty("balance", b[0].add(b[2]).toPlainString());
                o.addProperty("locked_balance", b[2].toPlainString());
                o.addProperty("loan_balance", b[1].toPlainString());
                o.addProperty("interest", "0");
                o.addProperty("risk_state", "NORMAL");
                a.add(side, o);
                held = held.add(exchange.inBtc(symbol, b[0].add(b[2])));
                owed = owed.add(exchange.inBtc(symbol, b[1]));
                sides[side.equals("base") ? 0 : 1] = new BigDecimal[]{b[0].add(b[2]), b[1]};
            }
            // the price at which held over owed, both in quote, falls to the liquidation risk rate; 0 when none
            BigDecimal rate = p.get("liquidation_risk_rate").getAsBigDecimal(), room = sides[0][0].subtract(rate.multiply(sides[0][1]));
            BigDecimal liquidation = room.signum() == 0 ? BigDecimal.ZERO
                    : rate.multiply(sides[1][1]).subtract(sides[1][0]).divide(room, p.get("quote_scale").getAsInt(), java.math.RoundingMode.DOWN);
            a.addProperty("liquidation_price", liquidation.max(BigDecimal.ZERO).toPlainString());
            a.addProperty("risk_rate", owed.signum() == 0 ? "0" : held.divide(owed, 4, java.math.RoundingMode.DOWN).toPlainString());
            a.addProperty("estimated_btc", held.toPlainString());
            list.add(a);
            totalBalance = totalBalance.add(held);
            totalLoan = totalLoan.add(owed);
        }
        JsonObject summary = new JsonObject(), overview = new JsonObject();
        summary.addProperty("total_balance", totalBalance.toPlainString());
        summary.addProperty("total_loan", totalLoan.toPlainString());
        overview.add("accounts", list);
        overview.add("summary", summary);
        return overview;
    }

    private synchronized JsonArray loans(String user, String marketUuid, String status) {
        JsonArray list = new JsonArray();
        for (int i = loans.size() - 1; i >= 0; i--) {
            JsonObject loan = loans.get(i);
            if (!loan.get("user").getAsString().equals(user)) continue;
            if (marketUuid != null && !marketUuid.isEmpty() && !loan.get("market_uuid").getAsString().equals(marketUuid)) continue;
            if (status != null && !status.isEmpty() && !loan.get("status").getAsString().equals(status)) continue;
            JsonObject v = loan.deepCopy();
            v.remove("user");
            list.add(v);
        }
        return list;
    }
}
