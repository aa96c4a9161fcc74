package kd.swc.hcdm.business.adjapplication.domain.adjfile.service;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Domain service of adjustment files (hcdm_adjfileinfo); obtained through DomainFactory, implemented by
 * {@link AdjFileDomainServiceImpl}.
 */
public interface AdjFileDomainService {

    /**
     * The adjustment files with the given ids, with their references, by id; ids without a file are left out.
     */
    Map<Long, DynamicObject> getAdjFileInfoData(Set<Long> fileIds);
}
