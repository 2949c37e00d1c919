package com.rennero.raymedi.common.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The tenants of a multi-tenant installation (SetupConfig.IS_MULTI_TENANT_ENABLED), from TENANT_INFO.
 */
public final class MultiTenantUtil {

	private static final Logger logger = Logger.getLogger("MultiTenantUtil.class");

	private MultiTenantUtil() {
	}

	/** The tenants' domain names; empty when they cannot be read. */
	public static ArrayList<String> getActiveTenant() {
		ArrayList<String> tenants = new ArrayList<String>();
		try (Connection con = ConnectionUtil.getConnection();
				ResultSet rs = DatabaseUtil.getResultSet(con, "select TENANT_DOMAIN_NAME from TENANT_INFO")) {
			while (rs.next()) {
				tenants.add(rs.getString(1));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception", e);
		}
		return tenants;
	}

	/** The tenant's details; a tenant is known by its domain name. */
	public static TenantInfo getTenantInfo(String tenant, Connection con) {
		TenantInfo info = new TenantInfo();
		info.tenant_domain_name = tenant;
		return info;
	}
}
