/*
 * Supports the Robolectric tests with an in-process StubServer and with helpers that put the app
 * and server into a given state. fresh() must come first in each test, because the other helpers
 * use its server and the base URL it stores in a system property. signIn and startRide change
 * state directly, gatewayPage and answerAfter change how one endpoint replies, and waitFor runs
 * the main looper while network threads answer.
 */
package in.net.telneren;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import in.net.telneren.constants.HttpClientConstants;
import in.net.telneren.server.StubServer;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/** The stand-in backend, started in-process on loopback, and waiting for the app's answers. */
public final class Backend {

    /**
     * Static, so one server at a time serves every test in the JVM; port keeps its number from one
     * test to the next.
     */
    private static StubServer server;
    private static int port;

    private Backend() {
    }

    /**
     * A freshly seeded server on the same port for each test. The app's base URL is set before any
     * service class reads it. Nothing of the previous test reaches this one: its calls still in
     * flight are answered by its own server first, and what they hand to the main looper is dropped.
     */
    public static StubServer fresh() {
        try {
            if (server != null) {
                // The dispatcher of the app's OkHttp client counts calls still running or queued.
                // The loop waits up to 30 seconds for them before the old server stops.
                Dispatcher calls = ((OkHttpClient) HttpClientConstants.instance.builder.build().callFactory()).dispatcher();
                long deadline = System.currentTimeMillis() + 30_000;
                while (calls.runningCallsCount() + calls.queuedCallsCount() > 0 && System.currentTimeMillis() < deadline) {
                    Thread.sleep(10);
                }
                server.stop();
                // Resetting the main looper's queue drops callbacks those calls posted, so they
                // cannot run against the next test's activities.
                Shadow.<ShadowPausedMessageQueue>extract(getMainLooper().getQueue()).reset();
            }
            server = new StubServer();
            // The first call passes port 0. The number parsed from the returned URL, such as 54321
            // from one ending in ":54321", is reused by later calls.
            String url = server.start(port);
            port = Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
            System.setProperty("telneren.baseURL", url);
            // As on a device, Retrofit then posts its callbacks to the main looper, and a bound
            // service (RideDistanceService) hands its binder to the activity.
            System.setProperty("java.vm.name", "Dalvik");
            System.setProperty("robolectric.bindRealServices", "true");
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A saved session for the seeded user, as LoginService saves it, past the first-run onboarding.
     */
    public static void signIn(long userId) {
        Context context = RuntimeEnvironment.getApplication();
        // The id must exist among the seeded users; a missing one leaves user null and the lookups
        // below fail.
        JsonObject user = server.users.get(userId);
        context.getSharedPreferences("in.net.telneren.config", Context.MODE_PRIVATE).edit()
                .putBoolean("firstLaunch1", false).apply();
        // The token is issued by the server itself, so the app's later requests authenticate
        // against it.
        context.getSharedPreferences("in.net.telneren", Context.MODE_PRIVATE).edit()
                .putString("telneren_authToken", server.issueToken(userId))
                .putLong("telneren_userId", userId)
                .putString("telneren_displayName", user.get("displayName").getAsString())
                .putString("telneren_mobileNo", user.get("mobileNo").getAsString())
                .putString("userCity", user.get("city").getAsString())
                .putString("userGender", user.get("gender").getAsString())
                .apply();
    }

    /** The user takes the vehicle through the server's own start-ride, as from another screen or phone. */
    public static void startRide(long userId, String qrCode) {
        try {
            HttpURLConnection post = (HttpURLConnection) new URL(System.getProperty("telneren.baseURL")
                    + "/telneren/bicycles/" + userId + "/start-ride?qrCode=" + qrCode + "&userLocation=12.9756,77.6066").openConnection();
            post.setRequestMethod("POST");
            post.setRequestProperty("RequestAuthorization", "telnerenAuthToken " + server.issueToken(userId));
            post.setDoOutput(true);
            // Closing the output stream sends an empty body; getResponseCode then completes the
            // request.
            post.getOutputStream().close();
            if (post.getResponseCode() != 200) {
                // Any status but 200 fails the test here instead of leaving the app to find no
                // ride.
                throw new AssertionError("start-ride answered " + post.getResponseCode());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The endpoint answers 502 with a gateway's HTML page in place of the error JSON. */
    public static void gatewayPage(String method, String path) {
        // The body is HTML, not JSON, so the app's error handling gets text it cannot parse as
        // JSON.
        server.override(method, path, req -> new StubServer.Reply(502,
                "<html><body><h1>502 Bad Gateway</h1></body></html>".getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The endpoint holds the request that the app's step sends until the test has done what it does
     * meanwhile, then answers the reply, as a slow server would.
     */
    public static void answerAfter(String method, String path, StubServer.Reply reply, Runnable appStep, Runnable meanwhile) {
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        // The handler runs on the server's thread. It signals that the request arrived, blocks
        // until the test releases it for at most 30 seconds, and sends the reply either way.
        server.override(method, path, req -> {
            asked.countDown();
            try {
                done.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return reply;
        });
        // The override is installed before the app step, so the step's request never reaches the
        // normal handler.
        appStep.run();
        // Idling the main looper here lets the app send the request; meanwhile runs only once the
        // server is holding it.
        waitFor(() -> asked.getCount() == 0);
        meanwhile.run();
        done.countDown();
    }

    /** Runs the main looper until the condition holds, the network answering on its own threads. */
    public static void waitFor(BooleanSupplier condition) {
        // Each pass idles the main looper, tests the condition and then sleeps 20 ms so network
        // threads can deliver, until the 30-second limit fails the test.
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            // The condition is checked after idling, so one that is already true returns after a
            // single pass.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
