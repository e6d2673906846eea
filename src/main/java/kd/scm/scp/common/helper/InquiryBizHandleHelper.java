/*
 * Works out, for the supplier user who is logged in, how each inquiry bill (quo_inquiry) looks to
 * them. It checks whether that supplier may quote or decline to quote, and it records a decline.
 * Supplier ids come from BizPartnerUtil on each call, and the bills are read with queries against
 * quo_inquiry and quo_quote. setInquiryStatus queries entry data first, then turn-log deadlines,
 * then writes them into each row through setSupplierExtendInfo and setInquirySupplierProStatus.
 * confirmUnquote marks the entries, voids the matching quote lines, saves the quote bills, and
 * only then saves the inquiry.
 */
package kd.scm.scp.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.enums.SupInquiryStatusEnum;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.InquirySupParticipateUtils;
import kd.scm.common.util.InquiryUtil;
import kd.scm.scp.common.enums.SupplierStatusEnum;

/**
 * 询价单，业务操作处理
 */
@Deprecated
public class InquiryBizHandleHelper {
	/**
	 * 设置供应商的响应状态
	 * 
	 * @param rows
	 */
	public static void setSupplierStatus(DynamicObjectCollection rows) {
		// Reads the statuses for all rows in one query before the loop; the map is keyed by bill
		// id as a string.
		Map<String, String> myStatus = InquiryBizHandleHelper.getMyStatusOfSupplier(rows);

		for (DynamicObject row : rows) {
			String status = myStatus.get(row.getString("id"));
			// A non-blank entry status from the query wins; otherwise the bill's business status
			// and end date decide. Example: no entry status, bizstatus ENROLMENT, enddate
			// yesterday gives NOT_INVOLVE; enddate tomorrow gives PENDING_QUOTE.
			if (status != null && !status.trim().equals("")) {
				row.set("supplierstatus", status);
			} else if (!row.getString("bizstatus").equals(BizStatusEnum.ENROLMENT.getVal())) {
				row.set("supplierstatus", SupplierStatusEnum.NOT_INVOLVE.getVal());
			} else {
				if (row.getDate("enddate").before(TimeServiceHelper.now())) {
					row.set("supplierstatus", SupplierStatusEnum.NOT_INVOLVE.getVal());
				} else {
					row.set("supplierstatus", SupplierStatusEnum.PENDING_QUOTE.getVal());
				}
			}
		}
	}

	/**
	 * 获取项目对应的供应商的状态
	 * 
	 * @param rows
	 * @return
	 */
	public static Map<String, String> getMyStatusOfSupplier(DynamicObjectCollection rows) {
		Map<String, String> myStatus = new HashMap<>(10);
		// Ids of the suppliers bound to the logged-in user's business partner; only entries of
		// these suppliers are read.
		List<Long> supplierIds = BizPartnerUtil.getSupplierByUserOfBizPartner();
		List<Long> billIds = new ArrayList<>(10);
		for (DynamicObject row : rows) {
			billIds.add(row.getLong("id"));
		}
		// Bills whose header supplierstatus equals NOTQUOTEDPRICE are excluded.
		QFilter filter = new QFilter("id", "in", billIds).and("entryentity.supplier", "in", supplierIds)
				.and("supplierstatus", "!=", SupInquiryStatusEnum.NOTQUOTEDPRICE.getVal());
		
		// Rows come sorted by entry status, descending, and each later row overwrites the key for
		// the same bill id. So when several entries match, the one kept is the last read, which
		// has the lowest status in that order.
		try(DataSet dataSet =	QueryServiceHelper.queryDataSet("QuoInquiryListDataProvider", "quo_inquiry",
				"id,entryentity.supentrystatus", new QFilter[] { filter },
				"entryentity.supentrystatus desc");) {
			dataSet.forEach(row->{
				myStatus.put(row.getString("id"),row.getString("entryentity.supentrystatus"));
			});
		} 
		return myStatus;
	}

