/*
 * Copies the preset bill-mapping configuration of source bills onto newly generated bills,
 * together with the bill subjects those mappings point to. insertData first calls handleSubject.
 * That method clones each source bill's subject (header, language rows, entries and entry language
 * rows) once per target bill, commits the clones in its own transaction and records the new
 * subject ids in subjectMap. insertData then reads the mapping rows of the bills to clear and the
 * template mapping rows of the source bills. It builds one copy per template row and target bill,
 * carrying the matching new subject id. In a second, separate transaction it deletes the old rows
 * before inserting the copies, with every read and write going to the fi database route.
 */
package kd.fi.dhc.upgradeservice.layouthelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * Holds only static helpers; the two methods share no state except the subjectMap that
 * handleSubject fills and insertData then reads.
 */
public class DhcBillMappingInsertServiceHelper {
    /**
     * Receives the start and success message of every batch statement and, on failure, the stack
     * trace of the error.
     */
    private static Log logger=LogFactory.getLog(DhcBillMappingInsertServiceHelper.class);

    /** 
     * @param baseDataMap 按源单据fbill分组的待生成数据，每项依次为新单据的fbill,fbillname,fbillnumber
     * @param subjectMap 单据对应的新主题fid，以;拼接
     * @param deleteStr 需要清除原有配置数据的单据fbill，用于删除场景化报账单据的原有数据配置
    */
    public static void insertData(String algoKey,String queryStr,Map<Long, List<Object[]>> baseDataMap,Map<Long, String> subjectMap,String deleteStr) throws Exception{
        // Any exception below, including one rethrown by handleSubject, is wrapped in a new
        // Exception, so callers see the original only as its cause. queryStr and deleteStr are
        // pasted directly into SQL IN lists, so each must be a comma-separated list of bill ids.
        try {
            // 1.处理主题数据并获取对应的fid供处理数据进行插入时使用，需要处理多个余额结转类型的主题时会存在subjectMap中对一个单据拼接多个主题的fid的情况
            handleSubject(algoKey, queryStr, baseDataMap, subjectMap);

            // 2、处理单据配置数据，删除场景化报账单据原有数据后，并对照的数据进行赋值，并在最后重新插入即可
            // 2.1、删除sql
            String deleteSql = "delete from t_dhc_billmapping where fid = ?;";
            // Language rows are removed by the owning mapping fid, not by their own fpkid, so one
            // statement clears every locale of a mapping row.
            String deleteSql_l = "delete from t_dhc_billmapping_l where fid = ?;";
            // 2.2、组织插入数据sql等
            String insertSql = "insert into t_dhc_billmapping(fid,fbillname,fbillnumber,fname,fnumber,fmappingtype,fcusattribute,fmappingname,fmappingnumber,ftag,fstatus,fcreatorid,fmodifierid,fmasterid,fenable,fsequence,fbill) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            String insertSql_l = "insert into t_dhc_billmapping_l(fpkid,fid,flocaleid,fname,fbillname,fmappingname) values(?,?,?,?,?,?)";
            
            // Each element is one parameter row for DB.executeBatch, in the order of the
            // placeholders of its statement.
            List<Object[]> deleteDataList = new ArrayList<>(100);
            List<Object[]> deleteDataList_l = new ArrayList<>(100);
            List<Object[]> insertDataList = new ArrayList<>(100);
            List<Object[]> insertDataList_l = new ArrayList<>(100);
            // 2.3、查询原有数据
            String existSql = "select fid from t_dhc_billmapping where fbill in (" + deleteStr +");";
            // Collects the fid of every mapping row currently held by the bills in deleteStr; the
            // delete itself waits until the new rows have been built.
            DataSet dataSet = DB.queryDataSet(algoKey,DBRoute.of("fi"),existSql);
            try {
                for (Row row : dataSet) {
                    deleteDataList.add(new Object[]{row.getLong("fid")});
                }
            }finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
            // One row comes back per language row, so a fid repeats once per locale; the repeated
            // deletes simply remove nothing further.
            existSql = "select fid from t_dhc_billmapping_l where fid in " +
                    "(select fid from t_dhc_billmapping where fbill in (" + deleteStr + "));";
            dataSet = DB.queryDataSet(algoKey,DBRoute.of("fi"),existSql);
            try {
                for (Row row : dataSet) {
                    deleteDataList_l.add(new Object[]{row.getLong("fid")});
                }
            }finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }

            // 2.4、查询对照查询查询出来的预置的配置数据
            DynamicObjectCollection collection = null;
            DynamicObjectCollection collection_l = null;
            // Template rows are loaded for all source bills at once and split per bill later by
            // comparing fbill.
            String selectSql = "select fid,fbillname,fbillnumber,fname,fnumber,fmappingtype,fcusattribute,fmappingname,fmappingnumber,ftag,fstatus,fcreatorid,fmodifierid,fmasterid,fenable,fsequence,fbill from t_dhc_billmapping where fbill in (" + queryStr +");";
            dataSet = DB.queryDataSet(algoKey,DBRoute.of("fi"),selectSql);
            try {
                collection = ORM.create().toPlainDynamicObjectCollection(dataSet);
            }finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
            if (collection != null && collection.size() > 0) {
                // Fetches the language rows of every template row through the template fids,
                // joined into a comma-separated IN list.
                selectSql = "select fpkid,fid,flocaleid,fname,fbillname,fmappingname from t_dhc_billmapping_l where fid in (" +
                        StringUtils.join(collection.stream().map(p ->p.getLong("fid")).toArray(),",") + ");";
                dataSet = DB.queryDataSet(algoKey,DBRoute.of("fi"),selectSql);
                try {
                collection_l = ORM.create().toPlainDynamicObjectCollection(dataSet);
                }finally {
                    if (dataSet != null) {
                        dataSet.close();
                    }
                }
                // 2.5、查询出来的对应的预置的数据进行处理备份出新的数据进行插入
                for (Map.Entry<Long, List<Object[]>> entry : baseDataMap.entrySet()) {
                    Long key = entry.getKey();
                    List<Object[]> valueList = entry.getValue();
                    // Template rows of this source bill; every target bill in valueList receives
                    // its own copy of each of them.
                    List<DynamicObject> objectList = collection.stream().filter(p -> key.equals(p.getLong("fbill"))).collect(Collectors.toList());
                    // New subject fids that handleSubject stored for this source bill, e.g.
                    // "9001;9002;" becomes [9001, 9002] because blank pieces from the trailing
                    // separator are dropped. A bill with no entry gives an empty list.
                    List<String> subjectFidList = subjectMap.containsKey(key) ? Arrays.stream(subjectMap.get(key).split(";")).filter(StringUtils::isNotBlank).collect(Collectors.toList()) : new ArrayList<>();
                    for (int k = 0; k < valueList.size(); k++) {
                        Object[] value = valueList.get(k);
                        int count = objectList.size();
                        if (count > 0) {
                            // Fresh ids are drawn per target bill, one per template row, so 3
                            // template rows and 2 target bills produce 6 mapping rows, each with
                            // its own fid.
                            long[] fid = DBServiceHelper.genLongIds("t_dhc_billmapping", count);
                            for (int i = 0; i < objectList.size(); i++) {
                                DynamicObject dynamicObject = objectList.get(i);
                                // The copy keeps the template's values but takes bill name and
                                // number from value[1] and value[2], the owning bill from
                                // value[0], and 0 for creator and modifier. For the row whose
                                // fnumber is billsubject, fmappingnumber becomes the k-th new
                                // subject id only when there is exactly one id per target bill,
                                // e.g. [9001, 9002] with two targets gives 9002 to k = 1;
                                // otherwise it is set empty.
                                insertDataList.add(new Object[]{
                                        fid[i], value[1],value[2],dynamicObject.getString("fname"),
                                        dynamicObject.getString("fnumber"),dynamicObject.getString("fmappingtype"),
                                        dynamicObject.getString("fcusattribute"),dynamicObject.getString("fmappingname"),
                                        "billsubject".equals(dynamicObject.getString("fnumber")) ? (subjectFidList.size() == valueList.size() ? subjectFidList.get(k) : "") : dynamicObject.getString("fmappingnumber"),
                                        dynamicObject.getString("ftag"),dynamicObject.getString("fstatus"),0L,0L,
                                        dynamicObject.getLong("fmasterid"),dynamicObject.getString("fenable"),
                                        dynamicObject.getInt("fsequence"),value[0]
                                });
                                if (collection_l != null) {
                                    Long templateFid = dynamicObject.getLong("fid");
                                    // Language rows of the template row are matched by its old fid
                                    // and re-pointed to the new fid[i], each with a newly
                                    // generated string key.
                                    List<DynamicObject> objectList_l = collection_l.stream().filter(p -> templateFid.equals(p.getLong("fid"))).collect(Collectors.toList());
                                    String[] fpkid = DBServiceHelper.genStringIds("t_dhc_billmapping_l", objectList_l.size());
                                    for (int j = 0; j < objectList_l.size(); j++) {
                                        DynamicObject dynamicObject_l = objectList_l.get(j);
                                        insertDataList_l.add(new Object[]{
                                                fpkid[j],fid[i],dynamicObject_l.getString("flocaleid"),
                                                dynamicObject_l.getString("fname"),dynamicObject_l.getString("fbillname"),
                                                dynamicObject_l.getString("fmappingname")
                                        });
                                    }
                                }
                            }
                        }
                    }
                }
                // 3、执行sql，失败时回滚
                TXHandle h = TX.requiresNew("dhc_t_dhc_billmapping_insert");
                try{
                    if (!deleteDataList.isEmpty()) {
                        logger.info("开始删除场景化报账单据的单据配置的旧数据");
                        DB.executeBatch(DBRoute.of("fi"), deleteSql, deleteDataList);
                        logger.info("删除场景化报账单据的单据配置的旧数据成功");
                    }
                    if (!deleteDataList_l.isEmpty()) {
                        logger.info("开始删除场景化报账单据的单据配置的多语言旧数据");
                        DB.executeBatch(DBRoute.of("fi"), deleteSql_l, deleteDataList_l);
                        logger.info("删除场景化报账单据的单据配置的多语言旧数据成功");
                    }
                    if (!insertDataList.isEmpty()) {
                        logger.info("开始插入场景化报账单据的单据配置数据");
                        DB.executeBatch(DBRoute.of("fi"), insertSql, insertDataList);
                        logger.info("插入场景化报账单据的单据配置数据成功");
                    }
                    if (!insertDataList_l.isEmpty()) {
                        logger.info("开始插入场景化报账单据的多语言表的单据配置数据");
                        DB.executeBatch(DBRoute.of("fi"), insertSql_l, insertDataList_l);
                        logger.info("插入场景化报账单据的多语言表的单据配置数据成功");
                    }
                }catch (Throwable ex){
                    // A failure is logged, the whole transaction marked for rollback and the error
                    // rethrown to the caller.
                    logger.info("插入场景化报账单据的单据配置数据失败：" + Arrays.toString(ex.getStackTrace()));
                    h.markRollback();
                    throw new Exception(ex);
                }finally {
                    h.close();
                }
            }
        }catch (Exception e){
            throw new Exception(e);
        }
    }

    /**
     * For each source bill in queryStr that maps to a subject, clones that subject once per target
     * bill in baseDataMap and stores the new subject fids, each followed by ';', in subjectMap
     * under the source bill. When no source bill has a subject mapping, nothing is written and
     * subjectMap stays as passed in.
     */
    private static void handleSubject(String algoKey, String queryStr, Map<Long, List<Object[]>> baseDataMap, Map<Long, String> subjectMap) throws Exception{
        // 0、先查询出对应的单据的旧主题fid
        Map<Long,Long> queryDataMap = new HashMap<>();
        // Only mapping rows with fnumber billsubject and a non-blank fmappingnumber count; that
        // value is the fid of the bill's current subject and is parsed with Long.valueOf, so a
        // non-numeric value makes the call fail. If a bill has several such rows, the last one
        // read wins.
        String existSql = "select fmappingnumber,fbill from t_dhc_billmapping where fnumber = 'billsubject' and fmappingnumber <> ' ' and fbill in (" + queryStr +");";
        DataSet dataSet = DB.queryDataSet(algoKey,DBRoute.of("fi"),existSql);
        try {
            for (Row row : dataSet) {
                queryDataMap.put(row.getLong("fbill"),Long.valueOf(row.getString("fmappingnumber")));
            }
        }finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        if (queryDataMap.size() > 0) {
            // 定义插入sql
            String insertSubjectSql = "insert into t_dhc_billsubject(fid,fcreatetime,fmodifierid,fenable,fbillname,fremark,fmodifytime,fmasterid,fbillnumber,fstatus,fcreatorid,fnumber) values (?,?,?,?,?,?,?,?,?,?,?,?);";
            String insertSubjectSql_l = "insert into t_dhc_billsubject_l(fid,fpkid,flocaleid,fname) values (?,?,?,?);";
            String insertSubjectEntrySql = "insert into t_dhc_subjectentry(fid,fentryid,fseq,fposttext,frulefieldid,fmark,fpretext) values(?,?,?,?,?,?,?);";
            String insertSubjectEntrySql_l = "insert into t_dhc_subjectentry_l(fpkid,flocaleid,fentryid,fposttext,fpretext) values (?,?,?,?,?);";
            List<Object[]> insertSubjectDataList = new ArrayList<>(100);
            List<Object[]> insertSubjectDataList_l = new ArrayList<>(100);
            List<Object[]> insertSubjectEntryDataList = new ArrayList<>(100);
            List<Object[]> insertSubjectEntryDataList_l = new ArrayList<>(100);
            // 查询出对应的旧数据，在后续进行处理
            String fidListStr = StringUtils.join(queryDataMap.values().toArray(),",");
            String existSubjectSql = "select fid,fcreatetime,fmodifierid,fenable,fbillname,fremark,fmodifytime,fmasterid,fbillnumber,fstatus,fcreatorid,fnumber from t_dhc_billsubject where fid in (" + fidListStr +");";
            String existSubjectsql_l = "select fid,fpkid,flocaleid,fname from t_dhc_billsubject_l where fid in (" + fidListStr +");";
            // Entry language rows carry no subject fid, so they are reached by joining them to
            // their entries on fentryid.
            String existSubjectEntry_l = "select a.fpkid ,a.fentryid ,a.flocaleid ,a.fpretext ,a.fposttext  from t_dhc_subjectentry_l a join t_dhc_subjectentry b on a.fentryid = b.fentryid where b.fid in (" + fidListStr +");";
            String existSubjectEntry = "select fid,fentryid,fseq,fposttext,frulefieldid,fmark,fpretext from t_dhc_subjectentry where fid in (" + fidListStr + ");";
            DynamicObjectCollection subjectCollection = null;
            DynamicObjectCollection subjectCollection_l = null;
            DynamicObjectCollection subjectEntryCollection = null;
            DynamicObjectCollection subjectEntryCollection_l = null;
            dataSet = DB.queryDataSet(algoKey,DBRoute.of("fi"),existSubjectSql);
            try {
                subjectCollection = ORM.create().toPlainDynamicObjectCollection(dataSet);
            }finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
            dataSet = DB.queryDataSet(algoKey,DBRoute.of("fi"),existSubjectsql_l);
            try {
                subjectCollection_l = ORM.create().toPlainDynamicObjectCollection(dataSet);
            }finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
            dataSet = DB.queryDataSet(algoKey,DBRoute.of("fi"),existSubjectEntry);
            try {
                subjectEntryCollection = ORM.create().toPlainDynamicObjectCollection(dataSet);
            }finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
            dataSet = DB.queryDataSet(algoKey,DBRoute.of("fi"),existSubjectEntry_l);
            try {
                subjectEntryCollection_l = ORM.create().toPlainDynamicObjectCollection(dataSet);
            }finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
            // 从旧数据中获取单据对应的主题；然后生成insert数据填充map供后续单据的配置填充
            for (Map.Entry<Long, Long> entry : queryDataMap.entrySet()) {
                Long fbill = entry.getKey();
                Long fmappingnumber = entry.getValue();
                // Every source bill found above must have a target list in baseDataMap, since
                // values.size() is read without a null check.
                List<Object[]> values = baseDataMap.get(fbill);
                if (subjectCollection != null && subjectCollection.size() > 0) {
                    // Rows of the old subject are selected by its fid; only the first header row
                    // is copied, while all of its language rows and entries are copied.
                    List<DynamicObject> subjectObjects = subjectCollection.stream().filter(p -> fmappingnumber.equals(p.getLong("fid"))).collect(Collectors.toList());
                    List<DynamicObject> subjectObjects_l = subjectCollection_l.stream().filter(p -> fmappingnumber.equals(p.getLong("fid"))).collect(Collectors.toList());
                    List<DynamicObject> subjectEntryObjects = subjectEntryCollection.stream().filter(p -> fmappingnumber.equals(p.getLong("fid"))).collect(Collectors.toList());
                    StringBuilder fidStr = new StringBuilder();
                    // One new subject is made per target bill, so with two target bills the
                    // subject is copied twice and fidStr ends up holding two ids, each followed by
                    // ';'.
                    for (int j = 0; j < values.size(); j++) {
                        if (subjectObjects.size() > 0) {
                            //  fid,fcreatetime,fmodifierid,fenable,fbillname,
                            //  fremark,fmodifytime,fmasterid,fbillnumber,fstatus,fcreatorid,fnumber
                            long[] fid = DBServiceHelper.genLongIds("t_dhc_billsubject", 1);
                            fidStr.append(fid[0]).append(";");
                            // The new header uses its own fid as fmasterid, takes bill name and
                            // number from the target bill, leaves both timestamps null and sets
                            // creator and modifier to 0; enable flag, remark, status and number
                            // come from the old subject.
                            insertSubjectDataList.add(new Object[]{
                                    fid[0],null,0,subjectObjects.get(0).getString("fenable"),
                                    values.get(j)[1],subjectObjects.get(0).getString("fremark"),null,
                                    fid[0],values.get(j)[2],subjectObjects.get(0).getString("fstatus"),0,
                                    subjectObjects.get(0).getString("fnumber")
                            });
                            if (subjectObjects_l.size() > 0) {
                                // Language rows get new string keys but keep their locale and
                                // name, attached to the new subject fid.
                                String[] fpkid = DBServiceHelper.genStringIds("t_dhc_billsubject_l", subjectObjects_l.size());
                                for (int i = 0; i < subjectObjects_l.size(); i++) {
                                    insertSubjectDataList_l.add(new Object[]{
                                            fid[0],fpkid[i],subjectObjects_l.get(i).getString("flocaleid"),
                                            subjectObjects_l.get(i).getString("fname")
                                    });
                                }
                            }
                            if (subjectEntryObjects.size() > 0) {
                                // Entry ids are generated in one call per subject copy, one per
                                // old entry, and the old fseq is kept, so the entry order carries
                                // over.
                                long[] fentryid = DBServiceHelper.genLongIds("t_dhc_subjectentry", subjectEntryObjects.size());
                                for (int i = 0; i < subjectEntryObjects.size(); i++) {
                                    // fid,fentryid,fseq,fposttext,frulefieldid,fmark,fpretext
                                    DynamicObject subjectEntryObject = subjectEntryObjects.get(i);
                                    insertSubjectEntryDataList.add(new Object[]{
                                            fid[0],fentryid[i],subjectEntryObject.getInt("fseq"),
                                            subjectEntryObject.getString("fposttext"),subjectEntryObject.getString("frulefieldid"),
                                            subjectEntryObject.getString("fmark"),subjectEntryObject.getString("fpretext")
                                    });
                                    // Entry language rows are matched through the old entry id and
                                    // stored under the new fentryid[i] with fresh numeric keys.
                                    List<DynamicObject> subjectEntryObjects_l = subjectEntryCollection_l.stream().filter(p -> p.getLong("fentryid") == subjectEntryObject.getLong("fentryid")).collect(Collectors.toList());
                                    if (subjectEntryObjects_l.size() > 0) {
                                        long[] fpkid = DBServiceHelper.genLongIds("t_dhc_subjectentry_l", subjectEntryObjects_l.size());
                                        for (int k = 0; k < subjectEntryObjects_l.size(); k++) {
                                            DynamicObject subjectEntryObject_l = subjectEntryObjects_l.get(k);
                                            // fpkid,flocaleid,fentryid,fposttext,fpretext
                                            insertSubjectEntryDataList_l.add(new Object[]{
                                                    fpkid[k],subjectEntryObject_l.getString("flocaleid"),
                                                    fentryid[i],subjectEntryObject_l.getString("fposttext"),
                                                    subjectEntryObject_l.getString("fpretext")
                                            });
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Replaces any earlier value for this bill. If the old subject header was not
                    // found, fidStr stays empty, and insertData then leaves fmappingnumber of the
                    // billsubject rows empty.
                    subjectMap.put(fbill,fidStr.toString());
                }
            }
            // All four inserts share one new transaction that is independent of any outer one. On
            // an error it is marked for rollback and the error is rethrown, which stops insertData
            // before it touches the mapping tables.
            TXHandle h = TX.requiresNew("dhc_t_dhc_billsubject_insert");
            try{
                if (!insertSubjectDataList.isEmpty()) {
                    logger.info("开始单据的主题配置数据");
                    DB.executeBatch(DBRoute.of("fi"), insertSubjectSql, insertSubjectDataList);
                    logger.info("插入单据的主题配置数据成功");
                }
                if (!insertSubjectDataList_l.isEmpty()) {
                    logger.info("开始插入单据主题配置的多语言表的单据配置数据");
                    DB.executeBatch(DBRoute.of("fi"), insertSubjectSql_l, insertSubjectDataList_l);
                    logger.info("插入单据主题配置的多语言表的单据配置数据成功");
                }
                if (!insertSubjectEntryDataList.isEmpty()) {
                    logger.info("开始插入单据主题配置的分录数据");
                    DB.executeBatch(DBRoute.of("fi"), insertSubjectEntrySql, insertSubjectEntryDataList);
                    logger.info("插入单据主题配置的分录数据成功");
                }
                if (!insertSubjectEntryDataList_l.isEmpty()) {
                    logger.info("开始插入单据主题配置的分录的多语言数据");
                    DB.executeBatch(DBRoute.of("fi"), insertSubjectEntrySql_l, insertSubjectEntryDataList_l);
                    logger.info("插入单据主题配置的分录的多语言数据成功");
                }
            }catch (Throwable ex){
                logger.info("插入单据的主题配置数据失败：" + Arrays.toString(ex.getStackTrace()));
                h.markRollback();
                throw new Exception(ex);
            }finally {
                h.close();
            }
        }
    }

}
