/*
 * One labelled value of a receipt (the label may be null), whether it must be printed, and its
 * print priority (its place in the receipt's order, set by ReceiptData.getAllFields).
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Made Parcelable so a field can be passed through a Parcel. writeToParcel writes the label,
 * value, inclusion name and priority in that order, and the private Parcel constructor, which
 * CREATOR calls, reads them back in the same order. Both sides must change together. Label, value
 * and inclusion are fixed at construction; only priority changes afterwards.
 */
class ReceiptField implements Parcelable {
    private final String label;
    private final String value;
    private final ReceiptFieldInclusion inclusion;
    /**
     * The public constructor leaves this unset, so a new field has priority 0 until setPriority is
     * called.
     */
    private int priority;

    ReceiptField(String label, String value, ReceiptFieldInclusion inclusion) {
        this.label = label;
        this.value = value;
        this.inclusion = inclusion;
    }

    private ReceiptField(Parcel in) {
        label = in.readString();
        value = in.readString();
        // valueOf throws IllegalArgumentException for a name that is not in ReceiptFieldInclusion.
        // So renaming an inclusion constant makes parcels written under the old name fail to read.
        inclusion = ReceiptFieldInclusion.valueOf(in.readString());
        priority = in.readInt();
    }

    String getLabel() { return label; }

    String getValue() { return value; }

    ReceiptFieldInclusion getInclusion() { return inclusion; }

    int getPriority() { return priority; }

    void setPriority(int priority) { this.priority = priority; }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries only strings and an int, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(value);
        // Stored by name, not ordinal. A null inclusion throws NullPointerException here.
        dest.writeString(inclusion.name());
        dest.writeInt(priority);
    }

    public static final Parcelable.Creator<ReceiptField> CREATOR = new Parcelable.Creator<ReceiptField>() {
        @Override
        public ReceiptField createFromParcel(Parcel source) {
            return new ReceiptField(source);
        }

        @Override
        public ReceiptField[] newArray(int size) {
            return new ReceiptField[size];
        }
    };
}
