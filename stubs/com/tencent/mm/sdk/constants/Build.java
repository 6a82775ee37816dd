// Stand-in for the WeChat SDK's com.tencent.mm.sdk.constants.Build (no registry serves it): the API level pay needs.
package com.tencent.mm.sdk.constants;

public final class Build {
    /** Lowest client API level that supports WeChat Pay; the stand-in client reports this level. */
    public static final int PAY_SUPPORTED_SDK_INT = 0x22000001;

    private Build() {
    }
}
