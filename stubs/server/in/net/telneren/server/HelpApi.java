// Part of the stand-in backend (see StubServer): help tickets, notifications, promotions and push identities.
package in.net.telneren.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HelpApi {

    private final StubServer server;
    /** The care number and its hours (opensAtHour to closesAtHour, server time); calls outside them get a message. */
    public final JsonObject customerCare;
    private final JsonArray issues;
    /** The in-app notifications, in the order they are listed. */
    public final JsonArray notifications;
    /** Every ticket raised, as the app's CustomerIssueDomain plus its "code". */
    public final List<JsonObject> tickets = new ArrayList<>();
    /** Every promotion selfie received: "userId", "appNotificationId" and the photo's "size". */
    public final List<JsonObject> selfies = new ArrayList<>();

    HelpApi(StubServer server) {
        this.server = server;
        JsonObject seed = server.seed("help");
        customerCare = seed.getAsJsonObject("customerCare");
        issues = seed.getAsJsonArray("issues");
        notifications = seed.getAsJsonArray("notifications");
        server.route("GET", "/telneren/issues/{userId}", this::issues);
        server.route("POST", "/telneren/customer-issue", this::customerIssue);
        server.route("GET", "/telneren/app-notification", this::appNotifications);
        server.route("POST", "/telneren/promotion-events", this::promotionEvent);
    }

    /** The issue types in id order, the care number, and whether the care desk is closed now. */
    private Object issues(StubServer.Req req) {
        req.user();
        int opens = customerCare.get("opensAtHour").getAsInt();
        int closes = customerCare.get("closesAtHour").getAsInt();
        int hour = LocalTime.now().getHour();
        JsonObject support = new JsonObject();
        support.add("issueDomains", issues);
        support.addProperty("mobileNo", customerCare.get("mobileNo").getAsString());
        support.addProperty("showDialog", hour < opens || hour >= closes);
        support.addProperty("message", String.format("Customer care is available from %d:00 to %d:00", opens, closes));
        return support;
    }

    /** Records the ticket for the session's user and answers it with its new code. */
    private Object customerIssue(StubServer.Req req) {
        long userId = req.userId();
        JsonObject ticket = req.json();
        int issueId = ticket.has("issueId") ? ticket.get("issueId").getAsInt() : 0;
        if (issueId < 1 || issueId > issues.size()) {
            throw StubServer.Reply.error(400, 1201, "Unknown issue");
        }
        ticket.addProperty("userId", userId);
        ticket.addProperty("code", String.format("INC%05d", tickets.size() + 1));
        tickets.add(ticket);
        return ticket;
    }

    /** The notifications in their order, without the selfie promotions the user has already answered. */
    private Object appNotifications(StubServer.Req req) {
        long userId = req.userId();
        JsonArray list = new JsonArray();
        for (JsonElement element : notifications) {
            JsonObject seeded = element.getAsJsonObject();
            if (answered(userId, seeded.get("id").getAsInt())) {
                continue;
            }
            JsonObject notification = seeded.deepCopy();
            notification.remove("image");
            notification.addProperty("imageSrc", imageUrl(seeded.get("image").getAsString()));
            list.add(notification);
        }
        return list;
    }

    /** A selfie for a selfie notification, once per user; "file" is the photo's multipart part. */
    private Object promotionEvent(StubServer.Req req) {
        long userId = req.userId();
        int appNotificationId = Integer.parseInt(req.query("appNotificationId"));
        JsonObject notification = null;
        for (JsonElement element : notifications) {
            JsonObject seeded = element.getAsJsonObject();
            if (seeded.get("id").getAsInt() == appNotificationId && seeded.get("screen").getAsString().equals("selfie")) {
                notification = seeded;
            }
        }
        if (notification == null) {
            throw StubServer.Reply.error(404, 1301, "Promotion not found");
        }
        if (answered(userId, appNotificationId)) {
            throw StubServer.Reply.error(409, 1302, "Selfie already submitted");
        }
        Map<String, String> form = req.form();
        if (!form.containsKey("file")) {
            throw StubServer.Reply.error(400, 1303, "Photo is required");
        }
        JsonObject selfie = new JsonObject();
        selfie.addProperty("userId", userId);
        selfie.addProperty("appNotificationId", appNotificationId);
        selfie.addProperty("size", form.get("file").length());
        selfies.add(selfie);
        return true;
    }

    private boolean answered(long userId, int appNotificationId) {
        for (JsonObject selfie : selfies) {
            if (selfie.get("userId").getAsLong() == userId && selfie.get("appNotificationId").getAsInt() == appNotificationId) {
                return true;
            }
        }
        return false;
    }

    /** Images are served from the files beside this class. */
    private static String imageUrl(String name) {
        return StubServer.SEED_DIR.resolve(name).toAbsolutePath().toUri().toString();
    }
}
