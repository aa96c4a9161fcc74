package kd.swc.hcdm.formplugin.adjapprbill;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.swc.hcdm.business.adjapprbill.BillExRateManager;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprCreateGridHelper;
import kd.swc.hcdm.business.adjapprbill.entity.ExRateKey;
import kd.swc.hcdm.business.adjapprbill.enums.CalcType;
import kd.swc.hcdm.business.calculate.SalaryStdCalculateHelper;
import kd.swc.hcdm.business.helper.DynamicObjectValueHelper;
import kd.swc.hcdm.common.enums.CalcSceneType;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;

public class DecAdjApprFormUtils {

	/**
	 * A null or empty value and a null BigDecimal count as unchanged. compareTo ignores scale, so
	 * "5" and 5.00 are equal. A non-numeric first value makes new BigDecimal throw.
	 */
	private static boolean isChange(Object valInObj1, BigDecimal valInObj2){
		boolean isChange = false;
		if(ObjectUtils.isEmpty(valInObj1)) {
			if(valInObj2 != null) {
				isChange = true;
			}
		}else {
			if(valInObj2 == null) {
				isChange = true;
			}else {
				BigDecimal obj = new BigDecimal(valInObj1.toString());
				if(!(obj.compareTo(valInObj2) == 0)) {
					isChange = true;
				}
			}
		}
		return isChange;
	}

	/** 清除计算金额/幅度相关下标字段*/
	private static void clearAmountRelateFields(int rowIndex,IDataModel model) {
		modelSetValueIfExist(model,"dy_suggestminamount", null,rowIndex);//金额最低
		modelSetValueIfExist(model,"dy_suggestmaxamount", null,rowIndex);//金额最高
		modelSetValueIfExist(model,"dy_actualamount", null,rowIndex);//实际调整--金额
		modelSetValueIfExist(model,"dy_amount", null,rowIndex);//调整后调资总额
	}

	/** EXCEL导入新增调资明细时，根据具体数据判断计算类型 */
	private static void excelImportAddCacl(int rowIndex, DynamicObject billEntryRow,
			IDataModel model, DynamicObject billEntity, BillExRateManager rateManager) {
		String calType=null;
		String calcType = billEntryRow.getString("dy_calctype");
		BigDecimal actualrange = billEntryRow.getBigDecimal("dy_actualrange");
		BigDecimal actualamount = billEntryRow.getBigDecimal("dy_actualamount");
		BigDecimal amount = billEntryRow.getBigDecimal("dy_amount");
		// The total amount wins over range and amount. Range is used only for ratio rows and
		// amount only for amount rows. If nothing matches, calType stays null and adjEntryCacl
		// does nothing.
		if(amount!=null) {
			calType="calcWithAmount";
		}else if(actualrange!=null && CalcType.RATIO.getCode().equals(calcType)) {
			calType="calcWithActualRange";
		}else if(actualamount!=null && CalcType.AMOUNT.getCode().equals(calcType)) {
			calType="calcWithActualAmount";
		}
		adjEntryCacl(rowIndex, calType, model, billEntity, rateManager, billEntryRow, CalcSceneType.EXCEL_IMPORT_ADD, null);
	}

	/** EXCEL更新时，根据具体数据判断计算类型 */
	private static void excelImportChangeCacl(int rowIndex,DynamicObject billEntryRow,
			IDataModel model, DynamicObject billEntity, BillExRateManager rateManager,Map<Integer, Map<String,Object>> excelChangeData) {
		// A row with no entry in the map yields a null calc type, so it is left untouched.
		if(MapUtils.isNotEmpty(excelChangeData)) {
			String calType = judgeCalcType(rowIndex, excelChangeData.get(rowIndex), model);
			if (calType == null){
				return;
			}
			// On a currency-only change the Excel values are not copied, so the row's existing
			// adjustments are reconverted. Otherwise the Excel values overwrite the row first, and
			// blank cells clear their fields.
			if (!"calcWithCurExchange".equals(calType)) {
				coverModelDataWithExcel(rowIndex, excelChangeData.get(rowIndex), model);
			}
			adjEntryCacl(rowIndex, calType, model, billEntity, rateManager, billEntryRow, CalcSceneType.EXCEL_IMPORT_UPDATE, null);
		}
	}

