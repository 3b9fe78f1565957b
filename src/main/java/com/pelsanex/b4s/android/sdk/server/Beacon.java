/*
 * One beacon of a Spot as the server sends it, filled by Jackson through public fields.
 */
package com.pelsanex.b4s.android.sdk.server;

public class Beacon {
    // B4S:XXXX:XXXX, as IBeaconID.getInnerName() gives it
    public String sInnerName;
    public String sName;
    public String sShopId;
    public String sGroupId;
    public String sCategoryId;
    public String sPushText;
    public String sPushData;
}
