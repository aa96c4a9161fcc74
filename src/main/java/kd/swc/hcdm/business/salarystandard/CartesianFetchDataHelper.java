package kd.swc.hcdm.business.salarystandard;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.swc.hcdm.business.salarystandard.grid.ContrastDataPrepareContext;

/**
 * The data of the contrast preview grid of a salary standard (hcdm_contrastgrid): the Cartesian form
 * of the contrast data, one grid row per combination of single contrast property values of a contrast
 * row and per cell of the row's grade/rank range, with the grade, rank and item amounts of the cell.
 * Its columns are those of the grid grouped by contrast row ({@link SalaryStandContrastGridViewHelper}).
 */
public final class CartesianFetchDataHelper {

    private static final String GRID_TYPE = "hcdm_contrastgrid";

    private CartesianFetchDataHelper() {
    }

    /**
     * The grid rows from start (inclusive) to end (exclusive).
     */
    public static DynamicObject[] getFormDataForGrid(int startIndex, int endIndex, ContrastDataPrepareContext context) {
        // A null context gives an empty page instead of an error, so the grid simply shows no
        // rows.
        if (context == null) {
            return new DynamicObject[0];
        }
        // Rows are prepared before createRows slices them; the same true flag goes to countRows
        // below, so the row count and the pages use one mode.
        SalaryStandContrastGridViewHelper.prepareRows(context, true);
        return context.createRows(startIndex, endIndex);
    }

    /**
     * The number of grid rows of the grid page opened from the main page.
     */
    public static int getMaxTotalRow(IFormView view, String mainPageId, String gridViewPageId) {
        return SalaryStandContrastGridViewHelper.countRows(view, mainPageId, gridViewPageId, GRID_TYPE, true);
    }
}
