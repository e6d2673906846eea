/*
 * Guards the mobile inquiry edit page and runs a collapsible section on it. Before the form opens,
 * a mobile bill show parameter goes through a chain of checks: form id, primary key, the loaded
 * quo_inquiry record's main organization, a permission check under that organization, and a
 * supplier data-permission check. The first check that fails cancels opening and shows a message.
 * After data binding the section starts collapsed, and clicks on the up and down controls,
 * registered in registerListener, swap which of up, down and downflex are visible.
 */
package kd.scm.scp.formplugin.mobile.inquiry;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SupplierDataPermHelper;
import kd.scm.scp.common.utils.MetaUtils;
import kd.scm.scp.helper.PermissionHelper;

/**
 * 询价单-移动端-新增编辑页面插件
 *
 */
public class ScpInquiryMobEdit extends AbstractMobFormPlugin {
    /**
     * logger.
     */
    private static final Log LOG = LogFactory.getLog(ScpInquiryMobEdit.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Base handling runs first, so the link checks below decide last whether opening is
        // cancelled.
        super.preOpenForm(e);
        // 通过链接分享打开时，添加前置校验
        preOpenFormByLink(e);
    }

    /**
     * 通过链接分享打开时，添加前置校验
     *
     * @param e 打开表单前事件属性。可设置是否取消打开表单、打开表单时的跳转类型、取消提示信息等
     */
    private void preOpenFormByLink(PreOpenFormEventArgs e) {
        FormShowParameter formShowParameter = e.getFormShowParameter();
        // 非移动端Bill单据，返回
        if (!(
                formShowParameter instanceof MobileBillShowParameter
        )) {
            // Any other show parameter type opens without any of the checks below.
            return;
        }
        MobileBillShowParameter mobFormShowParameter = (MobileBillShowParameter) formShowParameter;
        Object pkId = mobFormShowParameter.getPkId();
        // 获取当前透传的 form标识
        String formKey = mobFormShowParameter.getFormId();
        // 若为空，取消打开并提示
        if (StringUtils.isEmpty(formKey)) {
            // A missing form id cancels opening before any record is loaded.
            e.setCancel(true);
            String errMsg = ResManager.loadKDString("移动表单标识参数不能为空，请检查。", "ScpInquiryMobEdit_3", "scm-mobsp-form",
                    new Object[0]);
            e.setCancelMessage(errMsg);
            return;
        }
        // 主键id.
        if (pkId == null || "".equals(pkId.toString())) {
            // Both null and a key whose text is empty count as missing, so no load is attempted
            // with them.
            e.setCancel(true);
            String errMsg = ResManager.loadKDString("当前单据不存在或被删除，请检查。", "ScpInquiryMobEdit_2", "scm-mobsp-form", new Object[0]);
            e.setCancelMessage(errMsg);
            return;
        }
        // 加载实体数据，获取主营业务组织
        DynamicObject pcEntityDy = BusinessDataServiceHelper.loadSingle(pkId, "quo_inquiry");
        // The main organization's id is what the permission check further down is made against.
        DynamicObject mainOrg = pcEntityDy.getDynamicObject("org"); //主营业务组织
        String billNo = pcEntityDy.getString("billno"); // 当前单据编号，用于提示
        // 主营业务组织为空，取消打开并提示
        if (mainOrg == null) {
            e.setCancel(true);
            // {0} becomes the entity key and {1} the bill number, so bill INQ-001 shows as
            // quo_inquiry-INQ-001 in the message.
            String errMsg = MessageFormat.format(
                    ResManager.loadKDString("PC端单据“{0}-{1}”的主业务组织不能为空，请检查。", "ScpInquiryMobEdit_0", "scm-mobsp-form",
                            new Object[0]),
                    "quo_inquiry", billNo
            );
            e.setCancelMessage(errMsg);
            return;
        }
        // 获取PC端单据所属应用
        String pcAppId = MetaUtils.getPcAppId("quo_inquiry");
        // 权限校验：当前用户在主营业务组织下是否有单据的查询权限
        boolean hasViewPerm = PermissionHelper.checkPermission(
                mainOrg.getLong("id"),
                pcAppId,
                "quo_inquiry",
                "47150e89000000ac"
        );
        // hasViewPerm comes from checking the given permission item for quo_inquiry under the main
        // organization's id and the application MetaUtils returns; false cancels with the entity's
        // display name.
        if (!hasViewPerm) {
            LocaleString displayName = pcEntityDy.getDataEntityType().getDisplayName();
            // A missing display name puts an empty name in the %s slot instead of the text null.
            String billName = displayName == null ? "" : displayName.getLocaleValue();
            String errMsg = String.format(
                    ResManager.loadKDString(
                            "无“%s”查询权限， 请联系管理员。", "ScpInquiryMobEdit_1", "scm-mobsp-form",
                            new Object[0]
                    ),
                    billName
            );
            e.setCancel(true);
            e.setCancelMessage(errMsg);
            return;
        }
        // 权限校验：供应商数据权限
        Map<String, Object> resultMap = SupplierDataPermHelper.verifySupplierEntryDataPerm("quo_inquiry", pkId);
        // The whole result map is logged before it is read, so the reason for a refusal can be
        // traced.
        LOG.info("The result of kd.scm.common.util.SupplierDataPermHelper.verifySupplierEntryDataPerm is:{}",
                resultMap);
        Boolean isSucceed = (Boolean) resultMap.get("succed");
        // Only a false succed flag cancels here; this is the last check, so reaching it means
        // every earlier one passed.
        if (!isSucceed) {
            Object message = resultMap.get("message");
            e.setCancel(true);
            e.setCancelMessage(message.toString());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Registering up and down here is what routes their clicks to click below.
        super.registerListener(e);
        // 注册点击监听下拉/收起
        this.addClickListeners("up", "down");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        // 初始化表格时，收起表格字段
        view.setVisible(false, "up", "downflex");
        view.setVisible(true, "down");
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        IFormView view = this.getView();
        Control source = (Control) e.getSource();
        // The clicked control's key picks the action; any other key falls to default and changes
        // nothing.
        String opKey = source.getKey();
        // 下拉/收起操作
        switch (opKey) {
            case "up":
                // 收起表格操作
                upOp(view);
                break;
            case "down":
                // 下拉表格操作
                downOp(view);
                break;
            default:
                break;
        }
    }

    /**
     * 执行下拉表格操作，展示收起按钮及可下拉的字段。
     *
     * @param view 表单视图
     */
    private void downOp(IFormView view) {
        // 隐藏下拉按钮，显示上拉按钮及可下拉的字段
        view.setVisible(false, "down");
        // Expanded state: down is hidden while up and the downflex panel are shown, the reverse of
        // upOp.
        view.setVisible(true, "up", "downflex");
    }


    /**
     * 执行收起表格操作，只显示下拉按钮。
     *
     * @param view 表单视图
     */
    private void upOp(IFormView view) {
        // 隐藏上拉按钮，及可下拉的字段，显示下拉按钮
        view.setVisible(false, "up", "downflex");
        view.setVisible(true, "down");
    }
}
