/*
 * Turns one sheet of an imported bank statement into rows keyed by business field, then finds the
 * statement's own bank account and currency, fixes row order and checks balances. toDistinguish
 * drives the first part: it clears the shared maps, scans for a header row by matching cells
 * against the column names each import-scheme entry lists, and validates the debit and credit
 * layout. It then repairs the date, time and flag column choices from the first data row and
 * converts every data row. billField2FileFiled, fileField2Location, location2FileField,
 * dataRowStart, ourAccountNumber and oppAccountNumbers are filled there and read afterwards, so
 * toDistinguish must run before toDistinguishBankAcct and toOrder.
 */
package kd.fi.cas.formplugin.importscheme.importhelper;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.util.Convert;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;
import kd.fi.cas.util.dateconvert.DateTimeParserResult;
import kd.fi.cas.util.dateconvert.DatetimeConvert;

/**
 * 识别银行对账单
 */
public class BankStatementAutoRecognize implements IBankStatementRecognizable {
    private static final Log logger = LogFactory.getLog(BankStatementAutoRecognize.class);
    /**
     * Name of the import-scheme entry collection. Each entry pairs a billfield with file column
     * names in columnname (semicolon separated) and columnname1 to columnname3, and carries the
     * mustrecord value that prepareData reads.
     */
    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * Only an initial sizing hint for the lists and sets built here; the collections still grow
     * past it, so changing it changes no result.
     */
    public static final int INITIAL_CAPACITY = 2;
    /**
     * Upper bound on the merged description text; AssignFieldValue keeps only the first 255
     * characters of a longer joined value.
     */
    public static final int MAXREMARKLENGTH = 255;       //摘要最大长度


    /**收入标识列对应的文件字段名集合*/
    private List<String> receiptFlagFileFieldNameList =null;
    /**支出标识列对应的文件字段名集合*/
    private List<String> expenditureFlagFileFieldNameList =null;
    //所有预设字段的名称  默认已经去掉了空格  map的key-billfield   list<String> 具体的文件字段
    private final Map<String, List<String>> allPresetBillField2FileFields = new HashMap<>();
    //需要识别的BillField  （业务字段）
    private  final Set<String> requiredBillField = new HashSet<>();
    //实际文件对应字段，存在空字符串的情况  billfiled-> filefiled
    private final Map<String, String> billField2FileFiled = new HashMap<>();
    //经过验证，实际已经识别的字段名，对应的列号     filefiled-> location
    private final Map<String, Integer> fileField2Location = new HashMap<>();
    //已经识别到字段的列号和字段名     location -> filefiled
    private final Map<Integer, String> location2FileField = new HashMap<>();
    //辅助字段可选 （bizdate）-location-filefiled
    private final Map<String, Map<Integer, String>> optionalFieldLocation = new HashMap<>();
    //数据行开始的位置
    private int dataRowStart = -1;
    //是否识别到对方户名、对方账号或对方银行列
    private boolean isTargetAccountInSameCol;
    /**
     * dataRowStart is the header row index plus one, so a header on the very first row still gives
     * 1. It is -1 after reset and when no header row is found.
     */
    public boolean hasDataRow() {
        return dataRowStart >0;
    }

    // 特殊Excel，借方金额和贷方金额是一列
    //借方金额和贷方金额是否在同一列
    private boolean isCreditAndDebitInSameCol = false;
    //借方金额和贷方金额在同一列时是否存在负数金额
    private boolean hasNegativeIfCreditAndDebitInSameCol = false;

    //借方金额对应的文件字段名
    private String debitAmountFileFieldName;
    //贷方金额对应的文件字段名
    private String creditAmountFileFieldName;

    //预设了借贷标识字段
    private String creditOrDebitFileFieldName;



    /**
     * 如果借方金额和贷方金额字段在同一列，此处保存该列的字段名
     */
    private String creditAndDebitFileFieldName;
    /**
     * 本方银行账号
     */
    private String ourAccountNumber = "";
    /**
     * 对方银行账号集合，按账户列识别本方账号时排除
     */
    private Set<String> oppAccountNumbers = new HashSet<>();

    /**
     * 识别的币别
     */
    private DynamicObject recognizedCurrency;
    /**
     * 收支标识列所在列号
     */
    private Integer credit_debit_flag_pos;

     //是否有负数借方金额
    private Boolean hasNegativeDebitAmt ;
    //是否全是负数的借方，借方金额和贷方金额不在同一列时用
    private Boolean isAllNegativeOnDebitSide ;

    //是否有负数的贷方金额 ，如果有，全部把负数置为0，负数放在借方上
    private Boolean hasNegativeCreditAmt ;



    //存前一行的余额，用于筛查重复行，
    private BigDecimal preRowBlanceAmt = null;
    /**
     * Holds the balance of the row now being assigned. Together with preRowBlanceAmt it lets
     * AssignFieldValue drop a row whose non-zero balance repeats the previous row's. Rows already
     * dropped for having two zero amounts never reach that comparison.
     */
    private BigDecimal curRowBlanceAmt = null;
    //银行账户，未设置时从BankAcctSupplier获取
    private Map<String, DynamicObject> bankAccts ;
    //导入方案，未设置时从ImportSchemeSupplier获取
    private DynamicObject  importScheme ;

    /**
     * 用于重置预计算的识别结果，当重复调用toDistinguish方法时，需要执行，
     */
    private void reset(){
        // Only results derived from a file are cleared here. The scheme-derived
        // allPresetBillField2FileFields is rebuilt by prepareData, which overwrites each
        // billfield's list with put.
        billField2FileFiled.clear();
        fileField2Location.clear();
        location2FileField.clear();
        optionalFieldLocation.clear();
        dataRowStart = -1;
        // The two negative-amount flags start false and isAllNegativeOnDebitSide starts true,
        // because AssignFieldValue only ever sets the first two and only ever clears the third as
        // rows arrive.
        hasNegativeDebitAmt = false;
        isAllNegativeOnDebitSide = true;
        hasNegativeCreditAmt = false;
        recognizedCurrency = null;
        ourAccountNumber = "";
        preRowBlanceAmt = null;
        // Cleared so that counterparty accounts from a previous file cannot veto a match in the
        // accountbank fallback of toDistinguishBankAcct.
        oppAccountNumbers.clear();
    }

    public Map<String, DynamicObject> getBankAccts() {
        // Loaded once from BankAcctSupplier on first use and then cached. Its keys are the account
        // texts compared against header cells, the page name, the file name and the accountbank
        // column.
        if (bankAccts==null){
            bankAccts = BankAcctSupplier.get();
        }
        return bankAccts;
    }

    /**
     * Presetting the map means BankAcctSupplier is never consulted for this instance; setting null
     * brings the lazy load back on the next getBankAccts call.
     */
    public void setBankAccts(Map<String, DynamicObject> bankAccts) {
        this.bankAccts = bankAccts;
    }

    /**
     * Null until toDistinguishBankAcct matches a currency of the chosen account; reset clears it
     * at the start of every toDistinguish.
     */
    public DynamicObject getRecognizedCurrency() {
        return recognizedCurrency;
    }


    /**
     * Rewrites the given map in place and returns that same map, so the caller's row, and the page
     * row it came from, end up trimmed and passed through StringUtils.leftTrimEscape. Only values
     * of existing keys are replaced while iterating; for a HashMap that is not a structural
     * change, so the iteration is not disturbed.
     */
    private Map<Integer, String> preProcessDataRow(Map<Integer, String> dataRow){
        for (Map.Entry<Integer, String> column : dataRow.entrySet()) {
            //预处理，去除文件列首尾的空格
            dataRow.put(column.getKey(),StringUtils.leftTrimEscape(StringUtils.trim(column.getValue())));
        }
        return dataRow;
    }


    public DynamicObject getImportScheme() {
        // Loaded once from ImportSchemeSupplier when not set. If that still yields null,
        // prepareData raises the missing-scheme error.
        if (importScheme==null){
            importScheme = ImportSchemeSupplier.get();
        }
        return importScheme;
    }

    public void setImportScheme(DynamicObject importScheme) {
        this.importScheme = importScheme;
    }


    /**
     * 检查文件头的识别结果，如果有一部分没有识别出来，抛出异常，让用户在导入方案里去修改。
     * 检查的内容包括:
     * 日期列必须有；借方金额（支出）、贷方金额（收入）两列必须有，或者有借贷金额列。
     */

