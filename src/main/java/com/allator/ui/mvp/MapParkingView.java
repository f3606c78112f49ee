package com.allator.ui.mvp;

import android.view.View;

import java.util.List;

/**
 * Map and parking tabs: type 1 shows the map, any other the parking screens.
 */
public interface MapParkingView {
    void setView(View containerView, View rootView, List<View> navViewList);

    void setType(int type);

    void setSelectedPlaceId(int placeId);

    void setSelectedMapCode(String mapCode);

    void setSelectedParkingId(String parkingId);

    void setFloor(int floor);

    void setParkingData(String num, String numUpdated);

    void setRouteTo(boolean routeTo);

    void setShowBackButton(boolean isShowBackButton);

    void setSearchString(String searchString);

    void showFloorChooser(View view);
}
