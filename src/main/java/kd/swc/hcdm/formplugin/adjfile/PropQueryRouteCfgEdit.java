package kd.swc.hcdm.formplugin.adjfile;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 个性化方式查询路由配置编辑
 */
public class PropQueryRouteCfgEdit extends AbstractFormPlugin {
}
