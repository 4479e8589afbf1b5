package kd.fi.cas.formplugin.importscheme.importhelper;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * Picks the reader of an uploaded bank statement file by its extension.
 */
public class BankStatementFileReaderFactory {

    /** A CSV reader for .csv and .txt files, a workbook reader for .xls and .xlsx files. */
    public static IBankStatementReader GetBankStatementFileReader(String fileName) {
        String name = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        if (name.endsWith(".csv") || name.endsWith(".txt")) {
            return new CSVFileReader();
        }
        if (name.endsWith(".xls") || name.endsWith(".xlsx")) {
            return new ExcelFileReader();
        }
        throw new KDBizException(String.format(ResManager.loadKDString("“%s”文件类型不支持，请上传csv、xls或xlsx文件。",
                "BankStatementFileReaderFactory_0", "fi-cas-formplugin"), fileName));
    }
}
