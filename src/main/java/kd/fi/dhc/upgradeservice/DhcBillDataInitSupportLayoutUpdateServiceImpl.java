/*
 * Sets fbillaccessed on t_dhc_billdatainit rows where it is null or 0. The value is the fid of the
 * t_dhc_billaccessed row whose faccessedbillnew matches the row's fbillid. The fbillid values are
 * gathered into a quoted IN list, resolved into a faccessedbillnew-to-fid map, and then applied by
 * re-reading the same rows and batch-updating them by fid.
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

/**
 * 更新报账数据初始化的接入单据字段
 */
public class DhcBillDataInitSupportLayoutUpdateServiceImpl implements IUpgradeService {

	private Log logger = LogFactory.getLog(DhcBillDataInitSupportLayoutUpdateServiceImpl.class);

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		// Stays true unless a step below fails.
		result.setSuccess(true);
		try {
			logger.info("更新报账数据初始化-接入单据字段开始");
			List<String> fbillidList = new ArrayList<>();
			String algoKey = this.getClass().getName();
			// No distinct here, so repeated fbillid values are repeated in the IN clause.
			String sql = "select fbillid from t_dhc_billdatainit where fbillaccessed is null or fbillaccessed = 0";
			try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql)) {
				for (Row row : dataSet) {
					String fbillid = row.getString("fbillid");
					fbillidList.add("'" + fbillid + "'");
				}
			}

			// Skipping on an empty list avoids a lookup with an empty IN ().
			if (fbillidList.size() > 0) {
				// 业务单据编码 -> 接入单据ID
				Map<String, Long> entityMap = new HashMap<>();
				String sql1 = "select fid, faccessedbillnew from t_dhc_billaccessed where faccessedbillnew in ("
						+ String.join(",", fbillidList) + ")";
				try (DataSet dataSets = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql1)) {
					for (Row row : dataSets) {
						entityMap.put(row.getString("faccessedbillnew"), row.getLong("fid"));
					}
				}
				List<Object[]> updateMyBillDataList = new ArrayList<>();

				String sql2 = "select fid,fbillid,fbillaccessed from t_dhc_billdatainit where fbillaccessed is null or fbillaccessed = 0";
				String updateSql = "update t_dhc_billdatainit set fbillaccessed = ? where fid = ?";
				try (DataSet dataSet1 = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql2);) {
					for (Row row : dataSet1) {
						Long fid = row.getLong("fid");
						String fbillid = row.getString("fbillid");
						Long faccessedbillnewId = entityMap.get(fbillid);
						Object[] objects = new Object[2];
						// Unmatched fbillid values and fids of 0 produce no update, so those rows
						// still match the filter afterwards.
						if (faccessedbillnewId != null && faccessedbillnewId != 0L) {
							objects[0] = faccessedbillnewId;
							objects[1] = fid;
							updateMyBillDataList.add(objects);
						}

						// Rows are written 1000 at a time; e.g. 3000 matches give three batches
						// here and nothing left for the final flush.
						if (updateMyBillDataList.size() >= 1000) {
							DB.executeBatch(DBRoute.of("fi"), updateSql, updateMyBillDataList);
							updateMyBillDataList.clear();
						}
					}
					if (updateMyBillDataList.size() >0) {
						DB.executeBatch(DBRoute.of("fi"), updateSql, updateMyBillDataList);
					}
				} catch (Exception ex) {
					// Failures in the update phase are logged, and their message is copied into the
					// result's error info.
					logger.error("更新报账数据初始化-接入单据字段出错！" + ex.getMessage(), ex);
					result.setErrorInfo(ex.getMessage());
					result.setSuccess(false);
				}
			}

			logger.info("更新报账数据初始化-接入单据字段完成");
		} catch (Exception e) {
			result.setErrorInfo(e.getMessage());
			result.setSuccess(false);
		}

		return result;
	}

}
