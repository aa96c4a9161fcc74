package kd.sdk.swc.hcdm.business.extpoint.salarystd.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropConfigEntity;

/**
 * Event of {@code IHcdmContrastPropExtPlugin#onGetCustomerQFilter}: the salary standard page, the
 * contrast property configs asked for and the scene ("beforeF7Select", "downloadTemplate",
 * "importValidate"); plugins put their filters per config id into the customer filter map.
 */
public class OnGetCustomerQFilterEvent {

    private final IFormView view;

    /**
     * Starts empty rather than null, so it can be iterated before it is set.
     */
    private List<ContrastPropConfigEntity> propCfgList = new ArrayList<>(10);

    private String scene;

    /**
     * Keyed by ContrastPropConfigEntity.getId(). It starts empty, which is how getCustomerQFilter
     * can promise never to return null.
     */
    private Map<Long, List<QFilter>> customerQFilter = new HashMap<>(16);

    /**
     * The view is fixed at construction; the configs and the scene are set afterwards.
     */
    public OnGetCustomerQFilterEvent(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public List<ContrastPropConfigEntity> getPropCfgList() {
        return propCfgList;
    }

    public void setPropCfgList(List<ContrastPropConfigEntity> propCfgList) {
        this.propCfgList = propCfgList;
    }

    /**
     * Lets a plugin filter differently for the selection list, the template download and the
     * import check.
     */
    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    /**
     * Filters per contrast property config id; never null.
     */
    public Map<Long, List<QFilter>> getCustomerQFilter() {
        return customerQFilter;
    }

    /**
     * Pass a non-null map, since getCustomerQFilter promises never to return null.
     */
    public void setCustomerQFilter(Map<Long, List<QFilter>> customerQFilter) {
        this.customerQFilter = customerQFilter;
    }
}
