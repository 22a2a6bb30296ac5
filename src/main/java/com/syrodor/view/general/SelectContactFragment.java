/*
 * Lets the user pick one or several phone contacts and hands the chosen entries back as a list of
 * strings. Contacts can be chosen by tapping rows of a loader-backed contact list, which is
 * filtered by the text typed in a chips picker, or by typing a complete number. The chips adapter
 * holds the selection, and each change to it rebuilds selectedMap, the number-keyed map the list
 * adapter was given, so rows can show what is chosen. Every change of searchPattern goes through
 * loadContacts, which creates or restarts the loader whose query reads that field. setData relies
 * on onAttach having created the chips adapter, and in single mode a row tap replaces the current
 * chip.
 */
package com.syrodor.view.general;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrodor.Constants;
import com.syrodor.R;
import com.syrodor.util.ContactUtil;
import com.syrodor.util.Util;
import com.syrodor.view.SyrodorFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import my.library.ui.MultiChipsPicker;
import my.library.ui.MultiChipsPickerListener;
import my.library.ui.MultiSelectArrayAdapter;
import my.library.ui.Selectable;
import my.library.ui.Toaster;

import org.jetbrains.annotations.Contract;

public class SelectContactFragment extends SyrodorFragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener,
        MultiChipsPickerListener {

    public static final String LOG_TAG = "SelectContactFragment";

    public static final String ARG_TITLE = "Title";
    public static final String ARG_ACTION_LABEL = "ActionLabel";
    public static final String ARG_IS_SINGLE_MODE = "IsSingleMode";
    public static final String ARG_CONTACT_LIST = "ContactList";
    public static final String ARG_SEARCH_PATTERN = "SearchPattern";

    public static final String DATA_PAYER_LIST = "PayerList";

    /**
     * Matches a 10-digit number starting with 9 that is led by 0, 98, +98 or 0098, for example
     * 09123456789 or +989123456789; group 1 captures that lead so onPatternChanged can strip it.
     */
    private static final String PATTERN_USER_INPUT_PHONE_NUMBER =
            "^((?:\\+|00)?98|0)9[0-9]{9}$";
    private static final Pattern phone_number_pattern =
            Pattern.compile(PATTERN_USER_INPUT_PHONE_NUMBER);
    /**
     * One static Matcher shared by every instance of this class; onPatternChanged points it at
     * each new text with reset before matching.
     */
    private static final Matcher phone_number_matcher =
            phone_number_pattern.matcher("");
    /**
     * When true, a list tap replaces the current chip instead of adding one, and
     * updatePatternEditable locks typing once a chip exists.
     */
    private boolean isSingleMode = false;
    /**
     * Text currently typed in the picker. onCreateLoader reads it, so it must be set before
     * loadContacts runs, and it is saved and restored with the instance state.
     */
    private String searchPattern = "";

    /**
     * Number-keyed copy of the chips, handed to the list adapter in onAttach. onListChanged
     * refills it, and onItemClick reads it to choose between selecting and deselecting a row.
     */
    private HashMap<String, ContactUtil.Contact> selectedMap;
    @Nullable
    private ContactPickerAdapter contactPickerAdapter;
    @Nullable
    private MostPaidContactListAdapter contactListAdapter;
    /**
     * Kept after the first loadContacts so that later calls restart this loader rather than create
     * another.
     */
    private Loader<Cursor> contactLoader;
    private MultiChipsPicker contactPicker;

    private String title;
    private String actionTitle;

    public SelectContactFragment() {
    }

    @NonNull
    @Contract(" -> !null")
    public static SelectContactFragment newInstance() {
        return new SelectContactFragment();
    }

    @NonNull
    @Contract("_ -> !null")
    public static SelectContactFragment newInstance(int interactionId) {

        SelectContactFragment fragment = newInstance();
        Bundle args = new Bundle();
        args.putInt("InteractionId", interactionId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void onSharedDataUpdated() {
        Bundle extra = getSharedData();
        if (extra != null) {
            setSubtitle(extra.getString("Subtitle", ""));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(title);
    }

    @Override
    public void setData(@NonNull Bundle bundle) {
        super.setData(bundle);

        title = bundle.getString(ARG_TITLE, "");
        actionTitle = bundle.getString(ARG_ACTION_LABEL, "");
        isSingleMode = bundle.getBoolean(ARG_IS_SINGLE_MODE, false);
        setSelectedNumber(bundle.getStringArrayList(ARG_CONTACT_LIST));
        searchPattern = bundle.getString(ARG_SEARCH_PATTERN, "");
    }

    public void refresh() {
        loadContacts();
    }

    private void loadContacts() {
        // The first call creates the loader. Later calls restart it, because initLoader would hand
        // back the existing loader still built with the old searchPattern.
        if (contactLoader == null) contactLoader = activity.getSupportLoaderManager()
                .initLoader(Constants.MOST_PAID_CONTACT_LOADER_ID, null, this);
        else activity.getSupportLoaderManager().restartLoader(contactLoader.getId(), null, this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_select_contact, container, false);
        setupView(view);

        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves every chip, not only highlighted ones, as strings that setSelectedNumber parses
        // back on restore.
        outState.putStringArrayList(ARG_CONTACT_LIST, contactPickerAdapter.getSelectedNumberList());
        outState.putString(ARG_SEARCH_PATTERN, searchPattern);
        // setData reads these too on restore, so they are kept with the rest.
        outState.putString(ARG_TITLE, title);
        outState.putString(ARG_ACTION_LABEL, actionTitle);
        outState.putBoolean(ARG_IS_SINGLE_MODE, isSingleMode);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        setData(savedInstanceState);
        contactPicker.setSearchPattern(searchPattern);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Applies the single-mode lock once the view exists and the starting chips are known.
        updatePatternEditable();
    }

    /**
     * Turns each saved string into a chip through Contact.fromString, skipping null entries and
     * strings it cannot parse. A null list leaves the chips unchanged.
     */
    private void setSelectedNumber(@Nullable ArrayList<String> selection) {
        if (selection != null) {
            ArrayList<ContactChips> chips = new ArrayList<>(selection.size());
            for (String s : selection) {
                if (s != null) {
                    ContactUtil.Contact contact = ContactUtil.Contact.fromString(s);
                    if (contact != null) {
                        chips.add(new ContactChips(contact.getNumber(), contact.getName()));
                    }
                }
            }
            contactPickerAdapter.addAll(chips);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (contactListAdapter == null) {
            // Created together with the list adapter, which is handed this same map object.
            selectedMap = new HashMap<>();
            contactListAdapter = new MostPaidContactListAdapter(activity,
                                                                R.layout.most_paid_contact_details,
                                                                selectedMap);
        }
        if (contactPickerAdapter == null) contactPickerAdapter =
                new ContactPickerAdapter(activity, R.layout.chips_item);

        setTitle(title);
        loadContacts();
    }

    /**
     * Wires the picker, list and continue button to this fragment. The adapters come from onAttach
     * and searchPattern from setData, so both must have run for the view to show the current
     * state.
     */
    private void setupView(@NonNull View view) {

        //noinspection ConstantConditions
        contactPicker = (MultiChipsPicker) view.findViewById(R.id.contactPicker);
        //noinspection ConstantConditions
        contactPicker.setMultiChipsPickerListener(this);
        contactPicker.setAdapter(contactPickerAdapter);
        contactPicker.setHint(getResourceString(R.string.b_select_contact_multichips_hint));
        // Typed characters pass through Util.FILTER_TO_LATIN_DIGITS before they reach
        // onPatternChanged.
        contactPicker.setSearchPatternFilter(new InputFilter[]{Util.FILTER_TO_LATIN_DIGITS});
        contactPicker.setSearchPattern(searchPattern);
        contactPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSoftKeyboard(contactPicker.getSearchPatternView());
            }
        });

        //noinspection ConstantConditions
        ListView contactList = (ListView) view.findViewById(R.id.contact_list);
        contactList.setAdapter(contactListAdapter);
        contactList.setOnItemClickListener(this);

        TextView actionContinue = (TextView) view.findViewById(R.id.actionContinue);
        // The layout's label stays only when setData never ran; an empty label from setData still
        // replaces it.
        if (actionTitle != null) actionContinue.setText(actionTitle);
        actionContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passData();
            }
        });
    }

    /**
     * In single mode the search field stays editable only while there are no chips: one chip gives
     * getCount() == 1 and locks it. In multi mode the editable state is not touched here.
     */
    private void updatePatternEditable() {
        if (isSingleMode) contactPicker.setPatternEditable(contactPickerAdapter.getCount() == 0);
    }

    @Override
    public void onRemoveSelected(ArrayList<Selectable> selected) {
    }

    @Override
    public void onSelectedListChanged() {
    }

    @Override
    public void onPatternChanged(@NonNull String pattern) {

        phone_number_matcher.reset(pattern);
        if (phone_number_matcher.find()) {

            // Removing the group-1 lead and prepending 98 gives one form for every accepted input:
            // 09123456789 loses its 0 and +989123456789 loses +98, and both end as 989123456789.
            // The + is escaped because replaceFirst takes a regex.
            if (phone_number_matcher.groupCount() >= 1) {
                String prefix = phone_number_matcher.group(1);
                if (prefix != null) pattern = pattern.replaceFirst(prefix.replace("+", "\\+"), "");
                pattern = "98" + pattern;
            }

            // The chip is named after a matching contact when getContact finds one; otherwise it
            // is named after the number in local format.
            ContactUtil.Contact contact = ContactUtil.getContact(pattern);
            try {
                addContactItem(pattern, contact != null
                                        ? contact.getName()
                                        : ContactUtil.formatNumber(pattern, ContactUtil.FORMAT_LOCAL));
                // The text is cleared and the unfiltered list reloaded only on success. After a
                // duplicate, the typed text stays and only an error toast is shown.
                contactPicker.resetPattern();
                searchPattern = "";
                loadContacts();
            }
            catch (DuplicateItemException e) {
                String msg = getResourceString(R.string.duplicate_contact);
                Toaster.toastError(activity, msg, Toast.LENGTH_LONG);
            }
        }
        else if (!searchPattern.equals(pattern)) {
            searchPattern = pattern;
            loadContacts();
        }
    }

    @Override
    @NonNull
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle args) {
        return new MostPaidContactLoader(activity, searchPattern, 0);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        contactListAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Closes the cursor the adapter still holds before clearing it, so the list no longer
        // reads from it.
        if (contactListAdapter.getCursor() != null) {
            contactListAdapter.getCursor().close();
        }
        contactListAdapter.swapCursor(null);
    }

    @Override
    public void onListChanged() {

        selectedMap.clear();

        ContactChips contact;
        for (int i = 0; i < contactPickerAdapter.getCount(); i++) {

            contact = contactPickerAdapter.getItem(i);
            if (contact != null) {
                selectedMap.put(contact.getNumber(),
                                new ContactUtil.Contact(contact.getNumber(), contact.getName(),
                                                        null));
            }
        }

        contactListAdapter.notifyDataSetChanged();

        updatePatternEditable();
        contactPicker.requestFocus();
    }

    @Override
    public void onRemoveLast(Selectable lastItem) {
        ContactChips contact = (ContactChips) lastItem;
        if (ContactUtil.sAnyPhoneNumber.matcher(contact.getName()).matches()) {
            String pattern = contact.getName();
            pattern = pattern.substring(0, pattern.length() - 1);
            contactPicker.setSearchPattern(pattern);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Cursor cursor = contactListAdapter.getCursor();
        cursor.moveToPosition(position);

        String number = cursor.getString(cursor.getColumnIndex("number"));
        String name = cursor.getString(cursor.getColumnIndex("name"));

        if (selectedMap.containsKey(number)) {
            contactPickerAdapter.remove(number);
        }
        else {
            try {
                // In single mode the chips are cleared first, so the duplicate check in
                // addContactItem cannot trip.
                if (isSingleMode) contactPickerAdapter.clear();
                addContactItem(number, name);
            }
            catch (DuplicateItemException e) {
                String msg = getResourceString(R.string.duplicate_contact);
                Toaster.toastError(activity, msg, Toast.LENGTH_LONG);
            }
        }

        contactListAdapter.notifyDataSetChanged();
        // Resets the picker's text after every tap, whether a chip was added, removed or refused.
        contactPicker.resetPattern();
    }

    /**
     * Adds a chip built by Contact.fromString from "number,name". If that parse gives null,
     * nothing is added and no error is raised. A chip with the same number already present throws
     * DuplicateItemException, which both callers turn into an error toast.
     */
    private void addContactItem(String number, String name)
            throws DuplicateItemException {

        ContactUtil.Contact contact = ContactUtil.Contact.fromString(number + "," + name);
        if (contact != null) {
            if (contactPickerAdapter.find(number) != null) {
                throw new DuplicateItemException(number);
            }
            contactPickerAdapter.add(new ContactChips(contact.getNumber(), contact.getName()));
        }
    }

    /**
     * Sends the chosen contacts to the listener with result code 200 under DATA_PAYER_LIST.
     * Leftover typed text must be empty or match sInternationalPhoneNumber; any other text shows
     * an error toast and nothing is sent. A matching number is sent as one extra entry after the
     * chips.
     */
    public void passData() {

        // Trimmed so that text made only of spaces counts as empty.
        String pattern = searchPattern.trim();
        boolean isPatternNumber = ContactUtil.sInternationalPhoneNumber.matcher(pattern).matches();
        if (!pattern.equals("") && !isPatternNumber) {
            String msg = getResourceString(R.string.b_select_contact_pattern_not_a_number);
            toastError(msg);
            return;
        }

        InteractionData data = makeSuccessData(200);
        ArrayList<String> list = contactPickerAdapter.getSelectedNumberList();
        // The typed number is appended in the same "number,name" form as the chips, which is the
        // form addBill splits.
        if (isPatternNumber) list.add(ContactUtil.Contact.fromString(pattern).toString());
        data.extra.putStringArrayList(DATA_PAYER_LIST, list);

        interactToListener(data);
    }

    /**
     * Chip item for the picker: a Contact with a null third field plus a highlight flag, which the
     * Selectable methods change and getView reads to pick the chip background.
     */
    static class ContactChips implements Selectable {

        private static final String DATA_CONTACT = "Contact";
        private static final String DATA_IS_SELECTED = "IsSelected";

        /**
         * Set only by the constructors; the no-argument one gives a contact with an empty number
         * and name.
         */
        @Nullable
        private ContactUtil.Contact contact;
        private boolean isSelected;

        ContactChips(@NonNull String number, @NonNull String name) {
            contact = new ContactUtil.Contact(number, name, null);
            isSelected = false;
        }

        @SuppressWarnings("unused")
        private ContactChips() {
            this("", "");
        }

        @NonNull
        public String getNumber() {
            return contact.getNumber();
        }

        @NonNull
        public String getName() {
            return contact.getName();
        }

        @Nullable
        ContactUtil.Contact toContact() {
            return contact;
        }

        @Override
        public void select(boolean select) {
            isSelected = select;
        }

        @Override
        public boolean isSelected() {
            return isSelected;
        }

        @Override
        public boolean toggleSelect() {
            isSelected = !isSelected;
            return isSelected;
        }
    }

    /**
     * Array adapter of chips that can also look up and remove chips by phone number.
     */
    private static class ContactPickerAdapter extends MultiSelectArrayAdapter<ContactChips> {

        ContactPickerAdapter(@NonNull Context context, int resId) {
            super(context, resId);
        }

        /**
         * Reuses the given row view or inflates chips_item with no parent; the background shows
         * whether the chip is highlighted.
         */
        @NonNull
        @Override
        public View getView(int position, @Nullable View view,
                            @NonNull ViewGroup parent) {

            ContactChips contact = getItem(position);
            if (view == null) view = LayoutInflater.from(getContext()).inflate(R.layout.chips_item, null);

            TextView textView = (TextView) view.findViewById(R.id.txtTitle);
            textView.setText(contact != null ? contact.getName() : "");
            textView.setBackgroundResource(contact != null && contact.isSelected()
                    ? R.drawable.selected_chips
                    : R.drawable.normal_chips);

            return view;
        }

        /**
         * Linear scan that returns the first chip whose number equals the argument exactly, or
         * null. Numbers are compared as stored, so 09123456789 and 989123456789 count as
         * different.
         */
        @Nullable
        public ContactChips find(String number) {

            for (int i = 0; i < getCount(); i++) {
                ContactChips contact = getItem(i);
                if (contact != null && contact.getNumber().equals(number)) {
                    return contact;
                }
            }

            return null;
        }

        /**
         * Does nothing when no chip has that number.
         */
        public void remove(String number) {

            ContactChips contact = find(number);
            if (contact != null) remove(contact);
        }

        @NonNull
        ArrayList<String> getSelectedNumberList() {

            int count = getCount();
            ArrayList<String> list = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                ContactChips contact = getItem(i);
                if (contact != null) list.add(contact.toContact().toString());
            }

            return list;
        }
    }

    /**
     * Signals that a number is already among the chips; the message is that number. As an inner
     * class it can only be created with an enclosing fragment instance.
     */
    public class DuplicateItemException extends Exception {
        public DuplicateItemException(String s) {
            super(s);
        }
    }
}
