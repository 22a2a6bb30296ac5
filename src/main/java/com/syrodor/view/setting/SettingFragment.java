/*
 * Builds the settings screen: the user's avatar, name and formatted number, a toman checkbox, the
 * support contact, the version, and links to FAQ, terms, Telegram and Instagram. While started,
 * the fragment is registered as both a preferences observer and a profile observer. Those
 * callbacks post empty messages to two Handlers, which refresh the support label or the user name.
 * Editing the user and logging out are not done here; they only pass an action code to the
 * listener. Calling support goes through a yes/no dialog and then a dial Intent.
 */
package com.syrodor.view.setting;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrodor.Preferences;
import com.syrodor.Constants;
import com.syrodor.R;
import com.syrodor.storage.Storage;
import com.syrodor.util.ContactUtil;
import com.syrodor.util.ui.ContactAvatar;
import com.syrodor.view.SyrodorFragment;
import com.syrodor.view.CounterFragment;

import my.library.ui.UiUtil;

public class SettingFragment extends CounterFragment implements Preferences.Observer, Storage.ProfileObserver {

    private TextView txtSupport;
    private TextView txtUserName;

    @NonNull
    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    /**
     * Stores the id under "InteractionId" in the arguments Bundle; the no-argument factory sets no
     * arguments.
     */
    @NonNull
    public static SettingFragment newInstance(final int interactionId) {

        SettingFragment fragment = newInstance();

        Bundle args = new Bundle();
        args.putInt("InteractionId", interactionId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Last param should always be false
        View view = inflater.inflate(R.layout.setting_fragment, container, false);

        // All views and click handlers are wired on the freshly inflated view before it is
        // returned.
        setupView(view);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Removed again in onStop
        getPreferences().addObserver(this);

        // Removed again in onStop
        getStorage().addProfileObserver(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // These removals match the registrations in onStart, so preference and profile callbacks
        // reach this fragment only between onStart and onStop.
        getPreferences().removeObserver(this);
        getStorage().removeProfileObserver(this);
    }

    @Override
    protected void setupView(@NonNull final View view) {

        super.setupView(view);

        String userName = getStorage().getUserName();
        String userPhoneNumber = getStorage().getUserPhoneNumber();

        ContactUtil.Contact contact = ContactUtil.getContact(userPhoneNumber);
        // When no contact matches the user's number, an empty image URI is passed, and the avatar
        // is built from the name alone.
        String imageUri = contact != null ? contact.getThumbnailUri() : "";

        ImageView imgAvatar = (ImageView) view.findViewById(R.id.imgAvatar);
        TextView txtAvatar = (TextView) view.findViewById(R.id.txtAvatar);
        new ContactAvatar(activity, imgAvatar, txtAvatar).setAvatar(userName, imageUri);

        txtUserName = (TextView) view.findViewById(R.id.txtName);
        TextView txtNumber = (TextView) view.findViewById(R.id.txtNumber);
        // updateUserName writes to txtUserName, so it must run after that field is assigned just
        // above.
        updateUserName();
        // The two format flags are combined with a bitwise OR and passed as one value.
        txtNumber.setText(ContactUtil.formatNumber(userPhoneNumber, ContactUtil.FORMAT_SEPARATED | ContactUtil.FORMAT_LOCAL));

        ImageView imgEdit = (ImageView) view.findViewById(R.id.imgEdit);
        imgEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fragment does no editing itself. It only passes ACTION_CODE_EDIT_USER to the
                // listener.
                SyrodorFragment.InteractionData data = makeSuccessData(Constants.ACTION_CODE_EDIT_USER);
                interactToListener(data);
            }
        });

