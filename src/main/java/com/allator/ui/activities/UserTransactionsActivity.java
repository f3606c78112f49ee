/*
 * Shows the user's transactions. onCreate reads all transaction types into a map keyed by id,
 * shows progress and starts TransactionLoader. When the LoadTransaction broadcast arrives, the
 * receiver takes the loader's list, marks each transaction already stored through DaoUtils as
 * hidden, and sets a new adapter. Tapping a row that has a receipt opens ReceiptViewActivity. A
 * click on a view tagged "button" stores its transaction and opens PhotoTutorialActivityEnter.
 */
package com.allator.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.ButterKnife;

import com.allator.GA;
import com.allator.R;
import com.allator.beans.ScreenName;
import com.allator.beans.Transaction;
import com.allator.beans.TransactionType;
import com.allator.dao.DaoUtils;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.TransactionLoader;
import com.allator.ui.adapters.TransactionsAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserTransactionsActivity extends BaseActivity implements View.OnClickListener {

	private ListView listViewTransactions;
	private TransactionLoader loader;
	/**
	 * Replaced on each broadcast, and the adapter is built from this same list, so row positions
	 * index into it directly.
	 */
	private List<Transaction> transactions;
	private Map<Integer, TransactionType> typesMap;
	private List<TransactionType> transactionTypes;
	private TransactionLoadedReceiver transactionReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_transactions);
		ButterKnife.bind(this);
		GA.sendScreenEvent(ScreenName.TransactionsPage.name());
		listViewTransactions = findViewById(R.id.listViewTransaction);
		transactionReceiver = new TransactionLoadedReceiver();
		IntentFilter intentFilter = new IntentFilter(ActionsEnum.LoadTransaction.name());
		// Registered before loadTransactions is called, so a result broadcast sent right away is
		// still received.
		LocalBroadcastManager.getInstance(this).registerReceiver(transactionReceiver, intentFilter);
		try {
			transactionTypes = DaoUtils.getDbHelper().getTransactionTypeDao().queryForAll();
			typesMap = new HashMap<>();
			for (TransactionType type : transactionTypes) {
				typesMap.put(type.getId(), type);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		showProgress(true);
		loader = new TransactionLoader();
		loader.loadTransactions(this);
		// Rows without a receipt do nothing, and the title extra is added only when the
		// transaction has a place.
		listViewTransactions.setOnItemClickListener((parent, view, position, id) -> {
			Transaction transaction = transactions.get(position);
			if (transaction.getReceipt() != null) {
				Intent intent = new Intent(UserTransactionsActivity.this, ReceiptViewActivity.class);
				intent.putExtra("receiptId", transaction.getReceiptId());
				if (transaction.getPlace() != null) {
					intent.putExtra("title", transaction.getPlace().getTitle());
				}
				startActivity(intent);
			}
		});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(transactionReceiver);
	}

	@Override
	public void onClick(View view) {
		// The view's plain tag must be a String, and the transaction is read from the separate tag
		// stored under R.id.transaction. The view is hidden at once, so the same button cannot be
		// tapped twice.
		String tag = (String) view.getTag();
		if (tag.equals("button")) {
			view.setVisibility(View.GONE);
			Transaction transaction = (Transaction) view.getTag(R.id.transaction);
			// Once stored, the transaction passes isTransactionExists on the next load and is
			// marked hidden there.
			DaoUtils.storeTransaction(transaction);
			startActivity(new Intent(UserTransactionsActivity.this, PhotoTutorialActivityEnter.class).putExtra("receiptId", transaction.getReceiptId()));
		}
	}

	public void openFeedActivity(View view) {
		startActivity(new Intent(UserTransactionsActivity.this, FeedbackActivity.class));
	}

	private class TransactionLoadedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// If the loader returns null, the current adapter is kept, but the progress indicator
			// is still hidden.
			transactions = loader.getTransactions();
			if (transactions != null) {
				for (Transaction transaction : transactions) {
					if (DaoUtils.isTransactionExists(transaction.getId())) {
						transaction.setHide(true);
					}
				}
				TransactionsAdapter listAdapter = new TransactionsAdapter(UserTransactionsActivity.this, R.layout.list_item_transaction, transactions);
				listViewTransactions.setAdapter(listAdapter);
			}
			hideProgress();
		}
	}

}
