// Runner: the script line "type <control> <text>": the user types text into a code editor of the active form.
package host.lines;

import host.FormHost;
import kd.bos.form.control.CodeEdit;

public class TypeLine implements ScriptLine {
    @Override
    public void run(String rest) {
        String key = rest.split("\\s+", 2)[0];
        String text = rest.substring(key.length()).trim();
        CodeEdit edit = FormHost.active().getControl(key);
        edit.setText(text);
    }
}
