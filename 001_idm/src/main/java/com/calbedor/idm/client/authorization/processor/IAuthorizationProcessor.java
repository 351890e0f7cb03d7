/*
 * Single entry point: takes request text and returns response text or null.
 */
package com.calbedor.idm.client.authorization.processor;

public abstract interface IAuthorizationProcessor
{
  public abstract String process(String data);
}
