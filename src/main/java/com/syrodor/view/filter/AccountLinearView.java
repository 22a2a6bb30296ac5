/*
 * Shows each fund as a row of a LinearView and keeps a single fund selection in the shared
 * SingleSelectAccountListAdapter. A row click toggles that fund in the adapter, then refreshes
 * every row so the highlight follows the selection.
 */
package com.syrodor.view.filter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.LinearLayout;

import com.syrodor.R;
import com.syrodor.storage.model.Fund;
import com.syrodor.view.general.SingleSelectAccountListAdapter;

import my.library.widget.LinearView;

class AccountLinearView extends LinearView {
    /**
     * Holds the selection and draws the rows. setSelectedFundId and toggleSelectedFundId need it
     * set first, while row clicks and bindView skip their work when it is null.
     */
    private SingleSelectAccountListAdapter adapter;

    AccountLinearView(Context context) {
        this(context, null);
    }

    private AccountLinearView(Context context, LinearLayout parent) {
        super(context, parent);
    }

    public void setAdapter(SingleSelectAccountListAdapter adapter) {
        this.adapter = adapter;
    }

    public void setSelectedFundId(int fundId) {
        adapter.setSelectedFundId(fundId);
        updateAllViews();
    }

    public void toggleSelectedFundId(int fundId) {
        adapter.toggleSelectedFundId(fundId);
        updateAllViews();
    }

    @Override
    public View createView(Object itemModel) {
        View v = View.inflate(context, R.layout.select_fund_details, null);
        bindView(v, itemModel);
        // Items must be Fund objects, as bindView casts them the same way.
        final Fund fund = (Fund) itemModel;
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adapter != null) {
                    toggleSelectedFundId(fund.getFundId());
                }
            }
        });
        return v;
    }

    @Override
    public void bindView(@NonNull View view, Object item) {
        if (adapter != null) {
            adapter.updateView(view, context, (Fund) item);
        }
    }
}