    private void checkFileHead() throws Exception{

        // Keeps only the billfields whose chosen file column has a recorded position. Every later
        // lookup from billfield to column position then resolves.
        List<String> billFieldWithoutLocation = billField2FileFiled.entrySet().stream().filter(k -> !fileField2Location.containsKey(k.getValue())).map(k -> k.getKey()).collect(Collectors.toList());
        for (String billField : billFieldWithoutLocation) {
            if (billField2FileFiled.containsKey(billField)){
                billField2FileFiled.remove(billField);
            }
        }
        // Missing amount mappings become empty strings so that the isEmpty and equals tests below
        // need no null checks.
        debitAmountFileFieldName = billField2FileFiled.get("debitamount");
        creditAmountFileFieldName = billField2FileFiled.get("creditamount");
        creditOrDebitFileFieldName = billField2FileFiled.get("credit_or_debit");
        if (debitAmountFileFieldName == null)
            debitAmountFileFieldName = "";
        if (creditAmountFileFieldName ==null){
            creditAmountFileFieldName = "";
        }
        if (creditOrDebitFileFieldName ==null){
            creditOrDebitFileFieldName = "";
        }
        if (!billField2FileFiled.containsKey("bizdate")){
            throw new KDBizException(ResManager.loadKDString("识别失败，原因：没有识别到“日期”列，请检查导入方案。","BankStatementAutoRecognize_0", "fi-cas-formplugin"));
        }
        // Two layouts are accepted: both debit and credit columns mapped (possibly to the same
        // column), or a credit_or_debit column. A debit column alone, or a credit column alone,
        // without credit_or_debit is rejected.
        if ((StringUtils.isEmpty(debitAmountFileFieldName) || StringUtils.isEmpty(creditAmountFileFieldName)) && StringUtils.isEmpty(creditOrDebitFileFieldName) ){
            throw new KDBizException(ResManager.loadKDString("识别失败。原因：未识别到“借方金额（支出）”和“贷方金额（收入）”列，或“借方金额/贷方金额”列。请检查导入方案。",
                    "BankStatementAutoRecognize_1", "fi-cas-formplugin"));
        }else{
            // The three checks below run in order and the later ones win. Equal debit and credit
            // names mean one shared column; a credit_or_debit column replaces that shared column;
            // two distinct debit and credit columns cancel both. Example: debit 'Out', credit 'In'
            // and credit_or_debit 'Amount' all mapped end with separate columns and no shared one.
            isCreditAndDebitInSameCol = false;
            creditAndDebitFileFieldName ="";
            if (StringUtils.isNotEmpty(debitAmountFileFieldName) && StringUtils.isNotEmpty(creditAmountFileFieldName)&&debitAmountFileFieldName.equals(creditAmountFileFieldName)){
                isCreditAndDebitInSameCol = true;
                creditAndDebitFileFieldName =debitAmountFileFieldName;
            }
            //存在 credit_or_debit 时，借贷金额取该列
            if (StringUtils.isNotEmpty(creditOrDebitFileFieldName)){
                isCreditAndDebitInSameCol = true;
                creditAndDebitFileFieldName = creditOrDebitFileFieldName;
            }
            if (StringUtils.isNotEmpty(debitAmountFileFieldName )&&StringUtils.isNotEmpty(creditAmountFileFieldName) &&!debitAmountFileFieldName.equals(creditAmountFileFieldName)){
                isCreditAndDebitInSameCol = false;
                creditAndDebitFileFieldName ="";
            }
            if (isCreditAndDebitInSameCol){
                // Pointing both billfields at the shared column lets AssignFieldValue reach it
                // through either entry and recognise it by comparing with
                // creditAndDebitFileFieldName.
                billField2FileFiled.put("debitamount",creditAndDebitFileFieldName);
                billField2FileFiled.put("creditamount",creditAndDebitFileFieldName);
            }

            //识别到收支标识列时，需要设置收入标识和支出标识，
            if (billField2FileFiled.containsKey("credit_debit_flag")){
                // The flag column's position is stored for AssignFieldValue, and
                // adjustReceiptExpenditureFlagIfNeed may move it later. The credit_flag and
                // debit_flag entries are not headers: their configured names are the cell values
                // that mark a row as receipt or expenditure. Both lists must therefore be set and
                // must not share a value.
                credit_debit_flag_pos = fileField2Location.get(billField2FileFiled.get("credit_debit_flag"));
                receiptFlagFileFieldNameList =allPresetBillField2FileFields.get("credit_flag");
                if (receiptFlagFileFieldNameList==null) receiptFlagFileFieldNameList = new ArrayList<>(INITIAL_CAPACITY);

                expenditureFlagFileFieldNameList =allPresetBillField2FileFields.get("debit_flag");
                if (expenditureFlagFileFieldNameList==null) expenditureFlagFileFieldNameList = new ArrayList<>(INITIAL_CAPACITY);
                if (receiptFlagFileFieldNameList.size()==0){
                    throw new KDBizException(ResManager.loadKDString("请设置收入标识列对应的文件字段。",
                            "BankStatementAutoRecognize_2", "fi-cas-formplugin"));
                }
                if (expenditureFlagFileFieldNameList.size()==0){
                    throw new KDBizException(ResManager.loadKDString("请设置“支出标识列”对应的文件字段。",
                            "BankStatementAutoRecognize_3", "fi-cas-formplugin"));
                }
                // KDBizException is thrown from inside the lambda, so it is unchecked; the first
                // shared value ends the check.
                receiptFlagFileFieldNameList.forEach(s -> {
                    if(expenditureFlagFileFieldNameList.contains(s)){
                        throw new KDBizException(String.format(ResManager.loadKDString("收入标识列和支出标识列不能设置相同的对应文件字段“%1$s”。",
                                "BankStatementAutoRecognize_4", "fi-cas-formplugin"), s));
                    }
                });
            }

            // Without a flag column these lists stay empty rather than null, which
            // AssignFieldValue relies on when it tests receiptFlagFileFieldNameList.size().
            if ( receiptFlagFileFieldNameList==null) receiptFlagFileFieldNameList = new ArrayList<>(INITIAL_CAPACITY);
            if ( expenditureFlagFileFieldNameList==null) expenditureFlagFileFieldNameList = new ArrayList<>(INITIAL_CAPACITY);

            //对方户名、对方账号、对方银行至少识别到一个时，直接取对应列的值
            isTargetAccountInSameCol =false;
            // When any counterparty column is mapped, AssignFieldValue takes counterparty values
            // straight from those columns. Otherwise it derives them from the payer and payee
            // columns according to each row's direction.
            if (billField2FileFiled.containsKey("oppunitname") || billField2FileFiled.containsKey("oppaccountnumber") || billField2FileFiled.containsKey("oppbank")){
                isTargetAccountInSameCol =true;
            }
            return;
        }
    }



    /**
     * 首行数据的日期列不能转换为日期时，从可选的日期列中重新选择
     */
    private void adjustBizDateIfNeed(List<Map<Integer, String>> sourceDataRows) throws Exception{
        // Only the first data row is examined. The mapped date column is kept when that row's
        // value parses to more than a bare time. Otherwise the other bizdate candidates are tried,
        // and the method throws if none parses. Without bizdate candidates nothing changes.
        if (sourceDataRows.size()==0) return;
        Map<Integer, String> firstRow = sourceDataRows.get(0);
        if (firstRow==null) return;
        firstRow = preProcessDataRow(firstRow);

        Map<Integer , String> bizDateOptionalFieldLocations = null;
        if (optionalFieldLocation.containsKey("bizdate")){
            bizDateOptionalFieldLocations = optionalFieldLocation.get("bizdate");
        }
        if (bizDateOptionalFieldLocations==null){
            return;
        }
        if (billField2FileFiled.containsKey("bizdate")){
                String bizDateFileField = billField2FileFiled.get("bizdate");
                if (bizDateFileField!=null){
                    Integer bizDateFieldLocation =fileField2Location.get(bizDateFileField) ;

                    if (bizDateFieldLocation!=null){
                        String bizdateValue = firstRow.get(bizDateFieldLocation);
                        DateTimeParserResult dateTimeParserResult = DatetimeConvert.toDatetime(bizdateValue,true);
                        // A null result and a time-only value both count as unusable, so the
                        // candidate loop below runs; a value with a date part returns at once.
                        if (dateTimeParserResult==null || dateTimeParserResult.isOnlyTime() ){
                            //原来识别的日期列不可以转换为日期类型的值，需要替换成其它日期列。
                        }else{
                            return;
                        }
                    }
                }
                // Candidates are tried in the map's iteration order, and the first parsable one
                // becomes bizdate. Both position maps are updated so later lookups find it. The
                // column that just failed is still among the candidates and is simply tried again.
                for (Map.Entry<Integer, String> location2FileFieldName : bizDateOptionalFieldLocations.entrySet()){
                    String bizdateValue = firstRow.get(location2FileFieldName.getKey());
                    DateTimeParserResult dateTimeParserResult = DatetimeConvert.toDatetime(bizdateValue,true);
                    if(dateTimeParserResult!=null && !dateTimeParserResult.isOnlyTime()){
                        String fileFieldName = bizDateOptionalFieldLocations.get(location2FileFieldName.getKey());
                        billField2FileFiled.put("bizdate", fileFieldName);
                        fileField2Location.put(fileFieldName,location2FileFieldName.getKey());
                        location2FileField.put(location2FileFieldName.getKey(),fileFieldName);
                        return;
                    }
                }
                throw new KDBizException(ResManager.loadKDString("导入失败，未找到含有日期的文件列。",
                        "BankStatementAutoRecognize_5", "fi-cas-formplugin"));
            }

    }

    /**
     * 1.默认取日期列为交易时间。
     * 2.在可选的日期列中，优先取可以转换为日期+时间的列，其次取只能转换为时间的列。
     */
    private void adjustTransTimeIfNeed(List<Map<Integer, String>> sourceDataRows) throws Exception{
        //默认取日期列作为交易时间列
        if (billField2FileFiled.containsKey("bizdate")){
            // transtime starts as the bizdate column, which adjustBizDateIfNeed has already
            // settled. That is why toDistinguish calls the two methods in this order.
            String bizDateFileField = billField2FileFiled.get("bizdate");
            if (bizDateFileField!=null){
                billField2FileFiled.put("transtime",bizDateFileField);
            }
        }

        // With no data row or no date candidates, transtime simply stays on the date column.
        if (sourceDataRows.size()==0) return;
        Map<Integer, String> firstRow = sourceDataRows.get(0);
        if (firstRow==null) return;
        firstRow = preProcessDataRow(firstRow);

        Map<Integer , String> bizDateOptionalFieldLocations = null;
        if (optionalFieldLocation.containsKey("bizdate")){
            bizDateOptionalFieldLocations = optionalFieldLocation.get("bizdate");
        }
        if (bizDateOptionalFieldLocations==null){
            return;
        }
        List<Integer> hasTimePartLst = new ArrayList<>(bizDateOptionalFieldLocations.size());
        List<Integer> hasTimeAndDatePartLst = new ArrayList<>(bizDateOptionalFieldLocations.size());
        // Each bizdate candidate's first-row value goes into one of two lists: date-and-time
        // values or time-only values. Unparsable values and date-only values go into neither.
        if (billField2FileFiled.containsKey("transtime")){
            for (Map.Entry<Integer, String> location2FileFieldName : bizDateOptionalFieldLocations.entrySet()){
                String bizdateValue = firstRow.get(location2FileFieldName.getKey());
                DateTimeParserResult dateTimeParserResult =DatetimeConvert.toDatetime(bizdateValue,true);
                if (dateTimeParserResult==null){
                    continue;
                }
                if (dateTimeParserResult.isHasTimePart() && dateTimeParserResult.isHasDatePart()){
                    hasTimeAndDatePartLst.add(location2FileFieldName.getKey());
                    continue;
                }
                if (dateTimeParserResult.isHasTimePart()){
                    hasTimePartLst.add(location2FileFieldName.getKey());
                }
            }
        }

        //优先取同时含日期和时间的列替换交易时间列。
        if (hasTimeAndDatePartLst.size()>0){
            //优先取第一个满足的
            Integer k = hasTimeAndDatePartLst.get(0);
            // The first date-and-time candidate wins over any time-only one. Its position is added
            // only when the name is not yet located, so an existing location for that name is
            // kept. Example: candidates 'Date' holding only a date and 'Time' holding a bare time
            // make 'Time' the transtime column, and AssignFieldValue later lends it the bizdate
            // date part.
            String fileFieldName = bizDateOptionalFieldLocations.get(k);
            billField2FileFiled.put("transtime", fileFieldName);
            if (!fileField2Location.containsKey(fileFieldName)){
                fileField2Location.put(fileFieldName, k);
                location2FileField.put(k,fileFieldName);
            }
            return;
        }
        if (hasTimePartLst.size()>0){
            //优先取第一个满足的
            Integer k = hasTimePartLst.get(0);
            // Reached only when no candidate holds both parts; a time-only column is still
            // preferred over the plain date column.
            String fileFieldName = bizDateOptionalFieldLocations.get(k);
            billField2FileFiled.put("transtime", fileFieldName);
            if (!fileField2Location.containsKey(fileFieldName)){
                fileField2Location.put(fileFieldName, k);
                location2FileField.put(k,fileFieldName);
            }
            return;
        }

    }

