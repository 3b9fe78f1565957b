/*
 * A group of shops as the server's environment answer lists it.
 */
package com.pelsanex.b4s.android.sdk.server;

public class Group {
    public String sGroupId;
    public String sName;
    public String sPushText;
}
