// Stand-in for the uni-app runtime's callback into JavaScript: the host hands one to each JS call.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