    /**
     * 首行数据的收支标识列不是收入或支出标识时，从可选的收支标识列中重新选择
     */
    private void adjustReceiptExpenditureFlagIfNeed(List<Map<Integer, String>> sourceDataRows){
        // Uses only the first data row. A flag column whose value is in the receipt or expenditure
        // list is kept. Otherwise the current column and every already-located column are removed
        // from the candidates, and the first remaining candidate holding a known flag value takes
        // over, including the stored position. If none does, the mapping stays, and
        // AssignFieldValue later reports the unknown flag.
        if (sourceDataRows.size()==0) return;
        Map<Integer, String> firstRow = sourceDataRows.get(0);
        if (firstRow==null) return;
        firstRow = preProcessDataRow(firstRow);
        //如果有两列都满足要求，替换掉默认选中的标识列。

        Map<Integer , String> receiptExpenditureFlagOptionalFieldLocations = null;
        if (optionalFieldLocation.containsKey("credit_debit_flag")){
            receiptExpenditureFlagOptionalFieldLocations = optionalFieldLocation.get("credit_debit_flag");
        }
        if (receiptExpenditureFlagOptionalFieldLocations==null){
            return;
        }
        if (billField2FileFiled.containsKey("credit_debit_flag")){
            String receiptExpenditureFlagFileField = billField2FileFiled.get("credit_debit_flag");
            if (receiptExpenditureFlagFileField!=null){
                Integer receiptExpenditureFlagFieldLocation =fileField2Location.get(receiptExpenditureFlagFileField) ;
                if (receiptExpenditureFlagFieldLocation!=null){
                    String receiptExpenditureFlagFileFieldValue = firstRow.get(receiptExpenditureFlagFieldLocation);
                    if (receiptFlagFileFieldNameList!=null && receiptFlagFileFieldNameList.contains(receiptExpenditureFlagFileFieldValue)){
                        return;
                    }
                    if (expenditureFlagFileFieldNameList!=null && expenditureFlagFileFieldNameList.contains(receiptExpenditureFlagFileFieldValue)){
                        return;
                    }
                    // The removal changes the candidate map held in optionalFieldLocation itself,
                    // not a copy.
                    receiptExpenditureFlagOptionalFieldLocations.remove(receiptExpenditureFlagFieldLocation);
                }
            }
            //去掉已经使用过的字段
            for (Integer pos : location2FileField.keySet().stream().collect(Collectors.toList())) {
                // The key set is copied into a list first, so removing from the candidate map
                // cannot disturb this loop. Columns already bound to other billfields are never
                // reused as the flag column.
                receiptExpenditureFlagOptionalFieldLocations.remove(pos);
            }

            for (Map.Entry<Integer, String> location2FileFieldName : receiptExpenditureFlagOptionalFieldLocations.entrySet()){
                String receiptExpenditureFlagFileFieldValue = firstRow.get(location2FileFieldName.getKey());
                if (
                        (   receiptFlagFileFieldNameList!=null && receiptFlagFileFieldNameList.contains(receiptExpenditureFlagFileFieldValue))
                                ||
                                ( expenditureFlagFileFieldNameList!=null && expenditureFlagFileFieldNameList.contains(receiptExpenditureFlagFileFieldValue))
                        ){
                    String fileFieldName = receiptExpenditureFlagOptionalFieldLocations.get(location2FileFieldName.getKey());
                    billField2FileFiled.put("credit_debit_flag", fileFieldName);
                    fileField2Location.put(fileFieldName,location2FileFieldName.getKey());
                    location2FileField.put(location2FileFieldName.getKey(),fileFieldName);
                    credit_debit_flag_pos = location2FileFieldName.getKey();
                    return;
                }
            }
        }
    }


    /**
     * 读取导入方案中每个业务字段对应的文件字段，文件字段用 ; 分割，去掉两头空格
     *
     */
    private void prepareData(){
        // Builds allPresetBillField2FileFields (billfield to candidate header names) and
        // requiredBillField from the scheme entries.
        DynamicObject importScheme = getImportScheme();
        if (importScheme==null) {
            throw new KDBizException(ResManager.loadKDString("未设置导入方案。",
                    "BankStatementAutoRecognize_6", "fi-cas-formplugin"));
        }
        DynamicObjectCollection entryentity = importScheme.getDynamicObjectCollection(ENTRY_ENTITY);

        for (DynamicObject dynamicObject : entryentity) {
            String billfield = dynamicObject.getString("billfield");
            List<String> allPossibleFileFields = new ArrayList<>(2);
            // Example: columnname ' Date ;;Txn Date' yields ['Date', 'Txn Date']; blank pieces are
            // dropped and the rest trimmed.
            String possibleFileFields = dynamicObject.getString("columnname");
            //支持文件字段 用分号分割  这里拆分并且去掉首尾的空格存放到list中
            List<String> fields = Arrays.stream(possibleFileFields.split(";")).filter(s -> !StringUtils.isBlank(s)).map(s -> s.trim()).collect(Collectors.toList());
            allPossibleFileFields.addAll(fields);
            // Each extra column name is trimmed and kept only when it is not numeric, so an entry
            // holding just digits adds no candidate.
            String possibleFileExtendField1 = dynamicObject.getString("columnname1");
            String possibleFileExtendField2 = dynamicObject.getString("columnname2");
            String possibleFileExtendField3 = dynamicObject.getString("columnname3");
            if (!StringUtils.isBlank(possibleFileExtendField1)){
                possibleFileExtendField1 = possibleFileExtendField1.trim();
                if (!kd.bos.util.StringUtils.isNumeric(possibleFileExtendField1)){
                    allPossibleFileFields.add(possibleFileExtendField1);
                }
            }
            if (!StringUtils.isBlank(possibleFileExtendField2)){
                possibleFileExtendField2 = possibleFileExtendField2.trim();
                if (!kd.bos.util.StringUtils.isNumeric(possibleFileExtendField2)){
                    allPossibleFileFields.add(possibleFileExtendField2);
                }
            }
            if (!StringUtils.isBlank(possibleFileExtendField3)){
                possibleFileExtendField3 = possibleFileExtendField3.trim();
                if (!kd.bos.util.StringUtils.isNumeric(possibleFileExtendField3)){
                    allPossibleFileFields.add(possibleFileExtendField3);
                }
            }
            if("1".equals(dynamicObject.getString("mustrecord"))){
                requiredBillField.add(billfield);
            }
            //系统会识别日期列，默认添加预选值
            if (billfield.equals("bizdate")){
                // bizdate, credit_or_debit and description each get one more built-in localized
                // header name from ResManager, added after the configured names.
                allPossibleFileFields.add(ResManager.loadKDString("交易\u2f47期", "BankStatementAutoRecognize_7", "fi-cas-formplugin"));
            }
            if (billfield.equals("credit_or_debit")){
                allPossibleFileFields.add(ResManager.loadKDString("交易\u2fa6额", "BankStatementAutoRecognize_8", "fi-cas-formplugin"));
            }
            if (billfield.equals("description")){
                allPossibleFileFields.add(ResManager.loadKDString("交易附\u2f94", "BankStatementAutoRecognize_9", "fi-cas-formplugin"));
            }
            // A billfield with no candidate names is left out of the map, so it can never be
            // matched in a header row.
            if (allPossibleFileFields.size()==0) continue;
            allPresetBillField2FileFields.put(billfield,allPossibleFileFields);
        }
        //如果没有配置需要识别的字段，默认至少要识别bizdate，即日期列。
        if (requiredBillField.size()==0){
            // Even with no entry marked as required, the header search still demands a date
            // column.
            requiredBillField.add("bizdate");
        }
    }


    /**
     *  {@link IBankStatementRecognizable}
     */
    @Override
    public boolean toDistinguishFileHead(BankStatementImportFileDataPage dataPage){
        // Rows are scanned from the top. Each non-empty cell, trimmed and cleaned of whitespace
        // and brackets, is compared with every billfield's cleaned candidate names, so one cell
        // can map to several billfields. The first row after which the stopping test holds becomes
        // the header row, and the row after it is where data starts.
        List<Map<Integer, String>> dataRows = dataPage.getDataRows();
        // prepareData runs on every call and rebuilds the candidate names from the current import
        // scheme before any matching.
        prepareData();
        AtomicBoolean hasAnyFileFieldInRow = new AtomicBoolean(false);
        //循环行数
        for (int i = 0; i < dataRows.size(); i++) {
            hasAnyFileFieldInRow.set(false);
            //每一行（模板中）
            Map<Integer, String> dataRow = dataRows.get(i);
            // An effectively final copy of the index, needed because the lambdas below read it.
            int row = i;
            //（模板中）行数据的每一列
            dataRow.forEach((col ,orginString)->{
                if (orginString==null || orginString.isEmpty()) return;
                //预处理，去除文件列首尾的空格
                String newFileFieldName =  StringUtils.leftTrimEscape(orginString.trim());
                if (EmptyUtil.isEmpty(newFileFieldName)) return;
                String cleanedNewFileField = cleanFieldName(newFileFieldName);
                Integer newFileFieldLocation = col;
                allPresetBillField2FileFields.forEach((billField,fileFields)->{
                    // credit_flag and debit_flag names are cell values of the flag column, not
                    // headers, so matching them here would bind the wrong column.
                    if (billField.equals("credit_flag") || billField.equals("debit_flag"))return; //跳过收入标识列及支出标志列的判断。
                    final boolean isMatched = fileFields.stream().anyMatch(fileField -> {
                        String cleanedFileField = cleanFieldName(fileField);
                        return cleanedFileField.equals(cleanedNewFileField);
                    });
                    if (isMatched) {
                        //金额列只有下一行数据可以转换为金额时才认定
                        if (billField2FileFiled.containsKey(billField)) {
                            // An amount or balance billfield accepts a column only when the first
                            // non-empty value below it converts to a number. A re-match of an
                            // already mapped amount billfield is also ignored when the header sits
                            // in the last row. A first match there is accepted, because
                            // isCurrencyColumn answers true beyond the last row.
                            if(billField.equals("creditamount")||billField.equals("debitamount")||billField.equals("balanceamt")){
                                //标题行在最后一行，说明没有数据行
                                if(row+1>=dataRows.size()) return;
                                if(!isCurrencyColumn(row+1,col,dataRows))
                                    return;
                            }
                            // A later match replaces an earlier one. Before the overwrite, the old
                            // column's position is freed unless another billfield still uses the
                            // same column name.
                            String oldFieldName = billField2FileFiled.get(billField);
                            removeOldLocationIfNotUsed(oldFieldName);
                        }else {
                            if(billField.equals("creditamount")||billField.equals("debitamount")||billField.equals("balanceamt")){
                                if(!isCurrencyColumn(row+1,col,dataRows))
                                    return;
                            }
                            if (location2FileField.containsKey(newFileFieldLocation)) {
                                //存在不只一个字段匹配同一列的情况。
                            }
                        }

                        // 保存起来，后续再继续比较，因为很可能同时满足多个
                        billField2FileFiled.put(billField, newFileFieldName);
                        // The stored name is the trimmed header text, not the cleaned form, so
                        // position lookups use the file's own spelling. Two columns with the same
                        // header text share one name key, and the later column's position replaces
                        // the earlier one.
                        location2FileField.put(newFileFieldLocation, newFileFieldName);
                        fileField2Location.put(newFileFieldName, newFileFieldLocation);
                        // Every column matching bizdate, credit_debit_flag or description is also
                        // kept as a candidate, across all scanned rows. checkOptionField later
                        // trims these candidates to the title row, and the adjust methods choose
                        // among them.
                        if (billField.equals("bizdate")){
                            //把有可能替换的日期字段名称放进去。
                            if (optionalFieldLocation.containsKey("bizdate")){
                                Map<Integer, String> optionalFieldLocation2FileField = optionalFieldLocation.get("bizdate");
                                if (optionalFieldLocation2FileField!=null){
                                    optionalFieldLocation2FileField.put(newFileFieldLocation,newFileFieldName);
                                }
                            }else{
                                Map<Integer, String> optionalFieldLocation2FileField = new HashMap<>();
                                optionalFieldLocation2FileField.put(newFileFieldLocation,newFileFieldName);
                                optionalFieldLocation.put("bizdate",optionalFieldLocation2FileField);
                            }
                        } else if (billField.equals("credit_debit_flag")) {
                            if (optionalFieldLocation.containsKey("credit_debit_flag")){
                                Map<Integer, String> optionalFieldLocation2FileField = optionalFieldLocation.get("credit_debit_flag");
                                if (optionalFieldLocation2FileField!=null){
                                    optionalFieldLocation2FileField.put(newFileFieldLocation,newFileFieldName);
                                }
                            }else{
                                Map<Integer, String> optionalFieldLocation2FileField = new HashMap<>();
                                optionalFieldLocation2FileField.put(newFileFieldLocation,newFileFieldName);
                                optionalFieldLocation.put("credit_debit_flag",optionalFieldLocation2FileField);
                            }
                        } else if (billField.equals("description")) {
                            if (optionalFieldLocation.containsKey("description")){
                                Map<Integer, String> optionalFieldLocation2FileField = optionalFieldLocation.get("description");
                                if (optionalFieldLocation2FileField!=null){
                                    optionalFieldLocation2FileField.put(newFileFieldLocation,newFileFieldName);
                                }
                            }else{
                                Map<Integer, String> optionalFieldLocation2FileField = new HashMap<>();
                                optionalFieldLocation2FileField.put(newFileFieldLocation,newFileFieldName);
                                optionalFieldLocation.put("description",optionalFieldLocation2FileField);
                            }
                        }

                        hasAnyFileFieldInRow.set(true);
                    }
                });
            });
            // After each row the stopping test below is applied to everything mapped so far. It
            // succeeds when all required billfields, a date candidate and a debit column are
            // present, or as soon as a credit column or a credit_or_debit column is mapped. The
            // last two conditions stand alone, so they end the scan even without a date column,
            // and checkFileHead then judges the layout.
            debitAmountFileFieldName = billField2FileFiled.get("debitamount");
            creditAmountFileFieldName = billField2FileFiled.get("creditamount");
            creditOrDebitFileFieldName = billField2FileFiled.get("credit_or_debit");
            //先判断关键字段，判断具体哪一行包含了关键字段。
            if ((billField2FileFiled.keySet().containsAll(requiredBillField)  && optionalFieldLocation.get("bizdate").size() >0 && billField2FileFiled.containsKey("debitamount"))
                    || (billField2FileFiled.containsKey("creditamount"))||(billField2FileFiled.containsKey("credit_or_debit"))){
                dataRowStart = i + 1; //标题行的下一行是数据的起始行
                return true;
            }
        }
        // No row qualified, so hasDataRow reports false.
        dataRowStart = -1;
        return false;
    }

