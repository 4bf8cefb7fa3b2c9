package es.telsalin.drivers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import es.telsalin.drivers.managers.DataManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app under Robolectric against a MockWebServer that the drivers.api.url setting points
 * at, each test in a fresh DataManager as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String CONFIGURATION = "{\"buses\": ["
            + "{\"id\": 3, \"active\": true, \"reference\": \"B-3\", \"checkpoint\": {\"id\": 1}, \"operational\": true},"
            + "{\"id\": 4, \"active\": true, \"reference\": \"B-4\", \"operational\": true}],"
            + " \"checkpoints\": [{\"id\": 1, \"name\": \"L1\"}, {\"id\": 2, \"name\": \"L2\"}]}";

    protected MockWebServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = new MockWebServer();
        server.start();
        System.setProperty("drivers.api.url", server.url("/api/v1/").toString());
        app = RuntimeEnvironment.getApplication();
        newProcess();
    }

    @After
    public void stopServer() throws Exception {
        System.clearProperty("drivers.api.url");
        server.shutdown();
    }

    /** Forgets DataManager's in-memory state, as a new process would; shared preferences stay. */
    protected static void newProcess() throws Exception {
        Field instance = DataManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper until the condition holds, as answers come on other threads. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** The text of the banner that the activity shows, or null. */
    protected static String banner(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.getWindow().getDecorView()
                .findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** The class name of the next of the app's own activities that was started, or null. */
    protected String nextStarted() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null) {
                return intent.getComponent().getClassName();
            }
        }
        return null;
    }
}
