/*
 * Checks the Excel export of the bank check list after balances have been fetched. The balance
 * columns hold numbers, with journal balance in column 3 and statement balance in column 4, keyed
 * by the currency id in column 2. A currency with no records exports 0, while the list itself
 * shows such a balance as 0.0000000001.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.ListView;

class BankVCCheckExportDealAmountTest {

    @Test
    void exportedZeroBalancesReadZeroAndOthersStay() throws Exception {
        ReconFixture f = new ReconFixture();
        f.check(f.cny);
        f.check(f.usd);
        // Only a CNY journal of 1000 exists and there is no statement. CNY therefore expects 1000
        // against 0, and USD expects 0.
        f.journal("J1", "2024-01-05", "1000", "0", false);
        ListView list = ReconFixture.checkList();
        list.getBillList().selectAllRows();
        // Balances are fetched before the export; without this step the balance columns would have
        // nothing to write.
        list.itemClick("getbalance");
        list.itemClick("exportlist");
        Map<String, Double[]> balances = new HashMap<>();
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(list.getExportedFile()))) {
            Sheet sheet = wb.getSheetAt(0);
            assertEquals("银行日记账余额", sheet.getRow(0).getCell(3).getStringCellValue());
            assertEquals("银行对账单余额", sheet.getRow(0).getCell(4).getStringCellValue());
            // Row 0 is the header, and getLastRowNum is the index of the last row, so the loop is
            // inclusive.
            for (int i = 1; i <= sheet.getLastRowNum(); i++) {
                Row row = sheet.getRow(i);
                balances.put(row.getCell(2).getStringCellValue(), new Double[]{row.getCell(3).getNumericCellValue(), row.getCell(4).getNumericCellValue()});
            }
        }
        assertEquals(2, balances.size());
        assertEquals(1000.0, balances.get(String.valueOf(f.cny.getPkValue()))[0]);
        assertEquals(0.0, balances.get(String.valueOf(f.cny.getPkValue()))[1]);
        assertEquals(0.0, balances.get(String.valueOf(f.usd.getPkValue()))[0]);
    }
}
