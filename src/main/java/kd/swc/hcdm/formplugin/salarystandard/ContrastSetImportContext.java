/*
 * Holds lazily computed state for importing into the contrast setting grid, taken from the owning
 * ContrastSetGridImportEdit and its views. The standard data is converted once from the parent
 * form's model. Captions are derived from the grid's column layout adjusted for the standard's
 * type and rank use. The permission handlers and the field-key-to-property map are computed
 * together in one pass. getCustomQFilterHandlerMap reads the stdData field directly, so getStdData
 * or getCaptions must have run before it or before getStdPropKeyMap.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropConfigEntity;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdGridDisplayTypeEnum;
import kd.swc.hcdm.business.salarystandard.EntityConverter;
import kd.swc.hcdm.common.entity.salarystandard.DynamicFieldIdGenerationParamForTabular;
import kd.swc.hsbp.business.export.SWCExportEntryHelper;
import kd.swc.hsbp.business.imports.perm.IPermissionHandler;
import kd.swc.hsbp.common.entity.EntryColumnContainer;
import kd.swc.hsbp.common.entity.EntryColumnWrapper;

import org.apache.commons.collections.CollectionUtils;

/**
 * Description: 导入使用的一些环境变量
 *
 */
public class ContrastSetImportContext {

    /**
     * 当前页面的导入插件
     */
    private ContrastSetGridImportEdit importEdit;

    /**
     * Converted once from the parent model with the "appliedrange", "contrastps", "salarygrade"
     * and "salaryrank" entries, then reused.
     */
    private SalaryStandardEntryData stdData;

    private Map<String, KeyValue> captions;

    /**
     * Permission filter handlers keyed by the generated field key of each contrast property.
     */
    private HashMap<String, IPermissionHandler> customQFilterHandlerMap;

    /**
     * Generated field key mapped to the contrast property config id.
     */
    private Map<String, Long> stdPropKeyMap;

    public ContrastSetImportContext(ContrastSetGridImportEdit importEdit) {
        this.importEdit = importEdit;
    }

    public SalaryStandardEntryData getStdData() {
        if (stdData == null) {
            IDataModel mainModel = this.importEdit.getView().getParentView().getModel();
            stdData = EntityConverter.fetchEntityFromModelWithEntryName(mainModel.getDataEntity(true), new String[]{"appliedrange",
                    "contrastps", "salarygrade", "salaryrank"});
        }
        return stdData;
    }

    public Map<String, KeyValue> getCaptions() {
        if (captions == null) {
            // Captions come from the grid's column info: columns are split by standard type and
            // rank use, extra columns are added, and columns ignored by their features are dropped
            // before the captions are read.
            EntryColumnWrapper wrapper = SWCExportEntryHelper.readEntryColumnInfo(this.importEdit.getView(), "entryentity");
            SalaryStandardEntryData stdData = this.getStdData();
            boolean isUseSalaryRank = stdData.getStdBaseEntity().isUseSalaryRank();
            List<EntryColumnContainer> splitEntryColumns = this.importEdit.createEntryColumnList(stdData.getStdBaseEntity().getType(), isUseSalaryRank);
            List<EntryColumnContainer> containers = this.importEdit.replaceEntryColumnContainer(wrapper.getContainers(), splitEntryColumns);
            List<EntryColumnContainer> entryColumnContainers = this.importEdit.addEntryColumnContainer(containers);
            Set<String> ignoreSet = SWCExportEntryHelper
                    .getIgnoreColumnByFeatures(this.importEdit.getView().getModel()
                            .getEntryEntity("entryentity").getDynamicObjectType().getProperties(), true);
            SWCExportEntryHelper.removeIgnoreColumn(entryColumnContainers, ignoreSet);
            captions = SWCExportEntryHelper.getEntryFieldCaptions(entryColumnContainers);
        }
        return captions;
    }

    public HashMap<String, IPermissionHandler> getCustomQFilterHandlerMap() {
        if (this.customQFilterHandlerMap == null) {
            // Uses the field directly, not getStdData, so it is null unless stdData was loaded
            // earlier.
            List<ContrastPropConfigEntity> props = this.stdData.getContrastPropEntities()
                    .stream()
                    .map(ContrastPropEntity::getPropConfigEntity)
                    .collect(Collectors.toList());
            Map<Long, List<QFilter>> customFilter = this.importEdit.getQFilterWithExtForImportValidate(props);
            HashMap<String, IPermissionHandler> customQFilterHandlerMap =
                    Maps.newHashMapWithExpectedSize(props.size());
            Map<String, Long> stdPropKeyMap = Maps.newHashMapWithExpectedSize(props.size());
            for (ContrastPropConfigEntity prop : props) {
                List<QFilter> customQFilter = customFilter.get(prop.getId());
                // The key is derived from the property id with the "dgdf" prefix and tabular
                // display, so both maps share the same key for a property.
                String excelFieldKey = new DynamicFieldIdGenerationParamForTabular("dgdf",
                    SalaryStdGridDisplayTypeEnum.TABULAR, "mulbasedatafield", prop.getId()).generateKey();
                // A handler is added only when the property has filters, while every property gets
                // an entry in stdPropKeyMap.
                if (CollectionUtils.isNotEmpty(customQFilter)) {
                    customQFilterHandlerMap.put(excelFieldKey, (IPermissionHandler) () -> customQFilter.toArray(new QFilter[]{}));
                }
                stdPropKeyMap.put(excelFieldKey, prop.getId());
            }
            // Both maps are assigned together, which is why getStdPropKeyMap can fill its map by
            // calling this method.
            this.stdPropKeyMap = stdPropKeyMap;
            this.customQFilterHandlerMap = customQFilterHandlerMap;
        }
        return this.customQFilterHandlerMap;
    }

    public Map<String, Long> getStdPropKeyMap() {
        if (stdPropKeyMap == null) {
            this.getCustomQFilterHandlerMap();
        }
        return stdPropKeyMap;
    }
}
