/*
 * Fills an empty fbillaccessed on t_dhc_mybilllist rows by matching each row's fbillnew text
 * against faccessedbillnew in t_dhc_billaccessed. It runs in three steps: collect the distinct
 * non-null fbillnew values, load a lookup from those values to t_dhc_billaccessed fid, then scan
 * rows whose fbillaccessed is null or 0 and batch-update the ones that have a match. If no row has
 * an fbillnew, the lookup and the updates are skipped entirely.
 */
package kd.fi.dhc.upgradeservice;

import java.util.ArrayList;
import java.util.Collections;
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

public class DhcMyBillListSupportLayoutUpdateServiceImpl implements IUpgradeService {

    private Log logger = LogFactory.getLog(DhcMyBillListSupportLayoutUpdateServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Stays true unless a step below fails.
        result.setSuccess(true);
        try {
            logger.info("更新我的报账-业务单据字段开始");
            // 1.先查询出库中所有的业务单据值
            List<String> fbillnewNumberList = new ArrayList<>();
            String algoKey = this.getClass().getName();
            String sql = "select distinct fbillnew from t_dhc_mybilllist where fbillnew is not null";
            // Only distinct values are needed here, because this list only sizes and fills the IN
            // clause of the lookup.
            try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql);) {
                for (Row row : dataSet) {
                    String fbillnewNumber = row.getString("fbillnew");
                    fbillnewNumberList.add(fbillnewNumber);
                }
            }
            if (fbillnewNumberList.size() > 0) {
                // 2.查询这些业务单据对应的接入单据 value->Id
                Map<String, Long> entityMap = new HashMap<>();
                // 每个业务单据值一个参数占位符
                String placeholders = String.join(",", Collections.nCopies(fbillnewNumberList.size(), "?"));
                sql = "select fid, faccessedbillnew from t_dhc_billaccessed where faccessedbillnew in ("+ placeholders +")";
                try (DataSet dataSets = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql, fbillnewNumberList.toArray());) {
                    for (Row row : dataSets) {
                        // If several t_dhc_billaccessed rows share one faccessedbillnew, the last
                        // one read overwrites the others in the map.
                        entityMap.put(row.getString("faccessedbillnew"), row.getLong("fid"));
                    }
                }
                // 3.为接入单据为空的我的报账记录更新接入单据字段
                List<Object[]> updateMyBillDataList = new ArrayList<>();
                // Rows that already carry a non-zero fbillaccessed are left untouched, so running
                // this again changes only rows that are still unfilled.
                sql = "select fid,fbillnew,fbillaccessed from t_dhc_mybilllist where fbillaccessed is null or fbillaccessed = 0";
                String updateSql = "update t_dhc_mybilllist set fbillaccessed = ? where fid = ?";
                try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql)) {
                    for (Row row : dataSet) {
                        Long fid = row.getLong("fid");
                        String fbillnewNumber = row.getString("fbillnew");
                        // A row with a null fbillnew, or a value that has no t_dhc_billaccessed
                        // match, finds nothing here and keeps its empty fbillaccessed.
                        Long fbillaccessedId = entityMap.get(fbillnewNumber);
                        // A mapped id of 0 is treated the same as having no match.
                        if (fbillaccessedId != null && fbillaccessedId != 0) {
                            updateMyBillDataList.add(new Object[] {fbillaccessedId, fid});
                        }
                        // Writes in chunks of 10000. For example, 25000 matches become two batches
                        // in the loop and 5000 after it.
                        if (updateMyBillDataList.size() >= 10000) {
                            DB.executeBatch(DBRoute.of("fi"), updateSql, updateMyBillDataList);
                            updateMyBillDataList.clear();
                        }
                    }
                    if (updateMyBillDataList.size() > 0) {
                        DB.executeBatch(DBRoute.of("fi"), updateSql, updateMyBillDataList);
                    }
                } catch (Exception ex) {
                    logger.error("更新我的报账-业务单据字段出错！" + ex.getMessage(), ex);
                    result.setErrorInfo(ex.getMessage());
                    result.setSuccess(false);
                }
            }
            logger.info("更新我的报账-业务单据字段完成");
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
        }
        return result;
    }
}
