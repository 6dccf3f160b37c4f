-- The tests' rows, over db/seed.sql: WebTestBase loads this file before the webapp starts, in each test JVM (each
-- section first deletes its id range).

-- Organisations, menus, modules and user profiles (ids 500..599).
-- A three-level organisation tree (500 > 501 > 502/503, 500 > 504) with its attributes; menus and modules that
-- follow the user's roles/features: admin (role 1: sys.*) sees the system menus, orgclerk / clerk123 (user 500,
-- role 500: office.menus) the office menus. seq_sys_organizations (db/seed.sql) starts above these ids.
DELETE FROM sys_user_roles WHERE userId BETWEEN 500 AND 599 OR roleId BETWEEN 500 AND 599;
DELETE FROM sys_role_features WHERE roleId BETWEEN 500 AND 599 OR featureId BETWEEN 500 AND 599;
DELETE FROM sys_users WHERE id BETWEEN 500 AND 599;
DELETE FROM sys_roles WHERE id BETWEEN 500 AND 599;
DELETE FROM sys_features WHERE id BETWEEN 500 AND 599;
DELETE FROM sys_menus WHERE id BETWEEN 500 AND 599;
DELETE FROM sys_modules WHERE id BETWEEN 500 AND 599;
DELETE FROM sys_org_attributes WHERE id BETWEEN 500 AND 599;
DELETE FROM sys_organizations WHERE id BETWEEN 500 AND 599;

INSERT INTO sys_users (id, account, passwd, name, status, orgId) VALUES
	(500, 'orgclerk', 'ad4ac7fa40b0af2bae7374c57173f26c', '销售部文员', 1, 502);
INSERT INTO sys_roles (id, name, code, remark) VALUES (500, 'clerks', 'clerk', '办公文员');
INSERT INTO sys_user_roles (userId, roleId) VALUES (500, 500);
INSERT INTO sys_features (id, module, category, name, code, enabled) VALUES
	(500, 'office', 'menu', '办公', 'office.menus', 1);
INSERT INTO sys_role_features (roleId, featureId) VALUES (500, 500);

INSERT INTO sys_modules (id, name, title, url, sort, belongs) VALUES
	(500, 'system', '系统管理', 'system/index.html', 1, 'gaia'),
	(501, 'office', '办公', 'office/index.html', 2, 'gaia');

INSERT INTO sys_menus (id, pid, name, url, sort, belongs, pluginId, featureCode) VALUES
	(500, 0, '系统管理', NULL, 1, 'gaia', NULL, 'sys.console'),
	(501, 500, '组织机构', 'system/org.html', 1, 'gaia', NULL, 'sys.objects'),
	(502, 500, '系统对象', 'system/objects.html', 2, 'gaia', NULL, 'sys.objects'),
	(510, 0, '办公', NULL, 2, 'gaia', NULL, 'office.menus'),
	(511, 510, '通知公告', 'office/notice.html', 1, 'gaia', 'notice', 'office.menus'),
	(512, 510, '日程', 'office/calendar.html', 2, 'gaia', NULL, 'office.menus'),
	(520, 0, '报表', 'report/index.html', 1, 'report', NULL, 'sys.console');

INSERT INTO sys_organizations (id, pid, code, name, shortName, sort, state) VALUES
	(500, 0, 'HQ', '总公司', '总部', 1, 1),
	(501, 500, 'HQ-E', '华东分公司', '华东', 1, 1),
	(502, 501, 'HQ-E-S', '华东销售部', '销售', 1, 1),
	(503, 501, 'HQ-E-F', '华东财务部', '财务', 2, 1),
	(504, 500, 'HQ-A', '行政部', '行政', 2, 1);
INSERT INTO sys_org_attributes (id, orgId, attrName, attrValue) VALUES
	(500, 500, 'isCompany', '1'),
	(501, 501, 'isCompany', '1'),
	(502, 502, 'isDepartment', '1'),
	(503, 503, 'isDepartment', '1'),
	(504, 504, 'isDepartment', '1');

