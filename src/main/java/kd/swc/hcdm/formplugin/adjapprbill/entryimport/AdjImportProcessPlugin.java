/*
 * Runs the progress dialog shown during an entry import. On creation it hides the result panels,
 * sets the title from the ListName parameter, saves a new bos_importlog record and starts the
 * progress bar. On each progress tick it reads a ProgressHandler from the "progressDataCache"
 * page-cache entry and updates the row labels. Once progress reaches 100 it shows the success or
 * failure panel, writes an operation log and refreshes the parent view. Button clicks then
 * download the error file, rerun the parent's OperateKey operation, open the saved import log, or
 * switch to the suspend panel.
 */
package kd.swc.hcdm.formplugin.adjapprbill.entryimport;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.service.TimeService;
import kd.bos.url.UrlService;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.formplugin.imports.ImportProcessPlugin;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;

import org.apache.commons.lang.StringUtils;

/**
 * 导入过程页面
 */
public class AdjImportProcessPlugin extends AbstractFormPlugin implements ProgresssListener {

	private static Log log = LogFactory.getLog(ImportProcessPlugin.class);

	/**
	 * Page-cache key under which afterCreateNewData stores the import log primary key; the
	 * btnresult click reads it back to open that log.
	 */
	private static final String IMPORT_PROGRESS_ID = "IMPORT_PROGRESS_ID";

	// 按钮操作
	private static final String BTN_OK = "btnok";

	/**
	 * 进度条
	 */
	private static final String PROGRESSBARAP = "progressbarap";

	/**
	 * 全部导入成功
	 **/
	private static final String SUCCESSPANEL = "successpanel";

	/**
	 * 中止导入按钮
	 **/
	private static final String BTNSUSPEND = "btnsuspend";

	/**
	 * 失败面板
	 **/
	private static final String FAILPANEL = "failpanel";

	/**
	 * Key of the control that afterCreateNewData hides and onProgress shows again once progress
	 * reaches 100.
	 */
	private static final String BTNCLOSE = "buttonap";

	private static final String BOS_IMPORTLOG = "bos_importlog";

	/**
	 * 中止导入完成面板
	 */
	private static final String SUSPENDPANEL = "suspendpanel";

