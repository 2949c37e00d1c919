package com.rennero.raymedi.common.util;

/**
 * One tenant of a multi-tenant installation.
 */
public class TenantInfo {

	/** The tenant's domain name; it names the tenant's data source (see ConnectionUtil.getMultiTenantConnection). */
	public String tenant_domain_name;
}
