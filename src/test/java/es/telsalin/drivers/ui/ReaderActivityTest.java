/*
 * Drives ReaderActivity with the barcode Detector shadowed. ShadowDetector keeps the processor
 * that the activity registers, and scan feeds it a one-code detection, as if the camera had read
 * it. The activity then sends the code to cardlan/validate, and scan waits until the result button
 * shows and the progress bar is hidden. The first test counts Volley's NetworkDispatcher threads
 * to see that a second scan starts no new ones. Other tests cover pause and resume of the camera
 * surface, the lines menu item, which fetches the configuration and starts LinesActivity, and
 * logout.
 */
package es.telsalin.drivers.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.util.SparseArray;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;

import es.telsalin.drivers.AppTest;
import es.telsalin.drivers.R;
import es.telsalin.drivers.data.model.Driver;
import es.telsalin.drivers.managers.DataManager;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

@Config(shadows = ReaderActivityTest.ShadowDetector.class)
public class ReaderActivityTest extends AppTest {

    /** Keeps the processor that the reader gives its detector, as Play services' decoding is missing here. */
    @Implements(value = Detector.class, isInAndroidSdk = false)
    public static class ShadowDetector {
        /**
         * Static, so scan can reach what the activity registered. Each test's setup replaces it.
         */
        static Detector.Processor<Barcode> processor;

        @Implementation
        protected void setProcessor(Detector.Processor<Barcode> processor) {
            ShadowDetector.processor = processor;
        }
    }

    private ActivityController<ReaderActivity> controller;
    private ReaderActivity activity;

    @Before
    public void openReader() {
        // setup runs create, start and resume, so the processor is registered before any test
        // scans.
        controller = Robolectric.buildActivity(ReaderActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Counts the live dispatcher threads in the whole JVM, not just this activity's.
     */
    private static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    private void scan(String code) throws InterruptedException {
        Barcode barcode = new Barcode();
        barcode.displayValue = code;
        SparseArray<Barcode> codes = new SparseArray<>();
        codes.append(0, barcode);
        // Wraps the single barcode at key 0 in a Detections with no frame metadata, passed
        // straight to the activity's processor.
        ShadowDetector.processor.receiveDetections(new Detector.Detections<>(codes, null, true));
        // Both conditions are needed: the button alone may show before the progress bar is hidden.
        await(() -> activity.findViewById(R.id.button).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void scannedCodeIsValidatedAndContinueReadsTheNext() throws Exception {
        // With used_trips 3 and total_trips 10, the message is R.string.remaining formatted with
        // "3" and "10".
        server.enqueue(new MockResponse().setBody("{\"type\": \"T-10\", \"total_trips\": \"10\","
                + " \"used_trips\": \"3\", \"used_up\": \"0\", \"expiration_date\": \"2027-03-05T10:00:00+0100\"}"));

        scan("a&b");
        long threads = volleyThreads();

        // The & in "a&b" goes out escaped as %26, so the server sees one code, not two parameters.
        assertEquals("/api/v1/cardlan/validate/?code=a%26b", server.takeRequest().getPath());
        assertEquals("T-10", text(R.id.txtTitle));
        assertEquals(activity.getString(R.string.success), text(R.id.txtResult));
        assertEquals(activity.getString(R.string.remaining, "3", "10"), text(R.id.txtMessage));

        // The button resets the screen for the next read: the background is hidden and the message
        // cleared.
        activity.findViewById(R.id.button).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.background).getVisibility());
        assertEquals("", text(R.id.txtMessage));

        // error_code 200 maps to the expired result.
        server.enqueue(new MockResponse().setBody("{\"type\": \"T-10\", \"error\": \"Caducat\", \"error_code\": 200}"));
        scan("next");
        assertEquals("/api/v1/cardlan/validate/?code=next", server.takeRequest().getPath());
        assertEquals(activity.getString(R.string.expired), text(R.id.txtResult));
        // An unchanged count means the second request reused the existing dispatchers.
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void pauseAndResumeKeepOneCamera() {
        // After two pause and resume cycles, exactly one surface holder callback may remain. This
        // fails if a resume adds a callback without the pause removing it.
        controller.pause().resume().pause().resume();

        SurfaceView surface = activity.findViewById(R.id.surfaceQRScanner);
        assertEquals(1, shadowOf(surface).getFakeSurfaceHolder().getCallbacks().size());
    }

    @Test
    public void usedUpTicketShowsUsedUp() throws Exception {
        // error_code 100 maps to used_up, and the server's error text is shown as the message.
        server.enqueue(new MockResponse().setBody("{\"type\": \"T-10\", \"error\": \"Sense viatges\", \"error_code\": 100}"));

        scan("abc");

        assertEquals(activity.getString(R.string.used_up), text(R.id.txtResult));
        assertEquals("Sense viatges", text(R.id.txtMessage));
    }

    @Test
    public void passShowsItsExpirationDate() throws Exception {
        // total_trips 0 marks a pass. Its message is expired_message with the expiration date
        // turned into 05/03/2027.
        server.enqueue(new MockResponse().setBody("{\"type\": \"Mensual\", \"total_trips\": \"0\","
                + " \"expiration_date\": \"2027-03-05T10:00:00+0100\"}"));

        scan("pass");

        assertEquals(activity.getString(R.string.expired_message, "05/03/2027"), text(R.id.txtMessage));
    }

    @Test
    public void badRequestAsksToScanAgain() throws Exception {
        // A 400 reply shows the retry title and message instead of a ticket result.
        server.enqueue(new MockResponse().setResponseCode(400).setBody("{}"));

        scan("???");

        assertEquals(activity.getString(R.string.retry_title), text(R.id.txtTitle));
        assertEquals(activity.getString(R.string.retry_message), text(R.id.txtMessage));
    }

    @Test
    public void linesMenuFetchesTheConfigurationAndOpensTheLines() throws Exception {
        server.enqueue(new MockResponse().setBody(CONFIGURATION));

        shadowOf(activity).clickMenuItem(R.id.lines);
        // A one-element array, because the lambda can only assign to an effectively final holder.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);

        assertEquals("/api/v1/driver/configuration/", server.takeRequest().getPath());
        // Builds the started intent into a real LinesActivity to check that the fetched
        // configuration reached its spinners. "Sense bus" leads, which makes 3 buses.
        LinesActivity lines = Robolectric.buildActivity(LinesActivity.class, started[0]).setup().get();
        Spinner buses = lines.findViewById(R.id.spinnerBus);
        Spinner checkpoints = lines.findViewById(R.id.spinnerLines);
        assertEquals(3, buses.getCount());
        assertEquals("Sense bus", buses.getItemAtPosition(0));
        assertEquals("B-4", buses.getItemAtPosition(2));
        assertEquals("L2", checkpoints.getItemAtPosition(1));
    }

    @Test
    public void logoutClearsTheDriverAndOpensTheLogin() throws Exception {
        Driver driver = new Driver();
        driver.id = 7;
        DataManager.getInstance().setDriver(app, driver);

        shadowOf(activity).clickMenuItem(R.id.logout);
        // In the logout confirmation, the negative button is the one that logs out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(DataManager.getInstance().getDriver());
        assertEquals(LoginActivity.class.getName(), nextStarted());
        // Reloading from preferences shows that the stored driver was removed, not only the
        // in-memory one.
        newProcess();
        DataManager.getInstance().retrieveData(app);
        assertNull(DataManager.getInstance().getDriver());
    }
}
