/*
 * A plain subclass of BottomSheetBehavior with no added behaviour.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * The bottom sheet behaviour that layouts name in app:layout_behavior for the player sheet.
 */
public class BottomSheetBehaviorEx<V extends View> extends BottomSheetBehavior<V> {

    /**
     * CoordinatorLayout builds behaviours named in layouts through this (Context, AttributeSet)
     * constructor, so it must stay.
     */
    public BottomSheetBehaviorEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
