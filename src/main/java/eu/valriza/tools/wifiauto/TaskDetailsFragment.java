/*
 * Edits one task record on a form and saves it to the database. The record's values are kept in
 * working fields: the name, type, date-time millis, time, active state and weekday mask. These
 * fields come from the database or from preferences, are shown by populateFields, change with each
 * user edit, and are written back by save. The chosen type decides which date, time and weekday
 * inputs are visible and which checks validate and checkDuplicates run. The order of calls is
 * onCreateView, then bindViews, initialize, populateFields and loadTypeSpinner. onPause stores the
 * working fields in preferences, so a fragment created with useSavedState false resumes unsaved
 * edits.
 */
package eu.valriza.tools.wifiauto;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import eu.valriza.tools.wifiauto.database.Task;
import eu.valriza.tools.wifiauto.prefs.Prefs;
import eu.valriza.tools.wifiauto.tools.AppUtils;
import eu.valriza.tools.wifiauto.tools.RecordQueries;
import eu.valriza.tools.wifiauto.tools.ResourceArrays;
import eu.valriza.tools.wifiauto.tools.SpinnerAdapterHelper;
import eu.valriza.tools.wifiauto.tools.TMApplication;
import eu.valriza.tools.wifiauto.tools.TimeUtils;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Task details screen.
 */

public class TaskDetailsFragment extends Fragment {

    /****************************************************************************************************
     **          C L A S S   V A R I A B L E S   A N D   O B J E C T   R E F E R E N C E S             **
     ****************************************************************************************************/

    private TMApplication app;

    public TextView titleView;
    private EditText nameEdit;
    private Spinner typeSpinner;
    private Button dateButton;
    private Button timeButton;
    private CheckBox activeCheck;
    private Button saveButton;

    private LinearLayout weekdaysLayout;
    private CheckBox mondayCheck;
    private CheckBox tuesdayCheck;
    private CheckBox wednesdayCheck;
    private CheckBox thursdayCheck;
    private CheckBox fridayCheck;
    private CheckBox saturdayCheck;
    private CheckBox sundayCheck;

    private SpinnerAdapterHelper typeAdapter;

    /**
     * The value 0 means a new task. loadFromPrefs replaces it, and save sets it to any positive
     * key the database returns.
     */
    public long taskId = 0;
    private String taskName = "";
    /**
     * The value 0 means no type is chosen, and validate rejects it. The spinner listener sets it
     * from the selected entry's key.
     */
    private int taskType = 0;
    /**
     * Holds date and time of day as one millisecond value. Both pickers write it, and it is the
     * value that validate, checkDuplicates and save use.
     */
    private long taskDate = 0;
    /**
     * Only the time picker sets it, where it gets the same value as taskDate. showTimePicker
     * prefers it over the stored value when choosing the starting time.
     */
    private long taskTime = 0;
    /**
     * The value -1 means not set. Otherwise it is 0 or 1. intToBool(-1) is false, so a new task
     * whose checkbox was never clicked saves as inactive.
     */
    private int activeState = -1;
    /**
     * A sum of TimeUtils.mapIndexToFlag values, one per checked day. toggleDay adds or subtracts a
     * flag only when its state changes, so no flag is counted twice.
     */
    private int weekdayMask = 0;

    /**
     * The stored row for taskId, or null for a new or unfound task. loadTask refreshes it and save
     * may replace it.
     */
    private Task task = null;

    /**
     * Receives the result code from sendResult. When it is null, the host activity's handler is
     * used.
     */
    public Handler resultHandler;
    /**
     * When true, initialize loads from the database and overwrites the preferences. When false,
     * initialize restores the working fields from the preferences.
     */
    public boolean useSavedState;

    /****************************************************************************************************
     **                  C O N S T R U C T O R S   A N D   F A C T O R Y   M E T H O D S               **
     ****************************************************************************************************/

