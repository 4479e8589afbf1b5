/*
 * Post-processes an exported list workbook. It finds the journal-balance and statement-balance
 * columns by their localized header text in the first row of the first sheet. In those columns,
 * numeric cells that equal exactly 0.0000000001 are set to zero. The whole workbook is read into
 * memory and then written back over the same file. Any failure is logged and not rethrown, and the
 * three streams are closed in the finally block, each close guarded on its own.
 */
package kd.fi.cas.formplugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 银企对账导出excel后处理余额列
 */
public class BankVCCheckExportDealAmount extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(BankVCCheckExportDealAmount.class);
    private static BigDecimal smallAmt = new BigDecimal("0.0000000001");


    public void afterExportFile(ExportFileEvent e) {
        File file = e.getFile();
        if (file !=null){
            FileInputStream fis = null;
            XSSFWorkbook wb = null;
            FileOutputStream out = null;
            try {
                // The workbook is fully loaded before the output stream opens, because opening a
                // FileOutputStream on the same file truncates it.
                fis  = new FileInputStream(file);
                wb = new XSSFWorkbook(fis);
                Sheet sheet = wb.getSheetAt(0);
                // Header texts are loaded through ResManager with the same keys, so matching
                // follows the current language. When a header is absent, its index stays -1.
                Row row0 = sheet.getRow(0);
                String tempStr = "";
                //按表头名称定位余额列
                int journalBalanceIndex = -1, bankBalanceIndex = -1;
                // Every header cell is checked, so if a label repeats, the last matching column
                // wins.
                for (int i = 0;i < row0.getLastCellNum();i++) {
                    Cell cell = row0.getCell(i);
                    if (cell != null && cell.getCellType() == CellType.STRING) {
                        tempStr = cell.getStringCellValue();
                        if (StringUtils.equals(tempStr, ResManager.loadKDString("银行日记账余额", "BankVCCheckExportExcelList_01", "fi-cas-formplugin"))) {
                            journalBalanceIndex = i;
                        }else if (StringUtils.equals(tempStr, ResManager.loadKDString("银行对账单余额", "BankVCCheckExportExcelList_02", "fi-cas-formplugin"))){
                            bankBalanceIndex = i;
                        }
                    }
                }
                setCellAmount(journalBalanceIndex, bankBalanceIndex, sheet);
                out = new FileOutputStream(file);
                wb.write(out);

            }catch (Exception ex){
                // An exception before the output stream opens leaves the exported file unchanged;
                // only the log records the failure.
                logger.error(ex);
            }finally {
                if (out!=null){
                    try{
                        out.close();
                    }catch (Exception ex){
                        logger.error("关闭FileOutputStream失败", ex);
                    }
                }
                if (wb!=null) {
                    try {
                        wb.close();
                    } catch (Exception ex) {
                        logger.error("关闭XSSFWorkbook失败", ex);
                    }
                }
                if (fis!=null){
                    try {
                        fis.close();
                    }catch (Exception ex){
                        logger.error("关闭FileInputStream失败", ex);
                    }
                }
            }
        }
    }

    /**
     * Row 0 is the header, so scanning starts at row 1. Null rows, missing cells and non-numeric
     * cells, such as strings, are skipped. When neither column was found, the method returns at
     * once.
     */
    public static void setCellAmount(int journalBalanceIndex, int bankBalanceIndex, Sheet sheet) {
        if (journalBalanceIndex == -1 && bankBalanceIndex == -1) {
            return;
        }
        for (int i = 1;i < sheet.getPhysicalNumberOfRows();i++) {
            Row row = sheet.getRow(i);
            if (row != null) {
                //设置日记账余额
                if (journalBalanceIndex != -1 ){
                    Cell balanceCell = row.getCell(journalBalanceIndex);
                    if (balanceCell != null && balanceCell.getCellType() == CellType.NUMERIC){
                        double value = balanceCell.getNumericCellValue();
                        // BigDecimal.compareTo ignores scale, so the double read back as 1.0E-10
                        // compares equal to 0.0000000001 and the cell becomes 0. A value such as
                        // 0.00000000011 is left as it is.
                        if (smallAmt.compareTo(BigDecimal.valueOf(value)) == 0) {
                            balanceCell.setCellValue(BigDecimal.ZERO.doubleValue());
                        }
                    }
                }
                //设置对账单余额
                if (bankBalanceIndex != -1) {
                    Cell balanceCell = row.getCell(bankBalanceIndex);
                    if (balanceCell != null && balanceCell.getCellType() == CellType.NUMERIC){
                        double value = balanceCell.getNumericCellValue();
                        // This applies the same exact-match rule to the statement-balance column,
                        // independently of the journal column.
                        if (smallAmt.compareTo(BigDecimal.valueOf(value)) == 0) {
                            balanceCell.setCellValue(BigDecimal.ZERO.doubleValue());
                        }
                    }
                }
            }
        }
    }

}
