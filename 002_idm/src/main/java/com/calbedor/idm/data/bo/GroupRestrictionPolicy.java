package com.calbedor.idm.data.bo;

/**
 * Plain holder for a restriction policy: the operator it limits, the operation type, the policy
 * content and the creation time. No setter validates or rejects input.
 */
public class GroupRestrictionPolicy
{
	/**
	 * Stays 0 until set; any int is accepted.
	 */
	private int policyId;
	//被限制的操作对象
	private String operatorName;
	private String policyContent;
	//操作的类型
	private String operatorType;
	//限制策略创建的时间
	private long createdTime;

	/**
	 * @return the operatorName
	 */
	public String getOperatorName()
	{
		return operatorName;
	}


	/**
	 * @param operatorName the operatorName to set
	 */
	public void setOperatorName(String operatorName)
	{
		this.operatorName = operatorName;
	}


	/**
	 * @return the policyContent
	 */
	public String getPolicyContent()
	{
		return policyContent;
	}


	/**
	 * @param policyContent the policyContent to set
	 */
	public void setPolicyContent(String policyContent)
	{
		this.policyContent = policyContent;
	}


	/**
	 * @return the operatorType
	 */
	public String getOperatorType()
	{
		return operatorType;
	}


	/**
	 * @param operatorType the operatorType to set
	 */
	public void setOperatorType(String operatorType)
	{
		this.operatorType = operatorType;
	}


	/**
	 * @return the createdTime
	 */
	public long getCreatedTime()
	{
		return createdTime;
	}


	/**
	 * @param createdTime the createdTime to set
	 */
	public void setCreatedTime(long createdTime)
	{
		this.createdTime = createdTime;
	}


	/**
	 * @return the policyId
	 */
	public int getPolicyId()
	{
		return policyId;
	}


	/**
	 * @param policyId the policyId to set
	 */
	public void setPolicyId(int policyId)
	{
		this.policyId = policyId;
	}


}
