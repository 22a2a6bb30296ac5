/*
 * Turns a push message into a typed notification and sets up the Android notification channels.
 * create copies the message's data map into a Bundle and stores the notification title and body
 * under two reserved keys. It then classifies the message: a "state" entry makes it a bill (paid,
 * rejected or otherwise issued), and its absence makes it news, with or without an "href" link.
 * getSoundId maps that result to a raw sound resource. initialize registers four channels, each
 * with its own id, name, description and sound.
 */
package com.syrodor.firebase.messaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RawRes;

import com.syrodor.Constants;
import com.syrodor.R;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

public class SyrodorNotification
{
    private static final String LOG_TAG = "SyrodorNotification";

    // base types
    public static final int NOTIFICATION_TYPE_BILL = 1;
    public static final int NOTIFICATION_TYPE_NEWS = 2;

    // bill subtypes
    public static final int NOTIFICATION_SUBTYPE_BILL_ISSUED = 1;
    /**
     * Bill subtypes run 1 to 3 and news subtypes 4 to 5, so no subtype value is shared between the
     * two kinds.
     */
    public static final int NOTIFICATION_SUBTYPE_BILL_PAID = 2;
    public static final int NOTIFICATION_SUBTYPE_BILL_CANCELED = 3;

    // news subtypes
    public static final int NOTIFICATION_SUBTYPE_NEWS_NORMAL = 4;
    public static final int NOTIFICATION_SUBTYPE_NEWS_LINK = 5;

    // channel ids
    private static final String CHANNEL_ID_REQUEST = "channel.1-request";
    private static final String CHANNEL_ID_PAY = "channel.2-pay";
    private static final String CHANNEL_ID_CANCEL = "channel.3-cancel";
    private static final String CHANNEL_ID_NEWS = "channel.4-news";

    // notification data keys
    public static final String NOTIFICATION_DATA_SUGGESTED_TITLE = "__suggested_title__";
    /**
     * The reserved keys are stored after the data entries, so a data entry with either key is
     * overwritten by the title or body.
     */
    public static final String NOTIFICATION_DATA_SUGGESTED_BODY = "__suggested_body__";

    /**
     * type holds one of the NOTIFICATION_TYPE values and subtype a matching NOTIFICATION_SUBTYPE
     * value. Both are set only by create(Bundle).
     */
    private int type;
    private int subtype;
    private Bundle data;

    @NonNull
    public static SyrodorNotification create(@NonNull RemoteMessage message)
    {
        // RemoteMessage data is a string map, so every entry is copied as a string under its own
        // key.
        Bundle data = new Bundle();
        for(String key: message.getData().keySet())
            data.putString(key, message.getData().get(key));

        // Title and body are read without a check, so this overload needs a message that carries a
        // notification part.
        data.putString(NOTIFICATION_DATA_SUGGESTED_TITLE, message.getNotification().getTitle());
        data.putString(NOTIFICATION_DATA_SUGGESTED_BODY, message.getNotification().getBody());

        return create(data);
    }

    @NonNull
    public static SyrodorNotification create(Bundle data)
    {
        SyrodorNotification note = new SyrodorNotification();
        // The given Bundle is kept by reference, so later changes to it show through getData.
        note.data = data;

        // Only the presence of "state" decides the kind; its value only picks the bill subtype.
        String billState = note.data.getString("state");

        if(billState != null) // type bill
        {
            note.type = NOTIFICATION_TYPE_BILL;

            // Matching ignores case. Any other state, including an empty string, counts as issued.
            // For example, a state equal to Constants.BILL_STATE_REJECT gives type 1, subtype 3.
            if(billState.equalsIgnoreCase(Constants.BILL_STATE_PAY))
                note.subtype = NOTIFICATION_SUBTYPE_BILL_PAID;
            else if(billState.equalsIgnoreCase(Constants.BILL_STATE_REJECT))
                note.subtype = NOTIFICATION_SUBTYPE_BILL_CANCELED;
            else
                note.subtype = NOTIFICATION_SUBTYPE_BILL_ISSUED;
        }
        else // type news
        {
            // Without "state", an "href" entry of any value, even empty, gives news link (5). A
            // missing href gives normal news (4).
            String newsHref = note.data.getString("href");
            note.type = NOTIFICATION_TYPE_NEWS;
            note.subtype = newsHref == null ? NOTIFICATION_SUBTYPE_NEWS_NORMAL
                    : NOTIFICATION_SUBTYPE_NEWS_LINK;
        }

        return note;
    }

