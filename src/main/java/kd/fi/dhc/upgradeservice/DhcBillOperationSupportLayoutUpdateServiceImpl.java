/*
 * Fills in blank operation data for t_dhc_operation in two passes. The first pass gives each
 * operation with a null or single-space fentity the faccessedbillnew value of the
 * t_dhc_billaccessed row whose fid equals its fbindbill. The second pass finds operations whose
 * fentity matches a t_dhc_billaccessed fnumber but that have no t_dhc_operationentry row, and
 * inserts one entry linking them. The order matters because the second pass joins on fentity, so
 * operations filled by the first pass can receive entries in the same run. Both passes write
 * through parameterized batches of at most 1000 rows.
 */
package kd.fi.dhc.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * @Description 报账辅助单据更新——单据实体、接入单据字段初始化升级服务插件
 */
public class DhcBillOperationSupportLayoutUpdateServiceImpl implements IUpgradeService {
    private Log logger = LogFactory.getLog(DhcBillOperationSupportLayoutUpdateServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Stays true unless a step below fails.
        result.setSuccess(true);
        try {
            logger.info("更新单据操作-单据实体、接入单据字段开始");

            List<Long> fbindbillList = new ArrayList<>();
            String algoKey = this.getClass().getName();
            // A blank entity means null or exactly one space. The query at the start of the update
            // pass uses the same condition, so both passes read the same set of rows.
            String sql = "select fbindbill from t_dhc_operation where fentity is null or fentity = ' ';";
            try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql)) {
                for (Row row : dataSet) {
                    Long fbindbill = row.getLong("fbindbill");
                    fbindbillList.add(fbindbill);
                }
            }
            if (fbindbillList.size() > 0) {
                Map<Long,String> entityMap = new HashMap<>();
                // The ids are Longs joined with commas into a single IN list, so no quoting is
                // needed. All blank operations are looked up in one statement.
                String sql1 = "select fid, faccessedbillnew from t_dhc_billaccessed where fid in ("+ fbindbillList.stream().map(Object :: toString).collect(Collectors.joining(",")) +")";
                try (DataSet dataSets = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql1)) {
                    for (Row row : dataSets) {
                        entityMap.put(row.getLong("fid"),row.getString("faccessedbillnew"));
                    }
                }


                List<Object[]> updateList = new ArrayList<>();
                //更新单据实体字段
                String sql2 = "select fid,fentity,fbindbill from t_dhc_operation where fentity is null or fentity = ' ';";
                String updateSql = "update t_dhc_operation set fentity = ? where fid = ?";
                try {
                    try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql2)) {
                        for (Row row : dataSet) {
                            Long fid = row.getLong("fid");
                            Long fbindbill = row.getLong("fbindbill");
                            // An operation is skipped, and its fentity stays blank, when its bound
                            // bill was not found or that bill's faccessedbillnew is blank.
                            String faccessedbillnew = entityMap.get(fbindbill);
                            Object[] objects = new Object[2];
                            if (StringUtils.isNotBlank(faccessedbillnew)) {
                                objects[0] = faccessedbillnew;
                                objects[1] = fid;
                                updateList.add(objects);
                            }
                            // Flushes every 1000 parameter sets. For example, 2500 matches give
                            // two batches inside the loop and a final batch of 500 after it.
                            if (updateList.size() >= 1000) {
                                DB.executeBatch(DBRoute.of("fi"), updateSql, updateList);
                                updateList.clear();
                            }
                        }
                        if (updateList.size() > 0) {
                            DB.executeBatch(DBRoute.of("fi"), updateSql, updateList);
                        }
                    }
                } catch (Exception ex) {
                    logger.error("更新单据操作-单据实体字段出错！" + ex.getMessage(), ex);
                    result.setErrorInfo(ex.getMessage());
                    result.setSuccess(false);
                }
            }
            logger.info("更新单据操作-单据实体字段完成");
            logger.info("开始更新单据操作-接入单据分录字段");
            List<Object[]> insertList = new ArrayList<>();
            // The left join with b.fid is null keeps only operations that have no entry yet. Rows
            // inserted by an earlier run are therefore not selected again.
            String sql3 = "select a.fid, c.fid as fbillaccessedid\n" +
                    "from t_dhc_operation a\n" +
                    "join t_dhc_billaccessed c on a.fentity  = c.fnumber\n" +
                    "left join t_dhc_operationentry b on a.fid  = b.fid\n" +
                    "where b.fid is null";
            String insertSql = "insert into t_dhc_operationentry(fid,fentryid,fseq,fbillaccessed) values (?,?,?,?);";
            try {
                try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql3)) {
                    for (Row row : dataSet) {
                        // One new entry id is generated for every row read, including rows that
                        // the zero check then skips.
                        long[] fentryids = DBServiceHelper.genLongIds("t_dhc_operationentry", 1);
                        Long fid = row.getLong("fid");
                        Long fbillaccessedid = row.getLong("fbillaccessedid");
                        Object[] objects = new Object[4];
                        // Rows with a zero operation id or a zero accessed-bill id are left out of
                        // the batch.
                        if(fid != 0 && fbillaccessedid != 0) {
                            objects[0] = fid;
                            objects[1] = fentryids[0];
                            // fseq is 1 because this pass gives each operation exactly one entry.
                            objects[2] = 1;
                            objects[3] = fbillaccessedid;
                            insertList.add(objects);
                        }
                        if (insertList.size() >= 1000) {
                            DB.executeBatch(DBRoute.of("fi"), insertSql, insertList);
                            insertList.clear();
                        }
                    }
                    if (insertList.size() > 0) {
                        DB.executeBatch(DBRoute.of("fi"), insertSql, insertList);
                    }
                }
            } catch (Exception ex) {
                logger.error("更新接入单据-接入单据分录出错！" + ex.getMessage(), ex);
                result.setErrorInfo(ex.getMessage());
                result.setSuccess(false);
            }
            logger.info("更新单据操作-接入单据分录完成");
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
        }
        return result;
    }
}
