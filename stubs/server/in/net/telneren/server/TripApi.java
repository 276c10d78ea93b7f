// Part of the stand-in backend (see StubServer): a ride in progress, resumed and ended (with the bill),
// ride history and e-scooter module off.
package in.net.telneren.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

class TripApi {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final StubServer server;
    /** "taxRate" (a fraction of the fare after discount) and "parkingRadiusMetres". */
    private final JsonObject seed;

    TripApi(StubServer server) {
        this.server = server;
        seed = server.seed("trip");
        server.route("GET", "/telneren/ride/{userId}/ride-info", this::rideInfo);
        server.route("PUT", "/telneren/bicycles/{userId}/resume-ride", this::resumeRide);
        server.route("PUT", "/telneren/bicycles/ride/{userId}/terminate/v2", this::terminate);
        server.route("PUT", "/telneren/bicycles/bluetooth/ride/{userId}/terminate/v2", this::terminateByBluetooth);
        server.route("GET", "/telneren/users/rides/{userId}", this::rides);
        server.route("POST", "/telneren/bounce_e_scooters/{qrCode}/module-off", this::moduleOff);
        server.route("PUT", "/telneren/bicycles/{userId}/set-module-off", this::setModuleOff);
    }

    private JsonObject openRide(StubServer.Req req) {
        req.user();
        JsonObject ride = server.ride.openRide(req.userId());
        if (ride == null) {
            throw StubServer.Reply.error(404, 1038, "Ride does not exist");
        }
        return ride;
    }

    private JsonObject vehicleOf(JsonObject ride) {
        return server.ride.vehicle(ride.get("qrCode").getAsString());
    }

    private static boolean isEScooter(JsonObject vehicle) {
        return vehicle.get("vehicleTypeId").getAsLong() == 4;
    }

    /** The open ride as the app's RideInfoDomain; rideTime is the time ridden so far in ms. */
    private Object rideInfo(StubServer.Req req) {
        JsonObject ride = openRide(req);
        JsonObject vehicle = vehicleOf(ride);
        JsonObject info = new JsonObject();
        info.add("qrCode", ride.get("qrCode"));
        info.add("vehicleNumber", vehicle.get("vehicleNumber"));
        info.addProperty("rideTime", System.currentTimeMillis() - ride.get("startMillis").getAsLong());
        for (String field : new String[]{"vehicleTypeId", "companyId", "deviceId", "macId", "locked"}) {
            if (vehicle.has(field)) {
                info.add(field, vehicle.get(field));
            }
        }
        return info;
    }

