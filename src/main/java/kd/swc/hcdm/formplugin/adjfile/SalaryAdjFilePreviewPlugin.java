/*
 * Fills a read-only preview form for one salary adjustment file, identified by the custom
 * parameter "key_custom_param_fileid" that the caller puts on the form show parameter. Before data
 * binding, it loads the file record, then the person's gender, country name and country logo plus
 * a contact record, and writes names into labels and URLs into images. A row whose source value is
 * blank is usually hidden together with its "vec" companion control. The status badge is restyled
 * by rebuilding its label metadata, and a second query on the same file id fills the organization,
 * country and employee group labels.
 */
package kd.swc.hcdm.formplugin.adjfile;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.business.adjapprbill.AdjApprovalGridHelper;
import kd.swc.hcdm.business.salaryadjfile.dao.SalaryAdjFileServiceHelper;
import kd.swc.hcdm.common.enums.AdjFileTypeEnum;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.control.SWCLabelAp;
import kd.swc.hsbp.common.util.SWCBaseUtils;
import kd.swc.hsbp.common.util.SWCImageUrlUtil;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 调薪调岗档案预览界面
 * 
 */
public class SalaryAdjFilePreviewPlugin extends AbstractFormPlugin {

    /**
     * Keys asked of the person helper; setFieldValue reads the returned map with these same
     * upper-case keys, so both places must change together.
     */
    private static final String[] NATIONALITY_FIELDS =
        new String[] {"COUNTRYNAME", "COUNTRYLOGO", "GENDER"};
    private static final String HEADSCULPTURE = "headsculpture";
    private static final String NAME = "name";
    private static final String GENDER = "gender";
    private static final String EMPNUMBER = "empnumber";
    private static final String COMPANY = "company";
    private static final String ADMINORG = "adminorg";
    private static final String JOB = "job";
    private static final String POSITION = "position";
    private static final String JOBLEVELADNGRADE = "joblevelandgrade";
    private static final String COUNTRYNAME = "countryname";
    private static final String COUNTRYLOGO = "countrylogo";
    private static final String PHONE = "phone";
    private static final String PEREMAIL = "peremail";
    private static final String IMAGEAP = "imageap";
    private static final String IMAGETXT = "imagetxt";
    private static final String PANELICON = "panelicon";
    /*标题区信息*/
    private static final String ADJFILETYPE = "adjfiletype";
    private static final String LABORRELTYPE = "laborreltype";
    private static final String LABORRELSTATUS = "laborrelstatus";

    /**
     * Runs before the form binds data. It loads the file first because the person id that drives
     * both person lookups comes from it. If the custom parameter is absent, Long.parseLong(null)
     * throws NumberFormatException and nothing is filled.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);

        // 读取调薪档案信息
        DynamicObject salaryAdjFileDyobj = getSalaryAdjFileInfo();
        
        // The same person id feeds the non-sensitive property lookup and the contact lookup below.
        Long personId = salaryAdjFileDyobj.getLong("person.id");

        // 获取人员信息
        Map<String, Object> pernontsprop =
            SalaryAdjFileServiceHelper.getPernontsprop(personId, NATIONALITY_FIELDS);

        // 获取人员信息-联系信息
        DynamicObject percontactDyobj = SalaryAdjFileServiceHelper.getPercontactDyobj(personId);
        // 设置页面信息
        setFieldValue(salaryAdjFileDyobj, pernontsprop, percontactDyobj);
        //根据调薪调岗档案状态改状态标签
        setStatusImg(salaryAdjFileDyobj.getString("status"));
        
        setOrg();
    }
    
    /**
     * Queries hcdm_adjfileinfo a second time by the same file id, with its own field list, and
     * reads names through the referenced org, country and empgroup objects.
     */
    private void setOrg() {
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hcdm_adjfileinfo");
        FormShowParameter showParam = getView().getFormShowParameter();
        String adjFileId = (String) showParam.getCustomParam("key_custom_param_fileid");
        QFilter[] qFilters = new QFilter[1];
        qFilters[0] = new QFilter("id", "=", Long.parseLong(adjFileId));
        // org, country and empgroup must stay in this list because the dotted ".name" reads below
        // go through them.
        String selectFields = "id, number, stdscm.id, person, isprimary, status, type, empposorgrel, depemp, job,org,country,empgroup";
        DynamicObject dynamicObject = swcDataServiceHelper.queryOne(selectFields,qFilters);
        String org_name = dynamicObject.getString("org.name");
        String country_name = dynamicObject.getString("country.name");
        String empgroup_name = dynamicObject.getString("empgroup.name");

        // These label keys differ from "countryname", which setFieldValue fills from the person's
        // nationality, so the file's country and the person's country appear in separate controls.
        Label org = this.getView().getControl("orgname");
        org.setText(org_name);
        Label country = this.getView().getControl("countryname1");
        country.setText(country_name);
        Label empgounp = this.getView().getControl("empgroupname");
        empgounp.setText(empgroup_name);
    }