	/**页面各种变化事件*/
	private static void pageChangeCacl(int rowIndex,String calType, IDataModel model,
			DynamicObject billEntity, BillExRateManager rateManager,DynamicObject billEntryRow,CalcSceneType sceneType, String operateType) {
		// The suggested recalculations run after the main calculation. adjEntryCacl has no branch
		// for the suggest types, so for those it does nothing. calType must not be null here.
		adjEntryCacl(rowIndex, calType, model, billEntity, rateManager, billEntryRow,sceneType, operateType);
		if (calType.equals("calcWithSuggestAmount")) {
			calcWithSuggestAmount(model, billEntity, rateManager, rowIndex, billEntryRow);
		}else if (calType.equals("calcWithSuggestRange")) {
			calcWithSuggestRange(model, billEntity, rateManager, rowIndex, billEntryRow);
		}
	}

	/** 统一处理明细计算 */
	private static void adjEntryCacl(int rowIndex, String calType, IDataModel model,
			DynamicObject billEntity, BillExRateManager rateManager,DynamicObject billEntryRow,CalcSceneType sceneType, String operateType) {
		if(calType==null) {
			return;
		}
		if (calType.equals("calcWithAmount")) {
			calcWithAmount(model, billEntity, rateManager, rowIndex, billEntryRow,sceneType, operateType);
		}else if (calType.equals("calcWithActualRange")) {
			calcWithActualRange(model, billEntity, rateManager, rowIndex, billEntryRow,sceneType);
		}else if (calType.equals("calcWithActualAmount")) {
			calcWithActualAmount(model, billEntity, rateManager, rowIndex, billEntryRow,sceneType);
		}else if (calType.equals("calcWithCurExchange")) {
			calcWithCurExchange(model, billEntity, rateManager, rowIndex, billEntryRow,operateType);
		}
	}

	/** excel更新时处理*/
	private static void coverModelDataWithExcel(int rowIndex,
			Map<String, Object> excelMap, IDataModel model) {
		// A blank Excel cell becomes null and clears the matching field rather than leaving it as
		// it was.
		if(MapUtils.isNotEmpty(excelMap)) {
			BigDecimal actualrange =null;
			BigDecimal actualamount=null;
			BigDecimal amount=null;
			Object excActualrange = excelMap.get("dy_actualrange");
			if (ObjectUtils.isNotEmpty(excActualrange)){
				actualrange = new BigDecimal(excActualrange.toString());
			}
			Object excActualamount = excelMap.get("dy_actualamount");
			if (ObjectUtils.isNotEmpty(excActualamount)){
				actualamount = new BigDecimal(excActualamount.toString());
			}
			Object excAmount = excelMap.get("dy_amount");
			if (ObjectUtils.isNotEmpty(excAmount)){
				amount = new BigDecimal(excAmount.toString());
			}

			modelSetValueIfExist(model,"dy_actualrange", actualrange,rowIndex);//实际调整--幅度
			modelSetValueIfExist(model,"dy_actualamount", actualamount,rowIndex);//实际调整--金额
			modelSetValueIfExist(model,"dy_amount", amount,rowIndex);//调整后调资总额
		}
	}

