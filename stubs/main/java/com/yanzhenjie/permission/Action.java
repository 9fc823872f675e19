// Stand-in for AndPermission (not served by the registries): the answer callback.
package com.yanzhenjie.permission;

public interface Action<T> {
    void onAction(T data);
}
