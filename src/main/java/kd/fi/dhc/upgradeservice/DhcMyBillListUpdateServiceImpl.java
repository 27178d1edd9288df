/*
 * Rewrites both fbillaccessed and fbillkind on t_dhc_mybilllist rows linked to three finance bill
 * tables. Each bill table is queried with its own current fbillaccessed id and a set of
 * frequestbilltype codes. The request type selects the replacement pair, which is stored in two
 * parallel maps keyed by the same row fid. A single batched update then writes both columns, so
 * both maps must be filled together for every fid.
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

public class DhcMyBillListUpdateServiceImpl implements IUpgradeService {

    private Log logger = LogFactory.getLog(DhcMyBillListUpdateServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Stays true unless a step below fails.
        result.setSuccess(true);
        try {
            logger.info("更新我的报账-接入单据、报账分类字段开始（只更新财务报账三张单据所涉及的布局的数据）");
            String algoKey = this.getClass().getName();
        // Holds the new fbillaccessed per fid. updateClassValueMap holds the matching fbillkind,
        // and every put into one map is paired with a put into the other.
        Map<Long, Long> updateValueMap = new HashMap<>();
        Map<Long, Long> updateClassValueMap = new HashMap<>();
        // Types B and C from t_fr_glrrecbill share a single replacement pair, so frequestbilltype
        // is fetched but never checked in this loop.
        String sql = "select a.fid , b.frequestbilltype from t_dhc_mybilllist a" +
                " join t_fr_glrrecbill b on a.fbillid = b.fid and b.frequestbilltype in ('B', 'C')" +
                " where a.fbillaccessed = 936930535622838272";
        try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql);) {
            for (Row row : dataSet) {
                updateValueMap.put(row.getLong("fid"), 2064020226730949632L);
                updateClassValueMap.put(row.getLong("fid"), 2064058719561763840L);
            }
        }
        sql = "select a.fid , b.frequestbilltype from t_dhc_mybilllist a " +
                " join t_fr_glrpaybill b on a.fbillid = b.fid and b.frequestbilltype in ('salaryrequest', 'insurancerequest','taxpay')" +
                " where a.fbillaccessed = 936930697548016640";
        try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql);) {
            for (Row row : dataSet) {
                // A taxpay row gets its own fbillaccessed and fbillkind. Both salaryrequest and
                // insurancerequest fall to the else branch and receive the same pair as each
                // other.
                if ("taxpay".equals(row.getString("frequestbilltype"))) {
                    updateValueMap.put(row.getLong("fid"), 2064056887690984448L);
                    updateClassValueMap.put(row.getLong("fid"), 2064058893180783616L);
                } else {
                    updateValueMap.put(row.getLong("fid"), 2042231134951255040L);
                    updateClassValueMap.put(row.getLong("fid"), 2064058719561763840L);
                }
            }
        }
        sql = "select a.fid , b.frequestbilltype  from t_dhc_mybilllist a" +
                " join t_tk_tallyapplybill b on a.fbillid = b.fid and b.frequestbilltype in ('B', 'C','D')" +
                " where a.fbillaccessed = 936930311470843904";
        try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql);) {
            for (Row row : dataSet) {
                // Type D gets a separate pair, while B and C share the else pair. The fbillkind
                // written for B and C is the same value used for the receipt bills and for the
                // non-taxpay payment bills.
                if ("D".equals(row.getString("frequestbilltype"))) {
                    updateValueMap.put(row.getLong("fid"), 2064055427066678272L);
                    updateClassValueMap.put(row.getLong("fid"), 2064058893180783616L);
                } else {
                    updateValueMap.put(row.getLong("fid"), 2063969674160688128L);
                    updateClassValueMap.put(row.getLong("fid"), 2064058719561763840L);
                }
            }
        }
        // Only updateValueMap is checked, which is enough because the two maps always hold the
        // same keys.
        if (updateValueMap.size() > 0) {
            List<Object[]> updateMyBillDataList = new ArrayList<>();
            String updateSql = "update t_dhc_mybilllist set fbillaccessed = ?, fbillkind = ? where fid = ?";
            try {
                for (Map.Entry<Long, Long> entry : updateValueMap.entrySet()) {
                    Long value = entry.getValue();
                    Long key = entry.getKey();
                    // The array follows the update's placeholder order: fbillaccessed, fbillkind,
                    // fid. The fbillkind lookup cannot return null, because each key was put into
                    // both maps.
                    updateMyBillDataList.add(new Object[] {value, updateClassValueMap.get(key), key});
                    // Sends a batch every 1000 rows. For example, 1001 rows produce one batch of
                    // 1000 in the loop and a final batch of 1 after it.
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
            // Reached when a select query throws, before any update has run, so the error text is
            // recorded on the result.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
        }
        return result;
    }
}