	/** excel更新时，根据具体数据判断计算类型*/
	private static String judgeCalcType(int rowIndex, Map<String, Object> excelMap, IDataModel model) {
		if(MapUtils.isNotEmpty(excelMap)) {
			// The Excel values are compared against the row as it currently sits in the model,
			// before any overwrite.
			DynamicObject billEntryRow = (DynamicObject)model.getEntryRowEntity("adjapprdetailentry", rowIndex);
			BigDecimal actualrange = billEntryRow.getBigDecimal("dy_actualrange");
			BigDecimal actualamount = billEntryRow.getBigDecimal("dy_actualamount");
			BigDecimal amount = billEntryRow.getBigDecimal("dy_amount");
			Object excelActualrange = excelMap.get("dy_actualrange");
			Object excelActualamount = excelMap.get("dy_actualamount");
			Object excelAmount = excelMap.get("dy_amount");
			Object isCurrencyChange = excelMap.get("dy_currency");
			// The priority order is: a changed total amount first, then the field matching the
			// row's calc type, then a currency change. An unchanged total with a currency flag
			// goes straight to the currency recalculation.
			if(ObjectUtils.isNotEmpty(excelAmount)) {
				if(isChange(excelAmount, amount)) {
					return "calcWithAmount";
				}else  {
					// dy_currency in the Excel map must be a Boolean flag, or this cast throws.
					if(ObjectUtils.isNotEmpty(isCurrencyChange)&&(boolean) isCurrencyChange) {
						return "calcWithCurExchange";
					}
				}
			}
			String calcType = billEntryRow.getString("dy_calctype");
			if(CalcType.RATIO.getCode().equals(calcType)) {
				if(isChange(excelActualrange, actualrange)) {
					return "calcWithActualRange";
				}
			}else if(CalcType.AMOUNT.getCode().equals(calcType)) {
				if(isChange(excelActualamount, actualamount)) {
					return "calcWithActualAmount";
				}
			}
			if(ObjectUtils.isNotEmpty(isCurrencyChange)&&(boolean) isCurrencyChange) {
				return "calcWithCurExchange";
			}
		}
		return null;
	}

	/** 已知 是否幅度/是否金额 计算另一个*/
	public static void calcWithActualRange(IDataModel model,
			DynamicObject billEntity, BillExRateManager rateManager, int rowIndex,
			DynamicObject billEntryRow,CalcSceneType sceneType) {
		String calcType = billEntryRow.getString("dy_calctype");
		if(CalcType.RATIO.getCode().equals(calcType)) {
			BigDecimal presalary = (BigDecimal)DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_presalary",null);
			BigDecimal actualrange = billEntryRow.getBigDecimal("dy_actualrange");
			BigDecimal actualAmount = billEntryRow.getBigDecimal("dy_actualamount");
			BigDecimal amount = billEntryRow.getBigDecimal("dy_amount");
			// Zero presalary is allowed, which makes both the actual amount and the total zero. A
			// null or negative presalary writes back the row's values unchanged.
			if(presalary != null && presalary.compareTo(BigDecimal.ZERO) >= 0){
				if (actualrange != null) {
					presalary = getCalPresalary(rowIndex, billEntity, billEntryRow, rateManager, model,presalary);
					// The range is in percent. For example, presalary 5000 and range 10 give an
					// actual amount of 500 and a total of 5500. Here presalary is the converted
					// value, not the stored one.
					actualAmount = presalary.multiply(actualrange.multiply(BigDecimal.valueOf(0.01)));
					amount = presalary.add(actualAmount);
				} else  {
					actualAmount=null;
					amount=actualAmount;
				}
			}
			modelSetValueIfExist(model,"dy_actualrange", actualrange,rowIndex);//实际调整--幅度
			modelSetValueIfExist(model,"dy_actualamount", actualAmount,rowIndex);//实际调整--金额
			modelSetValueIfExist(model,"dy_amount", amount,rowIndex);//调整后调资总额
			// Page calculation skips the suggested amount refresh. Other scenes refresh it from
			// the converted presalary.
			if(!CalcSceneType.PAGE_CALC.getCode().equals(sceneType.getCode())) {
				calcAmount(rowIndex, presalary, model, billEntryRow);// 计算推荐金额
			}
		}
	}
	public static void calcWithActualAmount(IDataModel model,
			DynamicObject billEntity, BillExRateManager rateManager, int rowIndex, DynamicObject billEntryRow,CalcSceneType sceneType) {
		String calcType = billEntryRow.getString("dy_calctype");
		if(CalcType.AMOUNT.getCode().equals(calcType)) {
			BigDecimal presalary = (BigDecimal) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_presalary",null);
			BigDecimal actualamount = billEntryRow.getBigDecimal("dy_actualamount");
			BigDecimal actualrange = null;
			BigDecimal amount = null;
			// Without a positive presalary, the total equals the actual amount and the range is
			// cleared.
			if (presalary == null || presalary.compareTo(BigDecimal.ZERO) <= 0) {
				actualrange = null;
				amount = actualamount;
			} else{
				if (actualamount != null) {
					presalary = getCalPresalary(rowIndex, billEntity, billEntryRow, rateManager, model,presalary);
					// The range is a percentage held at 10 decimal places. For example, 500 / 5000
					// = 0.1000000000, times 100 = 10.0000000000. The guard above keeps presalary
					// positive, so the divide cannot hit zero.
					actualrange = (actualamount.divide(presalary, 10, BigDecimal.ROUND_HALF_UP)).multiply(BigDecimal.valueOf(100));
					amount = presalary.add(actualamount);
				}
			}
			modelSetValueIfExist(model,"dy_actualrange", actualrange,rowIndex);//实际调整--幅度
			modelSetValueIfExist(model,"dy_amount", amount,rowIndex);//调整后调资总额
			modelSetValueIfExist(model,"dy_actualamount", actualamount,rowIndex);//实际调整--金额
			if(!CalcSceneType.PAGE_CALC.getCode().equals(sceneType.getCode())) {
				calcRatio(rowIndex, presalary, model, billEntryRow);// 计算推荐幅度
			}
		}
	}

