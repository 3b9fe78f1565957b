package com.pelsanex.b4s.android.sdk.server;

import java.util.List;

/**
 * The shops and groups of the app on the B4S server.
 */
public class EnvironmentInfo {
    public List<Shop> shops;
    public List<Group> groups;
}
