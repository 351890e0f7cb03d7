/*
 * Holds payment constants: bill result status strings, a retry count, and enums for payment type,
 * currency and bill status, each with display text and codes.
 */
package com.calbedor.idm.system;

/**
 * 支付相关常量值。
 */ 
public class PaymentConst {
	
	/**
	 * These fields are public, static and not final, so any code can reassign them at runtime.
	 */
	public static String BILL_RES_STATUS_SUCCESS = "success";
	public static String BILL_RES_STATUS_FAIL = "fail";
	public static String BILL_RES_STATUS_READY = "ready";
	
	public static int MAX_RETRIED = 10;
	
	public static enum PayType{
		
		ORDERPAY("ORDERPAY","订单支付"),
		CHARGE("CHARGE","在线充值"),
		REFUND("REFUND","退款"),
		DEPOSITBACK("DEPOSITBACK","充退");
		
		/**
		 * This field is separate from Enum.name(), though for all four constants it holds the same
		 * text, e.g. "ORDERPAY".
		 */
		String name;
		String description;
		
		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		private PayType(String name,String description){
			this.name = name;
			this.description = description;
		}
	}
	
	/**
	 * 货币种类，可以提供给多种支付方式。
	 */
	public static enum CurrencyType{
		/**
		 * Each currency has a Chinese description, a three-letter label such as CNY, and a
		 * three-digit code returned by getUpopValue.
		 */
		RMB("人民币","CNY","156"),
		DOLLAR("美元","USD","840"),
		EURO("欧元","EUR","978"),
		POUND("英镑","GBP","826"),
		YEN("日元","JPY","392");
		
		String description;
		String label;
		String upopValue;
		
		private CurrencyType(String description, String label, String upopValue) {
			this.description = description;
			this.label = label;
			this.upopValue = upopValue;
		}
		
		public String getDescription() {
			return description;
		}

		public String getUpopValue() {
			return upopValue;
		}
		
		public String getLabel() {
			return this.label;
		}
		
		/**
		 * Returns the enum constant's name, e.g. "RMB", not its label "CNY".
		 */
		public String getName(){
			return name();
		}

		
	}
	
	/**
	 * 统一的枚举值。
	 */
	public static enum BillStatus{
		/**
		 * The result codes do not follow declaration order, e.g. UNCOMMITTED is "003" and FINISHED
		 * is "001", so ordinal() and getResult() differ. Look up by result code, not position.
		 */
		UNCOMMITTED("等待付款","UNCOMMITTED","003"),
		FINISHED("已完成","FINISHED","001"),
		FAILED("付款失败","FAILED","002"),
		CANCELED("已取消","CANCELED","004"),
		REFUNDPROCESSING("退款处理中","REFUNDPROCESSING","005"),
		REFUNDFAILED("退款失败","REFUNDFAILED","006"),
		REFUNDSUCCESS("退款成功","REFUNDSUCCESS","007");
		
		String description;
		String label;
		String result;
		
		private BillStatus(String description, String label, String result) {
			this.description = description;
			this.label = label;
			this.result = result;
		}
		
		public String getDescription() {
			return description;
		}

		public String getLabel() {
			return label;
		}
		
		public String getName(){
			return name();
		}

		public String getResult() {
			return this.result;
		}

	}

}
