/*
 * Turns each Transaction into a list row with a title, an info line of dates and statuses, and
 * either a value text or a status image. The constructor builds the date formats and a type map
 * read once through DaoUtils. getView picks the texts by the transaction type id and, for receipt
 * charges, by the receipt's status and error ids. For some receipt errors the row shows a rephoto
 * layout whose click stores the transaction and opens PhotoTutorialActivityEnter.
 */
package com.allator.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.allator.R;
import com.allator.beans.Receipt;
import com.allator.beans.Transaction;
import com.allator.beans.TransactionType;
import com.allator.dao.DaoUtils;
import com.allator.ui.activities.PhotoTutorialActivityEnter;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TransactionsAdapter extends ArrayAdapter<Transaction> {

    private List<Transaction> list;
    private Context context;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    /**
     * Transaction types keyed by id, filled once in the constructor and used only for the titles
     * of type ids 15 and 16.
     */
    private Map<Integer, TransactionType> typesMap;

    public TransactionsAdapter(Context context, int resource, List<Transaction> list) {
        super(context, resource, list);
        this.list = list;
        this.context = context;
        // Long dates use the Russian locale, with its month names swapped for the localized_months
        // resource array, so the month words come from resources while the rest of the pattern
        // follows that locale.
        Locale locale = new Locale("ru");
        this.dateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.LONG,locale);
        String[] localizedMonths = context.getResources().getStringArray(R.array.localized_months);
        DateFormatSymbols dateFormatSymbols = DateFormatSymbols.getInstance(locale);
        dateFormatSymbols.setMonths(localizedMonths);
        this.dateFormat.setDateFormatSymbols(dateFormatSymbols);
        // Time uses the default locale and a 24-hour clock, e.g. 14:05:09.
        this.timeFormat = new SimpleDateFormat("HH:mm:ss");
        this.typesMap = new HashMap<Integer, TransactionType>();
        // Types are read only here, so a type added later is not seen until a new adapter is
        // built; a repeated id keeps the last type read.
        List<TransactionType> types = DaoUtils.readTransactionTypes();
        for (TransactionType type : types) {
            this.typesMap.put(type.getId(), type);
        }
    }

    /**
     * Fills one row; the view may be recycled from another position, so the texts and visibilities
     * it shows are set again on each call.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.list_item_transaction, null, false);
        }

        TextView titleTextView = convertView.findViewById(R.id.textViewTitle);
        TextView infoTextView = convertView.findViewById(R.id.textViewInfo);
        TextView typeTextView = convertView.findViewById(R.id.textViewType);
        ImageView typeImageView = convertView.findViewById(R.id.imageViewType);
        View rephotoLayout = convertView.findViewById(R.id.layoutRephoto);

        // Defaults for type ids that no case matches: empty title and info, no value and no
        // receipt, which ends in the mail image below.
        String title = "";
        String info = "";
        String type = null;
        Receipt receipt = null;
        // Hidden up front because a recycled row may still show it from an earlier transaction.
        rephotoLayout.setVisibility(View.GONE);

        final Transaction transaction = list.get(position);
        switch (transaction.getTransactionTypeId()) {
            case 1: // + charging
            case 2: // + charging
                receipt = transaction.getReceipt();
                if (receipt != null) {
                    if(transaction.getTransactionTypeId() == 1) {
                        title = context.getString(R.string.charge_for_buying);
                    } else {
                        title = context.getString(R.string.offers_charging);
                    }
                    // Place, sum and value are added only for a processed receipt (status 6) with
                    // a place; e.g. status 6 with no place keeps the bare title and leaves type
                    // null, yet the status-6 check below still shows the value text.
                    if (transaction.getPlace() != null && receipt.getStatusId() == 6) {
                        title += context.getString(R.string.in)+transaction.getPlace().getTitle()+", "+receipt.getSum()+context.getString(R.string.currency);
                        type = "" + transaction.getTrValue();
                    }
                    // Status picks the info line: 6 uses the purchase date, 2 the creation date,
                    // and any other status replaces the title with not_charged and appends the
                    // receipt error when there is one.
                    int statusId = receipt.getStatusId();
                    if (statusId == 6) { // чек обработан
                        info = createDate(receipt.getPurchased()) + "\r\n" + receipt.getReceiptStatus();
                    } else if (statusId == 2) { // чек не обработан
                        info = createDate(transaction.getCreated()) + "\r\n" + receipt.getReceiptStatus();
                    } else { // чек не заряжен
                        title = context.getString(R.string.not_charged);
                        info = createDate(transaction.getCreated()) + (receipt.getReceiptError() != null ? "\r\n" + receipt.getReceiptError() : "");
                    }
                    // these errors ask the user to photograph the receipt again
                    if (receipt.getErrorId() == 1 || receipt.getErrorId() == 8 || receipt.getErrorId() == 13) {
                        // Hidden transactions never get the rephoto layout, even with a matching
                        // error.
                        if (!transaction.isHide()) {
                            rephotoLayout.setVisibility(View.VISIBLE);
                            // The transaction rides on the view under a keyed tag and is read back
                            // on click, so the listener acts on the row last bound to this view.
                            rephotoLayout.setTag(R.id.transaction, transaction);
                            rephotoLayout.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Acts only when the layout's plain tag is the string button;
                                    // that tag is separate from the keyed transaction tag set
                                    // above.
                                    if (((String) v.getTag()).equals("button")) {
                                        // Hides the layout at once, stores the tagged transaction
                                        // through DaoUtils, then opens the photo tutorial with its
                                        // receipt id as the receiptId extra.
                                        v.setVisibility(View.GONE);
                                        Transaction tagged = (Transaction) v.getTag(R.id.transaction);
                                        DaoUtils.storeTransaction(tagged);
                                        Intent intent = new Intent(context, PhotoTutorialActivityEnter.class);
                                        intent.putExtra("receiptId", tagged.getReceiptId());
                                        context.startActivity(intent);
                                    }
                                }
                            });
                        }
                    }
                } else {
                    // No receipt yet: only the in_processing title is set, so the row falls
                    // through to the mail image.
                    title = context.getString(R.string.in_processing);
                }
                break;
            case 3: // - charging
                // Title grows in steps: with place and receipt it reads cancel text, in, place
                // title, comma, sum and currency; the info date is set only when a receipt exists.
                title = context.getString(R.string.cancel_charging);
                if (transaction.getPlace() != null) {
                    title = title + context.getString(R.string.in) + transaction.getPlace().getTitle();
                }
                if (transaction.getReceipt() != null) {
                    title = title + ", "+transaction.getReceipt().getSum() + context.getString(R.string.currency);
                    info = createDate(transaction.getReceipt().getPurchased());
                }
                type = "" + transaction.getTrValue();
                break;
                
            case 6: // bonus
                if (transaction.getBonus() != null) {
                    title = transaction.getBonus().getTitle();
                }
                info = createDate(transaction.getCreated());
                type = "" + transaction.getTrValue();
                break;
            case 7: // + bonus
                title = context.getString(R.string.refund);
                if (transaction.getBonus() != null) {
                    title += transaction.getBonus().getTitle();
                }
                info = createDate(transaction.getCreated());
                type = "" + transaction.getTrValue();
                break;
            case 8: // - parking
                title = context.getString(R.string.parking_payment);
                info = createDate(transaction.getCreated());
                type = "" + transaction.getTrValue();
                break;
            case 9: // + parking
                title = context.getString(R.string.parking_payment_cancel);
                info = createDate(transaction.getCreated());
                type = "" + transaction.getTrValue();
                break;
            case 10: // + HandyCorrection
            case 11: // - HandyCorrection
                title = context.getString(R.string.handy_correction);
                info = createDate(transaction.getCreated());
                type = "" + transaction.getTrValue();
                break;
            case 5: // event
                if (transaction.getEvent() != null) {
                    title = transaction.getEvent().getTitle();
                }
                info = createDate(transaction.getCreated());
                type = "" + transaction.getTrValue();
                break;
            case 15:
            case 16:
                // Types 15 and 16 take their title from the type map read in the constructor.
                title = typesMap.get(transaction.getTransactionTypeId()).getTitle();
                info = createDate(transaction.getCreated());
                type = "" + transaction.getTrValue();
                break;
        }

        titleTextView.setText(title);
        infoTextView.setText(info);

        // Value text wins when a value was set or the receipt is processed; otherwise an image
        // stands in for it.
        if (type != null || (receipt != null  && receipt.getStatusId() == 6)) {
            typeTextView.setVisibility(View.VISIBLE);
            typeImageView.setVisibility(View.GONE);
            typeTextView.setText(type);
        } else {
            if(receipt != null) {
                typeTextView.setVisibility(View.GONE);
                typeImageView.setVisibility(View.VISIBLE);
                // Status 2 shows the mail image. Every other status is not charged, as in the
                // title above, and shows the alert image.
                switch (receipt.getStatusId()) {
                    case 2: // чек не обработан
                        typeImageView.setImageResource(R.drawable.mail);
                        break;
                    case 7: // чек не заряжен
                    default:
                        typeImageView.setImageResource(R.drawable.alert);
                        break;
                }

            } else {
                // No receipt and no value, as for in-processing rows or unmatched type ids: mail
                // image.
                typeTextView.setVisibility(View.GONE);
                typeImageView.setVisibility(View.VISIBLE);
                typeImageView.setImageResource(R.drawable.mail);
            }

        }

        return convertView;
    }

    /**
     * Joins the long date and the 24-hour time with one space, reusing the two shared format
     * fields on every call.
     */
    private String createDate(Date date) {
        return dateFormat.format(date) + " " + timeFormat.format(date);
    }
}
