// Platform stand-in: the base of plugins of a bill shown inside a workflow approval page.
package kd.bos.workflow.design.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

/** A form plugin of a bill opened from the approval page. */
public class AbstractWorkflowPlugin extends AbstractFormPlugin {
}
