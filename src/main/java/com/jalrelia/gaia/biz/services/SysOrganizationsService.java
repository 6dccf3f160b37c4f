/*
 * Maintains organizations together with their attribute rows and answers lookups by parent, shop,
 * department and company. The update and remove hooks override the inherited ones, so saving or
 * deleting an organization through the base service also writes or deletes its attributes with
 * SysOrgAttributesBroker in the same SqlSession. updateOrganizations calls those hooks itself
 * inside a loop, so a whole batch and its attributes commit or roll back as one. Each query method
 * opens a session, runs one mapped statement, logs and rethrows any error, and closes the session
 * in finally. A shared singleton uses SysOrganizationsBroker, and the public constructor allows
 * instances on other brokers.
 */
package com.jalrelia.gaia.biz.services;

import com.jalrelia.gaia.biz.entities.GAIAEntity;
import com.jalrelia.gaia.biz.entities.SysOrgAttributesEntity;
import com.jalrelia.gaia.biz.entities.SysOrganizationsEntity;
import com.jalrelia.gaia.dal.brokers.AbstractBroker;
import com.jalrelia.gaia.dal.brokers.BrokerFactory;
import com.jalrelia.gaia.dal.brokers.DefaultBroker;
import com.jalrelia.gaia.dal.entities.BaseEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.Logger;

/**
 * SysOrganizations的业务操作类
 */
public class SysOrganizationsService extends GAIACommonService {
    private static final Logger logger = Logger.getLogger(SysOrganizationsService.class);

    /**
     * 为了保证唯一实例，因此使用内部类
     */
    private static class SingletonHolder {
        private static final SysOrganizationsService INSTANCE = new SysOrganizationsService();
    }

    private SysOrganizationsService() {
        super("SysOrganizationsBroker");
    }

    public SysOrganizationsService(String brokerName) {
        super(brokerName);
    }

    public static SysOrganizationsService getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 更新某一实体后，执行此过程（可重载）
     *
     * @param session 当前业务操作的session
     * @param broker  与该ent对应的broker
     * @param ent     被操作的实体数据
     * @throws Exception 所有异常
     */
    @Override
    protected void afterUpdateEntity(SqlSession session, AbstractBroker broker, BaseEntity ent) throws Exception {
        SysOrganizationsEntity soe = (SysOrganizationsEntity) ent;
        if (soe.getAttributes() != null) {

            @SuppressWarnings("rawtypes")
            DefaultBroker attribueBroker = (DefaultBroker) BrokerFactory.getInstance().getBroker(session, "SysOrgAttributesBroker");

            for (SysOrgAttributesEntity soae : soe.getAttributes()) {
                // New and modified attributes are both written with updateEntity; attributes with
                // any other flag apart from deleted are left untouched.
                if (soae.getDirty() == GAIAEntity.DIRTY_NEW || GAIAEntity.DIRTY_MODIFIED == soae.getDirty()) {
                    // The parent id is a string and is parsed here, so it must be numeric or
                    // NumberFormatException aborts the hook; for example, id "42" becomes orgId 42
                    // on every attribute that is saved.
                    soae.setOrgId(Integer.parseInt(ent.getId()));
                    attribueBroker.updateEntity(soae);
                } else if (GAIAEntity.DIRTY_DELETED == soae.getDirty()) {
                    @SuppressWarnings("rawtypes")
                    Map request = new HashMap();
                    // Deleted attributes are removed one at a time, each by its own id.
                    request.put("id", soae.getId());
                    attribueBroker.removeEntity(request);
                }
            }
        }

        // The base hook runs last, after every attribute has been written or removed.
        super.afterUpdateEntity(session, broker, ent);
    }

    /**
     * 删除某一实体后，执行此过程（可重载）
     *
     * @param session 当前业务操作的session
     * @param broker  与该obj对应的broker
     * @param obj     被操作的实体数据
     * @throws Exception 所有异常
     */
    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected void afterRemoveEntity(SqlSession session, AbstractBroker broker, Object obj) throws Exception {
        // Deletes all attributes of the removed organization in one call keyed by orgId, without
        // looking at their dirty flags.
        DefaultBroker attribueBroker = (DefaultBroker) BrokerFactory.getInstance().getBroker(session, "SysOrgAttributesBroker");
        Map request = new HashMap();

        // A removal can arrive as a map or as the entity; the map form takes the organization id
        // from its id key.
        if (obj instanceof Map) {
            request.put("orgId", ((Map) obj).get("id"));
        } else if (obj instanceof SysOrganizationsEntity) {
            request.put("orgId", ((SysOrganizationsEntity) obj).getId());
        }

        attribueBroker.removeEntity(request);
    }

