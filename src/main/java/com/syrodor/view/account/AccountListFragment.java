/*
 * Lists the accounts the current user belongs to as owner, editor or viewer. An AccountLoader
 * cursor feeds an AccountListAdapter bound to the list view. Tapping a row reads its fundId and
 * opens AccountDetailActivity, and the create action opens AccountActivity. Both are launched on
 * the hosting activity, which receives their results. While the view exists the fragment observes
 * storage, and each data update restarts the loader.
 */
package com.syrodor.view.account;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.syrodor.Preferences;
import com.syrodor.Constants;
import com.syrodor.R;
import com.syrodor.storage.model.Membership;
import com.syrodor.view.SyrodorListView;
import com.syrodor.view.CounterFragment;
import com.syrodor.view.general.AccountListAdapter;
import com.syrodor.view.general.AccountLoader;

public class AccountListFragment extends CounterFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Created in initialize and used by setupView, the click listener and the loader callbacks.
     */
    @Nullable
    private AccountListAdapter listAdapter;

    @NonNull
    public static AccountListFragment newInstance() {
        return new AccountListFragment();
    }

    @NonNull
    public static AccountListFragment newInstance(int interactionId) {
        // Stores interactionId in the arguments under "InteractionId".
        AccountListFragment fragment = newInstance();
        Bundle bundle = new Bundle();
        bundle.putInt("InteractionId", interactionId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_list_fragment, container, false);

        setupView(view);
        // restartLoader discards any existing loader for this id and queries again, so a recreated
        // view gets a fresh cursor.
        activity.getSupportLoaderManager().restartLoader(Constants.ACCOUNT_LOADER_ID, null, this);

        // Paired with the removal in onDestroyView, so updates reach this fragment only while its
        // view exists.
        getStorage().addDataObserver(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        getStorage().removeDataObserver(this);
        super.onDestroyView();
    }

    @Override
    protected void initialize() {
        super.initialize();

        // The adapter must exist before setupView binds it to the list.
        listAdapter = new AccountListAdapter(activity, R.layout.account_list_row);
        // This loader is the one that loadData and onCreateView restart.
        activity.getSupportLoaderManager().initLoader(Constants.ACCOUNT_LOADER_ID, null, this);
    }

    private void loadData() {
        // Runs a new query each time, picking up stored changes.
        activity.getSupportLoaderManager().restartLoader(Constants.ACCOUNT_LOADER_ID, null, this);
    }

    @Override
    protected void onUpdateData() {
        loadData();
    }

    @Override
    protected void setupView(@NonNull View view) {
        super.setupView(view);

        SyrodorListView elstAccountList = (SyrodorListView) view.findViewById(R.id.elstAccountList);
        // The adapter starts without a cursor, and rows appear once onLoadFinished swaps one in.
        elstAccountList.setAdapter(listAdapter);
        elstAccountList.setOnItemClickListener(listenerClick);

        TextView actionCreate = (TextView) view.findViewById(R.id.actionCreate);
        actionCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addAccount();
            }
        });
    }

    @NonNull
    AdapterView.OnItemClickListener listenerClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            // The list position is used directly as the cursor row, and the fund id comes from its
            // "fundId" column.
            Cursor cursor = listAdapter.getCursor();
            cursor.moveToPosition(position);
            int index = cursor.getColumnIndex("fundId");
            int fundId = cursor.getInt(index);

            showAccountDetail(fundId);
        }
    };

    @Override
    public void setKeyboardVisibility() {
        super.setKeyboardVisibility();

        hideSoftKeyboard();
    }

    private void addAccount() {
        Intent intent = new Intent(activity, AccountActivity.class);
        // ACTION_CODE_NEW_ACCOUNT and ACTION_CODE_VIEW_ACCOUNT go to the hosting activity's
        // onActivityResult and must not clash with its other request codes.
        activity.startActivityForResult(intent, Constants.ACTION_CODE_NEW_ACCOUNT);
    }

    private void showAccountDetail(int fundId) {
        Intent intent = new Intent(activity, AccountDetailActivity.class);
        intent.putExtra(AccountDetailActivity.PARAM_FUND_ID, fundId);
        activity.startActivityForResult(intent, Constants.ACTION_CODE_VIEW_ACCOUNT);
    }

    @Override
    @NonNull
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Membership is looked up for the phone number stored in preferences.
        String userPhoneNumber = Preferences.getInstance().getUserPhoneNumber();

        // Owners, editors and viewers, as in the member filter of AccountDetailActivity.
        return new AccountLoader(activity, userPhoneNumber, new int[] {
                Membership.PERMISSION_OWNER,
                Membership.PERMISSION_EDITOR,
                Membership.PERMISSION_VIEWER
        });
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor returns the previous cursor without closing it.
        listAdapter.swapCursor(cursor);
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Closes the current cursor, if there is one, before detaching it from the adapter.
        if (listAdapter.getCursor() != null) {
            listAdapter.getCursor().close();
        }
        listAdapter.swapCursor(null);
    }
}
