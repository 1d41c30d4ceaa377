/*
 * Shows the task records as a filterable, sortable list and reports user actions to a parent
 * handler as numbered messages. onCreateView calls bindViews, which finds the views, adds a
 * non-selectable header row and calls setupListeners. setupListeners wires the search box, sort
 * buttons and add button, then does the first reloadTasks and bindAdapter. reloadTasks rebuilds
 * the shared tasks list from category 1 records, filters it by filterText, sorts it and numbers
 * each task; bindAdapter hands that same list to a new TaskAdapter. Because of the header, list
 * positions are one ahead of indexes in tasks.
 */
package eu.valriza.tools.wifiauto;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import eu.valriza.tools.wifiauto.adapter.TaskAdapter;
import eu.valriza.tools.wifiauto.database.Task;
import eu.valriza.tools.wifiauto.prefs.Prefs;
import eu.valriza.tools.wifiauto.tools.AppUtils;
import eu.valriza.tools.wifiauto.tools.RecordQueries;
import eu.valriza.tools.wifiauto.tools.TMApplication;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class TasksListFragment extends Fragment {

	private TMApplication app;
	
	/**
	 * Filtered and sorted copies of the task records; the adapter gets this same list object, so
	 * rebuilding it changes what the list shows once the adapter is rebound.
	 */
	private ArrayList<Task> tasks = new ArrayList<Task>();

	/**
	 * Stored upper-cased with the default locale, so the contains() test in reloadTasks ignores
	 * case; an empty string means no filtering.
	 */
	private String filterText = "";
	
	/**
	 * Sort code read by TaskComparator: 01/02 sort by name, 03/04 by the date column.
	 */
	private String sortMode = "01";

	/**
	 * List position that bindAdapter restores; only values above 0 are applied, so -1 leaves the
	 * list at its top.
	 */
	private int selectedPosition = -1;
	
	/**
	 * True while setupListeners puts filterText back into searchEdit, so afterTextChanged skips
	 * the reload that setText would start.
	 */
	private boolean updatingText = false;
	
	/**
	 * Chooses the task field the filter matches; reloadTasks only reads the name, for "02".
	 */
	private String searchField = "02";
	
	private ListView listView = null;
	
	private EditText searchEdit = null;
	
	private ImageButton resetButton = null;
	
	private TextView infoText = null;

	private Button searchButton = null;

	private Button nameButton = null;
	
	private Button dataButton = null;
	
	private Button activeButton = null;
	
	private FloatingActionButton addButton = null;
	
	private TaskAdapter adapter = null;
	
	Prefs prefs = null;
	
	private Handler parentHandler;

	/**
	 * Gets messages back from the TaskAdapter it is given to in bindAdapter.
	 */
	Handler uiHandler = new Handler(new MessageCallback());

	
	public TasksListFragment() {		
	}
	
	/**
	 * Only this constructor sets parentHandler; with the no-argument one, used when the system
	 * recreates the fragment, sendMessage takes the host activity's handler.
	 */
	@SuppressLint("ValidFragment")
	public TasksListFragment(Handler handler) {
		this.parentHandler = handler;
	}
	
	/**
	 * Wraps msgType and obj in a Message with both args set to 0. When no handler was given it
	 * falls back to MainActivity's handler, and any exception, such as getActivity() returning
	 * null, drops the message without a trace.
	 */
	private void sendMessage(int msgType, Object obj) {
		try {
			if (parentHandler == null)
				parentHandler = ((MainActivity) getActivity()).handler;
			Message message = parentHandler.obtainMessage();		
			message.what = msgType;
			message.arg1 = 0;
			message.arg2 = 0;
			message.obj = obj;
			parentHandler.sendMessage(message);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returning false lets the Handler's own handleMessage run as well.
	 */
	class MessageCallback implements Handler.Callback {

		@Override
		public boolean handleMessage(Message message) {
			int what = message.what;
			int param = message.arg1;
			// 14: the active state of a task was toggled in the list
			if (what == 14) {
				// obj carries the task id as a Long and arg1 the new state (0 means inactive,
				// anything else active); a missing obj or an id of 0 is ignored.
				long taskId = (message.obj!=null)?((Long)message.obj):0;
				if (taskId>0) {
					Task task = findTaskById(taskId);
					if (param==0)
						task.setActive(false);
					else
						task.setActive(true);
					// The task is saved first, then the adapter's copy of the state is updated and
					// redrawn; message 15 tells the parent a task changed.
					app.getDatabase().save(task);
	            	adapter.setTaskActive(task.getId(), task.isActive());
					adapter.notifyDataSetChanged();
					sendMessage(15, null);
				}
			}
			return false;
		}
		
	}

	
	/**
	 * position counts the header row, which taskAt corrects for; message 10 carries the tapped
	 * Task, or null if the position is out of range.
	 */
	private void onItemClicked(AdapterView<?> listView, View view, int position, long id) {
		try {
			sendMessage(10, taskAt(position));
		} catch (Exception e) {
		}
	}
	
	/**
	 * Called from both setupListeners and bindAdapter; each set call replaces the earlier
	 * listener, so repeated calls don't stack.
	 */
	private void attachListListeners(ListView listView) {
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The add button is hidden while the list is moving and shown again once scrolling
				// stops.
				if (scrollState == SCROLL_STATE_IDLE) {
					addButton.show();
				} else {
					if (addButton.isShown())
						addButton.hide();
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});		
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				try {
					onItemClicked(l,v,position,id);
				} catch (Exception e) {
				}
			}
		});		
		
	}

	
	/**
	 * With forceReload false and tasks already filled, the records are not copied in again; only
	 * the sort and the numbering run. A null query result leaves everything as it was.
	 */
	private void reloadTasks(boolean forceReload) {
		try {
			List<Task> taskRecords = RecordQueries.getRecordsByCategory(app, 1);
			if (taskRecords==null)
				return;
			if (tasks.size()==0 || forceReload) {
				tasks.clear();
				Locale defaultLocale = Locale.getDefault();
				for (int t=0; t<taskRecords.size(); t++) {
					// Each record has its own try, so a record that throws is skipped and the rest
					// still load.
					try {
						Task task = taskRecords.get(t);
						
						boolean addThis = true;
						// Example: filterText "WI" keeps a task named "Home wifi", because "HOME
						// WIFI" contains "WI". For any searchField other than "02", fieldValue
						// stays empty, so a non-empty filter matches nothing.
						if (!filterText.equals("")) {
							String fieldValue = "";
							if (searchField.equals("02"))
								fieldValue = task.getName();
							fieldValue = fieldValue.toUpperCase(defaultLocale);
							addThis = fieldValue.contains(filterText);
						}
						
						if (addThis) {							
							// Each record is copied into a new Task with 0L as its last argument,
							// so changes to list items don't reach the objects the query returned.
							Task item = new Task(task.getId(), 
									task.getName(), 
									task.getDti(), 
									task.getType(),
									task.getMode(),
									task.getData(),
									task.isActive(),
									task.getLastExecute(),
									task.getWd(),
									0L);
							
							tasks.add(item);
						}	
					} catch (Exception e) {
					}
				}
			}

			// Names are always collated with Polish rules, whatever the device locale.
			Locale polishLocale = new Locale("pl", "PL");
			Collections.sort(tasks, new TaskComparator(polishLocale, sortMode));
			// After sorting, each task's lastTime is set to its 1-based rank, e.g. the third task
			// gets 3, which equals its list position once the header is counted.
			for (int t=0; t<tasks.size(); t++) {
				Task task = tasks.get(t);
				int position = t + 1;
				task.setLastTime(position);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Builds a new TaskAdapter over tasks on every call rather than notifying the old one, then
	 * shows the count in infoText.
	 */
	private void bindAdapter() {
		try {

			adapter = new TaskAdapter(getActivity().getApplicationContext(), 
					R.layout.item_tasks_list, tasks, uiHandler);
			listView.setAdapter(adapter);
			
			attachListListeners(listView);
			
			infoText.setText(AppUtils.intToString(tasks.size()));

			if (tasks.size()>0) {
				// Position 0 is the header, so only positions from 1 up are restored.
				if (selectedPosition>0)
					listView.setSelection(selectedPosition);
			}
			
			onListReady();
		} catch (Exception e) {
		}
	}
	
	private void onTasksChanged() {
	}

	private void onListReady() {
	} 
	
	// Positions are shifted by one because of the list header view
	public Task taskAt(int position) {
		Task item = null;
		try {
			// Position 0 (the header) or a position past the end throws here, and the catch turns
			// that into a null result.
			item = tasks.get(position - 1);
		} catch (Exception e) {
		}
		return item;
	}	
	
	/**
	 * A linear search over the loaded, filtered tasks only; it returns null when the id is not
	 * among them.
	 */
	public Task findTaskById(long taskId) {
		Task taskFound = null;
		try {
			for (int t=0; t<tasks.size(); t++) {
				Task task = tasks.get(t);
				if (task.getId()==taskId) {
					taskFound = task;
					break;
				}
			}
		} catch (Exception e) {
		}
		return taskFound;
	}	
	
	protected void onBeforeBind() {
	}
	
	protected void bindViews(View view, Bundle savedInstanceState) {
		try {
			// app, prefs and the view fields must be set here before setupListeners and later
			// handlers use them.
			app = (TMApplication)getActivity().getApplication();
			
			prefs = new Prefs(getActivity().getApplicationContext());
			
			listView = (ListView)view.findViewById(R.id.ftl_lv_tasks_list);
			searchEdit = (EditText)view.findViewById(R.id.ftl_et_names_servcice);
			infoText = (TextView)view.findViewById(R.id.ftl_tv_info_data);
			searchButton = (Button)view.findViewById(R.id.ftl_btn_search_by_data);
			
			View headerView = View.inflate(getActivity(), R.layout.item_tasks_list_header, null);
			// Passing isSelectable false keeps the header out of clicks, but it still shifts every
			// row's position by one.
			listView.addHeaderView(headerView, null, false);
			
			resetButton = (ImageButton)view.findViewById(R.id.ftl_ib_reset);

			nameButton = (Button)view.findViewById(R.id.itlh_btn_Name);
			dataButton = (Button)view.findViewById(R.id.itlh_btn_Data);
			activeButton = (Button)view.findViewById(R.id.itlh_btn_Active);
			
			addButton = (FloatingActionButton)view.findViewById(R.id.ftl_fab_button);			
			
			setupListeners();
			// A long press on a row then goes through onCreateContextMenu and
			// onContextItemSelected.
			registerForContextMenu(listView);
		} catch (Exception e) {
		}
	}
	
	protected void setupListeners() {
		try {

			onBeforeBind();
			// updatingText stays true from this setText through the first load, so neither starts
			// a second reload from afterTextChanged.
			updatingText = true;
			searchEdit.setText(filterText);
			searchEdit.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					try {
						
						if (updatingText) return;						
						filterText = searchEdit.getText().toString().toUpperCase(Locale.getDefault());
						
						// Each edit re-reads and re-filters all records and then builds a new
						// adapter.
						reloadTasks(true);
						bindAdapter();
					} catch (Exception e) {
					}
				}
			});
			
			searchButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Resets the search field to the name and reloads with the current text; it
					// does not read the text itself.
					searchField = "02";
					reloadTasks(true);
					bindAdapter();
					onTasksChanged();
				}
			});
			
			resetButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Clearing the text fires afterTextChanged, which reloads with an empty
					// filter, so all tasks show again.
					searchEdit.setText("");
				}
			});
			
			nameButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Toggles between name ascending (01) and descending (02), clears the selection
					// and rebuilds the list.
					sortMode = sortMode.equals("01") ? "02" : "01";
					selectedPosition = -1;
					reloadTasks(true);
					bindAdapter();
				}
			});
			
			dataButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Toggles between date ascending (03) and descending (04).
					sortMode = sortMode.equals("03") ? "04" : "03";
					selectedPosition = -1;
					reloadTasks(true);
					bindAdapter();
				}
			});
			
			addButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Message 13 carries no payload; what it opens is up to the parent handler.
					sendMessage(13, null);
				}
			});			

			attachListListeners(listView);
			
			// Passing false keeps rows that were already loaded when the view is created again for
			// the same fragment instance, and only sorts them again.
			reloadTasks(false);
			bindAdapter();
			
			onTasksChanged();		
			
			updatingText = false;
			
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = true;
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo(); 
			Task selectedTask = taskAt(info.position);
			switch (item.getItemId()) {
			case 1:
				sendMessage(10, selectedTask);								
				break;
			case 2:
				sendMessage(12, selectedTask);	
				break;
			default:
				ret = super.onContextItemSelected(item);
				break;
			}
		} catch (Exception e) {	
			ret = false;
		}
		return ret;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		try {
			// The header title is the s_tasks string followed by the task name in quotes; if
			// taskAt returns null, getName throws before any item is added, so the menu stays
			// empty.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo; 
			String menuHeader = getResources().getString(R.string.s_tasks);
			String taskName = taskAt(info.position).getName();
			menu.add(0, 1, 0, getResources().getString(R.string.d_edit));
			menu.add(0, 2, 0, getResources().getString(R.string.d_delete));
			menu.setHeaderTitle(menuHeader + " '" + taskName + "'");
		} catch (Exception e) {
		}
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Views are bound here, as soon as the layout is inflated, before onActivityCreated runs.
		View view = inflater.inflate(R.layout.fragment_tasks_list, container, false);
		bindViews(view, savedInstanceState);
		return view;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	
	// Orders by sortMode: 01/02 name ascending/descending through a Collator of the locale,
	// 03/04 date column ascending/descending; any other mode keeps the loaded order
	public class TaskComparator implements Comparator<Task> {

		Locale locale = null;
		String sortMode = "01";
		Collator collator = null;
		
		public TaskComparator(Locale locale, String sortMode) {
			this.locale = locale;
			this.sortMode = sortMode;
			// A new Collator is made for each comparator, so once for every sort.
			this.collator = Collator.getInstance(locale);
		}

		@Override
		public int compare(Task lhs, Task rhs) {
			int result = 0;
			if (sortMode.equals("01") || sortMode.equals("02"))
				result = collator.compare(lhs.getName(), rhs.getName());
			if (sortMode.equals("03") || sortMode.equals("04"))
				result = Long.compare(lhs.getData(), rhs.getData());
			// Descending modes negate the result. For example, if the collator returns -1 for
			// "Alpha" against "Beta", mode 02 gives 1 and "Beta" sorts first.
			return (sortMode.equals("02") || sortMode.equals("04")) ? -result : result;
		}
		
	}
	
}
