// Outside module stand-in: the plugin of an import run, called at its steps.
package kd.hr.impt.common.plugin;

/**
 * The plugin of an import run: before the validators are set up, after base data referred to by the file is
 * looked up, and before the save operations are called. Every step does nothing unless a plugin overrides it.
 */
public interface HRImportPlugin {
    default void beforeInitValidator(BeforeInitValidatorEventArgs args) {
    }

    default void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
    }

    default void beforeCallOperation(BeforeCallOperationEventArgs args) {
    }
}
