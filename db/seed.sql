-- GAIA seed: the administrator admin / admin123 (MD5, as setting.properties' password.encryption says),
-- its role and features, and the environment variables the code reads.
SET NAMES utf8mb4;

INSERT INTO sys_users (id, account, passwd, name, status) VALUES
	(1, 'admin', '0192023a7bbd73250516f069df18b500', '系统管理员', 1),
	(2, 'guest', '084e0343a0486ff05530df6c705c8bb4', '访客', 1);

INSERT INTO sys_roles (id, name, code, remark) VALUES (1, 'administrators', 'admin', '系统管理员');
INSERT INTO sys_user_roles (userId, roleId) VALUES (1, 1);

INSERT INTO sys_features (id, module, category, name, code, enabled) VALUES
	(1, 'system', 'action', '系统对象管理', 'sys.objects', 1),
	(2, 'system', 'action', '通用实体管理', 'sys.entities', 1),
	(3, 'system', 'action', '控制台', 'sys.console', 1);
INSERT INTO sys_role_features (roleId, featureId) VALUES (1, 1), (1, 2), (1, 3);

INSERT INTO sys_environments (varName, varValue, remark) VALUES
	('auth.failed.chance', '3', '登录失败几次后锁定账号'),
	('sys.session.timeout', '30', '系统会话超时（分钟）');

-- organisation ids come from this sequence
INSERT INTO sys_sequences (seqName, currentValue) VALUES ('seq_sys_organizations', 1000)
	ON DUPLICATE KEY UPDATE currentValue = GREATEST(currentValue, 1000);

-- the system object "sys_users_view" that SysUsers.action's default list runs
INSERT INTO sys_objects (id, objectCode, objectType, objectName, systemObject, dbVender) VALUES
	(100, 'sys_users_view', 'view', '系统账号', 'sys_users_view', 'mysql');
INSERT INTO sys_object_props (id, objectId, propName, fieldName, caption, dataType, pk, sortable, sortPosition, sortDirection, sort) VALUES
	(100, 100, 'id', 'id', '编号', 'INT', 1, 1, 1, 'ASC', 1),
	(101, 100, 'account', 'account', '账号', 'STRING', 0, 0, 0, NULL, 2),
	(102, 100, 'name', 'name', '名称', 'STRING', 0, 0, 0, NULL, 3),
	(103, 100, 'status', 'status', '状态', 'INT', 0, 0, 0, NULL, 4),
	(104, 100, 'staffId', 'staffId', '员工编号', 'INT', 0, 0, 0, NULL, 5),
	(105, 100, 'orgId', 'orgId', '组织', 'INT', 0, 0, 0, NULL, 6),
	(106, 100, 'phone', 'phone', '电话', 'STRING', 0, 0, 0, NULL, 7),
	(107, 100, 'email', 'email', '邮箱', 'STRING', 0, 0, 0, NULL, 8);
INSERT INTO sys_object_query (id, objectId, category, groupName, caption, fieldName, varName, varOperator, sort) VALUES
	(100, 100, 'Simple', NULL, '账号', 'account', 'account', 'like', 1),
	(101, 100, 'Simple', 'staff', '员工编号', 'staffId', 'staffId', '=', 2);
