/*
 * readFrom opens the workbook once and shares a single DataFormatter and formula evaluator across
 * every sheet and cell, calling cellText for each cell. Every page it returns carries the given
 * resourceOrigin as its file name. Pages come back in sheet order.
 */
package kd.fi.cas.formplugin.importscheme.importhelper;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Reads a workbook (.xls or .xlsx) bank statement: one data page per sheet that has rows, named
 * after the sheet. Cells are read as the text they show, formulas by their value and dates as
 * "yyyy-MM-dd" (with " HH:mm:ss" when they carry a time); empty rows are skipped.
 */
public class ExcelFileReader implements IBankStatementReader {

    @Override
    public List<BankStatementImportFileDataPage> readFrom(InputStream stream, String resourceOrigin) throws Exception {
        List<BankStatementImportFileDataPage> pages = new ArrayList<>(2);
        // WorkbookFactory tells .xls from .xlsx by the stream's content, so one reader serves both
        // formats, and try-with-resources closes the workbook after all sheets are read.
        try (Workbook workbook = WorkbookFactory.create(stream)) {
            DataFormatter formatter = new DataFormatter();
            // A single evaluator for the whole workbook lets formulas that refer to other sheets
            // be evaluated.
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
                Sheet sheet = workbook.getSheetAt(s);
                List<Map<Integer, String>> rows = new ArrayList<>();
                // The row iterator yields only rows that exist in the sheet, so sheet row numbers
                // are not kept: the list holds the non-empty rows in their order.
                for (Row row : sheet) {
                    Map<Integer, String> rowData = new HashMap<>();
                    for (Cell cell : row) {
                        // After trimming, a cell of only spaces counts as empty and is dropped.
                        String text = cellText(cell, formatter, evaluator).trim();
                        if (!text.isEmpty()) {
                            // Keys are the cells' own column indexes, so gaps stay: cells in
                            // columns A and C give keys 0 and 2.
                            rowData.put(cell.getColumnIndex(), text);
                        }
                    }
                    if (!rowData.isEmpty()) {
                        rows.add(rowData);
                    }
                }
                // A workbook whose sheets are all empty yields an empty list.
                if (!rows.isEmpty()) {
                    BankStatementImportFileDataPage page = new BankStatementImportFileDataPage();
                    page.setFileName(resourceOrigin);
                    page.setDataPageName(sheet.getSheetName());
                    page.setDataRows(rows);
                    pages.add(page);
                }
            }
        }
        return pages;
    }

    private static String cellText(Cell cell, DataFormatter formatter, FormulaEvaluator evaluator) {
        // For a formula cell the type of its evaluated result decides how it is read, so a formula
        // that yields a date is treated as a date.
        CellType type = cell.getCellType() == CellType.FORMULA ? evaluator.evaluateFormulaCell(cell) : cell.getCellType();
        if (type == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
            Date date = cell.getDateCellValue();
            // The fractional part of the serial number is the time of day: 45000.0 gives a date
            // only, while 45000.5 (noon) also gets the time.
            double fraction = cell.getNumericCellValue() % 1;
            return new SimpleDateFormat(fraction == 0 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(date);
        }
        // All other cells are returned as the formatter displays them, formulas by their evaluated
        // value.
        return formatter.formatCellValue(cell, evaluator);
    }
}
