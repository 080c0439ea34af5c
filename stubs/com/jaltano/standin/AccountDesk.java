/*
 * Stand-in for the exchange's account centre, served by ExchangeServer under /api/uc/...:
 * verification channels and the codes sent to an e-mail or mobile (kept here, read back by a
 * test as a user reads the message), login password change, Google Authenticator binding (the
 * codes are TOTP of the bound secret, RFC 6238) and the second step it adds to a login, asset
 * PIN freezing state, web login tickets confirmed from the app, the contract and leverage
 * agreements, the sign-up code check, a new mobile bound, and the KYC identity and advanced KYC's
 * upload tokens. Its state sits on the user objects of Exchange, which the profile reads.
 */
package com.jaltano.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.RecordedRequest;

public class AccountDesk {

    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private final Exchange exchange;
    private final SecureRandom random = new SecureRandom();
    /** e-mail or mobile -> the last code sent to it, kept until it is used right or a new one is sent */
    private final Map<String, String> codes = new LinkedHashMap<>();
    /** user -> the secret handed out for binding, not yet bound */
    private final Map<String, String> pendingSecrets = new LinkedHashMap<>();
    /** verification token of a login waiting for its second step -> user */
    private final Map<String, String> pendingLogins = new LinkedHashMap<>();
    /** guid -> web login ticket: user, device, state */
    private final Map<String, JsonObject> tickets = new LinkedHashMap<>();

    AccountDesk(Exchange exchange) {
        this.exchange = exchange;
    }

    void routes(ExchangeServer s) {
        s.on("GET", "uc/v2/verifications", (r, m, b) -> channels(who(r, ExchangeServer.q(r, "identity"))));
        s.on("POST", "uc/v2/verifications", (r, m, b) -> send(r, b));
        s.on("PATCH", "uc/v2/verifications/verify", (r, m, b) -> verifyCode(b));
        s.on("PATCH", "uc/v2/me/verifications/verify", (r, m, b) -> verifyMyCode(exchange.users.get(s.user(r)), b));
        s.on("PUT", "uc/v2/me/password", (r, m, b) -> changePassword(s.user(r), b));
        s.on("POST", "uc/v2/reset/password", (r, m, b) -> resetPassword(b));
        s.on("POST", "uc/v2/me/mobile", (r, m, b) -> changeMobile(s.user(r), b));
        s.on("PUT", "uc/v2/me/mobile", (r, m, b) -> changeMobile(s.user(r), b));
        s.on("POST", "uc/v2/me/otp", (r, m, b) -> newSecret(s.user(r)));
        s.on("PUT", "uc/v2/me/otp", (r, m, b) -> bindOtp(s.user(r), b));
        s.on("GET", "uc/v2/me/asset_pin_freezing", (r, m, b) -> {
            s.user(r);
            JsonObject f = new JsonObject();
            f.addProperty("remain_times", 5);
            return f;
        });
        s.on("PATCH", "uc/v2/me/login_tickets/([^/]+)", (r, m, b) -> ticketDevice(ticket(s.user(r), m.group(1))));
        s.on("PATCH", "uc/v2/me/login_tickets/([^/]+)/(confirm|reject)", (r, m, b) -> {
            String user = s.user(r);
            synchronized (this) {
                ticket(user, m.group(1)).addProperty("state", m.group(2) + "ed");
            }
            return new JsonObject();
        });
        s.on("PUT", "uc/v2/me/(contract|leverage)_agreement_status", (r, m, b) -> {
            JsonObject u = exchange.users.get(s.user(r));
            synchronized (exchange) {
                u.addProperty(m.group(1) + "_agreement_status", "AGREED");
            }
            return new JsonObject();
        });
        s.on("GET", "uc/v2/me/identity", (r, m, b) -> identity(s.user(r)));
        s.on("PUT", "uc/v3/kyc/basic/identity", (r, m, b) -> submitIdentity(s.user(r), b));
        s.on("POST", "uc/v3/kyc/advanced/start", (r, m, b) -> startAdvancedKyc(s.user(r)));
    }

    // ---- verification codes ------------------------------------------------------------------

    /** The signed-in user, else the one the identity (e-mail or mobile) names. */
    private JsonObject who(RecordedRequest r, String identity) {
        String auth = r.getHeader("Authorization");
        if (auth != null) {
            try {
                return exchange.users.get(exchange.userOf(auth));
            } catch (Exchange.Failure signedOut) {
                // not signed in: the identity names the account
            }
        }
        JsonObject u = identity == null ? null : named(identity);
        synchronized (this) {
            if (u == null && pendingLogins.containsKey(identity)) u = exchange.users.get(pendingLogins.get(identity));
        }
        if (u == null) throw new Exchange.Failure(404, 40007, "Account not found");
        return u;
    }