	public static void calcWithCurExchange(IDataModel model, DynamicObject billEntity, BillExRateManager rateManager, int rowIndex, DynamicObject billEntryRow,String operateType) {
		BigDecimal presalary = (BigDecimal) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_presalary",null);
		BigDecimal actualrange = billEntryRow.getBigDecimal("dy_actualrange");
		BigDecimal actualamount = billEntryRow.getBigDecimal("dy_actualamount");
		BigDecimal amount = billEntryRow.getBigDecimal("dy_amount");
		String calcType = billEntryRow.getString("dy_calctype");
		if(presalary != null && presalary.compareTo(BigDecimal.ZERO) > 0 ) {
			presalary = getCalPresalary(rowIndex, billEntity, billEntryRow, rateManager, model,presalary);
			// Both branches rebuild from the converted presalary, so stored actual amounts or
			// ranges are re-expressed in the row's currency.
			if(CalcType.RATIO.getCode().equals(calcType)) {
				if (actualrange != null) {
					actualamount = presalary.multiply(actualrange.multiply(BigDecimal.valueOf(0.01)));
					amount = presalary.add(actualamount);
				}
				calcAmount(rowIndex,presalary, model, billEntryRow);//计算推荐金额
			}else if(CalcType.AMOUNT.getCode().equals(calcType)) {
				if (actualamount != null) {
					actualrange = (actualamount.divide(presalary, 10, BigDecimal.ROUND_HALF_UP)).multiply(BigDecimal.valueOf(100));
					amount = presalary.add(actualamount);
				}
				calcRatio(rowIndex,presalary, model, billEntryRow);//计算推荐幅度
			}
		}else if(presalary != null && presalary.compareTo(BigDecimal.ZERO) == 0) {
			if(CalcType.RATIO.getCode().equals(calcType)) {
				if (actualrange != null) {
					actualamount = presalary;
					amount = presalary;
				}
				calcAmount(rowIndex,presalary, model, billEntryRow);//计算推荐金额
			}else if(CalcType.AMOUNT.getCode().equals(calcType)) {
				if (actualamount != null) {
					amount = actualamount;
				}
				calcRatio(rowIndex,presalary, model, billEntryRow);//计算推荐幅度
			}
		}else if((presalary == null || presalary.compareTo(BigDecimal.ZERO) == 0) &&
				operateType != null && operateType.equals("calctypeChange")) {
			actualrange = null;
		}
		modelSetValueIfExist(model,"dy_actualrange", actualrange,rowIndex);//实际调整--幅度
		modelSetValueIfExist(model,"dy_actualamount", actualamount,rowIndex);//实际调整--金额
		modelSetValueIfExist(model,"dy_amount", amount,rowIndex);//调整后调资总额
	}

