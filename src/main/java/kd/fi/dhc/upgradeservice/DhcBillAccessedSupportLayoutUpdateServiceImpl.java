/*
 * Fills the empty faccessedbill column of t_dhc_billaccessed with the fdentityid that
 * T_META_MAINENTITYINFO holds for each row's faccessedbillnew value. A single upgrade hook does
 * the whole job. It first collects the distinct faccessedbillnew values of rows whose
 * faccessedbill is null or a single space. It then looks those values up on the meta route to
 * build a fid-to-fdentityid map. Finally it re-reads the same rows and updates them by fid in
 * batches.
 */
package kd.fi.dhc.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.StringUtils;

/**
 * 更新接入单据的业务对象字段
 */
public class DhcBillAccessedSupportLayoutUpdateServiceImpl implements IUpgradeService {

	private Log logger = LogFactory.getLog(DhcBillAccessedSupportLayoutUpdateServiceImpl.class);

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		// Stays true unless a step below fails.
		result.setSuccess(true);
		try {
			logger.info("更新接入单据-业务对象字段开始");
			List<String> faccessedbillnewNumberList = new ArrayList<>();
			String algoKey = this.getClass().getName();
			String sql = "select distinct faccessedbillnew from t_dhc_billaccessed where faccessedbill is null or faccessedbill =  ' '";
			try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql)) {
				for (Row row : dataSet) {
					String faccessedbillnewNumber = row.getString("faccessedbillnew");
					// Each value is wrapped in single quotes so the list can be joined into an IN
					// clause, e.g. A and B become 'A','B'.
					faccessedbillnewNumberList.add("'" + faccessedbillnewNumber + "'");
				}
			}

			// With nothing to fix, the lookup and update are skipped, which also avoids sending an
			// empty IN () clause.
			if (faccessedbillnewNumberList.size() > 0) {
				// 业务对象编码 -> 实体ID
				Map<String, String> entityMap = new HashMap<>();
				String sql1 = "select fid, fdentityid from T_META_MAINENTITYINFO where fid in ("
						+ String.join(",", faccessedbillnewNumberList) + ")";
				// Only this lookup goes to the meta route; every read and write of
				// t_dhc_billaccessed uses the fi route.
				try (DataSet dataSets = DB.queryDataSet(algoKey, DBRoute.meta, sql1)) {
					for (Row row : dataSets) {
						entityMap.put(row.getString("fid"), row.getString("fdentityid"));
					}
				}
				List<Object[]> updateMyBillDataList = new ArrayList<>();

				String sql2 = "select fid,fnumber,faccessedbill,faccessedbillnew from t_dhc_billaccessed where faccessedbill is null or faccessedbill =  ' '";
				String updateSql = "update t_dhc_billaccessed set faccessedbill = ? where fid = ?";
				// Uses the same filter as the first query, so each row is matched against the map
				// built from its own faccessedbillnew.
				try(DataSet dataSet1 =DB.queryDataSet(algoKey, DBRoute.of("fi"),sql2);) {
					for (Row row : dataSet1) {
						Long fid = row.getLong("fid");
						String faccessedbillnewNumber = row.getString("faccessedbillnew");
						String faccessedbillnewId = entityMap.get(faccessedbillnewNumber);
						Object[] objects = new Object[2];
						// A row whose value has no metadata entry, or maps to an empty entity id,
						// is left unchanged and still matches the filter on a later run.
						if (StringUtils.isNotEmpty(faccessedbillnewId)) {
							objects[0] = faccessedbillnewId;
							objects[1] = fid;
							updateMyBillDataList.add(objects);
						}
						// Pending updates are flushed at 1000 pairs; for 2500 matched rows this
						// sends 1000 and 1000 here, then the last 500 after the loop.
						if (updateMyBillDataList.size() >= 1000) {
							DB.executeBatch(DBRoute.of("fi"), updateSql, updateMyBillDataList);
							updateMyBillDataList.clear();
						}
					}
					if (updateMyBillDataList.size() >0) {
						DB.executeBatch(DBRoute.of("fi"), updateSql, updateMyBillDataList);
					}
				} catch (Exception ex) {
					logger.error("更新接入单据-业务对象字段出错！" + ex.getMessage(), ex);
					result.setErrorInfo(ex.getMessage());
					result.setSuccess(false);
				}
			}

			logger.info("更新接入单据-业务对象字段完成");
		} catch (Exception e) {
			result.setErrorInfo(e.getMessage());
			result.setSuccess(false);
		}

		return result;
	}

}
