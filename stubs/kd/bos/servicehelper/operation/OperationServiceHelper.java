// Stand-in for the Kingdee BOS platform: runs a bill operation (submit: status A to B, audit: B to C).
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.Store;

public class OperationServiceHelper {
    private static final Map<String, String[]> STATUS_MOVES = Map.of("submit", new String[] {"A", "B"}, "audit",
            new String[] {"B", "C"});

    /**
     * Only submit and audit exist here, each just moving billstatus, whereas the platform runs
     * each operation's configured validations and plug-ins.
     */
    public static OperationResult executeOperate(String operation, String entity, Object[] ids, OperateOption option) {
        String[] move = STATUS_MOVES.get(operation);
        for (Object id : ids) {
            DynamicObject bill = Store.get(entity, id);
            if (move == null || bill == null || !move[0].equals(bill.getString("billstatus"))) {
                return new OperationResult(false, String.format("%s: bill %s is not in status %s.", operation, id,
                        move == null ? "?" : move[0]));
            }
            bill.set("billstatus", move[1]);
            Store.save(bill);
        }
        return new OperationResult(true, null);
    }
}