	/**
	 * 验证是否允许做不报价处理 返回：succed true 允许做不报价处理，false 不允许做不报价处理。
	 * 
	 * @param inquiryBill
	 * @return
	 */
	public static Map<String, Object> verifyUnquote(DynamicObject inquiryBill) {
		// "succed" holds the string "true" or "false", and "message" is set only on failure; the
		// checks run in order and the first failure returns at once.
		Map<String, Object> returnMap = new HashMap<>(16);
		returnMap.put("succed", "true");

		// 我的状态为不报价
		DynamicObject quoSupEntry = getCurrUserQuoSupEntry(inquiryBill);

		// With no entry whose quoter is the current user, this check is skipped rather than
		// failed.
		if (quoSupEntry != null) {
			String supEntryStatus = quoSupEntry.getString("supentrystatus");

			if (supEntryStatus.equals(SupInquiryStatusEnum.NOTQUOTEDPRICE.getVal())) {
				returnMap.put("succed", "false");
				returnMap.put("message",
						ResManager.loadKDString("您已做不报价处理,无需重复处理。", "InquiryBizHandleHelper_0", "scm-scp-mobile"));
				return returnMap;
			}
		}

		// 当前轮次已报价
		if (hasQuotedInCurrTurns(inquiryBill)) {
			returnMap.put("succed", "false");
			returnMap.put("message",
					ResManager.loadKDString("已有报价单,不能做不报价处理。", "InquiryBizHandleHelper_1", "scm-scp-mobile"));
			return returnMap;
		}

		// 报价截止日期
		Date endDate = inquiryBill.getDate("enddate");
		// Uses !now.before(endDate), so a current time equal to the end date already counts as
		// passed.
		if (!TimeServiceHelper.now().before(endDate)) {
			returnMap.put("succed", "false");
			returnMap.put("message", ResManager.loadKDString("报价截止日期已过,不能做不报价处理。", "InquiryBizHandleHelper_2", "scm-scp-mobile"));
			return returnMap;
		}

		// 判断业务状态
		String bizStatus = inquiryBill.getString("bizstatus");
		if (!bizStatus.equals(BizStatusEnum.ENROLMENT.getVal())) {
			returnMap.put("succed", "false");
			returnMap.put("message",
					ResManager.loadKDString("项目状态不在报价中,不能做不报价处理。", "InquiryBizHandleHelper_3", "scm-scp-mobile"));
			return returnMap;
		}

		return returnMap;
	}

	/**
	 * 验证是否允许响应
	 * 
	 * @param inquiryBill
	 * @return
	 */
	public static Map<String, Object> verifyQuote(DynamicObject inquiryBill) {
		// Unlike verifyUnquote, the checks here do not return early; flag gates most of them, and
		// a later failing check can replace errorInfo. message is null on success.
		Map<String, Object> returnMap = new HashMap<>();
		returnMap.put("succed", "true");
		boolean flag = true;
		String bizStatus = inquiryBill.getString("bizstatus");
		String errorInfo = null;
		if (!bizStatus.equals(BizStatusEnum.ENROLMENT.getVal())) {
			flag = false;
			errorInfo = ResManager.loadKDString("项目状态不是待报价，不允许报价。", "InquiryBizHandleHelper_10", "scm-scp-mobile");
		}
		// 当前供应商
		DynamicObject quoSupEntry = getQuoMaxEntry(inquiryBill);
		if (quoSupEntry != null && flag) {
			String supEntryStatus = quoSupEntry.getString("supentrystatus");
			if (SupInquiryStatusEnum.NOTQUOTEDPRICE.getVal().equals(supEntryStatus) && flag) {
				flag = false;
				errorInfo = ResManager.loadKDString("我的状态为不报价,不允许报价。", "InquiryBizHandleHelper_11", "scm-scp-mobile");
			}
			// The entry deadline check is not gated by flag, so it can replace the not-quote
			// message. A missing deadline is treated as expired.
			Object enddate = quoSupEntry.get("deadline");
			if (enddate == null || TimeServiceHelper.now().after((Date) enddate)) {
				flag = false;
				errorInfo = ResManager.loadKDString("报价截止时间已过，不允许报价。", "InquiryBizHandleHelper_12", "scm-scp-mobile");
			}

		} else if (quoSupEntry == null && flag && !"1".equals(inquiryBill.getString("turns"))) {
			flag = false;
			errorInfo = ResManager.loadKDString("报价截止时间已过，不允许报价。", "InquiryBizHandleHelper_13", "scm-scp-mobile");
		}
		// The header end date is checked last, and only while flag is still true.
		Object enddate = inquiryBill.get("enddate");
		// 报价截止时间
		if (TimeServiceHelper.now().after((Date) enddate) && flag) {
			flag = false;
			errorInfo = ResManager.loadKDString("报价截止时间已过，不允许报价。", "InquiryBizHandleHelper_14", "scm-scp-mobile");
		}
		// flag is stored as a string so callers read it the same way as the result of
		// verifyUnquote.
		returnMap.put("succed", String.valueOf(flag));
		returnMap.put("message", errorInfo);
		return returnMap;
	}

