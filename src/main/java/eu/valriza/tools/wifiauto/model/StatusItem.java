/*
 * Carries one status entry (a numeric code, label and icon resource ids, a top value and an
 * optional drawable) and lets it travel as a Parcelable, with toString showing only the code
 * through AppUtils.intToString.
 */
package eu.valriza.tools.wifiauto.model;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import eu.valriza.tools.wifiauto.tools.AppUtils;

/**
 * Only code, labelId, iconId and top go through a Parcel. icon is never written, so an item rebuilt by
 * CREATOR has a null icon.
 */
public class StatusItem implements Parcelable {

    public int code=0;
    public int labelId=0;
    public int iconId=0;
    public int top=0;
    public Drawable icon;

    public StatusItem(int pCode,int pLabelId,int pIconId,int pTop,Drawable pIcon) {
        super();
        code=pCode;
        labelId=pLabelId;
        iconId=pIconId;
        top=pTop;
        icon=pIcon;
    }

    /**
     * Reads the four ints in the same order writeToParcel writes them (code, labelId, iconId,
     * top); changing the order in only one of the two methods would swap field values.
     */
    private StatusItem(Parcel in) {
        code=in.readInt();
        labelId=in.readInt();
        iconId=in.readInt();
        top=in.readInt();
    }

    @Override
    public int describeContents() {
        // Zero tells the Parcel no file descriptors are written, which holds because only ints go
        // out.
        return 0;
    }

    @Override
    public String toString() {
        return AppUtils.intToString(code);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeInt(labelId);
        dest.writeInt(iconId);
        dest.writeInt(top);
    }

    public static final Parcelable.Creator<StatusItem> CREATOR
            = new Parcelable.Creator<StatusItem>() {
        public StatusItem createFromParcel(Parcel in) {
            return new StatusItem(in);
        }

        public StatusItem[] newArray(int size) {
            return new StatusItem[size];
        }
    };



}
