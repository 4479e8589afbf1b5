/*
 * Takes a JSON request, locks every bill id in it, runs the requested validation, match or
 * cancel-match step on SallOrderMatchRecParamsImpl, and returns the outcome as JSON. If any lock
 * cannot be obtained, the whole request is rejected and the cas_salldetail rows it refers to are
 * deleted. Locks that were obtained are released in the finally block, so they are freed on
 * success, early return and exception alike. operateMethods also removes those detail rows when
 * match validation fails. For match, it reuses the stored result of an earlier successful run of
 * the same batch.
 */
package kd.fi.cas.formplugin.rec.matchRecBill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.param.SallDetailParams;
import kd.fi.cas.param.SallOrderMatchResult;
import kd.fi.cas.param.SallOrderParams;
import kd.fi.cas.util.EmptyUtil;

/**
 * @description: 单据实现账户交易类
 */
public class RecBusinessAccountImpl implements IRecBusinessAccount {
    private static final Log log = LogFactory.getLog(RecBusinessAccountImpl.class);


    @Override
    public String operate(String params) {
        // Starting from an empty result lets the catch block set an error status even when parsing
        // fails before operateMethods runs.
        SallOrderMatchResult resultStr = new SallOrderMatchResult();

        // Only ids whose lock was obtained go here, so the finally block never releases a lock
        // that another caller holds.
        List<String> requestIds = new ArrayList<>();
        List<String> requestFailIds = new ArrayList<>();
        try {
            SallOrderParams sallOrderParams = JSON.parseObject(params, SallOrderParams.class);

            // A request with no details list or a null bill id throws here, and the catch block
            // turns that into an ERROR result.
            List<String> billIdList = sallOrderParams.getDetails().stream().map(e -> e.getBillId().toString())
                    .collect(Collectors.toList());

            //批量获取锁
            Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequest(billIdList, "cas_payScheduleBill", "sallOrderMatchRec");
            // Each entry maps a bill id to whether its lock was obtained.
            Iterator<Map.Entry<String, Boolean>> iterator = lockResultMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Boolean> next = iterator.next();
                String key = next.getKey();
                if (next.getValue()) {
                    requestIds.add(key);
                } else {
                    requestFailIds.add(key);
                }
            }
            // One failed lock rejects the whole request; the locks that were obtained are still
            // released in the finally block.
            if (requestFailIds.size() > 0) {
                SallOrderMatchResult result = new SallOrderMatchResult();
                result.setStatus("ERROR");
                result.setErrMsg(ResManager.loadKDString("付款单已被锁定，请稍后再试。","RecBusinessAccountImpl_0","fi-cas-formplugin"));
                deleteSallDetailByParams(sallOrderParams);
                return JSON.toJSONString(result);
            }

            resultStr = operateMethods(resultStr, sallOrderParams);

        } catch (Exception e) {
            // Details are cleared so the caller gets no partial detail list alongside the error
            // message.
            log.error("e is:" , e);
            resultStr.setStatus("ERROR");
            resultStr.setErrMsg("SystemException" + e.getMessage());
            resultStr.setDetails(null);
        } finally {
            //批量释放锁
            MutexServiceHelper.batchRelease(requestIds, "cas_payScheduleBill", "sallOrderMatchRec");
        }

        return JSON.toJSONString(resultStr);
    }

    public SallOrderMatchResult operateMethods(SallOrderMatchResult resultStr, SallOrderParams sallOrderParams) {

        SallOrderMatchRecParamsImpl sallOrderMatchRecParams = new SallOrderMatchRecParamsImpl();

        String operateStr = sallOrderParams.getOperate();
        // An operate value matching no case returns the incoming result unchanged; a null value
        // throws and is reported by operate's catch block.
        switch (operateStr) {
            case "matchValidate":
                //匹配校验
                resultStr = sallOrderMatchRecParams.matchValidate(sallOrderParams);
               // When validation reports ERROR, the detail rows named in the request are deleted
               // so that a rejected request leaves none behind.
               if (resultStr.getStatus().equalsIgnoreCase("ERROR")) {
                   deleteSallDetailByParams(sallOrderParams);
               }


                break;
            case "cancelMatchValidate":
                //取消匹配校验
                resultStr = sallOrderMatchRecParams.canceMatchValidate(sallOrderParams);


                break;
            case "match":

                // Makes a repeated match idempotent per batch: if a cas_salldetailparams row with
                // this batch number and successflag "1" exists, the JSON in its message_tag is
                // returned as the result and no new match is run. Only the first such row is read.
                QFilter qFilter = new QFilter("batchnumber", "=", sallOrderParams.getBatchNumber());
                qFilter.and(new QFilter("successflag", "=", "1"));
                DynamicObject[] sallDetailResults = BusinessDataServiceHelper.load("cas_salldetailparams", "id,batchnumber,message_tag,successflag", new QFilter[]{qFilter});
                if (null != sallDetailResults && sallDetailResults.length > 0) {
                    DynamicObject sallDetailResult = sallDetailResults[0];
                    String messageTag = sallDetailResult.getString("message_tag");
                    resultStr = JSON.parseObject(messageTag, SallOrderMatchResult.class);
                } else {

                    //匹配前校验
                    resultStr = sallOrderMatchRecParams.matchValidateWithoutLock(sallOrderParams);
                    if (resultStr.getStatus().equalsIgnoreCase("ERROR")) {
                        deleteSallDetailByParams(sallOrderParams);
                    } else {
                        // The match runs only after validation has passed.
                        resultStr = sallOrderMatchRecParams.match(sallOrderParams);
                    }
                }
                break;
            case "cancelMatch":
                //取消匹配前校验
                resultStr = sallOrderMatchRecParams.canceMatchValidateWithoutLock(sallOrderParams);
                // Unlike match, a failed cancel validation deletes nothing; its error result is
                // returned unchanged.
                if (resultStr.getStatus().equalsIgnoreCase("ERROR")) {
                    //锁在finally中释放
                } else {
                    resultStr = sallOrderMatchRecParams.canceMatch(sallOrderParams);
                }

                break;
        }
        return resultStr;
    }

    /**
     * 删除入参中的sallDetail数据
     */
    private void deleteSallDetailByParams(SallOrderParams sallOrderParams) {
        try {
            List<SallDetailParams> details = sallOrderParams.getDetails();
            if (details == null || details.isEmpty()) {
                return;
            }
            // Only ids that pass EmptyUtil.isNoEmpty are kept; if none remain, no delete is
            // issued.
            List<Long> sallDetailIdList = details.stream().map(SallDetailParams::getSallDetailId).filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
            if (!sallDetailIdList.isEmpty()) {
                DeleteServiceHelper.delete("cas_salldetail", new QFilter[]{new QFilter("salldetailid", "in", sallDetailIdList)});
            }

        } catch (Exception e) {
            // Failures are logged and swallowed so that a cleanup error does not replace the error
            // result the caller is about to return.
            log.error("deleteSallDetailByParams error", e);
        }
    }

}