    /**
     * 实现org批量更新功能
     */
    @SuppressWarnings({"rawtypes", "unchecked", "deprecation"})
    public void updateOrganizations(List<SysOrganizationsEntity> listOfOrg) throws Exception {
        SqlSession session = null;

        try {
            session = getSessionProvider().getSqlSession();

            @SuppressWarnings("rawtypes")
            DefaultBroker broker = (DefaultBroker) BrokerFactory.getInstance().getBroker(session, getBrokerName());
            if (null == broker) {
                throw new Exception(String.format("Broker '%s' doesn't exists!", getBrokerName()));
            }

            for (SysOrganizationsEntity soe : listOfOrg) {
                // A deleted organization is not removed from storage: its state is set to 0 and it
                // is saved like a modified one, so the update hooks still process its attributes.
                if (soe.getDirty() == GAIAEntity.DIRTY_DELETED) {
                    soe.setState(0);
                    this.beforeUpdateEntity(session, broker, soe);////数据更新前置过程
                    broker.updateEntity(soe);
                    this.afterUpdateEntity(session, broker, soe);////数据更新后置过程

                } else if (soe.getDirty() == GAIAEntity.DIRTY_MODIFIED || soe.getDirty() == GAIAEntity.DIRTY_NEW) {
                    this.beforeUpdateEntity(session, broker, soe);////数据更新前置过程
                    broker.updateEntity(soe);
                    this.afterUpdateEntity(session, broker, soe);////数据更新后置过程
                }
            }

            // A single commit after the loop makes the whole list atomic; a failure on, say, the
            // third of five entities also rolls back the first two.
            session.commit();

        } catch (Exception e) {
            if (session != null)
                session.rollback();

            logger.error(e);
            throw e;

        } finally {
            getSessionProvider().closeSqlSession();
        }
    }

    /**
     * 获取指定父节点下边的子节点信息
     *
     * @param parentId 父节点ID
     * @return 子节点集合
     */
    public List<SysOrganizationsEntity> getOrganizationsByParentId(String parentId) throws Exception {
        SqlSession session = null;

        try {
            session = getSessionProvider().getSqlSession();

            // The id is passed as a bare string parameter.
            return session.selectList("SelectSysOrganizationsByPID", parentId);

        } catch (Exception e) {
            logger.error(e);
            throw e;

        } finally {
            getSessionProvider().closeSqlSession();
        }
    }

    /**
     * 获取门店的所有部门，第一级
     *
     * @param shopNo 门店编号
     * @return 子节点集合
     */
    public List<SysOrganizationsEntity> getDepartments(String shopNo) throws Exception {

        SqlSession session = null;
        try {
            session = getSessionProvider().getSqlSession();
            // Runs the same statement as getOrganizationsByParentId and uses the shop number as
            // the parent id, so the result is that shop's direct children.
            return session.selectList("SelectSysOrganizationsByPID", shopNo);
        } catch (Exception e) {
            logger.error(e);
            throw e;
        } finally {
            getSessionProvider().closeSqlSession();
        }

    }

    /**
     * 用部门编号获公司编号
     *
     * @param orgRef 部门编号
     * @return 公司编号
     */
    public int getCompanyIdByDeptId(int orgRef) throws Exception {
        SqlSession session = null;
        int companyId = 0;

        try {
            session = getSessionProvider().getSqlSession();
            Map parameters = new HashMap();
            parameters.put("deptId", orgRef);

            // Unlike the other statements in this class, this one is addressed through the
            // GAIAMapper namespace.
            Object obj = session.selectOne("GAIAMapper.SelectCompanyIdByDeptId", parameters);
            // When no row matches, companyId keeps its starting value of 0, so 0 means not found
            // rather than an error.
            if (obj != null) {
                companyId = (Integer) obj;
            }
        } catch (Exception ex) {
            logger.error(ex);
            throw ex;
        } finally {
            getSessionProvider().closeSqlSession();
        }
        return companyId;
    }

    /**
     * 用公司编号获取该门店名称
     *
     * @param companyId 公司编号
     * @return 门店名称
     */
    public List<Map> getShopNameByOrganizationId(int companyId) throws Exception {
        SqlSession session = null;

        try {
            session = getSessionProvider().getSqlSession();
            // The company id goes in as a bare int parameter, and rows come back as raw maps.
            return session.selectList("SelectShopNameByOrganizationId", companyId);
        } catch (Exception e) {
            logger.error(e);
            throw e;
        } finally {
            getSessionProvider().closeSqlSession();
        }
    }
}