-- ---------------------------------------------------------------------------
-- Users, roles, groups, features, devices, fingerprints (ids 100..199); SysUsersServlet's default list runs
-- "sys_users_view" (db/seed.sql).
-- Passwords are MD5 as password.encryption says: alice/alice123, bob/bob123, ... <name>123.
-- ---------------------------------------------------------------------------
DELETE FROM sys_user_roles WHERE userId BETWEEN 100 AND 199 OR roleId BETWEEN 100 AND 199;
DELETE FROM sys_role_features WHERE roleId BETWEEN 100 AND 199 OR featureId BETWEEN 100 AND 199;
DELETE FROM sys_user_groups WHERE groupId BETWEEN 100 AND 199 OR userId BETWEEN 100 AND 199;
DELETE FROM sys_users WHERE id BETWEEN 100 AND 199;
DELETE FROM sys_roles WHERE id BETWEEN 100 AND 199;
DELETE FROM sys_features WHERE id BETWEEN 100 AND 199;
DELETE FROM sys_groups WHERE id BETWEEN 100 AND 199;
DELETE FROM sys_user_devices WHERE id BETWEEN 100 AND 199;
DELETE FROM sys_user_fingerprint WHERE id BETWEEN 100 AND 199;
DELETE FROM sys_modules WHERE id BETWEEN 100 AND 199;

INSERT INTO sys_users (id, account, passwd, name, status, staffId, phone, email) VALUES
	(100, 'alice', MD5('alice123'), 'Alice', 1, 6001, '13800000100', 'alice@example.com'),
	(101, 'bob', MD5('bob123'), 'Bob', 1, 6001, '13800000101', 'bob@example.com'),
	(102, 'carol', MD5('carol123'), 'Carol', 1, 6002, '13800000102', NULL),
	(103, 'dave', MD5('dave123'), 'Dave', 1, 6003, NULL, NULL),
	(104, 'erin', MD5('erin123'), 'Erin', 1, 6004, NULL, NULL),
	(105, 'frank', MD5('frank123'), 'Frank', 1, 6005, NULL, NULL),
	(106, 'gina', MD5('gina123'), 'Gina', 1, 6006, NULL, NULL);

INSERT INTO sys_roles (id, name, code, remark) VALUES
	(100, 'editors', 'edit', '编辑'),
	(101, 'viewers', 'view', '查看');
INSERT INTO sys_features (id, module, category, name, code, enabled) VALUES
	(100, 'docs', 'action', '编辑', 'docs.edit', 1),
	(101, 'docs', 'action', '查看', 'docs.view', 1),
	(102, 'docs', 'menu', '已停用', 'docs.off', 0);
INSERT INTO sys_role_features (roleId, featureId) VALUES (100, 100), (100, 101), (100, 102), (101, 101);
-- the module of features docs.* (a client plugin in getUserPluginXML)
INSERT INTO sys_modules (id, name, title, url, sort, belongs) VALUES (100, 'docs', '文档模块', 'docs/index.html', 9, 'gaia');
INSERT INTO sys_user_roles (userId, roleId) VALUES (100, 100), (101, 100), (102, 101), (103, 101);

INSERT INTO sys_groups (id, name, remark) VALUES
	(100, 'team-a', 'A组'),
	(101, 'team-b', 'B组'),
	(102, 'team-c', 'C组'),
	(103, 'team-d', 'D组');
INSERT INTO sys_user_groups (groupId, userId) VALUES (100, 100), (100, 101), (101, 102);

INSERT INTO sys_user_devices (id, userId, deviceToken, deviceType, project) VALUES
	(100, 103, 'token-1', 'iOS', 'gaia'),
	(101, 103, 'token-2', 'Android', 'crm'),
	(102, 100, 'token-3', 'Android', 'gaia');
INSERT INTO sys_user_fingerprint (id, userId, name, fingerPrint) VALUES (100, 103, '右手食指', 'FP-103');

