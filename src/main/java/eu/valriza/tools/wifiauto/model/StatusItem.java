package eu.valriza.tools.wifiauto.model;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import eu.valriza.tools.wifiauto.tools.AppUtils;

/**
 * Only code, width, left and top go through a Parcel. icon is never written, so an item rebuilt by
 * CREATOR has a null icon.
 */
public class StatusItem implements Parcelable {

    public int code=0;
    public int width=0;
    public int left=0;
    public int top=0;
    public Drawable icon;

    public StatusItem(int pCode,int pWidth,int pLeft,int pTop,Drawable pIcon) {
        super();
        code=pCode;
        width=pWidth;
        left=pLeft;
        top=pTop;
        icon=pIcon;
    }

    /**
     * Reads fields in the same order writeToParcel writes them; changing one order without the
     * other shifts every value.
     */
    private StatusItem(Parcel in) {
        code=in.readInt();
        width=in.readInt();
        left=in.readInt();
        top=in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return AppUtils.intToString(code);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeInt(width);
        dest.writeInt(left);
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
