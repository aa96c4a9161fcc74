/*
 * List plugin for salary standards that reacts to several form events. After the compare operation
 * succeeds, it opens a comparison form for the first successful record. When the fast filter panel
 * initialises, it presets defaults from a "filterColumnParam" custom parameter. In lookup mode it
 * turns off the number column's hyperlink, and before new, his_modify and his_copy it cancels the
 * operation when the certificate count check fails. It also narrows the frequency F7 picker by
 * country permission; each handler works on its own and shares nothing but the current view.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.business.salaryadjfile.AdjFileCertCommonHelper;
import kd.swc.hcdm.business.salarystandard.ContrastGridViewHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCBaseUtils;

/**
 * 薪酬标准
 */
public class SalaryStandardList extends AbstractListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "donothing_standardcompare":
                standardCompare(args);
                break;
            default:
                break;
        }
    }

    /**
     * Acts only on a non-null, successful result. Only the first success primary key is used, so
     * several selected records still open a single comparison form. That key is passed with the
     * current page id and the entity number hcdm_salarystandard.
     */
    private void standardCompare(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        if (operationResult != null && operationResult.isSuccess()) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            Object pkid = successPkIds.get(0);
            BaseShowParameter standardCompareForm = ContrastGridViewHelper.getStandardCompareForm(getView().getPageId(), pkid,
                    "hcdm_salarystandard");
            // 展示页面
            getView().showForm(standardCompareForm);
        }

    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        @SuppressWarnings("unchecked")
        Map<Object, Object> paramMap = (Map<Object, Object>) getView().getFormShowParameter().getCustomParam("filterColumnParam");
        // Only fast filter columns whose field name is a key in the map get a default. Values go
        // through String.valueOf, so a key "status" mapped to "C" sets that column's default text
        // to "C", and a null value becomes the text "null".
        if (!SWCBaseUtils.isEmpty(paramMap)) {
            List<FilterColumn> fastFilterColumns = args.getFastFilterColumns();
            for (FilterColumn filterColumn : fastFilterColumns) {
                if (paramMap.containsKey(filterColumn.getFieldName())) {
                    filterColumn.setDefaultValue(String.valueOf(paramMap.get(filterColumn.getFieldName())));
                }
            }
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // The number column loses its hyperlink only in lookup mode; ordinary list views keep it.
        if (showParameter.isLookUp()) {
            IListColumn number = args.getListColumn("number");
            number.setHyperlink(false);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "new":
            case "his_modify":
            case "his_copy":
                // Setting cancel stops the operation before it runs; every other operation key
                // passes through without the certificate check.
                if (!AdjFileCertCommonHelper.verifyCertCount(getView())) {
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "frequency.name":
                List<QFilter> qFilters = new ArrayList<>();
                setFrequencyFilter(qFilters);
                args.getCustomQFilters().addAll(qFilters);
                break;
            default:
                break;
        }
    }

    /**
     * Adds one combined filter: country in the permitted country set OR areatype equal to "1".
     * When the helper returns null, nothing is added and the picker is not narrowed.
     */
    private void setFrequencyFilter(List<QFilter> qFilters) {
        Set<Long> countrySetByPermItem = SWCPermissionServiceHelper.getCountrySetByPermItem("hcdm",
                "hcdm_salarystandard", "47150e89000000ac");
        if (countrySetByPermItem != null) {
            QFilter areaTypeQFilter = new QFilter("areatype", "=", "1");
            QFilter filter = new QFilter("country", "in", countrySetByPermItem);
            qFilters.add(filter.or(areaTypeQFilter));
        }
    }
}
