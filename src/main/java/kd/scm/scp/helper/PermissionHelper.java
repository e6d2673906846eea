package kd.scm.scp.helper;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 功能权限校验
 */
public class PermissionHelper {

    /**
     * 当前用户在组织下是否有实体的权限项
     */
    public static boolean checkPermission(Long orgId, String appId, String entity, String permItem) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getUserId(), orgId, appId, entity,
                permItem);
    }
}
