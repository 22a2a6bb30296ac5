/*
 * Shows the user's forms in a list and lets the user open one or start a new one. initialize
 * creates the adapter and registers the form loader on the activity's loader manager. onStart and
 * each data update restart that loader: its FormLoader reads the cursor in the background, and
 * onLoadFinished swaps the cursor into the adapter. A row click reads that row's formId and opens
 * FormDetailActivity. The create action checks for an issuable fund, then either reports a
 * new-form request to the listener or asks whether to add an account first.
 */
package com.syrodor.view.form;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.syrodor.Preferences;
import com.syrodor.Constants;
import com.syrodor.R;
import com.syrodor.view.SyrodorListView;
import com.syrodor.view.CounterFragment;

/**
 * Show the list of user's forms.
 */
public class FormListFragment extends CounterFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String LOG_TAG = FormListFragment.class.getSimpleName();
    @Nullable
    private FormListAdapter listAdapter;

    @NonNull
    public static FormListFragment newInstance() {
        return new FormListFragment();
    }

    @NonNull
    public static FormListFragment newInstance(int interactionId) {
        FormListFragment fragment = newInstance();

        Bundle bundle = new Bundle();
        bundle.putInt("InteractionId", interactionId);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.form_list_fragment, container, false);

        setupView(view);

        // Registration here is paired with removal in onDestroyView, so the fragment is on the
        // storage's observer list only while it has a view.
        getStorage().addDataObserver(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        getStorage().removeDataObserver(this);
    }

    @Override
    protected void initialize() {
        super.initialize();

        // The adapter starts without a cursor, and rows appear only after onLoadFinished hands it
        // one. setupView passes this adapter to the list, so initialize must have run before the
        // view is set up or the list gets null.
        listAdapter = new FormListAdapter(activity, R.layout.form_list_row);

        // The loader id must match the id in loadData. This is the activity's loader manager, so
        // the id is shared with every other loader of that activity.
        activity.getSupportLoaderManager().initLoader(Constants.FORM_LOADER_ID, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Restarting rather than just initializing forces a fresh query each time the fragment
        // starts, so forms changed on another screen show up.
        loadData();
    }

    private void loadData() {
        // restartLoader drops any previous load under this id and calls onCreateLoader again, so
        // the user number is read anew on each reload.
        activity.getSupportLoaderManager().restartLoader(Constants.FORM_LOADER_ID, null, this);
    }

    @Override
    protected void onUpdateData() {
        loadData();
    }

    @Override
    protected void setupView(@NonNull final View view) {
        super.setupView(view);

        SyrodorListView listView = (SyrodorListView) view.findViewById(R.id.elstList);
        listView.setAdapter(listAdapter);

        // Showing details of a form.
        listView.setOnItemClickListener(listenerClick);

        //=== Actions ===//
        // Create a new form.
        TextView actionCreate = (TextView) view.findViewById(R.id.actionCreate);
        actionCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                letsAddForm();
            }
        });
    }

    @Override
    public void setKeyboardVisibility() {
        super.setKeyboardVisibility();

        hideSoftKeyboard();
    }

    //===== Showing and Adding =====//

    @NonNull
    AdapterView.OnItemClickListener listenerClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter's cursor is moved to the clicked row before reading; for example,
            // position 2 moves to the third row and reads its formId column. Rows exist only once
            // onLoadFinished has delivered a cursor, so one is present whenever a click arrives.
            Cursor cursor = listAdapter.getCursor();
            cursor.moveToPosition(position);

            int formId = cursor.getInt(cursor.getColumnIndex("formId"));
            showFormDetail(formId);
        }
    };

    /**
     * Show details about a specific form in a new activity.
     *
     * @param formId form's ID
     */
    private void showFormDetail(int formId) {
        Intent intent = new Intent(activity, FormDetailActivity.class);
        intent.putExtra("FormId", formId);

        // Started through the activity, so the result for ACTION_CODE_VIEW_FORM reaches the
        // activity's onActivityResult, not this fragment's.
        activity.startActivityForResult(intent, Constants.ACTION_CODE_VIEW_FORM);
    }

    private void addForm() {
        // The request goes out as success data carrying ACTION_CODE_NEW_FORM, and the listener
        // decides how a form is actually created.
        interactToListener(makeSuccessData(Constants.ACTION_CODE_NEW_FORM));
    }

    private void addAccount() {
        // Same path as addForm, but with ACTION_CODE_NEW_ACCOUNT_BY_FORM, so the listener can tell
        // an account request that came from the form screen.
        interactToListener(makeSuccessData(Constants.ACTION_CODE_NEW_ACCOUNT_BY_FORM));
    }

    /**
     * Add a new form, or offer to add an account when there is no fund to issue it from.
     */
    private void letsAddForm() {
        String userPhoneNumber = getStorage().getUserPhoneNumber();
        int[] issuableFund = getStorage().getIssuableFund(userPhoneNumber);

        // A null array and an empty array both mean no fund can issue a form. Only then is the
        // user asked: Yes routes to addAccount, and No closes the dialog without any action.
        if (issuableFund == null || issuableFund.length == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder
                    .setMessage(R.string.b_form_no_fund_available)
                    .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            addAccount();
                        }
                    })
                    .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing.
                        }
                    })
                    .create().show();
        }
        else {
            addForm();
        }
    }

    //===== Loaders =====//

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Each call builds a new FormLoader bound to the phone number stored in Preferences at
        // that moment.
        String userPhoneNumber = Preferences.getInstance().getUserPhoneNumber();
        return new FormLoader(activity, userPhoneNumber);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the cursor it replaces; the CursorLoader owns the cursors it
        // delivers and closes the old ones itself.
        listAdapter.swapCursor(cursor);
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // On reset the current cursor is closed and the adapter emptied, so the list stops reading
        // from data the loader is releasing.
        if (listAdapter.getCursor() != null) {
            listAdapter.getCursor().close();
        }
        listAdapter.swapCursor(null);
    }
}