    /**
     * The count is taken before the caller overwrites its own mapping, so that mapping is
     * included. A count of 1 means only the billfield being remapped used the name, and its
     * position entries are removed from both maps. Example: debitamount and creditamount both on
     * 'Amount' count 2, so moving debitamount leaves 'Amount' located for creditamount.
     */
    private void removeOldLocationIfNotUsed(String oldFieldName){
        if (StringUtils.isEmpty(oldFieldName))return;
        boolean isUsedByOnlyOne = billField2FileFiled.entrySet().stream().filter(k -> k.getValue().equals(oldFieldName)).count() <=1;
        if (isUsedByOnlyOne && fileField2Location.containsKey(oldFieldName)){
            Integer oldLocation = fileField2Location.get(oldFieldName);
            if (oldLocation != null && location2FileField.containsKey(oldLocation)) {
                location2FileField.remove(oldLocation);
            }
            fileField2Location.remove(oldFieldName);
        }
    }
    /**
     * Looks down the column from the given row for the first non-empty cell and reports whether
     * Convert.toBigDecimal turns it into a number. A start row past the end, or a column that is
     * empty all the way down, counts as numeric, so a header with no data below it is not
     * rejected. Example: a blank cell, then 'abc', gives false.
     */
    private Boolean isCurrencyColumn(int row,Integer col,List<Map<Integer, String>> dataRows){
        if (dataRows.size()-1 < row){
            return true;
        }
        //从指定行往下找第一个非空值，能转换为金额则认为是金额列
        for (int i = row; i< dataRows.size();++i){
            Map<Integer, String> rowData = dataRows.get(i);
            String s = rowData.get(col);
            if(StringUtils.isNotEmpty(s)){
                BigDecimal bigDecimal = Convert.toBigDecimal(s);
                if (bigDecimal==null ){
                    return false;
                }else {
                    //是金额列就不用再接着往下看了
                    return true;
                }
            }
        }
        return true;
    }

    @Override
    public AcctBankStatement toDistinguish(BankStatementImportFileDataPage dataPage) throws Exception {

        // A null page yields null without touching the state left by the previous run.
        if (dataPage==null) return null;
        //每次调用前，重置所有预计算的值。
        reset();
        //计算字段列号，每个Excel文件都必须执行且需要执行一次
        boolean isFindFileHead = toDistinguishFileHead(dataPage);
        // In this branch neither creditamount nor credit_or_debit was ever mapped, since either
        // one would have ended the header scan as found. checkFileHead therefore throws a message
        // naming the missing column, instead of the caller just getting null.
        if (!isFindFileHead) {
            checkFileHead();
            return null;
        }
        checkFileHead();

        if (!hasDataRow()){
            throw new KDBizException(ResManager.loadKDString("无法读取到数据行，请检查。",
                    "BankStatementAutoRecognize_11", "fi-cas-formplugin"));
        }
        // Candidates found outside the title row are dropped before the adjust methods choose
        // among them.
        checkOptionField(dataPage);
        // Every row after the header is treated as data. Trailing summary lines are not removed
        // here; AssignFieldValue's zero-amount rule and its catch decide what happens to them.
        List<Map<Integer, String>> sourceDataRows =dataPage.getDataRows().stream().skip(dataRowStart).collect(Collectors.toList());

        //自适应文件，检查是否需要调整日期列。
        adjustBizDateIfNeed(sourceDataRows);
        //有可能会调整日期列，需要在调整日期列以后执行
        adjustTransTimeIfNeed(sourceDataRows);

        // Runs after checkFileHead, which filled the receipt and expenditure value lists this
        // method matches against.
        adjustReceiptExpenditureFlagIfNeed(sourceDataRows);

        // Must precede the row loop, because AssignFieldValue reads the negative-value flag it
        // sets for a shared amount column.
        checkFileDataIfNeed(sourceDataRows);

        //字段列，也是可以返回的数据实体中的字段名称
        Set<String> columnMap = CreateDatasetColumnSet();
        List<Map<String, Object>> destDataset = new ArrayList<>(INITIAL_CAPACITY);
        // Each row is trimmed in place before conversion. The boolean returned by AssignFieldValue
        // is not used, so a failing row after the first is simply left out.
        for (int r=0;r<sourceDataRows.size();++r) {
            Map<Integer, String> sourceRowData = sourceDataRows.get(r);
            sourceRowData = preProcessDataRow(sourceRowData);
            AssignFieldValue(sourceRowData, columnMap, destDataset);
        }
        // Both post-steps need the whole dataset: sign handling depends on flags gathered from all
        // rows, and the month-first switch is applied to every row once any row calls for it.
        handleNegativeAmt(destDataset);
        verifyDateFormat(destDataset);
        AcctBankStatement acctBankStatement = new AcctBankStatement();
        acctBankStatement.setDataRows(destDataset);
        return acctBankStatement;
    }

    /**
     * 删除标题行中与可选字段名不一致的可选字段位置
     */
    private void checkOptionField(BankStatementImportFileDataPage dataPage){
        // The title row is the one just above the data. Each candidate column is kept only when
        // the title row has that column and its raw cell text contains the candidate name.
        // Example: a bizdate candidate recorded at column 2 from a summary line is removed when
        // the title row's column 2 holds different text.
        int titleRowIndex = dataRowStart - 1;
        List<Map<Integer, String>> dataRows = dataPage.getDataRows();
        if( dataRows == null || titleRowIndex < 0 || titleRowIndex >= dataRows.size()){
            return;
        }
        Map<Integer, String> titleColumnRow = dataRows.get(titleRowIndex);
        for (Map.Entry<String,Map<Integer, String>> optionFieldMap :
                optionalFieldLocation.entrySet()) {
            Iterator<Map.Entry<Integer, String>> optionFieldLocationIterator
                    = optionFieldMap.getValue().entrySet().iterator();
            while (optionFieldLocationIterator.hasNext()){
                Map.Entry<Integer, String> optionFieldLocation = optionFieldLocationIterator.next();
                if(titleColumnRow.containsKey(optionFieldLocation.getKey() )){
                    if(!titleColumnRow.get(optionFieldLocation.getKey()).contains(optionFieldLocation.getValue())){
                        optionFieldLocationIterator.remove();
                    }
                }else{
                    optionFieldLocationIterator.remove();
                }
            }
        }


    }
    private void handleNegativeAmt(List<Map<String, Object>> destDataset) {
        // Only separate debit and credit columns are handled here; with a shared column,
        // AssignFieldValue has already split the amounts by sign or by flag.
        if (!isCreditAndDebitInSameCol){
            //不在同一列
            if (!hasNegativeDebitAmt)
                isAllNegativeOnDebitSide =false;
            // isAllNegativeOnDebitSide stays true only when some debit was negative and no kept
            // row had a positive debit, meaning the file writes outflows as negatives. A negative
            // debit then becomes its absolute value, and a negative credit is copied into
            // debitamount as its absolute value. Example: debits -10 and -20 become 10 and 20.
            if (isAllNegativeOnDebitSide){
                for (Map<String, Object> rowData : destDataset) {
                    BigDecimal debitAmount = ((BigDecimal) rowData.get("debitamount"));
                    BigDecimal creditAmount = ((BigDecimal) rowData.get("creditamount"));
                    if (debitAmount!=null && debitAmount.compareTo(BigDecimal.ZERO) < 0 ){
                        rowData.put("debitamount",debitAmount.abs());
                        continue;
                    }
                    if (creditAmount!=null && creditAmount.compareTo(BigDecimal.ZERO) < 0 ){
                        rowData.put("debitamount",creditAmount.abs());
                        rowData.put("creditamount",BigDecimal.ZERO);
                    }
                }
            }else{
                // With mixed signs, a negative amount moves to the other side as a positive value
                // and its own side is set to zero. Example: debit -50 becomes credit 50 and debit
                // 0; credit -80 becomes debit 80 and credit 0.
                if (hasNegativeDebitAmt || hasNegativeCreditAmt ){
                    for (Map<String, Object> rowData : destDataset) {
                        BigDecimal debitAmount = ((BigDecimal) rowData.get("debitamount"));
                        BigDecimal creditAmount = ((BigDecimal) rowData.get("creditamount"));
                        if (debitAmount!=null && debitAmount.compareTo(BigDecimal.ZERO) < 0 ){
                            //借方金额为负数时，转为贷方金额
                            rowData.put("creditamount",debitAmount.abs());
                            rowData.put("debitamount",BigDecimal.ZERO);
                            continue;
                        }
                        if (creditAmount!=null && creditAmount.compareTo(BigDecimal.ZERO) < 0 ){
                            rowData.put("creditamount",BigDecimal.ZERO);
                            rowData.put("debitamount",creditAmount.abs());
                        }
                    }
                }
            }
        }
    }

