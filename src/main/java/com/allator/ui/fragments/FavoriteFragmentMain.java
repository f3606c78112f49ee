/*
 * Lets the user sort favorites into three lists (a choice list of available items, a liked list
 * and a disliked list) by dragging row images sideways between three list views. onCreateView
 * reads all three lists from local storage through DaoUtils. It asks FavoritesLoader to fetch any
 * list that is empty, and registers three local broadcast receivers. When a load finishes, its
 * receiver re-reads the stored list, rebinds the adapter and removes already-sorted items from the
 * choice list. Touch listeners start a platform drag and record the source list and row in shared
 * fields, which FavOnDragListener reads on drop to move, persist and report the item.
 */
package com.allator.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.allator.R;
import com.allator.beans.AvailableFavorite;
import com.allator.beans.Favorite;
import com.allator.dao.DaoUtils;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.FavoritesLoader;
import com.allator.ui.activities.BaseActivity;
import com.allator.ui.utils.Utils;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class FavoriteFragmentMain extends Fragment {

    /**
     * Cast from getActivity, so the host must be a BaseActivity; it supplies the progress
     * indicator and the layout inflater for both adapters.
     */
    private BaseActivity parentActivity;
    private View rootView;
    private ListView listViewChoice;
    private ListView listViewAccepted;
    private ListView listViewRejected;
    /**
     * The three lists back their adapters directly; receivers replace them with fresh reads, which
     * is why each replacement is followed by building a new adapter.
     */
    private List<Favorite> acceptedList;
    private List<AvailableFavorite> favList;
    private List<Favorite> rejectedList;
    private AvailableFavoriteListReceiver avFavoriteListReceiver;
    private FavoriteListReceiver favoriteListReceiver;
    private DislikedListReceiver dislikedListReceiver;
    /**
     * Row index of the last touched row, within the list named by dragSrc; set on ACTION_DOWN and
     * read on drop and by animateSourceMovingView.
     */
    private int pos;
    private FavOnDragListener dragListener;
    private FavoritesLoader loader;
    /**
     * Counts the three lists (available, liked, disliked) as each one is found locally or arrives
     * from a load; only getCount is checked, so it serves as a counter and never blocks.
     */
    private CountDownLatch countDownLatch = new CountDownLatch(3);
    /**
     * Parent of the touched image; it is hidden while a choice row is dragged, and its drawing
     * becomes the drag shadow.
     */
    private View choiceLayout;
    /**
     * Source of the current drag: Like is the accepted list, Neutral the choice list, Dislike the
     * rejected list.
     */
    enum  DRAG_SRC {
        Like,
        Neutral,
        Dislike
    };
    private DRAG_SRC dragSrc;
    /**
     * Loaded once and shared: ceil bounces the new top row of a target list, floor bounces rows
     * above a removed one, and left/right bounce a row back after a drop that moves nothing.
     */
    private Animation bounceFromCeilAnimation;
    private Animation bounceFromFloorAnimation;
    private Animation bounceFromLeftAnimation;
    private Animation bounceFromRightAnimation;
    /**
     * Side panels of the touched choice row; only AvFavoriteTouchListener sets them, so they keep
     * pointing at the last choice row touched.
     */
    private View likeLayout;
    private View dislikeLayout;
    private View itemLayout;
    private static final String TAG = FavoriteFragmentMain.class.getName();
    /**
     * True when the latest horizontal movement went right (positive dx or a larger drag x); it
     * picks which panel is shown and which return animation runs.
     */
    private boolean moveFromLeft = false;

    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_fav_main, container, false);
        parentActivity = (BaseActivity) getActivity();
        bounceFromCeilAnimation = AnimationUtils.loadAnimation(parentActivity,
                R.anim.bounce_from_ceil);
        bounceFromFloorAnimation = AnimationUtils.loadAnimation(parentActivity,
                R.anim.bounce_from_floor);
        bounceFromLeftAnimation = AnimationUtils.loadAnimation(parentActivity,
                R.anim.bounce_from_left);
        bounceFromRightAnimation = AnimationUtils.loadAnimation(parentActivity,
                R.anim.bounce_from_right);
        // Once the ceil bounce ends after a drag from the choice list, both side panels of that
        // row are shown again.
        bounceFromCeilAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {

            }
            public void onAnimationRepeat(Animation animation) {

            }
            public void onAnimationEnd(Animation animation) {
                if (dragSrc == DRAG_SRC.Neutral) {
                    likeLayout.setVisibility(View.VISIBLE);
                    dislikeLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        // Same restore for the left and right return bounces, so a row dropped back on the choice
        // list gets both panels back.
        Animation.AnimationListener listener = new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {

            }
            public void onAnimationRepeat(Animation animation) {

            }
            public void onAnimationEnd(Animation animation) {
                if(dragSrc == DRAG_SRC.Neutral) {
                    likeLayout.setVisibility(View.VISIBLE);
                    dislikeLayout.setVisibility(View.VISIBLE);
                }
            }
        };
        bounceFromLeftAnimation.setAnimationListener(listener);
        bounceFromRightAnimation.setAnimationListener(listener);
        // Initialize
        avFavoriteListReceiver = new AvailableFavoriteListReceiver();
        // Each receiver listens on the name of the loader action it waits for; onDestroyView
        // unregisters all three.
        final IntentFilter avFilter = new IntentFilter(ActionsEnum.LoadAvailabledFavorites.name());
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(avFavoriteListReceiver, avFilter);
        favoriteListReceiver = new FavoriteListReceiver();
        final IntentFilter filter = new IntentFilter(ActionsEnum.LoadUserFavorites.name());
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(favoriteListReceiver, filter);
        dislikedListReceiver = new DislikedListReceiver();
        final IntentFilter dislikeFilter = new IntentFilter(ActionsEnum.LoadUserDisliked.name());
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(dislikedListReceiver, dislikeFilter);


        listViewChoice = rootView.findViewById(R.id.listViewFavChoice);
        listViewAccepted = rootView.findViewById(R.id.listViewAccepted);
        listViewRejected = rootView.findViewById(R.id.listViewRejected);

        // Local copies are read first so the screen can show stored data without waiting for the
        // network.
        favList = DaoUtils.readAvailabledFavorites();
        acceptedList = DaoUtils.readLikedFavorites();
        rejectedList = DaoUtils.readDislikedFavorites();

        loader = new FavoritesLoader(getContext());

        // With no stored available favorites, progress is shown and they are fetched; otherwise
        // that list counts as done at once.
        if(favList.size() == 0) {
            // Initialize favorites available for choice
            parentActivity.showProgress(true);
            loader.loadAvailabled();
        } else {
            countDownLatch.countDown();
        }

        // Compare sets
        if(acceptedList.size() > 0) {
            // A stored liked list counts as done and its items leave the choice list. An empty one
            // is fetched here only if available items exist; otherwise
            // AvailableFavoriteListReceiver requests it. On a first run all three lists are empty,
            // so the three receivers each count down and the third hides the progress.
            countDownLatch.countDown();
            filter(acceptedList);
        } else if(favList.size() > 0) {
            loader.loadUserFavorites();
        }
        // Same rule for the disliked list.
        if(rejectedList.size() > 0) {
            countDownLatch.countDown();
            filter(rejectedList);
        } else if(favList.size() > 0) {
            loader.loadUserDisliked();
        }

        // Built after filtering, so the choice list shows only unsorted items; filter skipped its
        // notify above because no adapter existed yet.
        setAvAdapter();

        setAdapter(acceptedList, listViewAccepted);
        setAdapter(rejectedList, listViewRejected);

        // One listener instance serves all three lists, so its dragStarted and dragStartX state is
        // shared across them.
        dragListener = new FavOnDragListener();

        listViewAccepted.setOnDragListener(dragListener);
        listViewRejected.setOnDragListener(dragListener);
        listViewChoice.setOnDragListener(dragListener);


        return rootView;
    }

    /**
     * Removes from favList every available item whose id matches any id in the given list; an
     * empty list leaves favList unchanged, and repeated ids remove nothing more. The adapter is
     * notified only once one has been set.
     */
    private synchronized void filter(List<Favorite> favorites) {
        for(Favorite f: favorites) {
            final Iterator<AvailableFavorite> li = favList.iterator();
            while (li.hasNext()) {
                AvailableFavorite af = li.next();
                if(f.getId() == af.getId()) {
                    li.remove();
                }
            }
        }
        if(listViewChoice.getAdapter() != null) {
            ((FavChoiceAdapter)listViewChoice.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Wraps the current favList in a new adapter and scrolls to its last row.
     */
    private synchronized void setAvAdapter() {
        listViewChoice.setAdapter(new FavChoiceAdapter(parentActivity, R.layout.item_favorite, favList));
        listViewChoice.setSelection(favList.size() - 1);
    }

    private void setAdapter(List<Favorite> list, ListView listView) {
        // To display images from DB to in listview
        listView.setAdapter(new FavAdapter(parentActivity, R.layout.item_favorite_blank, list));
    }

    /**
     * Each finished list counts down once; at zero the progress indicator is hidden. For example,
     * with liked and disliked stored locally and available fetched, the receiver's call brings the
     * count from 1 to 0. Extra calls leave the count at zero and hide it again.
     */
    private synchronized void hideProgress() {
        countDownLatch.countDown();
        if(countDownLatch.getCount() == 0) {
            parentActivity.hideProgress();
        }
    }

    /**
     * Runs when the liked list has been loaded and stored: re-reads it, binds a new adapter, drops
     * its items from the choice list and counts the list as done.
     */
    private class FavoriteListReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Loaded from web are in liked list. Set it to list view.
            acceptedList = DaoUtils.readLikedFavorites();
            setAdapter(acceptedList, listViewAccepted);
            filter(acceptedList);
            hideProgress();
        }
    }

    /**
     * Runs when the available list has been stored. It replaces favList and filters it against the
     * liked and disliked lists before binding, then requests whichever of those two lists is still
     * empty.
     */
    private class AvailableFavoriteListReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Loaded from web
            favList = DaoUtils.readAvailabledFavorites();
            filter(acceptedList);
            filter(rejectedList);
            setAvAdapter();
            hideProgress();

            if(rejectedList.size() == 0) {
                parentActivity.showProgress(true);
                loader.loadUserDisliked();
            }
            if(acceptedList.size() == 0) {
                parentActivity.showProgress(true);
                loader.loadUserFavorites();
            }
        }
    }

    /**
     * Disliked counterpart of FavoriteListReceiver.
     */
    private class DislikedListReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Loaded from web are in disliked list. Set it to list view.
            rejectedList = DaoUtils.readDislikedFavorites();
            setAdapter(rejectedList, listViewRejected);
            filter(rejectedList);
            hideProgress();
        }
    }

    /**
     * Mirrors the registrations made in onCreateView, so a recreated view registers fresh
     * receivers without the old ones still firing.
     */
    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(avFavoriteListReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(favoriteListReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(dislikedListReceiver);

        super.onDestroyView();
    }

    /**
     * Attached to each choice-row image on every bind, so its dragged flag lasts for one gesture
     * on one binding. Returning true after ACTION_DOWN keeps the move events coming.
     */
    private final class AvFavoriteTouchListener implements View.OnTouchListener {
        boolean dragged = false;
        float x;
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Records the source and the views the drop handler and the animation
                    // listeners need: the row container, its item layout and the two side panels.
                    dragSrc = DRAG_SRC.Neutral;
                    pos = listViewChoice.getPositionForView(view);
                    choiceLayout = (View)view.getParent();
                    itemLayout = (View)choiceLayout.getParent();
                    likeLayout = itemLayout.findViewById(R.id.likeLayout);
                    dislikeLayout = itemLayout.findViewById(R.id.dislikeLayout);

                    Log.i(TAG, "MotionEvent.ACTION_DOWN");
                    x = event.getX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    Log.i(TAG, "MotionEvent.ACTION_MOVE");
                    float newX = event.getX();
                    float dx = newX - x;
                    Log.i(TAG, "dx= " + dx);

                    // A drag starts after more than 15 px of horizontal movement. For example,
                    // down at x=100 and a move to x=117 gives dx=17: the dislike panel is hidden,
                    // moveFromLeft becomes true and the row is hidden under its shadow. The
                    // dragged flag stops a second drag in the same gesture.
                    if(!dragged && Math.abs(dx) > 15) {
                        dragged = true;

                        if(dx > 0) {
                            dislikeLayout.setVisibility(View.INVISIBLE);
                        } else if(dx < 0) {
                            likeLayout.setVisibility(View.INVISIBLE);
                        }
                        moveFromLeft = dx > 0;
                        choiceLayout.setVisibility(View.INVISIBLE);
                        // The clip data is empty because the drop handler works from the fields
                        // set above, not from the drag payload.
                        ClipData data = ClipData.newPlainText("", "");
                        View.DragShadowBuilder shadowBuilder = new FavoriteDragShadowBuilder(choiceLayout);
                        view.startDrag(data, shadowBuilder, new Object(), 0);
                    }

                    return true;
                // Up, cancel and any other action reset the flag and return false, ending this
                // listener's handling of the gesture.
                case MotionEvent.ACTION_UP:
                default:
                    dragged = false;
                    return false;
            }
            return true;
        }
    }
    /**
     * Attached to rows of the liked and disliked lists. The platform returns -1 for a view not in
     * the list, so a miss in the accepted list means the row belongs to the rejected list.
     */
    private final class FavoriteTouchListener implements View.OnTouchListener {
        boolean dragged = false;
        float x;
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    pos = listViewAccepted.getPositionForView(view);
                    dragSrc = DRAG_SRC.Like;
                    if(pos < 0) {
                        pos = listViewRejected.getPositionForView(view);
                        dragSrc = DRAG_SRC.Dislike;
                    }
                    choiceLayout = (View)view.getParent();

                    x = event.getX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    Log.i(TAG, "MotionEvent.ACTION_MOVE");
                    float newX = event.getX();
                    float dx = newX - x;
                    Log.i(TAG, "dx= " + dx);

                    // A 5 px threshold starts the drag; these rows have no side panels and stay
                    // visible while dragged.
                    if(!dragged && Math.abs(dx) > 5) {
                        dragged = true;
                        moveFromLeft = dx > 0;
                        ClipData data = ClipData.newPlainText("", "");
                        View.DragShadowBuilder shadowBuilder = new FavoriteDragShadowBuilder(choiceLayout);
                        view.startDrag(data, shadowBuilder, new Object(), 0);
                    }

                    return true;
                case MotionEvent.ACTION_UP:
                default:
                    dragged = false;
                    return false;
            }
            return true;
        }
    }
    private class FavOnDragListener implements View.OnDragListener {
        private boolean dragStarted;
        private float dragStartX;

        /**
         * Every case returns true, which keeps each list receiving the remaining events of a drag
         * after ACTION_DRAG_STARTED.
         */
        public boolean onDrag(View v, DragEvent event) {
            switch(event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    Log.i(TAG, "DragEvent.ACTION_DRAG_STARTED");
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    Log.i(TAG, "DragEvent.ACTION_DRAG_ENTERED");
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    // The first location event of a drag only records the start x; later events
                    // compare against it to update moveFromLeft.
                    if(!dragStarted) {
                        dragStartX = event.getX();
                        dragStarted = true;
                    } else {
                        float x = event.getX();
                        moveFromLeft = x > dragStartX;

                        // While a choice row hovers over the choice list, only the panel on the
                        // side of the motion is shown.
                        if(v == listViewChoice && dragSrc == DRAG_SRC.Neutral) {
                            likeLayout.setVisibility(moveFromLeft? View.VISIBLE : View.INVISIBLE);
                            dislikeLayout.setVisibility(moveFromLeft? View.INVISIBLE : View.VISIBLE);
                        }
                    }
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    Log.i(TAG, "DragEvent.ACTION_DRAG_EXITED");
                    break;
                case DragEvent.ACTION_DROP:
                    Log.i(TAG, "DragEvent.ACTION_DROP");

                    // Any view other than the choice or accepted list is treated as the rejected
                    // list.
                    ListView targetListView =
                            v == listViewChoice ? listViewChoice : (v == listViewAccepted ? listViewAccepted : listViewRejected);
                    ListView sourceListView= null;
                    Favorite item = null;
                    List<Favorite> sourceList = null;
                    // Resolves the source item for liked and disliked drags; for Neutral it stays
                    // null, because that case reads from favList.
                    switch(dragSrc) {
                        case Like:
                            item = acceptedList.get(pos);
                            sourceListView = listViewAccepted;
                            sourceList = acceptedList;
                            break;
                        case Dislike:
                            item = rejectedList.get(pos);
                            sourceListView = listViewRejected;
                            sourceList = rejectedList;
                            break;
                    }

                    switch(dragSrc) {
                        case Neutral: // Source: Choice list
                            // pos still indexes favList here, since the item is read before the
                            // list is changed.
                            AvailableFavorite available = favList.get(pos);
                            if(targetListView == listViewAccepted) { // Target: Accepted
                                // Acceptance (choice: like)
                                Favorite acceptedFav = new Favorite(
                                        available.getId(),
                                        available.getTitle(),
                                        available.getFavLogo(),
                                        true);
                                // The choice is saved locally, put at the top of the list and
                                // reported to the loader; the boolean marks it liked (true) or
                                // disliked (false).
                                DaoUtils.addOrUpdateFavorite(acceptedFav);
                                acceptedList.add(0, acceptedFav);

                                loader.addUserFavorite(acceptedFav.getId());

                            } else if(targetListView == listViewRejected) { // Target: Rejected
                                // Rejection (choice: dislike)
                                Favorite rejectedFav = new Favorite(
                                        available.getId(),
                                        available.getTitle(),
                                        available.getFavLogo(),
                                        false);
                                DaoUtils.addOrUpdateFavorite(rejectedFav);
                                rejectedList.add(0, rejectedFav);

                                loader.addUserDisliked(rejectedFav.getId());
                            } else {
                                // Return image to initial state
                                choiceLayout.setVisibility(View.VISIBLE);
                                animateSourceReturnView(choiceLayout, moveFromLeft);
                            }

                            // Init animation
                            if(moveFromLeft) {
                                likeLayout.setVisibility(View.VISIBLE);
                            } else {
                                dislikeLayout.setVisibility(View.VISIBLE);
                            }
                            choiceLayout.setVisibility(View.VISIBLE);

                            // Process dropped item
                            if((targetListView == listViewAccepted) || (v == listViewRejected)) {
                                ((FavAdapter)targetListView.getAdapter()).notifyDataSetChanged();
                                // The new top row of the target bounces in. Then the source item
                                // leaves the choice list, and the rows above its old position
                                // bounce.
                                animateTargetMovingView(targetListView);

                                // Remove drag source from list
                                favList.remove(pos);
                                ((FavChoiceAdapter)listViewChoice.getAdapter()).notifyDataSetChanged();
                                animateSourceMovingView(listViewChoice);
                            }
                            break;
                        case Like:
                        case Dislike:
                            AvailableFavorite availableAgain = null;
                            // Dropping a liked or disliked row on the choice list removes it from
                            // its list and from storage and reports it to the loader with
                            // removeUserFavorite for both sources. It is then stored again as an
                            // available item at the top of the choice list.
                            if(targetListView == listViewChoice) { // Target: Neutral (choice). Drag source: like | dislike
                                sourceList.remove(item);
                                DaoUtils.removeFavorite(item.getId());

                                loader.removeUserFavorite(item.getId());

                                availableAgain = new AvailableFavorite(item.getId(), item.getTitle(), item.getFavLogo());
                                favList.add(0, availableAgain);

                                DaoUtils.createOrUpdateAvailableFavorite(availableAgain);

                                // Process dropped item
                                ((FavChoiceAdapter)targetListView.getAdapter()).notifyDataSetChanged();
                                ((FavAdapter)sourceListView.getAdapter()).notifyDataSetChanged();
                                animateTargetMovingView(targetListView);
                                animateSourceMovingView(sourceListView);
                            } else { // Target: Accepted/Rejected. Drag source: like | dislike
                                // For a source of Like the source view is always the accepted
                                // list, and for Dislike always the rejected list. A row dropped on
                                // either of those lists therefore never moves between them; it
                                // bounces back in the direction of its last movement.
                                if((sourceListView == listViewAccepted && dragSrc == DRAG_SRC.Like) ||
                                        (sourceListView == listViewRejected && dragSrc == DRAG_SRC.Dislike)) {
                                    // Return image to initial state
                                    animateSourceReturnView(choiceLayout, moveFromLeft);
                                }
                            }
                            break;
                    }

                    break;

                case DragEvent.ACTION_DRAG_ENDED:
                    Log.i(TAG, "DragEvent.ACTION_DRAG_ENDED");
                    // Reset so the next drag records a new start x.
                    dragStarted = false;
                    break;
            }
            return true;
        }
    }

    /**
     * Keeps the same list object it was built with, so changes to that list show up once
     * notifyDataSetChanged is called.
     */
    private class FavChoiceAdapter extends ArrayAdapter<AvailableFavorite> {

        List<AvailableFavorite> list;
        public FavChoiceAdapter(Context context, int resourceId,
                               List<AvailableFavorite> list){
            super(context, resourceId, list);
            this.list = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            LayoutInflater inflater = (LayoutInflater)parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(convertView == null){
                convertView = inflater.inflate(R.layout.item_favorite, null, false);
            }
            ImageView imgView = convertView.findViewById(R.id.imageViewItem);

            imgView.setOnTouchListener(new AvFavoriteTouchListener());
            AvailableFavorite fav = list.get(position);
            // A recycled row's earlier load is cancelled, so it cannot land on this item.
            Glide.with(FavoriteFragmentMain.this).clear((FavTarget) convertView.getTag());

            // Width and height come from one dimension, so every logo is requested as a square
            // bitmap.
            final int size = getResources().getDimensionPixelSize(R.dimen.favImageSize);
            if(fav.getFavLogo() != null) {
                FavTarget target = new FavTarget(size, size, imgView, convertView.findViewById(R.id.progressBarLoad));
                convertView.setTag(target);
                Glide.with(FavoriteFragmentMain.this).asBitmap().load(fav.getFavLogo()).into(target);
            } else {
                // Without a logo the default image is set and no new target is tagged; the earlier
                // one was cleared above.
                imgView.setImageResource(R.drawable.image_default);
            }

            return convertView;
        }
    }

    /**
     * Liked and disliked counterpart of FavChoiceAdapter, using the blank row layout and
     * FavoriteTouchListener.
     */
    private class FavAdapter extends ArrayAdapter<Favorite> {

        List<Favorite> list;
        public FavAdapter(Context context, int resourceId,
                               List<Favorite> list){
            super(context, resourceId, list);
            this.list = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            LayoutInflater inflater = (LayoutInflater)parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(convertView == null){
                convertView = inflater.inflate(R.layout.item_favorite_blank, null, false);
            }
            ImageView imgView = convertView.findViewById(R.id.imageViewItem);

            imgView.setOnTouchListener(new FavoriteTouchListener());
            Favorite fav = list.get(position);
            Glide.with(FavoriteFragmentMain.this).clear((FavTarget) convertView.getTag());

            final int size = getResources().getDimensionPixelSize(R.dimen.favImageSize);
            if(fav.getFavLogo() != null) {
                FavTarget target = new FavTarget(size, size, imgView, convertView.findViewById(R.id.progressBarLoad));
                convertView.setTag(target);
                Glide.with(FavoriteFragmentMain.this).asBitmap().load(fav.getFavLogo()).into(target);
            } else {
                imgView.setImageResource(R.drawable.image_default);
            }

            return convertView;
        }
    }

    /**
     * Both touch listeners pass choiceLayout, and onDrawShadow draws that field, so the shadow
     * shows the touched row's container at the size of the view given.
     */
    private class FavoriteDragShadowBuilder extends View.DragShadowBuilder {
        public FavoriteDragShadowBuilder(View v) {
            super(v);
        }

        public void onProvideShadowMetrics (Point size, Point touch) {
            super.onProvideShadowMetrics(size, touch);
        }
        @Override
        public void onDrawShadow(Canvas canvas) {
            choiceLayout.draw(canvas);
        }
    }

    /**
     * Receives a bitmap of fixed size, shows it and hides the row's progress view; kept as the row
     * tag so it can be cleared.
     */
    private class FavTarget extends SimpleTarget<Bitmap> {
        private ImageView imageView;
        private View progressView;

        public FavTarget(int width, int height, ImageView iv, View pv) {
            super(width, height);
            imageView = iv;
            progressView = pv;
        }

        @Override
        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
            imageView.setImageBitmap(bitmap);
            progressView.setVisibility(View.GONE);
        }
    };

    /**
     * New items are inserted at index 0, so the row at position 0 is the one animated.
     */
    private void animateTargetMovingView(ListView listView) {
        View targetView = Utils.getViewByPosition(0, listView);
        targetView.startAnimation(bounceFromCeilAnimation);
    }

    /**
     * Bounces up to six rows above the removed position, from pos-1 down to max(0, pos-6). For
     * example, pos=8 animates rows 7 to 2, and pos=0 animates none.
     */
    private void animateSourceMovingView(ListView listView) {
        View v;
        int startPos = Math.max(0, pos - 6);
        for(int i = pos - 1; i >= startPos; i--) {
            v = Utils.getViewByPosition(i, listView);
            v.startAnimation(bounceFromFloorAnimation);
        }
    }

    /**
     * Picks the left bounce when the last movement went right, and the right bounce otherwise.
     */
    private void animateSourceReturnView(View view, boolean moveFromLeft) {
        view.startAnimation(moveFromLeft ? bounceFromLeftAnimation : bounceFromRightAnimation);
    }

    /**
     * Computes a 1 ms translation from the view toward the chosen list: the x offset is the list's
     * horizontal centre minus the view's x, and the y value is the list's top. For example, a list
     * at x=400 with width 200 and a view at x=50 give 400+100-50=450; width/2 is integer division,
     * so 201 gives 100.
     */
    private void animateDraggedView(View view, boolean like) {
        int[] listSrcCoords = new int[2];
        int[] srcCoords = new int[2];
        ListView lv;
        int width;
        float deltaX;
        float deltaY;
        if(like) {
            lv = listViewAccepted;
            lv.getLocationOnScreen(listSrcCoords);
            width = lv.getWidth();
        } else {
            lv = listViewRejected;
            lv.getLocationOnScreen(listSrcCoords);
            width = lv.getWidth();
        }
        view.getLocationOnScreen(srcCoords);
        deltaX = listSrcCoords[0] + width / 2 - srcCoords[0];
        deltaY = listSrcCoords[1];

        //Animate the moving view
        TranslateAnimation iconAnimation = new TranslateAnimation(
                0f, 0f, deltaX, deltaY);
        iconAnimation.setDuration(1);
        iconAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationEnd(Animation animation) {
            }
        });
        view.startAnimation(iconAnimation);
    }
}
