/*
 * Runs a dialog that picks message recipients for a sync template, by person and by role. When new
 * data is created, it parses the JSON map "hideData" passed by the caller. It ticks "byperson" or
 * "byrole" when the matching ";"-separated id string is non-empty, and fills the multi-select
 * fields "person" and "role" with queried records. On OK, each checkbox is validated against its
 * list, selected rows become MsgRecipientsEntity objects (id, name, type), and the list goes back
 * to the parent as JSON before the dialog closes. Unticking a checkbox clears its list through
 * propertyChanged.
 */
package kd.swc.hcdm.formplugin.adjsalsyn;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hcdm.business.salaryadjsync.AdjSalarySynHelper;
import kd.swc.hcdm.common.entity.adjsalsyn.MsgRecipientsEntity;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * 调薪通知消息接收人界面
 */
public class AdjSalSynTmplSetMsgRecPlugin extends AbstractFormPlugin {

    /**
     * This key is also used as a switch case label, so it must stay a compile-time constant.
     */
    private static final String BTN_OK = "btnok";

    @Override
    public void initialize() {
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // 获取调薪同步设置界面传递过来的参数
        String hideData = parameter.getCustomParam("hideData").toString();
        // The map is parsed untyped and cast, so each value is taken to be a String such as "1;2".
        Map<String, String> hideDataMap = (Map<String, String>) JSON.parseObject(hideData, Map.class);
        // 渲染调薪通知消息接收人界面
        renderSalSynMsgRecPage(hideDataMap);
    }

    private void renderSalSynMsgRecPage(Map<String, String> hideDataMap) {
        // 渲染人员
        String personIds = hideDataMap.get("person");
        if (SWCStringUtils.isNotEmpty(personIds)) {
            this.getModel().setValue("byperson", Boolean.TRUE);
        }
        List<Long> depempIds = Arrays.asList((Long[]) ConvertUtils.convert(personIds.split(";"), Long.class));
        DynamicObject[] hrPersons = AdjSalarySynHelper.queryHrpiDepEmp(depempIds);
        // A multi-select base data field holds rows; each new row keeps one queried record in
        // "fbasedataid", and rows are appended in the order the query returned them.
        DynamicObjectCollection personDyObjCol = (DynamicObjectCollection) this.getModel().getValue("person");
        for (DynamicObject dynamicObject : hrPersons) {
            DynamicObject personDyObj = personDyObjCol.addNew();
            personDyObj.set("fbasedataid", dynamicObject);
        }
        // 渲染角色
        String roleIds = hideDataMap.get("role");
        if (SWCStringUtils.isNotEmpty(roleIds)) {
            this.getModel().setValue("byrole", Boolean.TRUE);
        }
        // Roles follow the same path as persons, queried through queryWorkRoles.
        List<Long> workRoleIds = Arrays.asList((Long[]) ConvertUtils.convert(roleIds.split(";"), Long.class));
        DynamicObject[] workRoles = AdjSalarySynHelper.queryWorkRoles(workRoleIds);
        DynamicObjectCollection roleDyObjCol = (DynamicObjectCollection) this.getModel().getValue("role");
        for (DynamicObject dynamicObject : workRoles) {
            DynamicObject roleDyObj = roleDyObjCol.addNew();
            roleDyObj.set("fbasedataid", dynamicObject);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTN_OK:
                // 将数据返回给调薪同步设置界面
                returnDataToParent();
                break;
            default:
                return;
        }
    }

    private void returnDataToParent() {
        List<MsgRecipientsEntity> msgRecipientsEntityList = Lists.newArrayList();
        Boolean byPerson = (Boolean) this.getModel().getValue("byperson");
        DynamicObjectCollection personDyObjCol = (DynamicObjectCollection) this.getModel().getValue("person");
        // Each kind has four cases. Ticked with an empty list is an error, and unticked with a
        // non-empty list is an error with a different resource key. Ticked with a non-empty list
        // is collected, and unticked with an empty list is skipped. Any error returns before
        // anything is sent, so the parent gets data only when both checks pass.
        if (byPerson && SWCListUtils.isEmpty(personDyObjCol)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择人员",
                    "AdjSalSynTmplSetPlugin_1", "swc-hcdm-formplugin", new Object[0]));
            return;
        } else if (!byPerson && !SWCListUtils.isEmpty(personDyObjCol)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择人员。",
                    "AdjSalSynTmplSetPlugin_3", "swc-hcdm-formplugin", new Object[0]));
            return;
        } else if (byPerson && !SWCListUtils.isEmpty(personDyObjCol)) {
            List<MsgRecipientsEntity> personData = buildPersonAndRoleData(personDyObjCol, "person");
            msgRecipientsEntityList.addAll(personData);
        }
        // Role checks run only when the person checks have not returned early.
        Boolean byRole = (Boolean) this.getModel().getValue("byrole");
        DynamicObjectCollection roleDyObjCol = (DynamicObjectCollection) this.getModel().getValue("role");
        if (byRole && SWCListUtils.isEmpty(roleDyObjCol)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择角色",
                    "AdjSalSynTmplSetPlugin_2", "swc-hcdm-formplugin", new Object[0]));
            return;
        } else if (!byRole && !SWCListUtils.isEmpty(roleDyObjCol)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择角色。",
                    "AdjSalSynTmplSetPlugin_4", "swc-hcdm-formplugin", new Object[0]));
            return;
        } else if (byRole && !SWCListUtils.isEmpty(roleDyObjCol)) {
            List<MsgRecipientsEntity> roleData = buildPersonAndRoleData(roleDyObjCol, "role");
            msgRecipientsEntityList.addAll(roleData);
        }
        IFormView view = this.getView();
        // The payload is a JSON array with persons before roles; it is an empty array when neither
        // box is ticked.
        view.returnDataToParent(JSON.toJSONString(msgRecipientsEntityList));
        view.close();
    }

    private List<MsgRecipientsEntity> buildPersonAndRoleData(DynamicObjectCollection dyObjCol, String type) {
        List<MsgRecipientsEntity> msgRecipientsEntityList = Lists.newArrayList();
        MsgRecipientsEntity msgRecipientsEntity = null;
        for (DynamicObject dyObj : dyObjCol) {
            // The id is that of the selected record. For persons, the name is read through that
            // record's "person.name" reference; roles use their own "name".
            Long id = dyObj.getDynamicObject("fbasedataid").getLong("id");
            String name = null;
            if ("person".equals(type)) {
                name = dyObj.getDynamicObject("fbasedataid").getString("person.name");
            } else {
                name = dyObj.getDynamicObject("fbasedataid").getString("name");
            }
            // The type passed in ("person" or "role") is stored as given on each entity.
            msgRecipientsEntity = new MsgRecipientsEntity(id, name, type);
            msgRecipientsEntityList.add(msgRecipientsEntity);
        }
        return msgRecipientsEntityList;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // Only the first entry of the change set is read, so for these single-value checkboxes
        // that entry is the new state.
        Object newValue = args.getChangeSet()[0].getNewValue();
        switch (name) {
            case "byperson":
                clearPersonOrRoleData(newValue, "person");
                break;
            case "byrole":
                clearPersonOrRoleData(newValue, "role");
                break;
            default:
                return;
        }
    }

    private void clearPersonOrRoleData(Object newValue, String key) {
        // Only an explicit false clears the field; ticking the box, or a non-Boolean value, leaves
        // the list unchanged.
        if (newValue instanceof Boolean && !((Boolean) newValue)) {
            this.getModel().setValue(key, null);
        }
    }
}
