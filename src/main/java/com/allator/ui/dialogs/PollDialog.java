package com.allator.ui.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RatingBar;

import androidx.appcompat.app.AppCompatActivity;

import com.allator.R;
import com.allator.events.Event;
import com.allator.events.EventEnum;
import com.allator.loaders.QuestionsLoader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The poll that follows a sent receipt: asked with poll/get (QuestionsLoader, answered as a
 * POLL_GET Event); when the server has one, its title and the shop show with a rating bar, and OK
 * sends the rating (poll/rate, POLL_RATE). The receipt's screen finishes once there is no poll, the
 * rating went, or the poll was cancelled; a refused rating leaves the poll open (BaseHandler shows
 * why).
 */
public class PollDialog extends AppmallDialog {

    private AppCompatActivity activity;
    private String receiptId;
    private RatingBar ratingBar;

    /** Tells that the receipt went; its OK asks the receipt's poll. */
    public static void afterSent(AppCompatActivity activity, String receiptId) {
        AppmallDialog dialog = new AppmallDialog();
        Bundle args = new Bundle();
        args.putString("caption", activity.getString(R.string.message));
        args.putString("description", activity.getString(R.string.bill_sent_message));
        dialog.setArguments(args);
        dialog.setOkListener(view -> {
            dialog.dismiss();
            ask(activity, receiptId);
        });
        dialog.show(activity.getSupportFragmentManager(), "dialog");
    }

    public static void ask(AppCompatActivity activity, String receiptId) {
        PollDialog dialog = new PollDialog();
        dialog.activity = activity;
        dialog.receiptId = receiptId;
        EventBus.getDefault().register(dialog);
        QuestionsLoader.pollGet(activity, receiptId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPoll(Event event) {
        Bundle poll = event.getBundle();
        if (event.getType() == EventEnum.POLL_GET && poll != null) {
            Bundle args = new Bundle();
            args.putString("caption", poll.getString("title"));
            args.putString("description", poll.getString("shop"));
            args.putString("okTitle", activity.getString(R.string.send));
            args.putString("cancelTitle", activity.getString(R.string.cancel));
            setArguments(args);
            setOkListener(v -> QuestionsLoader.pollRate(activity, poll.getInt("id"), (int) ratingBar.getRating(), receiptId, null));
            show(activity.getSupportFragmentManager(), "poll");
        } else if (event.getType() == EventEnum.POLL_GET) {
            done();
        } else if (poll == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        ratingBar = new RatingBar(getContext());
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        view.addView(ratingBar, 2, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // the screen's width, so that the five stars and both buttons' words fit
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        done();
    }

    private void done() {
        EventBus.getDefault().unregister(this);
        activity.finish();
    }
}
