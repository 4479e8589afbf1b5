/*
 * Stand-in for the host platform: imports the bills of a file into a bill form through an import
 * plug-in: beforeSave with all bills, then save with those left; keeps the log and the result.
 */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;

public class ImportJob {
    private final ImportLogger logger = new ImportLogger();
    private final List<ImportBillData> rows = new ArrayList<>();
    private ApiResult result;

    /**
     * Imports the bills (the i-th bill's start index is i) into the form with the plug-in, in the
     * app "cas" unless the options name another ("appid").
     */
    public static ImportJob run(String billFormId, String pluginClass, Map<String, Object> option, List<JSONObject> bills) {
        Map<String, Object> options = option == null ? new HashMap<>() : option;
        Object appId = options.get("appid");
        BatchImportPlugin plugin;
        try {
            plugin = (BatchImportPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the import plug-in " + pluginClass, e);
        }
        plugin.setContext(new ImportContext(billFormId, appId == null ? "cas" : appId.toString(), options));
        ImportJob job = new ImportJob();
        for (int i = 0; i < bills.size(); i++) {
            job.rows.add(new ImportBillData(bills.get(i), i));
        }
        plugin.beforeSave(job.rows, job.logger);
        job.result = plugin.save(job.rows, job.logger);
        return job;
    }

    public ImportLogger getLogger() {
        return logger;
    }

    /** The bills left after beforeSave, the ones save was given. */
    public List<ImportBillData> getRows() {
        return rows;
    }

    public ApiResult getResult() {
        return result;
    }
}
