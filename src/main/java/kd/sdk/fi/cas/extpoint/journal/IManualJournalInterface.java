package kd.sdk.fi.cas.extpoint.journal;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Extension point of the manual journal import: lets an extension fill its own fields of a journal
 * from the imported row before the journal is saved.
 */
public interface IManualJournalInterface {

    void importExtendSave(DynamicObject journal, Map<String, Object> dataMap);
}
