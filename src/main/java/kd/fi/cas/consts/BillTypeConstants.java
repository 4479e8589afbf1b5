package kd.fi.cas.consts;

/**
 * Ids of the preset bill types (records of bos_billtype) that the plug-ins treat specially.
 */
public class BillTypeConstants {
    /** Payment bill type for depositing or withdrawing cash. */
    public static final Long PAYBILL_CASH = 694150591468617728L;

    private BillTypeConstants() {
    }
}
