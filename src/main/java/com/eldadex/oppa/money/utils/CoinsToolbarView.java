package com.eldadex.oppa.money.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.eldadex.oppa.money.R;

/**
 * Toolbar showing a title and a coin balance. Setting a balance hides the progress bar and shows
 * the count in its place.
 */
public class CoinsToolbarView extends LinearLayout {

    private Context context;
    private Toolbar toolbar;
    private TextView titleTV;
    private TextView coinsCountTV;
    private ProgressBar progressBar;
    private LinearLayout coinLL;

    public CoinsToolbarView(Context context) {
        super(context);
        this.context = context;
        initLayout();
    }

    public CoinsToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initLayout();
    }

    private void initLayout() {
        LayoutInflater inflater = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates with this view as root, so the layout's children attach here and the lookups
        // below find them.
        View view = inflater.inflate(R.layout.layout_toolbar_coins, this);
        toolbar = view.findViewById(R.id.toolbar);
        titleTV = view.findViewById(R.id.toolbarTextTV);
        coinsCountTV = view.findViewById(R.id.coinsCountTV);
        progressBar = view.findViewById(R.id.progressBar);
        coinLL = view.findViewById(R.id.coinLL);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public String getTitle() {
        return titleTV.getText().toString();
    }

    public void setTitle(String title) {
        titleTV.setText(title);
    }

    public String getCoinsCountTV() {
        return coinsCountTV.getText().toString();
    }

    public void setCoinsCountTV(double count) {
        System.out.println("coinsCount = " + count);
        // Rounds to one decimal place: 12.345 gives round(123.45) = 123, shown as "12.3". Whole
        // numbers keep ".0", so 5 shows as "5.0".
        coinsCountTV.setText((double) Math.round(count * 10) / 10 + "");
        progressBar.setVisibility(GONE);
        coinsCountTV.setVisibility(VISIBLE);
    }
}
