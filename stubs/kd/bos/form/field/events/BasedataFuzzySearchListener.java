// Platform stand-in: listens to the rows a fuzzy search of a base-data field found.
package kd.bos.form.field.events;

public interface BasedataFuzzySearchListener {
    void handleData(BasedataFuzzySearchEvent event);
}
