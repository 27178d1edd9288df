/*
 * Stand-in for the host platform's kd.bos.service.upgrade.IUpgradeService: the upgrade framework
 * creates each plug-in that implements it and calls it before the upgrade's SQL runs.
 */
package kd.bos.service.upgrade;

public interface IUpgradeService {
    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
