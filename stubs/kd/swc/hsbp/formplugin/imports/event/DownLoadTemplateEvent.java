// Outside module stand-in: the event before a template is stored, where the plugin may add to its workbook.
package kd.swc.hsbp.formplugin.imports.event;

import java.util.EventObject;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * The event before an import template is stored for download: the plugin may add sheets to its workbook.
 */
public class DownLoadTemplateEvent extends EventObject {
    private final SXSSFWorkbook wb;

    public DownLoadTemplateEvent(Object source, SXSSFWorkbook wb) {
        super(source);
        this.wb = wb;
    }

    public SXSSFWorkbook getWb() {
        return wb;
    }
}