    /**
     * The rider scanned the ride's own vehicle again. An e-scooter still on is refused (1126);
     * a server-driven lock opens (an e-scooter turns on), a Bluetooth one the app opens itself.
     */
    private Object resumeRide(StubServer.Req req) {
        JsonObject ride = openRide(req);
        JsonObject vehicle = vehicleOf(ride);
        String scanned = req.query("lockId");
        String own = Boolean.parseBoolean(req.query("isQRCode")) ? vehicle.get("qrCode").getAsString()
                : vehicle.has("lockId") ? vehicle.get("lockId").getAsString() : null;
        if (!scanned.equals(own)) {
            throw StubServer.Reply.error(400, 1039, "This is not the vehicle of your ride");
        }
        if (isEScooter(vehicle) && !vehicle.get("locked").getAsBoolean()) {
            throw StubServer.Reply.error(400, 1126, "The e-scooter is already on");
        }
        if (!vehicle.get("bluetoothAvailable").getAsBoolean()) {
            vehicle.addProperty("locked", false);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("message", "Ride resumed");
        return answer;
    }

    /**
     * Ends the ride when the vehicle is locked (turned off) and parked. Otherwise an e-scooter the
     * server reaches is to be turned off first (1124); any other vehicle answers 1021: the app
     * checks a Bluetooth lock (turns a Bluetooth e-scooter off) itself, or shows the message.
     */
    private Object terminate(StubServer.Req req) {
        JsonObject ride = openRide(req);
        JsonObject vehicle = vehicleOf(ride);
        if (!vehicle.get("locked").getAsBoolean()) {
            if (isEScooter(vehicle) && !vehicle.get("bluetoothAvailable").getAsBoolean()) {
                throw StubServer.Reply.error(400, 1124, "Please turn off the e-scooter before ending the ride");
            }
            throw StubServer.Reply.error(400, 1021, "Please lock the vehicle before ending the ride");
        }
        return end(req, ride, vehicle);
    }

    /** The app read the lock over Bluetooth: locked, the ride ends as above. */
    private Object terminateByBluetooth(StubServer.Req req) {
        JsonObject ride = openRide(req);
        if (!ride.get("qrCode").getAsString().equals(req.query("qrCode"))) {
            throw StubServer.Reply.error(400, 1039, "This is not the vehicle of your ride");
        }
        if (!Boolean.parseBoolean(req.query("lockedStatus"))) {
            throw StubServer.Reply.error(400, 1021, "Please lock the vehicle before ending the ride");
        }
        JsonObject vehicle = vehicleOf(ride);
        vehicle.addProperty("locked", true);
        return end(req, ride, vehicle);
    }

    /**
     * The vehicle must stand at a station that is not restricted and has a free space, within the
     * radius of the location the app sent (used only when the app says it may be). The bill: the
     * rate for every started slot of the vehicle type's duration; a member's ride is covered by the
     * membership, else a free ride is used up; tax on what is left; the wallet pays what it holds and
     * goes below zero by the rest, which stays pending.
     */
    private Object end(StubServer.Req req, JsonObject ride, JsonObject vehicle) {
        JsonObject station = Boolean.parseBoolean(req.query("useLocation")) ? stationAt(req.query("userLocation")) : null;
        if (station == null) {
            throw StubServer.Reply.error(400, 1022, "Please park the vehicle at a parking station with a free space to end the ride");
        }
        long userId = req.userId();
        JsonObject user = server.user(userId);
        long now = System.currentTimeMillis();
        long minutes = Math.max(1, (now - ride.get("startMillis").getAsLong() + 59_999) / 60_000);
        JsonObject rate = server.seed("ride").getAsJsonObject("rates").getAsJsonObject(vehicle.get("vehicleTypeId").getAsString());
        if (rate == null) {
            rate = server.seed("ride").getAsJsonObject("rates").getAsJsonObject("1");
        }
        long slots = (minutes + rate.get("duration").getAsLong() - 1) / rate.get("duration").getAsLong();
        double fare = slots * rate.get("rideRate").getAsDouble();

        double discount = 0;
        int freeRidesUsed = 0;
        JsonArray subscriptionRides = new JsonArray();
        int freeRides = server.payment.freeRides.getOrDefault(userId, 0);
        if (user.has("member") && user.get("member").getAsBoolean()) {
            discount = fare;
            JsonObject membership = new JsonObject();
            membership.add("subscriptionName", server.seed("payment").getAsJsonObject("membership").get("name"));
            membership.addProperty("noOfRides", 1);
            subscriptionRides.add(membership);
        } else if (freeRides > 0) {
            discount = fare;
            freeRidesUsed = 1;
            server.payment.freeRides.put(userId, freeRides - 1);
        }
        double tax = round(((fare - discount) * seed.get("taxRate").getAsDouble()));
        double payable = round(fare - discount + tax);
        double balance = user.get("balanceAmount").getAsDouble();
        double paid = round(Math.min(payable, Math.max(0, balance)));
        user.addProperty("balanceAmount", round(balance - payable));
        float distance = Float.parseFloat(req.query("distance"));
        float totalDistance = (user.has("totalDistance") ? user.get("totalDistance").getAsFloat() : 0) + distance;
        user.addProperty("totalDistance", totalDistance);

        ride.addProperty("ended", true);
        ride.addProperty("endTime", LocalDateTime.now().format(TIME));
        ride.add("destinationParkingId", station.get("parkingId"));
        ride.add("destinationParking", station.get("address"));
        ride.addProperty("rideAmount", fare);
        ride.addProperty("discountAmount", discount);
        ride.addProperty("tax", tax);
        ride.addProperty("amountPayable", payable);
        ride.addProperty("amountPaid", paid);
        ride.addProperty("travelDistance", distance);
        ride.addProperty("totalRideTime", minutes);
        ride.addProperty("freeRidesUsed", freeRidesUsed);
        ride.add("userSubscriptionRides", subscriptionRides);
        vehicle.add("parkingId", station.get("parkingId"));
        JsonObject bill = domain(ride);
        bill.addProperty("totalDistance", totalDistance);
        return bill;
    }

    private static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    /** The nearest open station with a free space within the radius of "lat,lng", or null. */
    private JsonObject stationAt(String location) {
        String[] latLng = location.split(",");
        double latitude = Double.parseDouble(latLng[0]);
        double longitude = Double.parseDouble(latLng[1]);
        JsonObject nearest = null;
        double nearestMetres = seed.get("parkingRadiusMetres").getAsDouble();
        for (JsonObject station : server.map.stations.values()) {
            double metres = metres(latitude, longitude, station.get("latitude").getAsDouble(), station.get("longitude").getAsDouble());
            if (metres <= nearestMetres && !station.get("excluded").getAsBoolean() && parked(station) < station.get("capacity").getAsInt()) {
                nearest = station;
                nearestMetres = metres;
            }
        }
        return nearest;
    }

    private int parked(JsonObject station) {
        int parked = 0;
        for (JsonObject vehicle : server.ride.vehicles.values()) {
            if (vehicle.get("parkingId").getAsLong() == station.get("parkingId").getAsLong()) {
                parked++;
            }
        }
        return parked;
    }

    /** The great-circle distance in metres. */
    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6_371_000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The ride as the app's RideDomain, with the name of the station it started from. */
    private JsonObject domain(JsonObject ride) {
        JsonObject domain = ride.deepCopy();
        JsonObject source = server.map.stations.get(ride.get("sourceParkingId").getAsLong());
        if (source != null) {
            domain.add("sourceParking", source.get("address"));
        }
        return domain;
    }

    /** The user's rides, the newest first; one in progress has no end time nor figures yet. */
    private Object rides(StubServer.Req req) {
        req.user();
        List<JsonObject> rides = new ArrayList<>();
        for (JsonObject ride : server.ride.rides.values()) {
            if (ride.get("userId").getAsLong() == req.userId()) {
                rides.add(0, domain(ride));
            }
        }
        return rides;
    }

    /**
     * The ride's e-scooter turned off by the server; one the server cannot reach is turned off by
     * the app over Bluetooth (1125), which then reports it with set-module-off.
     */
    private Object moduleOff(StubServer.Req req) {
        JsonObject ride = openRide(req);
        JsonObject vehicle = vehicleOf(ride);
        if (!ride.get("qrCode").getAsString().equals(req.path("qrCode")) || !isEScooter(vehicle)) {
            throw StubServer.Reply.error(400, 1039, "This is not the e-scooter of your ride");
        }
        if (vehicle.get("bluetoothAvailable").getAsBoolean()) {
            throw StubServer.Reply.error(400, 1125, "Please turn off the e-scooter over Bluetooth");
        }
        vehicle.addProperty("locked", true);
        return new StubServer.Reply(204, null);
    }

    private Object setModuleOff(StubServer.Req req) {
        vehicleOf(openRide(req)).addProperty("locked", true);
        return "ok";
    }
}
