-- GAIA schema for MariaDB (10.11).
--
-- Column names are exactly the entity field names (camelCase), because MyBatis 3.0.5
-- auto-maps result columns to properties case-insensitively and has no
-- underscore-to-camel mapping. Every entity table has an auto-increment int `id`
-- (BaseEntity.id, held as a String in Java); inserts must fill it back through
-- useGeneratedKeys/keyProperty="id" (the code parses it right after the insert).
-- `key` (sys_captcha, sys_messages_queue) is a reserved word: quote it as `key` in SQL.
--
-- Loaded with the mysql/mariadb client (the procedure at the end uses DELIMITER).

SET NAMES utf8mb4;

-- ---------------------------------------------------------------------------
-- accounts, roles, groups, features, menus
-- ---------------------------------------------------------------------------

-- SysUsersEntity; status: 0 closed, 1 normal, 2 must set a new password
CREATE TABLE IF NOT EXISTS `sys_users` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`account` VARCHAR(64) NOT NULL,
	`passwd` VARCHAR(128) NULL,
	`name` VARCHAR(100) NULL,
	`status` INT NOT NULL DEFAULT 1,
	`staffId` INT NOT NULL DEFAULT 0,
	`orgId` INT NOT NULL DEFAULT 0,
	`phone` VARCHAR(32) NULL,
	`email` VARCHAR(128) NULL,
	`appId` VARCHAR(64) NULL,
	`appSecret` VARCHAR(128) NULL,
	`ext1` VARCHAR(255) NULL,
	`ext2` VARCHAR(255) NULL,
	`ext3` VARCHAR(255) NULL,
	`ext4` VARCHAR(255) NULL,
	`remark` VARCHAR(500) NULL,
	`stamp` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
	PRIMARY KEY (`id`),
	UNIQUE KEY `uk_sys_users_account` (`account`),
	KEY `ix_sys_users_staffId` (`staffId`),
	KEY `ix_sys_users_orgId` (`orgId`),
	KEY `ix_sys_users_appId` (`appId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- account list without passwords, usable as the system object "sys_users_view"
CREATE OR REPLACE VIEW `sys_users_view` AS
	SELECT `id`, `account`, `name`, `status`, `staffId`, `orgId`, `phone`, `email`,
	       `ext1`, `ext2`, `ext3`, `ext4`, `remark`, `stamp`
	FROM `sys_users`;

-- SysRolesEntity
CREATE TABLE IF NOT EXISTS `sys_roles` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`name` VARCHAR(100) NOT NULL,
	`code` VARCHAR(64) NULL,
	`remark` VARCHAR(500) NULL,
	`enabled` TINYINT(1) NOT NULL DEFAULT 1,
	`stamp` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
	PRIMARY KEY (`id`),
	UNIQUE KEY `uk_sys_roles_name` (`name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- users <-> roles (SysRolesService: SelectRolesByUserId, AssignUserToRole, UnassignUsersRoles)
CREATE TABLE IF NOT EXISTS `sys_user_roles` (
	`userId` INT NOT NULL,
	`roleId` INT NOT NULL,
	PRIMARY KEY (`userId`, `roleId`),
	KEY `ix_sys_user_roles_roleId` (`roleId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- groups (SysGroupsService; no entity class)
CREATE TABLE IF NOT EXISTS `sys_groups` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`name` VARCHAR(100) NOT NULL,
	`remark` VARCHAR(500) NULL,
	`stamp` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
	PRIMARY KEY (`id`),
	UNIQUE KEY `uk_sys_groups_name` (`name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- users <-> groups (AssignUserGroup, UnassignUserGroup, DoesGroupIncludeUser)
CREATE TABLE IF NOT EXISTS `sys_user_groups` (
	`groupId` INT NOT NULL,
	`userId` INT NOT NULL,
	PRIMARY KEY (`groupId`, `userId`),
	KEY `ix_sys_user_groups_userId` (`userId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- SysFeaturesEntity; category: filter | action | menu
CREATE TABLE IF NOT EXISTS `sys_features` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`module` VARCHAR(100) NULL,
	`category` VARCHAR(20) NULL,
	`name` VARCHAR(100) NULL,
	`code` VARCHAR(100) NULL,
	`expression` TEXT NULL,
	`enabled` TINYINT(1) NOT NULL DEFAULT 1,
	`remark` VARCHAR(500) NULL,
	`belongs` VARCHAR(100) NULL,
	`pluginId` VARCHAR(100) NULL,
	PRIMARY KEY (`id`),
	UNIQUE KEY `uk_sys_features_code` (`code`),
	KEY `ix_sys_features_module` (`module`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- roles <-> features (SelectFeaturesByRoleId, AssignRoleToFeatures, UnassignRolesFeatures)
CREATE TABLE IF NOT EXISTS `sys_role_features` (
	`roleId` INT NOT NULL,
	`featureId` INT NOT NULL,
	PRIMARY KEY (`roleId`, `featureId`),
	KEY `ix_sys_role_features_featureId` (`featureId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- SysMenusEntity (tree by pid; featureCode links a menu to sys_features.code)
CREATE TABLE IF NOT EXISTS `sys_menus` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`pid` INT NOT NULL DEFAULT 0,
	`name` VARCHAR(100) NULL,
	`url` VARCHAR(500) NULL,
	`icon` VARCHAR(200) NULL,
	`sort` INT NOT NULL DEFAULT 0,
	`belongs` VARCHAR(100) NULL,
	`pluginId` VARCHAR(100) NULL,
	`featureCode` VARCHAR(100) NULL,
	`enabled` TINYINT(1) NOT NULL DEFAULT 1,
	`remark` VARCHAR(500) NULL,
	PRIMARY KEY (`id`),
	KEY `ix_sys_menus_pid` (`pid`),
	KEY `ix_sys_menus_belongs` (`belongs`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- SysModulesEntity (name matches sys_features.module)
CREATE TABLE IF NOT EXISTS `sys_modules` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`name` VARCHAR(100) NOT NULL,
	`title` VARCHAR(200) NULL,
	`url` VARCHAR(500) NULL,
	`icon` VARCHAR(200) NULL,
	`sort` INT NOT NULL DEFAULT 0,
	`belongs` VARCHAR(100) NULL,
	`enabled` TINYINT(1) NOT NULL DEFAULT 1,
	`remark` VARCHAR(500) NULL,
	PRIMARY KEY (`id`),
	UNIQUE KEY `uk_sys_modules_name` (`name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- SysSystemsEntity (name matches sys_menus.belongs / sys_features.belongs)
CREATE TABLE IF NOT EXISTS `sys_systems` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`name` VARCHAR(100) NOT NULL,
	`title` VARCHAR(200) NULL,
	`url` VARCHAR(500) NULL,
	`icon` VARCHAR(200) NULL,
	`version` VARCHAR(50) NULL,
	`sort` INT NOT NULL DEFAULT 0,
	`enabled` TINYINT(1) NOT NULL DEFAULT 1,
	`remark` VARCHAR(500) NULL,
	PRIMARY KEY (`id`),
	UNIQUE KEY `uk_sys_systems_name` (`name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------
-- dictionaries
-- ---------------------------------------------------------------------------

-- SysCodeMngrEntity; expression is SQL with ${key} placeholders, or a JSON array
CREATE TABLE IF NOT EXISTS `sys_code_mngr` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`codeName` VARCHAR(100) NOT NULL,
	`expression` TEXT NULL,
	`valueField` VARCHAR(100) NULL,
	`displayField` VARCHAR(100) NULL,
	`spellField` VARCHAR(100) NULL,
	`sortField` VARCHAR(100) NULL,
	`cachable` TINYINT(1) NOT NULL DEFAULT 0,
	`cachingTime` INT NOT NULL DEFAULT 0,
	`enabled` TINYINT(1) NOT NULL DEFAULT 1,
	PRIMARY KEY (`id`),
	UNIQUE KEY `uk_sys_code_mngr_codeName` (`codeName`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- SysCodeDataEntity
CREATE TABLE IF NOT EXISTS `sys_code_data` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`catalog` VARCHAR(100) NOT NULL,
	`dataCode` VARCHAR(100) NOT NULL,
	`dataValue` VARCHAR(255) NULL,
	`shortValue` VARCHAR(100) NULL,
	`sort` INT NOT NULL DEFAULT 0,
	`seekKey` VARCHAR(100) NULL,
	`remark` VARCHAR(500) NULL,
	PRIMARY KEY (`id`),
	UNIQUE KEY `uk_sys_code_data_catalog_code` (`catalog`, `dataCode`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------
-- system objects (metadata that drives SystemObjectService)
-- ---------------------------------------------------------------------------

-- SysObjectsEntity; objectType: view | query | esindex | javabean | mongodb
CREATE TABLE IF NOT EXISTS `sys_objects` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`objectCode` VARCHAR(100) NOT NULL,
	`objectType` VARCHAR(20) NOT NULL DEFAULT 'view',
	`objectName` VARCHAR(200) NULL,
	`objectDesc` VARCHAR(1000) NULL,
	`systemObject` VARCHAR(500) NULL,
	`dbName` VARCHAR(100) NULL,
	`objectDefine` MEDIUMTEXT NULL,
	`enableNoLock` TINYINT(1) NOT NULL DEFAULT 0,
	`queryPanelScript` MEDIUMTEXT NULL,
	`replaceLookupField` TINYINT(1) NOT NULL DEFAULT 0,
	`dbVender` VARCHAR(20) NULL,
	`lastModified` VARCHAR(30) NULL,
	PRIMARY KEY (`id`),
	UNIQUE KEY `uk_sys_objects_objectCode` (`objectCode`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- SysObjectPropsEntity; translateAction: built-in (default) | after-built
CREATE TABLE IF NOT EXISTS `sys_object_props` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`objectId` INT NOT NULL,
	`propName` VARCHAR(100) NOT NULL,
	`fieldName` VARCHAR(500) NULL,
	`caption` VARCHAR(200) NULL,
	`dataType` VARCHAR(20) NULL,
	`pk` TINYINT(1) NOT NULL DEFAULT 0,
	`readOnly` TINYINT(1) NOT NULL DEFAULT 0,
	`visible` TINYINT(1) NOT NULL DEFAULT 1,
	`computeField` TINYINT(1) NOT NULL DEFAULT 0,
	`expression` TEXT NULL,
	`lookup` TINYINT(1) NOT NULL DEFAULT 0,
	`dictionaryName` VARCHAR(100) NULL,
	`lookupFieldName` VARCHAR(100) NULL,
	`translateAction` VARCHAR(20) NULL,
	`sortable` TINYINT(1) NOT NULL DEFAULT 0,
	`sortPosition` INT NOT NULL DEFAULT 0,
	`sortDirection` VARCHAR(4) NULL,
	`sort` INT NOT NULL DEFAULT 0,
	`summaryField` TINYINT(1) NOT NULL DEFAULT 0,
	`summaryExpression` VARCHAR(500) NULL,
	`groupExpression` VARCHAR(500) NULL,
	`controlParams` VARCHAR(2000) NULL,
	`nestedAlias` VARCHAR(100) NULL,
	PRIMARY KEY (`id`),
	KEY `ix_sys_object_props_objectId` (`objectId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- SysObjectQueryEntity; category: Simple | Advance
CREATE TABLE IF NOT EXISTS `sys_object_query` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`objectId` INT NOT NULL,
	`category` VARCHAR(20) NOT NULL DEFAULT 'Simple',
	`groupName` VARCHAR(100) NULL,
	`caption` VARCHAR(200) NULL,
	`fieldName` VARCHAR(500) NULL,
	`varName` VARCHAR(100) NOT NULL,
	`varOperator` VARCHAR(20) NULL,
	`varType` VARCHAR(20) NULL,
	`fnExpression` TEXT NULL,
	`ctrlArgument` VARCHAR(2000) NULL,
	`dictionaryName` VARCHAR(100) NULL,
	`defaultValue` VARCHAR(500) NULL,
	`sort` INT NOT NULL DEFAULT 0,
	`required` TINYINT(1) NOT NULL DEFAULT 0,
	`hidden` TINYINT(1) NOT NULL DEFAULT 0,
	`disabled` TINYINT(1) NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY `ix_sys_object_query_objectId` (`objectId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- SysObjectQueryGroupEntity; relations AND | OR (defaults in code: inner OR, between groups AND)
CREATE TABLE IF NOT EXISTS `sys_object_query_group` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`objectId` INT NOT NULL,
	`groupName` VARCHAR(100) NOT NULL,
	`groupInnerRelation` VARCHAR(10) NOT NULL DEFAULT 'OR',
	`groupRelation` VARCHAR(10) NOT NULL DEFAULT 'AND',
	PRIMARY KEY (`id`),
	KEY `ix_sys_object_query_group_objectId` (`objectId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- SysObjectNestedEntity (one per prop, linked by propId); varType: Field | Variable
CREATE TABLE IF NOT EXISTS `sys_object_nested` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`propId` INT NOT NULL,
	`sourceProp` VARCHAR(100) NULL,
	`targetObjectCode` VARCHAR(100) NULL,
	`targetVarName` VARCHAR(100) NULL,
	`varType` VARCHAR(20) NOT NULL DEFAULT 'Field',
	`varValue` VARCHAR(500) NULL,
	PRIMARY KEY (`id`),
	KEY `ix_sys_object_nested_propId` (`propId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- SummaryFieldSetting rows of SysObjectsEntity.summaryExpressions; type: Integer | Long | Double (default) | String
CREATE TABLE IF NOT EXISTS `sys_object_summary_fields` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`objectId` INT NOT NULL,
	`aliasName` VARCHAR(100) NOT NULL,
	`expression` VARCHAR(1000) NOT NULL,
	`groupField` VARCHAR(500) NULL,
	`type` VARCHAR(20) NULL,
	PRIMARY KEY (`id`),
	KEY `ix_sys_object_summary_fields_objectId` (`objectId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------
-- organizations
-- ---------------------------------------------------------------------------

-- SysOrganizationsEntity; ids normally come from the sequence seq_sys_organizations
-- (SysOrganizationServlet.getNewId); state 1 valid, 0 deleted
CREATE TABLE IF NOT EXISTS `sys_organizations` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`pid` INT NOT NULL DEFAULT 0,
	`code` VARCHAR(64) NULL,
	`name` VARCHAR(200) NULL,
	`shortName` VARCHAR(100) NULL,
	`sort` INT NOT NULL DEFAULT 0,
	`state` INT NOT NULL DEFAULT 1,
	`remark` VARCHAR(500) NULL,
	PRIMARY KEY (`id`),
	KEY `ix_sys_organizations_pid` (`pid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- SysOrgAttributesEntity; attrName: isCompany | isDepartment | isGroup
CREATE TABLE IF NOT EXISTS `sys_org_attributes` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`orgId` INT NOT NULL,
	`attrName` VARCHAR(100) NOT NULL,
	`attrValue` VARCHAR(500) NULL,
	PRIMARY KEY (`id`),
	KEY `ix_sys_org_attributes_orgId` (`orgId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------
-- versions, attachments
-- ---------------------------------------------------------------------------

-- SysVersionMngrEntity
CREATE TABLE IF NOT EXISTS `sys_version_mngr` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`appName` VARCHAR(100) NOT NULL,
	`version` VARCHAR(50) NULL,
	`releaseDesc` TEXT NULL,
	`publishDate` VARCHAR(30) NULL,
	`activeVersion` TINYINT(1) NOT NULL DEFAULT 0,
	`stamp` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
	PRIMARY KEY (`id`),
	KEY `ix_sys_version_mngr_appName` (`appName`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- TempAttachmentsEntity
CREATE TABLE IF NOT EXISTS `temp_attachments` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`name` VARCHAR(255) NULL,
	`size` BIGINT NOT NULL DEFAULT 0,
	`fileType` VARCHAR(100) NULL,
	`clientIp` VARCHAR(64) NULL,
	`stamp` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
	`reserveTimes` INT NOT NULL DEFAULT 0,
	`content` LONGBLOB NULL,
	PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- SysCommAttachmentEntity (file stored under the upload path at relativeName)
CREATE TABLE IF NOT EXISTS `sys_comm_attachment` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`orgName` VARCHAR(255) NULL,
	`relativeName` VARCHAR(500) NULL,
	`fileType` VARCHAR(100) NULL,
	`fileSize` BIGINT NOT NULL DEFAULT 0,
	`source` VARCHAR(100) NULL,
	`sourceRef` VARCHAR(100) NULL,
	`userId` INT NOT NULL DEFAULT 0,
	`stamp` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
	PRIMARY KEY (`id`),
	KEY `ix_sys_comm_attachment_source` (`source`, `sourceRef`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------
-- messages
-- ---------------------------------------------------------------------------

-- SysMessagesEntity
CREATE TABLE IF NOT EXISTS `sys_messages` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`title` VARCHAR(200) NULL,
	`message` TEXT NULL,
	`body` TEXT NULL,
	`lifetime` INT NOT NULL DEFAULT -1,
	`priority` INT NOT NULL DEFAULT 0,
	`category` INT NOT NULL DEFAULT 0,
	`action` VARCHAR(500) NULL,
	`source` VARCHAR(100) NULL,
	`sourceRef` VARCHAR(100) NULL,
	`sender` INT NOT NULL DEFAULT 0,
	`stamp` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
	PRIMARY KEY (`id`),
	KEY `ix_sys_messages_source` (`source`, `sourceRef`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- SysMessagesReceiversEntity; state 0 unread, 1 read
CREATE TABLE IF NOT EXISTS `sys_messages_receivers` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`messageId` INT NOT NULL,
	`receiverId` INT NOT NULL,
	`state` INT NOT NULL DEFAULT 0,
	`readTime` DATETIME NULL,
	PRIMARY KEY (`id`),
	KEY `ix_sys_messages_receivers_messageId` (`messageId`),
	KEY `ix_sys_messages_receivers_receiver` (`receiverId`, `state`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- SysMessagesAttachmentsEntity
CREATE TABLE IF NOT EXISTS `sys_messages_attachments` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`messageId` INT NOT NULL,
	`name` VARCHAR(255) NULL,
	`fileType` VARCHAR(100) NULL,
	`relativeName` VARCHAR(500) NULL,
	`fileSize` BIGINT NOT NULL DEFAULT 0,
	PRIMARY KEY (`id`),
	KEY `ix_sys_messages_attachments_messageId` (`messageId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- SysMessageQueueEntity (table named by MessageServlet: sys_messages_queue); state 0 pending
CREATE TABLE IF NOT EXISTS `sys_messages_queue` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`content` TEXT NULL,
	`key` VARCHAR(64) NULL,
	`receiver` VARCHAR(64) NULL,
	`source` VARCHAR(200) NULL,
	`state` INT NOT NULL DEFAULT 0,
	`stamp` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
	PRIMARY KEY (`id`),
	KEY `ix_sys_messages_queue_state` (`state`, `receiver`),
	KEY `ix_sys_messages_queue_key` (`key`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- SysJobsEntity (events of a queued message)
CREATE TABLE IF NOT EXISTS `sys_jobs` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`messageId` INT NULL,
	`jobType` VARCHAR(50) NULL,
	`target` VARCHAR(500) NULL,
	`state` INT NOT NULL DEFAULT 0,
	`retries` INT NOT NULL DEFAULT 0,
	`remark` VARCHAR(1000) NULL,
	`stamp` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
	PRIMARY KEY (`id`),
	KEY `ix_sys_jobs_messageId` (`messageId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------
-- export jobs, logs, crash reports
-- ---------------------------------------------------------------------------

-- SysExportJobsEntity; state: 0 Start, 1 Running, 2 OK, 3 Error (SysExportJobsEntity.State)
CREATE TABLE IF NOT EXISTS `sys_export_jobs` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`jobId` VARCHAR(64) NOT NULL,
	`userId` INT NOT NULL DEFAULT 0,
	`fileName` VARCHAR(255) NULL,
	`state` INT NOT NULL DEFAULT 0,
	`startTime` DATETIME NULL,
	`endTime` DATETIME NULL,
	`progress` FLOAT NOT NULL DEFAULT 0,
	`remark` VARCHAR(2000) NULL,
	`exportCondition` TEXT NULL,
	`mailBox` VARCHAR(255) NULL,
	PRIMARY KEY (`id`),
	KEY `ix_sys_export_jobs_jobId` (`jobId`, `userId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- SysLogsEntity (lengths follow the cuts in SysLogsService.writeLog)
CREATE TABLE IF NOT EXISTS `sys_logs` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`userId` INT NOT NULL DEFAULT 0,
	`category` VARCHAR(50) NULL,
	`description` VARCHAR(2000) NULL,
	`reserve1` VARCHAR(20) NULL,
	`reserve2` VARCHAR(40) NULL,
	`reserve3` VARCHAR(60) NULL,
	`reserve4` VARCHAR(230) NULL,
	`stamp` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
	PRIMARY KEY (`id`),
	KEY `ix_sys_logs_userId` (`userId`),
	KEY `ix_sys_logs_stamp` (`stamp`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- SysCrashReportEntity
CREATE TABLE IF NOT EXISTS `sys_crash_report` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`appName` VARCHAR(100) NULL,
	`appVersion` VARCHAR(50) NULL,
	`deviceType` VARCHAR(50) NULL,
	`deviceModel` VARCHAR(100) NULL,
	`osVersion` VARCHAR(50) NULL,
	`userId` INT NOT NULL DEFAULT 0,
	`account` VARCHAR(64) NULL,
	`report` MEDIUMTEXT NULL,
	`stamp` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
	PRIMARY KEY (`id`),
	KEY `ix_sys_crash_report_stamp` (`stamp`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------
-- sessions, login guard, captcha
-- ---------------------------------------------------------------------------

-- SysSessionsEntity (single sign-on sessions)
CREATE TABLE IF NOT EXISTS `sys_sessions` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`sessionId` VARCHAR(64) NOT NULL,
	`account` VARCHAR(64) NULL,
	`clientIP` VARCHAR(64) NULL,
	`timeOut` INT NOT NULL DEFAULT 0,
	`createTime` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
	`lastAccess` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
	PRIMARY KEY (`id`),
	UNIQUE KEY `uk_sys_sessions_sessionId` (`sessionId`),
	KEY `ix_sys_sessions_account` (`account`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- SysMutexSessionEntity; state 1 active, 0 kicked out / logged out
CREATE TABLE IF NOT EXISTS `sys_mutex_session` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`account` VARCHAR(64) NOT NULL,
	`sessionId` VARCHAR(64) NULL,
	`clientIP` VARCHAR(64) NULL,
	`remark` VARCHAR(200) NULL,
	`state` INT NOT NULL DEFAULT 1,
	`stamp` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
	PRIMARY KEY (`id`),
	KEY `ix_sys_mutex_session_account` (`account`, `state`),
	KEY `ix_sys_mutex_session_sessionId` (`sessionId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- SysAuthFailedWarningLineEntity (one row per failed login)
CREATE TABLE IF NOT EXISTS `sys_auth_failed_warning_line` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`account` VARCHAR(64) NOT NULL,
	`clientIp` VARCHAR(64) NULL,
	`stamp` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
	PRIMARY KEY (`id`),
	KEY `ix_sys_auth_failed_warning_line_account` (`account`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- SysCaptchaEntity (captcha is the JSON of the captcha object, captchaClass its class)
CREATE TABLE IF NOT EXISTS `sys_captcha` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`key` VARCHAR(128) NOT NULL,
	`captcha` MEDIUMTEXT NULL,
	`captchaClass` VARCHAR(255) NULL,
	`stamp` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
	PRIMARY KEY (`id`),
	UNIQUE KEY `uk_sys_captcha_key` (`key`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------
-- environment, users' devices, fingerprints, profiles
-- ---------------------------------------------------------------------------

-- SysEnvironmentsEntity (e.g. auth.failed.chance, sys.session.timeout)
CREATE TABLE IF NOT EXISTS `sys_environments` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`varName` VARCHAR(100) NOT NULL,
	`varValue` VARCHAR(2000) NULL,
	`remark` VARCHAR(500) NULL,
	PRIMARY KEY (`id`),
	UNIQUE KEY `uk_sys_environments_varName` (`varName`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- SysUserDevicesEntity; deviceType: iOS | Android
CREATE TABLE IF NOT EXISTS `sys_user_devices` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`userId` INT NOT NULL,
	`deviceToken` VARCHAR(255) NOT NULL,
	`deviceType` VARCHAR(20) NULL,
	`project` VARCHAR(100) NULL,
	`stamp` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
	PRIMARY KEY (`id`),
	KEY `ix_sys_user_devices_user` (`userId`, `deviceToken`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- SysUserFingerprintEntity
CREATE TABLE IF NOT EXISTS `sys_user_fingerprint` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`userId` INT NULL,
	`name` VARCHAR(100) NULL,
	`fingerPrint` MEDIUMBLOB NULL,
	`stamp` DATETIME NULL DEFAULT CURRENT_TIMESTAMP,
	PRIMARY KEY (`id`),
	KEY `ix_sys_user_fingerprint_userId` (`userId`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- SysUserProfileEntity (one value per user and key)
CREATE TABLE IF NOT EXISTS `sys_user_profile` (
	`id` INT NOT NULL AUTO_INCREMENT,
	`userId` INT NULL,
	`keyName` VARCHAR(100) NOT NULL,
	`keyValue` TEXT NULL,
	PRIMARY KEY (`id`),
	UNIQUE KEY `uk_sys_user_profile_user_key` (`userId`, `keyName`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------
-- sequences: GetSequenceNextValue{seqName, autoAppend, OUT returnVal}
-- (SysObjectsHelper.getSequenceValue, e.g. seq_sys_organizations).
-- MyISAM on purpose: the increment must survive the rollback MyBatis/the pool does
-- when the session that called the procedure is closed without a commit.
-- ---------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS `sys_sequences` (
	`seqName` VARCHAR(100) NOT NULL,
	`currentValue` INT NOT NULL DEFAULT 0,
	PRIMARY KEY (`seqName`)
) ENGINE=MyISAM DEFAULT CHARSET=utf8mb4;

-- adds autoAppend (default 1) to the sequence, creating it at 0 when missing,
-- and returns the new value in returnVal
DELIMITER //
CREATE OR REPLACE PROCEDURE `GetSequenceNextValue`(IN p_seqName VARCHAR(100), IN p_autoAppend INT, OUT p_returnVal INT)
BEGIN
	DECLARE v_step INT DEFAULT IFNULL(p_autoAppend, 1);
	IF v_step <= 0 THEN
		SET v_step = 1;
	END IF;
	INSERT INTO `sys_sequences` (`seqName`, `currentValue`) VALUES (p_seqName, LAST_INSERT_ID(v_step))
		ON DUPLICATE KEY UPDATE `currentValue` = LAST_INSERT_ID(`currentValue` + v_step);
	SET p_returnVal = LAST_INSERT_ID();
END //
DELIMITER ;
