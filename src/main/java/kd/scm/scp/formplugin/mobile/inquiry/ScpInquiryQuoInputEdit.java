/*
 * Mobile quote-entry page that shows one row at a time from a map of rows handed in by the opening
 * form, lets the user step between rows and returns the edited rows to the parent when it closes.
 * afterCreateNewData saves the selected index, the row map and the per-entry enable flags as JSON
 * in the page cache. It then fills the model from the selected row. Each click reads the cache
 * again and writes the model's quote fields back into the current row. Last/next then loads the
 * neighbouring row, while back/finish returns every row keyed by entry id and closes.
 */
package kd.scm.scp.formplugin.mobile.inquiry;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.util.StringUtils;
import kd.scm.scp.common.utils.BigDecimalUtils;
import kd.scm.scp.common.utils.MobileControlUtils;

public class ScpInquiryQuoInputEdit extends AbstractMobBillPlugIn {

	/**
	 * Page-cache key for the per-entry enable flags; after the JSON round trip the map is keyed by
	 * the entry id as a string.
	 */
	public static final String CUSTOM_MATERIAL_ENTRY_ENABLE_CACHE = "custom_material_entry_enable_cache";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// These keys must match the cases handled in click; a key listed here but missing from the
		// switch is ignored.
		this.addClickListeners(new String[] { "last", "next", "back", "finish" });
	}

	/**
	 * 新建数据后触发的事件，填充页面控件值
	 * @param e 事件参数
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.initQuoteData();
	}

	/**
	 * 初始化报价数据，并将范围表的初始报价参数、获取到的映射参数对页面报价控件进行值设置。
	 */
	private void initQuoteData() {

		// The selected index is cast straight to int, so the opener must pass it. The page cache
		// holds only strings, so the row map and the flags are stored as JSON and parsed back on
		// each later read.
		IFormView view = this.getView();
		// 页面视图缓存
		IPageCache pageCache = this.getPageCache();
		// 参数（用于获取初始参数）
		FormShowParameter showParameter = view.getFormShowParameter();
		// 参数集（用于获取初始参数）
		Map<String, Object> customParams = showParameter.getCustomParams();
		// 选中（点击跳转进入报价页面时的）行（的索引编号）
		int selectIndex = (int) customParams.get("currentryrowindex");
		// 行索引→范围表的初始报价行
		Map<String, Map<String, Object>> rowIndexToQuoteInfo = (Map<String, Map<String, Object>>) customParams
				.get("customparamsquoteinfo");
		// 缓存选中行索引
		pageCache.put("currentryrowindex", String.valueOf(selectIndex));
		// 缓存行索引→范围表的初始报价行
		pageCache.put("customparamsquoteinfo", SerializationUtils.toJsonString(rowIndexToQuoteInfo));
		
		// 启用状态缓存
		Map<String, Boolean> customMaterialEntryEnable = (Map<String, Boolean>)customParams.get("custom_material_entry_enable");
		// currentEntryIsEnable treats a blank cached value as "every row editable".
		pageCache.put(CUSTOM_MATERIAL_ENTRY_ENABLE_CACHE, SerializationUtils.toJsonString(customMaterialEntryEnable));
		
		// 填充报价参数
		this.setQuoteInfo(view, rowIndexToQuoteInfo, String.valueOf(selectIndex));
	}
	
	/**
	 * Looks up the row's entryid and converts it with String.valueOf because the deserialized
	 * enable map has string keys.
	 */
	private boolean currentEntryIsEnable(String currentEntryIndex) {
		
		IPageCache pageCache = this.getView().getPageCache();
		String enableStr = pageCache.get(CUSTOM_MATERIAL_ENTRY_ENABLE_CACHE);
		if(StringUtils.isBlank(enableStr)) {
			return true;
		}
		Map<String, Boolean> enableMap = (Map<String, Boolean>)SerializationUtils.fromJsonString(enableStr, Map.class);
		Map<String, Object> entryInfo = this.getEntryInfo(currentEntryIndex);
		Object entryId = entryInfo.get("entryid");
		return enableMap.get(String.valueOf(entryId));
	}
	
	/**
	 * Parses the whole cached row map on every call and returns null for an index that is not a
	 * key.
	 */
	private Map<String, Object> getEntryInfo(String currentEntryIndex){
		IPageCache pageCache = this.getView().getPageCache();
		Map<String, Map<String, Object>> rowIndexToQuoteInfo = (Map<String, Map<String, Object>>) SerializationUtils
				.fromJsonString(pageCache.get("customparamsquoteinfo"), Map.class);
		return rowIndexToQuoteInfo.get(currentEntryIndex);
	}

	/**
	 * 设置界面按钮显示状态，即上一个、下一个、关闭 是否可点击
	 * 
	 * @param selectIndex 选中行（的索引）
	 * @param rows 总行数
	 */
	private void setViewByRowIdx(IFormView view, int selectIndex, int rows) {
		// 若无数据
		if (rows == 0) {
			// With no rows the buttons keep whatever state they already had.
			return;
		}
		// 若只有一行（数据）
		else if (rows == 1) {
			// A single row offers only finish; last and next stay visible but disabled, drawn
			// white on grey.
			view.setEnable(true, new String[] { "finish" });// 可使用 关闭 按钮
			view.setEnable(false, new String[] { "last", "next" });// 不可使用 上下条 按钮
			view.setVisible(false, new String[] { "back" });// 不可见 返回 按钮
			view.setVisible(true, new String[] { "last", "next", "finish" });// 可见以下按钮
			MobileControlUtils.controlSetFrontAndBackColor(this.getControl("next"), "#FFFFFF", "#999999");
			MobileControlUtils.controlSetFrontAndBackColor(this.getControl("last"), "#FFFFFF", "#999999");
			return;
		}
		// 若选中行为第一行
		else if (selectIndex == 0) {
			// For rows=3, selectIndex 0 lands here, 1 takes the middle branch and 2 the final
			// branch. The first row shows back instead of finish and draws the disabled "last"
			// dark on white.
			view.setEnable(true, new String[] { "back", "next" });// 可使用 返回/向下 按钮
			view.setEnable(false, new String[] { "last" });// 不可使用 向上 按钮
			view.setVisible(false, new String[] { "finish" });// 不可见 关闭 按钮
			view.setVisible(true, new String[] { "last", "next", "back" }); // 可见以下按钮
			MobileControlUtils.controlSetFrontAndBackColor(this.getControl("last"), "#212121", "#FFFFFF");
			MobileControlUtils.controlSetFrontAndBackColor(this.getControl("next"), "#FFFFFF", "#276FF5");
		}// 若选中行介于第一行与末行中间
		else if (selectIndex > 0 && selectIndex < rows - 1) {
			view.setVisible(false, new String[] { "finish" });// 不可见 关闭 按钮
			view.setEnable(true, new String[] { "last", "back", "next" });// 可使用 上下条/返回 按钮
			view.setVisible(true, new String[] { "last", "next", "back" }); // 可见以下按钮
			MobileControlUtils.controlSetFrontAndBackColor(this.getControl("last"), "#FFFFFF", "#276FF5");
			MobileControlUtils.controlSetFrontAndBackColor(this.getControl("next"), "#FFFFFF", "#276FF5");
		}// 若选中行为末行
		else {
			// Reached by the last row and also by any index outside 0..rows-1; finish replaces
			// back here.
			view.setVisible(true, new String[] { "last", "next", "finish" });// 可见以下按钮
			view.setVisible(false, new String[] { "back" });// 不可见 返回 按钮
			view.setEnable(true, new String[] { "last", "finish" });// 可使用 上一条/关闭 按钮
			view.setEnable(false, new String[] { "next" });// 不可使用 下一条 按钮
			MobileControlUtils.controlSetFrontAndBackColor(this.getControl("last"), "#FFFFFF", "#276FF5");
			MobileControlUtils.controlSetFrontAndBackColor(this.getControl("next"), "#212121", "#FFFFFF");
		}
	}

	/**
	 * 将范围行具体数据填充进报价参数界面
	 * @param rowIndexToQuoteInfo key=索引 val=范围表当前行的数据信息
	 * @param rowIndex 当前索引
	 */
	private void setQuoteInfo(IFormView view, Map<String, Map<String, Object>> rowIndexToQuoteInfo, String rowIndex) {

		// 获取MOB报价页面数据模型
		IDataModel model = this.getModel();
		// 日期格式化
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// 按钮状态设置
		this.setViewByRowIdx(view, Integer.parseInt(rowIndex), rowIndexToQuoteInfo.size());
		// 当前行（具体）数据
		Map<String, Object> quoteInfo = rowIndexToQuoteInfo.get(rowIndex);
		// 组织
		Long orgId = Long.valueOf(quoteInfo.get("org").toString());
		// 单位
		Long unitId = Long.valueOf(quoteInfo.get("unit").toString());
		// 物料
		Long materialId = Long.valueOf(quoteInfo.get("material").toString());
		// 税率
		Long taxRateId = quoteInfo.get("taxrateid") == null ? null : Long.parseLong(quoteInfo.get("taxrateid").toString()) == 0 ? null
						: Long.valueOf(quoteInfo.get("taxrateid").toString());
		// 税率值
		Object taxRateTmp = quoteInfo.get("taxrate");
		// A missing tax rate value becomes zero. A missing or 0 taxrateid becomes null, so the
		// model leaves the tax-rate reference empty.
		BigDecimal taxRate = taxRateTmp == null ? BigDecimal.ZERO : new BigDecimal(taxRateTmp.toString());
		// 币种
		Long currId = Long.valueOf(quoteInfo.get("curr").toString());
		// 物料描述
		String materialDesc = (String) quoteInfo.get("materialdesc");
		// 基本单位
		Long baseUnitId = Long.valueOf(quoteInfo.get("basicunit").toString());
		// 基本单位数量
		Object basicQtyObj = quoteInfo.get("basicqty");
		// castToBigDecimal turns both null and zero into null, so a zero quantity shows as an
		// empty field.
		BigDecimal basicQty = this.castToBigDecimal(basicQtyObj);
		// 物品应用描述
		String goodsDesc = (String) quoteInfo.get("goodsdesc");
		// 交货日期
		Object deliDateObj = quoteInfo.get("entrydelidate");
		// The delivery date arrives as "yyyy-MM-dd" text; missing or empty text gives a null date.
		Date deliDate = null;
		try {
			String deliDateStr = deliDateObj == null ? "" : deliDateObj.toString();
			// DateFormat.parse(String) need not consume the whole text, so a value with a trailing
			// time part still parses on its date prefix. Unparseable text becomes a KDBizException
			// carrying the parser message.
			deliDate = StringUtils.isEmpty(deliDateStr) ? null : dateFormat.parse(deliDateStr);
		} catch (ParseException e) {
			throw new KDBizException(
					MessageFormat.format(ResManager.loadKDString("日期解析异常，错误信息为{0}。", "ScpInquiryQuoToolEdit_0",
							"scm-scp-mobile", new Object[0]), e.getMessage()));
		}
		// 数量
		Object qtyObj = quoteInfo.get("qty");
		BigDecimal qty = this.castToBigDecimal(qtyObj);
		// 含税单价
		Object taxPriceObj = quoteInfo.get("taxprice");
		// 交货地址
		String deliAddr = (String) quoteInfo.get("entrydeliaddr");
			
		// 给模型赋值
		model.setValue("org", orgId);
		// The unit must be set before it is read back below to fill the unit label.
		model.setValue("unit", unitId);
		model.setValue("material", materialId);
		model.setValue("taxrateid", taxRateId);
		model.setValue("taxrate", taxRate);
		model.setValue("curr", currId);
		model.setValue("qty", qty);
		// entryseq receives the zero-based map index, not a one-based sequence.
		model.setValue("entryseq", Integer.parseInt(rowIndex));
		model.setValue("taxprice", castToBigDecimal(taxPriceObj));
		model.setValue("materialdesc", materialDesc);
		model.setValue("basicunit", baseUnitId);
		model.setValue("basicqty", basicQty);
		model.setValue("goodsdesc", goodsDesc);
		model.setValue("entrydelidate", deliDate);
		model.setValue("entrydeliaddr", deliAddr);
		
		Label qtyLabel = this.getControl("qtylabel");
		Label unitLabel = this.getControl("unitlabel");
		
		// Reads back the unit just set, as a DynamicObject; an empty unit gives an empty label.
		DynamicObject unitDy = (DynamicObject) model.getValue("unit");
		String unitName = unitDy == null ? "" : unitDy.getString("name");
		unitLabel.setText(unitName);
		// Shows the quantity with thousands separators; qty here is already null when the source
		// was zero.
		qtyLabel.setText(BigDecimalUtils.getThousandsSeparatedValue(qty, false));
		
		// Whether the input panel is editable is decided per row from the cached flags, on every
		// row change.
		boolean enable = this.currentEntryIsEnable(rowIndex);
		this.getView().setEnable(enable, "flexpanelap");
	}

	/**
	 * 将特定格式对象转换为BigDecimal
	 * @param value 原始对象
	 * @return java.math.BigDecimal
	 */
	private BigDecimal castToBigDecimal(Object value) {
		// A null input returns null.
		if (value == null) {
			return null;
		}
		BigDecimal fieldValue = BigDecimal.ZERO;
		if (value instanceof BigDecimal) {
			fieldValue = (BigDecimal) value;
		} else {
			fieldValue = new BigDecimal(value.toString());
		}
		// compareTo ignores scale, so "0.00" yields null while "12.50" is returned unchanged;
		// equals would treat 0.00 and 0 as different.
		return fieldValue.compareTo(BigDecimal.ZERO) == 0 ? null : fieldValue;
	}

	/**
	 * 当从当前报价行点击上下条、关闭/返回按钮的操作会将当前数据缓存，防止数据丢失。
	 * 
	 * @param pageCache 当前页面缓存
	 * @param rowIndexToQuoteInfo 当前 显示的报价行 在 参考范围行集合中的索引编号 -> 报价行
	 */
	private void clickReCacheQuoteInfo(IPageCache pageCache, int currIndex,
			Map<String, Map<String, Object>> rowIndexToQuoteInfo) {

		// Changes the caller's map in place, so the caller sees the written-back values without
		// parsing the cache again.
		Map<String, Object> quoteInfo = rowIndexToQuoteInfo.get(String.valueOf(currIndex));
		// 将报价模型数据赋值到 初始报价行
		this.backFillQuoParams(quoteInfo);
		// 重新缓存报价行集合
		pageCache.put("customparamsquoteinfo", SerializationUtils.toJsonString(rowIndexToQuoteInfo));
	}

	/**
	 * 处理按钮点击事件：上一条/下一条/返回/关闭
	 */
	@Override
	public void click(EventObject e) {
		// The current index and row map are read from the cache on every click, so the cache is
		// the only state shared between clicks.
		super.click(e);

		IFormView view = this.getView();
		IPageCache pageCache = this.getPageCache();
		Control source = (Control) e.getSource();
		String opKey = source.getKey();

		// 当前选中行下标
		int currIndex = Integer.parseInt(pageCache.get("currentryrowindex"));
		// 行索引→范围表的初始（不完整）报价行
		Map<String, Map<String, Object>> rowIndexToQuoteInfo = (Map<String, Map<String, Object>>) SerializationUtils
				.fromJsonString(pageCache.get("customparamsquoteinfo"), Map.class);

		// Last and next do no bounds check; setViewByRowIdx keeps the index in range by disabling
		// last on the first row and next on the final row.
		switch (opKey) {
		// 上一条
		case "last": {
			// 上一个行下标
			int lastIndex = currIndex - 1;
			this.lastOrNextOp(view, pageCache, rowIndexToQuoteInfo, currIndex, lastIndex);
			break;
		}
		// 下一条
		case "next": {
			// 下一个行下标
			int nextIndex = currIndex + 1;
			this.lastOrNextOp(view, pageCache, rowIndexToQuoteInfo, currIndex, nextIndex);
			break;
		}
		// 返回
		case "back": {
			// Back and finish behave the same; they differ only in which row shows them.
			this.closeCurrPageOp(currIndex);
			break;
		}
		// 关闭（报价窗口）
		case "finish": {
			this.closeCurrPageOp(currIndex);
			break;
		}
		}
	}

	/**
	 * 关闭（MOB）当前页面的操作。（当点击 关闭/返回 按钮的操作）
	 * @param currIndex 处理前的初始行，即当前范围参考行的索引
	 */
	private void closeCurrPageOp(int currIndex) {
		IFormView view = this.getView();
		IPageCache pageCache = this.getPageCache();
		// 分录Id→报价行
		Map<Long, Map<String, Object>> entryIdToQuoteInfo = new HashMap<>(16);
		// A fresh copy is parsed and the model is written into it first, so the returned data
		// includes unsaved edits on the row now shown.
		Map<String, Map<String, Object>> rowIndexToQuoteInfo = (Map<String, Map<String, Object>>) SerializationUtils
				.fromJsonString(pageCache.get("customparamsquoteinfo"), Map.class);

		// 将当前报价行的（报价）模型数据回填并缓存
		this.clickReCacheQuoteInfo(pageCache, currIndex, rowIndexToQuoteInfo);

		// 获取所有值，并将（范围行, 报价行）Map集合转成（范围行Id, 报价行集合）Map返回
		Collection<Map<String, Object>> quoteInfos = rowIndexToQuoteInfo.values();
		for (Map<String, Object> quoteMap : quoteInfos) {
			// Rows without an entry id, or with id 0, are left out of the result. If two rows
			// share an id, the one iterated later wins.
			Object id = quoteMap.get("entryid");
			if (id == null) {
				continue;
			}
			Long entryId = Long.valueOf(id.toString());
			if (entryId.equals(0L)) {
				continue;
			}
			entryIdToQuoteInfo.put(entryId, quoteMap);
		}
		// Data is returned before close, so the parent receives it while this view still exists.
		view.returnDataToParent(entryIdToQuoteInfo);
		view.close();
	}

	/**
	 * 上一步 / 下一步操作
	 */
	private void lastOrNextOp(IFormView view, IPageCache pageCache,
			Map<String, Map<String, Object>> rowIndexToQuoteInfo, int currIndex, int lastOrNextIdx) {

		// 将（未报价/已报价）的（报价）模型数据赋值到 当前报价行。
		this.clickReCacheQuoteInfo(pageCache, currIndex, rowIndexToQuoteInfo);
		// 填充上一行/下一行参数
		this.setQuoteInfo(view, rowIndexToQuoteInfo, String.valueOf(lastOrNextIdx));
		// The new index is cached only after the current row is saved and the neighbour loaded.
		// Without this, the next click would write the model into the old row.
		pageCache.put("currentryrowindex", String.valueOf(lastOrNextIdx));
	}

	/**
	 * 将报价 模型数据 填充到 报价行中
	 */
	private void backFillQuoParams(Map<String, Object> quoteInfo) {
		// Only quantity, tax rate reference, tax rate and tax price are written back; the other
		// row fields keep the values received from the opener.
		IDataModel model = this.getModel();
		// 税率
		DynamicObject taxRateObj = (DynamicObject) model.getValue("taxrateid");
		// The tax rate is stored as its Long id rather than the object, so it serializes to JSON
		// and setQuoteInfo can parse it back from its string form.
		Long taxRateId = taxRateObj == null ? null : taxRateObj.getLong("id");
		BigDecimal taxRate = (BigDecimal) model.getValue("taxrate");

		// Stored as the model holds it, so an empty quantity is stored as null and reloads as
		// empty.
		quoteInfo.put("qty", model.getValue("qty"));
		quoteInfo.put("taxrateid", taxRateId);
		quoteInfo.put("taxrate", taxRate);
		quoteInfo.put("taxprice", model.getValue("taxprice"));
	}
}
