package kd.fi.cas.entity.inneracct;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The inner account a linked payment is paid through, with the parent (settlement-centre) account
 * it belongs to; either may be null when no relation matches.
 */
public class LinkPayRelationMatch {
    private final DynamicObject innerAccount;
    private final DynamicObject parentAccount;

    public LinkPayRelationMatch(DynamicObject innerAccount, DynamicObject parentAccount) {
        this.innerAccount = innerAccount;
        this.parentAccount = parentAccount;
    }

    public DynamicObject getInnerAccount() {
        return innerAccount;
    }

    public DynamicObject getParentAccount() {
        return parentAccount;
    }
}
