// Part of the stand-in backend (see StubServer): users, sessions, OTPs and profiles.
package in.net.telneren.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registers its handlers with the server in the constructor and keeps OTP, reset and city state in
 * memory, while users live in server.users keyed by user id, so every lookup by mobile number is a
 * scan over all users. A handler fails by throwing the StubServer.Reply that error builds, which
 * carries an HTTP status and an app error code.
 */
public class AccountApi {

    private final StubServer server;
    private final SecureRandom random = new SecureRandom();
    /** The last OTP sent to each mobile number, as the SMS gateway sent it (six digits). */
    public final Map<String, String> otps = new HashMap<>();
    /** Mobile numbers whose OTP was validated for a password reset that has not happened yet. */
    private final Set<String> resetAllowed = new HashSet<>();
    /** The cities by name, each with "cityName" and "operational". */
    final Map<String, JsonObject> cities = new LinkedHashMap<>();

    AccountApi(StubServer server) {
        this.server = server;
        // Cities come from the "cities" array of the "account" seed. A later entry with the same
        // cityName replaces the earlier one but keeps its place in the LinkedHashMap, so listings
        // follow seed order.
        for (JsonElement city : server.seed("account").getAsJsonArray("cities")) {
            cities.put(city.getAsJsonObject().get("cityName").getAsString(), city.getAsJsonObject());
        }
        // The routes under /token/ are the ones used before a session exists; every handler on the
        // other routes starts by resolving the caller through req.user() or req.userId().
        server.route("POST", "/token/telneren/login", this::login);
        server.route("PUT", "/token/telneren/register/otp", this::registerOtp);
        server.route("PUT", "/token/telneren/login/otp", this::loginOtp);
        server.route("PUT", "/token/telneren/resendOtp", this::resendOtp);
        server.route("GET", "/token/telneren/validateOtp", this::validateOtp);
        server.route("PUT", "/token/telneren/password", this::resetPassword);
        server.route("POST", "/token/telneren/users", this::createUser);
        server.route("GET", "/telneren/users/{userId}", this::getUser);
        server.route("PUT", "/telneren/users/{userId}/displayName", this::updateDisplayName);
        server.route("PUT", "/telneren/users/{userId}/email", this::updateEmail);
        server.route("PUT", "/telneren/users/{userId}/gender", this::updateGender);
        server.route("PUT", "/telneren/users/{userId}/password", this::updatePassword);
        server.route("GET", "/telneren/location/cities/{operational}", this::cities);
        server.route("POST", "/telneren/location/{userId}/v2/locations", this::saveCity);
        server.route("PUT", "/telneren/logout/{userId}", this::logout);
    }

    /** The user as the app's UserDomain, without the password, with the vehicle of the ride in progress. */
    JsonObject userDomain(JsonObject user) {
        // The deep copy keeps the password removal and the ride fields off the stored user.
        // rideExists is therefore worked out again on each call and never saved.
        JsonObject domain = user.deepCopy();
        domain.remove("password");
        // A null from openRide means no ride is in progress. Otherwise the ride's qrCode is
        // expected to name a known vehicle, because the vehicle is read without a null check. Its
        // macId is sent as "mac".
        JsonObject ride = server.ride.openRide(user.get("userId").getAsLong());
        domain.addProperty("rideExists", ride != null);
        if (ride != null) {
            JsonObject vehicle = server.ride.vehicle(ride.get("qrCode").getAsString());
            domain.add("qrCode", vehicle.get("qrCode"));
            domain.add("vehicleNumber", vehicle.get("vehicleNumber"));
            domain.add("mac", vehicle.get("macId"));
            domain.add("companyId", vehicle.get("companyId"));
        }
        return domain;
    }

    /** The user whose mobile number this is, or null. */
    private JsonObject userByMobile(String mobileNo) {
        // The first user with the number wins. Every stored user must have a mobileNo, since it is
        // read without a check.
        for (JsonObject user : server.users.values()) {
            if (user.get("mobileNo").getAsString().equals(mobileNo)) {
                return user;
            }
        }
        return null;
    }

    /**
     * Gives a 404 with code 1001 for an unknown number. Login, loginOtp, validateOtp and
     * resetPassword all look users up through this.
     */
    private JsonObject existingUser(String mobileNo) {
        JsonObject user = userByMobile(mobileNo);
        if (user == null) {
            throw StubServer.Reply.error(404, 1001, "User does not exist, please register");
        }
        return user;
    }

