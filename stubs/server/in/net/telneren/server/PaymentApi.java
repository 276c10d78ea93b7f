// Part of the stand-in backend (see StubServer): wallet, payments, memberships, security deposit, rates, discounts and referral.
package in.net.telneren.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

class PaymentApi {

    static final String WALLET = "Wallet", SUBSCRIPTION = "Subscription", MEMBERSHIP = "Membership", DEPOSIT = "Security Deposit";

    private final StubServer server;
    private final JsonObject seed;
    /**
     * Every payment, gateway order or wallet purchase, as the app's PaymentDomain plus "userId", "kind"
     * (one of the four above), "paymentTypeId", "walletAmount" and, for gateway orders, "orderId".
     */
    final List<JsonObject> payments = new ArrayList<>();
    /** Free rides by user id, earned through referrals (the ride area may use them up). */
    final Map<Long, Integer> freeRides = new HashMap<>();
    /** The memberships each user holds, by plan id: "expiryDt" (yyyy-MM-dd) and "availed". */
    final Map<Long, Map<Long, JsonObject>> subscriptions = new HashMap<>();
    private final Map<Long, String> referralCodeUsed = new HashMap<>();
    private final Map<Long, JsonObject> ratings = new LinkedHashMap<>();
    private long nextPaymentId = 1, nextRatingId = 1;

    PaymentApi(StubServer server) {
        this.server = server;
        this.seed = server.seed("payment");
        server.route("GET", "/telneren/users/{userId}/balance", this::balance);
        server.route("GET", "/telneren/getTxnToken", this::txnToken);
        server.route("GET", "/telneren/getPaytmPayload", this::paytmPayload);
        server.route("POST", "/telneren/payment", req -> settle(req, WALLET));
        server.route("POST", "/telneren/payment/subscribe", req -> settle(req, SUBSCRIPTION));
        server.route("POST", "/telneren/payment/membership", req -> settle(req, MEMBERSHIP));
        server.route("POST", "/telneren/payment/security-deposit", req -> settle(req, DEPOSIT));
        server.route("POST", "/telneren/users/{userId}/subscription", req -> payByWallet(req, SUBSCRIPTION));
        server.route("POST", "/telneren/users/{userId}/membership", req -> payByWallet(req, MEMBERSHIP));
        server.route("POST", "/telneren/users/{userId}/security-deposit", req -> payByWallet(req, DEPOSIT));
        server.route("GET", "/telneren/users/{userId}/subscription", this::getSubscriptions);
        server.route("DELETE", "/telneren/users/{userId}/subscription", this::endSubscription);
        server.route("GET", "/telneren/payments/{userId}/paymentHistory", this::history);
        server.route("PUT", "/telneren/payments/{paymentId}/updateStatus", this::updateStatus);
        server.route("PUT", "/telneren/user-refund/refund-security-deposit/{userId}", this::requestRefund);
        server.route("PATCH", "/telneren/payments/updateRefundStatusByUserId/{userId}", this::refundStatus);
        server.route("GET", "/telneren/users/{userId}/rate-chart", this::rateChart);
        server.route("GET", "/telneren/user-discounts/{userId}", this::discounts);
        server.route("GET", "/telneren/user-referral/{userId}", req -> referral(req.user()));
        server.route("POST", "/telneren/user-referral/{userId}", this::claimReferral);
        server.route("POST", "/telneren/users/app-rating", this::appRating);
    }

    // ---- wallet and balance ----

    private Object balance(StubServer.Req req) {
        return balance(req.user());
    }

    /** The user's BalanceDomain. */
    JsonObject balance(JsonObject user) {
        long userId = user.get("userId").getAsLong();
        JsonObject membership = seed.getAsJsonObject("membership");
        JsonObject deposit = seed.getAsJsonObject("securityDeposit");
        JsonObject paidDeposit = paidDeposit(userId);
        boolean member = flag(user, "member");
        JsonObject balance = new JsonObject();
        balance.addProperty("userId", userId);
        balance.addProperty("balanceAmount", amount(user, "balanceAmount"));
        balance.addProperty("promoBalance", amount(user, "promoBalance"));
        balance.addProperty("freeRides", freeRides.getOrDefault(userId, 0));
        balance.addProperty("member", member);
        balance.addProperty("membershipId", membership.get("id").getAsLong());
        balance.addProperty("membershipAmount", membership.get("amount").getAsDouble());
        balance.addProperty("membershipFreeRides", member ? membership.get("freeRides").getAsInt() : 0);
        balance.addProperty("paidSecurityDeposit", paidDeposit != null);
        balance.addProperty("securityDepositId", deposit.get("id").getAsInt());
        balance.addProperty("securityDepositAmount", (paidDeposit != null ? paidDeposit : deposit).get("amount").getAsDouble());
        balance.addProperty("securityDepositWalletAmount", paidDeposit != null ? paidDeposit.get("walletAmount").getAsDouble() : 0);
        balance.addProperty("subscriptionName", subscriptionName(userId));
        balance.addProperty("walletNote", seed.get("walletNote").getAsString());
        balance.addProperty("securityDepositNote", deposit.get("note").getAsString());
        balance.addProperty("securityDepositRequired", flag(user, "securityDepositRequired"));
        return balance;
    }

