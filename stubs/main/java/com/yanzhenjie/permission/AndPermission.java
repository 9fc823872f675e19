// Stand-in for AndPermission (not served by the registries): with(context).runtime().permission(...)
// .onGranted(...).onDenied(...).start(). The system's permission dialog belongs to the host, so the
// host's current grant state is taken as the user's answer.
package com.yanzhenjie.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checks the permissions only against their current grant state and never asks the user, unlike
 * AndPermission, which shows the system dialog first; onDenied receives only the refused
 * permissions.
 */
public final class AndPermission {
    private final Context context;

    private AndPermission(Context context) {
        this.context = context;
    }

    public static AndPermission with(Context context) {
        return new AndPermission(context);
    }

    public Runtime runtime() {
        return new Runtime();
    }

    public final class Runtime {
        private List<String> permissions = new ArrayList<>();
        private Action<List<String>> granted;
        private Action<List<String>> denied;

        public Runtime permission(String... permissions) {
            this.permissions = Arrays.asList(permissions);
            return this;
        }

        public Runtime onGranted(Action<List<String>> granted) {
            this.granted = granted;
            return this;
        }

        public Runtime onDenied(Action<List<String>> denied) {
            this.denied = denied;
            return this;
        }

        public void start() {
            List<String> refused = new ArrayList<>();
            for (String permission : permissions) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    refused.add(permission);
                }
            }
            if (refused.isEmpty()) {
                if (granted != null) granted.onAction(permissions);
            } else if (denied != null) {
                denied.onAction(refused);
            }
        }
    }
}
