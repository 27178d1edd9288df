-- Stand-in for the host's tables that the plug-ins read: other modules' bills, the platform's
-- metadata and the sequence behind DBServiceHelper's ids. Only the columns the plug-ins use.
create table if not exists t_er_dailyapplybill (fid bigint primary key, fbizitem bigint);
create table if not exists t_er_dailyreimbursebill (fid bigint primary key);
create table if not exists t_er_dailyreimbursebill_a (fid bigint, fbizitem bigint);
create table if not exists t_er_pubreimbill (fid bigint primary key);
create table if not exists t_er_pubreimbill_a (fid bigint, fbizitem bigint);
create table if not exists t_fr_glrrecbill (fid bigint primary key, frequestbilltype varchar(50));
create table if not exists t_fr_glrpaybill (fid bigint primary key, frequestbilltype varchar(50));
create table if not exists t_tk_tallyapplybill (fid bigint primary key, frequestbilltype varchar(50));
create table if not exists T_META_MAINENTITYINFO (fid varchar(100) primary key, fdentityid varchar(100));
-- Starts far above hand-made ids and below the product's preset ids.
create sequence if not exists t_bos_idgen start with 100000000000000000;
