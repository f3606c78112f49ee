/*
 * Shows the place-category screen: setView leaves the place toolbar as the only visible one,
 * attaches a PlaceCategoryFragment, then wires the category filter button. The filter reads
 * categories from the DAO, adds an "all" entry sorted first, and opens a popup list under the
 * toolbar container. Choosing a row stores it as the selected category and asks the fragment to
 * show that category. initFragment and initToolBar are protected, so subclasses can change the
 * fragment or the toolbar setup.
 */
package com.allator.ui.mvp.view;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListPopupWindow;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.allator.R;
import com.allator.beans.PlaceCategory;
import com.allator.dao.DaoUtils;
import com.allator.ui.activities.BaseActivity;
import com.allator.ui.adapters.CategoryListAdapter;
import com.allator.ui.fragments.PlaceCategoryFragment;
import com.allator.ui.mvp.PlacesView;
import com.allator.ui.utils.Utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("deprecation")
public class PlacesViewImpl implements PlacesView {

    /**
     * Replaced on each setView call; the popup click handler sends the chosen category to it.
     */
    protected PlaceCategoryFragment fragment;
    protected CategoryListAdapter adapter;
    protected List<PlaceCategory> categoryList;
    protected ListPopupWindow listPopupWindow;
    protected BaseActivity context;
    /**
     * selectedCategory starts as the "all" entry in initToolBar and then follows each clicked row.
     */
    protected PlaceCategory selectedCategory, allCatCategory;
    Button categoryButton;
    ImageView imageViewArrow;
    protected View toolBarContainer;

    public PlacesViewImpl(BaseActivity context) {
        this.context = context;

    }

    public void setView(View fragmentContainer, View toolBarContainer) {

        this.toolBarContainer = toolBarContainer;

        View placeToolBar = toolBarContainer.findViewById(R.id.placeToolBar);
        View mainToolBar = toolBarContainer.findViewById(R.id.mainToolBar);
        View mapToolBar = toolBarContainer.findViewById(R.id.mapToolBar);
        View parkingToolBar = toolBarContainer.findViewById(R.id.parkingToolBar);
        View routeToolBar = toolBarContainer.findViewById(R.id.routeToolBar);

        parkingToolBar.setVisibility(View.GONE);
        mainToolBar.setVisibility(View.GONE);
        placeToolBar.setVisibility(View.VISIBLE);
        mapToolBar.setVisibility(View.GONE);
        routeToolBar.setVisibility(View.GONE);

        // The fragment must exist before the transaction below puts it into the container.
        initFragment();

        FragmentManager fm =  context.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(fragmentContainer.getId(), fragment);
        fragmentTransaction.commit();
        fm.executePendingTransactions();
        // Runs after the commit has executed, so the fragment is attached before a click on the
        // filter can send it a category.
        initToolBar();
    }

    protected void initFragment() {
        Bundle bd = new Bundle();
        fragment = new PlaceCategoryFragment();
        bd.putInt("excludedCategoryId", 1);
        fragment.setArguments(bd);
    }

    protected void initToolBar() {
        // The returned list gets the extra "all" entry added in place, so it must be mutable.
        categoryList = DaoUtils.readPlaceCategories();
        PlaceCategory placeCategory = new PlaceCategory(context.getString(R.string.all_places_all));
        categoryList.add(placeCategory);
        final String allShops = context.getString(R.string.all_places_all);
        // the "all" entry always comes first, the rest alphabetically
        Collections.sort(categoryList, new Comparator<PlaceCategory>() {
            @Override
            public int compare(PlaceCategory pc1, PlaceCategory pc2) {
                if(pc1.getTitle().equals(allShops))
                    return -1;
                if(pc2.getTitle().equals(allShops))
                    return 1;
                return pc1.getTitle().compareToIgnoreCase(pc2.getTitle());
            }
        });
        // After sorting, index 0 is the "all" entry, so that entry starts selected.
        selectedCategory = categoryList.get(0);
        categoryButton = context.findViewById(R.id.buttonCatFilter);

        imageViewArrow = context.findViewById(R.id.imageViewArrow);
        // The button uses the all_places string, a different resource from the all_places_all
        // title of the list entry.
        categoryButton.setText(context.getString(R.string.all_places));
        adapter = new CategoryListAdapter(context, R.layout.list_item_place_cat, categoryList);
        categoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCategoryFilterClick();
            }
        });
    }

    @Override
    public void onCategoryFilterClick() {
        categoryButton.setSelected(true);
        listPopupWindow = new ListPopupWindow(context);
        listPopupWindow.setContentWidth(Utils.getFullWidth(context));
        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                try {
                    // A row position indexes categoryList directly, because the adapter was built
                    // on the same sorted list.
                    selectedCategory = categoryList.get(pos);
                    categoryButton.setText(selectedCategory.getTitle());
                    categoryButton.setSelected(false);
                    fragment.populateByCategory(selectedCategory);
                    dismissPopup();
                } catch (Exception e) {
                    context.showMessage(context.getString(R.string.error), context.getString(R.string.request_to_developer));
                }
            }
        });
        listPopupWindow.setAdapter(adapter);
        listPopupWindow.setAnchorView(toolBarContainer);
        listPopupWindow.setHorizontalOffset((int) context.getResources().getDimension(R.dimen.pad8));
        // The popup spans the toolbar width minus pad16 and is shifted right by pad8, so it sits
        // inside the toolbar with margins.
        listPopupWindow.setContentWidth(toolBarContainer.getWidth() - (int) context.getResources().getDimension(R.dimen.pad16));
        listPopupWindow.show();
        imageViewArrow.setImageResource(R.drawable.ic_find_previous_holo_light);
    }

    /**
     * Once initToolBar has run, this may be called before any popup exists; it then only resets
     * the arrow image.
     */
    public void dismissPopup() {
        if (listPopupWindow != null)
            listPopupWindow.dismiss();
        imageViewArrow.setImageResource(R.drawable.ic_find_next_holo_light);
    }

    /**
     * Returns false until the filter popup has been opened at least once.
     */
    public boolean isPopupShowing() {
        if (listPopupWindow != null)
            return listPopupWindow.isShowing();
        else
            return false;
    }
}
