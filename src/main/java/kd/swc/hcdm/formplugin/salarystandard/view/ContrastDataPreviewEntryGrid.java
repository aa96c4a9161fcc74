/*
 * An entry grid that supplies its rows on demand from salary standard comparison helpers instead
 * of from bound form data. gridType picks the source for both the row count and the row data:
 * "hcdm_contrastgrid" uses CartesianFetchDataHelper, and any other value uses
 * SalaryStandContrastGridViewHelper. Callers must set mainPageId and gridViewPageId before rows
 * are fetched. The first fetch then builds a ContrastDataPrepareContext from those two views and
 * keeps it for later pages.
 */
package kd.swc.hcdm.formplugin.salarystandard.view;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.util.StringUtils;
import kd.swc.hcdm.business.salarystandard.CartesianFetchDataHelper;
import kd.swc.hcdm.business.salarystandard.SalaryStandContrastGridViewHelper;
import kd.swc.hcdm.business.salarystandard.grid.ContrastDataPrepareContext;

public class ContrastDataPreviewEntryGrid extends EntryGrid{

    /**
     * Stored and returned through its accessors only; nothing in this class reads it.
     */
    private Long stdId = 0L;
    private String mainPageId = "";
    private String gridViewPageId = "";
    private String gridType = "hcdm_contrastgrid";
    /**
     * Built lazily on the first fetch. It stays null while the view or either page id is missing,
     * and null is then what the helper receives.
     */
    private ContrastDataPrepareContext dataPreparecontext ;

    /**
     * Reports success without loading anything; the rows come from getEntryDataEntities instead.
     */
    public boolean onFetchPageData(final int pageIndex, final int pageRows) {
        return true;

    }

    /**
     * startIndex and endIndex go unchanged to the chosen helper, together with the cached context.
     */
    public DynamicObject[] getEntryDataEntities(final int startIndex, final int endIndex) {
        // 首次取数时根据主页面和表格页面构建取数上下文
        if (dataPreparecontext == null && this.getView() != null && !StringUtils.isEmpty(mainPageId)
                && !StringUtils.isEmpty(gridViewPageId)) {
            IFormView mainView = this.getView().getView(mainPageId);
            IFormView gridView = this.getView().getView(gridViewPageId);
            dataPreparecontext = new ContrastDataPrepareContext(mainView, gridView, gridType);
        }
        // The context keeps the grid type it was built with; setting gridType later changes the
        // helper but does not rebuild the context.
        if ("hcdm_contrastgrid".equals(gridType)) {
            return CartesianFetchDataHelper.getFormDataForGrid(startIndex, endIndex, dataPreparecontext);
        }
        return SalaryStandContrastGridViewHelper.getFormDataForGrid(startIndex, endIndex, dataPreparecontext);
    }

    /**
     * Asks the helper for the total on every call, using the view and page ids rather than the
     * cached context, so it works before any rows have been fetched.
     */
    public int getRowCount() {
        if ("hcdm_contrastgrid".equals(gridType)) {
            return CartesianFetchDataHelper.getMaxTotalRow(this.getView(), mainPageId, gridViewPageId);
        }
        return SalaryStandContrastGridViewHelper.getMaxTotalRow(this.getView(), mainPageId, gridViewPageId);
    }

    public Long getStdId() {
        return stdId;
    }

    public void setStdId(final Long stdId) {
        this.stdId = stdId;
    }

    public String getMainPageId() {
        return mainPageId;
    }

    public void setMainPageId(final String mainPageId) {
        this.mainPageId = mainPageId;
    }

    public String getGridViewPageId() {
        return gridViewPageId;
    }

    public void setGridViewPageId(final String gridViewPageId) {
        this.gridViewPageId = gridViewPageId;
    }

    public String getGridType() {
        return gridType;
    }

    public void setGridType(final String gridType) {
        this.gridType = gridType;
    }

    public ContrastDataPrepareContext getDataPreparecontext() {
        return dataPreparecontext;
    }

    public void setDataPreparecontext(final ContrastDataPrepareContext dataPreparecontext) {
        this.dataPreparecontext = dataPreparecontext;
    }

}
