// Part of the stand-in backend (see StubServer): the fleet and the start of a ride (QR code, cycle
// number, ID proof, lock state, unlock, e-scooter battery and range).
package in.net.telneren.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RideApi {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final StubServer server;
    private final JsonObject seed;
    /**
     * The fleet by QR code, each as the app's RideVehicleDomain plus "parkingId" (0 while ridden);
     * ride.json's vehicles may add "membershipRequired" (members only) and "batteryVolts" (the
     * last voltage the vehicle reported).
     */
    public final Map<String, JsonObject> vehicles = new LinkedHashMap<>();
    /**
     * Every ride by its id, each as the app's RideDomain plus "qrCode"; "ended" tells the open ones.
     * Started here with "startMillis", "sourceParkingId", "startLocation", "membershipRide" and
     * "unlocked" (whether the vehicle was ever opened for it).
     */
    public final Map<Long, JsonObject> rides = new LinkedHashMap<>();
    /** The ID proofs submitted, by user id. */
    final Map<Long, JsonObject> identities = new LinkedHashMap<>();
    /** The failed unlocks the app reported, oldest first. */
    final List<JsonObject> unlockFailures = new ArrayList<>();

    RideApi(StubServer server) {
        this.server = server;
        seed = server.seed("ride");
        // Vehicles with server-driven locks are seeded in ride.json, those with Bluetooth locks in lock.json.
        for (String seed : new String[]{"ride", "lock"}) {
            for (JsonElement vehicle : server.seed(seed).getAsJsonArray("vehicles")) {
                vehicles.put(vehicle.getAsJsonObject().get("qrCode").getAsString(), vehicle.getAsJsonObject());
            }
        }
        server.route("GET", "/telneren/bicycles/qrCode/{userId}", this::validateQRCode);
        server.route("GET", "/telneren/bicycles/cycleNumber/{userId}", this::validateCycleNumber);
        server.route("POST", "/telneren/bicycles/{userId}/start-ride", this::startRide);
        server.route("GET", "/yaana/lock/getLockStatus/v2", this::lockStatus);
        server.route("PUT", "/telneren/lock/{userId}/setUnlocked", this::setUnlocked);
        server.route("POST", "/telneren/bicycles/bluetooth/record-unlock-failure", this::recordUnlockFailure);
        server.route("GET", "/telneren/user-identity/users/id_proof_types", this::idProofTypes);
        server.route("PUT", "/telneren/user-identity/users/{userId}/identities/{identityId}", this::saveIdentityProof);
        server.route("GET", "/telneren/bounce_e_scooters/{qrCode}/battery-details", this::batteryDetails);
        server.route("GET", "/telneren/bounce_e_scooters/{vehicleTypeId}/travel-range-details", this::travelRangeDetails);
    }

    /** The user's open ride, or null. */
    JsonObject openRide(long userId) {
        for (JsonObject ride : rides.values()) {
            if (ride.get("userId").getAsLong() == userId && !ride.get("ended").getAsBoolean()) {
                return ride;
            }
        }
        return null;
    }

    JsonObject vehicle(String qrCode) {
        JsonObject vehicle = vehicles.get(qrCode);
        if (vehicle == null) {
            throw StubServer.Reply.error(404, 1010, "Invalid QR code");
        }
        return vehicle;
    }

    /** The open ride on the vehicle, whoever rides it, or null. */
    private JsonObject rideOn(String qrCode) {
        for (JsonObject ride : rides.values()) {
            if (ride.get("qrCode").getAsString().equals(qrCode) && !ride.get("ended").getAsBoolean()) {
                return ride;
            }
        }
        return null;
    }

    private JsonObject rate(JsonObject vehicle) {
        return seed.getAsJsonObject("rates").getAsJsonObject(vehicle.get("vehicleTypeId").getAsString());
    }

    private static boolean flag(JsonObject object, String name) {
        return object.has(name) && object.get(name).getAsBoolean();
    }

    private Object validateQRCode(StubServer.Req req) {
        return rateChart(req.user(), vehicle(req.query("qrCode")));
    }

    private Object validateCycleNumber(StubServer.Req req) {
        JsonObject user = req.user();
        for (JsonObject vehicle : vehicles.values()) {
            if (vehicle.get("vehicleNumber").getAsString().equalsIgnoreCase(req.query("cycleNumber"))) {
                return rateChart(user, vehicle);
            }
        }
        throw StubServer.Reply.error(404, 1011, "Invalid vehicle number");
    }

    /** The vehicle with the rates the user will pay, as the app's RideRateChartDomain. */
    private JsonObject rateChart(JsonObject user, JsonObject vehicle) {
        if (rideOn(vehicle.get("qrCode").getAsString()) != null) {
            throw StubServer.Reply.error(409, 1036, "This vehicle is already in use");
        }
        JsonObject rate = rate(vehicle);
        JsonObject chart = new JsonObject();
        for (String field : new String[]{"qrCode", "vehicleNumber", "macId", "lockId", "unlockCode", "bluetoothAvailable",
                "companyId", "vehicleTypeId", "deviceId"}) {
            if (vehicle.has(field)) {
                chart.add(field, vehicle.get(field));
            }
        }
        chart.addProperty("member", flag(user, "member"));
        chart.add("rideRate", rate.get("rideRate"));
        chart.add("duration", rate.get("duration"));
        chart.addProperty("rateNote", String.format("Rs %.0f for every %d minutes, paid from your wallet when the ride ends.",
                rate.get("rideRate").getAsDouble(), rate.get("duration").getAsInt()));
        return chart;
    }

    /**
     * Refuses with the first rule the user breaks: an open ride (1037), a vehicle someone rides
     * (1036), an ID proof still required (1119), a members-only vehicle without a membership (1122)
     * or with today's membership rides used up (1123), a wallet below one slot's rate (1120; members
     * ride without it). Otherwise the ride opens; a server-driven lock opens with it.
     */
    private Object startRide(StubServer.Req req) {
        JsonObject user = req.user();
        long userId = req.userId();
        JsonObject vehicle = vehicle(req.query("qrCode"));
        String qrCode = vehicle.get("qrCode").getAsString();
        boolean member = flag(user, "member");
        if (openRide(userId) != null) {
            throw StubServer.Reply.error(409, 1037, "You already have a ride in progress");
        }
        if (rideOn(qrCode) != null) {
            throw StubServer.Reply.error(409, 1036, "This vehicle is already in use");
        }
        if (flag(user, "verificationRequired")) {
            throw StubServer.Reply.error(403, 1119, "Please submit your ID proof to start a ride");
        }
        boolean membershipRide = flag(vehicle, "membershipRequired");
        if (membershipRide && !member) {
            throw StubServer.Reply.error(403, 1122, "This vehicle is for members only. Please buy a membership");
        }
        if (membershipRide && membershipRidesToday(userId) >= seed.get("membershipRidesPerDay").getAsInt()) {
            throw StubServer.Reply.error(403, 1123, "You have used all of today's membership rides. Please renew your membership");
        }
        double rideRate = rate(vehicle).get("rideRate").getAsDouble();
        if (!member && user.get("balanceAmount").getAsDouble() < rideRate) {
            throw StubServer.Reply.error(402, 1120, String.format("Your wallet needs at least Rs %.0f to start a ride", rideRate));
        }

        long rideId = 1;
        for (long id : rides.keySet()) {
            rideId = Math.max(rideId, id + 1);
        }
        LocalDateTime now = LocalDateTime.now();
        JsonObject ride = new JsonObject();
        ride.addProperty("rideId", rideId);
        ride.addProperty("rideCode", String.format("TR%06d", rideId));
        ride.addProperty("userId", userId);
        ride.addProperty("qrCode", qrCode);
        ride.add("vehicleNumber", vehicle.get("vehicleNumber"));
        ride.add("companyId", vehicle.get("companyId"));
        ride.add("vehicleTypeId", vehicle.get("vehicleTypeId"));
        ride.addProperty("startTime", now.format(TIME));
        ride.addProperty("startMillis", System.currentTimeMillis());
        ride.add("sourceParkingId", vehicle.get("parkingId"));
        ride.addProperty("startLocation", req.query("userLocation"));
        ride.addProperty("membershipRide", membershipRide);
        ride.addProperty("ended", false);
        rides.put(rideId, ride);
        vehicle.addProperty("parkingId", 0);
        if (!vehicle.get("bluetoothAvailable").getAsBoolean()) {
            vehicle.addProperty("locked", false);
            ride.addProperty("unlocked", true);
        } else {
            ride.addProperty("unlocked", false);
        }
        return ride;
    }

    private int membershipRidesToday(long userId) {
        String today = LocalDate.now().toString();
        int count = 0;
        for (JsonObject ride : rides.values()) {
            if (ride.get("userId").getAsLong() == userId && flag(ride, "membershipRide")
                    && ride.get("startTime").getAsString().startsWith(today)) {
                count++;
            }
        }
        return count;
    }

    /** The vehicle as the app's RideVehicleDomain: its lock state and the commands for its lock. */
    private Object lockStatus(StubServer.Req req) {
        req.userId();
        JsonObject vehicle = vehicle(req.query("qrCode"));
        JsonObject status = new JsonObject();
        for (String field : new String[]{"locked", "qrCode", "vehicleNumber", "bluetoothAvailable", "macId", "unlockCode", "lockId",
                "unlockCommand", "companyId", "vehicleTypeId", "bleCkeyCommand", "deviceId", "tokenCommands", "eScooterCommands",
                "telnerenBikeCommands"}) {
            if (vehicle.has(field)) {
                status.add(field, vehicle.get(field));
            }
        }
        return status;
    }

    /** The app opened the vehicle itself (over Bluetooth) for the user's open ride. */
    private Object setUnlocked(StubServer.Req req) {
        req.user();
        JsonObject ride = ownRideOn(req.userId(), req.query("qrCode"));
        vehicle(req.query("qrCode")).addProperty("locked", false);
        ride.addProperty("unlocked", true);
        return "ok";
    }

    /**
     * A failed unlock is kept. A ride whose vehicle never opened is called off, and the vehicle goes
     * back to the parking it was taken from; a resumed ride stays open.
     */
    private Object recordUnlockFailure(StubServer.Req req) {
        long userId = req.userId();
        if (Long.parseLong(req.query("userId")) != userId) {
            throw StubServer.Reply.error(401, 0, "Unauthorized access");
        }
        String qrCode = req.query("qrCode");
        JsonObject ride = ownRideOn(userId, qrCode);
        JsonObject failure = new JsonObject();
        failure.addProperty("userId", userId);
        failure.addProperty("qrCode", qrCode);
        failure.addProperty("rideId", ride.get("rideId").getAsLong());
        failure.addProperty("time", LocalDateTime.now().format(TIME));
        unlockFailures.add(failure);
        if (!ride.get("unlocked").getAsBoolean()) {
            rides.remove(ride.get("rideId").getAsLong());
            vehicle(qrCode).add("parkingId", ride.get("sourceParkingId"));
        }
        return "ok";
    }

    private JsonObject ownRideOn(long userId, String qrCode) {
        JsonObject ride = openRide(userId);
        if (ride == null || !ride.get("qrCode").getAsString().equals(qrCode)) {
            throw StubServer.Reply.error(404, 1038, "No ride in progress on this vehicle");
        }
        return ride;
    }

    /** The ID proof types, label to card type. */
    private Object idProofTypes(StubServer.Req req) {
        req.userId();
        return seed.getAsJsonObject("idProofTypes");
    }

    /**
     * Keeps a known card type with both sides attached as images or PDFs; the user then no longer
     * needs to verify before riding.
     */
    private Object saveIdentityProof(StubServer.Req req) {
        JsonObject user = req.user();
        String cardType = req.query("cardType");
        boolean known = false;
        for (Map.Entry<String, JsonElement> type : seed.getAsJsonObject("idProofTypes").entrySet()) {
            known |= type.getValue().getAsString().equals(cardType);
        }
        if (!known) {
            throw StubServer.Reply.error(400, 1117, "Unknown ID proof type");
        }
        Map<String, String> form = req.form();
        for (String side : new String[]{"frontViewFile", "backViewFile"}) {
            String file = form.get(side);
            if (file == null || !(file.startsWith("\u0089PNG") || file.startsWith("\u00FF\u00D8") || file.startsWith("%PDF"))) {
                throw StubServer.Reply.error(400, 1118, "Please attach both sides of the ID proof as images or PDF");
            }
        }
        JsonObject identity = new JsonObject();
        identity.addProperty("identityId", identities.size() + 1);
        identity.addProperty("cardType", cardType);
        identity.addProperty("frontViewFileSize", form.get("frontViewFile").length());
        identity.addProperty("backViewFileSize", form.get("backViewFile").length());
        identities.put(req.userId(), identity);
        user.addProperty("verificationRequired", false);
        return true;
    }

    /**
     * A vehicle with a Bluetooth password is read over Bluetooth by the app (password set);
     * otherwise the battery percentage and range come from the voltage the vehicle last reported.
     */
    private Object batteryDetails(StubServer.Req req) {
        req.userId();
        JsonObject vehicle = vehicle(req.path("qrCode"));
        JsonObject details = new JsonObject();
        JsonArray commands = vehicle.has("eScooterCommands") && vehicle.get("eScooterCommands").isJsonArray()
                ? vehicle.getAsJsonArray("eScooterCommands") : null;
        if (vehicle.get("bluetoothAvailable").getAsBoolean() && commands != null && commands.size() > 0) {
            details.add("password", commands.get(0));
        }
        if (vehicle.has("batteryVolts")) {
            batteryLevel(details, vehicle.get("vehicleTypeId").getAsString(), vehicle.get("batteryVolts").getAsDouble());
        }
        return details;
    }

    /** The percentage and range of a battery voltage the app read from the vehicle. */
    private Object travelRangeDetails(StubServer.Req req) {
        req.userId();
        vehicle(req.query("qrCode"));
        JsonObject details = new JsonObject();
        batteryLevel(details, req.path("vehicleTypeId"), Double.parseDouble(req.query("batteryLevel")));
        return details;
    }

    /** Scales the voltage between the battery's empty and full voltages, and the range with it. */
    private void batteryLevel(JsonObject details, String vehicleTypeId, double volts) {
        JsonObject battery = seed.getAsJsonObject("batteries").getAsJsonObject(vehicleTypeId);
        if (battery == null) {
            throw StubServer.Reply.error(404, 1040, "No battery data for this vehicle type");
        }
        double empty = battery.get("emptyVolts").getAsDouble();
        double full = battery.get("fullVolts").getAsDouble();
        long percentage = Math.round(Math.max(0, Math.min(100, (volts - empty) * 100 / (full - empty))));
        details.addProperty("eScooterAvailableBatteryPercentage", percentage);
        details.addProperty("eScooterTravelRange", Math.round(percentage * battery.get("fullRangeKm").getAsDouble() / 100));
    }
}
