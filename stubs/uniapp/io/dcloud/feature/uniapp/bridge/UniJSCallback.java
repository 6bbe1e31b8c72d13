// Stand-in for the uni-app runtime (DCloud's SDK), which no registry serves: the page's callback.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Answers the page once. */
    void invoke(Object data);

    /** Answers the page and keeps the callback for later events. */
    void invokeAndKeepAlive(Object data);
}
