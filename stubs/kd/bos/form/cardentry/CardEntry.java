// Stand-in for the Kingdee BOS platform: a card entry, showing the model's rows of one entry.
package kd.bos.form.cardentry;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class CardEntry extends Control {

    public CardEntry(String key, IFormView view) {
        super(key, view);
    }

    /** Shows or hides controls of one row; the view records them as {@code key#row}. */
    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String key : keys) {
            getView().setVisible(visible, key + "#" + row);
        }
    }

    public void setCustomProperties(String key, int row, Map<String, Object> properties) {
        getView().updateControlMetadata(key + "#" + row, properties);
    }

    public EntryData getEntryData() {
        return new EntryData(getView().getModel().getEntryEntity(getKey()).toArray(new DynamicObject[0]));
    }

    /** The rows a card entry shows. */
    public static class EntryData {
        private final DynamicObject[] rows;

        EntryData(DynamicObject[] rows) {
            this.rows = rows;
        }

        public DynamicObject[] getDataEntitys() {
            return rows;
        }
    }
}
