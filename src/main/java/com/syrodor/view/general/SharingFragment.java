/*
 * Panel of share targets for one piece of text: copy to clipboard, general share, email, SMS and
 * Telegram. setData supplies the text and a title, and each option's click listener passes them to
 * a helper on the host activity. Every option except copy does nothing when the text is empty.
 */
package com.syrodor.view.general;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syrodor.R;
import com.syrodor.view.SyrodorFragment;

public class SharingFragment extends SyrodorFragment {

    public static final String ARG_SHARING_TITLE = "SharingTitle";
    public static final String ARG_SHARING_TEXT = "SharingText";

    private String sharingTitle;
    private String sharingText;

    @NonNull
    public static SharingFragment newInstance(int interactionId) {
        SharingFragment fragment = new SharingFragment();
        Bundle args = new Bundle();
        args.putInt("InteractionId", interactionId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setData(@NonNull Bundle bundle) {
        super.setData(bundle);

        sharingText = bundle.getString(ARG_SHARING_TEXT, "");
        sharingTitle = bundle.getString(ARG_SHARING_TITLE, getResourceString(R.string.default_sharing_title));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.sharing_panel, container, false);
        setupView(view);

        return view;
    }

    private void setupView(@NonNull View view) {

        ViewGroup loCopy = (ViewGroup)view.findViewById(R.id.loCopy);
        ViewGroup loGeneralShare = (ViewGroup)view.findViewById(R.id.loGeneralShare);
        ViewGroup loEmail = (ViewGroup)view.findViewById(R.id.loEmail);
        ViewGroup loSms = (ViewGroup)view.findViewById(R.id.loSms);
        ViewGroup loTelegram = (ViewGroup)view.findViewById(R.id.loTelegram);

        loCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copy runs even when the text is empty and always confirms with a toast.
                activity.copyToClipBoard(sharingTitle, sharingText);
                toast(R.string.message_copid_into_clipboard);
            }
        });

        loGeneralShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });

        loEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                email();
            }
        });

        loSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sms();
            }
        });

        loTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                telegram();
            }
        });
    }

    /**
     * Only the email option also passes the title. Each option ignores a tap while sharingText is
     * empty and shows no message.
     */
    private void share() {
        if (!sharingText.equals("")) activity.send(sharingText);
    }

    private void email() {
        if (!sharingText.equals("")) activity.sendEmail(sharingText, sharingTitle);
    }

    private void sms() {
        if (!sharingText.equals("")) activity.sendSms(sharingText);
    }

    private void telegram() {
        if (!sharingText.equals("")) activity.sendTelegram(sharingText);
    }
}
