/*
 * Shows a screen where a seek bar picks a percentage of one balance to convert into the other,
 * priced by a second account. Each resume runs init, which sets pendingLoads to 2 and asks the
 * loader for both accounts. The EventBus handlers onBalls and onRubs store each result and count
 * down, and the sums are drawn only once both have arrived. The tvLeft and tvRight tabs choose the
 * direction, and convert sends that direction with convertingSum. The resulting Transaction event
 * reloads both accounts and plays the icon animation. Events reach the screen from onCreate until
 * onDestroy, while it is registered on EventBus.
 */
package com.allator.ui.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.allator.R;
import com.allator.beans.RkeeperInfo;
import com.allator.beans.Transaction;
import com.allator.beans.UserInfo;
import com.allator.loaders.UserInfoLoader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConvertActivity extends BaseActivity {
    @BindView(R.id.tvLeft)
    TextView tvLeft;
    @BindView(R.id.tvRight)
    TextView tvRight;

    @BindView(R.id.tvTipBalls)
    TextView tvTipBalls;
    @BindView(R.id.tvTipRubs)
    TextView tvTipRubs;

    @BindView(R.id.tvSumBalls)
    TextView tvSumBalls;

    @BindView(R.id.tvSumRubs)
    TextView tvSumRubs;

    @BindView(R.id.tvText)
    TextView tvText;

    @BindView(R.id.sbConvert)
    SeekBar sbConvert;

    @BindView(R.id.swAuto)
    Switch swAuto;

    @BindView(R.id.ivUpdated)
    ImageView ivUpdated;

    private UserInfoLoader loader;
    private UserInfo userInfo;
    private RkeeperInfo rkeeperInfo;
    /**
     * True means a percentage of userInfo's balance is multiplied by the price; false means a
     * percentage of rkeeperInfo's balance is divided by it. Only onLeft and onRight change it.
     */
    private boolean selectedLeft = true;
    private int progress;
    /**
     * Counts the account results still awaited; initSum runs from the handlers only when it
     * reaches 0.
     */
    private int pendingLoads = 2;
    /**
     * Amount handed to convertRkeeperBonus: truncated rubles in left mode, rounded bonuses in
     * right mode. It is 0 until initSum has computed it.
     */
    private int convertingSum;
    private AnimatorSet updatedAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convert);
        ButterKnife.bind(this);

        EventBus.getDefault().register(this);

        loader = new UserInfoLoader(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // init runs on every resume, so returning to the screen reloads both accounts.
        init();

        ivUpdated = findViewById(R.id.ivUpdated);

        // The animator is rebuilt on each resume: icon alpha and both scales go from 0 to 1
        // together over 600 ms.
        updatedAnimator = new AnimatorSet();
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(ivUpdated, View.ALPHA, 0.0f, 1.0f);
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(ivUpdated, View.SCALE_X, 0.0f, 1.0f);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(ivUpdated, View.SCALE_Y, 0.0f, 1.0f);
        updatedAnimator.setDuration(600);
        updatedAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        updatedAnimator.playTogether(alphaAnimator, scaleXAnimator, scaleYAnimator);
        // animateUpdated makes the icon visible as the animation starts, and this hides it again
        // once the animation ends.
        updatedAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ivUpdated.setVisibility(View.GONE);
            }
        });
    }

    private void init() {
        // Picks up the bar's current position so that sums drawn before any drag use it.
        progress = sbConvert.getProgress();

        sbConvert.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                progress = value;

                // Fires for programmatic changes too; initSum draws nothing while either account
                // is still null.
                initSum();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Reset before both loads, so that tryToInitSum waits for both fresh results.
        pendingLoads = 2;

        // Each resume starts in the left direction.
        onLeft();

        loader.loadAccount2();
        loader.loadRkeeperAccount(this);
    }

    /**
     * Example, left mode: balance 250, progress 40 and price 1.5 give round(2.5 × 40) = 100 in
     * tvSumBalls, 150 rubles in tvSumRubs, and convertingSum 150. Right mode: balance 250 and
     * progress 40 give 100 rubles in tvSumBalls and round(100 / 1.5) = 67 in tvSumRubs, with
     * convertingSum 67.
     */
    private void initSum() {
        if (userInfo != null && rkeeperInfo != null) {

            if (selectedLeft) {
                // balance * progress
                convertingSum = (int) Math.round(userInfo.getBalance() / 100.0 * progress);

                // sum * price
                double rubles = convertingSum * rkeeperInfo.getPrice();
                // The cast truncates rather than rounds: 101 × 1.5 = 151.5 shows as 151.
                tvSumRubs.setText(String.format(getString(R.string.rub), (int) rubles));
                tvSumBalls.setText("" + convertingSum);
                // Replaces the bonus count with the truncated ruble amount, so convert sends
                // rubles in this mode.
                convertingSum = (int) rubles;
            } else {
                double onePercent = rkeeperInfo.getBalance() / 100.0;
                // balance * progress
                double rubles = onePercent * progress;

                int roundedRubles = (int) Math.round(rubles);
                // In this mode the two views swap roles: tvSumBalls shows rubles and tvSumRubs
                // shows bonuses, matching the tip texts set in onRight.
                tvSumBalls.setText(String.format(getString(R.string.rub), roundedRubles));

                // (balance * progress) / price
                int bonuses = (int) Math.round((onePercent * progress) / rkeeperInfo.getPrice());
                tvSumRubs.setText("" + bonuses);

                convertingSum = bonuses;
            }

            tvText.setText(rkeeperInfo.getText());
        }
    }

    @Override
    public void back(View v) {
        // Calls the superclass handler directly, so back and onBackPressed do not loop through
        // each other.
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        back(null);
    }

    @OnClick(R.id.btConvert)
    public void convert() {
        // The progress shown here is hidden only in onConvert.
        showProgress(true);

        loader.convertRkeeperBonus(this, selectedLeft, convertingSum);
    }

    @OnClick(R.id.tvLeft)
    public void onLeft() {
        tvLeft.setSelected(true);
        tvRight.setSelected(false);

        tvTipBalls.setText(R.string.convert_total_bonus);
        tvTipRubs.setText(R.string.convert_to_rubles_sum);

        selectedLeft = true;

        initSum();
    }

    @OnClick(R.id.tvRight)
    public void onRight() {
        tvLeft.setSelected(false);
        tvRight.setSelected(true);

        tvTipBalls.setText(R.string.convert_total_rubles);
        tvTipRubs.setText(R.string.convert_to_bonus_sum);

        selectedLeft = false;

        initSum();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBalls(UserInfo userInfo) {
        this.userInfo = userInfo;
        pendingLoads--;
        swAuto.setChecked(userInfo.getConvertBonusRub() != 0);
        swAuto.setOnCheckedChangeListener((button, checked) -> {
            this.userInfo.setConvertBonusRub(checked ? 1 : 0);
            loader.updateConvert(this.userInfo.getConvertBonusRub());
        });

        tryToInitSum();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRubs(RkeeperInfo rkeeperInfo) {
        this.rkeeperInfo = rkeeperInfo;
        pendingLoads--;

        tryToInitSum();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConvert(Transaction transaction) {
        hideProgress();
        pendingLoads = 2;
        loader.loadAccount2();
        loader.loadRkeeperAccount(this);
        animateUpdated();
    }

    private void tryToInitSum() {
        if (pendingLoads == 0) {
            initSum();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    private void animateUpdated() {
        // Guards against a missing icon.
        if (ivUpdated == null)
            return;

        updatedAnimator.start();
        ivUpdated.setVisibility(View.VISIBLE);
    }
}
