/*
 * Records a database upgrade as a select-content event with content type "db_upgrade" and both
 * versions in one item-id string.
 */
package com.syrodor.firebase.analytics;

import com.google.firebase.analytics.FirebaseAnalytics;

public class DatabaseUpgradeEvent extends AnalyticEvent
{
    private static final String EVENT_NAME = FirebaseAnalytics.Event.SELECT_CONTENT;
    private static final String PARAM_CONTENT_TYPE = FirebaseAnalytics.Param.CONTENT_TYPE;
    private static final String PARAM_ITEM_ID = FirebaseAnalytics.Param.ITEM_ID;

    public DatabaseUpgradeEvent()
    { super(EVENT_NAME); }

    public DatabaseUpgradeEvent(int newVersion, int oldVersion)
    { this(); reset(newVersion, oldVersion); }

    public void reset(int newVersion, int oldVersion)
    {
        setParam(PARAM_CONTENT_TYPE, "db_upgrade");
        // The arguments arrive new-first but the text lists old first. For example, (3, 2) gives
        // "old version: 2 - new version: 3".
        setParam(PARAM_ITEM_ID,
                "old version: " + oldVersion + " - new version: " + newVersion);
    }
}
