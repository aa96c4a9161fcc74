package kd.swc.hcdm.business.salarystandard.viewStrategy.strategy;

import kd.bos.form.IFormView;

/**
 * Which toolbar items of a salary standard page show in one data status; subclasses give the items
 * to show and to hide.
 */
public abstract class AbstractToolbarStrategy {

    private final IFormView view;

    protected AbstractToolbarStrategy(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    /**
     * The toolbar items shown in the status.
     */
    protected abstract String[] getVisibleKeys();

    /**
     * The toolbar items hidden in the status.
     */
    protected abstract String[] getHiddenKeys();

    /**
     * Shows and hides the items on the view.
     */
    public void setVisibility() {
        // Showing runs before hiding, so a key in both lists ends up hidden.
        String[] visible = getVisibleKeys();
        String[] hidden = getHiddenKeys();
        // Empty arrays skip the call to the view. A subclass must not return null, since length is
        // read directly.
        if (visible.length > 0) {
            view.setVisible(Boolean.TRUE, visible);
        }
        if (hidden.length > 0) {
            view.setVisible(Boolean.FALSE, hidden);
        }
    }
}
