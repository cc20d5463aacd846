package com.miretix.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The month grid: a tap on a day cell reports that day of the month. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CalendarViewTest {

    @Test
    public void tappingADayReportsItsDayOfMonth() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CalendarView calendar = new CalendarView(activity, null);
        activity.setContentView(calendar);
        calendar.setMonth(2026, 4);
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> days = new ArrayList<>();
        calendar.setOnCalendarViewListener((parent, view, day) -> days.add(day));

        // April 2026 starts on a Wednesday: cells 0-6 are the week titles, the 1st is cell 10
        int position = 10 + 14;
        calendar.performItemClick(calendar.getChildAt(position), position, position);
        assertEquals("15", ((TextView) calendar.getChildAt(position)).getText().toString());
        assertEquals(15, (int) days.get(0));
    }
}
