package kd.swc.hcdm.common.entity.salarystandard;

import kd.swc.hsbp.common.dynamic.grid.IFieldIdGenerationParam;

/**
 * Key of a generated field that is identified only by a prefix and a name, written as
 * "prefix_name", for example "dgff_rowindex" or "dqpdf_1050". Parsing splits at the first
 * underscore, so the name itself may contain underscores ("dgff_grade_rank").
 */
public class DynamicCommonFieldIdGenerationParam implements IFieldIdGenerationParam {

    private static final char SEPARATOR = '_';

    private String prefix;

    private String name;

    public DynamicCommonFieldIdGenerationParam() {
    }

    public DynamicCommonFieldIdGenerationParam(String prefix, String name) {
        this.prefix = prefix;
        this.name = name;
    }

    /**
     * The field key: prefix, underscore, name.
     */
    @Override
    public String generateKey() {
        // The prefix must hold no underscore. parse splits at the first one, so prefix "a_b" with
        // name "c" reads back as prefix "a" and name "b_c".
        return prefix + SEPARATOR + name;
    }

    /**
     * Reads prefix and name back from a key made by generateKey. A key without an underscore is
     * taken as a bare prefix with an empty name.
     */
    public void parse(String key) {
        if (key == null) {
            // A null key clears both values instead of throwing.
            this.prefix = null;
            this.name = null;
            return;
        }
        int index = key.indexOf(SEPARATOR);
        if (index < 0) {
            this.prefix = key;
            this.name = "";
        } else {
            this.prefix = key.substring(0, index);
            this.name = key.substring(index + 1);
        }
    }

    public String getName() {
        return name;
    }
}
