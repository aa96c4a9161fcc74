/*
 * Adjusts the batch import of business data. The bizitement and value columns are removed from the
 * fields offered for override. Every non-empty imported bill is stamped with one fixed business
 * data source, referenced by its number. That source is read once when the plugin is built, from
 * an application cache holding it as JSON; it is queried and cached only when the cache has no
 * entry.
 */
package kd.swc.hcdm.formplugin.adjapprbill.analysis;

import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.util.DynamicObjectJsonSerializer;
import kd.swc.hcdm.business.adjapprbill.analysis.BizDataEntryHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

import org.apache.commons.lang3.StringUtils;

public class BizDataBatchImportPlugin extends BatchImportPlugin {
    private Log log = LogFactory.getLog(BizDataBatchImportPlugin.class);

    /**
     * Key of the serialized data source within the application cache named below.
     */
    private static String DATA_SOURCE_CACHE_KEY = "IMPORT_DATA_SOURCE";

    private static String BIZDATA_IMPORT_APP_CACHE_KEY = "BIZDATA_IMPORT_APP_CACHE_KEY";

    //导入时统一使用编码为1020_S的业务数据源
    private String importBizDataSource = getBizDataSource().getString("number");

    @Override
    public List<ComboItem> getOverrideFieldsConfig() {

        List<ComboItem> comboItems = super.getOverrideFieldsConfig();

        // These two fields are removed, so they cannot be picked as override fields.
        comboItems.removeIf((comboItem) -> {
            return StringUtils.equals(comboItem.getValue(), "bizitement") || StringUtils.equals(comboItem.getValue(), "value");
        });

        return comboItems;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        Iterator<ImportBillData> iterator = billdatas.iterator();

        long start = System.currentTimeMillis();
        ImportBillData bill;
        while(iterator.hasNext()) {
            bill = iterator.next();
            // Empty bill rows get no data source.
            if (!bill.isEmpty()) {
                JSONObject bizDataSource = new JSONObject();
                // Only the number is written, so the data source reference is resolved by number.
                bizDataSource.put("number", importBizDataSource);
                bill.getData().put("bizdatasource", bizDataSource);
            }
        }
        long cost = System.currentTimeMillis() - start;
        this.log.info("beforeSave cost: {}", cost);

    }

    private DynamicObject getBizDataSource() {
        // 查询编码为1020_S的业务数据源，结果缓存在应用缓存中
        DynamicObject bizDataSourceDyObj = null;
        ISWCAppCache appCache = SWCAppCache.get(BIZDATA_IMPORT_APP_CACHE_KEY);
        String bizDataSourceJSONString = (String) appCache.get(DATA_SOURCE_CACHE_KEY, String.class);
        // On a cache miss the source is queried once and stored as JSON; every call parses the
        // JSON again and so returns a new object.
        if (bizDataSourceJSONString == null) {
            bizDataSourceDyObj = BizDataEntryHelper.queryBizDataSource("1020_S");
            bizDataSourceJSONString = DynamicObjectJsonSerializer.convertDynamicObjectToJson(bizDataSourceDyObj);
            appCache.put(DATA_SOURCE_CACHE_KEY, bizDataSourceJSONString);
        }
        bizDataSourceDyObj = DynamicObjectJsonSerializer.parseDynamicObjectJson(bizDataSourceJSONString, "hcdm_bizdatasource");
        return bizDataSourceDyObj;
    }
}
