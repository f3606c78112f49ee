package com.allator.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.allator.R;
import com.allator.beans.Gift;

/**
 * The lucky button's outcome, opened by BonusDetailsActivity (which has finished) with extras
 * "bonusId" (the lucky-button bonus) and "gift", absent when nothing was won. next() leads to the
 * won present, or back to the lucky-button bonus to try again.
 */
public class FortuneLoadActivity extends BaseActivity {

    private int bonusId;
    private Gift gift;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fortune_load);
        bonusId = getIntent().getIntExtra("bonusId", 0);
        gift = getIntent().getParcelableExtra("gift");

        TextView textViewCaption = findViewById(R.id.textViewCaption);
        Button buttonNext = findViewById(R.id.buttonNext);
        if (gift != null) {
            textViewCaption.setText(R.string.fortune_won);
            ((TextView) findViewById(R.id.textViewTitle)).setText(gift.getTitle());
            if (gift.getImage() != null) {
                Glide.with(this).load(gift.getImage()).into((ImageView) findViewById(R.id.imageViewGift));
            }
            buttonNext.setText(R.string.jump_to_bonus);
        } else {
            textViewCaption.setText(R.string.fortune_lost);
            buttonNext.setText(R.string.try_again);
        }
    }

    public void next(View view) {
        Intent intent;
        if (gift != null) {
            // The prize is a not yet activated present of the user, like a row of "my presents".
            intent = new Intent(this, BonusTransactDetailsActivityWB.class);
            intent.putExtra("bonusId", gift.getBonusId());
            intent.putExtra("transaction_num", String.valueOf(gift.getTransactionNum()));
        } else {
            intent = new Intent(this, BonusDetailsActivity.class);
            intent.putExtra("bonusId", bonusId);
        }
        intent.putExtra("isFortune", true);
        startActivity(intent);
        finish();
    }
}