        CheckBox chkUseToman = (CheckBox) view.findViewById(R.id.chkUseToman);
        // The box starts from the stored preference. toggleUseToman inverts the stored value
        // rather than reading the box, so the two agree as long as each click starts from the
        // state shown.
        chkUseToman.setChecked(getPreferences().shouldUseToman());
        chkUseToman.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleUseToman();
            }
        });

        txtSupport = (TextView) view.findViewById(R.id.txtSupport);
        // updateSupportContact writes to txtSupport, so the field must be assigned first.
        updateSupportContact();

        TextView txtVersion = (TextView) view.findViewById(R.id.txtVersion);
        txtVersion.setText(String.format(getResourceString(R.string.version), Constants.CLIENT_VERSION));

        // Faq
        ViewGroup loFaq = (ViewGroup) view.findViewById(R.id.loFaq);

        // Terms
        ViewGroup loTerms = (ViewGroup) view.findViewById(R.id.loTerms);

        // Logout
        TextView actionLogout = (TextView) view.findViewById(R.id.actionLogout);

        loFaq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FAQ and terms URLs are built from the preferences URL prefix plus a resource
                // path, whereas the Telegram and Instagram URLs below are used as stored.
                browseUrl(getPreferences().getUrlPrefix() + getResourceString(R.string.faq_url), "Setting");
            }
        });

        loTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                browseUrl(getPreferences().getUrlPrefix() + getResourceString(R.string.terms_and_conditions_url), "Setting");
            }
        });

        actionLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               final SyrodorFragment.InteractionData data = makeSuccessData(Constants.ACTION_CODE_DEACTIVATE);
               interactToListener(data);
            }
        });

        ((ImageView) view.findViewById(R.id.imgSupportPhone)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label only decides whether the dialog appears at all; the number actually
                // dialed is read separately from getSupportContactNumber when the user confirms.
                String number = getPreferences().getSupportContactLabel();
                callSupportUponConfirmation(number);
            }
        });

        ((ImageView) view.findViewById(R.id.imgSupportTelegram)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                browseSupportTelegram();
            }
        });
        ((TextView) view.findViewById(R.id.txtSupportTelegram)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                browseSupportTelegram();
            }
        });
        ((ImageView) view.findViewById(R.id.imgTelegramChannel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                browseUrl(getResourceString(R.string.telegram_channel_url), "Setting");
            }
        });
        ((ImageView) view.findViewById(R.id.imgInstagram)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                browseUrl(getResourceString(R.string.instagram_url), "Setting");
            }
        });
    }

    /**
     * Shared by the Telegram icon and its text so both open the same URL.
     */
    private void browseSupportTelegram() {
        browseUrl(getResourceString(R.string.support_telegram_url),
                "Setting");
    }

    @Override
    public void setKeyboardVisibility() {
        super.setKeyboardVisibility();
        hideSoftKeyboard();
    }

    @NonNull
    private Handler updateSupportHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateSupportContact();
        }
    };

    @NonNull
    private Handler updateProfileHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateUserName();
        }
    };

    @Override
    public void onPreferencesChanged(@NonNull Bundle changedBundle) {
        // Only a change bundle holding a "SupportContactLabel" string triggers a refresh; changes
        // to any other key are ignored.
        String changed = changedBundle.getString("SupportContactLabel");
        if (changed != null) {
            updateSupportHandler.sendEmptyMessage(0);
        }
    }

    private void updateSupportContact() {
        final String number = getPreferences().getSupportContactLabel();
        // The label is formatted into the support text and also given to makeHyperLink as the part
        // to link, with a click that starts the same confirm-and-call flow as the phone icon.
        final String supportText = String.format(getResourceString(R.string.support_number), number);

        UiUtil.makeHyperLink(
                txtSupport,
                supportText,
                number,
                new UiUtil.OnHyperLinkClick() {
                    @Override
                    public void onClick(View view) {
                        callSupportUponConfirmation(number);
                    }
                }
        );
    }

    @Override
    public void onProfileChanged() {
        updateProfileHandler.sendEmptyMessage(0);
    }

    private void updateUserName() {
        txtUserName.setText(getStorage().getUserName());
    }

    private void toggleUseToman() {
        getPreferences().setUseToman(!getPreferences().shouldUseToman());
    }

    private void callSupportUponConfirmation(@NonNull final String number) {
        // An empty label shows no dialog, so nothing happens on click.
        if (!number.equals("")) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            //noinspection ConstantConditions
            builder.setMessage(R.string.message_call_support_alert)
                    .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The number is read when Yes is pressed, so a preference change while
                            // the dialog is open is picked up.
                            String supportContactNumber = getPreferences().getSupportContactNumber();
                            callSupport(supportContactNumber);
                        }
                    }).setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                }
            });
            final AlertDialog dialog = builder.create();
            // The dialog can also be dismissed with back or an outside touch; like No, this does
            // nothing further.
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    private void callSupport(@NonNull String number) {
        try {
            // Numbers lacking a leading plus get one, e.g. "12345" becomes "+12345" before being
            // put in the tel: URI.
            if (!number.startsWith("+")) {
                number = "+" + number;
            }

            // ACTION_DIAL opens a dialer with the number filled in; the user still places the
            // call.
            final Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + number));
            startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            toastError(R.string.message_no_activity_for_call);
        } catch (final SecurityException e) {
            toastError(R.string.message_not_authorized_for_call);
        }
    }
}
