// Stand-in for the quo app's inquiry service, as other apps call it through DispatchServiceHelper.
package kd.scm.quo.service;

import java.util.Map;

public interface IQuoInquiryService {
    /** {"ids1": the ids of the inquiries the signed-in supplier still has to quote}. */
    Map<String, Object> getInquiryTodoInfos();

    Map<String, Object> verifyUnQuote(Object pk);

    boolean confirmUnquote(Object pk);
}
