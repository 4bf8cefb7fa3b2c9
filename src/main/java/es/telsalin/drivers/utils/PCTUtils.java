/*
 * Static helpers for the app's screens: coloured Snackbar banners, a one-button alert, hiding the
 * soft keyboard, converting date strings between formats, bolding a label prefix and checking JSON
 * syntax. The date helpers each build a new SimpleDateFormat under a fixed Spanish locale. Each
 * parses its input, logs any ParseException through Timber and returns null instead of throwing,
 * so callers must handle a null result. No state is kept between calls.
 */
package es.telsalin.drivers.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import es.telsalin.drivers.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

@SuppressWarnings({"WeakerAccess"})
public class PCTUtils {

    // A fixed locale keeps parsing and formatting the same whatever the device language is.
    private static Locale getLocale() { return new Locale("es", "ES"); }

    // The action button is added only when both the label and the listener are non-null. Otherwise
    // the banner just shows the title on the success colour.
    public static void showSuccessBanner(Context context, View rootView, String title, String ctaTitle, View.OnClickListener ctaListener) {
        final Snackbar snackbar = Snackbar.make(rootView, title, Snackbar.LENGTH_LONG);
        if (ctaListener != null && ctaTitle != null) {
            snackbar.setAction(ctaTitle, ctaListener);
        }
        final View sbView = snackbar.getView();
        sbView.setBackgroundColor(ContextCompat.getColor(context, R.color.success));
        snackbar.setActionTextColor(ContextCompat.getColor(context, android.R.color.white));
        snackbar.show();
    }


    // Parameter order differs from showSuccessBanner: the listener comes before the action label.
    public static void showFailureBanner(Context context, View rootView, String title, View.OnClickListener ctaListener, String ctaTitle) {
        final Snackbar snackbar = Snackbar.make(rootView, title, Snackbar.LENGTH_LONG);
        if (ctaListener != null && ctaTitle != null) snackbar.setAction(ctaTitle, ctaListener);
        final View sbView = snackbar.getView();
        sbView.setBackgroundColor(ContextCompat.getColor(context, R.color.error));
        snackbar.setActionTextColor(ContextCompat.getColor(context, android.R.color.white));
        snackbar.show();
    }

    // Title and message are string resource ids, not literal text.
    public static void showSimpleAlert(Context context, int title, int message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .show();
    }

    // If the input service is unavailable nothing happens; an empty list also does nothing.
    public static void dismissKeyboard(Context context, List<EditText> editTexts) {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            for (EditText editText : editTexts) { inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0); }
        }
    }

    // Converts day/month/year text into year-month-day text, returning null when stringToDate
    // could not parse the input.
    public static String formatDate(String s) {
        String result = null;
        Date date = stringToDate(s);
        if (date != null) {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", getLocale());
            result = dateFormatter.format(date);
        }
        return result;
    }

    private static Date stringToDate(String s) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy", getLocale());
        Date date = null;
        try {
            date = dateFormatter.parse(s);
        } catch (ParseException e) {
            // A parse failure is only logged, so the method returns null.
            Timber.e(e);
        }
        return date;
    }

    public static String formatProfileDate(String s) {
        // The Z pattern expects a numeric offset such as +0100. The same formatter is then
        // switched to the output pattern, so the printed day follows the formatter's default time
        // zone.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", getLocale());
        Date date = null;
        // A null input skips parsing and yields null.
        if (s != null) {
            try {
                date = dateFormatter.parse(s);
            } catch (ParseException e) {
                Timber.e(e);
            }
        }
        String result = null;
        if (date != null) {
            dateFormatter.applyPattern("dd/MM/yyyy");
            result = dateFormatter.format(date);
        }
        return result;
    }

    // Turns year-month-day text into day/month/year. Unlike formatProfileDate there is no null
    // check before parsing.
    public static String formatTicketDate(String s) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", getLocale());
        Date date = null;
        try {
            date = dateFormatter.parse(s);
        } catch (ParseException e) {
            Timber.e(e);
        }
        String result = null;
        if (date != null) {
            dateFormatter.applyPattern("dd/MM/yyyy");
            result = dateFormatter.format(date);
        }
        return result;
    }

    // Bolds the text before the first ':'
    public static SpannableString bolden(String s) {
        SpannableString spannableString = new SpannableString(s);
        // Only the first piece matters. Without a colon it is the whole string, so the entire text
        // is bolded.
        final String[] components = s.split(":");
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, components[0].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    // Tries an object first, then an array. It returns true if either one parses.
    public static boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    public static Date getDate(String date, String time) {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd HH:mm", getLocale());
        Date returnDate = null;
        try {
            // Date and time are joined with a single space to match the pattern, so "yyyy-MM-dd"
            // and "HH:mm" inputs are expected.
            returnDate = fm.parse(String.format("%s %s", date, time));
        } catch (ParseException e) {
            Timber.e(e);
        }
        return returnDate;
    }

}
