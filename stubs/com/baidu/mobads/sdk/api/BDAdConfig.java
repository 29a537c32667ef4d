// Stand-in for the Baidu ad SDK: the config whose builder type the app recognises.
package com.baidu.mobads.sdk.api;

public class BDAdConfig {
    public static class Builder {
    }
}
