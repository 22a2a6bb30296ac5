/*
 * Shows one stored form's details (its fund's name and bank avatar, amount, note and remark) and
 * turns taps and menu choices into edit, share, browse or remove requests through requestAction.
 * setData or refresh loads the form from storage by id, and showDetail paints it into views that
 * setupView caches from the inflated layout, so onCreateView must run before anything is shown.
 * The display is repainted when the view is created and on every resume. The options menu shows
 * the remove item only when the user's membership permission on the form's fund is owner or
 * editor.
 */
package com.syrodor.view.form;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrodor.Preferences;
import com.syrodor.Constants;
import com.syrodor.R;
import com.syrodor.storage.model.Bill;
import com.syrodor.storage.model.Form;
import com.syrodor.storage.model.Fund;
import com.syrodor.storage.model.Membership;
import com.syrodor.util.Util;
import com.syrodor.util.ui.FundNameView;
import com.syrodor.view.SyrodorFragment;

import my.library.ui.Avatar;

public class FormDetailFragment extends SyrodorFragment {
    /**
     * Full opacity marks fields with real content; ALPHA_EMPTY_FIELD dims the placeholder text
     * shown when the amount or note is empty.
     */
    public static final float ALPHA_SOLID = 1f;
    public static final float ALPHA_EMPTY_FIELD = 0.54f;
    @SuppressWarnings("all")
    private static final String LOG_TAG = "FormDetailActivity";
    public static final String ARG_FORM_ID = "FormId";
    /**
     * Stays null until setData or refresh finds a form; showDetail and updateMenu both check it
     * before use.
     */
    @Nullable
    private Form form;
    /**
     * Kept so that each showDetail call can look up the amount, note and remark views again.
     */
    private View root;
    /**
     * Captured in onCreateOptionsMenu and null before the menu exists, which updateMenu checks.
     */
    private MenuItem removeMenu;
    LinearLayout loFundInfo;
    FundNameView vtFundName;
    ImageView imgAvatar;
    TextView txtAvatar;
    View vActionShare;
    View vActionBrowse;
    ImageView imgEdit;

    @NonNull
    public static FormDetailFragment newInstance() {
        return new FormDetailFragment();
    }

    @SuppressWarnings("unused")
    @NonNull
    public static FormDetailFragment newInstance(int interactionId) {
        // Builds a plain instance and attaches the given id as its arguments under the key
        // InteractionId.
        FormDetailFragment fragment = FormDetailFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putInt("InteractionId", interactionId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_form_fragment);
    }

    @Override
    public void setData(@NonNull Bundle data) {
        super.setData(data);
        // Bundle.getInt returns 0 when the key is absent, so a bundle without a form id looks up
        // form 0.
        int formId = data.getInt(ARG_FORM_ID);
        this.form = getStorage().getForm(formId);
    }

    /**
     * Reloads the form from storage so edits stored elsewhere appear; reads the form id from the
     * arguments, as setData does, so a form that was not stored yet or is gone is looked up again.
     */
    public void refresh() {
        this.form = getStorage().getForm(getArguments().getInt(ARG_FORM_ID));
        showDetail(form);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is stored before setupView runs, so later showDetail calls can find its child
        // views.
        root = inflater.inflate(R.layout.fragment_form_detail, container, false);
        setupView(root);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showDetail(form);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repaints from the cached form, so a changed toman or rial preference is picked up;
        // reloading from storage happens only in setData and refresh.
        showDetail(form);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The menu must be inflated before findItem can return the remove item, and updateMenu
        // needs that item captured first.
        inflater.inflate(R.menu.form_detail, menu);
        super.onCreateOptionsMenu(menu, inflater);
        removeMenu = menu.findItem(R.id.action_remove_form);
        updateMenu();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Handled items return true to consume the click; any other item falls through to the
        // superclass.
        switch (id) {
            case R.id.action_share_form:
                requestAction(Constants.ACTION_CODE_SHARE);
                return true;
            case R.id.action_remove_form:
                requestAction(Constants.ACTION_CODE_REMOVE_FORM);
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupView(View view) {
        loFundInfo = (LinearLayout) view.findViewById(R.id.loFundInfo);
        vtFundName = (FundNameView) view.findViewById(R.id.txtFundName);
        imgAvatar = (ImageView) view.findViewById(R.id.imgAvatar);
        txtAvatar = (TextView) view.findViewById(R.id.txtAvatar);

        imgEdit = (ImageView) view.findViewById(R.id.imgEdit);
        imgEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestAction(Constants.ACTION_CODE_EDIT_FORM);
            }
        });

        vActionShare = view.findViewById(R.id.actionShare);
        vActionBrowse = view.findViewById(R.id.actionBrowseForm);

        vActionShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestAction(Constants.ACTION_CODE_SHARE);
            }
        });

        vActionBrowse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestAction(Constants.ACTION_CODE_BROWSE_FORM);
            }
        });

        // The fund name is drawn in the light style, with the account owner as its title.
        vtFundName.useLightTheme(true);
        vtFundName.setTitleField(FundNameView.TITLE_FIELD_ACCOUNT_OWNER);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Credentials are read from preferences on every start, so a phone number or token saved
        // while the fragment was stopped is used by the next cloud call.
        Preferences prefs = Preferences.getInstance();
        getCloudWrapper().setUserPhoneNumber(prefs.getUserPhoneNumber());
        getCloudWrapper().useAccessToken(prefs.getAccessToken());
    }

    @NonNull
    protected String getPayerFullName(@NonNull Bill bill) {
        // The payer's phone number is the key for the contact display name held in storage.
        String phoneNumber = bill.getPayerNumber();
        return getStorage().getContactDisplayName(phoneNumber);
    }

    private void showDetail(@Nullable Form form) {
        // With no form loaded there is nothing to show, and the views keep their previous content.
        if (form == null) return;
        // Without storage the fund counts as missing, and the fund section is hidden.
        Fund fund = (getStorage() != null) ? getStorage().getFund(form.getFundId()) : null;

        if (fund != null) {
            hideFundInfo(false);
            showFundInfo(fund);
        } else
            hideFundInfo(true);

        TextView txtAmount = (TextView) root.findViewById(R.id.txtAmount);
        TextView txtNote = (TextView) root.findViewById(R.id.txtNote);
        TextView txtRemark = (TextView) root.findViewById(R.id.txtRemark);

        // Trimming makes a whitespace-only remark count as empty, and GONE frees the space the
        // remark view would take.
        String remark = form.getRemark().trim();
        if (remark.equals("")) {
            txtRemark.setVisibility(View.GONE);
        } else {
            txtRemark.setVisibility(View.VISIBLE);
            txtRemark.setText(remark);
        }

        // Each branch sets text size, text and alpha together, so a repaint never keeps the other
        // branch's look. An amount of 0 gets the medium size, a fixed placeholder and 0.54 alpha.
        // A positive amount gets the large size, currency formatting in toman or rial per
        // preference, and full opacity.
        if (form.getAmount() <= 0) {
            txtAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.text_size_medium));
            txtAmount.setText("\u0645\u0628\u0644\u063a \u0622\u0632\u0627\u062f");
            txtAmount.setAlpha(ALPHA_EMPTY_FIELD);
        } else {
            txtAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.amount_large_font_size));
            txtAmount.setText(Util.formatCurrency(form.getAmount(),
                    getPreferences().shouldUseToman() ? Util.FORMAT_TOMAN_N_UNIT : Util.FORMAT_RIAL_N_UNIT));
            txtAmount.setAlpha(ALPHA_SOLID);
        }

        String note = form.getNote().trim();
        // Unlike the remark, an empty note stays visible and shows dimmed placeholder text.
        if (note.equals("")) {
            txtNote.setText("\u062a\u0648\u0636\u06cc\u062d \u0622\u0632\u0627\u062f");
            txtNote.setAlpha(ALPHA_EMPTY_FIELD);
        } else {
            txtNote.setText(note);
            txtNote.setAlpha(ALPHA_SOLID);
        }
    }

    private void showFundInfo(@NonNull Fund fund) {
        // The null checks let this run safely even when setupView has not cached these views.
        if (vtFundName != null)
            vtFundName.setFund(fund);
        if (imgAvatar != null && txtAvatar != null) {
            Avatar avatar = new Avatar(activity, imgAvatar, txtAvatar);
            // The avatar falls back to the fund's general name, and the logo below is added only
            // when the IBAN is long enough.
            avatar.setFullName(fund.getGeneralName());
            String iban = fund.getIban();
            // A length above 7 keeps substring(4, 7) in range; it takes the three characters at
            // indices 4, 5 and 6, so a 26-character IBAN yields "bank_" plus those three.
            if (iban.length() > 7) {
                // The bank code inside the IBAN picks the bank logo drawable.
                String imgName = "bank_" + iban.substring(4, 7);
                avatar.setThumbnailUri(Uri.parse("android.resource://com.syrodor/drawable/" +
                        imgName).toString());
            }
        }
    }

    private void hideFundInfo(boolean hide) {
        // INVISIBLE rather than GONE keeps the section's space, so the amount and note below do
        // not shift when a fund is missing.
        loFundInfo.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
    }

    private void updateMenu() {
        if (removeMenu != null) {
            // The stored user phone number selects whose membership permission on the fund is
            // checked.
            String userPhoneNumber = getPreferences().getUserPhoneNumber();
            // The remove item is shown only for owners and editors; any other status hides it.
            // Without a stored form there is nothing to remove.
            int status = form != null
                    ? getStorage().getMembershipPermission(form.getFundId(), userPhoneNumber) : 0;
            boolean visible = status == Membership.PERMISSION_OWNER ||
                    status == Membership.PERMISSION_EDITOR;
            removeMenu.setVisible(visible);
        }
    }
}
