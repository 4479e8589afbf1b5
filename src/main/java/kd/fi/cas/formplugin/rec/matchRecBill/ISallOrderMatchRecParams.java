package kd.fi.cas.formplugin.rec.matchRecBill;

import kd.fi.cas.param.SallOrderMatchResult;
import kd.fi.cas.param.SallOrderParams;

/**
 * Matching of receipt bill entries with sales orders and sales contracts, and the cancelling of
 * such matches, each with its own validation.
 */
public interface ISallOrderMatchRecParams {

    /** Checks that the receipt entries can be matched as requested. */
    SallOrderMatchResult matchValidate(SallOrderParams sallOrderParams);

    /** Matches the receipt entries with the sales documents. */
    SallOrderMatchResult match(SallOrderParams sallOrderParams);

    /** Checks that the matches can be cancelled. */
    SallOrderMatchResult canceMatchValidate(SallOrderParams cancelMatchParams);

    /** Cancels the matches. */
    SallOrderMatchResult canceMatch(SallOrderParams cancelMatchParams);
}
