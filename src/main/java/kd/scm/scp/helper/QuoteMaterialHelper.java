/*
 * Loads quote bills for an inquiry and reduces their material rows to a map keyed by source entry
 * id. Each value carries the tax rate, prices, quote currency, exchange rate, quotation and quote
 * round, used for write-back. Rows are skipped when the quote currency is missing or disabled,
 * when no usable exchange rate exists, or when the tax rate is disabled. Bills are sorted by
 * inquiry number and bill date, so a later row overwrites an earlier one for the same source
 * entry. Exchange rates are cached per call, keyed by currency pair and rate type.
 */
package kd.scm.scp.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scm.common.util.BizPartnerUtil;

/**
 * 获取报价单信息，用于含税单价、轮次的反写
 * 
 */
public class QuoteMaterialHelper {
	private static final String QUO_TURNS="quoturns";
	
	/**
	 * Without a supplier id, the bills are limited to the current user's business partners; with
	 * one, they are limited to that supplier.
	 */
	public static Map<String,Map<String,Object>> getPriceInfoMap(String inquiryNo, Long supplierId) {
		
		QFilter[] qFilters=null;
		if (supplierId ==null) {
			qFilters = new QFilter[] { new QFilter("inquiryno","=",inquiryNo),new QFilter("billstatus", "=", "C"),new QFilter("materialentry.entrystatus","=","A"),new QFilter("bizpartner","in",BizPartnerUtil.getBizPartnerIds()) };
		} else {
			qFilters = new QFilter[] { new QFilter("inquiryno","in",inquiryNo),new QFilter("billstatus", "=", "C"),new QFilter("materialentry.entrystatus","=","A"),new QFilter("supplier", "=", supplierId)};
		}
		//报价单按单据日期正序，最新的报价最后处理
		DynamicObject[] quoteBillsDyns =BusinessDataServiceHelper.load("quo_quote","id,curr,exchtype,materialentry.srcentryid,materialentry.taxrateid,materialentry.taxrate,materialentry.price,materialentry.taxprice,materialentry.quotecurr,materialentry.exrate,materialentry.entryquotation,materialentry.quoturns",qFilters,"inquiryno,billdate");
		// A null load result yields an empty map instead of a null.
		if(quoteBillsDyns==null) {
			return new HashMap<>(0);
		}
		return fillWrapInfoMap(quoteBillsDyns);
	}
	
	private static Map<String, Map<String, Object>> fillWrapInfoMap(DynamicObject[] quoteBillsDyns) {
		Map<String,Map<String,Object>> wrapInfoMap=new HashMap<>();
		// The rate cache is shared by every bill in this call, so a currency pair and rate type
		// are looked up once.
		Map<String, BigDecimal> exrateMap=new HashMap<>();
		for (DynamicObject dynamicObject : quoteBillsDyns) {
			DynamicObjectCollection materialentry = dynamicObject.getDynamicObjectCollection("materialentry");
			for (DynamicObject entry : materialentry) {
				//报价币别停用或者报价币别为空跳过该分录
				DynamicObject quotecurr = entry.getDynamicObject("quotecurr");
				if(quotecurr==null||!quotecurr.getBoolean("enable")) {
					continue;
				}
				//统一换算汇率
				BigDecimal exrate = dealExrateInfo(entry, dynamicObject,exrateMap);
				// A null rate means a currency id was 0 or no non-zero rate was found, and the row
				// is dropped.
				if(exrate== null) {
					continue;
				}
				if(validateTaxrate(entry)) {
					//相同来源分录的报价，后处理的覆盖先处理的
					wrapInfoMap.put(entry.getString("srcentryid"),wrapInfoMap(entry));
				}
			}
		}
		return wrapInfoMap;
	}
	
	/**
	 * 处理报价单分录的汇率信息
	 * 
	 * @param entry
	 *            报价单分录信息
	 * @param info
	 *            报价单信息
	 * @param exrateMap
	 *            记录汇率的数据容器
	 */
	public static BigDecimal dealExrateInfo(DynamicObject entry, DynamicObject info,
				Map<String, BigDecimal> exrateMap) {
			// Returns 1 when the quote currency equals the base currency. Returns null when the
			// entry or cache is null or either currency id is 0.
			StringBuilder str = new StringBuilder();
			BigDecimal exrate = null;
			if(entry != null && exrateMap != null){
				// 报价币种
				long quoCurrId = entry.getLong("quotecurr_id");
				// 本位币
				long currId = info.getLong("curr_id");
				// 汇率类型
				long exchtype = info.getLong("exchtype_id");
				if (0 != currId && 0 != quoCurrId) {
					// 如果本位币和报价币别一样则不需要汇率
					if (currId == quoCurrId) {
						return BigDecimal.ONE;
					}
					// 汇率维护的模式为 父币别 子币别 汇率类型 汇率 此时父币别为报价币种，子币别为本位币 源币为报价币种，目标币别为本位币
					String rowKey = str.append(quoCurrId).append("--").append(exchtype).append("--")
							.append(currId).toString();
					// 如无则重新计算
					exrate = exrateMap.computeIfAbsent(rowKey, key -> {
						// The cache key joins the quote currency, the rate type and the base
						// currency, for example ids 2, 1 and 3 give "2--1--3"; the rate is looked
						// up for the current time.
						BigDecimal rate = BaseDataServiceHelper.getExchangeRate(exchtype, quoCurrId,
								currId, TimeServiceHelper.now());
						// A zero rate is treated as missing. Because computeIfAbsent stores
						// nothing when null is returned, a missing rate is looked up again for the
						// next entry with the same key.
						if (null == rate || rate.compareTo(BigDecimal.ZERO) == 0) {
							rate = null;
						}
						return rate;
					});
				}
			}
			return exrate;
		}
	
	/**
	 * Rejects only a tax rate with a non-zero id that is disabled; a null tax rate or an id of 0
	 * passes.
	 */
	protected static boolean validateTaxrate(DynamicObject entry) {
		DynamicObject taxrateid = entry.getDynamicObject("taxrateid");
		if(taxrateid!=null) {
			if(taxrateid.getLong("id")!=0&&!taxrateid.getBoolean("enable")) {
				return false;
			}
		}
		return true;
	}
	
	protected static Map<String,Object> wrapInfoMap(DynamicObject entry) {
		Map<String,Object> infoMap=new HashMap<>();
		infoMap.put("taxrateid", entry.getDynamicObject("taxrateid"));
		infoMap.put("taxrate", entry.getBigDecimal("taxrate"));
		infoMap.put("price", entry.getBigDecimal("price"));
		infoMap.put("taxprice", entry.getBigDecimal("taxprice"));
		infoMap.put("quotecurr", entry.getDynamicObject("quotecurr"));
		// This is the entry's stored exchange rate, not the rate returned by dealExrateInfo.
		infoMap.put("exrate", entry.getBigDecimal("exrate"));
		String quotation = entry.getString("entryquotation");
		// A blank quotation is stored as "0".
		infoMap.put("entryquotation", StringUtils.isBlank(quotation) ? "0" : quotation);
		//用于更新当前最新轮次
		infoMap.put(QUO_TURNS, entry.getString(QUO_TURNS));
		return infoMap;
	}
	
	
}
