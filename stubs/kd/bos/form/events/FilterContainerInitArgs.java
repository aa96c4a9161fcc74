// Platform stand-in: the filter panel of a list being set up: its fast-filter and common filter columns.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {
    private final List<FilterColumn> fastFilterColumns = new ArrayList<>();
    private final FilterContainerInitEvent filterContainerInitEvent = new FilterContainerInitEvent();

    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return filterContainerInitEvent;
    }

    /** The column of the field, among the fast-filter columns and then the common ones; null if none. */
    public FilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn column : fastFilterColumns) {
            if (column.getFieldName().equals(fieldName)) {
                return column;
            }
        }
        for (FilterColumn column : filterContainerInitEvent.getCommonFilterColumns()) {
            if (column.getFieldName().equals(fieldName)) {
                return column;
            }
        }
        return null;
    }
}
