/*
 * Base plugin for adjustment confirmation forms that offers two helpers to subclasses.
 * openPrintSetting opens the platform print setting dialog for the confirmation person print form,
 * and returns through a close callback chosen by the caller. preCacheService reads the print
 * service's distributed cache by reflection and writes a flag for the service bound to a given
 * cloud printer.
 */
package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import java.lang.reflect.Field;
import java.text.MessageFormat;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.print.PrintServiceImp;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AdjConfirmBaseEdit extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(AdjConfirmBaseEdit.class);

    /**
     * Form id handed to the print setting dialog as the form to print.
     */
    private static final String PRINT_FORM = "hcdm_adjconfirmperson";

    /** 打印设置弹窗关闭 */
    public static final String PRINT_SETTING_CLOSE = "print_setting_close";


    /**
     * 打印设置
     */
    public void openPrintSetting(CloseCallBack callBack) {
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("bos_printsetting");
        param.setCustomParam("formid", PRINT_FORM);
        // The form type is passed as the simple class name, "IFormView".
        param.setCustomParam("formtype", IFormView.class.getSimpleName());
        param.addCustPlugin(AdjPrintSettingPlugin.class.getName());
        param.setCloseCallBack(callBack);
        this.getView().showForm(param);
    }

    /**
     * 通过反射取得PrintServiceImp的分布式缓存，预先为云打印机对应的打印服务写入标记。
     */
    public void preCacheService(Object printId) {
        DistributeSessionlessCache cache = null;
        try {
            // Passing the class as the target of Field.get works only because the field is read as
            // a static one. Any reflection failure is logged and leaves cache null, so the method
            // then writes nothing.
            Field distributeCache = PrintServiceImp.class.getDeclaredField("distributeCache");
            if (null != distributeCache) {
                ReflectionUtils.makeAccessible(distributeCache);
                cache = (DistributeSessionlessCache) distributeCache.get(PrintServiceImp.class);
            }
        } catch (Exception e) {
            logger.error(e);
        }
        if (null != cache) {
            // Loads only id and serviceid of the cloud printer; an unknown printer id gives null
            // and nothing is written.
            DynamicObject result = BusinessDataServiceHelper.loadSingle(printId, "bos_cloudprinter",
                    "id,serviceid");
            if (null != result) {
                // The key is built from the printer's service id, e.g. service id 1001 gives
                // "PrintServiceId:1001" with the value "true".
                long serviceId = result.getLong("serviceid.id");
                String cacheKey = "PrintServiceId:" + serviceId;
                cache.put(cacheKey, "true");
                // Reads the key back after writing it, so the log shows what the cache actually
                // holds.
                logger.info(MessageFormat.format("flag key = {0},value = {1}", cacheKey, cache.get(cacheKey)));
            }
        }
    }

}
