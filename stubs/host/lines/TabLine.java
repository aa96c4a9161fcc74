// Runner: the script line "tab <tabKey> <pageKey>": the user selects a page of a tab control on the active form.
package host.lines;

import host.FormHost;
import kd.bos.form.container.Tab;

public class TabLine implements ScriptLine {
    @Override
    public void run(String rest) {
        String[] parts = rest.split("\\s+");
        Tab tab = FormHost.active().getControl(parts[0]);
        tab.select(parts[1]);
    }
}
