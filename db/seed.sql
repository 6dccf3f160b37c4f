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
