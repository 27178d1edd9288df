-- Tables of the reimbursement hub that the upgrade plug-ins read and write, with only the columns they use.
create table if not exists t_dhc_billaccessed (fid bigint primary key, fnumber varchar(100), faccessedbill varchar(100), faccessedbillnew varchar(100));
create table if not exists t_dhc_billidentry (fentryid bigint primary key, fbill varchar(100), fbillaccessed bigint);
create table if not exists t_dhc_datainitrecord (fid bigint primary key, fbillid varchar(100), fbillaccessed bigint);
create table if not exists t_dhc_billdatainit (fid bigint primary key, fbillid varchar(100), fbillaccessed bigint);
create table if not exists t_dhc_exceptionrecord (fid bigint primary key, fbilltype varchar(100), fbillaccessed bigint);
create table if not exists t_dhc_mybilllist (fid bigint primary key, fbillid bigint, fbillnew varchar(100), fbillaccessed bigint, fbillkind bigint);
create table if not exists t_dhc_operation (fid bigint primary key, fbindbill bigint, fentity varchar(100));
create table if not exists t_dhc_operationentry (fid bigint, fentryid bigint primary key, fseq int, fbillaccessed bigint);
create table if not exists t_dhc_billsubject (fid bigint primary key, fcreatetime timestamp, fmodifierid bigint, fenable varchar(10),
    fbillname varchar(200), fremark varchar(500), fmodifytime timestamp, fmasterid bigint, fbillnumber varchar(100),
    fstatus varchar(10), fcreatorid bigint, fnumber varchar(100));
create table if not exists t_dhc_billsubject_l (fpkid varchar(50) primary key, fid bigint, flocaleid varchar(20), fname varchar(200));
create table if not exists t_dhc_subjectentry (fid bigint, fentryid bigint primary key, fseq int, fposttext varchar(500),
    frulefieldid varchar(100), fmark varchar(100), fpretext varchar(500));
create table if not exists t_dhc_subjectentry_l (fpkid varchar(50) primary key, fentryid bigint, flocaleid varchar(20),
    fpretext varchar(500), fposttext varchar(500));
create table if not exists t_dhc_billmapping (fid bigint primary key, fbillname varchar(200), fbillnumber varchar(100),
    fname varchar(200), fnumber varchar(100), fmappingtype varchar(50), fcusattribute varchar(100), fmappingname varchar(200),
    fmappingnumber varchar(100), ftag varchar(100), fstatus varchar(10), fcreatorid bigint, fmodifierid bigint,
    fmasterid bigint, fenable varchar(10), fsequence int, fbill bigint);
create table if not exists t_dhc_billmapping_l (fpkid varchar(50) primary key, fid bigint, flocaleid varchar(20), fname varchar(200),
    fbillname varchar(200), fmappingname varchar(200));
