// The start: a short example that plays the Kingdee BOS host for one supplier user, driving the real plug-ins.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Start {
    private static final long DAY = 24L * 3600 * 1000;

    /** Sets the given property/value pairs on the object. */
    public static DynamicObject set(DynamicObject object, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        return object;
    }

    /** Saves a new object of the entity with the given property/value pairs. */
    public static DynamicObject save(String entity, Object... values) {
        DynamicObject object = set(BusinessDataServiceHelper.newDynamicObject(entity), values);
        SaveServiceHelper.save(new DynamicObject[] {object});
        return object;
    }

    /**
     * A new store: an org, a supplier user with its business partner and supplier, a currency, a tax rate, units,
     * materials and two inquiries open for quoting; the user signed in and granted the view of inquiries.
     */
    public static Map<String, Object> seed() {
        // Each run starts from an empty in-memory store rather than the platform's database, so
        // the ids kept in the returned map hold only for this run.
        Store.clear();
        Map<String, Object> ids = new HashMap<>();
        ids.put("org", save("bos_org", "name", "华东采购中心").getPkValue());
        ids.put("user", save("bos_user", "name", "供应商用户").getPkValue());
        ids.put("partner", save("bd_bizpartner", "name", "恒通五金").getPkValue());
        save("bos_bizpartneruser", "user", ids.get("user"), "bizpartner", ids.get("partner"));
        ids.put("supplier", save("bd_supplier", "name", "恒通五金", "bizpartner", ids.get("partner")).getPkValue());
        ids.put("curr", save("bd_currency", "name", "人民币", "priceprecision", 2, "enable", true).getPkValue());
        ids.put("taxrate", save("bd_taxrate", "name", "13%", "taxrate", new BigDecimal("13"), "enable", true)
                .getPkValue());
        Object pcs = save("bd_measureunits", "name", "个").getPkValue();
        Object kg = save("bd_measureunits", "name", "千克").getPkValue();
        Object bolt = save("bd_material", "name", "六角螺栓").getPkValue();
        Object wire = save("bd_material", "name", "铜线").getPkValue();
        for (int i = 1; i <= 2; i++) {
            Date end = new Date(System.currentTimeMillis() + 7 * DAY);
            DynamicObject inquiry = set(BusinessDataServiceHelper.newDynamicObject("quo_inquiry"), "billno",
                    "INQ-00" + i, "billdate", new Date(), "billstatus", "C", "bizstatus", "A", "org", ids.get("org"),
                    "curr", ids.get("curr"), "quotetitle", i == 1 ? "紧固件询价" : "线材询价", "opentype", "A",
                    "totalinquiry", false, "supscope", i == 1 ? "2" : "1", "turns", "1", "enddate", end);
            DynamicObject supplierRow = inquiry.getDynamicObjectCollection("entryentity").addNew();
            supplierRow.set("supplier", ids.get("supplier"));
            supplierRow.set("entryturns", 1);
            supplierRow.set("deadline", end);
            Object[][] rows = {{bolt, "M8×30", pcs, "100"}, {wire, "2.5mm²", kg, "20"}};
            for (Object[] values : rows) {
                DynamicObject row = inquiry.getDynamicObjectCollection("materialentry").addNew();
                row.set("material", values[0]);
                row.set("materialdesc", values[1]);
                row.set("unit", values[2]);
                row.set("qty", new BigDecimal((String) values[3]));
                row.set("basicunit", values[2]);
                row.set("basicqty", new BigDecimal((String) values[3]));
                row.set("entrydelidate", new Date(System.currentTimeMillis() + 30 * DAY));
                row.set("entrydeliaddr", "上海市浦东新区");
                row.set("newestturns", "1");
            }
            SaveServiceHelper.save(new DynamicObject[] {inquiry});
            ids.put("inquiry" + i, inquiry.getPkValue());
        }
        // Signing in is only setting the context's user id here, with no login, where the platform
        // sets it when the user signs in.
        RequestContext.get().setUserId((Long) ids.get("user"));
        // The permission to view inquiries comes from this grant record in the store, which
        // PermissionServiceHelper in these stubs reads, in place of the platform's own permission
        // settings.
        save("perm_grant", "user", ids.get("user"), "org", ids.get("org"), "app", "quo", "entity", "quo_inquiry",
                "permitem", "47150e89000000ac");
        return ids;
    }

    public static FormView openList() {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("scp_mobinquirylist");
        return FormView.open(parameter);
    }

    public static FormView openByLink(Object pk) {
        MobileBillShowParameter parameter = new MobileBillShowParameter();
        parameter.setFormId("scp_mobinquiry");
        parameter.setPkId(pk);
        return FormView.open(parameter);
    }

    public static void main(String[] args) {
        Map<String, Object> ids = seed();
        FormView list = openList();
        System.out.println("== 待报价询价单 ==");
        printList(list);

        System.out.println("== 报价 INQ-001 ==");
        list.runListOperation("quote", ids.get("inquiry1"));
        FormView tool = list.shownForm;
        System.out.println("报价工具: " + tool.getModel().getValue("billno") + " "
                + tool.getModel().getValue("quotetitle") + ", 物料行 " + tool.getModel().getEntryEntity("entryentity").size());
        tool.getModel().setEntryCurrentRowIndex("entryentity", 0);
        tool.click("enter");
        FormView input = tool.shownForm;
        String[] taxPrices = {"2.26", "95.50"};
        for (int row = 0; row < taxPrices.length; row++) {
            DataModel model = input.getModel();
            model.setValue("taxrateid", ids.get("taxrate"));
            model.setValue("taxrate", new BigDecimal("13"));
            model.setValue("taxprice", new BigDecimal(taxPrices[row]));
            System.out.println("录入第 " + (row + 1) + " 行: " + input.properties.get("qtylabel").get("text") + " "
                    + input.properties.get("unitlabel").get("text") + ", 含税单价 " + taxPrices[row]);
            input.click(row + 1 < taxPrices.length ? "next" : "finish");
        }
        System.out.println("价税合计: " + tool.getModel().getValue("sumtaxamount"));
        tool.click("submit");
        // The confirm shown by submit is answered in code at once, where the platform would wait
        // for the user to choose.
        tool.answerConfirm(MessageBoxResult.Yes);
        System.out.println(tool.notifications);
        for (DynamicObject quote : BusinessDataServiceHelper.load("quo_quote", "id",
                new QFilter[] {new QFilter("inquiryno", "=", "INQ-001")})) {
            System.out.println("报价单 " + quote.getString("billno") + " 状态 " + quote.getString("billstatus"));
            for (DynamicObject row : quote.getDynamicObjectCollection("materialentry")) {
                System.out.println("  数量 " + row.getBigDecimal("qty") + " 含税单价 " + row.getBigDecimal("taxprice")
                        + " 单价 " + row.getBigDecimal("price") + " 税率 " + row.getBigDecimal("taxrate"));
            }
        }

        System.out.println("== 不报价 INQ-002 ==");
        list.runListOperation("unquote", ids.get("inquiry2"));
        list.answerConfirm(MessageBoxResult.Yes);
        System.out.println(list.notifications);
        printList(list);

        System.out.println("== 链接打开 INQ-001 ==");
        FormView bill = openByLink(ids.get("inquiry1"));
        System.out.println("打开: " + (bill.cancelMessage == null ? "是" : bill.cancelMessage) + ", 可见 " + bill.visible);
        bill.click("down");
        System.out.println("down: " + bill.visible);
        bill.click("up");
        System.out.println("up: " + bill.visible);
    }

    private static void printList(FormView list) {
        for (DynamicObject row : list.listRows) {
            System.out.println("  " + row.getString("billno") + " " + row.getString("quotetitle") + " 截止 "
                    + row.getDate("enddate"));
        }
    }
}
