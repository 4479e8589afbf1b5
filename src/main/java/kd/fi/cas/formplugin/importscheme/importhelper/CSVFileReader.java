/*
 * Reads a CSV bank statement from a stream into at most one data page whose rows map column index
 * to text. The whole stream is buffered first, so the charset can be detected from the raw bytes
 * before decoding. Detection tries a UTF-16 or UTF-8 byte-order mark, then strict UTF-8
 * validation, and falls back to GBK. Lines are read until the first blank line or the end of
 * input. The delimiter, comma or tab, is chosen once from the first line. Fields are split only at
 * delimiters outside double quotes, then stripped of every quote character and trimmed.
 */
package kd.fi.cas.formplugin.importscheme.importhelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CSV 文件读取器，支持逗号 "," 和制表符 "\t" 分隔符自动检测
 */
public class CSVFileReader implements IBankStatementReader {

    private static final String CHARSET_UTF8 = "UTF-8";
    private static final String CHARSET_GBK = "GBK";
    private static final String CHARSET_UTF16 = "UTF-16";

    /**
     * Splits at a comma only when an even number of quotes follows it to the end of the line, that
     * is, when the comma is outside quotes. Example: a,"b,c",d gives a, "b,c" and d. The tab
     * pattern works the same way.
     */
    private static final String COMMA_SPLIT_REGEX = ",(?=([^\"]*\"[^\"]*\")*[^\"]*$)";
    private static final String TAB_SPLIT_REGEX = "\\t(?=([^\"]*\"[^\"]*\")*[^\"]*$)";

    @Override
    public List<BankStatementImportFileDataPage> readFrom(InputStream stream, String resourceOrigin) throws Exception {
        // The bytes are kept in memory because they are read twice, once for charset detection and
        // once for decoding.
        byte[] rawBytes = toByteArray(stream);
        String charset = detectCharset(rawBytes);
        InputStreamReader inputStreamReader = new InputStreamReader(new ByteArrayInputStream(rawBytes), charset);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        List<BankStatementImportFileDataPage> bankStatementImportFileDataPages = new ArrayList<>(2);
        List<Map<Integer, String>> rows = new ArrayList<>(2);

        // Reading stops at the first empty or whitespace-only line, so any rows after a blank line
        // are never read.
        String rowLine = bufferedReader.readLine();
        if (rowLine != null && rowLine.length() > 0 && rowLine.charAt(0) == '\uFEFF') {
            rowLine = rowLine.substring(1);
        }
        String splitRegex = null;

        // 1、循环读取每行数据，遇到空行结束
        while (rowLine != null && !isEmpty(rowLine)) {
            // 第一次读取到有效行时，检测分隔符类型
            if (splitRegex == null) {
                // The delimiter is fixed from the first line and applied to every later line, even
                // one using the other separator.
                splitRegex = detectSplitRegex(rowLine);
            }

            // String.split drops trailing empty fields, so "a,b,," gives two columns, and a line
            // of only commas gives none.
            List<String> cols = new ArrayList<>(2);

            // 2.1 使用正则分隔的特性，分离出列
            String[] strings = rowLine.split(splitRegex);

            // 2.2 移除双引号
            for (int i = 0; i < strings.length; i++) {
                // Removes every double quote, not only the enclosing pair, so "say ""hi""" becomes
                // say hi.
                String data = strings[i].replaceAll("\\\"", "");
                cols.add(data);
            }

            // 3、移除空格
            Map<Integer, String> rowData = new HashMap<>(2);
            for (int i = 0; i < cols.size(); i++) {
                // Trimming runs after quote removal, so spaces inside quotes at a field's edges
                // are also removed.
                String data = cols.get(i).trim();
                rowData.put(i, data);
            }

            // Skips lines that split into no fields, such as ",,,".
            if (rowData.size() > 0) {
                rows.add(rowData);
            }
            rowLine = bufferedReader.readLine();
        }

        // When no rows were read the result is an empty list, not a page with no rows.
        if (rows.size() > 0) {
            BankStatementImportFileDataPage bankStatementImportFileDataPage = new BankStatementImportFileDataPage();
            // Both names are resourceOrigin, so AcctBankStatement.getQualifiedFileName takes its
            // equal-names branch.
            bankStatementImportFileDataPage.setFileName(resourceOrigin);
            bankStatementImportFileDataPage.setDataPageName(resourceOrigin);
            bankStatementImportFileDataPage.setDataRows(rows);
            bankStatementImportFileDataPages.add(bankStatementImportFileDataPage);
        }

        return bankStatementImportFileDataPages;
    }

