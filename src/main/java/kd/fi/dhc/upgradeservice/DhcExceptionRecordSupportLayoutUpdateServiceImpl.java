/*
 * Fills in the accessed-bill link of exception records whose fbillaccessed is null or 0. The first
 * step collects the bill types of those records as quoted SQL literals. It then maps each matching
 * t_dhc_billaccessed.faccessedbill to its fid. Finally it reads the same records again with their
 * fid and batch-updates the ones whose type was found. Records with no match keep their null or 0
 * value, so a later run can try them again.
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
 * @Description 异常监控-接入单据字段初始化升级服务插件
 */
public class DhcExceptionRecordSupportLayoutUpdateServiceImpl implements IUpgradeService {
    private Log logger = LogFactory.getLog(DhcExceptionRecordSupportLayoutUpdateServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Stays true unless a step below fails.
        result.setSuccess(true);
        try {
            logger.info("更新异常监控-接入单据字段开始");

            List<String> fbilltypeList = new ArrayList<>();
            String algoKey = this.getClass().getName();
            String sql = "select fbilltype from t_dhc_exceptionrecord where fbillaccessed is null or fbillaccessed = 0";
            try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql)) {
                for (Row row : dataSet) {
                    String fbilltype = row.getString("fbilltype");
                    // 转义单引号，避免拼接的SQL被破坏
                    fbilltypeList.add("'" + (fbilltype == null ? null : fbilltype.replace("'", "''")) + "'");
                }
            }
            if (fbilltypeList.size() > 0) {
                Map<String, Long> map = new HashMap<>();
                // The quoted literals from the collecting loop make up the IN list.
                String sql1 = "select fid, faccessedbill from t_dhc_billaccessed where faccessedbill in (" + String.join(",", fbilltypeList) + ")";
                try (DataSet dataSets = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql1)) {
                    for (Row d : dataSets) {
                        // If several accessed-bill rows share the same faccessedbill, the last one
                        // read wins.
                        map.put(d.getString("faccessedbill"), d.getLong("fid"));
                    }
                }


                List<Object[]> updateMyBillDataList = new ArrayList<>();
                String sql2 = "select fid,fbilltype,fbillaccessed from t_dhc_exceptionrecord where fbillaccessed is null or fbillaccessed = 0";
                String updateSql = "update t_dhc_exceptionrecord set fbillaccessed = ? where fid = ?";
                try {
                    try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql2)) {
                        for (Row row : dataSet) {
                            Long fid = row.getLong("fid");
                            String fbilltype = row.getString("fbilltype");
                            // The lookup uses the raw stored type, not the escaped literal. For
                            // example, a type O'Brien matches the key O'Brien that the IN query
                            // returned.
                            Long fbillaccessedId = map.get(fbilltype);
                            Object[] objects = new Object[2];
                            // Both a missing match and an id of 0 leave the record unchanged.
                            if (fbillaccessedId != null && fbillaccessedId != 0) {
                                objects[0] = fbillaccessedId;
                                objects[1] = fid;
                                updateMyBillDataList.add(objects);
                            }
                            // Sends every 1000 updates as one batch. For example, 1500 matches
                            // give a batch of 1000 inside the loop and one of 500 after it.
                            if (updateMyBillDataList.size() >= 1000) {
                                DB.executeBatch(DBRoute.of("fi"), updateSql, updateMyBillDataList);
                                updateMyBillDataList.clear();
                            }
                        }
                        if (updateMyBillDataList.size() > 0) {
                            DB.executeBatch(DBRoute.of("fi"), updateSql, updateMyBillDataList);
                        }
                    }
                } catch (Exception ex) {
                    // This failure is logged and reported here. The outer try still goes on to its
                    // closing log line.
                    logger.error("更新异常监控-接入单据字段出错！" + ex.getMessage(), ex);
                    result.setErrorInfo(ex.getMessage());
                    result.setSuccess(false);
                }
            }
            logger.info("更新异常监控-接入单据字段完成");
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
        }
        return result;
    }
}
