// Stand-in for the Kingdee BOS platform: a query condition (=, != or in), joined with and.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {
    private final List<Object[]> conditions = new ArrayList<>();

    /**
     * Any compare other than != acts as = or in here; the platform's QFilter also applies >, < and
     * like.
     */
    public QFilter(String property, String compare, Object value) {
        and(property, compare, value);
    }

    public QFilter and(String property, String compare, Object value) {
        conditions.add(new Object[] {property, compare, value});
        return this;
    }

    /** Each condition as {property, compare, value}; read by the host's store. */
    public List<Object[]> getConditions() {
        return conditions;
    }
}
