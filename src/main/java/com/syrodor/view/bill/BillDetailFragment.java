/*
 * Renders one bill as a detail card with the other party, the amount and the status, a fund and
 * bank account block, and a timeline of issue, pay, settle and reject remarks. It also offers
 * share and reject menu items. setData loads the bill from storage by the ids in a bundle and sets
 * the title. showDetail, called from onResume and refreshView, redraws everything from that cached
 * bill and does nothing while it is null. Menu choices are not acted on here but are passed to the
 * host through requestAction with the ACTION_REQUEST_ codes. The reject item is shown only when
 * isBillCancelable allows it, and this is checked again on menu creation and on each redraw.
 */
package com.syrodor.view.bill;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrodor.Preferences;
import com.syrodor.R;
import com.syrodor.storage.model.Bill;
import com.syrodor.storage.model.Fund;
import com.syrodor.storage.model.Membership;
import com.syrodor.util.ContactUtil;
import com.syrodor.util.Iban;
import com.syrodor.util.Util;
import com.syrodor.util.ui.ContactAvatar;
import com.syrodor.util.ui.FundNameView;
import com.syrodor.view.SyrodorFragment;

import my.library.JalaliCalWrapper;

import org.jetbrains.annotations.Contract;

public class BillDetailFragment extends SyrodorFragment {
    private static final String LOG_TAG = "BillDetailActivity";

    public static final String ARG_BILL_ID = "BillId";
    public static final String ARG_FUND_ID = "FundId";

    /**
     * Set only in setData; showDetail and every helper it calls read this field.
     */
    @Nullable
    private Bill bill;

    /**
     * Kept from setData for the membership lookup in isBillCancelable.
     */
    private int fundId = -1;

    /**
     * Inflated in onCreateView; the redraw helpers find most of their views through it each time
     * they run.
     */
    private View root;

    private TextView txtIssuedOn;
    private TextView txtIssuedTraceCode;
    private TextView titleIssue;
    private TextView lblIssuedOn;
    private TextView lblIssuedTraceCode;

    private TextView txtPaidOn;
    private TextView txtPaidTraceCode;
    private TextView lblPaidOn;
    private TextView lblPaidTraceCode;
    private TextView titlePay;

    private TextView txtEstimatedTime;
    private TextView txtSettledTraceCode;
    private TextView lblEstimatedTime;
    private TextView lblSettledTraceCode;
    private TextView titleSettle;

    private TextView txtRejectedOn;
    private TextView lblRejectedOn;
    private TextView titleReject;

    private ImageView imgRemarkSignIssued;
    private ImageView imgRemarkSignPaid;
    private ImageView imgRemarkSignSettled;
    private ImageView imgRemarkSignRejected;

    private View separatorPaid;
    private View separatorIssued;
    private View separatorSettled;

    /**
     * Null until onCreateOptionsMenu runs, so updateMenu returns early on any redraw before then.
     */
    private MenuItem rejectMenu;

    public BillDetailFragment() {}


    @NonNull
    @Contract(" -> !null")
    public static BillDetailFragment newInstance() {
        return new BillDetailFragment();
    }

    /**
     * Codes sent to the host through requestAction; the host switches on them together with the
     * interaction id.
     */
    public static final int ACTION_REQUEST_SHARE_BILL = 608;
    public static final int ACTION_REQUEST_REJECT_BILL = 609;