-- ---------------------------------------------------------------------------
-- Data views (ids 600..699).
-- "attachments": a view over sys_comm_attachment (rows 600..604) whose fileType is translated with the
-- literal-JSON dictionary "file_type" (after-built); paged by id, queried by source (=) and orgName (like).
-- "groovy_squares": a view whose rows the Groovy script in objectDefine computes (DataProviderInGroovy,
-- named in the tests' WEB-INF/test/dataview/template.properties).
-- ---------------------------------------------------------------------------
DELETE FROM sys_object_props WHERE objectId BETWEEN 600 AND 699;
DELETE FROM sys_object_query WHERE objectId BETWEEN 600 AND 699;
DELETE FROM sys_objects WHERE id BETWEEN 600 AND 699;
DELETE FROM sys_code_mngr WHERE id BETWEEN 600 AND 699;
DELETE FROM sys_comm_attachment WHERE id BETWEEN 600 AND 699;

INSERT INTO sys_code_mngr (id, codeName, expression, valueField, displayField, enabled) VALUES
	(600, 'file_type', '[{"key":"txt","name":"文本文件"},{"key":"png","name":"图片"},{"key":"xlsx","name":"电子表格"}]', 'key', 'name', 1);

INSERT INTO sys_comm_attachment (id, orgName, relativeName, fileType, fileSize, source, sourceRef, userId) VALUES
	(600, '合同.txt', 'attachments/600.txt', 'txt', 10, 'dataview-seed', 'c1', 1),
	(601, '照片.png', 'attachments/601.png', 'png', 2048, 'dataview-seed', 'c1', 1),
	(602, '报价.xlsx', 'attachments/602.xlsx', 'xlsx', 4096, 'dataview-seed', 'c2', 1),
	(603, '说明.txt', 'attachments/603.txt', 'txt', 20, 'dataview-seed', 'c2', 1),
	(604, '合同附件.png', 'attachments/604.png', 'png', 1024, 'dataview-other', 'c3', 1);

INSERT INTO sys_objects (id, objectCode, objectType, objectName, objectDesc, systemObject, objectDefine, dbVender) VALUES
	(600, 'attachments', 'view', '附件', '通用附件列表', 'sys_comm_attachment', NULL, 'mysql'),
	(601, 'groovy_squares', 'view', '平方表', 'Groovy计算的数据', NULL,
		'def n = (request.getParameter(''n'') ?: ''3'') as int\n(1..n).collect { [no: it, square: it * it] }', 'mysql');
INSERT INTO sys_object_props (id, objectId, propName, fieldName, caption, dataType, pk, visible, lookup, dictionaryName, lookupFieldName, translateAction, sortable, sortPosition, sortDirection, sort) VALUES
	(600, 600, 'id', 'id', '编号', 'INT', 1, 1, 0, NULL, NULL, NULL, 1, 1, 'ASC', 1),
	(601, 600, 'orgName', 'orgName', '文件名', 'STRING', 0, 1, 0, NULL, NULL, NULL, 0, 0, NULL, 2),
	(602, 600, 'fileType', 'fileType', '类型', 'STRING', 0, 1, 1, 'file_type', 'fileTypeName', 'after-built', 0, 0, NULL, 3),
	(603, 600, 'fileSize', 'fileSize', '大小', 'LONG', 0, 1, 0, NULL, NULL, NULL, 0, 0, NULL, 4),
	(604, 600, 'source', 'source', '来源', 'STRING', 0, 1, 0, NULL, NULL, NULL, 0, 0, NULL, 5);
INSERT INTO sys_object_query (id, objectId, category, groupName, caption, fieldName, varName, varOperator, sort) VALUES
	(600, 600, 'Simple', NULL, '来源', 'source', 'source', '=', 1),
	(601, 600, 'Simple', 'name', '文件名', 'orgName', 'orgName', 'like', 2);

-- Dictionaries (ids 300..399). city is an SQL dictionary over sys_code_data (its ${catalog} placeholder comes from the
-- request; the spell field is the Chinese name, so each entry's seek is its pinyin head letters); cached for 2 seconds.
-- gender is a literal JSON array.
DELETE FROM sys_code_data WHERE id BETWEEN 300 AND 399;
DELETE FROM sys_code_mngr WHERE id BETWEEN 300 AND 399;
INSERT INTO sys_code_data (id, catalog, dataCode, dataValue, shortValue, sort, seekKey) VALUES
	(300, 'city', 'BJ', '北京', '京', 1, 'bj'),
	(301, 'city', 'SH', '上海', '沪', 2, 'sh'),
	(302, 'city', 'GZ', '广州', '穗', 3, 'gz');
INSERT INTO sys_code_mngr (id, codeName, expression, valueField, displayField, spellField, sortField, cachable, cachingTime, enabled) VALUES
	(300, 'city', 'select dataCode, dataValue, shortValue, sort from sys_code_data where catalog = ''${catalog}'' order by sort',
		'dataCode', 'dataValue', 'dataValue', 'sort', 1, 2, 1),
	(301, 'gender', '[{"key":"M","name":"男","sort":"1"},{"key":"F","name":"女","sort":"2"}]', NULL, NULL, NULL, NULL, 0, 0, 1);

-- ---------------------------------------------------------------------------
-- Messages and push (ids 400..499). A second user besides admin, so that messages, the message queue
-- and devices are seen by two users. Password MD5 as password.encryption says: mary/mary123.
-- ---------------------------------------------------------------------------
DELETE FROM sys_user_devices WHERE userId BETWEEN 400 AND 499;
DELETE FROM sys_users WHERE id BETWEEN 400 AND 499;
INSERT INTO sys_users (id, account, passwd, name, status) VALUES
	(400, 'mary', MD5('mary123'), 'Mary', 1);

-- ---------------------------------------------------------------------------
-- System objects (ids 200..299) of each type the jobs use, and the rows they read:
--   test_crash_reports (view over sys_crash_report: where/in/date/like conditions, a query group, summaries, DATE/DATETIME),
--   test_objects (view over sys_objects; objectCode has a nested query of test_object_props),
--   test_object_props (query over sys_objects + sys_object_props), test_statements (javabean: MappedStatementsQuery),
--   test_events (mongodb, collection gaia.test_events), test_es_docs (esindex on the search stand-in, default port 9201).
-- Crash reports, code data, a dictionary definition and systems for CommonEntityServlet.
-- ---------------------------------------------------------------------------
DELETE FROM sys_object_nested WHERE id BETWEEN 200 AND 299 OR propId BETWEEN 200 AND 299;
DELETE FROM sys_object_summary_fields WHERE id BETWEEN 200 AND 299 OR objectId BETWEEN 200 AND 299;
DELETE FROM sys_object_query_group WHERE id BETWEEN 200 AND 299 OR objectId BETWEEN 200 AND 299;
DELETE FROM sys_object_query WHERE id BETWEEN 200 AND 299 OR objectId BETWEEN 200 AND 299;
DELETE FROM sys_object_props WHERE id BETWEEN 200 AND 299 OR objectId BETWEEN 200 AND 299;
DELETE FROM sys_objects WHERE id BETWEEN 200 AND 299;
DELETE FROM sys_crash_report WHERE id BETWEEN 200 AND 299;
DELETE FROM sys_code_data WHERE id BETWEEN 200 AND 299;
DELETE FROM sys_code_mngr WHERE id BETWEEN 200 AND 299;
DELETE FROM sys_systems WHERE id BETWEEN 200 AND 299;

INSERT INTO sys_objects (id, objectCode, objectType, objectName, systemObject, dbName, objectDefine, dbVender) VALUES
	(200, 'test_crash_reports', 'view', '崩溃报告', 'sys_crash_report', NULL, NULL, 'mysql'),
	(201, 'test_objects', 'view', '系统对象', 'sys_objects', NULL, NULL, 'mysql'),
	(202, 'test_object_props', 'query', '系统对象属性', NULL, NULL,
		'SELECT p.id, o.objectCode, p.propName, p.caption, p.dataType, p.sort FROM sys_object_props p JOIN sys_objects o ON o.id = p.objectId', 'mysql'),
	(203, 'test_statements', 'javabean', 'GAIA.biz的语句', 'com.jalrelia.gaia.biz.beans.MappedStatementsQuery', NULL, NULL, NULL),
	(204, 'test_events', 'mongodb', '事件（MongoDB）', 'test_events', 'gaia', NULL, NULL),
	(205, 'test_es_docs', 'esindex', '文档索引', 'http://127.0.0.1:9201', NULL, NULL, NULL);

INSERT INTO sys_object_props (id, objectId, propName, fieldName, caption, dataType, pk, visible, computeField, expression,
		sortable, sortPosition, sortDirection, sort, summaryField, summaryExpression, nestedAlias) VALUES
	(200, 200, 'id', 'id', '编号', 'INT', 1, 1, 0, NULL, 0, 0, NULL, 1, 0, NULL, NULL),
	(201, 200, 'appName', 'appName', '应用', 'STRING', 0, 1, 0, NULL, 0, 0, NULL, 2, 0, NULL, NULL),
	(202, 200, 'appVersion', 'appVersion', '版本', 'STRING', 0, 1, 0, NULL, 0, 0, NULL, 3, 0, NULL, NULL),
	(203, 200, 'deviceType', 'deviceType', '设备', 'STRING', 0, 1, 0, NULL, 0, 0, NULL, 4, 0, NULL, NULL),
	(204, 200, 'account', 'account', '账号', 'STRING', 0, 1, 0, NULL, 0, 0, NULL, 5, 0, NULL, NULL),
	(205, 200, 'userId', 'userId', '用户', 'INT', 0, 0, 0, NULL, 0, 0, NULL, 6, 1, 'COUNT(DISTINCT userId)', NULL),
	(206, 200, 'stamp', 'stamp', '时间', 'DATETIME', 0, 1, 0, NULL, 1, 1, 'DESC', 7, 0, NULL, NULL),
	(207, 200, 'day', 'day', '日期', 'DATE', 0, 1, 1, 'date(stamp)', 0, 0, NULL, 8, 0, NULL, NULL),
	(208, 200, 'report', 'report', '报告', 'STRING', 0, 0, 0, NULL, 0, 0, NULL, 9, 0, NULL, NULL),
	(210, 201, 'id', 'id', '编号', 'INT', 1, 1, 0, NULL, 1, 1, 'ASC', 1, 0, NULL, NULL),
	(211, 201, 'objectCode', 'objectCode', '代码', 'STRING', 0, 1, 0, NULL, 0, 0, NULL, 2, 0, NULL, 'props'),
	(212, 201, 'objectType', 'objectType', '类型', 'STRING', 0, 1, 0, NULL, 0, 0, NULL, 3, 0, NULL, NULL),
	(213, 201, 'objectName', 'objectName', '名称', 'STRING', 0, 1, 0, NULL, 0, 0, NULL, 4, 0, NULL, NULL),
	(220, 202, 'id', 'id', '编号', 'INT', 1, 1, 0, NULL, 0, 0, NULL, 1, 0, NULL, NULL),
	(221, 202, 'objectCode', 'objectCode', '对象', 'STRING', 0, 1, 0, NULL, 0, 0, NULL, 2, 0, NULL, NULL),
	(222, 202, 'propName', 'propName', '属性', 'STRING', 0, 1, 0, NULL, 0, 0, NULL, 3, 0, NULL, NULL),
	(223, 202, 'caption', 'caption', '标题', 'STRING', 0, 1, 0, NULL, 0, 0, NULL, 4, 0, NULL, NULL),
	(224, 202, 'dataType', 'dataType', '类型', 'STRING', 0, 1, 0, NULL, 0, 0, NULL, 5, 0, NULL, NULL),
	(225, 202, 'sort', 'sort', '次序', 'INT', 0, 1, 0, NULL, 1, 1, 'ASC', 6, 0, NULL, NULL),
	(226, 202, 'label', 'label', '全名', 'STRING', 0, 1, 1, 'concat(objectCode, ''.'', propName)', 0, 0, NULL, 7, 0, NULL, NULL);
-- the report column is hidden, but shown to admin when SysObjectsConverter evaluates its control parameters
UPDATE sys_object_props SET controlParams = '{"visible":"${currentUser.account == ''admin''}"}' WHERE id = 208;
-- Conditions of one group are joined by the group's inner relation (OR unless a group row says otherwise), groups by AND.
-- test_objects.objectCode lists the object's properties (test_object_props with ownerCode = the row's objectCode; a condition
-- cannot be named objectCode, CommonData.action reads that parameter as the system object's code)
INSERT INTO sys_object_nested (id, propId, sourceProp, targetObjectCode, targetVarName, varType) VALUES
	(200, 211, 'objectCode', 'test_object_props', 'ownerCode', 'Field');

INSERT INTO sys_object_query (id, objectId, category, groupName, caption, fieldName, varName, varOperator, varType, sort) VALUES
	(200, 200, 'Simple', 'app', '应用', 'appName', 'appName', '=', NULL, 1),
	(201, 200, 'Simple', 'device', '设备', 'deviceType', 'deviceType', 'in', NULL, 2),
	(202, 200, 'Simple', 'period', '自', 'stamp', 'from', '>=', 'date', 3),
	(203, 200, 'Simple', 'period', '至', 'stamp', 'to', '<', 'date', 4),
	(204, 200, 'Advance', 'text', '账号', 'account', 'account', 'like', NULL, 5),
	(205, 200, 'Advance', 'text', '报告', 'report', 'report', 'like', NULL, 6),
	(210, 201, 'Simple', 'type', '类型', 'objectType', 'objectType', '=', NULL, 1),
	(211, 201, 'Simple', 'code', '代码', 'objectCode', 'codePrefix', 'startWith', NULL, 2),
	(220, 202, 'Simple', 'owner', '对象', 'objectCode', 'ownerCode', '=', NULL, 1),
	(221, 202, 'Simple', 'types', '类型', 'dataType', 'dataType', 'in', NULL, 2),
	(230, 204, 'Simple', 'level', '级别', 'level', 'level', '=', NULL, 1);
INSERT INTO sys_object_query_group (id, objectId, groupName, groupInnerRelation, groupRelation) VALUES
	(200, 200, 'period', 'AND', 'AND'),
	(201, 202, 'types', 'OR', 'AND');
INSERT INTO sys_object_summary_fields (id, objectId, aliasName, expression, groupField, type) VALUES
	(200, 200, 'versions', 'COUNT(DISTINCT appVersion)', NULL, 'Integer');

INSERT INTO sys_crash_report (id, appName, appVersion, deviceType, deviceModel, osVersion, userId, account, report, stamp) VALUES
	(200, 'shop', '1.0', 'Android', 'Pixel 7', '13', 1, 'admin', 'NullPointerException at Cart.add', '2024-03-01 10:00:00'),
	(201, 'shop', '1.1', 'iOS', 'iPhone 14', '17.2', 1, 'admin', 'EXC_BAD_ACCESS in Checkout', '2024-03-02 11:30:00'),
	(202, 'shop', '1.1', 'Android', 'Mate 60', '12', 2, 'guest', 'OutOfMemoryError in Gallery', '2024-03-03 09:15:00'),
	(203, 'shop', '1.2', 'Harmony', 'P70', '4.0', 2, 'guest', 'ANR in Splash', '2024-03-05 20:00:00'),
	(204, 'crm', '2.0', 'iOS', 'iPad Air', '17.1', 1, 'admin', 'SIGABRT in Sync', '2024-03-04 08:00:00'),
	(205, 'crm', '2.0', 'Android', 'Pixel 8', '14', 1, 'admin', 'IllegalStateException in Login', '2024-03-06 12:00:00');

INSERT INTO sys_code_data (id, catalog, dataCode, dataValue, shortValue, sort) VALUES
	(200, 'color', 'R', '红色', '红', 1),
	(201, 'color', 'G', '绿色', '绿', 2),
	(202, 'color', 'B', '蓝色', '蓝', 3);
INSERT INTO sys_code_mngr (id, codeName, expression, valueField, displayField, sortField, enabled) VALUES
	(200, 'colors', 'SELECT dataCode, dataValue, sort FROM sys_code_data WHERE catalog = ''color''', 'dataCode', 'dataValue', 'sort', 1);
INSERT INTO sys_systems (id, name, title, url, sort, enabled) VALUES
	(200, 'erp', 'ERP', 'http://127.0.0.1/erp', 1, 1),
	(201, 'crm', 'CRM', 'http://127.0.0.1/crm', 2, 0);
