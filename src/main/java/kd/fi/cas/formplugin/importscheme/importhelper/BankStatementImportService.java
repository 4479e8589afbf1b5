/*
 * Turns each data page from a supplier into an AcctBankStatement by driving a recognizer through
 * fixed steps: recognize rows, recognize the bank account, take the currency from an
 * auto-recognizer, order, mark success, then check. A failure on one page does not stop the
 * others. Every page yields exactly one statement, in page order, with non-null rows and its file
 * and page names set from the page.
 */
package kd.fi.cas.formplugin.importscheme.importhelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 
 * 
 * 银行对账单导入服务
 * 
 */
public class BankStatementImportService {

	/**
	 * 
	 * 识别文件
	 * 
	 * @param bankStatementDistinguish
	 *            银行对账单行的标准
	 * @param importDataPageProvider
	 *            导入的数据页
	 * @return List<AcctBankStatement>
	 */
	public static List<AcctBankStatement> distinguishFile(IBankStatementRecognizable bankStatementDistinguish,
			Supplier<List<BankStatementImportFileDataPage>> importDataPageProvider) {

		// The supplier is called once, so pages are read or built only once per import.
		List<BankStatementImportFileDataPage> importDataPages = importDataPageProvider.get();
		ArrayList<AcctBankStatement> acctBankStatements = new ArrayList<>(2);

		for (int i = 0; i < importDataPages.size(); i++) {

			AcctBankStatement acctBankStatement = null;
			DynamicObject possibleBankAcct = null;

			try {

				// Both recognition calls get the same page object; the bank-account guess is
				// attached to whatever statement the first call returns.
				acctBankStatement = bankStatementDistinguish.toDistinguish(importDataPages.get(i));
				possibleBankAcct = bankStatementDistinguish.toDistinguishBankAcct(importDataPages.get(i));

				acctBankStatement.setPossibleBankAccount(possibleBankAcct);

				// Only an auto-recognizer exposes a currency; with other recognizers
				// recognizedCurrency stays null.
				if (bankStatementDistinguish instanceof BankStatementAutoRecognize){
					acctBankStatement.setRecognizedCurrency(((BankStatementAutoRecognize)bankStatementDistinguish).getRecognizedCurrency());
				}

				// toOrder and checkData may return a different object, so the result is reassigned
				// each time and later steps work on the returned one.
				acctBankStatement = bankStatementDistinguish.toOrder(acctBankStatement);

				acctBankStatement.setSuccess(Boolean.TRUE);

				acctBankStatement.setResultMessage(ResManager.loadKDString("成功",
						"BankStatementImportService_1", "fi-cas-formplugin"));

				acctBankStatement = bankStatementDistinguish.checkData(acctBankStatement);
			} catch (Exception e) {
				// A new failed statement carrying the exception message is built only when no
				// statement came back yet. If a later step throws, the statement already returned
				// is kept as it stood at that point.
				if (acctBankStatement == null) { 
					acctBankStatement = new AcctBankStatement();
					acctBankStatement.setSuccess(Boolean.FALSE);
					acctBankStatement.setResultMessage(e.getMessage());
				}
			}
			//识别失败也应该有数据行
			if(acctBankStatement.getDataRows() == null) {
				// Guarantees non-null rows so callers can iterate without a null check; the
				// summary methods then return their empty-case values.
				acctBankStatement.setDataRows(new ArrayList<>(2));
			}
			// Names always come from the page, replacing anything the recognizer set.
			acctBankStatement.setFileName(importDataPages.get(i).getFileName());
			acctBankStatement.setDataPageName(importDataPages.get(i).getDataPageName());

			acctBankStatements.add(acctBankStatement);
		}

		return acctBankStatements;
	}

	/**
	 * 
	 * 排序<br>
	 * 找到同一个银行账号的 所有记录
	 * 
	 */
	private static List<AcctBankStatement> toOrder(List<AcctBankStatement> acctBankStatements) {
		TreeMap<String, AcctBankStatement> orderedAcctBankStatementMap = new TreeMap<>();
		Boolean hasBankAccount = Boolean.FALSE;

		// 排序键：银行账号 | 文件名称 | 第一个业务日期 | 导入的流水数
		for (AcctBankStatement acctBankStatement : acctBankStatements) {
			
			if (ObjectUtils.isNotEmpty(acctBankStatement.getPossibleBankAccount())) {
				hasBankAccount = true;
			}
			
			DynamicObject possibleBankAccount = acctBankStatement.getPossibleBankAccount();
			String bankaccountnumber = "";
			if (ObjectUtils.isNotEmpty(possibleBankAccount)) {
				bankaccountnumber = possibleBankAccount.getString("bankaccountnumber");
			}
			
			String fileName = "";
			if (ObjectUtils.isNotEmpty(fileName)) {
				fileName = acctBankStatement.getFileName();
			}
			
			String firstBizDate = acctBankStatement.getFirstBizDate();
			
			List<Map<String, Object>> dataRows = acctBankStatement.getDataRows();
			Integer dataRowCount = 0;
			if (ObjectUtils.isNotEmpty(dataRows)) {
				dataRowCount = dataRows.size();
			}
			String key = bankaccountnumber + "|" + fileName + "|" + firstBizDate + "|" + dataRowCount;
			orderedAcctBankStatementMap.put(key, acctBankStatement);
		}
	
		if (hasBankAccount) {
			// 有银行账号的情况下，按照排序键进行排序
			List<AcctBankStatement> orderedAcctBankStatement = new ArrayList<>(acctBankStatements.size());
			for (Map.Entry<String, AcctBankStatement> acctBankStatementEntry : orderedAcctBankStatementMap.entrySet()) {
				orderedAcctBankStatement.add(acctBankStatementEntry.getValue());
			}
			return orderedAcctBankStatement;
		}
		
		// 没有任何银行账号的情况下，保持原有顺序
		return acctBankStatements;
	}
}
