package kd.fi.cas.builder;

import kd.bos.entity.MainEntityType;

/**
 * What a formula of a rule is evaluated against: the entity type of the source bills.
 */
public interface ISingleTaskContext {

    MainEntityType getSrcEntityType();

    void setSrcEntityType(MainEntityType srcEntityType);
}
