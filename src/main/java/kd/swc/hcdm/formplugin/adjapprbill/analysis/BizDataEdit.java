/*
 * Backs the edit form for one business data record, where the user picks a person, a business item
 * category, a business item and that item's value. Items whose isinterval flag is off take their
 * value from the bizitement base data field. Interval items hide that field and show one of three
 * dynamically built typed fields (decimal, text or date), chosen by the item's data type; edits
 * there are mirrored into the value field on change and again before save. The item's scale is
 * kept in the page cache under "scale", so getEntityType can register the dynamic properties with
 * that precision while createControlPanelAp adds the matching controls to the valuepanelap
 * container. For non-interval date items, the stored database date string is converted to a
 * display date on the client, both after binding and in fuzzy search results.
 */
package kd.swc.hcdm.formplugin.adjapprbill.analysis;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FieldTip;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Container;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.swc.hcdm.business.adjapprbill.analysis.BizDataEntryHelper;
import kd.swc.hcdm.business.adjapprbill.analysis.BizItemEntryHelper;
import kd.swc.hcdm.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.dynamic.control.SWCDecimalEdit;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainer;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainerBaseHelper;

/**
 * 业务数据编辑插件
 */
public class BizDataEdit extends AbstractFormPlugin implements BeforeF7SelectListener, BasedataFuzzySearchListener {
    // 回调的标识
    private static String BIZDATA_PERSON_CALLBACK = "bizdatapersoncallback";

    /**
     * Keys used both as model property names and as control keys; value receives the content of
     * whichever typed field is in use.
     */
    private static String BIZITEM = "bizitem";
    private static String BIZITEMENT = "bizitement";
    private static String VALUE = "value";
    private static String BIZITEMCATEGORY = "bizitemcategory";

    /**
     * 值字段集合
     */
    private String[] valueFileds = new String[] {BIZITEMENT, VALUE, "bizitementdecimal", "bizitementtext",
                                                 "bizitementdate"};

    /**
     * Besides the F7 hooks, bizitement gets a fuzzy search listener so handleData can rewrite date
     * display values; each control fetched here is cast to BasedataEdit.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addBeforeF7SelectListener("person", BIZITEM, BIZITEMENT);

        addClickListeners(new String[] {"bizitementdecimal", "bizitementtext", "bizitementdate"});
        BasedataEdit bizItemEntControl = (BasedataEdit) this.getView().getControl(BIZITEMENT);
        bizItemEntControl.addBasedataFuzzySearchListener(this);
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        // Adds the default panel meta, built at scale 2, under id valuepanelap, so the dynamic
        // typed field controls exist in the form layout from the start.
        args.getItems().add(createDynamicFieldMeta());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Both save variants first set the data source of a new record and copy the typed field
        // into value, so the operation sees a filled value field.
        switch (formOperate.getOperateKey()) {
            case "save":
            case "saveandnew":
                setBizDataSource();
                setValueField();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (StringUtils.equals("save", formOperate.getOperateKey())
                || StringUtils.equals("saveandnew", formOperate.getOperateKey())) {
            // The save operation passes its empty-value result back as the option variable
            // isValueNull, read as text that defaults to "false"; only a true value triggers the
            // field tip.
            boolean isValueNull =
                    Boolean.parseBoolean(formOperate.getOption().getVariableValue("isValueNull", "false"));
            if (isValueNull) {
                checkField();
            }
        }
    }

    /**
     * 保存操作必录项校验逻辑
     */
    private void checkField() {
        IDataModel model = this.getModel();
        DynamicObject bizItemDyObj = (DynamicObject) model.getValue(BIZITEM);
        DataTypeEnum datatype = DataTypeEnum.getByCode(bizItemDyObj.getInt("datatype"));
        boolean isInterval = bizItemDyObj.getBoolean("isinterval");
        // 值不能为空
        String exitMeg =
                ResManager.loadKDString("值不能为空", "DecideSalaryCommonEdit_0", "swc-hcdm-formplugin", new Object[0]);
        List<FieldTip> fieldTips = new ArrayList<>(5);
        FieldTip fieldTip = new FieldTip();
        fieldTip.setSuccess(false);
        fieldTip.setTip(exitMeg);

        // The tip goes on the field the user can actually see. Interval items get it on the typed
        // field that setFieldVisibleByDataType shows, and all other items get it on bizitement.
        // For a data type outside the four listed, no field key is set on the tip.
        if (isInterval) {
            switch (datatype) {
                case NUMBER:
                case PERCENT:
                    fieldTip.setFieldKey("bizitementdecimal");
                    break;
                case TEXT:
                    fieldTip.setFieldKey("bizitementtext");
                    break;
                case DATE:
                    fieldTip.setFieldKey("bizitementdate");
                    break;
                default:
                    break;
            }
        } else {
            fieldTip.setFieldKey(BIZITEMENT);
        }
        fieldTips.add(fieldTip);
        this.getView().showFieldTips(fieldTips);
    }

