// Stand-in for wysaid's org.wysaid.nativePort.CGEFrameRecorder: holds the custom filter handle set on the
// preview (no native renderer here).
package org.wysaid.nativePort;

public class CGEFrameRecorder {
    private long nativeFilter;

    public void setNativeFilter(long filter) {
        nativeFilter = filter;
    }
}
