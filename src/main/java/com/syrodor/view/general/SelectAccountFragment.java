/*
 * Fragment that lists the accounts where the user is owner or editor, ordered by last issued bill,
 * and hands the picked fund back to its listener. The chosen fund id comes from the "FundId"
 * argument (-1 when absent) and is seeded into the adapter at initialize. Each row tap updates it
 * through the adapter's toggle, it survives recreation through saved state, and it is sent with
 * result code 200 when the continue action is tapped. A cursor loader feeds the adapter; it starts
 * in initialize and restarts on every onStart, so the list reloads whenever the fragment becomes
 * visible.
 */
package com.syrodor.view.general;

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
import android.widget.ListView;
import android.widget.TextView;

import com.syrodor.Preferences;
import com.syrodor.Constants;
import com.syrodor.R;
import com.syrodor.storage.model.Membership;
import com.syrodor.view.SyrodorFragment;

public class SelectAccountFragment extends SyrodorFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    public static final String ARG_ACTION_TITLE = "ActionTitle";
    public static final String ARG_FUND_ID = "FundId";

    /**
     * DATA_FUND_ID and ARG_FUND_ID share the value "FundId", so a saved id can be read back by
     * setData as if it were an argument.
     */
    public static final String DATA_FUND_ID = "FundId";

    private String actionTitle;
    @Nullable
    private SingleSelectAccountListAdapter adapter;
    /**
     * -1 means no fund is selected.
     */
    private int selectedFundId;

    @NonNull
    public static SelectAccountFragment newInstance(int interactionId) {
        SelectAccountFragment frag = new SelectAccountFragment();

        Bundle args = new Bundle();
        args.putInt("InteractionId", interactionId);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_select_fund_fragment);
    }

    @Override
    public void setData(@NonNull Bundle data) {
        super.setData(data);

        selectedFundId = data.getInt(ARG_FUND_ID, -1);
        actionTitle = data.getString(ARG_ACTION_TITLE, null);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_account, container, false);
        setupView(view);
        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(DATA_FUND_ID, selectedFundId);

    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The saved id goes into the arguments bundle under the key setData reads, so setData
        // rebuilds the state as though the id had been passed in at creation.
        Bundle data = getArguments();
        data.putInt(DATA_FUND_ID, savedInstanceState.getInt(DATA_FUND_ID, -1));
        setData(data);
    }

    @Override
    protected void initialize() {
        super.initialize();
        adapter = new SingleSelectAccountListAdapter(activity, R.layout.select_fund_details);
        // Seeding the adapter with the argument id makes that fund show as selected on the first
        // load.
        adapter.setSelectedFundId(selectedFundId);

        getLoaderManager().initLoader(Constants.ACCOUNT_LOADER_ID, null, this);
    }

    private void setupView(@NonNull View view) {
        ListView listView = (ListView) view.findViewById(R.id.fund_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        TextView actionContinue = (TextView) view.findViewById(R.id.actionContinue);
        // Without a custom title the continue action keeps the label from the layout.
        if (actionTitle != null) {
            actionContinue.setText(actionTitle);
        }
        actionContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passData();
            }
        });
    }


    @Override
    public void onStart() {
        super.onStart();

        loadData();
    }

    private void loadData() {
        activity.getSupportLoaderManager().restartLoader(Constants.ACCOUNT_LOADER_ID, null, this);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Accounts are loaded for the user phone number stored in preferences, limited to owner
        // and editor memberships.
        String phoneNumber = Preferences.getInstance().getUserPhoneNumber();

        return new AccountLoader(activity, phoneNumber, new int[]{Membership.PERMISSION_OWNER, Membership.PERMISSION_EDITOR}, AccountLoader.ORDER_LAST_ISSUED_BILL);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The old cursor is closed before it is detached, so it is not left open after the loader
        // resets.
        if (adapter.getCursor() != null)
            adapter.getCursor().close();
        adapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);

        // The tapped row's fund id is read by moving the adapter's cursor to the clicked position.
        selectedFundId = cursor.getInt(cursor.getColumnIndex("fundId"));
        adapter.toggleSelectedFundId(selectedFundId);
        // Tapping the selected fund again unselects it, leaving -1.
        selectedFundId = adapter.getSelectedFundId();
        adapter.notifyDataSetChanged();
    }

    public void passData() {
        // The fund id, which is -1 when nothing is selected, travels in the extras of a success
        // result with code 200.
        SyrodorFragment.InteractionData data = makeSuccessData(200);
        data.extra.putInt(DATA_FUND_ID, selectedFundId);
        interactToListener(data);
    }
}
