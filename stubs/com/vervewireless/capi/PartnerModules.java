// Stand-in for the content API SDK's ids of the built-in modules a block can stand for.
package com.vervewireless.capi;

public class PartnerModules {
    public static final int SEARCH = 1, SETTINGS = 2, ABOUT = 3;
}
