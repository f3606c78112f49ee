/*
 * Turns a received push message into navigation. routeTo checks the action, offer, bonus and
 * compliment fields in that order and acts only on the first non-null one. An action opens
 * MainActivity on a chosen tab or opens the transactions screen. An offer or bonus opens its
 * details screen by numeric id, and a compliment opens the user bonus screen. Some routes also
 * broadcast a local request to open the user menu drawer.
 */
package com.allator.ui.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.allator.beans.PushMessage;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.PushActionsEnum;
import com.allator.ui.activities.BonusDetailsActivity;
import com.allator.ui.activities.MainActivity;
import com.allator.ui.activities.OfferDetailsActivity;
import com.allator.ui.activities.UserBonusActivity;
import com.allator.ui.activities.UserTransactionsActivity;

public class PushRouteManager {
    private final String TAG = PushRouteManager.class.getName();
    private PushMessage pushMessage;
    private Context context;

    public PushRouteManager(Context context, PushMessage pushMessage) {
        this.pushMessage = pushMessage;
        this.context = context;
    }

    public void routeTo() {
        String action = pushMessage.getAction();
        String offer = pushMessage.getOffer();
        String bonus = pushMessage.getBonus();
        String compliment = pushMessage.getMyCompliment();

        // The default target is MainActivity on the Offers tab; a recognised action may change the
        // tab or the target.
        if (action != null) {
            PushActionsEnum pushActionsEnum = PushActionsEnum.findByName(action);
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("tab", TabEnum.Offers.name());
            // Built for every action but broadcast only in the ShowMyBonus case.
            Intent openUserMenuIntent = new Intent(ActionsEnum.OpenUserMenu.name());
            openUserMenuIntent.putExtra("openDrawer", true);
                // When the name is not recognised, the intent keeps its Offers default and is
                // still started.
                if (pushActionsEnum != null) {
                    Log.i(TAG, "action= " + action);
                    Log.i(TAG, "pushActionsEnum= " + pushActionsEnum);
                    switch (pushActionsEnum) {
                        case ShowProfile:
                            // Putting the same "tab" key again overwrites the Offers default.
                            intent.putExtra("tab", TabEnum.Profile.name());
                            break;
                        case ShowBonus:
                            intent.putExtra("tab", TabEnum.Presents.name());
                            break;
                        case ShowMyBonus:
                            // The drawer broadcast goes out before the new activity starts; the
                            // replacement intent carries no "tab" extra.
                            LocalBroadcastManager.getInstance(context).sendBroadcast(openUserMenuIntent);
                            intent = new Intent(context, UserTransactionsActivity.class);
                            break;
                        case ShowServiceOrders:
                            intent.putExtra("tab", TabEnum.ServiceOrder.name());
                            break;
                    }
                }
            context.startActivity(intent);
        } else if (offer != null) {
            // The cast requires the context to be a MainActivity; any other context throws
            // ClassCastException here.
            String tab = ((MainActivity) context).getSelectedTab();
            Intent intent = new Intent(context, OfferDetailsActivity.class);
            intent.putExtra("tab", tab);
            // Passes the launching activity's canonical class name under "activity".
            intent.putExtra("activity", context.getClass().getCanonicalName());
            // Integer.valueOf throws NumberFormatException unless offer is a decimal integer.
            intent.putExtra("offerId", Integer.valueOf(offer));

            context.startActivity(intent);
        } else if (bonus != null) {
            String tab = ((MainActivity) context).getSelectedTab();
            Intent intent = new Intent(context, BonusDetailsActivity.class);
            intent.putExtra("tab", tab);
            intent.putExtra("activity", context.getClass().getCanonicalName());
            // Same parsing rule as for the offer id: bonus must be a decimal integer.
            intent.putExtra("bonusId", Integer.valueOf(bonus));

            context.startActivity(intent);
        } else if (compliment != null) {
            // Sends the same open-drawer broadcast as the ShowMyBonus case before opening the user
            // bonus screen.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ActionsEnum.OpenUserMenu.name()).putExtra("openDrawer", true));
            Intent userBonusIntent = new Intent(context, UserBonusActivity.class);
            context.startActivity(userBonusIntent);
        }
    }
}
