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

/**
 * Converts between the two balances. The seek bar picks a share of the source balance, and
 * convert() sends the computed amount with the chosen direction.
 */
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
    private boolean selectedLeft = true;
    private int progress;
    /**
     * Counts the account loads still pending. tryToInitSum only recomputes when it reaches 0,
     * after both UserInfo and RkeeperInfo have arrived. Reset to 2 before each pair of loads.
     */
    private int loaded = 2;
    private int convertingSum;
    private AnimatorSet oan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convert);
        ButterKnife.bind(this);

        // Unregistered in onDestroy, so main-thread events still reach this screen while it is
        // paused.
        EventBus.getDefault().register(this);

        loader = new UserInfoLoader(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        init();

        ivUpdated = findViewById(R.id.ivUpdated);

        // Rebuilt on every resume. Alpha and both scales run from 0 to 1 over 600 ms, and the icon
        // is set GONE again when the set ends.
        oan = new AnimatorSet();
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(ivUpdated, View.ALPHA, 0.0f, 1.0f);
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(ivUpdated, View.SCALE_X, 0.0f, 1.0f);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(ivUpdated, View.SCALE_Y, 0.0f, 1.0f);
        oan.setDuration(600);
        oan.setInterpolator(new AccelerateDecelerateInterpolator());
        oan.playTogether(alphaAnimator, scaleXAnimator, scaleYAnimator);
        oan.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ivUpdated.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Runs on every resume. It re-reads the slider, resets the load counter, switches to the left
     * direction and requests both accounts again.
     */
    private void init() {
        progress = sbConvert.getProgress();

        sbConvert.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                progress = value;

                initSum();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        loaded = 2;

        // initSum does nothing here until both infos are non-null, so this only sets labels and
        // direction on the first pass.
        onLeft();

        loader.loadAccount2();
        loader.loadRkeeperAccount(this);
    }

    /**
     * progress is used as a percent. Left: the first amount is round(balance / 100 * progress) and
     * the second is that times price, truncated. For example, balance 1000, progress 25, price 0.5
     * gives 250 and 125. Right: rkeeper balance 800, progress 50, price 2 shows 400 in tvSumBalls
     * and 200 in tvSumRubs.
     */
    private void initSum() {
        if (userInfo != null && rkeeperInfo != null) {

            if (selectedLeft) {
                // balance * progress
                convertingSum = (int) Math.round(userInfo.getBalance() / 100.0 * progress);

                // sum * price
                double b = convertingSum * rkeeperInfo.getPrice();
                tvSumRubs.setText(String.format(getString(R.string.rub), (int) b));
                tvSumBalls.setText("" + convertingSum);
                // Overwrites the slider amount, so convert() sends the truncated product rather
                // than the value shown in tvSumBalls.
                convertingSum = (int) b;
            } else {
                double a = rkeeperInfo.getBalance() / 100.0;
                // balance * progress
                double b = a * progress;

                int val = (int) Math.round(b);
                tvSumBalls.setText(String.format(getString(R.string.rub), val));

                // (balance * progress) / price
                int c = (int) Math.round((a * progress) / rkeeperInfo.getPrice());
                tvSumRubs.setText("" + c);

                convertingSum = c;
            }

            tvText.setText(rkeeperInfo.getText());
        }
    }

    @Override
    public void back(View v) {
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        back(null);
    }

    @OnClick(R.id.btConvert)
    public void convert() {
        showProgress(true);

        // Sends whatever initSum last stored. Before the first computation that is 0.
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
        loaded--;
        // The switch mirrors getConvertBonusRub() != 0. Toggling stores 1 or 0 and sends it
        // through updateConvert. The listener is replaced on every UserInfo event.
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
        loaded--;

        tryToInitSum();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConvert(Transaction transaction) {
        hideProgress();
        // Both accounts are reloaded after a conversion. Resetting the counter keeps the sums
        // stale until both new results have arrived.
        loaded = 2;
        loader.loadAccount2();
        loader.loadRkeeperAccount(this);
        animateUpdated();
    }

    private void tryToInitSum() {
        if (loaded == 0) {
            initSum();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    /**
     * The view is made visible after start, and the end listener hides it again.
     */
    private void animateUpdated() {
        if (ivUpdated == null)
            return;

        oan.start();
        ivUpdated.setVisibility(View.VISIBLE);
    }
}
