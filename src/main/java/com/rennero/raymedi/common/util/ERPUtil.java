package com.rennero.raymedi.common.util;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.util.Arrays;

/**
 * Calls a method named in configuration, e.g. a post-migration step "class,method,arg...".
 */
public final class ERPUtil {

	private ERPUtil() {
	}

	/**
	 * Calls className.methodName(args) (on a new instance unless the method is static); a method that takes
	 * the connection as its last parameter gets conn there.
	 */
	public static Object CalldynamicMethod(String className, String methodName, Class[] types, Object[] args, Connection conn) throws Exception {
		Class<?> cls = Class.forName(className.trim());
		Method m;
		try {
			m = cls.getMethod(methodName.trim(), types);
		} catch (NoSuchMethodException e) {
			Class[] withConn = Arrays.copyOf(types, types.length + 1);
			withConn[types.length] = Connection.class;
			m = cls.getMethod(methodName.trim(), withConn);
			args = Arrays.copyOf(args, args.length + 1);
			args[args.length - 1] = conn;
		}
		return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : cls.newInstance(), args);
	}
}