    /** The account an e-mail or mobile belongs to, or null. */
    private JsonObject named(String identity) {
        for (JsonObject u : exchange.users.values()) {
            if (identity.equalsIgnoreCase(u.get("email").getAsString()) || u.has("mobile") && identity.equals(u.get("mobile").getAsString())) return u;
        }
        return null;
    }

    /** A string member of a request body, "" when absent or null. */
    private static String text(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : "";
    }

    private static JsonArray channels(JsonObject u) {
        JsonArray list = new JsonArray();
        if (u.has("mobile")) list.add(channel("SMS", mask(u.get("mobile").getAsString())));
        if (u.has("email")) list.add(channel("EMAIL", mask(u.get("email").getAsString())));
        if (u.has("otp_secret")) list.add(channel("GA", null));
        return list;
    }

    private static JsonObject channel(String symbol, String prompt) {
        JsonObject c = new JsonObject();
        c.addProperty("symbol", symbol);
        c.addProperty("prompt", prompt);
        return c;
    }

    private static String mask(String s) {
        int at = s.indexOf('@'), keep = at > 0 ? Math.min(3, at) : 3;
        return s.substring(0, keep) + "****" + (at > 0 ? s.substring(at) : s.substring(Math.max(keep, s.length() - 4)));
    }

    /**
     * Sends a code by SMS or e-mail. The address in the request gets it when it is a new one (to be
     * bound); when it names an account, or is left blank (the account then named by the session or
     * by "token"), the account's own phone or e-mail gets it.
     */
    private JsonObject send(RecordedRequest r, JsonObject b) {
        boolean email = "EMAIL".equals(Exchange.str(b, "channel"));
        String given = text(b, email ? "email" : "mobile");
        JsonObject owner = given.isEmpty() ? who(r, text(b, "token")) : named(given);
        String to = owner == null ? given : owner.get(email ? "email" : "mobile").getAsString();
        synchronized (this) {
            codes.put(to, String.format("%06d", random.nextInt(1000000)));
        }
        return new JsonObject();
    }

    /** The last code sent to an e-mail or mobile, as its owner reads it; null if none. */
    public synchronized String codeSentTo(String emailOrMobile) {
        return codes.get(emailOrMobile);
    }

    /** A code sent to a new e-mail or mobile (signing up) checked: it gives the verification token. */
    private synchronized JsonObject verifyCode(JsonObject b) {
        String to = text(b, "email").isEmpty() ? text(b, "mobile") : text(b, "email");
        if (to.isEmpty() || !text(b, "code").equals(codes.get(to))) throw new Exchange.Failure(422, 40306, "Wrong verification code");
        codes.remove(to);
        JsonObject t = new JsonObject();
        t.addProperty("token", UUID.randomUUID().toString());
        return t;
    }

    /** A code sent to the signed-in user's phone or e-mail (or its authenticator's) checked: it gives the verification token. */
    private JsonObject verifyMyCode(JsonObject u, JsonObject b) {
        JsonObject twoFa = new JsonObject();
        twoFa.addProperty("two_fa_channel", text(b, "channel"));
        twoFa.addProperty("two_fa_code", text(b, "code"));
        checkTwoFa(u, twoFa);
        JsonObject t = new JsonObject();
        t.addProperty("token", UUID.randomUUID().toString());
        return t;
    }

    /** Checks the second factor given with a request of the user; 40306 if it is wrong. */
    synchronized void checkTwoFa(JsonObject u, JsonObject b) {
        String channel = Exchange.str(b, "two_fa_channel"), code = Exchange.str(b, "two_fa_code"), to = null;
        boolean right;
        switch (channel) {
            case "GA": right = u.has("otp_secret") && totpMatches(u.get("otp_secret").getAsString(), code); break;
            case "SMS": right = code.equals(codes.get(to = u.get("mobile").getAsString())); break;
            case "EMAIL": right = code.equals(codes.get(to = u.get("email").getAsString())); break;
            default: right = false;
        }
        if (!right) throw new Exchange.Failure(422, 40306, "Wrong verification code");
        codes.remove(to);
    }