    private JsonObject message(String text) {
        JsonObject message = new JsonObject();
        message.addProperty("message", text);
        return message;
    }

    /** Sends a new six-digit OTP to the number, printed as the SMS gateway would deliver it. */
    private JsonObject sendOtp(String mobileNo) {
        // nextInt(1_000_000) gives 0 to 999999 and %06d pads it, so 4217 becomes "004217". Putting
        // it in otps replaces any earlier OTP for the number, so only the latest one is accepted.
        String otp = String.format("%06d", random.nextInt(1_000_000));
        otps.put(mobileNo, otp);
        System.out.println("SMS to +91-" + mobileNo + ": " + otp + " is your Telneren OTP");
        return message("OTP sent");
    }

    /** The app sends the OTP as a number, so leading zeros are compared as the number they make. */
    private void checkOtp(String mobileNo, String otp) {
        // With "004217" sent and "4217" received, both parse to 4217 and match. A match removes
        // the OTP, so each OTP works once. A wrong, missing or non-numeric otp gives 400/1006 and
        // leaves the stored OTP in place.
        String sent = otps.get(mobileNo);
        try {
            if (sent != null && otp != null && Integer.parseInt(otp) == Integer.parseInt(sent)) {
                otps.remove(mobileNo);
                return;
            }
        } catch (NumberFormatException ignored) {
        }
        throw StubServer.Reply.error(400, 1006, "Invalid OTP");
    }

    private Object login(StubServer.Req req) {
        JsonObject user = existingUser(req.query("userName"));
        // The password is compared as plain text. A wrong password gives 400/1002, while an
        // unknown number has already given 404/1001.
        if (!user.get("password").getAsString().equals(req.query("password"))) {
            throw StubServer.Reply.error(400, 1002, "Incorrect password");
        }
        JsonObject login = new JsonObject();
        login.addProperty("token", server.issueToken(user.get("userId").getAsLong()));
        login.add("userDomain", userDomain(user));
        return login;
    }

    private Object registerOtp(StubServer.Req req) {
        String mobileNo = req.query("mobileNumber");
        // Only an unregistered number gets a registration OTP (409/1007 otherwise). That OTP is
        // later used up by createUser.
        if (userByMobile(mobileNo) != null) {
            throw StubServer.Reply.error(409, 1007, "Mobile number already registered");
        }
        return sendOtp(mobileNo);
    }

    private Object loginOtp(StubServer.Req req) {
        return sendOtp(existingUser(req.query("userName")).get("mobileNo").getAsString());
    }

    /** A new OTP for a number that was sent one before, registered yet or not. */
    private Object resendOtp(StubServer.Req req) {
        String mobileNo = req.query("userName");
        // A number sent an OTP by registerOtp is not a user yet, so its key in otps is enough to
        // let it through.
        if (!otps.containsKey(mobileNo) && userByMobile(mobileNo) == null) {
            throw StubServer.Reply.error(404, 1001, "User does not exist, please register");
        }
        return sendOtp(mobileNo);
    }

    private Object validateOtp(StubServer.Req req) {
        String mobileNo = existingUser(req.query("userName")).get("mobileNo").getAsString();
        // checkOtp throws before the add, so only a correct OTP grants a reset. Validating twice
        // still grants one reset, because resetAllowed is a set.
        checkOtp(mobileNo, req.query("otp"));
        resetAllowed.add(mobileNo);
        return message("OTP verified");
    }

    /** Only after the number's OTP was validated; every session of the user ends. */
    private Object resetPassword(StubServer.Req req) {
        JsonObject user = existingUser(req.query("userName"));
        // remove returns false when no grant is pending, which gives 403. Each validation
        // therefore allows exactly one reset.
        if (!resetAllowed.remove(user.get("mobileNo").getAsString())) {
            throw StubServer.Reply.error(403, 1006, "Please verify the OTP first");
        }
        user.addProperty("password", req.query("newPassword"));
        server.revokeTokens(user.get("userId").getAsLong());
        return message("Password updated");
    }

