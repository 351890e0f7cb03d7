/*
 * Stores relationships of a custom-field business object as Relationship rows keyed by the
 * object's simple class name and its object id, and builds a permission-filtered JSON array of
 * them. The context is set by start and cleared by stop, so database calls only work between those
 * two. buildRelationShip checks permission on the relationship field itself, then on each
 * relationship's attribute name through hasPermitToKey, and drops the attribute columns when any
 * check fails. refresh replaces all of an object's relationships by clearing them and then saving
 * the given list.
 */
package com.calbedor.idm.model.relationship;

import com.calbedor.dev4.jdk16.utils.JSONUtil;
import com.calbedor.dev4.jdk16.utils.StringHelper;
import com.calbedor.idm.data.bo.CustomField;
import com.calbedor.idm.data.bo.CustomFieldOperationType;
import com.calbedor.idm.data.bo.Relationship;
import com.calbedor.idm.data.service.SearchFilter;
import com.calbedor.idm.exception.IdMException;
import com.calbedor.idm.model.IContextModule;
import com.calbedor.idm.model.IDSContext;
import com.calbedor.idm.model.user.ICustomFieldBusinessObject;
import com.calbedor.idm.model.user.ICustomFieldOperator;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class RelationshipManager implements IRelationshipManager, IContextModule {

    private static Logger logger = Logger.getLogger(RelationshipManager.class);

    /**
     * Set by start and nulled by stop; supplies the database accessor, field metadata and the
     * permission gateway.
     */
    private IDSContext idsCtx;

    public RelationshipManager() {

    }

    @Override
    public void saveRelationship(Relationship relationship) throws IdMException {
        if (relationship == null) {
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("begin to save relationship [").append(relationship).append("].").toString());
        }

        // New relationships are inserted and existing ones updated, so one call serves both cases.
        if(relationship.isNew()) {
        	this.idsCtx.getDbAccessor().save(relationship);
        } else {
        	this.idsCtx.getDbAccessor().update(relationship);
        }
    }

    @Override
    public List<Relationship> findRelationShip(ICustomFieldBusinessObject obj, String relationship) throws IdMException {
        if (obj == null) {
            // Gives null, not an empty list, for a null object; buildRelationShip treats both the
            // same.
            return null;
        }
        SearchFilter sf = SearchFilter.newSearchFilter(0, -1);
        // Rows are scoped by simple class name plus id, so objects of different classes with the
        // same id do not share relationships.
        sf.addEqCondition("type", obj.getClass().getSimpleName());
        sf.addEqCondition("subjectId", obj.getObjectId());
        // An empty or null name leaves the name unfiltered and returns every relationship of the
        // object.
        if(!StringHelper.isEmpty(relationship)) {
        	sf.addEqCondition("relationship", relationship);
        }
        return this.idsCtx.getDbAccessor().findObjs(Relationship.class, sf);
    }

    @Override
    public void clear(ICustomFieldBusinessObject obj) throws IdMException {
        if (obj == null) {
            return;
        }
        int subjectId = obj.getObjectId();

        SearchFilter sf = SearchFilter.newSearchFilter(0, -1);
        sf.addEqCondition("type", obj.getClass().getSimpleName());
        sf.addEqCondition("subjectId", subjectId);
        // Removes every relationship of the object regardless of name.
        this.idsCtx.getDbAccessor().bulkDelete(Relationship.class, sf);
    }

    @Override
    public String buildRelationShip(ICustomFieldBusinessObject obj, String relationship, ICustomFieldOperator operator, CustomFieldOperationType operation) {
        if (obj == null) {
            // Each early exit returns an empty string rather than null.
            return "";
        }
        int subjectId = obj.getObjectId();

        logger.info(new StringBuilder("obj [").append(obj).append("], subjectId [")
                .append(subjectId).append("], relationship [").append(relationship)
                .append("], operator [").append(operator).append("], operation [")
                .append(operation).append("] .").toString());

        //判断是否有权限
        boolean hasPermit = hasPermitToKey(obj, operator, operation, "relationship");
        // Without permission on the field named relationship of the object's class, nothing is
        // returned.
        if (!hasPermit) {
            logger.info("has no permit to relationship. so return .");
            return "";
        }

        List<Relationship> list = null;
        // Lookup errors are logged and turned into an empty result, as this method declares no
        // checked exception.
        try {
            list = this.findRelationShip(obj, relationship);
        } catch (Throwable e) {
            logger.error(new StringBuilder("obj [").append(obj).append("], subjectId [")
                    .append(subjectId).append("], relationship [").append(relationship)
                    .append("], operator [").append(operator).append("], operation [")
                    .append(operation).append("] .").toString()
                    , e);
            return "";
        }
        if (list == null || list.size() == 0) {
            return "";
        } else {
            //关系属性名称权限判断
            boolean hasPermitToAttrName = true;
            // One denied attribute name hides the attribute columns for the whole array: with
            // three relationships and the second denied, each entry carries only the five base
            // fields.
            for (Relationship r : list) {
                if (!hasPermitToKey(obj, operator, operation, r.getObjectAttrName())) {
                    hasPermitToAttrName = false;
                    break;
                }
            }

            List<String> fieldList = new ArrayList<String>();
            fieldList.add("subjectId");
            fieldList.add("objectName");
            fieldList.add("type");
            fieldList.add("properties");
            fieldList.add("relationship");

            // Name and value of the target attribute are added only when every relationship passed
            // the check.
            if (hasPermitToAttrName) {
                fieldList.add("objectAttrName");
                fieldList.add("objectAttrValue");
            }
            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuilder("return  relationship [").append(fieldList).append("].").toString()
                        );
            }
            return JSONUtil.toJSONArray(list, fieldList.toArray(new String[0]));
        }
    }

    /**
     * Looks up the field metadata for key on the object's class and asks the gateway whether
     * operator may perform operation on it; an exception in either step counts as no permission.
     */
    private boolean hasPermitToKey(ICustomFieldBusinessObject obj, ICustomFieldOperator operator, CustomFieldOperationType operation, String key) {
        CustomField relationshipAttr;
        boolean hasPermit = false;
        //查找属性的元数据
        try {
            relationshipAttr = this.idsCtx.getCustomFieldMetaDataManager().findMetaDataByName(obj.getClass(), key);
        } catch (Throwable e) {
            logger.error("", e);
            return false;
        }
        try {
            hasPermit = this.idsCtx.getUserGatewayManager().hasPermit(operator, operation, relationshipAttr);
        } catch (Throwable e) {
            logger.error(new StringBuilder().append("operator [").append(operator)
                    .append("], operation [").append(operation)
                    .append("] ,relationshipAttr [")
                    .append(relationshipAttr)
                    .append("].").toString(), e);
            return false;
        }
        return hasPermit;
    }

    @Override
    public void start(IDSContext idsCtx) throws IdMException {
        this.idsCtx = idsCtx;

        logger.info("start RelationshipService successfully.");
    }

    @Override
    public String getConsoleName() {
        return getClass().getSimpleName();
    }

    @Override
    public void stop() {
        // After stop, calls that use the context fail until start runs again.
        this.idsCtx = null;
        logger.info("stop RelationshipService successfully.");
    }

    @Override
    public void refresh(List<Relationship> relationships, ICustomFieldBusinessObject obj) throws IdMException {
        if(obj == null || relationships == null) {
        	return;
        }
        // Clearing first makes the saved list the full set; clearing after saving would delete the
        // new rows too.
        this.clear(obj);
        for(Relationship relationship : relationships) {
        	if(relationship == null) {
        		continue;
        	}
        	// Each non-null entry is tied to this object's type and id and stamped with the
        	// current time.
        	relationship.setType(obj);
        	relationship.setSubjectId(obj.getObjectId());
        	relationship.setCreatedTime(System.currentTimeMillis());
        }
        // Saves the whole list in one call, inserting or updating each entry.
        this.idsCtx.getDbAccessor().bulkSaveOrUpdate(relationships);
    }

}
