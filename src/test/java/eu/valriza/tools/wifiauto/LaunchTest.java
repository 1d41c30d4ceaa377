/*
 * Checks a fresh launch and two lifecycle paths: the seeded tasks and the first screens, the
 * warning on resume when the type 1 task is off, and the clock thread being replaced on rotation.
 * Each test starts from launch, which has already waited for the running service and the seeded
 * rows.
 */
package eu.valriza.tools.wifiauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.widget.TextView;

import eu.valriza.tools.wifiauto.database.Task;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LaunchTest extends AppTestBase {

    @Test
    public void firstLaunchSeedsTasksShowsThemAndAsksForConsent() {
        launch();

        List<Integer> types = new ArrayList<>();
        for (Task task : database().query(new String[]{"04", "1"})) {
            types.add(task.getType());
            // Only types 1 and 2 start active. Type 5, for example, is seeded inactive.
            assertEquals(task.getType() <= 2, task.isActive());
        }
        // Eight rows with exactly these types, so types 3 and 4 are not seeded.
        assertEquals(8, types.size());
        assertTrue(types.containsAll(java.util.Arrays.asList(1, 2, 5, 6, 7, 8, 9, 10)));
        // Message 102 after seeding shows the task list.
        waitFor(() -> activity.findViewById(R.id.ftl_lv_tasks_list) != null);
        // The info field shows the seeded row count, 8.
        assertEquals("8", ((TextView) activity.findViewById(R.id.ftl_tv_info_data)).getText().toString());
        // Right after launch the consent dialog is the latest one shown.
        assertEquals(activity.getString(R.string.s_rodo_title), shadowTitle());

        assertNotNull(activity.findViewById(R.id.am_nav_view));
        navigate(R.id.nav_main);
        assertEquals("Wi-Fi stop", text(R.id.fm_tv_start_stop_wifi));
        assertTrue(text(R.id.fm_tv_start_stop_service).startsWith("Service "));
        // Waits for the clock to write a time in HH:MM:SS form, which it does from another thread.
        waitFor(() -> text(R.id.am_tv_time).matches("\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void resumeWarnsWhileAMainTaskIsInactive() {
        launch();
        Task screenOn = taskOfType(1);
        screenOn.setActive(false);
        database().save(screenOn);

        // Pausing and then resuming runs the resume check again against the changed row.
        activityController.pause().resume();
        idle();

        assertEquals("Main tasks are inactive (Screen on)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationReplacesTheClockThread() {
        launch();
        // Taken before the configuration change so that the old thread can be watched until it
        // ends.
        Thread before = activity.clockThread;
        Configuration rotated = new Configuration(activity.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        activityController.configurationChange(rotated);
        // Fails after 8 s if the old clock thread is still alive.
        waitFor(() -> !before.isAlive());
        assertTrue(activity.clockThread.isAlive());
    }

    private String shadowTitle() {
        return org.robolectric.Shadows.shadowOf(latestDialog()).getTitle().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
