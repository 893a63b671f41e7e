/*
 * Turns PermissionHelper results for one request into PermissionCommand.deliver calls, using the
 * request id and permission type captured when the request was made.
 */
package com.elvavo.knoll.internal;

import com.elvavo.knoll.utils.PermissionHelper;

import java.util.List;

/** 将 {@link PermissionHelper} 的结果经 {@link PermissionCommand#deliver} 回写给 JS。 */
public final class PermissionCallback implements PermissionHelper.Callback {
    public final String requestId;
    public final String permissionType;

    public PermissionCallback(String requestId, String permissionType) {
        this.requestId = requestId;
        this.permissionType = permissionType;
    }

    @Override
    public void onGranted() {
        PermissionCommand.deliver(requestId, permissionType, true, "granted");
    }

    @Override
    public void onDenied(List permissions) {
        // The denied permission list is ignored; JS only gets granted false with status denied.
        PermissionCommand.deliver(requestId, permissionType, false, "denied");
    }
}
