package kd.swc.hcdm.business.salarystandard.viewStrategy.content;

import java.util.ArrayList;
import java.util.List;

import kd.swc.hcdm.business.salarystandard.viewStrategy.strategy.AbstractToolbarStrategy;

/**
 * Applies toolbar strategies to their pages, in order (a later strategy wins on an item both name).
 */
public class VisibilityContent {

    private final List<AbstractToolbarStrategy> strategies;

    public VisibilityContent(List<AbstractToolbarStrategy> strategies) {
        // Null gives no strategies, so batchSetVisibility then does nothing.
        this.strategies = strategies == null ? new ArrayList<>(0) : strategies;
    }

    /**
     * Shows and hides the items of every strategy.
     */
    public void batchSetVisibility() {
        // Order matters: an item named by two strategies ends in the state the later one sets.
        for (AbstractToolbarStrategy strategy : strategies) {
            strategy.setVisibility();
        }
    }
}
