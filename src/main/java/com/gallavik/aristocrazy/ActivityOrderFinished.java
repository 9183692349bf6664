/*
 * Shows the id of a finished order. Both the Next button and the back key return to the main
 * activity's first tab instead of going back through the checkout screens.
 */
package com.gallavik.aristocrazy;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gallavik.aristocrazy.base.BaseActivity;

public class ActivityOrderFinished extends BaseActivity implements View.OnClickListener {
    public static final String ARG_ORDER_ID = "ORDER_ID";

    private String orderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_finished);

        // Needs an intent carrying extras; the order id is shown as given.
        orderId = getIntent().getExtras().getString(ARG_ORDER_ID);

        setupUi();
    }

    private void setupUi() {
        TextView orderIdLabel = (TextView) findViewById(R.id.orderId);
        orderIdLabel.setText(orderId);

        findViewById(R.id.nextButton).setOnClickListener(this);
    }

    private void goToHome() {
        Intent i = new Intent(this, ActivityMain.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Clears the activities on top of ActivityMain
        // Index 0 is the home tab. ActivityMain stores it in onNewIntent and selects it in
        // onStart.
        i.putExtra(ActivityMain.ARG_INITIAL_TAB_INDEX, 0);
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        goToHome();
    }
    @Override
    public void onClick(View v) {
        goToHome();
    }

}
