// Platform stand-in: the tree of a tree list, with the parameters of the query that fills it (such as its order).
package kd.bos.mvc.list;

import java.util.HashMap;
import java.util.Map;

public class TreeListModel extends TreeModel {
    private final Map<String, Object> queryParas = new HashMap<>();

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }
}
