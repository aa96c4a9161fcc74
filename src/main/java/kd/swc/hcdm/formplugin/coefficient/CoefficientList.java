/*
 * Before the list's importdata operation runs, builds the base-data filter for coefficient tables
 * visible in the current org and stores its serialized form in the application cache. The key is
 * the org id followed by the user id, which CoefficientBatchImportPlugin uses to read the filter
 * back in beforeSave.
 */
package kd.swc.hcdm.formplugin.coefficient;

import kd.bos.context.RequestContext;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public class CoefficientList  extends SWCDataBaseList {

    private static final String COEFFICIENT_CACHE_KEY = "hcdm_coefficient_appcache";
    private static final String OP_IMPORTDATA = "importdata";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the importdata operation stores a filter; other operations pass through with the
        // parent's handling.
        if(SWCStringUtils.equals(operateKey,OP_IMPORTDATA)){
            long orgID = RequestContext.get().getOrgId();
            IBaseDataService baseDataService = (IBaseDataService)this.getModel().getService(IBaseDataService.class);
            // The filter is serialized to a string so it can be kept in the application cache and
            // rebuilt later with QFilter.fromSerializedString.
            QFilter orgFilter = baseDataService.getBaseDataFilter("hcdm_coefficienttab", orgID);
            String serializedString = orgFilter.toSerializedString();
            putFilter(serializedString);
        }
    }

    public static void putFilter(Object obj) {
        long orgID = RequestContext.get().getOrgId();
        String userId = RequestContext.get().getUserId();
        // Example: org id 100 and user id "7" give key "1007", overwriting any earlier filter
        // stored by that user in that org.
        String key = String.valueOf(orgID) + userId;
        getCache().put(key, obj);
    }

    /**
     * The cache name must match COEFFICIENT_CACHE_KEY in CoefficientBatchImportPlugin, or the
     * import finds no filter.
     */
    private static ISWCAppCache getCache() {
        return SWCAppCache.get(COEFFICIENT_CACHE_KEY);
    }
}
