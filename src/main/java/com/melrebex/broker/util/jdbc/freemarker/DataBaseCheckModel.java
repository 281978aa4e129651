/*
 * Template directive that resolves the pool named by the "connection" attribute and exposes that
 * pool's connection name to the template. It reads the "connection" and "target" attributes and
 * asks ConnectionPoolMasterService for the matching pool service. It then stores getConnectionName
 * in the environment's root mapping under the target key, replacing any value already stored
 * there.
 */
package com.melrebex.broker.util.jdbc.freemarker;

import com.melrebex.broker.service.pool.db.ConnectionPoolMasterService;
import com.melrebex.broker.service.pool.db.ConnectionPoolService;
import com.melrebex.broker.template.freemarker.TemplateUtilities;
import com.melrebex.broker.template.freemarker.model.TemplateDelegateModel;

import freemarker.core.Environment;
import freemarker.template.TemplateException;

import java.util.Map;

/**
 * DataBase Check Model<br/>
 * Connection Pool Service를 조회하여 Connection 이름을 target 에 담는다.<br/>
 */
public final class DataBaseCheckModel extends TemplateDelegateModel.Impl {

    @Override
    protected final void delegate(Environment env, Map<String, String> attributes) throws TemplateException {
        /**
         * Connection Start*************************************************************
         */
        String connectionSid = attributes.get("connection");

        String targetAttribute = attributes.get("target");
        ConnectionPoolService conService = ConnectionPoolMasterService.getService().lookupConnectionPoolService(connectionSid);
        /**
         * Connection End*************************************************************
         */

        TemplateUtilities.getRootMapping(env).put(targetAttribute, conService.getConnectionName());
    }//delegate
}//end of DataBaseCheckModel.java
