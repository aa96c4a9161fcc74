// Platform stand-in: with one organisation every record of a base-data entity is shared to it.
package kd.bos.service;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceImpl implements IBaseDataService {
    @Override
    public QFilter getBaseDataFilter(String entityNum, Long orgId) {
        return QFilter.isNotNull("id");
    }
}
