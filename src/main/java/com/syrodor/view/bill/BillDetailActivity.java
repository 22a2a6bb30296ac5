/*
 * Shows one bill through a single detail fragment and carries out that fragment's share and reject
 * requests. The bill and fund ids come from the launching intent in initialize. A fresh instance
 * creates and pushes the fragment, while a restored one finds the existing fragment by tag and
 * creates one only if none is found. onDataUpdated, also called from onStart, reloads the bill
 * from storage, writes the ids into the fragment's argument bundle and asks it to redraw.
 * Notifications about the bill on screen are not shown but still start a sync.
 */
package com.syrodor.view.bill;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syrodor.R;
import com.syrodor.SharingMessageCenter;
import com.syrodor.firebase.messaging.SyrodorNotification;
import com.syrodor.storage.model.Bill;
import com.syrodor.view.SinglePaneMultiFragmentActivity;

public class BillDetailActivity extends SinglePaneMultiFragmentActivity {
    private static final String LOG_TAG = "BillDetailActivity";

    public static final String PARAM_BILL_ID = "BillId";
    public static final String PARAM_FUND_ID = "FundId";
    private static final String TAG_BILL_DETAIL_FRAGMENT = "BillDetailFragment";

    /**
     * Both ids are read from the intent in initialize and are -1 when the extra is absent.
     */
    private int billId;
    private int fundId;

    /**
     * Given to the fragment as its interaction id, and compared with childViewId in
     * onActionRequest so that only this fragment's requests are handled.
     */
    private static final int BILL_DETAIL_FRAGMENT_ID  = 1;

    /**
     * Cached by onDataUpdated for the share message and link; getSharingText returns an empty
     * string while it is null.
     */
    @Nullable
    private Bill bill;

    BillDetailFragment detailFrag;

    @Override
    protected void createInstance() {
        super.createInstance();
        // Must run before pushFragment, because detailFrag is still null on a fresh instance.
        createMissedFragments();
        pushFragment(detailFrag, TAG_BILL_DETAIL_FRAGMENT);
    }

    @Override
    protected void initialize() {
        super.initialize();
        billId = getIntent().getIntExtra(PARAM_BILL_ID, -1);
        fundId = getIntent().getIntExtra(PARAM_FUND_ID, -1);
    }

    private void createMissedFragments() {
        if (detailFrag == null) {
            detailFrag = BillDetailFragment.newInstance(BILL_DETAIL_FRAGMENT_ID);
            detailFrag.setListener(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
    }

    @Override
    protected void restoreInstance(Bundle savedState) {
        super.restoreInstance(savedState);
        // After recreation the fragment manager still holds the earlier fragment, so it is looked
        // up by the same tag pushFragment used, which avoids adding a second copy.
        detailFrag = (BillDetailFragment) getSupportFragmentManager().findFragmentByTag(TAG_BILL_DETAIL_FRAGMENT);
        createMissedFragments();
    }

    @Override
    protected void onStart() {
        super.onStart();
        onDataUpdated();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        showFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        syncInBackground();
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
    }

    @Override
    protected void setupView() {
        setContentView(R.layout.activity_bill_detail);
    }

    @Override
    protected void onDataUpdated() {
        super.onDataUpdated();
        bill = getStorage().getBill(billId, fundId);
        // The fragment's existing argument bundle already holds the InteractionId set by
        // newInstance, so the ids are added beside it. setData then loads its own copy of the bill
        // from these ids.
        Bundle data = detailFrag.getArguments();
        data.putInt(BillDetailFragment.ARG_BILL_ID, billId);
        data.putInt(BillDetailFragment.ARG_FUND_ID, fundId);
        detailFrag.setData(data);
        detailFrag.refreshView();
    }

    @Override
    public void onActionRequest(int childViewId, int action) {
        super.onActionRequest(childViewId, action);

        // The if has no braces and guards the whole switch; other action codes do nothing here.
        if (childViewId == BILL_DETAIL_FRAGMENT_ID)
            switch (action) {
                case BillDetailFragment.ACTION_REQUEST_SHARE_BILL:
                    setSharingPanelData(getString(R.string.bill_detail_sharing_title), SharingMessageCenter.getSharingMessage(bill));
                    toggleSharing();
                    break;
                case BillDetailFragment.ACTION_REQUEST_REJECT_BILL:
                    cancelBillUponConfirm(billId, fundId);
                    break;
            }
    }

    @Override
    @NonNull
    protected String getSharingTitle() {
        return getString(R.string.bill_detail_sharing_title);
    }

    @Override
    @NonNull
    protected String getSharingText() {
        // Joins the preferences URL prefix with the bill's link, the same way the fragment builds
        // its pay link.
        return bill != null ? getPreferences().getUrlPrefix() + bill.getLink() : "";
    }

    @Override
    public void showNotification(@NonNull SyrodorNotification notification) {
        Bundle data = notification.getData();

        // News notifications are always shown and do not trigger a sync.
        if (notification.getType() == SyrodorNotification.NOTIFICATION_TYPE_NEWS) {
            super.showNotification(notification);
            return;
        }

        // Both stay -1 when a field is missing or not a number; Integer.parseInt throws
        // NumberFormatException on null too. If fund_id fails to parse, bill_id is never parsed.
        // Example: fund_id "7" and bill_id "x" give fundId 7 and billId -1, which differ from the
        // bill on screen, so the notification is shown.
        int fundId = -1;
        int billId = -1;

        try {
            fundId = Integer.parseInt(data.getString("fund_id"));
            billId = Integer.parseInt(data.getString("bill_id"));
        } catch (NumberFormatException ignored) {
        }

        // Notifications about the bill on screen are not shown; the data is synced either way
        if (billId != this.billId || fundId != this.fundId) {
            super.showNotification(notification);
        }
        sync();
    }

    @Override
    protected void onSuccessCancel() {
        super.onSuccessCancel();
        // After a successful cancel, marks new change history, returns OK through
        // getSpecificResult and closes the screen.
        flagNewChangeHistory();
        setResult(getSpecificResult(Activity.RESULT_OK));
        finish();
    }
}
