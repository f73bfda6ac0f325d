/*
 * Shows the processing choices and copies them into SharedPreferences when asked.
 * MainActivity.startCrop calls save and then reads the keys back to build each page's params. save
 * reads views that onCreateView stores, so it works only after the view has been created.
 */
package com.mivadex.ScanScore;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.ui.CheckedVisibilityListener;

/**
 * The processing params: the original page or a filter, and manual crop.
 */
public class AppParamsFragment extends Fragment implements ISettingsFragment {
    public static final String KEY_ORIGINAL = "params-original";
    /**
     * In the preferences the chosen filter; in the processing params the filter to apply, absent
     * for the original page.
     */
    public static final String KEY_FILTER = "params-filter";
    public static final String KEY_MANUAL_CROP = "params-manual-crop";
    public static final String FILTER_BW = "bw";
    public static final String FILTER_GRAY = "gray";
    public static final String FILTER_COLOR = "color";

    public View detailsView;
    public CheckBox originalCheck;
    public RadioGroup filterGroup;
    public CheckBox manualCropCheck;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_params, container, false);
        filterGroup = view.findViewById(R.id.filter_group);
        // detailsView is the filter group itself, which is handed, together with the fragment, to
        // the original check's listener.
        detailsView = filterGroup;
        manualCropCheck = view.findViewById(R.id.check_manual_crop);
        originalCheck = view.findViewById(R.id.check_original);
        originalCheck.setOnCheckedChangeListener(new CheckedVisibilityListener(this));
        return view;
    }

    @Override
    public boolean save(@NonNull SharedPreferences.Editor editor) {
        // Radio ids map to filter names: Gray and Color by their own ids, and anything else,
        // including no checked button (-1), to FILTER_BW.
        int checked = filterGroup.getCheckedRadioButtonId();
        editor.putBoolean(KEY_ORIGINAL, originalCheck.isChecked());
        editor.putString(KEY_FILTER, checked == R.id.filter_gray ? FILTER_GRAY
                : checked == R.id.filter_color ? FILTER_COLOR : FILTER_BW);
        editor.putBoolean(KEY_MANUAL_CROP, manualCropCheck.isChecked());
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }
}
