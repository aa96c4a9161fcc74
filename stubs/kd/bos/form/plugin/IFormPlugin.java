// Platform stand-in: a plugin of a form, as the form's plugin list holds it.
package kd.bos.form.plugin;

public interface IFormPlugin {
    /** The plugin's name: its class name. */
    default String getPluginName() {
        return getClass().getName();
    }
}