	/**
	 * 返回当前用户供应商轮次最大的响应行
	 *
	 * @param inquiryBill
	 * @return
	 */
	private static DynamicObject getQuoMaxEntry(DynamicObject inquiryBill) {
		// 所有供应商的响应表体
		DynamicObjectCollection cols = inquiryBill.getDynamicObjectCollection("entryentity");
		// Keyed by supplier_id; for each supplier it keeps the entry with the highest entryturns,
		// and on a tie it keeps the first one found.
		Map<String, DynamicObject> entryTurnsMap = new HashMap<>();
		List<Long> supplierIds = BizPartnerUtil.getSupplierByUserOfBizPartner();
		String supplierId = "";
		for (DynamicObject col : cols) {
			// 供应商
			DynamicObject supplier = col.getDynamicObject("supplier");
			if (supplier == null || !supplierIds.contains(supplier.getLong("id"))) {
				continue;
			} else {
				supplierId = col.getString("supplier_id");
			}
			DynamicObject dy = entryTurnsMap.get(supplierId);
			if (dy == null) {
				entryTurnsMap.put(supplierId, col);
			} else {
				// Example: entries with turns 1 and 2 for the same supplier leave the turns-2
				// entry in the map.
				if (dy.getInt("entryturns") < col.getInt("entryturns")) {
					entryTurnsMap.put(supplierId, col);
				}
			}
		}
		// Returns only the entry of the last matching supplier seen in the loop. When nothing
		// matches, supplierId stays "", which is not a key, so the result is null.
		return entryTurnsMap.get(supplierId);

	}

	/**
	 * 返回当前登录用户的询价响应行。
	 *
	 * @return
	 */
	public static DynamicObject getCurrUserQuoSupEntry(DynamicObject inquiryBill) {
		// 所有供应商的响应表体
		DynamicObjectCollection cols = inquiryBill.getDynamicObjectCollection("entryentity");

		// Returns the first entry whose quoter is among the supplier user ids, or null.
		for (DynamicObject col : cols) {
			Object quoter = col.get("quoter");
			if (quoter == null) {
				continue;
			}
			// The user id list is fetched again for each entry that has a quoter.
			List<Long> userIds = BizPartnerUtil.getSupUserIds();
			// contains compares quoter against Long values, so a match needs quoter to equal a
			// Long id.
			if (userIds.contains(quoter)) {
				return col;
			}
		}
		return null;
	}

	/**
	 * 是否已有报价单
	 *
	 * @param inquiryBill
	 * @return
	 */
	public static boolean hasQuotedInCurrTurns(DynamicObject inquiryBill) {
		// Matches audited quote bills for this inquiry's billno and current turn, from the user's
		// suppliers, with a material entry in status "A".
		QFilter inquiryBillNofilter = new QFilter("inquiryno", "=", inquiryBill.getString("billno"));
		QFilter turnsFilter = new QFilter("turns", "=", inquiryBill.getString("turns"));
		QFilter statusFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
		QFilter entrystatusFilter = new QFilter("materialentry.entrystatus", "=", "A");
		QFilter supplierFilter = new QFilter("supplier", "in", BizPartnerUtil.getSupplierByUserOfBizPartner());
		QFilter[] filters = { inquiryBillNofilter, turnsFilter, statusFilter, supplierFilter, entrystatusFilter };
		// A one-element array lets the lambda set the result; any returned row makes it true.
		Boolean[] flag = { false };
		try (DataSet ds = QueryServiceHelper.queryDataSet("InquiryBizHandleHelper.hasQuotedInCurrTurns", "quo_quote",
				"id,supplier,billno,billstatus", filters, "")) {
			// 查询询价单报价单
			ds.forEach(row -> flag[0] = true);
		}
		return flag[0];
	}