	@Override
	public void initialize() {
		// The click method tells these four buttons apart by control key.
		this.addClickListeners("btnok", "btndetails", "btnresult", "btnsuspend");

		// 添加进度条监听事件
		ProgressBar progressbar = (ProgressBar) this.getControl("progressbarap");
		// Registering here means the bar calls onProgress on each tick once afterCreateNewData
		// starts it.
		progressbar.addProgressListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void afterCreateNewData(EventObject e) {
		IFormView view = this.getView();
		// Every result panel and the ok and close buttons start hidden; onProgress reveals only
		// the ones matching the outcome.
		view.setVisible(Boolean.FALSE,new String[]{"failpanel","successpanel","buttonap","btnok","suspendpanel"});

		FormShowParameter params = this.getView().getFormShowParameter();
		String listName = (String)params.getCustomParam("ListName");

		Label title = (Label) this.getControl("title");
		title.setText(listName);

		// The log is saved before progress starts, so its primary key is in the page cache before
		// any button can be clicked.
		Object logId = this.createImportLog(listName);
		this.getPageCache().put(IMPORT_PROGRESS_ID, logId.toString());

		ProgressHandler handler = getProgressCachedData();
		// With no progress data cached yet the row count shows "0"; onProgress overwrites it with
		// the real total.
		String total = handler == null ? "0" : String.valueOf(handler.getTotal());
		Label progressTotal = (Label) this.getControl("rowcount");
		progressTotal.setText(total);

		ProgressBar progress = (ProgressBar) this.getControl("progressbarap");
		progress.start();
	}


	@Override
	@SuppressWarnings("deprecation")
	public void onProgress(ProgressEvent evt) {
		// Stays 0 when no handler is cached, so the bar keeps reporting zero progress until data
		// appears.
		int importProgress =0;
		ProgressHandler handler = getProgressCachedData();
		IFormView view = this.getView();

		if (handler != null) {
			Label currRow = (Label) this.getControl("currentrow");
			Label rowCount = (Label) this.getControl("rowcount");
			Label handlecount = (Label) this.getControl("handlecount");
			// The current-row and handled-count labels both show the handled count.
			currRow.setText(handler.getHandled() + "");
			handlecount.setText(handler.getHandled() + "");
			importProgress = handler.getProgress();
			int total = handler.getTotal();
			rowCount.setText(total +"");
			// Values above 100 also count as finished.
			if(importProgress >= 100) {
				view.hideLoading();
				view.setVisible(Boolean.FALSE,new String[]{"importpanel","btncancel", "btnsuspend",SUSPENDPANEL});
				view.setVisible(Boolean.TRUE,new String[]{"buttonap"});
				//根据进度数据缓存设置数据
				int failed = handler.getFailedRow();
				// The success count is derived from the total: with total 50 and failed 3, the
				// labels show 47 succeeded and 3 failed.
				if(failed > 0){
					Label success = (Label) this.getControl("success");
					Label fail = (Label) this.getControl("failed");
					success.setText((total - failed) + "");
					fail.setText(failed + "");
					view.setVisible(Boolean.TRUE,new String[]{FAILPANEL});

					FormShowParameter param = view.getFormShowParameter();
					String operateKey = (String) param.getCustomParam("OperateKey");
					// The ok button appears only when the caller passed an OperateKey, because its
					// click invokes that operation on the parent.
					if(StringUtils.isNotBlank(operateKey)) {
						view.setVisible(Boolean.TRUE,new String[] {BTN_OK});
					}

					Map<String, Object> notHidden = new HashMap<>();
					notHidden.put("gr", 1);
					// Each result panel gets the same metadata update with gr set to 1 when it is
					// revealed.
					view.updateControlMetadata(FAILPANEL, notHidden);

					MultiLangEnumBridge opName = new MultiLangEnumBridge("导入失败","AdjImportProcessPlugin_7", "swc-hcdm-formplugin");
					MultiLangEnumBridge opDesc = new MultiLangEnumBridge("导入成功的数据%s条，导入失败的数据%s条","AdjImportProcessPlugin_8", "swc-hcdm-formplugin");
					// The description arguments pass the success count and the failed count.
					SWCOpLogServiceHelper.addOpLog(this.getView(), "import fail", opName, "", opDesc, new String[] {(total - failed) + "", failed + ""});
				}else{
					Label success = (Label) this.getControl("successall");
					success.setText(total + "");
					view.setVisible(Boolean.TRUE,new String[]{SUCCESSPANEL});

					Map<String, Object> notHidden = new HashMap<>();
					notHidden.put("gr", 1);
					view.updateControlMetadata(SUCCESSPANEL, notHidden);

					MultiLangEnumBridge opName = new MultiLangEnumBridge("导入成功","AdjImportProcessPlugin_9", "swc-hcdm-formplugin");
					MultiLangEnumBridge opDesc = new MultiLangEnumBridge("成功导入%s条数据","AdjImportProcessPlugin_10", "swc-hcdm-formplugin");
					SWCOpLogServiceHelper.addOpLog(this.getView(), "import success", opName, "", opDesc, new String[] {total + ""});
				}
				view.getPageCache().remove("");

				IFormView parentView = view.getParentView();
				IDataModel model = parentView.getModel();
				// The parent's model cache is updated before the parent view is redrawn and then
				// notified through sendFormAction.
				model.updateCache();

				parentView.updateView();
				// 通知上级页面刷新
				view.sendFormAction(parentView);

			}
		}

        // The progress is reported back on every tick, including the 0 used while nothing is
        // cached.
        evt.setProgress(importProgress);
    }

    /**
     * 从pageCache中获取进度缓存信息
     */
    private ProgressHandler getProgressCachedData() {
       String cacheLogStr =  this.getPageCache().get("progressDataCache");
       // A missing or empty cache entry yields null, which every caller treats as no progress
       // data.
       if(StringUtils.isEmpty(cacheLogStr)) {
    	   return null;
       }else {
    	   return (ProgressHandler) SerializationUtils.fromJsonString(cacheLogStr, ProgressHandler.class);
       }
    }

    @Override
    public void click(EventObject evt) {
    	String controlKey = ((Control)evt.getSource()).getKey();

    	if("btndetails".equals(controlKey)) {
    		ProgressHandler handler = getProgressCachedData();
    		// With no handler or a blank error file path, the user only gets an error notification
    		// and nothing is downloaded.
    		if(handler == null || StringUtils.isBlank(handler.getErrorLogFile())) {
				// 提示日志数据不存在
    			this.getView().showErrorNotification(
    					ResManager.loadKDString("日志数据不存在。", "AdjImportProcessPlugin_4", "swc-hcdm-formplugin", new Object[0]));
	    		return;
	    	}
			this.getView().download(UrlService.getAttachmentFullUrl(handler.getErrorLogFile()));
			this.getView().sendFormAction(this.getView());
		}
    	else if("btnok".equals(controlKey)){

    		IFormView view = this.getView();
    		FormShowParameter parameter = view.getFormShowParameter();

    		// The parent view is fetched by its page id without plugins, and the operation named
    		// by OperateKey runs on it before this dialog closes.
    		IFormView parentView = view.getViewNoPlugin(parameter.getParentPageId());
    		parentView.invokeOperation((String) parameter.getCustomParam("OperateKey"));
    		view.close();
    		this.getView().sendFormAction(parentView);
    	}
    	else if("btnresult".equals(controlKey)) {
    		IFormView view = this.getView();

    		IFormView parentView = view.getParentView();
			// The primary key that afterCreateNewData stored when it saved the import log.
			String pkId = this.getPageCache().get(IMPORT_PROGRESS_ID);

    		BillShowParameter parameter = new BillShowParameter();
			parameter.setFormId(BOS_IMPORTLOG);
			parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
			parameter.setParentPageId(view.getFormShowParameter().getParentPageId());
    		// 通过pkId把日志带过去
    		parameter.setPkId(pkId);
    		// 设置成只读态
    		parameter.setStatus(OperationStatus.VIEW);
     		//打开页面,以新tab页签形式打开
    		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

    		// The form is opened from the parent view because this dialog is closed on the next
    		// line.
    		parentView.showForm(parameter);
    		view.close();
    	}
    	else if("btnsuspend".equals(controlKey)) {
    		IFormView view = this.getView();
    		// onProgress hides this loading indicator once progress reaches 100.
    		this.getView().showLoading(
					new LocaleString(ResManager.loadKDString("正在中止导入数据，请稍等。", "AdjImportProcessPlugin_11", "swc-hcdm-formplugin", new Object[0])));
    		Label fullOrPartialSuccessText = (Label) this.getControl("labelap10");
    		view.setVisible(Boolean.FALSE,new String[]{"importpanel"});
    		// onProgress hides the suspend panel again when progress completes, so it shows only
    		// while the import is still running.
    		view.setVisible(Boolean.TRUE,new String[]{SUSPENDPANEL});

    		Map<String, Object> notHidden = new HashMap<>();
			notHidden.put("gr", 1);
			view.updateControlMetadata(SUSPENDPANEL, notHidden);

			fullOrPartialSuccessText.setText(ResManager.loadKDString("中止完成，导入成功", "AdjImportProcessPlugin_12", "swc-hcdm-formplugin", new Object[0]));
    	}
	}

    /**
     * 创建导入记录
     */
    private Object createImportLog(String name) {
    	// The new record starts with status values C and 0 and the current time. Its bill number
    	// comes from the code rule service for bos_importlog, based on this object.
    	DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_importlog");
		 DynamicObject dyn = (DynamicObject) objType.createInstance();
		 dyn.set("name", name);
		 dyn.set("billstatus", "C");
		 dyn.set("importstatus", "0");
		 dyn.set("createtime", new TimeService().now());
		 ICodeRuleService coderule = ServiceFactory.getService(ICodeRuleService.class);
		 String billno = coderule.getNumber(BOS_IMPORTLOG, dyn, null);

		 dyn.set("billno", billno);

	     // The save returns the stored objects in input order, so the first one holds the single
	     // record whose primary key becomes the import progress id.
	     Object[] results =  BusinessDataWriter.save(objType, new Object[]{dyn});
	     dyn = (DynamicObject) results[0];
	     return dyn.getPkValue();
	}

}
