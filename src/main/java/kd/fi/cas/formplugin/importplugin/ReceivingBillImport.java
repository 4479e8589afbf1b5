/*
 * Runs pre-save checks for each row of a receiving-bill import batch and enriches the rows. For
 * every row it builds a ReceivingBillImportService over that row's data map and the shared import
 * options. It then calls the bill-level checks, the lookups, the payer fill-ins, the status check
 * and the zero-amount check in a fixed order. Any exception rejects only that row: the row is
 * logged as failed and dropped from the batch, so the remaining rows still go on to be saved.
 */
package kd.fi.cas.formplugin.importplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.consts.ReceivingBillModel;
import kd.fi.cas.formplugin.importplugin.importservice.ReceivingBillImportService;

/**
 * 收款单导入插件
 *
 */
public class ReceivingBillImport extends BatchImportPlugin {

    private static final Log log = LogFactory.getLog(ReceivingBillImport.class);

    /**
     * Works in place on rowdatas: rows still in the list when this returns are the ones saved, and
     * each failed row has already been logged.
     */
    @Override
    protected void beforeSave(List<ImportBillData> rowdatas, ImportLogger logger) {
        super.beforeSave(rowdatas, logger);
        log.info("beforeSave.rowdatas:{}", rowdatas.size());
        if (rowdatas.isEmpty()) {
            return;
        }
        // The same option map is handed to every row's service, so all rows are checked against
        // one import context.
        final Map<String, Object> option = ctx.getOption();

        // 以下进行导入前检查,并且可以修改数据

        // 收款单导入
        final Iterator<ImportBillData> iter = rowdatas.iterator();
        // The iterator is used so that failed rows can be removed mid-loop without a
        // ConcurrentModificationException from the list.
        while (iter.hasNext()) {
            ImportBillData rowdata = iter.next();
            try {
                final Map<String, Object> data = rowdata.getData();
                // 校验单据数据
                final ReceivingBillImportService impService = ReceivingBillImportService.createInstance(data, option);
                // The service methods both validate and rewrite the row's data map, so a later
                // step sees the values that earlier steps filled in.
                billChecks(impService);
                //查询校验
                impService.queryCheck();
                //带出付款方信息
                impService.setPayerInfo();
                //带出付款银行信息
                impService.setPayerBankInfo();
                //校验文本长度
                impService.checkTextLength();
                //按关键字段校验单据状态
                impService.checkBillStatusByKeyFields();
                //零金额判断
                final JSONObject receivingtype = (JSONObject) data.get("receivingtype");
                String billtype = (String) data.get("biztype");
                // A null or empty biztype is replaced by "OtherRec" and written back into data.
                // The zero-amount check and the saved row then both use this default.
                if (billtype == null || "".equals(billtype)) {
                    billtype = "OtherRec";
                    data.put("biztype", billtype);
                }
                impService.isZeroReceiving(receivingtype, billtype);
            } catch (Exception exc) {
                // The failure is reported against the row's start index in the source file, with
                // the exception message as the reason.
                logger.log(rowdata.getStartIndex(), exc.getMessage()).fail();
                iter.remove();
            }
        }
    }

    /**
     * Runs the head-field checks one by one. The first check that throws stops the rest, and
     * beforeSave turns that exception into the row's failure message.
     */
    private void billChecks(ReceivingBillImportService impService) throws Exception {
        // 单据级校验
        impService.checkOrg();
        impService.checkNull("bizdate",  ResManager.loadKDString("业务日期", "ReceivingBillImport_0", "fi-cas-formplugin"));
        impService.checkF7("receivingtype", ResManager.loadKDString("收款类型", "ReceivingBillImport_1", "fi-cas-formplugin"), true, null);
        impService.checkEnum("payertype", ResManager.loadKDString("付款人类型", "ReceivingBillImport_2", "fi-cas-formplugin"), false, ReceivingBillModel.HEAD_ENUMS_PAYERTYPE, null);
        impService.checkF7("basecurrency", ResManager.loadKDString("本位币", "ReceivingBillImport_3", "fi-cas-formplugin"), true, "CNY");
        impService.checkEnum("biztype", ResManager.loadKDString("单据类型", "ReceivingBillImport_4", "fi-cas-formplugin"), false, ReceivingBillModel.HEAD_ENUMS_BIZTYPE, null);
        impService.checkExchangeRate();
        impService.checkBankAndAcctBank("accountbank", "payeebank", false);
    }

}