	/**
	 * 确认不报价。
	 *
	 * @param inquiryBill
	 */
	public static void confirmUnquote(DynamicObject inquiryBill) {
		// A null bill is ignored with no exception and no save.
		if (inquiryBill == null) {
			return;
		}
		List<Long> supplierList = BizPartnerUtil.getSupplierByUserOfBizPartner();
		// Throws before any entry or quote bill is changed.
		if (supplierList.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("通过供应商用户找不到对应供应商。", "InquiryBizHandleHelper_4",
					"scm-scp-mobile"));
		}
		String supscope = inquiryBill.getString("supscope");
		// 当前询价单的响应表体
		DynamicObjectCollection cols = inquiryBill.getDynamicObjectCollection("entryentity");
		// 全部供应商
		if("2".equals(supscope)) {
			for (DynamicObject row : cols) {
				setUnquoteInfo(supplierList, row);
			}
		} else {
			// 查询当前供应商对应的分录
			DynamicObject quoSupEntry = getCurrUserQuoSupEntry(inquiryBill);
			if (quoSupEntry == null) {
				// A new entry takes the first supplier in the list.
				quoSupEntry = cols.addNew();
				quoSupEntry.set("supplier", supplierList.get(0));
			}
			setUnquoteInfo(quoSupEntry);
		}