    @NonNull
    public static BillDetailFragment newInstance(int interactionId) {
        BillDetailFragment fragment = newInstance();
        Bundle args = new Bundle();
        // The host later adds the bill and fund ids to this same bundle before passing it back to
        // setData.
        args.putInt("InteractionId", interactionId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setData(@NonNull Bundle data) {
        super.setData(data);
        // Bundle.getInt returns 0 for a missing key, so a bundle without ids looks up bill 0 in
        // fund 0.
        int billId = data.getInt(ARG_BILL_ID);
        fundId = data.getInt(ARG_FUND_ID);
        bill = getStorage().getBill(billId, fundId);
        // A paying bill gets the pay title, any other bill the request title, and a missing bill
        // an empty title.
        String title = bill != null ?
                (bill.shouldBeConsideredAsPayingBill() ?
                getResourceString(R.string.bill_detail_pay_title) :
                getResourceString(R.string.bill_detail_request_title)) :
                "";

        setTitle(title);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // root must exist before showDetail runs, because every helper looks up views through it.
        root = inflater.inflate(R.layout.fragment_bill_detail, container, false);
        setupView(root);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws with whatever setData last loaded; the host also calls refreshView after it sets
        // new data.
        showDetail(bill);
    }

    public void refreshView() {
        showDetail(bill);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.bill_detail, menu);
        super.onCreateOptionsMenu(menu, inflater);
        // Looked up after inflation and updated at once, because setData may already have loaded
        // the bill.
        rejectMenu = menu.findItem(R.id.action_reject_bill);
        updateMenu();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_share_bill:
                requestAction(ACTION_REQUEST_SHARE_BILL);
                return true;
            case R.id.action_reject_bill:
                requestAction(ACTION_REQUEST_REJECT_BILL);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Caches the remark timeline views once per view creation so arrangeRemarkView can switch them
     * on each redraw.
     */
    private void setupView(@NonNull View root) {
        titleIssue = (TextView) root.findViewById(R.id.titleIssue);
        lblIssuedOn = (TextView) root.findViewById(R.id.lblIssuedOn);
        txtIssuedOn = (TextView) root.findViewById(R.id.txtIssuedOn);
        lblIssuedTraceCode = (TextView) root.findViewById(R.id.lblIssuedTraceCode);
        txtIssuedTraceCode = (TextView) root.findViewById(R.id.txtIssuedTraceCode);

        titlePay = (TextView) root.findViewById(R.id.titlePay);
        lblPaidOn = (TextView) root.findViewById(R.id.lblPaidOn);
        txtPaidOn = (TextView) root.findViewById(R.id.txtPaidOn);
        lblPaidTraceCode = (TextView) root.findViewById(R.id.lblPaidTraceCode);
        txtPaidTraceCode = (TextView) root.findViewById(R.id.txtPaidTraceCode);

        titleSettle = (TextView) root.findViewById(R.id.titleSettle);
        lblEstimatedTime = (TextView) root.findViewById(R.id.lblEstimatedTime);
        txtEstimatedTime = (TextView) root.findViewById(R.id.txtEstimatedTime);
        lblSettledTraceCode = (TextView) root.findViewById(R.id.lblSettledTraceCode);
        txtSettledTraceCode = (TextView) root.findViewById(R.id.txtSettledTraceCode);

        titleReject = (TextView) root.findViewById(R.id.titleCancel);
        lblRejectedOn = (TextView) root.findViewById(R.id.lblCanceledOn);
        txtRejectedOn = (TextView) root.findViewById(R.id.txtCanceledOn);

        imgRemarkSignIssued = (ImageView) root.findViewById(R.id.remarkSignIssued);
        imgRemarkSignPaid = (ImageView) root.findViewById(R.id.remarkSignPaid);
        imgRemarkSignSettled = (ImageView) root.findViewById(R.id.remarkSignSettled);
        imgRemarkSignRejected = (ImageView) root.findViewById(R.id.remarkSignRejected);

        separatorIssued = root.findViewById(R.id.separatorIssued);
        separatorPaid = root.findViewById(R.id.separatorPaid);
        separatorSettled = root.findViewById(R.id.separatorSettled);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Passes the stored phone number and access token to the cloud wrapper each time the
        // fragment starts.
        Preferences prefs = Preferences.getInstance();
        getCloudWrapper().setUserPhoneNumber(prefs.getUserPhoneNumber());
        getCloudWrapper().useAccessToken(prefs.getAccessToken());
    }

    private void showDetail(@Nullable Bill bill) {
        // Until setData finds a bill, no view is touched.
        if (bill == null) return;

        // Header first, then the fund block, then the remark timeline, and the reject item's
        // visibility last.
        showBillInfo();
        Fund fund = getStorage().getFund(bill.getFundId());

        // The fund block is hidden for a missing fund. It is also hidden when a verified fund pays,
        // because then showBillInfo puts the fund's name in the header.
        if (fund == null || (fund.getType() == Fund.TYPE_VERIFIED && bill.shouldBeConsideredAsPayingBill())) {
            hideFundInfo();
        } else {
            showFundInfo(fund);
        }

        showRemarks();
        updateMenu();
    }

    /**
     * Draws the header card: the other party's name and number with an avatar, a direction arrow,
     * a status badge and background chosen by state, an optional pay button, the amount and the
     * note. It reads the bill field, which is the same bill both callers of showDetail pass in.
     */
    private void showBillInfo() {
        LinearLayout loBillInfo = (LinearLayout) root.findViewById(R.id.loBillInfo);
        TextView txtFullName = (TextView) root.findViewById(R.id.txtFullName);
        FundNameView fundName = (FundNameView) root.findViewById(R.id.fundName);
        TextView txtPhoneNumber = (TextView) root.findViewById(R.id.txtPhoneNumber);
        TextView txtAmount = (TextView) root.findViewById(R.id.txtAmount);
        TextView txtUnit = (TextView) root.findViewById(R.id.txtUnit);
        TextView txtNote = (TextView) root.findViewById(R.id.txtNote);
        LinearLayout loStatusSign = (LinearLayout) root.findViewById(R.id.loStatusSign);
        ImageView imgStatusImage = (ImageView) root.findViewById(R.id.imgStatusImage);
        TextView txtStatus = (TextView) root.findViewById(R.id.txtStatus);
        ImageView imgRequest = (ImageView) root.findViewById(R.id.imgRequest);
        ImageView imgPay = (ImageView) root.findViewById(R.id.imgPay);
        TextView payBillAction = (TextView) root.findViewById(R.id.payBillAction);

        ImageView imgAvatar = (ImageView) root.findViewById(R.id.imgAvatar);
        TextView txtAvatar = (TextView) root.findViewById(R.id.txtAvatar);

        // The avatar draws into the image view or the text view that are passed to it.
        ContactAvatar avatar = new ContactAvatar(activity, imgAvatar, txtAvatar);

        fundName.useLightTheme(true);

        // The name is worked out once and used for both the name text and the avatar in either
        // branch.
        String fullUserName = Util.getPearName(this.bill);
        Fund fund = getStorage().getFund(bill.getFundId());

        if (bill.shouldBeConsideredAsPayingBill()) {
            // A paying bill from a verified fund shows the fund name view in place of the person's
            // name.
            if (fund != null && fund.getType() == Fund.TYPE_VERIFIED) {
                txtFullName.setVisibility(View.GONE);
                fundName.setVisibility(View.VISIBLE);
                fundName.setFund(fund);
            } else {
                txtFullName.setVisibility(View.VISIBLE);
                fundName.setVisibility(View.GONE);
                txtFullName.setText(fullUserName);
            }

            avatar.setFullName(fullUserName);
            // The second line shows a fixed label when there is no requester. Otherwise it shows
            // the fund's general name for a verified fund, or else the requester's number
            // formatted locally with separators.
            String requester = bill.getRequester();

            if (requester == null) {
                txtPhoneNumber.setText("درگاه شخصی");
            } else {
                if (fund != null && fund.getType() == Fund.TYPE_VERIFIED) {
                    txtPhoneNumber.setText(fund.getGeneralName());
                } else {
                    txtPhoneNumber.setText(ContactUtil.formatNumber(requester, ContactUtil.FORMAT_SEPARATED | ContactUtil.FORMAT_LOCAL));
                }
            }

        } else {
            // A bill that is not paying shows the payer: the avatar gets the payer's number and
            // name, and the name text goes through the local number formatter.
            fundName.setVisibility(View.GONE);
            txtFullName.setVisibility(View.VISIBLE);

            String phoneNumber = bill.getPayerNumber();
            avatar.setNumberAndName(phoneNumber, fullUserName);
            txtFullName.setText(ContactUtil.formatNumber(fullUserName, ContactUtil.FORMAT_LOCAL));
            txtPhoneNumber.setText(ContactUtil.formatNumber(phoneNumber, ContactUtil.FORMAT_SEPARATED | ContactUtil.FORMAT_LOCAL));
        }

        // The same state decides the arrow, the card background, the status badge and the pay
        // button.
        int status = bill.getState();

        if (bill.shouldBeConsideredAsPayingBill()) {
            imgRequest.setVisibility(View.INVISIBLE);
            imgPay.setVisibility(View.VISIBLE);

            // Arrow colour follows state: paid is green, requested is blue, any other state is gray.
            imgPay.setImageResource(status == Bill.STATE_PAY ? R.drawable.up_green :
                    (status == Bill.STATE_REQUEST ? R.drawable.up_blue : R.drawable.up_gray));
        } else {
            imgPay.setVisibility(View.INVISIBLE);
            imgRequest.setVisibility(View.VISIBLE);

            imgRequest.setImageResource(status == Bill.STATE_PAY ? R.drawable.down_green :
                    (status == Bill.STATE_REQUEST ? R.drawable.down_blue : R.drawable.down_gray));
        }

        String sourceRef = bill.getTransferTrace();
        boolean shouldSettle = sourceRef == null || sourceRef.equals("");

        switch (status) {
            case Bill.STATE_PAY:
                setBackground(loBillInfo, R.drawable.pay_card);
                loStatusSign.setVisibility(View.VISIBLE);

                long now = System.currentTimeMillis();
                boolean shouldTransfer = bill.mustBeTransferredTill(now);

                imgStatusImage.setImageResource(
                    bill.mustBeTransferredTill(now) ? R.drawable.all_done_white : R.drawable.done_white);

                txtStatus.setText(shouldTransfer ?
                                getResourceString(R.string.bill_status_transfered) :
                                getResourceString(R.string.bill_status_paid));
                break;

            case Bill.STATE_REQUEST:
                setBackground(loBillInfo, R.drawable.request_card);
                // A requested bill has no status badge, only the request background.
                loStatusSign.setVisibility(View.GONE);
                break;

            case Bill.STATE_REJECT:
                setBackground(loBillInfo, R.drawable.reject_card);
                loStatusSign.setVisibility(View.VISIBLE);

                imgStatusImage.setImageResource(R.drawable.cancel_white);
                txtStatus.setText(getResourceString(R.string.bill_status_rejected));
                break;

            default:
                loStatusSign.setVisibility(View.GONE);
        }

        // The user's own number decides whether the pay action is offered.
        String me = getPreferences().getUserPhoneNumber();

        // The pay action appears only for requested bills whose type is not receive, and only
        // to their payer. getPayerNumber() must be non-null here because equals is called on it.
        if (bill.getState() == Bill.STATE_REQUEST && bill.getType() != Bill.TYPE_RECEIVE) {
            if (bill.getPayerNumber().equals(me)) {
                payBillAction.setVisibility(View.VISIBLE);
                payBillAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the bill's link built from the URL prefix in preferences.
                        browseBillLink();
                    }
                });
            } else {
                payBillAction.setVisibility(View.GONE);
            }
        } else {
            payBillAction.setVisibility(View.GONE);
        }

