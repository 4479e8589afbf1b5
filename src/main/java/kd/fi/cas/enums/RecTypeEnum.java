package kd.fi.cas.enums;

/**
 * Business type of a receipt bill (field biztype); the stored value is the constant's name, as
 * given by toString.
 */
public enum RecTypeEnum {
    SalesRec,
    OtherRec
}
