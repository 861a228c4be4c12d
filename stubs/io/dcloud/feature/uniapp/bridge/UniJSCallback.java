// Stand-in for the uni-app runtime (not served): the page's callback that a module answers.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
