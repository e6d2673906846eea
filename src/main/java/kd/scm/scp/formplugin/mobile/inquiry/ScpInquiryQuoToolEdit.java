/*
 * Builds a mobile screen where a supplier quotes against an inquiry, then turns the entered prices
 * into an approved quote bill. After creation, initQuoteToolData fills the header, one
 * quoinfoentry row per quoter id and one entryentity row per item from the show parameters. It
 * also caches the per-entry edit flags in the page cache, where enterOp reads them back. The enter
 * click opens scp_mobquoteinput with every row's data, and closedCallBack writes the returned
 * quantities and tax data back into the rows. The submit click validates and asks for
 * confirmation, and only a Yes in confirmCallBack runs submitOp, which pushes, patches, submits
 * and audits the quote bill in one new transaction.
 */
package kd.scm.scp.formplugin.mobile.inquiry;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.scp.common.pojo.PushBillResultInfo;
import kd.scm.scp.helper.QuoteBizHandleHelper;
import kd.scm.scp.helper.QuoteMaterialHelper;

/**
 * Mobile quote tool: fills in quotes for an inquiry and submits them as a quote bill.
 * */
public class ScpInquiryQuoToolEdit extends AbstractMobBillPlugIn {
    /**
     * Page-cache key for the JSON form of the per-entry edit flags. The show parameters are only
     * read at creation, so enterOp needs this cache to pass the same map on to the quote input
     * form.
     */
    public static final  String CUSTOM_MATERIAL_ENTRY_ENABLE_CACHE = "custom_material_entry_enable_cache";
    private static final Log logger = LogFactory.getLog(ScpInquiryQuoToolEdit.class);
    /**
     * Each key registered here must match a case in click; a control that is not listed never
     * reaches it.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{"up", "down", "enter", "submit", "back"});
    }

    /**
     * This starts in the same collapsed state that upOp leaves: only "down" is visible, and "up"
     * and "downflex" are hidden.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    
        IFormView view = this.getView();
        view.setVisible(Boolean.TRUE, new String[]{"down"});
        view.setVisible(Boolean.FALSE, new String[]{"up", "downflex"});
    
        this.initQuoteToolData(view);
    }

    /**
     * Expects the opener to supply the custom params custom_material_entry_enable,
     * baseinfocustparams, itemdetailscustparams and quoterinfocustparams, which are read without
     * null checks. A bad date in any of them aborts the whole fill with a KDBizException.
     */
    private void initQuoteToolData(IFormView view) {
        
        // Map from entry id, as a string, to whether that entry may be edited. It is also used
        // below to decide which rows inherit the previous round's price.
        Map<String, Boolean> customMaterialEntryEnable = (Map<String, Boolean>)this.getView()
        	.getFormShowParameter().getCustomParam("custom_material_entry_enable");
        this.getPageCache().put(CUSTOM_MATERIAL_ENTRY_ENABLE_CACHE, 
        	SerializationUtils.toJsonString(customMaterialEntryEnable));
        
        try {
            IDataModel model = this.getModel();
            FormShowParameter formShowParameter = view.getFormShowParameter();
    
            Map<String, Object> customParams = formShowParameter.getCustomParams();
            Map<String, Object> baseInfo = (Map<String, Object>)customParams.get("baseinfocustparams");
            List<Map<String, Object>> itemDetails = (List<Map<String, Object>>)customParams.get("itemdetailscustparams");
            List<Long> quoters = (List<Long>)customParams.get("quoterinfocustparams");
    
            // The full timestamp format parses billdate and enddate. The date-only format builds
            // billdateview and parses item delivery dates, so these two must stay in the formats
            // the opener sends.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            DateFormat billDateTmpFormat = new SimpleDateFormat("yyyy-MM-dd");
            
            String billNo = (String)baseInfo.get("billno");
            Object billDateObj = baseInfo.get("billdate");
            Object endDateObj = baseInfo.get("enddate");
            // Org, person and currency go through toString before Long.valueOf, so the param may
            // hold a Long, an Integer or a numeric string.
            Long org = Long.valueOf(baseInfo.get("org").toString());
            String openType = (String)baseInfo.get("opentype");
            String quoteTitle = (String)baseInfo.get("quotetitle");
            Long person = Long.valueOf(baseInfo.get("person").toString());
            Boolean isTotalInquiry = (Boolean)baseInfo.get("totalinquiry");
            Long curr = Long.valueOf(baseInfo.get("curr").toString());
            // billdateview holds only the date part of the parsed bill date, or an empty string
            // when no bill date was sent.
            Date billDate = billDateObj == null ? null : dateFormat.parse(billDateObj.toString());
            String billDateView = billDateObj == null ? "" : billDateTmpFormat.format(billDate);
            // An empty string for enddate is treated like an absent value and leaves enddate null
            // instead of failing to parse.
            Date endDate = (endDateObj == null || endDateObj.toString().equals("")) ? null : dateFormat.parse(endDateObj.toString());
            String supscope = (String)baseInfo.get("supscope");
    
            model.setValue("org", org);
            model.setValue("billno", billNo);
            model.setValue("billdate", billDate);
            model.setValue("enddate", endDate);
            model.setValue("person", person);
            model.setValue("curr", curr);
            model.setValue("opentype", openType);
            model.setValue("quotetitle", quoteTitle);
            model.setValue("totalinquiry", isTotalInquiry);
            model.setValue("billdateview", billDateView);
            model.setValue("supscope", supscope);
    
            // Quoters become quoinfoentry rows in list order; submitOp later hands these rows to
            // the push helper.
            for (Long quoter : quoters) {
                int newIndex = model.createNewEntryRow("quoinfoentry");
                model.setValue("supplier", quoter, newIndex);
            }
    
            // The card entry is used to switch child controls per row, and the loop index i is
            // passed as that row's card index.
            CardEntry cardEntry = (CardEntry)view.getControl("entryentity");
            for (int i = 0; i < itemDetails.size(); i++) {
                Map<String, Object> item = itemDetails.get(i);
                int newIndex = model.createNewEntryRow("entryentity");
    
                // Numeric fields go through toString before conversion, so each one must be
                // present and numeric or the conversion throws.
                Long entryId = Long.valueOf(item.get("entryid").toString());
                Long materialId = Long.valueOf(item.get("material").toString());
                Long unitId = Long.valueOf(item.get("unit").toString());
                BigDecimal qty = new BigDecimal(item.get("qty").toString());
                String materialDesc = (String)item.get("materialdesc");
                Long baseUnitId = Long.valueOf(item.get("basicunit").toString());
                BigDecimal baseQty = new BigDecimal(item.get("basicqty").toString());
                String goodsDesc = (String)item.get("goodsdesc");
                Object deliDateObj = item.get("entrydelidate");
                // Delivery dates use the date-only format; null or empty values leave the field
                // null.
                Date deliDate = (deliDateObj == null || deliDateObj.toString().equals("")) ? null :  billDateTmpFormat.parse(deliDateObj.toString());
                String deliAddr = (String)item.get("entrydeliaddr");
                
                model.setValue("qty", qty, newIndex);
                model.setValue("entryid", entryId, newIndex);
                model.setValue("material", materialId, newIndex);
                model.setValue("unit", unitId, newIndex);
                model.setValue("materialdesc", materialDesc, newIndex);
                model.setValue("basicunit", baseUnitId, newIndex);
                model.setValue("basicqty", baseQty, newIndex);
                model.setValue("goodsdesc", goodsDesc, newIndex);
                model.setValue("entrydelidate", deliDate, newIndex);
                model.setValue("entrydeliaddr", deliAddr, newIndex);
                
                // Entries that may not be edited keep the tax rate and price of the previous quote round
                Map<String, Map<String, Object>> priceInfoMap = QuoteMaterialHelper.getPriceInfoMap(billNo,
                    null);
                
                // The map is keyed by the inquiry entry id as a string, and each value carries
                // taxrateid and taxprice.
                logger.info("获取上一轮报价的价格信息："  + priceInfoMap.toString());
                // Rows whose flag is false and that have an entry id inherit tax rate and tax
                // price. If no previous price exists for that id, both fields are set to null.
                Boolean isEnabled = customMaterialEntryEnable.get(entryId.toString());
                Object srcEntryId = item.get("entryid");
                if (!isEnabled && srcEntryId != null) {
                    Map<String, Object> priceInfo = priceInfoMap.get(srcEntryId.toString());
                    model.setValue("taxrateid", priceInfo == null ? null : priceInfo.get("taxrateid"), newIndex);
                    model.setValue("taxprice", priceInfo == null ? null : priceInfo.get("taxprice"), newIndex);
                }
    
                // Initial visibility: a null qty hides the unit label, and a zero rate hides the
                // percent and rate. Because the rate is zero and the price is null,
                // isHideItemEntryRow returns true and the amount cards start hidden. The per-row
                // error tip starts hidden until validation shows it.
                setVisible(cardEntry, i, null,
                       BigDecimal.ZERO, null);
                cardEntry.setChildVisible(false, i, new String[]{"errtipsentryflex"});
            }
        } catch (ParseException e) {
            // A ParseException from any date above is logged and rethrown as a localized business
            // exception carrying the parse message.
            logger.error(String.format("日期解析异常，错误信息为%s。", e.getMessage()));
            throw new KDBizException(MessageFormat.format(
                ResManager.loadKDString("日期解析异常，错误信息为{0}。", "ScpInquiryQuoToolEdit_0",
                    "scm-scp-mobile", new Object[0]), e.getMessage()));
        }
    }
    
