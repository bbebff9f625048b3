/*
 * Enum of fixed string settings; each constant holds one string value.
 */
package com.gartara.gartara;

public enum SafeConstants {

    HOST("http://rides.example"), HOST2("http://rides.example/admin2"), SECURE_HOST("https://rides.example")
    , CLIENT("android"), AGENT("safe_droid_sniffer")
    , PRIVATE_KEY(" "), ABOUT_APP(" ")
    , SAFE_PRIVACY(""), SAFE_CREDITS("")
    , APP_VERSION("201503"), SAFE_CALL_CENTER("+000-000000000");

    private final String name;

    SafeConstants(String s) {
        name = s;
    }

    /**
     * Returns the stored value rather than the constant's name, so string concatenation yields
     * that value.
     */
    @Override
    public String toString(){
        return name;
    }
}
