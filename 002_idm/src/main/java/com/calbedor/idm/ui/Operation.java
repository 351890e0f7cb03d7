/*
 * Immutable menu entry holding a name, icon, link and click event.
 */
package com.calbedor.idm.ui;

/**
 * 操作菜单项: 名称, 图标(为空时列入"更多操作"), 链接与点击事件(为空时直接跳转到链接)
 */
public class Operation {

	private final String name;

	private final String icon;

	private final String link;

	private final String clickEvent;

	public Operation(String name, String icon, String link, String clickEvent) {
		this.name = name;
		this.icon = icon;
		this.link = link;
		this.clickEvent = clickEvent;
	}

	/**
	 * @param target 调用方均传null, 不使用
	 */
	public Operation(String name, String icon, String link, String clickEvent, Object target) {
		// The last argument is dropped and construction is delegated to the four-argument
		// constructor.
		this(name, icon, link, clickEvent);
	}

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}

	public String getLink() {
		return link;
	}

	public String getClickEvent() {
		return clickEvent;
	}
}
