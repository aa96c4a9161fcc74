/*
 * Loads adjustment files by id with one query and indexes the loaded records by their id. A null
 * or empty id set returns an empty map without querying.
 */
package kd.swc.hcdm.business.adjapplication.domain.adjfile.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads adjustment files (hcdm_adjfileinfo) as whole records, so their assignment, person and organisations can be
 * followed by path.
 */
public class AdjFileDomainServiceImpl implements AdjFileDomainService {

    @Override
    public Map<Long, DynamicObject> getAdjFileInfoData(Set<Long> fileIds) {
        Map<Long, DynamicObject> result = new HashMap<>(fileIds == null ? 0 : fileIds.size());
        if (fileIds == null || fileIds.isEmpty()) {
            return result;
        }
        DynamicObject[] files = BusinessDataServiceHelper.load("hcdm_adjfileinfo", "",
            new QFilter[] {new QFilter("id", "in", fileIds)});
        for (DynamicObject file : files) {
            // Ids with no stored file get no entry, so the map can be smaller than the id set.
            result.put(file.getLong("id"), file);
        }
        return result;
    }
}
