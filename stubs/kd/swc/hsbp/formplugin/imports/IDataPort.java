// Outside module stand-in: a form plugin that imports an entry from Excel: the events of the template and the import.
package kd.swc.hsbp.formplugin.imports;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.formplugin.imports.event.BeforeWriteTemplateEvent;
import kd.swc.hsbp.formplugin.imports.event.DataImportEvent;
import kd.swc.hsbp.formplugin.imports.event.DownLoadTemplateEvent;
import kd.swc.hsbp.formplugin.imports.event.LoadCustomEntryMetasEvent;
import kd.swc.hsbp.formplugin.imports.event.OnGetImportConfigEvent;

/**
 * A form plugin that imports an entry from Excel. {@link #openImportWindow} opens the import start form
 * ({@value #IMPORT_FORM}); the import runs through an {@link EntryImportContext}, which calls these events: for the
 * template onGetImportConfig, loadCustomEntryMetas, beforeWriteTemplate and beforeDownLoadTemplate; for the import
 * onGetImportConfig, loadCustomEntryMetas, beforeImport, onValidateTemplate, dataImport (per batch) and afterImport.
 */
public interface IDataPort {
    String IMPORT_FORM = "hsbp_entryimportstart";

    /** The close callback id of the import start form. */
    String CLOSE_CALLBACK = "ImportStartCloseCallBack";

    /**
     * Opens the import start form over the plugin's view, with a caption (null for the form's own); the custom
     * parameter {@value EntryImportContext#CONTEXT_PARAM} names the import's context.
     */
    static void openImportWindow(IFormView view, IDataPort port, String caption) {
        EntryImportContext context = EntryImportContext.create(port, view);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(IMPORT_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if (caption != null) {
            parameter.setCaption(caption);
        }
        parameter.setCustomParam(EntryImportContext.CONTEXT_PARAM, context.getId());
        if (port instanceof AbstractFormPlugin) {
            parameter.setCloseCallBack(new CloseCallBack(port, CLOSE_CALLBACK));
        }
        view.showForm(parameter);
    }

    default void onGetImportConfig(OnGetImportConfigEvent evt) {
    }

    default void loadCustomEntryMetas(LoadCustomEntryMetasEvent evt) {
    }

    default void beforeWriteTemplate(BeforeWriteTemplateEvent evt) {
    }

    default void beforeDownLoadTemplate(DownLoadTemplateEvent evt) {
    }

    default void beforeImport(DataImportEvent evt) {
    }

    default void onValidateTemplate(DataImportEvent evt) {
    }

    default void dataImport(DataImportEvent evt) {
    }

    default void afterImport(DataImportEvent evt) {
    }
}
