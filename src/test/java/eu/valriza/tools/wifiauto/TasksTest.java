/*
 * Drives the task list and task editor screens of MainActivity through Robolectric. It covers row
 * numbering, filtering and sorting, the active box, deletion from the long-press menu, and the
 * editor's validation messages and duplicate rules. It also checks that a stored change sends the
 * service a request with mode 5. Helpers find list rows by child index, where the first task row
 * is child 1, and pick spinner entries by seeded task names without their task_ prefix. The tests
 * start from the eight seeded tasks, so every index and count assumes that set.
 */
package eu.valriza.tools.wifiauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import eu.valriza.tools.wifiauto.database.Task;
import eu.valriza.tools.wifiauto.tools.TimeUtils;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class TasksTest extends AppTestBase {

    /**
     * Waits until launch has put the list view in place before returning it.
     */
    private ListView openList() {
        launch();
        waitFor(() -> activity.findViewById(R.id.ftl_lv_tasks_list) != null);
        return activity.findViewById(R.id.ftl_lv_tasks_list);
    }

    /**
     * Reads a text field of the row view at that child index, so it only sees rows the ListView
     * has laid out.
     */
    private String row(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    private Task taskAt(int position) {
        return ((TasksListFragment) screen()).taskAt(position);
    }

    /**
     * Takes the i_mode extra of the last broadcast sent for .f_a_na_s, or 0 when it has none.
     */
    private int lastModeSentToService() {
        return lastSent(".f_a_na_s").getIntExtra("i_mode", 0);
    }

    @Test
    public void listNumbersFiltersAndOpensTasks() {
        ListView list = openList();
        assertEquals("1", row(list, 1, R.id.icl_tv_Lp));
        assertEquals("task_Screen off", row(list, 1, R.id.icl_tv_Name));
        assertEquals("Screen off", row(list, 1, R.id.icl_tv_Type));

        ((EditText) activity.findViewById(R.id.ftl_et_names_servcice)).setText("DAILY");
        // After idling, the info field shows 2 matches for the filter; resetting shows all eight.
        idle();
        assertEquals("2", ((TextView) activity.findViewById(R.id.ftl_tv_info_data)).getText().toString());
        click(R.id.ftl_ib_reset);
        assertEquals("8", ((TextView) activity.findViewById(R.id.ftl_tv_info_data)).getText().toString());
        // The list view may be replaced by the search, so it is looked up again and laid out
        // before its rows are clicked.
        click(R.id.ftl_btn_search_by_data);
        list = activity.findViewById(R.id.ftl_lv_tasks_list);
        idle();

        // Child 2 is the seeded screen-on task, and clicking it opens its details in the editor.
        list.performItemClick(list.getChildAt(2), 2, 0);
        idle();
        assertTrue(screen() instanceof TaskDetailsFragment);
        assertEquals("task_Screen on", ((EditText) activity.findViewById(R.id.ftd_et_name)).getText().toString());

        activity.onBackPressed();
        idle();
        click(R.id.ftl_fab_button);
        assertTrue(screen() instanceof TaskDetailsFragment);
        assertEquals("", ((EditText) activity.findViewById(R.id.ftd_et_name)).getText().toString());
    }

    @Test
    public void headerButtonsSortByNameAndDate() {
        ListView list = openList();
        // Sorting by name puts task_Wi-Fi on on weekdays first and task_Screen off last, while row
        // numbers still start at 1.
        click(R.id.itlh_btn_Name);
        list = activity.findViewById(R.id.ftl_lv_tasks_list);
        idle();
        assertEquals("task_Wi-Fi on on weekdays", row(list, 1, R.id.icl_tv_Name));
        assertEquals("1", row(list, 1, R.id.icl_tv_Lp));
        assertEquals("task_Screen off", taskAt(8).getName());

        // Giving the daily task the current time puts it last in date order; a second press of the
        // same header reverses the order.
        Task daily = taskOfType(7);
        daily.setData(TimeUtils.getNowMillis());
        database().save(daily);
        click(R.id.itlh_btn_Data);
        assertEquals("task_Wi-Fi on daily", taskAt(8).getName());
        assertEquals(8, taskAt(8).getLastTime());
        click(R.id.itlh_btn_Data);
        assertEquals("task_Wi-Fi on daily", taskAt(1).getName());
    }

    @Test
    public void activeBoxIsStoredAndTheServiceReloads() {
        ListView list = openList();
        assertTrue(taskOfType(2).isActive());
        // Unticking the box on row 1, the type 2 task, stores it as inactive and sends the service
        // mode 5.
        list.getChildAt(1).findViewById(R.id.icl_cb_Active).performClick();
        idle();
        assertFalse(taskOfType(2).isActive());
        assertEquals(5, lastModeSentToService());
    }

    @Test
    public void longPressDeletesAfterConfirmExceptMainTasks() {
        ListView list = openList();
        // Row 3 is "task_Wi-Fi off at date and time" (type 6).
        assertTrue(list.getChildAt(3).performLongClick());
        chooseContextEntry("Delete");
        AlertDialog confirm = latestDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("task_Wi-Fi off at date and time"));
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        // Confirming removes the task from the store, leaving seven, and the list stays on screen.
        assertEquals(7, database().query(new String[]{"04", "1"}).size());
        assertNotNull(activity.findViewById(R.id.ftl_lv_tasks_list));

        list = activity.findViewById(R.id.ftl_lv_tasks_list);
        idle();
        // Row 1 holds a task that cannot be deleted: the menu shows the refusal message and the
        // count stays at seven.
        list.getChildAt(1).performLongClick();
        chooseContextEntry("Delete");
        assertEquals(activity.getString(R.string.d_you_can_not_delete), shadowOf(latestDialog()).getMessage().toString());
        assertEquals(7, database().query(new String[]{"04", "1"}).size());

        list.getChildAt(1).performLongClick();
        chooseContextEntry("Edit");
        assertEquals("task_Screen off", ((EditText) activity.findViewById(R.id.ftd_et_name)).getText().toString());
    }

    /**
     * Idles first so the context menu dialog exists, then clicks each entry whose text equals the
     * title; nothing happens when none matches.
     */
    private void chooseContextEntry(String title) {
        idle();
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++)
            if (menu.getListView().getItemAtPosition(i).toString().equals(title))
                shadowOf(menu).clickOnItem(i);
        idle();
    }

    private void openEditor() {
        openList();
        click(R.id.ftl_fab_button);
    }

    /**
     * Spinner entries are labels, so the wanted type is found through the label of its seeded
     * task. Passing false to setSelection selects without animation, and idling lets the editor
     * show or hide its fields.
     */
    private void chooseType(int type) {
        Spinner spinner = activity.findViewById(R.id.ftd_sp_type);
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().equals(labelOf(type)))
                spinner.setSelection(i, false);
        idle();
    }

    /**
     * Relies on the seeded task of that type still having its task_-prefixed name.
     */
    private String labelOf(int type) {
        return taskOfType(type).getName().substring("task_".length());
    }

    /**
     * Opens the editor's time picker, sets the time and confirms it with the positive button.
     */
    private void pickTime(int hour, int minute) {
        click(R.id.ftd_btn_time_set);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Compares the latest dialog before and after the save. If no new dialog appeared, the save
     * was accepted and null is returned; otherwise the message is read and the dialog is closed
     * with its positive button so the editor can be used again.
     */
    private String saveAndReadDialog() {
        Dialog before = ShadowDialog.getLatestDialog();
        click(R.id.ftd_btn_save);
        if (ShadowDialog.getLatestDialog() == before)
            return null;
        AlertDialog dialog = latestDialog();
        String message = shadowOf(dialog).getMessage().toString();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        return message;
    }

    @Test
    public void editorSavesANewWeekdayTaskAndTheServiceReloads() {
        openEditor();
        ((EditText) activity.findViewById(R.id.ftd_et_name)).setText("Work");
        // Type 9 shows the weekday row and hides the date button, so it needs only a time and
        // days.
        chooseType(9);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ftd_ll_dw).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ftd_btn_date_set).getVisibility());
        pickTime(7, 30);
        click(R.id.ftd_cb_monday);
        click(R.id.ftd_cb_sunday);
        // A new task starts unticked, so this click makes it active.
        click(R.id.ftd_cb_active);

        assertNull(saveAndReadDialog());

        Task saved = database().findByName("Work");
        assertEquals(9, saved.getType());
        // Sunday is flag 1 and Monday is flag 2, which gives a mask of 3.
        assertEquals(1 | 2, saved.getWd());
        assertTrue(saved.isActive());
        assertEquals(7, TimeUtils.toCalendar(saved.getData()).get(Calendar.HOUR_OF_DAY));
        assertEquals(30, TimeUtils.toCalendar(saved.getData()).get(Calendar.MINUTE));
        assertTrue(screen() instanceof TasksListFragment);
        assertEquals(5, lastModeSentToService());
    }

    @Test
    public void editorUpdatesAnExistingTask() {
        ListView list = openList();
        // Child 5 is the seeded type 10 task. Renaming it, moving it to 22:00 and ticking Friday
        // updates that row instead of adding one.
        list.performItemClick(list.getChildAt(5), 5, 0);
        idle();
        assertEquals("task_Wi-Fi off on weekdays", ((EditText) activity.findViewById(R.id.ftd_et_name)).getText().toString());
        ((EditText) activity.findViewById(R.id.ftd_et_name)).setText("Evenings off");
        pickTime(22, 0);
        click(R.id.ftd_cb_friday);

        assertNull(saveAndReadDialog());

        Task saved = taskOfType(10);
        assertEquals("Evenings off", saved.getName());
        // The stored mask is 32, the Friday flag alone, and the task count stays at eight.
        assertEquals(32, saved.getWd());
        assertEquals(8, database().query(new String[]{"04", "1"}).size());

        // Renamed alone, the task keeps its own time without counting as a duplicate of itself.
        list = activity.findViewById(R.id.ftl_lv_tasks_list);
        for (int i = 1; i < list.getChildCount(); i++)
            if (row(list, i, R.id.icl_tv_Name).equals("Evenings off"))
                list.performItemClick(list.getChildAt(i), i, 0);
        idle();
        ((EditText) activity.findViewById(R.id.ftd_et_name)).setText("Late evenings");
        assertNull(saveAndReadDialog());
        assertEquals("Late evenings", taskOfType(10).getName());
    }

    @Test
    public void editorValidatesAndRefusesDuplicates() {
        openEditor();
        // Each save reports the first missing field: the name, then the type, then date and time
        // for type 5, then the weekdays for type 10 once a time is set.
        assertEquals("Incomplete data. Name", saveAndReadDialog());
        EditText name = activity.findViewById(R.id.ftd_et_name);
        name.setText("Night");
        assertEquals("Incomplete data. Type", saveAndReadDialog());
        chooseType(5);
        assertEquals("Incomplete data. Date, Time", saveAndReadDialog());
        chooseType(10);
        pickTime(20, 0);
        assertEquals("Incomplete data. Days of the week", saveAndReadDialog());
        click(R.id.ftd_cb_tuesday);

        // The duplicate checks follow: a seeded name, and type 1, of which only one task may
        // exist.
        name.setText("task_Screen on");
        assertEquals("This task can not be saved. The specified name already exists", saveAndReadDialog());
        name.setText("Night");
        chooseType(1);
        assertEquals("This task can not be saved. A task of this type already exists", saveAndReadDialog());

        // An existing daily task at 08:00 is no duplicate of 20:00, one at 20:00 is.
        Task daily = taskOfType(7);
        Calendar eight = Calendar.getInstance();
        eight.set(Calendar.HOUR_OF_DAY, 8);
        eight.set(Calendar.MINUTE, 0);
        daily.setData(eight.getTimeInMillis());
        database().save(daily);
        // Going back to type 10 keeps the name Night, the 20:00 time and the Tuesday box, so this
        // save succeeds.
        chooseType(10);
        assertNull(saveAndReadDialog());
        assertNotNull(database().findByName("Night"));

        // The save returned to the list, so the add button opens a fresh editor; a type 8 task at
        // 20:00 then clashes with Night.
        click(R.id.ftl_fab_button);
        ((EditText) activity.findViewById(R.id.ftd_et_name)).setText("Late");
        chooseType(8);
        pickTime(20, 0);
        assertEquals("This task can not be saved. A task at the same time already exists", saveAndReadDialog());
    }

    @Test
    public void pendingEditsSurviveAPause() {
        openEditor();
        ((EditText) activity.findViewById(R.id.ftd_et_name)).setText("Half done");
        chooseType(7);
        // Pausing and resuming the activity must keep the editor open with its unsaved name and
        // type.
        activityController.pause().resume();
        idle();
        assertTrue(screen() instanceof TaskDetailsFragment);
        assertEquals("Half done", ((EditText) activity.findViewById(R.id.ftd_et_name)).getText().toString());
        assertEquals(labelOf(7), ((Spinner) activity.findViewById(R.id.ftd_sp_type)).getSelectedItem().toString());
    }
}