	/** 已知 实际调整--金额 计算幅度*/
	public static void calcWithAmount(IDataModel model,
			DynamicObject billEntity, BillExRateManager rateManager, int rowIndex, DynamicObject billEntryRow,CalcSceneType sceneType, String operateType) {
		String calcType = billEntryRow.getString("dy_calctype");
		BigDecimal presalary = (BigDecimal) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_presalary",null);
		BigDecimal amount = billEntryRow.getBigDecimal("dy_amount");
		BigDecimal actualrange = billEntryRow.getBigDecimal("dy_actualrange");
		BigDecimal actualamount;
		// Without a positive presalary the actual amount copies the total, and the range is
		// cleared only on a calc type change.
		if (presalary == null || presalary.compareTo(BigDecimal.ZERO) <= 0) {
			if(operateType != null && operateType.equals("calctypeChange")) {
				actualrange = null;
			}
			actualamount = amount;
		} else{
			if (amount != null) {
				presalary = getCalPresalary(rowIndex, billEntity, billEntryRow, rateManager, model,presalary);
				actualamount = amount.subtract(presalary);
				// For example, a total of 5500 over a converted presalary of 5000 gives an actual
				// amount of 500 and a range of 10.
				actualrange = (actualamount.divide(presalary, 10, BigDecimal.ROUND_HALF_UP)).multiply(BigDecimal.valueOf(100));
			} else {
				actualamount = amount;
				actualrange = null;
			}
		}
		// Suggested values are refreshed before the actual fields are written. They use the
		// converted presalary only when a total amount was present.
		if(!CalcSceneType.PAGE_CALC.getCode().equals(sceneType.getCode())) {
			if (CalcType.RATIO.getCode().equals(calcType)) {
				calcAmount(rowIndex, presalary, model, billEntryRow);// 计算推荐金额
			} else if (CalcType.AMOUNT.getCode().equals(calcType)) {
				calcRatio(rowIndex, presalary, model, billEntryRow);// 计算推荐幅度
			}
		}
		modelSetValueIfExist(model,"dy_actualrange", actualrange,rowIndex);//实际调整--幅度
		modelSetValueIfExist(model,"dy_actualamount", actualamount,rowIndex);//实际调整--金额
		modelSetValueIfExist(model,"dy_amount", amount,rowIndex);//调整后调资总额
	}

	/**
	 * 计算推荐幅度
	 * @param presalary 调整前工资
	 */
	public static void calcRatio(int rowIndex,BigDecimal presalary, IDataModel model, DynamicObject dataEntity) {
		BigDecimal minAmount = (BigDecimal) DynamicObjectValueHelper.dyObjGetValueIfExist(dataEntity,"dy_suggestminamount", null);
		BigDecimal maxAmount = (BigDecimal) DynamicObjectValueHelper.dyObjGetValueIfExist(dataEntity,"dy_suggestmaxamount", null);
		BigDecimal minRange = SalaryStdCalculateHelper.calcRangeWithAmount(presalary, minAmount);
		BigDecimal maxRange = SalaryStdCalculateHelper.calcRangeWithAmount(presalary, maxAmount);
		modelSetValueIfExist(model,"dy_suggestminrange", minRange,rowIndex);
		modelSetValueIfExist(model,"dy_suggestmaxrange", maxRange,rowIndex);
	}

	/**
	 * 计算推荐金额
	 */
	public static void calcAmount(int rowIndex, BigDecimal presalary, IDataModel model, DynamicObject dataEntity) {
		BigDecimal minrange = (BigDecimal) DynamicObjectValueHelper.dyObjGetValueIfExist(dataEntity,"dy_suggestminrange", null);
		BigDecimal maxrange = (BigDecimal) DynamicObjectValueHelper.dyObjGetValueIfExist(dataEntity,"dy_suggestmaxrange", null);
		BigDecimal minAmount = SalaryStdCalculateHelper.calcAmountWithRange(presalary, minrange);
		BigDecimal maxAmount = SalaryStdCalculateHelper.calcAmountWithRange(presalary, maxrange);
		modelSetValueIfExist(model,"dy_suggestminamount", minAmount,rowIndex);
		modelSetValueIfExist(model,"dy_suggestmaxamount", maxAmount,rowIndex);
	}

