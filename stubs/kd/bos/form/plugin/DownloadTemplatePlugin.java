// Platform stand-in: the base of the plugins of the form that downloads import templates.
package kd.bos.form.plugin;

public class DownloadTemplatePlugin extends AbstractFormPlugin {
}
