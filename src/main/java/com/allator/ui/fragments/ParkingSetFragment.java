/*
 * Shows a saved parking spot: the place number, its level as a coloured badge, when the car was
 * left and how long ago, plus a reset button and a route request. onCreateView reads the two
 * argument strings that setData stored, inflates the layout and passes them to fillUISet before it
 * wires the buttons. The route button asks ParkingLoader for the lift of num. The answer comes
 * back as a GetLift local broadcast, which LiftReceiver turns into a MainActivity start on the map
 * tab. The receiver is registered with each new view and unregistered in onDestroyView.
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
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.allator.R;
import com.allator.loaders.ActionsEnum;
import com.allator.loaders.ParkingLoader;
import com.allator.ui.activities.DefaultActivity;
import com.allator.ui.activities.MainActivity;
import com.allator.ui.utils.TabEnum;
import com.allator.ui.utils.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shows a saved parking spot. setData must run before the fragment is added: it keeps num and
 * numUpdated in the arguments, which fillUISet reads back while the view is being built, also in a
 * fragment the system makes again.
 */
public class ParkingSetFragment extends Fragment {
    /**
     * Copies of the "num" and "numUpdated" arguments; num is still read by the route button and by
     * LiftReceiver after the view is built.
     */
    private String num, numUpdated;
    private LiftReceiver liftReceiver;
    /**
     * Root of the inflated layout; fillUISet finds all its views through it, so it must be set
     * before fillUISet runs.
     */
    private View view;
    private DefaultActivity parentActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast has no check, so the host activity must be a DefaultActivity or this throws
        // ClassCastException.
        parentActivity = (DefaultActivity) getActivity();
        // getArguments() is null unless setData ran first, and then this line throws.
        num = getArguments().getString("num");
        numUpdated = getArguments().getString("numUpdated");
        view = inflater.inflate(R.layout.fragment_parking_set, container, false);
        view.findViewById(R.id.buttonParkingRoute).setVisibility(View.GONE);
        // fillUISet runs before the reset listener below is set, so that listener replaces the one
        // fillUISet put on the same button.
        fillUISet(num, numUpdated);

        Button reset = view.findViewById(R.id.buttonReset);
        Utils.setWidth(parentActivity, reset);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keys are removed before the broadcast, so any CheckParking receiver that
                // reads them already sees no saved spot.
                Utils.removeKey(getContext(), "parkingNumber");
                Utils.removeKey(getContext(), "parkingTimestamp");
                Intent intent = new Intent(ActionsEnum.CheckParking.name());
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        });

        Button buttonRoute = view.findViewById(R.id.buttonParkingRoute);
        buttonRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The progress stays shown until LiftReceiver gets the GetLift broadcast and hides
                // it.
                parentActivity.showProgress(true);
                ParkingLoader parkingLoader = new ParkingLoader(getContext());
                parkingLoader.getLift(num);
            }
        });

        // Registered on each onCreateView and removed in onDestroyView, so a receiver exists only
        // while this view does.
        liftReceiver = new LiftReceiver();
        IntentFilter intentFilterLiftLoader = new IntentFilter(ActionsEnum.GetLift.name());
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(liftReceiver, intentFilterLiftLoader);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(liftReceiver);
    }

    private void fillUISet(String num, String numUpdated) {
        // num ends with a one-digit level; the character before the level is skipped, and the rest
        // is the place number. For example "123-2" gives level "2" and number "123". A last
        // character that is not a digit makes Integer.valueOf throw NumberFormatException, and a
        // num shorter than two characters makes substring throw.
        String levelStr = num.substring(num.length() - 1, num.length());
        int level = Integer.valueOf(levelStr);
        TextView textViewLevel = view.findViewById(R.id.textViewLevel);
        textViewLevel.setText(levelStr);
        TextView textViewNumber = view.findViewById(R.id.textViewNumber);
        textViewNumber.setText(num.substring(0, num.length() - 2));
        TextView textViewStart = view.findViewById(R.id.textViewStart);

        // numUpdated is parsed as day.month.year hours:minutes:seconds in the device's default
        // time zone; tformat prints only the hours and minutes of the same instant.
        DateFormat dformat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        DateFormat tformat = new SimpleDateFormat("HH:mm");

        Locale locale = new Locale("ru");
        TimeZone timeZone = TimeZone.getTimeZone("UTC");

        Date start = null;
        try {
            start = dformat.parse(numUpdated);
            // The start line is built from the weekday name, the day of month and the month name
            // in Russian, then "в" and the time. If numUpdated cannot be parsed, start stays null,
            // the stack trace is printed and textViewStart keeps the layout's text.
            Calendar cstart = Calendar.getInstance(new Locale("ru"));
            cstart.setTime(start);
            textViewStart.setText(String.format(locale, "%s %d %s в %s",
                    cstart.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale),
                    cstart.get(Calendar.DAY_OF_MONTH),
                    cstart.getDisplayName(Calendar.MONTH, Calendar.LONG, locale),
                    tformat.format(start)));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        TextView textViewEnd = view.findViewById(R.id.textViewEnd);
        Calendar elapsed = Calendar.getInstance(new Locale("ru"));
        Date now = new Date();

        // The elapsed milliseconds are read as a date at the epoch in UTC, so HOUR_OF_DAY and
        // MINUTE give the duration. For example, 2 h 5 min shows "2 час. 5 мин.". Hours wrap every
        // 24, so 26 h shows as 2. An unreadable start leaves the layout's text.
        if (start != null) {
            // A start later than now gives negative millis, which falls before the epoch, so a
            // start 5 minutes ahead shows as 23 h 55 min.
            long millis = now.getTime() - start.getTime();
            elapsed.setTime(new Date(millis));
            elapsed.setTimeZone(timeZone);

            textViewEnd.setText(String.format(locale, "%d %s %d %s", elapsed.get(Calendar.HOUR_OF_DAY), "час.", elapsed.get(Calendar.MINUTE), "мин."));
        }

        // Levels 1, 2 and 3 each get their own background; any other level keeps the layout's
        // background.
        switch (level) {
            case 1:
                textViewLevel.setBackgroundResource(R.drawable.rounded_rect_solid_green);
                break;
            case 2:
                textViewLevel.setBackgroundResource(R.drawable.rounded_rect_solid_brown);
                break;
            case 3:
                textViewLevel.setBackgroundResource(R.drawable.rounded_rect_rbig_baccent_saccent);
                break;
        }
        // This listener lasts only until onCreateView sets its own on the same button right after
        // fillUISet returns.
        Button reset = view.findViewById(R.id.buttonReset);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ParkingLoader parkingLoader = new ParkingLoader(getContext());
                parkingLoader.reset();
            }
        });
    }

    /**
     * The keys must match the "num" and "numUpdated" names that onCreateView reads.
     */
    public void setData(String parkingNumber, String parkingTimestamp) {
        Bundle args = new Bundle();
        args.putString("num", parkingNumber);
        args.putString("numUpdated", parkingTimestamp);
        setArguments(args);
    }

    private class LiftReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extras carry the map code and floor from the broadcast plus num; a missing floor
            // extra becomes 0.
            Intent i = new Intent(parentActivity, MainActivity.class);
            i.putExtra("tab", TabEnum.Map.name());
            i.putExtra("routeTo", true);
            i.putExtra("parkingMapCode", intent.getStringExtra("mapcode"));
            i.putExtra("parkingFloor", intent.getIntExtra("floor", 0));
            i.putExtra("parkingNumber", num);
            startActivity(i);
            // Hides the progress that the route button showed.
            parentActivity.hideProgress();
        }
    }
}
