/*
 * Links each t_dhc_billidentry entry whose fbillaccessed is null or 0 to the t_dhc_billaccessed
 * row whose faccessedbill equals the entry's fbill. It reads the distinct fbill values first and
 * turns them into a quoted IN list. It then builds a faccessedbill-to-fid map from
 * t_dhc_billaccessed. Finally it re-reads the same entries and writes the matching fid into
 * fbillaccessed by fentryid, in batches of up to 1000.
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
 * 更新报账分类适用的业务单据字段
 */
public class DhcBillClassificationSupportLayoutUpdateServiceImpl implements IUpgradeService {

	private Log logger = LogFactory.getLog(DhcBillClassificationSupportLayoutUpdateServiceImpl.class);

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		// Stays true unless a step below fails.
		result.setSuccess(true);
		try {
			logger.info("更新报账分类-新的业务单据字段开始");
			List<String> fbillList = new ArrayList<>();
			String algoKey = this.getClass().getName();
			String sql = "select distinct fbill from t_dhc_billidentry where fbillaccessed is null or fbillaccessed = 0";
			try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql)) {
				for (Row row : dataSet) {
					// Quoting each code here lets the list be joined straight into the IN clause
					// of the lookup query.
					fbillList.add("'" + row.getString("fbill") + "'");
				}
			}

			// An empty list skips the lookup and update, so no empty IN () is ever built.
			if (fbillList.size() > 0) {
				// 业务单据编码 -> 接入单据ID
				Map<String, Long> entityMap = new HashMap<>();
				String sql1 = "select fid, faccessedbill from t_dhc_billaccessed where faccessedbill in ("
						+ String.join(",", fbillList) + ")";
				try (DataSet dataSets = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql1)) {
					for (Row row : dataSets) {
						// put overwrites, so if several t_dhc_billaccessed rows share a
						// faccessedbill code, the fid read last is the one used.
						entityMap.put(row.getString("faccessedbill"), row.getLong("fid"));
					}
				}
				List<Object[]> updateMyBillDataList = new ArrayList<>();

				String sql2 = "select fentryid,fbill,fbillaccessed from t_dhc_billidentry where fbillaccessed is null or fbillaccessed = 0";
				String updateSql = "update t_dhc_billidentry set fbillaccessed = ? where fentryid = ?";
				try (DataSet dataSet1 = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql2);) {
					for (Row row : dataSet1) {
						Long fentryid = row.getLong("fentryid");
						String fbillNumber = row.getString("fbill");
						Object[] objects = new Object[2];
						// Entries with an empty fbill are skipped before the lookup, and entries
						// with no matching accessed bill are skipped after it; both keep their
						// null or 0 value.
						if (StringUtils.isNotEmpty(fbillNumber)) {
							Long fbillaccessedId = entityMap.get(fbillNumber);
							if (fbillaccessedId != null) {
								objects[0] = fbillaccessedId;
								objects[1] = fentryid;
								updateMyBillDataList.add(objects);
							}
						}

						// Flushing at 1000 keeps each batch bounded; whatever remains under 1000
						// is sent once the loop ends.
						if (updateMyBillDataList.size() >= 1000) {
							DB.executeBatch(DBRoute.of("fi"), updateSql, updateMyBillDataList);
							updateMyBillDataList.clear();
						}
					}
					if (updateMyBillDataList.size() >0) {
						DB.executeBatch(DBRoute.of("fi"), updateSql, updateMyBillDataList);
					}
				} catch (Exception ex) {
					// On an update failure the message goes into both the error info and the log
					// of the result.
					result.setErrorInfo(ex.getMessage());
					result.setLog(ex.getMessage());
					result.setSuccess(false);
				}
			}

			logger.info("更新报账分类-新的业务单据字段完成");
		} catch (Exception e) {
			result.setErrorInfo(e.getMessage());
			result.setLog(e.getMessage());
			result.setSuccess(false);
		}

		return result;
	}

}
