/*
 * One interaction of a Spot as the server sends it, filled by Jackson through its public fields:
 * the distances in which it applies, the days and hours it is enabled, the categories and groups
 * it targets, and its push content.
 */
package com.pelsanex.b4s.android.sdk.server;

import java.util.List;

public class Interaction {
    public String sInteractionId;
    public String sName;
    // Range in cm
    public int nRangeMin;
    public int nRangeMax;
    public int nRangeOut;
    public boolean bMondayEnabled;
    public boolean bTuesdayEnabled;
    public boolean bWednesdayEnabled;
    public boolean bThursdayEnabled;
    public boolean bFridayEnabled;
    public boolean bSaturdayEnabled;
    public boolean bSundayEnabled;
    // Hours of the day, 0 to 23
    public int nHoursFrom;
    public int nHoursTo;
    public List<String> aCategoryIds;
    public List<String> aGroupIds;
    // Seconds before the interaction may match again
    public int nAfterScanTimeout;
    public int nNotificationsMaxCount;
    public String sPushText;
    public String sPushData;
    public boolean bCustomPushEnabled;
}
