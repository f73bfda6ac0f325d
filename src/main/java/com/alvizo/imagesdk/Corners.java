/*
 * Holds four document corners as a Point array in the order upper-left, upper-right, bottom-right,
 * bottom-left, and copies coordinates in and out rather than sharing Point objects. Native SDK
 * calls use another order, so ImageSdkLibrary.swapCorners converts the array before and after
 * them. Instances are parcelled as eight ints and compared point by point.
 */
package com.alvizo.imagesdk;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;

/** The class encapsulates 4 document corner points. */
public class Corners implements Cloneable, Parcelable {
	static public final int LENGTH = 4;

	public Point[] points;

	static public Corners safeClone(@Nullable final Corners that) {
		// Returns null for null input; otherwise returns a new Corners with its own copies of the
		// four points.
		return (that!=null) ? new Corners(that) : null;
	}

	public Corners() {
		// Every constructor allocates four fresh Points first, so setCorners and the parcel
		// constructor only write into existing objects.
		this.points = new Point[] {new Point(),new Point(),new Point(),new Point()};
	}

	public Corners(@NonNull final Point[] points) {
		this.points = new Point[] {new Point(),new Point(),new Point(),new Point()};
		this.setCorners(points);
	}

	public Corners(@NonNull final Point ulPoint, @NonNull final Point urPoint, @NonNull final Point brPoint, @NonNull final Point blPoint) {
		this.points = new Point[] {new Point(),new Point(),new Point(),new Point()};

		this.points[0].set(ulPoint.x, ulPoint.y);
		this.points[1].set(urPoint.x, urPoint.y);
		this.points[2].set(brPoint.x, brPoint.y);
		this.points[3].set(blPoint.x, blPoint.y);
	}

	public Corners(@NonNull final Corners that) {
		this.points = new Point[] {new Point(),new Point(),new Point(),new Point()};
		this.setCorners(that.points);
	}

	public Corners(Parcel in) {
		this.points = new Point[] {new Point(),new Point(),new Point(),new Point()};
		// Reads x then y for indices 0 to 3, the same order writeToParcel writes them.
		for(int i = 0; i < this.points.length; i++) {
			this.points[i].x = in.readInt();
			this.points[i].y = in.readInt();
		}
	}

	@Override
	public Corners clone() {
		try {
			final Corners cloned = (Corners)super.clone();
			if (cloned != null) {
				// super.clone() shares this array; the clone gets its own points before the copy.
				cloned.points = new Point[] {new Point(),new Point(),new Point(),new Point()};
				cloned.setCorners(points);
			}
			return cloned;
		} catch (final CloneNotSupportedException exc) {
			return null;
		}
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == null) return false;
		if (obj == this) return true;
		// Points are compared by index, so the same four points in another order are not equal.
		if (!(obj instanceof Corners)) return false;
		Corners corners = (Corners) obj;
		for (int i = 0; i < this.points.length; i++) {
			if (this.points[i].equals(corners.points[i])) {
				continue;
			}
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Equal corners hash alike, as equals compares the points by index.
		return Arrays.hashCode(this.points);
	}

	public void reset() {
		for (final Point point : this.points) {
			point.set(0, 0);
		}
	}

	public void setCorners(@NonNull final Corners borders) {
		this.setCorners(borders.points);
	}

	public void setCorners(@NonNull final Point[] points) {
		if (points.length != this.points.length) {
			// Any array whose length is not 4, including an empty one, is rejected before anything
			// is copied, so a failed call leaves the corners unchanged.
			throw new IllegalArgumentException("Corners array must be 4 length");
		}
		for (int i = 0; i < this.points.length; i++) {
			// Only coordinates are copied, so later changes to the caller's Points do not affect
			// this object.
			this.points[i].x = points[i].x;
			this.points[i].y = points[i].y;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		for (int i = 0; i < this.points.length; i++) {
			dest.writeInt(this.points[i].x);
			dest.writeInt(this.points[i].y);
		}
	}

	public static final Parcelable.Creator<Corners> CREATOR = new Parcelable.Creator<Corners>() {
		@Override
		public Corners createFromParcel(Parcel p) {
			return new Corners(p);
		}

		@Override
		public Corners[] newArray(int size) {
			return new Corners[size];
		}
	};
}
