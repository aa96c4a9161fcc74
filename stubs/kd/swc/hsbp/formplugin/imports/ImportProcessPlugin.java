// Outside module stand-in: the plugin of the import progress page; the progress is in its page cache.
package kd.swc.hsbp.formplugin.imports;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The plugin of the import progress page: the progress of the import is in its page cache under
 * {@value ProgressHandler#CACHE_KEY}, written by the import's {@link ProgressHandler}.
 */
public class ImportProcessPlugin extends AbstractFormPlugin {
}