	private static BigDecimal getCalPresalary(int rowIndex, DynamicObject billEntity,
			DynamicObject billEntryRow, BillExRateManager rateManager, IDataModel model,BigDecimal amount) {
		Long preCurrency = (Long) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_precurrency_id", "dy_precurrency");
		long adjCurrency = billEntryRow.getLong("dy_currency_id");
		// When the row has no original currency, the salary standard's currency is used instead.
		if(preCurrency == null || preCurrency <= 0) {
			// 当原币种为空时，取薪酬标准中的原币种。
			DynamicObject salaryStdDyn = (DynamicObject)billEntryRow.getDynamicObject(DecAdjApprCreateGridHelper.buildKey("salarystd"));
			if (salaryStdDyn != null) {
				preCurrency = salaryStdDyn.getLong("currency.id");
			}
		}
		// Conversion happens only when both currencies are known and differ. In every other case,
		// and whenever the table, date or rate is missing, the amount is returned unchanged in its
		// original currency.
		if(adjCurrency > 0 && preCurrency != null && preCurrency != adjCurrency ){
			long exctableId = billEntity.getLong("exctable.id");
			Date rateDate = (Date) billEntity.getDate("exchangeratedate");
			// A rate lookup needs both the exchange table and the rate date on the bill header.
			if(adjCurrency > 0 && preCurrency > 0 && exctableId > 0 && rateDate!= null) {
				ExchangeRateInfo exrateInfo= rateManager.getExRate(new ExRateKey(adjCurrency, preCurrency, rateDate.getTime(), exctableId));
				if(exrateInfo != null){
					Boolean quoteType = exrateInfo.getQuoteType();//汇率类型，相同汇率值，其计算方式相反
					BigDecimal exchangeRate = exrateInfo.getExchangeRate();
					if(exchangeRate != null) {
						model.setValue("dy_exratevalue", exchangeRate, rowIndex);
						model.setValue("dy_quotetype", quoteType, rowIndex);
						if(quoteType) {
							// A true quote type divides by the rate and rounds to 2 places, while
							// false multiplies with no rounding. For example, 1000 at rate 7 gives
							// 142.86 when true and 7000 when false. The rate and quote type are
							// stored on the row before either branch runs.
							amount = amount.divide(exchangeRate, 2, BigDecimal.ROUND_HALF_UP);
						}else {
							amount = amount.multiply(exchangeRate);
						}
					}
				}
			}
		}
		return amount;
	}

	/** 行上字段发生改变触发校验，是否触发重新计算*/
	private static boolean isNeedCalculate(DynamicObject billEntity, DynamicObject billEntryRow, BillExRateManager rateManager) {
		long adjCurrency = billEntryRow.getLong("dy_currency_id");
		if(adjCurrency <= 0) {
			return false;
		}
		Long preCurrency = (Long) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_precurrency_id", "dy_precurrency");
		if(preCurrency == null || preCurrency <= 0) {
			// 当原币种为空时，取薪酬标准中的原币种。
			DynamicObject salaryStdDyn = (DynamicObject)billEntryRow.getDynamicObject(DecAdjApprCreateGridHelper.buildKey("salarystd"));
			if (salaryStdDyn != null) {
				preCurrency = salaryStdDyn.getLong("currency.id");
			}
		}
		long exctableId = billEntity.getLong("exctable.id");
		Date rateDate = (Date) billEntity.getDate("exchangeratedate");
		if(preCurrency !=null && preCurrency > 0 && adjCurrency != preCurrency) {
			if(exctableId <= 0 || ObjectUtils.isEmpty(rateDate)) {
				return false;
			}
		}
		if(preCurrency != null && preCurrency > 0 && adjCurrency != preCurrency && exctableId > 0 && rateDate!= null ) {
			ExchangeRateInfo exrateInfo= rateManager.getExRate(new ExRateKey(adjCurrency, preCurrency, rateDate.getTime(), exctableId));
			if(exrateInfo == null) {
				return false;
			}
		}
		return true;
	}

	public static void calcWithSuggestRange(IDataModel model,
			DynamicObject billEntity, BillExRateManager rateManager, int rowIndex, DynamicObject billEntryRow) {
		String calcType = billEntryRow.getString("dy_calctype");
		if(CalcType.RATIO.getCode().equals(calcType)) {
			BigDecimal presalary = (BigDecimal) DynamicObjectValueHelper.dyObjGetValueIfExist(billEntryRow, "dy_presalary",null);
			// Zero presalary is allowed. The suggested amounts are derived from the suggested
			// range and the converted presalary.
			if(presalary != null && presalary.compareTo(BigDecimal.ZERO) >= 0) {
				presalary = getCalPresalary(rowIndex, billEntity, billEntryRow, rateManager, model,presalary);
				calcAmount(rowIndex, presalary, model, billEntryRow);// 计算推荐金额
			}
		}
	}
}
