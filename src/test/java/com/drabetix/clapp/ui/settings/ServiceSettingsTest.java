/*
 * Exercises the notification settings screen: a quiet-time start set through the time picker
 * dialog, and the background updates switch and frequency that control the repeating alarm. The
 * click helper finds a preference by key in the screen's list, clicks it, and idles the main
 * looper so dialogs and listeners run before any assertion. ShadowAlarmManager shows whether an
 * alarm is scheduled and at what interval.
 */
package com.drabetix.clapp.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.drabetix.clapp.service.ClappService;
import com.wdullaer.materialdatetimepicker.R;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** The notification settings screen and the background search alarm. */
@RunWith(RobolectricTestRunner.class)
public class ServiceSettingsTest {

    /**
     * Throws if no list row holds a preference with that key, so a renamed key fails loudly.
     */
    private static Preference click(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
                // Idling runs the posted work from the click, such as showing a dialog or
                // rescheduling, before the caller checks the result.
                shadowOf(Looper.getMainLooper()).idle();
                return (Preference) item;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    @Test
    public void quietTimeBeginIsSetThroughTheTimePicker() {
        ServiceSettingsActivity activity = Robolectric.buildActivity(ServiceSettingsActivity.class).setup().get();
        // The preference list fills through the main looper, so it is idled before any click.
        shadowOf(Looper.getMainLooper()).idle();
        Preference begin = click(activity.findViewById(android.R.id.list), "QuietTimeBegin");

        // The dialog is found by its "timePicker" tag; R here is the picker library's resource
        // class, which is where the mdtp_ ids come from.
        View picker = ((TimePickerDialog) activity.getFragmentManager().findFragmentByTag("timePicker")).getView();
        ((RadialPickerLayout) picker.findViewById(R.id.mdtp_time_picker)).setTime(new Timepoint(13, 30));
        picker.findViewById(R.id.mdtp_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The time is stored as minutes after midnight: 13 * 60 + 30 = 810, and the summary shows
        // it in 12-hour form.
        assertEquals(13 * 60 + 30, PreferenceManager.getDefaultSharedPreferences(activity).getInt("QuietTimeBegin", 0));
        assertEquals("1:30 PM", begin.getSummary().toString());
    }

    @Test
    public void backgroundUpdatesSwitchCancelsAndSchedulesTheAlarm() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // as after a reboot, with the defaults: on, every 15 minutes
        ClappService.setupAlarmReceiver(app);
        ServiceSettingsActivity activity = Robolectric.buildActivity(ServiceSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(android.R.id.list);

        click(list, "BackgroundUpdates");
        // Turning updates off cancels the alarm, so none is left scheduled.
        assertNull(alarms.peekNextScheduledAlarm());

        // a new frequency while off schedules nothing
        click(list, "UpdateFrequency");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("30", PreferenceManager.getDefaultSharedPreferences(app).getString("UpdateFrequency", ""));
        assertNull(alarms.peekNextScheduledAlarm());

        click(list, "BackgroundUpdates");
        // Turning updates back on schedules at the new frequency: 30 * 60 * 1000 = 1,800,000 ms.
        assertEquals(30 * 60 * 1000L, alarms.peekNextScheduledAlarm().interval);
    }
}
