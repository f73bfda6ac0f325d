/*
 * Owns one native anchor handle, which is created from an Application and culture name, duplicated
 * from another Anchor, or left as 0, and is released in finalize.
 */
package com.alvizo.imagesdk;

import android.app.Application;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Holds a native anchor handle for {@link ImageProcessing} instances.
 *
 * @see ImageProcessing
 * @see ImageSdkLibrary
 */
public class Anchor {
	@Keep
	public final long _anchor;

	public static native long create(@NonNull final Application app, @Nullable final String cultureName);

	public static native long duplicate(final long anchor);

	public static native void destroy(final long anchor);

	/** Creates an empty anchor. */
	public Anchor() {
		this._anchor = 0L;
	}

	public Anchor(@NonNull Application app, @Nullable String cultureName) {
		this._anchor = create(app, cultureName);
	}

	public Anchor(@NonNull Anchor that) {
		// ImageProcessing uses this copy constructor, so each instance holds its own duplicate of
		// the library anchor.
		this._anchor = duplicate(that._anchor);
	}

	@Override
	public void finalize() throws Throwable {
		try {
			destroy(this._anchor);
		} finally {
			super.finalize();
		}
	}
}
