// Stand-in for the host app's API utilities: the value converters that the module calls.
package com.solvavo.api.util;

import com.solvavo.vm.LuaNil;

public class CommonUtil {

	/**
	 * A Boolean as it is, "true" or "false" in any case, and a number (or a numeric string) as
	 * true unless it is zero; null for anything else.
	 */
	public static Boolean ѡѡѡѡѡ0461ѡѡ(Object value) {
		String text = String.valueOf(value);
		if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
			return Boolean.valueOf(text);
		}
		Double number = (Double) ѡ0461ѡѡ0461ѡѡѡ(value, 1);
		return number == null ? null : number != 0;
	}

	/**
	 * Type 1 gives a Double, type 2 a String; null when the value is null, nil or does not
	 * convert.
	 */
	public static Object ѡ0461ѡѡ0461ѡѡѡ(Object value, int type) {
		if (value == null || value == LuaNil.nil) {
			return null;
		}
		if (type == 1) {
			if (value instanceof Number) {
				return ((Number) value).doubleValue();
			}
			try {
				return Double.valueOf(value.toString().trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		if (type == 2 && value instanceof String) {
			return value;
		}
		return null;
	}
}
