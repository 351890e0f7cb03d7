/*
 * Abstract base that lets authorization actors implement IAuthorizationActor by extending it.
 */
package com.calbedor.idm.client.authorization;

public abstract class AbstractAuthorizationActor
  implements IAuthorizationActor
{
}
