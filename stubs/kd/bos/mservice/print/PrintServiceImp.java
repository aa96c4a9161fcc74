// Platform stand-in: the print service; only its cache of printer services is here.
package kd.bos.mservice.print;

import kd.bos.cache.DistributeSessionlessCache;

/** Holds the shared cache that marks printer services (read by reflection by its callers). */
public class PrintServiceImp {
    private static DistributeSessionlessCache distributeCache = new DistributeSessionlessCache();
}
