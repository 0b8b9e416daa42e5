/* Stand-in for AndPermission's Permission: the permission groups that the app asks for. */
package com.yanzhenjie.permission.runtime;

import android.Manifest;

public final class Permission {
    public static final class Group {
        public static final String[] CAMERA = {Manifest.permission.CAMERA};
        public static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }
}
