/*
 * Minimal authentication request: only the listener that receives the login outcome.
 */
package com.calbedor.idm.model.auth.request;

import com.calbedor.idm.model.session.listener.IAuthListener;

/**
 * 认证请求: 携带认证所需的信息, 并经其监听器回报认证结果.
 */
public interface IAuthnRequest {

	IAuthListener getAuthListener();
}
