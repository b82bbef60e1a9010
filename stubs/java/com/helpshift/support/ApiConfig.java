// Stand-in for the support-desk SDK (not served by any registry): options for Support.showFAQs.
package com.helpshift.support;

public class ApiConfig {
    final Support.EnableContactUs enableContactUs;

    private ApiConfig(Support.EnableContactUs enableContactUs) {
        this.enableContactUs = enableContactUs;
    }

    public static class Builder {
        private Support.EnableContactUs enableContactUs = Support.EnableContactUs.ALWAYS;

        public Builder setEnableContactUs(Support.EnableContactUs enableContactUs) {
            this.enableContactUs = enableContactUs;
            return this;
        }

        public ApiConfig build() {
            return new ApiConfig(enableContactUs);
        }
    }
}