    private void addToWallet(JsonObject user, double amount) {
        user.addProperty("balanceAmount", amount(user, "balanceAmount") + amount);
    }

    private static double amount(JsonObject user, String key) {
        return user.has(key) ? user.get(key).getAsDouble() : 0;
    }

    private static boolean flag(JsonObject user, String key) {
        return user.has(key) && user.get(key).getAsBoolean();
    }

    // ---- what can be bought ----

    /** The plan a payment of this kind is for: a membership ("subscription") plan, the membership or the deposit. */
    private JsonObject plan(String kind, long id) {
        if (SUBSCRIPTION.equals(kind)) {
            for (JsonElement plan : seed.getAsJsonArray("subscriptions")) {
                if (plan.getAsJsonObject().get("id").getAsLong() == id) {
                    return plan.getAsJsonObject();
                }
            }
        } else {
            JsonObject plan = seed.getAsJsonObject(MEMBERSHIP.equals(kind) ? "membership" : "securityDeposit");
            if (plan.get("id").getAsLong() == id) {
                return plan;
            }
        }
        throw StubServer.Reply.error(404, 1501, kind + " not found");
    }

    private void checkNotHeld(JsonObject user, String kind, JsonObject plan) {
        long userId = user.get("userId").getAsLong();
        if (SUBSCRIPTION.equals(kind) && activeSubscriptions(userId).containsKey(plan.get("id").getAsLong())) {
            throw StubServer.Reply.error(400, 1502, "You already have this membership");
        }
        if (MEMBERSHIP.equals(kind) && flag(user, "member")) {
            throw StubServer.Reply.error(400, 1502, "You are already a Telneren member");
        }
        if (DEPOSIT.equals(kind) && paidDeposit(userId) != null) {
            throw StubServer.Reply.error(400, 1502, "Security deposit is already paid");
        }
    }

    /** Takes the wallet share and gives the user what was bought. */
    private void grant(JsonObject user, String kind, JsonObject plan, double walletAmount) {
        long userId = user.get("userId").getAsLong();
        if (walletAmount > amount(user, "balanceAmount") + 0.001) {
            throw StubServer.Reply.error(400, 1503, "Insufficient wallet balance");
        }
        addToWallet(user, -walletAmount);
        if (SUBSCRIPTION.equals(kind)) {
            JsonObject held = new JsonObject();
            held.addProperty("expiryDt", LocalDate.now().plusDays(plan.get("validity").getAsInt()).toString());
            held.addProperty("availed", false);
            subscriptions.computeIfAbsent(userId, id -> new LinkedHashMap<>()).put(plan.get("id").getAsLong(), held);
        } else if (MEMBERSHIP.equals(kind)) {
            user.addProperty("member", true);
        }
    }

    private Object payByWallet(StubServer.Req req, String kind) {
        JsonObject user = req.user();
        JsonObject body = req.json();
        JsonObject plan = plan(kind, body.get("paymentTypeId").getAsLong());
        checkNotHeld(user, kind, plan);
        double price = plan.get("amount").getAsDouble();
        double paidByWallet = body.has("paidByWallet") ? body.get("paidByWallet").getAsDouble() : 0;
        if (Math.abs(paidByWallet - price) > 0.001) {
            throw StubServer.Reply.error(400, 1504, "The amount does not match the price of ₹ " + price);
        }
        grant(user, kind, plan, price);
        JsonObject payment = newPayment(user, kind, plan, price);
        payment.addProperty("walletAmount", price);
        succeed(payment, kind);
        return SUBSCRIPTION.equals(kind) ? String.valueOf(amount(user, "balanceAmount")) : balance(user);
    }

    // ---- the gateway ----

