/*
 * Drives LoginActivity, built from the app's launcher intent, against the MockWebServer. The tests
 * cover the empty-field check, login by form POST, and the camera permission prompt. They also
 * cover the refresh of an already stored driver by GET driver/<id>/: an active answer goes
 * straight to ReaderActivity, while an inactive or failed answer leaves the form enabled with a
 * banner. Stored state is written through DataManager before launch, because the activity acts on
 * it as it starts. Answers arrive on other threads, so tests await finishing or a banner before
 * asserting.
 */
package es.telsalin.drivers.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import es.telsalin.drivers.AppTest;
import es.telsalin.drivers.R;
import es.telsalin.drivers.data.model.Bus;
import es.telsalin.drivers.data.model.Checkpoint;
import es.telsalin.drivers.data.model.Driver;
import es.telsalin.drivers.managers.DataManager;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class LoginActivityTest extends AppTest {

    /**
     * Driver reply template whose %s is filled with the active flag.
     */
    private static final String DRIVER = "{\"id\":7,\"email\":\"anna@bus.cat\",\"settle\":\"Reus\",\"active\":%s}";

    /**
     * Asserts that the manifest's launcher entry is LoginActivity, then builds the screen with
     * that same intent.
     */
    private LoginActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    private static Driver driver(int id, boolean active) {
        Driver driver = new Driver();
        driver.id = id;
        driver.email = "anna@bus.cat";
        driver.active = active;
        return driver;
    }

    @Test
    public void startShowsTheLoginFormAndThePlayServicesDialog() {
        // Robolectric builds the application class named in the manifest, so this checks that the
        // manifest names DriversApplication.
        assertTrue(app instanceof DriversApplication);
        LoginActivity activity = launch();

        assertTrue(activity.findViewById(R.id.txtEmail).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnContinue).getVisibility());
        // Play services are missing here, which the user can resolve: its dialog shows.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void startRestoresTheStoredDriverAndBus() throws Exception {
        Bus bus = new Bus();
        bus.id = 3;
        bus.checkpoint = new Checkpoint();
        bus.checkpoint.id = 2;
        DataManager.getInstance().setDriver(app, driver(7, true));
        DataManager.getInstance().setBus(app, bus);
        // Drops the in-memory copies, so only the application's own onCreate can bring driver and
        // bus back from preferences.
        newProcess();

        app.onCreate();

        assertEquals("anna@bus.cat", DataManager.getInstance().getDriver().email);
        assertEquals(Integer.valueOf(3), DataManager.getInstance().getBus().id);
        assertEquals(Integer.valueOf(2), DataManager.getInstance().getBus().checkpoint.id);
    }

    @Test
    public void emptyEmailShowsErrorAndSendsNothing() {
        LoginActivity activity = launch();
        ((EditText) activity.findViewById(R.id.txtEmail)).setText("   ");
        ((EditText) activity.findViewById(R.id.txtPassword)).setText("secret");

        activity.findViewById(R.id.btnContinue).performClick();

        TextView error = activity.findViewById(R.id.txtErrorEmail);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(activity.getString(R.string.empty_field), error.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.txtErrorPassword).getVisibility());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void loginStoresTheDriverAndOpensTheReader() throws Exception {
        // The email is typed with surrounding spaces. The recorded body shows them trimmed and the
        // @ form-encoded as %40.
        server.enqueue(new MockResponse().setBody(String.format(DRIVER, true)));
        LoginActivity activity = launch();
        ((EditText) activity.findViewById(R.id.txtEmail)).setText(" anna@bus.cat ");
        ((EditText) activity.findViewById(R.id.txtPassword)).setText("secret");

        activity.findViewById(R.id.btnContinue).performClick();
        await(activity::isFinishing);

        RecordedRequest request = server.takeRequest();
        assertEquals("POST /api/v1/driver/login/ HTTP/1.1", request.getRequestLine());
        assertEquals("username=anna%40bus.cat&password=secret", request.getBody().readUtf8());
        assertEquals(Integer.valueOf(7), DataManager.getInstance().getDriver().id);
        assertEquals(ReaderActivity.class.getName(), nextStarted());
    }

    @Test
    public void rejectedLoginShowsUnknownUser() throws Exception {
        // A 401 maps to error_user_not_exist, and no driver is stored.
        server.enqueue(new MockResponse().setResponseCode(401));
        LoginActivity activity = launch();
        ((EditText) activity.findViewById(R.id.txtEmail)).setText("anna@bus.cat");
        ((EditText) activity.findViewById(R.id.txtPassword)).setText("wrong");

        activity.findViewById(R.id.btnContinue).performClick();
        await(() -> banner(activity) != null);

        assertEquals(activity.getString(R.string.error_user_not_exist), banner(activity));
        assertNull(DataManager.getInstance().getDriver());
        assertNull(nextStarted());
    }

    @Test
    public void storedActiveDriverGoesStraightToTheReader() throws Exception {
        DataManager.getInstance().setDriver(app, driver(7, true));
        server.enqueue(new MockResponse().setBody(String.format(DRIVER, true)));

        LoginActivity activity = launch();
        await(activity::isFinishing);

        assertEquals("/api/v1/driver/7/", server.takeRequest().getPath());
        assertEquals(ReaderActivity.class.getName(), nextStarted());
    }

    @Test
    public void storedInactiveDriverShowsInactiveAndStays() throws Exception {
        DataManager.getInstance().setDriver(app, driver(7, true));
        server.enqueue(new MockResponse().setBody(String.format(DRIVER, false)));

        LoginActivity activity = launch();
        await(() -> banner(activity) != null);

        assertEquals(activity.getString(R.string.error_inactive), banner(activity));
        assertNull(nextStarted());
        assertTrue(activity.findViewById(R.id.txtEmail).isEnabled());
        assertTrue(activity.findViewById(R.id.btnContinue).isEnabled());
    }

    @Test
    public void failedRefreshOfStoredDriverEnablesTheForm() throws Exception {
        DataManager.getInstance().setDriver(app, driver(7, true));
        server.enqueue(new MockResponse().setResponseCode(404));

        LoginActivity activity = launch();
        await(() -> banner(activity) != null);

        assertEquals(activity.getString(R.string.error_configuration), banner(activity));
        assertTrue(activity.findViewById(R.id.txtPassword).isEnabled());
        assertTrue(activity.findViewById(R.id.btnContinue).isEnabled());
    }

    @Test
    public void cameraGrantShowsBannerAndHidesTheMessage() {
        LoginActivity activity = launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);

        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // Granting the permission shows camera_permission_accepted and makes txtMessage INVISIBLE,
        // not GONE.
        assertEquals(activity.getString(R.string.camera_permission_accepted), banner(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.txtMessage).getVisibility());
    }
}
