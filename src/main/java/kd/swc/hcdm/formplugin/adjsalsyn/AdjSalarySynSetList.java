/*
 * Gates the salary-adjustment sync setting list on a salary parameter, and adds a
 * message-recipients column to its Excel export. Both preOpenForm and beforeDoOperation read
 * parameter enablerange of adjsalsyn and cancel when it is missing or equals "3". In that state
 * the page does not open and no operation runs. On export, beforeQueryOfExport first adds
 * msgrecipients to the selected fields. afterQueryOfExport then reloads the role and person
 * entries of the exported rows, resolves their names in two batched queries, and writes a
 * comma-joined name list into each row.
 */
package kd.swc.hcdm.formplugin.adjsalsyn;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 定调薪数据集成列表插件
 */
public class AdjSalarySynSetList extends AbstractListPlugin {

    /**
     * 如果薪酬基础服务未启用,无法打开定调薪数据集成页面
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        // A null parameter is treated the same as "3": both cancel the opening and show the
        // message instead of the form.
        Object enableRange = SWCSalaryParameterServiceHelper.getSalaryParam("adjsalsyn", "enablerange");
        if(enableRange == null || SWCStringUtils.equals("3", enableRange.toString())){
            args.setCancelMessage(ResManager.loadKDString("薪酬基础服务未启用，无法打开“定调薪数据集成”页面。", "AdjSalSyn_1", "swc-hcdm-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * 如果薪酬基础服务未启用,无法操作
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The check is repeated for each operation, so a list that is already open still cannot
        // run operations once the parameter is absent or reads "3".
        Object enableRange = SWCSalaryParameterServiceHelper.getSalaryParam("adjsalsyn", "enablerange");
        if(enableRange == null || SWCStringUtils.equals("3", enableRange.toString())){
            this.getView().showErrorNotification(ResManager.loadKDString("“薪酬基础服务>参数配置”中的“定调薪数据集成”未启用。当前页面不可操作，请退出。", "AdjSalSyn_0", "swc-hcdm-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * 导出excel时增加字段消息接收人,该字段需要拼接接收人
     */
    @Override
    public void beforeQueryOfExport(BeforeQueryOfExportEvent exportEvent) {
        String selectFields = exportEvent.getSelectFields();
        // The select fields arrive as one comma-separated string. Splitting it into a
        // LinkedHashSet and joining it again keeps the column order and drops duplicates, so
        // msgrecipients appears once even if it was already selected.
        String[] split = StringUtils.split(selectFields, ",");
        LinkedHashSet<String> temp = Sets.newLinkedHashSetWithExpectedSize(split.length + 10);
        temp.addAll(Arrays.asList(split));
        //导出excel时增加字段消息接收人
        temp.add("msgrecipients");
        exportEvent.setSelectFields(Joiner.on(',').join(temp));
    }

