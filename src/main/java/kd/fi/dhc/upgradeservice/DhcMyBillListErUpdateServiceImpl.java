/*
 * Remaps the fbillaccessed value of t_dhc_mybilllist rows linked to three expense bill tables,
 * touching only rows whose linked bill (or one of its entries) carries one of four listed fbizitem
 * ids. Each query pairs one current fbillaccessed id with one replacement id and fills a shared
 * map from row fid to the replacement, which is then written back in batches. The method runs as
 * an upgrade step before the SQL script, and any exception from the queries lands in the outer
 * catch.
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

public class DhcMyBillListErUpdateServiceImpl implements IUpgradeService {

    private Log logger = LogFactory.getLog(DhcMyBillListErUpdateServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Stays true unless a step below fails.
        result.setSuccess(true);
        try {
            logger.info("更新我的报账-接入单据字段开始（只更新费用报账三张单据所涉及的布局的数据）");
            String algoKey = this.getClass().getName();
        // Keyed by t_dhc_mybilllist fid, so a row reached twice is updated only once. Each query
        // filters on a different current fbillaccessed, so no row can be claimed by two queries.
        Map<Long, Long> updateValueMap = new HashMap<>();
        // 日常费用申请单
        String sql = "select a.fid from t_dhc_mybilllist a" +
                " join t_er_dailyapplybill b on a.fbillid = b.fid and b.fbizitem in (1585715417744594944,1743583425094283264,1585715600121324544,1751504995112475648)" +
                " where a.fbillaccessed = 949889974075934720";
        try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql);) {
            for (Row row : dataSet) {
                updateValueMap.put(row.getLong("fid"), 2071149533970251776L);
            }
        }
        // 日常费用报销单
        sql = "select a.fid, c.fbizitem from t_dhc_mybilllist a" +
                " join t_er_dailyreimbursebill b on a.fbillid = b.fid" +
                " join t_er_dailyreimbursebill_a c on b.fid = c.fid and c.fbizitem in (1585715417744594944,1743583425094283264,1585715600121324544,1751504995112475648)" +
                " where a.fbillaccessed = 949892828467680256";
        try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql);) {
            for (Row row : dataSet) {
                updateValueMap.put(row.getLong("fid"), 2072425794843475968L);
            }
        }
        // 对公报销单
        sql = "select a.fid from t_dhc_mybilllist a" +
                " join t_er_pubreimbill b on a.fbillid = b.fid" +
                " join t_er_pubreimbill_a c on b.fid = c.fid and c.fbizitem in (1585715417744594944,1743583425094283264,1585715600121324544,1751504995112475648)" +
                " where a.fbillaccessed = 949892941822838784";
        try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql);) {
            for (Row row : dataSet) {
                updateValueMap.put(row.getLong("fid"), 2072427615213355008L);
            }
        }
        // When no query matched, no update is issued and the method still reports success.
        if (updateValueMap.size() > 0) {
            List<Object[]> updateMyBillDataList = new ArrayList<>();
            String updateSql = "update t_dhc_mybilllist set fbillaccessed = ? where fid = ?";
            // Parameter order in each array follows the placeholders: the new fbillaccessed first,
            // then the fid.
            try {
                for (Map.Entry<Long, Long> entry : updateValueMap.entrySet()) {
                    Long value = entry.getValue();
                    Long key = entry.getKey();
                    updateMyBillDataList.add(new Object[] {value, key});
                    // Flushes every 1000 rows to bound batch size. With 2500 entries, two full
                    // batches run inside the loop and the last 500 go out after it.
                    if (updateMyBillDataList.size() >= 1000) {
                        DB.executeBatch(DBRoute.of("fi"), updateSql, updateMyBillDataList);
                        updateMyBillDataList.clear();
                    }
                }
                if (updateMyBillDataList.size() > 0) {
                    DB.executeBatch(DBRoute.of("fi"), updateSql, updateMyBillDataList);
                }
            } catch (Exception ex) {
                logger.error("更新我的报账-接入单据字段出错！" + ex.getMessage(), ex);
                result.setErrorInfo(ex.getMessage());
                result.setSuccess(false);
            }
        }
            logger.info("更新我的报账-接入单据字段完成");
        } catch (Exception e) {
            // Query failures reach this point before any update has run, so the error message is
            // kept on the result.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
        }
        return result;
    }
}
