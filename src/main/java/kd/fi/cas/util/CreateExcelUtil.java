package kd.fi.cas.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.cache.CacheFactory;

/**
 * Writes lists of rows to an .xlsx workbook and offers the workbook for download.
 */
public class CreateExcelUtil {
    /** Row key that gives the decimal places of the amounts of that row; it is not written. */
    private static final String AMOUNT_PRECISION_KEY = "amtprecision";
    private static final int DOWNLOAD_TIMEOUT_SECONDS = 2 * 60 * 60;

    /**
     * Adds a sheet with a bold title row and one row per map, the map's values in their order;
     * amounts are written as numbers with the row's precision (default 2), dates as yyyy-MM-dd.
     */
    public static void createExcelFile(SXSSFWorkbook wb, String sheetName, String[] titles, List<Map<String, Object>> rows) {
        SXSSFSheet sheet = wb.createSheet(sheetName);
        Font bold = wb.createFont();
        bold.setBold(true);
        CellStyle titleStyle = wb.createCellStyle();
        titleStyle.setFont(bold);
        Row titleRow = sheet.createRow(0);
        for (int i = 0; i < titles.length; i++) {
            Cell cell = titleRow.createCell(i);
            cell.setCellValue(titles[i]);
            cell.setCellStyle(titleStyle);
            sheet.setColumnWidth(i, Math.max(10, titles[i] == null ? 0 : titles[i].length() * 2 + 2) * 256);
        }
        if (rows == null) {
            return;
        }
        DataFormat dataFormat = wb.createDataFormat();
        CellStyle[] amountStyles = new CellStyle[11];
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        int rowIndex = 1;
        for (Map<String, Object> data : rows) {
            Row row = sheet.createRow(rowIndex++);
            Object precisionValue = data.get(AMOUNT_PRECISION_KEY);
            int precision = precisionValue instanceof Number ? Math.min(Math.max(((Number) precisionValue).intValue(), 0), 10) : 2;
            int col = 0;
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                if (AMOUNT_PRECISION_KEY.equals(entry.getKey())) {
                    continue;
                }
                Cell cell = row.createCell(col++);
                Object value = entry.getValue();
                if (value == null) {
                    continue;
                }
                if (value instanceof BigDecimal) {
                    if (amountStyles[precision] == null) {
                        amountStyles[precision] = wb.createCellStyle();
                        String pattern = precision == 0 ? "#,##0" : "#,##0." + new String(new char[precision]).replace('\0', '0');
                        amountStyles[precision].setDataFormat(dataFormat.getFormat(pattern));
                    }
                    cell.setCellValue(((BigDecimal) value).doubleValue());
                    cell.setCellStyle(amountStyles[precision]);
                } else if (value instanceof Number) {
                    cell.setCellValue(((Number) value).doubleValue());
                } else if (value instanceof Date) {
                    cell.setCellValue(dateFormat.format((Date) value));
                } else {
                    cell.setCellValue(value.toString());
                }
            }
        }
    }

    /** The download name of a workbook: the name, the current time and ".xlsx". */
    public static String getTempFilename1(String name) {
        return name + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".xlsx";
    }

    /** Writes the workbook, keeps it for download and gives its url; the workbook is closed. */
    public static String writeFile(SXSSFWorkbook wb, String fileName) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            wb.write(out);
        } finally {
            try {
                wb.close();
            } finally {
                wb.dispose();
            }
        }
        return CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(fileName, new ByteArrayInputStream(out.toByteArray()), DOWNLOAD_TIMEOUT_SECONDS);
    }
}
