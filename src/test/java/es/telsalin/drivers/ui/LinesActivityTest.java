/*
 * Drives LinesActivity, where the driver picks a bus, a checkpoint and a checkbox, against the
 * MockWebServer. The spinners are filled from DataManager's configuration, so each test seeds it
 * before the screen is built. choose sets both spinners and the checkbox and then presses
 * continue. Positions count the "Sense bus" entry first: bus position 2 is B-4 and checkpoint
 * position 1 is L2. Server answers come off the main thread, so tests await finishing or a banner
 * before reading DataManager or the started activity.
 */
package es.telsalin.drivers.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.Spinner;

import com.google.gson.Gson;

import es.telsalin.drivers.AppTest;
import es.telsalin.drivers.R;
import es.telsalin.drivers.data.model.Bus;
import es.telsalin.drivers.data.model.Configuration;
import es.telsalin.drivers.managers.DataManager;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LinesActivityTest extends AppTest {

    /**
     * JUnit runs AppTest's startServer first, so this fills the fresh DataManager, before any
     * activity reads it.
     */
    @Before
    public void configure() {
        DataManager.getInstance().setConfiguration(new Gson().fromJson(CONFIGURATION, Configuration.class));
    }

    /**
     * Returns the activity so that callers can await its finishing or its banner.
     */
    private LinesActivity choose(int busPosition, int checkpointPosition, boolean notOperational) {
        LinesActivity activity = Robolectric.buildActivity(LinesActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.spinnerBus)).setSelection(busPosition);
        ((Spinner) activity.findViewById(R.id.spinnerLines)).setSelection(checkpointPosition);
        ((CheckBox) activity.findViewById(R.id.checkBox)).setChecked(notOperational);
        activity.findViewById(R.id.btnContinue).performClick();
        return activity;
    }

    @Test
    public void busIsAssignedOnTheServerAndStored() throws Exception {
        // The reply's checkpoint 2 and operational false are what DataManager ends up storing.
        server.enqueue(new MockResponse().setBody("{\"id\": 4, \"reference\": \"B-4\","
                + " \"checkpoint\": {\"id\": 2, \"name\": \"L2\"}, \"operational\": false}"));

        // Position 2 is B-4 and position 1 is L2. A checked box is sent as operational=false.
        LinesActivity activity = choose(2, 1, true);
        await(activity::isFinishing);

        RecordedRequest request = server.takeRequest();
        assertEquals("PATCH /api/v1/driver/update/ HTTP/1.1", request.getRequestLine());
        // The choice goes as a form-encoded PATCH body.
        assertEquals("bus_id=4&checkpoint_id=2&operational=false", request.getBody().readUtf8());
        assertEquals(Integer.valueOf(4), DataManager.getInstance().getBus().id);
        assertEquals(Integer.valueOf(2), DataManager.getInstance().getBus().checkpoint.id);
        assertEquals(ReaderActivity.class.getName(), nextStarted());
    }

    @Test
    public void noBusIsStoredLocallyWithoutTheServer() {
        // Position 0, "Sense bus", sends nothing: a bus with id 0 and checkpoint 2 is stored
        // locally, and the reader still opens.
        choose(0, 1, false);

        assertEquals(Integer.valueOf(0), DataManager.getInstance().getBus().id);
        assertEquals(Integer.valueOf(2), DataManager.getInstance().getBus().checkpoint.id);
        assertEquals(0, server.getRequestCount());
        assertEquals(ReaderActivity.class.getName(), nextStarted());
    }

    @Test
    public void rejectedAssignmentShowsErrorAndKeepsTheBus() throws Exception {
        // A 404 shows error_assign. The stored bus stays null and no screen opens.
        server.enqueue(new MockResponse().setResponseCode(404));

        LinesActivity activity = choose(1, 0, false);
        await(() -> banner(activity) != null);

        assertEquals(activity.getString(R.string.error_assign), banner(activity));
        assertNull(DataManager.getInstance().getBus());
        assertNull(nextStarted());
    }

    @Test
    public void withoutConfigurationTheScreenOpensAndContinueShowsError() {
        // With no configuration but a stored bus, the screen must still open. Continue then shows
        // error_configuration and makes no request.
        DataManager.getInstance().setConfiguration(null);
        DataManager.getInstance().setBus(app, new Gson().fromJson("{\"id\": 4, \"checkpoint\": {\"id\": 2}}", Bus.class));

        LinesActivity activity = Robolectric.buildActivity(LinesActivity.class).setup().get();
        activity.findViewById(R.id.btnContinue).performClick();

        assertEquals(activity.getString(R.string.error_configuration), banner(activity));
        assertEquals(0, server.getRequestCount());
        assertNull(nextStarted());
    }

    @Test
    public void storedBusAndCheckpointAreReselected() {
        // Stored bus 4 and checkpoint 2 map back to spinner positions 2 and 1. operational false
        // shows as a checked box.
        Bus bus = new Gson().fromJson("{\"id\": 4, \"checkpoint\": {\"id\": 2}, \"operational\": false}", Bus.class);
        DataManager.getInstance().setBus(app, bus);

        LinesActivity activity = Robolectric.buildActivity(LinesActivity.class).setup().get();

        assertEquals(2, ((Spinner) activity.findViewById(R.id.spinnerBus)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinnerLines)).getSelectedItemPosition());
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBox)).isChecked());
    }
}
