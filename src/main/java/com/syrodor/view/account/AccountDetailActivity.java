/*
 * Displays one fund's details and members, and lets the current user rename it, change its IBAN,
 * add members, change or drop permissions, or close it. initialize loads the fund, the user's
 * number and the oldest owner from storage, and derives the editable and administrator flags.
 * showFundDetail rebuilds the header and member rows from that state on every start and after data
 * updates. Editing happens in other activities launched for a result. onActivityResult routes each
 * result by request code, and a member pick leads into a permission pick that ends in an addMember
 * call. The two cloud clients flag the change history, then either resync or finish with OK.
 */
package com.syrodor.view.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrodor.R;
import com.syrodor.cloud.Client;
import com.syrodor.cloud.ErrorResponse;
import com.syrodor.cloud.Response;
import com.syrodor.cloud.VoidResponseClient;
import com.syrodor.firebase.analytics.SyrodorAnalytics;
import com.syrodor.firebase.analytics.FailResponseEvent;
import com.syrodor.storage.Storage;
import com.syrodor.storage.model.Fund;
import com.syrodor.storage.model.Membership;
import com.syrodor.util.ContactUtil;
import com.syrodor.util.Util;
import com.syrodor.util.ui.ContactAvatar;
import com.syrodor.util.ui.FundNameView;
import com.syrodor.view.SyrodorActivity;
import com.syrodor.view.general.SelectContactActivity;
import com.syrodor.view.membership.MemPermActivity;

import java.util.ArrayList;

import my.library.ui.Avatar;
import my.library.ui.SafeConfirmDialog;

public class AccountDetailActivity extends SyrodorActivity {

    private static final String LOG_TAG = "AccountDetailActivity";

    /**
     * Intent extra key for the fund id. initialize reads it, and editSubtitle, editIban and
     * AccountListFragment send it.
     */
    public static final String PARAM_FUND_ID = "FundId";

    /**
     * Request codes that let onActivityResult tell which launched activity is answering.
     */
    private static final int REQUEST_CODE_EDIT_IBAN = 1;
    private static final int REQUEST_CODE_EDIT_NAME = 2;
    private static final int REQUEST_CODE_SELECT_MEMBER = 3;
    private static final int REQUEST_CODE_SELECT_PERMISSION = 4;

    /**
     * Values returned by getMemberModificationType. NONE hides a row's edit icon, EXIT shows a
     * cancel icon that offers to drop the user's own permission, and EDIT shows a pencil that
     * opens the permission picker.
     */
    private static final int MODIFICATION_TYPE_NONE = 0;
    private static final int MODIFICATION_TYPE_EXIT = 1;
    private static final int MODIFICATION_TYPE_EDIT = 2;

