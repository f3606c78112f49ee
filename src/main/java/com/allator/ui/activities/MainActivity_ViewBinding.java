/*
 * Wires MainActivity's view fields and its one click handler to views found under a root view, and
 * clears them again in unbind. The parent binding runs first in the constructor and last in
 * unbind, so the views it handles are bound before this class's and cleared after them. The click
 * view is kept in a field only so unbind can detach its listener.
 */
package com.allator.ui.activities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.allator.R;

public class MainActivity_ViewBinding extends DefaultActivity_ViewBinding {

    private MainActivity target;

    private View textViewChange;

    /**
     * Searches the window's decor view, which holds every view of the activity's content.
     */
    public MainActivity_ViewBinding(MainActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public MainActivity_ViewBinding(final MainActivity target, View source) {
        super(target, source);

        this.target = target;

        View view;

        // Each lookup throws if the id is missing from the layout, and the quoted text names the
        // field in that error; the AsType form also checks the view's class.
        target.mainMenuList = Utils.findRequiredViewAsType(source, R.id.listViewMainMenu, "field 'mainMenuList'", ListView.class);
        target.toolBarLayout = Utils.findRequiredViewAsType(source, R.id.toolBarLayout, "field 'toolBarLayout'", ViewGroup.class);
        target.rootLayoutProfile = Utils.findRequiredView(source, R.id.rootLayoutProfile, "field 'rootLayoutProfile'");
        target.tooltipLayoutMain = Utils.findRequiredView(source, R.id.tooltipLayoutMain, "field 'tooltipLayoutMain'");
        target.textViewMainTitle = Utils.findRequiredViewAsType(source, R.id.textViewMainTitle, "field 'textViewMainTitle'", TextView.class);
        target.rightDrawer = Utils.findRequiredView(source, R.id.rightDrawer, "field 'rightDrawer'");
        target.toolbarProfile = Utils.findRequiredView(source, R.id.profileToolBar, "field 'toolbarProfile'");
        target.toolbarDiscount = Utils.findRequiredView(source, R.id.toolbarDiscount, "field 'toolbarDiscount'");

        // Clicks reach change() through ButterKnife's debouncing listener, which drops repeat
        // clicks that arrive before the first one is handled.
        view = Utils.findRequiredView(source, R.id.textViewChange, "method 'change'");
        textViewChange = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0){
                target.change();
            }

        });
    }

    @Override
    public void unbind() {

        MainActivity target = this.target;

        // A second unbind fails here, because target is set to null right after the first.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        this.target = null;

        target.mainMenuList = null;
        target.toolBarLayout = null;
        target.rootLayoutProfile = null;
        target.tooltipLayoutMain = null;
        target.textViewMainTitle = null;
        target.rightDrawer = null;
        target.toolbarProfile = null;
        target.toolbarDiscount = null;

        // Removing the listener drops the anonymous listener's reference to the activity.
        textViewChange.setOnClickListener(null);
        textViewChange = null;

        // The parent is cleared last, the reverse of the constructor's order.
        super.unbind();
    }
}
