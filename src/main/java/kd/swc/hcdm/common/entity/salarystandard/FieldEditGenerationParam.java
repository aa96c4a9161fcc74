package kd.swc.hcdm.common.entity.salarystandard;

import kd.bos.form.IFormView;

/**
 * What a generated field edit is made for: its key, the entry (or form) that holds the field and the
 * view the edit works in.
 */
public class FieldEditGenerationParam {

    private final String key;

    private final String entryKey;

    private final IFormView view;

    /**
     * All three values are fixed when built. The view is kept as the same reference that was
     * passed in, not a copy.
     */
    public FieldEditGenerationParam(String key, String entryKey, IFormView view) {
        this.key = key;
        this.entryKey = entryKey;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public IFormView getView() {
        return view;
    }
}
