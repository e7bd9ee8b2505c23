package cn.norvemex.purchase.applib.utils;

import com.google.gson.Gson;

/**
 * Converts an object to JSON with Gson. If Gson throws, it falls back to obj.toString(), which
 * itself throws when obj is null.
 */
public class ObjectAnalyzer {

	public ObjectAnalyzer() {

	}

	/**
	 * This method translates an object into a string. 把对象转换成字符串
	 *
	 * @param obj the object to translate into a string
	 * @return the string representation of the given object
	 */
	public static String toString(Object obj) {
		String value = null;
		try {
			Gson g=new Gson();
			value=g.toJson(obj);
		}catch (Exception e){
			value=obj.toString();
		}
		return value;
	}


}