    /**
     * The second step of a login (its session just opened) to an account with Google Authenticator
     * bound: without a code, the step asked for (the channels and a verification token that names
     * the login to the code requests); with one, the code checked (40306 if wrong). Null once the
     * login may go on; a login that may not loses its session.
     */
    JsonObject secondStep(String token, JsonObject b) {
        String userId = exchange.userOf("Bearer " + token);
        JsonObject u = exchange.users.get(userId);
        if (!u.has("otp_secret")) return null;
        try {
            if (!text(b, "two_fa_code").isEmpty()) {
                checkTwoFa(u, b);
                return null;
            }
        } catch (Exchange.Failure wrong) {
            exchange.logout(token);
            throw wrong;
        }
        exchange.logout(token);
        JsonObject step = new JsonObject();
        step.addProperty("two_fa_verified", false);
        step.addProperty("verification_token", UUID.randomUUID().toString());
        step.add("channels", channels(u));
        synchronized (this) {
            pendingLogins.put(step.get("verification_token").getAsString(), userId);
        }
        return step;
    }

    // ---- password and authenticator -----------------------------------------------------------

    private JsonObject changePassword(String userId, JsonObject b) {
        JsonObject u = exchange.users.get(userId);
        if (!u.get("password").getAsString().equals(Exchange.str(b, "old_password"))) {
            throw new Exchange.Failure(422, 40105, "Wrong old password");
        }
        checkTwoFa(u, b);
        synchronized (exchange) {
            u.addProperty("password", Exchange.str(b, "new_password"));
        }
        return new JsonObject();
    }

    /** Forgotten password: the code sent to the account's e-mail or phone and a second factor give a reset token. */
    private JsonObject resetPassword(JsonObject b) {
        String identity = Exchange.str(b, "identity");
        JsonObject u = named(identity);
        if (u == null) throw new Exchange.Failure(404, 40007, "Account not found");
        String to = identity.contains("@") ? u.get("email").getAsString() : u.get("mobile").getAsString();
        synchronized (this) {
            if (!Exchange.str(b, "verification_code").equals(codes.get(to))) {
                throw new Exchange.Failure(422, 40306, "Wrong verification code");
            }
            checkTwoFa(u, b);
            codes.remove(to);
        }
        JsonObject t = new JsonObject();
        t.addProperty("reset_password_token", UUID.randomUUID().toString());
        t.addProperty("two_fa_verified", true);
        return t;
    }

    /** The new mobile (its code) bound in place of the old one, with the account's second factor. */
    private JsonObject changeMobile(String userId, JsonObject b) {
        JsonObject u = exchange.users.get(userId);
        String mobile = text(b, "mobile");
        synchronized (this) {
            if (mobile.isEmpty() || !text(b, "verification_code").equals(codes.get(mobile))) {
                throw new Exchange.Failure(422, 40306, "Wrong verification code");
            }
        }
        if (named(mobile) != null) throw new Exchange.Failure(422, 40005, "Mobile already bound");
        synchronized (this) {
            checkTwoFa(u, b);
            codes.remove(mobile);
        }
        synchronized (exchange) {
            u.addProperty("mobile", mobile);
            u.addProperty("nation_code", text(b, "nation_code"));
        }
        return new JsonObject();
    }

    private synchronized JsonObject newSecret(String userId) {
        StringBuilder secret = new StringBuilder();
        for (int i = 0; i < 16; i++) secret.append(BASE32.charAt(random.nextInt(32)));
        pendingSecrets.put(userId, secret.toString());
        JsonObject s = new JsonObject();
        s.addProperty("secret", secret.toString());
        return s;
    }

    private JsonObject bindOtp(String userId, JsonObject b) {
        JsonObject u = exchange.users.get(userId);
        String secret = Exchange.str(b, "secret");
        synchronized (this) {
            if (!secret.equals(pendingSecrets.get(userId))) throw new Exchange.Failure(422, 40000, "Unknown secret");
        }
        if (!totpMatches(secret, Exchange.str(b, "otp_code"))) {
            throw new Exchange.Failure(422, 40103, "Wrong authenticator code");
        }
        checkTwoFa(u, b);
        synchronized (this) {
            pendingSecrets.remove(userId);
            u.addProperty("otp_secret", secret);
        }
        return new JsonObject();
    }

    /** The code of this or the last 30-second step, as authenticator servers allow for the clock. */
    private static boolean totpMatches(String secret, String code) {
        long now = System.currentTimeMillis();
        return code.equals(totp(secret, now)) || code.equals(totp(secret, now - 30000));
    }

