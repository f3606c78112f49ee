/*
 * Lists bonus transactions through TransactionLoaderWB and BonusTransactionWB, showing either new
 * or activated ones, and opens BonusTransactDetailsActivityWB on tap. start shows progress and
 * starts a new loader for the chosen set. The LoadBonusTransaction broadcast then triggers the
 * receiver, which takes the loader's list, fills in place titles from the locally stored bonuses
 * page by page and sets a new adapter. Rows show the transaction title and an image scaled to fit
 * with rounded corners. The receiver lives from onCreateView to onDestroyView, and
 * bonusTransactions is the list that both the adapter and the click handler index.
 */
package com.allator.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.allator.R;
import com.allator.beans.Bonus;
import com.allator.beans.BonusTransactionWB;
import com.allator.dao.DaoUtils;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.TransactionLoaderWB;
import com.allator.ui.activities.BaseActivity;
import com.allator.ui.activities.BonusTransactDetailsActivityWB;

import java.util.Date;
import java.util.List;

public class UserBonusesFragmentWB extends Fragment {


    private BaseActivity parentActivity;
    private ListView listViewBonus;
    private UserBonusLoadedReceiver userBonusLoadedReceiver;
    private TransactionLoaderWB transactionLoader;
    /**
     * Transactions last shown. The receiver sets this list and the click handler reads it by row
     * position.
     */
    private List<BonusTransactionWB> bonusTransactions;
    // какие бонусы показываем - новые или активированные
    private boolean activated = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transact_bonuses,container,false);
        listViewBonus = view.findViewById(R.id.listViewBonuses);

        userBonusLoadedReceiver = new UserBonusLoadedReceiver();
        IntentFilter intentFilter = new IntentFilter(ActionsEnum.LoadBonusTransaction.name());
        // The action is shared with UserBonusesFragment. While both views exist, a single
        // broadcast runs both receivers, and each reads its own loader.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(userBonusLoadedReceiver,intentFilter);
        parentActivity = (BaseActivity) getActivity();


        listViewBonus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(parentActivity, BonusTransactDetailsActivityWB.class);
                // The position is valid for this list because populateLists built the adapter from
                // it.
                BonusTransactionWB bonusTransact = bonusTransactions.get(position);
                intent.putExtra("bonusId", bonusTransact.getBonusId());
                intent.putExtra("activity",getActivity().getClass().getCanonicalName());
                intent.putExtra("activated",activated);
                Date activatedTime = bonusTransact.getActivatedTime();
                // Sent as epoch milliseconds and only when the transaction has an activation time.
                if (activatedTime!=null){
                    intent.putExtra("activatedTime",activatedTime.getTime());
                }
                // нумерация списка транзакции, а не бонуса !!!
                intent.putExtra("transaction_num",bonusTransact.getTrNum());
                startActivity(intent);
            }
        });
        start();
        return view;
    }


    /**
     * Replacing the loader on each call means the receiver reads only the latest request's
     * results. parentActivity must already be set, as it is when onCreateView calls this.
     */
    private void start(){
        parentActivity.showProgress(true);
        transactionLoader = new TransactionLoaderWB();
        transactionLoader.loadUserBonus(getContext(),activated);
    }





    /**
     * Only records which set the next start should request; nothing reloads.
     */
    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    /**
     * Records the new set and reloads right away.
     */
    public void showActivated(boolean activated) {
        this.activated = activated;
        start();
    }






    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(userBonusLoadedReceiver);
    }

    /**
     * Each load installs a new adapter over the given list, replacing all earlier rows.
     */
    private void populateLists(List<BonusTransactionWB> bonusTransactions) {
        BonusTransactionAdapter bonusTransactAdapter = new BonusTransactionAdapter(
                parentActivity, R.layout.list_item_bonus, bonusTransactions);
        listViewBonus.setAdapter(bonusTransactAdapter);
    }

    private class UserBonusLoadedReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Taken from the current loader when the broadcast arrives, outside the try block.
                bonusTransactions = transactionLoader.getBonusTransactions();
                int pageNum = 0;
                // небольшая манипуляция с выводом наименования мест
                try {
                    List<Bonus> bonuses;
                    // постранично читаем бонусы, сопоставляем с транзакциями
                    // и дополняем названием их места
                    do {
                        // Reads page 0, 1, 2 and so on until a page is empty. Each bonus is
                        // matched to transactions with an equal bonus id, and a later match
                        // overwrites an earlier place title.
                        bonuses = DaoUtils.readBonuses(pageNum);
                        if (bonuses.size()>0 && (bonusTransactions.size()>0) && (bonusTransactions.size()>0)){
                            for(Bonus bonus:bonuses){
                                for (BonusTransactionWB transaction:bonusTransactions){
                                    if (transaction.getBonusId()==bonus.getId()){
                                        transaction.setPlaceTitle(bonus.getPlaceTitle());
                                    }
                                }
                            }
                        }
                        pageNum++;
                    } while (bonuses.size()>0);
                    // An exception during paging or adapter setup shows the generic error dialog
                    // instead, and the earlier list stays. Progress is hidden in both cases.
                    populateLists(bonusTransactions);
                } catch (Exception e){
                    parentActivity.showMessage(getString(R.string.error), getString(R.string.request_to_developer));
                }
                parentActivity.hideProgress();
            }
        }



    /**
     * Row adapter that reuses recycled views or inflates list_item_bonus for new ones.
     */
    private class BonusTransactionAdapter extends ArrayAdapter<BonusTransactionWB> {

        List<BonusTransactionWB> list;

        public BonusTransactionAdapter(Context context, int textViewResourceId,
                                       List<BonusTransactionWB> objects) {
            super(context, textViewResourceId, objects);
            this.list = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater inflater;
                inflater = (LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.list_item_bonus, parent, false);
            }
            // Only the title and the image are bound in this row.
            TextView title = v.findViewById(R.id.textViewTitle);
            ImageView imageBonus = v.findViewById(R.id.imageViewBonus);
            BonusTransactionWB item =  list.get(position);

            title.setText(item.getTitle());
            // corner radius in pixels
            int pixel= title.getContext().getResources().getDimensionPixelSize(R.dimen.corner);

            // FitCenter runs before RoundedCorners, so the corners are cut on the already scaled
            // bitmap. The radius is the R.dimen.corner dimension converted to whole pixels.
            MultiTransformation multi = new MultiTransformation(
                    new FitCenter(),
                    new RoundedCorners(pixel)); // pixel is the value for rounded corner.

            // Loading into the view through Glide cancels the earlier request on that view, so a
            // recycled row does not end up with the previous row's image.
            Glide.with(imageBonus).load(item.getImage()).
                    apply(RequestOptions.bitmapTransform(multi)).
                    into(imageBonus);

            return v;
        }
    }
}
