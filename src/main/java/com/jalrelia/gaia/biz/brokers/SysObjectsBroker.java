/*
 * Persists and removes system-object definitions along with their properties, nested entries,
 * queries and query groups. Each operation first asks StorageManager for a storage registered
 * under STORAGE_NAME. If one exists, the whole call is handed to that storage and the database
 * path is skipped. Otherwise the parent is handled through the inherited DefaultBroker. Each child
 * collection is then walked, and every child is sent to a broker fetched by name from
 * BrokerFactory on the same SQL session, so the children share the parent's session.
 */
package com.jalrelia.gaia.biz.brokers;

import com.jalrelia.gaia.biz.entities.GAIAEntity;
import com.jalrelia.gaia.biz.entities.SysObjectPropsEntity;
import com.jalrelia.gaia.biz.entities.SysObjectQueryEntity;
import com.jalrelia.gaia.biz.entities.SysObjectQueryGroupEntity;
import com.jalrelia.gaia.biz.entities.SysObjectsEntity;
import com.jalrelia.gaia.dal.brokers.BrokerFactory;
import com.jalrelia.gaia.dal.brokers.DefaultBroker;
import com.jalrelia.gaia.dal.entities.BaseEntity;
import com.jalrelia.gaia.dal.storages.IStorage;
import com.jalrelia.gaia.dal.storages.StorageManager;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SysObjectsBroker extends DefaultBroker {

  private static final Logger logger = Logger.getLogger(SysObjectsBroker.class);

  public static final String STORAGE_NAME = "SysObjectsEntity";

  @Override
  public BaseEntity getEntity(Object obj) throws Exception {
    // When a storage is registered, the object is read from it alone and the inherited database
    // lookup is never reached.
    IStorage storage = StorageManager.getInstance().getStorage(STORAGE_NAME);
    if (null != storage) {
      logger.debug("return from storage: " + storage);
      return (BaseEntity) storage.getObject(obj);
    }
    return super.getEntity(obj);
  }

  /**
   * Dirty flags: 0 and 2 are saved, 9 is removed.
   */
  @Override
  public Boolean updateEntity(BaseEntity ent) throws Exception {
    // A registered storage receives the whole entity, children included, and none of the child
    // brokers below are called.
    IStorage storage = StorageManager.getInstance().getStorage(STORAGE_NAME);
    if (null != storage) {
      storage.saveObject(ent);
      return true;
    }

    // The parent is written first. Saved children below take their objectId from ent.getId(),
    // which must parse as an integer or a NumberFormatException stops the loop partway.
    super.updateEntity(ent);
    SysObjectsEntity soe = (SysObjectsEntity) ent;
    // 更新Properties
    if (null != soe.getProperties()) {
      DefaultBroker sopeBroker =
              (DefaultBroker) BrokerFactory.getInstance().getBroker(getSqlSession(),
              "SysObjectPropsBroker");
      // A property whose flag is none of new, modified or deleted is left as it is. Its nested
      // entry is still checked on its own flag, so a changed nested entry is saved even under an
      // unchanged property.
      for (SysObjectPropsEntity sope : soe.getProperties()) {
        if(sope.getDirty() == GAIAEntity.DIRTY_NEW || GAIAEntity.DIRTY_MODIFIED == sope.getDirty()){
          // Only saved children get the parent's id stamped on them; deleted ones keep whatever
          // objectId they already carry.
          sope.setObjectId(Integer.parseInt(ent.getId()));
          sopeBroker.updateEntity(sope);
        } else if (GAIAEntity.DIRTY_DELETED == sope.getDirty()) {
          sopeBroker.removeEntity(sope);
        }

        // 更新Nested信息
        if (null != sope.getNested()) {
          // The nested broker is fetched again for each property that has a nested entry, on the
          // same session as the property broker.
          DefaultBroker soneBroker =
                  (DefaultBroker) BrokerFactory.getInstance().getBroker(getSqlSession(),
                  "SysObjectNestedBroker");
          if(sope.getNested().getDirty() == GAIAEntity.DIRTY_NEW || GAIAEntity.DIRTY_MODIFIED == sope.getNested().getDirty()){
            soneBroker.updateEntity(sope.getNested());
          } else if (GAIAEntity.DIRTY_DELETED == sope.getNested().getDirty()) {
            soneBroker.removeEntity(sope.getNested());
          }
        }
      }
    }

    // 更新Queries
    if (null != soe.getQueries()) {
      DefaultBroker soqBroker =
              (DefaultBroker) BrokerFactory.getInstance().getBroker(getSqlSession(),
              "SysObjectQueryBroker");
      // Queries follow the same flag rule as properties: new or modified ones are saved with the
      // parent's id, and deleted ones are removed.
      for (SysObjectQueryEntity soq : soe.getQueries()) {
        if(soq.getDirty() == GAIAEntity.DIRTY_NEW || GAIAEntity.DIRTY_MODIFIED == soq.getDirty()){
          soq.setObjectId(Integer.parseInt(ent.getId()));
          soqBroker.updateEntity(soq);
        } else if (GAIAEntity.DIRTY_DELETED == soq.getDirty()) {
          soqBroker.removeEntity(soq);
        }
      }
    }

    // 更新QueryGroups信息
    if (null != soe.getQueryGroups()) {
      DefaultBroker soqgBroker =
              (DefaultBroker) BrokerFactory.getInstance().getBroker(getSqlSession(),
              "SysObjectQueryGroupBroker");
      // Query groups are handled exactly like queries, after all properties and queries have been
      // processed.
      for (SysObjectQueryGroupEntity soqg : soe.getQueryGroups()) {
        if(soqg.getDirty() == GAIAEntity.DIRTY_NEW || GAIAEntity.DIRTY_MODIFIED == soqg.getDirty()){
          soqg.setObjectId(Integer.parseInt(ent.getId()));
          soqgBroker.updateEntity(soqg);
        } else if (GAIAEntity.DIRTY_DELETED == soqg.getDirty()) {
          soqgBroker.removeEntity(soqg);
        }
      }
    }
    return true;
  }

  /**
   * Entities are updated one by one in array order. An exception from one entity stops the rest,
   * and the earlier ones have already been written.
   */
  public void updateEntities(BaseEntity[] entities) throws Exception {
    for (BaseEntity ent : entities) {
      updateEntity(ent);
    }
  }

  @Override
  public List getEntities(Map map) throws Exception {
    // With a storage, the map is passed to it unchanged as the filter and the inherited query is
    // skipped.
    IStorage storage = StorageManager.getInstance().getStorage(STORAGE_NAME);
    if (null != storage) {
      return storage.listObjects(map);
    }
    return super.getEntities(map);
  }

  @Override
  public Boolean removeEntity(Map map) throws Exception {
    IStorage storage = StorageManager.getInstance().getStorage(STORAGE_NAME);
    if (null != storage) {
      try {
        // The storage path finds the object for the map and removes that result; child records are
        // not visited here.
        storage.removeObject(storage.getObject(map));
      } catch (Exception e) {
        throw e;
      }
      return true;
    }

    // The argument may already be the full entity. Otherwise it is loaded through getEntity so
    // that its child collections are available to walk.
    SysObjectsEntity soe = null;
    if (map instanceof SysObjectsEntity) {
      soe = (SysObjectsEntity) map;
    } else {
      soe = (SysObjectsEntity) getEntity(map);
    }

    // Unlike updateEntity, removal ignores dirty flags: every property is removed, and then its
    // nested entry if it has one.
    if (null != soe.getProperties()) {
      DefaultBroker sopeBroker =
              (DefaultBroker) BrokerFactory.getInstance().getBroker(getSqlSession(),
              "SysObjectPropsBroker");
      for (SysObjectPropsEntity sope : soe.getProperties()) {
        sopeBroker.removeEntity(sope);

        if (null != sope.getNested()) {
          DefaultBroker soneBroker =
                  (DefaultBroker) BrokerFactory.getInstance().getBroker(getSqlSession(),
                  "SysObjectNestedBroker");
          soneBroker.removeEntity(sope.getNested());
        }
      }
    }

    if (null != soe.getQueries()) {
      DefaultBroker soqBroker =
              (DefaultBroker) BrokerFactory.getInstance().getBroker(getSqlSession(),
              "SysObjectQueryBroker");
      for (SysObjectQueryEntity soq : soe.getQueries()) {
        soqBroker.removeEntity(soq);
      }
    }

    if (null != soe.getQueryGroups()) {
      DefaultBroker soqgBroker =
              (DefaultBroker) BrokerFactory.getInstance().getBroker(getSqlSession(),
              "SysObjectQueryGroupBroker");
      for (SysObjectQueryGroupEntity soqg : soe.getQueryGroups()) {
        soqgBroker.removeEntity(soqg);
      }
    }

    // The parent is removed last, only after every property, nested entry, query and query group
    // has been removed.
    return super.removeEntity(soe);
  }

}
