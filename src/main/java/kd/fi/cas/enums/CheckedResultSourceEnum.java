package kd.fi.cas.enums;

/**
 * Where a bank statement or journal row taken into bank reconciliation came from (field source).
 */
public enum CheckedResultSourceEnum {
    BNKK_TRANSDOWNLOAD("1", "银企交易明细下载"),
    INNER_FIN_DOWNLOAD("2", "内部金融下载"),
    INTRODUCE_BYHAND("3", "手工引入"),
    ADD_BYHAND("4", "手工新增"),
    ENTER_BYHAND("5", "手工录入"),
    BILL_PRODUCE("6", "单据生成"),
    STANDARD_IMPORT("7", "标准引入"),
    VOUCHER_ACCOUNT("8", "凭证入账");

    private final String value;
    private final String name;

    CheckedResultSourceEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
