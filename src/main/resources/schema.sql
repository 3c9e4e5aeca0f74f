-- 许可证模块的数据库，可重复执行
CREATE DATABASE IF NOT EXISTS wxcrm_security;
USE wxcrm_security;

-- 导入的许可证
CREATE TABLE IF NOT EXISTS TB_LICENSES (
	id          VARCHAR(32) NOT NULL PRIMARY KEY,
	lic_part01  VARBINARY(128),
	lic_part02  VARBINARY(128),
	sign_part01 VARCHAR(1024),
	export_time DATE
);

-- 许可证与CRM实例、机构的绑定
CREATE TABLE IF NOT EXISTS TB_LICE_DCCRM (
	id      VARCHAR(32) NOT NULL PRIMARY KEY,
	crm_id  VARCHAR(64),
	lic_id  VARCHAR(32),
	org_id  VARCHAR(64)
);