    /** The six-digit code an authenticator app shows for the Base32 secret at the time (ms). */
    public static String totp(String secret, long millis) {
        ByteBuffer key = ByteBuffer.allocate(secret.length() * 5 / 8);
        long bits = 0;
        int count = 0;
        for (char c : secret.toCharArray()) {
            bits = (bits << 5) | BASE32.indexOf(c);
            count += 5;
            if (count >= 8) {
                key.put((byte) (bits >> (count - 8)));
                count -= 8;
            }
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.array(), "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(millis / 1000 / 30).array());
            int o = h[h.length - 1] & 0xf;
            int n = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
            return String.format("%06d", n % 1000000);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- web login tickets ---------------------------------------------------------------------

    /** A web login of the user waiting for the app's confirmation (what its QR code holds). */
    public synchronized String openLoginTicket(String userId, String deviceType, String ipLocation) {
        JsonObject t = new JsonObject();
        t.addProperty("guid", UUID.randomUUID().toString());
        t.addProperty("user", userId);
        t.addProperty("device_type", deviceType);
        t.addProperty("ip_location", ipLocation);
        t.addProperty("state", "pending");
        tickets.put(t.get("guid").getAsString(), t);
        return t.get("guid").getAsString();
    }

    /** pending, confirmed or rejected */
    public synchronized String ticketState(String guid) {
        return tickets.get(guid).get("state").getAsString();
    }

    /** A pending ticket of the user: 404 if there is none, 40024 once it is confirmed or rejected. */
    private synchronized JsonObject ticket(String userId, String guid) {
        JsonObject t = tickets.get(guid);
        if (t == null || !t.get("user").getAsString().equals(userId)) throw new Exchange.Failure(404, 40400, "No such login");
        if (!t.get("state").getAsString().equals("pending")) throw new Exchange.Failure(422, 40024, "Login already " + t.get("state").getAsString());
        return t;
    }

    private static JsonObject ticketDevice(JsonObject t) {
        JsonObject d = new JsonObject();
        d.add("guid", t.get("guid"));
        d.add("device_type", t.get("device_type"));
        d.add("ip_location", t.get("ip_location"));
        d.addProperty("is_unusual", false);
        return d;
    }

    // ---- KYC -----------------------------------------------------------------------------------

    private JsonObject identity(String userId) {
        JsonObject u = exchange.users.get(userId), i = new JsonObject();
        synchronized (exchange) {
            i.addProperty("state", u.has("kyc_state") ? u.get("kyc_state").getAsString() : "PENDING");
            i.add("nation", u.get("kyc_nation"));
            i.add("name", u.get("kyc_name"));
            i.add("doc_number", u.get("kyc_doc_number"));
            i.add("reasons", u.get("kyc_reasons"));
        }
        return i;
    }

    /** The back office's review of the user's KYC: the state reached and the reasons given. */
    public void reviewKyc(String userId, String state, String... reasons) {
        JsonObject u = exchange.users.get(userId);
        JsonArray list = new JsonArray();
        for (String reason : reasons) list.add(reason);
        synchronized (exchange) {
            u.addProperty("kyc_state", state);
            u.add("kyc_reasons", list);
        }
    }

    /** Advanced KYC opened: the upload tokens of its selfie and video, and the pledge read in the video. */
    private JsonObject startAdvancedKyc(String userId) {
        JsonObject u = exchange.users.get(userId), a = new JsonObject();
        for (String upload : new String[]{"selfie", "adv_video"}) {
            JsonObject token = new JsonObject();
            token.addProperty("file_name", "kyc/" + userId + "/" + upload + "-" + UUID.randomUUID());
            token.addProperty("token", UUID.randomUUID().toString());
            a.add(upload + "_upload_token", token);
        }
        a.addProperty("pledge_text", "I, " + u.get("name").getAsString() + ", apply for advanced verification on this exchange.");
        synchronized (exchange) {
            u.add("kyc_advanced", a);
        }
        return a;
    }

    /** The basic identity; the documents and the face check follow before it is submitted. */
    private JsonObject submitIdentity(String userId, JsonObject b) {
        JsonObject u = exchange.users.get(userId);
        synchronized (exchange) {
            u.addProperty("kyc_nation", Exchange.str(b, "nation"));
            u.addProperty("kyc_name", Exchange.str(b, "name"));
            u.addProperty("kyc_doc_type", Exchange.str(b, "doc_type"));
            u.addProperty("kyc_doc_number", Exchange.str(b, "doc_number"));
        }
        return identity(userId);
    }
}
