/*
 * Binds PlaceDetailsActivity's annotated fields and click handlers; ButterKnife.bind(this) in
 * onCreate finds this class by its name. The constructor looks up six required views and wires the
 * route, call and web buttons to routeTo(), call() and openSite(). It also copies eight string
 * resources into the activity's fields. unbind() later nulls the view fields and detaches the
 * three listeners.
 */
package com.allator.ui.activities;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.allator.R;

public class PlaceDetailsActivity_ViewBinding implements Unbinder
{
    /**
     * Cleared by unbind(); null afterwards marks the binding as spent.
     */
    private PlaceDetailsActivity target;

    /**
     * Kept so unbind() can remove the listeners set below.
     */
    private View btnRouteToView;
    private View btnCallView;
    private View btnWebView;

    public PlaceDetailsActivity_ViewBinding(PlaceDetailsActivity target)
    {
        // Binding from the activity searches the whole window, starting at its decor view.
        this(target, target.getWindow().getDecorView());
    }

    public PlaceDetailsActivity_ViewBinding(final PlaceDetailsActivity target, View source)
    {
        this.target = target;

        View view;
        // A missing view, or one of another type, makes the lookup throw with the field named in
        // the message, so binding fails in onCreate rather than later.
        target.textViewPlacePresents = Utils.findRequiredViewAsType(source, R.id.textViewPlacePresents, "field 'textViewPlacePresents'", TextView.class);
        target.textViewPlaceOffers = Utils.findRequiredViewAsType(source, R.id.textViewPlaceOffers, "field 'textViewPlaceOffers'", TextView.class);
        target.textViewSetRate = Utils.findRequiredViewAsType(source, R.id.textViewSetRate, "field 'textViewSetRate'", TextView.class);
        target.textViewAboutTitle = Utils.findRequiredViewAsType(source, R.id.textViewAboutTitle, "field 'textViewAboutTitle'", TextView.class);
        target.mapLayout = Utils.findRequiredView(source, R.id.mapLayout, "field 'mapLayout'");
        target.shiftLayout = Utils.findRequiredView(source, R.id.shiftLayout, "field 'shiftLayout'");

        view = Utils.findRequiredView(source, R.id.btnRouteTo, "method 'routeTo'");
        btnRouteToView = view;
        // DebouncingOnClickListener drops further clicks that arrive right after one is handled,
        // so a quick double tap calls routeTo() once.
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View v)
            {
                target.routeTo();
            }
        });

        view = Utils.findRequiredView(source, R.id.btnCall, "method 'call'");
        btnCallView = view;
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View v)
            {
                target.call();
            }
        });

        view = Utils.findRequiredView(source, R.id.btnWeb, "method 'openSite'");
        btnWebView = view;

        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View v)
            {
                target.openSite();
            }
        });

        // The strings are resolved once here, so the activity's string fields keep the text for
        // the configuration present at binding time.
        Resources res = source.getContext().getResources();
        target.placePresents = res.getString(R.string.place_presents);
        target.restaurantPresents = res.getString(R.string.restaurant_presents);
        target.placeOffers = res.getString(R.string.place_offers);
        target.restaurantOffers = res.getString(R.string.restaurant_offers);
        target.placeRate = res.getString(R.string.set_rate);
        target.restaurantRate = res.getString(R.string.set_restaurant_rate);
        target.restaurantAbout = res.getString(R.string.restaurant_about);
        target.placeAbout = res.getString(R.string.place_about);
    }

    @Override
    public void unbind()
    {
        PlaceDetailsActivity target = this.target;
        // A second call throws instead of nulling the fields twice.
        if(target == null)
        {
            throw new IllegalStateException("Bindings already cleared.");
        }

        this.target = null;

        // The string fields stay set; only views and listeners are released.
        target.textViewPlacePresents = null;
        target.textViewPlaceOffers = null;
        target.textViewSetRate = null;
        target.textViewAboutTitle = null;
        target.mapLayout = null;
        target.shiftLayout = null;

        btnRouteToView.setOnClickListener(null);
        btnRouteToView = null;

        btnCallView.setOnClickListener(null);
        btnCallView = null;

        btnWebView.setOnClickListener(null);
        btnWebView = null;
    }
}