    private void verifyDateFormat(List<Map<String, Object>> destDataset) {
        // If any row's parsed bizdate is not day-first, every such row is switched to month-first
        // and checked again, and the first row failing that check aborts the import with an error.
        // Rows already day-first keep their parse.
        boolean isMonthFirst = destDataset.stream().anyMatch(row -> {
            DateTimeParserResult dateTimeParserResult = (DateTimeParserResult)row.get("bizdate");
            if (dateTimeParserResult!=null && !dateTimeParserResult.getDatePart().isDayFirst()){
                return true;
            }
            return false;
        });
        if (isMonthFirst){
            destDataset.forEach(row -> {
                DateTimeParserResult dateTimeParserResult = (DateTimeParserResult)row.get("bizdate");
                if (dateTimeParserResult!=null && !dateTimeParserResult.getDatePart().isDayFirst()){
                    dateTimeParserResult.getDatePart().setMonthFirst();
                    if (!dateTimeParserResult.getDatePart().check()){
                        throw new KDBizException(ResManager.loadKDString("存在非法的日期格式。",
                                "BankStatementAutoRecognize_12", "fi-cas-formplugin"));
                    }
                }
            });
        }
    }

    private void checkFileDataIfNeed(List<Map<Integer, String>> sourceDataRows) {
        // Reset on every call so a previous file's result does not carry over. With a shared
        // column, every convertible value in it is scanned, and a single negative makes
        // AssignFieldValue use the sign rule instead of the flag column for all rows. Values that
        // do not convert are ignored here and rejected later during assignment.
        hasNegativeIfCreditAndDebitInSameCol = false;
        if (isCreditAndDebitInSameCol){
            Integer pos= fileField2Location.get(creditAndDebitFileFieldName);
            String fieldName = creditAndDebitFileFieldName;
            for (int i = 0; i < sourceDataRows.size(); i++) {
                Map<Integer, String> rowMap = sourceDataRows.get(i);
                if (rowMap.containsKey(pos)){
                    BigDecimal debitAmount = Convert.toBigDecimal(rowMap.get(pos));
                    if (debitAmount!=null){
                        if (debitAmount.compareTo(BigDecimal.ZERO) <0){
                            hasNegativeIfCreditAndDebitInSameCol = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Fixes which billfields every output row carries. As a HashSet its iteration order is
     * unspecified, which is why the bizdate and transtime branches of AssignFieldValue each cope
     * with the other being handled before or after them. credit_or_debit, credit_debit_flag,
     * payer, payee, currency and accountbank are not in it and are read elsewhere.
     */
    private Set<String> CreateDatasetColumnSet() {
        Set<String> columnSet = new HashSet<>(INITIAL_CAPACITY);
        columnSet.add("settlementtype");//结算方式
        columnSet.add("bizdate");//交易日期
        columnSet.add("description");//摘要
        columnSet.add("debitamount");//借方金额
        columnSet.add("creditamount");//贷方金额
        columnSet.add("balanceamt");//余额
        columnSet.add("oppunitname"); //对方户名
        columnSet.add("oppbank"); //对方银行
        columnSet.add("oppaccountnumber");//对方账号
        columnSet.add("settlementnumber");//结算号
        columnSet.add("bankcheckflag");//银行对账标志
        columnSet.add("bankvouvherno");//凭证号
        columnSet.add("sequencenumber");//流水号
        columnSet.add("cashier");//柜员号
        columnSet.add("tradenumber");
        columnSet.add("ratesdate");//汇率日期
        columnSet.add("transtime");//交易时间
        columnSet.add("use");//用途
        columnSet.add("postscript");//附言
        columnSet.add("note");//备注
        return columnSet;
    }

    private Boolean AssignFieldValue(Map<Integer, String> sourceRowData,  Set<String> columnMap, List<Map<String, Object>> destDataset) {
        // Amounts are gathered in AtomicReference holders because the lambda below cannot assign
        // local variables. Both start at zero, so an unmapped side counts as zero.
        Map<String, Object> newRow = new HashMap<>();
        AtomicReference<BigDecimal> debitAmount = new AtomicReference<>(BigDecimal.valueOf(0.00));
        AtomicReference<BigDecimal> creditAmount = new AtomicReference<>(BigDecimal.valueOf(0.00));
        boolean canContinue = true;
        try {
            columnMap.forEach(billField -> {
                // Unmapped billfields still get a null entry, so every row exposes the same keys.
                if (!billField2FileFiled.containsKey(billField)){
                    newRow.put(billField,null);
                    return;
                }
                String fileFieldName = billField2FileFiled.get(billField);
                Integer pos = fileField2Location.get(fileFieldName);
                String fieldValue = sourceRowData.get(pos);
                if (billField.equals("debitamount")||billField.equals("creditamount")||billField.equals("credit_or_debit")){
                    // With a shared column, debitamount and creditamount both resolve to it and
                    // parse the same cell, so the holders are set twice to the same values. If any
                    // value in the column was negative, the sign decides: -300 gives debit 300 and
                    // 500 gives credit 500. Otherwise the flag column decides, and with no receipt
                    // values configured every amount counts as credit.
                    if (isCreditAndDebitInSameCol){
                        if (creditAndDebitFileFieldName.equals(fileFieldName)){
                            BigDecimal debitOrCreditAmount = Convert.toBigDecimal(fieldValue);
                            if (debitOrCreditAmount == null) {
                                throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”列存在不能转换为金额的值：%2$s。","BankStatementAutoRecognize_14", "fi-cas-formplugin"), fileFieldName,fieldValue));
                            }
                            if (hasNegativeIfCreditAndDebitInSameCol ) {
                                //收支列中存在负数,负数表示支出,也就是借方
                                if(debitOrCreditAmount.compareTo(BigDecimal.ZERO )<0){
                                    debitAmount.set(debitOrCreditAmount.abs());
                                }else{
                                    creditAmount.set(debitOrCreditAmount);
                                }
                            }else {
                                //借方金额与贷方金额在同一列，按收支标识判断
                                if (receiptFlagFileFieldNameList.size()>0){
                                    // The position comes from checkFileHead or from
                                    // adjustReceiptExpenditureFlagIfNeed; a flag value that is in
                                    // neither list aborts this row.
                                    Integer credit_debit_flag_pos = this.credit_debit_flag_pos;
                                    String credit_debit_flag_val = sourceRowData.get(credit_debit_flag_pos);
                                    if (receiptFlagFileFieldNameList.contains(credit_debit_flag_val)){
                                        //收入
                                        creditAmount.set(debitOrCreditAmount);
                                    }else if(expenditureFlagFileFieldNameList.contains(credit_debit_flag_val)) {
                                        //支出
                                        debitAmount.set(debitOrCreditAmount);
                                    }else{
                                        throw new KDBizException(String.format(ResManager.loadKDString("存在不可识别的“收入标识列”或“支出标识列”：“%1$s”，请检查。",
                                                "BankStatementAutoRecognize_13", "fi-cas-formplugin"), credit_debit_flag_val ));
                                    }
                                }else{
                                    creditAmount.set(debitOrCreditAmount);
                                }
                            }
                        }
                    }else{
                        // With separate columns, each side must convert on its own. A cell that
                        // Convert.toBigDecimal cannot turn into a number throws, and the outer
                        // catch turns that into a skipped row unless it is the first row.
                        if (billField.equalsIgnoreCase("debitamount")){
                            BigDecimal debitAmt =Convert.toBigDecimal(fieldValue);
                            if (debitAmt==null) {
                                fileFieldName = billField2FileFiled.get("debitamount");
                                throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”列存在不能转换为金额的值：%2$s。","BankStatementAutoRecognize_14", "fi-cas-formplugin"), fileFieldName,fieldValue));
                            }
                            debitAmount.set(debitAmt);
                        }else if(billField.equalsIgnoreCase("creditamount")){
                            BigDecimal creditAmt =Convert.toBigDecimal(fieldValue);
                            if (creditAmt==null){
                                fileFieldName = billField2FileFiled.get("creditamount");
                                throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”列存在不能转换为金额的值：%2$s。","BankStatementAutoRecognize_14", "fi-cas-formplugin"), fileFieldName,fieldValue));
                            }
                            creditAmount.set(creditAmt);
                        }
                    }
                }else if (billField.equalsIgnoreCase("bizdate")) {
                    try {
                        // A date that fails to parse throws, and the surrounding catch rethrows it
                        // with the same message. If transtime was handled earlier, a time-only
                        // transtime borrows this date part, and a null transtime is replaced by
                        // this very object. In that case later changes to its date part show under
                        // both keys.
                        DateTimeParserResult dateTimeParserResult = DatetimeConvert.toDatetime(fieldValue,true);
                        fileFieldName = billField2FileFiled.get("bizdate");
                        if (dateTimeParserResult ==null){
                            throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”列存在不能转换为日期的值：%2$s。","BankStatementAutoRecognize_15", "fi-cas-formplugin"), fileFieldName,fieldValue));
                        }
                        newRow.put(billField,dateTimeParserResult);
                        if (newRow.containsKey("transtime") ){
                            DateTimeParserResult transTime = (DateTimeParserResult) newRow.get("transtime");
                            if (transTime!=null){
                                if(!transTime.isHasDatePart())
                                    transTime.setDatePart(dateTimeParserResult.getDatePart());
                            }else{
                                newRow.put("transtime",dateTimeParserResult);
                            }
                        }

                    } catch (Exception e) {
                        throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”列存在不能转换为日期的值：%2$s。","BankStatementAutoRecognize_15", "fi-cas-formplugin"), fileFieldName,fieldValue));
                    }
                }
                else if (billField.equalsIgnoreCase("balanceamt")){
                    //如果存在非数字 抛错
                    BigDecimal balanceAmt = Convert.toBigDecimal(fieldValue);
                    // A non-numeric balance throws, so balanceamt always holds a number when the
                    // column is mapped. toOrder relies on this when it casts and compares
                    // balances.
                    if (balanceAmt == null){
                        fileFieldName = billField2FileFiled.get("balanceamt");
                        throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”列存在不能转换为金额的值：%2$s。","BankStatementAutoRecognize_14", "fi-cas-formplugin"), fileFieldName,fieldValue));
                    }
                    newRow.put("balanceamt",balanceAmt);
                } else if (billField.equalsIgnoreCase("ratesdate")) {
                    try {
                        // A null parse result is stored as it is; only an exception from the
                        // parser stops the row.
                        DateTimeParserResult dateTimeParserResult = DatetimeConvert.toDatetime(fieldValue,true);
                        newRow.put(billField,dateTimeParserResult);
                    } catch (Exception e) {
                        fileFieldName = billField2FileFiled.get("ratesdate");
                        throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”列存在不能转换为日期的值：%2$s。","BankStatementAutoRecognize_15", "fi-cas-formplugin"), fileFieldName,fieldValue));
                    }
                } else if (billField.equalsIgnoreCase("transtime")) {
                    // transtime never stops the row, because parse errors are swallowed. A
                    // time-only value borrows the bizdate date part when bizdate is already in
                    // newRow. An unusable value falls back to the bizdate object itself, or to
                    // null if bizdate has not been handled yet; the bizdate branch then fills it
                    // in later.
                    DateTimeParserResult transTime = null;
                    try {
                        transTime = DatetimeConvert.toDatetime(fieldValue,true);
                    } catch (Exception e){
                       //ignore
                    }
                    if (transTime!=null){
                        if (!transTime.isHasDatePart()){
                            if (newRow.containsKey("bizdate") ){
                                DateTimeParserResult bizDate = (DateTimeParserResult)newRow.get("bizdate");
                                transTime.setDatePart(bizDate.getDatePart());
                            }
                        }
                        newRow.put(billField,transTime);
                    }else{
                        if (newRow.containsKey("bizdate") ){
                            DateTimeParserResult bizDate = (DateTimeParserResult)newRow.get("bizdate");
                            newRow.put(billField,bizDate);
                        }else{
                            newRow.put(billField,null);
                        }
                    }

                }
                else if (billField.equalsIgnoreCase("description")) {
                    //合并所有摘要列的值
                    Map<Integer, String> descLocation2FileField = optionalFieldLocation.get("description");
                    // Values from every description candidate column are merged. The HashSet drops
                    // repeated text, so two columns both holding 'Salary' give 'Salary', and the
                    // joined order is unspecified. The result is cut to MAXREMARKLENGTH
                    // characters.
                    Set<String> remarkSet = new HashSet<String>(10);
                    for (Map.Entry<Integer, String> location2FileFieldEntry : descLocation2FileField.entrySet()){
                        String descriptionVal = sourceRowData.get(location2FileFieldEntry.getKey());
                        if (!StringUtils.isEmpty(descriptionVal)){
                            remarkSet.add(descriptionVal);
                        }
                    }
                    String remark = String.join(" ",remarkSet);
                    if (remark.length() > MAXREMARKLENGTH){
                        newRow.put(billField,remark.substring(0,MAXREMARKLENGTH));
                    }
                    else{
                        newRow.put(billField,remark);
                    }
                }  else{
                    // Every other billfield is copied as the trimmed cell text.
                    newRow.put(billField,fieldValue);
                }
            });
        } catch (Exception e) {
            // Any failure while converting aborts just this row. Once at least one row has been
            // collected, the method returns false and the row is left out, so trailing lines that
            // do not parse disappear. On the very first data row the failure is rethrown wrapped
            // in RuntimeException and ends the import.
            if (destDataset.size()>0){
                canContinue = false;
                return canContinue;
            }else{
                throw new RuntimeException(e);
            }
        }
        // Counterparty accounts taken directly from their column are remembered so
        // toDistinguishBankAcct will not take one of them for the own account.
        if (isTargetAccountInSameCol){
            collectOppAccountNumber( (String)newRow.get("oppaccountnumber"));
        }
        // Rows whose two amounts are both zero are dropped before they can affect the sign flags,
        // the counterparty fields or the balance comparison.
        if (debitAmount.get().compareTo(BigDecimal.ZERO)==0 && creditAmount.get().compareTo(BigDecimal.ZERO)==0){
            return false;
        }
        // These flags summarise all kept rows for handleNegativeAmt: any negative debit, any
        // negative credit, and whether some debit was positive.
        if (debitAmount.get().compareTo(BigDecimal.ZERO)<0)
            hasNegativeDebitAmt = true;
        if (debitAmount.get().compareTo(BigDecimal.ZERO) >0)
            isAllNegativeOnDebitSide = false;

        if (creditAmount.get().compareTo(BigDecimal.ZERO)<0)
            hasNegativeCreditAmt = true;

        newRow.put("debitamount",debitAmount.get());
        newRow.put("creditamount",creditAmount.get());



        String oppUnitName = "";
        String oppAccountNumber ="";
        String oppBank = "";
        String fileFieldName ="";
        Integer pos = -1;
        // Direction comes from the credit amount. A positive credit is a receipt, so the payer is
        // the counterparty and the payee account is taken as the own account; otherwise the roles
        // swap. Each name, bank or account pair is used only when both its payer and payee
        // billfields are mapped, and ourAccountNumber is overwritten on every such row, so the
        // last one wins.
        if(!isTargetAccountInSameCol) {
            //根据付款方、收款方列解析对方单位、对方银行、对方账号及本方账号
            if (creditAmount.get().compareTo(BigDecimal.ZERO) > 0) {
                //收入时，付款方为对方单位

                if (billField2FileFiled.containsKey("payername") && billField2FileFiled.containsKey("payeeName")) {
                    fileFieldName = billField2FileFiled.get("payername");
                    pos = fileField2Location.get(fileFieldName);
                    oppUnitName = sourceRowData.get(pos);
                }
                if (billField2FileFiled.containsKey("payerbank") && billField2FileFiled.containsKey("payeebank")) {
                    fileFieldName = billField2FileFiled.get("payerbank");
                    pos = fileField2Location.get(fileFieldName);
                    oppBank = sourceRowData.get(pos);
                }
                if (billField2FileFiled.containsKey("payeraccountnumber") && billField2FileFiled.containsKey("payeeaccountnumber")) {
                    fileFieldName = billField2FileFiled.get("payeraccountnumber");
                    pos = fileField2Location.get(fileFieldName);
                    oppAccountNumber = sourceRowData.get(pos);

                    fileFieldName = billField2FileFiled.get("payeeaccountnumber");
                    pos = fileField2Location.get(fileFieldName);
                    ourAccountNumber = sourceRowData.get(pos);
                }

            } else {
                //支出时，收款方为对方单位
                if (billField2FileFiled.containsKey("payername") && billField2FileFiled.containsKey("payeeName")) {
                    fileFieldName = billField2FileFiled.get("payeeName");
                    pos = fileField2Location.get(fileFieldName);
                    oppUnitName = sourceRowData.get(pos);
                }
                if (billField2FileFiled.containsKey("payerbank") && billField2FileFiled.containsKey("payeebank")) {
                    fileFieldName = billField2FileFiled.get("payeebank");
                    pos = fileField2Location.get(fileFieldName);
                    oppBank = sourceRowData.get(pos);
                }
                if (billField2FileFiled.containsKey("payeraccountnumber") && billField2FileFiled.containsKey("payeeaccountnumber")) {
                    fileFieldName = billField2FileFiled.get("payeeaccountnumber");
                    pos = fileField2Location.get(fileFieldName);
                    oppAccountNumber = sourceRowData.get(pos);

                    fileFieldName = billField2FileFiled.get("payeraccountnumber");
                    pos = fileField2Location.get(fileFieldName);
                    ourAccountNumber = sourceRowData.get(pos);
                }
            }

            // Values not resolved above are stored as empty strings, replacing the nulls set
            // earlier for unmapped billfields.
            newRow.put("oppbank", oppBank);
            newRow.put("oppunitname", oppUnitName);
            newRow.put("oppaccountnumber", oppAccountNumber);
        }
        //对手银行账号
        if(!isTargetAccountInSameCol) {
            collectOppAccountNumber((String) newRow.get("oppaccountnumber"));
        }
        // A row whose non-zero balance equals the previous row's non-zero balance is treated as a
        // repeat and left out. Example: balances 1000.00 then 1000.00 skip the second row, while 0
        // then 0 keep both. The previous balance is updated even when the current row is skipped.
        if(billField2FileFiled.containsKey("balanceamt")){
            //本行余额与前一行的余额相等（且都不为零）时，不添加本行
            boolean isBalanceAmtChanged = true;
            curRowBlanceAmt = (BigDecimal) newRow.get("balanceamt");
            if (preRowBlanceAmt!=null && curRowBlanceAmt!=null
                    && preRowBlanceAmt.compareTo(BigDecimal.ZERO)!=0
                    && curRowBlanceAmt.compareTo(BigDecimal.ZERO)!=0
                    && (preRowBlanceAmt.compareTo(curRowBlanceAmt))==0
            ){
                isBalanceAmtChanged = false;
            }
            preRowBlanceAmt = curRowBlanceAmt;
            if (!isBalanceAmtChanged){
                return canContinue;
            }
        }
        destDataset.add(newRow);
        return canContinue;
    }


    @Override
    public DynamicObject toDistinguishBankAcct(BankStatementImportFileDataPage dataPage ) {
        // Sources are tried in a fixed order, and the first one that names a key of getBankAccts
        // is returned. The order is: the own account derived from payer and payee columns, header
        // rows as written, header rows with spaces removed, the data page name, the file's short
        // name, and finally the first data row's accountbank column. Each success also attempts
        // currency recognition; null means no source matched.
        String  resultBankAcct="", bankAcctFromHead="" ,bankAcctFromDataPageName="" ,bankAcctFromFileName="";
        List<String> bankAccts = new ArrayList<>(getBankAccts().keySet());
        logger.info("toDistinguishBankAcct bankAccts.size :{}" ,bankAccts.size() );
        logger.info("toDistinguishBankAcct bankAccts :"+JSON.toJSONString(bankAccts));
        logger.info("toDistinguishBankAcct dataRowStart :{}" ,dataRowStart);
        // getBankAcctFromHead passes dataRowStart to Stream.limit, which rejects a negative size,
        // so this first header search runs only after a header row was found.
        if (-1 != dataRowStart){
            bankAcctFromHead = getBankAcctFromHead(dataPage, bankAcctFromHead, bankAccts,false);
        }
        // ourAccountNumber is filled by AssignFieldValue during toDistinguish, which therefore has
        // to run first.
        if (StringUtils.isNotEmpty(ourAccountNumber)){
            resultBankAcct = ourAccountNumber;
            if (getBankAccts().containsKey(resultBankAcct)){
                recognizeCurrencyFromDetailRow(dataPage, getBankAccts().get(resultBankAcct));
                return getBankAccts().get(resultBankAcct);
            }else{
                resultBankAcct = "";
            }
        }

        logger.info("toDistinguishBankAcct bankAcctFromHead :{}" ,bankAcctFromHead);
        if (StringUtils.isEmpty(resultBankAcct) && StringUtils.isNotEmpty(bankAcctFromHead)){
            resultBankAcct = bankAcctFromHead;
            if (getBankAccts().containsKey(resultBankAcct)){
                //识别币别
                recognizeCurrencyFromDetailRow(dataPage, getBankAccts().get(resultBankAcct));
                return getBankAccts().get(resultBankAcct);
            }else{
                resultBankAcct = "";
            }
        }else if (StringUtils.isEmpty(resultBankAcct) && StringUtils.isEmpty(bankAcctFromHead) && -1 != dataRowStart){
            //清除空格后再次识别
            bankAcctFromHead = getBankAcctFromHead(dataPage, bankAcctFromHead, bankAccts,true);
            resultBankAcct = bankAcctFromHead;
            if (getBankAccts().containsKey(resultBankAcct)){
                recognizeCurrencyFromDetailRow(dataPage, getBankAccts().get(resultBankAcct));
                return getBankAccts().get(resultBankAcct);
            }else{
                resultBankAcct = "";
            }
        }

        // The data page name is tried as an exact account key.
        bankAcctFromDataPageName =  dataPage.getDataPageName();

        logger.info("toDistinguishBankAcct bankAcctFromDataPageName :{}" ,bankAcctFromDataPageName);
        if (StringUtils.isEmpty(resultBankAcct) && StringUtils.isNotEmpty(bankAcctFromDataPageName)){
            resultBankAcct = bankAcctFromDataPageName;
            if (getBankAccts().containsKey(resultBankAcct)){
                recognizeCurrencyFromDetailRow(dataPage, getBankAccts().get(resultBankAcct));
                return getBankAccts().get(resultBankAcct);
            }else{
                resultBankAcct = "";
            }
        }

        // StringUtils.getShortName gives the file-name form compared here, again as an exact key.
        bankAcctFromFileName =  StringUtils.getShortName(dataPage.getFileName());

        if (StringUtils.isEmpty(resultBankAcct) && StringUtils.isNotEmpty(bankAcctFromFileName)){
            resultBankAcct = bankAcctFromFileName;
            if (getBankAccts().containsKey(resultBankAcct)){
                recognizeCurrencyFromDetailRow(dataPage, getBankAccts().get(resultBankAcct));
                return getBankAccts().get(resultBankAcct);
            }else{
                resultBankAcct = "";
            }
        }

        // Last resort, and only with a header row. The first data row's accountbank cell is
        // matched exactly first, then by cleaned form against each key. It is rejected outright
        // when its cleaned form equals a counterparty account seen in the data. Example: a cell
        // 'AB 12-34' matches the key 'AB12-34'.
        if (StringUtils.isEmpty(resultBankAcct) && dataRowStart > 0) {
            // 从首个数据行的accountbank列匹配银行账户
            List<Map<Integer, String>> dataRows = dataPage.getDataRows();
            if (dataRows.size() > dataRowStart) {
                Map<Integer, String> firstDataRow = preProcessDataRow(dataRows.get(dataRowStart));
                String accountBankField = billField2FileFiled.get("accountbank");
                if (StringUtils.isNotEmpty(accountBankField)) {
                    Integer accountBankPos = fileField2Location.get(accountBankField);
                    if (accountBankPos != null) {
                        String accountBankValue = firstDataRow.get(accountBankPos);
                        if (StringUtils.isNotEmpty(accountBankValue)) {
                            String cleanedAccountBankValue = cleanBankAccount(accountBankValue);
                            if (!oppAccountNumbers.contains(cleanedAccountBankValue)) {
                                String matchedBankAcct = null;
                                if (getBankAccts().containsKey(accountBankValue)) {
                                    matchedBankAcct = accountBankValue;
                                } else if (StringUtils.isNotEmpty(cleanedAccountBankValue)) {
                                    for (String bankAcct : getBankAccts().keySet()) {
                                        if (cleanedAccountBankValue.equals(cleanBankAccount(bankAcct))) {
                                            matchedBankAcct = bankAcct;
                                            break;
                                        }
                                    }
                                }
                                if (matchedBankAcct != null) {
                                    DynamicObject bankAcct = getBankAccts().get(matchedBankAcct);
                                    recognizeCurrencyFromDetailRow(dataPage, bankAcct);
                                    return bankAcct;
                                }
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * 识别币别
     * 1. 优先从标题行识别币别（支持前缀格式如"币别:人民币"或单独列格式如"币别" | "人民币"）
     * 2. 标题行未找到时，从首个数据行的币别列识别
     */
    private void recognizeCurrencyFromDetailRow(BankStatementImportFileDataPage dataPage, DynamicObject bankAcct) {
        // Needs a header row. Header rows are searched first for a labelled currency, then the
        // first data row's currency column. recognizedCurrency is set only on a match; otherwise
        // it keeps the value reset gave it.
        if (dataRowStart <= 0 || bankAcct == null) {
            return;
        }
        
        // 优先尝试从标题行识别币别（兼容带前缀的单元格和单独列格式）
        String currencyValue = getCurrencyValueFromHeader(dataPage);
        
        // 如果从标题行未找到，尝试从数据行识别
        if (StringUtils.isEmpty(currencyValue)) {
            currencyValue = getCurrencyValueFromDetailRow(dataPage);
        }
        
        if (StringUtils.isEmpty(currencyValue)) {
            return;
        }
        
        // 匹配币别
        matchCurrency(currencyValue, bankAcct);
    }
    
    /**
     * 从数据行获取币别值
     */
    private String getCurrencyValueFromDetailRow(BankStatementImportFileDataPage dataPage) {
        // 获取币别字段的文件字段名
        String currencyField = billField2FileFiled.get("currency");
        // Reads only the first data row, and returns null when no currency column was mapped,
        // located or filled.
        if (StringUtils.isEmpty(currencyField)) {
            return null;
        }
        
        // 获取币别字段对应的列位置
        Integer currencyPos = fileField2Location.get(currencyField);
        if (currencyPos == null) {
            return null;
        }
        
        // 从数据行获取第一行数据中的币别值
        List<Map<Integer, String>> dataRows = dataPage.getDataRows();
        if (dataRows.size() <= dataRowStart) {
            return null;
        }
        
        Map<Integer, String> firstDataRow = dataRows.get(dataRowStart);
        firstDataRow = preProcessDataRow(firstDataRow);
        
        String currencyValue = firstDataRow.get(currencyPos);
        return StringUtils.isEmpty(currencyValue) ? null : currencyValue;
    }
    
    /**
     * 从标题行获取币别值
     * 支持两种格式：
     * 1. 同一单元格内包含前缀：如"币别:人民币"或"币别：人民币"
     * 2. 单独列格式：如"币别" | "人民币"
     */
    private String getCurrencyValueFromHeader(BankStatementImportFileDataPage dataPage) {
        // 获取预设的币别字段名称列表
        List<String> presetCurrencyFields = allPresetBillField2FileFields.get("currency");
        // Needs the currency entry's candidate names. All rows above the data, the title row
        // included, are scanned by ascending column number.
        if (presetCurrencyFields == null || presetCurrencyFields.isEmpty()) {
            return null;
        }
        
        List<Map<Integer, String>> dataRows = dataPage.getDataRows();
        // 只检查标题行范围内的行（从第0行到dataRowStart之前）
        for (int i = 0; i < dataRowStart && i < dataRows.size(); i++) {
            Map<Integer, String> headerRow = dataRows.get(i);
            
            // 按列号排序，以便检查相邻列
            List<Integer> sortedCols = new ArrayList<>(headerRow.keySet());
            // Column numbers are sorted so that neighbouring columns can be found, whatever order
            // the row map keeps.
            Collections.sort(sortedCols);
            
            for (int j = 0; j < sortedCols.size(); j++) {
                String cellValue = headerRow.get(sortedCols.get(j));
                if (StringUtils.isEmpty(cellValue)) {
                    continue;
                }
                
                String trimmedValue = cellValue.trim();
                
                // 格式1：检查是否包含前缀（冒号或中文冒号）
                if (trimmedValue.indexOf(':') >= 0 || trimmedValue.indexOf('：') >= 0) {
                    // 提取冒号后面的值
                    String[] parts = trimmedValue.split("[:：]", 2);
                    // Here label and value share one cell, split at the first ASCII or full-width
                    // colon. Example: 'Currency: USD' with 'Currency' configured returns 'USD'. A
                    // blank after the colon passes the isNotEmpty test on the untrimmed part but
                    // returns an empty string, which the caller treats as not found.
                    if (parts.length == 2) {
                        String label = parts[0].trim();
                        String value = parts[1].trim();
                        
                        // 检查标签是否是币别相关
                        if (isCurrencyLabel(label, presetCurrencyFields)) {
                            // 如果值不为空，直接返回
                            if (StringUtils.isNotEmpty(parts[1])) {
                                return value;
                            }
                        }
                    }
                }
                
                // 格式2：检查当前单元格是否是币别标签，且下一个单元格有值
                if (isCurrencyLabel(trimmedValue, presetCurrencyFields)) {
                    // 检查下一个相邻列是否有值
                    if (j + 1 < sortedCols.size()) {
                        // Label and value in neighbouring cells: the value must sit in the next
                        // column number, not merely the next non-empty one. A label in column 4
                        // therefore pairs only with column 5.
                        Integer nextCol = sortedCols.get(j + 1);
                        // 确保是相邻列（列号连续）
                        if (nextCol == sortedCols.get(j) + 1) {
                            String nextCellValue = headerRow.get(nextCol);
                            if (StringUtils.isNotEmpty(nextCellValue)) {
                                return nextCellValue.trim();
                            }
                        }
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * 判断标签是否是币别相关标签
     */
    private boolean isCurrencyLabel(String label, List<String> presetCurrencyFields) {
        // The label must exactly and case-sensitively equal a configured name, without the
        // whitespace and bracket cleaning used for header matching, or be the word currency in any
        // case.
        if (StringUtils.isEmpty(label)) {
            return false;
        }
        // 检查是否包含在预设字段列表中
        if (presetCurrencyFields.contains(label)) {
            return true;
        }
        // 也检查是否等于"currency"关键字
        return "currency".equalsIgnoreCase(label);
    }
    
    /**
     * 匹配币别代码或币别名称
     */
    private void matchCurrency(String currencyValue, DynamicObject bankAcct) {
        // Looks in the chosen account's currency collection, whose entries hold the currency under
        // fbasedataid. The value must equal a currency number or name exactly, and the first match
        // wins. No match, or a collection EmptyUtil counts as empty, leaves recognizedCurrency
        // unchanged.
        DynamicObjectCollection currencyCollect = bankAcct.getDynamicObjectCollection("currency");
        if (!EmptyUtil.isNoEmpty(currencyCollect)) {
            return;
        }
        
        // 遍历币别集合，匹配币别代码或币别名称
        for (DynamicObject currencyObj : currencyCollect) {
            DynamicObject baseCurrency = currencyObj.getDynamicObject("fbasedataid");
            if (baseCurrency == null) {
                continue;
            }
            
            String currencyCode = baseCurrency.getString("number");
            String currencyName = baseCurrency.getString("name");
            
            // 精确匹配币别代码或币别名称
            if (currencyValue.equals(currencyCode) || currencyValue.equals(currencyName)) {
                this.recognizedCurrency = baseCurrency;
                return;
            }
        }
    }

    /**
     * 从数据行之前的表头行中识别银行账号
     */

    private String getBankAcctFromHead(BankStatementImportFileDataPage dataPage, String bankAcctFromHead, List<String> bankAccts, boolean clearEmptyStr) {
        // Only rows above the data start are searched, and the first row containing any account
        // wins. Within a row, each account is tried in list order: a cell equal to it, the value
        // after a label, that value with trailing Chinese text stripped, a whole cell with
        // trailing Chinese text stripped, and with clearEmptyStr the cleaned forms. With no match
        // the incoming bankAcctFromHead comes back unchanged.
        List<Map<Integer, String>> summaryData = dataPage.getDataRows().stream().limit(dataRowStart).collect(Collectors.toList());
        logger.info("toDistinguishBankAcct summaryData :{}" ,summaryData);
        if (summaryData.size()>0){
            boolean isFind = false;
            //表头可能为多行，匹配能够找到银行账号为止
            for (int i = 0; i < summaryData.size(); i++) {
                List<String> rowData = new ArrayList<>(summaryData.get(i).values());
                //清空空格
                if (clearEmptyStr) {
                    // Only ASCII spaces are removed, and only in a copy of the row values; the
                    // page row itself is unchanged.
                    rowData = rowData.stream().map(cell -> cell.replace(" ", "")).collect(Collectors.toList());
                }
                for (int j = 0; j < bankAccts.size(); j++) {
                    String bankAcct = bankAccts.get(j);
                    if (rowData.contains(bankAcct)) {
                        bankAcctFromHead = bankAcct;
                        isFind = true;
                        break;
                    }

                    // 尝试从"标签：值"格式的单元格中提取银行账户值
                    boolean foundInStructured = false;
                    for (String cellValue : rowData) {
                        String extracted = extractValueAfterLabel(cellValue);
                        if (extracted != null) {
                            // 直接匹配提取的值
                            if (extracted.equals(bankAcct)) {
                                bankAcctFromHead = bankAcct;
                                foundInStructured = true;
                                isFind = true;
                                break;
                            }
                            // 或剥离账号后面的中文字符后匹配
                            String chineseStripped = stripTrailingChinese(extracted);
                            // The inequality with the extracted text makes this test fire only
                            // when something was actually stripped, so it never repeats the exact
                            // comparison above. Example: a label, a full-width colon, then 12345
                            // followed by Chinese characters yields 12345.
                            if (chineseStripped != null && !chineseStripped.equals(extracted) && chineseStripped.equals(bankAcct)) {
                                bankAcctFromHead = bankAcct;
                                foundInStructured = true;
                                isFind = true;
                                break;
                            }
                        }
                    }
                    if (foundInStructured) break;

                    // 尝试从单元格中直接剥离尾部中文字符后匹配
                    boolean foundInCell = false;
                    for (String cellValue : rowData) {
                        String chineseStripped = stripTrailingChinese(cellValue);
                        if (chineseStripped != null && !chineseStripped.equals(cellValue) && chineseStripped.equals(bankAcct)) {
                            bankAcctFromHead = bankAcct;
                            foundInCell = true;
                            isFind = true;
                            break;
                        }
                    }
                    if (foundInCell) break;

                    // 规范化比较：去除空格、特殊字符后比较
                    if (clearEmptyStr) {
                        // Both sides keep only letters, digits, underscore and hyphen, so a cell
                        // '12 34/56' and an account '123456' compare equal.
                        String cleanedBankAcct = cleanBankAccount(bankAcct);
                        if (StringUtils.isNotEmpty(cleanedBankAcct)) {
                            for (String cellValue : rowData) {
                                String cleanedCellValue = cleanBankAccount(cellValue);
                                if (StringUtils.isNotEmpty(cleanedCellValue) && cleanedCellValue.equals(cleanedBankAcct)) {
                                    bankAcctFromHead = bankAcct;
                                    isFind = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (isFind)
                        break;
                }
                if (isFind)
                    break;
            }
            return bankAcctFromHead;
        }
        return  bankAcctFromHead;
    }

    /**
     * Prefers a full-width colon, then an ASCII colon, and returns the trimmed remainder; a colon
     * in the last position is ignored. A space separates label and value only when the text before
     * it encodes to more bytes than characters in the default charset, as non-ASCII text does
     * under UTF-8. So 'Acct 123' gives null.
     */
    private String extractValueAfterLabel(String cellValue) {
        if (StringUtils.isEmpty(cellValue) || cellValue.length() < 2)
            return null;
        // 尝试全角冒号分隔
        int idx = cellValue.indexOf('：');
        if (idx >= 0 && idx < cellValue.length() - 1) {
            return cellValue.substring(idx + 1).trim();
        }
        // 尝试半角冒号分隔
        idx = cellValue.indexOf(':');
        if (idx >= 0 && idx < cellValue.length() - 1) {
            return cellValue.substring(idx + 1).trim();
        }
        // 尝试空格分隔（如 "银行账号 1234567"）
        idx = cellValue.indexOf(' ');
        if (idx >= 0 && idx < cellValue.length() - 1) {
            // 只在标签部分含有多字节字符（如中文）时才视作 label-value 格式
            String labelPart = cellValue.substring(0, idx);
            if (labelPart.length() > 0 && labelPart.getBytes().length > labelPart.length()) {
                return cellValue.substring(idx + 1).trim();
            }
        }
        return null;
    }

    /**
     * 从字符串尾部剥除连续的中文字符及全角、中文标点。
     * 如果剥除后为空，则返回原始字符串。
     */
    private String stripTrailingChinese(String value) {
        // Walks back from the end while characters lie in the CJK ideograph, CJK symbol, half- and
        // full-width or general punctuation blocks, then trims what remains. Full-width digits
        // fall into the half- and full-width block and are stripped too. Strings under two
        // characters, strings with nothing to strip and strings that would become empty come back
        // unchanged, which callers detect with equals.
        if (StringUtils.isEmpty(value) || value.length() < 2) {
            return value;
        }
        int endPos = value.length();
        for (int i = value.length() - 1; i >= 0; i--) {
            char c = value.charAt(i);
            Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
            if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                    || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                    || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                    || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                    || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                    || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                    || block == Character.UnicodeBlock.GENERAL_PUNCTUATION) {
                endPos = i;
            } else {
                break;
            }
        }
        // 无需剥除时返回原值
        if (endPos == value.length()) {
            return value;
        }
        String result = value.substring(0, endPos).trim();
        return StringUtils.isEmpty(result) ? value : result;
    }

    /**
     * 清理字段名称中的空白字符及括号，用于字段名匹配
     */
    private String cleanFieldName(String fieldName) {
        // Removes whitespace of any kind, ASCII and full-width round brackets, and ASCII and
        // full-width square-style brackets, but keeps the text between them. Example: 'Debit
        // Amount (Out)' split across lines becomes 'DebitAmountOut'.
        if (StringUtils.isEmpty(fieldName)) {
            return fieldName;
        }
        // 去除空白字符（含换行、制表符）、中英文圆括号和方括号
        return fieldName.replaceAll("[\\s\\(\\)（）\\[\\]【】]", "");
    }

    /**
     * 清理银行账号中的非数字、字母字符，用于银行账号匹配
     */
    private String cleanBankAccount(String bankAccount) {
        // Keeps ASCII letters, digits, underscore and hyphen, so 'AB 12-34' becomes 'AB12-34'.
        // Full-width digits are removed, not converted. Null or empty input comes back as it is.
        if (StringUtils.isEmpty(bankAccount)) {
            return bankAccount;
        }
        // 保留数字、字母、下划线和减号，其他字符去掉
        return bankAccount.replaceAll("[^0-9A-Za-z_-]", "");
    }

    private void collectOppAccountNumber(String rawOppAccountNumber) {
        // Stores the cleaned form, the same form the accountbank fallback compares, and ignores
        // values that clean down to nothing.
        if (!StringUtils.isNotEmpty(rawOppAccountNumber)) {
            return;
        }
        String cleanedOppAccountNumber = cleanBankAccount(rawOppAccountNumber);
        if (!StringUtils.isNotEmpty(cleanedOppAccountNumber)) {
            return;
        }
        oppAccountNumbers.add(cleanedOppAccountNumber);
    }

    @Override
    public AcctBankStatement toOrder(AcctBankStatement acctBankStatement) {
        // Reverses the rows in place when they run newest first. Fewer than two rows, or no date
        // column, leave the order alone. The first and last bizdate decide when they differ; with
        // equal dates, the balance column decides if it is mapped.
        List<Map<String, Object>> dataRows = acctBankStatement.getDataRows();
        if (dataRows.size() <= 1 ){
            return acctBankStatement;
        }

        if (!billField2FileFiled.containsKey("bizdate")){
            return acctBankStatement;
        }
        Map<String, Object> firstRow =  dataRows.get(0);
        Map<String, Object> lastRow =  dataRows.get(dataRows.size()-1);
        //第一行交易日期晚于最后一行交易日期时，数据为倒序，需要翻转
        //日期相同时，根据余额与交易金额判断顺序
        DateTimeParserResult dateTimeParserResultFirst = (DateTimeParserResult) firstRow.get("bizdate");
        DateTimeParserResult dateTimeParserResultLast =  (DateTimeParserResult) lastRow.get("bizdate");
        Boolean isDataReverse = false;
        // A first date later than the last one means descending order. An earlier first date keeps
        // the order without further checks.
        int compareValue = dateTimeParserResultFirst.compareTo(dateTimeParserResultLast);
        if (compareValue > 0){
            isDataReverse = true;
        }else{
            //第一个交易日期等于最后一个交易日期
            //判断是否存在余额
            if (0 == compareValue){
                isDataReverse = false;
              boolean isAllBalanceAmtZero = true;
              if(billField2FileFiled.containsKey("balanceamt")){
                  BigDecimal balanceAmtFirst = (BigDecimal) dataRows.get(0).get("balanceamt");
                  BigDecimal balanceAmtLast = (BigDecimal) dataRows.get(dataRows.size() - 1).get("balanceamt");
                  BigDecimal creditAmountFirst = (BigDecimal) dataRows.get(0).get("creditamount");
                  BigDecimal debitAmountFirst = (BigDecimal) dataRows.get(0).get("debitamount");
                  BigDecimal creditTotalAmount = BigDecimal.valueOf(0.0);
                  BigDecimal debitTotalAmount = BigDecimal.valueOf(0.0);
                  // Sums both amount columns over all rows and notes whether any balance is
                  // positive. Every row holds non-null amounts and, with the column mapped, a
                  // non-null balance, because AssignFieldValue stores them that way.
                  for (int i = 0; i < dataRows.size(); i++) {
                      creditTotalAmount = creditTotalAmount.add((BigDecimal) dataRows.get(i).get("creditamount"));
                      debitTotalAmount = debitTotalAmount.add((BigDecimal) dataRows.get(i).get("debitamount"));
                      if (((BigDecimal) dataRows.get(i).get("balanceamt")).compareTo(BigDecimal.valueOf(0.0)) > 0) {
                          isAllBalanceAmtZero = false;
                      }
                  }
                  //整个文件的余额都不大于0时，按原顺序
                  if (isAllBalanceAmtZero) {
                      isDataReverse = false;
                  } else {
                      //首行和末行余额相同时，从第二行开始判断余额
                      if (balanceAmtFirst.compareTo(balanceAmtLast) == 0) {
                          // Equal first and last balances cannot tell the two directions apart, so
                          // the second row's balance and amounts are used as the starting point
                          // instead.
                          balanceAmtFirst = (BigDecimal) dataRows.get(1).get("balanceamt");
                          creditAmountFirst = (BigDecimal) dataRows.get(1).get("creditamount");
                          debitAmountFirst = (BigDecimal) dataRows.get(1).get("debitamount");
                      }
                      //按正序推算的末笔余额与实际末笔余额不等时，判定为倒序
                      if (balanceAmtFirst.add(debitAmountFirst).subtract(creditAmountFirst).add(creditTotalAmount).subtract(debitTotalAmount).compareTo(balanceAmtLast) != 0) {
                          // The starting row's balance plus its debit minus its credit, plus all
                          // credits minus all debits, should reach the last balance if rows run
                          // oldest first. Example: credit 100 at balance 1100, then debit 30 at
                          // balance 1070, gives 1100-100+100-30=1070 and is kept. The same rows
                          // listed the other way give 1070+30+100-30=1170, not 1100, so they are
                          // reversed.
                          isDataReverse = true;
                      }
                  }
              }
            }
        }
        if (isDataReverse){
            Collections.reverse(dataRows);
        }
        return acctBankStatement;
    }

    @Override
    public AcctBankStatement checkData(AcctBankStatement acctBankStatement) {
        // Compares the statement's first-balance figure plus all credits minus all debits with its
        // last balance, all read through AcctBankStatement's own getters. A mismatch only marks
        // the result unsuccessful and adds a message; the rows are returned untouched. Example:
        // 1000 + 500 - 200 = 1300 passes when the last balance is 1300.
        BigDecimal initBalance = acctBankStatement.getFirstBalanceAmt();
        BigDecimal totalDebitamount = acctBankStatement.getDebitAmtSum();
        BigDecimal totalCreditamount = acctBankStatement.getCreditAmtSum();
        BigDecimal newBalance = initBalance.add(totalCreditamount).subtract(totalDebitamount);
        if(newBalance.compareTo(acctBankStatement.getLastBalanceAmt()) != 0) {
            acctBankStatement.setSuccess(false);
            acctBankStatement.setResultMessage(ResManager.loadKDString("初始余额+贷方合计-借方合计不等于末笔余额。","BankStatementImportEdit_9", "fi-cas-formplugin"));
        }
        return acctBankStatement;
    }

}
