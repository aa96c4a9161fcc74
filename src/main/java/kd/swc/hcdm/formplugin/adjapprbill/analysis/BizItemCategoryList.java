/*
 * Handles the business item category list's import button. A click on importdata is gated by super
 * user status or the permission item on hcdm_bizitemcategory, then opens an import start form
 * built with the category template download plugin and the common import start plugin, with no
 * batch import plugin.
 */
package kd.swc.hcdm.formplugin.adjapprbill.analysis;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.swc.hcdm.business.adjapprbill.analysis.BizItemCategoryHelper;
import kd.swc.hcdm.formplugin.downloadtemplate.BizItemCategoryDownloadTemplatePlugin;
import kd.swc.hcdm.formplugin.imports.ImportStartCommonPlugin;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.lang3.StringUtils;

/**
 * 业务项目类别列表插件
 */
public class BizItemCategoryList extends SWCDataBaseList {

	/**
	 * Adding the importdata listener here is what lets itemClick receive clicks on that toolbar
	 * item.
	 */
	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		this.addItemClickListeners("importdata");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		IFormView view = this.getView();
        view.getFormShowParameter();
        // 点击导入按钮时
        if (!StringUtils.equals("importdata", itemKey)) {
            return;
        }

		// Users who are neither super users nor holders of the permission item on
		// hcdm_bizitemcategory get no form and no message.
		Long userId = RequestContext.get().getCurrUserId();
		boolean superUser = SWCPermissionServiceHelper.isSuperUser();
		boolean hasPermByPermItemNum = SWCPermissionServiceHelper.hasPermByPermItemNum(userId, "0VO5EV13=I9W", "hcdm_bizitemcategory", "QXX0020");
		if (!superUser && !hasPermByPermItemNum) {
			return;
		}

        String name = ResManager.loadKDString("业务项目类别", "BizItemCategoryList_0", "swc-hcdm-formplugin");
        String downloadPluginPath = BizItemCategoryDownloadTemplatePlugin.class.getName();
        String importStartPluginPath = ImportStartCommonPlugin.class.getName();
        // This call passes only the template download and import start plugin names to the helper.
        FormShowParameter showParameter = BizItemCategoryHelper.showParamImportStart(view, name, downloadPluginPath, importStartPluginPath);
        this.getView().showForm(showParameter);
	}
}
