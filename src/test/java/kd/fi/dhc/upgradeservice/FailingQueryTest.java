package kd.fi.dhc.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.db.DB;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * Every plug-in reports a failed first query as unsuccessful, with the database's message.
 */
class FailingQueryTest extends UpgradeServiceTestBase {

    @ParameterizedTest
    @CsvSource({
            "DhcBillAccessedSupportLayoutUpdateServiceImpl, t_dhc_billaccessed",
            "DhcBillClassificationSupportLayoutUpdateServiceImpl, t_dhc_billidentry",
            "DhcBillDataInitRecordSupportLayoutUpdateServiceImpl, t_dhc_datainitrecord",
            "DhcBillDataInitSupportLayoutUpdateServiceImpl, t_dhc_billdatainit",
            "DhcBillMappingErBillInsertServiceImpl, t_dhc_billmapping",
            "DhcBillMappingInsertServiceImpl, t_dhc_billmapping",
            "DhcBillOperationSupportLayoutUpdateServiceImpl, t_dhc_operation",
            "DhcBillSubjectLUpdateServiceImpl, t_dhc_subjectentry",
            "DhcExceptionRecordSupportLayoutUpdateServiceImpl, t_dhc_exceptionrecord",
            "DhcMyBillListErUpdateServiceImpl, t_dhc_mybilllist",
            "DhcMyBillListSupportLayoutUpdateServiceImpl, t_dhc_mybilllist",
            "DhcMyBillListUpdateServiceImpl, t_dhc_mybilllist"})
    void failingQueryMakesResultUnsuccessfulWithItsMessage(String service, String table) throws Exception {
        DB.execute(FI, "alter table " + table + " rename to " + table + "_away", new Object[0]);
        try {
            UpgradeResult result = upgrade(service);

            assertFalse(result.isSuccess());
            assertTrue(result.getErrorInfo().contains("\"" + table + "\" does not exist"), result.getErrorInfo());
        } finally {
            DB.execute(FI, "alter table " + table + "_away rename to " + table, new Object[0]);
        }
    }
}
