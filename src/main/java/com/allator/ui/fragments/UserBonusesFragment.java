/*
 * Lists the user's bonus transactions, either new or activated, each labelled with the title of
 * its place, and opens transaction details on tap. start shows progress and asks a fresh
 * TransactionLoader for the transactions that match the activated flag. A local broadcast with the
 * LoadBonusTransaction action then triggers the receiver, which takes the loader's list, copies
 * place titles from the locally stored bonuses and sets a new adapter. The receiver is registered
 * in onCreateView, which also calls start, and is removed in onDestroyView. The bonusTransactions
 * field is shared by the receiver and the click handler, so row positions index the list last
 * shown.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.allator.R;
import com.allator.beans.Bonus;
import com.allator.beans.BonusTransaction;
import com.allator.dao.DaoUtils;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.TransactionLoader;
import com.allator.ui.activities.BaseActivity;
import com.allator.ui.activities.BonusTransactDetailsActivity;

import java.util.Date;
import java.util.List;

public class UserBonusesFragment extends Fragment {


    /**
     * Set in onCreateView. start, the adapter and the receiver all depend on it.
     */
    private BaseActivity parentActivity;
    private ListView listViewBonus;
    private UserBonusLoadedReceiver userBonusLoadedReceiver;
    private TransactionLoader transactionLoader;
    private List<BonusTransaction> bonusTransactions;
    // какие бонусы показываем - новые или активированные
    private boolean activated = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transact_bonuses,container,false);
        listViewBonus = view.findViewById(R.id.listViewBonuses);

        userBonusLoadedReceiver = new UserBonusLoadedReceiver();
        IntentFilter intentFilter = new IntentFilter(ActionsEnum.LoadBonusTransaction.name());
        // UserBonusesFragmentWB uses the same action. While both views exist, each receiver runs
        // on every such broadcast and reads its own loader.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(userBonusLoadedReceiver,intentFilter);
        parentActivity = (BaseActivity) getActivity();


        listViewBonus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(parentActivity, BonusTransactDetailsActivity.class);
                // Positions match because the adapter was built from this same list.
                BonusTransaction bonusTransact = bonusTransactions.get(position);
                intent.putExtra("bonusId", bonusTransact.getBonusId());
                intent.putExtra("activity",getActivity().getClass().getCanonicalName());
                intent.putExtra("activated",activated);
                Date activatedTime = bonusTransact.getActivatedTime();
                // activatedTime is sent as epoch milliseconds and left out when the transaction
                // has none, so the details screen must cope with the extra being absent.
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
     * Each call replaces transactionLoader, so the receiver always reads the results of the most
     * recent request. It needs parentActivity, which onCreateView assigns before it calls start.
     */
    private void start(){
        parentActivity.showProgress(true);
        transactionLoader = new TransactionLoader();
        transactionLoader.loadUserBonus(getContext(),activated);
    }





    /**
     * Changes which set the next start will request, without reloading now.
     */
    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    /**
     * Switches between new and activated bonuses and reloads at once.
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
     * A fresh adapter on every load replaces all previous rows, and ListView resets its scroll
     * position.
     */
    private void populateLists(List<BonusTransaction> bonusTransactions) {
        BonusTransactionAdapter bonusTransactAdapter = new BonusTransactionAdapter(
                parentActivity, R.layout.list_item_bonus, bonusTransactions);
        listViewBonus.setAdapter(bonusTransactAdapter);
    }

    private class UserBonusLoadedReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Read before the try block, so it reflects the loader's state at the time the
                // broadcast arrives.
                bonusTransactions = transactionLoader.getBonusTransactions();
                int pageNum = 0;
                // небольшая манипуляция с выводом наименования мест
                try {
                    List<Bonus> bonuses;
                    // постранично читаем бонусы, сопоставляем с транзакциями
                    // и дополняем названием их места
                    do {
                        // Pages start at 0 and are read until one comes back empty; for example,
                        // pages 0 and 1 holding bonuses and an empty page 2 mean three reads.
                        // Every bonus on a page is compared with every transaction by id using ==,
                        // and when several bonuses match one transaction, the last one read sets
                        // its title.
                        bonuses = DaoUtils.readBonuses(pageNum);
                        if (bonuses.size()>0 && (bonusTransactions.size()>0) && (bonusTransactions.size()>0)){
                            for(Bonus bonus:bonuses){
                                for (BonusTransaction transaction:bonusTransactions){
                                    if (transaction.getBonusId()==bonus.getId()){
                                        transaction.setPlaceTitle(bonus.getPlaceTitle());
                                    }
                                }
                            }
                        }
                        pageNum++;
                    } while (bonuses.size()>0);
                    // Any exception in the paging or adapter step shows the generic error dialog
                    // and leaves the previous list on screen. Progress is hidden either way.
                    populateLists(bonusTransactions);
                } catch (Exception e){
                    parentActivity.showMessage(getString(R.string.error), getString(R.string.request_to_developer));
                }
                parentActivity.hideProgress();
            }
        }



    /**
     * Binds one list_item_bonus row per transaction and reuses recycled row views when the
     * ListView supplies them.
     */
    private class BonusTransactionAdapter extends ArrayAdapter<BonusTransaction> {

        List<BonusTransaction> list;

        public BonusTransactionAdapter(Context context, int textViewResourceId,
                             List<BonusTransaction> objects) {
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
            TextView title = v.findViewById(R.id.textViewTitle);
            TextView placeTitle = v.findViewById(R.id.textViewPlaceTitle);
            ImageView imageBonus = v.findViewById(R.id.imageViewBonus);
            TextView buttonMark = v.findViewById(R.id.buttonMark);
            BonusTransaction item =  list.get(position);

            title.setText(item.getTitle());
            // A missing place title is set to an empty string so that a recycled row never keeps
            // the previous row's text.
            placeTitle.setText(item.getPlaceTitle()!=null?item.getPlaceTitle(): "");
            Glide.with(getContext()).
                    asBitmap().
                    load(item.getImage()).into(imageBonus);
            // Concatenating with "" gives setText a String whatever type getBonus returns.
            buttonMark.setText(""+item.getBonus());

            return v;
        }
    }
}