    /**
     * Set in showFundDetail only when the fund has at least one listed member, otherwise it keeps
     * its earlier value. getMemberModificationType reads it for every row.
     */
    private int userPermission;
    private String userNumber;
    /**
     * Stays -1 when the launching intent carries no fund id.
     */
    private int fundId = -1;
    private boolean isEditable = false;
    private boolean isAdministrator = false;
    @Nullable
    private Fund fund;
    /**
     * Owner whose row is protected from edits in getMemberModificationType.
     */
    @Nullable
    private String oldestOwnerNumber;
    /**
     * Set by addAdmin before each addMember call and read by addMemberClient.onSuccess to choose
     * between finishing and resyncing.
     */
    private boolean isRemovingSelfPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Redraws on every start, so returning from any launched activity shows the current state
        // of the fund field.
        showFundDetail();
    }

    @Override
    protected void initialize() {
        super.initialize();

        context = getApplicationContext();

        Intent intent = getIntent();
        // A missing extra yields -1, and that value is used for the storage lookups below.
        fundId = intent.getIntExtra(PARAM_FUND_ID, -1);

        Storage storage = getStorage();
        fund = storage.getFund(fundId);
        userNumber = getPreferences().getUserPhoneNumber();
        oldestOwnerNumber = storage.getOldestOwnerNumber(fundId);
        // Verified funds never get the edit icons or the close-fund menu item, whatever the
        // user's role.
        isEditable = fund != null && fund.getType() != Fund.TYPE_VERIFIED;
        // The user is administrator only when their stored phone number equals the fund's admin
        // number in storage.
        isAdministrator = fund != null && userNumber.equals(storage.getFundAdminNumber(fund.getFundId()));
    }

    @Override
    protected void setupView() {
        setContentView(R.layout.activity_account_detail);
    }

    /**
     * Expects fund to be non-null, because it is dereferenced without a check. Called from onStart
     * and onDataUpdated, so it can run many times on the same layout.
     */
    private void showFundDetail() {

        ImageView imgAvatar = (ImageView) findViewById(R.id.imgAvatar);
        TextView txtAvatar = (TextView) findViewById(R.id.txtAvatar);
        Avatar avatar = new Avatar(getApplicationContext(), imgAvatar, txtAvatar);
        FundNameView fundName = (FundNameView) findViewById(R.id.fundName);
        TextView txtAccountId = (TextView) findViewById(R.id.txtAccountId);
        ImageView icEditSubtitle = (ImageView) findViewById(R.id.icEditSubtitle);
        ImageView icEditIban = (ImageView) findViewById(R.id.icEditIban);
        ImageView icAddMember = (ImageView) findViewById(R.id.icAddMember);

        String subtitle = fund.getSubtitle();
        setTitle(subtitle);

        avatar.setFullName(subtitle);

        String iban = fund.getIban();
        int ibanLength = iban.length();
        // Example: for an IBAN shaped like "XX00123…", substring(4, 7) takes the three characters
        // at indexes 4 to 6, giving "bank_123". IBANs of seven or fewer characters get no
        // thumbnail and keep the name-based avatar.
        if (ibanLength > 7) {
            // The bank logo drawable is named after the bank code inside the IBAN
            String bankName = "bank_" + iban.substring(4, 7);
            avatar.setThumbnailUri(Uri.parse("android.resource://com.syrodor/drawable/" + bankName).toString());
        }

        fundName.setFund(fund);

        txtAccountId.setText(String.format(getString(R.string.b_fund_detail_id_present), fund.getFundId()));

        TextView txtIban = (TextView) findViewById(R.id.txtIban);
        TextView txtAccountOwner = (TextView) findViewById(R.id.txtAccountOwner);

        txtIban.setText(Util.formatIban(iban, Util.IBAN_FORMAT_SEPARATED));
        txtAccountOwner.setText(fund.getAccountOwner());

        // Same rule as the close-fund menu item. INVISIBLE rather than GONE keeps the icons' space
        // in the layout.
        icEditSubtitle.setVisibility(isAdministrator && isEditable ? View.VISIBLE : View.INVISIBLE);
        icEditSubtitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editSubtitle();
            }
        });

        icEditIban.setVisibility(isAdministrator && isEditable ? View.VISIBLE : View.INVISIBLE);
        icEditIban.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editIban();
            }
        });

        // This click handler is set without any permission check in this method.
        icAddMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choseMember();
            }
        });

        LinearLayout loMemberList = (LinearLayout) findViewById(R.id.loMemberList);
        // Clears the rows of an earlier draw, since this method runs again on each start and
        // update and would otherwise append duplicates.
        loMemberList.removeAllViews();

        // Only owners, editors and viewers are listed. The account list loader uses the same
        // set.
        Cursor contacts = getStorage().getMembershipOfFund(fundId,
                new int[] {
                Membership.PERMISSION_OWNER,
                Membership.PERMISSION_EDITOR,
                Membership.PERMISSION_VIEWER
        });

        if (contacts.moveToFirst()) {
            // Must be read before any getMemberView call, because each row's edit icon depends on
            // it.
            userPermission = getStorage().getMembershipPermission(fundId, userNumber);
            do {
                String number = contacts.getString(contacts.getColumnIndex("number"));
                int permission = contacts.getInt(contacts.getColumnIndex("permission"));

                loMemberList.addView(getMemberView(number, permission));

            } while (contacts.moveToNext());
        }
        // The cursor is closed here once every row has been built from it.
        contacts.close();
    }

    /**
     * Builds one member row. It is inflated without a parent, so the parent LinearLayout applies
     * its default layout params when the row is added. The modification type is computed once and
     * captured by the click handler, so a change in permissions shows only after the next redraw.
     */
    public View getMemberView(@NonNull final String number, final int permission) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View root = inflater.inflate(R.layout.member_details, null);

        ImageView imgAvatar = (ImageView) root.findViewById(R.id.imgAvatar);
        TextView txtAvatar = (TextView) root.findViewById(R.id.txtAvatar);
        ContactAvatar avatar = new ContactAvatar(getApplicationContext(), imgAvatar, txtAvatar);
        TextView txtName = (TextView) root.findViewById(R.id.txtName);
        TextView txtNumber = (TextView) root.findViewById(R.id.txtNumber);
        TextView txtPermission = (TextView) root.findViewById(R.id.txtPermission);
        final ImageView imgEdit = (ImageView) root.findViewById(R.id.imgEdit);

        final String name = getStorage().getContactDisplayName(number);

        avatar.setNumber(number);
        txtName.setText(name);
        txtNumber.setText(ContactUtil.formatNumber(number, ContactUtil.FORMAT_SEPARATED | ContactUtil.FORMAT_LOCAL));
        txtPermission.setText(Storage.getPermissionName(permission));
        // Chooses both the icon's visibility and its image. EDIT shows the pencil, and EXIT shows
        // the cancel icon.
        final int modificationType = getMemberModificationType(number);
        imgEdit.setVisibility(modificationType == MODIFICATION_TYPE_NONE ? View.INVISIBLE : View.VISIBLE);
        imgEdit.setImageResource(modificationType == MODIFICATION_TYPE_EDIT ? R.drawable.edit :
                R.drawable.ic_cancel_black_18dp);
        imgEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (modificationType) {
                    case MODIFICATION_TYPE_EDIT:
                        chosePermission(name, number, permission);
                        break;
                    case MODIFICATION_TYPE_EXIT:
                        removePermissionUponConfirm(number);
                        break;
                    default:
                        break;
                }
            }
        });

        return root;
    }

    /**
     * Decides what the current user may do to the member with this number. As an editor or viewer,
     * only the user's own row allows EXIT. As an owner, every row is editable except the oldest
     * owner's row, when that row is the user's own or the fund is verified. Any other value gives
     * NONE.
     */
    private int getMemberModificationType(@NonNull final String number) {
        switch (userPermission) {
            case Membership.PERMISSION_EDITOR:
                return number.equals(userNumber) ? MODIFICATION_TYPE_EXIT : MODIFICATION_TYPE_NONE;
            case Membership.PERMISSION_OWNER:
                // Example: an owner views the row of the oldest owner, who is someone else, in a
                // fund that is not verified. The number matches oldestOwnerNumber, but neither
                // inner test is true, so the row gets EDIT. fund is dereferenced only when the
                // number matches and is not the user's own.
                return number.equals(oldestOwnerNumber) && (number.equals(userNumber) || fund.getType() == Fund.TYPE_VERIFIED) ?
                        MODIFICATION_TYPE_NONE : MODIFICATION_TYPE_EDIT;
            case Membership.PERMISSION_VIEWER:
                return number.equals(userNumber) ? MODIFICATION_TYPE_EXIT : MODIFICATION_TYPE_NONE;
            default:
                return MODIFICATION_TYPE_NONE;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        getMenuInflater().inflate(R.menu.fund_detail, menu);

        // Uses the same condition as the edit icons. Both flags are false when fund is null, so
        // the item is hidden then.
        menu.findItem(R.id.fund_detail_close_fund).setVisible(isAdministrator && isEditable);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.fund_detail_close_fund:
                // The item is visible only when isAdministrator is true, and that flag implies
                // fund was non-null in initialize.
                closeFundUponConfirm(fund);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void editSubtitle() {
        Intent intent = new Intent(this, AccountActivity.class);
        intent.putExtra(PARAM_FUND_ID, fund.getFundId());
        // EDIT_MODE_PRIVATE_NAME is sent for the name edit; editIban sends EDIT_MODE_IBAN along
        // with the current IBAN and owner.
        intent.putExtra("EditMode", AccountActivity.EDIT_MODE_PRIVATE_NAME);
        startActivityForResult(intent, REQUEST_CODE_EDIT_NAME);
    }

    private void editIban() {
        Intent intent = new Intent(this, AccountActivity.class);
        intent.putExtra(PARAM_FUND_ID, fund.getFundId());
        intent.putExtra("EditMode", AccountActivity.EDIT_MODE_IBAN);
        intent.putExtra("Iban", fund.getIban());
        intent.putExtra("AccountOwner", fund.getAccountOwner());
        startActivityForResult(intent, REQUEST_CODE_EDIT_IBAN);
    }

    private void choseMember() {
        Intent intent = new Intent(this, SelectContactActivity.class);
        intent.putExtra("Title", getString(R.string.b_fund_detail_chose_member_title));
        intent.putExtra("ActionLabel", getString(R.string.b_fund_detail_chose_member_action));
        // Single mode, as the picker extras say. onActivityResult then parses the "UserNumber"
        // list with getAdminData and uses only its first entry.
        intent.putExtra("IsSingleMode", true);
        startActivityForResult(intent, REQUEST_CODE_SELECT_MEMBER);
    }

    private void chosePermission(String memberName, String memberNumber, int currentPermission) {
        Intent intent = new Intent(this, MemPermActivity.class);
        intent.putExtra("MemberName", memberName);
        intent.putExtra("MemberNumber", memberNumber);
        // The current permission is passed in. A newly picked member starts at PERMISSION_NONE.
        // The picker's reply is read back from its "Permission" and "MemberNumber" extras.
        intent.putExtra("Permission", currentPermission);
        startActivityForResult(intent, REQUEST_CODE_SELECT_PERMISSION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @NonNull Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_EDIT_IBAN:
            case REQUEST_CODE_EDIT_NAME:
                // For both edit requests, RESULT_OK returns with no work. RESULT_OK_DB_NOT_SYNCED
                // triggers a background sync and RESULT_OK_DB_HAS_NEW_CHANGES reloads from local
                // storage; both flag the change history.
                if (resultCode == Activity.RESULT_OK) {
                    return;
                }

                switch (resultCode) {
                    case RESULT_OK_DB_NOT_SYNCED:
                        syncInBackground();
                        flagNewChangeHistory();
                        break;
                    case RESULT_OK_DB_HAS_NEW_CHANGES:
                        onDataUpdated();
                        flagNewChangeHistory();
                        break;
                    default:
                        break;
                }
                break;
            case REQUEST_CODE_SELECT_MEMBER:
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }

                // The picker runs in single mode, so only the first parsed contact is used. A
                // newly picked member opens the permission picker starting at PERMISSION_NONE.
                ArrayList<ContactUtil.Contact> accounts = getAdminData(data.getExtras());
                if (accounts != null && accounts.size() > 0) {
                    ContactUtil.Contact newAdmin = accounts.get(0);
                    chosePermission(newAdmin.getName(), newAdmin.getNumber(), Membership.PERMISSION_NONE);
                }
                break;
            case REQUEST_CODE_SELECT_PERMISSION:
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }

                // The member number comes back in the result, not from the outgoing intent. The
                // picker must return it, because addAdmin calls equals on it.
                int permission = data.getExtras().getInt("Permission");
                String newAdminNumber = data.getExtras().getString("MemberNumber");
                addAdmin(newAdminNumber, permission);
                break;
        }
    }

    /**
     * Dropping the user's own permission is sent as an addMember call with PERMISSION_NONE, the
     * same value a newly picked member starts with.
     */
    private void removePermissionUponConfirm(@NonNull final String number) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.b_fund_detail_message_remove_permission_alert)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addAdmin(number, Membership.PERMISSION_NONE);
                    }
                })
                .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        AlertDialog alert = builder.create();
        // Back press or an outside touch closes the dialog without any call. The negative button's
        // empty handler has the same effect, since AlertDialog buttons dismiss the dialog
        // themselves.
        alert.setCancelable(true);
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    private void closeFundUponConfirm(@NonNull final Fund fund) {
        final int fundId = fund.getFundId();
        String fundName = fund.getName();
        String fundSubtitle = fund.getSubtitle();

        SafeConfirmDialog safeConfirmDialog = new SafeConfirmDialog(this);
        // The fund id as a decimal string, for example "42" for fund 42, is the confirm code. It
        // also appears in the message next to "name - subtitle".
        safeConfirmDialog.setConfirmCode(Integer.toString(fundId));
        safeConfirmDialog.setPositiveButton(R.string.button_sure_close_the_fund, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                closeFund(fundId);
            }
        });
        safeConfirmDialog.setNegativeButton(R.string.button_doubt_it, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@NonNull DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        safeConfirmDialog.setCodeHint(getString(R.string.b_fund_detail_close_fund_code_hint));
        safeConfirmDialog.show(String.format(getResources().getString(R.string.b_fund_detail_message_close_fund_alert),
                fundName + " - " + fundSubtitle, fundId), true);
    }

    private void closeFund(int fundId) {
        // The reply goes to closeFundClient.
        getCloudWrapper().closeFund(userNumber, fundId, closeFundClient);
    }

    /**
     * Shared by every addMember call. After the user sets their own permission to none, the screen
     * returns OK and finishes instead of resyncing.
     */
    @NonNull
    VoidResponseClient<ErrorResponse> addMemberClient = new VoidResponseClient<ErrorResponse>() {

        @Override
        public void onSuccess() {
            flagNewChangeHistory();
            if (isRemovingSelfPermission) {
                setResult(getSpecificResult(Activity.RESULT_OK));
                finish();
            } else {
                syncInBackground();
            }
        }

        @Override
        public void onFailure(@NonNull ErrorResponse response) {
            // Unlike closeFundClient, no analytics event is logged and no extra toast is shown.
            handleGeneralFailure(response);
        }

        @Override
        public ErrorResponse getErrorResponse(Throwable e) {
            return new ErrorResponse(e);
        }
    };

    @NonNull
    Client<Response, ErrorResponse> closeFundClient = new Client<Response, ErrorResponse>() {

        @Override
        public void onSuccess(Response response) {
            // On success the launching activity receives the specific OK result and this screen
            // closes, since the fund no longer exists.
            flagNewChangeHistory();
            setResult(getSpecificResult(Activity.RESULT_OK));
            finish();
        }

        @Override
        public void onFailure(@NonNull ErrorResponse response) {
            // Logs a failure event tagged "close fund", runs the shared failure handling, then
            // shows a toast with the close-specific message built from the response.
            SyrodorAnalytics.logEvent(new FailResponseEvent(response, "close fund"));
            handleGeneralFailure(response);
            toastError(getCmc().makeCloseFundFailureMessage(response));
        }

        @Override
        public ErrorResponse getErrorResponse(Throwable e) {
            return new ErrorResponse(e);
        }
    };

    @NonNull
    private ArrayList<ContactUtil.Contact> getAdminData(@NonNull Bundle data) {
        ArrayList<String> members = data.getStringArrayList("UserNumber");
        ArrayList<ContactUtil.Contact> accounts = new ArrayList<>(members != null ? members.size() : 3);
        if (members != null) {
            for (String member : members) {
                if (member != null) {
                    ContactUtil.Contact account = ContactUtil.Contact.fromString(member);
                    if (account != null) {
                        accounts.add(account);
                    }
                }
            }
        }
        return accounts;
    }

    private void addAdmin(@NonNull String newAdminNumber, int permission) {
        // The sender number is read again from preferences, not taken from the userNumber field.
        String fromNumber = getPreferences().getUserPhoneNumber();
        // True only for the user's own number with PERMISSION_NONE. For example, confirming EXIT
        // on one's own row gives true, and onSuccess then finishes. Adding another member as
        // editor gives false, and onSuccess resyncs.
        isRemovingSelfPermission = newAdminNumber.equals(userNumber) && (permission == Membership.PERMISSION_NONE);
        getCloudWrapper().addMember(fromNumber, fundId, newAdminNumber, permission, addMemberClient);
    }

    @Override
    protected void onDataUpdated() {
        super.onDataUpdated();

        // Reloads the fund before redrawing so the header matches stored changes. A fund gone from
        // storage, such as one another owner closed, has nothing left to show.
        fund = getStorage().getFund(fundId);
        if (fund == null) {
            setResult(getSpecificResult(Activity.RESULT_OK));
            finish();
            return;
        }

        // Rebuilds the member rows as well, so permissions read from storage are current.
        showFundDetail();
    }
}
