/*
 * Records which fields of an adjustment approval bill the user edits, and on close asks whether to
 * leave while saving a draft. propertyChanged and afterDoOperation each read, update and rewrite a
 * JSON map held in the page cache. In that map, positive keys are one-based entry row numbers
 * holding changed field names, and negative keys mark header edits, deleted rows and copied rows.
 * beforeClosed reads the map: on a first close attempt with recorded changes it cancels the close
 * and shows a confirm whose text comes from getChangeDesc. Choosing the exit button makes
 * confirmCallBack set a flag and close again, so the second beforeClosed pass saves changed rows,
 * clears both cache keys and refreshes the parent view.
 */
package kd.swc.hcdm.formplugin.adjapprbill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.business.datachanged.BizChangedHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description:定调薪审批提交编辑处理关闭处理插件
 */
public class DecAdjApprEditClosePlugin extends AbstractFormPlugin {

    /**
     * Callback id passed to the confirm box; confirmCallBack acts only on results carrying this
     * id.
     */
    private static final String CALLBACKID_CONTINUE_CLOSE = "callbackid_continue_close";

    /**
     * Page-cache key; a non-empty value means the user already chose to exit, so beforeClosed
     * saves instead of prompting again.
     */
    private static final String IS_CONTINUE_CLOSE = "is_continue_close";

    /**
     * Page-cache key of the JSON map from row number or flag key to the set of changed field
     * names.
     */
    private static final String CHANGED_PROPERTY_MAP_CACHE = "changedPropertyMap";

    /**
     * Key for header-field changes; it sits below every row key because rows start at 1, which
     * getChangeDesc relies on when it tests key > -1.
     */
    private static final Integer ADJ_BILL_CHANGE_FLAG = -1;

    /**
     * Marker key stored with an empty set; only its presence is checked.
     */
    private static final Integer DELETE_ENTRY_FLAG = -2;

    /**
     * Marker key stored with an empty set; only its presence is checked.
     */
    private static final Integer COPY_ENTRY_FLAG = -3;

    /**
     * Checked last in getChangeDesc; when present, the text reports that entry rows were updated.
     */
    private static final Integer BATCH_COPY_ENTRY_FLAG = -4;

    /**
     * Changes to these fields are not recorded, so on their own they never cause the close prompt.
     */
    private static final List<String> hiddenColumnList = Lists.newArrayList("dy_excesscontrol","dy_amountstdrangedisplay",
            "dy_intervalmin","dy_intervalmax","dy_stdmiddlevalue","dy_ismatchgraderank",
            "dy_matchstrategy","dy_salarystd","dy_amountlogic","dy_quotetype","dy_salargrel","dy_exratevalue","dy_stdamount",
            "adjfieldcfg","isdraft","billno","adjconfirmtpl","msgtpl","notifytype","buttonselect","createdate");

