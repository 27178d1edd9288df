/*
 * Sets fbillaccessed on t_dhc_datainitrecord rows where it is null or 0, using the fid of the
 * t_dhc_billaccessed row whose faccessedbillnew equals the record's fbillid. First the fbillid
 * values are collected as a quoted IN list. Next a faccessedbillnew-to-fid map is built on the fi
 * route. Then the same records are re-read and updated by fid in batches.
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
 * 更新报账数据初始化记录的接入单据字段
 */
public class DhcBillDataInitRecordSupportLayoutUpdateServiceImpl implements IUpgradeService {

	private Log logger = LogFactory.getLog(DhcBillDataInitRecordSupportLayoutUpdateServiceImpl.class);

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		// Stays true unless a step below fails.
		result.setSuccess(true);
		try {
			logger.info("更新报账数据初始化记录-接入单据字段开始");
			List<String> fbillidList = new ArrayList<>();
			String algoKey = this.getClass().getName();
			// This query has no distinct, so a fbillid shared by several records appears once per
			// record in the IN list.
			String sql = "select fbillid from t_dhc_datainitrecord where fbillaccessed is null or fbillaccessed = 0";
			try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql)) {
				for (Row row : dataSet) {
					String fbillid = row.getString("fbillid");
					fbillidList.add("'" + fbillid + "'");
				}
			}

			if (fbillidList.size() > 0) {
				// 业务单据编码 -> 接入单据ID
				Map<String, Long> entityMap = new HashMap<>();
				String sql1 = "select fid, faccessedbillnew from t_dhc_billaccessed where faccessedbillnew in ("
						+ String.join(",", fbillidList) + ")";
				try (DataSet dataSets = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql1)) {
					for (Row row : dataSets) {
						// If faccessedbillnew repeats, the later row's fid replaces the earlier
						// one in the map.
						entityMap.put(row.getString("faccessedbillnew"), row.getLong("fid"));
					}
				}
				List<Object[]> updateMyBillDataList = new ArrayList<>();

				String sql2 = "select fid,fbillid,fbillaccessed from t_dhc_datainitrecord where fbillaccessed is null or fbillaccessed = 0";
				String updateSql = "update t_dhc_datainitrecord set fbillaccessed = ? where fid = ?";
				try (DataSet dataSet1 = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql2);) {
					for (Row row : dataSet1) {
						Long fid = row.getLong("fid");
						String fbillid = row.getString("fbillid");
						Long faccessedbillnewId = entityMap.get(fbillid);
						Object[] objects = new Object[2];
						// A missing mapping and a mapped fid of 0 are both skipped, because 0 is
						// the same value the filter treats as unset.
						if (faccessedbillnewId != null && faccessedbillnewId != 0L) {
							objects[0] = faccessedbillnewId;
							objects[1] = fid;
							updateMyBillDataList.add(objects);
						}

						// For 1200 matched records, one batch of 1000 is sent here and the
						// remaining 200 after the loop.
						if (updateMyBillDataList.size() >= 1000) {
							DB.executeBatch(DBRoute.of("fi"), updateSql, updateMyBillDataList);
							updateMyBillDataList.clear();
						}
					}
					if (updateMyBillDataList.size() >0) {
						DB.executeBatch(DBRoute.of("fi"), updateSql, updateMyBillDataList);
					}
				} catch (Exception ex) {
					// An update failure is logged with its stack trace, and its message goes to the
					// error info.
					logger.error("更新报账数据初始化记录-接入单据字段出错！" + ex.getMessage(), ex);
					result.setErrorInfo(ex.getMessage());
					result.setSuccess(false);
				}
			}

			logger.info("更新报账数据初始化记录-接入单据字段完成");
		} catch (Exception e) {
			result.setErrorInfo(e.getMessage());
			result.setSuccess(false);
		}

		return result;
	}



}
