// Stand-in for the WindMill ad SDK: start-up configuration holding the custom controller.
package com.windmill.sdk;

public final class WMAdConfig {
    private final WMCustomController customController;

    private WMAdConfig(Builder builder) {
        customController = builder.customController;
    }

    public static final class Builder {
        private WMCustomController customController;

        public Builder customController(WMCustomController controller) {
            customController = controller;
            return this;
        }

        public WMAdConfig build() {
            return new WMAdConfig(this);
        }
    }
}
