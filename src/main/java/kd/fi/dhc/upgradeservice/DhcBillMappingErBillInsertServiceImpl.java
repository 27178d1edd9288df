/*
 * Inserts expense-reimbursement bill configuration data by handing a fixed set of IDs to
 * DhcBillMappingInsertServiceHelper.insertData. getBaseDataMap maps three business bill type IDs
 * to one row each, made of a configuration ID, a localized name and a form number. getQueryStr
 * lists those same type IDs, and getDeleteStr lists the configuration IDs. All of these go to the
 * helper together with SUBJECT_MAP, so the three sources must be kept in step.
 */
package kd.fi.dhc.upgradeservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.dhc.upgradeservice.layouthelper.DhcBillMappingInsertServiceHelper;

/**
 * 插入费用报销单据的单据配置数据
 */
public class DhcBillMappingErBillInsertServiceImpl implements IUpgradeService {

	private Log logger = LogFactory.getLog(DhcBillMappingErBillInsertServiceImpl.class);

	/**
	 * Nothing in this class puts entries into this map, so the helper always receives it empty.
	 */
	private Map<Long, String> SUBJECT_MAP = new HashMap<>();

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		try {
			logger.info("插入费用报销单据的单据配置数据开始");
			Map<Long, List<Object[]>> baseDataMap = getBaseDataMap();
			// getBaseDataMap always returns three entries, so this branch always runs.
			if (baseDataMap.size() > 0) {
				String algoKey = this.getClass().getName();
				String queryStr = getQueryStr();
				String deleteStr = getDeleteStr();
				DhcBillMappingInsertServiceHelper.insertData(algoKey, queryStr, baseDataMap, SUBJECT_MAP, deleteStr);
			}
			logger.info("插入费用报销单据的单据配置数据成功");
			result.setSuccess(true);
		} catch (Exception e) {
			result.setErrorInfo(e.getMessage());
			result.setSuccess(false);
			// The failure is logged at info level, with the stack trace flattened by
			// Arrays.toString.
			logger.info("插入费用报销单据的单据配置数据失败：" + Arrays.toString(e.getStackTrace()));
		}
		return result;
	}

	/**
	 * Each key maps to a single-row list of three values: index 0 the configuration ID, index 1 a
	 * name loaded through ResManager with its resource key and project, and index 2 the form
	 * number.
	 */
	private Map<Long, List<Object[]>> getBaseDataMap() {
		Map<Long, List<Object[]>> baseDataMap = new HashMap<>();

		List<Object[]> baseDataList = new ArrayList<>(1);
		Object[] baseData = new Object[3];
		baseData[0] = 2071149533970251776L;
		baseData[1] = ResManager.loadKDString("招待会议申请单", "DhcBillMappingErBillInsertServiceImpl_0",
				"fi-dhc-upgradeservice");
		baseData[2] = "er_dailyapply_standard";
		baseDataList.add(baseData);
		// The keys here must match getQueryStr, and each index-0 ID must match getDeleteStr.
		baseDataMap.put(949889974075934720L, baseDataList);
		baseDataList = new ArrayList<>(1);
		baseData = new Object[3];
		baseData[0] = 2072425794843475968L;
		baseData[1] = ResManager.loadKDString("招待会议报销单", "DhcBillMappingErBillInsertServiceImpl_1",
				"fi-dhc-upgradeservice");
		baseData[2] = "er_dailyreim_standard";
		baseDataList.add(baseData);
		baseDataMap.put(949892828467680256L, baseDataList);
		baseDataList = new ArrayList<>(1);
		baseData = new Object[3];
		baseData[0] = 2072427615213355008L;
		baseData[1] = ResManager.loadKDString("招待会议报销单（对公）", "DhcBillMappingErBillInsertServiceImpl_2",
				"fi-dhc-upgradeservice");
		baseData[2] = "er_publicreim_standard";
		baseDataList.add(baseData);
		baseDataMap.put(949892941822838784L, baseDataList);
		return baseDataMap;
	}

	/**
	 * 本次处理的单据配置数据ID
	 */
	private String getDeleteStr() {
		// Comma-separated and unquoted; it must list exactly the index-0 IDs from getBaseDataMap.
		return "2071149533970251776,2072425794843475968,2072427615213355008";
	}

	/**
	 * 本次处理的业务单据类型ID
	 */
	private String getQueryStr() {
		// Comma-separated, unquoted type IDs that must equal the keys of getBaseDataMap.
		return "949889974075934720,949892828467680256,949892941822838784";
	}
}
