/*
 * Lets the user pick one fund and any of three payment-status checkboxes, then returns them as a
 * Filter in the result intent. The Filter is built from the launch extras in initialize, or from
 * the saved bundle in restoreInstance, and all handlers share it. setupView builds the views and
 * onStart copies the Filter into them. Checkbox clicks write straight back to the Filter, while
 * the fund choice stays in the adapter until it is copied in.
 */
package com.syrodor.view.filter;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrodor.R;
import com.syrodor.storage.Filter;
import com.syrodor.storage.model.Fund;
import com.syrodor.storage.model.Membership;
import com.syrodor.view.SyrodorActivity;
import com.syrodor.view.general.SingleSelectAccountListAdapter;

public class FilterActivity extends SyrodorActivity {
    /**
     * Keys for the filter type, an int extra, and for the filter, which is saved as its own nested
     * bundle.
     */
    public static final String DATA_FILTER_TYPE = "FilterType";
    public static final String DATA_FILTER_SETTING = "FilterSetting";
    public static final int FILTER_TYPE_RECEIVE = 1;
    public static final int FILTER_TYPE_PAY = 2;

    private TextView vContinue;
    private SingleSelectAccountListAdapter adapter;
    private AccountLinearView accountLinearView;
    private CheckBox vcFilterNotPaid;
    private CheckBox vcFilterPaid;
    private CheckBox vcFilterCanceled;
    private int filterType;
    /**
     * Must exist before onStart runs, because onStart reads it into the views.
     */
    private Filter filter;

    private LinearLayout loAccountList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(DATA_FILTER_TYPE, filterType);
        // The picked fund is copied in first, so onStart and restoreInstance bring it back.
        filter.setSelectedFund(adapter.getSelectedFundId());
        Bundle exData = new Bundle();
        filter.putToBundle(exData);
        outState.putBundle(DATA_FILTER_SETTING, exData);
    }

    @Override
    protected void restoreInstance(@NonNull Bundle savedInstanceState) {
        super.restoreInstance(savedInstanceState);
        // A missing key falls back to FILTER_TYPE_RECEIVE, the same default initialize uses.
        filterType = savedInstanceState.getInt(DATA_FILTER_TYPE, FILTER_TYPE_RECEIVE);
        Bundle exData = savedInstanceState.getBundle(DATA_FILTER_SETTING);
        // A fresh Filter is filled only from the nested bundle saved by onSaveInstanceState.
        filter = new Filter();
        filter.readFromBundle(exData);
    }

    @Override
    protected void initialize() {
        super.initialize();
        // The adapter is created before the view so the view can bind rows and track the selection
        // through it.
        adapter = new SingleSelectAccountListAdapter(this, R.layout.select_fund_details);
        accountLinearView = new AccountLinearView(this);
        accountLinearView.setAdapter(adapter);

        Intent intent = getIntent();
        filterType = intent.getIntExtra(DATA_FILTER_TYPE, FILTER_TYPE_RECEIVE);
        filter = new Filter();
        // The Filter reads its settings straight from the top-level extras, the same bundle that
        // carries the filter type.
        filter.readFromBundle(intent.getExtras());
    }

    @Override
    protected void setupView() {
        setContentView(R.layout.activity_filter);

        vcFilterNotPaid = (CheckBox) findViewById(R.id.chkFilterNotPaid);
        vcFilterPaid = (CheckBox) findViewById(R.id.chkFilterPaid);
        vcFilterCanceled = (CheckBox) findViewById(R.id.chkFilterCanceled);

        vcFilterNotPaid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A CheckBox toggles its state before onClick is called, so isChecked already
                // gives the new value.
                filter.setSelectedNotPaid(vcFilterNotPaid.isChecked());
            }
        });

        vcFilterPaid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filter.setSelectedPaid(vcFilterPaid.isChecked());
            }
        });

        vcFilterCanceled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filter.setSelectedCanceled(vcFilterCanceled.isChecked());
            }
        });

        loAccountList = (LinearLayout) findViewById(R.id.loAccountList);
        accountLinearView.setLayout(loAccountList);

        String phoneNumber = getStorage().getUserPhoneNumber();
        // Permissions of the funds shown in the filter list
        int[] permissions = new int[]{Membership.PERMISSION_OWNER, Membership.PERMISSION_EDITOR, Membership.PERMISSION_VIEWER};
        Cursor c = getStorage().getFilteringAccountCursor(phoneNumber, permissions);

        createDataViewList(c);
        // The cursor can be closed at once because createDataViewList copies each row into a Fund
        // before adding it.
        c.close();

        vContinue = (TextView) findViewById(R.id.actionContinue);
        vContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendResult();
            }
        });
    }

    private void createDataViewList(@NonNull Cursor c) {
        // With an empty cursor moveToFirst returns false, and the list gets no rows.
        if (c.moveToFirst()) {
            do {
                Fund f = adapter.readFromCursor(c);
                accountLinearView.add(f);
            } while (c.moveToNext());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start and pushes the Filter's fund and status flags back into the views,
        // so setupView must already have built the checkboxes and rows.
        accountLinearView.setSelectedFundId(filter.getSelectedFundId());
        setupSelectedFilters();
    }

    private void setupSelectedFilters() {
        vcFilterNotPaid.setChecked(filter.isSelectedNotPaid());
        vcFilterPaid.setChecked(filter.isSelectedPaid());
        vcFilterCanceled.setChecked(filter.isSelectedCanceled());
    }

    private void sendResult() {
        Intent data = new Intent();
        // The checkboxes update the filter on each click, but the fund is copied from the adapter
        // only here and when the state is saved.
        filter.setSelectedFund(adapter.getSelectedFundId());
        // Returns RESULT_OK with the filter packed into the intent; the filter type is not added
        // to the result.
        filter.putToIntent(data);
        setResult(RESULT_OK, data);
        finish();
    }
}
