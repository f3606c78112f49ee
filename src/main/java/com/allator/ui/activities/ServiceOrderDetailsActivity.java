/*
 * Shows one service order, loaded by id, either as an editable booking form or as a read-only
 * summary. onCreate registers four local broadcast receivers and reads orderId, then init asks
 * ServiceOrderLoader to load the order; ServiceOrderReceiver reads the order and its place from
 * the local database through DaoUtils and calls fillUI. If the place record is missing, fillUI
 * starts AppmallService to fetch it and PlaceDetailsLoadedReceiver calls fillUI again once it
 * arrives. Booking and cancelling go through the loader and finish in their receivers, which store
 * or delete the local order and switch between form and summary. The shared Calendar booked
 * collects the date and time chosen in the picker dialogs until book copies it into the order.
 */
package com.allator.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.allator.R;
import com.allator.beans.PlaceDetails;
import com.allator.beans.ServiceOrderDetails;
import com.allator.dao.DaoUtils;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.AppmallService;
import com.allator.loaders.ServiceOrderLoader;
import com.allator.ui.InterchangeListener;
import com.allator.ui.dialogs.AppmallDialog;
import com.allator.ui.dialogs.DatePickerDialog;
import com.allator.ui.dialogs.TimePickerDialog;
import com.allator.ui.utils.RuPhoneTextWatcher;
import com.allator.ui.utils.TabEnum;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServiceOrderDetailsActivity extends BaseActivity {

    /**
     * Place the order belongs to; null until read from the database, and a null here makes fillUI
     * request it from AppmallService.
     */
    private PlaceDetails placeDetails;
    /**
     * Order id taken from the launch intent extra "orderId" (0 when absent) and carried across
     * recreation by onSaveInstanceState.
     */
    private int orderId;
    /**
     * Set by ServiceOrderReceiver; book, bookCancel, routeTo, tryCall and the other receivers
     * dereference it, so they depend on the load broadcast having arrived first.
     */
    private ServiceOrderDetails orderDetails;
    private ServiceOrderLoader loader;
    @BindView(R.id.editTextPhone)
    EditText editTextPhone;
    @BindView(R.id.spinnerDate)
    TextView spinnerDate;
    @BindView(R.id.spinnerTime)
    TextView spinnerTime;
    @BindView(R.id.spinnerDateLayout)
    View spinnerDateLayout;
    @BindView(R.id.spinnerTimeLayout)
    View spinnerTimeLayout;
    @BindView(R.id.editTextPeopleCount)
    EditText editTextPeopleCount;
    @BindView(R.id.editTextComment)
    EditText editTextComment;
    @BindView(R.id.textViewPhone)
    TextView textViewPhone;
    @BindView(R.id.spinnerDateView)
    TextView spinnerDateView;
    @BindView(R.id.spinnerTimeView)
    TextView spinnerTimeView;
    @BindView(R.id.textViewPeopleCount)
    TextView textViewPeopleCount;
    @BindView(R.id.textViewComment)
    TextView textViewComment;
    @BindView(R.id.textViewServiceDescriptionEdit)
    TextView textViewServiceDescriptionEdit;
    @BindView(R.id.textViewServiceDescriptionView)
    TextView textViewServiceDescriptionView;

    /**
     * fillUIEdit and fillUIView each show one of these two roots and hide the other.
     */
    @BindView(R.id.serviceEditRoot)
    View serviceEditRoot;
    @BindView(R.id.serviceViewRoot)
    View serviceViewRoot;
    @BindView(R.id.routeLayout)
    View routeLayout;

    private RuPhoneTextWatcher watcher;
    private ServiceOrderReceiver loadOrderReceiver;
    private ServiceBookReceiver bookReceiver;
    private ServiceCancelReceiver cancelReceiver;
    private PlaceDetailsLoadedReceiver placeReceiver;

    /**
     * Starts at the current time; the date and time dialogs overwrite fields in it, and book
     * copies its time into the order.
     */
    private Calendar booked = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_details);
        ButterKnife.bind(this);
        loader = new ServiceOrderLoader();

        // All receivers are registered before init starts the load, so the reply broadcast already
        // has a listener.
        loadOrderReceiver = new ServiceOrderReceiver();
        IntentFilter filter = new IntentFilter(ActionsEnum.LoadServiceOrderDetails.name());
        LocalBroadcastManager.getInstance(this).registerReceiver(loadOrderReceiver, filter);

        bookReceiver = new ServiceBookReceiver();
        filter = new IntentFilter(ActionsEnum.BookService.name());
        LocalBroadcastManager.getInstance(this).registerReceiver(bookReceiver, filter);

        cancelReceiver = new ServiceCancelReceiver();
        filter = new IntentFilter(ActionsEnum.CancelService.name());
        LocalBroadcastManager.getInstance(this).registerReceiver(cancelReceiver, filter);

        placeReceiver = new PlaceDetailsLoadedReceiver();
        filter = new IntentFilter(ActionsEnum.LoadPlaceDetails.name());
        LocalBroadcastManager.getInstance(this).registerReceiver(placeReceiver, filter);

        // A first launch reads the id from the intent; a recreated activity reads the copy saved
        // in onSaveInstanceState.
        if (savedInstanceState == null) {
            orderId = getIntent().getIntExtra("orderId", 0);
        } else {
            orderId = savedInstanceState.getInt("orderId");
        }
        init();
    }

    private void init() {
        // On a fresh instance orderDetails is still null here, so the branch that starts the
        // loader is the one taken from onCreate.
        if (orderDetails != null) {
            try {
                // If the query throws, the error message is shown and fillUI still runs with a
                // null place, which then requests it from the service.
                placeDetails = DaoUtils.getDbHelper().getPlaceDetailsDao().queryForId(orderDetails.getPlaceId());
            } catch (Exception e) {
                showMessage(getString(R.string.error), getString(R.string.request_to_developer));
            }
            fillUI(orderDetails, placeDetails);
        } else {
            showProgress(true);
            loader.loadDetails(this, orderId);
        }
    }

    private void fillUI(ServiceOrderDetails orderDetails, PlaceDetails placeDetails) {
        // Progress stays visible until PlaceDetailsLoadedReceiver receives LoadPlaceDetails and
        // calls fillUI again with the fetched place.
        if (placeDetails == null) {
            // show progress, wait broadcast
            showProgress(true);
            Intent intent = new Intent(this, AppmallService.class);
            intent.setAction(ActionsEnum.LoadPlaceDetails.name());
            intent.putExtra("placeId", orderDetails.getPlaceId());
            startService(intent);
        } else {
            ImageView imageViewTitle = findViewById(R.id.imageViewTitle);
            Glide.with(this).load(orderDetails.getImageLarge()).into(imageViewTitle);

            TextView textView = findViewById(R.id.textViewBonusTitle);
            textView.setText(orderDetails.getTitle());

            textView = findViewById(R.id.textViewPlaceTitle);
            textView.setText(placeDetails.getTitle());

            textView = findViewById(R.id.textViewMapcode);
            // Falls back to the place number when the place has no mapcode.
            textView.setText(placeDetails.getMapcode() == null ? placeDetails.getPlaceNum() : placeDetails.getMapcode());

            textView = findViewById(R.id.textViewWorkTime);
            textView.setText(placeDetails.getHours());

            // The form appears when booked is 0, or when booked is 1 with status 3 or 4; for
            // example booked 1 with status 2 gets the read-only summary instead.
            if (orderDetails.getBooked() == 0 || (orderDetails.getBooked() == 1 && (orderDetails.getStatusId() == 3 || orderDetails.getStatusId() == 4))) {
                textViewServiceDescriptionEdit.setText(orderDetails.getDescription());
                Linkify.addLinks(textViewServiceDescriptionEdit, Linkify.PHONE_NUMBERS);
                // With showform 0 the form is hidden and only the linkified description remains.
                if (orderDetails.getShowform() != 0) {
                    fillUIEdit();
                } else {
                    serviceEditRoot.setVisibility(View.GONE);
                }
            } else {
                fillUIView();
            }
        }
    }

    private void fillUIEdit() {
        serviceViewRoot.setVisibility(View.GONE);
        serviceEditRoot.setVisibility(View.VISIBLE);
        // Puts the cursor after the three-character prefix.
        editTextPhone.setSelection(3);
        // On the first press the field is reset to "+7(" with the cursor after it; later presses
        // leave the text alone, and returning false lets the EditText handle the touch as usual.
        editTextPhone.setOnTouchListener(new View.OnTouchListener() {
            boolean first = true;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (first) {
                        editTextPhone.setText("+7(");
                        editTextPhone.setSelection(3);
                        first = false;
                    }
                }
                return false;
            }
        });
        watcher = new RuPhoneTextWatcher(editTextPhone);
        editTextPhone.addTextChangedListener(watcher);
        editTextPhone.requestFocus();
    }

    private void fillUIView() {
        textViewServiceDescriptionEdit.setVisibility(View.GONE);
        // Without a mapcode the route entry is hidden.
        if (placeDetails.getMapcode() == null) {
            routeLayout.setVisibility(View.GONE);
        }
        serviceEditRoot.setVisibility(View.GONE);
        serviceViewRoot.setVisibility(View.VISIBLE);
        textViewPhone.setText(orderDetails.getPhone());
        textViewComment.setText(orderDetails.getComment());
        String peopleCount = "";
        // A person count of 0 is shown as an empty field.
        if (orderDetails.getPersonCount() != 0) {
            peopleCount = String.valueOf(orderDetails.getPersonCount());
        }
        textViewPeopleCount.setText(peopleCount);

        // Dates use Russian month names, while the time below uses the default locale's 24-hour
        // HH:mm.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", new Locale("ru"));
        spinnerDateView.setText(dateFormat.format(orderDetails.getTimeBooked()));

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        spinnerTimeView.setText(timeFormat.format(orderDetails.getTimeBooked()));
        textViewServiceDescriptionView.setText(orderDetails.getDescription());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the id is saved, so a recreated activity reloads the order and place from scratch.
        outState.putInt("orderId", orderId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the same four receivers that onCreate registered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loadOrderReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(placeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bookReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelReceiver);
    }

    @Override
    public void onBackPressed() {
        back(null);
    }

    @OnClick(R.id.buttonBook)
    public void book() {
        // The phone drops its first three characters, the "+7(" prefix, then keeps only digits:
        // "+7(912) 345-67-89" becomes "9123456789".
        orderDetails.setTimeBooked(booked.getTime());
        String phone = editTextPhone.getText().toString().substring(3, editTextPhone.getText().toString().length()).replaceAll("[^0-9]", "");
        orderDetails.setPhone(phone);
        String peopleCount = editTextPeopleCount.getText().toString();
        // Empty or non-numeric input leaves the person count at 0 after printing the stack trace.
        int count = 0;
        try {
            count = Integer.parseInt(peopleCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        orderDetails.setPersonCount(count);
        orderDetails.setComment(editTextComment.getText().toString());
        // The result comes back as a BookService broadcast handled by ServiceBookReceiver.
        loader.bookServiceOrder(this, orderDetails);
    }


    @OnClick(R.id.buttonBookCancel)
    public void bookCancel() {
        // Cancels by the order's server id; the result comes back as a CancelService broadcast
        // handled by ServiceCancelReceiver.
        loader.cancelOrder(this, orderDetails.getOrderId());
    }

    @OnClick(R.id.spinnerDateLayout)
    public void setDate() {
        showDateDialog();
    }

    @OnClick(R.id.spinnerTimeLayout)
    public void setTime() {
        showTimeDialog();
    }

    private void showDateDialog() {
        final SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy", new Locale("ru"));
        // The day passed to the dialog is one less than the calendar's day of month, and the month
        // is Calendar's zero-based value.
        int d = booked.get(Calendar.DAY_OF_MONTH) - 1;
        int m = booked.get(Calendar.MONTH);
        int y = booked.get(Calendar.YEAR);
        DatePickerDialog dialog = new DatePickerDialog(this, d, m, y, new InterchangeListener<int[]>() {
            @Override
            public void dataChanged(int[] data) {
                // The callback's data holds day, month and year in that order, written straight
                // into booked.
                booked.set(Calendar.DAY_OF_MONTH, data[0]);
                booked.set(Calendar.MONTH, data[1]);
                booked.set(Calendar.YEAR, data[2]);
                spinnerDate.setText(sdf.format(booked.getTime()));
            }
        });
        dialog.show();
    }

    private void showTimeDialog() {
        int h = booked.get(Calendar.HOUR_OF_DAY);
        int m = booked.get(Calendar.MINUTE);
        TimePickerDialog dialog = new TimePickerDialog(this, h, m, new InterchangeListener<int[]>() {
            @Override
            public void dataChanged(int[] data) {
                // Pads each part below 10 with a zero: hour 9 and minute 5 give "09:05", 14 and 30
                // give "14:30".
                String format = data[0] < 10 ? "0%d" : "%d";
                format += ":";
                format += data[1] < 10 ? "0%d" : "%d";
                String time = String.format(format, data[0], data[1]);
                spinnerTime.setText(time);
                // Only hour and minute are set; seconds and milliseconds keep whatever the
                // Calendar had when it was created.
                booked.set(Calendar.HOUR_OF_DAY, data[0]);
                booked.set(Calendar.MINUTE, data[1]);
            }
        });
        dialog.show();
    }

    @Override
    @OnClick(R.id.routeLayout)
    protected void routeTo() {
        // Opens MainActivity on the map tab with routing to the order's place, passing the order
        // id, a back-button flag and this activity's class name.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("tab", TabEnum.Map.name());
        intent.putExtra("routeTo", true);
        intent.putExtra("placeId", orderDetails.getPlaceId());
        intent.putExtra("orderId", orderDetails.getId());
        intent.putExtra("showBackButtonOnMap", true);
        intent.putExtra("activity", ServiceOrderDetailsActivity.class.getCanonicalName());
        startActivity(intent);
    }

    public void sos(View view) {
        Intent intent = new Intent(this, FeedbackActivity.class);
        startActivity(intent);
    }

    @OnClick({R.id.textViewServiceDescriptionEdit, R.id.textViewServiceDescriptionView})
    void clickDescription2() {
        tryCall();
    }

    private void tryCall() {
        // pick a phone number out of the description; no match ends in the catch below
        String phone = orderDetails.getDescription().replaceAll("[^0-9,]", "");
        // Matches an optional 7 or 8 followed by ten more characters from the stripped text, for
        // example "89123456789" out of "Call 8 (912) 345-67-89".
        Pattern pattern = Pattern.compile("[7-8]?..........");
        Matcher matcher = pattern.matcher(phone);
        matcher.find();
        try {
            MatchResult matchResult = matcher.toMatchResult();
            phone = matchResult.group();
            // "+7" goes before the last ten characters, in place of a leading 7 or 8: "9123456789",
            // "79123456789" and "89123456789" all become "+79123456789".
            phone = "+7" + phone.substring(phone.length() - 10);
            final AppmallDialog dialog = new AppmallDialog();
            Bundle args = new Bundle();
            args.putString("caption", getString(R.string.attention));
            // The dialog text names the place, so placeDetails must already be loaded here.
            String desc = String.format(getString(R.string.doCall), placeDetails.getTitle());
            args.putString("description", desc);
            args.putString("okTitle", getString(R.string.ok));
            args.putString("cancelTitle", getString(R.string.cancel));
            dialog.setArguments(args);
            final String tel = phone;
            // ACTION_CALL dials directly without a dialer confirmation and needs the CALL_PHONE
            // permission.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + tel));
                    startActivity(intent);
                    dialog.dismiss();
                }
            };
            dialog.setOkListener(listener);
            dialog.show(getSupportFragmentManager(), "dialog");
        } catch (Exception e) {
        }
    }

    /**
     * Runs on LoadServiceOrderDetails; if reading the database throws, the stack trace is printed
     * and the progress indicator stays up.
     */
    private class ServiceOrderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                orderDetails = DaoUtils.readServiceOrderDetails(orderId);
                placeDetails = DaoUtils.readPlaceDetails(orderDetails.getPlaceId());
                fillUI(orderDetails, placeDetails);
                hideProgress();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes the local order record, reports the cancelled order's server id and brings the
     * booking form back.
     */
    private class ServiceCancelReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            DaoUtils.deleteServiceOrderDetails(orderDetails);
            showMessage(getString(R.string.cancel_order_title), String.format(getString(R.string.cancel_order_message), orderDetails.getOrderId()));
            fillUIEdit();
        }
    }

    /**
     * Stores the server id from the broadcast's "orderId" extra (0 if absent), saves the order
     * locally and switches to the summary, which formats the time set in book.
     */
    private class ServiceBookReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            orderDetails.setOrderId(intent.getIntExtra("orderId", 0));
            DaoUtils.writeServiceOrderDetails(orderDetails);
            fillUIView();
            showMessage(getString(R.string.order_received_title), getString(R.string.order_received_message));
        }
    }

    /**
     * Reads the freshly fetched place from the DAO; if it is still null, fillUI starts another
     * fetch.
     */
    private class PlaceDetailsLoadedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                System.out.println("PlaceDetailsLoadedReceiver onReceive");
                RuntimeExceptionDao<PlaceDetails, Integer> placeDetailsDao = DaoUtils.getDbHelper().getPlaceDetailsDao();
                placeDetails = placeDetailsDao.queryForId(orderDetails.getPlaceId());
                fillUI(orderDetails, placeDetails);
                hideProgress();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
