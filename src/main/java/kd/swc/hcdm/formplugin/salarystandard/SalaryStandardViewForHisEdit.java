package kd.swc.hcdm.formplugin.salarystandard;

import kd.bos.base.AbstractBasePlugIn;

/**
 * @Description 查看历史薪资标准
 */
public class SalaryStandardViewForHisEdit extends AbstractBasePlugIn {

}
