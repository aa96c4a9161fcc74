/*
 * Drives a child grid, embedded in a salary standard form, that edits how contrast properties map
 * to rows of the standard. Its columns and entity properties are built at runtime from the
 * standard data cached under the parent page id, and createNewData fills the rows from that cache.
 * Each cell edit is pushed back into the parent model through ContrastRelationSettingGridHelper.
 * Removing contrast values runs a constraint check, and if values in other columns depend on them,
 * a confirm dialog decides whether to apply the new ids or restore the old ones. The page-cache
 * keys below carry the F7 and confirm state between callbacks, and the change-detection flag stops
 * the check from running again on the grid's own setValue calls.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hcdm.business.extpoint.salarystd.IHcdmContrastPropExtPlugin;
import kd.sdk.swc.hcdm.business.extpoint.salarystd.event.OnGetCustomerQFilterEvent;
import kd.sdk.swc.hcdm.common.stdtab.AppliedRangeEntity;
import kd.sdk.swc.hcdm.common.stdtab.ContrastDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropConfigEntity;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropEntity;
import kd.sdk.swc.hcdm.common.stdtab.ContrastRowDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.GradeRankRangeDBEntity;
import kd.sdk.swc.hcdm.common.stdtab.GradeRankValue;
import kd.sdk.swc.hcdm.common.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardTypeEnum;
import kd.swc.hcdm.business.SalaryStandardSerializationUtils;
import kd.swc.hcdm.business.matchprop.HcdmContrastPropPlugin;
import kd.swc.hcdm.business.salarystandard.ContrastConfigHelper;
import kd.swc.hcdm.business.salarystandard.ContrastDataHelper;
import kd.swc.hcdm.business.salarystandard.ContrastRelationSettingGridHelper;
import kd.swc.hcdm.business.salarystandard.EntityConverter;
import kd.swc.hcdm.business.salarystandard.FieldGenerator;
import kd.swc.hcdm.business.salarystandard.GradeRankHelper;
import kd.swc.hcdm.business.salarystandard.SalaryStandardCacheHelper;
import kd.swc.hcdm.business.salarystandard.constraint.DeleteResult;
import kd.swc.hcdm.business.salarystandard.constraint.StandardTabConstrainManager;
import kd.swc.hcdm.business.salarystandard.constraint.graph.ConstraintResult;
import kd.swc.hcdm.common.constants.SalaryStandardConstants;
import kd.swc.hcdm.common.entity.salarystandard.BaseDynamicGridFieldIdGenerationParam;
import kd.swc.hcdm.common.entity.salarystandard.ContrastDataOutbound;
import kd.swc.hcdm.common.entity.salarystandard.DynamicCommonFieldIdGenerationParam;
import kd.swc.hcdm.common.entity.salarystandard.DynamicFieldIdGenerationParamForTabular;
import kd.swc.hcdm.common.entity.salarystandard.FieldEditGenerationParam;
import kd.swc.hcdm.common.entity.salarystandard.GradeRankValueOutbound;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Listens for hyperlink clicks on the grid and for F7 opens on the dynamic multi-basedata cells,
 * on top of the dialog and operation hooks it inherits.
 */
