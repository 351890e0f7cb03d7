/*
 * Pairs an entity alias with a field name, and toString joins them with a dot, so alias u and
 * field name give u.name.
 */
package com.calbedor.idm.data.service;

/**
 * 对象属性定义
 **/
class EntityProperty {
    
    String entityAlias;
    
    String fieldName;
    
    
    
    EntityProperty(String entityAlias, String fieldName){
        this.entityAlias = entityAlias;
        this.fieldName = fieldName;
    }
    
    @Override
    public String toString(){
        return entityAlias.concat(".").concat(fieldName);
    }
}
