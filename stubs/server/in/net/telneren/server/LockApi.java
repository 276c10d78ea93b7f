// Part of the stand-in backend (see StubServer): the commands the app sends to Bluetooth locks, made
// from each lock's data in lock.json ("lockKey", the secret its lock was given, and its ids):
// - company 10 (ASCII): "KEY"; the lock answers "1<lockId>:<nonce>", and "ON:<sig>" / "OFF:<sig>"
//   sign that nonce (HMAC-SHA256 of "ON:<nonce>" with the lock key, first 4 bytes in hex);
//   "VOLT" and "STAT" ask for the battery and the module state;
// - company 12 (Omni frames): FE, R+0x32, then key, command, length and data each XOR R, then the
//   CRC-16/MODBUS of all that, high byte first. 0x11 with the lock key asks for the session key;
//   0x21 [01] opens, [02] acknowledges the open report, [03] opens again; 0x31 reads the state;
//   0x22 acknowledges the locked report;
// - company 14 (Concox): 16-byte blocks, AES/ECB with the lock key: 06 01 asks for a token, 05 01
//   with the password and the token opens, 05 0E with the token reads the state;
// - company 16 (e-scooter): the lock key in hex is the password, then "ON:<deviceId>" /
//   "OFF:<deviceId>" in hex;
// - any other company (packets of 20 bytes, each led by the packet count and its index): 86 EF 02
//   10 and the 16-byte lock key open the lock.
package in.net.telneren.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class LockApi {

    private static final String CONCOX_PASSWORD = "000000";

    private final StubServer server;
    private final Random random = new Random();

    LockApi(StubServer server) {
        this.server = server;
        // The commands getLockStatus hands out with each vehicle.
        for (JsonObject vehicle : server.ride.vehicles.values()) {
            if (!vehicle.has("lockKey")) {
                continue;
            }
            switch (vehicle.get("companyId").getAsInt()) {
                case 10:
                    vehicle.add("telnerenBikeCommands", list("KEY", "VOLT", "STAT"));
                    break;
                case 12:
                    vehicle.addProperty("bleCkeyCommand", keyFrame(vehicle));
                    break;
                case 14:
                    vehicle.add("tokenCommands", list(key(vehicle), tokenCommand(vehicle)));
                    break;
                case 16:
                    vehicle.add("eScooterCommands", list(password(vehicle), hex(("ON:" + vehicle.get("deviceId").getAsString()).getBytes(StandardCharsets.US_ASCII))));
                    break;
                default:
                    vehicle.addProperty("unlockCommand", packets(vehicle));
            }
        }
        server.route("GET", "/telneren/bike-lock/getKeyCommand", req -> command(req, "KEY"));
        server.route("GET", "/telneren/bike-lock/getStatusCommand", req -> command(req, "STAT"));
        server.route("GET", "/telneren/bike-lock/getBatteryVoltageCommand", req -> command(req, "VOLT"));
        server.route("GET", "/telneren/bike-lock/getOnCommand", req -> signedCommand(req, "ON"));
        server.route("GET", "/telneren/bike-lock/getOffCommand", req -> signedCommand(req, "OFF"));
        server.route("GET", "/telneren/omnibt/unlock-key-cmd", this::omniKeyCommand);
        server.route("GET", "/telneren/omnibt/{bleCKey}/unlock-cmd", this::omniUnlockCommands);
        server.route("GET", "/telneren/omnibt/{bleCKey}/read-lock-cmd", this::omniReadCommands);
        server.route("GET", "/telneren/concoxbt/token-cmd", this::concoxTokenCommand);
        server.route("GET", "/telneren/concoxbt/unlock-cmd", this::concoxUnlockCommands);
        server.route("GET", "/telneren/concoxbt/read-lock-cmd", this::concoxReadCommand);
        server.route("GET", "/telneren/bounce_e_scooters/{qrCode}/module-off-command", this::moduleOffCommand);
    }

    /** The fleet's vehicle with the QR code, as getLockStatus shows it. */
    public JsonObject vehicle(String qrCode) {
        return server.ride.vehicle(qrCode);
    }

    /** The failed unlocks the app reported, oldest first. */
    public List<JsonObject> unlockFailures() {
        return server.ride.unlockFailures;
    }

    /** The vehicle of the user's open ride, which must have a lock of the company. */
    private JsonObject rideVehicle(StubServer.Req req, int companyId) {
        JsonObject ride = server.ride.openRide(req.userId());
        if (ride == null) {
            throw StubServer.Reply.error(404, 1038, "No ride in progress");
        }
        JsonObject vehicle = server.ride.vehicle(ride.get("qrCode").getAsString());
        if (!vehicle.has("lockKey") || vehicle.get("companyId").getAsInt() != companyId) {
            throw StubServer.Reply.error(400, 1041, "The vehicle of this ride has no such Bluetooth lock");
        }
        return vehicle;
    }

    private static JsonObject commandValue(String command) {
        JsonObject answer = new JsonObject();
        answer.addProperty("commandValue", command);
        return answer;
    }

    private Object command(StubServer.Req req, String command) {
        req.userId();
        return commandValue(command);
    }

    /** The lock's answer to "KEY" names it and carries a nonce, which the command signs. */
    private Object signedCommand(StubServer.Req req, String word) {
        JsonObject vehicle = rideVehicle(req, 10);
        String key = req.query("key");
        int colon = key == null ? -1 : key.indexOf(':');
        if (colon < 0 || !key.substring(0, colon).equals(vehicle.get("lockId").getAsString())) {
            throw StubServer.Reply.error(400, 1042, "This is not the lock of your vehicle");
        }
        return commandValue(word + ":" + sign(vehicle, word + ":" + key.substring(colon + 1)));
    }

    private Object omniKeyCommand(StubServer.Req req) {
        JsonObject answer = new JsonObject();
        answer.addProperty("unlockKeyCommand", keyFrame(rideVehicle(req, 12)));
        return answer;
    }

    private Object omniUnlockCommands(StubServer.Req req) {
        rideVehicle(req, 12);
        byte ckey = Byte.parseByte(req.path("bleCKey"));
        byte[] open = new byte[9];
        open[0] = 1;
        putInt(open, 1, (int) req.userId());
        putInt(open, 5, (int) (System.currentTimeMillis() / 1000));
        byte[] openAgain = open.clone();
        openAgain[0] = 3;
        JsonObject answer = new JsonObject();
        answer.addProperty("unlockCommand", omniFrame(ckey, 0x21, open));
        answer.addProperty("openResponseCommand", omniFrame(ckey, 0x21, new byte[]{2}));
        answer.addProperty("resetOpenCommand", omniFrame(ckey, 0x21, openAgain));
        answer.addProperty("readLockStatusCommand", omniFrame(ckey, 0x31, new byte[]{1}));
        return answer;
    }

    private Object omniReadCommands(StubServer.Req req) {
        rideVehicle(req, 12);
        byte ckey = Byte.parseByte(req.path("bleCKey"));
        JsonObject answer = new JsonObject();
        answer.addProperty("readLockStatusCommand", omniFrame(ckey, 0x31, new byte[]{1}));
        answer.addProperty("lockResponseCommand", omniFrame(ckey, 0x22, new byte[]{2}));
        return answer;
    }

    private Object concoxTokenCommand(StubServer.Req req) {
        JsonObject vehicle = rideVehicle(req, 14);
        JsonObject answer = new JsonObject();
        answer.addProperty("key", key(vehicle));
        answer.addProperty("tokenCommand", tokenCommand(vehicle));
        return answer;
    }

    private Object concoxUnlockCommands(StubServer.Req req) {
        JsonObject vehicle = rideVehicle(req, 14);
        byte[] token = tokens(req);
        byte[] open = block(0x05, 0x01, 0x06);
        System.arraycopy(CONCOX_PASSWORD.getBytes(StandardCharsets.US_ASCII), 0, open, 3, 6);
        System.arraycopy(token, 0, open, 9, 4);
        JsonObject answer = new JsonObject();
        answer.addProperty("unlockCommand", hex(aes(vehicle, open)));
        answer.addProperty("readLockStatusCommand", readCommand(vehicle, token));
        return answer;
    }

    private Object concoxReadCommand(StubServer.Req req) {
        JsonObject vehicle = rideVehicle(req, 14);
        JsonObject answer = new JsonObject();
        answer.addProperty("key", key(vehicle));
        answer.addProperty("readLockStatusCommand", readCommand(vehicle, tokens(req)));
        return answer;
    }

    private Object moduleOffCommand(StubServer.Req req) {
        req.userId();
        JsonObject vehicle = server.ride.vehicle(req.path("qrCode"));
        if (!vehicle.has("lockKey") || vehicle.get("companyId").getAsInt() != 16) {
            throw StubServer.Reply.error(400, 1041, "This vehicle has no Bluetooth module");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("moduleOffCommand", hex(("OFF:" + vehicle.get("deviceId").getAsString()).getBytes(StandardCharsets.US_ASCII)));
        answer.addProperty("password", password(vehicle));
        return answer;
    }

    /** The four token bytes the lock gave, sent as repeated signed decimals. */
    private static byte[] tokens(StubServer.Req req) {
        String[] values = req.query("tokens") == null ? new String[0] : req.query("tokens").split(",");
        if (values.length != 4) {
            throw StubServer.Reply.error(400, 1043, "The lock's token has four bytes");
        }
        byte[] token = new byte[4];
        for (int i = 0; i < 4; i++) {
            token[i] = Byte.parseByte(values[i]);
        }
        return token;
    }

    private String keyFrame(JsonObject vehicle) {
        return omniFrame((byte) 0, 0x11, vehicle.get("lockKey").getAsString().getBytes(StandardCharsets.US_ASCII));
    }

    private String omniFrame(byte key, int command, byte[] data) {
        return hex(omniFrame(key, command, data, random));
    }

    /** An Omni frame: 0xFE, a random mask, then key, command, length and data masked, then the CRC. */
    public static byte[] omniFrame(byte key, int command, byte[] data, Random random) {
        int r = random.nextInt(256);
        byte[] frame = new byte[data.length + 7];
        frame[0] = (byte) 0xFE;
        frame[1] = (byte) (r + 0x32);
        frame[2] = (byte) (key ^ r);
        frame[3] = (byte) (command ^ r);
        frame[4] = (byte) (data.length ^ r);
        for (int i = 0; i < data.length; i++) {
            frame[5 + i] = (byte) (data[i] ^ r);
        }
        int crc = crc16(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) (crc >> 8);
        frame[frame.length - 1] = (byte) crc;
        return frame;
    }

    /** CRC-16/MODBUS: initial value 0xFFFF, reflected polynomial 0xA001. */
    public static int crc16(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }

    private static String key(JsonObject vehicle) {
        return vehicle.get("lockKey").getAsString();
    }

    private String tokenCommand(JsonObject vehicle) {
        return hex(aes(vehicle, block(0x06, 0x01, 0x01, 0x01)));
    }

    private String readCommand(JsonObject vehicle, byte[] token) {
        byte[] read = block(0x05, 0x0E, 0x01, 0x01);
        System.arraycopy(token, 0, read, 4, 4);
        return hex(aes(vehicle, read));
    }

    /** A 16-byte block that starts with the bytes given and is filled with random bytes. */
    private byte[] block(int... head) {
        byte[] block = new byte[16];
        random.nextBytes(block);
        for (int i = 0; i < head.length; i++) {
            block[i] = (byte) head[i];
        }
        return block;
    }

    private static byte[] aes(JsonObject vehicle, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes(key(vehicle)), "AES"));
            return cipher.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sign(JsonObject vehicle, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key(vehicle).getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
            byte[] sum = mac.doFinal(text.getBytes(StandardCharsets.US_ASCII));
            return hex(new byte[]{sum[0], sum[1], sum[2], sum[3]});
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String password(JsonObject vehicle) {
        return hex(key(vehicle).getBytes(StandardCharsets.US_ASCII));
    }

    /** The opening message, 86 EF 02 10 and the lock key, cut into packets of a count, an index and 18 bytes. */
    private static String packets(JsonObject vehicle) {
        byte[] key = bytes(key(vehicle));
        byte[] message = new byte[4 + key.length];
        message[0] = (byte) 0x86;
        message[1] = (byte) 0xEF;
        message[2] = 0x02;
        message[3] = (byte) key.length;
        System.arraycopy(key, 0, message, 4, key.length);
        int count = (message.length + 17) / 18;
        byte[] packets = new byte[count * 20];
        for (int i = 0; i < count; i++) {
            packets[i * 20] = (byte) count;
            packets[i * 20 + 1] = (byte) i;
            System.arraycopy(message, i * 18, packets, i * 20 + 2, Math.min(18, message.length - i * 18));
        }
        return hex(packets);
    }

    private static void putInt(byte[] data, int at, int value) {
        for (int i = 0; i < 4; i++) {
            data[at + i] = (byte) (value >> (24 - 8 * i));
        }
    }

    private static JsonArray list(String... values) {
        JsonArray list = new JsonArray();
        for (String value : values) {
            list.add(value);
        }
        return list;
    }

    private static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
