/*
 * A hash of the card number returned by the gateway, with the scope it is valid in and where it came
 * from, so a returning card can be recognised without its number. Kept with the transaction details
 * through Java serialization (fixed serialVersionUID) and passed in Parcels.
 */
package com.tellalix.chipdnamobile;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

class CardHash implements Serializable, Parcelable {
    private static final long serialVersionUID = 1L;

    enum Scope {
        Platform
    }

    enum Source {
        Platform
    }

    private final String value;
    private final Scope scope;
    private final Source source;

    CardHash(String value, Scope scope, Source source) {
        this.value = value;
        this.scope = scope;
        this.source = source;
    }

    String getValue() { return value; }

    Scope getScope() { return scope; }

    Source getSource() { return source; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
        dest.writeString(scope == null ? null : scope.name());
        dest.writeString(source == null ? null : source.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CardHash> CREATOR = new Parcelable.Creator<CardHash>() {
        @Override
        public CardHash createFromParcel(Parcel in) {
            String value = in.readString();
            String scope = in.readString();
            String source = in.readString();
            return new CardHash(value, scope == null ? null : Scope.valueOf(scope), source == null ? null : Source.valueOf(source));
        }

        @Override
        public CardHash[] newArray(int size) {
            return new CardHash[size];
        }
    };
}