public class ContrastSetGridView extends ContrastSetGridCommon implements HyperLinkClickListener,
    BeforeF7SelectListener {

    /**
     * Records the edit flag and the final F7 filter lists, so a row's selectable values can be
     * traced afterwards.
     */
    private final Log log = LogFactory.getLog(ContrastSetGridView.class);

    /**
     * Close-callback id of the F7 list opened from a contrast cell; closedCallBack sends it to
     * confirmToSetContrastData.
     */
    private static final String CLOSECALLBACK_ACTIONID_CONTRASTDATAF7 =
        "closecallback_actionid_contrastdataf7";
    /**
     * Confirm-callback id of the delete-dependent-values dialog; both propertyChanged and
     * confirmToSetContrastData open that dialog, and confirmCallBack sends it to
     * setContrastDataAfterConfirm.
     */
    private static final String CONFIRM_CALLBACKID_ISDELETE_CONTRASTDATA =
        "confirm_callbackid_isdelete_contrastdata";
    /**
     * Page-cache keys for one pending edit: the cell's old ids, the property config id, the grid
     * row position, the field key and the new ids. cacheContrastDataTemp and propertyChanged write
     * them, and the confirm handlers read them back, because the dialogs return in separate
     * requests.
     */
    private static final String CONTRAST_OLD_DATA_TEMP_KEY = "contrast_old_data_temp";
    private static final String CONTRAST_PROP_CFG_ID_TEMP_KEY = "contrast_prop_cfg_id_temp";
    private static final String CONTRAST_DATA_INDEX_TEMP_KEY = "contrast_data_index_temp";
    private static final String CONTRAST_DATA_FIELD_TEMP_KEY = "contrast_data_field_temp";
    private static final String CONTRAST_DATA_NEWIDS_TEMP_KEY = "contrast_data_newids_temp";
    /**
     * Close-callback id of the modal grade/rank range form opened by openSetGradeRankForm.
     */
    private static final String CALBACKID_STDGRADERANKFORM = "calbackid_stdgraderankform";

    /**
     * doUpdateContrastData stores "1" under this key just before each setValue. propertyChanged
     * then resets it to "0" and skips the removal check for that change, so values written after a
     * confirm (or a revert) do not raise the dialog a second time.
     */
    private static final String TRIGGER_CHANGE_DETECTION = "trigger_change_detection";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        EntryGrid control = (EntryGrid) this.getControl("entryentity");
        // The lookup and grade_rank columns are hyperlinks, so clicks on them reach
        // hyperLinkClick.
        control.addHyperClickListener(this);
        this.getView().getPageCache().put("BOS.setRowDataByNumberDisable", "true");
        IFormView mainView = this.getView().getParentView();
        // Rights are checked against the parent view, not against this child view.
        SWCPermissionServiceHelper.checkCancelDataAndFunctionRightWithException(mainView, true);

        // 补全相关字段
        completeFieldEdit();

    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        // The cache is keyed by the parent's page id. When no entry exists, no columns are added
        // and the grid keeps only its static layout.
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper
            .getEntryData(((FormShowParameter) args.getSource()).getParentPageId());
        if (null == stdData) {
            return;
        }
        // 1.create setting form entry ap
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao
            .readRuntimeMeta(MetadataDao.getIdByNumber("hcdm_contrastsetgridview", MetaCategory.Entity),
                MetaCategory.Entity);
        // One column is produced for each contrast property of the cached standard, so the columns
        // stay aligned with the properties that getEntityType registers.
        EntryAp entryAp =
            ContrastRelationSettingGridHelper.createEntryApForSettingForm(entityMetadata,
                stdData.getStdBaseEntity(),
                stdData.getContrastPropEntities());

        // 2.将EntryAp的内容作为一个map，回传给前端
        Map<String, Object> mapEntry = new HashMap<>(4);
        // The id must match the grid key "entryentity"; only the generated columns are sent, and
        // they are merged into that existing grid.
        mapEntry.put("id", "entryentity");
        mapEntry.put("columns", entryAp.createControl().get("columns"));

        // 3.将子面板内容依次回传解析
        args.getItems().add(mapEntry);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        // 补全相关字段
        completeFieldEdit();

        EntryGrid grid = this.getView().getControl("entryentity");
        // Shows up to 1000 rows per page.
        grid.setPageRow(1000);
        // The child status is taken from the parent view. Only EDIT and ADDNEW allow editing; in
        // any other status the three toolbar items are hidden and the whole grid is disabled.
        OperationStatus childStatus =
            SalaryStandardBaseEdit.getChildStatus(this.getView().getParentView());
        boolean canEdit = OperationStatus.EDIT.equals(childStatus)
            || OperationStatus.ADDNEW.equals(childStatus);
        log.info("canEdit is:{}", canEdit);
        this.getView().setVisible(canEdit, new String[] {"advconbaritemap2", "advconbaritemap3",
            "advconbaritemap"});
        this.getView().setEnable(canEdit, new String[] {"entryentity"});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        switch (key) {
            case "newentry":
                // Ensures the field edits are complete before the new row is created;
                // afterDoOperation then assigns that row's rowindex.
                completeFieldEdit();
                break;
            default:
                break;
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        String key = args.getKey();
        // Keys with the "dgdf" prefix are the dynamic columns, which are not in the static form
        // metadata, so their controls are created here on demand from the field type parsed out of
        // the key.
        if (key.startsWith("dgdf")) {
            BaseDynamicGridFieldIdGenerationParam generationParam =
                BaseDynamicGridFieldIdGenerationParam.parseFrom(key);
            FieldEdit fieldEdit =
                FieldGenerator.invokeCreateFieldEdit(
                    new FieldEditGenerationParam(key, "entryentity", this.getView()),
                    generationParam.getFieldType());
            ((BasedataEdit) fieldEdit).addBeforeF7SelectListener(this);
            args.setControl(fieldEdit);
        }
    }

    /**
     * Rebuilds the entity on every creation from the cached standard. The entity uses the model's
     * type, which getEntityType has already extended with the dynamic properties. With no cache
     * entry, no data entity is set and the framework default is used.
     */
    public void createNewData(BizDataEventArgs args) {
        // 每一次，都要去重新计算相应的内容
        // 步骤1：读取工资标准或者修改申请单的相关字段到附表
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper
            .getEntryData(this.getView().getFormShowParameter().getParentPageId());
        if (null == stdData) {
            return;
        }
        // The grade, rank, contrast property, contrast row and base entities from the cache are
        // all used to fill the entryentity rows.
        DynamicObject dataEntity = new DynamicObject(this.getModel().getDataEntityType());
        // 2.1 获取相应的model来操作相关内容
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity");
        ContrastRelationSettingGridHelper.setFormDataForSettingForm(rows,
            stdData.getGradeEntities(),
            stdData.getRankEntities(), stdData.getContrastPropEntities(),
            stdData.getContrastRowEntities(),
            stdData.getStdBaseEntity());
        args.setDataEntity(dataEntity);

    }

    /**
     * getEntityType事件是用户新增自定义的属性类型
     */
    public void getEntityType(final GetEntityTypeEventArgs args) {
        MainEntityType oldMainType = args.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // Properties are added to a clone, so the original entity type is left unchanged; a
            // clone failure is rethrown as a KDException.
            newMainType = (MainEntityType) oldMainType.clone();

        } catch (CloneNotSupportedException e) {
            throw new KDException(e, new ErrorCode("LoadCustomControlMetasSample", e.getMessage()));
        }
        // 如果是本界面打开的，不需要进行后边的步骤
        if (this.getView().getParentView() == null) {
            return;
        }
        SalaryStandardEntryData stdData =
            SalaryStandardCacheHelper.getEntryData(this.getView().getFormShowParameter()
                .getParentPageId());
        if (null == stdData) {
            return;
        }
        // 1. 注册相关属性
        ContrastRelationSettingGridHelper.registerPropertyForSettingForm(stdData.getStdBaseEntity(),
            stdData.getContrastPropEntities(),
            (EntryType) newMainType.getAllEntities().get("entryentity"));
        args.setNewEntityType(newMainType);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        IDataEntityProperty property = args.getProperty();
        String name = property.getName();
        // Only the dynamic contrast cells are handled. The identity id parsed from the name is the
        // contrast property config id that is passed to the delete check.
        if (name.startsWith("dgdf")) {
            DynamicFieldIdGenerationParamForTabular generationParam =
                DynamicFieldIdGenerationParamForTabular.parseFrom(name);
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            String rowindexKey = new DynamicCommonFieldIdGenerationParam(
                "dgff", "rowindex").generateKey();
            for (ChangeData changeData : args.getChangeSet()) {
                // 1.获取原值列表，新值列表和待删除的值列表
                MulBasedataDynamicObjectCollection oldValueDyColl =
                    (MulBasedataDynamicObjectCollection) changeData.getOldValue();
                List<Long> oldValueList =
                    oldValueDyColl.stream().map(item -> item.getLong("fbasedataid_id"))
                        .collect(Collectors.toList());

                MulBasedataDynamicObjectCollection newValueDyColl =
                    (MulBasedataDynamicObjectCollection) changeData.getNewValue();
                List<Long> newValueList =
                    newValueDyColl.stream().map(item -> item.getLong("fbasedataid_id"))
                        .collect(Collectors.toList());

                // The ids present before but not after. Example: old [1,2,3] and new [2] give
                // [1,3].
                List<Long> removePkIds =
                    Lists.newArrayList(CollectionUtils.removeAll(oldValueList, newValueList));
                Long identityId = generationParam.getIdentityId();
                // 2. 删除前的事件的处理
                String flag = pageCache.get(TRIGGER_CHANGE_DETECTION, String.class);
                // The flag set by doUpdateContrastData marks this change as written by the code
                // itself; it is consumed here and the check is skipped once.
                if ("1".equals(flag)) {
                    pageCache.put(TRIGGER_CHANGE_DETECTION, "0");
                } else if (0 < removePkIds.size() && oldValueList.size() > newValueList.size()) {
                    DeleteResult deleteResult =
                        beforeDeleteContrastData(removePkIds, identityId,
                            changeData.getDataEntity().getInt(rowindexKey));
                    if (Objects.nonNull(deleteResult)) {
                        // 2.1 去除自己当前的属性集
                        ContrastDataHelper.removeCurProp(deleteResult, identityId);

                        Map<Long, Set<Long>> contrastPropDelPkIds =
                            deleteResult.getContrastPropDelPkIds();
                        if (MapUtils.isNotEmpty(contrastPropDelPkIds)) {
                            // 需要将新Id list存到缓存中
                            pageCache.put(CONTRAST_DATA_NEWIDS_TEMP_KEY, newValueList);
                            pageCache.put(CONTRAST_DATA_INDEX_TEMP_KEY, changeData.getRowIndex());
                            pageCache.put(CONTRAST_DATA_FIELD_TEMP_KEY, name);
                            // 2.需要将原值列表存到缓存中
                            pageCache.put(CONTRAST_OLD_DATA_TEMP_KEY, oldValueList);
                            String confirmMsg = ResManager.loadKDString("删除后，对应属性列及所填充的属性值将同步删除，确认继续？",
                                "SalaryStandardContrastRelationSettingEdit_2", "swc-hcdm-formplugin");

                            StandardTabConstrainManager constrainManager =
                                new StandardTabConstrainManager();
                            String detailMsg =
                                ContrastDataHelper.createRelationDetailMsg(constrainManager,
                                    deleteResult,
                                    this.getView(), false);
                            // The serialized DeleteResult goes in as the dialog's custom value and
                            // comes back in the callback. The return skips the rest of the change
                            // set and the parent save; the parent is updated later, when the
                            // callback sets the cell again.
                            this.getView().showConfirm(confirmMsg, detailMsg,
                                MessageBoxOptions.OKCancel,
                                null, new ConfirmCallBackListener(CONFIRM_CALLBACKID_ISDELETE_CONTRASTDATA),
                                null, JSON.toJSONString(deleteResult));
                            return;
                        }
                    }
                }
                DynamicObject row = changeData.getDataEntity();
                String lookupKey = new DynamicCommonFieldIdGenerationParam(
                    "dgff", "lookup").generateKey();
                String gradeRankKey = new DynamicCommonFieldIdGenerationParam(
                    "dgff", "grade_rank").generateKey();

                // A row with a real grade/rank range gets the lookup link text if it has none yet.
                if (SWCStringUtils.isNotEmpty(row.getString(gradeRankKey))
                    && !SWCStringUtils.equals(row.getString(gradeRankKey),
                        SalaryStandardConstants.EMPTY_GR_DISPLAY())
                    && SWCStringUtils.isEmpty(row.getString(lookupKey))) {
                    getModel().setValue(lookupKey,
                        ResManager.loadKDString("查看详情", "ContrastSetGridView_3", "swc-hcdm-formplugin",
                            new Object[0]),
                        changeData.getRowIndex());
                }
                // An empty range is shown as the placeholder for an empty grade/rank, never left
                // blank.
                if (SWCStringUtils.isEmpty(row.getString(gradeRankKey))) {
                    getModel().setValue(gradeRankKey, SalaryStandardConstants.EMPTY_GR_DISPLAY(),
                        changeData.getRowIndex());
                }

                // 3.更新到父标准表
                ContrastRelationSettingGridHelper.updateFieldValToParent(changeData.getDataEntity(),
                    this.getView().getParentView(), getView(), false);
            }
            // Parent entry changes are saved once, after all rows in the change set are copied.
            ContrastRelationSettingGridHelper.saveParentEntryChange(this.getView().getParentView());
        }
    }

    /**
     * Hands a complete contrast data outbound to the parent form. The cache write must come first,
     * because the parent's "donothing_rcvcontsetgrid" operation runs afterwards in this same
     * request.
     */
    public void updateContrastEntryData(ContrastDataOutbound outbound) {
        SalaryStandardCacheHelper.putLittleContrastSetGridData(this.getView().getParentView().getPageId(), outbound);
        // 1.this.getView()的父视图作为显示的视图来做后续事项，这个类似于一个工具类的性质
        IFormView pareView = this.getView().getParentView();
        pareView.invokeOperation("donothing_rcvcontsetgrid");
        // The parent view is not the view answering this request, so its pending client actions
        // are sent along with this response.
        this.getView().sendFormAction(pareView);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        String rowindexKey = new DynamicCommonFieldIdGenerationParam(
            "dgff", "rowindex").generateKey();
        switch (operateKey) {
            case "donothing_clearentry":
            // The set holds the rowindex values of the rows still in the grid after clearing or
            // deleting, not those removed; the helper reconciles the parent rows against it.
            case "deleteentry":
                DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
                HashSet<Integer> rowIndexSet = Sets.newHashSetWithExpectedSize(rows.size());
                for (DynamicObject row : rows) {
                    rowIndexSet.add(row.getInt(rowindexKey));
                }
                ContrastRelationSettingGridHelper
                    .deleteEntryRowByRowIndex(rowIndexSet, this.getView().getParentView(), true);
                break;
            case "newentry":
                DynamicObjectCollection entryEntity =
                    this.getModel().getEntryEntity("entryentity");
                int size = entryEntity.size();
                // Gives the new last row the previous last row's rowindex plus one. Example: rows
                // with rowindex 0, 1 and 4 give the new row 5. If the new row is the only row, its
                // rowindex is left as created.
                if (size > 1) {
                    DynamicObject dynamicObject = entryEntity.get(entryEntity.size() - 2);
                    int rowIndex = dynamicObject.getInt(rowindexKey);
                    DynamicObject newDyn = entryEntity.get(entryEntity.size() - 1);
                    newDyn.set(rowindexKey, rowIndex + 1);
                }
                break;
            default:
                break;
        }

    }

    @Deprecated
    private ContrastDataOutbound fetchEntryData() {

        return null;
    }

    @Deprecated
    private void postEntryData() {

    }

    /**
     * Returns the rowindex value of each row in grid order, and an empty list for a null or empty
     * collection.
     */
    private List<Integer> fetchRowIndex(DynamicObjectCollection rows) {
        if (kd.bos.orm.util.CollectionUtils.isEmpty(rows)) {
            return new ArrayList<>();
        }
        String rowindexKey = new DynamicCommonFieldIdGenerationParam(
            "dgff", "rowindex").generateKey();

        List<Integer> rowIds =
            rows.stream().map(item -> item.getInt(rowindexKey)).collect(Collectors.toList());
        return rowIds;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();

        // The lookup link opens the detail form in a new main tab. It passes the parent page id,
        // the parent's id, the serialized cached standard when one exists, and the range of the
        // parent row with the clicked row's rowindex; that parent row is created if missing.
        if (SWCStringUtils.endsWithIgnoreCase(fieldName, "lookup")) {
            FormShowParameter formShow = new FormShowParameter();
            OpenStyle openStyle = new OpenStyle();
            openStyle.setTargetKey("flexpanelap15");
            openStyle.setShowType(ShowType.MainNewTabPage);
            formShow.setOpenStyle(openStyle);
            formShow.setFormId("hcdm_constrastview");
            formShow.setCustomParam("main_page", this.getView().getParentView().getPageId());
            formShow.setCustomParam("main_id", this.getView().getParentView().getModel().getValue("id"));
            // 加载详情的时候，可能需要独立的进行重新计算
            SalaryStandardEntryData entryData = SalaryStandardCacheHelper
                .getEntryData(this.getView().getParentView().getPageId());
            if (null != entryData) {
                String jsonString = SalaryStandardCacheHelper.serializeWithUtils(entryData);
                formShow.setCustomParam("hcdm_salarystandard_appcache", jsonString);
            }
            int lookupRowindex = this.getModel().getEntryRowEntity("entryentity", hyperLinkClickEvent.getRowIndex())
                .getInt(new DynamicCommonFieldIdGenerationParam("dgff", "rowindex").generateKey());
            DynamicObject parentRow = ContrastRelationSettingGridHelper.getOrCreateParentRowWithIdx(
                lookupRowindex, this.getView().getParentView());
            formShow.setCustomParam("graderankrange", parentRow.getString("graderankrange"));
            this.getView().showForm(formShow);
        } else if (SWCStringUtils.endsWithIgnoreCase(fieldName, "grade_rank")) {
            // 1.获取到当前的getRowIndex
            String rowindexKey = new DynamicCommonFieldIdGenerationParam(
                "dgff", "rowindex").generateKey();
            int rowindex = this.getModel().getEntryRowEntity("entryentity", hyperLinkClickEvent.getRowIndex())
                .getInt(rowindexKey);

            openSetGradeRankForm(rowindex);
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();

        // Routes each close callback by action id; any other id is ignored.
        switch (actionId) {
            case CLOSECALLBACK_ACTIONID_CONTRASTDATAF7:
                confirmToSetContrastData(event);

                break;
            case CALBACKID_STDGRADERANKFORM:
                setGradeRankToContrastps(event);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Only the delete-dependent-values dialog is handled here; other callback ids go to the
        // superclass alone.
        switch (callBackId) {
            case CONFIRM_CALLBACKID_ISDELETE_CONTRASTDATA:
                setContrastDataAfterConfirm(event);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        // Prepares the F7 list for a contrast cell: filters are adjusted, the column-order rule is
        // enforced, the cell's current ids are cached, and constraint filters from the parent's
        // current contrast data are added.
        if (fieldKey.startsWith("dgdf")) {
            // 1.生成相关的id
            DynamicFieldIdGenerationParamForTabular
                generationParam = DynamicFieldIdGenerationParamForTabular
                .parseFrom(fieldKey);
            Long identityId = generationParam.getIdentityId();
            // The config is looked up in the global contrast config map by the id parsed from the
            // field key.
            ContrastPropConfigEntity propConfigEntity =
                (ContrastPropConfigEntity) ContrastConfigHelper.getAllContrastConfigMap().get(identityId);
            // 2.获取当前的行的id
            int row = beforeF7SelectEvent.getRow();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            DynamicObject selDyn = entryEntity.get(row);
            String rowindexKey = new DynamicCommonFieldIdGenerationParam(
                "dgff", "rowindex").generateKey();

            int rowindex = selDyn.getInt(rowindexKey);

            // 3.获取当前需要选择的开放界面
            ListShowParameter formShowParameter =
                (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 设置closeCallBack事件
            formShowParameter
                .setCloseCallBack(
                    new CloseCallBack(this, CLOSECALLBACK_ACTIONID_CONTRASTDATAF7));
            // 4. 进行后续的值选择，如果存在过滤器，需要在这里进行添加
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            // Status filters are dropped first, so any status condition must come from the
            // extension or constraint filters added below.
            removeStatusQFilter(qFilters);

            // 根据当前打开的属性类型的不同，有可能需要进行不同的过滤配置
            // 4.1 现在开始来适配扩展方法 ，根据不同的来获取不同的过滤方法
            ((MulBasedataProp) beforeF7SelectEvent.getProperty()).getBaseEntityId();
            // Extension plugins may add their own filters for this property config.
            buildQFilterWithExtBeforeF7(propConfigEntity, qFilters);

            // 将当前已经有的数据，生成条件，进行过滤
            IFormView parentView = this.getView().getParentView();

            List<ContrastPropEntity> contrastPropEntities =
                EntityConverter.dynamicObjToContrastPropEntity(
                    parentView.getModel().getEntryEntity("contrastps"));
            List<ContrastRowDataEntity> rowDataEntities = EntityConverter.entryToContrastRowDataEntity(
                    parentView.getModel().getEntryEntity("contrastsumdata"),
                    contrastPropEntities);
            List<AppliedRangeEntity> appliedRangeEntities = Collections.emptyList();

            // The parent's contrastsumdata rows are keyed by rowindex; Collectors.toMap throws
            // IllegalStateException if two rows share one.
            Map<Integer, ContrastRowDataEntity> contrastRowMap = rowDataEntities.stream().collect(
                Collectors.toMap(ContrastRowDataEntity::getRowIndex, Function.identity()));
            ContrastRowDataEntity contrastRowData = contrastRowMap.get(rowindex);
            // Columns are filled left to right: the F7 is cancelled when the previous column of
            // this row has no value.
            if (checkContrastData(contrastRowData, contrastPropEntities, identityId)) {
                this.getView().showErrorNotification(ResManager
                    .loadKDString("请按顺序从第一列开始填写对照属性。", "ContrastSetGridView_2", "swc-hcdm-formplugin",
                        new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // 缓存旧数据
            cacheContrastDataTemp(beforeF7SelectEvent.getOriginalValue(), identityId, row, fieldKey);

            AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getParentView().getModel();
            DynamicObject country = (DynamicObject) model.getValue("country");

            StandardTabConstrainManager constrainManager = new StandardTabConstrainManager();
            // Computes a filter that limits the selectable values to those allowed by the parent's
            // country, the contrast properties and the row's existing values; an empty
            // applied-range list is passed.
            ConstraintResult constraintResult =
                constrainManager.calcConstraintForContrastProp(country.getLong("id"), appliedRangeEntities,
                    contrastPropEntities,
                    contrastRowData, identityId);
            QFilter qFilter = constraintResult.getConstraintFilter();
            if (null != qFilter) {
                log.info("调用约束服务返回的QFilter：{}", qFilter.toString());
                qFilters.add(qFilter);
            }
            log.info("对照属性的qFilters：{}", qFilters.toString());
        }
    }

    @Deprecated
    private List<ContrastDataOutbound> mergeOutBounds(List<ContrastDataOutbound> outboundsByAppliedRangeList,
                                                      List<ContrastDataOutbound> standardOutBounds, Long identityId) {
        return null;
    }

    /**
     * Builds one outbound per config id in the map, except the given identity id. Example: keys
     * 10, 20 and 30 with identity 20 give outbounds for 10 and 30. A null map gives an empty list.
     */
    private List<ContrastDataOutbound> createOutBoundWithOutCfgId(
        Map<Long, List<ContrastDataEntity>> contrastPropConfIdMap,
        Long identityId) {
        if (null == contrastPropConfIdMap) {
            return Lists.newArrayList();
        }
        List<ContrastDataOutbound> resultList = Lists.newArrayListWithExpectedSize(contrastPropConfIdMap.size());

        for (Map.Entry<Long, List<ContrastDataEntity>> entry : contrastPropConfIdMap.entrySet()) {
            if (!entry.getKey().equals(identityId)) {
                ContrastDataOutbound outbound = new ContrastDataOutbound();
                outbound.setContrastPropConfId(entry.getKey());
                outbound.setDataList(entry.getValue());
                resultList.add(outbound);
            }
        }
        return resultList;
    }

    private void removeStatusQFilter(List<QFilter> qFilters) {
        // Uses the iterator so entries can be removed during the loop; only top-level filters on
        // the "status" property are removed, and nested filters are not inspected.
        Iterator<QFilter> iterator = qFilters.iterator();
        while (iterator.hasNext()) {
            QFilter next = iterator.next();
            if ("status".equals(next.getProperty())) {
                iterator.remove();
            }
        }
    }

    private void buildQFilterWithExtBeforeF7(ContrastPropConfigEntity propConfigEntity, List<QFilter> qFilters) {
        // HcdmContrastPropPlugin is the default implementation given to the proxy, alongside any
        // registered extensions of the customer-filter point.
        HRPluginProxy<IHcdmContrastPropExtPlugin> pluginProxy =
            HRPlugInProxyFactory.create(new HcdmContrastPropPlugin(), IHcdmContrastPropExtPlugin.class,
                "kd.sdk.swc.hcdm.business.extpoint.salarystd.IHcdmContrastPropExtPlugin#onGetCustomerQFilter", null);

        // The event carries the parent view, the single property config and the scene name, so
        // extensions know which form and which column asked.
        OnGetCustomerQFilterEvent event = new OnGetCustomerQFilterEvent(this.getView().getParentView());
        event.setPropCfgList(Collections.singletonList(propConfigEntity));
        event.setScene("beforeF7Select");

        pluginProxy.callAfter(extPlugin -> {
            ((IHcdmContrastPropExtPlugin) extPlugin).onGetCustomerQFilter(event);
            return null;
        });
        // Only filters keyed by this config's id are appended; filters that extensions return
        // under other ids are ignored.
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(event.getCustomerQFilter())) {
            List<QFilter> customerQFilter = event.getCustomerQFilter().get(propConfigEntity.getId());
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(customerQFilter)) {
                qFilters.addAll(customerQFilter);
            }
        }

    }

    private void confirmToSetContrastData(ClosedCallBackEvent event) {
        // 读取相关值
        Object returnData = event.getReturnData();
        // Only a list selection is processed; any other return data leaves the cell and the cache
        // untouched.
        if (returnData instanceof ListSelectedRowCollection) {
            // 有可能需要处理删除相关事件
            String confirmMsg = ResManager.loadKDString("修改或删除对照属性，相关数据将被清空。", "ContrastSetGridView_1",
                "swc-hcdm-formplugin", new Object[0]);
            SWCPageCache pageCache = new SWCPageCache(getView());
            List oldIdsCache = pageCache.get(CONTRAST_OLD_DATA_TEMP_KEY, List.class);

            // Each cached id is converted through its string form, so the list holds Long values.
            List<Long> oldIds = (List<Long>) oldIdsCache.stream()
                .map(item -> Long.parseLong(item.toString()))
                .collect(Collectors.toList());

            Long propCfgId = pageCache.get(CONTRAST_PROP_CFG_ID_TEMP_KEY, Long.class);
            // The cached value is the grid position from beforeF7Select; parentRowindex is that
            // row's rowindex, which the delete check needs.
            int rowIndex = pageCache.get(CONTRAST_DATA_INDEX_TEMP_KEY, Integer.class);
            String rowindexKey = new DynamicCommonFieldIdGenerationParam(
                "dgff", "rowindex").generateKey();

            int parentRowindex = getModel().getEntryRowEntity("entryentity", rowIndex)
                .getInt(rowindexKey);
            String fieldKey = pageCache.get(CONTRAST_DATA_FIELD_TEMP_KEY, String.class);
            ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
            List<Long> newIds = new ArrayList<>(rows.size());
            for (ListSelectedRow row : rows) {
                newIds.add((Long) row.getPrimaryKeyValue());
            }
            // 需要将新Id list存到缓存中
            pageCache.put(CONTRAST_DATA_NEWIDS_TEMP_KEY, newIds);
            // Ids removed by the selection, where List.remove drops one matching element per new
            // id. Example: old [5,6,7] and new [6,8] give [5,7].
            List<Long> delIds = new ArrayList<>(oldIds);

            for (Long newId : newIds) {
                if (delIds.contains(newId)) {
                    delIds.remove(newId);
                }
            }
            boolean notHaveConstraintDelData = true;
            if (delIds.size() > 0) {
                // 通过返回的值进行删除前的检查
                DeleteResult deleteResult = beforeDeleteContrastData(delIds, propCfgId, parentRowindex);
                if (Objects.nonNull(deleteResult)) {
                    Map<Long, Set<Long>> contrastPropDelPkIds = deleteResult.getContrastPropDelPkIds();
                    if (MapUtils.isNotEmpty(contrastPropDelPkIds)) {
                        // 2.1 去除自己当前的属性集
                        ContrastDataHelper.removeCurProp(deleteResult, propCfgId);
                        if (MapUtils.isNotEmpty(contrastPropDelPkIds)) {
                            notHaveConstraintDelData = false;
                            StandardTabConstrainManager constrainManager = new StandardTabConstrainManager();
                            String detailMsg =
                                ContrastDataHelper.createRelationDetailMsg(constrainManager, deleteResult,
                                    this.getView(), false);
                            this.getView().showConfirm(confirmMsg, detailMsg,
                                MessageBoxOptions.OKCancel, null,
                                new ConfirmCallBackListener(CONFIRM_CALLBACKID_ISDELETE_CONTRASTDATA),
                                null, JSON.toJSONString(deleteResult));
                        }
                    }
                }
            }
            // With nothing dependent to delete, the new ids are written at once; the resulting
            // propertyChanged skips its check because of the flag and updates the parent.
            if (notHaveConstraintDelData) {
                ContrastData contrastData = new ContrastData(newIds, rowIndex, fieldKey);
                this.doUpdateContrastData(Lists.newArrayList(contrastData));
            }
        }
    }

    private void setContrastDataAfterConfirm(MessageBoxClosedEvent event) {
        MessageBoxResult result = event.getResult();
        SWCPageCache pageCache = new SWCPageCache(getView());
        int rowIndex = pageCache.get(CONTRAST_DATA_INDEX_TEMP_KEY, Integer.class);
        String fieldKey = pageCache.get(CONTRAST_DATA_FIELD_TEMP_KEY, String.class);
        // Any answer other than Yes or OK restores the cell's cached old ids.
        if (!MessageBoxResult.Yes.equals(result) && !MessageBoxResult.OK.equals(result)) {
            List<Long> oldIds = pageCache.get(CONTRAST_OLD_DATA_TEMP_KEY, List.class);
            ContrastData contrastData = new ContrastData(oldIds, rowIndex, fieldKey);
            this.doUpdateContrastData(Lists.newArrayList(contrastData));
        } else {
            String deleteResultStr = event.getCustomVaule();
            // The DeleteResult travels through the dialog's custom value as JSON and is parsed
            // back here.
            DeleteResult deleteResult = JSON.parseObject(deleteResultStr, DeleteResult.class);
            List<Long> newIds = pageCache.get(CONTRAST_DATA_NEWIDS_TEMP_KEY, List.class);
            ContrastData contrastData = new ContrastData(newIds, rowIndex, fieldKey);
            // New ids are written before dependents are cleared, so the edited cell already holds
            // its final value when the other columns are reduced.
            this.doUpdateContrastData(Lists.newArrayList(contrastData));

            // 此时需要把自身的列数据，及时清理掉。
            List<ContrastRowDataEntity> contrastRowDataEntities = deleteResult.getContrastData();
            // 对照双列数据填写的先决条件，是前边的列先进行填写，无对照的id，无法进入此处
            deleteConstrainContrastData(contrastRowDataEntities);
        }
    }

    /**
     * For each affected contrast row, removes the listed ids from every dynamic cell of the
     * matching grid row and writes the reduced lists back through doUpdateContrastData.
     */
    private void deleteConstrainContrastData(List<ContrastRowDataEntity> contrastRowDataEntities) {
        // 需要将约束中存在的值，统统予以删除
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity");
        DataEntityPropertyCollection properties = rows.getDynamicObjectType().getProperties();
        // Dynamic columns are taken in the entry type's property order. Position k of each id
        // array is matched to the k-th "dgdf" property, so both lists must use the same column
        // order.
        List<IDataEntityProperty> proColl =
            properties.stream().filter(item -> item.getName().startsWith("dgdf"))
                .collect(Collectors.toList());
        String rowindexKey = new DynamicCommonFieldIdGenerationParam(
            "dgff", "rowindex").generateKey();
        // 间接触发更新相关动作
        for (ContrastRowDataEntity contrastRowDataEntity : contrastRowDataEntities) {
            // 这里全是id，不需要再点来查询相关内容

            List<List<Long>> stdContrastDataIds = contrastRowDataEntity.getStdContrastArrValue();
            int rowIndex = contrastRowDataEntity.getRowIndex();
            // 需要从其中提取相关信息！
            int entryRowIdx = -1;
            DynamicObject rowData = null;
            // Finds the first grid row whose rowindex equals the contrast row's index; rows with
            // no match in the grid are skipped.
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                int entryRowIndex = row.getInt(rowindexKey);
                if (entryRowIndex == rowIndex) {
                    rowData = row;
                    entryRowIdx = i;
                    break;
                }
            }
            if (rowData != null) {
                // 形成最终的contrastdata
                List<ContrastData> contrastDataList =
                    Lists.newArrayListWithExpectedSize(stdContrastDataIds.size());
                for (int k = 0; k < stdContrastDataIds.size(); k++) {
                    IDataEntityProperty property = proColl.get(k);
                    String fieldKey = property.getName();
                    List<Long> delIds = stdContrastDataIds.get(k);
                    // Columns with no ids to delete are left unchanged.
                    if (null == delIds || delIds.size() <= 0) {
                        continue;
                    }
                    MulBasedataDynamicObjectCollection mulBasedataDyColl =
                        (MulBasedataDynamicObjectCollection) ((Object) rowData
                            .getDynamicObjectCollection(fieldKey));
                    List<Long> oldIds =
                        mulBasedataDyColl.stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toList());
                    // 取差集，从oldIds中去除delIds
                    oldIds.removeIf(delIds::contains);
                    // The grid position, not the rowindex, is stored, because setValue takes a row
                    // position.
                    contrastDataList.add(new ContrastData(oldIds, entryRowIdx, fieldKey));
                }
                doUpdateContrastData(contrastDataList);
            }
        }
    }

    /**
     * 当更新对照数据的时候进行触发，更新对照数据事件，同时触发除此以外的更新事件。
     */
    private void doUpdateContrastData(List<ContrastData> contrastDataList) {
        if (kd.bos.orm.util.CollectionUtils.isEmpty(contrastDataList)) {
            return;
        }
        SWCPageCache pageCache = new SWCPageCache(getView());
        for (ContrastData contrastData : contrastDataList) {
            String fieldKey = contrastData.getFieldKey();
            List<Long> pkIds = contrastData.getPkIds();
            int rowIndex = contrastData.getRowIndex();
            // 可以在PageCache中增加一个标记位，用来告诉系统，这个数据是去除某些的数据
            pageCache.put(TRIGGER_CHANGE_DETECTION, "1");
            // An empty id list sets null and clears the cell; otherwise the ids are passed as an
            // array.
            if (pkIds.isEmpty()) {
                getModel().setValue(fieldKey, null, rowIndex);
            } else {
                getModel().setValue(fieldKey, pkIds.toArray(), rowIndex);
            }
        }
    }

    /**
     * Returns null when no ids were removed or no config id is given. Otherwise it rebuilds the
     * parent's applied ranges, contrast properties and contrast rows from its full data entity,
     * and asks the constraint manager what else must go if these ids are removed from that
     * property in the row with this rowindex.
     */
    private DeleteResult beforeDeleteContrastData(List<Long> removePkIds, Long removedPropCfgId, int rowIndex) {
        if (kd.bos.orm.util.CollectionUtils.isEmpty(removePkIds) || removedPropCfgId == null) {
            return null;
        }
        // 当选择contrastData的完成时，和旧的进行对比
        AbstractFormDataModel model =
            (AbstractFormDataModel) this.getView().getParentView().getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection appliedRangeColl =
            dataEntity.getDynamicObjectCollection("appliedrange");

        DynamicObject country = (DynamicObject) model.getValue("country");
        List<AppliedRangeEntity> appliedRangeEntities =
            EntityConverter.dynamicObjToAppliedRangeEntity(appliedRangeColl,
                dataEntity.getLong("id"));

        List<ContrastPropEntity> props =
            EntityConverter.dynamicObjToContrastPropEntity(
                dataEntity.getDynamicObjectCollection("contrastps"));
        // 1.调用相应的方法，将旧数据的去除，看是否存在现在已经填在的增加Id
        // 2.如果存在增加，需要需要显示相应的内容。
        List<ContrastRowDataEntity> contrastRowDataEntities =
            EntityConverter.entryToContrastRowDataEntity(
                dataEntity.getDynamicObjectCollection("contrastsumdata"), props);
        StandardTabConstrainManager constrainManager = new StandardTabConstrainManager();
        return constrainManager.calcDeleteByRemovedContrastData(country.getLong("id"), appliedRangeEntities, props,
            contrastRowDataEntities, removePkIds, removedPropCfgId, rowIndex);
    }

    /**
     * The value is a multi-basedata collection; only its ids are cached, together with the config
     * id, the grid position and the field key that confirmToSetContrastData reads back.
     */
    private void cacheContrastDataTemp(Object originalValue, Long propCfgId, int rowIndex, String fieldKey) {
        MulBasedataDynamicObjectCollection mulBasedataDyColl =
            (MulBasedataDynamicObjectCollection) originalValue;
        List<Long> oldIds = mulBasedataDyColl.stream()
            .map(dy -> dy.getLong("fbasedataid_id"))
            .collect(Collectors.toList());
        SWCPageCache pageCache = new SWCPageCache(getView());
        pageCache.put(CONTRAST_OLD_DATA_TEMP_KEY, oldIds);
        pageCache.put(CONTRAST_PROP_CFG_ID_TEMP_KEY, propCfgId);
        pageCache.put(CONTRAST_DATA_INDEX_TEMP_KEY, rowIndex);
        pageCache.put(CONTRAST_DATA_FIELD_TEMP_KEY, fieldKey);
    }

    /**
     * Returns true when the previous contrast column has no value in this row. Example: with
     * properties [A,B,C] and identity C, the index is 2 and B's values are checked. The last
     * matching index is used. A column that is first or not found always passes, while a missing
     * row or an empty value map fails any later column.
     */
    private boolean checkContrastData(ContrastRowDataEntity rowDataEntity, List<ContrastPropEntity> props,
        Long identityId) {
        int propIndex = -1;
        for (int i = 0; i < props.size(); i++) {
            ContrastPropEntity propEntity = props.get(i);
            if (propEntity.getPropConfigId().equals(identityId)) {
                propIndex = i;
            }
        }

        //  如果是第一列，那没有关系，直接pass
        if (propIndex <= 0) {
            return false;
        }
        ContrastPropEntity preContrastPropEntity = props.get(propIndex - 1);
        Long prePropConfigId = preContrastPropEntity.getPropConfigId();

        if (null == rowDataEntity || kd.bos.orm.util.CollectionUtils.isEmpty(rowDataEntity.getStdPropValueMap())) {
            return true;
        }
        return kd.bos.orm.util.CollectionUtils
            .isEmpty((Collection) rowDataEntity.getStdPropValueMap().get(prePropConfigId));
    }

    /**
     * Opens the modal grade/rank range form for the parent row with this rowindex, creating that
     * row if needed, and passes its current range and the rank count.
     */
    private void openSetGradeRankForm(int rowIndex) {
        // 1.获得当前parent的当前值
        DynamicObject parentRow = ContrastRelationSettingGridHelper.getOrCreateParentRowWithIdx(
            rowIndex, this.getView().getParentView());
        String gradeRankRange = parentRow.getString("graderankrange");
        GradeRankRangeDBEntity gradeRankRangeDBEntity =
            ContrastRowDataEntity.deserializeGradeRank(gradeRankRange);
        // 2.获取父视图中的档位数据
        SalaryStandardEntryData entryData =
            EntityConverter.fetchEntityFromModelWithEntryName(
                this.getView().getParentView().getModel().getDataEntity(
                    true), new String[] {"salaryrank"});
        // The carry bit is the number of standard ranks from the parent's salaryrank entries; the
        // form uses it with the range codes.
        List<SalaryRankEntity> stdRankEntities =
            GradeRankHelper.fetchStandardRank(entryData.getRankEntities());
        // 3.参数的序列化和反序列化格式
        GradeRankValueOutbound bound = new GradeRankValueOutbound();
        bound.setRowIndex(rowIndex);
        bound.setCarryBit(stdRankEntities.size());
        // A row with no stored range sends no value list.
        if (gradeRankRangeDBEntity != null) {
            bound.setValueList(gradeRankRangeDBEntity.getRuntimeRangeCodeArr());
        }

        FormShowParameter form = new FormShowParameter();
        form.setFormId("hcdm_stdgraderankform");
        form.getOpenStyle().setShowType(ShowType.Modal);
        form.setCloseCallBack(new CloseCallBack(this, CALBACKID_STDGRADERANKFORM));
        form.setCustomParam("setGradeRankBound", SalaryStandardSerializationUtils.toJsonString(bound));
        // The modal form opens with the same status as this child grid, so it is read-only
        // whenever the grid is.
        form.setStatus(SalaryStandardBaseEdit.getChildStatus(this.getView().getParentView()));
        form.setCustomParam("main_page", this.getView().getParentView().getPageId());
        this.getView().showForm(form);
    }

    /**
     * Only a GradeRankValueOutbound result is applied. The merged range is stored on the parent
     * row, which is then saved, and the display name is refreshed in the child row with the same
     * rowindex.
     */
    private void setGradeRankToContrastps(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData instanceof GradeRankValueOutbound) {
            AbstractFormDataModel parentModel = (AbstractFormDataModel) this.getView().getParentView().getModel();
            DynamicObject dataEntity = parentModel.getDataEntity();
            Boolean isUseRank = (Boolean) parentModel.getValue("isusesalaryrank");
            List<SalaryGradeEntity> gradeEntities = EntityConverter.dynamicObjToSalaryGradeEntity(
                parentModel.getEntryEntity("salarygrade"), dataEntity.getLong("id"));
            List<SalaryRankEntity> rankEntities = EntityConverter.dynamicObjToSalaryRankEntity(
                parentModel.getEntryEntity("salaryrank"), dataEntity.getLong("id"),
                SalaryStandardTypeEnum.getFromCode(dataEntity.getString("type")));

            rankEntities = GradeRankHelper.fetchStandardRank(rankEntities);

            // The index-to-name maps built here turn range codes into the display text later in
            // the method.
            Map<Integer, String> gradeIndexNameMap = GradeRankHelper.getGradeIndexNameMap(gradeEntities);
            Map<Integer, String> rankIndexNameMap = GradeRankHelper.getRankIndexNameMap(rankEntities);
            GradeRankValueOutbound bound = ((GradeRankValueOutbound) returnData);
            // 1.先设置到父视图对应的行中
            int rowIndex = bound.getRowIndex();

            DynamicObject parentRow = ContrastRelationSettingGridHelper.getOrCreateParentRowWithIdx(
                rowIndex, this.getView().getParentView());

            // Returned range codes are merged by unionRangeByCode before they are stored, with the
            // grade count and the returned carry bit.
            List<GradeRankValue> gradeRankValues = GradeRankHelper.unionRangeByCode(bound.getValueList());
            GradeRankRangeDBEntity rangeDBEntity = new GradeRankRangeDBEntity();
            rangeDBEntity.setGradeNum(gradeEntities.size());
            rangeDBEntity.setRankNum(bound.getCarryBit());
            rangeDBEntity.setRangeCodeArr(gradeRankValues);
            String gradeRankDbValue = ContrastRowDataEntity.serializeGradeRank(rangeDBEntity);
            parentRow.set("graderankrange", gradeRankDbValue);
            ContrastRelationSettingGridHelper.saveParentEntryChange(this.getView().getParentView());

            // 2.同时记着刷新到当前的界面上
            IDataModel childModel = this.getView().getModel();
            DynamicObjectCollection entryEntity = childModel.getEntryEntity("entryentity");
            String gradeRankKey =
                new DynamicCommonFieldIdGenerationParam("dgff", "grade_rank").generateKey();

            String lookKey =
                new DynamicCommonFieldIdGenerationParam("dgff", "lookup").generateKey();

            String rowindexKey =
                new DynamicCommonFieldIdGenerationParam("dgff", "rowindex").generateKey();
            String intervalName = GradeRankHelper.getRangeNamesByRangeCode(
                bound.getValueList(), bound.getCarryBit(), gradeIndexNameMap, rankIndexNameMap, isUseRank);

            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject row = entryEntity.get(i);
                int entryRowIndex = row.getInt(rowindexKey);
                if (rowIndex == entryRowIndex) {
                    childModel.setValue(gradeRankKey, intervalName, i);
                    // A non-empty name also sets the lookup link text. An empty name is replaced
                    // by the placeholder and the method returns, leaving the lookup text as it
                    // was.
                    if (StringUtils.isNotEmpty(intervalName)) {
                        childModel.setValue(lookKey,
                            ResManager.loadKDString("查看详情", "ContrastSetGridView_3", "swc-hcdm-formplugin",
                                new Object[0]),
                            i);
                    } else {
                        childModel.setValue(gradeRankKey, SalaryStandardConstants.EMPTY_GR_DISPLAY(), i);
                        return;
                    }
                    break;
                }
            }
        }

    }

    /**
     * One cell write for doUpdateContrastData: the ids to set, the grid row position (not the
     * rowindex value) and the dynamic field key.
     */
    static class ContrastData {
        private List<Long> pkIds;
        private int rowIndex;
        private String fieldKey;

        public ContrastData(List<Long> pkIds, int rowIndex, String fieldKey) {
            this.pkIds = pkIds;
            this.rowIndex = rowIndex;
            this.fieldKey = fieldKey;
        }

        public List<Long> getPkIds() {
            return pkIds;
        }

        public void setPkIds(List<Long> pkIds) {
            this.pkIds = pkIds;
        }

        public int getRowIndex() {
            return rowIndex;
        }

        public void setRowIndex(int rowIndex) {
            this.rowIndex = rowIndex;
        }

        public String getFieldKey() {
            return fieldKey;
        }

        public void setFieldKey(String fieldKey) {
            this.fieldKey = fieldKey;
        }
    }

}
