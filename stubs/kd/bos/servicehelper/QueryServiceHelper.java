// Stand-in for the Kingdee BOS platform: queries the host's store into a data set.
package kd.bos.servicehelper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /** One row per bill, or per row of the entry that the fields name; filtered and ordered. */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters,
            String orderBy) {
        String entry = null;
        DynamicObjectType type = DynamicObjectType.of(entity);
        for (String field : fields.split(",")) {
            String first = field.trim().split("\\.")[0];
            if (type.getEntries().containsKey(first)) {
                entry = first;
            }
        }
        String named = entry;
        List<Row> rows = Store.select(entity, filters, named).stream().map(found -> new Row(found[0], found[1], named))
                .collect(Collectors.toList());
        Store.sort(rows, orderBy, Row::get);
        return new DataSet(rows);
    }
}
