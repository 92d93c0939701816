/*
 * Image view that implements Checkable, so a list or dialog that manages checked items can mark
 * it. The state lives in one field and is shown through the background colour.
 */
package com.syvovo.madcontactgroups.Utils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image that can be checked, as the list and grid choices of the display style dialog. A
 * checked one sits on a coloured background.
 */
public class CheckedImageView extends AppCompatImageView implements Checkable {
    private boolean checked;

    public CheckedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // The background is set on every call, so setting the same state again repaints it anyway.
        setBackgroundColor(checked ? Color.rgb(0x80, 0xCB, 0xC4) : Color.TRANSPARENT);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