    private boolean isEmpty(String s) {
        if (null == s || s.trim().equals("")) {
            return true;
        }
        return false;
    }

    /**
     * 根据第一行数据检测分隔符类型
     * @param firstLine 第一行数据
     * @return 对应的分隔符正则表达式
     */
    private String detectSplitRegex(String firstLine) {
        if (firstLine == null) {
            return COMMA_SPLIT_REGEX;
        }
        // 如果第一行包含制表符，则使用制表符分隔
        if (firstLine.indexOf('\t') >= 0) {
            return TAB_SPLIT_REGEX;
        }
        // 默认使用逗号分隔
        return COMMA_SPLIT_REGEX;
    }

    /**
     * 自动检测字符编码
     * 检测顺序：BOM标记 -> UTF-8有效性验证 -> GBK回退
     */
    private String detectCharset(byte[] bytes) {
        // Empty input decodes as GBK; it produces no rows either way.
        if (bytes == null || bytes.length == 0) {
            return CHARSET_GBK;
        }

        // A BOM in either byte order selects "UTF-16", whose Java decoder reads the mark to pick
        // the byte order.
        if (bytes.length >= 2) {
            int b0 = bytes[0] & 0xFF;
            int b1 = bytes[1] & 0xFF;
            if ((b0 == 0xFF && b1 == 0xFE) || (b0 == 0xFE && b1 == 0xFF)) {
                return CHARSET_UTF16;
            }
        }

        if (bytes.length >= 3) {
            int b0 = bytes[0] & 0xFF;
            int b1 = bytes[1] & 0xFF;
            int b2 = bytes[2] & 0xFF;
            if (b0 == 0xEF && b1 == 0xBB && b2 == 0xBF) {
                return CHARSET_UTF8;
            }
        }

        // Without a BOM, UTF-8 is chosen only if the bytes pass validation with at least one
        // multi-byte character. Pure ASCII falls to GBK, which decodes ASCII the same way.
        if (isValidUtf8(bytes)) {
            return CHARSET_UTF8;
        }

        return CHARSET_GBK;
    }

    /**
     * 验证字节序列是否符合 UTF-8 编码规范
     *
     * 接受的首字节：
     * - 单字节字符：0x00-0x7F
     * - 双字节字符：0xC2-0xDF 后跟一个 0x80-0xBF
     * - 三字节字符：0xE0-0xEF 后跟两个 0x80-0xBF
     * - 四字节字符：0xF0-0xF4 后跟三个 0x80-0xBF
     *
     * 只有至少包含一个多字节序列时才返回 true，纯 ASCII 内容按 GBK 处理。
     */
    private boolean isValidUtf8(byte[] bytes) {
        int bytesNeeded = 0;
        boolean hasMultiByteSequence = false;

        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;

            if (b <= 0x7F) {
                bytesNeeded = 0;
            } else if (b >= 0xC2 && b <= 0xDF) {
                bytesNeeded = 1;
            } else if (b >= 0xE0 && b <= 0xEF) {
                bytesNeeded = 2;
            } else if (b >= 0xF0 && b <= 0xF4) {
                bytesNeeded = 3;
            } else {
                return false;
            }

            if (bytesNeeded > 0) {
                hasMultiByteSequence = true;
                // Each continuation byte must have 10 as its top two bits. Example: E4 B8 AD needs
                // two, and B8 & 0xC0 and AD & 0xC0 both equal 0x80, so it passes. A sequence cut
                // off at the end of the array fails.
                for (int j = 0; j < bytesNeeded; j++) {
                    if (++i >= bytes.length || (bytes[i] & 0xC0) != 0x80) {
                        return false;
                    }
                }
            }
        }
        // Returns false for valid pure-ASCII input, so the caller can fall back to GBK.
        return hasMultiByteSequence;
    }

    private byte[] toByteArray(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] temp = new byte[4096];
        int bytesRead;
        // Copies in 4096-byte chunks until read returns -1; the stream is left open for the
        // caller.
        while ((bytesRead = inputStream.read(temp)) != -1) {
            buffer.write(temp, 0, bytesRead);
        }
        return buffer.toByteArray();
    }

}
