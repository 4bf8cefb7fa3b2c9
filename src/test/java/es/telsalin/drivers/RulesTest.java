/*
 * Checks helpers that need no screen: the shared CONFIGURATION parsed into Configuration, the date
 * and text helpers of PCTUtils, blank-text validation, and what DataManager's logout keeps. Each
 * test starts from the fresh DataManager that AppTest's setup gives. The last test calls
 * newProcess to drop the in-memory singleton and then reloads with retrieveData, so it sees only
 * what was written to shared preferences.
 */
package es.telsalin.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.google.gson.Gson;

import es.telsalin.drivers.data.model.Bus;
import es.telsalin.drivers.data.model.Configuration;
import es.telsalin.drivers.data.model.Driver;
import es.telsalin.drivers.managers.DataManager;
import es.telsalin.drivers.managers.ValidationManager;
import es.telsalin.drivers.utils.PCTUtils;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;

public class RulesTest extends AppTest {

    @Test
    public void configurationListsAndFindsBuses() {
        Configuration configuration = new Gson().fromJson(CONFIGURATION, Configuration.class);
        Bus known = new Bus();
        known.id = 4;
        Bus unknown = new Bus();
        unknown.id = 9;

        // The bus list puts "Sense bus" ahead of the references, so each server bus sits one
        // position later than in the JSON. findBus is given a Bus with only its id set: id 4 finds
        // B-4, and id 9, absent from the configuration, gives null.
        assertEquals(Arrays.asList("Sense bus", "B-3", "B-4"), configuration.getListBuses());
        assertEquals(Arrays.asList("L1", "L2"), configuration.getListCheckpoint());
        assertEquals("B-4", configuration.findBus(known).reference);
        assertNull(configuration.findBus(unknown));
    }

    @Test
    public void datesAreConvertedOrNullWhenTheyDoNotParse() {
        // formatDate turns dd/MM/yyyy into yyyy-MM-dd and gives null for text already in the other
        // shape.
        assertEquals("2024-03-05", PCTUtils.formatDate("05/03/2024"));
        assertNull(PCTUtils.formatDate("2024-03-05"));
        // An offset written as +0100 parses but Z does not, and null input gives null rather than
        // throwing.
        assertEquals("05/03/2024", PCTUtils.formatProfileDate("2024-03-05T10:00:00+0100"));
        assertNull(PCTUtils.formatProfileDate("2024-03-05T10:00:00Z"));
        assertNull(PCTUtils.formatProfileDate(null));
        assertEquals("05/03/2024", PCTUtils.formatTicketDate("2024-03-05"));
        assertNull(PCTUtils.formatTicketDate("05/03/2024"));

        // getDate merges a date and an "HH:mm" time into one Date: 2024-03-05 with 10:30 gives
        // year 2024, hour 10, minute 30. A null date gives null.
        Calendar date = Calendar.getInstance();
        date.setTime(PCTUtils.getDate("2024-03-05", "10:30"));
        assertEquals(2024, date.get(Calendar.YEAR));
        assertEquals(10, date.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, date.get(Calendar.MINUTE));
        assertNull(PCTUtils.getDate(null, "10:30"));
    }

    @Test
    public void boldenBoldsTheTextBeforeTheFirstColon() {
        // Only the text before the first colon is bold: "Bus" spans 0 to 3, and the second colon
        // adds no span.
        SpannableString text = PCTUtils.bolden("Bus: B-3: L1");
        StyleSpan[] spans = text.getSpans(0, text.length(), StyleSpan.class);

        assertEquals(1, spans.length);
        assertEquals(Typeface.BOLD, spans[0].getStyle());
        assertEquals(0, text.getSpanStart(spans[0]));
        assertEquals(3, text.getSpanEnd(spans[0]));
    }

    @Test
    public void jsonIsValidAsAnObjectOrAnArray() {
        assertTrue(PCTUtils.isJSONValid("{\"a\": 1}"));
        assertTrue(PCTUtils.isJSONValid("[1, 2]"));
        assertFalse(PCTUtils.isJSONValid("a: 1"));
    }

    @Test
    public void blankTextIsEmpty() {
        // Whitespace alone counts as empty, but text with spaces around it does not.
        assertTrue(ValidationManager.validateEmptyString(" \t "));
        assertFalse(ValidationManager.validateEmptyString(" a "));
    }

    @Test
    public void logoutForgetsTheDriverButKeepsTheStoredBus() throws Exception {
        Driver driver = new Driver();
        driver.id = 7;
        Bus bus = new Bus();
        bus.id = 3;
        DataManager.getInstance().setDriver(app, driver);
        DataManager.getInstance().setBus(app, bus);

        // Right after logout the in-memory bus is already null.
        DataManager.getInstance().logout(app);
        assertNull(DataManager.getInstance().getBus());
        // Without dropping the singleton, retrieveData would not show what logout left in
        // preferences: the driver is gone, yet bus 3 comes back.
        newProcess();
        DataManager.getInstance().retrieveData(app);

        assertNull(DataManager.getInstance().getDriver());
        assertEquals(Integer.valueOf(3), DataManager.getInstance().getBus().id);
    }
}
