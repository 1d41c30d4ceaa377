/*
 * Checks the task store against a Robolectric database. It covers the code-based queries and
 * lookups of SqliteTaskDao, the background seeding of WifiAutoDbHelper and what happens when a
 * seeded name is already taken. It also covers the task table read from resources and the day and
 * time helpers of TimeUtils. The database tests rely on seeding eight tasks that all answer the
 * query codes 04 and 1 before anything else reads them.
 */
package eu.valriza.tools.wifiauto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import eu.valriza.tools.wifiauto.database.SqliteTaskDao;
import eu.valriza.tools.wifiauto.database.Task;
import eu.valriza.tools.wifiauto.database.TaskDao;
import eu.valriza.tools.wifiauto.database.TaskSqlStore;
import eu.valriza.tools.wifiauto.database.TaskTable;
import eu.valriza.tools.wifiauto.database.WifiAutoDbHelper;
import eu.valriza.tools.wifiauto.tools.ResourceArrays;
import eu.valriza.tools.wifiauto.tools.TimeUtils;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TaskStoreTest {

    @Test
    public void queryCodesSelectByTypeModeAndSchedule() {
        Application app = RuntimeEnvironment.getApplication();
        TaskDao dao = new SqliteTaskDao(app, null);
        // Seeding runs in the background, so the test waits for all eight seeded rows before
        // adding its own task; otherwise the counts below would race it.
        AppTestBase.waitFor(() -> dao.query(new String[]{"04", "1"}).size() == 8);
        dao.save(new Task(0, "other mode", 0, 7, 2, 0, true, 0, 0, 0));

        // Code 03 with 2 finds one seeded task, and with 7 it finds the seeded one plus the added
        // task; 04 with 2 finds only the added task, since the seeded rows answer 04 with 1.
        assertEquals(1, dao.query(new String[]{"03", "2"}).size());
        assertEquals(2, dao.query(new String[]{"03", "7"}).size());
        assertEquals(1, dao.query(new String[]{"04", "2"}).size());
        // Code 05 alone returns seven tasks, all of types 5 to 10, while code 06 gives null rather
        // than an empty list.
        List<Task> scheduled = dao.query(new String[]{"05"});
        assertEquals(7, scheduled.size());
        for (Task task : scheduled)
            assertTrue(task.getType() >= 5 && task.getType() <= 10);
        assertNull(dao.query(new String[]{"06"}));

        Task found = dao.findByName("other mode");
        assertEquals(found.getName(), dao.findById(found.getId()).getName());
        // A missing id gives null, as does a name once its task is deleted.
        assertNull(dao.findById(999));
        dao.delete(found);
        assertNull(dao.findByName("other mode"));
    }

    /**
     * Polls the static populateTask AsyncTask, read by reflection, until its status is FINISHED.
     */
    private static void waitForSeeding() {
        AppTestBase.waitFor(() -> ReflectionHelpers.<AsyncTask<?, ?, ?>>getStaticField(WifiAutoDbHelper.class, "populateTask")
                .getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void seedingRunsAgainWhileTheTaskTableIsEmpty() {
        Application app = RuntimeEnvironment.getApplication();
        TaskDao dao = new SqliteTaskDao(app, null);
        waitForSeeding();
        // Deleting every seeded row leaves the table empty, so a newly opened DAO seeds again and
        // the eight rows come back.
        for (Task task : dao.query(new String[]{"04", "1"}))
            dao.delete(task);
        TaskDao reopened = new SqliteTaskDao(app, null);
        AppTestBase.waitFor(() -> reopened.query(new String[]{"04", "1"}).size() == 8);
    }

    @Test
    public void failedSeedingStoresNoneOfItsRowsAndReleasesTheDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A task already holds the name of the second seeded one, so seeding fails there.
        SQLiteDatabase db = app.openOrCreateDatabase("wifiautodb", Context.MODE_PRIVATE, null);
        TaskTable.createTable(db);
        // Row 1 of the resource table gives the name of the second seeded task through the string
        // resource id in column 3.
        String taken = "task_" + app.getString(ResourceArrays.loadResourceTable(app, R.array.db_array_tasks, 0)[1][3]);
        new TaskSqlStore(db).insert(new Task(0, taken, 0, 2, 1, 0, true, 0, 0, 0));
        db.close();

        TaskDao dao = new SqliteTaskDao(app, null);
        waitForSeeding();
        // The save runs on another thread with a five-second limit; if seeding still held the
        // database, get would throw a TimeoutException and fail the test.
        Executors.newSingleThreadExecutor().submit(() -> dao.save(new Task(0, "mine", 0, 7, 1, 0, false, 0, 0, 0)))
                .get(5, TimeUnit.SECONDS);
        // Only the pre-inserted task and mine are found, so no seeded row is kept, not even one
        // written before the clash.
        assertEquals(2, dao.query(new String[]{"04", "1"}).size());
    }

    @Test
    public void taskTypeTableKeepsRowsOfAPositiveMode() {
        Application app = RuntimeEnvironment.getApplication();
        int[][] types = ResourceArrays.loadResourceTable(app, R.array.db_array_tasks, 1);
        assertEquals(8, types.length);
        // Column 3 of each row is a string resource id and the eighth row has 0 in column 2;
        // resource id 0 yields null.
        assertArrayEquals(new int[]{1, 1, 1, R.string.s_task_screen_on}, types[0]);
        assertEquals(0, types[7][2]);
        assertNull(ResourceArrays.loadResourceTable(app, 0, 1));
    }

    @Test
    public void timeOfDayComparesTheHourOfDay() {
        Calendar morning = Calendar.getInstance();
        morning.set(2026, Calendar.MARCH, 2, 8, 15, 10);
        Calendar evening = (Calendar) morning.clone();
        evening.set(Calendar.HOUR_OF_DAY, 20);
        Calendar nextDay = (Calendar) morning.clone();
        nextDay.add(Calendar.DAY_OF_MONTH, 1);
        nextDay.set(Calendar.SECOND, 50);

        assertFalse(TimeUtils.isSameTimeOfDay(morning.getTimeInMillis(), evening.getTimeInMillis()));
        assertFalse(TimeUtils.isSameMinute(morning.getTimeInMillis(), evening.getTimeInMillis()));
        // nextDay keeps hour 8 and minute 15 on a later day with another second, so only
        // isSameTimeOfDay holds; evening differs in the hour and fails both.
        assertTrue(TimeUtils.isSameTimeOfDay(morning.getTimeInMillis(), nextDay.getTimeInMillis()));
        assertFalse(TimeUtils.isSameMinute(morning.getTimeInMillis(), nextDay.getTimeInMillis()));
        // Monday is Calendar day 2, flag 2; a mask of Monday and Sunday holds both.
        assertEquals(2, TimeUtils.mapIndexToFlag(TimeUtils.getDayOfWeek(morning.getTimeInMillis())));
        // Mask 3 holds bit 2 but not bit 4.
        assertTrue(TimeUtils.hasFlag(1 | 2, 2));
        assertFalse(TimeUtils.hasFlag(1 | 2, 4));
    }
}
