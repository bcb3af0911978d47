/*
 * Acts like a radio group over Checkable views anywhere among this layout's descendants, including
 * inside nested layouts. Each added child is walked recursively: every Checkable found gets this
 * group as its click listener, and one that is already checked becomes the selection. A click
 * unchecks the previous selection and checks the clicked view through setCheckedState, which
 * notifies the listener.
 */
package com.jalrafen.audiobible.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class SingleCheckedGroup extends LinearLayout implements View.OnClickListener {
    public OnCheckedChangeListener checkedListener;
    /**
     * Holds the id last passed to setCheckedState, whether that call checked or unchecked the
     * view.
     */
    public int checkedId;

    protected SingleCheckedGroup() {
        super(null);
    }

    public SingleCheckedGroup(Context context) {
        super(context);
    }

    public SingleCheckedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged();
    }

    /**
     * Recursion stops at a Checkable, so that view's own children are never visited.
     */
    public final void bindCheckables(View parent) {
        if (parent instanceof Checkable) {
            Checkable c = (Checkable) parent;
            if (c.isChecked()) {
                if (checkedId != -1) {
                    setCheckedState(checkedId, false);
                }
                // The listener fires once for the uncheck and once for the check.
                setCheckedState(parent.getId(), true);
            }
            parent.setOnClickListener(this);
            return;
        }

        if (parent instanceof ViewGroup) {
            ViewGroup parentView = (ViewGroup) parent;
            for (int i = 0; i < parentView.getChildCount(); ++i) {
                bindCheckables(parentView.getChildAt(i));
            }
        }
    }

    @Override
    public final void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        bindCheckables(child);
    }

    public final void setCheckedState(int id, boolean checked) {
        // Ids that are not found in this group, or whose view is not Checkable, are ignored and
        // leave checkedId and the listener untouched.
        View child = findViewById(id);
        if (child instanceof Checkable) {
            ((Checkable) child).setChecked(checked);

            checkedId = id;
            if (checkedListener != null) {
                checkedListener.onCheckedChanged();
            }
        }
    }

    public int getCheckedID() {
        return checkedId;
    }

    @Override
    public final void onClick(View view) {
        int id = view.getId();
        // clicking the already checked item re-checks it without notifying the listener
        OnCheckedChangeListener l = checkedListener;
        if (checkedId == id) {
            // Detaching the listener makes both setCheckedState calls below silent; it is restored
            // afterwards.
            checkedListener = null;
        }

        if (checkedId != -1) {
            setCheckedState(checkedId, false);
        }
        setCheckedState(id, true);
        checkedListener = l;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        checkedListener = listener;
    }
}
