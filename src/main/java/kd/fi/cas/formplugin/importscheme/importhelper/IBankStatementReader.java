package kd.fi.cas.formplugin.importscheme.importhelper;

import java.io.InputStream;
import java.util.List;

/**
 * Reads an uploaded bank statement file into data pages of text cells.
 */
public interface IBankStatementReader {

    /**
     * The data pages of the file read from the stream.
     *
     * @param resourceOrigin the file name, kept as the pages' file name
     */
    List<BankStatementImportFileDataPage> readFrom(InputStream stream, String resourceOrigin) throws Exception;
}
