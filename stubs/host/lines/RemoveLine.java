// Runner: the script line "remove": the user removes attachments from an attachment panel of the active form.
package host.lines;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import host.FormHost;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.mvc.form.FormView;

/**
 * The script line "remove": attachments removed from an attachment panel of the active form.
 *
 * <pre>
 * remove &lt;control&gt; &lt;file&gt;[,&lt;file&gt;...]   (a file name may hold spaces)
 * </pre>
 *
 * The panel's attachments of those names are taken out and its upload listeners hear afterRemove with them; printed:
 * {@code remove <control>: <names>}.
 */
public class RemoveLine implements ScriptLine {
    @Override
    public void run(String rest) {
        String[] words = rest.split("\\s+", 2);
        FormView view = FormHost.active();
        AttachmentPanel panel = (AttachmentPanel) view.getControl(words[0]);
        List<String> names = Arrays.asList(words[1].trim().split(","));
        List<Map<String, Object>> removed = new ArrayList<>();
        for (Map<String, Object> attachment : panel.getAttachmentData()) {
            if (names.contains(String.valueOf(attachment.get("name")))) {
                removed.add(attachment);
            }
        }
        view.print("remove " + words[0] + ": " + names);
        panel.removeByUser(removed);
    }
}
