/*
 * Runs the mobile inquiry list. It limits the rows to the inquiry ids a remote service lists as
 * pending quote, and turns the quote and unquote operations into follow-up flows. After either
 * operation succeeds, the first selected row's quo_inquiry record is loaded. Quote checks the bill
 * through InquiryBizHandleHelper, then opens the floating scp_mobquotetool form with the bill's
 * base data, supplier ids, material lines and per-line edit flags, and refreshes the list when
 * that form closes. Unquote verifies remotely and keeps the primary key in the page cache across a
 * confirm box, and confirmCallBack reads it back to call the remote confirmUnquote and refresh.
 */
package kd.scm.scp.formplugin.mobile.inquiry;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.scp.common.enums.SupplierStatusEnum;
import kd.scm.scp.common.helper.InquiryBizHandleHelper;

/**
 * 询价单-移动端-列表插件
 */
public class ScpInquiryMobList extends AbstractMobListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The id filter is appended to the event's own filter list rather than replacing it, so
        // earlier conditions still apply.
        List<QFilter> qFilters = e.getQFilters();
        // 目标询价单id列表
        Map<String, Set> resultMap = (Map<String, Set>) DispatchServiceHelper.invokeBizService("scm", "quo",
                "IQuoInquiryService", "getInquiryTodoInfos");  // 获取待处理询价的询价单列表
        // Only the ids1 set, marked as pending quote, is used; any other keys in the returned map
        // are ignored.
        Set<Long> toQuoInquiryIds = resultMap.get("ids1");//待报价
        // 拼接过滤条件
        QFilter idQFilter = new QFilter("id", "in", toQuoInquiryIds);
        qFilters.add(idQFilter);
    }
    /**
     * 需要供应商处理的询价（过滤条件）： 询价单状态：生效 ；询价供应商状态：待报价 ；询价供应商流程状态：开启 。
     *
     * @return 询价单列表。
     */
    public static Set<Long> getInqMyStatusIds(DynamicObjectCollection rows) {
        Set<Long> ids = new HashSet<>();
        // A null or empty collection yields an empty set instead of an error.
        if (rows == null || rows.size() == 0) {
            return ids;
        }
        for (DynamicObject row : rows) {
            String bizStatus = row.getString("bizstatus");
            String supplierProStatus = row.getString("supplierprostatus");
            String supStatus = row.getString("supplierstatus");

            // 询价单状态：生效 ；询价供应商状态：待报价 ；询价供应商流程状态：开启
            if (StringUtils.equals(bizStatus, "A")
                    && StringUtils.equals(supStatus, SupplierStatusEnum.PENDING_QUOTE.getVal())
                    && StringUtils.equals(supplierProStatus, "A")) {
                // A row is taken only when all three statuses match, e.g. bizstatus A,
                // supplierstatus pending quote and supplierprostatus A; if any one differs, the
                // row is skipped.
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    // 操作后事件，依据操作key执行报价或不报价
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        IFormView view = this.getView();

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();

        // A failed or missing operation result stops here, so no bill is loaded and no dialog
        // appears.
        if (opResult == null || !opResult.isSuccess()) {
            return;
        }

        // 单据实体
        DynamicObject inquiryBill = null; // 目标的询价单
        // Only quote and unquote load a bill; every other key leaves inquiryBill null and returns
        // below.
        if (isQueryInquiry(operateKey)) {
            // 从页面中查询出目标询价单，进行后续的业务操作
            BillList billList = this.getControl("billlistap");
            // Only the first selected row is used, so with several rows selected the others are
            // ignored.
            Object id = billList.getSelectedRows().get(0).getPrimaryKeyValue();
            inquiryBill = BusinessDataServiceHelper.loadSingle(id, "quo_inquiry");
        }

        if (inquiryBill == null) {
            return;
        }

        switch (operateKey) {
            case "quote":
                // 校验失败提示错误，成功则打开报价页面
                Map<String, Object> checkMap = InquiryBizHandleHelper.verifyQuote(inquiryBill);
                // The flag is compared as text; if it is neither "false" nor "true", neither
                // branch runs and nothing happens.
                if ("false".equals(checkMap.get("succed"))) {
                    view.showErrorNotification(checkMap.get("message").toString());
                } else if ("true".equals(checkMap.get("succed"))) {
                    doQuote(inquiryBill);
                }
                break;
            case "unquote":
                // Unquote does its own remote verification inside doUnquote, while quote is
                // checked here before doQuote is called.
                doUnquote(inquiryBill);
                break;
            default:
                break;
        }
    }

    /**
     * 判断哪些操作可以打开询价单
     */
    private boolean isQueryInquiry(String operateKey) {
        // This list must match the cases in afterDoOperation's switch, or an operation would never
        // reach its handler.
        return "quote".equals(operateKey) || "unquote".equals(operateKey);
    }

    /**
     * 报价操作
     *
     * @param inquiryBill 询价单
     */
    private void doQuote(DynamicObject inquiryBill) {
        IFormView view = this.getView();
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        Map<String, Object> customParams = new HashMap<>(16);

        // 询价单的基本信息
        Map<String, Object> baseInfo = getBaseInfo(inquiryBill);

        // 询价单的报价供应商信息
        List<Long> quotationInfo = getQuotersInfo(inquiryBill);

        // 询价单的物料明细信息
        List<Map<String, Object>> itemDetails = getMaterialEntriesInfo(inquiryBill);

        //基础信息
        customParams.put("baseinfocustparams", baseInfo);
        // 报价供应商信息
        customParams.put("quoterinfocustparams", quotationInfo);
        // 物料明细信息
        customParams.put("itemdetailscustparams", itemDetails);

        //物料明细表行是否可编辑 true为可编辑 （key为行id，value为Boolean）
        customParams.put("custom_material_entry_enable", getMaterialEntriesEnable(inquiryBill));
        // Base info, supplier ids, material lines and edit flags go to the opened form as custom
        // params under these fixed keys.
        showParameter.setCustomParams(customParams);
        // The callback id quotetoolpagecbkey is what closedCallBack matches to refresh the list
        // when the quote tool closes.
        showParameter.setCloseCallBack(new CloseCallBack(this, "quotetoolpagecbkey"));
        // 设置弹出方式
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setFormId("scp_mobquotetool");
        view.showForm(showParameter);
    }

    /**
     * 获取自定义参数中询价单的基本信息
     *
     * @param inquiryBill 询价单
     * @return 询价单基本信息
     */
    private static Map<String, Object> getBaseInfo(DynamicObject inquiryBill) {
        Map<String, Object> baseInfo = new HashMap<>(16);

        String quoteTitle = inquiryBill.getString("quotetitle"); // 报价标题
        String billNo = inquiryBill.getString("billno"); // 编码
        DynamicObject org = inquiryBill.getDynamicObject("org"); // 主营组织
        // A missing org, person or currency is stored as 0 instead of null, so an id of 0 means
        // the reference was empty.
        Long orgId = org == null ? 0L : org.getLong("id");
        Date billDate = inquiryBill.getDate("billdate"); // 单据日期
        Date endDate = inquiryBill.getDate("enddate"); //截止时间
        String openType = inquiryBill.getString("opentype"); // 开标方式
        boolean isTotalInquiry = inquiryBill.getBoolean("totalinquiry"); //	是否整单报价
        DynamicObject person = inquiryBill.getDynamicObject("person"); // 询价人
        Long personId = person == null ? 0L : person.getLong("id");
        DynamicObject curr = inquiryBill.getDynamicObject("curr"); // 币别
        Long currId = curr == null ? 0L : curr.getLong("id");
        String supscope = inquiryBill.getString("supscope"); // 供应商范围

        baseInfo.put("quotetitle", quoteTitle);
        baseInfo.put("billno", billNo);
        baseInfo.put("org", orgId);
        baseInfo.put("billdate", billDate);
        baseInfo.put("enddate", endDate);
        baseInfo.put("opentype", openType);
        baseInfo.put("totalinquiry", isTotalInquiry);
        baseInfo.put("person", personId);
        baseInfo.put("curr", currId);
        baseInfo.put("supscope", supscope);
        return baseInfo;
    }

    // 获取报价人信息
    private static List<Long> getQuotersInfo(DynamicObject inquiryBill) {
        DynamicObjectCollection entryEntity = inquiryBill.getDynamicObjectCollection("entryentity");
        List<Long> quoters = new ArrayList<>(10);
        // Each supplier line that has a supplier adds its id and lines without one are skipped, so
        // the list can be shorter than the entry and holds repeats if a supplier appears twice.
        for (DynamicObject entry : entryEntity) {
            DynamicObject supplier = entry.getDynamicObject("supplier");
            if (supplier == null) {
                continue;
            }
            quoters.add(supplier.getLong("id"));
        }
        return quoters;
    }

    // 获取物料明细信息
    private List<Map<String, Object>> getMaterialEntriesInfo(DynamicObject inquiryBill) {
        DynamicObjectCollection materialEntry = inquiryBill.getDynamicObjectCollection("materialentry");
        List<Map<String, Object>> itemDetails = new ArrayList<>(10);
        for (DynamicObject materialInfo : materialEntry) {
            DynamicObject material = materialInfo.getDynamicObject("material");
            // Lines with no material are left out entirely, so only lines that carry a material
            // are sent.
            if (material == null) {
                continue;
            }
            DynamicObject unit = materialInfo.getDynamicObject("unit");
            Map<String, Object> itemMap = new HashMap<>(16);

            Long entryId = materialInfo.getLong("id"); //分录id
            String materialDesc = materialInfo.getString("materialdesc"); //物料描述
            DynamicObject baseUnit = materialInfo.getDynamicObject("basicunit"); //基本单位
            // A missing base unit, like a missing unit below, is sent as 0, while quantities,
            // dates and texts are passed through as loaded, nulls included.
            Long baseUnitId = baseUnit == null ? 0 : baseUnit.getLong("id"); //基本单位id
            BigDecimal basicQty = materialInfo.getBigDecimal("basicqty"); //基本计量数量
            String goodsDesc = materialInfo.getString("goodsdesc"); //货物附加说明
            Date deliDate = materialInfo.getDate("entrydelidate"); //交货日期
            String deliAddr = materialInfo.getString("entrydeliaddr"); //交货地址

            //基础信息
            itemMap.put("entryid", entryId);
            itemMap.put("material", material.getLong("id")); // 物料
            itemMap.put("materialdesc", materialDesc);
            itemMap.put("unit", unit == null ? 0L : unit.getLong("id")); // 单位
            itemMap.put("qty", materialInfo.getBigDecimal("qty")); // 采购数量
            itemMap.put("basicunit", baseUnitId); //基本单位
            itemMap.put("basicqty", basicQty); //基本计量数量
            itemMap.put("goodsdesc", goodsDesc); //货物附加说明
            itemMap.put("entrydelidate", deliDate); //交货日期
            itemMap.put("entrydeliaddr", deliAddr); //交货地址
            // One map per kept material line, keyed by field name, with entryid tying it back to
            // the bill's line.
            itemDetails.add(itemMap);
        }
        return itemDetails;
    }

    /**
     * 只有当前轮次物料可编辑
     */
    private Map<String, Boolean> getMaterialEntriesEnable(DynamicObject inquiryBill) {
        DynamicObjectCollection materialEntries = inquiryBill.getDynamicObjectCollection("materialentry");

        String turns = inquiryBill.getString("turns");
        Map<String, Boolean> entryEnableMap = new HashMap<>(materialEntries.size());
        // Each material line is keyed by its id as text and is editable when newestturns is empty
        // or equals the bill's turns, e.g. with turns 2, newestturns "" or "2" gives true and "1"
        // gives false.
        materialEntries.forEach(entry ->
                entryEnableMap.put(entry.getString("id"), Objects.equals(entry
                        .getString("newestturns"), "") || turns.equals(entry.getString("newestturns")))
        );
        return entryEnableMap;
    }

    /**
     * 不报价操作
     *
     * @param inquiryBill 询价单
     */
    private void doUnquote(DynamicObject inquiryBill) {
        // 校验是否可以不报价
        IFormView view = this.getView();
        // 询价单主键
        Object pkValue = inquiryBill.getPkValue();
        // 远程业务校验
        Map<String, Object> checkMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("scm", "quo",
                "IQuoInquiryService", "verifyUnQuote", new Object[]{pkValue});    // 不报价校验

        // Only a verifyUnQuote result whose succed text is "true" goes on to the confirm box; the
        // primary key is cached as text under confirmUnquote, the same id the confirm box's
        // callback uses.
        if ("false".equals(checkMap.get("succed"))) { //是否校验成功
            view.showErrorNotification(checkMap.get("message").toString());
        } else if ("true".equals(checkMap.get("succed"))) {
            // 将询价单主键存储到缓存中，在确认回调方法中可以获取到这个主键
            this.getPageCache().put("confirmUnquote", String.valueOf(pkValue));
            // 弹出确认框
            view.showConfirm(ResManager.loadKDString("此操作代表不参与项目，如已有报价将作废，请谨慎处理。", "ScpInquiryMobList_0",
                    "scm-scp-mobile", new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("confirmUnquote"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Proceeds only for the confirmUnquote callback with a Yes result; any other result leaves
        // the bill untouched.
        if ("confirmUnquote".equals(callBackId) && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) { //点击确定
            // The key was cached as text in doUnquote, so it is parsed back to a Long here.
            Long pkValue = Long.valueOf(this.getPageCache().get("confirmUnquote")); // 询价单的主键
            confirmUnquote(pkValue);
        }
    }

    private void confirmUnquote(Long pkValue) {
        IFormView view = this.getView();
        // The remote call returns a boolean; false ends silently, with no message and no refresh.
        boolean isConfirm = (boolean) DispatchServiceHelper.invokeBizService("scm", "quo", "IQuoInquiryService",
                "confirmUnquote", new Object[]{pkValue});
        if (!isConfirm) { //是否确认成功
            return;
        }
        // After the success message, refresh reloads the list through the same setFilter query.
        view.showSuccessNotification(ResManager.loadKDString("不报价成功。", "ScpInquiryMobList_1", "scm-scp-mobile",
                new Object[0]));
        // 不报价成功后，刷新列表
        view.invokeOperation("refresh");
    }

    /**
     * 弹窗关闭方法
     *
     * @param e 事件对象
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
            // Only the quote tool's callback refreshes the list; other closed forms are ignored.
            case "quotetoolpagecbkey":
                getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }
}
