/*
 * Customises the business data list in three ways. A custom list data provider and the export hook
 * replace each row's value with a display string from BizDataEntryHelper, so both the grid and
 * exported rows show that text instead of the stored value. Clicking the importdata toolbar item
 * opens an import start form, but only for a super user or a user holding the checked permission
 * item on hcdm_bizdata. F7 lookups on the category-name and item-name filter fields are narrowed
 * to base data of the organisations the user has permission on.
 */
package kd.swc.hcdm.formplugin.adjapprbill.analysis;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hcdm.business.adjapprbill.analysis.BizDataEntryHelper;
import kd.swc.hcdm.business.adjapprbill.analysis.BizItemCategoryHelper;
import kd.swc.hcdm.formplugin.downloadtemplate.BizDataDownloadTemplatePlugin;
import kd.swc.hcdm.formplugin.imports.ImportStartCommonPlugin;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.lang3.StringUtils;

/**
 * 业务数据列表插件
 */
public class BizDataList extends SWCDataBaseList {

	/**
	 * The importdata listener must be added here, otherwise itemClick is never called for that
	 * toolbar item.
	 */
	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		this.addItemClickListeners("importdata");
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Every page the list requests goes through this provider: super.getData fetches the rows,
		// then each row is rewritten in memory before it reaches the grid.
		args.setListDataProvider(new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				DynamicObjectCollection rows = super.getData(start, limit);
				if (rows.isEmpty()) {
					return rows;
				} else {
					for (DynamicObject row : rows) {
						DynamicObjectType dyType = row.getDynamicObjectType();
						DynamicProperty bizItemProperty = dyType.getProperty("bizitem");
						DynamicProperty valueProperty = dyType.getProperty("value");
						// Rows whose type has no bizitem or no value property are left as fetched.
						if (null == bizItemProperty || null == valueProperty) {
							continue;
						}
						String displayValue = BizDataEntryHelper.getDisplayValueOfBizDataList(row);
						// A null display string keeps the stored value unchanged.
						if (displayValue == null) {
							continue;
						}
						row.set("value", displayValue);
					}
				}
				return rows;
			}
		});
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		IFormView view = this.getView();
		// 点击导入按钮时
		if (!StringUtils.equals("importdata", itemKey)) {
			return;
		}

		// Without super user status or the permission item for hcdm_bizdata, the click does
		// nothing and shows no message.
		Long userId = RequestContext.get().getCurrUserId();
		boolean superUser = SWCPermissionServiceHelper.isSuperUser();
		boolean hasPermByPermItemNum = SWCPermissionServiceHelper.hasPermByPermItemNum(userId, "0VO5EV13=I9W", "hcdm_bizdata", "QXX0020");
		if (!superUser && !hasPermByPermItemNum) {
			return;
		}

		String name = ResManager.loadKDString("业务数据", "BizDataList_0", "swc-hcdm-formplugin");
		String downloadPluginPath = BizDataDownloadTemplatePlugin.class.getName();
		String importStartPluginPath = ImportStartCommonPlugin.class.getName();
		String batchImportPluginPath = BizDataBatchImportPlugin.class.getName();
		// The helper gets three plugin class names here (template download, import start, batch
		// import), while the category list passes only the first two.
		FormShowParameter showParameter = BizItemCategoryHelper.showParamImportStart(view, name, downloadPluginPath, importStartPluginPath, batchImportPluginPath);
		this.getView().showForm(showParameter);
	}

	@Override
	public void afterQueryOfExport(AfterQueryOfExportEvent event) {
		// Export rows get the same display conversion as the grid, so exported values match the
		// screen. Unlike the grid path, this loop does not check for the bizitem and value
		// properties before calling the helper.
		DynamicObject[] queryValues = event.getQueryValues();
		for (DynamicObject queryValue : queryValues) {
			String displayValue = BizDataEntryHelper.getDisplayValueOfBizDataList(queryValue);
			if (displayValue == null) {
				continue;
			}
			queryValue.set("value", displayValue);
		}
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		// Any other field name gets only the filters set by the superclass.
		switch (fieldName){
			case "bizitemcategory.name":{
				List<QFilter> qFilters = new ArrayList<>();
				this.setBizItemCategoryFilter(qFilters);
				// The list stays empty when the user has permission on all organisations, so
				// nothing is added in that case.
				args.getCustomQFilters().addAll(qFilters);
				break;
			}
			case "bizitem.name":{
				List<QFilter> itemQFilters = new ArrayList<>();
				this.setBizItemFilter(itemQFilters);
				args.getCustomQFilters().addAll(itemQFilters);
				break;
			}
		}
	}

	/**
	 * Looks up the organisations the user may access for this list's bill form. A null result or
	 * all-organisation permission adds no filter, so the lookup stays unrestricted. Otherwise a
	 * base-data filter on hcdm_bizitemcategory is built from the permitted organisation ids and
	 * added only if the helper returns one.
	 */
	private void setBizItemCategoryFilter(List<QFilter> qFilters) {
		HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("28",
				"hcdm",
				((ListView) this.getView()).getBillFormId(),
				"47150e89000000ac");
		if (permOrgs == null || permOrgs.hasAllOrgPerm()) {
			return;
		}
		List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
		QFilter baseDataFilter = SWCPermissionServiceHelper.getBaseDataFilter("hcdm_bizitemcategory", hasPermOrgs, true);
		if (baseDataFilter != null) {
			qFilters.add(baseDataFilter);
		}
	}

	/**
	 * Same steps as setBizItemCategoryFilter, but the filter is built for the hcdm_bizitem entity.
	 */
	private void setBizItemFilter(List<QFilter> qFilters) {
		HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("28",
				"hcdm",
				((ListView) this.getView()).getBillFormId(),
				"47150e89000000ac");
		if (permOrgs == null || permOrgs.hasAllOrgPerm()) {
			return;
		}
		List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
		QFilter baseDataFilter = SWCPermissionServiceHelper.getBaseDataFilter("hcdm_bizitem", hasPermOrgs, true);
		if (baseDataFilter != null) {
			qFilters.add(baseDataFilter);
		}
	}

}
