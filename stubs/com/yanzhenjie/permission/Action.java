// Small stand-in for the AndPermission library (com.yanzhenjie.permission), written for this app
// from its callers; called members only.
package com.yanzhenjie.permission;

/** An action run with a result, here the list of permissions of a request. */
public interface Action<T> {
    void onAction(T data);
}
