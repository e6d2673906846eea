// Stand-in for the Kingdee BOS platform: a form's data model.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    /** Sets a field of the entry that the metadata lists it in. */
    void setValue(String key, Object value, int row);

    int createNewEntryRow(String entry);

    DynamicObjectCollection getEntryEntity(String entry);

    int getEntryCurrentRowIndex(String entry);
}
