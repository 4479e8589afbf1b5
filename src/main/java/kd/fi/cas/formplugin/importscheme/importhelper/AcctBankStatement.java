/*
 * Holds the outcome of recognizing one imported data page as a bank statement: the standard rows,
 * each a map from column key to value, the success flag and user message, the guessed bank account
 * and currency, and the file and page names. The summary methods derive figures from the rows only
 * when asked: earliest and latest business date and transaction time, opening and closing balance,
 * debit and credit totals, and row count. Every summary returns "" or 0.00 when the rows are null
 * or empty, so callers may use them on a failed recognition.
 */
package kd.fi.cas.formplugin.importscheme.importhelper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class AcctBankStatement {

	public List<Map<String, Object>> getDataRows() {
		return dataRows;
	}

	public void setDataRows(List<Map<String, Object>> dataRows) {
		this.dataRows = dataRows;
	}

	public DynamicObject getPossibleBankAccount() {
		return possibleBankAccount;
	}

	public void setPossibleBankAccount(DynamicObject possibleBankAccount) {
		this.possibleBankAccount = possibleBankAccount;
	}

	public DynamicObject getRecognizedCurrency() {
		return recognizedCurrency;
	}

	public void setRecognizedCurrency(DynamicObject recognizedCurrency) {
		this.recognizedCurrency = recognizedCurrency;
	}



	/**
	 * 识别是否成功
	 */
	private Boolean isSuccess = false;

	public Boolean getSuccess() {
		return isSuccess;
	}

	public void setSuccess(Boolean success) {
		isSuccess = success;
	}

	/**
	 * 成功或失败的原因等信息，反馈给用户
	 */
	private String resultMessage = "";

	/**
	 * 可能的银行账户的信息
	 */
	private DynamicObject possibleBankAccount;

	/**
	 * 银行对账单所属银行币别
	 */
	private DynamicObject recognizedCurrency;

	/**
	 * 实际上的标准行 <br/>
	 * 相当于excel，一个对象集合表示每一行，一个键值对 表示的是每一列
	 */
	private List<Map<String, Object>> dataRows;

	/**
	 * 文件名称
	 */
	private String fileName;

	/**
	 * 数据页签名称
	 */
	private String dataPageName;


	public String getResultMessage() {
		return resultMessage;
	}

	public void setResultMessage(String resultMessage) {
		this.resultMessage = resultMessage;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDataPageName() {
		return dataPageName;
	}

	public void setDataPageName(String dataPageName) {
		this.dataPageName = dataPageName;
	}

	/**
	 * 获取业务日期的第一天
	 * 
	 */
	public String getFirstBizDate() {
		if (dataRows == null || dataRows.size() <= 0) {
			return "";
		}
		// Dates are compared as strings, so the order is lexicographic and matches calendar order
		// only for fixed-width forms such as "2023-01-05". Every row must hold a non-null
		// "bizdate", or toString throws a NullPointerException.
		return dataRows.stream().min((one, another) -> one.get("bizdate").toString().compareTo(another.get("bizdate").toString())).get().get("bizdate").toString();
	}

	/**
	 * 获取业务日期的最后一天
	 * 
	 */
	public String getLastBizDate() {
		if (dataRows == null || dataRows.size() <= 0) {
			return "";
		}
		return dataRows.stream().max((one, another) -> one.get("bizdate").toString().compareTo(another.get("bizdate").toString())).get().get("bizdate")
				.toString();
	}

	/**
	 * 获取交易时间最小的一天
	 * 
	 */
	public String getFirstTransTime() {
		if (dataRows == null || dataRows.size() <= 0) {
			return "";
		}
		// Same lexicographic string comparison as the business dates, applied to "transtime";
		// every row must hold a non-null value.
		return dataRows.stream().min((one, another) -> one.get("transtime").toString().compareTo(another.get("transtime").toString())).get().get("transtime")
				.toString();
	}

	/**
	 * 获取交易时间最大的一天
	 * 
	 */
	public String getLastTransTime() {
		if (dataRows == null || dataRows.size() <= 0) {
			return "";
		}
		return dataRows.stream().max((one, another) -> one.get("transtime").toString().compareTo(another.get("transtime").toString())).get().get("transtime")
				.toString();
	}

	/**
	 * 获取期初余额
	 * @return BigDecimal
	 */
	public BigDecimal getFirstBalanceAmt() {
		if (dataRows != null && dataRows.size() > 0) {
			BigDecimal balanceAmt = (BigDecimal) dataRows.get(0).get("balanceamt");
			BigDecimal firstRowCreditamount = (BigDecimal) dataRows.get(0).get("creditamount");
			BigDecimal firstRowDebitamount = (BigDecimal) dataRows.get(0).get("debitamount");
			// Works the first row backwards to the balance before it: balance after the row, plus
			// its debit, minus its credit, with null amounts counted as 0.00. Example: balanceamt
			// 1000.00, debitamount 200.00, creditamount null gives 1200.00.
			return getBigDecimalValue(balanceAmt).add(getBigDecimalValue(firstRowDebitamount)).subtract(getBigDecimalValue(firstRowCreditamount));
		}
		return new BigDecimal("0.00");
	}

	/**
	 * 获取期末余额
	 * @return BigDecimal
	 */
	public BigDecimal getLastBalanceAmt() {
		if (dataRows != null && dataRows.size() > 0) {
			// Taken as stored from the last row, without the null-to-zero step used for the
			// opening balance, and with no check against the totals.
			return (BigDecimal) dataRows.get(dataRows.size() - 1).get("balanceamt");
		}
		return new BigDecimal("0.00");
	}

	/**
	 * 获取支出合计
	 * @return BigDecimal
	 */
	public BigDecimal getDebitAmtSum() {
		if (dataRows != null && dataRows.size() > 0) {
			// Null debits count as 0.00. Example: 10.00, null, 5.5 sums to 15.50, since BigDecimal
			// addition keeps the larger scale of its operands.
			return dataRows.stream().map(row -> {
				BigDecimal bigDecimal = (BigDecimal) row.get("debitamount");
				if (bigDecimal == null) {
					return new BigDecimal("0.00");
				}
				return bigDecimal;
			}).reduce(new BigDecimal("0.00"), (sum, amount) -> sum.add(amount));
		}
		return new BigDecimal("0.00");
	}

	/**
	 * 获取收入合计
	 * @return BigDecimal
	 */
	public BigDecimal getCreditAmtSum() {
		if (dataRows != null && dataRows.size() > 0) {
			// Same summing as the debit total, applied to "creditamount".
			return dataRows.stream().map(row -> {
				BigDecimal bigDecimal = (BigDecimal) row.get("creditamount");
				if (bigDecimal == null) {
					return new BigDecimal("0.00");
				}
				return bigDecimal;
			}).reduce(new BigDecimal("0.00"), (sum, amount) -> sum.add(amount));
		}
		return new BigDecimal("0.00");
	}

	/**
	 * 获取导入的流水数
	 * @return int
	 */
	public int getRowCount() {
		if (dataRows != null && dataRows.size() > 0) {
			return dataRows.size();
		}
		return 0;
	}

	/**
	 * 判断：如果为null，返回0.00；反之，返回实际值
	 */
	private BigDecimal getBigDecimalValue(BigDecimal value) {
		if (null == value) {
			return new BigDecimal("0.00");
		}
		return value;
	}

	/**
	 * 文件名与页签名拼接（不超过50个字符），否则取文件名（最多50个字符）
	 */
	public String getQualifiedFileName() {
		// fileName must be non-null here. When the names are equal, as for a CSV page where both
		// come from the same origin, only the file name is used, cut to 50 characters. Otherwise
		// "stmt.csv" and "Sheet1" join to "stmt.csv_Sheet1". If the joined name runs past 50
		// characters, the page name is dropped.
		if (this.fileName.equals(this.dataPageName)) {
			return this.fileName.length() > 50 ? this.fileName.substring(0, 50) : this.fileName;
		}
		String joined = this.fileName + "_" + this.dataPageName;
		if (joined.length() <= 50) {
			return joined;
		}
		return this.fileName.length() > 50 ? this.fileName.substring(0, 50) : this.fileName;
	}
}