    /**
     * 获取调薪调岗附加信息
     *
     */
    private DynamicObject getSalaryAdjFileInfo() {
        // Shares the file id lookup with setOrg; the file record is loaded through the adjustment
        // file service helper.
        FormShowParameter showParam = getView().getFormShowParameter();
        String adjFileId = (String)showParam.getCustomParam("key_custom_param_fileid");
     
        DynamicObject salaryAdjFileDyobj =
            SalaryAdjFileServiceHelper.queryAdjFileInfoByFileId(Long.parseLong(adjFileId));
        return salaryAdjFileDyobj;
    }

    /**
     * 设置字段信息
     * 
     * @param salaryAdjFileDyobj 调薪调岗档案
     * @param pernontsprop 人员非敏感信息
     * @param percontactDyobj 人员联系信息
     * **/
    private void setFieldValue(DynamicObject salaryAdjFileDyobj, Map<String, Object> pernontsprop,
        DynamicObject percontactDyobj) {
        // With no file record the method returns before any control is written or hidden.
        if (SWCBaseUtils.isEmpty(salaryAdjFileDyobj)) {
            return;
        }
        IFormView view = this.getView();
        
        String gender = "";
        // A missing or null GENDER becomes "", which setGender treats as unknown. For example, a
        // map without GENDER yields "" and the gender icon is hidden.
        if (pernontsprop.size() != 0 && pernontsprop.get("GENDER") != null) {
            gender = pernontsprop.get("GENDER").toString();
        }
        setGender(gender, view);
        
        String country="";
        if (pernontsprop.size() != 0 && pernontsprop.get("COUNTRYNAME") != null) {
            country = pernontsprop.get("COUNTRYNAME").toString();
        }
        setLabelValue("countryname", country);
        
        String countryLogo="";
        if (pernontsprop.size() != 0 && pernontsprop.get("COUNTRYLOGO") != null) {
            countryLogo = pernontsprop.get("COUNTRYLOGO").toString();
        }
        setCountryLogo(countryLogo);
        
        DynamicObject person = salaryAdjFileDyobj.getDynamicObject("person");
        DynamicObject employee = salaryAdjFileDyobj.getDynamicObject("employee");
        // The employee id comes from the depemp path, not from the "employee" field read above. It
        // keys both the job level query and the labor relation lookups.
        long employeeId = salaryAdjFileDyobj.getLong("depemp.employee.id");
        
        // A null person gives a null portrait path, which setPortrait replaces with the default
        // avatar.
        String headsculpture = person == null ? null : person.getString("headsculpture");
        setPortrait(headsculpture);
        setLabelValue("name", person == null ? "" : person.getString("name"));
        setLabelValue("empnumber", employee == null ? "" : employee.getString("empnumber"));
        // 设置公司、职位
        String company = "";
        String jobStr = "";
        // Company and job both come from empposorgrel; when that record is empty both stay "" and
        // both rows are hidden below.
        DynamicObject posorg = salaryAdjFileDyobj.getDynamicObject("empposorgrel");
        if (!SWCBaseUtils.isEmpty(posorg)) {
            company = posorg.getString("company.name");
            jobStr = posorg.getString("job.name");
        }

        // Text is written first and the row is hidden afterwards; both the value label and its
        // "vec" companion are hidden.
        setLabelValue(COMPANY, company);
        if (SWCStringUtils.isEmpty(company)) {
            getView().setVisible(Boolean.FALSE, new String[] {
                COMPANY + "vec"
            });
            getView().setVisible(Boolean.FALSE, new String[] {
                COMPANY
            }); // 为空就隐藏
        }
        // 设置职位
        setLabelValue(JOB, jobStr);
        if (SWCStringUtils.isEmpty(jobStr)) {
            getView().setVisible(Boolean.FALSE, new String[] {
                JOB + "vec"
            });
            getView().setVisible(Boolean.FALSE, new String[] {
                JOB
            }); // 为空就隐藏
        }

        String adminorg = "";
        DynamicObject depemp = salaryAdjFileDyobj.getDynamicObject("depemp");
        if (!SWCBaseUtils.isEmpty(depemp)) {
            adminorg = depemp.getString("adminorg.name");
        }
        setLabelValue(ADMINORG, adminorg);
        if (SWCStringUtils.isEmpty(adminorg)) {
            getView().setVisible(Boolean.FALSE, new String[] {
                ADMINORG + "vec"
            });
            getView().setVisible(Boolean.FALSE, new String[] {
                ADMINORG
            }); // 为空就隐藏
        }

        // 自动设置岗位
        if (posorg != null) {
            // Unlike company and job, the position row is hidden only when no empposorgrel record
            // exists; a blank position name leaves the row visible with empty text.
            String position = posorg.getString("position.name");
            setLabelValue(POSITION, position);
        } else {
            getView().setVisible(Boolean.FALSE, new String[] {
                POSITION + "vec"
            });
            getView().setVisible(Boolean.FALSE, new String[] {
                POSITION
            }); // 为空就隐藏
        }
        // 自动设置职级和职等
        String joblevel = "";
        String jobgrade = "";

        // Takes one hrpi_empjobrel row for the employee, limited to the current history version
        // and businessstatus "1". If a row exists, only the empty level or grade "vec" control is
        // hidden. If no row exists, all four level and grade controls are hidden.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hrpi_empjobrel");
        DynamicObject empjobrel = helper.queryOne("joblevel.name,jobgrade.name", new QFilter[] {
            BaseDataHisHelper.getHisCurrFilter(), new QFilter("employee", "=", employeeId),new QFilter("businessstatus", "=","1")
        });
        if (empjobrel != null) {
            joblevel = empjobrel.getString("joblevel.name");
            jobgrade = empjobrel.getString("jobgrade.name");
            setLabelValue("joblevel", joblevel);
            setLabelValue("jobgrade", jobgrade);
            if(StringUtils.isEmpty(joblevel)) {
                getView().setVisible(Boolean.FALSE, new String[] {
                    "joblevelvec"
                });
            }
            if(StringUtils.isEmpty(jobgrade)) {
                getView().setVisible(Boolean.FALSE, new String[] {
                    "jobgradevec"
                });
            }
        }else {
            getView().setVisible(Boolean.FALSE, new String[] {
                "joblevelvec","jobgradevec","joblevel","jobgrade"
            });
        }
        
        // 设置调薪调岗类型
        setLabelValue(ADJFILETYPE, AdjFileTypeEnum.getNameByCode(salaryAdjFileDyobj.getInt("type")));

        /*
         * 标题区其他信息：劳动关系类型、劳动关系状态
         */
        Map<Long, DynamicObject> laborRelTypeData = Maps.newHashMapWithExpectedSize(16);
        Map<Long, DynamicObject> laborRelStatusData = Maps.newHashMapWithExpectedSize(16);
        Set<Long> empIds = Sets.newHashSet(employeeId);
        // The two maps start empty and are filled by the helper as out-parameters, keyed by
        // employee id, for the single id in empIds.
        AdjApprovalGridHelper.getLaborRelData(empIds, laborRelTypeData, laborRelStatusData);
        // The row is hidden when the map is empty or has no entry for this employee; otherwise the
        // label shows the referenced record's name.
        if (SWCObjectUtils.isEmpty(laborRelTypeData) || SWCObjectUtils.isEmpty(laborRelTypeData.get(employeeId))) {
            getView().setVisible(Boolean.FALSE, new String[] {
                LABORRELTYPE
            });
        } else {
            setLabelValue(LABORRELTYPE, laborRelTypeData.get(employeeId).getString("name"));
        }

        if (SWCObjectUtils.isEmpty(laborRelStatusData) || SWCObjectUtils.isEmpty(laborRelStatusData.get(employeeId))) {
            getView().setVisible(Boolean.FALSE, new String[] {
                LABORRELSTATUS
            });
        } else {
            setLabelValue(LABORRELSTATUS, laborRelStatusData.get(employeeId).getString("name"));
        }

    }
    
