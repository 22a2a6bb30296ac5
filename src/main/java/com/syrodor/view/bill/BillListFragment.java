/*
 * Shows a searchable, filterable list of bills. Starting, searching, changing the filter or a
 * storage update restarts the bill loader, whose BillLoader captures the current filter and search
 * pattern, and the resulting cursor is handed to BillListAdapter. Tapping a row reads the bill and
 * fund ids at that position and sends them to the interaction listener with the show-bill-detail
 * action. A title strip shows the active filter and clears it when tapped. Preference and storage
 * observers live only as long as the fragment's view.
 */
package com.syrodor.view.bill;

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

import com.syrodor.Constants;
import com.syrodor.R;
import com.syrodor.storage.Filter;
import com.syrodor.storage.model.Fund;
import com.syrodor.view.SyrodorFragment;
import com.syrodor.view.SyrodorListView;
import com.syrodor.view.CounterFragment;

import org.jetbrains.annotations.Contract;

/**
 * Lists bills through BILL_LOADER_ID. Search, filter, storage or preference changes restart the loader
 * or rebind rows.
 */
public class BillListFragment extends CounterFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String LOG_TAG = "BillListFragment";

    /**
     * Created in initialize, attached to the list in setupView, and fed cursors by the loader
     * callbacks.
     */
    @Nullable
    private BillListAdapter listAdapter;
    /**
     * Search text and filter captured by each new BillLoader; initialize sets them to "" and the
     * default filter.
     */
    private String searchPattern;
    private Filter filter;
    private String filterTitle;

    private TextView vtFilterTitle;

    /**
     * Maps a tapped position to its bill by moving the adapter's cursor there and reading billId
     * and fundId by column name. It then sends both ids as extras with the show-bill-detail action
     * code.
     */
    @NonNull
    AdapterView.OnItemClickListener listenerClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final Cursor cursor = listAdapter.getCursor();
            cursor.moveToPosition(position);
            final int billId = cursor.getInt(cursor.getColumnIndex("billId"));
            final int fundId = cursor.getInt(cursor.getColumnIndex("fundId"));
            cursor.getInt(cursor.getColumnIndex("type"));
            SyrodorFragment.InteractionData interactionData = makeSuccessData(Constants.ACTION_CODE_SHOW_BILL_DETAIL);
            interactionData.extra.putInt("BillId", billId);
            interactionData.extra.putInt("FundId", fundId);
            interactToListener(interactionData);
        }
    };

    @NonNull
    @Contract(" -> !null")
    public static BillListFragment newInstance() {
        return new BillListFragment();
    }

    /**
     * Same as newInstance() but also puts the interaction id into the arguments bundle under
     * InteractionId.
     */
    @NonNull
    public static BillListFragment newInstance(int interactionId) {
        BillListFragment fragment = newInstance();
        Bundle args = new Bundle();
        args.putInt("InteractionId", interactionId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Observers registered here are removed in onDestroyView, so they exist only while the view
     * does.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.bill_list_fragment, container, false);
        setupView(view);
        getPreferences().addObserver(this);
        getStorage().addDataObserver(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getPreferences().removeObserver(this);
        getStorage().removeDataObserver(this);
    }

    /**
     * Each start restarts the loader, so the list reflects changes made while the fragment was
     * stopped.
     */
    @Override
    public void onStart() {
        super.onStart();
        loadData();
    }

    @Override
    public void setKeyboardVisibility() {
        super.setKeyboardVisibility();
        hideSoftKeyboard();
    }

    public void setSearchPattern(String pattern) {
        searchPattern = pattern;
        loadData();
    }

    @NonNull
    public Filter getFilter() {
        return filter != null ? filter : Filter.getDefault();
    }

    /**
     * restartLoader drops the running load and calls onCreateLoader again, so the new BillLoader
     * sees the latest filter and search pattern.
     */
    private void loadData() {
        activity.getSupportLoaderManager().restartLoader(
                Constants.BILL_LOADER_ID, null, this
        );
    }

    /**
     * A font scale above 1.25, such as 1.3, selects the large-font row layout, while 1.0 or 1.25
     * uses the normal one. initLoader reuses an existing loader with this id if one exists.
     */
    @Override
    protected void initialize() {
        super.initialize();
        searchPattern = "";
        filter = Filter.getDefault();
        int layoutId;
        float currentFontSize = getResources().getConfiguration().fontScale;

        if (currentFontSize <= 1.25)
            layoutId = R.layout.bill_list_row;
        else
            layoutId = R.layout.bill_list_row_large_font;

        listAdapter = new BillListAdapter(activity, layoutId);

        activity.getSupportLoaderManager().initLoader(
                Constants.BILL_LOADER_ID,
                null, this
        );
    }

    @Override
    protected void setupView(@NonNull View view) {
        super.setupView(view);
        SyrodorListView listView = (SyrodorListView) view.findViewById(R.id.elstList);
        listView.setOnItemClickListener(listenerClick);
        listView.setAdapter(listAdapter);

        vtFilterTitle = (TextView) view.findViewById(R.id.filterTitle);
        vtFilterTitle.setVisibility(View.GONE);
        // Tapping the strip resets the filter and reapplies it; an empty title then hides the
        // strip, and the list reloads.
        vtFilterTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filter.reset();
                applyFilterSetting(filter);
                loadData();
            }
        });
    }

    /**
     * Stores the filter, recomputes and shows its title, then reloads rows with the new filter.
     */
    public void applyFilterSetting(@NonNull Filter filter) {
        this.filter = filter;
        filterTitle = getFilterTitle(filter);
        showFilter();
        loadData();
    }

    private void showFilter() {
        if (filterTitle != null && !filterTitle.equals("")) {
            vtFilterTitle.setText(filterTitle);
            vtFilterTitle.setVisibility(View.VISIBLE);
        } else {
            vtFilterTitle.setText("");
            vtFilterTitle.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the strip text. A reset filter gives "". Otherwise the text is the selected fund's
     * general name followed, unless the status is default, by a label for each selected status,
     * joined with the separator literal. For example, a fund plus paid gives fund name, separator,
     * then the paid label, while default status with no fund gives "".
     */
    private String getFilterTitle(@NonNull Filter filter) {
        String title = "";

        if (filter.isReset()) {
            return "";
        }

        if (filter.getSelectedFundId() != -1) {
            if (title.trim().length() > 0) title += "، ";
            Fund selectedFund = getStorage().getFund(filter.getSelectedFundId());
            title += (selectedFund != null ? selectedFund.getGeneralName() : "");
        }

        if (filter.isDefaultStatus())
            return title;

        if (filter.isSelectedNotPaid()) {
            if (title.trim().length() > 0) title += "، ";
            title += getResourceString(R.string.b_bill_filter_title_not_paid);
        }

        if (filter.isSelectedPaid()) {
            if (title.trim().length() > 0) title += "، ";
            title += getResourceString(R.string.b_bill_filter_title_paid);
        }

        if (filter.isSelectedCanceled()) {
            if (title.trim().length() > 0) title += "، ";
            title += getResourceString(R.string.b_bill_filter_title_canceled);
        }

        return title;
    }

    @Override
    @NonNull
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        return new BillLoader(activity, filter, searchPattern);
    }

    /**
     * swapCursor refreshes the adapter's column indices before rows are bound again.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        listAdapter.swapCursor(cursor);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Closes the held cursor, then detaches it; swapCursor(null) leaves the static column indices
     * unchanged.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        if (listAdapter.getCursor() != null) {
            listAdapter.getCursor().close();
        }
        listAdapter.swapCursor(null);
    }

    /**
     * Preferences such as the currency unit are read at bind time, so a rebind is enough and no
     * reload is needed.
     */
    @Override
    public void onPreferencesChanged(Bundle bundle) {
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Storage data changes need a fresh query, so the loader is restarted.
     */
    @Override
    protected void onUpdateData() {
        loadData();
    }

}
