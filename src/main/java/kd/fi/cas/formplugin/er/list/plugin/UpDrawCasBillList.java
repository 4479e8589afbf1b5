/*
 * Filters this list down to the bills that match the page that opened it, and opens bills from the
 * list without merged rows. setFilter reads the parent page's model, collects its approved amount,
 * the ids in its recentry rows, its two companies, its payer and its payer account into a map, and
 * passes the map to the er service getUpDrawCasBillFilter. The QFilter that comes back becomes the
 * list's custom filter. Any failure is only logged.
 */
package kd.fi.cas.formplugin.er.list.plugin;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class UpDrawCasBillList extends AbstractListPlugin {
    private static final Log log = LogFactory.getLog(UpDrawCasBillList.class);

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        //从单据下拉进入单据不需要合并行
        e.getParameter().setCustomParam("ismergerows", Boolean.FALSE);
    }

    /**
     * 根据上级单据的信息设置列表过滤条件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // When the list was not opened from another page, parentView is null and no custom filter
        // is added, so the list keeps its default rows.
        IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        if (parentView != null) {
            IDataModel parentModel = parentView.getModel();
            // Without a parent model there is nothing to filter by, so the list is left
            // unfiltered.
            if (parentModel == null) {
                return;
            }

            try {
                Map<Object, Object> params = new HashMap<>();
                params.put("approveamount", parentModel.getValue("approveamount"));
                // Each recentry row adds its recbillid to the list, and an empty entry collection
                // yields an empty list.
                params.put("selectedEntryIDs", parentModel.getDataEntity(true).getDynamicObjectCollection("recentry")
                        .stream().map(r -> r.getLong("recbillid")).collect(Collectors.toList()));
                // A missing company is sent as 0L rather than null, so the service always receives
                // a Long. The same holds for costcompany below.
                Long companyId = parentModel.getValue("company") != null ? ((Long) ((DynamicObject) parentModel.getValue("company")).getPkValue()).longValue() : 0L;
                params.put("company", companyId);
                Long costcompanyId = parentModel.getValue("costcompany") != null ? ((Long) ((DynamicObject) parentModel.getValue("costcompany")).getPkValue()).longValue() : 0L;
                params.put("costcompany", costcompanyId);
                //付款方
                Long payerId = 0L;
                // The payer type picks which field supplies the payer id. For example,
                // "bd_customer" reads the customer's primary key, while an empty or unlisted type
                // leaves payerId at 0L.
                String billPayerType = (String) parentModel.getValue("payertype");
                if (!StringUtils.isEmpty(billPayerType)) {
                    switch (billPayerType) {
                        case "bd_supplier":
                            DynamicObject supplier = (DynamicObject) parentModel.getValue("supplier");
                            if (supplier != null) {
                                payerId = (Long) supplier.getPkValue();
                            }
                            break;
                        case "bd_customer":
                            DynamicObject customer = (DynamicObject) parentModel.getValue("customer");
                            if (customer != null) {
                                payerId = (Long) customer.getPkValue();
                            }
                            break;
                        case "bos_org":
                            DynamicObject casorg = (DynamicObject) parentModel.getValue("casorg");
                            if (casorg != null) {
                                payerId = (Long) casorg.getPkValue();
                            }
                            break;
                        case "er_payeer":
                            DynamicObject payer = (DynamicObject) parentModel.getValue("payer");
                            if (payer != null) {
                                // For "er_payeer", the id comes from the payer field nested inside
                                // the payer object, not from the outer object's own key.
                                DynamicObject payer1 = (DynamicObject) payer.get("payer");
                                if (payer1 != null && payer1.getPkValue() != null)
                                    payerId = (Long) payer1.getPkValue();
                            }
                            break;
                    }
                }
                params.put("payer", payerId);
                // The payer account is passed as the raw field value, not reduced to an id like
                // the fields above.
                params.put("payeraccount", parentModel.getValue("payeraccount"));
                QFilter selectedEntryQfilter = (QFilter) DispatchServiceHelper.invokeBizService("fi", "er",
                        "CasListFilterServiceImpl",
                        "getUpDrawCasBillFilter", new Object[]{params});
                log.info("-----selectedEntryQfilter-----{}", selectedEntryQfilter != null ? selectedEntryQfilter.toString() : "empty filterString");
                // Any special data-permission filter is cleared first, so the custom filter from
                // the service decides which rows the list shows.
                e.setSpecialDataPermQFilter(null);
                e.addCustomQFilter(selectedEntryQfilter);
            } catch (Exception ex) {
                // Exceptions, including failed casts of the primary keys, are only logged. The
                // list then loads without the custom filter.
                log.error(ex);
            }

        }
    }

}