    /**
     * 根据调薪单状态显示暂存、已提交、已审核、已失效以及已废弃
     * **/
    private void setStatusImg(String status) {
        // Codes A, B and C make the badge panel visible before restyling it. D and E restyle it
        // without changing visibility, any other non-null code changes nothing, and only a null
        // status hides the panel.
        if (null != status) {
            switch (status) {
                case "A":
                    getView().setVisible(Boolean.TRUE, new String[] {
                        PANELICON
                    });
                    // Arguments are text color, background and border color, followed by the
                    // localized badge text.
                    updateImgTxtMetaData("#276FF5", "#F2F9FF", "#85B8FF", ResManager.loadKDString("暂存", "SalaryAdjFilePreviewPlugin_0",
                        "swc-hcdm-formplugin", new Object[0]));
                    break;
                case "B":
                    getView().setVisible(Boolean.TRUE, new String[] {
                        PANELICON
                    });
                    updateImgTxtMetaData("#1BA854", "#F2FFF5", "#6DD18E", ResManager.loadKDString("已提交", "SalaryAdjFilePreviewPlugin_1",
                        "swc-hcdm-formplugin", new Object[0]));
                    break;
                case "C":
                    getView().setVisible(Boolean.TRUE, new String[] {
                        PANELICON
                    });
                    updateImgTxtMetaData("#1BA854", "#F2FFF5", "#6DD18E", ResManager.loadKDString("已审核", "SalaryAdjFilePreviewPlugin_2",
                        "swc-hcdm-formplugin", new Object[0]));
                    break;
                case "D":
                    updateImgTxtMetaData("#666666", "#F5F5F5", "#CCCCCC", ResManager.loadKDString("已失效", "SalaryAdjFilePreviewPlugin_3",
                        "swc-hcdm-formplugin", new Object[0]));
                    break;
                case "E":
                    updateImgTxtMetaData("#666666", "#F5F5F5", "#CCCCCC", ResManager.loadKDString("已废弃", "SalaryAdjFilePreviewPlugin_4",
                        "swc-hcdm-formplugin", new Object[0]));
                    break;
                default:
                    break;
            }
        } else {
            getView().setVisible(Boolean.FALSE, new String[] {
                PANELICON
            });
        }
    }
    
