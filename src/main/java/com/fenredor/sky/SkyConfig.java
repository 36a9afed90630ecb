package com.fenredor.sky;

public class SkyConfig {
	
	/*****
	 * 以下为契约参数, 需要进入计费平台, 填写相应的码, 申请下来后填入即可
	 */
	// 商户密钥,商户在申请天空支付商户ID的时候所使用的密钥
	public static String merchantPwd = "MERCHANT_PASSWORD_PLACEHOLDER";
	
	// 商户ID,商户在申请天空支付商户ID的时候所使用的ID
	public static String merchantId = "MERCHANT_ID_PLACEHOLDER";

	// 支付协议版本,2009表示支持多端口,1表示只支持单端口
	public static String version = "2009";

	// 系统ID,商户在申请的时候，天空后台为商户分配的,每个商户为一个固定的值
	public static String systemId = "300024";
	
	// 渠道 ID
	public static String channelId = "daiji_275";

	// 支付类型，可取值sms（短信支付） web（WEB支付） robot（机器人支付） unicom（联通WO支付）
	public static String payType = "sms";

	// 0代表单机 1代表在线
	public static String gameType = "1";

	// 记录支付结果通知地址
	public static String notifyAddress = "http://fee.example:9025/skypaytwonotify";

	// 应用名称
	public static String appName = "跑得快赢话费";

	// 应用ID,跟应用名称是一一对应的
	public static String appId = "APP_ID_PLACEHOLDER";
	
}
