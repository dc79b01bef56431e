package com.ai.aif.msgframe.common.util;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Applies configured RocketMQ client parameters to a producer.
 */
public final class RocketMqUtil {

	private RocketMqUtil() {
	}

	/**
	 * Calls target.setXxx(value) for each entry xxx=value, converting the text to the setter's
	 * parameter type. A null map does nothing; an entry without a setter throws.
	 */
	public static void map2Object(Map<String, String> map, Object target) throws Exception {
		if (map == null) {
			return;
		}
		for (Map.Entry<String, String> entry : map.entrySet()) {
			String setterName = "set" + Character.toUpperCase(entry.getKey().charAt(0)) + entry.getKey().substring(1);
			Method setter = null;
			for (Method method : target.getClass().getMethods()) {
				if (method.getName().equals(setterName) && method.getParameterCount() == 1) {
					setter = method;
				}
			}
			if (setter == null) {
				throw new NoSuchMethodException(target.getClass().getName() + "." + setterName);
			}
			PropertyEditor editor = PropertyEditorManager.findEditor(setter.getParameterTypes()[0]);
			editor.setAsText(entry.getValue());
			setter.invoke(target, editor.getValue());
		}
	}
}