		// 作废所有没有确认的报价单
		DynamicObject[] quoteBills = getQuoteBillByCurrSupAndBillno(inquiryBill.getString("billno"), supplierList);
		// Every loaded material entry of each quote bill is set to "B".
		for (DynamicObject quoteBill : quoteBills) {
			DynamicObjectCollection materialentrys = quoteBill.getDynamicObjectCollection("materialentry");
			for (DynamicObject entry : materialentrys) {
				entry.set("entrystatus", "B");
			}
		}
		// The quote bills are saved before the inquiry result is updated and the inquiry itself is
		// saved.
		SaveServiceHelper.save(quoteBills);
		List<String> inquiryBillNoList = new ArrayList<>(10);
		inquiryBillNoList.add(inquiryBill.getString("billno"));
		InquiryUtil.updateInquiryQuoResult(new DynamicObject[] { inquiryBill }, inquiryBillNoList);
		SaveServiceHelper.save(new DynamicObject[] { inquiryBill });
	}

	/**
	 * An empty supplier list returns an empty array without a query, so callers can loop without a
	 * null check.
	 */
	public static DynamicObject[] getQuoteBillByCurrSupAndBillno(String billno, List<Long> supplierList) {
		if (!supplierList.isEmpty()) {
			QFilter inquirynoFilter = new QFilter("inquiryno", "=", billno);
			QFilter supplierFilter = new QFilter("supplier", "in", supplierList);
			QFilter entrystatusFilter = new QFilter("materialentry.entrystatus", "=", "A");
			return BusinessDataServiceHelper.load("quo_quote", "id,billno,materialentry.entrystatus",
					new QFilter[] { inquirynoFilter, supplierFilter, entrystatusFilter });
		}
		return new DynamicObject[0];
	}

	/**
	 * Entries whose supplier is not in the list are left untouched.
	 */
	private static void setUnquoteInfo(List<Long> supplierList, DynamicObject quoSupEntry) {
		if (supplierList.contains(quoSupEntry.getLong("supplier.id"))) {
			setUnquoteInfo(quoSupEntry);
		}
	}

	private static void setUnquoteInfo(DynamicObject quoSupEntry) {
		// Stamps the current user as quoter, the current time as quote date, and NOTQUOTEDPRICE as
		// status.
		quoSupEntry.set("quoter", RequestContext.get().getUserId());
		quoSupEntry.set("quotedate", TimeServiceHelper.now());
		quoSupEntry.set("supentrystatus", SupInquiryStatusEnum.NOTQUOTEDPRICE.getVal());
	}
	/**
	 * 设置询价的供应商状态
	 *
	 * @param rows
	 */
	public static void setInquiryStatus(DynamicObjectCollection rows) {
		List<Long> supplierIds = BizPartnerUtil.getSupplierByUserOfBizPartner();
		List<Long> billIds = new ArrayList<>();
		for (DynamicObject row : rows) {
			billIds.add(row.getLong("id"));
		}
		// Unlike getMyStatusOfSupplier, the header supplierstatus is not filtered, so declined
		// bills are included.
		QFilter filter = new QFilter("id", "in", billIds).and("entryentity.supplier", "in", supplierIds);
		Map<String, Map<String, Object>> supplierInfoMap = new HashMap<>(billIds.size());

		Map<String, Date> turnsLogMap = null;
		// Entry statuses C, D and E replace whatever status the first row for a bill recorded.
		List<String> supstatus = new ArrayList<>();
		supstatus.add("C");
		supstatus.add("D");
		supstatus.add("E");
		// Sorted by entry deadline, descending, so the first row for each bill fills infoMap with
		// its latest deadline, supplier, turn and statuses. Later rows only replace supentrystatus
		// when it is C, D or E. Example: a row with deadline on the 10th and status B, then one on
		// the 5th with status C, keep the 10th and end with C.
		try(DataSet dataSet =	QueryServiceHelper.queryDataSet("QuoInquiryListDataProvider", "quo_inquiry",
				"id,entryentity.supplier,entryentity.supentrystatus,entryentity.entryturns,entryentity.entrycount,entryentity.deadline,entryentity.supplierbizstatus",
				new QFilter[] { filter }, "entryentity.deadline desc");) {
			dataSet.forEach(row->{
				Map<String, Object> infoMap = supplierInfoMap.get(row.getString("id"));
				String supentrystatus = row.getString("entryentity.supentrystatus");
				if (infoMap == null) {
					infoMap = new HashMap<>();
					infoMap.put("supplierbizstatus", row.getString("entryentity.supplierbizstatus"));
					infoMap.put("deadline", row.getDate("entryentity.deadline"));
					infoMap.put("supentrystatus", supentrystatus);
					infoMap.put("supplierId", row.getString("entryentity.supplier"));
					infoMap.put("entryturns", row.getString("entryentity.entryturns"));
					supplierInfoMap.put(row.getString("id"), infoMap);
				}
				if (supstatus.contains(supentrystatus) && infoMap != null) {
					infoMap.put("supentrystatus", supentrystatus);
				}
			});
		}
		// Loaded after the entry query; it supplies deadlines for bills that have no entry for the
		// user's supplier.
		turnsLogMap = getTurnsInfo(billIds);
		for (DynamicObject row : rows) {
			// 设置是否绑定供应商和投标截止日期;
			setSupplierExtendInfo(supplierInfoMap, turnsLogMap, row);
		}
	}

	/**
	 * 查询询价单轮次日志中的截止日期，key为询价单id，value为截止日期
	 *
	 * @param billIds
	 * @return
	 */
	private static Map<String, Date> getTurnsInfo(List<Long> billIds) {
		Map<String, Date> turnsLogMap = new HashMap<>(billIds.size());
		// Only log lines with turns_log "1" are read; if a bill has several, the last one read
		// wins.
		QFilter filter = new QFilter("id", "in", billIds).and("entrylog.turns_log", "=", "1");
		try(DataSet dataSet =	QueryServiceHelper.queryDataSet("QuoInquiryListDataProvider", "quo_inquiry",
				"id,entrylog.logdeadline", new QFilter[] { filter }, null);) {
			dataSet.forEach(row->{
				turnsLogMap.put(row.getString("id"), row.getDate("entrylog.logdeadline"));
			});
		}
		return turnsLogMap;
	}

	/**
	 * 设置询价单供应商的状态
	 *
	 * @param supplierInfoMap
	 * @param turnsLogMap
	 * @param row
	 */
	private static void setSupplierExtendInfo(Map<String, Map<String, Object>> supplierInfoMap,
			Map<String, Date> turnsLogMap, DynamicObject row) {
		Map<String, Object> supplierInfo = supplierInfoMap.get(row.getString("id"));
		// The first two values are the row field names that setInquirySupplierProStatus writes to;
		// bizstatus is copied from the row.
		Map<String, String> paramMap = new HashMap<>(3);
		paramMap.put("supplierProStatus", "supplierprostatus");
		paramMap.put("supplierstatus", "supplierstatus");
		paramMap.put("bizstatus", row.getString("bizstatus"));
		// True only when the bill has an entry for one of the user's suppliers.
		if (supplierInfo != null && supplierInfo.get("supplierId") != null) {
			String supplierbizstatus = (String) supplierInfo.get("supplierbizstatus");
			String status = (String) supplierInfo.get("supentrystatus");
			paramMap.put("supplierbizstatus", supplierbizstatus);
			paramMap.put("status", status);
			Date deadLine = (Date) supplierInfo.get("deadline");
			setInquirySupplierProStatus(paramMap, deadLine, row);
			// A blank entryturns falls back to "1".
			row.set("turns", StringUtils.isBlank(supplierInfo.get("entryturns")) ? "1" : supplierInfo.get("entryturns"));
			// The entry deadline replaces the row's enddate only when one exists.
			if (deadLine != null) {
				row.set("enddate", deadLine);
			}
		} else {
			// With no supplier entry, the deadline comes from the turn-1 log when present, or else
			// from the row's own enddate.
			Date date = null;
			if (turnsLogMap != null && turnsLogMap.size() > 0 && turnsLogMap.get(row.getString("id")) != null) {
				date = turnsLogMap.get(row.getString("id"));
				row.set("enddate", date);
			} else {
				date = row.getDate("enddate");
			}
			setInquirySupplierProStatus(paramMap, date, row);

			// A bill past turn 1 with no entry for this supplier is shown as PARTICALADOPTION with
			// status "Z", overriding what was just written.
			if (!"1".equals(row.getString("turns"))) {
				row.set("supplierprostatus", SupInquiryStatusEnum.PARTICALADOPTION.getVal());
				row.set("supplierstatus", "Z");
			}
			// An ended bill always shows END as its participation status.
			if (BizStatusEnum.END.getVal().equals(row.getString("bizstatus"))) {
				row.set("supplierprostatus", BizStatusEnum.END.getVal());
			}
			// turns is forced to "1" only after the turns check above has read the original value.
			row.set("turns", "1");
		}
	}


	/**
	 * 设置供应商参与状态和响应状态
	 *
	 * @param paramMap
	 * @param deadLine
	 * @param row
	 */
	public static void setInquirySupplierProStatus(Map<String, String> paramMap, Date deadLine, DynamicObject row) {
		// A null map returns before anything is written to the row.
		if (paramMap == null){
            return;
        }
		String supplierbizstatus = paramMap.get("supplierbizstatus");
		String bizstatus = paramMap.get("bizstatus");
		String status = paramMap.get("status");
		String supplierProStatus = paramMap.get("supplierProStatus");
		String supplierstatus = paramMap.get("supplierstatus");

		// The participation status is delegated, using the field name passed in as
		// supplierProStatus.
		InquirySupParticipateUtils.setSupProStatus(row, deadLine, supplierProStatus, supplierbizstatus);
		// A non-blank entry status is copied into the field named by the "supplierstatus" value of
		// paramMap.
		if (status != null && !status.trim().equals("")) {
			row.set(supplierstatus, status);
		} else {
			// With no entry status, bizstatus "A" and a past deadline give "Z"; "A" with a null or
			// future deadline gives "Y"; any other bizstatus gives "Z".
			if ("A".equals(bizstatus)) {
				if (deadLine != null && deadLine.before(TimeServiceHelper.now())) {
					row.set(supplierstatus, "Z");
				} else {
					row.set(supplierstatus, "Y");
				}
			} else {
				row.set(supplierstatus, "Z");
			}
		}
	}

}
