package kd.swc.hcdm.business.imports.builder;

import kd.bos.service.IBaseDataService;

/**
 * Builds the import templates of the adjustment decision data (business data hcdm_bizdata and business item
 * categories hcdm_bizitemcategory): the data sheet with the fields of the form, and sheets listing the
 * organisations and business items the data may refer to.
 */
public class AdjDecisionSXSSFWorkbookBuilder extends AbstractImportTemplateBuilder<AdjDecisionSXSSFWorkbookBuilder> {

    /**
     * Private so that instances come only from newInstance.
     */
    private AdjDecisionSXSSFWorkbookBuilder() {
    }

    public static AdjDecisionSXSSFWorkbookBuilder newInstance() {
        return new AdjDecisionSXSSFWorkbookBuilder();
    }

    /**
     * Returning this lets the chained calls of the base class keep this builder's type.
     */
    @Override
    protected AdjDecisionSXSSFWorkbookBuilder self() {
        return this;
    }

    /**
     * Lists the administrative organisations (teams) business data may belong to.
     */
    public AdjDecisionSXSSFWorkbookBuilder prepareExportAdminOrg(IBaseDataService baseDataService, String entityId,
        ExportSheetProperty property) {
        // All three sheets are built the same way; only the entityId and the sheet property passed
        // in decide what they list.
        return prepareReferenceSheet(baseDataService, entityId, property);
    }

    /**
     * Lists the business items with their categories.
     */
    public AdjDecisionSXSSFWorkbookBuilder prepareExportBizItemAndCategory(IBaseDataService baseDataService,
        String entityId, ExportSheetProperty property) {
        return prepareReferenceSheet(baseDataService, entityId, property);
    }

    /**
     * Lists the business units that may create categories.
     */
    public AdjDecisionSXSSFWorkbookBuilder prepareExportCreateOrg(IBaseDataService baseDataService, String entityId,
        ExportSheetProperty property) {
        return prepareReferenceSheet(baseDataService, entityId, property);
    }
}
