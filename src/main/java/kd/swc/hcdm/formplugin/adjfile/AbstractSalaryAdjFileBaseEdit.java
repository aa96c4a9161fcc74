package kd.swc.hcdm.formplugin.adjfile;

import kd.bos.base.AbstractBasePlugIn;

/**
 * 薪酬调整档案相关基类
 */
public abstract class AbstractSalaryAdjFileBaseEdit extends AbstractBasePlugIn {


}
