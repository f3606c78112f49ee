/*
 * Shows one place's details, taking the place from saved state, from the launching intent, or from
 * the ids last stored in the "prefs" preferences when the intent carries no id. init() reads the
 * place, its details and its category from the local database. If the details row is missing, it
 * starts AppmallService and waits for the LoadPlaceDetails broadcast; that receiver reads the
 * database again and runs the same showData() and initMap() pair. A confirmed rating is sent
 * through PlaceDetailsLoader, and the RatingSet broadcast triggers a delayed reload. Navigation
 * passes the place and category ids plus a caller class name and a tab as extras, and back() uses
 * them to return.
 */
package com.allator.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.allator.GA;
import com.allator.R;
import com.allator.beans.AMap;
import com.allator.beans.Place;
import com.allator.beans.PlaceCategory;
import com.allator.beans.PlaceDetails;
import com.allator.beans.ScreenName;
import com.allator.beans.UserInfo;
import com.allator.dao.DaoUtils;
import com.allator.dao.DatabaseHelper;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.AppmallService;
import com.allator.loaders.PlaceDetailsLoader;
import com.allator.ui.dialogs.AppmallDialog;
import com.allator.ui.fragments.MapSimpleFragment;
import com.allator.ui.utils.TabEnum;
import com.allator.ui.utils.Utils;
import com.allator.ui.views.ScrollViewPassingTouch;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlaceDetailsActivity extends BaseActivity
{
    /**
     * Row from the place table; its catId picks restaurant or generic wording, and its flag fields
     * drive the offer and bonus sections.
     */
    private Place place;
    /**
     * Null until the details reach the database; the button handlers check it because a tap can
     * arrive while the service is still loading.
     */
    private PlaceDetails placeDetails;
    private int categoryId;
    private int placeId;
    /**
     * Fully qualified class name of the screen to return to, resolved with Class.forName in
     * back().
     */
    private String prevActivity;
    private String prevTab;
    /**
     * Runs the delayed reload after a rating; onDestroy clears it so a pending reload does not
     * fire after the activity is gone.
     */
    private Handler mHandler;

    @BindView(R.id.textViewPlacePresents)
    TextView textViewPlacePresents;
    @BindView(R.id.textViewPlaceOffers)
    TextView textViewPlaceOffers;
    @BindView(R.id.textViewSetRate)
    TextView textViewSetRate;
    @BindView(R.id.textViewAboutTitle)
    TextView textViewAboutTitle;
    @BindView(R.id.mapLayout)
    View mapLayout;
    @BindView(R.id.shiftLayout)
    View shiftLayout;
    /**
     * showData() chooses between each pair of strings below: the restaurant variant when the
     * place's catId is 1, the place variant otherwise.
     */
    @BindString(R.string.place_presents)
    String placePresents;
    @BindString(R.string.restaurant_presents)
    String restaurantPresents;

    @BindString(R.string.place_offers)
    String placeOffers;
    @BindString(R.string.restaurant_offers)
    String restaurantOffers;

    @BindString(R.string.set_rate)
    String placeRate;
    @BindString(R.string.set_restaurant_rate)
    String restaurantRate;

    @BindString(R.string.restaurant_about)
    String restaurantAbout;
    @BindString(R.string.place_about)
    String placeAbout;

    private PlaceDetailsLoadedReceiver placeDetailsLoadedReceiver;
    private RatingSetReceiver ratingSetReceiver;

    /**
     * True only when the matching flag on the place row equals 1; any other value hides that
     * section.
     */
    private boolean hasBonus;
    private boolean hasOffer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_details);

        ButterKnife.bind(this);

        mHandler = new Handler();

        // After a recreation, the bundle written in onSaveInstanceState is used as is, and the
        // preferences are neither read nor written.
        if(savedInstanceState != null)
        {
            categoryId = savedInstanceState.getInt("categoryId");
            placeId = savedInstanceState.getInt("placeId");
            prevActivity = savedInstanceState.getString("activity");
            prevTab = savedInstanceState.getString("tab");
        }
        else
        {
            categoryId = getIntent().getIntExtra("categoryId", 0);
            placeId = getIntent().getIntExtra("placeId", 0);
            prevActivity = getIntent().getStringExtra("activity");
            prevTab = getIntent().getStringExtra("tab");

            // An id of 0 means the intent carried none, so the last nonzero ids written here are
            // reused; returning to this screen without extras shows the place opened last.
            SharedPreferences sharedPreferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);
            if(placeId != 0)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("placeId", placeId);
                editor.putInt("categoryId", categoryId);
                editor.apply();
            }
            else
            {
                placeId = sharedPreferences.getInt("placeId", 0);
                categoryId = sharedPreferences.getInt("categoryId", 0);
            }
            // The caller and tab are remembered the same way, and both are replaced together only
            // when the intent names a caller.
            if(prevActivity != null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("prevActivityForPlaceDetails", prevActivity);
                editor.putString("tabForPlaceDetails", prevTab);
                editor.apply();
            }
            else
            {
                prevActivity = sharedPreferences.getString("prevActivityForPlaceDetails", null);
                prevTab = sharedPreferences.getString("tabForPlaceDetails", null);
            }
        }

        // Both receivers are registered before init(), which may start the service that leads to
        // the LoadPlaceDetails broadcast.
        placeDetailsLoadedReceiver = new PlaceDetailsLoadedReceiver();
        IntentFilter placeDetailsFilter = new IntentFilter(ActionsEnum.LoadPlaceDetails.name());
        LocalBroadcastManager.getInstance(this).registerReceiver(placeDetailsLoadedReceiver, placeDetailsFilter);

        ratingSetReceiver = new RatingSetReceiver();
        IntentFilter ratingSetFilter = new IntentFilter(ActionsEnum.RatingSet.name());
        LocalBroadcastManager.getInstance(this).registerReceiver(ratingSetReceiver, ratingSetFilter);

        // The screen name carries the place id, for example "PlacePage_42" for place 42.
        GA.sendScreenEvent(ScreenName.PlacePage.name() + "_" + placeId);

        init();
    }

    private void init()
    {
        try
        {
            // Устанавливаем карту
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.map_simple_fragment);
            // The map fragment's view is handed to the custom scroll view as its child.
            ScrollViewPassingTouch scrollViewPassingTouch = findViewById(R.id.placeDetailsScrollView);
            scrollViewPassingTouch.setChild(fragment.getView());

            DatabaseHelper databaseHelper = DaoUtils.getDbHelper();
            placeDetails = databaseHelper.getPlaceDetailsDao().queryForId(placeId);
            PlaceCategory placeCategory = databaseHelper.getPlaceCategoryDao().queryForId(categoryId);
            place = databaseHelper.getPlaceDao().queryForId(placeId);
            // place is dereferenced here, so a missing place row ends in the catch below and shows
            // the generic error instead of the details.
            hasBonus = place.getHasBonus() == 1;
            hasOffer = place.getHasOffer() == 1;

            if(placeDetails == null) // Данных нет, загружаем через сервис
            {
                // The progress indicator stays until PlaceDetailsLoadedReceiver calls
                // hideProgress().
                showProgress(true);
                Intent intent = new Intent(PlaceDetailsActivity.this, AppmallService.class);
                intent.setAction(ActionsEnum.LoadPlaceDetails.name());
                intent.putExtra("placeId", placeId);
                startService(intent);
            }
            else
            {
                // An unknown category leaves an empty category title rather than null.
                placeDetails.setCategoryTitle(placeCategory != null ? placeCategory.getTitle() : "");
                showData();
                initMap();
            }
        }
        catch(Exception ex)
        {
            showMessage(getString(R.string.error), getString(R.string.request_to_developer));
        }
    }

    /**
     * Shows the map for places with a non-empty map code, loading the map row whose id is the
     * details' floor value. Otherwise it hides the map area, removes the fragment and shows
     * shiftLayout. After the removal findFragmentById returns null, so later calls, such as the
     * one after a reload, do nothing.
     */
    private void initMap()
    {
        MapSimpleFragment mapSimpleFragment = ((MapSimpleFragment) getSupportFragmentManager().findFragmentById(R.id.map_simple_fragment));
        if(mapSimpleFragment != null && placeDetails != null)
        {
            if(placeDetails.getMapcode() != null && placeDetails.getMapcode().length() >= 1)
            {
                findViewById(R.id.map_simple_fragment).setVisibility(View.VISIBLE);
                mapSimpleFragment.setSelectedPlaceId(placeId);
                mapSimpleFragment.removeOnTouchListener();
                AMap aMap = DaoUtils.getDbHelper().getMapDao().queryForId(placeDetails.getFloor());
                mapSimpleFragment.setData(aMap);
                mapSimpleFragment.showData();
            }
            else
            {
                mapLayout.setVisibility(View.GONE);
                getSupportFragmentManager().beginTransaction().remove(mapSimpleFragment).commit();
                // Applies the removal at once instead of on a later pass of the main thread.
                getSupportFragmentManager().executePendingTransactions();
                shiftLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // The keys match those read back in onCreate.
        super.onSaveInstanceState(outState);
        outState.putInt("categoryId", categoryId);
        outState.putInt("placeId", placeId);
        outState.putString("activity", prevActivity);
        outState.putString("tab", prevTab);
    }

    @Override
    public void onDestroy()
    {
        // Passing null removes every pending callback and message on this handler, including a
        // reload scheduled by RatingSetReceiver.
        mHandler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(placeDetailsLoadedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ratingSetReceiver);
        super.onDestroy();
    }

    /**
     * Restarts the caller named by prevActivity, or MainActivity when there is none, on the stored
     * tab or else the places tab, then finishes. If the class name cannot be resolved, nothing is
     * started, but the activity still finishes.
     */
    @Override
    public void back(View view)
    {
        try
        {
            // Вернемся на предыдущий экран
            Intent intent = new Intent(this, prevActivity != null ? Class.forName(prevActivity) : MainActivity.class);
            intent.putExtra("tab", prevTab != null ? prevTab : TabEnum.Places.name());
            intent.putExtra("categoryId", categoryId);
            intent.putExtra("placeId", placeId);
            startActivity(intent);
        }
        catch(ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        finish();
    }

    // Обработка нажатия кнопки "назад"
    @Override
    public void onBackPressed()
    {
        // Routes the system back key through back() without calling the default handling, so it
        // always goes to the recorded caller.
        back(null);
    }

    // Открыть Activity "Оставить отзыв"
    public void openFeedActivity(View view)
    {
        // Any non-null key counts as signed in here; otherwise the place id is stored under
        // "placeIdAfterLogin" before the sign-in screen opens.
        if(UserInfo.AUTH_KEY != null)
        {
            Intent intent = new Intent(this, FeedbackActivity.class);
            startActivity(intent);
        }
        else
        {
            Utils.storeInt(this, "placeIdAfterLogin", placeId);
            Intent intent = new Intent(this, NoregActivity.class);
            startActivity(intent);
        }
    }

    // Переходим на карту, показываем выбранное место
    public void gotoMap(View view)
    {
        // This activity passes its own canonical name as "activity", the same key it reads from
        // its own callers in onCreate.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("tab", TabEnum.Map.name());
        intent.putExtra("placeId", placeId);
        intent.putExtra("categoryId", categoryId);
        intent.putExtra("showBackButtonOnMap", true);
        intent.putExtra("activity", PlaceDetailsActivity.class.getCanonicalName());
        startActivity(intent);
    }

    @Override
    @OnClick(R.id.btnRouteTo)
    protected void routeTo()
    {
        // Before the details are loaded, or without a map code, the tap does nothing.
        if(placeDetails != null && placeDetails.getMapcode() != null)
        {
            // Same extras as gotoMap, plus "routeTo" set to true.
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("tab", TabEnum.Map.name());
            intent.putExtra("routeTo", true);
            intent.putExtra("placeId", placeId);
            intent.putExtra("categoryId", categoryId);
            intent.putExtra("showBackButtonOnMap", true);
            intent.putExtra("activity", PlaceDetailsActivity.class.getCanonicalName());
            startActivity(intent);
        }
    }

    @OnClick(R.id.btnCall)
    public void call()
    {
        String phones = placeDetails != null ? placeDetails.getPhones() : null;
        // Without details, or with an empty phone string, the tap does nothing.
        if(phones != null && phones.length() >= 1)
        {
            // Only digits are kept. The pattern takes an optional leading 7 or 8 plus ten more
            // digits. For example, "+7 (495) 123-45-67" becomes "74951234567", which is dialled as
            // "+74951234567". That leading digit, 8 as well, becomes "+7", and a bare "4951234567"
            // gets "+7" in front: both give the same number.
            phones = phones.replaceAll("[^0-9]", "");
            Pattern pattern = Pattern.compile("[7-8]?.........." );
            Matcher matcher = pattern.matcher(phones);
            // The result of find() is ignored: with fewer than ten digits there is no match, so
            // group() throws IllegalStateException and the catch below swallows it, and no dialog
            // appears.
            matcher.find();

            try
            {
                String telephone = matcher.toMatchResult().group();

                // A ten-digit string such as "7123456789" is taken whole, because the optional
                // prefix gives way when only nine digits follow it; it becomes "+77123456789".
                if(telephone.length() == 10)
                    telephone = "+7" + telephone;
                else
                    telephone = "+7" + telephone.substring(1);

                AppmallDialog dialog = new AppmallDialog();
                Bundle args = new Bundle();
                args.putString("caption", getString(R.string.attention));
                args.putString("description", String.format(getString(R.string.doCall), placeDetails.getTitle()));
                args.putString("okTitle", getString(R.string.ok));
                args.putString("cancelTitle", getString(R.string.cancel));
                dialog.setArguments(args);

                // The listener captures a final copy because telephone is reassigned above.
                String finalTelephone = telephone;
                dialog.setOkListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // ACTION_CALL places the call directly, and only after the user confirms
                        // the dialog.
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + finalTelephone));
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });
                dialog.show(getSupportFragmentManager(), "dialog");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @OnClick(R.id.btnWeb)
    public void openSite()
    {
        String url = placeDetails != null ? placeDetails.getSite() : null;
        if(url != null)
        {
            if(!url.startsWith("http"))
                url = "http://" + url;
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        }
    }

    // Показываем данные о месте
    public void showData()
    {
        // Needs both place and placeDetails loaded; both callers reach it only after the database
        // reads. A catId of 1 swaps every heading to its restaurant wording.
        textViewPlacePresents.setText(place.getCatId() == 1 ? restaurantPresents : placePresents);
        textViewPlaceOffers.setText(place.getCatId() == 1 ? restaurantOffers : placeOffers);
        textViewSetRate.setText(place.getCatId() == 1 ? restaurantRate : placeRate);
        textViewAboutTitle.setText(place.getCatId() == 1 ? restaurantAbout : placeAbout);

        ((TextView) (findViewById(R.id.textViewPlaceTitle))).setText(placeDetails.getTitle());
        ((TextView) (findViewById(R.id.textViewRate))).setText(String.format("%.1f", placeDetails.getRating()));
        ((TextView) (findViewById(R.id.textViewPlaceCategory))).setText(placeDetails.getCategoryTitle());
        ((TextView) (findViewById(R.id.textViewWorkTime))).setText(placeDetails.getHours());
        // Glide loads the preview asynchronously from whatever getPreview() returns.
        ImageView imageViewPreview = findViewById(R.id.imageViewPreview);
        Glide.with(this).load(placeDetails.getPreview()).into(imageViewPreview);
        TextView textViewAbout = findViewById(R.id.textViewAbout);
        // The description is HTML. LinkMovementMethod makes its links tappable. It replaces the
        // view's text, so the reload after a rating shows it once.
        textViewAbout.setMovementMethod(LinkMovementMethod.getInstance());
        textViewAbout.setText(Html.fromHtml(placeDetails.getDescription()));

        // Both sections are shown or hidden on every call; their click listeners are set only
        // while the section is visible.
        findViewById(R.id.placeOffersLayout).setVisibility(hasOffer ? View.VISIBLE : View.GONE);
        findViewById(R.id.placeBonusLayout).setVisibility(hasBonus ? View.VISIBLE : View.GONE);

        if(hasOffer)
        {
            findViewById(R.id.placeOffersLayout).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(PlaceDetailsActivity.this, PlaceOffersActivity.class);
                    // The listener reads placeDetails when tapped, so after a reload it passes the
                    // id of the refreshed details.
                    intent.putExtra("placeId", placeDetails.getId());
                    intent.putExtra("activity", PlaceDetailsActivity.class.getCanonicalName());
                    startActivity(intent);
                }
            });
        }
        if(hasBonus)
        {
            findViewById(R.id.placeBonusLayout).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(PlaceDetailsActivity.this, PlaceBonusActivityAero.class);
                    intent.putExtra("placeId", placeDetails.getId());
                    intent.putExtra("activity", PlaceDetailsActivity.class.getCanonicalName());
                    startActivity(intent);
                }
            });
        }

        // The bar starts at the place's current rating. On a reload, the earlier listener is still
        // attached when setRating runs, but fromUser is false then, so it is ignored.
        final RatingBar ratingBarPlace = findViewById(R.id.ratingBarPlace);
        ratingBarPlace.setRating(placeDetails.getRating());
        ratingBarPlace.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
        {
            @Override
            public void onRatingChanged(final RatingBar ratingBar, final float rating, boolean fromUser)
            {
                // Only user changes count, and a value of 0 is skipped, which also keeps the reset
                // to 0 below from prompting again.
                if(rating != 0 && fromUser)
                {
                    // Here a null key and an empty key both mean not signed in; the bar is reset
                    // so no stars stay selected.
                    if(UserInfo.AUTH_KEY == null || UserInfo.AUTH_KEY.length() == 0)
                    {
                        showMessage(getString(R.string.attention),
                                getString(R.string.rating_not_possible));

                        ratingBar.setRating(0);
                        return;
                    }

                    Log.i(TAG, "set rating");

                    AppmallDialog dialog = new AppmallDialog();
                    Bundle args = new Bundle();
                    args.putString("caption", getString(R.string.attention));
                    // The chosen rating fills the format string, and the place title follows after
                    // a space.
                    args.putString("description", String.format(getString(R.string.set_rating), rating) + " " + placeDetails.getTitle());
                    args.putString("okTitle", getString(R.string.yes));
                    args.putString("cancelTitle", getString(R.string.cancel));
                    dialog.setArguments(args);
                    // On confirmation the rating is cast to int, so a value such as 3.5 would be
                    // sent as 3.
                    dialog.setOkListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Проголосовать, после чего заново загрузить данные
                            new PlaceDetailsLoader(placeId).setRating(getApplicationContext(), (int) rating, placeId);
                            dialog.dismiss();
                        }
                    });
                    dialog.show(getSupportFragmentManager(), "dialog");
                }
            }
        });
    }

    /**
     * Handles the LoadPlaceDetails broadcast. It hides the progress indicator first, so the
     * indicator goes away even when the reads below fail. It then reloads the place, its flags,
     * the details and the category title, and redraws. Exceptions are only printed, which leaves
     * the screen as it was.
     */
    private class PlaceDetailsLoadedReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                hideProgress();

                DatabaseHelper databaseHelper = DaoUtils.getDbHelper();
                place = databaseHelper.getPlaceDao().queryForId(placeId);
                hasBonus = place.getHasBonus() == 1;
                hasOffer = place.getHasOffer() == 1;

                placeDetails = databaseHelper.getPlaceDetailsDao().queryForId(placeId);
                PlaceCategory placeCategory = databaseHelper.getPlaceCategoryDao().queryForId(categoryId);
                placeDetails.setCategoryTitle(placeCategory != null ? placeCategory.getTitle() : "");
                showData();
                initMap();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the RatingSet broadcast by thanking the user and then, 500 ms later through
     * mHandler, asking PlaceDetailsLoader to load this place again; onDestroy can still cancel
     * that pending load.
     */
    private class RatingSetReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            showMessage(getString(R.string.thanks), getString(R.string.set_rating_done));
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    new PlaceDetailsLoader(placeId).load(PlaceDetailsActivity.this);
                }
            }, 500);
        }
    }
}
