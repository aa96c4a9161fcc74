// Platform stand-in: the filter panel of a list being set up: its fast-filter columns.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {
    private final List<FilterColumn> fastFilterColumns = new ArrayList<>();

    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }
}
