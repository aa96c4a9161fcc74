// Platform stand-in: base-data sharing rules of an organisation.
package kd.bos.service;

import kd.bos.orm.query.QFilter;

public interface IBaseDataService {
    QFilter getBaseDataFilter(String entityNum, Long orgId);
}