    /**
     * 修改组件样式
     * @param foreColor 字体色值
     * @param backColor 组件背景色
     * @param border 边框色值
     * @param content 内容
     */
    private void updateImgTxtMetaData(String foreColor, String backColor, String border, String content) {
        // 动态设置样式
        LabelAp control = new SWCLabelAp.Builder(IMAGETXT).setFontSize(12).setRadius("2px").build();
        // 边框
        Style style = new Style();
        // Each side gets the same border string; for example border "#85B8FF" yields "1px solid
        // #85B8FF" on all four sides.
        Border borderStyle = new Border();
        borderStyle.setTop("1px solid " + border);
        borderStyle.setBottom("1px solid " + border);
        borderStyle.setRight("1px solid " + border);
        borderStyle.setLeft("1px solid " + border);
        style.setBorder(borderStyle);
        // 填充
        Padding padding = new Padding();
        padding.setTop("1px");
        padding.setBottom("1px");
        padding.setLeft("1px");
        padding.setRight("1px");
        style.setPadding(padding);

        control.setBackColor(backColor);
        control.setForeColor(foreColor);
        control.setName(new LocaleString(content));
        control.setStyle(style);
        // Pushes the rebuilt label definition to the view under the IMAGETXT key, so the new
        // colors, border, padding and text replace the design-time ones at runtime. The text
        // travels as the control's name.
        getView().updateControlMetadata(control.getKey(), control.createControl());
    }
    
    /**
     * 设置性别图标
     * 
     * @param gender 性别
     */
    private void setGender(String gender, IFormView parentView) {
        // Code "1" selects the male icon and "2" the female icon. Any other value, including the
        // "" that setFieldValue passes for a missing gender, hides the icon, as does null.
        Image genderImg = (Image)this.getControl("gender");
        if (null != gender) {
            // 性别1男，2女
            switch (gender) {
                case "1":
                    genderImg.setUrl("/icons/pc/label/male.png");
                    break;
                case "2":
                    genderImg.setUrl("/icons/pc/label/female_16_16.png");
                    break;
                default:
                    parentView.setVisible(Boolean.FALSE, new String[] {
                        GENDER
                    });
                    break;
            }
        } else {
            parentView.setVisible(Boolean.FALSE, new String[] {
                GENDER
            });
        }
    }

    /**
     * 设置头像信息
     *
     * @param portraitUrl 头像路径
     */
    private void setPortrait(String portraitUrl) {
        Image portrait = (Image)this.getControl(HEADSCULPTURE);
        if (null != portraitUrl) {
            // A non-null path is expanded to a full URL before use; an empty string is not treated
            // as missing and still goes through getImageFullUrl.
            portraitUrl = SWCImageUrlUtil.getImageFullUrl(portraitUrl);
            portrait.setUrl(portraitUrl);
        } else {
            portrait.setUrl("/images/pc/emotion/default_person_82_82.png");
        }
    }

    /**
     * 设置Label字段值
     * 
     * 
     */
    private void setLabelValue(String labelKey, String labelValue) {
        // A label that is not on the form is skipped silently. A null or empty value is written as
        // "", so earlier text is always overwritten.
        Label label = (Label)this.getControl(labelKey);
        if (SWCObjectUtils.isEmpty(label)) {
            return;
        }
        if (!SWCStringUtils.isEmpty(labelValue)) {
            label.setText(labelValue);
        } else {
            label.setText("");
        }
    }
    
    /**
     * 设置国家logo
     * @param countryLogo 国家logo
     */
    private void setCountryLogo(String countryLogo) {
        // The logo string is used as the URL as it is, not expanded like the portrait. An empty
        // value sets an empty URL instead of hiding the control.
        Image portrait = (Image)this.getControl("countrylogo");
        if (SWCObjectUtils.isEmpty(portrait)) {
            return;
        }
            
        if (SWCStringUtils.isNotEmpty(countryLogo)) {
            portrait.setUrl(countryLogo);
        } else {
            portrait.setUrl("");
        }
        
    }


}
