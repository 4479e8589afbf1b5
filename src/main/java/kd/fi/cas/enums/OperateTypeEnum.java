package kd.fi.cas.enums;

/**
 * Ways a receipt bill is opened as a copy (custom parameter operate holds the constant's name):
 * a plain copy or a red offset of the original.
 */
public enum OperateTypeEnum {
    COPY,
    OFFSET
}
