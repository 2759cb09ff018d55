/*
 * Shows the material clear icon as the left or right compound drawable whenever the text is not
 * empty, and recomputes it on every text change and location change. A finger lifted within the
 * icon's width of that edge clears the text, notifies the listener and consumes the event.
 */
package com.appyet.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatEditText;

/**
 * An edit text that shows a clear icon at one side while it holds text. Touching the icon empties
 * the text and tells the listener.
 */
public class ClearableEditText extends AppCompatEditText {

    public enum Location {
        LEFT, RIGHT
    }

    public interface Listener {
        void didClearText();
    }

    private final Drawable clearIcon;
    private Location location = Location.RIGHT;
    private Listener listener;

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // May be null if the drawable can't be loaded; then no icon is ever shown and all touches
        // pass through.
        clearIcon = AppCompatResources.getDrawable(context, androidx.appcompat.R.drawable.abc_ic_clear_material);
        updateClearIcon();
    }

    public void setClearIconLocation(Location location) {
        this.location = location;
        updateClearIcon();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateClearIcon();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && isOverClearIcon(event.getX())) {
            setText("");
            if (listener != null) {
                listener.didClearText();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    private boolean isOverClearIcon(float x) {
        if (clearIcon == null || length() == 0) {
            return false;
        }
        // Example: a 48 px icon with 8 px drawable padding gives 56, so on the right of a 500 px
        // view with 16 px right padding, any x from 428 counts.
        int size = clearIcon.getIntrinsicWidth() + getCompoundDrawablePadding();
        if (location == Location.LEFT) {
            return x <= getPaddingLeft() + size;
        }
        return x >= getWidth() - getPaddingRight() - size;
    }

    // Called by the super constructor (through onTextChanged) before the fields are set.
    private void updateClearIcon() {
        // This check also makes the early call from the super constructor return before location,
        // still null then, is read.
        if (clearIcon == null) {
            return;
        }
        Drawable[] drawables = getCompoundDrawables();
        Drawable shown = length() > 0 ? clearIcon : null;
        // Top and bottom drawables are kept, but both side slots are rewritten, so any other left
        // or right drawable would be replaced.
        setCompoundDrawablesWithIntrinsicBounds(location == Location.LEFT ? shown : null, drawables[1],
                location == Location.RIGHT ? shown : null, drawables[3]);
    }
}
