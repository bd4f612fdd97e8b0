/*
 * Lets script in a WebView open native date and time pickers and have the chosen value written
 * back into a page input. installInto registers one instance under the name
 * TimeAndDateJavascriptInterface. pickDate and pickTime parse the input's current text, pass the
 * web view, input id and parsed value to a new dialog fragment through setup, then show it. The
 * fragment tracks the value as the user changes it and, on Set or Clear, loads a javascript: URL
 * that calls the page's bcx.android.setInputValue with an escaped id selector. A missing or
 * unparsable value starts the picker at the current time.
 */
package com.evberio.views;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.evberio.Basecamp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeAndDateJavascriptInterface {
//  region: Public Interface

    public static void installInto(WebView webView) {
        webView.addJavascriptInterface(new TimeAndDateJavascriptInterface(webView), "TimeAndDateJavascriptInterface");
    }

//  region: JavascriptInterface

    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    private final WebView webView;
    /**
     * The constructor casts the web view's context, so that context must be an Activity or
     * construction throws; its fragment manager hosts the pickers.
     */
    private final Activity activity;

    public TimeAndDateJavascriptInterface(WebView webView) {
        this.webView = webView;
        this.activity = (Activity) webView.getContext();
    }

    /**
     * inputId is the element id without '#', and dateString is expected as yyyy-MM-dd. setup has
     * to run before show, because onCreateDialog reads the fields that setup fills in.
     */
    @JavascriptInterface
    public void pickDate(String inputId, String dateString) {
        DatePickerFragment picker = new DatePickerFragment();
        picker.setup(this.webView, inputId, parseDate(dateString));
        picker.show(this.activity.getFragmentManager(), "datePicker");
    }

    /**
     * timeString is expected as 24-hour HH:mm; only its hour and minute seed the clock.
     */
    @JavascriptInterface
    public void pickTime(String inputId, String timeString) {
        TimePickerFragment picker = new TimePickerFragment();
        picker.setup(this.webView, inputId, parseTime(timeString));
        picker.show(this.activity.getFragmentManager(), "datePicker");
    }

//  region: Helpers

    // 24-hour format, matching the "%02d:%02d" hour-of-day value written back to the input
    private static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");

    /**
     * Returns null for a null argument, the text "undefined" that script passes for an undefined
     * value, an empty string, or text the format cannot parse; setup then falls back to the
     * current date.
     */
    private Date parseDate(String dateString) {
        if (dateString == null || dateString.equals("undefined")) return null;
        if (dateString.length() == 0) return null;
        try {
            return DATE_FORMAT.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String escapeJsString(String s) {
        String str = String.valueOf(s);
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '-' || ch == '_') {
                sb.append(ch);
            } else {
                sb.append(String.format("\\u%04x", (int) ch));
            }
        }
        return sb.toString();
    }

    /**
     * Follows the same null, "undefined", empty and parse-failure rules as parseDate.
     */
    private Date parseTime(String timeString) {
        if (timeString == null || timeString.equals("undefined")) return null;
        if (timeString.length() == 0) return null;
        try {
            return TIME_FORMAT.parse(timeString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

//  region: DatePickerFragment
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener, DialogInterface.OnClickListener {

        private WebView webView;
        private String inputId;
        /**
         * Month holds Calendar's zero-based index. These fields hold the dialog's current choice,
         * which onDateChanged updates and Set writes out.
         */
        private int chosenYear;
        private int chosenMonth;
        private int chosenDay;

        public DatePickerFragment() {

        }

        /**
         * The fields are not saved to the Bundle, so they exist only in this instance; a null date
         * keeps the Calendar at now.
         */
        public void setup(WebView webView, String inputId, Date date) {
            this.webView = webView;
            this.inputId = inputId;
            Calendar c = Calendar.getInstance();
            if (date != null) c.setTime(date);

            this.chosenYear = c.get(Calendar.YEAR);
            this.chosenMonth = c.get(Calendar.MONTH);
            this.chosenDay = c.get(Calendar.DAY_OF_MONTH);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A picker that the system recreates has no web view to write to, so it closes.
            if (webView == null) {
                setShowsDialog(false);
                dismiss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The anonymous subclass copies every change in the picker into the chosen fields, so
            // onClick reads the date as it stands when a button is pressed.
            DatePickerDialog dialog = new DatePickerDialog(webView.getContext(), this, chosenYear, chosenMonth, chosenDay) {
                @Override
                public void onDateChanged(DatePicker datePicker, int year, int month, int date) {
                    super.onDateChanged(datePicker, year, month, date);

                    chosenYear = year;
                    chosenMonth = month;
                    chosenDay = date;
                }
            };

            // All three buttons report to onClick, and Cancel matches no case there, so it writes
            // nothing.
            dialog.setButton(Dialog.BUTTON_NEGATIVE, "Cancel", this);
            dialog.setButton(Dialog.BUTTON_NEUTRAL, "Clear", this);
            dialog.setButton(Dialog.BUTTON_POSITIVE, "Set", this);
            return dialog;
        }

        /**
         * Writing happens in onClick from the tracked fields instead of here.
         */
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            switch (i) {
                case Dialog.BUTTON_POSITIVE:
                    // Adds one because Calendar months count from zero: month index 0 is written
                    // as "01", and day 9 as "09".
                    setDateInput(String.format("%04d-%02d-%02d", chosenYear, chosenMonth + 1, chosenDay));
                    break;
                case Dialog.BUTTON_NEUTRAL:
                    // Clear sends an empty value, so the page input is emptied.
                    setDateInput("");
                    break;
            }
        }

        private void setDateInput(String value) {
            // The '#' prefix turns the id into a CSS id selector for the page function. The
            // trailing undefined makes the javascript: URL evaluate to undefined, so loading it
            // does not replace the page.
            String js = String.format("javascript:bcx.android.setInputValue('#%s', '%s'); undefined", escapeJsString(inputId), value);
            Basecamp.logMessage(js, "setDateInput");
            webView.loadUrl(js);
        }
    }

    /**
     * Follows the same flow as DatePickerFragment, but for hour and minute, which it writes back
     * as 24-hour HH:mm.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener, DialogInterface.OnClickListener {

        private WebView webView;
        private String inputId;
        private int chosenHour;
        private int chosenMinute;

        public TimePickerFragment() {

        }

        public void setup(WebView webView, String inputId, Date date) {
            this.webView = webView;
            this.inputId = inputId;
            Calendar c = Calendar.getInstance();
            if (date != null) c.setTime(date);

            // HOUR_OF_DAY gives 0–23, which matches the "HH" parse and the value written back.
            this.chosenHour = c.get(Calendar.HOUR_OF_DAY);
            this.chosenMinute = c.get(Calendar.MINUTE);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A picker that the system recreates has no web view to write to, so it closes.
            if (webView == null) {
                setShowsDialog(false);
                dismiss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // false asks for a 12-hour clock face, but onTimeChanged still reports hour of day
            // 0–23, so the value written stays 24-hour.
            TimePickerDialog dialog = new TimePickerDialog(webView.getContext(), this, chosenHour, chosenMinute, false) {
                @Override
                public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
                    super.onTimeChanged(timePicker, hour, minute);

                    chosenHour = hour;
                    chosenMinute = minute;
                }
            };

            dialog.setButton(Dialog.BUTTON_NEGATIVE, "Cancel", this);
            dialog.setButton(Dialog.BUTTON_NEUTRAL, "Clear", this);
            dialog.setButton(Dialog.BUTTON_POSITIVE, "Set", this);
            return dialog;
        }

        @Override
        public void onTimeSet(TimePicker view, int hours, int minutes) {
            // Since Android 8 the dialog's Set button reports here instead of to onClick.
            setTimeInput(String.format("%02d:%02d", hours, minutes));
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            switch (i) {
                case Dialog.BUTTON_POSITIVE:
                    // Zero-pads both parts: hour 9 and minute 5 become "09:05".
                    setTimeInput(String.format("%02d:%02d", chosenHour, chosenMinute));
                    break;
                case Dialog.BUTTON_NEUTRAL:
                    setTimeInput("");
                    break;
            }
        }

        private void setTimeInput(String value) {
            // Builds the same selector and undefined-terminated URL as setDateInput.
            String js = String.format("javascript:bcx.android.setInputValue('#%s', '%s'); undefined", escapeJsString(inputId), value);
            Basecamp.logMessage(js, "setTimeInput");
            webView.loadUrl(js);
        }
    }
}
