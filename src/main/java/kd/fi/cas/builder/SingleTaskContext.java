package kd.fi.cas.builder;

import kd.bos.entity.MainEntityType;

/**
 * The context of evaluating one rule on bills of one entity type.
 */
public class SingleTaskContext implements ISingleTaskContext {
    private MainEntityType srcEntityType;

    @Override
    public MainEntityType getSrcEntityType() {
        return srcEntityType;
    }

    @Override
    public void setSrcEntityType(MainEntityType srcEntityType) {
        this.srcEntityType = srcEntityType;
    }
}
