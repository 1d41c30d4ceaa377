/*
 * Fills a Spinner from a fixed-size array of key/label pairs. The caller sizes the helper, fills
 * every slot with setEntry, then calls selectById, which builds the adapter and selects the entry
 * whose key parses to the given id. The selected key or label is later read back from the
 * spinner's current item.
 */
package eu.valriza.tools.wifiauto.tools;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import eu.valriza.tools.wifiauto.R;

public class SpinnerAdapterHelper {

    private Context context;
    private Spinner spinner;
    private Entry[] entries = null;

    /**
     * The adapter displays toString, so the label is what appears in the spinner while the key
     * stays hidden.
     */
    public static class Entry {
        final String key;
        final String label;

        Entry(String key, String label) {
            this.key = key;
            this.label = label;
        }

        public String getKey() {
            return key;
        }

        public String getLabel() {
            return label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public SpinnerAdapterHelper(Context context, Spinner spinner, int size) {
        this.context = context;
        this.spinner = spinner;
        this.entries = new Entry[size];
    }

    public void setEntry(int index, String key, String label) {
        Entry entry = new Entry(key, label);
        entries[index] = entry;
    }

    /**
     * Every slot must be filled first, since each entry's key is parsed. If no key matches, the
     * first entry is selected. For example, with keys "3" and "7", id 7 selects position 1 and id
     * 9 selects position 0.
     */
    public void selectById(long id) {
        long entryKey = 0;
        int entryPosition = 0;
        for (int i = 0; i < entries.length; i++) {
            entryKey = AppUtils.parseLong(entries[i].key);
            if (id == entryKey) {
                entryPosition = i;
                break;
            }
        }
        // The adapter is built here, so selectById is also the step that puts the entries on
        // screen.
        ArrayAdapter<Entry> adapter = new ArrayAdapter<Entry>(context,
                R.layout.item_spinner, entries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(entryPosition);
    }

    public Entry[] getEntries() {
        return entries;
    }

    /**
     * Returns an empty string when nothing is selected.
     */
    public String getSelectedKey() {
        String result = "";
        Entry selectedEntry = (Entry) spinner.getSelectedItem();
        if (selectedEntry != null) {
            result = selectedEntry.getKey();
        }
        return result;
    }

    public String getSelectedLabel() {
        String result = "";
        Entry selectedEntry = (Entry) spinner.getSelectedItem();
        if (selectedEntry != null) {
            result = selectedEntry.getLabel();
        }
        return result;
    }

}
