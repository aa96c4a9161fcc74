// Outside module stand-in: a column that a report may display: its field, name and place in the column tree.
package kd.swc.hsbp.common.entity;

/**
 * A column that a report may display: its field, its name and its parent in the tree of columns (null at the top).
 */
public class RptDisplayColumnEntity {
    private final String id;
    private final String parentId;
    private final String name;

    public RptDisplayColumnEntity(String id, String parentId, String name) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    public String getName() {
        return name;
    }
}