    /**
     * 设置业务数据来源"项目录入(1010_S)"
     */
    private void setBizDataSource() {
        // 只有新增时，业务数据来源才默认为“项目录入”
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        // A primary key of 0 means the record has not been saved yet, so only new records get the
        // data source with number 1010_S; existing records keep theirs.
        if (pkValue == 0) {
            DynamicObject bizDataSourceDyObj = BizDataEntryHelper.queryBizDataSource("1010_S");
            getModel().setValue("bizdatasource", bizDataSourceDyObj.getLong("id"));
        }
    }

    /**
     * Runs at the start of an import and puts import_basedata_checkperm into the cached public
     * parameters, so base data permission checks apply to imported rows.
     */
    public void initImportData(InitImportDataEventArgs args) {
        // 导入时校验基础资料的权限
        SystemParamServiceHelper.loadPublicParametersFromCache().put("import_basedata_checkperm", Boolean.TRUE);
    }

    /**
     * 监听数据字段变化
     *
     * @param args
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        IDataModel model = getModel();
        // Only the first entry of the change set is read, and its new value drives the typed-field
        // mirroring below.
        ChangeData changeData = args.getChangeSet()[0];
        // 获得业务项
        DynamicObject bizItemDyObj = (DynamicObject) model.getValue(BIZITEM);
        // datatype stays null when no business item is chosen; the branches below check for that
        // before use.
        DataTypeEnum datatype = null;
        if (bizItemDyObj != null) {
            datatype = DataTypeEnum.getByCode(bizItemDyObj.getInt("datatype"));
        }

        switch (name) {
            case "bizitemcategory":
                // A category change clears bizitem as well as every value field, while a bizitem
                // change clears only the value fields (see clearBizitemOrBizItemEnt).
                clearBizitemOrBizItemEnt(name);
                break;
            case "bizitem":
                clearBizitemOrBizItemEnt(name);
                // 更新浮点字段精度
                updateFieldPrecisionProp(this.getModel().getDataEntity().getString("bizitem.scale"), datatype);
                if (datatype != null && bizItemDyObj != null) {
                    boolean isInterval = bizItemDyObj.getBoolean("isinterval");
                    if (isInterval) {
                        setFieldVisibleByDataType(datatype);
                    } else {
                        initFieldVisible();
                    }
                }
                // 创建指定精度的隐藏面板
                String scaleStr = this.getModel().getDataEntity().getString("bizitem.scale");
                // The cached scale is what getEntityType reads when it rebuilds the dynamic
                // properties. Here an empty scale defaults to 10, so scale "4" builds a four-place
                // panel, while no scale builds a ten-place one.
                this.getPageCache().put("scale", scaleStr);
                // 未设置精度则默认10
                int scale = StringUtils.isEmpty(scaleStr) ? 10 : Integer.parseInt(scaleStr);
                this.createControlPanelAp(scale);
                break;
            case "bizitement":
                // 非区间的日期类型业务项，选中值域的数据库日期值需要转为前端显示日期
                if (datatype == DataTypeEnum.DATE && bizItemDyObj != null) {
                    boolean isInterval = bizItemDyObj.getBoolean("isinterval");
                    if (!isInterval) {
                        DynamicObject dateDyObj = (DynamicObject) changeData.getNewValue();
                        dbDateValueToDisplayDateValue(dateDyObj);
                    }
                }
                break;
            // Each typed field is mirrored into value at once. Text is copied as is, a decimal
            // becomes its toString (12.50 gives "12.50") and a date becomes epoch milliseconds; a
            // null input clears value. Each branch calls setDataChanged(false) on the model before
            // the mirroring setValue.
            case "bizitementtext":
                getModel().setDataChanged(false);
                String text = (String) changeData.getNewValue();
                this.getModel().setValue(VALUE, text);
                break;
            case "bizitementdecimal":
                getModel().setDataChanged(false);
                BigDecimal decimal = (BigDecimal) changeData.getNewValue();
                this.getModel().setValue(VALUE, decimal == null ? null : decimal.toString());
                break;
            case "bizitementdate":
                getModel().setDataChanged(false);
                Date date = (Date) changeData.getNewValue();
                Long dateTime = date == null ? null : date.getTime();
                this.getModel().setValue(VALUE, dateTime);
                break;
            default:
                break;
        }
    }

    /**
     * 保存前统一给值字段赋值
     */
    private void setValueField() {
        // With no business item there is no data type to choose from, so value is left untouched.
        DynamicObject bizItemDyObj = (DynamicObject) this.getModel().getValue(BIZITEM);
        if (bizItemDyObj == null) {
            return;
        }

        DataTypeEnum datatype = DataTypeEnum.getByCode(bizItemDyObj.getInt("datatype"));
        switch (datatype) {
            case NUMBER:
            case PERCENT:
                // A typed field that is null leaves value as it is. In propertyChanged, by
                // contrast, clearing a typed field also clears value.
                if (this.getModel().getValue("bizitementdecimal") != null) {
                    this.getModel().setValue(VALUE, this.getModel().getValue("bizitementdecimal").toString());
                }
                break;
            case TEXT:
                if (this.getModel().getValue("bizitementtext") != null) {
                    this.getModel().setValue(VALUE, this.getModel().getValue("bizitementtext"));
                }
                break;
            case DATE:
                if (this.getModel().getValue("bizitementdate") != null) {
                    Date date = (Date) this.getModel().getValue("bizitementdate");
                    Long dateTime = date.getTime();
                    this.getModel().setValue(VALUE, dateTime);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 更新字段精度
     *
     * @param scaleStr
     */
    private void updateFieldPrecisionProp(String scaleStr, DataTypeEnum datatype) {
        // Precision only matters for numeric items; text and date items return without touching
        // the control.
        boolean isNumberType = DataTypeEnum.NUMBER == datatype || DataTypeEnum.PERCENT == datatype;
        if (!isNumberType) {
            return;
        }
        // The default here is 2 places, unlike the panel and entity default of 10. The cast relies
        // on onGetControl creating bizitementdecimal as an SWCDecimalEdit.
        int scale = StringUtils.isEmpty(scaleStr) ? 2 : Integer.parseInt(scaleStr);
        SWCDecimalEdit decimalMin = (SWCDecimalEdit) this.getView().getControl("bizitementdecimal");
        decimalMin.updateScale(scale);
    }

    /**
     * F7选择前事件
     *
     * @param event
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        IDataEntityProperty property = event.getProperty();
        // Routes by field name to the three handlers registered in registerListener; other fields
        // keep the standard F7 behaviour.
        switch (property.getName()) {
            // 人员从档案人员列表选择
            case "person":
                openAdjFilePerson(event);
                break;
            case "bizitem":
                openBizItem(event);
                break;
            case "bizitement":
                openBizItemEnt(event);
                break;
            default:
                break;
        }
    }

    /**
     * 窗口返回事件
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the person list callback is handled; a null return, when the list closes without a
        // selection, is ignored in setParentData.
        if (BIZDATA_PERSON_CALLBACK.equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            setParentData((ListSelectedRowCollection) returnData);
        }
    }

    /**
     * 给字段添加beforeF7Select监听器
     */
    private void addBeforeF7SelectListener(String... fields) {
        for (String filed : fields) {
            BasedataEdit control = (BasedataEdit) this.getView().getControl(filed);
            control.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 人员F7打开
     *
     * @param event
     */
    private void openAdjFilePerson(BeforeF7SelectEvent event) {
        // Cancelling the standard person F7 lets the hcdm_adjfileperson list open instead. Its
        // selection comes back through closedCallBack under BIZDATA_PERSON_CALLBACK.
        event.setCancel(true);

        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hcdm_adjfileperson", false);
        showParameter.setCloseCallBack(new CloseCallBack(this, BIZDATA_PERSON_CALLBACK));
        this.getView().showForm(showParameter);
    }

    /**
     * 人员单选回填
     * 
     * @param selectedRows 在列表选中的值
     */
    private void setParentData(ListSelectedRowCollection selectedRows) {
        if (selectedRows == null) {
            return;
        }
        // 获取主键，用filter查询信息
        Object[] pkIds = selectedRows.getPrimaryKeyValues();
        Object pkId = pkIds[0];
        QFilter filter = new QFilter("id", "=", pkId);
        DynamicObject adjFileInfoDynamicObject = BizDataEntryHelper.queryAdjFilePerson(filter);
        getModel().setValue("person", Long.valueOf(adjFileInfoDynamicObject.getLong("person_id")));

    }

    /**
     * 业务项目F7打开
     *
     * @param event
     */
    private void openBizItem(BeforeF7SelectEvent event) {
        // 配合业务项分类进行过滤，状态为已生效
        DynamicObject bizItemCategoryDyObj = (DynamicObject) getModel().getValue(BIZITEMCATEGORY);
        // Only items in status "C" are offered, limited to the chosen category when one is set.
        QFilter qFilter = new QFilter("status", "in", "C");
        // With a category chosen, the filter is rebuilt to combine the category id with status C;
        // without one, only the status condition applies.
        if (bizItemCategoryDyObj != null) {
            qFilter = new QFilter("bizitemcategory", "in", bizItemCategoryDyObj.getLong("id"));
            qFilter.and("status", "in", "C");
        }
        event.addCustomQFilter(qFilter);
    }

    /**
     * 业务项值域F7打开
     *
     * @param event
     */
    private void openBizItemEnt(BeforeF7SelectEvent event) {
        // 根据业务项过滤
        DynamicObject bizItemDyObj = (DynamicObject) getModel().getValue(BIZITEM);
        // Only the chosen bizitem's own value records are offered; with none chosen, none are.
        QFilter qFilter = new QFilter("bizitemid", "=", bizItemDyObj == null ? 0L : bizItemDyObj.getLong("id"));
        event.addCustomQFilter(qFilter);
    }

    /**
     * 业务项目业务项值域字段清空
     */
    private void clearBizitemOrBizItemEnt(String key) {
        // valueFileds covers bizitement, value and the three typed fields, so any item-related
        // change also empties every value holder.
        if (key.equals(BIZITEMCATEGORY)) {
            getModel().setValue(BIZITEM, null);
        }
        for (String valueFiled : valueFileds) {
            getModel().setValue(valueFiled, null);
        }
    }

    /**
     * 创建面板容器
     */
    private Map<String, Object> createDynamicFieldMeta() {
        // 创建默认数字字段
        FlexPanelAp headAp = createFlexPanelAp(2);
        Map<String, Object> mapHead = new HashMap<>();
        // The id must match the container that createControlPanelAp looks up as valuepanelap; only
        // the items list of the built control map is passed on.
        mapHead.put("id", "valuepanelap");
        mapHead.put("items", headAp.createControl().get("items"));
        return mapHead;
    }

    private FlexPanelAp createFlexPanelAp(int scale) {
        // Reads the runtime entity metadata of hcdm_bizdata on every call; the helper builds the
        // panel from it at the given scale.
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao
                .readRuntimeMeta(MetadataDao.getIdByNumber("hcdm_bizdata", MetaCategory.Entity),
                        MetaCategory.Entity);
        return BizDataEntryHelper.createFlexPanelAp(entityMetadata, scale);
    }

    /**
     * 创建指定精度的隐藏面板
     *
     * @param scale
     */
    private void createControlPanelAp(int scale) {
        FlexPanelAp headAp = createFlexPanelAp(scale);
        Container fldPanel = (Container) this.getView().getControl("valuepanelap");
        // The runtime items for this scale are appended to those the container already holds, then
        // indexed so the view can resolve them by key.
        fldPanel.getItems().addAll(((Container) headAp.buildRuntimeControl()).getItems());
        this.getView().createControlIndex(fldPanel.getItems());
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        // 获得原始的实体类型
        MainEntityType oldMainType = args.getOriginalEntityType();
        MainEntityType newMainType = null;
        // 复制一份，在复制的基础上对元数据进行修改
        try {
            // The original entity type is cloned so the dynamic properties are added to a private
            // copy. A CloneNotSupportedException is rethrown as a KDException.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()), new Object[0]);
        }
        String cachedScale = this.getPageCache().get("scale");
        // The scale comes from the page cache filled in beforeBindData and on bizitem changes,
        // defaulting to 10 when empty. registProp then adds the built properties to the
        // hcdm_bizdata entity of the copy.
        int scale = StringUtils.isEmpty(cachedScale) ? 10 : Integer.parseInt(cachedScale);
        // 实体字段构造
        List<EntryParamContainer> param = BizDataEntryHelper.createFlexBuildParam(null, scale);
        EntryParamContainerBaseHelper
                .registProp(param, (BasedataEntityType) newMainType.getAllEntities().get("hcdm_bizdata"));
        args.setNewEntityType(newMainType);
    }

    /**
     * 绑定数据前初始化精度、字段可见性及值字段
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        // 保存数据精度
        this.getPageCache().put("scale", this.getModel().getDataEntity().getString("bizitem.scale"));
        // 值域字段设为必录
        BasedataEdit bizItemEntEdit = (BasedataEdit) this.getView().getControl(BIZITEMENT);
        // bizitement is made mandatory here, and the three dynamic typed fields are also marked
        // mandatory in onGetControl.
        bizItemEntEdit.setMustInput(true);
        // 初始化生成十位精度的面板字段
        createControlPanelAp(10);
        // Visibility is reset to the non-interval layout first. Only interval items then switch to
        // their typed field and load the stored value into it.
        initFieldVisible();
        DynamicObject bizItemDyObj = (DynamicObject) this.getModel().getValue(BIZITEM);
        if (bizItemDyObj != null) {
            DataTypeEnum datatype = DataTypeEnum.getByCode(bizItemDyObj.getInt("datatype"));
            boolean isInterval = bizItemDyObj.getBoolean("isinterval");
            if (isInterval) {
                setFieldVisibleByDataType(datatype);
                syncFieldValue(datatype);
            }
        }
    }

    /**
     * 数据拷贝后，清空所有的值字段
     */
    @Override
    public void afterCopyData(EventObject eventObject) {
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        for (String filed : valueFileds) {
            // Values are cleared on the data entity rather than through the model, and the model
            // is then marked unchanged, so a copied record starts with no value.
            dynamicObject.set(filed, null);
        }
        getModel().setDataChanged(false);
    }

    /**
     * 绑定数据后，将日期值域显示为前端日期
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        // 日期字段需要把后台数据库对应的日期数值，显示为前端的日期
        if (isIntervalDateField()) {
            DynamicObject dateDyObj = (DynamicObject) this.getModel().getValue(BIZITEMENT);
            dbDateValueToDisplayDateValue(dateDyObj);
        }
    }

    /**
     * 数据库日期值转为前端显示日期，并通过客户端代理设置显示值
     * 
     * @param dateDyObj
     */
    private void dbDateValueToDisplayDateValue(DynamicObject dateDyObj) {
        if (dateDyObj == null) {
            return;
        }
        // The value record's name holds the database form. Setting the client property "v" changes
        // only what bizitement displays; the model keeps the selected record.
        String dateStr = dateDyObj.getString("name");
        String displayValue = BizItemEntryHelper.dbValueToDisplayValue(DataTypeEnum.DATE, false, dateStr);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.setFieldProperty(BIZITEMENT, "v", displayValue);
    }

    /**
     * 设置字段可见性
     */
    private void initFieldVisible() {
        // Default layout, used for non-interval items: only bizitement is shown and the three
        // typed fields are hidden.
        getView().setVisible(Boolean.TRUE, new String[] {BIZITEMENT});
        getView().setVisible(Boolean.FALSE, new String[] {"bizitementdecimal", "bizitementtext", "bizitementdate"});
    }

    /**
     * 根据数据类型设置字段可见性
     *
     * @param datatype
     */
    private void setFieldVisibleByDataType(DataTypeEnum datatype) {
        // A null type leaves visibility unchanged; otherwise bizitement is hidden and exactly one
        // typed field matching the type is shown.
        if (datatype == null) {
            return;
        }
        getView().setVisible(Boolean.FALSE, new String[] {BIZITEMENT});
        switch (datatype) {
            case NUMBER:
            case PERCENT:
                getView().setVisible(Boolean.TRUE, new String[] {"bizitementdecimal"});
                getView().setVisible(Boolean.FALSE, new String[] {"bizitementtext", "bizitementdate"});
                break;
            case TEXT:
                getView().setVisible(Boolean.TRUE, new String[] {"bizitementtext"});
                getView().setVisible(Boolean.FALSE, new String[] {"bizitementdecimal", "bizitementdate"});
                break;
            case DATE:
                getView().setVisible(Boolean.TRUE, new String[] {"bizitementdate"});
                getView().setVisible(Boolean.FALSE, new String[] {"bizitementdecimal", "bizitementtext"});
                break;
            default:
                break;
        }
    }

    /**
     * 值同步到各字段
     *
     * @param datatype
     */
    private void syncFieldValue(DataTypeEnum datatype) {
        // Value is read as a String. A blank value, or an unknown type, leaves the typed fields
        // empty.
        String value = (String) getModel().getValue(VALUE);
        if (datatype == null || StringUtils.isBlank(value)) {
            return;
        }
        switch (datatype) {
            case NUMBER:
            case PERCENT:
                getModel().setValue("bizitementdecimal", BizItemEntryHelper.stringToDecimal(value));
                break;
            case TEXT:
                getModel().setValue("bizitementtext", value);
                break;
            case DATE:
                getModel().setValue("bizitementdate", BizItemEntryHelper.stringToDate(value));
                break;
            default:
                break;
        }
        // Loading the stored value into the typed field is not counted as a user edit.
        getModel().setDataChanged(false);
    }

    /**
     * 动态获取控件元数据后回调该方法(通常是在这里为动态控制赋值对应的字段属性)
     *
     * @param args 参数
     */
    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        String key = args.getKey();
        // The three dynamic keys get controls built on request, each bound to this view and marked
        // mandatory. Any other key falls through to the base behaviour.
        switch (key) {
            case "bizitementtext":
                TextEdit textEdit = new TextEdit();
                textEdit.setKey("bizitementtext");
                textEdit.setView(getView());
                textEdit.setMustInput(true);
                args.setControl(textEdit);
                break;
            case "bizitementdate":
                DateEdit dateEdit = new DateEdit();
                dateEdit.setKey("bizitementdate");
                dateEdit.setView(getView());
                dateEdit.setMustInput(true);
                args.setControl(dateEdit);
                break;
            case "bizitementdecimal":
                // An SWCDecimalEdit is created so that updateFieldPrecisionProp can cast this
                // control and call updateScale.
                DecimalEdit decimalEdit = new SWCDecimalEdit();
                decimalEdit.setKey("bizitementdecimal");
                decimalEdit.setView(getView());
                decimalEdit.setMustInput(true);
                args.setControl(decimalEdit);
                break;
            default:
                break;
        }
    }

    /**
     * 输入框搜索，返回结果后处理数据
     *
     * @param basedataFuzzySearchEvent
     */
    @Override
    public void handleData(BasedataFuzzySearchEvent basedataFuzzySearchEvent) {
        // Only non-interval date items have database-form dates in the search results; other items
        // are left as returned.
        if (isIntervalDateField()) {
            List<Object> queryData = basedataFuzzySearchEvent.getQueryData();
            // 对每一个日期格式显示值修改
            for (Object data : queryData) {
                // Each result row is treated as a list of strings whose element at index 2 holds
                // the database date value, and it is replaced in place with its display form.
                List<String> list = (List<String>) data;
                String dbValue = list.get(2);
                String displayValue = BizItemEntryHelper.dbValueToDisplayValue(DataTypeEnum.DATE, false, dbValue);
                list.set(2, displayValue);
            }
        }
    }

    /**
     * 是否是非区间的日期类型业务项
     *
     * @return true | false
     */
    private boolean isIntervalDateField() {
        // Despite its name, this returns true only for DATE items whose isinterval flag is false,
        // and false when no item is chosen.
        DynamicObject bizItemDyObj = (DynamicObject) this.getModel().getValue(BIZITEM);
        DataTypeEnum datatype = null;
        if (bizItemDyObj != null) {
            datatype = DataTypeEnum.getByCode(bizItemDyObj.getInt("datatype"));
            if (datatype == DataTypeEnum.DATE) {
                boolean isInterval = bizItemDyObj.getBoolean("isinterval");
                if (!isInterval) {
                    return true;
                }
            }
        }
        return false;
    }

}
