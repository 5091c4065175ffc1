/*
 * Builds string keys of the form "Class#attr=value,attr2=value2" and parses them back into a
 * KeyExpression, converting each value to its field's type by reflection.
 */
package com.melsaro.cache.core;

import com.melsaro.cache.ICacheKey;
import com.melsaro.cache.KeyExpression;

import org.apache.commons.beanutils.BeanUtilsBean;

public class DefaultCacheKey implements ICacheKey{

	@Override
	public String getKey(String className, String attrName, Object value) {
		// E.g. ("Order", "id", 5) gives "Order#id=5".
		return className+"#"+attrName+"="+value;
	}

	@Override
	public String getKey(String className, String[] attrNames,
			Object[] values) {
		StringBuffer buff = new StringBuffer();
		buff.append(className+"#");
		boolean douhao = false;
		for(int i=0;i<attrNames.length;i++){
			// Any null value makes the whole key null.
			if(values[i]==null){
				return null;
			}else{
				String name = attrNames[i];
				String value = values[i].toString();
				// Pairs with an empty name or value are skipped and commas go only between written
				// pairs, e.g. names {a,b}, values {1,""} give "C#a=1".
				if(name!=null && value!=null && name.length()>0 && value.length()>0){
					if(douhao)
						buff.append(",");
					buff.append(name+"="+value);
					douhao = true;
				}
			}
		}
		
		return buff.toString();
	}

	@Override
	public KeyExpression getKeyExpression(String key) {
		// Names and values must not contain '#', ',' or '='; parts[0] is the class name and
		// parts[1] the pairs.
		String[] parts = key.split("#");
		String[] attrEntry = parts[1].split(",");
		String[] attrName = new String[attrEntry.length];
		Object[] value = new Object[attrEntry.length];

		for(int i=0;i<attrEntry.length;i++){
			String[] temp = attrEntry[i].split("=");
			attrName[i] = temp[0];
			value[i] = temp[1];
			try {
				Class attrClass = getAttrClass(Class.forName(parts[0]), attrName[i]);
			    // Converts the text to the field's type, e.g. "5" becomes a Long for a long id; if
			    // the class or field is not found the value stays a String.
			    value[i] =  BeanUtilsBean.getInstance().getConvertUtils().convert(temp[1], attrClass);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return new KeyExpression(parts[0],attrName,value);
	}
	/**
	 * Dotted names walk field by field, e.g. "customer.code" takes the type of customer, then its
	 * code field; only fields declared directly on each class are found, not inherited ones.
	 */
	private Class getAttrClass(Class objClass,String attrName) throws Exception{
		int attrIndex = attrName.indexOf(".");
		if(attrIndex!=-1){
			String attrObjClassName = attrName.substring(0,attrIndex);
			Class subObjClass = objClass.getDeclaredField(attrObjClassName).getType();
			return getAttrClass(subObjClass, attrName.substring(attrIndex+1));
		}else{
			return objClass.getDeclaredField(attrName).getType();
		}
		
	}

}
