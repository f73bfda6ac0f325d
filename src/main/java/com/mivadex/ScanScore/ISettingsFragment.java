package com.mivadex.ScanScore;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

/**
 * <p>Interface to allow settings screen to save its values
 */
public interface ISettingsFragment {

    /**
     * <p>Saves values to shared preferences editor.
     * @param editor the preference editor to save data to
     * @return the result of saving
     */
    boolean save(@NonNull SharedPreferences.Editor editor);

}