    public TaskDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * The system re-creates fragments through the empty constructor, so these arguments are not
     * restored then; taskId is 0, and sendResult takes the host activity's handler.
     */
    @SuppressLint("ValidFragment")
    public TaskDetailsFragment(Handler resultHandler, boolean useSavedState, long taskId) {
        this.useSavedState = useSavedState;
        this.taskId = taskId;
        this.resultHandler = resultHandler;
    }

    /*****************************************************************************************************
     **                             P R I V A T E   M E T H O D S                                         **
     ****************************************************************************************************/

    private void showDateTime(int type, long date) {
        // Types 5 and 6 show both date and time, and types 7 to 10 show only the time. Any other
        // type leaves both buttons untouched. A formatting exception is ignored, which keeps the
        // previous button text.
        try {
            if(type == 5 || type == 6) {
                String s = TimeUtils.formatTime(date, "dd-MM-yyyy");
                dateButton.setText(s);
            }

            if(type == 5 || type == 6
            || type == 7 || type == 8
            || type == 9 || type == 10) {
                String s = TimeUtils.formatTime(date, "HH:mm");
                timeButton.setText(s);
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Compares the checkbox's new state with the mask's bit before changing it. For example,
     * checking Monday when its flag is already set returns early instead of adding the flag a
     * second time, which would carry into another day's bit.
     */
    private void toggleDay(CheckBox checkBox, int dayIndex) {
        int day = TimeUtils.mapIndexToFlag(dayIndex);
        boolean oldValue = TimeUtils.hasFlag(weekdayMask, day);

        if(checkBox.isChecked()) {
            if(!oldValue) {
                weekdayMask += day;
            } else {
                return;
            }
        } else {
            if(!oldValue) {
                return;
            } else {
                weekdayMask -= day;
            }
        }
    }

    /**
     * Only sets the checkbox. Because setChecked does not fire the click listener, weekdayMask is
     * left unchanged.
     */
    private void setDayChecked(CheckBox checkBox, int mask, int dayIndex) {
        boolean oldValue = TimeUtils.hasFlag(mask, TimeUtils.mapIndexToFlag(dayIndex));
        checkBox.setChecked(oldValue);
    }

    /**
     * Result by type: 5 and 6 show date and time; 7 and 8 show time only; 9 and 10 show time and
     * weekdays; any other type hides all three.
     */
    private void updateFieldVisibility(int newType) {
        if(newType == 5 || newType == 6) {
            dateButton.setVisibility(View.VISIBLE);
            timeButton.setVisibility(View.VISIBLE);
            weekdaysLayout.setVisibility(View.GONE);
        }

        if(newType == 7 || newType == 8) {
            dateButton.setVisibility(View.GONE);
            timeButton.setVisibility(View.VISIBLE);
            weekdaysLayout.setVisibility(View.GONE);
        }

        // Any other type hides the date, time and weekday fields
        if(newType != 5&& newType != 6
        && newType != 7&& newType != 8) {
            dateButton.setVisibility(View.GONE);
            timeButton.setVisibility(View.GONE);
            weekdaysLayout.setVisibility(View.GONE);
        }

        if(newType == 7 || newType == 8) {
            dateButton.setVisibility(View.GONE);
            timeButton.setVisibility(View.VISIBLE);
            weekdaysLayout.setVisibility(View.GONE);
        }

        // Only types 9 and 10 show the weekday checkboxes, which matches the weekday check in
        // validate.
        if(newType == 9 || newType == 10) {
            dateButton.setVisibility(View.GONE);
            timeButton.setVisibility(View.VISIBLE);
            weekdaysLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The dialog starts at taskTime when it is set, otherwise at the stored task's value,
     * otherwise at the current time.
     */
    private void showTimePicker() {
        Calendar calendar;
        if(task != null && task.getData() != 0) {
            long dtNew = this.taskTime > 0 ? this.taskTime : task.getData();
            calendar = TimeUtils.toCalendar(dtNew);
        } else {
            calendar = Calendar.getInstance();
        }

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        Calendar selectedTime = Calendar.getInstance();

                        // First preserve the date if it already exists (Date) otherwise use today
                        // Then change the time to the new time
                        if(taskDate > 0) {
                            selectedTime.setTimeInMillis(taskDate);
                        }
                        selectedTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        selectedTime.set(Calendar.MINUTE, minute);

                        String s = TimeUtils.formatCalendar(selectedTime, "HH:mm");
                        // taskTime and taskDate get the same millis. If taskDate is 10 March 08:00
                        // and 14:30 is picked, both become 10 March 14:30, and that value is what
                        // validate checks and save stores.
                        taskTime = selectedTime.getTimeInMillis();
                        timeButton.setText(s);
                        taskDate = selectedTime.getTimeInMillis();
                    }
                },
                hour, minute, true);
        timePickerDialog.setTitle("Select Time");
        timePickerDialog.show();
    }

    /**
     * The dialog opens on the stored task's date or on today, not on taskDate. The chosen date
     * keeps the time of day from taskDate when it is set.
     */
    private void showDatePicker() {
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar selectedDate = Calendar.getInstance();

                // First preserve the time if it already exists (Date) otherwise use current time
                // Then change the date to the new date
                if(taskDate > 0) {
                    selectedDate.setTimeInMillis(taskDate);
                }

                // DatePicker months are zero-based like Calendar.MONTH, so the values are set
                // directly.
                selectedDate.set(Calendar.YEAR, year);
                selectedDate.set(Calendar.MONTH, month);
                selectedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                String s = TimeUtils.formatCalendar(selectedDate, "dd-MM-yyyy");
                dateButton.setText(s);
                taskDate = selectedDate.getTimeInMillis();
            }
        };

        // The starting date comes only from the stored record, so a date picked earlier in this
        // session is not preselected.
        Calendar calendar = Calendar.getInstance();

        if(task != null && task.getData() != 0) {
            calendar = TimeUtils.toCalendar(task.getData());
        }

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);      // 0=January
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), listener, year, month, day);
        datePickerDialog.setTitle("Select Date");
        datePickerDialog.show();
    }

    /**
     * Reloads the task first, because the selection below can fall back to the stored task's type.
     * Each row of the resource table supplies its key from column 0 and a string resource id for
     * the label from column 3.
     */
    private void loadTypeSpinner() {
        loadTask();         //First the task variable is loaded

        // For example, with six rows a new task gets seven entries: the placeholder at position 0
        // and the six rows at positions 1 to 6. An existing task gets six entries at positions 0
        // to 5.
        int[][] def_tasks = ResourceArrays.loadResourceTable(getActivity(), R.array.db_array_tasks, 1);
        int typesCount = def_tasks.length;

        // A new task gets an extra placeholder entry
        typesCount = taskId == 0 ? typesCount  + 1 : typesCount;

        // Get the spinner adapter and specify the length of its array
        typeAdapter = new SpinnerAdapterHelper(getActivity(), typeSpinner, typesCount);

        // Entries start after the placeholder for a new task
        int startOffset = 0;
        // Shifts the rows past the placeholder so that the spinner positions match the entry
        // indexes the listener reads.
        startOffset = taskId == 0 ? startOffset + 1 : startOffset;

        if (taskId == 0)
            typeAdapter.setEntry(0, "0", getResources().getString(R.string.d_select_from_the_list));

        for (int k = 0; k < def_tasks.length; k++) {
            String elementLabel = getResources().getString(def_tasks[k][3]);
            typeAdapter.setEntry(startOffset + k, AppUtils.intToString(def_tasks[k][0]), elementLabel);
        }

        // A new task or an already chosen type selects the current type, otherwise the stored task's type
        if (taskId == 0 || this.taskType > 0) {
            // For a new task with no type chosen, taskType is 0, which selects the placeholder key
            // "0".
            typeAdapter.selectById(this.taskType);
        } else if (this.task== null) {
            typeAdapter.selectById(0L);
        } else {
            typeAdapter.selectById(this.task.getType());
        }

        // Set item selection listener
        typeSpinner.setOnItemSelectedListener(new TypeSelectedListener(typeAdapter.getEntries()));
    }

    public int boolToInt(boolean value) {
        return(value ? 1 : 0);
    }

    /**
     * Returns -1 when validation or the duplicate checks fail. When a write happens, it returns
     * the database's key. When nothing changed, it returns 0. Result code 11 is sent whenever both
     * checks pass, even if nothing was written.
     */
    public long save(long key) {
        long dbKey = 0; // Returned Key

        if(!validate()) {
            return -1;
        }

        // Reloads the row so that changes are compared against current database values.
        // checkDuplicates also relies on this.task to leave the edited record out of its checks.
        loadTask();

        if(!checkDuplicates()) {
            return -1;
        }

        boolean isDirty = false;

        // Only fields whose working value differs from the row are copied, and any such difference
        // marks the task for a write.
        if(this.task != null) {
            // Name
            if (!this.taskName.equals(this.task.getName())) {
                this.task.setName(this.taskName);
                isDirty = true;
            }

            // Type
            if (this.taskType != this.task.getType()) {
                this.task.setType(this.taskType);
                isDirty = true;
            }

            // Active state
            if (intToBool(this.activeState) != this.task.isActive()) {
                this.task.setActive(intToBool(this.activeState));
                isDirty = true;
            }

            // Weekday mask
            if (this.weekdayMask != this.task.getWd()) {
                this.task.setWd(this.weekdayMask);
                isDirty = true;
            }

            // Time and Date
            if (this.taskDate != this.task.getData()) {
                this.task.setData(this.taskDate);
                isDirty = true;
            }
        } else {
            // A new record is built from the working fields and the current time, and is always
            // written.
            long nowDateTime = TimeUtils.getNowMillis();
            isDirty = true;
            // Set some system values
            this.task = new Task(0,
                    taskName,
                    nowDateTime,
                    taskType,
                    1,
                    taskDate,
                    intToBool(this.activeState),        // active
                    0,
                    weekdayMask,
                    0
            );
        }
        if(isDirty) {
            // A positive key becomes taskId, so later calls to loadTask find the saved record.
            dbKey = this.app.getDatabase().save(this.task);
            if(dbKey > 0) {
                this.taskId = dbKey;
            }
            // Move domain to interface - after any operation with database
            loadFromTask();         // Load data from table row task to local alias domain values
            saveToPrefs();
        }
        sendResult(11);
        return dbKey;
    }

    /**
     * The task stays null when taskId is 0 or the lookup throws. Callers then treat the form as a
     * new task.
     */
    protected void loadTask() {
        try {
            this.task = null;
            if (this.taskId > 0) {
                // Load the item to be drawn into domain
                this.task  = RecordQueries.findRecordById(this.app, this.taskId);
            }
        } catch (Exception e) {
        }
    }

    public void sendResult(int result_success) {
        // Exceptions are swallowed. A fragment made with the empty constructor uses the host's
        // handler.
        try {
            // If the host is not a MainActivity, the cast throws, and the message is silently not
            // sent.
            if (resultHandler == null)
                resultHandler = ((MainActivity) getActivity()).handler;
            Message msg = resultHandler.obtainMessage();
            msg.what = result_success;
            msg.arg1 = 0;
            msg.arg2 = 0;
            msg.obj = null;
            resultHandler.sendMessage(msg);
        } catch (Exception e) {
            // Not important
        }
    }

    /**
     * Codes 1, 2 and 3 choose the message, and any other code leaves it empty. hintDetail is shown
     * only for code 3, so the entered value that validate passes is not displayed for code 1.
     */
    public void showValidationError(int code, String hint, String hintDetail) {
        String message = "";
        if(code == 1) {
            message = getResources().getString(R.string.d_incomplete_data);
        }

        if(code == 2) {
            message = getResources().getString(R.string.d_you_can_not_edit);
        }

        if(code == 3) {
            message = getResources().getString(R.string.d_invalid_data) + " " + hintDetail;
        }

        // For example, code 1 with the hint for name shows the incomplete-data text, then ". ",
        // then the name label.
        AppUtils.showInfoDialog(getActivity(), getResources().getString(R.string.d_warning), message + ". " + hint);
    }

    /**
     * Runs after bindViews, because populateFields writes into the bound views. Any exception is
     * swallowed, which can leave the form partly filled.
     */
    protected void initialize(long taskId, boolean useSavedState) {
        try {
            this.taskId = taskId;
            this.useSavedState = useSavedState;
            if (this.useSavedState) {
                // Loads data from table rows to local alias domain values
                loadTask();
                loadFromTask();
                saveToPrefs();
            } else {
                loadFromPrefs();
            }

            // Loaded again because loadFromPrefs may have replaced taskId with the stored one.
            loadTask();

            populateFields();
        } catch (Exception e) {
        }
    }

    /**
     * Runs before initialize, so the working fields still hold their constructor or default
     * values. Exceptions stop the binding partway, and views not yet reached keep their null
     * value.
     */
    protected void bindViews(View view) {
        try {
            titleView = (TextView) view.findViewById(R.id.ftd_tv_title);
            String title = getResources().getString(R.string.d_details) + "(" + getResources().getString(R.string.s_task) + ")";
            titleView.setText(title);

            nameEdit = (EditText) view.findViewById(R.id.ftd_et_name);
            // Limits the name to 50 characters.
            nameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
            nameEdit.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    // Keeps taskName in step with every text change, including the setText calls
                    // in populateFields.
                    taskName = nameEdit.getText().toString();
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });

            typeSpinner = (Spinner) view.findViewById(R.id.ftd_sp_type);

            dateButton = (Button) view.findViewById(R.id.ftd_btn_date_set);
            dateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker();
                }
            });
            // With no type yet, only the date button is hidden here, and the other inputs keep
            // their layout visibility.
            if(this.taskType > 0) {
                updateFieldVisibility(this.taskType);
            } else {
                dateButton.setVisibility(View.GONE);
            }

            timeButton = (Button) view.findViewById(R.id.ftd_btn_time_set);
            timeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTimePicker();
                }
            });

            activeCheck = (CheckBox) view.findViewById(R.id.ftd_cb_active);
            activeCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a user click updates the working state. Because setChecked does not
                    // fire this listener, populateFields sets activeState itself.
                    activeState = activeCheck.isChecked() ? 1 : 0;
                }
            });

            saveButton = (Button) view.findViewById(R.id.ftd_btn_save);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The return value is not used. The user sees the outcome through the
                    // validation dialogs and the result message.
                    save(taskId);
                }
            });

            weekdaysLayout = (LinearLayout) view.findViewById(R.id.ftd_ll_dw);

            mondayCheck = (CheckBox) view.findViewById(R.id.ftd_cb_monday);
            mondayCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Day indexes are Calendar.DAY_OF_WEEK values and must match the ones in
                    // populateFields.
                    toggleDay(mondayCheck, Calendar.MONDAY);
                }
            });

            tuesdayCheck = (CheckBox) view.findViewById(R.id.ftd_cb_tuesday);
            tuesdayCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDay(tuesdayCheck, Calendar.TUESDAY);
                }
            });

            wednesdayCheck = (CheckBox) view.findViewById(R.id.ftd_cb_wednesday);
            wednesdayCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDay(wednesdayCheck, Calendar.WEDNESDAY);
                }
            });

            thursdayCheck = (CheckBox) view.findViewById(R.id.ftd_cb_thursday);
            thursdayCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDay(thursdayCheck, Calendar.THURSDAY);
                }
            });

            fridayCheck = (CheckBox) view.findViewById(R.id.ftd_cb_friday);
            fridayCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDay(fridayCheck, Calendar.FRIDAY);
                }
            });

            saturdayCheck = (CheckBox) view.findViewById(R.id.ftd_cb_saturday);
            saturdayCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDay(saturdayCheck, Calendar.SATURDAY);
                }
            });

            sundayCheck = (CheckBox) view.findViewById(R.id.ftd_cb_sunday);
            sundayCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDay(sundayCheck, Calendar.SUNDAY);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * For each field, a working value restored from preferences wins when it is set and differs
     * from the row. Otherwise the row's value is shown and copied into the working field. For
     * example, a saved name "Night" against a stored "Day" shows "Night". With no row, the working
     * values are shown as they are and the weekday checkboxes are not set.
     */
    protected void populateFields() {
        try {
            loadTypeSpinner();
            //********************* Screen data update ******************************
            if (this.task != null) {
                // An empty working name always falls back to the stored name.
                if (!this.taskName.equals("")
                        && !this.taskName.equals(this.task.getName())) {
                    this.nameEdit.setText(this.taskName);
                } else {
                    this.nameEdit.setText(this.task.getName());
                    this.taskName = this.task.getName();
                }

                if (this.taskDate != 0 && this.taskDate != this.task.getData()) {
                    // The working type is used here because the user may have changed the type
                    // since the row was stored.
                    showDateTime(this.taskType, this.taskDate);
                } else {
                    // Show the stored date and time for the task's own type
                    showDateTime(this.task.getType(), this.task.getData());
                    this.taskDate = this.task.getData();
                }

                // Active state
                if (activeState != -1 && intToBool(activeState) != this.task.isActive()) {
                    activeCheck.setChecked(intToBool(activeState));
                } else {
                    activeCheck.setChecked(this.task.isActive());
                    activeState = boolToInt(this.task.isActive());
                }

                // WeekDays
                if (weekdayMask != 0 && weekdayMask != this.task.getWd()) {
                    setDayChecked(mondayCheck, weekdayMask, Calendar.MONDAY);
                    setDayChecked(tuesdayCheck, weekdayMask, Calendar.TUESDAY);
                    setDayChecked(wednesdayCheck, weekdayMask, Calendar.WEDNESDAY);
                    setDayChecked(thursdayCheck, weekdayMask, Calendar.THURSDAY);
                    setDayChecked(fridayCheck, weekdayMask, Calendar.FRIDAY);
                    setDayChecked(saturdayCheck, weekdayMask, Calendar.SATURDAY);
                    setDayChecked(sundayCheck, weekdayMask, Calendar.SUNDAY);
                } else {
                    setDayChecked(mondayCheck, this.task.getWd(), Calendar.MONDAY);
                    setDayChecked(tuesdayCheck, this.task.getWd(), Calendar.TUESDAY);
                    setDayChecked(wednesdayCheck, this.task.getWd(), Calendar.WEDNESDAY);
                    setDayChecked(thursdayCheck, this.task.getWd(), Calendar.THURSDAY);
                    setDayChecked(fridayCheck, this.task.getWd(), Calendar.FRIDAY);
                    setDayChecked(saturdayCheck, this.task.getWd(), Calendar.SATURDAY);
                    setDayChecked(sundayCheck, this.task.getWd(), Calendar.SUNDAY);
                    // Needed because setDayChecked does not update the mask, while toggleDay
                    // depends on the mask matching the checkboxes.
                    weekdayMask = this.task.getWd();
                }
            } else {
                this.nameEdit.setText(this.taskName);
                showDateTime(this.taskType, this.taskDate);
                activeCheck.setChecked(intToBool(activeState));
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Only 1 maps to true, so the not-set value -1 reads as false.
     */
    public boolean intToBool(int value) {
        return value == 1;
    }

    /**
     * Checks run in order, and the first failure shows its dialog and returns false. Types 7 and 8
     * pass through both time checks, which both test taskDate because the time picker writes it.
     * For example, type 9 with a time set but no day checked fails at the weekday check.
     */
    public boolean validate() {
        String elementLabel = "";
        String elementValue = "";

        // Name
        if(nameEdit.getText().toString().equals("")) {
            elementLabel = getResources().getString(R.string.s_name);
            elementValue = nameEdit.getText().toString();
            showValidationError(1, elementLabel, elementValue);
            return false;
        }

        //Type
        if (AppUtils.parseLong(typeAdapter.getSelectedKey()) == 0 || taskType == 0) {
            elementLabel = getResources().getString(R.string.s_type);
            elementValue = typeAdapter.getSelectedLabel();
            showValidationError(1, elementLabel, elementValue);
            return false;
        }

        // Date and Time
        if(taskType == 5 || taskType == 6
        || taskType == 7 || taskType == 8) {
            // Types 5 and 6 need a date or a time to have been picked. Either picker sets
            // taskDate.
            if(taskDate == 0) {
                elementLabel = getResources().getString(R.string.s_date) + ", " + getResources().getString(R.string.s_time);
                elementValue = "";
                showValidationError(1, elementLabel, elementValue);
                return false;
            }
        }

        //Time
        if(taskType == 7 || taskType == 8
        || taskType == 9 || taskType == 10) {
            if(taskDate == 0) {
                elementLabel = getResources().getString(R.string.s_time);
                elementValue = "";
                showValidationError(1, elementLabel, elementValue);
                return false;
            }
        }

        //Days of the week
        if(taskType == 9 || taskType == 10) {
            // A mask of 0 means no day is checked.
            if(weekdayMask == 0) {
                elementLabel = getResources().getString(R.string.s_days);
                elementValue = "";
                showValidationError(1, elementLabel, elementValue);
                return false;
            }
        }

        // A type outside 5 to 10 needs only a name and a type.
        return true;
    }

    /**
     * Runs three checks. A name check, for any type. A single-record check for types 1 and 2. A
     * time-of-day clash check for types 5 to 10. The first conflict shows a dialog with code 2 and
     * returns false.
     */
    public boolean checkDuplicates() {
        Locale locale = Locale.getDefault();
        Task itemData;

        // Looks up a record by the entered text. itemData is also used below, to leave that record
        // out of the time comparison.
        itemData = RecordQueries.findRecordByKey(this.app, nameEdit.getText().toString());
        // && binds tighter than ||. The check fails when a match exists and either the task is
        // new, or the entered name differs from the stored name ignoring case in the default
        // locale. Changing only the letter case of the task's own name therefore passes.
        if (itemData != null && this.task == null || (itemData != null && this.task != null && (!nameEdit.getText().toString().toUpperCase(locale).equals(task.getName().toUpperCase(locale))))) {
            showValidationError(2, getResources().getString(R.string.d_the_specified_name_already_exists), nameEdit.getText().toString());
            return false;
        }

        // Types 1 and 2 may have only one record each.
        if(this.taskType == 1 || this.taskType == 2) {
            List<Task> items;
            items = RecordQueries.getRecordsByType(this.app, this.taskType);
            // A new task fails when any record of that type exists. An existing task fails when
            // exactly one exists and it is a different record.
            if (this.task == null && items.size() > 0 || (this.task != null && items.size() == 1 && this.task.getId() != items.get(0).getId())) {
                showValidationError(2, getResources().getString(R.string.d_the_specified_type_already_exists), nameEdit.getText().toString());
                return false;
            }
        }

        // Every record is compared, not only records of the same type.
        if(this.taskType == 7 || this.taskType == 8
        || this.taskType == 5 || this.taskType == 6
        || this.taskType == 9 || this.taskType == 10) {
            List<Task> items;
            items = RecordQueries.getAllRecords(this.app);
            for (int i = 0; i < items.size(); i++) {
                // Records other than the edited task and the one matching the entered name are
                // compared by time of day alone, whatever their type.
                if((itemData == null || items.get(i).getId() != itemData.getId()) && (this.task == null || items.get(i).getId() != this.task.getId())
                        && TimeUtils.isSameTimeOfDay(items.get(i).getData(), this.taskDate)) {
                    showValidationError(2, getResources().getString(R.string.d_the_specified_task_already_exists), nameEdit.getText().toString());
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * With no row, every working field is reset, and the type becomes 0 through typeMask. With a
     * row, taskTime keeps its value.
     */
    protected void loadFromTask()
    {

        // Never changes, so a missing row always resets the type to 0.
        int typeMask = 0;
        int weekDaysMask = 0;


        if(this.task != null) {
            this.taskName = task.getName();
            this.taskType = task.getType();
            this.taskDate = task.getData();
            this.activeState = boolToInt(task.isActive());
            weekDaysMask = task.getWd();
        } else {
            this.taskName = "";
            this.taskType = typeMask;
            this.taskDate = 0;
            this.taskTime = 0;
            this.activeState = -1;          //Not Set
            weekDaysMask = 0;
        }

        // Update system domain values
        this.weekdayMask = weekDaysMask;
    }

    /**
     * Called on every pause, after a save, and when initialize loads from the database.
     */
    protected void saveToPrefs() {
        Prefs prefs = new Prefs(getActivity().getApplicationContext());

        prefs.putLong(Prefs.taskDetailId, taskId);
        prefs.putString(Prefs.taskDetailName, taskName);
        prefs.putInt(Prefs.taskDetailType, taskType);
        prefs.putLong(Prefs.taskDetailDate, taskDate);
        prefs.putLong(Prefs.taskDetailSetTime, taskTime);
        // Stored as a boolean, so a not-set -1 comes back from loadFromPrefs as 0.
        prefs.putBoolean(Prefs.taskDetailActive, intToBool(activeState));

        prefs.putInt(Prefs.taskDetailWeekDays, weekdayMask);
    }

    /**
     * Replaces every working field, including taskId, with the stored values. The id passed to
     * initialize is therefore overwritten.
     */
    protected void loadFromPrefs() {
        Prefs prefs = new Prefs(getActivity().getApplicationContext());

        int weekDaysMask;

        // The defaults used for missing keys depend on Prefs.
        taskId = prefs.getLong(Prefs.taskDetailId);
        taskName = prefs.getString(Prefs.taskDetailName, "");
        taskType = prefs.getInt(Prefs.taskDetailType);
        taskDate = prefs.getLong(Prefs.taskDetailDate);
        taskTime = prefs.getLong(Prefs.taskDetailSetTime);
        activeState = boolToInt(prefs.getBoolean(Prefs.taskDetailActive));

        weekDaysMask = prefs.getInt(Prefs.taskDetailWeekDays);

        // Update domain values of the current form
        this.weekdayMask = weekDaysMask;
    }

    /*****************************************************************************************************
     **                       I N N E R   C L A S S   D E F I N I T I O N S                             **
     ****************************************************************************************************/

    public class TypeSelectedListener implements AdapterView.OnItemSelectedListener{
        /** Class variables **/
        SpinnerAdapterHelper.Entry[] items;

        /** Constructor **/
        public TypeSelectedListener(SpinnerAdapterHelper.Entry[] items) {
            this.items = items;
        }

        /** Event handlers  **/
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)  {
            // The position indexes the entries array. For a new task, position 0 is the
            // placeholder with key "0", which sets taskType back to 0 and hides all the date, time
            // and weekday inputs.
            if(parent == typeSpinner) {
                int taskType =  AppUtils.toInt(this.items[position].getKey());

                updateFieldVisibility(taskType);

                TaskDetailsFragment.this.taskType = taskType;
            }
        }

        public void onNothingSelected(AdapterView<?> parent)
        {}
    }

    /*****************************************************************************************************
     **                           L I F E C Y C L E   E V E N T S                                       **
     ****************************************************************************************************/

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_tasks_details, container, false);

        // Set before bindViews and initialize, because loadTask and save read the database through
        // app.
        this.app = (TMApplication) getActivity().getApplication();

        //Initializations
        bindViews(view);

        //Process certain context-dependent data
        initialize(this.taskId, this.useSavedState);

        return view;
    }

    @Override
    public void onPause() {
        // Keeps unsaved edits, so a fragment created with useSavedState false can restore them.
        super.onPause();

        //Save current local values
        saveToPrefs();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
