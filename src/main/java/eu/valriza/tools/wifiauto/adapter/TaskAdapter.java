/*
 * Feeds a list of Task objects into list rows, each showing the last time, name, a type label, a
 * type-dependent formatted value and an active checkbox. The constructor turns a resource table
 * into code-to-label pairs that getView looks up through getTypeLabel. Ticking a checkbox flips
 * the task's flag in the list, which is held by reference, and posts message 14 to the given
 * handler. setTaskActive changes the same list from outside without posting anything.
 */
package eu.valriza.tools.wifiauto.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import eu.valriza.tools.wifiauto.R;
import eu.valriza.tools.wifiauto.database.Task;
import eu.valriza.tools.wifiauto.tools.AppUtils;
import eu.valriza.tools.wifiauto.tools.ResourceArrays;
import eu.valriza.tools.wifiauto.tools.TimeUtils;

import java.util.ArrayList;

public class TaskAdapter extends BaseAdapter {
    private Context context = null;
    private int itemLayoutRes;
    private LayoutInflater inflater;
    private ArrayList<Task> tasks = null;
    /**
     * Row i holds the type code as a string in column 0 and its display label in column 1; columns
     * 2 and 3 are never filled and stay null.
     */
    String[][] typeLabels;
    private Handler handler = null;
    private class ViewHolder{
        private TextView lpView=null;
        private TextView nameView=null;
        private TextView typeView=null;
        private TextView dataView=null;
        private CheckBox activeBox=null;
        /**
         * The task the row was first inflated for; getView reuses a row without updating this, so
         * it keeps that first task's id.
         */
        private Task task=null;
        private ViewHolder(TextView lpView, TextView nameView, TextView typeView, TextView dataView, CheckBox activeBox, Task task){
            this.lpView=lpView;
            this.nameView=nameView;
            this.typeView = typeView;
            this.dataView=dataView;
            this.activeBox=activeBox;
            this.task=task;
        }
    }
    public TaskAdapter(Context context, int itemLayoutRes, ArrayList<Task> tasks, Handler handler){
        this.context=context;
        this.tasks = tasks;
        this.itemLayoutRes=itemLayoutRes;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int[][] arr = ResourceArrays.loadResourceTable(context, R.array.db_array_tasks, 0);
        typeLabels = new String[arr.length][4];
        String label;
        for (int i=0; i<arr.length; i++) {
            label = context.getResources().getString(arr[i][3]);
            typeLabels[i][0] = AppUtils.intToString(arr[i][0]);
            typeLabels[i][1] = label;
        }
        this.handler = handler;
    }
    /**
     * Compares the string form of type with column 0 in table order and returns the first match's
     * label, or "" when no row matches, so an unknown type shows an empty type column.
     */
    private String getTypeLabel(int type) {
        String label = "";
        for (int i=0; i< typeLabels.length; i++) {
            if (AppUtils.intToString(type).equals(typeLabels[i][0])) {
                label = typeLabels[i][1];
                break;
            }
        }
        return label;
    }
    /**
     * Sends arg1 1 for active or 0 for inactive, with the task id boxed as a Long in obj; any
     * exception, including one from a null handler, is swallowed and nothing is sent.
     */
    private void sendStateMessage(long taskId, int state){
        Message msg;
        try {
            msg=handler.obtainMessage();
            msg.what=14;
            msg.arg1 = state;
            msg.arg2=0;
            msg.obj = taskId;
            handler.sendMessage(msg);
        }catch(Exception ex){

        }
    }
    /**
     * Changes only the first task with a matching id and neither posts a message nor calls
     * notifyDataSetChanged, so shown rows keep their old checkbox until rebound.
     */
    public void setTaskActive(long taskId, boolean active) {
        Task task;
        for (int i = 0; i < tasks.size(); i++) {
            task = tasks.get(i);
            if (task.getId() == taskId) {
                task.setActive(active);
                break;
            }
        }
    }
    public int getCount(){
        return tasks.size();
    }
    public Object getItem(int pos) { return null;}
    public long getItemId(int pos) { return 0;}
    /**
     * An exception while fetching the task or the holder returns inView unchanged, which may be
     * null; one while finding child views returns the new, unbound row.
     */
    public View getView(int pos, View inView, final ViewGroup parent) {
        View view;
        TextView lpView;
        TextView nameView;
        TextView typeView;
        TextView dataView;
        CheckBox activeBox;
        Task task;
        try{
            ViewHolder holder = null;
            if(inView!=null){
                holder=(ViewHolder)inView.getTag();
            }
            task=tasks.get(pos);
            // an existing row is reused only when its holder belongs to a different task
            if (holder!=null && task.getId()!=holder.task.getId()){
                lpView=holder.lpView;
                nameView=holder.nameView;
                typeView=holder.typeView;
                dataView=holder.dataView;
                activeBox=holder.activeBox;
                view=inView;
            }else{
                // Inflated without a parent, so the item root's layout parameters are not applied.
                view = inflater.inflate(itemLayoutRes, null);
                try {
                    lpView = (TextView)view.findViewById(R.id.icl_tv_Lp);
                    nameView = (TextView)view.findViewById(R.id.icl_tv_Name);
                    typeView = (TextView)view.findViewById(R.id.icl_tv_Type);
                    dataView = (TextView)view.findViewById(R.id.icl_tv_Data);
                    activeBox = (CheckBox) view.findViewById(R.id.icl_cb_Active);
                    view.setTag(new ViewHolder(lpView, nameView, typeView, dataView, activeBox, task));
                }catch(Exception e){
                    return view;
                }
            }
        }catch(Exception e){
            return inView;
        }
        if (task!=null){
            try{
                lpView.setText(AppUtils.longToString(task.getLastTime()));
                lpView.setTag(pos);
                nameView.setText(task.getName());
                nameView.setTag(pos);
                typeView.setText(getTypeLabel(task.getType()));
                typeView.setTag(pos);
                String s;
                // Types 1 to 4 show no value, 5 and 6 show the task data as date and time, 7 to 10
                // as hours and minutes only, and any other type shows nothing.
                if (task.getType()==1 || task.getType()==2 ||
                        task.getType()==3 || task.getType()==4) {
                    s = "";
                } else if (task.getType()==5 || task.getType()==6) {
                    s = TimeUtils.formatTime(task.getData(), "yyyy-MM-dd HH:mm");
                } else if (task.getType()==7 || task.getType()==8 ||
                        task.getType()==9 || task.getType()==10) {
                    s = TimeUtils.formatTime(task.getData(), "HH:mm");
                } else {
                    s = "";
                }
                dataView.setText(s);
                dataView.setTag(pos);
                activeBox.setChecked(task.isActive());
                activeBox.setTag(pos);
                // A new listener replaces the old one on every bind, so a recycled checkbox acts
                // on the task now at pos; the click flips the flag first and then reports the new
                // state.
                activeBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int state = 0;
                        if (task.isActive()) {
                            state = 0;
                            task.setActive(false);
                        } else {
                            state = 1;
                            task.setActive(true);
                        }
                        sendStateMessage(task.getId(), state);
                    }
                });
            }catch(Exception e){
            }
        }
        return view;
    }
}
