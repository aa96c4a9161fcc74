/*
 * On page release, runs the base release handling and then clears the salary standard data cached
 * under this page's id, so that data does not outlive the page.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hcdm.business.salarystandard.SalaryStandardCacheHelper;

/**
 * @Description 释放页面缓存
 *
 */
public class SalaryStdCacheReleaseEdit extends AbstractFormPlugin {

    @Override
    public void pageRelease(EventObject eventObject) {
        super.pageRelease(eventObject);
        SalaryStandardCacheHelper.clearCache(getView().getPageId());
    }
}
