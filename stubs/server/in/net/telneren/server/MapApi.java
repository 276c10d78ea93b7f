// Part of the stand-in backend (see StubServer): the map: stations, parking and vehicles near the user.
package in.net.telneren.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MapApi {

    private final StubServer server;
    /** The cities served, by name: their centre ("latitude", "longitude") and the e-vehicles they offer. */
    final Map<String, JsonObject> cities = new LinkedHashMap<>();
    /** The stations by parkingId: "city", "address", "excluded", "latitude", "longitude" and "capacity". */
    final Map<Long, JsonObject> stations = new LinkedHashMap<>();
    /** The push identity of each user's device, as the app's UserIdentityDomain, by user id. */
    public final Map<Long, JsonObject> identities = new HashMap<>();

    MapApi(StubServer server) {
        this.server = server;
        JsonObject seed = server.seed("map");
        for (JsonElement city : seed.getAsJsonArray("cities")) {
            cities.put(city.getAsJsonObject().get("cityName").getAsString(), city.getAsJsonObject());
        }
        for (JsonElement station : seed.getAsJsonArray("stations")) {
            stations.put(station.getAsJsonObject().get("parkingId").getAsLong(), station.getAsJsonObject());
        }
        server.route("GET", "/telneren/bicycles/{userId}/v2", this::bicycles);
        // Registered before /parking/{userId}, which would take "city" for a user id.
        server.route("GET", "/telneren/parking/city", this::parkingByCity);
        server.route("GET", "/telneren/parking/{userId}", this::parkingNearUser);
        server.route("POST", "/telneren/user-identity", this::saveIdentity);
    }

    /** The user's city when it is served, otherwise the served city nearest to the point. */
    private JsonObject cityOf(JsonObject user, double latitude, double longitude) {
        JsonObject city = user.has("city") && !user.get("city").isJsonNull() ? cities.get(user.get("city").getAsString()) : null;
        if (city != null) {
            return city;
        }
        double best = Double.MAX_VALUE;
        for (JsonObject candidate : cities.values()) {
            double dLat = candidate.get("latitude").getAsDouble() - latitude;
            double dLng = candidate.get("longitude").getAsDouble() - longitude;
            if (dLat * dLat + dLng * dLng < best) {
                best = dLat * dLat + dLng * dLng;
                city = candidate;
            }
        }
        return city;
    }

    /**
     * The station as the app's ParkingDomain. Vehicles parked there count as available by type (4
     * e-scooter, 3 e-bicycle, any other a bicycle) unless a ride in progress holds them; every
     * vehicle parked there takes a space.
     */
    private JsonObject parking(JsonObject station) {
        Set<String> ridden = new HashSet<>();
        for (JsonObject ride : server.ride.rides.values()) {
            if (!ride.get("ended").getAsBoolean()) {
                ridden.add(ride.get("qrCode").getAsString());
            }
        }
        long parkingId = station.get("parkingId").getAsLong();
        int cycles = 0, eBicycles = 0, eScooters = 0, parked = 0;
        for (JsonObject vehicle : server.ride.vehicles.values()) {
            if (!vehicle.has("parkingId") || vehicle.get("parkingId").getAsLong() != parkingId) {
                continue;
            }
            parked++;
            if (ridden.contains(vehicle.get("qrCode").getAsString())) {
                continue;
            }
            int type = vehicle.get("vehicleTypeId").getAsInt();
            if (type == 4) {
                eScooters++;
            } else if (type == 3) {
                eBicycles++;
            } else {
                cycles++;
            }
        }
        JsonObject parking = new JsonObject();
        parking.addProperty("parkingId", parkingId);
        parking.add("address", station.get("address"));
        parking.add("excluded", station.get("excluded"));
        parking.add("latitude", station.get("latitude"));
        parking.add("longitude", station.get("longitude"));
        parking.add("maxCycleLimit", station.get("capacity"));
        parking.addProperty("availableCycles", cycles);
        parking.addProperty("availableEBicycles", eBicycles);
        parking.addProperty("availableEScooters", eScooters);
        parking.addProperty("avilableParkingSpace", Math.max(0, station.get("capacity").getAsInt() - parked));
        return parking;
    }

    private JsonArray parkingsOf(String cityName) {
        JsonArray parkings = new JsonArray();
        for (JsonObject station : stations.values()) {
            if (station.get("city").getAsString().equalsIgnoreCase(cityName)) {
                parkings.add(parking(station));
            }
        }
        return parkings;
    }

    /** The stations of the user's city with their vehicles, as the app's UserParkingDomain. */
    private JsonObject userParking(JsonObject user, StubServer.Req req) {
        JsonObject city = cityOf(user, Double.parseDouble(req.query("latitude")), Double.parseDouble(req.query("longitude")));
        JsonObject answer = new JsonObject();
        answer.addProperty("userCityLocation", city.get("latitude").getAsString() + "," + city.get("longitude").getAsString());
        answer.add("escooterAvailable", city.get("escooterAvailable"));
        answer.add("ebicycleAvailable", city.get("ebicycleAvailable"));
        answer.add("parkings", parkingsOf(city.get("cityName").getAsString()));
        return answer;
    }

    /** The home map; a user with a ride in progress is told so (the app then opens the ride screen). */
    private Object bicycles(StubServer.Req req) {
        JsonObject user = req.user();
        if (server.ride.openRide(req.userId()) != null) {
            throw StubServer.Reply.error(409, 1037, "Ride already started");
        }
        return userParking(user, req);
    }

    /** Parking for the ride in progress; without one the app goes back to the home map (1038). */
    private Object parkingNearUser(StubServer.Req req) {
        JsonObject user = req.user();
        if (server.ride.openRide(req.userId()) == null) {
            throw StubServer.Reply.error(404, 1038, "Ride does not exist");
        }
        return userParking(user, req);
    }

    /** The stations of the named city (none for a city not served). */
    private Object parkingByCity(StubServer.Req req) {
        req.userId();
        return parkingsOf(req.query("city"));
    }

    /** The device's push token for the session's user; the push service sends to the latest one. */
    private Object saveIdentity(StubServer.Req req) {
        long userId = req.userId();
        JsonObject identity = req.json();
        identity.addProperty("userId", userId);
        identities.put(userId, identity);
        return identity;
    }
}
