// Stand-in for the Kingdee BOS platform: the host's form view. It runs a form's plug-in, records what the plug-in
// asks for, and offers the user's actions (open, click, answer a confirm, run a list operation).
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormView implements IFormView {
    private final FormShowParameter parameter;
    private final DynamicObjectType type;
    private final DataModel model;
    private final AbstractFormPlugin plugin;
    private final IPageCache pageCache = new IPageCache() {
        private final Map<String, String> cache = new HashMap<>();

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }

        @Override
        public String get(String key) {
            return cache.get(key);
        }
    };
    private final Map<String, Control> controls = new HashMap<>();
    private final Set<String> clickKeys = new HashSet<>();
    private Object returnData;
    private String confirmCallBackId;

    /** What the plug-in asked for; entry row controls are keyed {@code key#row}. */
    public final Map<String, Boolean> visible = new HashMap<>();
    public final Map<String, Boolean> enabled = new HashMap<>();
    public final Map<String, Map<String, Object>> properties = new HashMap<>();
    public final List<String> notifications = new ArrayList<>();
    public String cancelMessage;
    public String confirmMessage;
    public FormView shownForm;
    public boolean closed;
    /** A list's rows, as its last query gave them. */
    public DynamicObject[] listRows;

    private FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        type = DynamicObjectType.of(parameter.getFormId());
        model = new DataModel(type);
        try {
            plugin = (AbstractFormPlugin) Class.forName((String) type.getFormProperty("plugin"))
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        plugin.setView(this);
    }

    /**
     * Opens the form that the metadata names for the parameter's form id, with its plug-in; the custom parameters
     * come through JSON as they reach the client.
     */
    @SuppressWarnings("unchecked")
    public static FormView open(FormShowParameter parameter) {
        parameter.setCustomParams(SerializationUtils.fromJsonString(
                SerializationUtils.toJsonString(parameter.getCustomParams()), Map.class));
        FormView view = new FormView(parameter);
        PreOpenFormEventArgs args = new PreOpenFormEventArgs(parameter);
        view.plugin.preOpenForm(args);
        if (args.isCancel()) {
            view.cancelMessage = args.getCancelMessage();
            return view;
        }
        EventObject event = new EventObject(view);
        view.plugin.registerListener(event);
        if (view.type.getFormProperty("list") != null) {
            view.invokeOperation("refresh");
            return view;
        }
        view.plugin.afterCreateNewData(event);
        view.plugin.afterBindData(event);
        return view;
    }

    /** The user clicks a control that the plug-in listens to. */
    public void click(String key) {
        if (!clickKeys.contains(key)) {
            throw new IllegalStateException("No click listener on " + key);
        }
        plugin.click(new EventObject(getControl(key)));
    }

    /** The user answers the open confirm. */
    public void answerConfirm(MessageBoxResult result) {
        String callBackId = confirmCallBackId;
        confirmCallBackId = null;
        confirmMessage = null;
        plugin.confirmCallBack(new MessageBoxClosedEvent(callBackId, result));
    }

    /** The user selects list rows by id and runs a list operation, which succeeds. */
    public void runListOperation(String operateKey, Object... selectedIds) {
        ((BillList) getControl("billlistap")).select(selectedIds);
        plugin.afterDoOperation(new AfterDoOperationEventArgs(operateKey, new OperationResult(true, null)));
    }

    public void listenClicks(String... keys) {
        clickKeys.addAll(List.of(keys));
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public DataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public Control getControl(String key) {
        return controls.computeIfAbsent(key, k -> type.getEntries().containsKey(k) ? new CardEntry(k, this)
                : "billlistap".equals(k) ? new BillList(k, this) : type.hasLabel(k) ? new Label(k, this)
                        : new Control(k, this));
    }

    @Override
    public void setVisible(Boolean isVisible, String... keys) {
        for (String key : keys) {
            visible.put(key, isVisible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> controlProperties) {
        properties.computeIfAbsent(key, k -> new HashMap<>()).putAll(controlProperties);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    /**
     * The title is ignored, and only the result's message is recorded. The platform shows the
     * result to the user.
     */
    @Override
    public void showOperationResult(OperationResult result, String title) {
        notifications.add("operation: " + result.getMessage());
    }

    /**
     * Only the message and callback id are recorded, and the options argument is ignored. The
     * platform shows a message box with those buttons.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirmMessage = message;
        confirmCallBackId = listener.getCallBackId();
    }

    @Override
    public void showForm(FormShowParameter childParameter) {
        // The child form opens at once, and its plug-in's opening events run before this returns.
        // The platform instead sends the form to the client, and the child's events run in later
        // requests.
        shownForm = open(childParameter);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Closes the form; the form that showed it with a close callback gets the returned data as it was. */
    @Override
    public void close() {
        closed = true;
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(callBack.getActionId(), returnData));
        }
    }

    /** {@code refresh} runs a list's filter and query again. */
    @Override
    public void invokeOperation(String operateKey) {
        // Only refresh on a list form does anything here. Any other operation key, or refresh on a
        // form without a list, is ignored, unlike the platform, which runs the named operation.
        Object entity = type.getFormProperty("list");
        if ("refresh".equals(operateKey) && entity != null) {
            SetFilterEvent event = new SetFilterEvent(new ArrayList<>());
            plugin.setFilter(event);
            listRows = BusinessDataServiceHelper.load((String) entity, "id",
                    event.getQFilters().toArray(new QFilter[0]));
        }
    }
}
