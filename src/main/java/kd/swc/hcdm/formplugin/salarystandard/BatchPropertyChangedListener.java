/*
 * Declares a deprecated callback that receives property change arguments in a batch.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * 批量属性改变监听
 */
@Deprecated
public interface BatchPropertyChangedListener {

    void batchPropertyChanged(PropertyChangedArgs e);
}