    /**
     * Dispatches on the clicked control's key. Submit first runs validateQuoteInfo with
     * notifications on and stops if it fails; otherwise it only shows a confirm box, and the real
     * submission waits for confirmCallBack. Back also only asks for confirmation before closing.
     */
    @Override
    public void click(EventObject e) {
        super.click(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Control source = (Control)e.getSource();
        String opKey = source.getKey();
        
        switch (opKey) {
        case "up":
            upOp(view);
            break;
        case "down":
            downOp(view);
            break;
        case "enter":
            enterOp();
            break;
        case "submit":
            CardEntry cardEntry = this.getControl("entryentity");
            if (!validateQuoteInfo(view, model, cardEntry, true)) {
                return;
            }
            view.showConfirm(
                    ResManager.loadKDString("此操作将提交报价给甲方，请确认是否提交？",
                            "ScpInquiryQuoToolEdit_6", "scm-scp-mobile", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirmsubmitopcbkey"));
         

            break;
        case "back":
            view.showConfirm(ResManager.loadKDString("此操作意味着将放弃当前页已维护的数据，确认是否直接返回询价列表？",
                "ScpInquiryQuoToolEdit_5", "scm-scp-mobile", new Object[0]), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("confirmbackopcbkey"));
            break;
        default:
            break;
        }
    }
    
    
    /**
     * Runs the whole push, price patch, submit and audit inside a new transaction named for
     * quo_quote. Every failure path marks the transaction for rollback, shows a message and
     * returns, so no partly processed quote bill is kept.
     */
    private void submitOp() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObjectCollection itemInfos = model.getEntryEntity("entryentity");
        DynamicObjectCollection quoInfos = model.getEntryEntity("quoinfoentry");
        String billNo = (String)model.getValue("billno");
        
        try (TXHandle tx = TX.requiresNew("quo_quote")) {
            // The push uses the model header plus both entry collections, so the quoinfoentry rows
            // built at creation take part here.
            PushBillResultInfo pushBillResult = QuoteBizHandleHelper.pushToQuoBill(model, billNo, itemInfos,
                    quoInfos);
            String errorMsg = pushBillResult.getErrorMsg();
            if (StringUtils.isNotEmpty(errorMsg)) {
                tx.markRollback();
                view.showTipNotification(errorMsg);
                return;
            }
            Map<String, Object> pushResultMap = pushBillResult.getPushResultMap();
            if (null == pushResultMap || pushResultMap.isEmpty()) {
                tx.markRollback();
                view.showTipNotification(ResManager.loadKDString("生成报价单失败，请稍后再试。",
                        "ScpInquiryQuoToolEdit_2", "scm-scp-mobile", new Object[0]));
                return;
            }
            // The result map is keyed by the inquiry bill number. A Long value is the new quote
            // bill id; any other value is treated as an error text shown to the user, and a
            // missing value becomes an unknown error.
            Object result = pushResultMap.get(billNo);
            if (result == null) {
                logger.info("生成报价单失败，请稍后再试。错误为：unknown error");
                tx.markRollback();
                view.showTipNotification(ResManager.loadKDString("生成报价单失败，请稍后再试。错误为：unknown error",
                        "QuoteBizHandleHelper_2", "scm-scp-mobile", new Object[0]));
                return;
            } else if (!(result instanceof Long)) {
                logger.info("生成报价单失败，请稍后再试。错误为：" + result);
                tx.markRollback();
                view.showTipNotification(
                        String.format(ResManager.loadKDString("生成报价单失败，请稍后再试。错误为：%s",
                                "ScpInquiryQuoToolEdit_7", "scm-scp-mobile", new Object[0]), result.toString()));
                return;
            }
            Long quoteBillId = (Long)result;
            // Prices are patched onto the saved bill before submit, so the submit and audit
            // operations see the pushed prices.
            calcQuoPriceInfo(pushBillResult, quoteBillId);
            List<Long> quoteBillIds = Collections.singletonList(quoteBillId);
            
            // Submit and audit the generated quote bill, allowing an empty tax rate
            OperateOption operateOption = OperateOption.create();
            // The same option object is passed to both submit and audit, so the empty-tax-rate
            // allowance applies to both operations.
            operateOption.setVariableValue("mobopvartaxrate",
            		"allowemptytaxrate");
            
            OperationResult submit = OperationServiceHelper.executeOperate("submit",
                    "quo_quote", quoteBillIds.toArray(), operateOption);
            // A failed submit stops here, so audit is never attempted on a bill that was not
            // submitted.
            if (!submit.isSuccess()) {
            	tx.markRollback();
                view.showOperationResult(submit, "");
                return;
            }
            OperationResult audit = OperationServiceHelper.executeOperate("audit",
                    "quo_quote", quoteBillIds.toArray(), operateOption);
            if (!audit.isSuccess()) {
            	tx.markRollback();
                view.showOperationResult(audit, "");
                return;
            }
            
            view.showSuccessNotification(ResManager.loadKDString("提交成功。",
                            "ScpInquiryQuoToolEdit_1", "scm-scp-mobile", new Object[0]));
            // The view closes only after both submit and audit succeed; on any failure the user
            // stays on the page with their data.
            view.close();
        }
    }
    
    
    /**
     * Turns the cached JSON back into the edit-flag map stored by initQuoteToolData, using a raw
     * Map type for deserialization.
     */
    private Map<String, Boolean> getMaterialEntryEnable() {
    	
    	String customMaterialEntryEnableCache = (String)this.getPageCache().
    		get(CUSTOM_MATERIAL_ENTRY_ENABLE_CACHE);
    	
    	return (Map<String, Boolean>)SerializationUtils.fromJsonString(customMaterialEntryEnableCache, 
    		Map.class);
    }
    
    /**
     * Reloads the generated quote bill and, for each material row, looks up the pushed price map
     * by the row's source inquiry entry id. A field is overwritten only when the pushed value
     * differs from the bill's value. Price, tax price and quantity are copied only when non-zero,
     * tax rate id only when non-zero, and tax rate whenever it is non-null, even at zero.
     * BigDecimal.compareTo ignores scale, so a pushed tax price of 10.00 against a stored 10
     * counts as equal and leaves the row unchanged.
     */
    private void calcQuoPriceInfo(PushBillResultInfo pushBillResult, Long quoteBillId) {
        DynamicObject quoteBill = BusinessDataServiceHelper.loadSingle(quoteBillId,
                "quo_quote");
        DynamicObjectCollection materialEntry = quoteBill.getDynamicObjectCollection("materialentry");
        Map<Long, Map<String, Object>> priceMaps = pushBillResult.getPriceMaps();
        boolean isUpdate = false;
        for (DynamicObject materialInfo : materialEntry) {
            String inqryEntryId = materialInfo.getString("srcentryid");
            // Rows with no source entry id have no inquiry row to match and are left as pushed.
            if (StringUtils.isEmpty(inqryEntryId)) {
                continue;
            }
            Long inqryEId;
            try {
                inqryEId = Long.valueOf(inqryEntryId);
            } catch (NumberFormatException e) {
                // A non-numeric source id becomes 0, and the check below skips 0, so such rows are
                // also left unchanged.
                inqryEId = 0L;
                logger.warn(e.getMessage());
            }
            if (inqryEId != null && !inqryEId.equals(0L)) {
                Map<String, Object> priceMap = priceMaps.get(inqryEId);
                if (priceMap == null) {
                    continue;
                }
                BigDecimal price = (BigDecimal)priceMap.get("price");
                BigDecimal taxPrice = (BigDecimal)priceMap.get("taxprice");
                BigDecimal taxRate = (BigDecimal)priceMap.get("taxrate");
                Long taxRateId = (Long)priceMap.get("taxrateid");
                BigDecimal quoteQty = (BigDecimal)priceMap.get("qty");
                BigDecimal toPrice = materialInfo.getBigDecimal("price");
                BigDecimal toTaxPrice = materialInfo.getBigDecimal("taxprice");
                BigDecimal toTaxRate = materialInfo.getBigDecimal("taxrate");
                DynamicObject taxRateDy = materialInfo.getDynamicObject("taxrateid");
                // A row with no tax rate object counts as id 0, so any non-zero pushed tax rate id
                // differs and is written.
                Long toTaxRateId = taxRateDy == null ? 0L : taxRateDy.getLong("id");
                BigDecimal toQuoteQty = materialInfo.getBigDecimal("qty");
                if (price != null && BigDecimal.ZERO.compareTo(price) != 0 && (toPrice == null || toPrice
                        .compareTo(price) != 0)) {
                    materialInfo.set("price", price);
                    isUpdate = true;
                }
                if (taxPrice != null && BigDecimal.ZERO.compareTo(taxPrice) != 0 && (
                        toTaxPrice == null || toTaxPrice
                                .compareTo(taxPrice) != 0)) {
                    materialInfo.set("taxprice", taxPrice);
                    isUpdate = true;
                }
                if (taxRateId != null && !taxRateId.equals(0L) && (
                        toTaxRateId == null || !toTaxRateId.equals(taxRateId))) {
                    materialInfo.set("taxrateid", taxRateId);
                    isUpdate = true;
                }
                if (taxRate != null && (toTaxRate == null || toTaxRate
                        .compareTo(taxRate) != 0)) {
                    materialInfo.set("taxrate", taxRate);
                    isUpdate = true;
                }
                if (quoteQty != null && BigDecimal.ZERO.compareTo(quoteQty) != 0 && (
                        toQuoteQty == null || toQuoteQty
                                .compareTo(quoteQty) != 0)) {
                    materialInfo.set("qty", quoteQty);
                    isUpdate = true;
                }
            }
        }
        // The bill is saved only when at least one field changed, which avoids an extra save
        // inside the transaction.
        if (isUpdate) {
            SaveServiceHelper.save(new DynamicObject[]{quoteBill});
        }
    }
    
    /**
     * Collects zero-based row indexes (seq minus one) of rows with a non-zero tax amount. For
     * example, rows with tax amounts 0, 50 and null yield the list [1]. A total inquiry goes to
     * validateTotalInquiry. Otherwise at least one quoted row is required, but only when tips are
     * shown; with isShowTipNotify false a non-total inquiry always passes.
     */
    private boolean validateQuoteInfo(IFormView view, IDataModel model, CardEntry cardEntry,
            boolean isShowTipNotify) {
        DynamicObject[] itemDetails = cardEntry.getEntryData().getDataEntitys();
        List<Integer> notEmptyTaxAmts = new ArrayList<>(10);
        for (DynamicObject item : itemDetails) {
            BigDecimal taxAmount = item.getBigDecimal("taxamount");
            if (taxAmount == null || taxAmount.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            } else {
                int index = item.getInt("seq") - 1;
                notEmptyTaxAmts.add(index);
            }
        }

        int notEmptyTaxAmtSize = notEmptyTaxAmts.size();
        // The totalinquiry value is unboxed to a primitive, so the header must have a value here;
        // initQuoteToolData sets it from the base info.
        boolean isTotalInquiry = (boolean)model.getValue("totalinquiry");
        if (isTotalInquiry) {
            return validateTotalInquiry(view, cardEntry, itemDetails, notEmptyTaxAmts, isShowTipNotify);
        }

        if (isShowTipNotify && notEmptyTaxAmtSize == 0) {
            view.showTipNotification(
                    ResManager.loadKDString("请至少对一个商品进行有效报价。",
                            "ScpInquiryQuoToolEdit_3", "scm-scp-mobile", new Object[0]));
            return false;
        }
        return true;
    }
    
    /**
     * Marks every unquoted row with its error tip and clears it on quoted rows, even when tips are
     * off. This lets the silent call after quote input refresh the markers. With tips on, any
     * unquoted row fails: three rows with two quoted gives 3 > 2 and returns false.
     */
    private boolean validateTotalInquiry(IFormView view, CardEntry cardEntry, DynamicObject[] itemDetails,
            List<Integer> notEmptyTaxAmts, boolean isShowTipNotify) {
        for (DynamicObject item : itemDetails) {
            int index = item.getInt("seq") - 1;
            if (notEmptyTaxAmts.contains(index)) {
                cardEntry.setChildVisible(false, index, "errtipsentryflex");
            } else {
                cardEntry.setChildVisible(true, index, "errtipsentryflex");
            }
        }
        int entryRows = itemDetails.length;
        int notEmptyTaxAmtSize = notEmptyTaxAmts.size();
        if (isShowTipNotify && entryRows > notEmptyTaxAmtSize) {
            view.showTipNotification(
                ResManager.loadKDString("询价单是整单询价，请对全部商品进行报价。",
                    "ScpInquiryQuoToolEdit_4", "scm-scp-mobile", new Object[0]));
            return false;
        }
        return true;
    }

    
    /**
     * Collects every row's current data, the focused row index and the edit flags, then opens
     * scp_mobquoteinput as a floating form. The close callback id routes its return data to
     * closedCallBack. Missing references such as unit, material, org or currency are sent as id 0,
     * and a missing tax rate is sent as id 0 with rate zero.
     */
    private void enterOp() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        
        DynamicObject curr = (DynamicObject)model.getValue("curr");
        Long currId = curr == null ? 0L : curr.getLong("id");
        int selectedIndex = model.getEntryCurrentRowIndex("entryentity");
        DynamicObjectCollection itemDetails = model.getEntryEntity("entryentity");
        DynamicObject org = (DynamicObject) model.getValue("org");
        Map<String, Object> customParams = new HashMap<>(16);
        // Quote info per entry row, keyed by row index
        Map<String, Map<String, Object>> rowIndexToQuoteInfo = new LinkedHashMap<>(16);
        
        for (int i = 0; i < itemDetails.size(); i++) {
            Map<String, Object> quoteInfo = new HashMap<>(16);
            DynamicObject item = itemDetails.get(i);
            Long entryId = item.getLong("entryid");
            BigDecimal qty = item.getBigDecimal("qty");
            DynamicObject unit = item.getDynamicObject("unit");
            DynamicObject taxRateDy = item.getDynamicObject("taxrateid");
            Long taxRateId = taxRateDy == null ? 0L : taxRateDy.getLong("id");
            BigDecimal taxRate =
                    taxRateDy == null ? BigDecimal.ZERO : taxRateDy.getBigDecimal("taxrate");
            BigDecimal taxPrice = item.getBigDecimal("taxprice");
            DynamicObject material = item.getDynamicObject("material");
            
            Long unitId = unit == null ? 0L : unit.getLong("id");
            Long materialId = material == null ? 0L : material.getLong("id");
            Long orgId = org == null ? 0L : org.getLong("id");
            String materialDesc = item.getString("materialdesc");
            DynamicObject baseUnit = item.getDynamicObject("basicunit");
            Long baseUnitId = baseUnit == null ? 0L : baseUnit.getLong("id");
            BigDecimal basicQty = item.getBigDecimal("basicqty");
            String goodsDesc = item.getString("goodsdesc");
            Date deliDate = item.getDate("entrydelidate");
            String deliAddr = item.getString("entrydeliaddr");
            
            quoteInfo.put("materialdesc", materialDesc);
            quoteInfo.put("basicunit", baseUnitId);
            quoteInfo.put("basicqty", basicQty);
            quoteInfo.put("goodsdesc", goodsDesc);
            quoteInfo.put("entrydelidate", deliDate);
            quoteInfo.put("entrydeliaddr", deliAddr);
            quoteInfo.put("org", orgId);
            quoteInfo.put("entryid", entryId);
            quoteInfo.put("material", materialId);
            quoteInfo.put("unit", unitId);
            quoteInfo.put("qty", qty);
            quoteInfo.put("taxrateid", taxRateId);
            quoteInfo.put("taxrate", taxRate);
            quoteInfo.put("curr", currId);
            quoteInfo.put("taxprice", taxPrice);
            rowIndexToQuoteInfo.put(String.valueOf(i), quoteInfo);
        }
        
        // The quote input form learns the focused row only from this index; the values themselves
        // come from the row map.
        customParams.put("currentryrowindex", selectedIndex);
        customParams.put("customparamsquoteinfo", rowIndexToQuoteInfo);
        customParams.put("custom_material_entry_enable", this.getMaterialEntryEnable());
        showParameter.setCustomParams(customParams);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCloseCallBack(new CloseCallBack(this, "enterquoteinputpageCB"));
        showParameter.setFormId("scp_mobquoteinput");
        view.showForm(showParameter);
    }

    /**
     * Expands the panel: hides "down" and shows "up" with "downflex". upOp does the exact reverse.
     */
    private void downOp(IFormView view) {
        view.setVisible(Boolean.FALSE, new String[]{"down"});
        view.setVisible(Boolean.TRUE, new String[]{"up", "downflex"});
    }
    
    private void upOp(IFormView view) {
        view.setVisible(Boolean.FALSE, new String[]{"up", "downflex"});
        view.setVisible(Boolean.TRUE, new String[]{"down"});
    }
    
    /**
     * Acts only when the user answers Yes to one of the two confirm ids. Back closes the view,
     * dropping entered data, and submit runs submitOp. Cancel leaves everything as it is.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("confirmbackopcbkey".equals(callBackId) && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            this.getView().close();

        } else if ("confirmsubmitopcbkey".equals(callBackId) && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            this.submitOp();
                
        }
    }
    
    /**
     * Handles only the quote input form's callback. Its return data is treated as a map from Long
     * entry id to that entry's quote values.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        switch (actionId) {
        case "enterquoteinputpageCB":
            Map<Long, Map<String, Object>> entryIdToQuoteInfo = (Map<Long, Map<String, Object>>)returnData;
            this.quoInputPageCloseBack(entryIdToQuoteInfo);
            
            break;
        }
    }
    
    /**
     * Null return data, as when the input form closes without returning a map, changes nothing.
     * For each card row whose entry id is in the map, zero values are turned into null by
     * castToBigDecimal. The tax amount is qty times tax price, or zero if either is missing; for
     * example, qty 2 and tax price 12.50 give 25.00. The row is then written and its visibility
     * refreshed.
     */
    private void quoInputPageCloseBack(Map<Long, Map<String, Object>> entryIdToQuoteInfo) {
        if (entryIdToQuoteInfo == null) {
            return;
        }
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        CardEntry cardEntry = (CardEntry)view.getControl("entryentity");
        DynamicObject[] itemDetails = cardEntry.getEntryData().getDataEntitys();
        BigDecimal sumTaxAmount = BigDecimal.ZERO;
        for (DynamicObject item : itemDetails) {
            // seq starts at 1, row indexes start at 0
            int index = item.getInt("seq") - 1;
            Long entryId = item.getLong("entryid");
            Map<String, Object> quoteMap = entryIdToQuoteInfo.get(entryId);
            if (quoteMap == null) {
                continue;
            }
            Object qtyObj = quoteMap.get("qty");
            Object taxRateObj = quoteMap.get("taxrate");
            Object taxPriceObj = quoteMap.get("taxprice");
            
            BigDecimal qty = castToBigDecimal(qtyObj);
            Long taxRateId = quoteMap.get("taxrateid") == null ? 
                null : Long.valueOf(quoteMap.get("taxrateid").toString());
            BigDecimal taxRate = castToBigDecimal(taxRateObj);
            BigDecimal taxPrice = castToBigDecimal(taxPriceObj);
            BigDecimal taxAmount = qty != null && taxPrice != null ? qty.multiply(taxPrice)
                : BigDecimal.ZERO;
            sumTaxAmount = sumTaxAmount.add(taxAmount);
            updQuoteInfo(cardEntry, model, index, qty, taxRateId, taxPrice, taxAmount);
            setVisible(cardEntry, index,
                   qty,
                    taxRate, taxPrice);
        }
        // The header total is the sum of tax amounts for rows present in the returned map.
        model.setValue("sumtaxamount", sumTaxAmount);
        // Validation runs with notifications off, so it only refreshes the per-row error markers
        // of a total inquiry and shows no message.
        this.validateQuoteInfo(view, model, cardEntry, false);
    }
    
    /**
     * Writes qty, tax rate id, tax price and tax amount into the model row. It then pushes the qty
     * and the row unit's name into the card's qtylabel and unitlabel texts through custom
     * properties, using an empty name when the row has no unit.
     */
    private void updQuoteInfo(CardEntry cardEntry, IDataModel model, int index, BigDecimal qty,
                              Long taxRateId, BigDecimal taxPrice, BigDecimal taxAmount) {
        model.setValue("qty", qty, index);
        model.setValue("taxrateid", taxRateId, index);
        model.setValue("taxprice", taxPrice, index);
        model.setValue("taxamount", taxAmount, index);
        Map<String, Object> keyToQty = new HashMap<>(16);
        Map<String, Object> keyToUnit = new HashMap<>(16);
        // Label texts are updated through the card entry's custom properties
        Map<String, Object> qtyMap = new HashMap<>(16);
        Map<String, Object> unitMap = new HashMap<>(16);
        DynamicObject unit = (DynamicObject)model.getValue("unit", index);
        String unitName = unit == null ? "" : unit.getString("name");
        qtyMap.put("text", qty);
        unitMap.put("text", unitName);
        keyToQty.put("qtylabel", qtyMap);
        keyToUnit.put("unitlabel", unitMap);
        
        cardEntry.setCustomProperties("qtylabel", index, keyToQty);
        cardEntry.setCustomProperties("unitlabel", index, keyToUnit);
    }
    
    /**
     * Null passes through unchanged. A value that is not a BigDecimal is parsed from its toString,
     * which throws for non-numeric text. Zero of any scale, such as 0.00, becomes null, while 3
     * becomes 3, so callers treat zero and absent alike.
     */
    private BigDecimal castToBigDecimal(Object value) {
        if (value == null) {
            return null;
        }
        BigDecimal fieldValue = BigDecimal.ZERO;
        if (value instanceof BigDecimal) {
            fieldValue = (BigDecimal)value;
        } else {
            fieldValue = new BigDecimal(value.toString());
        }
        return fieldValue.compareTo(BigDecimal.ZERO) == 0 ? null : fieldValue;
    }
    
    /**
     * Shows the percent sign and rate only for a non-zero rate, and the unit label only for a
     * non-zero qty. It hides the quantity and amount cards only when both rate and price are
     * empty.
     */
    private void setVisible(CardEntry cardEntry, int rowIndex,
                            BigDecimal qty, BigDecimal taxRate, BigDecimal taxPrice) {
        if (taxRate == null || BigDecimal.ZERO.compareTo(taxRate) == 0) {
            cardEntry.setChildVisible(false, rowIndex, "precent", "taxrate");
        } else {
            cardEntry.setChildVisible(true, rowIndex, "precent", "taxrate");
        }
        
        if (qty == null || qty.compareTo(BigDecimal.ZERO) == 0) {
            cardEntry.setChildVisible(false, rowIndex, "unitlabel");
        } else {
            cardEntry.setChildVisible(true, rowIndex, "unitlabel");
        }
        
        
        if (isHideItemEntryRow(taxRate, taxPrice)) {
            cardEntry.setChildVisible(false, rowIndex, "amtorqtycardentry", "taxamountcardentry");
        } else {
            cardEntry.setChildVisible(true, rowIndex, "amtorqtycardentry", "taxamountcardentry");
        }
        
    }
    
    /**
     * Both must be empty to hide the row. A rate of 0 with a price of 5 returns false, so the
     * amount cards stay visible.
     */
    private boolean isHideItemEntryRow(BigDecimal taxRate, BigDecimal taxPrice) {
        boolean taxRateIsEmpty = taxRate == null || BigDecimal.ZERO.compareTo(taxRate) == 0;
        boolean taxPriceIsEmpty = taxPrice == null || BigDecimal.ZERO.compareTo(taxPrice) == 0;
        return taxRateIsEmpty && taxPriceIsEmpty;
    }
}
