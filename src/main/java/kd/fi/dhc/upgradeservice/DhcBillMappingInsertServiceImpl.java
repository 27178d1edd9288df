/*
 * Loads a fixed set of scenario expense bill configuration rows and passes them to
 * DhcBillMappingInsertServiceHelper.insertData. The upgrade framework calls
 * beforeExecuteSqlWithResult. It builds the rows with getBaseDataMap, together with a
 * comma-separated list of the parent ids from getQueryStr and a list of the bill ids from
 * getDeleteStr. Any exception is reported as a failed UpgradeResult and is not rethrown, so the
 * framework decides what happens next.
 */
package kd.fi.dhc.upgradeservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.dhc.upgradeservice.layouthelper.DhcBillMappingInsertServiceHelper;

public class DhcBillMappingInsertServiceImpl implements IUpgradeService {
    private Log logger = LogFactory.getLog(DhcBillMappingInsertServiceImpl.class);
    private Map<Long, String> SUBJECT_MAP = new HashMap<>();

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            logger.info("插入场景化报账单据的单据配置数据开始");
            // Keys are parent ids, and each value lists that parent's bill rows. getBaseDataMap
            // always returns three keys, so the size check always passes with the shown data.
            Map<Long, List<Object[]>> baseDataMap = getBaseDataMap();
            if (baseDataMap.size() > 0) {
                // The fully qualified class name is passed as the algo key that tags the helper's
                // work.
                String algoKey = this.getClass().getName();
                String queryStr = getQueryStr();
                String deleteStr = getDeleteStr();
                // SUBJECT_MAP is handed over exactly as this class holds it. No code in this class
                // adds entries to it.
                DhcBillMappingInsertServiceHelper.insertData(algoKey, queryStr, baseDataMap, SUBJECT_MAP, deleteStr);
            }
            logger.info("插入场景化报账单据的单据配置数据成功");
            result.setSuccess(true);
        } catch (Exception e) {
            // Only the message goes into the result. The full stack trace goes to the info log.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.info("插入场景化报账单据的单据配置数据失败：" + Arrays.toString(e.getStackTrace()));
        }
        return result;
    }

    /**
     * Builds three groups. Each row is an Object[3] holding the bill id, its localized display
     * name and its bill form number. For example, fr_salary_provision is at index 2 of the first
     * row under 936930311470843904L.
     */
    private  Map<Long, List<Object[]>> getBaseDataMap(){
        Map<Long, List<Object[]>> baseDataMap = new HashMap<>();
        // 薪酬计提报账单
        List<Object[]> baseDataList = new ArrayList<>(2);
        Object[] baseData = new Object[3];
        baseData[0] = 2063969674160688128L;
        // The display name is resolved through resource key DhcBillMappingInsertServiceImpl_0 of
        // fi-dhc-upgradeservice. The Chinese literal is the default text, and each bill uses the
        // next key suffix _0 to _4.
        baseData[1] = ResManager.loadKDString("薪酬计提报账单","DhcBillMappingInsertServiceImpl_0","fi-dhc-upgradeservice");
        baseData[2] = "fr_salary_provision";
        baseDataList.add(baseData);
        //税金计提报账单
        baseData = new Object[3];
        baseData[0] = 2064055427066678272L;
        baseData[1] = ResManager.loadKDString("税金计提报账单","DhcBillMappingInsertServiceImpl_1","fi-dhc-upgradeservice");
        baseData[2] = "fr_tax_provision";
        baseDataList.add(baseData);
        // This first group has two rows. The second group also has two and the third has one,
        // which is why the list capacities are 2, 2 and 1.
        baseDataMap.put(936930311470843904L, baseDataList);

        //  薪酬发放报账单、
        baseDataList = new ArrayList<>(2);
        baseData = new Object[3];
        baseData[0] = 2042231134951255040L;
        baseData[1] = ResManager.loadKDString("薪酬发放报账单","DhcBillMappingInsertServiceImpl_2","fi-dhc-upgradeservice");
        baseData[2] = "fr_salarypay_requestbill";
        baseDataList.add(baseData);
        // 税金缴纳报账单
        baseData = new Object[3];
        baseData[0] = 2064056887690984448L;
        baseData[1] = ResManager.loadKDString("税金缴纳报账单","DhcBillMappingInsertServiceImpl_3","fi-dhc-upgradeservice");
        baseData[2] = "fr_taxpay_requestbill";
        baseDataList.add(baseData);
        baseDataMap.put(936930697548016640L, baseDataList);

        // 薪酬代垫收款报账单
        baseDataList = new ArrayList<>(1);
        baseData = new Object[3];
        baseData[0] = 2064020226730949632L;
        baseData[1] = ResManager.loadKDString("薪酬代垫收款报账单","DhcBillMappingInsertServiceImpl_4","fi-dhc-upgradeservice");
        baseData[2] = "fr_salarysubstitute_bill";
        baseDataList.add(baseData);
        baseDataMap.put(936930535622838272L, baseDataList);

        return baseDataMap;
    }


    /**
     * 要删除的主键id字符串
     */
    private String getDeleteStr(){
        // Lists the same five ids that appear at index 0 of the rows in getBaseDataMap. A bill
        // added or removed there must be changed here too.
        return "2063969674160688128,2064055427066678272,2042231134951255040,2064056887690984448,2064020226730949632";
    }


    private String getQueryStr(){
        // Names the three parent keys of getBaseDataMap, in a different order. This list must
        // change whenever a key is added or dropped there.
        return "936930311470843904,936930535622838272,936930697548016640";
    }
}