    private Object createUser(StubServer.Req req) {
        JsonObject body = req.json();
        // The existence check comes before checkOtp, so a request for a registered number does not
        // use up its OTP.
        String mobileNo = body.get("mobileNo").getAsString();
        if (userByMobile(mobileNo) != null) {
            throw StubServer.Reply.error(409, 1008, "User already exists, please login");
        }
        checkOtp(mobileNo, req.query("otp"));
        // The new id is one more than the largest id, or 1 when there are no users. With ids 1 and
        // 4 the new id is 5.
        long userId = 1;
        for (long id : server.users.keySet()) {
            userId = Math.max(userId, id + 1);
        }
        JsonObject user = new JsonObject();
        user.addProperty("userId", userId);
        // Fields are copied as sent. A field missing from the body comes back null from body.get,
        // and Gson's add stores it as JsonNull.
        for (String field : new String[]{"displayName", "email", "mobileNo", "password", "dateOfBirth"}) {
            user.add(field, body.get(field));
        }
        user.addProperty("balanceAmount", 0.0);
        user.addProperty("promoBalance", 0.0);
        user.addProperty("totalDistance", 0.0);
        user.addProperty("rideExists", false);
        user.addProperty("member", false);
        // A new user has no ID proof on file yet.
        user.addProperty("verificationRequired", true);
        user.addProperty("securityDepositRequired", false);
        server.users.put(userId, user);
        // Answers 201 with the new user's domain. No token is issued here.
        return new StubServer.Reply(201, userDomain(user));
    }

    private Object getUser(StubServer.Req req) {
        return userDomain(req.user());
    }

    private Object updateDisplayName(StubServer.Req req) {
        JsonObject user = req.user();
        user.addProperty("displayName", req.query("displayName"));
        return userDomain(user);
    }

    private Object updateEmail(StubServer.Req req) {
        JsonObject user = req.user();
        String email = req.query("email");
        for (JsonObject other : server.users.values()) {
            // Other users' emails are compared without case, and users with no email are skipped.
            // The caller may set the same address again.
            if (other != user && other.has("email") && other.get("email").getAsString().equalsIgnoreCase(email)) {
                throw StubServer.Reply.error(409, 1009, "Email already registered");
            }
        }
        user.addProperty("email", email);
        return userDomain(user);
    }

    private Object updateGender(StubServer.Req req) {
        JsonObject user = req.user();
        String gender = req.query("gender");
        // Case must match exactly, so "male" is rejected with 400/1011.
        if (!"Male".equals(gender) && !"Female".equals(gender)) {
            throw StubServer.Reply.error(400, 1011, "Invalid gender");
        }
        user.addProperty("gender", gender);
        return userDomain(user);
    }

    /** The old password must match; every session of the user ends, so the app logs in again. */
    private Object updatePassword(StubServer.Req req) {
        JsonObject user = req.user();
        if (!user.get("password").getAsString().equals(req.query("oldPassword"))) {
            throw StubServer.Reply.error(400, 1012, "Old password is incorrect");
        }
        user.addProperty("password", req.query("newPassword"));
        // Revokes every token of the user, including the one that authorised this request.
        server.revokeTokens(user.get("userId").getAsLong());
        return message("Password updated");
    }

    /** The cities, only the operational ones when asked for "true". */
    private Object cities(StubServer.Req req) {
        req.userId();
        // parseBoolean accepts "true" in any case. Any other value, such as "yes", lists all
        // cities. Each listed city carries only cityName, not its operational flag.
        boolean operationalOnly = Boolean.parseBoolean(req.path("operational"));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject city : cities.values()) {
            if (!operationalOnly || city.get("operational").getAsBoolean()) {
                JsonObject domain = new JsonObject();
                domain.add("cityName", city.get("cityName"));
                list.add(domain);
            }
        }
        return list;
    }

    private Object saveCity(StubServer.Req req) {
        JsonObject user = req.user();
        // The lookup needs an exact cityName in the body. An unknown city and a non-operational
        // one both give 400/1013.
        JsonObject city = cities.get(req.json().get("cityName").getAsString());
        if (city == null || !city.get("operational").getAsBoolean()) {
            throw StubServer.Reply.error(400, 1013, "We are not operational in this city yet");
        }
        user.add("city", city.get("cityName"));
        return userDomain(user);
    }

    private Object logout(StubServer.Req req) {
        // Every session of the user ends, not only the current one.
        server.revokeTokens(req.user().get("userId").getAsLong());
        return message("Logged out");
    }
}
