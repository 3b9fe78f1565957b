/*
 * A shop from the server's environment answer, tied to a group by sGroupId.
 */
package com.pelsanex.b4s.android.sdk.server;

public class Shop {
    public String sShopId;
    public String sGroupId;
    public String sCountry;
    public String sName;
    public String sPushText;
}
