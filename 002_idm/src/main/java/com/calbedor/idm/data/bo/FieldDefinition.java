package com.calbedor.idm.data.bo;

/**
 * 附加配置项的定义, 与自定义属性的定义形式相同
 */
public class FieldDefinition extends CustomField {
}
