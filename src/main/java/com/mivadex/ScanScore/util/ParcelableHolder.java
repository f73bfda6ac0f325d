/*
 * Passes any object through a Parcel, for example Intent extras, without serializing it. Only the
 * inner BinderStub is written to the parcel. Reading it back in the same process yields that same
 * local Binder, and its getHolder returns the original holder, so the receiver gets the same value
 * object.
 */
package com.mivadex.ScanScore.util;

import android.os.Binder;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * A {@link Parcelable} wrapper that passes its value by a {@link Binder} reference.
 */
public class ParcelableHolder implements Parcelable {
    public final Object value;

    public final BinderStub binder = new BinderStub();

    public ParcelableHolder(@NonNull Object value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public <T> T get() {
        return (T) value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStrongBinder(binder);
    }

    public static final Creator<ParcelableHolder> CREATOR = new Creator<ParcelableHolder>() {
        @Override
        public ParcelableHolder createFromParcel(Parcel source) {
            try {
                // Across processes readStrongBinder yields a proxy rather than a BinderStub, so
                // the cast fails and null is returned.
                BinderStub binder = (BinderStub) source.readStrongBinder();
                return binder.getHolder();
            } catch (ClassCastException e) {
                return null;
            }
        }

        @Override
        public ParcelableHolder[] newArray(int size) {
            return new ParcelableHolder[size];
        }
    };

    public class BinderStub extends Binder {
        ParcelableHolder getHolder() {
            return ParcelableHolder.this;
        }
    }
}
