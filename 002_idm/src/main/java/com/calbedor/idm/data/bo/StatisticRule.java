/*
 * Describes one statistics rule: what to sample, which engine or period type runs it, a time
 * window, a period expression, parameters and a default chart shape. All fields are plain
 * accessors except getType, which falls back to "system" when no type is set.
 */
package com.calbedor.idm.data.bo;

import java.util.Date;

public class StatisticRule {
  /**
   * Three chart-shape values; nothing here checks defaultChartShape against them.
   */
  public final static String PIE_SHAPE = "pie_shape";
  public final static String BAR_SHAPE = "bar_shape";
  public final static String LINE_SHAPE = "line_shape";
  private int id;
  private String name;
  private String desc;
  private String sampleTypes;// 表名or日志组
  private String engineName;// 调用的应用名or统计类型（分期、周、月等）
  /**
   * Start and end of the window; no check keeps beginTime before endTime, and the Date objects are
   * stored as passed.
   */
  private Date beginTime;
  private Date endTime;
  private String periodExpression;
  private String parameters;
  private String defaultChartShape;
  private String type;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDesc() {
    return desc;
  }

  public void setDesc(String desc) {
    this.desc = desc;
  }

  public Date getBeginTime() {
    return beginTime;
  }

  public Date getEndTime() {
    return endTime;
  }

  public String getSampleTypes() {
    return sampleTypes;
  }

  public String getEngineName() {
    return engineName;
  }

  public void setEngineName(String engineName) {
    this.engineName = engineName;
  }

  public void setSampleTypes(String sampleTypes) {
    this.sampleTypes = sampleTypes;
  }

  public void setBeginTime(Date beginTime) {
    this.beginTime = beginTime;
  }

  public void setEndTime(Date endTime) {
    this.endTime = endTime;
  }

  public String getPeriodExpression() {
    return periodExpression;
  }

  public void setPeriodExpression(String periodExpression) {
    this.periodExpression = periodExpression;
  }

  public String getParameters() {
    return parameters;
  }

  public void setParameters(String parameters) {
    this.parameters = parameters;
  }

  public String getDefaultChartShape() {
    return defaultChartShape;
  }

  public void setDefaultChartShape(String defaultChartShape) {
    this.defaultChartShape = defaultChartShape;
  }

  /**
   * Both null and "" read back as "system", so a rule saved without a type behaves as a system
   * rule; setType still stores the raw value.
   */
  public String getType() {
    if (type == null || "".equals(type)) {
      return "system";
    }
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }
}
