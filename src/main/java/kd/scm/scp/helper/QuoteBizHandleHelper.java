/*
 * Creates quote bills from an inquiry. pushToQuoBill turns each inquiry item row into a map of
 * price, tax, quantity and currency fields keyed by the row's entry id. It resolves one supplier
 * through getSupplier, then hands both maps to BillPushAssistUtil.pushBill to push from
 * "sou_inquiry" to "sou_quote". Exceptions from the push are caught and become a localized error
 * message rather than being thrown. The row maps, the push result and any message come back
 * together in one PushBillResultInfo.
 */
package kd.scm.scp.helper;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.util.BillPushAssistUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.cal.CalculateUtils;
import kd.scm.scp.common.pojo.PushBillResultInfo;
import kd.scm.scp.common.utils.ListUtils;

/**
 * @description 报价单业务处理类
 */
public class QuoteBizHandleHelper {

    private static Log log = LogFactory.getLog(QuoteBizHandleHelper.class);

    /**
     * 使用询价物料的含税单价、税率、数量，由询价单生成报价单
     *
     * @param inquiryNo     询价单号
     * @param itemInfos     行项目的信息
     * @return 生成结果，包含行数据、生成结果映射及错误信息
     */
    public static PushBillResultInfo pushToQuoBill(IDataModel model, String inquiryNo,
                                                   DynamicObjectCollection itemInfos, DynamicObjectCollection quoteInfos) {
        PushBillResultInfo pushBillResult = new PushBillResultInfo();
        // 先封装生成物料行的行数据
        HashMap<Long, Map<String, Object>> priceMaps = new HashMap<>(16);
        // Holds the single "supplier" key that pushBill receives alongside the row maps.
        Map<String, Long> supplierMap = new HashMap<>(16);
        DynamicObject curr = (DynamicObject) model.getValue("curr");
        // Without a currency on the model the rows carry currency id 0, and prices are rounded to
        // zero decimal places.
        Long currId = curr == null ? 0L : curr.getLong("id");
        int pricePrecision = curr == null ? 0 : curr.getInt("priceprecision");
        String taxType = (String) model.getValue("taxtype");
        String supscope = (String) model.getValue("supscope");
        // getSupplier runs before the try block, so its KDBizException reaches the caller instead
        // of being turned into an error message.
        Long supplier = getSupplier(quoteInfos, supscope);
        supplierMap.put("supplier", supplier);
        // 汇率
        BigDecimal exrate = BigDecimal.ONE;
        // Rows are keyed by "entryid", so two rows with the same entry id leave only the later
        // row's values.
        for (DynamicObject quote : itemInfos) {
            Long materialEntryId = quote.getLong("entryid");
            BigDecimal taxPrice = quote.getBigDecimal("taxprice");
            DynamicObject taxRateObj = quote.getDynamicObject("taxrateid");
            Object taxRateId = null == taxRateObj ? null : taxRateObj.getPkValue();
            // A row without a tax rate object gets a null tax rate id and a zero rate, so the
            // untaxed price is derived from the tax-inclusive price at a zero rate.
            BigDecimal taxRate = taxRateObj == null ? BigDecimal.ZERO : taxRateObj.getBigDecimal("taxrate");
            BigDecimal quoteQty = quote.getBigDecimal("qty");
            // 根据询价单数据生成报价单单价
            // 含税总计/(1+税率)后，按照币别定义的单价小数位数回收
            BigDecimal price = CalculateUtils.calPrice(taxPrice, taxRate, pricePrecision);
            Map<String, Object> dataMap = new HashMap<>(16);
            dataMap.put("price", price); // 单价
            dataMap.put("taxprice", taxPrice); // 含税单价
            dataMap.put("taxrate", taxRate); // 税率
            dataMap.put("taxrateid", taxRateId); // 税率基础资料
            dataMap.put("qty", quoteQty); // 数量
            dataMap.put("taxtype", taxType); // 含税类别
            dataMap.put("quotecurr_id", currId); // 报价币别
            // Every row gets an exchange rate of 1, with no conversion between currencies.
            dataMap.put("exrate", exrate); // 汇率
            priceMaps.put(materialEntryId, dataMap);
        }
        log.info("kd.scm.scp.common.helper.QuoteBizHandleHelper.pushToQuoBill入参priceMaps信息：" + priceMaps);
        Map<String, Object> resultMap = null;
        // The flag turns true only after pushBill returns, which lets the finally block tell
        // success from a failure the catch blocks did not handle.
        boolean flag = false;
        String errMsg = null;
        try {
            resultMap = BillPushAssistUtil.pushBill(inquiryNo, "sou_inquiry", "sou_quote", priceMaps, supplierMap);
            flag = true;
        } catch (KDBizException e) {
            log.info("KDBizException" + ExceptionUtil.getStackTrace(e));
            errMsg = MessageFormat.format(ResManager.loadKDString("生成报价单失败，请稍后再试。错误为：{0}{1}{2}",
                    "QuoteBizHandleHelper_0", "scm-scp-mobile"), e.getMessage(),
                    e.getLocalizedMessage(), e.getStackTraceMessage());
            pushBillResult.setErrorMsg(errMsg);
        } catch (Exception e) {
            log.info("Exception" + ExceptionUtil.getStackTrace(e));
            errMsg = MessageFormat.format(ResManager.loadKDString("生成报价单失败，请稍后再试。错误为：{0}{1}",
                    "QuoteBizHandleHelper_1", "scm-scp-mobile"), e.getMessage(), e.getLocalizedMessage());
            pushBillResult.setErrorMsg(errMsg);
        } finally {
            // Reached without a message only when pushBill threw something that is not an
            // Exception, such as an Error; the message is recorded and the throwable still
            // propagates.
            if (!flag && errMsg == null) {
                log.info("finally生成报价单失败。");
                errMsg = ResManager.loadKDString("生成报价单失败，请稍后再试。错误为：unknown error",
                        "QuoteBizHandleHelper_2", "scm-scp-mobile");
                pushBillResult.setErrorMsg(errMsg);
            }
        }
        // The row maps are returned even when the push failed; in that case the result map stays
        // null.
        pushBillResult.setPriceMaps(priceMaps);
        pushBillResult.setPushResultMap(resultMap);
        return pushBillResult;
    }

    /**
     * Collects the supplier id of every quote row, so each row must carry a supplier. Only when
     * supscope is "2" does it intersect those ids with the suppliers linked to the current user
     * and return the first shared id. It throws when the user has no linked supplier, and
     * otherwise returns 0.
     */
    public static Long getSupplier(DynamicObjectCollection quoteInfos, String supscope) {
        //采购范围为定向时，获取 登录用户 所归属的 供应商（关联供应商/本方）
        List<Long> quoters = new ArrayList<>(10);
        for (DynamicObject quoteInfo : quoteInfos) {
            DynamicObject supplier = quoteInfo.getDynamicObject("supplier");
            quoters.add(supplier.getLong("id"));
        }
        if ("2".equals(supscope)) {
            List<Long> supplierByUser = BizPartnerUtil.getSupplierByUserOfBizPartner();
            if (supplierByUser.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("通过供应商用户找不到对应供应商。",
                        "InquiryBizHandleHelper_4", "scm-scp-mobile"));
            }
            List<Long> intersect = ListUtils.intersect(supplierByUser, quoters);
            // 0 signals that none of the user's suppliers appear among the quote rows.
            return intersect.size() == 0 ? Long.valueOf(0L) : intersect.get(0);
        } else {
            return 0L;
        }
    }

}