        // One preference picks both the currency format of the amount and the unit label, so the
        // two always agree.
        txtAmount.setText(Util.formatCurrency(bill.getAmount(),
                getPreferences().shouldUseToman() ? Util.FORMAT_TOMAN : Util.FORMAT_RIAL));
        txtUnit.setText(getPreferences().shouldUseToman() ?
                R.string.currency_in_toman : R.string.currency_in_rial);
        txtNote.setText(bill.getNote());
    }

    private void hideFundInfo() {
        ViewGroup loFund = (ViewGroup) root.findViewById(R.id.loFund);
        loFund.setVisibility(View.GONE);
    }

    private void showFundInfo(@NonNull Fund fund) {
        ViewGroup loFund = (ViewGroup) root.findViewById(R.id.loFund);
        loFund.setVisibility(View.VISIBLE);

        RelativeLayout loFundName = (RelativeLayout) root.findViewById(R.id.loFundName);
        TextView txtFundName = (TextView) root.findViewById(R.id.txtFundName);
        ImageView imgBankLogo = (ImageView) root.findViewById(R.id.imgBankLogo);
        TextView txtIban = (TextView) root.findViewById(R.id.txtIban);
        TextView txtAccountOwner = (TextView) root.findViewById(R.id.txtAccountOwner);

        // The fund name row is shown only for receive bills.
        boolean showFundName = bill.getType() == Bill.TYPE_RECEIVE;

        loFundName.setVisibility(showFundName ? View.VISIBLE : View.GONE);

        if (showFundName) {
            txtFundName.setText(fund.getGeneralName());
        }

        String iban = bill.getIban();
        // The bank code is the three characters at indexes 4 to 6. For example, an IBAN
        // "IR123456..." gives "456". A non-null IBAN shorter than seven characters makes substring
        // throw, and a null IBAN gives an empty code.
        String bankCode = iban != null ? iban.substring(4, 7) : "";
        String bankName = Iban.getBankName(bankCode);
        String bankLogoFileName = Iban.getBankLogoFileName(bankCode);

        txtIban.setText(Util.formatIban(iban, Util.IBAN_FORMAT_SEPARATED));

        // The logo is found by resource name only while the fragment is attached. getIdentifier
        // returns 0 when no drawable has that name, and the logo is then cleared.
        Resources res = null;
        int resId = 0;

        if (getActivity() != null && isAdded()) {
            res = getResources();
            resId = res.getIdentifier(bankLogoFileName, "drawable", activity.getPackageName());
        }

        if (res != null && resId != 0) {
            imgBankLogo.setImageDrawable(res.getDrawable(resId));
        } else {
            imgBankLogo.setImageDrawable(null);
        }

        // Shows the account owner and the bank name taken from the same bank code.
        txtAccountOwner.setText(bill.getAccountOwner() + " - " + bankName);
    }

    private void showRemarks() {
        // The issue row is filled for every state. Its trace code joins the fund and bill ids, so
        // fund 12 and bill 345 give "12-345".
        String issued = JalaliCalWrapper.toJalali(bill.getCreated(), 786);
        txtIssuedOn.setText(issued.trim());
        txtIssuedTraceCode.setText(bill.getFundId() + "-" + bill.getBillId());

        int state = bill.getState();
        // Visibility is set before any text, so rows for other states are hidden even when their
        // text is stale from an earlier bill.
        arrangeRemarkView(state);

        String sourceRef = bill.getTransferTrace();
        switch (state) {
            case Bill.STATE_PAY:
                // arrangeRemarkView makes the pay and settle rows visible for every paid bill,
                // but their text is set only when isPaid() is true.
                if (bill.isPaid()) {
                    String payRef = bill.getPayTrace();
                    String paidAt = JalaliCalWrapper.toJalali(bill.getPayTime(), 786);
                    txtPaidOn.setText(paidAt.trim());
                    // getPayTrace must be non-null here because trim is called on it.
                    txtPaidTraceCode.setText(payRef.trim());
                    String estimatedTime = JalaliCalWrapper.toJalali(bill.getTransferEstimate(), 786);
                    txtEstimatedTime.setText(estimatedTime.trim());
                    // With no transfer trace the settle row shows a not-settled-yet text instead
                    // of a code.
                    String settledBy = sourceRef == null ? getResourceString(R.string.b_bill_detail_bill_not_settled_yet) : sourceRef;
                    txtSettledTraceCode.setText(settledBy.trim());
                }
                break;
            case Bill.STATE_REJECT:
                // The rejected row uses the bill's display time as its date.
                String displayedAt = JalaliCalWrapper.toJalali(bill.getDisplay(), 786);
                txtRejectedOn.setText(displayedAt);
                break;
            default:
                break;
        }
    }

    /**
     * The paid state shows the pay and settle sections and the rejected state the reject section.
     * Every other state leaves only the issue section.
     */
    private void arrangeRemarkView(int state) {
        imgRemarkSignPaid.setVisibility(state == Bill.STATE_PAY ? View.VISIBLE : View.GONE);
        titlePay.setVisibility(state == Bill.STATE_PAY ? View.VISIBLE : View.GONE);
        lblPaidOn.setVisibility(state == Bill.STATE_PAY ? View.VISIBLE : View.GONE);
        txtPaidOn.setVisibility(state == Bill.STATE_PAY ? View.VISIBLE : View.GONE);
        lblPaidTraceCode.setVisibility(state == Bill.STATE_PAY ? View.VISIBLE : View.GONE);
        txtPaidTraceCode.setVisibility(state == Bill.STATE_PAY ? View.VISIBLE : View.GONE);
        separatorPaid.setVisibility(state == Bill.STATE_PAY ? View.VISIBLE : View.GONE);

        imgRemarkSignSettled.setVisibility(state == Bill.STATE_PAY ? View.VISIBLE : View.GONE);
        titleSettle.setVisibility(state == Bill.STATE_PAY ? View.VISIBLE : View.GONE);
        lblEstimatedTime.setVisibility(state == Bill.STATE_PAY ? View.VISIBLE : View.GONE);
        txtEstimatedTime.setVisibility(state == Bill.STATE_PAY ? View.VISIBLE : View.GONE);
        lblSettledTraceCode.setVisibility(state == Bill.STATE_PAY ? View.VISIBLE : View.GONE);
        txtSettledTraceCode.setVisibility(state == Bill.STATE_PAY ? View.VISIBLE : View.GONE);
        separatorSettled.setVisibility(state == Bill.STATE_PAY ? View.VISIBLE : View.GONE);

        imgRemarkSignRejected.setVisibility(state == Bill.STATE_REJECT ? View.VISIBLE : View.GONE);
        titleReject.setVisibility(state == Bill.STATE_REJECT ? View.VISIBLE : View.GONE);
        lblRejectedOn.setVisibility(state == Bill.STATE_REJECT ? View.VISIBLE : View.GONE);
        txtRejectedOn.setVisibility(state == Bill.STATE_REJECT ? View.VISIBLE : View.GONE);
    }

    /**
     * A background drawable with its own padding can replace the view's padding, so the padding is
     * saved first and put back after the background changes.
     */
    private void setBackground(@NonNull View view, int drawableId) {
        int left = view.getPaddingLeft();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int bottom = view.getPaddingBottom();

        view.setBackgroundResource(drawableId);
        view.setPadding(left, top, right, bottom);
    }

    private void browseBillLink() {
        String link = getPreferences().getUrlPrefix() + bill.getLink();
        browseUrl(link, "bill detail");
    }

    private void updateMenu() {
        // No menu has been created yet, so there is nothing to update; onCreateOptionsMenu calls
        // this again once the item exists.
        if (rejectMenu == null) return;

        boolean isCancelable = isBillCancelable(bill);
        rejectMenu.setVisible(isCancelable);
    }

    /**
     * Only requested bills can be cancelled. The payer always may cancel; anyone else needs to be
     * an owner or editor of the fund.
     */
    private boolean isBillCancelable(@Nullable Bill bill) {
        String me = getPreferences().getUserPhoneNumber();

        // The null and state check comes first, so getPayerNumber is never called for a missing
        // bill. getPayerNumber must be non-null for a requested bill because equals is called on
        // it.
        if (bill == null || bill.getState() != Bill.STATE_REQUEST) return false;
        if (bill.getPayerNumber().equals(me)) return true;

        // Uses the fundId stored by setData, not the bill's own fund id, to look up the user's
        // permission in that fund.
        int privilege = getStorage().getMembershipPermission(fundId, me);
        return privilege == Membership.PERMISSION_OWNER || privilege == Membership.PERMISSION_EDITOR;
    }
}
