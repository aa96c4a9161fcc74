package kd.swc.hcdm.formplugin.candidatesetsalaryappl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.DomainFactory;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.swc.hcdm.common.Pair;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountAndSalaryCountQueryResult;
import kd.sdk.swc.hcdm.common.stdtab.StdAmountQueryParam;
import kd.swc.hcdm.business.adjapprbill.enums.YesOrNoEnum;
import kd.swc.hcdm.business.calculate.SalaryStdCalculateHelper;
import kd.swc.hcdm.business.candidatesetsalaryappl.CandidateSetSalApplyHelper;
import kd.swc.hcdm.business.stdapplication.interfaces.dto.StdOverStandardQueryParam;
import kd.swc.hcdm.business.stdapplication.interfaces.dto.StdOverStandardQueryResult;
import kd.swc.hcdm.business.stdapplication.service.SalaryStdApplicationService;

import org.apache.commons.collections4.MapUtils;

/**
 * Edit plugin for a single candidate's salary application. The first candsetsalperson row holds
 * the salary structure and scheme version, and the persetsalrec rows hold the standard items being
 * set.
 */
public class SingleCandidateSetSalApplicationEdit extends HRDataBaseEdit implements BeforeF7SelectListener, EntryGridBindDataListener {

	private static final Log LOGGER = LogFactory.getLog(SingleCandidateSetSalApplicationEdit.class);