    /** The session's user, who must be the userId the query names. */
    private JsonObject queryUser(StubServer.Req req) {
        long userId = req.userId();
        if (req.query("userId") == null || Long.parseLong(req.query("userId")) != userId) {
            throw StubServer.Reply.error(401, 0, "Unauthorized access");
        }
        return server.user(userId);
    }

    /** A new gateway order for the amount still to pay. */
    private JsonObject newOrder(StubServer.Req req) {
        JsonObject user = queryUser(req);
        String kind = req.query("paymentType");
        double amount = Double.parseDouble(req.query("amount"));
        if (amount <= 0) {
            throw StubServer.Reply.error(400, 1505, "Invalid amount");
        }
        JsonObject plan = null;
        if (WALLET.equals(kind)) {
            if (amount > seed.get("maxTopUp").getAsDouble()) {
                throw StubServer.Reply.error(400, 1505, "Maximum Top Up amount is ₹ " + seed.get("maxTopUp").getAsInt());
            }
        } else {
            plan = plan(kind, Long.parseLong(req.query("paymentTypeId")));
            checkNotHeld(user, kind, plan);
            if (amount > plan.get("amount").getAsDouble() + 0.001) {
                throw StubServer.Reply.error(400, 1504, "The amount is more than the price of ₹ " + plan.get("amount").getAsDouble());
            }
        }
        JsonObject order = newPayment(user, kind, plan, amount);
        order.addProperty("status", "PAYMENT_INITIATED");
        order.addProperty("orderId", String.format("TLN%08d", order.get("paymentId").getAsLong()));
        order.addProperty("txnToken", UUID.randomUUID().toString().replace("-", ""));
        return order;
    }

    private Object txnToken(StubServer.Req req) {
        JsonObject order = newOrder(req);
        JsonObject token = new JsonObject();
        token.addProperty("orderId", order.get("orderId").getAsString());
        token.addProperty("merchantId", seed.get("merchantId").getAsString());
        token.addProperty("txnToken", order.get("txnToken").getAsString());
        token.addProperty("amount", order.get("amount").getAsDouble());
        token.addProperty("callbackUrl", seed.get("callbackUrl").getAsString() + order.get("orderId").getAsString());
        token.addProperty("vpa", seed.get("vpa").getAsString());
        token.addProperty("pn", seed.get("payeeName").getAsString());
        token.addProperty("mc", seed.get("merchantCode").getAsString());
        return token;
    }

    private Object paytmPayload(StubServer.Req req) {
        JsonObject order = newOrder(req);
        Map<String, String> payload = new TreeMap<>();
        payload.put("MID", seed.get("merchantId").getAsString());
        payload.put("ORDER_ID", order.get("orderId").getAsString());
        payload.put("CUST_ID", order.get("userId").getAsString());
        payload.put("TXN_AMOUNT", String.valueOf(order.get("amount").getAsDouble()));
        payload.put("CALLBACK_URL", seed.get("callbackUrl").getAsString() + order.get("orderId").getAsString());
        return payload;
    }

    /**
     * The gateway's answer for an order, as the app forwards it. The order is paid when the gateway (or the
     * UPI app) says so for this order, merchant and amount, and the wallet share with it makes up the price;
     * otherwise it has failed and nothing changes. An order already settled keeps its outcome.
     */
    private Object settle(StubServer.Req req, String kind) {
        JsonObject user = queryUser(req);
        JsonObject result = req.json();
        JsonObject order = null;
        for (JsonObject payment : payments) {
            if (payment.has("orderId") && payment.get("orderId").getAsString().equals(text(result, "ORDERID"))
                    && payment.get("userId").getAsLong() == user.get("userId").getAsLong()
                    && payment.get("kind").getAsString().equals(kind)) {
                order = payment;
            }
        }
        if (order == null) {
            throw StubServer.Reply.error(404, 1506, "Order not found");
        }
        if (order.get("status").getAsString().equals("PAYMENT_INITIATED")) {
            String status = text(result, "STATUS");
            boolean paid = (status.equals("TXN_SUCCESS") || status.equalsIgnoreCase("SUCCESS"))
                    && text(result, "MID").equals(seed.get("merchantId").getAsString())
                    && isAmount(text(result, "TXNAMOUNT"), order.get("amount").getAsDouble());
            double walletAmount = req.query("amountByWallet") == null ? 0 : Double.parseDouble(req.query("amountByWallet"));
            order.addProperty("status", "TXN_FAILURE");
            if (paid && WALLET.equals(kind)) {
                addToWallet(user, order.get("amount").getAsDouble());
                succeed(order, kind);
            } else if (paid) {
                JsonObject plan = plan(kind, order.get("paymentTypeId").getAsLong());
                double price = plan.get("amount").getAsDouble();
                if (Math.abs(walletAmount + order.get("amount").getAsDouble() - price) < 0.001
                        && walletAmount <= amount(user, "balanceAmount") + 0.001) {
                    checkNotHeld(user, kind, plan);
                    grant(user, kind, plan, walletAmount);
                    order.addProperty("walletAmount", walletAmount);
                    order.addProperty("amount", price);
                    succeed(order, kind);
                }
            }
            String txnId = text(result, "TXNID").isEmpty() ? text(result, "BANKTXNID") : text(result, "TXNID");
            order.addProperty("txnId", txnId);
        }
        boolean success = !order.get("status").getAsString().equals("TXN_FAILURE");
        if (WALLET.equals(kind)) {
            JsonObject answer = balance(user);
            answer.addProperty("status", order.get("status").getAsString());
            answer.addProperty("promoBalanceAmount", amount(user, "promoBalance"));
            return answer;
        }
        if (!success) {
            throw StubServer.Reply.error(400, 1507, "Payment failed");
        }
        return SUBSCRIPTION.equals(kind) ? String.valueOf(amount(user, "balanceAmount")) : balance(user);
    }

