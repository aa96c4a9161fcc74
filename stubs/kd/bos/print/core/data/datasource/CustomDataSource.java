// Platform stand-in: the data source of a print template filled by a plugin: the form and the record printed.
package kd.bos.print.core.data.datasource;

/** The form id and the id of the record printed. */
public class CustomDataSource {
    private final String formId;
    private final Object pkId;

    public CustomDataSource(String formId, Object pkId) {
        this.formId = formId;
        this.pkId = pkId;
    }

    public String getFormId() {
        return formId;
    }

    public Object getPkId() {
        return pkId;
    }
}
