package kd.fi.cas.formplugin.importscheme.importhelper;

import java.util.List;
import java.util.Map;

/**
 * One page of an uploaded bank statement file (a CSV file or a sheet of a workbook): its rows,
 * each a map from column index to cell text.
 */
public class BankStatementImportFileDataPage {
    private String fileName;
    private String dataPageName;
    private List<Map<Integer, String>> dataRows;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /** The page's own name: the sheet name, or the file name for a CSV file. */
    public String getDataPageName() {
        return dataPageName;
    }

    public void setDataPageName(String dataPageName) {
        this.dataPageName = dataPageName;
    }

    public List<Map<Integer, String>> getDataRows() {
        return dataRows;
    }

    public void setDataRows(List<Map<Integer, String>> dataRows) {
        this.dataRows = dataRows;
    }
}