    /**
     * Collects the ids of the exported rows and reloads the person and role entries for those ids.
     * It resolves each person and role id to a name, then appends every name to the builder of
     * each setting that references it. Person names come before role names. Example: setting 10
     * with person P named A and role R named B ends as "A,B".
     */
    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent exportEvent) {
        super.afterQueryOfExport(exportEvent);
        DynamicObject[] dataCollection = exportEvent.getQueryValues();
        // A null or empty export leaves the rows untouched and issues no queries.
        if (dataCollection != null && dataCollection.length != 0) {
            //总id
            Set<Long> ids = Sets.newHashSetWithExpectedSize(dataCollection.length);
            //总id对应dy
            Map<Long, DynamicObject> dataMap = Maps.newHashMapWithExpectedSize(dataCollection.length);

            for (DynamicObject obj : dataCollection) {
                long id = obj.getLong("id");
                ids.add(id);
                // dataMap leads from a setting id back to the exported row, so the names are
                // written into the very objects being exported.
                dataMap.put(id, obj);
            }
            // Each returned row carries a setting id with one role id and one person id, and a
            // setting may come back in several rows. The sets below absorb the repeats, and a zero
            // id is skipped.
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hcdm_adjsalarysynset");
            //分录里面的角色和人员都查出来
            DynamicObject[] msgRecipients = serviceHelper.queryOriginalArray("id,adjsalsynsetrole.roleid,adjsalsynsetperson.personid",
                    new QFilter[]{new QFilter("id", "in", ids)});
            // With no entry rows there is nothing to resolve, and the export goes on with
            // msgrecipients unfilled.
            if(ArrayUtils.isEmpty(msgRecipients)){
                return;
            }
            //人员对应的主表id  一个人可能对应多条记录
            Map<Long, Set<Long>> userIdToSet = Maps.newHashMapWithExpectedSize(dataCollection.length);
            //角色对应的主表id  一个角色可能对应多条记录
            Map<Long, Set<Long>> roleIdToSet = Maps.newHashMapWithExpectedSize(dataCollection.length);
            for (DynamicObject recipient : msgRecipients) {
                //主表id
                long id = recipient.getLong("id");
                //人员id
                long personid = recipient.getLong("adjsalsynsetperson.personid");
                if(personid != 0) {
                    // The set keeps a setting listed once per person, however often the query
                    // repeats the pair; one person can map to many settings.
                    Set<Long> idsOfUser = userIdToSet.computeIfAbsent(personid, sk -> Sets.newHashSetWithExpectedSize(4));
                    idsOfUser.add(id);
                }
                //角色id
                long roleId = recipient.getLong("adjsalsynsetrole.roleid");
                if(roleId != 0) {
                    Set<Long> idsOfRole = roleIdToSet.computeIfAbsent(roleId, sk -> Sets.newHashSetWithExpectedSize(4));
                    idsOfRole.add(id);
                }
            }
            //主表id  消息接收人字符串
            Map<Long, StringBuilder> msgRecipientMap = Maps.newHashMapWithExpectedSize(dataCollection.length);
            if(!CollectionUtils.isEmpty(userIdToSet)) {
                // Person ids are matched against the id of hrpi_depempf7query, and the shown name
                // is its person.name.
                serviceHelper = new SWCDataServiceHelper("hrpi_depempf7query");
                DynamicObject[] objects = serviceHelper.query("id,person.name",
                        new QFilter[]{new QFilter("id", "in", userIdToSet.keySet())});
                for (DynamicObject object : objects) {
                    Set<Long> setIds = userIdToSet.get(object.getLong("id"));
                    // A returned id that is not in the map gives null and is skipped.
                    if(!CollectionUtils.isEmpty(setIds)){
                        String name = object.getString("person.name");
                        for (Long setId : setIds) {
                            StringBuilder builder = msgRecipientMap.computeIfAbsent(setId, sk -> new StringBuilder());
                            builder.append(name).append(',');
                        }
                    }
                }
            }
            if(!CollectionUtils.isEmpty(roleIdToSet)) {
                // Role ids are matched against the id of hbpm_workroleshrallright, and the shown
                // name is its name field.
                serviceHelper = new SWCDataServiceHelper("hbpm_workroleshrallright");
                DynamicObject[] objects = serviceHelper.queryOriginalArray("id,name",
                        new QFilter[]{new QFilter("id", "in", roleIdToSet.keySet())});
                for (DynamicObject object : objects) {
                    Set<Long> setIds = roleIdToSet.get(object.getLong("id"));
                    if(!CollectionUtils.isEmpty(setIds)){
                        String name = object.getString("name");
                        for (Long setId : setIds) {
                            StringBuilder builder = msgRecipientMap.computeIfAbsent(setId, sk -> new StringBuilder());
                            builder.append(name).append(',');
                        }
                    }
                }
            }
            for (Map.Entry<Long, StringBuilder> entry : msgRecipientMap.entrySet()) {
                DynamicObject object = dataMap.get(entry.getKey());
                if(object !=null && entry.getValue() != null && entry.getValue().length() != 0){
                    // deleteCharAt drops the comma left by the last append. The length check means
                    // an empty builder never reaches index -1. Example: "A,B," becomes "A,B".
                    object.set("msgrecipients", entry.getValue().deleteCharAt(entry.getValue().length() - 1));
                }
            }
        }
    }
}
