package com.calbedor.idm.data.access.coordinator;

/**
 * 
 * Only start and manage one SessionFactory
 */
public class DefaultSessionFactoryCoordinator extends BaseSessionFactoryCoordinator{
	
}
