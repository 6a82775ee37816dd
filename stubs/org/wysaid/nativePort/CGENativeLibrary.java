// Stand-in for wysaid's CGE native library (org.wysaid.nativePort.CGENativeLibrary; the native GL filter
// engine is not here): a fixed number of custom filters, each "created" as a handle that filters nothing.
package org.wysaid.nativePort;

public final class CGENativeLibrary {
    private static final int CUSTOM_FILTER_NUM = 4;

    private CGENativeLibrary() {
    }

    public static int cgeGetCustomFilterNum() {
        return CUSTOM_FILTER_NUM;
    }

    /** Returns a handle for custom filter {@code index} (1-based; 0 means none). */
    public static long cgeCreateCustomNativeFilter(int index, float intensity, boolean useWrapper) {
        if (index < 0 || index >= CUSTOM_FILTER_NUM) {
            return 0;
        }
        return index + 1;
    }
}
