/*
 * Adds zh_CN language rows for t_dhc_subjectentry entries that have no row in t_dhc_subjectentry_l
 * yet. It copies each entry's fpretext and fposttext and gives the new row a generated string key.
 * Each row is inserted with its own statement. An exception stops the loop and is reported as a
 * failed UpgradeResult.
 */
package kd.fi.dhc.upgradeservice;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * @Description 我的报账基础资料——主题语言表初始化升级服务插件
 */
public class DhcBillSubjectLUpdateServiceImpl implements IUpgradeService {
    private Log logger = LogFactory.getLog(DhcBillSubjectLUpdateServiceImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            logger.info("更新我的报账主题语言表开始");
            //分录主题语言表-补齐主题
            String algoKeyEntry = this.getClass().getName()+"_subjectEntry";
            // NOT IN matches entries that have no language row in any locale. An entry that
            // already has a row in another locale is not filled in, and a rerun inserts nothing
            // for entries that are already covered.
            String sqlEntry = "select fentryid,fpretext,fposttext from t_dhc_subjectentry where fentryid not in (select fentryid from t_dhc_subjectentry_l) ";
            String insertSqlEntry = "INSERT INTO t_dhc_subjectentry_l (fpkid, fentryid, flocaleid, fpretext, fposttext) VALUES(?, ?, 'zh_CN', ?, ?);";
            try (DataSet dataSet = DB.queryDataSet(algoKeyEntry, DBRoute.of("fi"), sqlEntry)){
                for (Row row : dataSet) {
                    Long fentryid = row.getLong("fentryid");
                    String fpretext = row.getString("fpretext");
                    String fposttext = row.getString("fposttext");
                    // An entry without an id cannot be linked to a language row, so it is skipped.
                    if (fentryid == null) {
                        continue;
                    }
                    Object[] objects = new Object[4];
                    // fpkid takes a string id from genStringId. The entry id is kept as a Long.
                    objects[0] = DBServiceHelper.genStringId();
                    objects[1] = fentryid;
                    objects[2] = fpretext;
                    objects[3] = fposttext;
                    DB.execute(DBRoute.of("fi"),insertSqlEntry,objects);
                }
            }
            logger.info("更新我的报账主题语言表结束");
            result.setSuccess(true);
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
        }
        return result;
    }
}