    @Override
    public void propertyChanged(PropertyChangedArgs args) {

        String propertyName = args.getProperty().getName();
        if (hiddenColumnList.contains(propertyName)) {
            return;
        }
        // Only the first change in the change set is read, and +1 makes the row one-based: grid
        // row 0 is stored under key 1, which matches the row number shown to the user and keeps
        // rows clear of the negative flag keys.
        int rowIndex = args.getChangeSet()[0].getRowIndex() + 1;

        // 获取实体对象
        MainEntityType dataEntityType = this.getModel().getDataEntityType();
        // 获取分录实体
        EntityType adjBillEntityType = (EntityType) dataEntityType.getAllEntities().get("adjapprdetailentry");
        Map<String, IDataEntityProperty> adjBillPropertyMap = adjBillEntityType.getFields();
        // 缓存
        IPageCache pageCache = this.getView().getPageCache();
        // A missing or empty cached map is replaced by a fresh HashMap below, so the code after
        // this point never sees null.
        Map<Integer, Set<String>> changedPropertyMap = JSON.parseObject(pageCache.get(CHANGED_PROPERTY_MAP_CACHE), new TypeReference<Map<Integer, Set<String>>>() {}, Feature.OrderedField);
        if (MapUtils.isEmpty(changedPropertyMap)){
            changedPropertyMap = new HashMap<>();
        }

        // 分录字段按行号记录，单据头字段记在单头标识下
        if (!Objects.isNull(adjBillPropertyMap.get(propertyName))) {
            // Field names go into a set, so editing the same field several times on one row
            // records it once.
            Set<String> changedPropertySet = changedPropertyMap.computeIfAbsent(rowIndex, key -> Sets.newHashSet());
            changedPropertySet.add(propertyName);
        }else{
            Set<String> changedPropertySet = changedPropertyMap.computeIfAbsent(ADJ_BILL_CHANGE_FLAG, key -> Sets.newHashSet());
            changedPropertySet.add(propertyName);
        }
        // The cache holds only the JSON string, so the updated map must be written back or this
        // change is lost.
        pageCache.put(CHANGED_PROPERTY_MAP_CACHE, JSON.toJSONString(changedPropertyMap));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        FormOperate source = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = source.getOperateKey();
        // 系统功能按钮都操作后会进入事件,这里同步缓存里的删除、复制操作
        IPageCache pageCache = this.getView().getPageCache();
        Map<Integer, Set<String>> changedPropertyMap = JSON.parseObject(pageCache.get(CHANGED_PROPERTY_MAP_CACHE), new TypeReference<Map<Integer, Set<String>>>() {}, Feature.OrderedField);
        if (MapUtils.isEmpty(changedPropertyMap)){
            changedPropertyMap = new HashMap<>();
        }

        // 删除、复制操作,缓存里加上
        if("donothing_deleteentryrow".equals(operateKey)){
            // put replaces any earlier marker; key presence alone tells getChangeDesc that a row
            // was deleted.
            changedPropertyMap.put(DELETE_ENTRY_FLAG, new HashSet<>());
        }else if("donothing_copyentryrow".equals(operateKey)){
            changedPropertyMap.put(COPY_ENTRY_FLAG, new HashSet<>());
        }
        // Written back after every operation, including ones that changed nothing.
        pageCache.put(CHANGED_PROPERTY_MAP_CACHE, JSON.toJSONString(changedPropertyMap));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        IPageCache pageCache = this.getView().getPageCache();
        Map<Integer, Set<String>> changedPropertyMap = JSON.parseObject(pageCache.get(CHANGED_PROPERTY_MAP_CACHE), new TypeReference<Map<Integer, Set<String>>>() {}, Feature.OrderedField);
        List<String> allNeedShowFieldBorderList = Arrays.asList("billno", "adjfieldcfg", "isdraft");
        // 关闭表单先清除改动记录
        BizChangedHelper.operateBizChangedSet(this.getModel().getDataEntity(true), allNeedShowFieldBorderList, BizChangedHelper.OperateEnum.DELETE);
        // An empty flag means this is the first close attempt, so the user is prompted; a set flag
        // means the user already confirmed the exit.
        String isContinueClose = pageCache.get(IS_CONTINUE_CLOSE);
        if (StringUtils.isEmpty(isContinueClose)) {
            // Marker-only entries, such as a delete with no field edits, also count as changes
            // here.
            if (event.isCheckDataChange() && MapUtils.isNotEmpty(changedPropertyMap)) {
                // Button labels are keyed by MessageBoxResult values: Cancel returns to editing,
                // and Yes exits and is handled in confirmCallBack.
                Map<Integer, String> btnNameMaps = new HashMap<>(2);
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                        ResManager.loadKDString("返回编辑", "DecAdjApprEditClosePlugin_0", "swc-hcdm-formplugin"));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                        ResManager.loadKDString("直接退出", "DecAdjApprEditClosePlugin_1", "swc-hcdm-formplugin"));
                MessageBoxOptions options = MessageBoxOptions.OKCancel;
                String title = ResManager.loadKDString("检测到您有更改内容，直接退出修改的数据将保存草稿。", "DecAdjApprEditClosePlugin_2", "swc-hcdm-formplugin");
                String changeDesc = getChangeDesc();
                // Turns the literal backslash-r-backslash-n text from the change description into a
                // real line break.
                changeDesc = StringUtils.isNotBlank(changeDesc) ? changeDesc.replaceAll("\\\\r\\\\n", "\r\n") : changeDesc;
                this.getView().showConfirm(title, changeDesc, options, ConfirmTypes.Save,
                        new ConfirmCallBackListener(CALLBACKID_CONTINUE_CLOSE, this), btnNameMaps);
                // Cancelling keeps the form open until the user answers the confirm.
                event.setCancel(true);
            } else {
                // 没有更改，此时直接关闭时去除表单关闭弹窗提示
                this.getModel().setDataChanged(false);
            }
        } else {
            // 先保存数据
            DecAdjApprFormUtils.saveAdjApprChangedEntryRows(this.getView(), this.getModel());
            // Both keys are cleared so a later close on this page starts with no recorded changes.
            pageCache.remove(IS_CONTINUE_CLOSE);
            pageCache.remove(CHANGED_PROPERTY_MAP_CACHE);
            // invokeOperation queues the refresh on the parent, and sendFormAction pushes the
            // parent's queued actions out with this response.
            IFormView parentView = this.getView().getParentView();
            //父界面刷新
            parentView.invokeOperation("donothing_savedraftsuccess");
            this.getView().sendFormAction(parentView);
        }
    }

    /**
     * Builds the confirm text from the cached map. Only one branch runs, in this priority: header
     * changes, then row deletion, then row edits, then row copy, then batch copy. Returns an empty
     * string when nothing is cached.
     */
    private String getChangeDesc(){

        EntityType entityType = (EntityType) this.getModel().getDataEntityType().getAllEntities().get("adjapprdetailentry");
        // 缓存
        IPageCache pageCache = this.getView().getPageCache();
        Map<Integer, Set<String>> changedPropertyMap = JSON.parseObject(pageCache.get(CHANGED_PROPERTY_MAP_CACHE), new TypeReference<Map<Integer, Set<String>>>() {}, Feature.OrderedField);

        StringBuilder changeDesc = new StringBuilder();
        if (MapUtils.isEmpty(changedPropertyMap)){
            return changeDesc.toString();
        }
        Set<Integer> changedPropertyKeySet = changedPropertyMap.keySet();
        // 获取单头改变字段
        final Set<String> changedPropertySet = changedPropertyMap.get(ADJ_BILL_CHANGE_FLAG);
        // 单头改变顺序 人为控制在4个
        if (CollectionUtils.isNotEmpty(changedPropertySet)) {
            String content = ResManager.loadKDString("单据头变动字段：", "DecAdjApprEditClosePlugin_3", "swc-hcdm-formplugin");
            changeDesc.append(content);
            // propertyMap supplies display names, and properties supplies declaration order for
            // sorting.
            Map<String, IDataEntityProperty> propertyMap = this.getModel().getDataEntityType().getAllFields();
            DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
            List<String> changedPropertySetList = new ArrayList<>(changedPropertySet);
            // Sorting by position in the header property collection lists fields in form order
            // rather than in set iteration order.
            changedPropertySetList.sort((o1,o2) -> {
                //获取2个字段的顺序
                int index1 = properties.indexOf(properties.get(o1));
                int index2 = properties.indexOf(properties.get(o2));
                // 根据想要的顺序返回排序值(正数,负数)
                return index1 - index2;
            });
            // At most four header fields are named; for example, six changed fields give the first
            // four in form order followed by an ellipsis.
            changedPropertySetList = changedPropertySetList.stream().limit(4).collect(Collectors.toList());
            for (String changedProperty : changedPropertySetList) {
                IDataEntityProperty iDataEntityProperty = propertyMap.get(changedProperty);
                if (Objects.isNull(iDataEntityProperty)) {
                    continue;
                }
                changeDesc.append(iDataEntityProperty.getDisplayName().getLocaleValue()).append("，");
            }
            // Drops the trailing full-width comma left by the loop.
            changeDesc = new StringBuilder(changeDesc.substring(0, changeDesc.lastIndexOf("，")));
            // The ellipsis is added whenever four names were kept, including when exactly four
            // fields changed.
            if (changedPropertySetList.size() >= 4) {
                changeDesc.append(ResManager.loadKDString("...", "DecAdjApprEditClosePlugin_8", "swc-hcdm-formplugin"));
            }
        // 非单头改变，判断删除行标识
        } else if (Objects.nonNull(changedPropertyMap.get(DELETE_ENTRY_FLAG))){

            // A deletion is reported as one sentence without row numbers, and it outranks any row
            // edits.
            changeDesc.append(entityType.getDisplayName().getLocaleValue());
            String content = ResManager.loadKDString("分录行被删除", "DecAdjApprEditClosePlugin_6", "swc-hcdm-formplugin");
            changeDesc.append(content);
        // 非单头改变，判断分录修改标识
        } else if (changedPropertyKeySet.stream().anyMatch(key -> key > ADJ_BILL_CHANGE_FLAG)){

            // With the flag keys removed only row keys remain; the map is a parsed copy, so the
            // cache is untouched.
            changedPropertyMap.remove(ADJ_BILL_CHANGE_FLAG);
            changedPropertyMap.remove(DELETE_ENTRY_FLAG);
            changedPropertyMap.remove(COPY_ENTRY_FLAG);
            changedPropertyMap.remove(BATCH_COPY_ENTRY_FLAG);
            DataEntityPropertyCollection entityTypeProperties = entityType.getProperties();
            // Maps entry field names to properties for display-name lookup; on duplicate names the
            // first property is kept.
            Map<String, IDataEntityProperty> billEntryPropertyMap = entityTypeProperties.stream().collect(Collectors.toMap(
                    dataEntityProperty -> dataEntityProperty.getName(), Function.identity(),
                    (existing, replacement) -> existing));

            // The %1$s placeholder takes the one-based row number.
            String content = ResManager.loadKDString("第%1$s行变动字段：", "DecAdjApprEditClosePlugin_4", "swc-hcdm-formplugin");

            // 按照key正序,保证序列号
            changedPropertyMap = changedPropertyMap.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oleValue, newValue) -> oleValue, LinkedHashMap::new));
            if (MapUtils.isNotEmpty(changedPropertyMap)){
                // The first five rows are taken in ascending order; for example, rows 2, 7, 9, 12,
                // 15 and 20 produce five lines ending at row 15, and then "......" because six
                // rows exceed five.
                List<Map.Entry<Integer, Set<String>>> changedPropertyMapList = changedPropertyMap.entrySet().stream().limit(5).collect(Collectors.toList());
                for (Map.Entry<Integer, Set<String>> changedProperty : changedPropertyMapList) {
                    Integer rowIndex = changedProperty.getKey();
                    changeDesc.append(entityType.getDisplayName().getLocaleValue()).append(String.format(Locale.ROOT, content, rowIndex));
                    List<String> changedEntryPropertyList = new ArrayList<>(changedProperty.getValue());
                    // Within a row, fields are sorted by their position in the entry's property
                    // collection.
                    changedEntryPropertyList.sort((o1,o2) -> {
                        //获取2个字段的顺序
                        int index1 = entityTypeProperties.indexOf(entityTypeProperties.get(o1));
                        int index2 = entityTypeProperties.indexOf(entityTypeProperties.get(o2));
                        // 根据想要的顺序返回排序值(正数,负数)
                        return index1 - index2;
                    });

                    for (String changedEntryProperty : changedEntryPropertyList) {
                        // These names were recorded only when propertyChanged found them in the
                        // entry's field map.
                        IDataEntityProperty iDataEntityProperty = billEntryPropertyMap.get(changedEntryProperty);
                        changeDesc.append(iDataEntityProperty.getDisplayName().getLocaleValue()).append("，");
                    }
                    changeDesc = new StringBuilder(changeDesc.substring(0, changeDesc.lastIndexOf("，")));
                    // Appends the literal backslash text; beforeClosed turns it into a real line
                    // break before showing the confirm.
                    changeDesc.append("\\r\\n");
                }
                if(changedPropertyMap.size() > 5){
                    changeDesc.append(ResManager.loadKDString("......", "DecAdjApprEditClosePlugin_5", "swc-hcdm-formplugin"));
                }
            }
         // 非单头改变，判断复制行标识
        }else if (Objects.nonNull(changedPropertyMap.get(COPY_ENTRY_FLAG))){

            // A copy is reported only when there are no header changes, deletions or row edits.
            changeDesc.append(entityType.getDisplayName().getLocaleValue());
            String content = ResManager.loadKDString("分录行增加", "DecAdjApprEditClosePlugin_7", "swc-hcdm-formplugin");
            changeDesc.append(content);
            // 批量复制行
        }else if (Objects.nonNull(changedPropertyMap.get(BATCH_COPY_ENTRY_FLAG))){

            changeDesc.append(entityType.getDisplayName().getLocaleValue());
            String content = ResManager.loadKDString("分录行更新", "DecAdjApprEditClosePlugin_9", "swc-hcdm-formplugin");
            changeDesc.append(content);
        }


        return changeDesc.toString();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Only Yes with this callback id continues. Any other answer, including Cancel ("return to
        // edit"), leaves the form open with its recorded changes.
        super.confirmCallBack(event);
        MessageBoxResult result = event.getResult();
        String callBackId = event.getCallBackId();
        IPageCache pageCache = this.getView().getPageCache();
        if (MessageBoxResult.Yes.equals(result) && CALLBACKID_CONTINUE_CLOSE.equals(callBackId)) {
            // The flag makes the next beforeClosed pass take the save branch instead of prompting
            // again.
            pageCache.put(IS_CONTINUE_CLOSE, "true");
            // Clearing the data-changed state keeps the platform's own unsaved-data check from
            // prompting a second time.
            this.getModel().setDataChanged(false);
            this.getView().close();
        }
    }


}