    public int getType()
    { return type; }

    public int getSubtype()
    { return subtype; }

    public Bundle getData()
    { return data; }

    @RawRes
    int getSoundId()
    {
        // The issue sound is the default, which news and issued bills keep; only paid and canceled
        // bills switch. For example, type 1 with subtype 2 returns R.raw.pay.
        @RawRes int soundId = R.raw.issue;
        if(type != NOTIFICATION_TYPE_NEWS)
        {
            if(subtype == NOTIFICATION_SUBTYPE_BILL_PAID)
                soundId = R.raw.pay;
            else if(subtype == NOTIFICATION_SUBTYPE_BILL_CANCELED)
                soundId = R.raw.cancel;
        }

        return soundId;
    }

    // static functions
    public static void initialize(@NonNull Context context)
    { createNotificationChannels(context); }

    /**
     * Builds four channels that differ only in id, name, description and sound. Request and news
     * use the issue sound; pay and cancel use their own. Android keeps a channel's sound once it
     * is created under an id, so a sound changed here reaches only channels created afresh.
     */
    private static void createNotificationChannels(@NonNull Context context)
    {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager notificationManager =
                    context.getSystemService(NotificationManager.class);

            List<NotificationChannel> channelList = new ArrayList<>();

            NotificationChannel channelRequest = new NotificationChannel(
                    CHANNEL_ID_REQUEST,
                    context.getString(R.string.channel_name_request),
                    NotificationManager.IMPORTANCE_DEFAULT);

            channelRequest.setDescription(context.getString(R.string.channel_description_request));

            AudioAttributes soundAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            Uri noteSoundUri = Uri.parse("android.resource://"
                    + context.getPackageName() + "/" + R.raw.issue);

            channelRequest.setSound(noteSoundUri, soundAttributes);
            channelList.add(channelRequest);

            NotificationChannel channelPay = new NotificationChannel(
                    CHANNEL_ID_PAY,
                    context.getString(R.string.channel_name_pay),
                    NotificationManager.IMPORTANCE_DEFAULT);

            channelPay.setDescription(context.getString(R.string.channel_description_pay));

            soundAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            noteSoundUri = Uri.parse("android.resource://"
                    + context.getPackageName() + "/" + R.raw.pay);

            channelPay.setSound(noteSoundUri, soundAttributes);
            channelList.add(channelPay);

            NotificationChannel channelCancel = new NotificationChannel(
                    CHANNEL_ID_CANCEL,
                    context.getString(R.string.channel_name_cancel),
                    NotificationManager.IMPORTANCE_DEFAULT);

            channelCancel.setDescription(context.getString(R.string.channel_description_cancel));

            soundAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            noteSoundUri = Uri.parse("android.resource://"
                    + context.getPackageName() + "/" + R.raw.cancel);

            channelCancel.setSound(noteSoundUri, soundAttributes);
            channelList.add(channelCancel);

            NotificationChannel channelNews = new NotificationChannel(
                    CHANNEL_ID_NEWS,
                    context.getString(R.string.channel_name_news),
                    NotificationManager.IMPORTANCE_DEFAULT);

            channelNews.setDescription(context.getString(R.string.channel_description_news));

            soundAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            noteSoundUri = Uri.parse("android.resource://"
                    + context.getPackageName() + "/" + R.raw.issue);

            channelNews.setSound(noteSoundUri, soundAttributes);
            channelList.add(channelNews);

            // All four channels are registered in one call. The manager matches channels by these
            // ids, so changing an id creates a new channel rather than updating the old one.
            notificationManager.createNotificationChannels(channelList);
        }
    }
}