	/**
	 * Limits the standard item F7 to items the scheme version lists under the chosen salary
	 * structure. Items already on persetsalrec rows are removed, so an item cannot be picked
	 * twice. Only the first candsetsalperson row is read.
	 */
	private void beforeF7SelectStandardItem(BeforeF7SelectEvent evt) {
		// 获取单据上薪酬结构
		DynamicObject personDy = (DynamicObject) this.getModel().getEntryRowEntity("candsetsalperson", 0);
		DynamicObject salaryStructureDy = personDy.getDynamicObject("salarystructure");

		// Without a structure or a scheme version the filter cannot be built, so the selection is
		// cancelled.
		if (Objects.isNull(salaryStructureDy)) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("请先选择薪酬结构。", "SingleCandidateSetSalApplicationEdit_8", "swc-hcdm-formplugin", new Object[0]));
			evt.setCancel(true);
			return;
		}
		DynamicObject stdScmVDyn = personDy.getDynamicObject("stdscmvid");
		if (Objects.isNull(stdScmVDyn)) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("请先选择薪酬体系。", "SingleCandidateSetSalApplicationEdit_40", "swc-hcdm-formplugin", new Object[0]));
			evt.setCancel(true);
			return;
		}

		Long applyStructId = salaryStructureDy.getLong("id");
		// 获取薪酬体系中该薪酬结构下的标准项目
		DynamicObjectCollection stdScmItems = stdScmVDyn.getDynamicObjectCollection("entryentity");
		Set<Long> standardItemIdsFromDB = Sets.newHashSetWithExpectedSize(stdScmItems.size());
		for (DynamicObject stdScmItem : stdScmItems) {
			Long itemStructId = stdScmItem.getLong("salstructurent.id");
			if (applyStructId.equals(itemStructId)) {
				standardItemIdsFromDB.add(stdScmItem.getLong("standarditem.id"));
			}
		}
		// 移除已选
		DynamicObjectCollection entryFromView = this.getModel().getEntryEntity("persetsalrec");
		Set<Long> standardItemIdsFromView = entryFromView.stream().map(dy -> dy.getLong("standarditem.id")).collect(Collectors.toSet());
		standardItemIdsFromDB.removeAll(standardItemIdsFromView);

		// 可选的标准项目根据薪酬体系中的薪酬结构获取，然后减去已选
		ListShowParameter showSalaryStructureParam = (ListShowParameter) evt.getFormShowParameter();
		showSalaryStructureParam.getListFilterParameter().setFilter(new QFilter("id", "in", standardItemIdsFromDB));
	}

	private void calculateValues(PropertyChangedArgs args) {
		ChangeData[] changeData = args.getChangeSet();
		DynamicObject currentRow = changeData[0].getDataEntity();
		int rowIndex = changeData[0].getRowIndex();
		Object newValue = changeData[0].getNewValue();
		// Clearing the value clears the over-standard type, but the calculation still continues
		// below.
		if (newValue == null) {
			this.getModel().setValue("overstandardtype", null, rowIndex);
		}
		String salaryToGradeAndRankRel = currentRow.getString("salarel");
		// With no salarel there is no grade or rank range, so nothing can be looked up.
		if (Strings.isNullOrEmpty(salaryToGradeAndRankRel)) {
			return;
		}

		long salaryStdId = currentRow.getLong("salarystd.id");
		long standardItemId = currentRow.getLong("standarditem.id");

		// 判断是否有职级
		Map<Long, Map<Long, Boolean>> salaryItemUseRankFlag = this.getUseRankMap();

		Map<Long, Boolean> flagMap = salaryItemUseRankFlag.get(salaryStdId);
		if (CollectionUtils.isEmpty(flagMap)) {
			LOGGER.info("invoke calculateValues flagMap is null");
			return;
		}
		// useRank is unboxed further on, so flagMap must hold an entry for this item.
		Boolean useRank = flagMap.get(standardItemId);
		getRatioPermeabilityOverStandardTypeAndSet(rowIndex, currentRow, useRank, args.getProperty().getName());
		lockItemEntrySomeColumn();
	}

	/**
	 * 根据薪酬结构-标准-项目的匹配策略重新匹配等级和职级
	 * 
	 * @param currentRow
	 * @return Pair<等级Id,职级Id>
	 */
	private Pair<Long, Long> getNewGradeAndRankInfoByReMatch(DynamicObject currentRow) {
		long salaryStdId = currentRow.getLong("salarystd.id");
		long standardItemId = currentRow.getLong("standarditem.id");
		DynamicObjectCollection personDys = this.getModel().getEntryEntity("candsetsalperson");
		DynamicObject stdScmVidDy = personDys.get(0).getDynamicObject("stdscmvid");
		DynamicObject salaryStructureDy = personDys.get(0).getDynamicObject("salarystructure");
		DynamicObjectCollection entryEntity = stdScmVidDy.getDynamicObjectCollection("entryentity");
		String matchStrategy = null;
		// If several entries match, the last one wins. The strategy stays null when none match.
		for (DynamicObject entry : entryEntity) {
			if (entry.getLong("salstructurent.id") == salaryStructureDy.getLong("id")
					&& entry.getLong("standarditem.id") == standardItemId) {
				matchStrategy = entry.getString("matchstrategy");
			}
		}
		String salaRel = currentRow.getString("salarel");
		if (Strings.isNullOrEmpty(salaRel)) {
			return new Pair<>(null, null);
		}
		// OrderedField keeps the key order of the salarel JSON when the grade-to-rank ranges are
		// read.
		Map<Long, List<Long>> rangeData = JSON.parseObject(salaRel, new TypeReference<Map<Long, List<Long>>>() {
		}, Feature.OrderedField);
		SalaryStdApplicationService salaryStdApplicationService = (SalaryStdApplicationService) DomainFactory
				.getInstance(SalaryStdApplicationService.class);
		Pair<Long, Long> minOrMaxGradeAndRankIdFromRel = salaryStdApplicationService.getMinOrMaxGradeAndRankIdFromRel(rangeData, salaryStdId,
				matchStrategy);
		LOGGER.info("invoke getMinOrMaxGradeAndRankIdFromRel rangeData = [{}], salaryStdId = [{}], matchStrategy = [{}], result = [{}]", rangeData,
				salaryStdId, matchStrategy, minOrMaxGradeAndRankIdFromRel);
		return minOrMaxGradeAndRankIdFromRel;
	}

	private void setOverStandardTypeAndSalPerAndSalSep(DynamicObject currentRow, BigDecimal amount, BigDecimal salaryRatio,
			BigDecimal salaryPermeability) {
		// 获取薪酬体系ID和薪酬结构
		// 获取单据上薪酬结构
		DynamicObjectCollection personDys = this.getModel().getEntryEntity("candsetsalperson");
		long stdScmVid = personDys.get(0).getLong("stdscmvid.id");
		long salaryStructureId = personDys.get(0).getLong("salarystructure.id");

		// 获取分录上的系数
		DynamicObject coefficientDy = currentRow.getDynamicObject("coefficient");

		Map<String, Map<String, String>> stdScmInfoMap = this.getStdScmInfoMap(stdScmVid);

		long standardItemId = currentRow.getLong("standarditem.id");

		String stdScmIdStr = String.valueOf(stdScmVid);
		String salStructureIdStr = String.valueOf(salaryStructureId);
		String standardItemIdStr = String.valueOf(standardItemId);

		// The key joins scheme version, structure and item ids with "-", for example 101, 202, 303
		// gives "101-202-303". The lookup only hits if getStdScmInfoMap keys its entries the same
		// way.
		String complexKey = String.join("-", stdScmIdStr, salStructureIdStr, standardItemIdStr);

		Map<String, String> stdScmInfo = stdScmInfoMap.get(complexKey);
		if (MapUtils.isEmpty(stdScmInfo)) {
			LOGGER.info("setOverStandardTypeAndSalPerAndSalSep can not find stdscminfo from stdScmInfoMap, complexKey is [{}]", complexKey);
			return;
		}
		String excessControl = stdScmInfo.get("excesscontrol");
		// 设置超标类型
		if (!Strings.isNullOrEmpty(excessControl)) {
			StdOverStandardQueryParam stdOverStandardQueryParam = new StdOverStandardQueryParam();
			// 0 is sent when the row has no coefficient.
			stdOverStandardQueryParam.setCoefficientId(coefficientDy != null ? coefficientDy.getLong("id") : 0L);
			Map<Long, List<Long>> rangeData = JSON.parseObject(currentRow.getString("salarel"), new TypeReference<Map<Long, List<Long>>>() {
			}, Feature.OrderedField);
			stdOverStandardQueryParam.setPersonRange(rangeData);
			stdOverStandardQueryParam.setTabId(currentRow.getLong("salarystd.id"));
			stdOverStandardQueryParam.setItemId(currentRow.getLong("standarditem.id"));
			// The item id is the union id. It is used to pick this row's result back out of the
			// batch result map below.
			stdOverStandardQueryParam.setUnionId(Long.toString(currentRow.getLong("standarditem.id")));
			stdOverStandardQueryParam.setAmount(amount);
			stdOverStandardQueryParam.setRateInfo(null);
			List<StdOverStandardQueryParam> params = new ArrayList<StdOverStandardQueryParam>(10);
			params.add(stdOverStandardQueryParam);
			String overStandardType = null;
			LOGGER.info("before invoke SalaryStdApplicationService params is [{}]", JSON.toJSONString(params));
			SalaryStdApplicationService salaryStdApplicationService = (SalaryStdApplicationService) DomainFactory
					.getInstance(SalaryStdApplicationService.class);
			List<StdOverStandardQueryResult> overStandardQueryResults = salaryStdApplicationService.getOverStandardType(params);
			LOGGER.info("after invoke SalaryStdApplicationService overStandardQueryResults is [{}]", JSON.toJSONString(overStandardQueryResults));
			Map<String, StdOverStandardQueryResult> stdOverStandardQueryResultMap = overStandardQueryResults.stream()
					.collect(Collectors.toMap(StdOverStandardQueryResult::getUnionId, Function.identity()));
			StdOverStandardQueryResult stdOverStandardQueryResult = stdOverStandardQueryResultMap
					.get(Long.toString(currentRow.getLong("standarditem.id")));
			if (stdOverStandardQueryResult != null) {
				overStandardType = stdOverStandardQueryResult.getOverStandardTypeEnum().getCode();
				// seq is 1-based, so seq - 1 is the row index expected by setValue.
				this.getModel().setValue("overstandardtype", overStandardType, currentRow.getInt("seq") - 1);
			}
		} else {
			this.getModel().setValue("overstandardtype", null, currentRow.getInt("seq") - 1);
		}
		// 设置薪酬比和薪酬渗透率
		String isMatchGradeRank = stdScmInfo.get("ismatchgraderank");
		String matchStrategy = stdScmInfo.get("matchstrategy");
		// Salary ratio and permeability are cleared when the item neither matches grade and rank
		// nor has a match strategy.
		if ((Strings.isNullOrEmpty(isMatchGradeRank) || YesOrNoEnum.NO.getCode().equals(isMatchGradeRank))
				&& Strings.isNullOrEmpty(matchStrategy)) {
			this.getModel().setValue("salarypercent", null, currentRow.getInt("seq") - 1);
			this.getModel().setValue("salaryseeprate", null, currentRow.getInt("seq") - 1);
		} else {
			long gradeId = currentRow.getLong("grade.id");
			// They are also cleared when grade and rank matching is on ("1") but the row has no
			// grade, because there is no band to measure against.
			if ((gradeId == 0L) && "1".equals(isMatchGradeRank)) {
				this.getModel().setValue("salarypercent", null, currentRow.getInt("seq") - 1);
				this.getModel().setValue("salaryseeprate", null, currentRow.getInt("seq") - 1);
			} else {
				// 设置薪酬比
				this.getModel().setValue("salarypercent", salaryRatio, currentRow.getInt("seq") - 1);
				// 设置薪酬渗透率
				this.getModel().setValue("salaryseeprate", salaryPermeability, currentRow.getInt("seq") - 1);
			}
		}
	}

	private void getRatioPermeabilityOverStandardTypeAndSet(int rowIndex, DynamicObject currentRow, Boolean useRank, String source) {
		long salaryStdId = currentRow.getLong("salarystd.id");
		long standardItemId = currentRow.getLong("standarditem.id");
		long gradeId = currentRow.getLong("grade.id");
		long rankId = currentRow.getLong("rank.id");
		// If the row has no grade, grade and rank are derived from salarel using the match
		// strategy. These values are only used for this query and are not written back to the row.
		// Rank is forced to 0 when the item does not use ranks.
		if (gradeId == 0L) {
			Pair<Long, Long> newGradeAndRankInfo = getNewGradeAndRankInfoByReMatch(currentRow);
			gradeId = newGradeAndRankInfo.getKey() == null ? 0L : newGradeAndRankInfo.getKey();
			if (!useRank) {
				rankId = 0L;
			} else {
				rankId = newGradeAndRankInfo.getValue() == null ? 0L : newGradeAndRankInfo.getValue();
			}
		}

		// 查询薪酬标准表获取标准值
		StdAmountQueryParam stdAmountQueryParam = new StdAmountQueryParam();
		stdAmountQueryParam.setStdTabId(salaryStdId);
		stdAmountQueryParam.setItemId(standardItemId);
		stdAmountQueryParam.setGradeId(gradeId);
		stdAmountQueryParam.setRankId(rankId);
		// For example, std 10, item 20, grade 30, no rank gives "10_20_30_0".
		String unionId = String.format("%s_%s_%s_%s", currentRow.getLong("salarystd.id"), currentRow.getLong("standarditem.id"), gradeId, rankId);
		stdAmountQueryParam.setUnionId(unionId);
		LOGGER.info("thread is [{}], stdAmountQueryParam is [{}]", Thread.currentThread().getName(), SerializationUtils.toJsonString(stdAmountQueryParam));
		SalaryStdApplicationService salaryStdApplicationService = (SalaryStdApplicationService) DomainFactory
				.getInstance(SalaryStdApplicationService.class);
		List<StdAmountAndSalaryCountQueryResult> salaryStdAmount = salaryStdApplicationService
				.queryAmountAndSalaryCount(Lists.newArrayList(stdAmountQueryParam));
		StdAmountAndSalaryCountQueryResult stdAmountAndSalaryCountQueryResult = null;
		// On an empty result, a blank result object is used so every band amount falls back to
		// zero.
		if (CollectionUtils.isEmpty(salaryStdAmount)) {
			stdAmountAndSalaryCountQueryResult = new StdAmountAndSalaryCountQueryResult();
			LOGGER.info("salaryStdAmount is null or size = 0");
		} else {
			stdAmountAndSalaryCountQueryResult = salaryStdAmount.get(0);
			LOGGER.info("salaryStdAmount is [{}]", SerializationUtils.toJsonString(stdAmountAndSalaryCountQueryResult));
		}
		// 上下区间系数
		BigDecimal intervalMin = stdAmountAndSalaryCountQueryResult.getGradeMinAmount() == null ? BigDecimal.ZERO
				: stdAmountAndSalaryCountQueryResult.getGradeMinAmount();
		BigDecimal intervalMax = stdAmountAndSalaryCountQueryResult.getGradeMaxAmount() == null ? BigDecimal.ZERO
				: stdAmountAndSalaryCountQueryResult.getGradeMaxAmount();
		BigDecimal intervalMiddle = stdAmountAndSalaryCountQueryResult.getGradeMiddleAmount() == null ? BigDecimal.ZERO
				: stdAmountAndSalaryCountQueryResult.getGradeMiddleAmount();
		// 获取系数值
		BigDecimal coefficientValue = BigDecimal.ONE;
		DynamicObject coefficientDy = currentRow.getDynamicObject("coefficient");
		if (Objects.nonNull(coefficientDy)) {
			coefficientValue = coefficientDy.getBigDecimal("coefficientvalue");
		}
		//根据币别字段设置精度值
		int amtPrecision;
		DynamicObject currency =CandidateSetSalApplyHelper.getCurrency(currentRow.getLong("currency.id"));
		// Precision falls back to 2 decimals when no currency is found.
		amtPrecision = (null == currency) ? 2 : currency.getInt("amtprecision");

		LOGGER.info("amtPrecision is [{}]", amtPrecision);
		BigDecimal finalAmount;
		//检查是否已有offer
		DynamicObject personEntryDy = (DynamicObject) currentRow.getParent();
		Long offerId = personEntryDy.getLong("offerid");
		boolean hasOffer =false;
		if(0L!= offerId){
			hasOffer = CandidateSetSalApplyHelper.checkExistedOffer(offerId);
		}

		// The amount is recomputed only when the grade or rank triggered the change. Even then, an
		// existing offer with an amount already entered keeps that amount. Example: coefficient
		// 1.2 times standard 10000 gives 12000.00 at precision 2, and 1.5 times 333.333 gives
		// 499.9995, which rounds half up to 500.00.
		if (("grade".equals(source) || "rank".equals(source))) {
			if(hasOffer && (currentRow.getBigDecimal("amount")!= null)){
				finalAmount = currentRow.getBigDecimal("amount");
			}else{
				BigDecimal amount = stdAmountAndSalaryCountQueryResult.getAmount() == null ? BigDecimal.ZERO : stdAmountAndSalaryCountQueryResult.getAmount();
				finalAmount = coefficientValue.multiply(amount).setScale(amtPrecision,BigDecimal.ROUND_HALF_UP);
				LOGGER.info("finalAmount is [{}]", finalAmount);
				// The write happens inside beginInit/endInit, so setting the amount does not raise
				// another property change and re-enter this calculation.
				this.getModel().beginInit();
				this.getModel().setValue("amount", finalAmount, rowIndex);
				// The grid is refreshed explicitly so the computed amount shows in the row.
				this.getView().updateView("amount",rowIndex);
				this.getModel().endInit();
			}
		} else {
			// For any other source, the amount already on the row is used unchanged.
			finalAmount = currentRow.getBigDecimal("amount");
		}
		BigDecimal salaryRatio = SalaryStdCalculateHelper.calcSalaryRatioNew(finalAmount, intervalMiddle, coefficientValue);
		BigDecimal salaryPermeability = SalaryStdCalculateHelper.calcSalaryPermeability(finalAmount, intervalMin, intervalMax, coefficientValue);
		// 设置超标类型，设置薪酬比和薪酬渗透率
		setOverStandardTypeAndSalPerAndSalSep(currentRow, finalAmount, salaryRatio, salaryPermeability);
	}

	private void setValueAfterChangeGrade(PropertyChangedArgs args) {
		ChangeData[] changeData = args.getChangeSet();
		DynamicObject currentRow = changeData[0].getDataEntity();
		int rowIndex = changeData[0].getRowIndex();
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		DynamicObject newValue = (DynamicObject) changeData[0].getNewValue();

		// When the grade is cleared, the dependent values are reset instead of recalculated.
		if (Objects.isNull(newValue)) {
			setGradeAndSalPerAndSalSepIfGradeIsNull(currentRow);
			return;
		}

		long standardItemId = currentRow.getLong("standarditem.id");

		String salaryToGradeAndRankRel = currentRow.getString("salarel");
		if (Strings.isNullOrEmpty(salaryToGradeAndRankRel)) {
			// With no salarel the new grade cannot be valid, so it is cleared without raising
			// another change event.
			this.getModel().beginInit();
			this.getModel().setValue("grade", null, rowIndex);
			this.getModel().endInit();
			return;
		}

		long salaryStdId = currentRow.getLong("salarystd.id");
		if (salaryStdId != 0L) {
			// 等级变化后根据是否使用职级处理职级的值
			Map<Long, Map<Long, Boolean>> salaryItemUseRankFlag = this.getUseRankMap();

			Map<Long, Boolean> flagMap = salaryItemUseRankFlag.get(salaryStdId);
			if (CollectionUtils.isEmpty(flagMap)) {
				LOGGER.info("invoke setValueAfterChangeGrade flagMap is null");
				return;
			}
			Boolean useRank = flagMap.get(standardItemId);
			// If the item does not use ranks, values are computed at once and rank is set to 0.
			// Otherwise the dependent values are cleared until a rank is chosen.
			if (!useRank) {
				getRatioPermeabilityOverStandardTypeAndSet(rowIndex, currentRow, useRank, args.getProperty().getName());
				this.getModel().beginInit();
				this.getModel().setValue("rank", 0L, rowIndex);
				this.getModel().endInit();
			} else {
				model.beginInit();
				clearSetSalaryRecordSomeValues(rowIndex);
				this.getView().updateView("rank", rowIndex);
				this.getView().updateView("overstandardtype", rowIndex);
				this.getView().updateView("salarypercent", rowIndex);
				this.getView().updateView("salaryseeprate", rowIndex);
				model.endInit();
			}
			// Column locking is reapplied after the row values change.
			lockItemEntrySomeColumn();
		}
	}
}
