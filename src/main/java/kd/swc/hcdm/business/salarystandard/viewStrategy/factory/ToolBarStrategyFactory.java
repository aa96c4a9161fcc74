package kd.swc.hcdm.business.salarystandard.viewStrategy.factory;

import kd.bos.form.IFormView;
import kd.swc.hcdm.business.salarystandard.viewStrategy.strategy.AbstractToolbarStrategy;

/**
 * Picks the toolbar strategy of a salary standard page by its data status: "A" saved (editable, may
 * be submitted), "B" submitted (may be withdrawn or audited), "C" audited (may be disabled or
 * enabled, as its enable field says). Other statuses have none.
 */
public class ToolBarStrategyFactory {

    private static final String[] EDIT_ITEMS = {"bar_save", "bar_submit"};

    private static final String[] SUBMITTED_ITEMS = {"bar_unsubmit", "bar_audit"};

    private static final String[] AUDITED_ITEMS = {"bar_unaudit"};

    private ToolBarStrategyFactory() {
    }

    /**
     * The strategy of a status; null when the status has none.
     */
    public static AbstractToolbarStrategy getInstance(IFormView view, String status) {
        if (status == null) {
            return null;
        }
        switch (status) {
            case "A":
                // Each status shows its own items and hides all the other items this factory
                // knows, so no item keeps the state of a previous status.
                return strategy(view, EDIT_ITEMS, concat(SUBMITTED_ITEMS, AUDITED_ITEMS, "bar_disable", "bar_enable"));
            case "B":
                return strategy(view, SUBMITTED_ITEMS, concat(EDIT_ITEMS, AUDITED_ITEMS, "bar_disable", "bar_enable"));
            case "C":
                // Any enable value other than "0" counts as enabled, including null, which
                // String.valueOf turns into "null".
                boolean enabled = !"0".equals(String.valueOf(view.getModel().getValue("enable")));
                // When audited and enabled, unaudit and disable are shown and enable is hidden;
                // when audited and disabled, it is the other way round.
                return strategy(view, concat(AUDITED_ITEMS, new String[0], enabled ? "bar_disable" : "bar_enable"),
                    concat(EDIT_ITEMS, SUBMITTED_ITEMS, enabled ? "bar_enable" : "bar_disable"));
            default:
                return null;
        }
    }

    private static AbstractToolbarStrategy strategy(IFormView view, String[] visible, String[] hidden) {
        return new AbstractToolbarStrategy(view) {
            @Override
            protected String[] getVisibleKeys() {
                return visible;
            }

            @Override
            protected String[] getHiddenKeys() {
                return hidden;
            }
        };
    }

    /**
     * For example, concat({"a"}, {}, "b") gives {"a", "b"}. The result is a new array and the
     * inputs are left untouched.
     */
    private static String[] concat(String[] first, String[] second, String... more) {
        String[] all = new String[first.length + second.length + more.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        System.arraycopy(more, 0, all, first.length + second.length, more.length);
        return all;
    }
}
