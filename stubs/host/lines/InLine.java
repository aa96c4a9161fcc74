// Runner: the script line "in": a line run on a page shown inside another form's container.
package host.lines;

import host.FormHost;

/**
 * The script line "in": {@code in <formId> <line>} runs the line (set, click, select, op, show ...) on the newest
 * open page of that form, as the user works in a page embedded in the active form (a grid page in a tab, a settings
 * panel); {@code <formId>#<n>} names the n-th open page of that form, counted from the oldest. The embedding form
 * stays the active one afterwards.
 */
public class InLine implements ScriptLine {
    @Override
    public void run(String rest) {
        String[] parts = rest.split("\\s+", 2);
        if (parts.length < 2) {
            throw new IllegalArgumentException("usage: in <formId> <line>");
        }
        FormHost.runOn(parts[0], parts[1]);
    }
}
