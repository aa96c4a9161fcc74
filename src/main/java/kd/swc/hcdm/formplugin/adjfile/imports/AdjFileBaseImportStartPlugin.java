/*
 * Prepares the import start dialog: it hides the file panel, then receives ImportStartData through
 * a callback, titles the dialog with the list name and hands the data to init. init fills and
 * orders the unique-key combo, collects the lock list and locks those controls. When no business
 * plugin set the fields, it falls back to the bill parameter's unique keys. Finally it writes the
 * import type and the default key selection into the model. sortKeyfieldItems and
 * getBillUniqueKeys are used only by init.
 */
package kd.swc.hcdm.formplugin.adjfile.imports;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.ImportStartData;
import kd.bos.lang.Lang;
import kd.bos.param.ParameterReader;

import org.apache.commons.collections.CollectionUtils;

public class AdjFileBaseImportStartPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        // 设置不显示文件控件
        getView().setVisible(Boolean.FALSE, new String[] {"filepanel"});
        // 从缓存中取值
        ImportStartData.getInstance(this, (importStartData) -> {
            Label title = (Label) getControl("title");
            // English sessions get the list name prefixed with two non-breaking spaces; every
            // other language shows it unpadded.
            if (Lang.en_US == RequestContext.get().getLang()) {
                title.setText("&nbsp;&nbsp;" + importStartData.getCustomParamData().getListName());
            } else {
                title.setText(importStartData.getCustomParamData().getListName());
            }
            init(importStartData);
        });
    }

    /**
     * 添加导入唯一性
     * 
     * @param importStartData
     */
    private void init(ImportStartData importStartData) {
        MainEntityType entityType =
            EntityMetadataCache.getDataEntityType(importStartData.getCustomParamData().getBillFormId());
        String entityFormId = importStartData.getCustomParamData().getBillFormId();
        // For a query entity the bill parameter lookup below uses the underlying entity name
        // instead of the form id, while entityType itself still drives the sorting.
        if (entityType instanceof QueryEntityType) {
            entityFormId = ((QueryEntityType)entityType).getEntityName();
        }
        List<ComboItem> keyfieldItems = importStartData.getKeyfieldItems();
        // With no key field items, an empty list is used so controls are still locked and the
        // import type and keyfields are still set.
        if (CollectionUtils.isEmpty(keyfieldItems)) {
            keyfieldItems = Collections.emptyList();
        }
        // Only a non-empty list is sorted and pushed into the keyfields combo; with an empty list
        // the combo is left untouched.
        if (!keyfieldItems.isEmpty()) {
            sortKeyfieldItems(keyfieldItems, entityType);
            ComboEdit combo = (ComboEdit)getControl("keyfields");
            combo.setComboItems(keyfieldItems);
        }
        // 新增必须有默认值和锁定
        if (importStartData.getImportTypeEnum() == ImportStartData.ImportStartTypeEnum.NEW
            && !importStartData.getLockKeys().contains("keyfields")) {
            importStartData.getLockKeys().add("keyfields");
        }

        /**
         * 业务插件未设置字段时，获取单据参数中的唯一性字段并设置
         */
        if (!importStartData.isBusiPluginSetField()) {
            String keyfields = getBillUniqueKeys(entityFormId);
            // A blank or missing bill parameter leaves the field control and key fields as the
            // plugin set them; a non-blank one switches control to FORM_BILLPARAM.
            if (StringUtils.isNotBlank(keyfields)) {
                importStartData.setFieldControl(ImportStartData.ImportStartFieldControlEnum.FORM_BILLPARAM);
                importStartData.setKeyfieldsFromBillParam(keyfields);
            }
        }
        // 锁定控件,从配置中获取
        getView().setEnable(Boolean.FALSE, importStartData.getLockKeys().toArray(new String[0]));
        // 导入类型
        getModel().setValue("importtype", importStartData.getImportTypeEnum().getType());
        // 唯一性
        if (importStartData.getImportTypeEnum() == ImportStartData.ImportStartTypeEnum.NEW) {// 新增，默认为空
            getModel().setValue("keyfields", null);
        } else {// 修改，默认选中所有
            // Values are joined in the sorted order, e.g. items id and billno give "id,billno"; an
            // empty item list yields an empty string.
            StringBuilder allkeyfield = new StringBuilder();
            for (int i = 0; i < keyfieldItems.size(); i++) {
                ComboItem keyfieldItem = keyfieldItems.get(i);
                String keyfield = (String)keyfieldItem.getValue();
                allkeyfield.append(keyfield);
                if (i != keyfieldItems.size() - 1) {
                    allkeyfield.append(',');
                }
            }
            getModel().setValue("keyfields", allkeyfield.toString());
        }
    }

    /**
     * 排序，按pk、mainorg、billno
     * 
     * @param keyfieldItems
     *            下拉项
     * @param entityType
     *            实体类型
     */
    private void sortKeyfieldItems(List<ComboItem> keyfieldItems, MainEntityType entityType) {
        // Weights: primary key 10, main org 9, billno 8, anything else 0.
        Map<String, Integer> sortMap = new HashMap<String, Integer>();
        String pk = entityType.getPrimaryKey().getName();
        sortMap.put(pk, 10);
        sortMap.put("billno", 8);
        if (entityType.getMainOrg() != null) {
            sortMap.put(entityType.getMainOrg(), 9);
        }

        // Subtracting v1's weight from v2's puts heavier items first, so the order is pk, main
        // org, billno, then the rest; Collections.sort is stable, so unweighted items keep their
        // incoming order.
        Collections.sort(keyfieldItems, (ComboItem item1, ComboItem item2) -> {
            String v1 = (String)item1.getValue();
            String v2 = (String)item2.getValue();
            return sortMap.getOrDefault(v2, 0) - sortMap.getOrDefault(v1, 0);
        });
    }

    /**
     * 获取单据参数中配置的唯一性字段
     * 
     * @param billFormId
     *            单据标识
     * @return 唯一性字段，单据参数不存在时返回null
     */
    private String getBillUniqueKeys(String billFormId) {
        // A null result makes init skip the bill-parameter override entirely.
        DynamicObject obj = ParameterReader.getBillParameter(billFormId);
        if (obj != null) {
            String billUniqueKeys = obj.getString("billuniquekeys");
            return billUniqueKeys;
        }
        return null;
    }
}