    private static String text(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
    }

    private static boolean isAmount(String text, double amount) {
        try {
            return Math.abs(Double.parseDouble(text) - amount) < 0.001;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // ---- payments and history ----

    private JsonObject newPayment(JsonObject user, String kind, JsonObject plan, double amount) {
        JsonObject payment = new JsonObject();
        payment.addProperty("paymentId", nextPaymentId++);
        payment.addProperty("userId", user.get("userId").getAsLong());
        payment.addProperty("kind", kind);
        payment.addProperty("paymentTypeId", plan == null ? 0 : plan.get("id").getAsLong());
        payment.addProperty("amount", amount);
        payment.addProperty("walletAmount", 0.0);
        payment.addProperty("createdOn", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        payment.addProperty("transactionType", 1);
        if (plan != null && plan.has("name")) {
            payment.addProperty("membershipName", plan.get("name").getAsString());
        }
        payments.add(payment);
        return payment;
    }

    /** A paid deposit is held as a transaction of type 2, which can be refunded; the other kinds are plain TXN_SUCCESS. */
    private void succeed(JsonObject payment, String kind) {
        if (DEPOSIT.equals(kind)) {
            payment.addProperty("transactionType", 2);
            payment.addProperty("status", "SUCCESS");
        } else {
            payment.addProperty("status", "TXN_SUCCESS");
        }
    }

    private JsonObject paidDeposit(long userId) {
        for (JsonObject payment : payments) {
            if (payment.get("userId").getAsLong() == userId && payment.get("kind").getAsString().equals(DEPOSIT)
                    && payment.get("transactionType").getAsInt() == 2 && payment.get("status").getAsString().equals("SUCCESS")) {
                return payment;
            }
        }
        return null;
    }

    private Object history(StubServer.Req req) {
        long userId = req.user().get("userId").getAsLong();
        JsonObject history = new JsonObject();
        String[][] lists = {{"paidToWalletDomain", WALLET}, {"paidForSubscriptionDomain", SUBSCRIPTION},
                {"paidForSubscriptionDomain", MEMBERSHIP}, {"paidForSecurityDepositDomain", DEPOSIT}};
        for (String[] list : lists) {
            for (int i = payments.size() - 1; i >= 0; i--) {
                JsonObject payment = payments.get(i);
                if (payment.get("userId").getAsLong() == userId && payment.get("kind").getAsString().equals(list[1])) {
                    if (!history.has(list[0])) {
                        history.add(list[0], new JsonArray());
                    }
                    history.getAsJsonArray(list[0]).add(payment);
                }
            }
        }
        return history;
    }

    private JsonObject ownPayment(StubServer.Req req) {
        long userId = req.userId();
        for (JsonObject payment : payments) {
            if (payment.get("paymentId").getAsLong() == req.pathLong("paymentId") && payment.get("userId").getAsLong() == userId) {
                return payment;
            }
        }
        throw StubServer.Reply.error(404, 1508, "Payment not found");
    }

    /** Asks the gateway again about an order: one it never reported paid has failed. */
    private Object updateStatus(StubServer.Req req) {
        JsonObject payment = ownPayment(req);
        String status = payment.get("status").getAsString();
        if (status.equals("PAYMENT_INITIATED") || status.equals("PAYMENT_PENDING")) {
            payment.addProperty("status", "TXN_FAILURE");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("paymentId", payment.get("paymentId").getAsLong());
        answer.addProperty("status", payment.get("status").getAsString());
        return answer;
    }

    private Object requestRefund(StubServer.Req req) {
        JsonObject deposit = paidDeposit(req.user().get("userId").getAsLong());
        if (deposit == null) {
            throw StubServer.Reply.error(400, 1509, "There is no security deposit to refund");
        }
        deposit.addProperty("status", "PENDING");
        return new StubServer.Reply(200, null);
    }

    /** Refunds asked for are settled: the wallet's share goes back to the wallet, the rest to where it came from. */
    private Object refundStatus(StubServer.Req req) {
        JsonObject user = req.user();
        int settled = 0;
        for (JsonObject payment : payments) {
            if (payment.get("userId").getAsLong() == user.get("userId").getAsLong() && payment.get("kind").getAsString().equals(DEPOSIT)
                    && payment.get("status").getAsString().equals("PENDING")) {
                payment.addProperty("status", "REFUNDED");
                addToWallet(user, payment.get("walletAmount").getAsDouble());
                settled++;
            }
        }
        return settled + " refund(s) settled";
    }

    // ---- memberships ("subscriptions") ----

    private Map<Long, JsonObject> activeSubscriptions(long userId) {
        Map<Long, JsonObject> held = subscriptions.computeIfAbsent(userId, id -> new LinkedHashMap<>());
        held.values().removeIf(s -> LocalDate.parse(s.get("expiryDt").getAsString()).isBefore(LocalDate.now()));
        return held;
    }

    private String subscriptionName(long userId) {
        String name = "None";
        for (long planId : activeSubscriptions(userId).keySet()) {
            name = plan(SUBSCRIPTION, planId).get("name").getAsString();
        }
        return name;
    }

    private List<JsonObject> cityAreas(JsonObject user) {
        List<JsonObject> areas = new ArrayList<>();
        for (JsonElement area : seed.getAsJsonArray("areas")) {
            if (area.getAsJsonObject().get("city").getAsString().equals(text(user, "city"))) {
                areas.add(area.getAsJsonObject());
            }
        }
        return areas;
    }

    /** The seed entry with its area name replaced by the area (AreaDomain), or null when the area is not in the list. */
    private JsonObject inArea(JsonElement entry, List<JsonObject> areas) {
        for (JsonObject area : areas) {
            if (area.get("areaName").getAsString().equals(entry.getAsJsonObject().get("area").getAsString())) {
                JsonObject copy = entry.getAsJsonObject().deepCopy();
                JsonObject domain = new JsonObject();
                domain.addProperty("areaName", area.get("areaName").getAsString());
                domain.addProperty("privateArea", area.get("privateArea").getAsBoolean());
                copy.add("area", domain);
                return copy;
            }
        }
        return null;
    }

    private static JsonArray areaDomains(List<JsonObject> areas) {
        JsonArray domains = new JsonArray();
        for (JsonObject area : areas) {
            JsonObject domain = area.deepCopy();
            domain.remove("city");
            domains.add(domain);
        }
        return domains;
    }

    private Object getSubscriptions(StubServer.Req req) {
        JsonObject user = req.user();
        List<JsonObject> areas = cityAreas(user);
        Map<Long, JsonObject> held = activeSubscriptions(user.get("userId").getAsLong());
        JsonArray available = new JsonArray();
        JsonArray availed = new JsonArray();
        for (JsonElement entry : seed.getAsJsonArray("subscriptions")) {
            JsonObject plan = inArea(entry, areas);
            if (plan == null) {
                continue;
            }
            JsonObject mine = held.get(plan.get("id").getAsLong());
            plan.addProperty("subscribed", mine != null);
            if (mine != null) {
                JsonObject userSubscription = new JsonObject();
                userSubscription.addProperty("expiryDt", LocalDate.parse(mine.get("expiryDt").getAsString()).format(DateTimeFormatter.ofPattern("dd-MM-yyyy")));
                userSubscription.addProperty("availed", mine.get("availed").getAsBoolean());
                plan.add("userSubscription", userSubscription);
                availed.add(plan);
            } else {
                available.add(plan);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("availableSubscripton", available);
        answer.add("availedSubscription", availed);
        answer.add("areas", areaDomains(areas));
        return answer;
    }

    private Object endSubscription(StubServer.Req req) {
        JsonObject user = req.user();
        Map<Long, JsonObject> held = activeSubscriptions(user.get("userId").getAsLong());
        JsonObject mine = held.get(Long.parseLong(req.query("subscriptionId")));
        if (mine == null) {
            throw StubServer.Reply.error(404, 1511, "You do not have this membership");
        }
        if (mine.get("availed").getAsBoolean()) {
            throw StubServer.Reply.error(400, 1512, "A membership in use cannot be ended");
        }
        held.remove(Long.parseLong(req.query("subscriptionId")));
        return String.valueOf(amount(user, "balanceAmount"));
    }

    // ---- rates, discounts, referral, app rating ----

    private Object rateChart(StubServer.Req req) {
        List<JsonObject> areas = cityAreas(req.user());
        JsonArray rates = new JsonArray();
        for (JsonElement entry : seed.getAsJsonArray("rates")) {
            JsonObject rate = inArea(entry, areas);
            if (rate != null) {
                rates.add(rate);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("rates", rates);
        answer.add("areas", areaDomains(areas));
        return answer;
    }

    private Object discounts(StubServer.Req req) {
        long userId = req.user().get("userId").getAsLong();
        JsonArray discounts = new JsonArray();
        for (JsonElement entry : seed.getAsJsonArray("discounts")) {
            if (entry.getAsJsonObject().get("userId").getAsLong() == userId) {
                discounts.add(entry);
            }
        }
        return discounts;
    }

    /** A user's own code: the first letters of the name and the user id, e.g. "ASHA1". */
    private static String referralCode(JsonObject user) {
        String letters = text(user, "displayName").replaceAll("[^A-Za-z]", "").toUpperCase();
        return letters.substring(0, Math.min(4, letters.length())) + user.get("userId").getAsLong();
    }

    private JsonObject referral(JsonObject user) {
        JsonObject settings = seed.getAsJsonObject("referral");
        String used = referralCodeUsed.get(user.get("userId").getAsLong());
        JsonObject referral = new JsonObject();
        referral.addProperty("referralCode", referralCode(user));
        referral.addProperty("referralClaimed", used != null);
        referral.addProperty("referralCodeUsed", used);
        referral.addProperty("freeRideNote", settings.get("freeRideNote").getAsString());
        referral.add("referralDescriptions", settings.get("descriptions").deepCopy());
        return referral;
    }

    /** A code of another user, claimed once: both get the free rides. Any other code is not claimed. */
    private Object claimReferral(StubServer.Req req) {
        JsonObject user = req.user();
        long userId = user.get("userId").getAsLong();
        String code = req.query("referralCode").trim().toUpperCase();
        if (!referralCodeUsed.containsKey(userId)) {
            for (JsonObject other : server.users.values()) {
                long otherId = other.get("userId").getAsLong();
                if (otherId != userId && referralCode(other).equals(code)) {
                    int rides = seed.getAsJsonObject("referral").get("freeRides").getAsInt();
                    referralCodeUsed.put(userId, code);
                    freeRides.merge(userId, rides, Integer::sum);
                    freeRides.merge(otherId, rides, Integer::sum);
                }
            }
        }
        return referral(user);
    }

    /** One record per user: the times the app asked, and the rating or the feedback given. */
    private Object appRating(StubServer.Req req) {
        long userId = req.userId();
        JsonObject body = req.json();
        if (body.get("userId").getAsLong() != userId) {
            throw StubServer.Reply.error(401, 0, "Unauthorized access");
        }
        JsonObject record = ratings.get(body.get("id").getAsLong());
        if (record == null || record.get("userId").getAsLong() != userId) {
            record = new JsonObject();
            record.addProperty("id", nextRatingId++);
            record.addProperty("userId", userId);
            record.addProperty("requestedCount", 0);
            record.addProperty("rated", false);
            ratings.put(record.get("id").getAsLong(), record);
        }
        if (body.has("requestedCount")) {
            record.addProperty("requestedCount", Math.max(record.get("requestedCount").getAsInt(), body.get("requestedCount").getAsInt()));
        }
        if (body.has("rated") && body.get("rated").getAsBoolean()) {
            int rating = body.has("rating") ? body.get("rating").getAsInt() : 0;
            if (rating < 1 || rating > 5) {
                throw StubServer.Reply.error(400, 1513, "Please select a rating");
            }
            record.addProperty("rating", rating);
            record.addProperty("rated", true);
        }
        if (body.has("feedback")) {
            record.addProperty("feedback", body.get("feedback").getAsString());
        }
        return record;
    }
}
